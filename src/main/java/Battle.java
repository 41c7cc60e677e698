/**
 * Runs a turn-based fight between up to three enemies and three party units, kept mostly in static
 * state. setupBattle fills and places both sides. battleTick then drives a state machine each
 * frame. State 0 starts a round with a speed-sorted queue, and state 1 checks the outcome and
 * picks the next living unit. Party units go through menus handled by onKey, while enemies use
 * runAiTurn. State 9 plays the chosen action through updateAnim until nextUnit returns to state 1.
 * Before state 9, one of the start*Action methods must load the shared action fields that
 * updateAnim and the apply methods read.
 */
public class Battle {

    static final byte SIDE_ENEMY = 0;
    static final byte SIDE_PARTY = 1;
    protected static final byte ACTION_NONE = 0;
    protected static final byte ACTION_MOVE = 1;
    // 攻击行为
    protected static final byte ACTION_ATTACK = 2;
    // 技能行为
    protected static final byte ACTION_SKILL = 3;
    // 道具行为
    protected static final byte ACTION_ITEM = 4;
    // 防御行为
    protected static final byte ACTION_DEFEND = 5;
    // 逃跑行为
    protected static final byte ACTION_FLEE = 6;
    // 等待行为
    protected static final byte ACTION_WAIT = 7;
    // 受击行为
    protected static final byte ACTION_HIT = 8;
    protected static final byte ACTION_DIE = 9;
    // 恢复行为
    protected static final byte ACTION_RECOVER = 10;
    // 充能行为
    protected static final byte ACTION_CHARGE = 11;
    // 结束行为
    protected static final byte ACTION_END = 12;
    // 状态机编号
    static int state;
    // 下一状态编号
    static int nextState;
    /**
     * State to return to when target selection is cancelled. setTargetMode saves the current state
     * (4, 5 or 6) here before switching to 7. This is separate from Player2.previousState, which
     * the targeting helpers use to tell which side a unit is on.
     */
    static int previousState;
    // 状态计时器
    static int stateTimer;
    // 是否可以逃跑
    static boolean canEscape;
    // 战败时是否显示失败提示
    static boolean lost;
    // 行动顺序表，二维数组，元素为短整型[速度, 单位编号]
    short[][] turnOrder;
    // 当前行动单位索引
    int turnIndex;
    /**
     * Copied from MapScene.battleBackground by setupBattle. drawBackground maps styles 0 to 3 to
     * images 7 to 10 and draws nothing for any other value.
     */
    static int backgroundStyle;
    // 敌方角色数组，最多3个
    static Player2[] enemies = new Player2[3];
    // 我方角色数组，最多3个
    static Player2[] party = new Player2[3];
    // 敌方角色数量
    static int enemyCount;
    // 我方角色数量
    static int partyCount;
    /**
     * When true, applyDamage modes 1 to 3 reduce to zero any damage from attackers whose
     * previousState is 0. The mode 4 restore is not affected. setupBattle clears it.
     */
    static boolean allyShielded;
    /**
     * Set by command menu entry 6 so that state 7 treats selectedIndex as a skill id rather than
     * an index into skillIds. While it is true, cancelling target selection is ignored.
     */
    static boolean skillReady;
    /**
     * Set by startScriptedSkill and cleared by setupBattle. While it is true, state 1 returns at
     * once, so no outcome check or turn selection runs.
     */
    static boolean scriptedAction;
    // 单例实例引用
    static Battle instance;
    /**
     * Screen x and y for each slot. Slots 0 to 2 form the left column and 3 to 5 the right.
     * returnToSlot and the melee approach in updateAnim index this table by Player2.slot.
     */
    public static final short[][] SLOT_POSITIONS = {
        {35, 160},
        {65, 195},
        {35, 230},
        {205, 160},
        {175, 195},
        {205, 230}
    };
    
    public static final short[][] FRONT_POSITIONS = {
        {20, 145},
        {30, 210},
        {40, 245},
        {50, 165}};
    public static final short[][] BACK_POSITIONS = {
        {150, 145},
        {165, 210},
        {175, 245},
        {185, 165}};
    public static final int MAX_ROWS = 10;
    /**
     * Counts every key code 35 that onKey receives, whatever the current state.
     */
    static int hashPressCount;

    /**
     * 0 while the fight goes on, -1 when the party is wiped and 1 when the enemies are.
     * setupBattle sets it to 0 before the first updateOutcome call.
     */
    static int battleOutcome = 1;
    /**
     * Unit whose turn it is. It is static because the static targeting helpers resolve sides
     * relative to it.
     */
    static Player2 activeUnit;
    /**
     * Index of activeUnit within its own side's array. drawActionMenu uses it to highlight the
     * party row, and target mode 1 uses it as the cursor.
     */
    static int activeIndex;
    /**
     * When true, battleTick skips EventState.updateEvents.
     */
    static boolean autoBattle;
    /**
     * Vertical offset added to most battle drawing. updateShake sets it each frame.
     */
    static int shakeOffset;
    /**
     * Frames left of the alternating full-screen flash. draw counts it down once per drawn frame.
     */
    static int flashTimer;
    static int blackoutTimer;
    /**
     * Positive values count down once per frame in updateShake, and any nonzero value shakes. A
     * negative value is never decremented, so it shakes until something sets it to 0.
     */
    static int shakeTimer;
    /**
     * True from the moment state 3 opens the command menu until nextUnit. While it is set, the
     * active party member's row is highlighted.
     */
    boolean highlightActive;
    int[] barColors = {79439, 10551295, 79439, 3276770, 628154};
    int bobOffset = 0;
    byte bobDirection = 1;
    /**
     * Cell rectangles for SpriteDrawer.drawCellIcon, four bytes per row, selected through
     * effectIndexMap.
     */
    static byte[][] effectTable = {{0, 27, 11, 29}, {11, 25, 11, 31}, {22, 21, 11, 35}, {33, 15, 11, 41}, {44, 6, 10, 50}, {54, 0, 6, 54}};
    /**
     * Row of effectTable for each step of a 32-step cycle. A value of -1 means nothing is drawn on
     * that step.
     */
    static byte[] effectIndexMap = {0,1,2,3,4,5,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1,-1};
    int menuIndex; // 当前菜单项索引
    byte[] reservedBytes;
    // 菜单项常量
    public static final int MENU_ATTACK = 0;
    public static final int MENU_SKILL = 1;
    public static final int MENU_ITEM = 2;
    public static final int MENU_DEFEND = 3;
    /**
     * Menu entries 5 and 6 have no constants. onKey and drawActionMenu use the literal numbers,
     * and the menu wraps over seven entries.
     */
    public static final int MENU_SHOP = 4;
    // 行动者
    Player2 actor;
    // 目标数组
    Player2[] targets;
    // 行动类型
    int actionType;
    // 行动物品
    int actionItem;
    /**
     * Chooses the step script in updateAnim. 0 is the approach-and-strike script, 2 and 3 share
     * the in-place script, 5 is defend and 6 is flee.
     */
    int animType;
    /**
     * How applyDamage computes its effect. 1 scales attack against defense, 2 scales by level, 3
     * uses flatBonus alone and 4 restores from the item in actionItem.
     */
    int damageMode;
    /**
     * A percentage of attack in damageMode 1 and a per-level multiplier in damageMode 2.
     * startAction uses 100, which is plain attack.
     */
    int power;
    int flatBonus;
    /**
     * Effect id spawned on the actor at step 1 of the in-place and melee scripts when it is
     * positive. spawnHitEffect shifts it down by one.
     */
    int castEffect;
    /**
     * Effect id spawned on each target when the action animation starts. 0 means no effect.
     */
    int hitEffect;
    /**
     * Buff amounts in attack, defense, speed and accuracy order. applyBuffs copies each nonzero
     * amount into the same index of the target's buffs.
     */
    byte[] statBuffs = new byte[4];
    // 状态效果类型
    int statusKind;
    // 状态持续时间
    int statusDuration;
    /**
     * A quarter of the last damage computed, for example 60 becomes 15. applyStatus stores it as
     * the strength of statusEffects slot 0.
     */
    int damageDealt;
    /**
     * Mode passed to applyCure. It comes from the skill's or item's castMode, and plain attacks
     * use FX_NONE.
     */
    int cureType;
    /**
     * Percent chance that applyDamage mode 1 sends a critical flag to takeDamage.
     */
    int critChance;
    /**
     * Percent chance, rolled in applyStatus, that statusKind lands on a target.
     */
    int statusChance;
    /**
     * animFrame values at which applyHitFrame applies cure and damage to every target. Each
     * matching entry is one hit.
     */
    byte[] hitFrames;
    /**
     * Text shown by drawNameTag while the action plays in state 9.
     */
    String actionLabel;
    public static final byte FX_NONE = 0;
    public static final byte FX_POISON = 1;
    public static final byte FX_BURN = 2;
    public static final byte FX_FREEZE = 3;
    public static final byte FX_SLEEP = 4;
    public static final byte FX_BLIND = 5;
    public static final byte FX_SILENCE = 6;
    public static final byte FX_STUN = 7;
    static int reservedValue;

