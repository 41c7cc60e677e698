/*
 * Runs a line-based event script. The constructor keeps the id, condition and keyOK header lines
 * and the text of each numbered statement line, then nests the statements into Vector nodes by
 * matching if/endIf, loop/endLoop, sync/endSync and brace lines. tick checks the trigger against
 * the current NPC and then steps the node tree. executeCommand runs each statement once: it either
 * finishes the statement's label at once or hands the label to a game object, which later calls
 * finishLabel to move the owning block on. Statement arguments go through a recursive condition
 * and arithmetic evaluator that reads game state by variable name, and it keeps scratch results, a
 * pending scene change and a pending battle break in static fields.
 */
import java.util.Vector;

public class RandomUtil {
    /* 关键字 */
    // 关键字: if
    static final String KEYWORD_IF = "if";
    // 关键字: else
    static final String KEYWORD_ELSE = "else";
    // 关键字: endIf
    static final String KEYWORD_END_IF = "endIf";
    // 关键字: sync
    static final String KEYWORD_SYNC = "sync";
    // 关键字: endSync
    static final String KEYWORD_END_SYNC = "endSync";
    // 关键字: loop
    static final String KEYWORD_LOOP = "loop";
    // 关键字: endLoop
    static final String KEYWORD_END_LOOP = "endLoop";
    // 状态: 准备
    static final String KEYWORD_READY = "ready";
    // 状态: 进行
    static final String KEYWORD_GO = "go";
    // 状态: 结束
    static final String KEYWORD_END = "end";

    // 类型: 顺序执行
    static final int TYPE_SEQUENCE = 0;
    // 类型: 条件执行区块
    static final int TYPE_BLOCK = 1;

    /**
     * Root node of the tree. Each node is a Vector laid out as follows: [0] is TYPE_SEQUENCE or
     * TYPE_BLOCK as a decimal string; [1] is ready, go or end; [2] is the index of the element a
     * block runs next, stored as a string that starts at "3"; the children start at [3]. A child
     * is either a nested node or a String[] statement {text, state, label}. A child at index k
     * gets the label parentLabel + "|" + k, so the root's first child is "|3", and element 7
     * inside that child is "|3|7".
     */
    private Vector script;
    public String label; // 标号

    /**
     * Index into Settings.flags. While that flag is nonzero, tick and advance return at once, and
     * a negative id turns the check off. Without an id line the value stays 0. The "complete"
     * statement writes this flag.
     */
    public int eventId;
    /**
     * Set from the second comma argument of a "wait" statement. For example, "wait 0,30" stores
     * 30, and the statement itself finishes at once.
     */
    static int waitTime;

    public static final int KIND_NONE = -1; // 空节点
    public static final int KIND_AREA = 0; // 区域触发
    public static final int KIND_SPRITE = 1; // 精灵触发
    public static final int KIND_NULL = 2; // 无触发
    public static final int KIND_NEXT_AREA = 3; // 隐式区域触发

    /**
     * The field starts at 0, which equals KIND_AREA, so a script with no condition line counts as
     * an area trigger.
     */
    private int triggerKind; // 触发类别
    private int[] spriteIds; // 关联精灵
    private int[] areaRect; // 触发区域 (e.x, e.y, e.w, e.h)
    /**
     * Set by the keyOK header line and cleared by a sprite condition, so whichever of the two
     * lines comes later decides the value. When set, the checked point is moved in front of the
     * actor, and an area trigger also needs the fire key.
     */
    public boolean keyOk; // 是否按键触发
    /**
     * Set by checkTrigger. It is cleared when the root reaches end, or by "complete" with a
     * positive value. While it is set, tick skips the trigger check and steps the script.
     */
    boolean triggered; // 是否已触发
    /**
     * Holds whether the checked point was inside the area on the last check, so an area trigger
     * without keyOk fires on entering and not on every call spent inside.
     */
    boolean inside; // 是否在触发区域

    /* 切镜参数 */
    static int sceneId;
    static int sceneX;
    static int sceneY;
    static int sceneDirection;
    /**
     * Set by setScene through setSceneParams. A later "complete" statement applies the stored
     * change only while this is true.
     */
    static boolean sceneSet;
    static boolean sceneVisible;
    /**
     * Set by breakBattle. The next "complete" statement clears it and moves the canvas to
     * stateBattleEnd.
     */
    static boolean breakPending;

    // 上一次的逻辑取反
    private static boolean negated = false;
    // 上一次的算术取负
    private static boolean inverted = false;

    /**
     * 使用脚本代码创建剧情脚本对象
     * 
     * @param str 脚本代码
     */
    public RandomUtil(String[] str) {
        script = new Vector();
        // Starting inside means an area trigger that already covers the actor's spot does not fire
        // until the actor has left the area and come back in.
        inside = true;

        // 格式化
        String[] ss = filterLines(str);
        if (ss == null) {
            System.out.println("script error!!!");
        } else {
            // 装作一个节点组
            script = buildBlock(ss, 0, ss.length, "", TYPE_BLOCK);
        }
    }

    public void registerScriptLine(String str) {
    }

    /**
     * 更新剧情状态
     */
    public void tick() {
        // 解锁后跳过
        if (eventId >= 0 && Settings.flags[eventId] != 0) {
            return;
        }

        // 还会触发则检查触发
        if (!triggered) {
            checkTrigger();
        }

        // This is a second if rather than an else, so a trigger found in this call also runs its
        // first step in the same call.
        if (triggered) {
            // 触发则更新剧情

            execute(script);
            // 检查剧情结束
            if (((String) script.elementAt(1)).equals(KEYWORD_END)) {
                // Once the root reaches end, the tree is reset to ready unless the script's flag
                // was set meanwhile, for example by "complete 1". A script whose flag stays 0 can
                // therefore fire again on its next trigger.
                triggered = false;

                // 可能重复触发
                if (!(eventId >= 0 && Settings.flags[eventId] != 0)) {
                    resetBlock(script);
                }

            }
        }
    }

    /**
     * 强制继续执行剧本
     */
    public void advance() {
        // 解锁后跳过
        if (eventId >= 0 && Settings.flags[eventId] != 0) {
            return;
        }

        // Steps the script whether or not it was triggered and without any trigger check, so other
        // code can push a waiting script on. It ends and resets the same way as tick.
        execute(script);
        // 检查剧情结束
        if (((String) script.elementAt(1)).equals(KEYWORD_END)) {
            triggered = false;

            // 可能重复触发
            if (!(eventId >= 0 && Settings.flags[eventId] != 0)) {
                resetBlock(script);
            }
        }
    }

    /**
     * 解析条件行
     * 
     * @param str
     */
    private void parseCondition(String str) {

        // The argument is the text after "condition ". When it has no space, indexOf gives -1 and
        // +1 gives 0, so the whole text is split on commas. For example, "area,5,3,2,2" gives
        // KIND_AREA and areaRect {4,3,2,2}; only the first number is lowered by one.
        String[] ss = split(str.substring(str.indexOf(' ') + 1, str.length()),
                ",");
        if (ss[0].equals("area")) {
            triggerKind = KIND_AREA;
            areaRect = new int[] {
                    // 区域触发，地图索引值需-1
                    parseInt(ss[1]) - 1, parseInt(ss[2]), parseInt(ss[3]),
                    parseInt(ss[4])
            };
        } else if (ss[0].equals("nextArea")) {
            triggerKind = KIND_NEXT_AREA;
            areaRect = new int[] {
                    // 隐式区域触发，地图索引值需-1
                    parseInt(ss[1]) - 1, parseInt(ss[2]), parseInt(ss[3]),
                    parseInt(ss[4])
            };
        } else if (ss[0].equals("sprite")) {
            // Every value after "sprite" is an NPC index. For example, "sprite,4,9" gives {4,9},
            // and checkTrigger fires on whichever of them it finds first.
            spriteIds = new int[ss.length - 1];
            for (int i = 0; i < spriteIds.length; i++) {
                spriteIds[i] = parseInt(ss[i + 1]);
            }
            triggerKind = KIND_SPRITE;
            keyOk = false;
        } else if (ss[0].equals("null")) {
            // 空触发（无触发）
            triggerKind = KIND_NULL;
        } else {
            // With an unknown kind, checkTrigger never sets triggered, so only advance or
            // isFinished can run the script.
            triggerKind = KIND_NONE;
        }
    }

