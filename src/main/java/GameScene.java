/*
 * Holds the overworld's shared game state in static fields: the party, the item, equipment and
 * skill bags, money, the task list, the NPC array and the enemy lists handed to battle. The
 * methods split into groups. Binary loaders fill the data tables and sprite tables. runStage
 * builds a scene over several frames, then tickScene updates the world each frame and renderScene
 * draws it. The visual groups are fades, a letterbox, particles, floating numbers, roaming bombs
 * that start encounters, and battle effect timelines. Fades and the letterbox resume a waiting
 * Script through runCallback when they finish.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScene {

    static int goldMultiplier = 1;
    static int expMultiplier = 1;
    /**
     * Fixed at five slots. initPartyMembers fills slot i with a new Player2(i), replacing any
     * member already there.
     */
    public static Player2[] partyMembers = new Player2[5];
    public static CardData[] skills;
    public static ItemData[] items;
    public static UnitStats[] equips;
    public static BaseRecord[] taskItems;
    /**
     * resetScene sets this to the single id 0. rollEnemies caps the enemy count at its length + 1,
     * and prepareBattle passes it to the battle screen.
     */
    public static byte[] partyIds;
    /**
     * Filled by rollEnemies or startQueuedBattle before state 23 is set. runStage step 5 releases
     * it when the next scene is built.
     */
    public static byte[] battleEnemies;
    public static byte[] teamIds;
    GameCanvas game;
    public static MapScene view;
    /**
     * One sprite per Level.npcData row, rebuilt by loadNpcs. The entry at currentNpcIndex gets the
     * key events and sets the camera, and findNpcAt skips it when looking for blockers.
     */
    static NpcSprite[] npcs;
    /**
     * addMoney clamps this at zero, so spending more than is held leaves 0 rather than a negative
     * balance.
     */
    public static int money = 0;
    /**
     * Each of the three bags holds short[2] entries of {record id, count}. addItemToInventory,
     * countItem and removeItem keep one entry per id.
     */
    public static Vector itemBag = new Vector();
    public static Vector equipBag = new Vector();
    public static Vector skillBag = new Vector();
    public static byte currentNpcIndex;
    static int mapId;
    static Random rng = new Random();
    public static boolean gameOverPending = false;
    /**
     * Incremented once for each removeTask call that finds and removes an active entry. resetScene
     * sets it back to 0.
     */
    static int completedCount;
    /**
     * One row per line of /tasks.txt, split on spaces. Column 0 is the task name that
     * findTaskIndex matches.
     */
    static String[][] taskTable;
    /**
     * Holds task row indexes stored as decimal strings. getActiveTaskIds and removeTask parse them
     * back with Integer.parseInt.
     */
    static Vector activeTasks = new Vector();
    /**
     * -1 in any of the three coordinates means nothing is pending, and applyPendingPosition then
     * does nothing. resetScene restores all three to -1.
     */
    static int pendingX = -1;
    static int pendingY = -1;
    static int pendingDirection = -1;
    static boolean pendingVisible;
    /**
     * When true, bombs in the idle or patrol state do not notice the player. A bomb already
     * chasing keeps chasing.
     */
    boolean bombsSuppressed;
    static boolean cameraPinned;
    static boolean initDone = false;
    byte moveDirX = 1;
    byte moveDirY = 1;
    static byte enemyCount;
    /**
     * byte[2] entries from queueEnemy. startQueuedBattle reads only the first byte of each entry
     * and empties the queue.
     */
    private static Vector queuedEnemies = new Vector();
    /**
     * Set by setAlertTrail. While true, checkAlerts and drawAlertIcons treat the npcs listed in
     * alertIds as watchers.
     */
    static boolean hasAlertTrail;
    static byte[] alertIds;
    /**
     * A sign and speed for the letterbox bars, applied as 5 pixels per frame. scrollLetterbox
     * zeroes it once the bars reach either bound.
     */
    static int scrollVelocity;
    int scrollOffset;
    /**
     * Equals the literal upper bound of 30 pixels used inside scrollLetterbox.
     */
    static final int MAX_SCROLL = 30;
    /**
     * When false, renderScene covers the whole 240x320 view with a filled rectangle after drawing
     * the scene.
     */
    static boolean showScene = true;
    static boolean cameraDirty = false;
    /**
     * Width of each wipe column in playFadeIn and playFadeOut. 240 / 15 + 1 gives 17 columns, so
     * the last column runs past the 240-pixel view.
     */
    static byte cellSize = 15;
    static int animStep;
    /**
     * renderScene plays a fade-in on 1 and a fade-out on -1, and draws a full cover on 2. On 0 no
     * fade is drawn. Both fades advance animStep once per rendered frame.
     */
    static int animPhase;
    /**
     * Set by requestMapLoad. runStage step 20 loads Level data and NPCs only while this is true,
     * then clears it.
     */
    static boolean sceneLoadPending;
    public static int cameraX;
    public static int cameraY;
    /**
     * While true, tickScene leaves cameraX and cameraY as set elsewhere instead of centring them
     * on the controlled NPC.
     */
    static boolean cameraLocked = false;
    /**
     * Counts 0 to 8 while the map name slides into view. drawMapName stops incrementing it at 8.
     */
    byte mapNameStep;
    boolean showMapName;
    /**
     * Progress counter for runStage, advanced after each step except the repeating and final ones.
     */
    int caseStep = 0;

    public static final byte MODE_0 = 0;
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;
    public static final byte MODE_3 = 3;
    public static final byte MODE_4 = 4;
    public static final byte MODE_5 = 5;

    public static final byte KIND_0 = 0;
    public static final byte KIND_1 = 1;
    public static final byte KIND_2 = 2;
    public static final byte KIND_3 = 3;
    public static final byte KIND_4 = 4;
    public static final byte KIND_5 = 5;
    public static final byte KIND_6 = 6;
    public static final byte KIND_7 = 7;
    public static final byte KIND_8 = 8;
    public static final byte KIND_9 = 9;
    public static final byte KIND_10 = 10;
    public static final byte KIND_11 = 11;
    public static final byte KIND_12 = 12;
    public static final byte KIND_13 = 13;
    public static final byte KIND_14 = 14;
    public static final byte KIND_15 = 15;
    public static final byte KIND_16 = 16;
    public static final byte KIND_17 = 17;
    public static final byte KIND_18 = 18;
    public static final byte KIND_19 = 19;
    public static final byte KIND_20 = 20;
    public static final byte KIND_21 = 21;
    public static final byte KIND_22 = 22;
    public static final byte KIND_23 = 23;
    public static final byte KIND_24 = 24;
    public static final byte KIND_25 = 25;
    public static final byte KIND_26 = 26;
    public static final byte KIND_27 = 27;
    public static final byte KIND_28 = 28;
    public static final byte KIND_29 = 29;
    public static final byte KIND_50 = 50;
    public static final byte KIND_51 = 51;
    public static final byte KIND_52 = 52;
    public static final byte KIND_53 = 53;
    public static final byte KIND_54 = 54;
    public static final byte KIND_55 = 55;
    public static final byte KIND_56 = 56;
    public static final byte KIND_57 = 57;

    /**
     * Set by drawSpriteEffects for each effect it draws. Afterwards it tells whether the last
     * effect drawn used multi-part frames.
     */
    public static boolean drawsFrameParts = false;
    public static boolean worldHidden = false;
    public static boolean longDialogue = false;
    /**
     * Entries are int[5] of {x, y, 0, k, l} added by addFloatEffect. They are not drawn by the
     * methods here.
     */
    public static Vector floatEffects = new Vector();
    /**
     * Entries are int[5] of {image, value, x offset, y offset, tick}. drawFloatingNumbers animates
     * each one and removes it when done.
     */
    static Vector floatingNumbers = new Vector();
    /**
     * Vertical offsets applied to a digit on successive ticks after it appears. The digit rises 6
     * pixels and settles back to 0, and the last value is held once the list is used up.
     */
    static byte[] bounceOffsets = {
            0, -3, -6, -3, 0
    };
    Image imageCache;
    /**
     * Parallel per-particle arrays sized by initParticles. Position is a short pair, velocity is a
     * byte pair added each update, and life is the frames left before respawn.
     */
    public static short particlePos[][];
    public static byte particleVelocity[][];
    public static byte particleKind[];
    public static byte particleLife[];
    /**
     * 0 draws clips from particleClips, 2 draws white circles, and 1 is given kinds 0 to 5 but
     * drawParticles draws nothing for it.
     */
    static int particleStyle;
    static int particleStepX;
    static int particleStepY;
    static int particleCount;
    /**
     * 0 stops both update and draw. A positive value counts down once per drawParticles call, and
     * a negative value is never decremented.
     */
    static int particleTimer;
    /**
     * Source rectangles {x, y, width, height} in image 75 for particle style 0. particleKind picks
     * the row, and style 0 only rolls 0 or 1.
     */
    static byte particleClips[][] = {
            {
                72, 0, 47, 48
            }, {
                0, 0, 43, 48
            }, {
                44, 0, 28, 48
            }
    };
    static byte cornerRects[][] = {
            {
                0, 0, 22, 22
            }, {
                22, 0, 18, 20
            }, {
                0, 22, 14, 18
            }, {
                14, 27, 13, 13
            }, {
                27, 27, 13, 13
            }, {
                33, 20, 7, 7
            }
    };
    /**
     * Number of characters drawTwoLineCaption puts on its first line. The remainder goes on the
     * second line.
     */
    byte lineLength = 10;
    /**
     * Per bomb a row of 7 shorts, laid out as the comment in loadBombData gives. It is null when
     * the current map has no bomb file.
     */
    static short bombStates[][];

    public static final int MAX_NPCS = 10;
    public static final int NPC_RANGE = 31;
    public static final int MAX_SKILL_SLOTS = 3;
    public static final byte MAX_LINE_CHARS = 10;

    public static final byte DIR_0 = 0x0;
    public static final byte DIR_1 = 0x1;
    public static final byte DIR_2 = 0x2;
    public static final byte DIR_3 = 0x3;
    public static final byte DIR_4 = 0x4;
    public static final byte DIR_5 = 0x5;
    public static final byte DIR_6 = 0x6;

    public static final byte STATE_0 = 0x0;
    public static final byte STATE_1 = 0x1;
    public static final byte STATE_2 = 0x2;
    public static final byte STATE_3 = 0x3;
    public static final byte STATE_4 = 0x4;
    public static final byte STATE_5 = 0x5;

    public static final byte LAYER_0 = 0x0;
    public static final byte LAYER_1 = 0x1;
    public static final byte LAYER_2 = 0x2;
    public static final byte LAYER_3 = 0x3;

    /**
     * Rows read from the map's bomb file. initBomb reads column 1 as x, column 2 as y, and column
     * 4 as the patrol direction, with -1 meaning the bomb stays put.
     */
    short bombData[][];
    /**
     * Animation frame per tick. Each strip column 0 to 2 is shown for two ticks before moving on.
     */
    byte bombFrames[] = {
            0, 0, 1, 1, 2, 2
    };
    /**
     * runStage step 1 sets this to true. While false, bombs are neither updated nor drawn.
     */
    static boolean bombActive;
    /**
     * A script waiting for a fade or letterbox to finish, with the label to resume at. runCallback
     * calls it at most once and then clears both fields.
     */
    static Script callbackScript;
    static String callbackLabel;
    /**
     * Eleven {x, y} screen points used by effect timeline kinds 5 and 29. When the timeline's
     * facing is not 0, x is mirrored to screenWidth - x.
     */
    static short rectsA[][] = {
            {
                88, 224
            }, {
                20, 235
            }, {
                35, 190
            }, {
                64, 228
            }, {
                84, 176
            }, {
                64, 160
            }, {
                26, 166
            }, {
                90, 138
            }, {
                75, 144
            }, {
                40, 207
            }, {
                35, 150
            }
    };
    /**
     * Eleven {x, y} screen points used by timeline kinds 3, 19 and 29, with the same mirroring as
     * rectsA.
     */
    static short rectsB[][] = {
            {
                86, 195
            }, {
                69, 159
            }, {
                65, 230
            }, {
                23, 180
            }, {
                82, 128
            }, {
                10, 239
            }, {
                47, 197
            }, {
                16, 135
            }, {
                63, 217
            }, {
                51, 149
            }, {
                25, 193
            }
    };
    /**
     * Five {x, y} screen points used by timeline kinds 2, 6, 16 and 17, again mirrored when facing
     * is not 0.
     */
    static short rectsC[][] = {
            {
                30, 160
            }, {
                65, 195
            }, {
                35, 230
            }, {
                100, 160
            }, {
                105, 230
            }
    };

    public static final byte EFFECT_0 = 0x0;
    public static final byte EFFECT_1 = 0x1;
    public static final byte EFFECT_2 = 0x2;
    public static final byte EFFECT_3 = 0x3;
    public static final byte EFFECT_4 = 0x4;
    public static final byte EFFECT_5 = 0x5;
    public static final byte EFFECT_6 = 0x6;
    public static final byte EFFECT_7 = 0x7;
    public static final byte EFFECT_8 = 0x8;
    public static final byte EFFECT_9 = 0x9;
    public static final byte EFFECT_10 = 0xa;
    public static final byte EFFECT_11 = 0xb;
    public static final byte EFFECT_12 = 0xc;
    public static final byte EFFECT_13 = 0xd;
    public static final byte EFFECT_14 = 0xe;
    public static final byte EFFECT_15 = 0xf;
    public static final byte EFFECT_16 = 0x10;
    public static final byte EFFECT_17 = 0x11;
    public static final byte EFFECT_18 = 0x12;
    public static final byte EFFECT_19 = 0x13;
    public static final byte EFFECT_20 = 0x14;
    public static final byte EFFECT_29 = 0x1d;
    public static final byte EFFECT_26 = 0x1a;
    public static final byte EFFECT_27 = 0x1b;
    public static final byte EFFECT_28 = 0x1c;
    public static final byte EFFECT_25 = 0x19;

    /**
     * Running battle effect timelines as int[5] of {x, y, kind, facing, tick}.
     * updateEffectTimelines advances and removes them.
     */
    static Vector effectTimelines = new Vector();
    /**
     * Kind of the timeline that last paused battle play, or -1. Only the end of a timeline of this
     * kind clears Battle.effectPlaying.
     */
    static int pausingTimelineType = -1;
    /**
     * Running sprite effects added through addSpriteEffect. drawSpriteEffects advances and draws
     * them, and the end of timeline kind 20 empties the list.
     */
    public static Vector spriteEffects = new Vector();

    /**
     * Binds to the running GameCanvas and creates a MapScene of the same 240x320 size the draw
     * code here uses as the view.
     */
    public GameScene()
    {
        game = GameCanvas.instance;
        view = new MapScene(this, 240, 320);
    }

    /**
     * Must run before any task lookup, because findTaskIndex and isTaskVisible index taskTable
     * without a null check.
     */
    public static void loadTasks()
    {
        String[] lines = Script.splitTrimmed(Level.readText("/tasks.txt"), "\n");
        taskTable = new String[lines.length][2];
        for(int i = 0; i < taskTable.length; i++)
            taskTable[i] = Script.splitTrimmed(lines[i], " ");

    }

    /**
     * Linear scan that returns the first row whose name equals s, or -1 when none does.
     */
    public static int findTaskIndex(String s)
    {
        for(int i = 0; i < taskTable.length; i++)
            if(s.equals(taskTable[i][0]))
                return i;

        return -1;
    }

    /**
     * A name not in the table is ignored. Repeat calls are not checked, so the same task index can
     * appear in activeTasks more than once.
     */
    public static void addTask(String s)
    {
        int i = findTaskIndex(s);
        if(i != -1)
            activeTasks.addElement((new StringBuffer()).append("").append(i).toString());
    }

    /**
     * Removes only the first active entry equal to the task's index and counts it as completed. An
     * unknown name looks for -1, which addTask never stores, so nothing changes.
     */
    public static void removeTask(String s)
    {
        int i = findTaskIndex(s);
        for(int j = 0; j < activeTasks.size(); j++)
            if(Integer.parseInt(activeTasks.elementAt(j).toString()) == i)
            {
                activeTasks.removeElementAt(j);
                completedCount++;
                break;
            }

    }

    // Task names containing "z" are hidden from the task list
    public static boolean isTaskVisible(int i)
    {
        return taskTable[i][0].indexOf("z") == -1;
    }

    /**
     * Returns null rather than an empty array when no task is active, so callers must check for
     * null before reading the length.
     */
    public static int[] getActiveTaskIds()
    {
        if(activeTasks.isEmpty())
            return null;
        int[] ids = new int[activeTasks.size()];
        for(int i = 0; i < activeTasks.size(); i++)
            ids[i] = Integer.parseInt(activeTasks.elementAt(i).toString());

        return ids;
    }

    /**
     * Both key handlers forward the key code to the controlled NPC: a release calls onTrigger and
     * a press calls onKey. npcs must already be loaded.
     */
    public void onKeyReleased(int i)
    {
        npcs[currentNpcIndex].onTrigger(i);
    }

    public void onKeyPressed(int i)
    {
        npcs[currentNpcIndex].onKey(i);
    }

    /**
     * Uses the same canvas state 15 as requestMapLoad. The flag marks this case until runStage
     * step 1 clears it again.
     */
    public static void gameOver()
    {
        GameCanvas.setState((byte)15);
        gameOverPending = true;
    }

    /**
     * Replaces all five party slots with freshly built members. runStage calls it only when
     * GameCanvas.newGame is set.
     */
    public void initPartyMembers()
    {
        for(int i = 0; i < partyMembers.length; i++)
            partyMembers[i] = new Player2(i);

    }

    /**
     * Returns the index of an NPC occupying the given position, or -1. The position is compared
     * with each NPC's tileX and tileY in steps of 16. Nothing is found while Level.mapReady is
     * false or when only one NPC exists.
     */
    public int findNpcAt(int i, int j)
    {
        if(npcs.length > 1 && Level.mapReady)
        {
            for(int k = 0; k < npcs.length; k++)
            {
                // Skipped are the controlled NPC, passable NPCs, and invisible NPCs, except an
                // invisible one whose modelGroup is 4, which still blocks.
                if(k == currentNpcIndex || npcs[k].passable || !npcs[k].visible && npcs[k].modelGroup != 4)
                    continue;
                switch(npcs[k].typeId)
                {
                // Example: an NPC of type 42 at tileX 64 and tileY 80 matches i of 48, 64 or 80
                // with j of 80.
                case 42:
                case 43:
                case 60:
                    // three tiles wide
                    if((i == npcs[k].tileX || i == npcs[k].tileX - 16 || i == npcs[k].tileX + 16) && j == npcs[k].tileY)
                        return k;
                    break;

                // Example: tileX 32 and tileY 160 match i of 32 with j of 160, 144, 128, 112 or
                // 96, which covers the anchor tile and four rows above it.
                case 49:
                    // five tiles tall
                    if(i == npcs[k].tileX && (j == npcs[k].tileY || j == npcs[k].tileY - 16 || j == npcs[k].tileY - 32 || j == npcs[k].tileY - 48 || j == npcs[k].tileY - 64))
                        return k;
                    break;

                default:
                    if(i == npcs[k].tileX && j == npcs[k].tileY)
                        return k;
                    break;
                }
            }

            return -1;
        } else
        {
            return -1;
        }
    }

    /**
     * Copies the pending position, facing and visibility onto the controlled NPC and lets
     * resetTile update its tile fields. The pending values are not cleared here, so each later
     * call applies them again until setPendingMove or resetScene changes them.
     */
    public void applyPendingPosition()
    {
        if(pendingX == -1 || pendingY == -1 || pendingDirection == -1)
            return;
        npcs[currentNpcIndex].posX = pendingX;
        npcs[currentNpcIndex].posY = pendingY;
        npcs[currentNpcIndex].walkDirection = npcs[currentNpcIndex].direction = pendingDirection;
        npcs[currentNpcIndex].visible = pendingVisible;
        npcs[currentNpcIndex].resetTile();
        npcs[currentNpcIndex].nextFacing = npcs[currentNpcIndex].facing = pendingDirection;
    }

    /**
     * Only stores the values. runStage step 20 applies them through applyPendingPosition while the
     * next scene loads.
     */
    public static void setPendingMove(int i, int j, int k, boolean flag)
    {
        pendingX = i;
        pendingY = j;
        pendingDirection = k;
        pendingVisible = flag;
    }

    /**
     * Builds one NpcSprite per Level.npcData row. When the data is null, a message is printed and
     * the previous npcs array stays in place.
     */
    public void loadNpcs()
    {
        if(Level.npcData != null)
        {
            npcs = new NpcSprite[Level.npcData.length];
            for(int i = 0; i < Level.npcData.length; i++)
                npcs[i] = new NpcSprite(this, Level.npcData[i]);

        } else
        {
            System.out.println("Load npc Data Fail");
        }
    }

    /**
     * Stops the controlled NPC, marks it as triggered and switches to canvas state 23 with fleeing
     * allowed and the battle not forced. Bomb contact in updateBombs calls this.
     */
    public void startEncounter()
    {
        npcs[currentNpcIndex].setNextState(0);
        npcs[currentNpcIndex].pendingTrigger = true;
        Battle.fleeAllowed = true;
        Battle.forcedBattle = false;
        GameCanvas.setState((byte)23);
    }

    /**
     * Draws a random enemy group from the current map's view.enemyIds into battleEnemies and sets
     * enemyCount to match.
     */
    public void rollEnemies()
    {
        // randomUpTo(2) gives 0, 1 or 2, so one to three enemies are drawn before the cap.
        enemyCount = (byte)(randomUpTo(2) + 1);
        // Capping at partyIds.length + 1 means a one-entry party still allows 2 enemies.
        enemyCount = (byte)Math.min(enemyCount, partyIds.length + 1);
        battleEnemies = new byte[enemyCount];
        for(int i = 0; i < enemyCount; i++)
            battleEnemies[i] = view.enemyIds[randomUpTo(view.enemyIds.length - 1)];

        // Only a three-enemy list is reordered. Swapping moves the repeated value so that slot 0
        // differs from slot 1 whenever at least two distinct values are present.
        if(enemyCount != 3)
            return;
        // keep a duplicated enemy out of the first two slots
        if(battleEnemies[0] == battleEnemies[1])
        {
            // Example: {5, 5, 7} becomes {7, 5, 5}. In the other branch, {5, 7, 5} also becomes
            // {7, 5, 5}.
            byte swap = battleEnemies[0];
            battleEnemies[0] = battleEnemies[2];
            battleEnemies[2] = swap;
        } else
        if(battleEnemies[0] == battleEnemies[2])
        {
            byte swap = battleEnemies[0];
            battleEnemies[0] = battleEnemies[1];
            battleEnemies[1] = swap;
        }
    }

    /**
     * The second value is stored but startQueuedBattle reads only the first.
     */
    public static void queueEnemy(int i, int j)
    {
        queuedEnemies.addElement(new byte[] {
            (byte)i, (byte)j
        });
    }

    /**
     * Turns the queued enemies into battleEnemies in queue order and starts the battle. Passing
     * true for flag disables fleeing. An empty queue gives a zero-length enemy list.
     */
    public static void startQueuedBattle(boolean flag, boolean forced)
    {
        enemyCount = (byte)queuedEnemies.size();
        battleEnemies = new byte[enemyCount];
        for(int i = 0; i < enemyCount; i++)
        {
            byte[] entry = (byte[])queuedEnemies.elementAt(i);
            battleEnemies[i] = entry[0];
        }

        queuedEnemies.removeAllElements();
        // Set after the queue is consumed. flag controls fleeing and forced is copied through to
        // Battle.
        Battle.fleeAllowed = !flag;
        Battle.forcedBattle = forced;
        GameCanvas.setState((byte)23);
    }

    public void updateNpcs()
    {
        if(npcs != null)
        {
            for(int i = 0; i < npcs.length; i++)
                npcs[i].update();

        }
    }

    /**
     * indices are positions in npcs. checkAlerts and drawAlertIcons read them only while the trail
     * is active.
     */
    static void setAlertTrail(byte[] indices)
    {
        hasAlertTrail = true;
        alertIds = indices;
    }

    /**
     * Runs each tick while an alert trail is active. Any visible watcher whose view box overlaps
     * the player shows a dialog and sends the player back. Reaching the goal box ends the trail.
     */
    static void checkAlerts()
    {
        if(!hasAlertTrail)
            return;
        int i = 1;
        NpcSprite player = npcs[currentNpcIndex];
        for(int j = 0; j < alertIds.length; j++)
            if(npcs[alertIds[j]].visible)
            {
                int k = 0;
                // Several watchers can see the player in the same tick. Each one shows the dialog
                // and resets the player again.
                if(canSeePlayer(npcs[alertIds[j]], player))
                {
                    GameCanvas.showDialog(-1, 0, "\u91C7\u56E0", "\u88AB\u53D1\u73B0\u4E86\uFF01\u5FEB\u9003", false);
                    // The player is sent to (32, 96) through reset with argument 1, and its state,
                    // next state and animation index are zeroed so it stands still there.
                    player.reset(32, 96, 1);
                    player.nextState = 0;
                    player.state = 0;
                    player.animIndex = 0;
                }
            }

        // The goal is a 32x32 box at (80, 576), tested against the player's 16x16 tile. On
        // reaching it, trigger 3 is turned off, Level flag 69 is set, and every watcher is hidden.
        if(Render.intersects(player.tileX, player.tileY, 16, 16, 80, 576, 32, 32))
        {
            Level.triggers[3].active = false;
            Level.flags[69] = 1;
            hasAlertTrail = false;
            for(int j = 0; j < alertIds.length; j++)
                npcs[alertIds[j]].hide();

        }
    }

    /**
     * Builds the watcher's view box from its tile position and direction and tests it against the
     * target's 16x16 box at posX and posY. A direction other than 0 to 3 leaves a 0x0 box at the
     * origin.
     */
    static boolean canSeePlayer(NpcSprite watcher, NpcSprite target)
    {
        int x = 0;
        int y = 0;
        int w = 0;
        int h = 0;
        switch(watcher.direction)
        {
        // Example: a watcher at tileX 100 and tileY 200 facing 1 watches x 116 to 196 and y 216 to
        // 264. That box is 80 wide and 48 tall, starting one tile over.
        case 1:
            w = 80;
            h = 48;
            x = watcher.tileX + 16;
            y = watcher.tileY + 16;
            break;

        case 2:
            w = 48;
            h = 80;
            x = watcher.tileX - 16;
            y = watcher.tileY + h;
            break;

        case 3:
            w = 80;
            h = 48;
            x = watcher.tileX - w;
            y = watcher.tileY + 16;
            break;

        case 0:
            x = watcher.tileX - 16;
            y = watcher.tileY;
            w = 48;
            h = 80;
            break;
        }
        // Only the watcher's tile coordinates and the target's pixel position are used. The
        // target's tile fields play no part in the test.
        return Render.intersects(x, y, w, h, target.posX, target.posY, 16, 16);
    }

    /**
     * Draws a view-cone image for each visible watcher, positioned from its pixel position and
     * direction.
     */
    static void drawAlertIcons()
    {
        if(!hasAlertTrail)
            return;
        for(int i = 0; i < alertIds.length; i++)
            if(npcs[alertIds[i]].visible)
            {
                int x = 0;
                int y = 0;
                int image = 0;
                int transform = 0;
                NpcSprite watcher = npcs[alertIds[i]];
                // Directions 1 and 3 use image 248, with transform 1 mirroring it for 3.
                // Directions 0 and 2 use image 247, with transform 2 for direction 2.
                switch(watcher.direction)
                {
                case 1:
                    x = watcher.posX + 8;
                    y = watcher.posY + 24;
                    image = 248;
                    transform = 0;
                    break;

                case 2:
                    image = 247;
                    transform = 2;
                    x = (watcher.posX + 8) - 24;
                    y = watcher.posY + 50;
                    break;

                case 3:
                    x = (watcher.posX + 8) - 80;
                    y = watcher.posY + 24;
                    image = 248;
                    transform = 1;
                    break;

                case 0:
                    x = (watcher.posX + 8) - 24;
                    y = watcher.posY;
                    image = 247;
                    transform = 0;
                    break;
                }
                Render.drawImage(image, x, y, 36, (byte)transform, 0);
            }

    }

    public void drawNpcs(Graphics graphics)
    {
        if(npcs != null)
        {
            for(int i = 0; i < npcs.length; i++)
                npcs[i].draw();

        }
    }

    /**
     * Moves the two letterbox bars by 5 pixels per unit of velocity and keeps their height within
     * 0 to 30. When a bound is hit, the movement stops and the waiting script is resumed.
     */
    public void scrollLetterbox()
    {
        // Example: from 0 with velocity 1 the height goes 5, 10 and on to 30. The next frame
        // computes 35, clamps it to 30 and fires the callback, so opening takes seven frames.
        scrollOffset += scrollVelocity * 5;
        if(scrollOffset < 0)
        {
            scrollOffset = 0;
            scrollVelocity = 0;
            runCallback();
        } else
        if(scrollOffset > 30)
        {
            scrollOffset = 30;
            scrollVelocity = 0;
            runCallback();
        }
        // One bar is drawn at the top of the view and one at viewY + 320. Both have height
        // scrollOffset, so nothing shows while the offset is 0.
        Render.drawRect((byte)1, view.viewX, view.viewY, 240, scrollOffset, true, 20, 0, 4999);
        Render.drawRect((byte)1, view.viewX, view.viewY + 320, 240, scrollOffset, true, 36, 0, 4999);
    }

    /**
     * Draws one frame in a fixed order: map, NPCs, bombs, the view's exit layer, map name, sprite
     * effects, bottom bar, alert cones, letterbox, and then any cover or fade. Shake and flash are
     * updated first so the map draw uses them.
     */
    public void renderScene(Graphics graphics)
    {
        MapScene.updateShake();
        MapScene.updateFlash();
        view.render(graphics);
        drawNpcs(graphics);
        drawBombs();
        view.exitToScene(3000);
        drawMapName(view.viewX, view.viewY);
        drawSpriteEffects(0, 0, 35);
        drawBottomBar(view.viewX, view.viewY, 4500);
        drawAlertIcons();
        scrollLetterbox();
        // The cover and the fades come last so that they sit over everything else drawn this
        // frame.
        if(!showScene)
            Render.drawRect((byte)1, view.viewX, view.viewY, 240, 320, true, 20, 0, 5000);
        switch(animPhase)
        {
        case 1:
            playFadeIn(5000);
            break;

        case -1:
            playFadeOut(5000);
            break;

        case 2:
            Render.drawRect((byte)1, view.viewX, view.viewY, 240, 320, true, 20, 0, 5000);
            break;
        }
    }

    /**
     * Opens the screen column by column from a full cover. Once every column is open, animPhase is
     * set to 0 and the waiting script is resumed.
     */
    static void playFadeIn(int i)
    {
        byte columns = (byte)(240 / cellSize + 1);
        int j = 3;
        int k = 0;
        // Map 26 uses white (0xffffff) for the covering strips. Every other map uses black.
        if(mapId == 26)
            k = 0xffffff;
        // The wipe runs columns + cellSize / 3 steps. With cellSize 15 that is 17 columns and 22
        // steps, after which the waiting script is resumed.
        if(animStep <= columns + cellSize / j)
        {
            for(int l = 0; l < columns; l++)
            {
                // Example: for column 2 at step 3 the strip starts 3 pixels into the column and is
                // 9 wide. By step 6 its width is 0. Columns whose turn has not come stay fully
                // covered at cellSize.
                if(animStep >= l)
                    Render.drawRect((byte)1, view.viewX + j * (animStep - l) + l * cellSize, view.viewY, Math.max(0, 12 - (animStep - l) * j), 320, true, 20, k, i);
                else
                    Render.drawRect((byte)1, view.viewX + l * cellSize, view.viewY, cellSize, 320, true, 20, k, i);
            }

            animStep++;
        } else
        {
            animPhase = 0;
            runCallback();
        }
    }

    /**
     * Covers the screen column by column. When done, it leaves animPhase at 2 so renderScene keeps
     * the screen covered, then resumes the waiting script.
     */
    static void playFadeOut(int i)
    {
        byte columns = (byte)(240 / cellSize + 1);
        int j = 3;
        for(int k = 0; k < columns; k++)
        {
            // Each column fills 3 pixels per step, starting one step after the column to its left,
            // up to cellSize. At the end animPhase 2 keeps the screen covered.
            Render.drawRect((byte)1, view.viewX + k * cellSize, view.viewY, Math.max(0, Math.min(cellSize, (animStep - k) * j)), 320, true, 20, 0, i);
        }

        // Example: at animStep 10, column 8 is min(15, 2 * 3) = 6 pixels wide, and columns up to 4
        // are full at 15.
        if(++animStep > columns + cellSize / j)
        {
            animPhase = 2;
            runCallback();
        }
    }

    /**
     * Copies the left and right halves (25x13 each) of image 172 to the two bottom corners of the
     * view, at y = j + 320.
     */
    public void drawBottomBar(int i, int j, int k)
    {
        Render.drawRegion(172, i, j + 320, 0, 0, 25, 13, 36, (byte)0, k);
        Render.drawRegion(172, (i + 240) - 25, j + 320, 25, 0, 25, 13, 36, (byte)0, k);
    }

    /**
     * Returns the first position of i in values, or -1. The result is a byte, so only positions up
     * to 127 come back unchanged.
     */
    static byte indexOfValue(int i, byte[] values)
    {
        for(int j = 0; j < values.length; j++)
            if(values[j] == i)
                return (byte)j;

        return -1;
    }

    /**
     * Adds j of record i to a bag. When flag is set, a toast is shown built from the record's
     * title and the count. records is read only for that toast.
     */
    public static void addItemToInventory(Vector vector, BaseRecord[] records, int i, int j, boolean flag)
    {
        boolean isNew = true;
        for(int k = vector.size() - 1; k >= 0; k--)
        {
            short[] entry = (short[])vector.elementAt(k);
            if(entry[0] == i)
            {
                // An existing stack is capped at 99; for example, 95 + 10 stores 99.
                entry[1] = (short)Math.min(99, entry[1] + j);
                isNew = false;
                break;
            }
        }

        // A new entry stores j as given, with no cap applied.
        if(isNew)
            vector.addElement(new short[] {
                (short)i, (short)j
            });
        if(flag)
        {
            String s = (new StringBuffer()).append("\u83B7\u5F97").append(records[i].title).append(j).append("\u4E2A").toString();
            GameCanvas.showToast(s, 1);
        }
    }

    /**
     * Returns the stored count for record i, or 0 when the bag has no entry for it.
     */
    public static int countItem(Vector vector, BaseRecord[] records, int i)
    {
        for(int j = vector.size() - 1; j >= 0; j--)
        {
            short[] entry = (short[])vector.elementAt(j);
            if(entry[0] == i)
                return entry[1];
        }

        return 0;
    }

    /**
     * Takes j of record i out of a bag. Returns true when the entry is gone, meaning it was
     * removed or never existed, and false when some count remains.
     */
    public static boolean removeItem(Vector vector, int i, int j)
    {
        for(int k = vector.size() - 1; k >= 0; k--)
        {
            short[] entry = (short[])vector.elementAt(k);
            if(entry[0] == i)
            {
                // Example: a count of 5 minus 3 leaves 2 and returns false. Removing 5 or more
                // deletes the entry and returns true.
                if(entry[1] <= j)
                {
                    vector.removeElementAt(k);
                    return true;
                } else
                {
                    entry[1] = (short)Math.max(0, entry[1] - j);
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * flag true adds skill j to party member i and false removes it. Either way a toast joins the
     * member's roleName with the skill's name.
     */
    public static void changeSkill(int i, int j, boolean flag)
    {
        if(flag)
        {
            partyMembers[i].addSkill((byte)j);
            String s = (new StringBuffer()).append(partyMembers[i].roleName).append("\u83B7\u5F97\u6280\u80FD").append(skills[j].name).toString();
            GameCanvas.showToast(s, 1);
        } else
        {
            partyMembers[i].removeSkill((byte)j);
            String s = (new StringBuffer()).append(partyMembers[i].roleName).append("\u5931\u53BB\u6280\u80FD").append(skills[j].name).toString();
            GameCanvas.showToast(s, 1);
        }
    }

    /**
     * Applies a signed change and clamps the total at zero. The toast shows the absolute amount.
     */
    public static void addMoney(int i)
    {
        money = Math.max(0, money + i);
        // The first prefix is used when i is zero or negative, the second when i is positive.
        String s = (new StringBuffer()).append(i <= 0 ? "\u5931\u53BB" : "\u83B7\u5F97").append("\u91D1\u94B1").append(Math.abs(i)).toString();
        GameCanvas.showToast(s, 1);
    }

    /**
     * Stops the controlled NPC, records the target map and switches to canvas state 15. runStage
     * step 20 then performs the actual load because sceneLoadPending is set.
     */
    public static void requestMapLoad(int i)
    {
        npcs[currentNpcIndex].setNextState(0);
        GameCanvas.setState((byte)15);
        sceneLoadPending = true;
        mapId = i;
    }

    /**
     * One world tick. The level, NPCs, bombs and alert checks are updated before the camera is
     * placed, so the camera follows the position reached in this tick.
     */
    public void tickScene()
    {
        Level.update();
        updateNpcs();
        updateBombs();
        checkAlerts();
        cameraDirty = false;
        // The camera target is half a tile right of and half a tile above the controlled NPC's
        // position. view.followTarget is given it even when the camera is locked.
        if(!cameraLocked)
        {
            cameraX = npcs[currentNpcIndex].posX + MapScene.tileWidth / 2;
            cameraY = npcs[currentNpcIndex].posY - MapScene.tileWidth / 2;
        }
        view.followTarget(cameraX, cameraY);
    }

    /**
     * Fills in the dialog title, options and flag for canvas state 53 and puts the cursor on the
     * first option.
     */
    static void showChoice(String s, String[] options, boolean flag)
    {
        GameCanvas.dialogTitle = s;
        GameCanvas.dialogOptions = options;
        GameCanvas.dialogCursor = 0;
        GameCanvas.setState((byte)53);
        GameCanvas.dialogFlag = flag;
    }

    /**
     * Opens canvas state 45 with a list resolved from s, where the literal "null" means no list. i
     * of 1 to 3 picks icon 22, 23 or 24, and i of 0 leaves no icon.
     */
    public static void showCg(int i, String s)
    {
        GameCanvas.listScroll = 0;
        GameCanvas.setState((byte)45);
        if(s.equals("null"))
            GameCanvas.listEntries = null;
        else
            GameCanvas.listEntries = GameCanvas.resolveList(s);
        GameCanvas.listIcon = -1;
        short[] icons = {
            22, 23, 24
        };
        // Only 0 to 3 are valid for i. Any other nonzero value indexes past the three-element icon
        // array.
        if(i != 0)
            GameCanvas.listIcon = icons[i - 1];
        GameCanvas.listCursor = 0;
    }

    /**
     * Same setup as showCg, but it opens canvas state 56.
     */
    public static void showCgAlt(int i, String s)
    {
        GameCanvas.listScroll = 0;
        GameCanvas.setState((byte)56);
        if(s.equals("null"))
            GameCanvas.listEntries = null;
        else
            GameCanvas.listEntries = GameCanvas.resolveList(s);
        GameCanvas.listIcon = -1;
        short[] icons = {
            22, 23, 24
        };
        if(i != 0)
            GameCanvas.listIcon = icons[i - 1];
        GameCanvas.listCursor = 0;
    }

    /**
     * Reduces a random int modulo i + 1. For example, randomUpTo(2) gives 0, 1 or 2.
     */
    public static int randomUpTo(int i)
    {
        return Math.abs(rng.nextInt()) % (i + 1);
    }

    /**
     * Slides the map name in from above over eight frames while showMapName is set. After that it
     * stays at its final position.
     */
    void drawMapName(int i, int j)
    {
        if(!showMapName)
            return;
        // The offset is -30 at step 0 and -2 at step 7. Step 8 would give +2, which min clamps to
        // 0, so the text settles there.
        int k = Math.min(0, -30 + 4 * mapNameStep);
        Render.drawString((byte)4, view.mapName, i + 1, j + 1 + k, 20, 0, 0xffffff, 4000);
        if(mapNameStep < 8)
            mapNameStep++;
    }

    // Loads the scene step by step; returns true once loading is complete
    public boolean runStage()
    {
        // Each call runs one step and advances caseStep. Unlisted values do nothing, so the real
        // steps spread over frames: 1 resets, 5 frees the enemy list, 10 sets up a new party, 15 replays a
        // key, 20 loads the map, 30 the view, 35 bombs and 38 repeats until Level.loadStep
        // finishes.
        switch(caseStep)
        {
        default:
            break;

        case 1:
            gameOverPending = false;
            hasAlertTrail = false;
            showMapName = false;
            particleTimer = 0;
            MapScene.shakeTimer = 0;
            scrollVelocity = 0;
            scrollOffset = 0;
            Script.sceneSet = false;
            MapScene.setViewOrigin(0, 0);
            cameraLocked = false;
            Battle.fleeAllowed = true;
            Battle.forcedBattle = false;
            bombActive = true;
            MapScene.scrollSpeed = 10;
            GameCanvas.stepCounter = 0;
            break;

        // Level data and NPCs are reloaded only when requestMapLoad asked for it. The pending
        // player placement is applied in either case.
        case 20:
            if(sceneLoadPending)
            {
                Level.loadMap(mapId);
                loadNpcs();
                sceneLoadPending = false;
            }
            applyPendingPosition();
            System.gc();
            break;

        case 30:
            view.loadMap();
            System.gc();
            break;

        case 35:
            loadBombData();
            break;

        // Returns without advancing caseStep, so this step runs again on each call until
        // Level.loadStep reports it is finished.
        case 38:
            if(!Level.loadStep())
                return false;
            break;

        // The last step starts the map's music and returns true. caseStep is not advanced, so a
        // further call plays the music again.
        case 40:
            Sound.play(view.bgm, -1);
            return true;

        // Steps run by caseStep value, not by their order here. This one runs at value 5, before
        // the party setup at 10 and the key replay at 15.
        case 5:
            battleEnemies = null;
            System.gc();
            break;

        case 15:
            if(game.lastKey != -1)
            {
                game.handleKey(game.lastKey, false);
                game.lastKey = -1;
            }
            break;

        case 10:
            if(GameCanvas.newGame)
            {
                GameCanvas.newGame = false;
                initPartyMembers();
            }
            break;
        }
        caseStep++;
        return false;
    }

    /**
     * Returns the world to a new-game state: map 56, one party member and one team member with id
     * 0, no money, empty bags and no tasks. Level data is reset through Level.reset.
     */
    public void resetScene()
    {
        pendingX = -1;
        pendingY = -1;
        pendingDirection = -1;
        MapScene.taskFlagScene = -1;
        mapId = 56;
        Level.reset();
        money = 0;
        partyIds = new byte[] {
            0
        };
        teamIds = new byte[] {
            0
        };
        showScene = true;
        completedCount = 0;
        itemBag.removeAllElements();
        equipBag.removeAllElements();
        skillBag.removeAllElements();
        activeTasks.removeAllElements();
        gameOverPending = false;
    }

    // parts holds 5 bytes per piece: clip index, x, y, mirrored x, transform
    public static void drawSpriteFrames(short image, byte[] parts, short[][] clips, int i, int j, boolean flag, int k)
    {
        // Example: when flipped, a part whose bytes are {2, 4, 6, -4, 0} draws clip 2 at (i - 4, j
        // + 6) with transform 1 instead of at (i + 4, j + 6) with transform 0.
        for(int l = 0; l < parts.length; l += 5)
            Render.drawClip(image, i + parts[l + (flag ? 3 : 1)], j + parts[l + 2], clips[parts[l]], 36, (byte)(flag ? parts[l + 4] ^ 1 : (int)parts[l + 4]), k);

    }

    /**
     * Fills an ellipse centred on (i, j). When flag is false it is 2 pixels narrower and shorter.
     * drawBombs alternates the two sizes, drawing 16x6 and 14x4 every three frames.
     */
    public static void drawCircle(int i, int j, int k, int l, int i1, int j1, boolean flag)
    {
        if(!flag)
        {
            k -= 2;
            l -= 2;
        }
        Render.drawArc((byte)2, i - k / 2, j - l / 2, k, l, 0, 360, true, 20, i1, j1);
    }

    /**
     * Queues {x, y, 0, k, l}. The third slot starts at 0.
     */
    public static void addFloatEffect(int i, int j, int k, int l)
    {
        floatEffects.addElement(new int[] {
            i, j, 0, k, l
        });
    }

    /**
     * Queues a number for drawFloatingNumbers. Its tick starts at 0, so its digits appear one at a
     * time from the left.
     */
    public static void addFloatingNumber(int i, int j, int k, int l)
    {
        floatingNumbers.addElement(new int[] {
            i, j, k, l, 0
        });
    }

    /**
     * Draws each queued number with a sign glyph in front of its digits. Digits pop in left to
     * right and bounce using bounceOffsets. Walking the list backwards lets finished entries be
     * removed while looping.
     */
    public static void drawFloatingNumbers(int i, int j, int k)
    {
        for(int l = floatingNumbers.size() - 1; l >= 0; l--)
        {
            int[] entry = (int[])floatingNumbers.elementAt(l);
            int image = entry[0];
            int value = entry[1];
            int offsetX = entry[2];
            int offsetY = entry[3];
            int tick = entry[4];
            if(value < 0)
                value = Math.abs(value);
            int digitCount = 0;
            int[] digits = new int[10];
            // Digits are collected least significant first; for example, 305 gives {5, 0, 3}. A
            // value of 0 still yields the single digit 0.
            do
            {
                digits[digitCount] = value % 10;
                value /= 10;
                digitCount++;
            } while(value > 0);
            // the digit strip holds 0-9 plus a sign glyph
            int digitWidth = Render.getImageByIndex(image).getWidth() / 11;
            int height = Render.getImageByIndex(image).getHeight();
            // Moves the start left by half the total width so the digits centre on the stored x
            // offset. The sign glyph is then drawn one digit width further left.
            offsetX -= (digitWidth * digitCount) / 2;
            Render.drawRegion(image, i + offsetX - digitWidth, j + offsetY, 10 * digitWidth, 0, digitWidth, height, 36, (byte)0, offsetY + k);
            for(int d = digitCount - 1; d >= 0; d--)
            {
                // The leftmost digit shows at tick 0, the next at tick 1, and so on. Each reads
                // bounceOffsets at its own age and keeps the last offset once the list is used up.
                if(digitCount - 1 - d <= tick)
                    Render.drawRegion(image, i + offsetX, j + offsetY + bounceOffsets[Math.min(bounceOffsets.length - 1, tick - (digitCount - 1 - d))], digits[d] * digitWidth, 0, digitWidth, height, 36, (byte)0, offsetY + k);
                offsetX += 1 + digitWidth;
            }

            // A number lives for bounceOffsets.length + digits - 1 ticks. For three digits that is
            // 7.
            if(++entry[4] >= bounceOffsets.length + digitCount - 1)
                floatingNumbers.removeElementAt(l);
        }

    }

    /**
     * Starts a particle field of count particles in the given style, scattered over the 240x320
     * screen. The last argument becomes particleTimer, so 0 keeps the field off.
     */
    public static void initParticles(int i, int j, int k, int l, int i1)
    {
        particleStyle = i;
        particleStepX = j;
        particleStepY = k;
        particleCount = l;
        particlePos = new short[particleCount][2];
        particleVelocity = new byte[particleCount][2];
        particleKind = new byte[particleCount];
        particleLife = new byte[particleCount];
        for(int p = 0; p < particleCount; p++)
        {
            particlePos[p][0] = (short)(randomUpTo(9999) % 240);
            particlePos[p][1] = (short)(randomUpTo(9999) % 320);
            // A nonzero step gives a speed of step + 1 to step + 3 on that axis; for example, step
            // 2 gives 3 to 5. A zero step keeps the axis still.
            particleVelocity[p][0] = (byte)(particleStepX != 0 ? (randomUpTo(9999) % 3) + 1 + particleStepX : 0);
            particleVelocity[p][1] = (byte)(particleStepY != 0 ? (randomUpTo(9999) % 3) + 1 + particleStepY : 0);
            switch(particleStyle)
            {
            case 0:
                particleKind[p] = (byte)randomUpTo(1);
                break;

            case 1:
                particleKind[p] = (byte)randomUpTo(5);
                break;

            case 2:
                particleKind[p] = (byte)randomUpTo(2);
                break;
            }
            // Life is random between 2 and roughly the frames needed to cross 320 pixels. For a
            // vertical speed of 4 that is 2 to 80. The division needs a nonzero vertical speed.
            particleLife[p] = (byte)((randomUpTo((320 / particleVelocity[p][1]) - 2)) + 2);
        }

        particleTimer = i1;
    }

    /**
     * Respawns a particle at the top edge (y 0) with a new speed, kind and life. The x spread
     * covers twice the screen width.
     */
    private static void respawnParticleLeft(int i)
    {
        particleVelocity[i][0] = (byte)(particleStepX != 0 ? (randomUpTo(9999) % 3) + 1 + particleStepX : 0);
        particleVelocity[i][1] = (byte)(particleStepY != 0 ? (randomUpTo(9999) % 3) + 1 + particleStepY : 0);
        // With a rightward drift (positive step) the x range is shifted to -240..239, so particles
        // entering from the left edge still cross the screen.
        particlePos[i][0] = (short)((randomUpTo(9999) % 480) - (particleStepX > 0 ? 240 : 0));
        particlePos[i][1] = 0;
        switch(particleStyle)
        {
        case 0:
            particleKind[i] = (byte)randomUpTo(1);
            break;

        case 1:
            particleKind[i] = (byte)randomUpTo(5);
            break;

        case 2:
            particleKind[i] = (byte)randomUpTo(2);
            break;
        }
        particleLife[i] = (byte)((randomUpTo((320 / particleVelocity[i][1]) - 2)) + 2);
    }

    /**
     * Respawns a particle across 0 to mapSize[0] * tileHeight - 1 in x and at view.viewY in y, in
     * contrast to respawnParticleLeft's 0.
     */
    private static void respawnParticleTop(int i)
    {
        particlePos[i][0] = (short)(randomUpTo(9999) % (view.mapSize[0] * view.tileHeight));
        particlePos[i][1] = (short)view.viewY;
        particleVelocity[i][0] = (byte)(particleStepX != 0 ? (randomUpTo(9999) % 3) + 1 + particleStepX : 0);
        particleVelocity[i][1] = (byte)(particleStepY != 0 ? (randomUpTo(9999) % 3) + 1 + particleStepY : 0);
        switch(particleStyle)
        {
        case 0:
            particleKind[i] = (byte)randomUpTo(1);
            break;

        case 1:
            particleKind[i] = (byte)randomUpTo(5);
            break;

        case 2:
            particleKind[i] = (byte)randomUpTo(2);
            break;
        }
        particleLife[i] = (byte)((randomUpTo((320 / particleVelocity[i][1]) - 2)) + 2);
    }

    /**
     * flag picks the respawn method: true uses respawnParticleTop and false uses
     * respawnParticleLeft. The timer is not changed here.
     */
    public static void updateParticles(boolean flag)
    {
        if(particleTimer == 0)
            return;
        for(int i = 0; i < particleCount; i++)
        {
            // A particle that respawns is not moved in the same frame.
            if(particleLife[i] <= 0)
            {
                if(flag)
                    respawnParticleTop(i);
                else
                    respawnParticleLeft(i);
                continue;
            }
            particlePos[i][0] += particleVelocity[i][0];
            particlePos[i][1] += particleVelocity[i][1];
            particleLife[i]--;
        }

    }

    /**
     * Draws each particle at its position plus (i, j). Style 0 draws clips from image 75 and style
     * 2 draws white discs of diameter 1, 3 or 5 from the kind.
     */
    public static void drawParticles(int i, int j, int k)
    {
        if(particleTimer == 0)
            return;
        for(int l = 0; l < particleCount; l++)
        {
            switch(particleStyle)
            {
            case 0:
                Render.drawClipBytes(75, i + particlePos[l][0], j + particlePos[l][1], particleClips[particleKind[l]], 20, (byte)0, k);
                break;

            case 2:
                Render.drawArc((byte)2, i + particlePos[l][0], j + particlePos[l][1], (particleKind[l] * 2) + 1, (particleKind[l] * 2) + 1, 0, 360, true, 20, 0xffffff, k);
                break;
            }
        }

        // The countdown happens here rather than in updateParticles, so it counts drawn frames.
        if(particleTimer > 0)
            particleTimer--;
    }

    /**
     * For each sprite, fighter and effect id in MonsterData, loads that id's clip, frame-set and
     * animation tables. An id list that is null prints a message, and a null effect list ends the
     * method early.
     */
    public void loadNpcSprites()
    {
        if(MonsterData.spriteIds == null)
            System.out.println("nothing sprite!!!");
        else
        {
            int count = MonsterData.spriteIds.length;
            MonsterData.spriteClips = new byte[count][][];
            MonsterData.spriteFrames = new byte[count][][];
            MonsterData.spriteAnims = new byte[count][][][];
            for(int j = 0; j < count; j++)
            {
                short id = MonsterData.spriteIds[j];
                // Example: sprite id 7 reads /npcdata/s7c.bin, /npcdata/s7f.bin and
                // /npcdata/s7m.bin. Fighters use the f prefix and effects use e.
                MonsterData.spriteClips[j] = readFrameTable4((new StringBuffer()).append("/npcdata/s").append(id).append("c.bin").toString());
                MonsterData.spriteFrames[j] = readFrameSets((new StringBuffer()).append("/npcdata/s").append(id).append("f.bin").toString());
                MonsterData.spriteAnims[j] = readAnimTable((new StringBuffer()).append("/npcdata/s").append(id).append("m.bin").toString());
            }

        }
        if(MonsterData.fighterIds == null)
            System.out.println("nothing fighter!!!");
        else
        {
            int count = MonsterData.fighterIds.length;
            MonsterData.fighterClips = new byte[count][][];
            MonsterData.fighterFrames = new byte[count][][];
            MonsterData.fighterAnims = new byte[count][][][];
            for(int l = 0; l < count; l++)
            {
                byte id = MonsterData.fighterIds[l];
                MonsterData.fighterClips[l] = readFrameTable4((new StringBuffer()).append("/npcdata/f").append(id).append("c.bin").toString());
                MonsterData.fighterFrames[l] = readFrameSets((new StringBuffer()).append("/npcdata/f").append(id).append("f.bin").toString());
                MonsterData.fighterAnims[l] = readAnimTable((new StringBuffer()).append("/npcdata/f").append(id).append("m.bin").toString());
            }

        }
        if(MonsterData.effectIds == null)
        {
            System.out.println("nothing effect!!!");
            return;
        }
        int count = MonsterData.effectIds.length;
        MonsterData.effectClips = new byte[count][][];
        MonsterData.effectFrames = new byte[count][][];
        MonsterData.effectAnims = new byte[count][][][];
        for(int j = 0; j < count; j++)
        {
            byte id = MonsterData.effectIds[j];
            MonsterData.effectClips[j] = readFrameTable4((new StringBuffer()).append("/npcdata/e").append(id).append("c.bin").toString());
            MonsterData.effectFrames[j] = readFrameSets((new StringBuffer()).append("/npcdata/e").append(id).append("f.bin").toString());
            MonsterData.effectAnims[j] = readAnimTable((new StringBuffer()).append("/npcdata/e").append(id).append("m.bin").toString());
        }

    }

    /**
     * Hands the current enemies and party to the battle screen and turns off any particle field.
     */
    public void prepareBattle()
    {
        game.battleScreen.begin(battleEnemies, partyIds);
        particleTimer = 0;
    }

    /**
     * Example: with lineLength 10, a 14-character string draws characters 0 to 9 on the first line
     * and 10 to 13 on the second line, 20 pixels lower. Text longer than 20 characters all stays
     * on the second line.
     */
    void drawTwoLineCaption(String s)
    {
        String first = s.substring(0, Math.min(lineLength, s.length()));
        Render.drawString((byte)4, first, 12, (MapScene.screenHeight - 36) + GameCanvas.fontHeight / 2, 36, 0, 0xffffff, 650);
        if(lineLength < s.length())
        {
            String second = s.substring(lineLength, s.length());
            Render.drawString((byte)4, second, 12, (MapScene.screenHeight - 16) + GameCanvas.fontHeight / 2, 36, 0, 0xffffff, 650);
        }
    }

    /**
     * File layout: a short count followed by count rows of 4 bytes each. Returns null when the
     * resource is missing.
     */
    public byte[][] readFrameTable4(String s)
    {
        InputStream inputstream = getClass().getResourceAsStream(s);
        if(inputstream == null)
        {
            System.out.println((new StringBuffer()).append("\u627E\u4E0D\u5230 ").append(s).toString());
            return null;
        }
        DataInputStream datainputstream = new DataInputStream(inputstream);
        byte[][] clips = null;
        int i = 0;
        try
        {
            short count = datainputstream.readShort();
            // The array exists before the rows are read, so a read failure returns it with the
            // remaining rows still zero.
            clips = new byte[count][4];
            for(int j = 0; j < count; j++)
            {
                clips[j][0] = datainputstream.readByte();
                clips[j][1] = datainputstream.readByte();
                clips[j][2] = datainputstream.readByte();
                clips[j][3] = datainputstream.readByte();
            }

            datainputstream.close();
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("not find file:").append(s).toString());
            exception.printStackTrace();
        }
        return clips;
    }

    /**
     * File layout: a byte count of frames. Each frame then gives a byte part count followed by 5
     * bytes per part, the layout drawSpriteFrames reads.
     */
    public byte[][] readFrameSets(String s)
    {
        DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream(s));
        if(datainputstream == null)
        {
            System.out.println((new StringBuffer()).append("\u627E\u4E0D\u5230 ").append(s).toString());
            return null;
        }
        byte[][] frames = null;
        try
        {
            byte count = datainputstream.readByte();
            frames = new byte[count][];
            int le;
            for(int i = 0; i < count; i++)
            {
                // Example: a part count of 3 reads 15 bytes for that frame.
                le = datainputstream.readByte() * 5;
                frames[i] = new byte[le];
                for(int j = 0; j < le; j++)
                    frames[i][j] = datainputstream.readByte();

            }

            datainputstream.close();
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("not find file:").append(s).toString());
            exception.printStackTrace();
        }
        return frames;
    }

    /**
     * File layout: a byte count of entries. Each entry gives a slot index, a frame count and 7
     * bytes per frame. drawSpriteEffects reads slot 0 of effect tables.
     */
    public byte[][][] readAnimTable(String s)
    {
        InputStream inputstream = getClass().getResourceAsStream(s);
        if(inputstream == null)
        {
            System.out.println((new StringBuffer()).append("\u627E\u4E0D\u5230 ").append(s).toString());
            return null;
        }
        DataInputStream datainputstream = new DataInputStream(inputstream);
        byte[][][] anims = null;
        int i = 0;
        try
        {
            byte count = datainputstream.readByte();
            // Always 21 slots. Slots the file does not name stay null, and a slot index of 21 or
            // more fails the read.
            anims = new byte[21][][];
            for(int k = 0; k < count; k++)
            {
                byte slot = datainputstream.readByte();
                byte frameCount = datainputstream.readByte();
                anims[slot] = new byte[frameCount][7];
                for(int j = 0; j < frameCount; j++)
                {
                    for(int l = 0; l < 7; l++)
                        anims[slot][j][l] = datainputstream.readByte();

                }

            }

            datainputstream.close();
        }
        catch(Exception exception)
        {
            System.out.println((new StringBuffer()).append("not find file:").append(s).toString());
            exception.printStackTrace();
        }
        return anims;
    }

    /**
     * Reads the current map's bomb file and sets up every bomb in it. A missing file leaves
     * bombStates null, and updateBombs and drawBombs then do nothing.
     */
    public void loadBombData()
    {
        bombStates = null;
        // The map id is zero-padded to three digits: map 7 reads /bomb/007.dat, map 45 reads
        // /bomb/045.dat and map 120 reads /bomb/120.dat.
        bombData = readShortMatrixFile((new StringBuffer()).append("/bomb/").append(mapId > 99 ? "" : mapId < 10 ? "00" : "0").append(mapId).append(".dat").toString());
        if(bombData == null)
        {
            return;
        } else
        {
            // per bomb: x, y, direction, state, step, frame, timer
            bombStates = new short[bombData.length][7];
            for(int i = 0; i < bombStates.length; i++)
                initBomb(i);

            return;
        }
    }

    /**
     * Places bomb i back at its file position (x shifted by 8) in a random animation frame. It is
     * used both at load time and when a bomb's cooldown ends.
     */
    public void initBomb(int i)
    {
        bombStates[i][0] = (short)(bombData[i][1] + 8);
        bombStates[i][1] = bombData[i][2];
        // A direction of -1 makes the bomb stationary, in state 0. The patrol step is not reset in
        // this branch.
        if(bombData[i][4] == -1) {
        	bombStates[i][2] = 0;
        	bombStates[i][3] = 0;
        } else {
	        bombStates[i][2] = bombData[i][4];
	        bombStates[i][3] = 1;
	        // Patrolling bombs start at a random step from 0 to 10 and are moved forward 3 pixels
	        // per step along direction 0 or 2, so bombs from the same file do not move in
	        // lockstep.
	        bombStates[i][4] = (short)randomUpTo(10);
	        switch(bombStates[i][2])
	        {
	        default:
	            break;
	
	        case 0:
	            bombStates[i][0] += bombStates[i][4] * 3;
	            break;
	
	        case 2:
	            bombStates[i][1] += bombStates[i][4] * 3;
	            break;
	        }
        }
        bombStates[i][5] = (short)randomUpTo(bombFrames.length - 1);
    }

    /**
     * Per-axis step of (target - start) / ticks, using integer division. If both come out 0, (1,
     * 1) is used instead. Example: from (100, 100) to (130, 112) over 10 ticks gives (3, 1). ticks
     * must be nonzero.
     */
    public static short[] bombVelocity(int i, int j, int k, int l, int i1)
    {
        short[] velocity = new short[2];
        velocity[0] = (short)((k - i) / i1);
        velocity[1] = (short)((l - j) / i1);
        if(velocity[0] == 0 && velocity[1] == 0)
        {
            velocity[0] = 1;
            velocity[1] = 1;
        }
        return velocity;
    }

    /**
     * Runs each bomb's state machine once per tick against a point offset 8 pixels right of and 8
     * above the controlled NPC. Idle and patrol bombs notice the player within 31 pixels on both
     * axes and start chasing. A chase can end in an encounter and then a 300-tick cooldown.
     */
    public void updateBombs()
    {
        if(!bombActive)
            return;
        if(bombStates == null)
            return;
        if(view.enemyIds == null)
            return;
        if(!Level.mapReady || Script.sceneSet)
            return;
        int i = npcs[currentNpcIndex].posX + 8;
        int j = npcs[currentNpcIndex].posY - 8;
        for(int k = 0; k < bombStates.length; k++)
        {
            // State 4 is the cooldown. The bomb is hidden and does not animate until initBomb
            // respawns it.
            if(bombStates[k][3] == 4)
            {
                if(--bombStates[k][6] <= 0)
                    initBomb(k);
                continue;
            }
            switch(bombStates[k][3])
            {
            default:
                break;

            case 0:
                if(!bombsSuppressed && Math.abs(bombStates[k][0] - i) < 31 && Math.abs(bombStates[k][1] - j) < 31)
                {
                    bombStates[k][3] = 2;
                    bombStates[k][6] = 10;
                }
                break;

            case 1:
                // Direction 0 moves +x, 1 moves -x, 2 moves +y and 3 moves -y, 3 pixels per tick.
                int l = bombStates[k][2] != 0 ? bombStates[k][2] != 1 ? 0 : -1 : 1;
                int i1 = bombStates[k][2] != 2 ? bombStates[k][2] != 3 ? 0 : -1 : 1;
                bombStates[k][0] += 3 * l;
                bombStates[k][1] += 3 * i1;
                // After 11 moves, XOR 1 turns 0 into 1 and 2 into 3 (and back), reversing the
                // patrol. From step 0 that is a 33-pixel leg each way.
                if(++bombStates[k][4] > 10)
                {
                    bombStates[k][4] = 0;
                    bombStates[k][2] ^= 1;
                }
                if(!bombsSuppressed && Math.abs(bombStates[k][0] - i) < 31 && Math.abs(bombStates[k][1] - j) < 31)
                {
                    bombStates[k][3] = 2;
                    bombStates[k][6] = 10;
                }
                break;

            case 2:
                if(Math.abs(bombStates[k][0] - i) < 31 && Math.abs(bombStates[k][1] - j) < 31)
                {
                    // Dividing the remaining gap by a timer that counts down to 1 makes each step
                    // larger until the bomb closes on the player.
                    short[] velocity = bombVelocity(bombStates[k][0], bombStates[k][1], i, j, bombStates[k][6]);
                    if(bombStates[k][6] > 1)
                        bombStates[k][6]--;
                    bombStates[k][0] += velocity[0];
                    bombStates[k][1] += velocity[1];
                    // Contact needs the bomb within 8 pixels on both axes, GameCanvas.currentMode2
                    // equal to 7, and the player at posX == tileX and posY == tileY + 1. Then
                    // state 3 is set and startEncounter runs.
                    if(Math.abs(bombStates[k][0] - i) < 8 && Math.abs(bombStates[k][1] - j) < 8 && GameCanvas.currentMode2 == 7 && npcs[currentNpcIndex].posX == npcs[currentNpcIndex].tileX && npcs[currentNpcIndex].posY == npcs[currentNpcIndex].tileY + 1)
                    {
                        bombStates[k][3] = 3;
                        startEncounter();
                    }
                } else
                {
                    // A bomb that loses the player drops to state 0 and stays at its current
                    // position, even if it had been patrolling.
                    bombStates[k][3] = 0;
                }
                break;

            // State 3 lasts one tick, then becomes the 300-tick cooldown.
            case 3:
                bombStates[k][3] = 4;
                bombStates[k][6] = 300;
                break;
            }
            if(++bombStates[k][5] >= bombFrames.length)
                bombStates[k][5] = 0;
        }

    }

    /**
     * Draws each bomb that is not in cooldown as a pulsing shadow under a 16x35 sprite from image
     * 18. The last draw argument is taken from the bomb's y.
     */
    public void drawBombs()
    {
        if(bombStates == null)
            return;
        if(view.enemyIds == null)
            return;
        if(!bombActive)
            return;
        for(int i = 0; i < bombStates.length; i++)
        {
            if(bombStates[i][3] == 4)
                continue;
            // frameCount % 6 / 3 is 0 for three frames and 1 for the next three, so the shadow
            // switches size every three frames.
            drawCircle(bombStates[i][0], bombStates[i][1], 16, 6, 0x202020, 0, GameMIDlet.frameCount % 6 / 3 == 0);
            Render.drawRegion(18, bombStates[i][0] - 8, bombStates[i][1] - 3, 16 * bombFrames[bombStates[i][5]], 0, 16, 35, 36, (byte)0, bombStates[i][1] + 30);
        }

    }

    /**
     * File layout: a short row count, then for each row a short column count followed by that many
     * shorts.
     */
    public short[][] readShortMatrix(String s)
    {
        DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream(s));
        short[][] matrix = null;
        try
        {
            short rows = datainputstream.readShort();
            matrix = new short[rows][];
            for(int i = 0; i < rows; i++)
            {
                short columns = datainputstream.readShort();
                matrix[i] = new short[columns];
                for(int j = 0; j < columns; j++)
                    matrix[i][j] = datainputstream.readShort();

            }

            datainputstream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return matrix;
    }

    /**
     * Reads records as a short count followed by a title and a description. Each is a short byte
     * length plus UTF-8 bytes. On failure only a message is printed, and records not yet read stay
     * null.
     */
    public static void loadTaskItems()
    {
        try
        {
            DataInputStream datainputstream = new DataInputStream("".getClass().getResourceAsStream("/dat/taskItem.dat"));
            Object obj = null;
            short count = datainputstream.readShort();
            taskItems = new BaseRecord[count];
            for(int i = 0; i < count; i++)
            {
                taskItems[i] = new BaseRecord();
                byte[] titleBytes = new byte[datainputstream.readShort()];
                datainputstream.read(titleBytes);
                taskItems[i].title = new String(titleBytes, "UTF-8");
                byte[] descriptionBytes = new byte[datainputstream.readShort()];
                datainputstream.read(descriptionBytes);
                taskItems[i].description = new String(descriptionBytes, "UTF-8");
            }
            datainputstream.close();
        }
        catch(Exception exception)
        {
            System.out.println("taskItem load error!!!");
        }
    }

    /**
     * Each item is a title and a description, as in loadTaskItems, followed by 15 shorts in the
     * order assigned here. The stream must match this order exactly.
     */
    public static void loadItems()
    {
        try
        {
            DataInputStream datainputstream = new DataInputStream("".getClass().getResourceAsStream("/dat/item.dat"));
            Object obj = null;
            short count = datainputstream.readShort();
            items = new ItemData[count];
            for(int i = 0; i < count; i++)
            {
                items[i] = new ItemData();
                byte[] titleBytes = new byte[datainputstream.readShort()];
                datainputstream.read(titleBytes);
                items[i].title = new String(titleBytes, "UTF-8");
                byte[] descriptionBytes = new byte[datainputstream.readShort()];
                datainputstream.read(descriptionBytes);
                items[i].description = new String(descriptionBytes, "UTF-8");
                items[i].hpRestore = datainputstream.readShort();
                items[i].mpRestore = datainputstream.readShort();
                items[i].attackBonus = datainputstream.readShort();
                items[i].defenseBonus = datainputstream.readShort();
                items[i].speedBonus = datainputstream.readShort();
                items[i].magicBonus = datainputstream.readShort();
                items[i].luckBonus = datainputstream.readShort();
                items[i].duration = datainputstream.readShort();
                items[i].price = datainputstream.readShort();
                items[i].sellPrice = datainputstream.readShort();
                items[i].targetType = datainputstream.readShort();
                items[i].effectType = datainputstream.readShort();
                items[i].iconId = datainputstream.readShort();
                items[i].sortOrder = datainputstream.readShort();
                items[i].category = datainputstream.readShort();
            }
            datainputstream.close();
        }
        catch(Exception exception)
        {
            System.out.println("item load error!!!");
        }
    }

    /**
     * Each equipment record is a title and a description, followed by 13 shorts in the order
     * assigned here.
     */
    public static void loadEquips()
    {
        try
        {
            DataInputStream datainputstream = new DataInputStream("".getClass().getResourceAsStream("/dat/equip.dat"));
            Object obj = null;
            short count = datainputstream.readShort();
            equips = new UnitStats[count];
            for(int i = 0; i < count; i++)
            {
                equips[i] = new UnitStats();
                byte[] titleBytes = new byte[datainputstream.readShort()];
                datainputstream.read(titleBytes);
                equips[i].title = new String(titleBytes, "UTF-8");
                byte[] descriptionBytes = new byte[datainputstream.readShort()];
                datainputstream.read(descriptionBytes);
                equips[i].description = new String(descriptionBytes, "UTF-8");
                equips[i].attack = datainputstream.readShort();
                equips[i].defense = datainputstream.readShort();
                equips[i].speed = datainputstream.readShort();
                equips[i].hp = datainputstream.readShort();
                equips[i].mp = datainputstream.readShort();
                equips[i].magicAttack = datainputstream.readShort();
                equips[i].level = datainputstream.readShort();
                equips[i].magicDefense = datainputstream.readShort();
                equips[i].gold = datainputstream.readShort();
                equips[i].maxHp = datainputstream.readShort();
                equips[i].price = datainputstream.readShort();
                equips[i].sellPrice = datainputstream.readShort();
                equips[i].category = datainputstream.readShort();
            }
            datainputstream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("equip load error!!!");
        }
    }

    /**
     * Each skill is a name and a description, 8 shorts, an int id, 10 more shorts, and a
     * length-prefixed UTF-8 icon string.
     */
    public static void loadSkills()
    {
        try
        {
            DataInputStream datainputstream = new DataInputStream("".getClass().getResourceAsStream("/dat/skill.dat"));
            Object obj = null;
            short count = datainputstream.readShort();
            skills = new CardData[count];
            for(int i = 0; i < count; i++)
            {
                skills[i] = new CardData();
                byte[] nameBytes = new byte[datainputstream.readShort()];
                datainputstream.read(nameBytes);
                skills[i].name = new String(nameBytes, "UTF-8");
                byte[] descriptionBytes = new byte[datainputstream.readShort()];
                datainputstream.read(descriptionBytes);
                skills[i].description = new String(descriptionBytes, "UTF-8");
                skills[i].hp = datainputstream.readShort();
                skills[i].mp = datainputstream.readShort();
                skills[i].attack = datainputstream.readShort();
                skills[i].defense = datainputstream.readShort();
                skills[i].speed = datainputstream.readShort();
                skills[i].luck = datainputstream.readShort();
                skills[i].cost = datainputstream.readShort();
                skills[i].rank = datainputstream.readShort();
                skills[i].id = datainputstream.readInt();
                skills[i].element = datainputstream.readShort();
                skills[i].range = datainputstream.readShort();
                skills[i].cooldown = datainputstream.readShort();
                skills[i].spriteId = datainputstream.readShort();
                skills[i].height = datainputstream.readShort();
                skills[i].width = datainputstream.readShort();
                skills[i].frames = datainputstream.readShort();
                skills[i].offsetY = datainputstream.readShort();
                skills[i].offsetX = datainputstream.readShort();
                skills[i].sound = datainputstream.readShort();
                byte[] iconBytes = new byte[datainputstream.readShort()];
                datainputstream.read(iconBytes);
                // The icon string holds comma-separated numbers; for example, "3,4,5" becomes the
                // bytes {3, 4, 5}.
                String[] values = Script.splitTrimmed(new String(iconBytes, "UTF-8"), ",");
                skills[i].iconData = new byte[values.length];
                for(int j = 0; j < values.length; j++)
                    skills[i].iconData[j] = (byte)Script.parseInt(values[j]);

            }
            datainputstream.close();
        }
        catch(Exception exception)
        {
            System.out.println("skill load error!!!");
        }
    }

    /**
     * Each entry is a name, stats 0 and 1, a skill list string, two ints into propValues, and then
     * stats 2 to 9.
     */
    public static void loadProps()
    {
        try
        {
            DataInputStream datainputstream = new DataInputStream("".getClass().getResourceAsStream("/dat/prop.dat"));
            Object obj = null;
            short count = datainputstream.readShort();
            MonsterData.propNames = new String[count];
            MonsterData.propSkills = new byte[count][];
            MonsterData.propStats = new short[count][10];
            MonsterData.propValues = new int[count][2];
            for(int i = 0; i < count; i++)
            {
                byte[] nameBytes = new byte[datainputstream.readShort()];
                datainputstream.read(nameBytes);
                MonsterData.propNames[i] = new String(nameBytes, "UTF-8");
                MonsterData.propStats[i][0] = datainputstream.readShort();
                MonsterData.propStats[i][1] = datainputstream.readShort();
                byte[] skillBytes = new byte[datainputstream.readShort()];
                datainputstream.read(skillBytes);
                String s = new String(skillBytes, "UTF-8").trim();
                // The literal "Null", after trimming, marks an entry with no skills and stores
                // null.
                if(!s.equals("Null"))
                {
                    String[] values = Script.splitTrimmed(s, ",");
                    MonsterData.propSkills[i] = new byte[values.length];
                    for(int j = 0; j < values.length; j++)
                        MonsterData.propSkills[i][j] = (byte)Script.parseInt(values[j]);

                } else
                {
                    MonsterData.propSkills[i] = null;
                }
                MonsterData.propValues[i][0] = datainputstream.readInt();
                MonsterData.propValues[i][1] = datainputstream.readInt();
                MonsterData.propStats[i][2] = datainputstream.readShort();
                MonsterData.propStats[i][3] = datainputstream.readShort();
                MonsterData.propStats[i][4] = datainputstream.readShort();
                MonsterData.propStats[i][5] = datainputstream.readShort();
                MonsterData.propStats[i][6] = datainputstream.readShort();
                MonsterData.propStats[i][7] = datainputstream.readShort();
                MonsterData.propStats[i][8] = datainputstream.readShort();
                MonsterData.propStats[i][9] = datainputstream.readShort();
            }
            datainputstream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
            System.out.println("\u4EBA\u7269\u5C5E\u6027 load error!!!");
        }
    }

    /**
     * Same layout as readShortMatrix, except each row's column count is a single byte. Returns
     * null when the resource is missing, which loadBombData treats as a map without bombs.
     */
    public static short[][] readShortMatrixFile(String s)
    {
        InputStream inputstream = "".getClass().getResourceAsStream(s);
        if(inputstream == null)
            return null;
        DataInputStream datainputstream = new DataInputStream(inputstream);
        short[][] matrix = null;
        try
        {
            short rows = datainputstream.readShort();
            matrix = new short[rows][];
            for(int i = 0; i < rows; i++)
            {
                byte columns = datainputstream.readByte();
                matrix[i] = new short[columns];
                for(int j = 0; j < columns; j++)
                    matrix[i][j] = datainputstream.readShort();

            }
            datainputstream.close();
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
        return matrix;
    }

    /**
     * Any callback still waiting is resumed first, so registering a new one never drops the old
     * one.
     */
    public static void setCallback(Script owner, String s)
    {
        runCallback();
        callbackScript = owner;
        callbackLabel = s;
    }

    /**
     * Resumes the waiting script at its label, then clears both fields. Anything stored in them
     * during resume is overwritten with null afterwards.
     */
    public static void runCallback()
    {
        if(callbackScript == null)
        {
            return;
        } else
        {
            callbackScript.resume(callbackLabel);
            callbackScript = null;
            callbackLabel = null;
            return;
        }
    }

    // entry: x, y, effect kind, facing, tick
    public static void addEffectTimeline(int i, int j, int k, int l)
    {
        pauseBattleFor(k);
        effectTimelines.addElement(new int[] {
            i, j, k, l, 0
        });
    }

    /**
     * Advances every timeline by one tick. Each kind fires its effects, flashes and shakes on
     * fixed ticks, and ends after its duration, which also releases the battle pause if this kind
     * holds it. Walking backwards lets finished entries be removed while looping.
     */
    public static void updateEffectTimelines()
    {
        int size = effectTimelines.size();
        int index = 0;
        for(int j = size - 1; j >= 0; j--)
        {
            int[] entry = (int[])effectTimelines.elementAt(j);
            int duration;
            switch(entry[2])
            {
            case 0:
                duration = 15;
                addEffectIf(5, entry[4], entry[0], entry[1], entry[2], entry[3], entry[1]);
                break;

            case 1:
                duration = 20;
                setFlashIfMatch(5, entry[4], 6);
                // Example: for facing 0, effects appear at x + 48 on tick 5, x + 28 on tick 6 and
                // x + 8 on tick 7. For any other facing the offsets are negated.
                addEffectIf(5, entry[4], entry[0] + 48 * (entry[3] == 0 ? 1 : -1), entry[1], entry[2], entry[3], entry[1]);
                addEffectIf(6, entry[4], entry[0] + 28 * (entry[3] == 0 ? 1 : -1), entry[1], entry[2], entry[3], entry[1]);
                addEffectIf(7, entry[4], entry[0] + 8 * (entry[3] == 0 ? 1 : -1), entry[1], entry[2], entry[3], entry[1]);
                setShakeIf(5, entry[4], 8);
                break;

            case 2:
                duration = 30;
                setAllyFlashIf(0, entry[4], 12);
                // On tick 1, effect 19 is placed at all five rectsC points.
                for(int i = 0; i < rectsC.length; i++)
                    addEffectIf(1, entry[4], entry[3] == 0 ? (int)rectsC[i][0] : MapScene.screenWidth - rectsC[i][0], rectsC[i][1], 19, entry[3], entry[1]);

                addEffectIf(10, entry[4], entry[0], entry[1], entry[2], entry[3], entry[1]);
                setFlashIfMatch(6, entry[4], 4);
                break;

            case 3:
                duration = 25;
                setFlashIfMatch(6, entry[4], 10);
                // All eleven rectsB effects are raised 20 pixels and share rectsB[0][1] as their
                // last argument. They are released on ticks 1 to 7.
                addEffectIf(1, entry[4], entry[3] == 0 ? (int)rectsB[0][0] : MapScene.screenWidth - rectsB[0][0], rectsB[0][1] - 20, 3, entry[3], rectsB[0][1]);
                addEffectIf(3, entry[4], entry[3] == 0 ? (int)rectsB[1][0] : MapScene.screenWidth - rectsB[1][0], rectsB[1][1] - 20, 3, entry[3], rectsB[0][1]);
                addEffectIf(3, entry[4], entry[3] == 0 ? (int)rectsB[2][0] : MapScene.screenWidth - rectsB[2][0], rectsB[2][1] - 20, 3, entry[3], rectsB[0][1]);
                addEffectIf(4, entry[4], entry[3] == 0 ? (int)rectsB[3][0] : MapScene.screenWidth - rectsB[3][0], rectsB[3][1] - 20, 3, entry[3], rectsB[0][1]);
                addEffectIf(5, entry[4], entry[3] == 0 ? (int)rectsB[4][0] : MapScene.screenWidth - rectsB[4][0], rectsB[4][1] - 20, 3, entry[3], rectsB[0][1]);
                addEffectIf(5, entry[4], entry[3] == 0 ? (int)rectsB[5][0] : MapScene.screenWidth - rectsB[5][0], rectsB[5][1] - 20, 3, entry[3], rectsB[0][1]);
                addEffectIf(6, entry[4], entry[3] == 0 ? (int)rectsB[6][0] : MapScene.screenWidth - rectsB[6][0], rectsB[6][1] - 20, 3, entry[3], rectsB[0][1]);
                addEffectIf(6, entry[4], entry[3] == 0 ? (int)rectsB[7][0] : MapScene.screenWidth - rectsB[7][0], rectsB[7][1] - 20, 3, entry[3], rectsB[0][1]);
                addEffectIf(7, entry[4], entry[3] == 0 ? (int)rectsB[8][0] : MapScene.screenWidth - rectsB[8][0], rectsB[8][1] - 20, 3, entry[3], rectsB[0][1]);
                addEffectIf(7, entry[4], entry[3] == 0 ? (int)rectsB[9][0] : MapScene.screenWidth - rectsB[9][0], rectsB[9][1] - 20, 3, entry[3], rectsB[0][1]);
                addEffectIf(7, entry[4], entry[3] == 0 ? (int)rectsB[10][0] : MapScene.screenWidth - rectsB[10][0], rectsB[10][1] - 20, 3, entry[3], rectsB[0][1]);
                break;

            case 4:
                duration = 25;
                addEffectIf(1, entry[4], entry[0], entry[1] - 20, 3, entry[3], entry[1]);
                addEffectIf(12, entry[4], entry[0], entry[1], 4, entry[3], entry[1]);
                setFlashIfMatch(7, entry[4], 4);
                setShakeIf(15, entry[4], 6);
                break;

            case 5:
                duration = 20;
                setAllyFlashIf(0, entry[4], duration);
                setShakeIf(3, entry[4], 12);
                // These eleven effects use rectsA with a fixed depth argument of 1000 and appear
                // over ticks 3 to 12.
                addEffectIf(3, entry[4], entry[3] == 0 ? (int)rectsA[0][0] : MapScene.screenWidth - rectsA[0][0], rectsA[0][1] - 20, 5, entry[3], 1000);
                addEffectIf(5, entry[4], entry[3] == 0 ? (int)rectsA[1][0] : MapScene.screenWidth - rectsA[1][0], rectsA[1][1] - 20, 5, entry[3], 1000);
                addEffectIf(6, entry[4], entry[3] == 0 ? (int)rectsA[2][0] : MapScene.screenWidth - rectsA[2][0], rectsA[2][1] - 20, 5, entry[3], 1000);
                addEffectIf(7, entry[4], entry[3] == 0 ? (int)rectsA[3][0] : MapScene.screenWidth - rectsA[3][0], rectsA[3][1] - 20, 5, entry[3], 1000);
                addEffectIf(7, entry[4], entry[3] == 0 ? (int)rectsA[4][0] : MapScene.screenWidth - rectsA[4][0], rectsA[4][1] - 20, 5, entry[3], 1000);
                addEffectIf(7, entry[4], entry[3] == 0 ? (int)rectsA[5][0] : MapScene.screenWidth - rectsA[5][0], rectsA[5][1] - 20, 5, entry[3], 1000);
                addEffectIf(8, entry[4], entry[3] == 0 ? (int)rectsA[6][0] : MapScene.screenWidth - rectsA[6][0], rectsA[6][1] - 20, 5, entry[3], 1000);
                addEffectIf(9, entry[4], entry[3] == 0 ? (int)rectsA[7][0] : MapScene.screenWidth - rectsA[7][0], rectsA[7][1] - 20, 5, entry[3], 1000);
                addEffectIf(10, entry[4], entry[3] == 0 ? (int)rectsA[8][0] : MapScene.screenWidth - rectsA[8][0], rectsA[8][1] - 20, 5, entry[3], 1000);
                addEffectIf(11, entry[4], entry[3] == 0 ? (int)rectsA[9][0] : MapScene.screenWidth - rectsA[9][0], rectsA[9][1] - 20, 5, entry[3], 1000);
                addEffectIf(12, entry[4], entry[3] == 0 ? (int)rectsA[10][0] : MapScene.screenWidth - rectsA[10][0], rectsA[10][1] - 20, 5, entry[3], 1000);
                break;

            case 6:
                duration = 25;
                for(int i = 0; i < rectsC.length; i++)
                {
                    addEffectIf(3, entry[4], entry[3] == 0 ? (int)rectsC[i][0] : MapScene.screenWidth - rectsC[i][0], rectsC[i][1], 6, entry[3], entry[1]);
                    addEffectIf(12, entry[4], entry[3] == 0 ? (int)rectsC[i][0] : MapScene.screenWidth - rectsC[i][0], rectsC[i][1], 52, entry[3], entry[1]);
                }

                setShakeIf(12, entry[4], 10);
                break;

            case 7:
                duration = 30;
                setAllyFlashIf(0, entry[4], duration);
                setShakeIf(22, entry[4], 6);
                addEffectIf(3, entry[4], entry[0], entry[1], 7, entry[3], entry[1]);
                addEffectIf(8, entry[4], entry[0], entry[1], 7, entry[3], entry[1]);
                addEffectIf(13, entry[4], entry[0], entry[1], 7, entry[3], entry[1]);
                addEffectIf(20, entry[4], entry[0], entry[1], 51, entry[3], entry[1]);
                break;

            case 8:
                duration = 15;
                setAllyFlashIf(0, entry[4], duration);
                setFlashIfMatch(7, entry[4], 4);
                addEffectIf(3, entry[4], entry[3] == 0 ? 0 : MapScene.screenWidth, entry[1], entry[2], entry[3], entry[1]);
                addEffectIf(7, entry[4], entry[3] == 0 ? 0 : MapScene.screenWidth, entry[1], entry[2], entry[3], entry[1]);
                break;

            case 9:
            case 12:
                duration = 25;
                setAllyFlashIf(0, entry[4], duration);
                addEffectIf(3, entry[4], entry[0], entry[1], 9, entry[3], entry[1]);
                addEffectIf(12, entry[4], entry[0], entry[1], 9, entry[3], entry[1]);
                break;

            case 10:
                duration = 30;
                addEffectIf(0, entry[4], entry[0], entry[1], entry[2], entry[3], entry[1]);
                break;

            case 11:
                duration = 30;
                setAllyFlashIf(0, entry[4], duration);
                addEffectIf(3, entry[4], entry[0], entry[1], 9, entry[3], entry[1]);
                addEffectIf(12, entry[4], entry[0], entry[1], entry[2], entry[3], entry[1]);
                break;

            case 13:
                duration = 30;
                setAllyFlashIf(0, entry[4], duration);
                addEffectIf(3, entry[4], entry[0], entry[1], 13, entry[3], entry[1]);
                addEffectIf(15, entry[4], entry[0], entry[1], 53, entry[3], entry[1]);
                break;

            case 14:
                duration = 30;
                setAllyFlashIf(0, entry[4], duration);
                addEffectIf(3, entry[4], entry[0], entry[1], 13, entry[3], entry[1]);
                addEffectIf(15, entry[4], entry[0], entry[1], 54, entry[3], entry[1]);
                break;

            case 15:
                duration = 25;
                setAllyFlashIf(0, entry[4], duration);
                addEffectIf(3, entry[4], entry[0], entry[1], 13, entry[3], entry[1]);
                addEffectIf(12, entry[4], entry[0], entry[1], 9, entry[3], entry[1]);
                break;

            case 16:
                duration = 25;
                setShakeIf(18, entry[4], 6);
                setFlashIfMatch(18, entry[4], 2);
                for(int i = 0; i < rectsC.length; i++)
                {
                    addEffectIf(3, entry[4], entry[3] == 0 ? (int)rectsC[i][0] : MapScene.screenWidth - rectsC[i][0], rectsC[i][1], 13, entry[3], entry[1]);
                    addEffectIf(15, entry[4], entry[3] == 0 ? (int)rectsC[i][0] : MapScene.screenWidth - rectsC[i][0], rectsC[i][1], 16, entry[3], entry[1]);
                }

                break;

            case 17:
                duration = 25;
                setAllyFlashIf(0, entry[4], duration);
                for(int i = 0; i < rectsC.length; i++)
                    addEffectIf(3, entry[4], entry[3] == 0 ? (int)rectsC[i][0] : MapScene.screenWidth - rectsC[i][0], rectsC[i][1], 17, entry[3], entry[1]);

                break;

            case 18:
                duration = 15;
                addEffectIf(3, entry[4], entry[0], entry[1], 18, entry[3], entry[1]);
                break;

            case 19:
                duration = 25;
                setFlashIfMatch(2, entry[4], 20);
                addEffectIf(1, entry[4], entry[3] == 0 ? (int)rectsB[0][0] : MapScene.screenWidth - rectsB[0][0], rectsB[0][1], 19, entry[3], rectsB[0][1]);
                addEffectIf(5, entry[4], entry[3] == 0 ? (int)rectsB[1][0] : MapScene.screenWidth - rectsB[1][0], rectsB[1][1], 19, entry[3], rectsB[0][1]);
                addEffectIf(5, entry[4], entry[3] == 0 ? (int)rectsB[2][0] : MapScene.screenWidth - rectsB[2][0], rectsB[2][1], 19, entry[3], rectsB[0][1]);
                addEffectIf(7, entry[4], entry[3] == 0 ? (int)rectsB[3][0] : MapScene.screenWidth - rectsB[3][0], rectsB[3][1], 19, entry[3], rectsB[0][1]);
                addEffectIf(10, entry[4], entry[3] == 0 ? (int)rectsB[4][0] : MapScene.screenWidth - rectsB[4][0], rectsB[4][1], 19, entry[3], rectsB[0][1]);
                addEffectIf(10, entry[4], entry[3] == 0 ? (int)rectsB[5][0] : MapScene.screenWidth - rectsB[5][0], rectsB[5][1], 19, entry[3], rectsB[0][1]);
                addEffectIf(12, entry[4], entry[3] == 0 ? (int)rectsB[6][0] : MapScene.screenWidth - rectsB[6][0], rectsB[6][1], 19, entry[3], rectsB[0][1]);
                addEffectIf(12, entry[4], entry[3] == 0 ? (int)rectsB[7][0] : MapScene.screenWidth - rectsB[7][0], rectsB[7][1], 19, entry[3], rectsB[0][1]);
                addEffectIf(15, entry[4], entry[3] == 0 ? (int)rectsB[8][0] : MapScene.screenWidth - rectsB[8][0], rectsB[8][1], 19, entry[3], rectsB[0][1]);
                addEffectIf(15, entry[4], entry[3] == 0 ? (int)rectsB[9][0] : MapScene.screenWidth - rectsB[9][0], rectsB[9][1], 19, entry[3], rectsB[0][1]);
                addEffectIf(15, entry[4], entry[3] == 0 ? (int)rectsB[10][0] : MapScene.screenWidth - rectsB[10][0], rectsB[10][1], 19, entry[3], rectsB[0][1]);
                break;

            case 20:
                duration = 21;
                // Five effects at the screen edge given by facing, spaced 32 pixels apart from y
                // 100, fire on ticks 3 to 10.
                addEffectIf(3, entry[4], entry[3] == 0 ? 0 : MapScene.screenWidth, 100, 55, entry[3], 0);
                addEffectIf(5, entry[4], entry[3] == 0 ? 0 : MapScene.screenWidth, 132, 55, entry[3], 0);
                addEffectIf(7, entry[4], entry[3] == 0 ? 0 : MapScene.screenWidth, 164, 55, entry[3], 0);
                addEffectIf(4, entry[4], entry[3] == 0 ? 0 : MapScene.screenWidth, 196, 55, entry[3], 0);
                addEffectIf(6, entry[4], entry[3] == 0 ? 0 : MapScene.screenWidth, 228, 55, entry[3], 0);
                addEffectIf(10, entry[4], entry[0], entry[1], 20, entry[3], entry[1]);
                addEffectIf(13, entry[4], entry[0], entry[1], 20, entry[3], entry[1]);
                addEffectIf(16, entry[4], entry[0], entry[1], 20, entry[3], entry[1]);
                break;

            case 25:
                duration = 10;
                addEffectIf(0, entry[4], entry[0], entry[1], 17, entry[3], entry[1]);
                break;

            case 26:
                duration = 10;
                addEffectIf(1, entry[4], entry[0], entry[1], 26, entry[3], entry[1]);
                break;

            case 27:
                duration = 10;
                addEffectIf(5, entry[4], entry[0], entry[1], 56, entry[3], entry[1]);
                break;

            case 28:
                duration = 10;
                addEffectIf(0, entry[4], entry[0], entry[1], 13, entry[3], entry[1]);
                addEffectIf(2, entry[4], entry[0], entry[1], 13, entry[3], entry[1]);
                addEffectIf(4, entry[4], entry[0], entry[1], 13, entry[3], entry[1]);
                break;

            case 29:
                duration = 20;
                addEffectIf(1, entry[4], entry[3] == 0 ? (int)rectsB[0][0] : MapScene.screenWidth - rectsB[0][0], rectsB[0][1] - 20, 3, entry[3], rectsB[0][1]);
                addEffectIf(3, entry[4], entry[3] == 0 ? (int)rectsB[1][0] : MapScene.screenWidth - rectsB[1][0], rectsB[1][1] - 20, 3, entry[3], rectsB[0][1]);
                addEffectIf(3, entry[4], entry[3] == 0 ? (int)rectsB[2][0] : MapScene.screenWidth - rectsB[2][0], rectsB[2][1] - 20, 3, entry[3], rectsB[0][1]);
                addEffectIf(4, entry[4], entry[3] == 0 ? (int)rectsB[3][0] : MapScene.screenWidth - rectsB[3][0], rectsB[3][1] - 20, 3, entry[3], rectsB[0][1]);
                addEffectIf(5, entry[4], entry[3] == 0 ? (int)rectsB[4][0] : MapScene.screenWidth - rectsB[4][0], rectsB[4][1] - 20, 3, entry[3], rectsB[0][1]);
                addEffectIf(5, entry[4], entry[3] == 0 ? (int)rectsB[5][0] : MapScene.screenWidth - rectsB[5][0], rectsB[5][1] - 20, 3, entry[3], rectsB[0][1]);
                addEffectIf(6, entry[4], entry[3] == 0 ? (int)rectsB[6][0] : MapScene.screenWidth - rectsB[6][0], rectsB[6][1] - 20, 3, entry[3], rectsB[0][1]);
                addEffectIf(6, entry[4], entry[3] == 0 ? (int)rectsB[7][0] : MapScene.screenWidth - rectsB[7][0], rectsB[7][1] - 20, 3, entry[3], rectsB[0][1]);
                addEffectIf(6, entry[4], entry[3] == 0 ? (int)rectsA[1][0] : MapScene.screenWidth - rectsA[1][0], rectsA[1][1] - 20, 4, entry[3], rectsA[0][1]);
                addEffectIf(8, entry[4], entry[3] == 0 ? (int)rectsA[2][0] : MapScene.screenWidth - rectsA[2][0], rectsA[2][1] - 20, 4, entry[3], rectsA[0][1]);
                addEffectIf(10, entry[4], entry[3] == 0 ? (int)rectsA[3][0] : MapScene.screenWidth - rectsA[3][0], rectsA[3][1] - 20, 4, entry[3], rectsA[0][1]);
                addEffectIf(12, entry[4], entry[3] == 0 ? (int)rectsA[4][0] : MapScene.screenWidth - rectsA[4][0], rectsA[4][1] - 20, 4, entry[3], rectsA[0][1]);
                setFlashIfMatch(7, entry[4], 4);
                setShakeIf(15, entry[4], 6);
                break;

            // Kinds without their own case, such as 21 to 24, show effect id equal to the kind at
            // tick 0 and last 30 ticks.
            default:
                duration = 30;
                addEffectIf(0, entry[4], entry[0], entry[1], entry[2], entry[3], entry[1]);
                break;
            }
            // When kind 20 ends, every running sprite effect is cleared, including ones started by
            // other timelines.
            if(++entry[4] >= duration)
            {
                resumeBattleFor(entry[2]);
                effectTimelines.removeElementAt(j);
                if(entry[2] == 20)
                    spriteEffects.removeAllElements();
            }
        }

    }

    // Spawns a sprite effect only on the given tick of its parent effect
    static void addEffectIf(int i, int j, int k, int l, int i1, int j1, int k1)
    {
        // Passes (k, l) as the position, i1 as the effect id, j1 as the facing and k1 as the depth
        // argument. The effect id must appear in MonsterData.effectIds for drawSpriteEffects to
        // find it.
        if(j == i)
            addSpriteEffect(k, l, i1, j1, k1);
    }

    /**
     * The three Battle timer helpers follow the same pattern: on tick i, set the named Battle
     * timer to k.
     */
    static void setFlashIfMatch(int i, int j, int k)
    {
        if(j == i)
            Battle.flashTimer = k;
    }

    static void setShakeIf(int i, int j, int k)
    {
        if(j == i)
            Battle.shakeTimer = k;
    }

    static void setAllyFlashIf(int i, int j, int k)
    {
        if(j == i)
            Battle.blackoutTimer = k;
    }

    /**
     * The newest timeline always takes over the pause, replacing the kind recorded by an earlier
     * one.
     */
    static void pauseBattleFor(int i)
    {
        Battle.effectPlaying = true;
        pausingTimelineType = i;
    }

    /**
     * Example: if kind 3 starts and then kind 7, only the end of kind 7 clears effectPlaying. The
     * earlier end of kind 3 leaves it set.
     */
    static void resumeBattleFor(int i)
    {
        if(i == pausingTimelineType)
        {
            Battle.effectPlaying = false;
            pausingTimelineType = -1;
        }
    }

    // entry: x, y, frame index, effect id, facing, frame delay, depth
    public static void addSpriteEffect(int i, int j, int k, int l, int i1)
    {
        spriteEffects.addElement(new int[] {
            i, j, 0, k, l, 0, i1
        });
    }

    /**
     * Draws each running sprite effect from animation slot 0 of its effect table and advances its
     * frame as the per-frame delay runs out. The effect is removed after its last frame.
     */
    public static void drawSpriteEffects(int i, int j, int k)
    {
        for(int l = spriteEffects.size() - 1; l >= 0; l--)
        {
            int[] entry = (int[])spriteEffects.elementAt(l);
            int imageIndex = -1;
            Object frameData = null;
            Object clipData = null;
            Object animData = null;
            Object rectData = null;
            int depth = entry[6] + k;
            drawsFrameParts = false;
            int drawX = 0;
            int drawY = 0;
            int frameWidth = 0;
            int frameHeight = 0;
            int anchor = 0;
            int tileId = -1;
            // Effect ids are mapped to table positions through MonsterData.effectIds.
            byte effect = indexOfValue(entry[3], MonsterData.effectIds);
            byte frame = (byte)MonsterData.animValue(MonsterData.effectAnims[effect][0][entry[2]], 0);
            int transform = MonsterData.animValue(MonsterData.effectAnims[effect][0][entry[2]], 1);
            // Facing 1 flips bit 0 of the frame's transform, the same mirroring drawSpriteFrames
            // uses. It also picks the left offset instead of the right one.
            byte flip = (byte)(entry[4] == 1 ? transform ^ 1 : transform);
            // The delay reloads from the frame's third field when it reaches 0 and counts down
            // once per draw. Example: a delay of 3 shows the frame for three draws, and a delay of
            // 1 advances every draw.
            if(entry[5] <= 0)
                entry[5] = MonsterData.animValue(MonsterData.effectAnims[effect][0][entry[2]], 2);
            entry[5]--;
            short offsetRight = (short)-MonsterData.animValue(MonsterData.effectAnims[effect][0][entry[2]], 3);
            short offsetLeft = (short)-MonsterData.animValue(MonsterData.effectAnims[effect][0][entry[2]], 4);
            short offsetY = (short)-MonsterData.animValue(MonsterData.effectAnims[effect][0][entry[2]], 5);
            short image = MonsterData.effectImages[effect];
            drawsFrameParts = MonsterData.effectFrames[effect] != null;
            // An effect with frame-set data draws all parts of the frame. Otherwise the frame
            // number selects a single clip rectangle.
            if(drawsFrameParts)
                Render.drawFrame(image, MonsterData.effectFrames[effect], MonsterData.effectClips[effect], i + entry[0] + (entry[4] == 0 ? offsetRight : offsetLeft), j + entry[1] + offsetY, frame, flip != 0, depth);
            else
                Render.drawClipBytes(image, i + entry[0] + (entry[4] == 0 ? offsetRight : offsetLeft), j + entry[1] + offsetY, MonsterData.effectClips[effect][frame], 36, flip, depth);
            // The frame advances only on the draw where the delay hits 0. Passing the last frame
            // removes the entry.
            if(entry[5] == 0 && ++entry[2] >= MonsterData.effectAnims[effect][0].length)
                spriteEffects.removeElementAt(l);
        }

    }

}