    /**
     * Indexes into Player2.equipSlots. startAction reads SLOT_A to find the status that a plain
     * attack carries.
     */
    public static final byte SLOT_A = 0;
    public static final byte SLOT_B = 1;
    public static final byte SLOT_C = 2;
    public static final byte SLOT_D = 4;
    public static final byte SLOT_E = 5;
    public static final byte SLOT_F = 6;
    /**
     * Step updateAnim is executing. It is copied from animSubStep at the start of each call, and 6
     * means the action is finished.
     */
    int animStep;
    /**
     * Step requested for the next updateAnim call. Each step sets it, so the script advances one
     * step per tick.
     */
    int animSubStep;
    /**
     * Ticks counted after the script reaches step 6. At 10 the next unit's turn starts.
     */
    int doneTimer;
    /**
     * While true, updateAnim still calls applyHitFrame during step 2 but does not advance the
     * script, so animFrame keeps counting.
     */
    static boolean animPaused;
    /**
     * Number of applyHitFrame calls since nextUnit reset it to 0. It is compared against
     * hitFrames.
     */
    private int animFrame;
    public static final byte KIND_MELEE = 0;
    public static final byte KIND_RANGED = 1;
    public static final byte KIND_MAGIC = 2;
    public static final byte KIND_SUMMON = 3;
    public static final byte KIND_BOSS = 4;
    /**
     * Cursor index into enemies or party during state 7. setTargetMode leaves it at -1 for group
     * modes, which need no cursor.
     */
    static int targetIndex;
    /**
     * Target mode shared by menus and buildTargets. For example, 1 is the actor, 2 is one opposing
     * unit, 3 is all living opponents, 5 is all living allies and 8 is everyone alive.
     */
    static int targetMode;
    /**
     * First visible row of the skill or item list. Seven rows show at once.
     */
    int scrollOffset;
    /**
     * Selected row of the skill or item list. When skillReady is set, it holds a skill id instead.
     */
    static int selectedIndex;
    // 最大技能槽数量
    public static final int MAX_SKILL_SLOTS = 7;
    /**
     * Lines drawn by drawMessageBox in states 10 and 11. showMessage sets them.
     */
    static String[] messageLines;
    public static final int MAX_LEVEL_CAP = 99;
    /**
     * Party units at or above this level lose their pending experience in checkLevelUp. While it
     * is below 99, reaching it after a victory leads to GameCanvas.applyProfileChoice(5).
     */
    public static int levelCap = 40;

    // 弹窗脚本执行器
    static ScriptRunner pendingDialog;
    // 待显示消息
    static String pendingMessage;

    public Battle() {
        // Each new Battle replaces the static instance that startScriptedSkill calls into.
        instance = this;
    }

    /**
     * Adds an enemy mid-battle when fewer than 3 are present. Index 0 keeps whatever placement
     * Player2 gives by default. The turn queue is not rebuilt, so the new unit first acts next
     * round.
     */
    public void addEnemy(int unitId) {
        if (enemyCount >= 3) {
            return;
        }
        enemies[enemyCount] = new Player2(unitId);
        // With one enemy present, the newcomer goes to placement 0, and with two present it goes
        // to placement 1.
        switch (enemyCount) {
            case 1:
                enemies[enemyCount].placeAt(0, 0);
                break;
            case 2:
                enemies[enemyCount].placeAt(0, 1);
                break;
            default:
                break;
        }
        // resetTurnFlags clears this at the next round start.
        enemies[enemyCount].hasActed = true;
        enemies[enemyCount].reset(true);
        // Incremented last, so the array slot and the switch above both use the old count as the
        // new index. Drawing and outcome loops see the unit at once, but turnOrder keeps its old
        // length until state 0 rebuilds it.
        enemyCount++;
    }

    /**
     * Resets flash, shake and outcome, then fills both sides from the id lists. Each list must
     * have at most 3 entries, since the arrays have three slots. Party ids 0..4 reuse the shared
     * GameScene.partyMembers objects rather than new units, so their changes outlive the battle.
     */
    public void setupBattle(byte[] enemyIds, byte[] partyIds) {
        // Zeroing the timers stops flash, blackout and shake from a previous fight from carrying
        // into the new one.
        blackoutTimer = 0;
        flashTimer = 0;
        shakeTimer = 0;
        allyShielded = false;
        shakeOffset = 0;
        backgroundStyle = MapScene.battleBackground;
        scriptedAction = false;
        // State 0 makes the next battleTick build the turn order and start the first round.
        state = 0;
        nextState = 0;
        battleOutcome = 0;
        // Both arrays are nulled in full because drawActionMenu draws every non-null party slot. A
        // smaller fight would otherwise show units left over from a larger one.
        for (int idx = 0; idx < enemies.length; idx++) {
            enemies[idx] = null;
        }
        for (int idx = 0; idx < party.length; idx++) {
            party[idx] = null;
        }
        enemyCount = enemyIds.length;
        partyCount = partyIds.length;
        for (int idx = 0; idx < enemyCount; idx++) {
            enemies[idx] = new Player2(enemyIds[idx]);
            enemies[idx].reset(true);
        }
        for (int idx = 0; idx < partyCount; idx++) {
            if (partyIds[idx] >= 0 && partyIds[idx] < 5) {
                party[idx] = GameScene.partyMembers[partyIds[idx]];
            } else {
                party[idx] = new Player2(partyIds[idx]);
            }
            party[idx].reset(true);
        }
        // A lone unit takes placement 1. Two units take 0 and 2, and three fill 1, 0, 2, so the
        // first listed unit stays at 1. The party follows the same pattern with 4, 3 and 5.
        switch (enemyCount) {
            case 1:
                enemies[0].placeAt(0, 1);
                break;
            case 2:
                enemies[0].placeAt(0, 0);
                enemies[1].placeAt(0, 2);
                break;
            case 3:
                enemies[0].placeAt(0, 1);
                enemies[1].placeAt(0, 0);
                enemies[2].placeAt(0, 2);
                break;
            default:
                break;
        }
        switch (partyCount) {
            case 1:
                party[0].placeAt(1, 4);
                break;
            case 2:
                party[0].placeAt(1, 3);
                party[1].placeAt(1, 5);
                break;
            case 3:
                party[0].placeAt(1, 4);
                party[1].placeAt(1, 3);
                party[2].placeAt(1, 5);
                break;
            default:
                break;
        }
    }

    /**
     * Builds the turn queue as rows of [speed, unit code], sorted from fastest to slowest. Codes
     * 0..2 index enemies and codes 10..12 index party (10 + index). Every other method decodes
     * the unit by testing code >= 10.
     */
    public void buildTurnOrder() {
        // The table is allocated fresh each round, so its length matches the counts at that
        // moment, and speeds are narrowed to short.
        turnOrder = new short[enemyCount + partyCount][2];
        // Holds the row being inserted while slower rows shift down one place.
        short[] swap = new short[2];
        for (int idx = 0; idx < enemyCount; idx++) {
            turnOrder[idx][0] = (short) enemies[idx].getSpeed();
            turnOrder[idx][1] = (short) idx;
        }
        for (int idx = 0; idx < partyCount; idx++) {
            turnOrder[idx + enemyCount][0] = (short) party[idx].getSpeed();
            turnOrder[idx + enemyCount][1] = (short) (10 + idx);
        }
        // Insertion sort, descending by speed. The strict > keeps equal speeds in insertion order,
        // so on a tie enemies act before the party and lower indexes go first. For example, speeds
        // [5, 9, 5] with codes [0, 1, 10] become [9:1, 5:0, 5:10].
        for (int idx = 1; idx < turnOrder.length; idx++) {
            if (turnOrder[idx][0] > turnOrder[idx - 1][0]) {
                swap[0] = turnOrder[idx][0];
                swap[1] = turnOrder[idx][1];
                // The first shift runs without a test because the if already found the row ahead
                // slower. The loop stops at the first row with speed greater than or equal to the
                // held row, or at index -1, and the held row goes just after it.
                int pos = idx - 1;
                do {
                    turnOrder[pos + 1][0] = turnOrder[pos][0];
                    turnOrder[pos + 1][1] = turnOrder[pos][1];
                } while (--pos >= 0 && swap[0] > turnOrder[pos][0]);
                turnOrder[pos + 1][0] = swap[0];
                turnOrder[pos + 1][1] = swap[1];
            }
        }
    }

    /**
     * Only records the request. battleTick copies nextState into state at the start of its next
     * call, so code later in the same tick still sees the old state. stateTimer restarts at 0.
     */
    public static void setState(int next) {
        stateTimer = 0;
        nextState = next;
    }

    /**
     * Starts a round. Guard and hasActed flags are cleared, and every positive status and buff
     * duration drops by one. A duration of 2 therefore lasts through two round starts.
     */
    public void resetTurnFlags() {
        // Restarts the queue at its first, fastest row.
        turnIndex = 0;
        for (int idx = 0; idx < enemyCount; idx++) {
            enemies[idx].hasActed = false;
            enemies[idx].guarded = false;
            // Only the duration column [0] counts down. Column [1] keeps its value, and
            // drawUnitPanel uses its sign to choose the icon.
            for (int k = 0; k < enemies[idx].statusEffects.length; k++) {
                if (enemies[idx].statusEffects[k][0] > 0) {
                    enemies[idx].statusEffects[k][0]--;
                }
            }
            for (int k = 0; k < enemies[idx].buffs.length; k++) {
                if (enemies[idx].buffs[k][0] > 0) {
                    enemies[idx].buffs[k][0]--;
                }
            }
        }
        for (int idx = 0; idx < partyCount; idx++) {
            party[idx].hasActed = false;
            party[idx].guarded = false;
            for (int k = 0; k < party[idx].statusEffects.length; k++) {
                if (party[idx].statusEffects[k][0] > 0) {
                    party[idx].statusEffects[k][0]--;
                }
            }
            for (int k = 0; k < party[idx].buffs.length; k++) {
                if (party[idx].buffs[k][0] > 0) {
                    party[idx].buffs[k][0]--;
                }
            }
        }
    }

    /**
     * Action choice for units run by the computer. A unit that can both attack (canAttack) and use
     * skills (canUseSkill) picks a random skill half the time. A unit that cannot attack always uses
     * a skill if it has one, and otherwise defends. A skill whose mp field is 3 is treated as
     * passive and becomes a plain attack.
     */
    public void runAiTurn() {
        if (activeUnit.canAttack) {
            if (activeUnit.canUseSkill) {
                // randomBetween(0, 100) < 50 is the half-chance of using a skill. A null skillIds
                // always falls through to the plain attack.
                if (activeUnit.skillIds != null && ScriptRunner.randomBetween(0, 100) < 50) {
                    byte skillId = activeUnit.skillIds[ScriptRunner.randomBetween(0, activeUnit.skillIds.length)];
                    // A skill's hp field is used as its target mode for buildTargets, and mp value
                    // 3 marks it as passive.
                    if (GameScene.skills[skillId].mp != 3) {
                        startSkillAction(activeUnit, buildTargets(GameScene.skills[skillId].hp), skillId);
                    } else {
                        startAction(activeUnit, buildTargets(2));
                    }
                } else {
                    startAction(activeUnit, buildTargets(2));
                }
            } else {
                startAction(activeUnit, buildTargets(2));
            }
        } else if (activeUnit.canUseSkill && activeUnit.skillIds != null) {
            byte skillId = activeUnit.skillIds[ScriptRunner.randomBetween(0, activeUnit.skillIds.length)];
            if (GameScene.skills[skillId].mp != 3) {
                startSkillAction(activeUnit, buildTargets(GameScene.skills[skillId].hp), skillId);
            } else {
                startAction(activeUnit, buildTargets(2));
            }
        } else {
            startDefendAction(activeUnit);
        }
    }