    /**
     * 检查剧情触发
     */
    private void checkTrigger() {
        // While sceneReady is false, no script of any kind can trigger. Statements such as ctrl,
        // setScene and filmStart change this value.
        if (!Settings.sceneReady) {
            // 人物控制关闭
            return;
        }

        // 当前人物所在格
        int posX = GameScreen.npcs[GameScreen.currentNpc].tileX;
        int posY = GameScreen.npcs[GameScreen.currentNpc].tileY;

        // 人物须正好停在格子上
        if (!(GameScreen.npcs[GameScreen.currentNpc].posX == posX
                && GameScreen.npcs[GameScreen.currentNpc].posY == posY + 1)) {
            // Returns unless the NPC's posX equals tileX and its posY equals tileY plus one, so no
            // trigger kind is checked in that call.
            return;
        }

        // 按朝向偏移到人物面前
        if ((triggerKind == KIND_SPRITE) || (triggerKind == KIND_NEXT_AREA)
                || keyOk) {
            // The point moves by direction: 0 gives (+8,−24), 1 gives (+24,−8), 2 gives (+8,+8), 3
            // gives (−8,−8), and any other value leaves it. A plain area trigger without keyOk
            // tests the point without this shift.
            switch (GameScreen.npcs[GameScreen.currentNpc].direction) {
                case 0:
                    posX += 8;
                    posY -= 24;
                    break;
                case 1:
                    posX += 24;
                    posY -= 8;
                    break;
                case 2:
                    posX += 8;
                    posY += 8;
                    break;
                case 3:
                    posX -= 8;
                    posY -= 8;
                    break;
                default:
                    break;
            }
        }

        // 检查触发条件
        switch (triggerKind) {
            case KIND_AREA:
            case KIND_NEXT_AREA:

                // Each test uses a zero-size rectangle at the point against areaRect taken as x,
                // y, width, height.
                if (inside) {
                    // 上一帧在区域里
                    if (!SpriteRenderer.rectsIntersect(posX, posY, 0, 0, areaRect[0],
                            areaRect[1], areaRect[2], areaRect[3])) {
                        // 出去了
                        inside = false;
                    }
                } else {
                    // 进入区域
                    if (SpriteRenderer.rectsIntersect(posX, posY, 0, 0, areaRect[0],
                            areaRect[1], areaRect[2], areaRect[3])) {

                        // With keyOk, inside is not set on triggering. While the actor stands in
                        // the area, each fire press after the script ends can trigger it again.
                        if (!keyOk) {
                            // 直接进入触发

                            inside = true;
                            triggered = true;
                        } else {
                            // 还需要按确认键才能触发

                            if (GameCanvas.firePressed) {
                                triggered = true;
                            }
                        }
                    }
                }

                break;
            case KIND_SPRITE:
                if (spriteIds == null) {
                    return;
                }

                if (!GameCanvas.firePressed) {
                    return;
                }

                // 单位精灵在人物周围
                for (int i = 0; i < spriteIds.length; i++) {
                    // An NPC matches only if it is visible and its 16 by 16 box at its posX, posY
                    // meets the shifted point. The first match sets triggered.
                    if (GameScreen.npcs[spriteIds[i]].visible && SpriteRenderer
                            .rectsIntersect(posX, posY, 0, 0,
                                    GameScreen.npcs[spriteIds[i]].posX,
                                    GameScreen.npcs[spriteIds[i]].posY, 16, 16)) {
                        triggered = true;
                        break;
                    }
                }
                break;
            case KIND_NULL:
                // A null trigger fires on the first call in which sceneReady is true and the
                // position check passes.
                triggered = true;
                break;
            default:
                break;
        }
    }

    /**
     * 格式化脚本文本
     * 
     * @param str
     * @return
     */
    private String[] filterLines(String[] str) {
        // 按顺序存放脚本语句
        Vector script = new Vector();
        // 格式化脚本
        for (int i = 0; i < str.length; i++) {
            // 语句语法识别
            String token = firstToken(str[i]);

            // Header lines are matched by their first token and handled in file order, so a later
            // id or condition line replaces an earlier one. Any other line whose first token
            // contains a dot is a statement. For example, "12. move 0,5,6" keeps "move 0,5,6". All
            // remaining lines are dropped.
            if (token.equals("id")) {
                // 剧情ID
                eventId = parseInt(split(str[i], " ")[1]);
            } else if (token.equals("condition")) {
                // 触发条件
                parseCondition(split(str[i], " ")[1]);
            } else if (token.equals("keyOK")) {
                // keyOK触发条件
                keyOk = split(str[i], " ")[1].equals("true");
            } else if (token.indexOf(".") != -1) {
                // 过程语句单元
                int st = str[i].indexOf(" ") + 1;

                String fmtStr = str[i].substring(st, str[i].length()).trim();
                // Statement lines with no text after the first space add nothing, so every kept
                // entry has content.
                if (!fmtStr.equals("")) {
                    // 进入语句行注册
                    registerScriptLine(fmtStr);

                    script.addElement(fmtStr);
                }
            }
        }
        String[] tmp = new String[script.size()];
        script.copyInto(tmp);

        return tmp;
    }

    /**
     * 空格格式化
     */
    private static String stripSpaces(String line) {
        // Removes each space character but no other whitespace. For example, "temp > 3" becomes
        // "temp>3" before evalCondition sees it.
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < line.length(); i++) {
            char temp = line.charAt(i);
            if (temp != ' ') {
                sb.append(temp);
            }
        }

