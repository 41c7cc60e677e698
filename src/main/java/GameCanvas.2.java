import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏的主画布，继承Canvas，按当前状态绘制各个画面。
 */
public final class GameCanvas extends Canvas {
    protected static final Font font = Font.getFont(Font.FACE_SYSTEM,
            Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // 文本行高
    public static int lineHeight = 18;

    /**
     * Widths are estimated as character count times the width of one CJK glyph, so Latin text is
     * measured as wider than it is.
     */
    public static int charWidth = font.stringWidth("字");

    protected static final byte STATE_INTRO_HELP = 2;
    protected static final byte FRAME_KIND = 3;
    protected static final byte STATE_LOADING_SCREEN = 21;
    // 当前绘制的状态
    static byte state = -3;
    static byte returnState = -3;
    // 下一帧要切换到的状态
    static byte nextState = -3;
    static int cursor = 0;
    // 已绘制的帧数
    public static int frameIndex = 0;
    GameScreen world;
    BattleScene gameLogic;
    static ItemDb settings;
    boolean downPressed;
    public static final byte STATE_GAME_START = 10;

    static int lastKey2;
    static int textTimer;
    static int lineIndex = 0;
    int introFrame = 0;
    int maxRows = 13;
    //每朵云的位置
    public static int[][] cloudPositions;
    //每朵云的速度
    public static int[][] cloudSpeeds;
    //云的数量
    public static byte cloudCount = 4;
    //每朵云的类型
    int[] cloudTypes;

    static int randomIndex;
    int offsetY = 0;
    //菜单中高亮的条目
    static int listIndex;
    static String hintText;

    static String[] menuItems;
    static short[] iconIds = {154, 155, 156, 157, 158, 159, 160};
    int delayMs = 600;
    // 页数
    private int pageCount;
    public int menuIndex;
    public int lastScroll;
    boolean cancelable;
    static int cursor2;
    static boolean hasOverlay;
    boolean changed;
    Vector eventQueue;

    static int emptySlots;

    static int iconSide;
    boolean animating;
    public int selectedItem;
    public static final int BUTTON_GAP = 4;
    public static final int PADDING = 4;
    public static final byte FULL_ALPHA = 100;

    /**
     * 在框内绘制文本，放不下时滚动显示。
     * 
     * @param text
     *            要显示的文本。
     * @param charSpace
     *            每次滚动的像素数。
     * @param cameraX
     *            框的 X 坐标。
     * @param cameraY
     *            框的 Y 坐标。
     * @param width
     *            框宽。
     * @param height
     *            框高。
     * @param color
     *            文本颜色。
     * @param anchor
     *            绘制层级。
     */
    public static void drawScrollingText(String text, int charSpace, int cameraX,
                                         int cameraY, int width, int height,
                                         int color, int anchor) {
        //计算文字总宽度（字符数 * 单字宽度）。
        int textWidth = text.length() * charWidth;
        // 如果放得下则静止显示，否则执行滚动动画。
        if (textWidth <= width) {
            SpriteRenderer.draw((byte) 4, text, cameraX,
                    cameraY + height / 2 - lineHeight / 2, 20, color,
                    anchor);
        } else {
            // textTimer and lastKey2 are static, so every scrolling text drawn in the same frame
            // shares one pause counter and one offset. Two overflowing texts on screen at once
            // advance each other's state.
            if (++textTimer < 20) // 停留20帧
            {
                // 从裁剪框的最左端显示文本。
                SpriteRenderer.draw((byte) 6, text, cameraX,
                        cameraY + height / 2 - lineHeight / 2, cameraX, cameraY,
                        width, height, 20, color,
                        anchor);
            } else {
                // 计算滚动的总步数。
                short textShift = (short) ((textWidth + width) / charSpace);
                // Each frame shifts the text left by lastKey2 * charSpace pixels. For example, 10
                // characters at charWidth 12 give textWidth 120; with width 80 and charSpace 4
                // there are (120 + 80) / 4 = 50 steps, and the last step moves the text 200 px,
                // past the box's left edge. A charSpace of 0 would divide by zero in the step
                // count above.
                SpriteRenderer.draw((byte) 6, text, cameraX - lastKey2 * charSpace,
                        cameraY + height / 2 - lineHeight / 2, cameraX, cameraY,
                        width, height, 20, color,
                        anchor);
                // 递增文本位置，当完成时重置。
                if (++lastKey2 >= textShift) {
                    // Resetting both counters makes the next cycle pause for 20 frames at the left
                    // edge again before it scrolls.
                    lastKey2 = 0;
                    textTimer= 0;
                }
                // After the reset lastKey2 is already 0, so these clamps only keep it within
                // 0..textShift.
                lastKey2 = (short) Math.min(lastKey2, textShift);
                lastKey2 = (short) Math.max(lastKey2, 0);
            }
        }
    }

    //用指定的颜色填充Canvas
    public static void fillBackground(Graphics graphics, int color) {
        graphics.setColor(color);
        // The screen size 176x220 is fixed here and throughout this class.
        graphics.fillRect(0, 0, 176, 220);
    }

    /**
     * 显示游戏通关完成情况。
     */
    private void drawEnding() {
        TileMap.setCamera(0, 0);
        drawBackground();
        // The completion percentage uses integer division. For example, 7 of 20 tasks gives 35%.
        // An empty taskNames would divide by zero.
        String[] endingText = {"全剧终", "", "游戏完成度",
                (GameScreen.removedCount * 100 / GameScreen.taskNames.length) + "%", "",
                GameScreen.removedCount == GameScreen.taskNames.length ? "恭喜完美通关!"
                        : "更多精彩等您发掘!"};
        for (int i = 0; i < endingText.length; i++)
            SpriteRenderer.draw((byte) 4, endingText[i], 88, 80 + i * 20,
                    33, 0, 16777215, 20);
    }

    /**
     * 绘制开场动画。
     * 
     * @param graphics
     *            用于渲染的图形上下文。
     */
    public void drawIntro(Graphics graphics) {
        // Timeline: frames 1 to 9 fill the screen, frames 10 and later draw image 242, and frame
        // 20 moves to the help state. lineIndex advances every second frame.
        introFrame++;
        if (introFrame < 10) {
            SpriteRenderer.draw((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220,
                    true, 20, 0, 2);
        }
        if (introFrame >= 10) {
            SpriteRenderer.draw(242, TileMap.cameraX, TileMap.cameraY, 20, (byte) 0, 1);
        }
        if (introFrame >= 20) {
            setState(STATE_INTRO_HELP);
        }
        if (introFrame % 2 == 0) {
            lineIndex++;
        }
        int cameraLeft = TileMap.cameraX;
    }

    /**
     * 生成伪随机数。
     * 
     * @param maxValue
     *            上限。
     * @return 生成的数值。
     */
    public static int randomInt(int maxValue) {
        // The unsigned shift clears the sign bit, so the remainder falls in 0 to maxValue - 1 even
        // when nextInt() is negative. A maxValue of 0 throws ArithmeticException.
        return (GameScreen.rng.nextInt() >>> 1) % maxValue;
    }

    /**
     * 初始化云动画。
     */
    public void initClouds() {
        cloudPositions = new int[cloudCount][2];
        cloudSpeeds = new int[cloudCount][2];
        cloudTypes = new int[cloudCount];
        for (int i = 0; i < cloudCount; i++) {
            // Clouds start one screen to the right of the camera, between cameraX + 176 and
            // cameraX + 351, so they drift in from off-screen.
            cloudPositions[i][0] = TileMap.cameraX + randomInt(176) + 176;
            cloudPositions[i][1] = 37;
            cloudSpeeds[i][0] = RandomUtil.range(5, 10);
            cloudSpeeds[i][1] = 2;
            cloudTypes[i] = randomInt(2);
        }
    }

    /**
     * 更新云位置。
     */
    public void updateClouds() {
        // updateClouds needs initClouds to have run first, or the arrays are null. Clouds are
        // always drawn at y 37.
        for (int i = 0; i < cloudCount; i++) {
            cloudPositions[i][0] -= cloudSpeeds[i][0];
            SpriteRenderer.draw(265, cloudPositions[i][0], 37, 20,
                    (byte) 0,FULL_ALPHA);
            // A cloud is respawned off-screen to the right once it passes 74 px left of the
            // camera.
            if (cloudPositions[i][0] < TileMap.cameraX - 74) {
                cloudPositions[i][0] = TileMap.cameraX + randomInt(176) + 176;
                cloudPositions[i][1] = 37;
                cloudSpeeds[i][0] = RandomUtil.range(5, 10);
                cloudTypes[i] = randomInt(2);
            }
        }
    }

    /**
     * 绘制启动画面。
     * 
     * @param graphics
     *            用于渲染的绘制上下文。
     * @param state
     *            请求的画面状态。
     */
    private void drawSplash(Graphics graphics, int state) {
        switch (state) {
            case -3:
                fillBackground(graphics, 0xffffff);
                ++cursor;
                // Each splash stays for 20 frames, then simulates key 48 (the '0' key code) to
                // move on. State -2 falls through to the default case and draws nothing here.
                if (cursor < 20) {
                    graphics.drawImage(SpriteRenderer.loadImage(177), 176 / 2,110,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    keyPressed(48);
                }
                break;

            case -1:
                if (++cursor < 20) {
                    fillBackground(graphics, 0);
                    graphics.drawImage(SpriteRenderer.loadImage(30), 176 / 2,110,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    keyPressed(48);
                }
                break;
            default:
                break;
            }
        }

    /**
     * 按当前状态绘制画面。
     * 
     * @param graphics
     *            用于渲染的绘制上下文。
     */

    protected void paint(Graphics graphics) {
        // A requested state is applied only here, at the start of a frame, so changes made between
        // frames never switch screens halfway through a draw.
        if (nextState != state) {
            state = nextState;
        }
        graphics.setFont(font);
        ++frameIndex;
        switch (state) {
            case -3:
                drawSplash(graphics, -3);
                break;
            case -2:
                drawSplash(graphics, -2);
                break;
            case -1:
                drawSplash(graphics, -1);
                break;
            case 0:
                drawIntro(graphics);
                break;
            case 1:
                fillBackground(graphics, 0);
                drawLevelIntro();
                break;
            case 2:
                drawChoiceMenu(graphics);
                break;
            case 3:
                drawStatusScreen(menuIndex);
                break;
            case 4:
                drawSettings();
                break;
            case 5:
                drawHelpPage(graphics);
                break;
            case 6:
                fillBackground(graphics, 0);
                drawAboutPage(graphics);
                break;
            case 7:
                world.update();
                world.paint(graphics);
                // This writes state directly and leaves nextState alone. The pause screen below
                // clears changed, so this switch happens once for each change.
                if (changed) {
                    state = 9;
                }
                break;
            case 8:
                fillBackground(graphics, 0);
                drawGameOver(TileMap.cameraX, TileMap.cameraY);
                break;
            case 9://暂停
                fillBackground(graphics, 0);
                // The pause label blinks red on every third frame.
                graphics.setColor(frameIndex % 3 == 0 ? 0xff0000 : 0xffffff);
                graphics.drawString("暂 停", 176 / 2, 110, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(0xffffff);
                graphics.drawString("返回", 176, 220 - 1, Graphics.RIGHT | Graphics.BOTTOM);
                changed = false;
                break;
            case STATE_GAME_START:
                world.paint(graphics);
                world.updateNpcs();
                paintMenu(TileMap.cameraX, TileMap.cameraY, FULL_ALPHA * 50);
                break;
            case 12:
                drawSoundPrompt(graphics);
                break;
            case 14:
                world.updateNpcs();
                world.paint(graphics);
                drawTransitionOut(graphics);
                break;
            case 15:
                drawTransitionIn(graphics);
                break;
            case 18:
                fillBackground(graphics, 0);
                drawEnding();
                break;
            case 19:
                fillBackground(graphics, 0);
                drawQuitScreen(graphics);
                break;
            case 20:
                drawCreditsPage(graphics);
                break;
            case STATE_LOADING_SCREEN:
                fillBackground(graphics, 0);
                drawReturnNotice(TileMap.cameraX, TileMap.cameraY);
                break;
            case 22:
                gameLogic.updateBattle();
                gameLogic.render();
                break;
            case 23:
                drawLoadingScreen(graphics);
                break;
            case 24:
                fillBackground(graphics, 0);
                updateLoading();
                break;
            case 25:
                drawDetailPanel();
                break;
            case 26:
                drawItemPage(menuIndex);
                break;
            case 27:
                drawDetailPage();
                break;
            case 28:
                drawCharacterStats();
                break;
            // returnState picks which countdown screen is drawn underneath before the unlock
            // screen is drawn on top.
            case 29: {
                switch (returnState) {
                    case 40:
                    case 42:
                        drawCountdown(FULL_ALPHA);
                        break;
                    case 41:
                    case 43:
                        drawCountdown(25);
                        break;
                    default:
                        break;
                }
                drawUnlock();
                break;
            }
            case 31: {
                setSelection(lastScroll, 2);
                break;
            }
            case 32:
                drawMonsterList(graphics);
                break;
            case 35:
                drawMemberCards();
                break;
            case 36: {
                drawHeroList(menuIndex);
                break;
            }
            case 38: {
                drawInventory(menuIndex);
                break;
            }
            case 39: {
                drawListScreen(selectedItem, menuIndex);
                break;
            }

            case 40:
            case 42:
                drawCountdown(FULL_ALPHA);
                break;
            case 41:
            case 43:
                drawCountdown(25);
                break;
            case 45:
                drawHintScreen(TileMap.cameraX, TileMap.cameraY);
                break;
            case 46:
            case 47:
                drawRanking();
                break;
            case 48:
                waitScreen();
                break;
            case 49:
                drawCountdown(150);
                break;
            case 52:
                drawTeamView(menuIndex);
                break;
            case 53:
                drawMenu(TileMap.cameraX, TileMap.cameraY);
                break;
            case 55:
                drawView(graphics, TileMap.cameraX, TileMap.cameraY);
                break;
            case 56:
                drawDialogScreen(TileMap.cameraX, TileMap.cameraY);
                break;
            case 100:
                settings.drawItemView(graphics, TileMap.cameraX, TileMap.cameraY);
                break;
            case 101:
                drawShop(TileMap.cameraX, TileMap.cameraY);
                break;
            default:
                break;
        }
        // The overlay labels and the queued events are drawn after every state, so they appear on
        // top of any screen.
        if (hasOverlay) {
            paintLabels(graphics);
        }
        renderQueue(graphics);
        graphics.setColor(0xffffff);
        // The clip is restored to the full 176x220 screen because the screens drawn above may
        // narrow it.
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * 恢复游戏。
     * 
     * @param graphics
     *            用于渲染的绘制上下文。
     */
    private void resumeGame(Graphics graphics) {
        setState((byte) 7);
        world.fadeStep = 0;
    }

    /**
     * 绘制游戏结束界面。
     * 
     * @param cameraLeft
     * @param cameraTop
     */
    private void drawGameOver(int cameraLeft, int cameraTop) {
        drawBackground();
        int panelOffsetX = 48;
        int panelOffsetY = 98;
        drawPanel(cameraLeft + panelOffsetX, cameraTop + panelOffsetY, 80, 24, true,
                0x796248, 1);
        SpriteRenderer.draw((byte) 4, "游戏失败", cameraLeft + 176 / 2,
                cameraTop + panelOffsetY + 12, 33, 0, 0xffffff,
                2);
        SpriteRenderer.draw((byte) 4, "按任意键回主菜单", cameraLeft + 176/2, cameraTop + 220
                - 30, 33, 0, frameIndex%3==0?0xffffff:0xbbb4b5,
                2);
    }

    /**
     * 更新关卡数据。
     */
    public void updateLoading() {
        SpriteRenderer.draw((byte) 4,  "载入中",  TileMap.cameraX + 176,
                  TileMap.cameraY + 220,  40,
                0xffffff, 9999);
        // cursor counts frames in this state: sprites are reset on frame 0 and data loads on frame
        // 5. This relies on cursor being 0 when the state begins.
        if (cursor == 0) {
            SpriteRenderer.resetSprites(new int[0]);
        } else if (cursor == 5) {
            // Only when neither flag is set are the skill and task data dropped and the map
            // objects loaded for state 7. Otherwise skills and task file 1 load, the map objects
            // are dropped, and the game goes to state 3.
            if (!animating && (!cancelable)) {
                world.skills = null;
                world.taskDescs = null;
                GameScreen.loadTaskFile(0);
                TileMap.objects =
                        GameScreen.loadShortJagged(TileMap.deckPath);
                // gc runs after the old references are nulled, so memory can be reclaimed before
                // the new data grows.
                System.gc();
                setState((byte) 7);
            } else {
                GameScreen.loadSkills();
                GameScreen.loadTaskFile(1);
                TileMap.objects = null;
                System.gc();
                setState((byte) 3);
            }
        }
        cursor++;
    }

    /**
     * 绘制关卡引入。
     */
    private void drawLevelIntro() {

        if (world.runStateMachine()) {
            setState((byte) 14);
            // 关卡开始之前重置相机。
            TileMap.cameraX = world.hud
                    .clampCameraX(world.npcs[world.currentNpc].posX + 8);
            TileMap.cameraY = world.hud.clampCameraY(world.npcs[world.currentNpc].posY
                    - 8);
        } else {
            TileMap.setCamera(0, 0);
            // The bar width is stateIndex * 176 / 40. For example, stateIndex 20 fills 88 px and
            // 40 fills the whole screen width.
            SpriteRenderer.draw(30, 0, 85, 0, 0, world.stateIndex * 176 / 40, 49,
                    20, (byte) 0, 3);
            // The tip is positioned from the width of a fixed sample sentence, not from the tip's
            // own text.
            int textX = 176 / 2 - font.stringWidth("在你忘记冒险任务时记得查") / 2;
            drawWrappedText(tips[randomIndex], textX + 15, 145, 0xffffff, 3,
                    9, 20);
        }
    }

    /**
     * 绘制选项菜单，高亮当前条目，并在有提示时显示提示文本。
     */
    public void drawMenu(int cameraLeft, int cameraTop) {
        int modalWidth, modalHeight, modalY, modalX;
        modalWidth = 8 * charWidth + 10;
        modalX = cameraLeft + 176 / 2 - modalWidth / 2;
        // Each item takes a 25 px row plus 10 px of margin. For example, 3 items give a panel 85
        // px high whose top sits 110 - 42 = 68 px below cameraTop.
        modalHeight = menuItems.length * 25 + 10;
        modalY = cameraTop + 220 / 2 - modalHeight / 2;
        drawProgressBar(modalX, modalY, modalWidth, modalHeight, FULL_ALPHA * 50);
        drawPressedBevel(modalX + 5, modalY + 5 + 25 * listIndex, modalWidth - 10, 25,
                FULL_ALPHA * 50, false);
        for (int i = 0; i < menuItems.length; i++) {
            SpriteRenderer.draw((byte) 4, menuItems[i], cameraLeft + 176 / 2,
                    modalY + i * 25 + 5 + (25 - lineHeight) / 2, 17,
                    i == listIndex ? 0x01364f : 0xffffff, FULL_ALPHA * 50);
        }
        // The four-letter string "null" means no hint, so hintText itself must not be a null
        // reference.
        if (!hintText.equals("null")) {
            drawBeveledPanel(cameraLeft, cameraTop + 220 - 57, 176, 57, FULL_ALPHA * 50);
            drawWrappedText(hintText, cameraLeft + 12, cameraTop + 220
                            - 45 + (25 - lineHeight) / 2 - 7, 0x000000, FULL_ALPHA * 50,
                    9, 20);
        }
    }

    /**
     * 绘制底部面板和图标。
     * 
     * @param cameraX
     * @param cameraY
     * @param alpha
     */
    static void drawBottomBar(int cameraX, int cameraY, int alpha) {
        drawBeveledPanel(cameraX, cameraY - 57, 176, 57, alpha);

        // emptySlots from 1 to 7 picks iconIds[emptySlots - 1]. A value of 0 or above
        // iconIds.length draws no icon.
        if (emptySlots > 0 && emptySlots <= iconIds.length) {
            // iconSide 0 anchors the icon to the panel's left edge; any other value anchors it to
            // the right edge.
            if (iconSide == 0) {
                SpriteRenderer.draw(iconIds[emptySlots - 1], cameraX, cameraY - 57,
                        36, (byte) 1, alpha);
            } else {
                SpriteRenderer.draw(iconIds[emptySlots - 1], cameraX + 176, cameraY - 57,
                        40, (byte) 0, alpha);
            }
        }
    }

    /**
     * 绘制进入下一画面的方块过场效果，cursor控制动画进度。
     * @param graphics
     */
    private void drawTransitionIn(Graphics graphics) {
        // With delayMs at 600, 220 / delayMs * 2 is 0, so the grid branch runs only while cursor
        // is negative, and the grid is 1 by 1 cell. Each cell grows from its centre as cursor
        // passes x + y, so cells nearer the top-left start first. The final branch covers the
        // screen and then picks the ending or the level intro.
        if (cursor < 220 / delayMs * 2) {
            for (int y = 0; y < 220 / delayMs + 1; y++) {
                for (int x = 0; x < 176 / delayMs + 1; x++) {
                    int alpha = Math.min(
                            Math.max(0, cursor - (y + x)),
                            delayMs);
                    SpriteRenderer.draw((byte) 0,
                            TileMap.cameraX + x * delayMs + delayMs / 2 - alpha / 2,
                            TileMap.cameraY + y * delayMs + delayMs / 2 - alpha / 2,
                            alpha,
                            alpha ,
                            delayMs - alpha, delayMs - alpha
                            , true, 20, 0xffffff,
                            9999);
                }
            }
        }else{
            SpriteRenderer.draw((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0xffffff,
                    9999);
            if (world.gameCompleted) {
                setState((byte) 18);
            } else {
                setState((byte) 1);
            }
        }
        cursor += 4;
    }

    /**
     * 绘制进入战斗前的载入画面。
     * 
     * @param graphics
     */
    private void drawLoadingScreen(Graphics graphics) {
        // Frames 0 to 3 flash black and white on alternate frames. Frame 4 shows the loading text.
        // At frame 5 the game saves and enters battle state 22, and cursor stops counting.
        if (cursor >= 4) {
            SpriteRenderer.draw((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0,
                    9999);
            SpriteRenderer.draw((byte) 4,  "载入中",  TileMap.cameraX + 176,
                    TileMap.cameraY + 220,  40, 0xffffff, 9999);
        } else {
            int color = (cursor % 2 == 0) ? 0x000000 : 0xffffff;
            SpriteRenderer.draw((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20,
                    color,
                    9999);
        }

        if (cursor == 5) {
            // A code is generated only when none exists; an existing one is kept.
            if (world.inputCodes == null) {
                world.generateCode();
            }
            world.saveAll();
            setState((byte) 22);
            DialogBox.open(
                    BattleScene.canEscape ? DialogBox.DLG_ESCAPE: DialogBox.DLG_DEFEAT, -1);
        } else {
            cursor++;
        }
    }

    /**
     * 显示等待画面，并在战斗结束后整理战斗数据。
     */
    private void waitScreen() {
        SpriteRenderer.draw((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0,
                9999);
        SpriteRenderer.draw((byte) 4, "请稍候", TileMap.cameraX + 176 / 2,
                TileMap.cameraY + 220 - 30, 33, 0, 0xffffff,
                9999);
        // Frame 0 only draws the "please wait" text, so it is on screen before the cleanup at
        // frame 1. Every frame after 1 just counts up.
        if (cursor == 1) {
            SpriteRenderer.resetSprites(new int[0]);
            world.inputCodes = null;
            world.skills = null;
            world.floatEffects.removeAllElements();
            for (int i = 0; i < BattleScene.allyCount; i++) {
                BattleScene.allies[i].clear(true);
            }
            for (int i = 0; i < BattleScene.enemyCount; i++) {
                BattleScene.enemies[i].clear(true);
            }
            // The NPC is marked as talked before the result is checked, so this also holds on the
            // game-over path.
            world.npcs[world.currentNpc].talked = true;
            // A battleResult of -1 without playerLost leads to the game-over screen and skips the
            // enemy reset below.
            if (BattleScene.battleResult == -1&&!BattleScene.playerLost) {
                setState((byte) 8);
                return;
            }
            for (int i = 0; i < BattleScene.enemyCount; i++) {
                // After a loss, enemies get fresh power and turn order. After a win, any enemy
                // left at 0 or below is raised to 1.
                if (BattleScene.playerLost) {
                    BattleScene.enemies[i].power
                            = BattleScene.enemies[i].rollPower();
                    BattleScene.enemies[i].turnOrder
                            = BattleScene.enemies[i].rollTurnOrder();
                } else if (BattleScene.enemies[i].power <= 0) {
                    BattleScene.enemies[i].power = 1;
                }
            }
            setState((byte) 7);
            DialogBox.open(TileMap.bgmIndex, -1);
        } else {
            cursor++;
        }
    }

    /**
     * 方块过场效果结束后回到游戏中。
     * 
     * @param graphics
     */
    private void drawTransitionOut(Graphics graphics) {
        world.pauseFlag = false;
        world.npcAlert = false;
        // This uses the same threshold as the transition in. Here alpha = delayMs - (cursor - (x +
        // y)), so cells shrink instead of grow, and the top-left diagonal opens first.
        if (cursor < 220 / delayMs * 2) {
            for (int y = 0; y < 220 / delayMs + 1; y++) {
                for (int x = 0; x < 176 / delayMs + 1; x++) {
                    int alpha = Math.min(
                            Math.max(0, delayMs - (cursor - (y + x))),
                            delayMs);
                    SpriteRenderer.draw((byte) 0,
                            TileMap.cameraX + x * delayMs + delayMs / 2
                                    - alpha / 2,
                            TileMap.cameraY + y * delayMs + delayMs / 2
                                    - alpha / 2, alpha, alpha, delayMs - alpha,
                            delayMs - alpha, true, 20, 0xffffff,
                            9999);
                }
            }
            //值越大淡入速度越快
            cursor +=4;
        } else {
            SpriteRenderer.resetSprites(new int[0]);
            setState((byte) 7);
            world.active = true;
            world.fadeStep = 0;
            world.stateIndex = 0;
        }
    }

    /**
     * 绘制“关于”页面。
     * 
     * @param graphics
     */
    private void drawAboutPage(Graphics graphics) {
        drawSimplePanel(TileMap.cameraX, TileMap.cameraY, 0);
        // This rounds up to whole pages of 6 lines. For example, 13 lines give 3 pages. The modulo
        // wraps cursor -1 to the last page and cursor 3 back to 0; values below -pageCount would
        // stay negative.
        pageCount = (aboutLines.length - 1) / 6 + 1;
        if (cursor >= pageCount || cursor < 0) {
            cursor = (cursor + pageCount) % pageCount;
        }
        int index = cursor * 6;
        //绘制标题
        SpriteRenderer.draw(258, TileMap.cameraX + 176/2, TileMap.cameraY + 3,
                17, (byte) 0, FULL_ALPHA / 2);
        SpriteRenderer.draw((byte) 4, "关于", TileMap.cameraX + 176 / 2,
                TileMap.cameraY + 8,
                17,
                0xffec87, FULL_ALPHA / 2);

        // This reads aboutLines[1], so the array needs at least two lines.
        int textX = TileMap.cameraX + 176 / 2
                - font.stringWidth(aboutLines[1]) / 2;
        //绘制当前页的文本
        for (int i = 0; i < 6; i++) {
            if (index + i < aboutLines.length)
                SpriteRenderer.draw((byte) 4, aboutLines[index + i],
                        TileMap.cameraX + PADDING * 2, 35+TileMap.cameraY + 25 * i,
                        20, 0x093133, FULL_ALPHA / 10);
        }

        if (cursor != 0) {
            SpriteRenderer.draw((byte) 4, "<<", TileMap.cameraX + 176 / 2
                            - 1, TileMap.cameraY + 220 - 17,
                    40, 0xffec87, FULL_ALPHA / 10);
        }

        if (cursor != (pageCount - 1)) {
            SpriteRenderer.draw((byte) 4, ">>", TileMap.cameraX + 176 / 2
                            + 1, TileMap.cameraY + 220 - 17,
                    36, 0xffec87, FULL_ALPHA / 10);
        }

        drawNavArrowsAlt(TileMap.cameraX, TileMap.cameraY, 20, true, true,
                FULL_ALPHA  * 100);
    }
/**
 * 绘制左右软键的提示图片,
 * 参数是弹起或者按下状态的值，-1的话就不绘制
 * @param leftState
 * @param rightState
 */
        public void drawSoftKeys(int leftState, int rightState) {
            // leftState and rightState index this array, so only 0, 1 or -1 (not drawn) are valid.
            // Any other value throws ArrayIndexOutOfBoundsException.
            byte[][] keyBounds = { {0, 0, 13, 10},
                    {13, 0, 10, 10}};
            if (leftState != -1) {
                SpriteRenderer.draw(169, TileMap.cameraX + 1,
                         TileMap.cameraY + 220 - 1,
                        keyBounds[leftState], 36,
                        (byte) 0,9999);
            }
            if (rightState != -1) {
                SpriteRenderer.draw(169, TileMap.cameraX + 176
                                  - 11,
                         TileMap.cameraY + 220 - 1,
                        keyBounds[rightState], 36,
                        (byte) 0,9999);
            }
        }

    /**
     * 绘制帮助页面。
     * 
     * @param graphics
     *            用于渲染的绘制上下文。
     */
    private void drawHelpPage(Graphics graphics) {
        drawSimplePanel(TileMap.cameraX, TileMap.cameraY, 0);
        // Same paging as the about page. Here textX is centred on helpLines[1], so helpLines needs
        // at least two entries.
        pageCount = (helpLines.length - 1) / 6 + 1;
        if (cursor >= pageCount || cursor < 0) {
            cursor = (cursor + pageCount) % pageCount;
        }
        int p = cursor * 6;
        //绘制标题
        SpriteRenderer.draw(258, TileMap.cameraX + 176 / 2, TileMap.cameraY + 2, 17, (byte) 0, FULL_ALPHA / 10);
        SpriteRenderer.draw((byte) 4, "帮助说明", TileMap.cameraX + 176 / 2,
                TileMap.cameraY + 6,
                17,
                0xffec87, FULL_ALPHA / 10);

        int textX = TileMap.cameraX + 176 / 2
                - font.stringWidth(helpLines[1]) / 2;
        for (int i = 0; i < 6; i++) {
            if (p + i < helpLines.length)
                SpriteRenderer.draw((byte) 4, helpLines[p + i],
                        textX, 35+TileMap.cameraY + 25 * i,
                        20, 0x093133, FULL_ALPHA / 10);
        }

        if (cursor != 0) {
            SpriteRenderer.draw((byte) 4, "<<", TileMap.cameraX + 176 / 2
                            - 1, TileMap.cameraY + 220 - 17,
                    40, 0xffec87, FULL_ALPHA / 10);
        }

        if (cursor != (pageCount - 1)) {
            SpriteRenderer.draw((byte) 4, ">>", TileMap.cameraX + 176 / 2
                            + 1, TileMap.cameraY + 220 - 17,
                    36, 0xffec87, FULL_ALPHA / 10);
        }

        drawNavArrowsAlt(TileMap.cameraX, TileMap.cameraY, 20, true, true,
               FULL_ALPHA  * 100);
    }
    //设置页面（音量）
    private void drawSettings() {
        // The settings screen takes its camera from world.hud rather than TileMap.
        int cameraLeft = world.hud.cameraX;
        int cameraTop = world.hud.cameraY;
        drawSimplePanel(cameraLeft, cameraTop, FULL_ALPHA * 100);
        // 绘制标题
        SpriteRenderer.draw(258, cameraLeft + 176 / 2, cameraTop + 1, 17, (byte) 0, FULL_ALPHA * 100);
        SpriteRenderer.draw((byte) 4, "设置", cameraLeft + 176 / 2, cameraTop
                + 12, 33, 0xffec87, FULL_ALPHA * 100);

        int barX = cameraLeft + 88 - 70;
        int barY = cameraTop + 130 - 5;
        int barWidth = 140;
        int barHeight = 10;
        SpriteRenderer.draw((byte) 4, "音量", barX + 70, barY - 30, 33,
                0xffff00, FULL_ALPHA * 100);
        // The filled width scales with volume. For example, volume 50 gives 140 * 50 / 100 = 70
        // px. A volume above 100 would draw past the outline.
        SpriteRenderer.draw((byte) 0, barX, barY - 20, barWidth
                * DialogBox.volume / 100, barHeight, 2, 2, true,
                20, 0x054d59, FULL_ALPHA * 100);
        SpriteRenderer.draw((byte) 0, barX, barY - 20, barWidth - 1,
                barHeight - 1, 2, 2, false, 20, 0x022ecf,
                FULL_ALPHA * 100);
        SpriteRenderer.draw((byte) 4, "小", barX, barY - 10, 17, 0xffff00,
                FULL_ALPHA * 100);
        SpriteRenderer.draw((byte) 4, "大", barX + barWidth, barY - 10, 17,
                0xffff00, FULL_ALPHA * 100);
        drawNavArrowsAlt(cameraLeft, cameraTop, 20, true, true,
                FULL_ALPHA * 100);
    }
}