    public static Player2[] buildTargets(int mode) {
        // Modes 2 and 3 pick from the opposing side and 4 and 5 from the actor's own side, one
        // random living unit or all living ones. Modes 6 and 7 use pickTargetsFallback on the own
        // side. Mode 1 is the actor alone and 8 is every living unit. Other modes return null.
        switch (mode) {
            case 1:
                return new Player2[]{activeUnit};
            case 2:
                return pickTargets(true, false);
            case 3:
                return pickTargets(true, true);
            case 4:
                return pickTargets(false, false);
            case 5:
                return pickTargets(false, true);
            case 6:
                return pickTargetsFallback(false, false);
            case 7:
                return pickTargetsFallback(false, true);
            case 8:
                return collectAliveUnits();
            default:
                return null;
        }
    }

    /**
     * Targets on the opposing (true) or same side as activeUnit. The unit counts as being on the
     * enemies side when its previousState is 0. With allAlive it returns every living unit,
     * possibly an empty array. Otherwise it rerolls a random index until it finds a living unit,
     * so the side needs at least one.
     */
    public static Player2[] pickTargets(boolean opposingSide, boolean allAlive) {
        Player2[] side;
        int count;
        if (opposingSide) {
            // The side is read from activeUnit.previousState: 0 places the actor among enemies,
            // and any other value places it in the party.
            side = activeUnit.previousState == 0 ? party : enemies;
            count = activeUnit.previousState == 0 ? partyCount : enemyCount;
        } else {
            side = activeUnit.previousState == 0 ? enemies : party;
            count = activeUnit.previousState == 0 ? enemyCount : partyCount;
        }
        if (allAlive) {
            // Two passes, one to count and one to fill, give an array of exactly the number of
            // living units.
            int aliveCount = 0;
            for (int idx = 0; idx < count; idx++) {
                if (side[idx].hp > 0) {
                    aliveCount++;
                }
            }
            Player2[] result = new Player2[aliveCount];
            int pos = 0;
            for (int idx = 0; idx < count; idx++) {
                if (side[idx].hp > 0) {
                    result[pos] = side[idx];
                    pos++;
                }
            }
            return result;
        }
        int pick;
        // Repeats the draw until it lands on a unit with hp above 0. Dead picks are simply drawn
        // again.
        do {
            pick = ScriptRunner.randomBetween(0, count);
        } while (side[pick].hp <= 0);
        return new Player2[]{side[pick]};
    }

    /**
     * Same side selection as pickTargets. wholeSide returns the first count units of the side,
     * fallen ones included. Otherwise it picks the first dead unit, or a random one when all are
     * alive.
     */
    public static Player2[] pickTargetsFallback(boolean opposingSide, boolean wholeSide) {
        Player2[] side;
        int count;
        if (opposingSide) {
            side = activeUnit.previousState == 0 ? party : enemies;
            count = activeUnit.previousState == 0 ? partyCount : enemyCount;
        } else {
            side = activeUnit.previousState == 0 ? enemies : party;
            count = activeUnit.previousState == 0 ? enemyCount : partyCount;
        }
        if (wholeSide) {
            Player2[] result = new Player2[count];
            System.arraycopy(side, 0, result, 0, count);
            return result;
        }
        // Returns the lowest-index unit with hp at 0 or below, so revival-style modes hit fallen
        // units first.
        for (int idx = 0; idx < count; idx++) {
            if (side[idx].hp <= 0) {
                return new Player2[]{side[idx]};
            }
        }
        return new Player2[]{side[ScriptRunner.randomBetween(0, count)]};
    }

    /**
     * Living enemies first, then living party members, in index order.
     */
    public static Player2[] collectAliveUnits() {
        int aliveCount = 0;
        for (int idx = 0; idx < enemyCount; idx++) {
            if (enemies[idx].hp > 0) {
                aliveCount++;
            }
        }
        for (int idx = 0; idx < partyCount; idx++) {
            if (party[idx].hp > 0) {
                aliveCount++;
            }
        }
        // The first two loops size the array and the last two fill it in the same order, so pos
        // ends equal to aliveCount.
        Player2[] result = new Player2[aliveCount];
        int pos = 0;
        for (int idx = 0; idx < enemyCount; idx++) {
            if (enemies[idx].hp > 0) {
                result[pos] = enemies[idx];
                pos++;
            }
        }
        for (int idx = 0; idx < partyCount; idx++) {
            if (party[idx].hp > 0) {
                result[pos] = party[idx];
                pos++;
            }
        }
        return result;
    }

    public void updateOutcome() {
        battleOutcome = 0;
        // alliesDown stays 1 only when no enemy has hp above 0, and enemiesDown only when no party
        // unit does. A side with a count of 0 therefore counts as wiped.
        int alliesDown = 1;
        int enemiesDown = 1;
        for (int idx = 0; idx < enemyCount; idx++) {
            if (enemies[idx].hp > 0) {
                alliesDown = 0;
                break;
            }
        }
        for (int idx = 0; idx < partyCount; idx++) {
            if (party[idx].hp > 0) {
                enemiesDown = 0;
                break;
            }
        }
        if (enemiesDown != 0) {
            battleOutcome = -1;
        } else if (alliesDown != 0) {
            battleOutcome = 1;
        }
    }

    /**
     * Experience: the sum of enemies' expReward times GameScene.expMultiplier, added to the exp field
     * of every living unit in party. Example: rewards 3 and 5 at speed 2 give 16 each.
     */
    public int computeExpReward() {
        int total = 0;
        for (int idx = 0; idx < enemyCount; idx++) {
            total += enemies[idx].expReward;
        }
        int reward = total * GameScene.expMultiplier;
        for (int idx = 0; idx < partyCount; idx++) {
            if (party[idx].hp > 0) {
                party[idx].exp += reward;
            }
        }
        return reward;
    }

    /**
     * Gold: the sum of enemies' goldReward times GameScene.goldMultiplier, credited to GameScene.money
     * once. Calling this again pays again.
     */
    public int computeGoldReward() {
        int total = 0;
        for (int idx = 0; idx < enemyCount; idx++) {
            total += enemies[idx].goldReward;
        }
        int reward = total * GameScene.goldMultiplier;
        GameScene.money += reward;
        return reward;
    }

    public void battleTick() {
        // During autoBattle, event updates are skipped and the fight runs on its own.
        if (!autoBattle) {
            EventState.updateEvents();
        }
        // A change requested by setState in the previous tick takes effect here. The new state's
        // code runs in this call, and each transition costs one tick.
        if (state != nextState) {
            state = nextState;
        }
        switch (state) {
            // State 0 starts a new round: it rebuilds the order from current speeds, then clears
            // guard and hasActed flags and ticks down status and buff durations once per round.
            case 0:
                buildTurnOrder();
                resetTurnFlags();
                setState(1);
                break;
            case 1:
                // Set by startScriptedSkill. The scripted action then runs in state 9 without outcome
                // checks or turn selection.
                if (scriptedAction) {
                    return;
                }
                updateOutcome();
                // updateOutcome uses -1 when every unit in party is down and 1 when every unit
                // in enemies is down. It tests party first, so a double wipe counts as -1.
                switch (battleOutcome) {
                    case -1:
                        // When lost is false, control passes to GameCanvas.applyProfileChoice(9)
                        // and state stays at 1.
                        if (lost) {
                            setState(11);
                            showMessage(new String[]{"战斗失败！"});
                            SoundPlayer.play(SoundPlayer.TRACK_BOSS, 1);
                        } else {
                            GameCanvas.applyProfileChoice(9);
                        }
                        // These returns also skip the unit ticks and GameScene.updateScene at the
                        // end of battleTick for this frame.
                        return;
                    case 1:
                        setState(10);
                        // Both reward methods credit their totals while the message is built, exp
                        // first and then gold. The move to state 10 keeps this branch from running
                        // again, so each is paid once.
                        showMessage(new String[]{"战斗胜利", "经验奖励：" + computeExpReward(), "金钱奖励：" + computeGoldReward()});
                        SoundPlayer.play(SoundPlayer.TRACK_VICTORY, 1);
                        return;
                    default: {
                        // Every row of the queue has been used, so state 0 begins a new round.
                        if (turnIndex >= turnOrder.length) {
                            setState(0);
                            break;
                        }
                        short unitCode = turnOrder[turnIndex][1];
                        // Codes of 10 and above index party after subtracting 10. Lower codes
                        // index enemies directly.
                        activeUnit = unitCode >= 10 ? party[unitCode - 10] : enemies[unitCode];
                        activeIndex = unitCode >= 10 ? unitCode - 10 : unitCode;
                        // A fallen unit is skipped. nextUnit keeps state 1, so the next tick looks
                        // at the following row, and each skipped row costs one tick.
                        if (activeUnit.hp <= 0) {
                            nextUnit();
                            break;
                        }
                        activeUnit.startTurn();
                        // When startTurn leaves animIndex positive, state 2 holds the unit for 20
                        // ticks. Afterwards the unit is skipped if its hp has dropped to 0
                        // meanwhile.
                        if (activeUnit.animIndex > 0) {
                            setState(2);
                            activeUnit.resetAction();
                        } else {
                            setState(3);
                        }
                        break;
                    }
                }
                break;
            case 2:
                if (++stateTimer >= 20) {
                    if (activeUnit.hp <= 0) {
                        nextUnit();
                        return;
                    } else {
                        setState(3);
                    }
                }
                break;
            case 3:
                // A unit whose canTakeTurn is false loses this turn without acting.
                if (!activeUnit.canTakeTurn) {
                    nextUnit();
                    return;
                }
                // Units taken from the party array (code >= 10) get the command menu in state 4.
                // Units from enemies are driven by runAiTurn.
                if (turnOrder[turnIndex][1] >= 10) {
                    setState(4);
                    highlightActive = true;
                    menuIndex = 0;
                } else {
                    // The AI loads the action fields now, and state 9 plays it from the next tick.
                    runAiTurn();
                    setState(9);
                }
                break;
            case 9:
                updateAnim();
                break;
            case 12:
                // Reached after the victory or defeat messages. It calls
                // GameCanvas.selectItemInBattle every tick while the state stays 12.
                GameCanvas.selectItemInBattle((byte) 48);
                break;
            default:
                break;
        }
        // Units tick every frame, including during menus and animations. Only the early returns
        // above skip this.
        for (int idx = 0; idx < enemyCount; idx++) {
            enemies[idx].tick();
        }
        for (int idx = 0; idx < partyCount; idx++) {
            party[idx].tick();
        }
        GameScene.updateScene();
    }