        return sb.toString();
    }

    /**
     * 构造条件执行脚本
     * 
     * @param str
     * @param upper
     * @param bottom
     * @param label
     * @return
     */
    private Vector buildBlock(String[] str, int upper, int bottom, String label,
            int kind) {
        // port always equals the Vector index of the next element, which makes labels usable as
        // indexes in finishLabelIn. When upper > 0, str[upper-1] is the opener line (if, loop,
        // sync or "{") and becomes element 3. bottom includes the closer, which becomes the last
        // element. For example, the lines {"if temp>0", "move 0,1,1", "endIf"} give the root one
        // child "|3" whose elements are [3] the if line with label "|3|3", [4] move with "|3|4"
        // and [5] endIf with "|3|5".
        int port = 3; // 分支号
        Vector node = new Vector();
        node.addElement(kind + "");
        node.addElement(KEYWORD_READY); // 初始设置为准备态
        node.addElement(port + ""); // 执行分支指针

        /* 区块的起始语句 */
        if (upper > 0) {
            node.addElement(new String[] { str[upper - 1], KEYWORD_READY,
                    label + '|' + port++ });
        }

        for (int i = upper; i < bottom; i++) {
            String token = label + '|' + port++;
            String comcmd = firstToken(str[i]);

            // Each opener needs its matching closer further down, and i then jumps to that closer
            // so the nested lines are not read again at this level. Only sync builds a
            // TYPE_SEQUENCE node, whose body statements all run side by side.
            if (compareStrings(comcmd, "{") == 0) {
                // 查找执行区块
                int index = findMatchingEnd(str, i, "{", "}");
                node.addElement(buildBlock(str, i + 1, index + 1, token,
                        TYPE_BLOCK));
                // 跳过执行区块
                i = index;
            } else if (compareStrings(comcmd, KEYWORD_IF) == 0) {
                // 查找条件区块
                int index = findMatchingEnd(str, i, KEYWORD_IF,
                        KEYWORD_END_IF);
                node.addElement(buildBlock(str, i + 1, index + 1, token,
                        TYPE_BLOCK));
                // 跳过条件区块
                i = index;
            } else if (compareStrings(comcmd, KEYWORD_LOOP) == 0) {
                // 查找循环区块
                int index = findMatchingEnd(str, i, KEYWORD_LOOP,
                        KEYWORD_END_LOOP);
                node.addElement(buildBlock(str, i + 1, index + 1, token,
                        TYPE_BLOCK));
                // 跳过循环区块
                i = index;
            } else if (compareStrings(comcmd, KEYWORD_SYNC) == 0) {
                // 查找同步区块
                int index = findMatchingEnd(str, i, KEYWORD_SYNC,
                        KEYWORD_END_SYNC);
                node.addElement(buildBlock(str, i + 1, index + 1, token,
                        TYPE_SEQUENCE));
                // 跳过同步区块
                i = index;
            } else {
                node.addElement(new String[] { str[i], KEYWORD_READY, token });
            }
        }

        return node;
    }

    /**
     * 查找 ELSE 语句（如果存在）
     * 
     * @param node
     * @return else 语句的索引，不存在时为-1
     */
    private int findElseIndex(Vector node) {
        Object element;
        // Only direct statement elements are checked. An else inside a nested node sits in a
        // Vector and is skipped, so it is never taken for this block's else. The search starts at
        // 3, the opener, and returns the first match.
        for (int i = 3; i < node.size(); i++) {
            // 语句分析
            element = node.elementAt(i);
            if (!(element instanceof Vector)) {
                // 是语句单元
                if (compareStrings(
                        firstToken(((String[]) element)[0]),
                        KEYWORD_ELSE) == 0) {
                    // 是 else 语句，返回结果
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * 搜索结束标记
     * 
     * @param str
     * @param upper
     * @param beginTag
     * @param endTag
     * @return
     */
    private int findMatchingEnd(String[] str, int upper, String beginTag,
            String endTag) {
        // The opener at upper itself raises the depth to 1, and the closer that brings the depth
        // back to 0 is returned. For example, {"loop x","loop y","endLoop","endLoop"} from 0
        // counts 1, 2, 1, 0 and returns 3. Without a match the result is -1.
        int n = 0;
        for (int i = upper; i < str.length; i++) {
            String token = firstToken(str[i]);
            if (compareStrings(token, beginTag) == 0) {
                n++;
            } else if (compareStrings(token, endTag) == 0 && --n == 0) {
                return i;
            }
        }

        return -1;
    }

    /**
     * 标记指定执行标号已执行完毕
     * 
     * @param label
     */
    public void finishLabel(String label) {
        // NPCs, the map, the canvas, the battle scene and executeCommand call this with a label
        // stored earlier. The walk always starts at the root.
        finishLabelIn(script, label);
    }

    /**
     * 将指定执行标号标记为结束，并更新所在节点的状态
     * 
     * @param node
     * @param label
     * @return 节点状态
     */
    private String finishLabelIn(Vector node, String label) {
        if (node.size() <= 0) {
            return KEYWORD_END;
        }

        // 标号的第一段为本层索引
        int index = label.indexOf('|', 1);
        if (index == -1) {
            index = label.length();
        }

        int type = parseInt((String) node.elementAt(0));
        int childIndex = parseInt(label.substring(1, index));
        switch (type) {
            case TYPE_SEQUENCE:
                // 全部结束才算结束
                String result = KEYWORD_END;
                Object element;
                // 跳过前四项和结束语句
                for (int i = 4; i < node.size() - 1; i++) {
                    element = node.elementAt(i);
                    if (element instanceof Vector) {
                        // 子节点
                        Vector next = (Vector) element;

                        if (i == childIndex) {
                            if (!finishLabelIn(next,
                                    label.substring(index, label.length()))
                                            .equals(KEYWORD_END)) {
                                result = KEYWORD_READY;
                            }
                        } else {
                            if (!((String) next.elementAt(1))
                                    .equals(KEYWORD_END)) {
                                // 下一项未结束
                                result = KEYWORD_READY;
                            }
                        }
                    } else {
                        String[] line = (String[]) element;
                        if (i == childIndex) {
                            // 指定线程结束
                            line[1] = KEYWORD_END;
                        }
                        if (!line[1].equals(KEYWORD_END)) {
                            result = KEYWORD_READY;
                        }
                    }
                }
                node.setElementAt(result, 1);

                return result;
            case TYPE_BLOCK:
                // In a block, the pointer is raised by one from its stored value rather than set
                // from childIndex. When the finished child is the last element (the closer, or the
                // last statement of the root), the node itself becomes end.
                Object obj = node.elementAt(childIndex);
                if (obj instanceof Vector) {
                    // 下一个状态是子区块

                    if (finishLabelIn((Vector) obj,
                            label.substring(index, label.length()))
                                    .equals(KEYWORD_END)) {
                        // 子区块已结束，跳到下一段
                        node.setElementAt(
                                (parseInt((String) node.elementAt(2)) + 1) + "",
                                2);
                        if (childIndex == node.size() - 1) {
                            // 结束
                            node.setElementAt(KEYWORD_END, 1);
                            return KEYWORD_END;
                        }
                        return KEYWORD_READY;
                    } else {
                        return KEYWORD_READY;
                    }
                } else {
                    // 下一个状态是语句单元
                    node.setElementAt(
                            (parseInt((String) node.elementAt(2)) + 1) + "", 2);

                    ((String[]) node.elementAt(childIndex))[1] = KEYWORD_END; // 结束该线程
                    // 判断分支最后一项
                    if (childIndex == node.size() - 1) {
                        // 正式结束
                        node.setElementAt(KEYWORD_END, 1);
                        return KEYWORD_END;
                    }
                    return KEYWORD_READY;
                }
        }

        // Reached only when [0] holds a type other than the two constants.
        return KEYWORD_END;
    }

    /**
     * 执行剧情
     * 
     * @param node
     */
    private void execute(Vector node) {
        // Each call advances at most as far as statements complete. Statements that wait on
        // outside callbacks stay in "go" until finishLabel is called with their label.
        if (node.size() <= 0) {
            return;
        }

        // 剧本是否已执行完毕
        if (((String) node.elementAt(1)).equals(KEYWORD_END)) {
            return;
        }

        String action;
        Object cur_sta;

        // A node that is empty or already end does nothing, so repeated calls after the end have
        // no effect.
        int type = parseInt((String) node.elementAt(0));
        switch (type) {
            case TYPE_SEQUENCE:
                // 跳过前四项和结束语句，其余同时执行
                for (int i = 4; i < node.size() - 1; i++) {
                    cur_sta = node.elementAt(i);

                    if (cur_sta instanceof Vector) {
                        // 执行线程
                        execute((Vector) cur_sta);
                    } else {
                        // 执行语句
                        executeCommand((String[]) cur_sta);
                    }
                }
                break;
            case TYPE_BLOCK:
                // 当前执行指针
                int curt_ptr = parseInt((String) node.elementAt(2));
                // A block runs only the element its pointer names. Control keywords are handled
                // here and never go through executeCommand, so their own statement state is not
                // used.
                cur_sta = node.elementAt(curt_ptr);

                if (cur_sta instanceof Vector) {
                    // 执行子区块
                    execute((Vector) cur_sta);
                } else {
                    // 执行语句单元
                    action = ((String[]) cur_sta)[0];

                    // 语句识别
                    String cmd = firstToken(action);
                    // When true, resetBlock turns every child back to ready so the body statements
                    // can start again. The pointer then goes to 4, the first element after the
                    // opener, and the recursive call starts that element in this same call. When
                    // false, the pointer moves to the closer, and finishing the closer's label
                    // ends the node.
                    if (cmd.equals(KEYWORD_LOOP)) {
                        // 执行循环语句
                        String ss_exp = extractArgs(action);
                        if (evalCondition(stripSpaces(ss_exp))) {
                            // 重设循环区块状态
                            resetBlock(node);
                            // 推进到下一状态
                            node.setElementAt((curt_ptr + 1) + "", 2);
                            execute(node);
                        } else {
                            // 跳出循环分块
                            int mark = node.size() - 1;
                            node.setElementAt(mark + "", 2);
                            finishLabel(((String[]) node.elementAt(mark))[2]);
                            return;
                        }
                    } else if (cmd.equals(KEYWORD_IF)) {
                        // 执行条件语句
                        String ss_exp = extractArgs(action);
                        // 计算条件表达式的值
                        int dst_ptr = curt_ptr;

                        cmd = "";
                        // For [3] "if temp>0", [4] A, [5] "else", [6] B, [7] "endIf": with temp 1
                        // the pointer goes to 4 and A runs, and once A finishes, reaching the else
                        // jumps to 7 and ends the node. With temp 0 the pointer goes to 6, then
                        // endIf ends the node after B.
                        if (evalCondition(stripSpaces(ss_exp))) {
                            // 条件成立，进入if部分
                            dst_ptr++;
                        } else {
                            int index_else = findElseIndex(node);
                            if (index_else == -1) {
                                // 没有else分块，跳出
                                int mark = node.size() - 1;
                                node.setElementAt(mark + "", 2);
                                finishLabel(((String[]) node.elementAt(mark))[2]);
                                return;
                            } else {
                                // 直接进入else的语句块
                                dst_ptr = index_else + 1;
                            }
                        }
                        // 跳转
                        node.setElementAt(dst_ptr + "", 2);

                        execute(node);
                    } else if (cmd.equals(KEYWORD_SYNC)
                            || cmd.equals("{")) {
                        // 查找下一区块
                        node.setElementAt((curt_ptr + 1) + "", 2);
                        execute(node);
                    } else if (cmd.equals(KEYWORD_ELSE)) {
                        // if部分执行完，跳过else部分
                        int mark = node.size() - 1;
                        node.setElementAt(mark + "", 2);
                        finishLabel(((String[]) node.elementAt(mark))[2]);
                    } else if (cmd.equals(KEYWORD_END_SYNC)
                            || cmd.equals("}")
                            || cmd.equals(KEYWORD_END_IF)) {
                        // 执行区块结束部分
                        String target = ((String[]) cur_sta)[2];

                        // The pointer is raised here and again inside finishLabel. Because the
                        // closer is the last element, the node becomes end either way, and the
                        // parent's pointer then moves past this node.
                        node.setElementAt((curt_ptr + 1) + "", 2);
                        finishLabel(target);
                    } else if (cmd.equals(KEYWORD_END_LOOP)) {
                        // 回到循环条件
                        node.setElementAt("3", 2);
                        execute(node);
                    } else {
                        // 普通语句
                        executeCommand((String[]) cur_sta);
                    }
                }
                break;
        }
    }

    /**
     * 执行剧情并判断是否结束
     * 
     * @return
     */
    public boolean isFinished() {
        // Runs one step like advance but with no flag check and no reset, then reports whether the
        // root is end.
        execute(script);

        if (((String) script.elementAt(1)).equals(KEYWORD_END)) {
            // 已完成
            return true;
        } else {
            // 未完成
            return false;
        }
    }

    /**
     * 重设递归节点
     * 
     * @param node
     */
    private void resetBlock(Vector node) {
        // [0] is kept, [1] goes back to ready and [2] to "3", and every statement at any depth
        // goes back to ready. For inner blocks, element 3 is the opener, so an if or loop
        // condition is checked again on the next run.
        Object action;
        for (int i = 0; i < node.size(); i++) {
            action = node.elementAt(i);
            switch (i) {
                case 0:
                    break;
                case 1:
                    node.setElementAt(KEYWORD_READY, 1);
                    break;
                case 2:
                    node.setElementAt("3", 2);

                    break;
                default:
                    if (action instanceof Vector) {
                        // 递归
                        resetBlock((Vector) action);
                    } else {
                        ((String[]) action)[1] = KEYWORD_READY;
                    }
                    break;
            }
        }
    }

    /**
     * 执行语句命令
     * 
     * @param str
     */
    private void executeCommand(String[] str) {
        // A statement runs only once per reset: ready becomes go here, and later calls return at
        // once while it is go or end. A statement that waits on a callback therefore does not
        // restart while it waits.
        if (str[1].equals(KEYWORD_READY)) {
            str[1] = KEYWORD_GO;
        } else {
            return;
        }

        int index;

        String command = firstToken(str[0]);

        // This is a separate if, not part of the else-if chain below, so a "ctrl" statement also
        // falls through to the finishLabel at the end and finishes at once.
        if (command.equals("ctrl")) {
            Settings.sceneReady = parseBoolean(split(str[0], " ")[1]);

            stopCurrentActor();
        }
        // Arguments are taken from the text after the first space. Statements that read
        // split(...)[1] need such text, and that text ends at the next space.
        if (command.equals("autoBattle")) {
            BattleScene.eventsSuspended = parseBoolean(split(str[0], " ")[1]);
        } else if (command.equals("set")) { // 设置变量
            // 语句细节
            String strTemp = split(str[0], " ")[1];
            // 变量名
            String varName = split(strTemp, ",")[0];
            // 变量值
            String varValue = split(strTemp, ",")[1];
            // For example, "set temp,temp+1" assigns the value of temp+1 to temp. No spaces may
            // appear, since only the piece up to the next space is read.
            assignVariable(varName, varValue);
        } else if (command.equals("debug")) { // 显示调试信息
            index = str[0].indexOf(" ");
            // The rest of the line, after the command, is shown with its variable tags expanded
            // and mode 1. "aside" uses mode 0 without expansion.
            GameCanvas.showMessage(
                    expandVariables(
                            str[0].substring(index, str[0].length()).trim()),
                    1);
        } else if (command.equals("complete")) {
            // 解锁事件
            int value = parseInt(split(str[0], " ")[1]);

            // "complete 1" stores 1 and clears triggered, so tick and advance skip the script from
            // the next call on. "complete 0" stores 0 and the script keeps running and can repeat.
            if (eventId >= 0) {
                Settings.flags[eventId] = (short) value;

                if (value > 0) {
                    triggered = false;
                }
            }

            // 应用延迟场景切换
            if (sceneSet) {
                applySceneParams();
            }

            // 延迟中断战斗
            if (breakPending) {
                breakPending = false;
                GameCanvas.setState(GameCanvas.stateBattleEnd);
            }
        } else if (command.equals("move")) {
            // Arguments are NPC index, x and y. Like every parseInt use here, each argument may be
            // a variable, so "move temp,5,6" moves the NPC whose index is in temp.
            String[] params = split(split(str[0], " ")[1], ",");
            index = parseInt(params[0]);
            int x = parseInt(params[1]);
            int y = parseInt(params[2]);

            // Commands that return before the final finishLabel hand their label to another object.
            // That object must call finishLabel with this label later, or the block stays waiting
            // forever.
            GameScreen.npcs[index].setOwner(this, str[2]);
            GameScreen.npcs[index].setTarget(x, y);
            return;
        } else if (command.equals("wait")) {
            // 延迟
            waitTime = parseInt(split(split(str[0], " ")[1], ",")[1]);

        } else if (command.equals("npcAppear")) {
            String[] params = split(split(str[0], " ")[1], ",");
            index = parseInt(params[0]);
            // Arguments are index, a second value that is not read, x, y and a direction name.
            // Showing NPC 0 while its typeId is 55 also clears flying and sets its typeId to 0.
            int x = parseInt(params[2]);
            int y = parseInt(params[3]);
            int direction = Level.indexOfDirection(params[4]);
            GameScreen.npcs[index].reset(x, y, direction);

            // 显示角色
            if ((index == 0)
                    && (GameScreen.npcs[index].typeId == 55)) {
                GameScreen.flying = false;
                GameScreen.npcs[index].setTypeId(0);
            }
        } else if (command.equals("npcDisappear")) {
            // 移除角色
            index = parseInt(split(split(str[0], " ")[1], ",")[0]);
            GameScreen.npcs[index].hide();
        } else if (command.equals("setDir")) {
            // 设置人物朝向
            String[] params = split(split(str[0], " ")[1], ",");
            index = parseInt(params[0]);
            int direction = Level.indexOfDirection(params[1]);

            GameScreen.npcs[index].setWalkDirection(direction);
        } else if (command.equals("setFace")) {
            // 显示人物表情
            String[] params = split(split(str[0], " ")[1], ",");
            index = parseInt(params[0]);
            int emotion = parseInt(params[1]);

            // An emotion outside 0 to effectIds.length − 1 starts no effect, and the statement
            // falls through to the final finishLabel and ends at once.
            if (!((emotion < 0) || (emotion >= Level.effectIds.length))) {
                GameScreen.npcs[index].startEffect(emotion);
                GameScreen.npcs[index].setOwner(this, str[2]);

                return;
            }
        } else if (command.equals("step")) {
            String[] params = split(split(str[0], " ")[1], ",");

            int npcIndex = parseInt(params[0]);
            boolean running = parseBoolean(params[1]);
            int times = parseInt(params[2]);
            // When the fourth argument is true, the first argument is ignored and the current NPC
            // steps instead.
            if (parseBoolean(params[3])) {
                npcIndex = GameScreen.currentNpc;
            }

            GameScreen.npcs[npcIndex].startFollow(running, times);
            GameScreen.npcs[npcIndex].setOwner(this, str[2]);
            return;
        } else if (command.equals("showAction")) {
            // 执行人物动作
            String[] params = split(split(str[0], " ")[1], ",");
            index = parseInt(params[0]);

            // jump, freeze and unfreeze each queue a pending code on the NPC and wait for it to
            // finish the label.
            if (params[1].equals("jump")) {
                GameScreen.npcs[index].setPending(2);
                GameScreen.npcs[index].setOwner(this, str[2]);

                return;
            } else if (params[1].equals("freeze")) {
                GameScreen.npcs[index].setPending(3);
                GameScreen.npcs[index].setOwner(this, str[2]);

                return;
            } else if (params[1].equals("unfreeze")) {
                GameScreen.npcs[index].setPending(4);

                GameScreen.npcs[index].setOwner(this, str[2]);

                return;
            } else if (params[1].equals("attack")) {
                // 攻击动作不做处理
            } else if ((params[1].equals("stop"))) {
                // 重设动画态为0
                GameScreen.npcs[index].setNextState(0);

                GameScreen.npcs[index].animIndex = 0;

            } else {
                // Unknown action names return without calling finishLabel, so the statement stays
                // in "go" and its block never advances. "attack" and "stop" finish at once.
                return;
            }
        } else if (command.equals("showText")) {
            // The text after the first space is kept with its spaces, and pieces from the fourth
            // on are joined again with commas. Because splitting trims each piece and drops empty
            // pieces, "showText 1,0,left,Hi, there" shows "Hi,there".
            index = str[0].indexOf(" ");
            String[] params = split(
                    str[0].substring(index, str[0].length()).trim(), ",");

            int caster = parseInt(params[0]);
            int properties = parseInt(params[1]);
            String imagePos = params[2];
            // 其余参数合并为对话文本
            String message = new StringBuffer().toString();
            for (int i = 3; i < params.length; i++) {
                message = message.concat(params[i]);
                if (i != params.length - 1) {
                    message = message.concat(",");
                }
            }

            GameCanvas.showTitledMenu(caster, properties, imagePos,
                    expandVariables(message), false);

            stopCurrentActor();
        } else if (command.equals("showBattleText")) {
            // This reads only up to the first space after the command and does not expand
            // variables, so "showBattleText 1,0,left,Go now" shows "Go".
            String[] params = split(split(str[0], " ")[1], ",");
            int caster = parseInt(params[0]);
            int properties = parseInt(params[1]);
            String imagePos = params[2];
            // 其余参数合并为对话文本
            String next = new StringBuffer().toString();
            for (int i = 3; i < params.length; i++) {
                next = next.concat(params[i]);
                if (i != params.length - 1) {
                    next = next.concat(",");
                }
            }

            GameCanvas.showTitledMenu(caster, properties, imagePos, next, true);

        } else if (command.equals("showChoice")) {
            // 显示选择对话
            String[] params = split(split(str[0], " ")[1], ",");

            // The first argument is the position flag, the second is the prompt with variables
            // expanded, and the rest are the options. The statement finishes at once, and the
            // chosen index is read later through the "choice" variable.
            boolean smartPos = parseBoolean(params[0]);

            String message = expandVariables(params[1]);
            // 选项文本
            String[] options = new String[params.length - 2];
            for (int i = 0; i < options.length; i++) {
                options[i] = params[i + 2];
            }
            GameScreen.showChoice(message, options, smartPos);

            stopCurrentActor();
        } else if (command.equals("setScene")) {
            String[] params = split(split(str[0], " ")[1], ",");

            // The scene change is only stored here and is carried out by the next "complete"
            // statement. Clearing sceneReady stops all script triggers until something sets it
            // again.
            setSceneParams(parseInt(params[0]), parseInt(params[1]),
                    parseInt(params[2]),
                    Level.indexOfDirection(
                            params[3]),
                    parseBoolean(params[4]));

            stopCurrentActor();
            Settings.sceneReady = false;
        } else if (command.equals("setCamera")) {
            String[] params = split(split(str[0], " ")[1], ",");

            GameScreen.cameraLocked = false;
            // One argument makes that NPC the focus. Two arguments fix the camera at x, y and lock
            // it. In both cases the map later finishes the label.
            if (params.length == 1) {
                // 焦点
                int id = parseInt(params[0]);
                GameScreen.currentNpc = (byte) id;
            } else {
                // 坐标
                int x = parseInt(params[0]);
                int y = parseInt(params[1]);
                GameScreen.cameraX = x;
                GameScreen.cameraY = y;

                // 取消焦点
                GameScreen.cameraLocked = true;
            }
            GameScreen.map.setCallback(this, str[2]);
            TileMap.callbackPending = true;
            stopCurrentActor();
            return;
        } else if (command.equals("gameOver")) {
            GameScreen.gameOver();
        } else if (command.equals("setTeam")) {
            String[] params = split(split(str[0], " ")[1], ",");
            int count = params.length;

            GameScreen.teamIds = new byte[count];
            // Only the first three ids go into partyIds. For example "setTeam 4,7,9,2" gives
            // teamIds {4,7,9,2} and partyIds {4,7,9}.
            GameScreen.partyIds = new byte[Math.min(3, count)];
            for (int i = 0; i < count; i++) {
                GameScreen.teamIds[i] = (byte) parseInt(params[i]);
                if (i < 3) {
                    GameScreen.partyIds[i] = GameScreen.teamIds[i];
                }
            }
        } else if (command.equals("initEmy")) {
            String[] ss_emy = split(split(str[0], " ")[1], ",");
            GameScreen.queueEnemy(parseInt(ss_emy[0]),
                    parseInt(ss_emy[1]));
        } else if (command.equals("setBattle")) {
            String[] params = split(split(str[0], " ")[1], ",");

            // With params[2] "null" no ids are passed. Otherwise every argument from the third on
            // goes to Settings.setEventIds before the queued battle starts.
            boolean surround = parseBoolean(params[0]);
            boolean ambush = parseBoolean(params[1]);
            if (!params[2].equals("null")) {
                String[] spriteIds = new String[params.length - 2];
                for (int i = 0; i < spriteIds.length; i++) {
                    spriteIds[i] = params[i + 2];
                }
                Settings.setEventIds(spriteIds);
            }
            GameScreen.startQueuedBattle(surround, ambush);

            stopCurrentActor();
        } else if (command.equals("breakBattle")) {

            breakBattle();

        } else if (command.equals("lookMode")) {
            String[] params = split(split(str[0], " ")[1], ",");

            byte[] npcIds = new byte[params.length];
            for (int i = 0; i < npcIds.length; i++) {
                npcIds[i] = (byte) parseInt(params[i]);
            }

            GameScreen.setAlertTrail(npcIds);
        } else if (command.equals("showFly")) {
            GameScreen.flightAllowed = parseBoolean(split(str[0], " ")[1]);

        } else if (command.equals("addLog")) {
            GameScreen.enlistTask(split(split(str[0], " ")[1], ",")[0]);
        } else if (command.equals("delLog")) {
            GameScreen.removeTask(split(str[0], " ")[1]);
        } else if (command.equals("changeSkill")) {
            String[] params = split(split(str[0], " ")[1], ",");

            boolean isAdd = params[0].equals("add");
            int skillId = parseInt(params[1]);
            int level = parseInt(params[2]);
            // The map drops the skill table, and changeSkill names the skill in its message.
            GameScreen.loadSkills();
            GameScreen.changeSkill(skillId, level, isAdd);

            GameCanvas.setCallback(this, str[2]);
            return;
        } else if (command.equals("changeEquip")) {
            String[] ss = split(split(str[0], " ")[1], ",");

            if (ss[0].equals("add")) {
                int itemId = parseInt(ss[1]);
                int count = parseInt(ss[2]);
                // Equips go to itemBag, and changeItem below puts items in skillBag (task items
                // are in equipBag), the same pairing as the canvas's bag lists.
                GameScreen.addItemToBag(GameScreen.itemBag,
                        GameScreen.equips, itemId, count, true);

                GameCanvas.setCallback(this, str[2]);
                return;
            }
        } else if (command.equals("changeItem")) {
            String[] ss = split(split(str[0], " ")[1], ",");

            if (ss[0].equals("add")) {
                int itemId = parseInt(ss[1]);
                int count = parseInt(ss[2]);
                GameScreen.addItemToBag(GameScreen.skillBag,
                        GameScreen.items, itemId, count, true);

                GameCanvas.setCallback(this, str[2]);
                return;
            }
        } else if (command.equals("changeExp")) {
            String[] ss = split(split(str[0], " ")[1], ",");

            // Only "add" changes exp. Any other first argument changes nothing, and the statement
            // still finishes at once.
            if (ss[0].equals("add")) {
                int i = parseInt(ss[1]);
                int exp = parseInt(ss[2]);
                // changeExp adds the value to the member's exp field.
                GameScreen.heroes[i].exp += exp;
            }
        } else if (command.equals("changeMoney")) {
            String[] ss = split(split(str[0], " ")[1], ",");

            boolean isAdd = ss[0].equals("add");
            int amount = parseInt(ss[1]);

            // "changeMoney sub,50" passes −50, and "add" passes +50. Any first word other than
            // "add" subtracts.
            GameScreen.addGold(isAdd ? amount : -amount);

            GameCanvas.setCallback(this, str[2]);
            return;
        } else if (command.equals("changeTaskItem")) {
            String[] ss = split(split(str[0], " ")[1], ",");

            boolean isAdd = ss[0].equals("add");

            int itemId = parseInt(ss[1]); // itemid
            int count = parseInt(ss[2]);

            // Adding waits for the canvas callback. Removing takes the items from equipBag and
            // finishes at once.
            if (isAdd) {
                GameScreen.addItemToBag(GameScreen.equipBag, GameScreen.taskItems,
                        itemId, count, true);

                GameCanvas.setCallback(this, str[2]);
                return;
            } else {
                GameScreen.removeItem(GameScreen.equipBag, itemId, count);
            }
        } else if (command.equals("showEffect")) {
            String[] ss = split(split(str[0], " ")[1], ",");

            // 玩家编号
            int unitId = parseInt(ss[0]);

            // x is moved right by half a tile width. Any nonzero fourth argument becomes type 1,
            // and y is passed twice.
            int x = parseInt(ss[1]) + TileMap.tileWidth / 2;
            int y = parseInt(ss[2]);

            int type = parseInt(ss[3]) == 0 ? 0 : 1;

            GameScreen.addSkillEffect(x, y, unitId, type, y);
        } else if (command.equals("random")) {
            String[] ss_rand_value = split(split(str[0], " ")[1], ",");
            // [0]为变量名
            // 得到随机值
            int random = randomBetween(parseInt(ss_rand_value[1]),
                    parseInt(ss_rand_value[2]));
            // 赋值
            assignVariable(ss_rand_value[0], random + "");
        } else if (command.equals("showCG")) {
            String[] ss = split(split(str[0], " ")[1], ",");

            // 取CG编号和动画方式
            GameScreen.showCg(parseInt(ss[0]), ss[1]);
        } else if (command.equals("showCG1")) {
            String[] ss = split(split(str[0], " ")[1], ",");

            // 取CG编号和动画方式
            GameScreen.showCgAlt(parseInt(ss[0]), ss[1]);
        } else if (command.equals("aside")) {
            index = str[0].indexOf(" ");
            // 旁白，文本为其余部分
            GameCanvas.showMessage(
                    str[0].substring(index, str[0].length()).trim(),
                    0);

            GameCanvas.setCallback(this, str[2]);
            return;

        } else if (command.equals("changeSpeed")) {
            String[] ss = split(split(str[0], " ")[1], ",");

            int npcIndex = parseInt(ss[0]); // 编号
            int value = parseInt(ss[1]);

            GameScreen.npcs[npcIndex].setSpeedIndex(value);
        } else if (command.equals("changeFrequency")) {
            String[] ss = split(split(str[0], " ")[1], ",");

            int npcIndex = parseInt(ss[0]); // 编号
            int value = parseInt(ss[1]);

            GameScreen.npcs[npcIndex].setFreqIndex(value);
        } else if (command.equals("filmStart")) {

            GameScreen.scrollSpeed = 1;

            Settings.sceneReady = false;

            stopCurrentActor();

            GameScreen.setCallback(this, str[2]);
            return;

        } else if (command.equals("filmEnd")) {

            GameScreen.scrollSpeed = -1;

            GameScreen.setCallback(this, str[2]);
            return;
        } else if (command.equals("buyEquip")) {
            String[] ss = split(split(str[0], " ")[1], ",");

            // 商品列表
            short[] items = new short[ss.length];
            for (int i = 0; i < ss.length; i++) {
                items[i] = (short) parseInt(ss[i]);
            }

            GameCanvas.instance.showEquipShop(items);

            stopCurrentActor();
        } else if (command.equals("buyItem")) {
            String[] ss = split(split(str[0], " ")[1], ",");

            // 商品列表
            short[] items = new short[ss.length];
            for (int i = 0; i < ss.length; i++) {
                items[i] = (short) parseInt(ss[i]);
            }

            GameCanvas.instance.showItemShop(
                    items);

            stopCurrentActor();
        } else if (command.equals("sellItem")) {

            GameCanvas.instance.showItemSale();
        } else if (command.equals("sellEquip")) {

            GameCanvas.instance.showEquipSale();
        } else if (command.equals("rest")) {

            // 恢复生命和法术
            for (int i = 0; i < GameScreen.heroes.length; i++) {
                GameScreen.heroes[i].hp = GameScreen.heroes[i]
                        .maxHp();
                GameScreen.heroes[i].mp = GameScreen.heroes[i]
                        .maxMp();
            }
        } else if (command.equals("save")) {

        } else if (command.equals("action")) {
            String[] params = split(split(str[0], " ")[1], ",");
            // 触发战斗动作
            BattleScene.performScriptedSkill(parseInt(params[0]), parseInt(params[1]),
                    parseInt(params[2]));

            BattleScene.setCallback(this, str[2]);
            return;

        } else if (command.equals("changeLevel")) {
            String[] ss = split(split(str[0], " ")[1], ",");

            int unitId = parseInt(ss[0]);
            int level = parseInt(ss[1]);
            GameScreen.heroes[unitId].levelUpTo(level);

        } else if (command.equals("changeBGM")) {
            String[] ss = split(split(str[0], " ")[1], ",");

            // The script numbers tracks from 1, and the player is given that number minus one. A
            // second argument of 0 stops the music instead.
            int id = parseInt(ss[0]) - 1;
            int value = parseInt(ss[1]);
            if (value == 0) {
                DialogBox.stop();
            } else {
                DialogBox.play(id, value);
            }

        } else if (command.equals("randomEquip")
                || command.equals("randomItem")) {

        } else if (command.equals("chargePoint")) {
            String[] ss = split(split(str[0], " ")[1], ",");

            index = parseInt(ss[0]); // 充值点编号
            // The player is offered the pay item only while it is locked. Either way the statement
            // finishes at once.
            if (SmsPayPage.isLocked(
                    SmsPayPage.itemIds[index])) {
                GameCanvas.offerPayItem(
                        SmsPayPage.itemIds[index]);
                stopCurrentActor();
            }

        } else if (command.equals("showGame")) {
            // GUI变换开关
            GameScreen.showScene = parseBoolean(split(str[0], " ")[1]);

        } else if (command.equals("showBomb")) {
            // 效果开关
            GameScreen.bombActive = parseBoolean(split(str[0], " ")[1]);

        } else if (command.equals("setEquips")) {
            String[] ss = split(split(str[0], " ")[1], ",");

            index = parseInt(ss[0]);

            // One value is read for each equip slot from the second argument on, so the statement
            // needs one more argument than the hero has slots.
            for (int i = 0; i < GameScreen.heroes[index].equipSlots.length; i++) {
                GameScreen.heroes[index].equipSlots[i] = (short) parseInt(
                        ss[i + 1]);
            }
        } else if (command.equals("shake")) {
            String[] ss = split(split(str[0], " ")[1], ",");
            // 震屏时长
            TileMap.shakeTimer = parseInt(ss[0]);
        } else if (command.equals("flash")) {
            String[] ss = split(split(str[0], " ")[1], ",");
            // 闪屏时长
            TileMap.flashTimer = parseInt(ss[0]);
        } else if (command.equals("setWeather")) {
            String[] ss = split(split(str[0], " ")[1], ",");
            TileMap.applyWeather(parseInt(ss[0]));
        } else if (command.equals("refresh")) {

            // true gives animState 1 and false gives −1. The step resets, and the screen finishes
            // the label.
            GameScreen.animState = parseBoolean(split(str[0], " ")[1]) ? 1 : -1;
            GameScreen.animStep = 0;
            GameScreen.setCallback(this, str[2]);
            return;
        } else if (command.equals("taskFlag")) {
            String[] ss = split(split(str[0], " ")[1], ",");

            // "null" sets taskFlagScene to −1. Otherwise the arguments are scene, x and y.
            if (ss[0].equals("null")) {
                TileMap.taskFlagScene = -1;
            } else {
                TileMap.taskFlagScene = parseInt(ss[0]);

                TileMap.taskFlagX = parseInt(ss[1]);
                TileMap.taskFlagY = parseInt(ss[2]);
            }
            // 显示NPC警告标识

        } else if (command.equals("roleWait")) {
            String[] ss = split(split(str[0], " ")[1], ",");

            index = parseInt(ss[0]);
            // This local shadows the static waitTime, which stays unchanged. The NPC finishes the
            // label after the delay.
            int waitTime = parseInt(ss[1]);
            GameScreen.npcs[index].setOwner(this, str[2]);
            GameScreen.npcs[index].setDelay(waitTime);

            return;
        }

        // Every command that did not return above ends here, including unknown commands and empty
        // branches such as save, which therefore finish in the same call.
        finishLabel(str[2]);
    }

    /**
     * Returns a value from the smaller bound up to one below the larger. For example,
     * randomBetween(5,2) swaps to 2 and 5 and returns 2 + n % 3, which is 2, 3 or 4. Equal bounds
     * return that value.
     */
    public static int randomBetween(int rand1, int rand2) {
        if (rand1 == rand2) {
            return rand1;
        }
        if (rand1 > rand2) {
            int temp = rand1;
            rand1 = rand2;
            rand2 = temp;
        }
        // Shifting right without sign keeps the dividend non-negative, so the remainder is never
        // negative.
        return (((GameScreen.rng.nextInt() >>> 1)
                % (rand2 - rand1)) + rand1);
    }

    /**
     * Returns the current NPC to state 0 and frame 0, so it does not keep walking while a dialog,
     * shop, battle or scene change takes over.
     */
    public static void stopCurrentActor() {
        // 停止当前人物的动作
        GameScreen.npcs[GameScreen.currentNpc]
                .setNextState(0);

        GameScreen.npcs[GameScreen.currentNpc].animIndex = 0;
    }

    /**
     * Only stores the values. applySceneParams, called by "complete", uses them.
     */
    public static void setSceneParams(int id, int x, int y, int direction,
            boolean visible) {
        sceneId = id;
        sceneX = x;
        sceneY = y;
        sceneDirection = direction;

        sceneSet = true;
        sceneVisible = visible;
    }

    public static void applySceneParams() {
        // The first parameter, sceneId, is not passed here. It is used only as the map id in
        // requestSceneLoad.
        GameScreen.setTarget(sceneX, sceneY, sceneDirection, sceneVisible);

        // 生成新地图
        GameScreen.requestSceneLoad(sceneId);
    }

    /**
     * battleResult is set to 1 at once, so isWin and battleResult read it right away. The canvas
     * only leaves the battle at the next "complete".
     */
    public static void breakBattle() {
        breakPending = true;
        BattleScene.battleResult = 1;
    }

    /**
     * Splits on delim, drops a '\r' just before a delimiter, trims each piece and drops empty
     * ones. For example, "a, b,,c\r" with "," gives {"a","b","c"}.
     */
    public static String[] splitTrimmed(String str, String delim) {
        Vector v = new Vector();

        // 空白修整
        int start = 0;
        boolean stop = false;
        int delimIndex;
        while (!stop) {
            delimIndex = str.indexOf(delim, start);
            if (delimIndex == -1) {
                // 最后一段
                delimIndex = str.length();
                stop = true;
            }

            int end = delimIndex;
            if (delimIndex > 0 && str.charAt(delimIndex - 1) == '\r') {
                end = delimIndex - 1;
            }
            String piece;
            piece = str.substring(start, end).trim();
            if (!piece.equals("")) {
                v.addElement(piece);
            }

            // The scan resumes one character past the delimiter, so delim is expected to be a
            // single character, as in every call here.
            start = delimIndex + 1;
        }

        String[] ss = new String[v.size()];
        v.copyInto(ss);
        v = null;

        return ss;
    }

    /**
     * 剧情流处理后的第一个符号
     * 
     * @param line
     * @return
     */
    private String firstToken(String line) {
        String token;

        // Returns the text up to the first space, or the whole line when it has no space. Keywords
        // and command names are matched against this.
        int n_index = line.indexOf(' ');
        if (n_index != -1) {
            token = line.substring(0, line.indexOf(' '));
        } else {
            token = line.substring(0, line.length());
        }
        return token;
    }

    public static String[] split(String str, String delim) {
        return splitTrimmed(str, delim);
    }

    /**
     * Integer arguments go through variable lookup, so a statement argument may be a number, a
     * plain variable such as temp or an indexed one such as event[3].
     */
    public static int parseInt(String v) {
        return parseIntOrVariable(v);
    }

    /**
     * Unlike parseInt, this reads only a literal and does no variable lookup.
     */
    public static short parseShort(String str) {
        return Short.parseShort(str);
    }

    /**
     * Returns 0 on equal strings and 1 otherwise, so callers test for 0.
     */
    private int compareStrings(String str1, String str2) {
        return str1.equals(str2) ? 0 : 1;
    }

    /**
     * Keeps the text from the first space, including that space, to the first '\r' or the end. The
     * keyword must be followed by a space; callers remove the spaces afterwards.
     */
    private String extractArgs(String command) {
        // 定位逻辑条件部分
        int st = command.indexOf(' ');
        int finish = command.indexOf('\r');
        if (finish == -1) {
            finish = command.length();
        }

        // 逻辑条件
        return command.substring(st, finish);
    }

    /**
     * 返回最外层逻辑运算符的索引（'&'为与，'@'为或）
     * 
     * @param exp
     * @return
     */
    private static int findLogicalOperator(String exp) {
        // Returns the first '&' or '@' outside all parentheses, skipping index 0. Because the
        // split is at the first operator, "true@false&false" is read as true @ (false & false),
        // which gives true.
        char temp;
        int layer = 0; // 必须在0层才比较
        for (int i = 0; i < exp.length(); i++) {
            temp = exp.charAt(i);
            // 括号递推
            if (temp == '(') {
                layer++;
            } else if (temp == ')') {
                layer--;
            }

            if (i > 0 && layer == 0) {
                if (temp == '&' || temp == '@') {
                    return i;
                }
            }
        }

        return -1;
    }

    /**
     * 比较运算
     * 
     * @param exp
     * @return
     */
    private static boolean evalComparison(String exp) {
        // 查找比较符，只选取最后一个
        int index = -1;
        char temp;
        for (int i = 0; i < exp.length(); i++) {
            temp = exp.charAt(i);
            if (temp == '>' || temp == '<' || temp == '=' || temp == '~') {
                index = i;
            }
        }

        // Without a comparison sign the text is a truth value. A '!' anywhere makes the first
        // character be dropped and the rest be negated, so "!KEY_OK" is true while fire is not
        // pressed.
        if (index == -1) {
            // 单个逻辑值，含'!'时取反
            if (exp.indexOf('!') != -1) {
                return !parseBoolean(exp.substring(1, exp.length()));
            }
            return parseBoolean(exp);
        }

        // 有比较符情况
        String op1, op2;
        // The last sign found splits the text. For example, "hp[0]<50" compares the value of hp[0]
        // with 50, and '~' means not equal.
        op1 = exp.substring(0, index);
        op2 = exp.substring(index + 1, exp.length());
        boolean result = false;

        switch (exp.charAt(index)) {
            case '>':
                result = parseIntOrVariable(op1) > parseIntOrVariable(op2);
                break;
            case '<':
                result = parseIntOrVariable(op1) < parseIntOrVariable(op2);
                break;
            case '=':
                result = parseIntOrVariable(op1) == parseIntOrVariable(op2);
                break;
            case '~':
                result = parseIntOrVariable(op1) != parseIntOrVariable(op2);
                break;
        }

        return result;
    }

    /**
     * 剥括号
     * 
     * @param exp
     * @param start
     * @param finish
     * @return
     */
    private static String extractCondition(String exp, int start, int finish) {
        // Leading '!' characters are counted. When parentheses wrap the whole rest, an odd count
        // keeps the '(...)' and sets negated, while an even count strips the '!'s and the outer
        // pair. For example, "!(temp>3)" returns "(temp>3)" with negated true, and "(a)&(b)" comes
        // back unchanged.
        String result;
        result = exp.substring(start, finish);
        int layer = 0; // 必须在0层才比较

        // 检查是否包含否
        int not = 0; // 否个数
        negated = false;
        int temp = 0;
        for (int t = 0; t < result.length(); t++) {
            temp = result.charAt(t);
            if (temp == '!') {
                if (t == not) {
                    not++;
                } else {
                    // 只计前不
                    break;
                }
            } else {
                break;
            }
        }

        // The expression must be non-empty and must not consist of '!' alone, since the character
        // after the leading '!'s is read.
        temp = result.charAt(not);
        if (temp == '(') {
            layer++; // 获得一对括号
            // 搜索第一对括号
            for (int i = not + 1; i < result.length(); i++) {
                temp = result.charAt(i);
                if (temp == '(') {
                    layer++;
                } else if (temp == ')') {
                    layer--;
                }

                if (layer == 0 && i < result.length() - 1) {
                    // 括号未包住整个表达式
                    return result;
                }
            }

            negated = not % 2 != 0;
            if (negated) {
                // 是否
                return result.substring(not, result.length());
            } else {
                // 排除否和所有括号
                return result.substring(not + 1, result.length() - 1);
            }
        }

        return result;
    }

    /**
     * 逻辑表达式计算过程
     * 
     * @param expression
     * @return
     */
    public synchronized static boolean evalCondition(String expression) {
        // Supports '&' for and, '@' for or, '!' and parentheses, with comparisons as leaves and no
        // precedence between '&' and '@'. Both sides are evaluated before they are combined.
        boolean left = false;
        boolean right = false;
        int index;

        int n = 120;

        // 取得括号内的内容
        expression = extractCondition(expression, 0, expression.length());
        // negated is a shared static that the recursive calls below overwrite, so its value is
        // copied first.
        boolean b_reverse = negated;
        // 分解
        boolean b1 = false;
        boolean b_containlogic = false;

        index = findLogicalOperator(expression);

        if (index == -1) {
            b_containlogic = false;
            for (int i = 0; i < expression.length(); i++) {
                char c = expression.charAt(i);
                if (c == '&' || c == '@' || c == '(') {
                    b_containlogic = true;
                    break;
                }
            }

            // Still holding '&', '@' or '(' here means a wrapped group such as "(a&b)" that was
            // kept for negation. It is evaluated again, so "!(true&false)" gives true.
            if (b_containlogic) {
                if (b_reverse) {
                    return !evalCondition(expression);
                } else {
                    return evalCondition(expression);
                }
            } else {
                if (b_reverse) {
                    return !evalComparison(expression);
                } else {
                    return evalComparison(expression);
                }
            }
        } else {
            left = evalCondition(expression.substring(0, index));
        }

        char logic = expression.charAt(index);

        right = evalCondition(expression.substring(index + 1,
                expression.length()));

        boolean result = false;

        switch (logic) {
            case '&':
                result = left && right;
                break;
            case '@':
                result = left || right;
                break;
        }

        return result;
    }

    /**
     * 剥括号并处理取负符'^'
     * 
     * @param line
     * @param st
     * @param finish
     * @return
     */
    private static String stripCaret(String line, int st, int finish) {
        // One or more leading '^' set inverted and are cut off. When parentheses wrap the rest,
        // they are stripped only when no '^' is present. For example, "^(2+3)" returns "(2+3)"
        // with inverted true, and "^temp" returns "temp".
        String s = line.substring(st, finish);

        int layer = 0; // 必须在0层才比较

        // 检查是否包含取负
        int num = 0; // '^'个数
        inverted = false;
        int temp = 0;
        for (int t = 0; t < s.length(); t++) {
            temp = s.charAt(t);

            if (temp == '^' && t == num) {
                num++;
                inverted = true;
            } else {
                break;
            }
        }

        temp = s.charAt(num);
        if (temp == '(') {
            layer++;

            // 搜索第一对括号
            for (int i = num + 1; i < s.length(); i++) {
                temp = s.charAt(i);
                if (temp == '(') {
                    layer++;
                } else if (temp == ')') {
                    layer--;
                }

                if (layer == 0 && i < s.length() - 1) {
                    return s;
                }
            }

            if (inverted) {
                // 是补
                return s.substring(num, s.length());
            } else {
                // 排除括号
                return s.substring(num + 1, s.length() - 1);
            }
        } else {
            if (inverted) {
                // 是补
                return s.substring(num, s.length());
            } else {
                return s;
            }
        }
    }

    /**
     * A '-' at the start also counts as an operator, so negative values are written with '^'
     * rather than '-'.
     */
    private static int findArithOperator(String line) {
        char temp;
        int layer = 0; // 必须在0层才比较
        int sum = -1, product = -1;
        for (int i = 0; i < line.length(); i++) {
            temp = line.charAt(i);

            if (temp == '(') {
                layer++;
            } else if (temp == ')') {
                layer--;
            }

            // The expression splits at its last top-level '+' or '-', else at its last '*', '/'
            // or '%', so "2*3+4" is (2*3)+4 = 10 and "8-2-1" is (8-2)-1 = 5.
            if (layer == 0) {
                if (temp == '+' || temp == '-') {
                    sum = i;
                }

                if (temp == '*' || temp == '/' || temp == '%') {
                    product = i;
                }
            }
        }

        return sum != -1 ? sum : product;
    }

    /**
     * 算术表达式计算过程
     * 
     * @param expression
     * @return
     */
    private synchronized static int evalExpression(String expression) {
        // Evaluates +, -, *, / and % with parentheses; leaves are numbers or variables. "^(2+3)"
        // gives −5, because the kept group is evaluated again and then negated.
        int left = 0;
        int right = 0;
        int index;

        boolean b_reverse = false, b_containlogic = false;
        int result = 0;
        int n = 120;

        // 检查补数
        expression = stripCaret(expression, 0, expression.length());
        // inverted is a shared static that the recursive calls overwrite, so it is copied right
        // away.
        b_reverse = inverted;

        // 分解
        index = findArithOperator(expression);

        if (index == -1) {
            b_containlogic = false;

            for (int i = 0; i < expression.length(); i++) {
                char cx = expression.charAt(i);
                if (cx == '+' || cx == '-' || cx == '*' || cx == '/'
                        || cx == '%' || cx == '^' || cx == '(') {
                    b_containlogic = true;
                    break;
                }
            }

            if (b_containlogic) {
                if (b_reverse) {
                    return -evalExpression(expression);
                } else {
                    return evalExpression(expression);
                }
            } else {
                if (b_reverse) {
                    return -parseIntOrVariable(expression);
                } else {
                    return parseIntOrVariable(expression);
                }
            }
        } else {
            left = evalExpression(expression.substring(0, index));
        }

        char logic = expression.charAt(index);
        right = evalExpression(expression.substring(index + 1,
                expression.length()));

        switch (logic) {
            case '+':
                result = left + right;
                break;
            case '-':
                result = left - right;
                break;
            case '*':
                result = left * right;
                break;
            case '/':
                // Integer division truncates toward zero, and a right side of 0 makes '/' and '%'
                // throw ArithmeticException.
                result = left / right;
                break;
            case '%':
                result = left % right;
                break;
        }

        return result;
    }

    /**
     * 检查逻辑值
     * 
     * @param str
     * @return
     */
    private static boolean parseBoolean(String str) {
        // 处理TRUE和FALSE
        str = str.trim();
        // Accepts the literals true and false and the game states KEY_OK, isWin and isFly. Any
        // other text reads as false.
        if (str.equals("true")) {
            return true;
        } else if (str.equals("false")) {
            return false;
        } else if (str.equals("KEY_OK")) {
            // 按键是否被按下
            return GameCanvas.firePressed;
        } else if (str.equals("isWin")) {
            return BattleScene.battleResult == 1;
        } else if (str.equals("isFly")) {
            return GameScreen.flying;
        }

        return false;
    }

    /**
     * Only the name "ac" has text of its own. Every other name gives a fixed error text.
     */
    private String lookupString(String name) {
        if (name.trim().equals("ac")) {
            return "str1";
        }

        return "!!!error string!!!";
    }

    /**
     * 解析变量定义语句
     * 
     * @param token
     * @return
     */
    public static String[] parseIndexed(String token) {
        // 变量描述
        String[] var;
        // 变量关键字
        int key = token.indexOf("[");
        // For example, "event[12]" gives {"event","12"}. Text without '[' gives null, and a '['
        // needs a later ']'.
        if (key == -1) {
            return null;
        }

        var = new String[] {
                token.substring(0, key),
                token.substring(key + 1, token.indexOf("]")) };

        return var;
    }

    /**
     * 获取预设变量值
     * 
     * @param var
     * @return
     */
    private static int getVariable(String[] var) {
        // The index is itself parsed with variable lookup, so "event[temp]" reads the flag that
        // temp points to. An unknown name gives Integer.MAX_VALUE, which makes most comparisons
        // against small values false.
        int index;
        String name = var[0];
        index = parseInt(var[1]);
        if (name.equals("event")) {
            return Settings.flags[index];
        }

        if (name.equals("hp")) {
            // "hp" reads from BattleScene.party and "emyHp" reads from BattleScene.enemies.
            return BattleScene.party[index].hp;
        }

        if (name.equals("emyHp")) {
            return BattleScene.enemies[index].hp;
        }

        if (name.equals("mp")) {
            return GameScreen.heroes[index].mp;
        }

        if (name.equals("level")) {
            return GameScreen.heroes[index].level;
        }

        if (name.equals("point")) {
            return SmsPayPage.purchaseFlags[index];
        }

        // 任务道具
        if (name.toLowerCase().equals("taskitem")) {
            return findPairValue(GameScreen.equipBag, index);
        }

        if (name.equals("x")) {
            return GameScreen.npcs[index].tileX;
        }
        if (name.equals("y")) {
            return GameScreen.npcs[index].tileY;
        }

        return Integer.MAX_VALUE;
    }

    /**
     * Each element is a short[] {key, value}, and the first matching key wins. A null Vector or a
     * missing key gives 0.
     */
    public static int findPairValue(Vector pairs, int key) {
        if (pairs == null) {
            return 0;
        }

        for (int p = 0; p < pairs.size(); p++) {
            short[] s = (short[]) pairs.elementAt(p);
            if (s[0] == key) {
                return s[1];
            }
        }

        return 0;
    }

    /**
     * Event flags are cast to short. hp becomes the larger of the new and current values, so it
     * can only rise, and mp is kept at 0 or above. Other names are ignored. Unlike getVariable, hp
     * here writes GameScreen.heroes.
     */
    private void setVariable(String[] var, int value) {
        String name = var[0];
        int index = parseInt(var[1]);
        if (name.equals("event")) {
            Settings.flags[index] = (short) value;
        } else if (name.equals("hp")) {
            GameScreen.heroes[index].hp = Math.max(value,
                    GameScreen.heroes[index].hp);
        } else if (name.equals("mp")) {
            GameScreen.heroes[index].mp = Math.max(value, 0);
        }
    }

    /**
     * 获取数值
     * 
     * @param value
     * @return
     */
    private static int parseIntOrVariable(String value) {
        // Tries a literal number first, then an indexed variable, then the names temp, choice,
        // battleResult and money. Anything else gives Integer.MAX_VALUE.
        value = value.trim();
        int var = Integer.MAX_VALUE;
        try {
            var = Integer.parseInt(value);
        } catch (NumberFormatException _x) {
            String[] ss_var = parseIndexed(value);
            // 得到数组型变量
            if (ss_var != null) {
                // 数组型变量
                var = getVariable(ss_var);
            } else {
                if (value.equals("temp")) {
                    var = Settings.tempVariable;
                } else if (value.equals("choice")) {
                    var = GameCanvas.listIndex;
                } else if (value.equals("battleResult")) {
                    var = BattleScene.battleResult;
                } else if (value.equals("money")) {
                    var = GameScreen.gold;
                } else {
                    return var;
                }
            }
        }

        return var;
    }

    /**
     * 赋值
     * 
     * @param mark
     * @param expression
     */
    private void assignVariable(String mark, String expression) {
        // Only indexed variables and temp are stored. "cd" and any other plain name evaluate the
        // expression and keep nothing.
        String[] arvar = parseIndexed(mark);

        int value = evalExpression(expression);
        if (arvar != null) {
            setVariable(arvar, value);
        } else {
            if (mark.equals("temp")) {
                Settings.tempVariable = evalExpression(expression);
            } else if (mark.equals("cd")) {
            }
        }
    }

    /**
     * 展开含变量的字符串
     * 
     * @param message
     * @return
     */
    private String expandVariables(String message) {
        // Text inside "<int name>" becomes that variable's value, and "<str name>" becomes
        // lookupString's text. Other tags vanish, and text after an unclosed '<' is dropped. For
        // example, with gold at 50, "You have <int money> gold" becomes "You have 50 gold".
        StringBuffer sBuffer = new StringBuffer();
        boolean normal = true;
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < message.length(); i++) {
            char str0 = message.charAt(i);
            if (str0 == '<') {
                // 标记引导
                normal = false;
            } else if (str0 == '>') {
                // 标记结束
                normal = true;
                // 取代文本
                String f = buffer.toString();
                String[] ss = split(f, " ");
                if (ss[0].equals("int")) {
                    // 对话中的数值变量
                    sBuffer.append(parseIntOrVariable(ss[1]));
                } else if (ss[0].equals("str")) {
                    // 对话中的字符串变量
                    sBuffer.append(lookupString(ss[1]));
                }

                buffer = new StringBuffer();
                // 继续原字符串
            } else {
                if (normal) {
                    // 普通字符串
                    sBuffer.append(str0);
                } else {
                    // 标记内容
                    buffer.append(str0);
                }
            }
        }

        return sBuffer.toString();
    }
}