    public void updateShake() {
        if (shakeTimer == 0) {
            shakeOffset = 0;
            return;
        }
        if (shakeTimer > 0) {
            shakeTimer--;
        }
        // Alternates between 0 and -4 on even and odd frames, giving a 4-pixel vertical jitter.
        shakeOffset = GameMIDlet.frameCount % 2 == 0 ? 0 : -4;
    }

    public void draw() {
        int viewX = MapScene.viewX;
        int viewY = MapScene.viewY;
        updateShake();
        // The background is drawn on layer 5000, below the units at 6000, so units always cover
        // it.
        drawBackground(viewX, viewY + shakeOffset, 5000);
        // Both overlay timers count down here in draw, so they measure drawn frames rather than
        // battleTick calls.
        if (blackoutTimer > 0) {
            blackoutTimer--;
            SpriteDrawer.drawOverlay((byte) 1, viewX, viewY, 240, 320, true, 20, 0, 5000);
        }
        if (flashTimer > 0) {
            flashTimer--;
            // The overlay colour alternates every frame between the two values.
            SpriteDrawer.drawOverlay((byte) 1, viewX, viewY, 240, 320, true, 20, GameMIDlet.frameCount % 2 == 0 ? 0 : 16777215, 5000);
        }
        for (int idx = 0; idx < enemyCount; idx++) {
            enemies[idx].drawSprite(viewX, viewY + shakeOffset, 6000);
        }
        for (int idx = 0; idx < partyCount; idx++) {
            party[idx].drawSprite(viewX, viewY + shakeOffset, 6000);
        }
        GameScene.drawHud(viewX, viewY + shakeOffset, 6000);
        GameScene.drawParticles(viewX, viewY + shakeOffset, 6100);
        GameScene.setShakeEnabled(false);
        GameScene.drawDamageRects(viewX, viewY, 6000);
        // State-specific overlays follow: skill list (5), item list (6), target cursors (7),
        // dialog (8), action name (9) and result messages (10 and 11).
        switch (state) {
            case 5:
                drawSkillMenu();
                break;
            case 6:
                drawItemMenu();
                break;
            case 7:
                // Each target mode maps to drawTargetCursor's enemySide, allTargets and
                // includeDead flags. Modes 1 and 4 share the single party cursor, and mode 8 marks
                // every living unit on both sides.
                switch (targetMode) {
                    case 1:
                    case 4:
                        drawTargetCursor(viewX, viewY + shakeOffset, false, false, false);
                        break;
                    case 2:
                        drawTargetCursor(viewX, viewY + shakeOffset, true, false, false);
                        break;
                    case 3:
                        drawTargetCursor(viewX, viewY + shakeOffset, true, true, false);
                        break;
                    case 5:
                        drawTargetCursor(viewX, viewY + shakeOffset, false, true, false);
                        break;
                    case 6:
                        drawTargetCursor(viewX, viewY + shakeOffset, false, false, true);
                        break;
                    case 7:
                        drawTargetCursor(viewX, viewY + shakeOffset, false, true, true);
                        break;
                    case 8:
                        drawTargetCursor(viewX, viewY + shakeOffset, true, true, false);
                        drawTargetCursor(viewX, viewY + shakeOffset, false, true, false);
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                GameCanvas.drawDialog(viewX, viewY, 8001);
                break;
            case 9:
                drawNameTag(viewX + 120, viewY + 5, 7000);
                break;
            case 10:
                drawMessageBox(viewX + 120, viewY + 160, 7000);
                break;
            case 11:
                drawMessageBox(viewX + 120, viewY + 160, 7000);
                break;
            default:
                break;
        }
        // The bottom bar with party rows is drawn in every state, on layer 8000 above the units.
        drawActionMenu(viewX, viewY, 8000);
    }

    public void drawNameTag(int x, int y, int layer) {
        GameCanvas.drawFrameSmall(x - 80, y, 160, 25, layer);
        // (25 - fontHeight) / 2 centres the text in the 25-pixel frame. For example, a 15-pixel
        // font starts 5 pixels down.
        SpriteDrawer.drawLabel((byte) 4, actionLabel, x, y + (25 - GameCanvas.fontHeight) / 2, 17, 16777215, layer);
    }

    public void drawTargetCursor(int x, int y, boolean enemySide, boolean allTargets, boolean includeDead) {
        Player2[] units = enemySide ? enemies : party;
        int count = enemySide ? enemyCount : partyCount;
        if (allTargets) {
            for (int idx = 0; idx < count; idx++) {
                if (includeDead || units[idx].hp > 0) {
                    // frameCount % 6 / 3 is 0 for frames 0 to 2 and 1 for frames 3 to 5, so the
                    // arrow switches between source x 0 and 9 every three frames. The layer posY +
                    // 6000 puts lower units' arrows in front.
                    SpriteDrawer.drawImage(6, x + units[idx].posX - 5, y + units[idx].posY - 60, (GameMIDlet.frameCount % 6 / 3 == 0 ? 0 : 1) * 9, 0, 9, 18, 36, (byte) 0, units[idx].posY + 6000);
                }
            }
            return;
        }
        // A single-target cursor also opens the info panel for the unit under it.
        SpriteDrawer.drawImage(6, x + units[targetIndex].posX - 5, y + units[targetIndex].posY - 60, (GameMIDlet.frameCount % 6 / 3 == 0 ? 0 : 1) * 9, 0, 9, 18, 36, (byte) 0, units[targetIndex].posY + 6000);
        drawUnitPanel(x, y, units[targetIndex], 6000);
    }

    public void drawUnitPanel(int x, int y, Player2 unit, int layer) {
        GameCanvas.drawFrameSmall(x, y, 240, 30, 6000);
        SpriteDrawer.drawLabel((byte) 4, unit.roleName, x + 10, y + 4, 20, 16777215, layer);
        // Bar width is 40 * hp / maxHp. For example, 30 of 120 hp gives 10 pixels, drawn before
        // the full-width outline bar.
        SpriteDrawer.drawBar((byte) 0, x + 10, y + 22, 40 * unit.hp / unit.getMaxHp(), 3, 1, 1, true, 20, 16711680, layer);
        SpriteDrawer.drawBar((byte) 0, x + 10, y + 22, 40, 2, 1, 1, false, 20, 7798793, layer);
        int iconX = 120 + x;
        // Only buff slots 0 to 2 get icons. Active ones are packed left to right 25 pixels apart,
        // with the row chosen by slot and the column by the sign of the buff value.
        for (int k = 0; k < 3; k++) {
            if (unit.buffs[k][0] > 0) {
                SpriteDrawer.drawImage(280, iconX, y + 23, unit.buffs[k][1] > 0 ? 0 : 23, 11 * k, 23, 11, 36, (byte) 0, layer);
                iconX += 25;
            }
        }
    }

    public void drawActionMenu(int x, int y, int layer) {
        // Four 72-pixel strips fill the bottom 60 pixels of the 240-by-320 view.
        for (int idx = 0; idx < 4; idx++) {
            SpriteDrawer.drawImage(12, x + idx * 72, y + 320 - 60, 0, 15, 72, 10, 36, (byte) 0, layer);
        }
        GameCanvas.drawBorderedBox(x, y + 320 - 60, 210, 30, 4, 2, 11, GameCanvas.cursorRects[0], barColors, layer);
        int spacing = 70;
        for (int k = 0; k < party.length; k++) {
            if (party[k] != null) {

                // The three party rows are centred on x + 94 and spaced 70 apart. Index 1 sits
                // in the middle.
                GameCanvas.drawPlayerRow(x + 120 - 26 + spacing * (k - 1), y + 320 - 53, layer, party[k], highlightActive && k == activeIndex, false);
            }
        }


        // The command buttons appear only while the menu state 4 is active.
        if (state == 4) {


            // Seven buttons sit 24 pixels apart from x + 36. Buttons 0 to 5 come from one strip at
            // source x idx * 24 and shift to source row 15 when selected. Button 6 uses image 266
            // with a blinking part drawn above it.
            for (int idx = 0; idx < 7; idx++) {
                if (idx == 6) {
                    SpriteDrawer.drawImage(266, x + 36 + 24 * idx, y + 320 - 58, idx == menuIndex ? 31 : 0, 25, 31, 18, 36, (byte) 0, layer + 1);
                    SpriteDrawer.drawImage(266, x + 36 + 24 * idx, y + 320 - 76, GameCanvas.blinkTick % 2 == 0 ? 0 : 31, 0, 31, 25, 36, (byte) 0, layer + 1);
                } else {
                    SpriteDrawer.drawImage(0, x + 36 + 24 * idx, y + 320 - 58,idx * 24, idx == menuIndex ? 15 : 0, 24, 15, 36, (byte) 0, layer + 1);
                }
                // 不可用的按钮上画禁用标记
                boolean disabled = false;
                // Only attack, skill and flee can show the mark. Items, defend and entries 4 and 6
                // always appear usable here.
                switch (idx) {
                    case 0:
                        disabled = !activeUnit.canAttack;
                        break;
                    case 1:
                        disabled = !activeUnit.canUseSkill;
                        break;
                    case 5:
                        disabled = !canEscape;
                        break;
                    default:
                        break;
                }
                if (disabled) {
                    SpriteDrawer.drawIcon(263, x + 48 + 24 * idx, y + 320 - 58, 36, (byte) 0, layer);
                }
            }
            return;
        }
    }

    public static void drawIcon(int x, int y, int layer, int frame) {
        // frame % 3 picks one of three 11-pixel cells across the image.
        SpriteDrawer.drawImage(15, x, y, 11 * (frame % 3), 0, 11, 16, 36, (byte) 0, layer);
    }

    public void decayBob(int x, int y, int layer) {
        // Shares bobOffset with drawBobbingArrow, counting it down by one per call and resetting
        // to 0 below -240.
        bobOffset--;
        if (bobOffset < -240) {
            bobOffset = 0;
        }
    }

    public void drawBobbingArrow(int x, int y, int layer) {
        // Ping-pong motion: the offset climbs to 11, turns back down to 0 and climbs again, so the
        // arrow sways over 12 pixels.
        bobOffset += bobDirection;
        if (bobOffset <= 0) {
            bobDirection = 1;
        }
        if (bobOffset > 10) {
            bobDirection = -1;
        }
        SpriteDrawer.drawIcon(17, x + bobOffset, y, 20, (byte) 0, layer);
    }

    public static void drawEffectIcon(int x, int y, int frame, int layer) {
        // frame % 32 selects the entry, so the six cells play on frames 0 to 5 of every 32 and the
        // other 26 draw nothing.
        byte cell = effectIndexMap[frame % effectIndexMap.length];
        if (cell < 0) {
            return;
        }
        SpriteDrawer.drawCellIcon(16, x, y, effectTable[cell], 36, (byte) 0, layer);
    }

    public void drawBackground(int x, int y, int layer) {
        switch (backgroundStyle) {
            case 0:
                SpriteDrawer.drawIcon(7, x, y, 20, (byte) 0, layer);
                break;
            case 1:
                SpriteDrawer.drawIcon(8, x, y, 20, (byte) 0, layer);
                break;
            case 2:
                SpriteDrawer.drawIcon(9, x, y, 20, (byte) 0, layer);
                break;
            case 3:
                SpriteDrawer.drawIcon(10, x, y, 20, (byte) 0, layer);
                break;
            default:
                break;
        }
    }

    public void onKey(int keyCode) {
        if (keyCode == 35) {
            hashPressCount++;
        }
        switch (state) {
            case 4:
                // In the command menu, keys -6, -5 and 53 act on the current entry. Keys -4 and 54
                // move right, and -3 and 52 move left.
                switch (keyCode) {
                    case -6:
                    case -5:
                    case 53:
                        switch (menuIndex) {
                            case MENU_ATTACK:
                                if (activeUnit.canAttack) {
                                    // setTargetMode records state 4 for cancelling and switches to
                                    // target selection (state 7) on the next tick.
                                    actionType = MENU_ATTACK;
                                    setTargetMode(2);
                                } else {
                                    GameCanvas.showMessage("无法攻击", 1);
                                }
                                break;
                            case MENU_SKILL:
                                if (activeUnit.canUseSkill) {
                                    actionType = MENU_SKILL;
                                    // Opening the list always starts at its top with the
                                    // description scroll reset.
                                    scrollOffset = 0;
                                    selectedIndex = 0;
                                    GameCanvas.textScrollPos = 0;
                                    setState(5);
                                } else {
                                    GameCanvas.showMessage("无法使用技能", 1);
                                }
                                break;
                            case MENU_ITEM:
                                actionType = MENU_ITEM;
                                scrollOffset = 0;
                                selectedIndex = 0;
                                GameCanvas.textScrollPos = 0;
                                setState(6);
                                break;
                            case MENU_DEFEND:
                                // Defend needs no target, so the action is loaded and state 9
                                // plays it directly.
                                startDefendAction(activeUnit);
                                setState(9);
                                break;
                            case MENU_SHOP:
                                // Entry 4 hands a fixed id list to GameCanvas.instance.drawIntro
                                // and leaves the state at 4.
                                GameCanvas.instance.drawIntro(new short[]{2, 3, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 22});
                                break;
                            case 5:
                                if (canEscape) {
                                    startFleeAction(activeUnit);
                                    setState(9);
                                } else {
                                    GameCanvas.showMessage("不可逃跑", 1);
                                }
                                break;
                            case 6:
                                // While flag 180 is 0, entry 6 prepares skill 28 for every living
                                // opponent (mode 3) without going through skillIds. Otherwise it
                                // calls GameCanvas.applyProfileChoice(11). Both paths then set
                                // actionType, selectedIndex and targetMode.
                                if (EventState.flags[180] == 0) {
                                    CardData skill = GameScene.skills[28];
                                    skillReady = true;
                                    setTargetMode(3);
                                } else {
                                    GameCanvas.applyProfileChoice(11);
                                }
                                actionType = 1;
                                selectedIndex = 28;
                                targetMode = 3;
                                return;
                        }
                        break;
                    case -4:
                    case 54:
                        // The modulo wraps the cursor from entry 6 back to 0.
                        menuIndex = (menuIndex + 1) % 7;
                        break;
                    case -3:
                    case 52:
                        // Adding 7 before subtracting keeps the value non-negative, so moving left
                        // from entry 0 lands on 6.
                        menuIndex = (menuIndex + 7 - 1) % 7;
                        break;
                }
                break;
            case 5:
                switch (keyCode) {
                    case -7:
                        setState(4);
                        scrollOffset = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        if (activeUnit.skillIds != null) {
                            CardData skill = GameScene.skills[activeUnit.skillIds[selectedIndex]];
                            // The skill's luck field is its hp cost, and the caster must have more
                            // hp than that. For example, 10 hp against a cost of 10 is refused.
                            if (activeUnit.hp <= skill.luck) {
                                GameCanvas.showMessage("生命值过低", 1);
                                return;
                            }
                            // cost is the mp price. A skill with mp 3 cannot be chosen, and any
                            // other skill opens targeting with its hp field as the mode.
                            if (activeUnit.mp < skill.cost) {
                                GameCanvas.showMessage("法力不足", 1);
                            } else if (skill.mp == 3) {
                                GameCanvas.showMessage("被动技能", 1);
                            } else {
                                setTargetMode(skill.hp);
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        if (activeUnit.skillIds != null) {
                            if (selectedIndex < activeUnit.skillIds.length - 1) {
                                selectedIndex++;
                                // The window shows seven rows. Moving from row 6 to 7 with offset
                                // 0 scrolls the offset to 1 so the selection stays visible.
                                if (selectedIndex >= scrollOffset + 7) {
                                    scrollOffset++;
                                }
                            }
                            // A new selection restarts the description text from its beginning.
                            GameCanvas.textScrollPos = 0;
                            GameCanvas.loadCount = 0;
                        }
                        break;
                    case -1:
                    case 50:
                        if (activeUnit.skillIds != null) {
                            if (selectedIndex > 0) {
                                selectedIndex--;
                                if (selectedIndex < scrollOffset) {
                                    scrollOffset--;
                                }
                            }
                            GameCanvas.textScrollPos = 0;
                            GameCanvas.loadCount = 0;
                        }
                        break;
                }
                break;
            case 6:
                switch (keyCode) {
                    case -7:
                        setState(4);
                        scrollOffset = 0;
                        break;
                    case -6:
                    case -5:
                    case 53:
                        // Bag entries are short arrays whose [0] is the item id and whose [1] is
                        // the count shown in the list. An empty bag ignores the key.
                        if (GameScene.equipBag.size() > 0) {
                            short[] entry = (short[]) GameScene.equipBag.elementAt(selectedIndex);
                            if (GameScene.items[entry[0]].usable == 0) {
                                GameCanvas.showMessage("无法使用", 1);
                            } else {
                                setTargetMode(GameScene.items[entry[0]].targetMode);
                            }
                        }
                        break;
                    case -2:
                    case 56:
                        if (selectedIndex < GameScene.equipBag.size() - 1) {
                            selectedIndex++;
                            if (selectedIndex >= scrollOffset + 7) {
                                scrollOffset++;
                            }
                        }
                        GameCanvas.textScrollPos = 0;
                        GameCanvas.loadCount = 0;
                        break;
                    case -1:
                    case 50:
                        if (selectedIndex > 0) {
                            selectedIndex--;
                            if (selectedIndex < scrollOffset) {
                                scrollOffset--;
                            }
                        }
                        GameCanvas.textScrollPos = 0;
                        GameCanvas.loadCount = 0;
                        break;
                }
                break;
            case 7:
                switch (keyCode) {
                    case -7:
                        // The previously saved menu state is restored. While skillReady is set the
                        // key does nothing, so the menu-6 skill cannot be backed out of.
                        if (!skillReady) {
                            setState(previousState);
                        }
                        break;
                    case -6:
                    case -5:
                    case 53:
                        switch (actionType) {
                            case MENU_ATTACK:
                                // A plain attack always hits enemies[targetIndex] and does not go
                                // through getTargetsFor.
                                startAction(activeUnit, new Player2[]{enemies[targetIndex]});
                                break;
                            case MENU_SKILL:
                                if (skillReady) {
                                    startSkillAction(activeUnit, getTargetsFor(targetMode), selectedIndex);
                                    // Costs are paid on confirm, before the animation: luck comes
                                    // off hp and cost off mp. With skillReady the skill id is
                                    // selectedIndex itself. Otherwise selectedIndex indexes
                                    // activeUnit.skillIds.
                                    activeUnit.hp -= GameScene.skills[selectedIndex].luck;
                                    activeUnit.mp -= GameScene.skills[selectedIndex].cost;
                                    skillReady = false;
                                } else {
                                    startSkillAction(activeUnit, getTargetsFor(targetMode), activeUnit.skillIds[selectedIndex]);
                                    activeUnit.hp -= GameScene.skills[activeUnit.skillIds[selectedIndex]].luck;
                                    activeUnit.mp -= GameScene.skills[activeUnit.skillIds[selectedIndex]].cost;
                                }
                                break;
                            case MENU_ITEM:
                                short itemId = ((short[]) GameScene.equipBag.elementAt(selectedIndex))[0];
                                // Item 14 is exempt from the full-hp and full-mp refusals. A
                                // refusal returns before setState(9), so the cursor stays open.
                                if (activeUnit.hp == activeUnit.getMaxHp() && (GameScene.items[itemId].hpRestore != 0 || GameScene.items[itemId].hpBoost != 0) && itemId != 14) {
                                	GameCanvas.showMessage("你的血是满的", 1);
                                    return;
                                } else if (activeUnit.mp == activeUnit.getMaxMp() && (GameScene.items[itemId].mpRestore != 0 || GameScene.items[itemId].mpBoost != 0) && itemId != 14) {
                                	GameCanvas.showMessage("你的魔法是满的", 1);
                                    return;
                                } else if (activeUnit.mp == activeUnit.getMaxMp() && activeUnit.hp == activeUnit.getMaxHp() && GameScene.items[itemId].mpBoost != 0 && GameScene.items[itemId].hpBoost != 0) {
                                	GameCanvas.showMessage("你的状态是满的", 1);
                                	return;
                                } else {
                                    startItemAction(activeUnit, getTargetsFor(targetMode), itemId);
                                    // Items with reusable 0 lose one from the bag through
                                    // GameScene.removeItem. Others are kept after use.
                                    if (GameScene.items[itemId].reusable == 0) {
                                        GameScene.removeItem(GameScene.equipBag, itemId, 1);
                                    }
                                    setState(9);
                                }
                                break;
                            default:
                                break;
                        }
                        // Every confirm that is not refused ends here, and the animation starts on
                        // the next tick.
                        setState(9);
                        break;
                    case -2:
                    case 56:
                        // nextTarget and prevTarget use targetMode to decide which units the
                        // cursor may land on.
                        targetIndex = nextTarget(targetIndex);
                        break;
                    case -1:
                    case 50:
                        targetIndex = prevTarget(targetIndex);
                        break;
                }
                break;
            case 8:
                // Any key in state 8 sets GameCanvas.pendingHost.
                GameCanvas.pendingHost = true;
                break;
            case 10:
                // Keys are ignored for the first three ticks of each message, the same ticks in
                // which drawMessageBox slides the box in. showMessage resets stateTimer, so this
                // applies to every message.
                if (stateTimer < 3) {
                    return;
                }
                // checkLevelUp shows at most one message per call and state stays at 10. Each key
                // press therefore reports the next level-up or cap notice until none remain.
                if (!checkLevelUp()) {
                    boolean capReached = false;
                    // When levelCap is below 99 and any party unit has reached it,
                    // GameCanvas.applyProfileChoice(5) is called and the state is left at 10.
                    if (levelCap < 99) {
                        for (int idx = 0; idx < partyCount; idx++) {
                            if (party[idx].level >= levelCap) {
                                capReached = true;
                            }
                        }
                    }
                    if (capReached) {
                        GameCanvas.applyProfileChoice(5);
                    } else {
                        setState(12);
                        break;
                    }
                }
                break;
            case 11:
                // The defeat message from state 11 closes on any key, without the three-tick
                // delay.
                setState(12);
                break;
        }
    }

    public Player2[] getTargetsFor(int mode) {
        // Single-target modes read the cursor. Modes 1, 4 and 6 use party[targetIndex] and mode 2
        // uses enemies[targetIndex]. Group modes defer to buildTargets relative to activeUnit, and
        // any other mode gives null.
        switch (mode) {
            case 1:
            case 4:
            case 6:
                return new Player2[]{party[targetIndex]};
            case 2:
                return new Player2[]{enemies[targetIndex]};
            case 3:
            case 5:
            case 7:
            case 8:
                return buildTargets(mode);
        }
        return null;
    }

    public void onKeyReleased(int key) {
    }

    /**
     * Starts a scripted skill from outside a normal turn. scriptedAction keeps state 1 from choosing
     * a turn or checking the outcome while it plays.
     */
    public static void startScriptedSkill(int side, int unitIndex, int skillId) {
        scriptedAction = true;
        // Side 0 selects from enemies and any other value from party.
        activeUnit = side == 0 ? enemies[unitIndex] : party[unitIndex];
        instance.startSkillAction(activeUnit, buildTargets(GameScene.skills[skillId].hp), skillId);
        setState(9);
        // Returns the command cursor to its first entry for the next time the menu opens.
        instance.menuIndex = 0;
    }

    public void startAction(Player2 unit, Player2[] targets) {
        animSubStep = 0;
        // Without a role-specific value, the hit lands at animFrame 0. Roles 1, 3 and 4 set their
        // own target effect and a hit frame of 7.
        hitFrames = new byte[]{0};
        actionType = 0;
        actor = unit;
        this.targets = targets;
        animType = actor.attackAnim;
        // damageMode 1 with power 100 and no bonus deals the actor's full attack against the
        // target's defense.
        damageMode = 1;
        power = 100;
        flatBonus = 0;
        castEffect = 0;
        hitEffect = 0;
        switch (unit.role) {
            case 1:
                hitEffect = 28;
                hitFrames = new byte[]{7};
                break;
            case 3:
                hitEffect = 29;
                hitFrames = new byte[]{7};
                break;
            case 4:
                hitEffect = 26;
                hitFrames = new byte[]{7};
                break;
            default:
                break;
        }
        for (int idx = 0; idx < statBuffs.length; idx++) {
            statBuffs[idx] = 0;
        }
        statusKind = 0;
        statusDuration = 0;
        // An item in equipment slot A gives the attack its status: the equipment's cooldown field
        // is the status kind and its element field the percent chance. A nonzero kind lasts 2.
        if (unit.equipSlots[SLOT_A] != -1) {
            statusKind = GameScene.equips[unit.equipSlots[SLOT_A]].cooldown;
            statusChance = GameScene.equips[unit.equipSlots[SLOT_A]].element;
            if (statusKind != 0) {
                statusDuration = 2;
            }
        }
        cureType = FX_NONE;
        // critChance starts from the actor's power. applyDamage turns it into -1 for roles below
        // 5.
        critChance = actor.power;
        actionLabel = "攻击";
    }

    public void startSkillAction(Player2 unit, Player2[] targets, int skillId) {
        animSubStep = 0;
        actionType = 1;
        actor = unit;
        this.targets = targets;
        actionItem = skillId;
        hitFrames = GameScene.skills[skillId].hitFrames;
        animType = GameScene.skills[skillId].animType;
        damageMode = GameScene.skills[skillId].damageMode;
        power = GameScene.skills[skillId].power;
        flatBonus = GameScene.skills[skillId].flatBonus;
        // The skill's hitEffect becomes castEffect, shown on the caster. Its spriteFrame becomes
        // hitEffect, shown on each target.
        castEffect = GameScene.skills[skillId].hitEffect;
        hitEffect = GameScene.skills[skillId].spriteFrame;
        statBuffs[0] = (byte) GameScene.skills[skillId].attackBuff;
        statBuffs[1] = (byte) GameScene.skills[skillId].defenseBuff;
        statBuffs[2] = (byte) GameScene.skills[skillId].speedBuff;
        statBuffs[3] = (byte) GameScene.skills[skillId].accuracyBuff;
        statusKind = GameScene.skills[skillId].statusKind;
        statusChance = GameScene.skills[skillId].statusChance;
        statusDuration = GameScene.skills[skillId].statusDuration;
        // The skill's castMode drives applyCure, which runs at every hit frame before damage.
        cureType = GameScene.skills[skillId].castMode;
        critChance = actor.power + GameScene.skills[skillId].critBonus;
        // Capped at 100. For example, power 90 with a critBonus of 20 gives 100, not 110.
        critChance = Math.min(100, critChance);
        actionLabel = GameScene.skills[skillId].name;
    }

    public void startItemAction(Player2 unit, Player2[] targets, int itemId) {
        animSubStep = 0;
        actionType = 2;
        actor = unit;
        this.targets = targets;
        actionItem = itemId;
        // Items hit at animFrame 10, play in place through animType 2 and restore stats through
        // damageMode 4 from GameScene.items[actionItem].
        hitFrames = new byte[]{10};
        animType = 2;
        damageMode = 4;
        castEffect = 0;
        hitEffect = 10;
        for (int idx = 0; idx < statBuffs.length; idx++) {
            statBuffs[idx] = 0;
        }
        statusKind = 0;
        statusDuration = 0;
        cureType = GameScene.items[itemId].castMode;
        actionLabel = GameScene.items[itemId].name;
    }

    public void startFleeAction(Player2 unit) {
        actionType = 3;
        animSubStep = 0;
        // animStep is reset here as well as animSubStep, so the flee script starts from step 0.
        animStep = 0;
        actor = unit;
        animType = 6;
        castEffect = 0;
        hitEffect = 0;
        actionLabel = "逃跑";
    }

    public void startDefendAction(Player2 unit) {
        actionType = 4;
        actor = unit;
        // animType 5 marks the actor guarded in its first step. resetTurnFlags clears guarded at
        // the next round start.
        animType = 5;
        castEffect = 0;
        hitEffect = 0;
        actionLabel = "防御";
    }

    public void updateAnim() {
        // applyHitFrame runs whenever a call starts at step 2, before the pause check. Without
        // animPaused this is a single call with animFrame still 0, so only a hitFrames entry of 0
        // matches. Larger entries match while animPaused holds the script at step 2.
        if (animStep == 2) {
            applyHitFrame();
        }
        if (animPaused) {
            return;
        }
        // Each call runs the step the previous call requested. Steps that set animStep to 6
        // directly leave animSubStep behind, so the next call copies the older step back and
        // returnToSlot repeats each tick until doneTimer reaches 10.
        if (animStep != animSubStep) {
            animStep = animSubStep;
        }
        switch (animType) {
            case 0:
                switch (animStep) {
                    case 0:
                        // The actor stands 30 pixels from the first target, on the right of slots
                        // 0 to 2 and on the left of slots 3 to 5. For example, slot 1 at (65, 195)
                        // puts the actor at (95, 195).
                        moveUnitTo(0, actor, SLOT_POSITIONS[targets[0].slot][0] + (targets[0].slot < 3 ? 30 : -30), SLOT_POSITIONS[targets[0].slot][1]);
                        animSubStep = 1;
                        break;
                    case 1:
                        if (castEffect > 0) {
                            spawnHitEffect(0, actor.posX, actor.posY, castEffect, activeUnit.flipped ? 1 : 0);
                        }
                        animSubStep = 2;
                        break;
                    case 2:
                        playAction(0, actor, (byte) 3);
                        if (hitEffect != 0) {
                            for (int idx = 0; idx < targets.length; idx++) {
                                spawnHitEffect(0, targets[idx].posX, targets[idx].posY, hitEffect, targets[0].flipped ? 0 : 1);
                            }
                        }
                        animSubStep = 4;
                        break;
                    case 4:
                        animSubStep = 5;
                        break;
                    case 5:
                        returnToSlot(0, actor);
                        animStep = 6;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
            case 3:
                switch (animStep) {
                    case 0:
                        animSubStep = 1;
                        break;
                    case 1:
                        if (castEffect > 0) {
                            spawnHitEffect(0, actor.posX, actor.posY, castEffect, activeUnit.flipped ? 1 : 0);
                        }
                        // Buffs land at step 1, before any hit frame, using statusDuration as
                        // their length.
                        for (int idx = 0; idx < targets.length; idx++) {
                            applyBuffs(0, targets[idx]);
                        }
                        animSubStep = 2;
                        break;
                    case 2:
                        playAction(0, actor, (byte) 9);
                        if (hitEffect != 0) {
                            for (int idx = 0; idx < targets.length; idx++) {
                                spawnHitEffect(0, targets[idx].posX, targets[idx].posY, hitEffect, targets[idx].flipped ? 0 : 1);
                            }
                        }
                        animSubStep = 4;
                        break;
                    case 4:
                        // Status is rolled at step 4. This runs in the same call that started at
                        // step 2, after applyHitFrame, so damageDealt from that hit is already set
                        // for slot 0.
                        for (int idx = 0; idx < targets.length; idx++) {
                            applyStatus(0, targets[idx]);
                        }
                        animSubStep = 5;
                        break;
                    case 5:
                        returnToSlot(0, actor);
                        animStep = 6;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (animStep) {
                    case 0:
                        // Defend jumps straight to step 6 and never passes step 2, so no hit frame
                        // is applied.
                        showDefendEffect(0);
                        animSubStep = 6;
                        break;
                    case 6:
                        returnToSlot(0, actor);
                        animStep = 6;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (animStep) {
                    case 0:
                        playAction(0, actor, (byte) 8);
                        animSubStep = 6;
                        break;
                    case 6:
                        returnToSlot(0, actor);
                        animStep = 6;
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // 演出结束后停留若干帧再轮到下一单位
        if (animStep == 6 && ++doneTimer >= 10) {
            doneTimer = 0;
            animSubStep = 0;
            animStep = 0;
            // Advancing first and then flushing means a pending script dialog resumes only after
            // the action has fully played out.
            nextUnit();
            flushPendingDialog();
        }
    }

    // 动画帧到达命中帧时结算效果
    private void applyHitFrame() {
        for (int idx = 0; idx < hitFrames.length; idx++) {
            // Each matching entry applies cure and then damage to every target. Duplicate entries
            // therefore apply twice on the same frame.
            if (animFrame == hitFrames[idx]) {
                for (int k = 0; k < targets.length; k++) {
                    applyCure(0, targets[k]);
                    applyDamage(0, actor, targets[k]);
                }
            }
        }
        animFrame++;
    }

    void playAction(int phase, Player2 unit, byte action) {
        unit.setAction(action);
        // Action 9 keeps the unit's current frame. Every other action restarts its animation.
        if (action != 9) {
            unit.resetFrame();
        }
    }

    void moveUnitTo(int phase, Player2 unit, int x, int y) {
        unit.posX = x;
        unit.posY = y;
    }

    void returnToSlot(int phase, Player2 unit) {
        unit.posX = SLOT_POSITIONS[unit.slot][0];
        unit.posY = SLOT_POSITIONS[unit.slot][1];
        // Action 0 is set together with the slot position, so the unit is both back in place and
        // in action 0.
        unit.setAction((byte) 0);
    }

    void playHitAnim(int phase, Player2 unit) {
        unit.setAction((byte) 8);
    }

    void showDefendEffect(int phase) {
        // guarded stays set until resetTurnFlags clears it at the next round start.
        actor.guarded = true;
        GameScene.spawnAnimation(actor.posX, actor.posY - 20, 22, 0, actor.posY);
    }

    void applyDamage(int phase, Player2 attacker, Player2 target) {
        int total = 0;
        switch (damageMode) {
            case 1:
                {
                    if (attacker.role < 5) {
                        // Because critChance is a field, the -1 also applies to later targets of
                        // the same action.
                        critChance = -1;
                    }
                    // For example, attack 50 at power 150 gives 75. Subtract defense 20 and add
                    // bonus 5 for 60, then scale by a randomBetween(90, 110) roll divided by 100.
                    // A roll of 100 leaves 60, and the result is never below 1.
                    int damage = Math.max(1, (attacker.getAttack() * power / 100 - target.getDefense() + flatBonus) * ScriptRunner.randomBetween(90, 110) / 100);
                    if (attacker.previousState == 0 && allyShielded) {
                        damage = 0;
                    }
                    target.takeDamage(damage, ScriptRunner.randomBetween(0, 100) < critChance, true, true);
                    // A quarter of the damage is kept for applyStatus, which runs at step 4 after
                    // the hit.
                    damageDealt = damage / 4;
                    break;
                }
            case 2:
                {
                    // A negative result heals instead. For example, power -5 at level 10 with no
                    // bonus restores 50 hp through restore, ignores allyShielded and skips the
                    // attack / 3 bonus.
                    int damage = power * attacker.level + flatBonus;
                    if (damage < 0) {
                        target.restore(-damage, 0, 0, 0, false);
                    } else {
                        damage += attacker.getAttack() / 3;
                        if (attacker.previousState == 0 && allyShielded) {
                            damage = 0;
                        }
                        target.takeDamage(damage, false, false, false);
                    }
                    damageDealt = damage / 4;
                    break;
                }
            case 3:
                {
                    // Mode 3 deals exactly flatBonus, with no random roll and no defense.
                    int damage = flatBonus;
                    if (attacker.previousState == 0 && allyShielded) {
                        damage = 0;
                    }
                    target.takeDamage(damage, false, false, false);
                    damageDealt = damage / 4;
                    break;
                }
            case 4:
                // actionItem is read as an index into GameScene.items, giving its hp and mp
                // restore and boost values.
                target.restore(GameScene.items[actionItem].hpRestore, GameScene.items[actionItem].hpBoost, GameScene.items[actionItem].mpRestore, GameScene.items[actionItem].mpBoost, false);
                break;
            default:
                break;
        }
    }

    void applyStatus(int phase, Player2 unit) {
        if (unit.hp <= 0) {
            return;
        }
        switch (statusKind) {
            // Kinds 0 and 8 never apply anything. Kind 8 is the clear-all value in applyCure.
            case 0:
            case 8:
                break;
            default:
                if (ScriptRunner.randomBetween(0, 100) < statusChance) {
                    // A resisted status shows animation 57 at the unit and stops this unit's
                    // processing.
                    if (unit.resists(statusKind)) {
                        GameScene.spawnAnimation(unit.posX, unit.posY, 57, 0, unit.posY + 30);
                        return;
                    }
                    // Instant death uses action 2. applyCure cureType 1 looks for exactly that
                    // action to revive.
                    if (statusKind == 1) {
                        unit.setAction((byte) 2);
                        unit.hp = 0;
                        break;
                    }
                    // Kinds from 2 upward fill statusEffects[kind - 2] with the duration. For
                    // example, kind 3 sets slot 1. Only slot 0 also stores the strength from
                    // damageDealt.
                    unit.statusEffects[statusKind - 2][0] = (short) statusDuration;
                    if (statusKind - 2 == 0) {
                        unit.statusEffects[statusKind - 2][1] = (short) damageDealt;
                    }
                }
                break;
        }
    }

    /**
     * Cure part of an action. cureType 1 revives a unit in action 2 at 1 hp. Mode 8 clears every
     * status. Any other mode m from 2 upward clears statusEffects[m - 2], the same slot numbering
     * applyStatus uses.
     */
    void applyCure(int phase, Player2 unit) {
        switch (cureType) {
            case 0:
                break;
            case 1:
                if (unit.currentAction == 2) {
                    unit.setAction((byte) 0);
                    unit.hp = 1;
                }
                break;
            case 8:
                for (int idx = 0; idx < unit.statusEffects.length; idx++) {
                    unit.statusEffects[idx][0] = 0;
                }
                // Mode 8 also removes every buff with a nonzero value, positive or negative,
                // resetting both its duration and its value.
                for (int idx = 0; idx < unit.buffs.length; idx++) {
                    if (unit.buffs[idx][1] != 0) {
                        unit.buffs[idx][0] = 0;
                        unit.buffs[idx][1] = 0;
                    }
                }
                break;
            default:
                unit.statusEffects[cureType - 2][0] = 0;
                break;
        }
    }

    void applyBuffs(int phase, Player2 unit) {
        // Fallen units receive no buffs.
        if (unit.hp <= 0) {
            return;
        }
        for (int idx = 0; idx < statBuffs.length; idx++) {
            if (statBuffs[idx] != 0) {
                // Buffs share statusDuration with the status. Amounts of zero leave that buff slot
                // unchanged.
                unit.buffs[idx][0] = (byte) statusDuration;
                unit.buffs[idx][1] = statBuffs[idx];
            }
        }
    }

    void spawnHitEffect(int phase, int x, int y, int effect, int flip) {
        // Effect ids are stored one higher than GameScene's, so 0 can mean none. Callers test for
        // 0 or for a positive value before calling.
        GameScene.spawnEffect(x, y, effect - 1, flip);
    }

    public static void setTargetMode(int mode) {
        previousState = state;
        targetMode = mode;
        // Group modes 3, 5, 7 and 8 keep -1, since their targets come from buildTargets and the
        // cursor draws every eligible unit.
        targetIndex = -1;
        switch (targetMode) {
            case 1:
                targetIndex = activeIndex;
                break;
            case 2:
                // The cursor starts on the lowest-index living enemy. If none is alive it remains
                // -1.
                for (int idx = 0; idx < enemyCount; idx++) {
                    if (enemies[idx].hp > 0) {
                        targetIndex = idx;
                        break;
                    }
                }
                break;
            case 4:
                for (int idx = 0; idx < partyCount; idx++) {
                    if (party[idx].hp > 0) {
                        targetIndex = idx;
                        break;
                    }
                }
                break;
            case 6:
                // Mode 6 starts at party index 0 whether that unit is alive or not.
                targetIndex = 0;
                break;
            default:
                break;
        }
        // Target selection becomes active on the next battleTick.
        setState(7);
    }

    /**
     * Steps backward to the previous living unit, wrapping around. If no other unit is alive, the
     * cursor stays where it is. Mode 6 cycles through the whole party, alive or not.
     */
    public int prevTarget(int current) {
        switch (targetMode) {
            case 2:
                for (int step = 1; step < enemyCount; step++) {
                    int candidate = (current + enemyCount - step) % enemyCount;
                    if (enemies[candidate].hp > 0) {
                        return candidate;
                    }
                }
                break;
            case 4:
                for (int step = 1; step < partyCount; step++) {
                    int candidate = (current + partyCount - step) % partyCount;
                    if (party[candidate].hp > 0) {
                        return candidate;
                    }
                }
                break;
            case 6:
                return (current + partyCount - 1) % partyCount;
            default:
                break;
        }
        return current;
    }

    public int nextTarget(int current) {
        switch (targetMode) {
            case 2:
                for (int step = 1; step < enemyCount; step++) {
                    // Steps 1 to count - 1 try every other unit once. For example, with three
                    // enemies, the cursor at 2 and enemy 0 dead, candidate 0 fails and 1 is
                    // returned.
                    int candidate = (current + step) % enemyCount;
                    if (enemies[candidate].hp > 0) {
                        return candidate;
                    }
                }
                break;
            case 4:
                for (int step = 1; step < partyCount; step++) {
                    int candidate = (current + step) % partyCount;
                    if (party[candidate].hp > 0) {
                        return candidate;
                    }
                }
                break;
            case 6:
                return (current + 1) % partyCount;
            default:
                break;
        }
        return current;
    }

    public void nextUnit() {
        // Moving on to the next row is always paired with state 1, which checks the outcome before
        // that unit acts.
        turnIndex++;
        setState(1);
        highlightActive = false;
        // Resetting animFrame makes the next action's hitFrames count from 0.
        animFrame = 0;
    }

    public void drawSkillMenu() {
        int viewX = MapScene.viewX;
        int viewY = MapScene.viewY;
        int left = viewX + 22;
        int top = viewY + 22;
        SpriteDrawer.drawOverlay((byte) 1, MapScene.viewX, MapScene.viewY, 240, 320, true, 20, 8022, 10000);
        for (int idx = 0; idx < 4; idx++) {
            SpriteDrawer.drawImage(12, left + 49 * idx, top + 210 + 48, 72, 0, 49, 15, 20, (byte) 0, 10000);
        }
        GameCanvas.drawPanel(left, top, 196, 210, 10000);
        if (activeUnit.skillIds != null) {
            int length = activeUnit.skillIds.length;
            // Draws at most seven rows, from scrollOffset up to the list length.
            for (int row = scrollOffset; row < Math.min(scrollOffset + 7, length); row++) {
                int line = row - scrollOffset;
                if (row == selectedIndex) {
                    GameCanvas.drawHighlight(left + 10, top + 10 + 25 * line, 170, 25, 10000, false);
                }
                CardData skill = GameScene.skills[activeUnit.skillIds[row]];
                int color;
                // Skills with mp 0 or mp 3 keep their own fixed colours. Other rows change colour
                // when selected.
                if (skill.mp == 0) {
                    color = 33023;
                } else if (skill.mp == 3) {
                    color = 16711680;
                } else {
                    color = row == selectedIndex ? 0 : 16777215;
                }
                SpriteDrawer.drawLabel((byte) 4, skill.name, left + 15, top + 10 + (25 - GameCanvas.fontHeight) / 2 + 25 * line, 20, color, 10000);
                // The hp cost is shown when luck is positive. Otherwise the mp cost is shown when
                // cost is positive, and otherwise the label is empty.
                SpriteDrawer.drawLabel((byte) 4,
                        skill.luck > 0 ? skill.luck + " HP" : "" + (skill.cost > 0 ? skill.cost + " MP" : ""),
                        left + 10 + 110, top + 10 + (25 - GameCanvas.fontHeight) / 2 + 25 * line, 20, color, 10000);
            }
            GameCanvas.drawScrollBar(left + 196 - 10, top + 14, 187, 245, 7, length, scrollOffset, 10005);
        }
        // The description follows selectedIndex through skillIds, and shows the placeholder text
        // when the unit has no skill list.
        String description = activeUnit.skillIds == null ? "空" : GameScene.skills[activeUnit.skillIds[selectedIndex]].description;
        SpriteDrawer.drawImage(249, left, viewY + 232, 0, 0, 150, 48, 20, (byte) 0, 10000);
        SpriteDrawer.drawImage(249, left + 196, viewY + 232, 0, 0, 46, 48, 24, (byte) 1, 10000);
        GameCanvas.drawWrappedText(description, 2, viewX + 22 + 4, viewY + 238 + 4, 188, 26, 216660, 10000);
        GameCanvas.drawPageArrows(left + 6, top + 70, 20, true, true, 10002);
    }

    public void drawItemMenu() {
        int viewX = MapScene.viewX;
        int viewY = MapScene.viewY;
        int left = viewX + 22;
        int top = viewY + 22;
        SpriteDrawer.drawOverlay((byte) 1, MapScene.viewX, MapScene.viewY, 240, 320, true, 20, 8022, 10000);
        for (int idx = 0; idx < 4; idx++) {
            SpriteDrawer.drawImage(12, left + 49 * idx, top + 210 + 48, 72, 0, 49, 15, 20, (byte) 0, 10000);
        }
        GameCanvas.drawPanel(left, top, 196, 210, 10000);
        int size = GameScene.equipBag.size();
        if (size > 0) {
            for (int row = scrollOffset; row < Math.min(scrollOffset + 7, size); row++) {
                int line = row - scrollOffset;
                if (row == selectedIndex) {
                    GameCanvas.drawHighlight(left + 8, top + 10 + 25 * line, 170, 25, 10000, false);
                }
                short[] entry = (short[]) GameScene.equipBag.elementAt(row);
                int color;
                if (GameScene.items[entry[0]].usable == 0) {
                    color = 16711680;
                } else {
                    color = row == selectedIndex ? 0 : 16777215;
                }
                SpriteDrawer.drawLabel((byte) 4, GameScene.items[entry[0]].name, left + 10, top + 10 + (25 - GameCanvas.fontHeight) / 2 + 25 * line, 20, color, 10000);
                // Each row shows the item name and, to its right, the stack count from entry[1].
                SpriteDrawer.drawLabel((byte) 4, "X" + entry[1], left + 10 + 120,
                        top + 10 + (25 - GameCanvas.fontHeight) / 2 + 25 * line, 20, color, 10000);
            }
            GameCanvas.drawScrollBar(left + 196 - 10, top + 14, 193, 245, 7, size, scrollOffset, 10005);
        }
        SpriteDrawer.drawImage(249, left, viewY + 232, 0, 0, 150, 48, 20, (byte) 0, 10000);
        SpriteDrawer.drawImage(249, left + 196, viewY + 232, 0, 0, 46, 48, 24, (byte) 1, 10000);
        GameCanvas.drawWrappedText(size > 0 ? GameScene.items[((short[]) GameScene.equipBag.elementAt(selectedIndex))[0]].description : "空", 2, viewX + 22 + 4, viewY + 238 + 2, 188, 26,
                216660, 10000);
        GameCanvas.drawPageArrows(left + 6, top + 70, 20, true, true, 10002);
    }

    static void showMessage(String[] lines) {
        stateTimer = 0;
        // Resetting stateTimer restarts the slide-in in drawMessageBox and the three-tick key
        // delay in onKey.
        messageLines = lines;
    }

    public void drawMessageBox(int x, int y, int layer) {
        int width = 196;
        // Each line takes 25 pixels of height. The box is centred vertically on y.
        int height = messageLines.length * 25;
        // 开头几帧从左侧滑入
        int left = x - Math.max(0, 3 - stateTimer) * 60;
        // For example, at stateTimer 0 the box sits 180 pixels left of x, then 120 and 60, and
        // from tick 3 it rests at x.
        int top = y - height / 2;
        GameCanvas.drawFrameSmall(left - width / 2, top, 196, height + 10, layer);
        for (int idx = 0; idx < messageLines.length; idx++) {
            SpriteDrawer.drawLabel((byte) 4, messageLines[idx], left, top + 5 + 12 - GameCanvas.fontHeight / 2 + 25 * idx, 17, 16777215, layer);
        }
        // stateTimer advances in draw and stops at 30. The key delay in onKey therefore counts
        // drawn frames.
        if (stateTimer < 30) {
            stateTimer++;
        }
    }

    /**
     * Reports the first pending event among party units with role up to 4 and level under 99. A
     * unit at levelCap with pending experience loses it and gets a notice. Otherwise, enough
     * experience levels the unit up, with a second line when a skill is learned. Returns false
     * when nothing is left to show.
     */
    public boolean checkLevelUp() {
        for (int idx = 0; idx < partyCount; idx++) {
            if (party[idx].role <= 4 && party[idx].level < 99) {
                if (party[idx].level >= levelCap && party[idx].exp > 0) {
                    party[idx].exp = 0;
                    if (party[idx].level < 99) {
                        showMessage(new String[]{party[idx].roleName + "等级已达上限",
                                "无法获得经验"});
                        return true;
                    }
                } else if (party[idx].exp >= party[idx].nextLevelExp) {
                    // levelUp returns a learned skill id, or -1 when none was learned. That value
                    // decides whether the message has one line or two.
                    int learnedSkill = party[idx].levelUp();
                    String[] lines = new String[learnedSkill == -1 ? 1 : 2];
                    lines[0] = party[idx].roleName + "升到" + party[idx].level + "级";
                    if (lines.length > 1) {
                        lines[1] = party[idx].roleName + "学会" + " " + GameScene.skills[learnedSkill].name;
                    }
                    showMessage(lines);
                    // Returning after the first event means surplus experience is handled by later
                    // calls, one level per key press.
                    return true;
                }
            }
        }
        return false;
    }

    public static void setPendingDialog(ScriptRunner runner, String message) {
        // Stores a script runner and message to resume later. flushPendingDialog passes them on
        // once the current action finishes.
        pendingDialog = runner;
        pendingMessage = message;
    }

    public static void flushPendingDialog() {
        if (pendingDialog == null) {
            return;
        }
        // The runner continues with the stored message and both fields are cleared, so it resumes
        // only once.
        pendingDialog.continueWith(pendingMessage);
        pendingDialog = null;
        pendingMessage = null;
    }
}
