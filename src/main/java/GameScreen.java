/*
 * Runs the map side of the game: the shared state lives in static fields, many of them public, so
 * the NPC array, bags, task list, particles, bombs and effect queues are read and written by the
 * static methods here and by any caller. runStateMachine loads a scene one step per call. It frees
 * the old tables, reads the data files, loads a saved slot, builds the NPCs, the map and the
 * bombs, and starts the music. updateFrame runs scripts, NPCs, bombs and alert watchers and then
 * moves the camera; paint draws the map, NPCs, bombs, particles and overlays, and advances fades
 * and letterbox bars, which report completion through the one-shot callback stored by setCallback.
 * Battles begin through startCombat, rollEnemies or the queueEnemy and startQueuedBattle pair, and
 * battle effect timelines queue skill effects that drawSkillEffects plays back frame by frame.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen {
	static int goldMultiplier = 1;
	static int expMultiplier = 1;
	/**
	 * Fixed at five slots; initHeroes fills each one with a new Hero built from its index.
	 */
	public static Hero[] heroes = new Hero[5];
	/**
	 * items and equips are reloaded at load step 10, skills by prepareBattle and taskItems by
	 * loadTaskItems; load step 5 nulls items, equips and skills.
	 */
	public static Skill[] skills;
	public static Item[] items;
	public static Equip[] equips;
	public static Particle[] taskItems;
	/**
	 * Holds one entry after resetGame; prepareBattle passes it with battleEnemies to
	 * gameLogic.initHeroes.
	 */
	public static byte[] partyIds;
	/**
	 * Enemy ids for the next battle, filled by rollEnemies or startQueuedBattle and read by
	 * prepareBattle; load step 5 drops it.
	 */
	public static byte[] battleEnemies;
	public static byte[] teamIds;
	/**
	 * The running GameCanvas, used here for slot loading, line height and gameLogic.
	 */
	GameCanvas controller;
	public static TileMap map;
	static Level[] npcs; 					// 儲存所有角色的陣列
	public static int gold = 0; 						// 遊戲金額
	/**
	 * Each bag is a Vector that addItemToBag, countItem and removeItem treat as short[] {id,
	 * count} entries, searched from the end.
	 */
	public static Vector itemBag = new Vector();
	public static Vector skillBag = new Vector();
	public static Vector equipBag = new Vector();
	public static byte currentNpc; // 現在操作的角色索引
	static int sceneId; // 目前場景的號碼
	/**
	 * A single generator behind randomInt, shared by enemy rolls, particles and bombs.
	 */
	static Random rng = new Random();
	public static boolean gameOverPending = false;
	/**
	 * Set when a saved slot is chosen on the load screen.
	 */
	public static boolean loadRequested = false;
	static int removedCount = 0; // 刪除了幾個工作
	static String[] taskNames; // 工作的名稱
	static String[] taskDescs; // 工作的說明
	/**
	 * Ids are stored as decimal strings and parsed back by removeTask and activeTaskIds; the same
	 * id can be listed twice, because enlistTask does not check.
	 */
	static Vector activeTasks = new Vector(); // 暫存工作號碼
	static int targetX = -1; // 讀取地圖時, 角色要在哪一個 x
	static int targetY = -1; // 讀取地圖時, 角色要在哪一個 y
	static int targetDirection = -1; // 讀取地圖時, 角色要面向哪一個方向
	/**
	 * Applied together with the three target values; all four stay set after applyTarget, so every
	 * later load step 20 places the player again until resetGame clears them.
	 */
	static boolean targetVisible = false;
	boolean bombsSuppressed;
	static boolean flying = false;
	static boolean flightAllowed = false;
	byte cursorCol = 1;
	byte cursorRow = 1;
	/**
	 * Length of battleEnemies, kept as a byte; rollEnemies and startQueuedBattle set both
	 * together.
	 */
	static byte enemyCount;
	/**
	 * {enemy id, length} pairs collected by queueEnemy until startQueuedBattle.
	 */
	private static Vector queuedEnemies = new Vector();
	/**
	 * hasAlertTrail gates checkAlerts and drawAlertIcons; alertIds indexes into npcs, so it has to
	 * match the current scene's array.
	 */
	static boolean hasAlertTrail;
	static byte[] alertIds;
	/**
	 * The sign picks the direction: positive opens the letterbox bars and negative closes them;
	 * scrollLetterbox sets it back to 0 at either limit.
	 */
	static int scrollSpeed;
	int scrollOffset;
	static final int MAX_BAR = 30;
	/**
	 * When false, paint covers the whole screen with a rectangle at depth 5000.
	 */
	static boolean showScene = true;
	/**
	 * Width in px of each fade column; the fades use SCREEN_WIDTH / cellSize + 1 columns, so a
	 * last partial column is still covered.
	 */
	static byte cellSize = 15;
	static int animStep;			// 動畫影格
	static int animState; 			 // -1:變黑 1:恢復原貌 2:全黑 0:無動作
	static boolean sceneLoadPending;
	public static int cameraX; 					// 傳給 map.followCamera 的 x
	public static int cameraY; 					// 傳給 map.followCamera 的 y
	static boolean cameraLocked = false; // 如果是true, 就不能改變 cameraX 或 cameraY
	byte mapNameStep; // 地圖名稱滑入的步數
	boolean showMapName; // 是否顯示地圖名稱
	int stateIndex = 0; // 載入流程的步驟
	public static final byte MODE_IDLE = 0;
	public static final byte MODE_WALK = 1;
	public static final byte MODE_ATTACK = 2;
	public static final byte MODE_HURT = 3;
	public static final byte MODE_DEAD = 4;
	public static final byte MODE_WIN = 5;
	public static final byte ACT_NONE = 0;
	public static final byte ACT_MOVE = 1;
	public static final byte ACT_TALK = 2;
	public static final byte ACT_TRADE = 3;
	public static final byte ACT_FIGHT = 4;
	public static final byte ACT_FLEE = 5;
	public static final byte ACT_HEAL = 6;
	public static final byte ACT_USE = 7;
	public static final byte ACT_EQUIP = 8;
	public static final byte ACT_SKILL = 9;
	public static final byte ACT_ITEM = 10;
	public static final byte ACT_GUARD = 11;
	public static final byte ACT_SEARCH = 12;
	public static final byte ACT_OPEN = 13;
	public static final byte ACT_CLOSE = 14;
	public static final byte ACT_SAVE = 15;
	public static final byte ACT_LOAD = 16;
	public static final byte ACT_BUY = 17;
	public static final byte ACT_SELL = 18;
	public static final byte ACT_REST = 19;
	public static final byte ACT_WAIT = 20;
	public static final byte ACT_PUSH = 21;
	public static final byte ACT_PULL = 22;
	public static final byte ACT_CALL = 23;
	public static final byte ACT_HIDE = 24;
	public static final byte ACT_SHOW = 25;
	public static final byte ACT_ENTER = 26;
	public static final byte ACT_EXIT = 27;
	public static final byte ACT_CHECK = 28;
	public static final byte ACT_LOOK = 29;
	public static final byte EVT_50 = 50;
	public static final byte EVT_51 = 51;
	public static final byte EVT_52 = 52;
	public static final byte EVT_53 = 53;
	public static final byte EVT_54 = 54;
	public static final byte EVT_55 = 55;
	public static final byte EVT_56 = 56;
	public static final byte EVT_57 = 57;
	/**
	 * drawSkillEffects resets and sets this for each entry, so after the loop it holds the choice
	 * made for the last effect drawn.
	 */
	public static boolean drawsFrameParts = false;
	public static boolean inShop = false;
	public static boolean inDialog = false;
	/**
	 * Records {x, y, 0, delay, frame} added by addFloatEffect; load step 5 clears the list.
	 */
	public static Vector floatEffects = new Vector();
	/**
	 * Records {image id, value, x, y, frame} added by addFloatingNumber and used up by
	 * drawNumbers.
	 */
	static Vector numberEffects = new Vector();
	/**
	 * Vertical px offsets a digit steps through, one per frame, after it appears; the list ends
	 * back at 0.
	 */
	static byte[] bounceOffsets = { 0, -3, -6, -3, 0 };
	Image bgImage;
	public static short[][] particlePos; // 儲存所有的顆粒的 x, y
	public static byte[][] particleVelocity; // 儲存所有的顆粒每次的移動量
	public static byte[] particleType; // 儲存所有的顆粒的 種類
	public static byte[] particleLife; // 儲存所有的顆粒的 剩餘移動次數
	static int particleKind; // 顆粒的種類 0, 1, 2
	static int particleDxLevel; // 顆粒 x 偏移數多寡
	static int particleDyLevel; // 顆粒 y 偏移數多寡
	static int particleCount; // 顆粒數
	static int particleTimer; // 顆粒的繪製時間 (<0時 持續繪製)
	/**
	 * One clip per particle type for kind 0, indexed by particleType; kind 0 only rolls types 0
	 * and 1.
	 */
	static byte[][] particleClips = { { 72, 0, 47, 48 }, { 0, 0, 43, 48 }, { 44, 0, 28, 48 } };
	static byte[][] tileFrames = { { 0, 0, 22, 22 }, { 22, 0, 18, 20 }, { 0, 22, 14, 18 },
			{ 14, 27, 13, 13 }, { 27, 27, 13, 13 }, { 33, 20, 7, 7 } };
	/**
	 * drawWrappedText puts this many characters on the first line and all the rest on the second.
	 */
	byte dialogMaxChars = 10;
	static short[][] bombState; // 飛彈的 x, y, 方向, 狀態, 移動步數, 動畫影格, 計時
	public static final int MAX_NAME = 10; 
	public static final int MAX_HP = 31; 
	public static final int MAX_GROUP = 3; 
	public static final byte SPRITE_ID = 10;
	public static final byte DIR_UP = 0;
	public static final byte DIR_DOWN = 1;
	public static final byte DIR_LEFT = 2;
	public static final byte DIR_RIGHT = 3;
	public static final byte DIR_STAY = 4;
	public static final byte DIR_FLY = 5;
	public static final byte DIR_SWIM = 6;
	public static final byte FACE_0 = 0;
	public static final byte FACE_1 = 1;
	public static final byte FACE_2 = 2;
	public static final byte FACE_3 = 3;
	public static final byte FACE_4 = 4;
	public static final byte FACE_5 = 5;
	public static final byte LEVEL_0 = 0;
	public static final byte LEVEL_1 = 1;
	public static final byte LEVEL_2 = 2;
	public static final byte LEVEL_3 = 3;
	/**
	 * Rows read from the scene's bomb file; initBomb reads columns 1, 2 and 4 of the row with the
	 * same index.
	 */
	short[][] bombLayout;
	byte[] bombCycle = new byte[] { 0, 0, 1, 1, 2, 2 }; 				// 飛彈的動畫影格順序
	/**
	 * Set at load step 1; updateBombs and drawBombs do nothing while it is false.
	 */
	static boolean bombActive;
	/**
	 * At most one callback is pending: setCallback fires any earlier one first, and fades and the
	 * letterbox call runCallback when they finish.
	 */
	static RandomUtil callbackScript;
	static String callbackLabel; 					// 儲存 Text 而已
	/**
	 * bossPosA and bossPosB have eleven {x, y} entries and bossPosC five; updateEffectTimelines
	 * indexes them directly, so its fixed indices 0 to 10 depend on these lengths.
	 */
	static short[][] bossPosA = new short[][] { { 78, 184 }, { 20, 195 },
			{ 35, 150 }, { 64, 188 }, { 84, 136 }, { 64, 120 }, { 26, 126 },
			{ 80, 98 }, { 75, 104 }, { 40, 167 }, { 35, 110 } };
	static short[][] bossPosB = new short[][] { { 86, 155 }, { 69, 155 },
			{ 65, 190 }, { 23, 140 }, { 82, 88 }, { 10, 199 }, { 47, 157 },
			{ 16, 85 }, { 63, 177 }, { 51, 109 }, { 25, 153 } };
	static short[][] bossPosC = new short[][] { { 20, 80 }, { 55, 115 },
			{ 25, 140 }, { 90, 80 }, { 95, 140 } };
	public static final byte TILE_0 = 0;
	public static final byte TILE_1 = 1;
	public static final byte TILE_2 = 2;
	public static final byte TILE_3 = 3;
	public static final byte TILE_4 = 4;
	public static final byte TILE_5 = 5;
	public static final byte TILE_6 = 6;
	public static final byte TILE_7 = 7;
	public static final byte TILE_8 = 8;
	public static final byte TILE_9 = 9;
	public static final byte TILE_10 = 10;
	public static final byte TILE_11 = 11;
	public static final byte TILE_12 = 12;
	public static final byte TILE_13 = 13;
	public static final byte TILE_14 = 14;
	public static final byte TILE_15 = 15;
	public static final byte TILE_16 = 16;
	public static final byte TILE_17 = 17;
	public static final byte TILE_18 = 18;
	public static final byte TILE_19 = 19;
	public static final byte TILE_20 = 20;
	public static final byte TILE_29 = 29;
	public static final byte TILE_26 = 26;
	public static final byte TILE_27 = 27;
	public static final byte TILE_28 = 28;
	public static final byte TILE_25 = 25;
	/**
	 * Records {x, y, type, facing, frame}; addEffectTimeline appends them and
	 * updateEffectTimelines advances and removes them.
	 */
	static Vector effectTimelines = new Vector();
	/**
	 * -1 means no timeline is holding BattleScene paused.
	 */
	static int pausingTimelineType = -1;
	/**
	 * Records {x, y, motion step, effect id, facing, hold ticks left, depth} played by
	 * drawSkillEffects; a timeline of type 0x14 clears the whole list when it ends.
	 */
	public static Vector skillEffects = new Vector();

	/**
	 * map is static, so building a GameScreen replaces the map that every static method here uses.
	 */
	public GameScreen() {
		controller = GameCanvas.instance;
		map = new TileMap(this, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
	}

	/**
	 * Each line of tasks.txt is split on spaces: index 0 keeps word 0 as the name, index 1 keeps
	 * word 1 as the description, and any other index changes nothing. Example: the line "a b"
	 * gives the name "a" and the description "b". For index 1 every line needs at least two words.
	 * Load step 10 loads only the names, and step 5 nulls both arrays.
	 */
	public static void loadTaskFile(int index) {
		String[] lines = RandomUtil.split(Settings.readResource("/tasks.txt"), "\n");
		switch (index) {
		case 0:
			taskNames = new String[lines.length];
			for (int i = 0; i < taskNames.length; i++) {
				taskNames[i] = RandomUtil.split(lines[i], " ")[0];
			}
			break;
		case 1:
			taskDescs = new String[lines.length];
			for (int i = 0; i < taskDescs.length; i++) {
				taskDescs[i] = RandomUtil.split(lines[i], " ")[1];
			}
			break;
		}
	}

	/**
	 * A linear search by exact match that returns -1 when the name is absent; taskNames has to be
	 * loaded by loadTaskFile(0) first.
	 */
	public static int indexOfTask(String taskName) {
		for (int i = 0; i < taskNames.length; i++) {
			if (taskName.equals(taskNames[i]))
				return i;
		}
		return -1;
	}

	/**
	 * Unknown names are ignored; a name already in the list is added again.
	 */
	public static void enlistTask(String taskName) {
		int taskId = indexOfTask(taskName);
		if (taskId != -1) {
			activeTasks.addElement(taskId + "");
		}
	}

	/**
	 * Removes the first listed entry for the task and counts it in removedCount. An unknown name
	 * gives -1, which matches no stored id, so nothing changes.
	 */
	public static void removeTask(String taskName) {
		int taskId = indexOfTask(taskName);
		for (int i = 0; i < activeTasks.size(); i++) {
			if (Integer.parseInt(activeTasks.elementAt(i).toString()) == taskId) {
				activeTasks.removeElementAt(i);
				removedCount++;
				break;
			}
		}
	}

	/**
	 * A name containing a lowercase z marks a hidden task.
	 */
	public static boolean isTaskVisible(int taskId) {
		return taskNames[taskId].indexOf("z") == -1;
	}

	/**
	 * Parses the stored strings back into ints in list order; it returns null, not an empty array,
	 * when no task is active.
	 */
	public static int[] activeTaskIds() {
		if (activeTasks.isEmpty())
			return null;
		int[] taskIds = new int[activeTasks.size()];
		for (int i = 0; i < activeTasks.size(); i++) {
			taskIds[i] = Integer.parseInt(activeTasks.elementAt(i).toString());
		}
		return taskIds;
	}

	/**
	 * Key events go to whichever NPC currentNpc selects, so changing currentNpc changes who gets
	 * the input.
	 */
	public void onKeyReleased(int keyCode) {
		npcs[currentNpc].onTrigger(keyCode);
	}

	public void onKeyPressed(int keyCode) {
		npcs[currentNpc].onKey(keyCode);
	}

	/**
	 * Only starts the transition and raises gameOverPending; load step 1 and resetGame lower it
	 * again.
	 */
	public static void gameOver() {
		GameCanvas.setState(GameCanvas.stateTransitionIn);
		gameOverPending = true;
	}

	/**
	 * Load step 10 calls this only while GameCanvas.inGame is set, so the heroes are otherwise
	 * kept across loads.
	 */
	public void initHeroes() {
		for (int i = 0; i < heroes.length; i++) {
			heroes[i] = new Hero(i);
		}
	}

	// 回傳站在指定座標上的 NPC 索引, 沒有則回傳 -1
	public int findNpcAt(int x, int y) {
		// With one NPC or fewer, or before the scene is ready, nothing can block a cell.
		if (!(npcs.length > 1 && Settings.sceneReady))
			return -1;
		// Skips the player's own index, passable NPCs, and NPCs that are hidden and not in
		// MODE_DEAD; the first match in array order wins.
		for (int i = 0; i < npcs.length; i++) {
			if (i != currentNpc && !npcs[i].passable
					&& (npcs[i].visible || npcs[i].modelGroup == MODE_DEAD)) {
				switch (npcs[i].typeId) {
				// Kinds 42, 43 and 60 span three cells on one row: tileX - 16, tileX and tileX +
				// 16. Example: home (64, 80) blocks x 48, 64 and 80 at y 80.
				case 42:
				case 43:
				case 60:
					if ((x == npcs[i].tileX || x == npcs[i].tileX - 16
							|| x == npcs[i].tileX + 16)
							&& y == npcs[i].tileY) {
						return i;
					}
					break;
				// Kind 49 occupies five cells in a column from home upward, tileY down to tileY -
				// 64.
				case 49:
					if (x == npcs[i].tileX) {
						if (y == npcs[i].tileY
								|| y == (npcs[i].tileY - 16)
								|| y == (npcs[i].tileY - 32)
								|| y == (npcs[i].tileY - 48)
								|| y == (npcs[i].tileY - 64)) {
							return i;
						}
					}
					break;
				default:
					if (x == npcs[i].tileX && (y == npcs[i].tileY)) {
						return i;
					}
					break;
				}
			}
		}
		return -1;
	}

	/**
	 * Does nothing unless x, y and direction are all set. walkDirection, direction, nextFacing and
	 * facing all take targetDirection, and resetTile runs after the position has been written.
	 */
	public void applyTarget() {
		if (targetX == -1 || targetY == -1 || targetDirection == -1)
			return;
		npcs[currentNpc].posX = targetX;
		npcs[currentNpc].posY = targetY;
		npcs[currentNpc].walkDirection = npcs[currentNpc].direction = targetDirection;
		npcs[currentNpc].visible = targetVisible;
		npcs[currentNpc].resetTile();
		npcs[currentNpc].nextFacing = npcs[currentNpc].facing = targetDirection;
	}

	/**
	 * Only stores the values; they take effect at the next applyTarget, which load step 20 runs.
	 */
	public static void setTarget(int x, int y, int direction,
			boolean visible) {
		targetX = x;
		targetY = y;
		targetDirection = direction;
		targetVisible = visible;
	}

	/**
	 * Builds one Level per line of Settings.npcLines; when that is null the old npcs array stays
	 * in place.
	 */
	public void initNpcs() {
		if (Settings.npcLines != null) {
			npcs = new Level[Settings.npcLines.length];
			for (int i = 0; i < Settings.npcLines.length; i++) {
				npcs[i] = new Level(this, Settings.npcLines[i]);
			}
		} else {
			System.out.println("Load npc Data Fail");
		}
	}

	/**
	 * Stops the player's action and marks a pending trigger before switching to battle loading;
	 * battleEnemies is not set here, so it has to hold the foes already.
	 */
	public void startCombat() {
		npcs[currentNpc].setNextState(ACT_NONE);
		npcs[currentNpc].pendingTrigger = true;
		BattleScene.canEscape = true;
		BattleScene.playerLost = false;
		GameCanvas.setState(GameCanvas.stateBattleLoading);
	}

	/**
	 * Picks 1 to 3 enemies from map.enemyIds, with length capped at partyIds.length + 1; resetGame
	 * gives partyIds one entry, so the cap is 2 until it grows. For three enemies a duplicate of the
	 * first is moved out of slot 0: [a, a, b] and [a, b, a] both become [b, a, a], so slot 0
	 * differs from the rest unless all three match.
	 */
	public void rollEnemies() {
		enemyCount = (byte) ((randomInt(2)) + 1);
		enemyCount = (byte) Math.min(enemyCount, (partyIds.length + 1));
		battleEnemies = null;
		battleEnemies = new byte[enemyCount];
		for (int i = 0; i < enemyCount; i++) {
			// randomInt(length - 1) gives an index from 0 to length - 1, so every listed id can be
			// picked and repeats are allowed.
			battleEnemies[i] = map.enemyIds[randomInt(map.enemyIds.length - 1)];
		}
		if (enemyCount == 3) {
			if (battleEnemies[0] == battleEnemies[1]) {
				byte tmp = battleEnemies[0];
				battleEnemies[0] = battleEnemies[2];
				battleEnemies[2] = tmp;
			} else if (battleEnemies[0] == battleEnemies[2]) {
				byte tmp = battleEnemies[0];
				battleEnemies[0] = battleEnemies[1];
				battleEnemies[1] = tmp;
			}
		}
	}

	/**
	 * Entries are {enemy id, length} pairs, both narrowed to bytes.
	 */
	public static void queueEnemy(int enemyId, int length) {
		queuedEnemies.addElement(new byte[] { (byte) enemyId, (byte) length });
	}

	/**
	 * Builds the battle enemy list from the queued entries, keeping only each entry's enemy id,
	 * then empties the queue. The escape argument is stored negated.
	 */
	public static void startQueuedBattle(boolean canEscape, boolean playerLost) {
		enemyCount = (byte) queuedEnemies.size();
		battleEnemies = new byte[enemyCount];
		for (int i = 0; i < enemyCount; i++) {
			byte[] entry = (byte[]) queuedEnemies.elementAt(i);
			battleEnemies[i] = entry[0];
		}
		// Emptying the queue makes each run of queueEnemy calls build exactly one battle.
		queuedEnemies.removeAllElements();
		BattleScene.canEscape = !canEscape;
		BattleScene.playerLost = playerLost;
		GameCanvas.setState(GameCanvas.stateBattleLoading);
	}

	/**
	 * Updates every NPC in array order, including the player at currentNpc.
	 */
	public void updateNpcs() {
		if (npcs != null) {
			for (int i = 0; i < npcs.length; i++) {
				npcs[i].update();
			}
		}
	}

	/**
	 * Keeps the given array itself; later changes to it are seen by checkAlerts.
	 */
	static void setAlertTrail(byte[] npcIds) {
		hasAlertTrail = true;
		alertIds = npcIds;
	}

	/**
	 * Every active watcher in alertIds that sees the player shows the warning, calls reset(32,
	 * 96, 1) on the player and zeroes its timers. Reaching the 32 × 32 zone at (80, 576) ends the
	 * trail: trigger 3 is disabled, flag 69 set and all watchers hidden.
	 */
	static void checkAlerts() {
		if (!hasAlertTrail)
			return;
		Level player = npcs[currentNpc];
		for (int i = 0; i < alertIds.length; i++) {
			if (npcs[alertIds[i]].visible) {
				if (canSeePlayer(npcs[alertIds[i]], player)) {
					GameCanvas.showTitledMenu(-1, 0, "采因", "被发现了！快逃", false);
					player.reset(32, 96, 1);
					player.nextState = 0;
					player.state = 0;
					player.animIndex = 0;
				}
			}
		}
		// The exit zone is tested against the player's home tile (tileX, tileY), while
		// canSeePlayer tests posX and posY.
		if (SpriteRenderer.rectsIntersect(player.tileX, player.tileY, 16, 16,
				80, 576, 32, 32)) {
			Settings.commonEvents[3].triggered = false;
			Settings.flags[69] = 1;
			hasAlertTrail = false;
			for (int i = 0; i < alertIds.length; i++) {
				npcs[alertIds[i]].hide();
			}
		}
	}

	// 判斷玩家是否在 NPC 面向方向的視野範圍內
	static boolean canSeePlayer(Level watcher, Level player) {
		// Sight box per facing in 16 px cells: directions 0 and 2 are 3 wide × 5 tall, 1 and 3 are
		// 5 wide × 3 tall, placed from tileX/tileY as below. The player is tested as a 16 × 16 box
		// at posX/posY. Example: facing 1 with home (100, 200) covers x 116 to 196, y 216 to 264.
		// Any other facing leaves a zero-size box at (0, 0).
		int sightX = 0, sightY = 0, sightW = 0, sightH = 0;
		switch (watcher.direction) {
		case Level.DIR_UP:
			sightX = watcher.tileX - 16;
			sightY = watcher.tileY;
			sightW = 16 * 3;
			sightH = 16 * 5;
			break;
		case Level.DIR_RIGHT:
			sightW = 16 * 5;
			sightH = 16 * 3;
			sightX = watcher.tileX + 16;
			sightY = watcher.tileY + 16;
			break;
		case Level.DIR_DOWN:
			sightW = 16 * 3;
			sightH = 16 * 5;
			sightX = watcher.tileX - 16;
			sightY = watcher.tileY + sightH;
			break;
		case Level.DIR_LEFT:
			sightW = 16 * 5;
			sightH = 16 * 3;
			sightX = watcher.tileX - sightW;
			sightY = watcher.tileY + 16;
			break;
		}
		if (SpriteRenderer.rectsIntersect(sightX, sightY, sightW, sightH,
				player.posX, player.posY, 16, 16))
			return true;
		return false;
	}

	/**
	 * Places each visible watcher's icon from posX and posY rather than from the tileX and tileY
	 * sight box. Image 247 serves up and down with frames 0 and 2, and image 248 serves left and
	 * right with frames 0 and 1.
	 */
	static void drawAlertIcons() {
		if (!hasAlertTrail)
			return;
		for (int i = 0; i < alertIds.length; i++) {
			if (npcs[alertIds[i]].visible) {
				int px = 0, py = 0, id = 0, frame = 0;
				Level watcher = npcs[alertIds[i]];
				switch (watcher.direction) {
				case Level.DIR_UP:
					// 16 / 2 - 24 is -16, so the up and down icons start one cell left of the
					// watcher. Example: posX 100 gives px 84.
					px = watcher.posX + 16 / 2 - 24;
					py = watcher.posY;
					id = 247;
					frame = 0;
					break;
				case Level.DIR_RIGHT:
					px = watcher.posX + 16 / 2;
					py = watcher.posY + 16 * 3 / 2;
					id = 248;
					frame = 0;
					break;
				case Level.DIR_DOWN:
					px = watcher.posX + 16 / 2 - 24;
					py = watcher.posY + 16 * 3 + 2;
					id = 247;
					frame = 2;
					break;
				case Level.DIR_LEFT:
					// 16 / 2 - 16 * 5 is -72, so the left icon starts 72 px to the left.
					px = watcher.posX + 16 / 2 - 16 * 5;
					py = watcher.posY + 16 * 3 / 2;
					id = 248;
					frame = 1;
					break;
				}
				SpriteRenderer.addImageEntry(id, px, py, 36, (byte) frame, 0);
			}
		}
	}

	/**
	 * Each NPC draws itself through Level.draw, in array order.
	 */
	public void paintNpcs(Graphics g) {
		if (npcs != null) {
			for (int i = 0; i < npcs.length; i++) {
				npcs[i].draw();
			}
		}
	}

	/**
	 * Moves the bars by scrollSpeed × 5 px and clamps scrollOffset to 0 to MAX_BAR; hitting either
	 * limit stops the motion and fires the pending callback once. Example: speed 1 from 0 gives 5,
	 * 10 and on up to 30 on the sixth frame, then 35 is clamped to 30 on the seventh frame and the
	 * callback runs.
	 */
	public void scrollLetterbox() {
		scrollOffset += (scrollSpeed * 5);
		if (scrollOffset < 0) {
			scrollOffset = 0;
			scrollSpeed = 0;
			runCallback();
		} else if (scrollOffset > (MAX_BAR)) {
			scrollOffset = (MAX_BAR);
			scrollSpeed = 0;
			runCallback();
		}
		// Anchor values 20 and 36 equal Graphics TOP|LEFT and BOTTOM|LEFT: the first bar hangs
		// from the camera's top edge and the second sits on the bottom edge.
		SpriteRenderer.addRectCulled((byte) 1, map.cameraX, map.cameraY,
				GameCanvas.SCREEN_WIDTH, scrollOffset, true, 20, 0, 4999);
		SpriteRenderer.addRectCulled((byte) 1, map.cameraX, map.cameraY
				+ GameCanvas.SCREEN_HEIGHT, GameCanvas.SCREEN_WIDTH,
				scrollOffset, true, 16 + 20, 0, 4999);
	}

	/**
	 * Order matters for state: updateShake runs before the map draws, updateParticles moves
	 * particles before drawParticles, and scrollLetterbox and the fades may fire the callback
	 * during paint. The full cover and the fades use depth 5000, the highest passed here.
	 */
	public void paint(Graphics g) {
		map.updateShake();
		map.drawFlash();
		map.paint(g);
		paintNpcs(g);
		drawBombs();
		updateParticles(true);
		drawParticles(0, 0, 3000);
		drawMapName(map.cameraX, map.cameraY);
		drawSkillEffects(0, 0, 35);
		drawBottomBar(map.cameraX, map.cameraY, 4500);
		drawAlertIcons();
		scrollLetterbox();
		if (!showScene) {
			SpriteRenderer.addRectCulled((byte) 1, map.cameraX, map.cameraY,
					GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, true, 20, 0,
					5000);
		}
		// playFadeOut ends by setting animState to 2, so the full cover stays until animState is
		// changed.
		switch (animState) {
		case -1:
			playFadeOut(5000);
			break;
		case 1:
			playFadeIn(5000);
			break;
		case 2:
			SpriteRenderer.addRectCulled((byte) 1, map.cameraX, map.cameraY,
					GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, true, 20, 0,
					5000);
			break;
		}
	}

	/**
	 * Uncovers the screen column by column: column i stays full until step i, then starts at 12 px
	 * and loses 3 px a step from its left edge, so it is gone four steps later. The animation
	 * lasts frameCount + 5 steps; then animState returns to 0 and the callback runs. Scene 26
	 * fades from white (16777215) instead of black.
	 */
	static void playFadeIn(int baseZ) {
		byte frameCount = (byte) (GameCanvas.SCREEN_WIDTH / cellSize + 1);
		int stepsPerCell = 3;
		int color = (sceneId == 26) ? 16777215 : 0;
		// animStep is never reset in these two methods, so a fade begins from whatever value it
		// holds.
		if (animStep <= frameCount + cellSize / stepsPerCell) {
			for (int i = 0; i < frameCount; i++) {
				if (animStep >= i) {
					SpriteRenderer.addRectCulled(
							(byte) 1,
							map.cameraX + stepsPerCell * (animStep - i) + i * cellSize,
							map.cameraY, Math.max(0, 12 - (animStep - i)
									* stepsPerCell), GameCanvas.SCREEN_HEIGHT, true, 20, color, baseZ);
				} else {
					SpriteRenderer.addRectCulled((byte) 1, map.cameraX + i * cellSize,
							map.cameraY, cellSize, GameCanvas.SCREEN_HEIGHT, true, 20, color, baseZ);
				}
			}
			animStep++;
		} else {
			animState = 0;
			runCallback();
		}
	}

	/**
	 * Covers the screen column by column: column i grows 3 px a step from step i and is full at 15
	 * px five steps later. Example: at animStep 3, columns 0, 1 and 2 are 9, 6 and 3 px wide.
	 * After frameCount + 5 steps, animState becomes 2 and the callback fires.
	 */
	static void playFadeOut(int baseZ) {
		byte frameCount = (byte) (GameCanvas.SCREEN_WIDTH / cellSize + 1);
		int stepsPerCell = 3;
		for (int i = 0; i < frameCount; i++) {
			SpriteRenderer.addRectCulled((byte) 1, map.cameraX + i * cellSize,
					map.cameraY, Math.max(0,
							Math.min(cellSize, (animStep - i) * stepsPerCell)),
							GameCanvas.SCREEN_HEIGHT, true, 20, 0, baseZ);
		}
		if (++animStep > frameCount + cellSize / stepsPerCell) {
			animState = 2;
			runCallback();
		}
	}

	/**
	 * Draws two 25 × 13 corner pieces from one image along the bottom edge, using source x 25 for
	 * the left corner and 0 for the right one.
	 */
	public void drawBottomBar(int camX, int camY, int z) {
		SpriteRenderer.addRegionCulled(16 + 30 + 60 + 66
				, camX, camY + GameCanvas.SCREEN_HEIGHT, 25, 0, 25, 13, 36, (byte) 0, z);
		SpriteRenderer.addRegionCulled(16 + 30 + 60 + 66
				, camX + GameCanvas.SCREEN_WIDTH - 25, camY + GameCanvas.SCREEN_HEIGHT, 0, 0, 25, 13, 36, (byte) 0, z);
	}

	/**
	 * Returns the first index that holds target, or -1; the index is cast to byte, so indices
	 * above 127 would wrap negative.
	 */
	static byte indexOfByte(int target, byte[] bytes) {
		for (int i = 0; i < bytes.length; i++) {
			if (bytes[i] != target)
				continue;
			return (byte) i;
		}
		return -1;
	}

	/**
	 * Adds to the last entry with this id and caps the stack at 99; if there is none, a new {id,
	 * amount} entry is appended without the cap. Example: 95 plus 10 gives 99. With showMsg the
	 * message uses itemTypes[itemId].name, so itemId has to index itemTypes.
	 */
	public static void addItemToBag(Vector bag, Particle[] itemTypes, int itemId,
			int amount, boolean showMsg) {
		boolean addNew = true;
		for (int i = bag.size() - 1; i >= 0; i--) {
			short[] item = (short[]) bag.elementAt(i);
			if (item[0] == itemId) {
				item[1] = (short) Math.min(99, item[1] + amount);
				addNew = false;
				break;
			}
		}
		if (addNew)
			bag.addElement(new short[] { (short) itemId, (short) amount });
		if (showMsg) {
			GameCanvas.showMessage("获得" + itemTypes[itemId].name + amount
					+ "个", 1);
		}
	}

	/**
	 * Returns the count of the last entry with this id, or 0 when there is none.
	 */
	public static int countItem(Vector bag, Particle[] itemTypes, int itemId) {
		for (int i = bag.size() - 1; i >= 0; i--) {
			short[] item = (short[]) bag.elementAt(i);
			if (item[0] == itemId)
				return item[1];
		}
		return 0;
	}

	/**
	 * Takes amount from the last entry with this id. Returns true when that entry is used up and
	 * removed, or when none exists, and false when some remain. Example: with 5 held, removing 3
	 * leaves 2 and returns false, and removing 5 drops the entry and returns true.
	 */
	public static boolean removeItem(Vector bag, int itemId, int amount) {
		for (int i = bag.size() - 1; i >= 0; i--) {
			short[] item = (short[]) bag.elementAt(i);
			if (item[0] == itemId) {
				if (item[1] <= amount) {
					bag.removeElementAt(i);
					return true;
				} else {
					item[1] = (short) Math.max(0, (item[1] - amount));
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * The message reads skills[skillId].name, so skills has to be loaded; here that happens only
	 * in prepareBattle, and load step 5 nulls it.
	 */
	public static void changeSkill(int heroIndex, int skillId, boolean add) {
		if (add) {
			heroes[heroIndex].addSkill((byte) skillId);
			GameCanvas.showMessage(heroes[heroIndex].roleName + "获得技能"
					+ skills[skillId].name, 1);
		} else {
			heroes[heroIndex].removeSkill((byte) skillId);
			GameCanvas.showMessage(heroes[heroIndex].roleName + "失去技能"
					+ skills[skillId].name, 1);
		}
	}

	/**
	 * Gold never drops below 0, but the message shows the requested amount, not the change
	 * applied. Example: with 30 gold, amount -50 leaves 0 and reports 50 lost. An amount of 0 uses
	 * the loss text.
	 */
	public static void addGold(int amount) {
		gold = Math.max(0, gold + amount);
		GameCanvas.showMessage((amount > 0 ? "获得" : "失去") + "金钱"
				+ Math.abs(amount), 1);
	}

	/**
	 * Sets sceneLoadPending so that step 20 of runStateMachine loads sceneId.
	 */
	public static void requestSceneLoad(int sceneId) {
		// Stops the player's current action before the transition starts.
		npcs[currentNpc].setNextState(ACT_NONE);
		GameCanvas.setState(GameCanvas.stateTransitionIn);
		sceneLoadPending = true;
		GameScreen.sceneId = sceneId;
	}

	/**
	 * Order: script tick, NPCs, then bombs, so bombs chase the position set this frame; alerts
	 * next; the camera follows last. While cameraLocked, cameraX and cameraY keep values set
	 * elsewhere, and map.followCamera still runs each frame.
	 */
	public void updateFrame() {
		Settings.runCommonEvents();
		updateNpcs();
		updateBombs();
		checkAlerts();
		if (!cameraLocked) {
			cameraX = npcs[currentNpc].posX + map.tileWidth / 2;
			cameraY = npcs[currentNpc].posY - map.tileWidth / 2;
		}
		map.followCamera(cameraX, cameraY);
	}

	/**
	 * Sets the prompt and entries on GameCanvas, selects the first entry and switches to the
	 * choice state; showCancel is stored in GameCanvas.musicMuted.
	 */
	static void showChoice(String prompt, String[] entries, boolean showCancel) {
		GameCanvas.hintText = prompt;
		GameCanvas.menuItems = entries;
		GameCanvas.listIndex = 0;
		GameCanvas.setState(GameCanvas.stateChoice);
		GameCanvas.musicMuted = showCancel;
	}

	/**
	 * cgId 0 shows no portrait, and 1 to 3 pick portrait ids 22, 23 and 24; other values fall
	 * outside that table.
	 */
	public static void showCg(int cgId, String text) {
		GameCanvas.cursor = 0;
		GameCanvas.setState(GameCanvas.stateCutscene);
		// The literal text "null" means no message lines.
		if (text.equals("null")) {
			GameCanvas.messageLines = null;
		} else {
			GameCanvas.messageLines = GameCanvas.splitText(text);
		}
		GameCanvas.portraitId = -1;
		if (cgId != 0)
			GameCanvas.portraitId = new short[] { 22, 23, 24 }[cgId - 1];
		GameCanvas.drawRow = 0;
	}

	/**
	 * Same setup as showCg, but it enters the narration state; the text "null" again clears the
	 * message lines.
	 */
	public static void showCgAlt(int cgId, String text) {
		GameCanvas.cursor = 0;
		GameCanvas.setState(GameCanvas.stateNarration);
		if (text.equals("null")) {
			GameCanvas.messageLines = null;
		} else {
			GameCanvas.messageLines = GameCanvas.splitText(text);
		}
		GameCanvas.portraitId = -1;
		if (cgId != 0)
			GameCanvas.portraitId = new short[] { 22, 23, 24 }[cgId - 1];
		GameCanvas.drawRow = 0;
	}

	/**
	 * Returns 0 to maxInclusive as |nextInt()| mod (maxInclusive + 1). Example: randomInt(2) is 0,
	 * 1 or 2. maxInclusive has to be at least 0, since -1 makes the divisor 0.
	 */
	public static int randomInt(int maxInclusive) {
		return Math.abs(rng.nextInt()) % (maxInclusive + 1);
	}

	/**
	 * The map name slides down into view: offsetY = min(0, -30 + 4 × mapNameStep), so step 0 is 30 px
	 * above, step 7 is 2 px above and step 8 rests at 0. mapNameStep stops at 8.
	 */
	void drawMapName(int camX, int camY) {
		if (!showMapName)
			return;
		int offsetY = Math.min(0, (-30) + 4 * mapNameStep);
		SpriteRenderer.addShadowedText((byte) 4, map.mapName, camX + 1, camY + 1 + offsetY,
				20, 0, 16777215, 4000);
		// Nothing in this class resets mapNameStep, so once it reaches 8 the name stays in place.
		if (mapNameStep < 8)
			mapNameStep++;
	}

	/**
	 * Load sequence run one step per call. stateIndex advances after every call, so indices
	 * without a case are empty steps (2 to 4, 6 to 9 and so on) that cost one call each. Step 38
	 * returns false without advancing until Settings.isInitFinished() succeeds, so it is retried on
	 * every call. Step 40 returns true without advancing, so later calls rerun it until the caller
	 * resets stateIndex.
	 */
	public boolean runStateMachine() {
		// Cases are listed out of order but run by stateIndex: 1 resets runtime flags, 5 frees the
		// previous tables, 10 loads item, equip, prop and task data, 15 loads a saved slot, 20
		// loads the scene and NPCs, 30 the map, 35 bombs, 38 waits for init and 40 starts the
		// music. Index 0 has no case, so the first call only advances.
		switch (stateIndex) {
		case 1:
			SpriteRenderer.sleep(40);
			hasAlertTrail = false;
			showMapName = false;
			particleTimer = 0;
			map.shakeTimer = 0;
			scrollSpeed = 0;
			scrollOffset = 0;
			RandomUtil.sceneSet = false;
			map.setCamera(0, 0);
			cameraLocked = false;
			BattleScene.canEscape = true;
			BattleScene.playerLost = false;
			// Bombs are switched back on for every load, and the camera is released so updateFrame
			// follows the player again.
			bombActive = true;
			map.cameraSpeed = 10;
			GameCanvas.frameIndex = 0;
			gameOverPending = false;
			break;
		case 5:
			// Drops every per-scene table, the image caches and the pending effects so later steps
			// reload them; map.enemyIds becoming null also keeps updateBombs and drawBombs idle
			// until it is set again.
			items = null;
			equips = null;
			PropertyTable.names = null;
			PropertyTable.skillLists = null;
			PropertyTable.stats = null;
			PropertyTable.maxHpMp = null;
			skills = null;
			taskNames = null;
			taskDescs = null;
			map.tileTypes = null;
			map.layerA = null;
			map.layerB = null;
			map.objects = null;
			map.enemyIds = null;
			Settings.sceneLines = null;
			Settings.npcLines = null;
			Settings.battleEvents = null;
			Settings.eventIds = null;
			Settings.commonEvents = null;
			Settings.initEvent = null;
			battleEnemies = null;
			SpriteRenderer.unloadSheetsExcept(new int[0]);
			SpriteRenderer.unloadImagesExcept(new int[0]);
			floatEffects.removeAllElements();
			numberEffects.removeAllElements();
			System.gc();
			break;
		// sceneLoadPending is set by requestSceneLoad; only then does this step load the level for
		// sceneId and rebuild npcs. applyTarget runs either way but places the player only when
		// all three target values are set.
		case 20:
			if (sceneLoadPending) {
				Settings.loadScene(sceneId);
				initNpcs();
				sceneLoadPending = false;
			}
			applyTarget();
			break;
		case 10:
			// System.gc between loads asks the runtime to reclaim the freed tables before the next
			// one is built.
			loadItems();
			System.gc();
			loadEquips();
			System.gc();
			loadProps();
			System.gc();
			loadTaskFile(0);
			System.gc();
			// The flag is cleared before the heroes are rebuilt, so later loads keep the existing
			// Hero objects.
			if (GameCanvas.inGame) {
				GameCanvas.inGame = false;
				initHeroes();
			}
			System.gc();
			break;
		case 30:
			map.loadMap();
			System.gc();
			break;
		case 35:
			loadBomb();
			System.gc();
			break;
		// slotToLoad -1 means no slot to load; it is reset to -1 after use so the slot loads
		// only once.
		case 15:
			if (controller.slotToLoad != -1) {
				controller.loadSlot(controller.slotToLoad, false);
			}
			controller.slotToLoad = -1;
			System.gc();
			break;
		case 38:
			if (!Settings.isInitFinished())
				return false;
			System.gc();
			break;
		case 40:
			// Starts the map's music track before reporting that the load is finished.
			DialogBox.play(map.bgmIndex, -1);
			SpriteRenderer.sleep(300);
			return true;
		}
		stateIndex++;
		return false;
	}

	/**
	 * A new game starts from scene 56; partyIds starts with one entry, which limits rollEnemies
	 * to two enemies.
	 */
	public void resetGame() {
		// Clearing the target makes applyTarget at step 20 do nothing, so the player stays where
		// the new Level placed it.
		targetX = -1;
		targetY = -1;
		targetDirection = -1;
		map.taskFlagScene = -1;
		sceneId = 56;
		Settings.clearFlags();
		gold = 0;
		partyIds = new byte[] { 0 };
		teamIds = new byte[] { 0 };
		showScene = true;
		removedCount = 0;
		// The bags and the task list are emptied in place, so any references held to these Vectors
		// stay valid.
		itemBag.removeAllElements();
		skillBag.removeAllElements();
		equipBag.removeAllElements();
		activeTasks.removeAllElements();
		gameOverPending = false;
	}

	/**
	 * partData is a run of 5-byte records {frame index, x, y, mirrored x, flip}; mirror picks the
	 * mirrored x and inverts bit 0 of flip.
	 */
	public static void drawFrameParts(short sourceId, byte[] partData,
			short[][] clips, int centerX, int centerY, boolean mirror,
			int depth) {
		// partData's length has to be a multiple of 5, since the loop reads whole records.
		for (int i = 0; i < partData.length; i += 5) {
			SpriteRenderer.addImageRegionShorts(sourceId, centerX
					+ partData[i + (mirror ? 3 : 1)],
					centerY + partData[i + 2], clips[partData[i]], 36,
					(byte) (mirror ? partData[i + 4] ^ 1 : partData[i + 4]), depth);
		}
	}

	/**
	 * Queues an ellipse (arc 0 to 360) centred on the given point; outlineOnly false first shrinks
	 * it by 2 px on each axis. Example: 16 × 6 becomes 14 × 4.
	 */
	public static void drawCircle(int centerX, int centerY, int width,
			int height, int color, int depth, boolean outlineOnly) {
		if (!outlineOnly) {
			width -= 2;
			height -= 2;
		}
		SpriteRenderer.addRoundRectCulled((byte) 2, centerX - width / 2, centerY - height
				/ 2, width, height, 0, 360, true, 20, color, depth);
	}

	public static void addFloatEffect(int centerX, int centerY, int delay, int frame) {
		floatEffects.addElement(new int[] { centerX, centerY, 0, delay, frame });
	}

	/**
	 * frame starts at 0; drawNumbers reveals one digit per frame from it.
	 */
	public static void addFloatingNumber(int imageId, int value, int x, int y) {
		numberEffects.addElement(new int[] { imageId, value, x, y, 0 });
	}

	/**
	 * The image is split into 11 equal cells: 0 to 9 are the digits, and cell 10 is drawn just
	 * left of the number. Negative values are drawn by magnitude. Each call draws every record,
	 * advances its frame and removes it once its last digit has finished bouncing.
	 */
	public static void drawNumbers(int camX, int camY, int z) {
		for (int i = numberEffects.size() - 1; i >= 0; i--) {
			int[] effect = (int[]) numberEffects.elementAt(i);
			int symbol = effect[0];
			int value = effect[1];
			int homeX = effect[2];
			int homeY = effect[3];
			int frame = effect[4];
			if (value < 0)
				value = Math.abs(value);
			int tmp = value;
			int digitCount = 0;
			int[] digits = new int[10];
			// Digits come out least significant first, and the do-while makes 0 produce one digit.
			do {
				digits[digitCount] = tmp % 10;
				tmp /= 10;
				digitCount++;
			} while (tmp > 0);
			int digitWidth = SpriteRenderer.getImageByIndex(symbol).getWidth() / 11;
			int digitHeight = SpriteRenderer.getImageByIndex(symbol).getHeight();
			int startX = homeX - digitWidth * digitCount / 2;
			SpriteRenderer.addRegionCulled(symbol, camX + startX - digitWidth, camY
					+ homeY, 10 * digitWidth, 0, digitWidth,
					digitHeight, 36, (byte) 0, homeY + z);
			// d runs from the most significant digit, moving right by digitWidth + 1 each time.
			// Digit k (0 is the leftmost) appears when frame reaches k and uses bounce offset
			// frame - k, held at the last entry. Example: 25 shows 2 at frame 0 and 5 at frame 1;
			// at frame 2 the 2 is 6 px up and the 5 is 3 px up.
			for (int d = digitCount - 1; d >= 0; d--, startX += (1 + digitWidth)) {
				if ((digitCount - 1) - d > frame)
					continue;
				SpriteRenderer.addRegionCulled(symbol, camX + startX, camY
						+ homeY
						+ bounceOffsets[(byte) Math.min(bounceOffsets.length - 1,
								frame - ((digitCount - 1) - d))],
						digits[d] * digitWidth, 0, digitWidth,
						digitHeight, 36, (byte) 0, homeY + z);
			}
			effect[4] = (++frame);
			// A record lives for bounceOffsets.length + digitCount - 1 frames, which is six draws
			// for a two-digit number.
			if (frame < (bounceOffsets.length + digitCount - 1))
				continue;
			numberEffects.removeElementAt(i);
		}
	}

	/**
	 * Allocates new arrays for count particles scattered over the screen. Each axis speed is 0
	 * when its level is 0, else 1 to 3 plus the level. Each particle's life is at least 2 moves
	 * and at most about one screen height of travel.
	 */
	public static void initParticles(int kind, int dxLevel, int dyLevel, int count, int delay) {
		particleKind = kind;
		particleDxLevel = dxLevel;
		particleDyLevel = dyLevel;
		particleCount = count;
		particlePos = new short[particleCount][2];
		particleVelocity = new byte[particleCount][2];
		particleType = new byte[particleCount];
		particleLife = new byte[particleCount];
		for (int i = 0; i < particleCount; i++) {
			// randomInt(9999) % width spreads the start positions across the visible screen.
			particlePos[i][0] = (short) (randomInt(9999) % GameCanvas.SCREEN_WIDTH);
			particlePos[i][1] = (short) (randomInt(9999) % GameCanvas.SCREEN_HEIGHT);
			particleVelocity[i][0] = (byte) ((particleDxLevel == 0) ? 0
					: ((randomInt(9999) % 3) + 1 + particleDxLevel));
			particleVelocity[i][1] = (byte) ((particleDyLevel == 0) ? 0
					: ((randomInt(9999) % 3) + 1 + particleDyLevel));
			switch (particleKind) {
			case 0:
				particleType[i] = (byte) randomInt(1);
				break;
			case 1:
				particleType[i] = (byte) randomInt(5);
				break;
			case 2:
				particleType[i] = (byte) randomInt(2);
				break;
			}
			// The vertical speed is the divisor here, so dyLevel has to be nonzero. Example: vy 4
			// on a 200 px tall screen gives randomInt(48) + 2, which is 2 to 50 moves.
			particleLife[i] = (byte) ((randomInt((GameCanvas.SCREEN_HEIGHT / particleVelocity[i][1]) - 2) + 2));
		}
		// delay sets how long particles draw: a positive count ticks down in drawParticles, and 0
		// stops both update and draw.
		particleTimer = delay;
	}

	/**
	 * Restarts a particle at the screen top; x spans 352 px, shifted 176 px left when dx is
	 * positive, so sideways drift still covers the screen.
	 */
	private static void resetParticle(int index) {
		particleVelocity[index][0] = (byte) ((particleDxLevel == 0) ? 0
				: ((randomInt(9999) % 3) + 1 + particleDxLevel));
		particleVelocity[index][1] = (byte) ((particleDyLevel == 0) ? 0
				: ((randomInt(9999) % 3) + 1 + particleDyLevel));
		particlePos[index][0] = (short) ((randomInt(9999) % 352) - ((particleDxLevel > 0) ? GameCanvas.SCREEN_WIDTH
				: 0));
		particlePos[index][1] = 0;
		switch (particleKind) {
		case 0:
			particleType[index] = (byte) randomInt(1);
			break;
		case 1:
			particleType[index] = (byte) randomInt(5);
			break;
		case 2:
			particleType[index] = (byte) randomInt(2);
			break;
		}
		particleLife[index] = (byte) ((randomInt((GameCanvas.SCREEN_HEIGHT / particleVelocity[index][1]) - 2) + 2));
	}

	/**
	 * Restarts a particle at a random x across the whole map width (mapSize[0] × tileHeight px)
	 * and at map.cameraY, so it starts from the top of the view in map coordinates; paint uses
	 * this path.
	 */
	private static void respawnParticle(int index) {
		particlePos[index][0] = (short) (randomInt(9999) % (map.mapSize[0]
				* map.tileHeight));
		particlePos[index][1] = (short) map.cameraY;
		particleVelocity[index][0] = (byte) ((particleDxLevel == 0) ? 0
				: ((randomInt(9999) % 3) + 1 + particleDxLevel));
		particleVelocity[index][1] = (byte) ((particleDyLevel == 0) ? 0
				: ((randomInt(9999) % 3) + 1 + particleDyLevel));
		switch (particleKind) {
		case 0:
			particleType[index] = (byte) randomInt(1);
			break;
		case 1:
			particleType[index] = (byte) randomInt(5);
			break;
		case 2:
			particleType[index] = (byte) randomInt(2);
			break;
		}
		particleLife[index] = (byte) ((randomInt((GameCanvas.SCREEN_HEIGHT / particleVelocity[index][1]) - 2) + 2));
	}

	/**
	 * Moves each living particle by its speed and counts down its life; a particle at 0 is
	 * restarted instead of moved that frame. respawn picks the map-wide respawnParticle over the
	 * screen-based resetParticle.
	 */
	public static void updateParticles(boolean respawn) {
		if (particleTimer == 0)
			return;
		for (int i = 0; i < particleCount; i++) {
			if (particleLife[i] <= 0) {
				if (respawn) {
					respawnParticle(i);
				} else {
					resetParticle(i);
				}
			} else {
				particlePos[i][0] += particleVelocity[i][0];
				particlePos[i][1] += particleVelocity[i][1];
				particleLife[i]--;
			}
		}
	}

	/**
	 * Kind 0 draws one of the particleClips from image 75; kind 2 draws white dots of 1, 3 or
	 * 5 px. Only a positive timer counts down.
	 */
	public static void drawParticles(int camX, int camY, int z) {
		if (particleTimer == 0)
			return;
		for (int i = 0; i < particleCount; i++) {
			switch (particleKind) {
			case 0:
				SpriteRenderer.addImageRegionBytes(75, camX
						+ particlePos[i][0], camY + particlePos[i][1],
						particleClips[particleType[i]], 20, (byte) 0, z);
				break;
			case 2:
				SpriteRenderer.addRoundRectCulled((byte) 2, camX
						+ particlePos[i][0], camY + particlePos[i][1],
						particleType[i] * 2 + 1, particleType[i] * 2 + 1, 0, 360,
						true, 20, 16777215, z);
				break;
			}
		}
		if (particleTimer <= 0)
			return;
		particleTimer--;
	}

	/**
	 * For each sprite, fighter and effect id, loads three files named by the prefix s, f or e plus
	 * the id: c.bin clips through loadByteGrid, f.bin frame tables through loadByteJagged and
	 * m.bin motions through loadByteCube. Example: sprite id 7 reads /npcdata/s7c.bin, s7f.bin and
	 * s7m.bin. Result index i belongs to id list entry i, and a null id list leaves its tables
	 * untouched.
	 */
	public void loadNpcData() {
		if (PropertyTable.spriteIds != null) {
			int length = PropertyTable.spriteIds.length;
			PropertyTable.spriteClips = new byte[length][][];
			PropertyTable.spriteFrames = new byte[length][][];
			PropertyTable.spriteMoves = new byte[length][][][];
			for (int i = 0; i < length; i++) {
				short id = PropertyTable.spriteIds[i];
				PropertyTable.spriteClips[i] = loadByteGrid("/npcdata/s" + id + "c.bin");
				PropertyTable.spriteFrames[i] = loadByteJagged("/npcdata/s" + id + "f.bin");
				PropertyTable.spriteMoves[i] = loadByteCube("/npcdata/s" + id + "m.bin");
			}
		} else {
			System.out.println("nothing sprite!!!");
		}
		if (PropertyTable.fighterIds != null) {
			int length = PropertyTable.fighterIds.length;
			PropertyTable.fighterClips = new byte[length][][];
			PropertyTable.fighterFrames = new byte[length][][];
			PropertyTable.fighterMoves = new byte[length][][][];
			for (int i = 0; i < length; i++) {
				byte id = PropertyTable.fighterIds[i];
				PropertyTable.fighterClips[i] = loadByteGrid("/npcdata/f" + id + "c.bin");
				PropertyTable.fighterFrames[i] = loadByteJagged("/npcdata/f" + id + "f.bin");
				PropertyTable.fighterMoves[i] = loadByteCube("/npcdata/f" + id + "m.bin");
			}
		} else {
			System.out.println("nothing fighter!!!");
		}
		if (PropertyTable.effectIds != null) {
			int length = PropertyTable.effectIds.length;
			PropertyTable.effectClips = new byte[length][][];
			PropertyTable.effectFrames = new byte[length][][];
			PropertyTable.effectMoves = new byte[length][][][];
			for (int i = 0; i < length; i++) {
				byte id = PropertyTable.effectIds[i];
				PropertyTable.effectClips[i] = loadByteGrid("/npcdata/e" + id + "c.bin");
				PropertyTable.effectFrames[i] = loadByteJagged("/npcdata/e" + id + "f.bin");
				PropertyTable.effectMoves[i] = loadByteCube("/npcdata/e" + id + "m.bin");
			}
		} else {
			System.out.println("nothing effect!!!");
		}
	}

	/**
	 * Hands battleEnemies and partyIds to gameLogic.initHeroes, so both have to be set before this
	 * runs; zeroing particleTimer stops the map particles during battle.
	 */
	public void prepareBattle() {
		SpriteRenderer.unloadImagesExcept(new int[0]);
		loadSkills();
		System.gc();
		controller.gameLogic.initHeroes(battleEnemies, partyIds);
		particleTimer = 0;
	}

	/**
	 * Shows up to two lines near the bottom of the screen: the first dialogMaxChars characters,
	 * then everything after them on the second line, with no further wrapping. Example: with 10, a
	 * 14-character message shows 10 and 4, and a 25-character one shows 10 and 15.
	 */
	void drawWrappedText(String message) {
		String segment = message.substring(0,
				Math.min(dialogMaxChars, message.length()));
		SpriteRenderer.addShadowedText((byte) 4, segment, 12, TileMap.screenHeight
				- 36 + controller.lineHeight / 2, 36, 0, 16777215, 650);
		if (dialogMaxChars < message.length()) {
			segment = message.substring(dialogMaxChars, message.length());
			SpriteRenderer.addShadowedText((byte) 4, segment, 12,
					TileMap.screenHeight - 16 + controller.lineHeight / 2, 36,
					0, 16777215, 650);
		}
	}

	/**
	 * Format: a short count, then that many records of 4 signed bytes. A missing resource gives
	 * null; a read error after the count returns the array with the later rows left zeroed.
	 */
	public byte[][] loadByteGrid(String fileName) {
		InputStream stream = this.getClass().getResourceAsStream(fileName);
		if (stream == null) {
			System.out.println("找不到 " + fileName);
			return null;
		}
		DataInputStream dataInput = new DataInputStream(stream);
		byte[][] result = null;
		try {
			short total = dataInput.readShort();
			result = new byte[total][4];
			for (int i = 0; i < total; i++) {
				result[i][0] = dataInput.readByte();
				result[i][1] = dataInput.readByte();
				result[i][2] = dataInput.readByte();
				result[i][3] = dataInput.readByte();
			}
			dataInput.close();
		} catch (Exception e) {
			System.out.println("not find file:" + fileName);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Format: a byte row count, then for each row a byte n and n × 5 bytes, the 5-byte records
	 * that drawFrameParts reads. Counts are signed bytes, so a file holds at most 127 rows and 127
	 * records a row.
	 */
	public byte[][] loadByteJagged(String fileName) {
		DataInputStream dataInput = new DataInputStream(this.getClass()
				.getResourceAsStream(fileName));
		if (dataInput == null) {
			System.out.println("找不到 " + fileName);
			return null;
		}
		byte[][] result = null;
		try {
			byte rowCount = dataInput.readByte();
			result = new byte[rowCount][];
			for (int row = 0; row < rowCount; row++) {
				int columns = dataInput.readByte() * 5;
				result[row] = new byte[columns];
				for (int col = 0; col < columns; col++) {
					result[row][col] = dataInput.readByte();
				}
			}
			dataInput.close();
		} catch (Exception e) {
			System.out.println("not find file:" + fileName);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Format: a byte face count, then for each face its id, a byte item count and that many 7-byte
	 * records. The result always has 21 slots indexed by face id, so ids have to be 0 to 20; faces
	 * missing from the file stay null, and drawSkillEffects reads slot 0.
	 */
	public byte[][][] loadByteCube(String fileName) {
		InputStream stream = this.getClass().getResourceAsStream(fileName);
		if (stream == null) {
			System.out.println("找不到 " + fileName);
			return null;
		}
		DataInputStream dataInput = new DataInputStream(stream);
		byte[][][] result = null;
		try {
			byte faceCount = dataInput.readByte();
			result = new byte[21][][];
			for (int f = 0; f < faceCount; f++) {
				byte faceId = dataInput.readByte();
				byte itemCount = dataInput.readByte();
				result[faceId] = new byte[itemCount][7];
				for (int item = 0; item < itemCount; item++) {
					for (int field = 0; field < 7; field++) {
						result[faceId][item][field] = dataInput.readByte();
					}
				}
			}
			dataInput.close();
		} catch (Exception e) {
			System.out.println("not find file:" + fileName);
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Bomb files are named by the scene id padded to three digits: scene 5 reads /bomb/005.dat, 56
	 * reads /bomb/056.dat and 120 reads /bomb/120.dat. With no file, bombState stays null and the
	 * scene has no bombs.
	 */
	public void loadBomb() {
		bombState = null;
		bombLayout = loadShortJagged("/bomb/"
				+ (sceneId > 99 ? "" : (sceneId < 10 ? "00" : "0")) + sceneId
				+ ".dat");
		if (bombLayout == null)
			return;
		bombState = new short[bombLayout.length][7];
		for (int i = 0; i < bombState.length; i++) {
			initBomb(i);
		}
	}

	/**
	 * Fills one bombState row from the same row of bombLayout: column 1 plus 8 gives x, column 2
	 * gives y, column 4 gives a direction, or -1 for a bomb that stands still in state 0.
	 */
	public void initBomb(int index) {
		bombState[index][0] = (short) (bombLayout[index][1] + 8);
		bombState[index][1] = bombLayout[index][2];
		if (bombLayout[index][4] == -1) {
			bombState[index][2] = 0;
			bombState[index][3] = 0;
		} else {
			bombState[index][2] = bombLayout[index][4];
			bombState[index][3] = 1;
			// A patrolling bomb starts a random 0 to 10 steps into its patrol. For direction 0
			// (+x) and direction 2 (+y) it is moved 3 px for each step already taken, so it lies
			// on its own path; directions 1 and 3 start at the layout point. Example: direction 0
			// with count 4 starts 12 px to the right.
			bombState[index][4] = (short) randomInt(10);
			switch (bombState[index][2]) {
			case DIR_UP:
				bombState[index][0] += bombState[index][4] * 3;
				break;
			case DIR_LEFT:
				bombState[index][1] += bombState[index][4] * 3;
				break;
			}
		}
		// A random start index of 0 to 5 into bombCycle.
		bombState[index][5] = (short) randomInt(bombCycle.length - 1);
	}

	/**
	 * Divides the offset to the target by step with integer division, truncating toward zero.
	 * Example: from (100, 100) to (120, 110) with step 10 gives (2, 1). When both parts truncate
	 * to 0 it returns (1, 1). step has to be nonzero; the chase keeps it at 1 or more.
	 */
	public static short[] stepVector(int sourceX, int sourceY, int targetX, int targetY, int step) {
		short[] vector = new short[2];
		vector[0] = (short) ((targetX - sourceX) / step);
		vector[1] = (short) ((targetY - sourceY) / step);
		if (vector[0] == 0 && vector[1] == 0) {
			vector[0] = 1;
			vector[1] = 1;
		}
		return vector;
	}

	/**
	 * Bomb state machine, one tick per frame. Slot 3 holds the state: 0 waits in place, 1 patrols,
	 * 2 chases the player, 3 has caught the player, 4 is hidden on a cooldown before initBomb
	 * respawns it. Nothing moves while bombActive is off, no bombs are loaded, map.enemyIds is
	 * null, following is disabled or RandomUtil.sceneSet is set.
	 */
	public void updateBombs() {
		if (!bombActive)
			return;
		if (bombState == null)
			return;
		if (map.enemyIds == null)
			return;
		if (!(Settings.sceneReady) || RandomUtil.sceneSet)
			return;
		// The chase target is 8 px right of and 8 px above the player's posX and posY.
		int hostX = npcs[currentNpc].posX + 8;
		int hostY = npcs[currentNpc].posY - 8;
		for (int i = 0; i < bombState.length; i++) {
			// A hidden bomb counts down its cooldown and respawns through initBomb when the count
			// reaches 0; that frame also skips the animation step.
			if (bombState[i][3] == 4) {
				bombState[i][6]--;
				if (bombState[i][6] > 0)
					continue;
				initBomb(i);
				continue;
			}
			switch (bombState[i][3]) {
			case 0:
				// Detection is a square test: both axis distances must be under 31 px, so the
				// reach is 30 px along each axis and further along the diagonal. bombsSuppressed
				// blocks new detections but not a chase already under way.
				if (!bombsSuppressed
						&& Math.abs(bombState[i][0] - hostX) < 31
						&& Math.abs(bombState[i][1] - hostY) < 31) {
					// Detection starts a chase with slot 6 at 10, the divisor passed to
					// stepVector.
					bombState[i][3] = 2;
					bombState[i][6] = 10;
				}
				break;
			case 1:
				// Direction 0 steps +3 px on x, 1 steps -3 px on x, 2 steps +3 px on y and 3 steps
				// -3 px on y. After 11 steps, XOR 1 swaps 0 with 1 and 2 with 3, which reverses
				// the patrol.
				int dx = bombState[i][2] == 0 ? 1
						: bombState[i][2] == 1 ? -1 : 0;
				int dy = bombState[i][2] == 2 ? 1
						: bombState[i][2] == 3 ? -1 : 0;
				bombState[i][0] += dx * 3;
				bombState[i][1] += dy * 3;
				bombState[i][4]++;
				if (bombState[i][4] > 10) {
					bombState[i][4] = 0;
					bombState[i][2] ^= 1;
				}
				if (!bombsSuppressed
						&& Math.abs(bombState[i][0] - hostX) < 31
						&& Math.abs(bombState[i][1] - hostY) < 31) {
					bombState[i][3] = 2;
					bombState[i][6] = 10;
				}
				break;
			case 2:
				// Leaving the square puts the bomb in state 0, so a patrolling bomb that loses the
				// player stands still afterwards.
				if (Math.abs(bombState[i][0] - hostX) >= 31
						|| Math.abs(bombState[i][1] - hostY) >= 31) {
					bombState[i][3] = 0;
				} else {
					short[] step = stepVector(bombState[i][0],
							bombState[i][1], hostX, hostY,
							bombState[i][6]);
					// The divisor shrinks from 10 toward 1, so each step covers a larger share of
					// the remaining gap: 1/10, then 1/9, and so on.
					if(bombState[i][6] > 1)
					bombState[i][6]--;
					bombState[i][0] += step[0];
					bombState[i][1] += step[1];
					// A capture needs the bomb within 8 px on both axes, the map state active, and
					// the player on its tile, with posX equal to tileX and posY equal to tileY +
					// 1.
					if (Math.abs(bombState[i][0] - hostX) < 8
							&& Math.abs(bombState[i][1] - hostY) < 8
							&& GameCanvas.state == GameCanvas.stateMap
							&& npcs[currentNpc].posX == npcs[currentNpc].tileX
							&& npcs[currentNpc].posY == npcs[currentNpc].tileY
									+ 1) {
						bombState[i][3] = 3;
						startCombat();
					}
				}
				break;
			// State 3 lasts one tick and then hides the bomb for 300 ticks.
			case 3:
				bombState[i][3] = 4;
				bombState[i][6] = 300;
				break;
			}
			// Slot 5 cycles from 0 to 5 through bombCycle.
			bombState[i][5]++;
			if (bombState[i][5] < bombCycle.length)
				continue;
			bombState[i][5] = 0;
		}
	}

	/**
	 * Skips hidden bombs. Each visible bomb gets a 16 × 6 ellipse at its point that changes size
	 * every 3 frames and a 16 × 35 sprite cell chosen by bombCycle, at depth y + 30, so depth
	 * follows y.
	 */
	public void drawBombs() {
		if (bombState == null)
			return;
		if (map.enemyIds == null)
			return;
		if (!bombActive)
			return;
		for (int i = 0; i < bombState.length; i++) {
			if (bombState[i][3] == 4)
				continue;
			drawCircle(bombState[i][0], bombState[i][1], 16, 6, 2105376, 0,
					GameMIDlet.frameCount % 6 / 3 == 0);
			SpriteRenderer.addRegionCulled(SpriteRenderer.IMG_BOMB, bombState[i][0] - 8, bombState[i][1] - 3,
					16 * bombCycle[bombState[i][5]], 0, 16, 35, 36, (byte) 0,
					bombState[i][1] + 30);
		}
	}

	/**
	 * Format: a short row count, then for each row a short count and that many shorts.
	 */
	public short[][] loadShortGrid(String fileName) {
		DataInputStream dataInput = new DataInputStream(this.getClass()
				.getResourceAsStream(fileName));
		short[][] result = null;
		try {
			short total = dataInput.readShort();
			result = new short[total][];
			for (int i = 0; i < total; i++) {
				short itemCount = dataInput.readShort();
				result[i] = new short[itemCount];
				for (int j = 0; j < itemCount; j++) {
					result[i][j] = dataInput.readShort();
				}
			}
			dataInput.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Format: a short count, then for each item a short-length UTF-8 name and a short-length UTF-8
	 * description. Errors print a line and leave taskItems partly filled.
	 */
	public static void loadTaskItems() {
		try {
			DataInputStream dataInput = new DataInputStream(
					("").getClass().getResourceAsStream("/dat/taskItem.dat"));
			short itemCount = dataInput.readShort();
			taskItems = new Particle[itemCount];
			for (int i = 0; i < itemCount; i++) {
				taskItems[i] = new Particle();
				byte[] nameBytes = new byte[dataInput.readShort()];
				dataInput.read(nameBytes);
				taskItems[i].name = new String(nameBytes, "UTF-8");
				byte[] descBytes = new byte[dataInput.readShort()];
				dataInput.read(descBytes);
				taskItems[i].desc = new String(descBytes, "UTF-8");
			}
			dataInput.close();
		} catch (Exception e) {
			System.out.println("taskItem load error!!!");
		}
	}

	/**
	 * Record layout: a short-length UTF-8 name and description, then 15 shorts in the order
	 * assigned below. Nothing separates records, so the field order has to match the file byte for
	 * byte.
	 */
	public static void loadItems() {
		try {
			DataInputStream dataInput = new DataInputStream(
					("").getClass().getResourceAsStream("/dat/item.dat"));
			short itemCount = dataInput.readShort();
			items = new Item[itemCount];
			for (int i = 0; i < itemCount; i++) {
				items[i] = new Item();
				byte[] nameBytes = new byte[dataInput.readShort()];
				dataInput.read(nameBytes);
				items[i].name = new String(nameBytes, "UTF-8");
				byte[] descBytes = new byte[dataInput.readShort()];
				dataInput.read(descBytes);
				items[i].desc = new String(descBytes, "UTF-8");
				items[i].price = dataInput.readShort();
				items[i].sellPrice = dataInput.readShort();
				items[i].maxHpBoost = dataInput.readShort();
				items[i].maxMpBoost = dataInput.readShort();
				items[i].hpRestore = dataInput.readShort();
				items[i].mpRestore = dataInput.readShort();
				items[i].hpPercent = dataInput.readShort();
				items[i].mpPercent = dataInput.readShort();
				items[i].speedBoost = dataInput.readShort();
				items[i].skillId = dataInput.readShort();
				items[i].targetMode = dataInput.readShort();
				items[i].reusable = dataInput.readShort();
				items[i].cureType = dataInput.readShort();
				items[i].statH = dataInput.readShort();
				items[i].itemType = dataInput.readShort();
			}
			dataInput.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Record layout: a short-length UTF-8 name and description, then 13 shorts in the order
	 * assigned below.
	 */
	public static void loadEquips() {
		try {
			DataInputStream dataInput = new DataInputStream(
					("").getClass().getResourceAsStream("/dat/equip.dat"));
			short itemCount = dataInput.readShort();
			equips = new Equip[itemCount];
			for (int i = 0; i < itemCount; i++) {
				equips[i] = new Equip();
				byte[] nameBytes = new byte[dataInput.readShort()];
				dataInput.read(nameBytes);
				equips[i].name = new String(nameBytes, "UTF-8");
				byte[] descBytes = new byte[dataInput.readShort()];
				dataInput.read(descBytes);
				equips[i].desc = new String(descBytes, "UTF-8");
				equips[i].attack = dataInput.readShort();
				equips[i].defense = dataInput.readShort();
				equips[i].speed = dataInput.readShort();
				equips[i].life = dataInput.readShort();
				equips[i].magic = dataInput.readShort();
				equips[i].luckBonus = dataInput.readShort();
				equips[i].requiredLevel = dataInput.readShort();
				equips[i].statusType = dataInput.readShort();
				equips[i].statusChance = dataInput.readShort();
				equips[i].slotType = dataInput.readShort();
				equips[i].heroRestriction = dataInput.readShort();
				equips[i].price = dataInput.readShort();
				equips[i].type = dataInput.readShort();
			}
			dataInput.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Record layout: name, description, 8 shorts, one int, 10 shorts, then a short-length text of
	 * hit frames. Errors print a line and leave the later entries null.
	 */
	public static void loadSkills() {
		try {
			DataInputStream dataInput = new DataInputStream(
					("").getClass().getResourceAsStream("/dat/skill.dat"));
			short itemCount = dataInput.readShort();
			skills = new Skill[itemCount];
			for (int i = 0; i < itemCount; i++) {
				skills[i] = new Skill();
				byte[] nameBytes = new byte[dataInput.readShort()];
				dataInput.read(nameBytes);
				skills[i].name = new String(nameBytes, "UTF-8");
				byte[] descBytes = new byte[dataInput.readShort()];
				dataInput.read(descBytes);
				skills[i].description = new String(descBytes, "UTF-8");
				skills[i].rule = dataInput.readShort();
				skills[i].type = dataInput.readShort();
				skills[i].animType = dataInput.readShort();
				skills[i].damageMode = dataInput.readShort();
				skills[i].damageRate = dataInput.readShort();
				skills[i].hpCost = dataInput.readShort();
				skills[i].mpCost = dataInput.readShort();
				skills[i].damageBonus = dataInput.readShort();
				// castEffect is the one 4-byte field in a skill record.
				skills[i].castEffect = dataInput.readInt();
				skills[i].hitEffect = dataInput.readShort();
				skills[i].attackBuff = dataInput.readShort();
				skills[i].defenseBuff = dataInput.readShort();
				skills[i].speedBuff = dataInput.readShort();
				skills[i].luckBuff = dataInput.readShort();
				skills[i].statusType = dataInput.readShort();
				skills[i].statusChance = dataInput.readShort();
				skills[i].statusDuration = dataInput.readShort();
				skills[i].cureType = dataInput.readShort();
				skills[i].critBonus = dataInput.readShort();
				byte[] reqBytes = new byte[dataInput.readShort()];
				dataInput.read(reqBytes);
				// The hit frames are a comma-separated list of numbers.
				String[] parts = RandomUtil.split(new String(
						reqBytes, "UTF-8"), ",");
				skills[i].hitFrames = new byte[parts.length];
				for (int j = 0; j < parts.length; j++) {
					// Example: the text "3,7" gives hitFrames {3, 7}.
					skills[i].hitFrames[j] = (byte) RandomUtil.parseInt(parts[j]);
				}
			}
			dataInput.close();
		} catch (Exception e) {
			System.out.println("skill load error!!!");
		}
	}

	// 讀取 人物屬性 資料
	public static void loadProps() {
		// Per record: name, stats 0 and 1, skill list text, max HP and max MP, then stats 2 to 9.
		try {
			DataInputStream dataInput = new DataInputStream(
					("").getClass().getResourceAsStream("/dat/prop.dat"));
			short propCount = dataInput.readShort();
			PropertyTable.names = new String[propCount];
			PropertyTable.skillLists = new byte[propCount][];
			PropertyTable.stats = new short[propCount][10];
			PropertyTable.maxHpMp = new int[propCount][2];
			for (int i = 0; i < propCount; i++) {
				byte[] nameBytes = new byte[dataInput.readShort()];
				dataInput.read(nameBytes);
				PropertyTable.names[i] = new String(
						nameBytes, "UTF-8");
				PropertyTable.stats[i][0] = dataInput.readShort();
				PropertyTable.stats[i][1] = dataInput.readShort();
				byte[] tagBytes = new byte[dataInput.readShort()];
				dataInput.read(tagBytes);
				String tagText = new String(tagBytes, "UTF-8")
						.trim();
				// The literal text "Null" marks no skills; the slot is left null rather than an
				// empty array.
				if (!tagText.equals("Null")) {
					String[] values = RandomUtil.split(tagText, ",");
					PropertyTable.skillLists[i] = new byte[values.length];
					for (int j = 0; j < values.length; j++) {
						PropertyTable.skillLists[i][j] = (byte) RandomUtil.parseInt(values[j]);
					}
				} else {
					PropertyTable.skillLists[i] = null;
				}
				PropertyTable.maxHpMp[i][0] = dataInput.readInt();
				PropertyTable.maxHpMp[i][1] = dataInput.readInt();
				PropertyTable.stats[i][2] = dataInput.readShort();
				PropertyTable.stats[i][3] = dataInput.readShort();
				PropertyTable.stats[i][4] = dataInput.readShort();
				PropertyTable.stats[i][5] = dataInput.readShort();
				PropertyTable.stats[i][6] = dataInput.readShort();
				PropertyTable.stats[i][7] = dataInput.readShort();
				PropertyTable.stats[i][8] = dataInput.readShort();
				PropertyTable.stats[i][9] = dataInput.readShort();
			}
			dataInput.close();
		} catch (Exception e) {
			e.printStackTrace();
			System.out.println("人物属性 load error!!!");
		}
	}

	/**
	 * Format: a short row count, then for each row a byte count and that many shorts. A missing
	 * resource returns null, which loadBomb treats as no bombs.
	 */
	public static short[][] loadShortJagged(String fileName) {
		InputStream stream = "".getClass().getResourceAsStream(fileName);
		if (stream == null)
			return null;
		DataInputStream dataInput = new DataInputStream(stream);
		short[][] result = null;
		try {
			short rowCount = dataInput.readShort();
			result = new short[rowCount][];
			for (int row = 0; row < rowCount; row++) {
				byte columns = dataInput.readByte();
				result[row] = new short[columns];
				for (int col = 0; col < columns; col++) {
					result[row][col] = dataInput.readShort();
				}
			}
			dataInput.close();
			stream.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * Any pending callback fires before being replaced, so none is dropped. runCallback runs the
	 * stored handler once with the stored text and clears both.
	 */
	public static void setCallback(RandomUtil script, String label) {
		runCallback();
		callbackScript = script;
		callbackLabel = label;
	}

	/**
	 * Does nothing when no callback is pending, so fades and the letterbox can call it on every
	 * finish.
	 */
	public static void runCallback() {
		if (callbackScript == null)
			return;
		callbackScript.finishLabel(callbackLabel);
		callbackScript = null;
		callbackLabel = null;
	}

	/**
	 * Pauses the battle until this type's timeline finishes. Only the most recent type is
	 * remembered, so an older timeline of another type ends without unpausing.
	 */
	public static void addEffectTimeline(int x, int y, int type, int facing) { 
		pauseBattleFor(type);
		effectTimelines.addElement(new int[] { x, y, type, facing, 0 });
	}

	/**
	 * Timeline player for queued timelines, each record {x, y, type, facing, frame}. Every branch
	 * names its effects with a key frame, and addEffectAt, setBlackoutAt, setShakeAt and setFlashAt
	 * act only when frame equals that key, so each fires once. frameDuration is the length of that
	 * type's timeline; when frame reaches it the record is removed and, if it was the pending
	 * type, BattleScene is unpaused. Facing 0 uses positions as given; any other facing mirrors
	 * the fixed tables as viewWidth - x.
	 */
	public static void updateEffectTimelines() {
		int frameDuration = 0;
		// Walks backward so that removing the current record does not skip the next one.
		for (int i = effectTimelines.size() - 1; i >= 0; i--) {
			int[] event = (int[]) effectTimelines.elementAt(i);
			switch (event[2]) {
			// Type 0 places one effect of id 0 at the record's point on frame 5 and lasts 15
			// frames.
			case 0:
				frameDuration = 0x0F;
				addEffectAt(5, event[4], event[0], event[1], event[2],
						event[3], event[1]);
				break;
			// Type 1 lasts 20 frames: a 6-frame flash and an 8-frame shake start at frame 5, and
			// effects land 48, 28 and 8 px from the point on frames 5, 6 and 7, to the right for
			// facing 0 and to the left otherwise.
			case 1:
				frameDuration = 0x14;
				setFlashAt(0x05, event[4], 0x06);
				addEffectAt(5, event[4], event[0] + 0x30 * (event[3] == 0 ? 1 : -1),
						event[1], event[2], event[3], event[1]);
				addEffectAt(6, event[4], event[0] + 0x1C * (event[3] == 0 ? 1 : -1),
						event[1], event[2], event[3], event[1]);
				addEffectAt(7, event[4], event[0] + 0x08 * (event[3] == 0 ? 1 : -1),
						event[1], event[2], event[3], event[1]);
				setShakeAt(5, event[4], 8);
				break;
			// Type 2 (30 frames) starts a 12-frame blackout at frame 0, puts effect 0x13 at every
			// bossPosC point on frame 1, flashes at 6 and shows its own effect at 10.
			case 2:
				frameDuration = 0x1E;
				setBlackoutAt(0, event[4], 12);
				for (int j = 0; j < bossPosC.length; j++) {
					addEffectAt(1, event[4], event[3] == 0 ? bossPosC[j][0]
							: TileMap.viewWidth - bossPosC[j][0],
							bossPosC[j][1], 0x13, event[3], event[1]);
				}
				addEffectAt(10, event[4], event[0], event[1],
						event[2], event[3], event[1]);
				setFlashAt(0x06, event[4], 4);
				break;
			// Type 3 (25 frames) drops eleven effects of id 3 at bossPosB points, 20 px above
			// each, on frames 1 to 7, all at depth bossPosB[0][1], which is 155.
			case 3:
				frameDuration = 0x19;
				setFlashAt(0x06, event[4], 10);
				addEffectAt(1, event[4], event[3] == 0 ? bossPosB[0][0]
						: TileMap.viewWidth - bossPosB[0][0],
						bossPosB[0][1] - 20, 3, event[3], bossPosB[0][1]);
				addEffectAt(3, event[4], event[3] == 0 ? bossPosB[1][0]
						: TileMap.viewWidth - bossPosB[1][0],
						bossPosB[1][1] - 20, 3, event[3], bossPosB[0][1]);
				addEffectAt(3, event[4], event[3] == 0 ? bossPosB[2][0]
						: TileMap.viewWidth - bossPosB[2][0],
						bossPosB[2][1] - 20, 3, event[3], bossPosB[0][1]);
				addEffectAt(4, event[4], event[3] == 0 ? bossPosB[3][0]
						: TileMap.viewWidth - bossPosB[3][0],
						bossPosB[3][1] - 20, 3, event[3], bossPosB[0][1]);
				addEffectAt(5, event[4], event[3] == 0 ? bossPosB[4][0]
						: TileMap.viewWidth - bossPosB[4][0],
						bossPosB[4][1] - 20, 3, event[3], bossPosB[0][1]);
				addEffectAt(5, event[4], event[3] == 0 ? bossPosB[5][0]
						: TileMap.viewWidth - bossPosB[5][0],
						bossPosB[5][1] - 20, 3, event[3], bossPosB[0][1]);
				addEffectAt(6, event[4], event[3] == 0 ? bossPosB[6][0]
						: TileMap.viewWidth - bossPosB[6][0],
						bossPosB[6][1] - 20, 3, event[3], bossPosB[0][1]);
				addEffectAt(6, event[4], event[3] == 0 ? bossPosB[7][0]
						: TileMap.viewWidth - bossPosB[7][0],
						bossPosB[7][1] - 20, 3, event[3], bossPosB[0][1]);
				addEffectAt(7, event[4], event[3] == 0 ? bossPosB[8][0]
						: TileMap.viewWidth - bossPosB[8][0],
						bossPosB[8][1] - 20, 3, event[3], bossPosB[0][1]);
				addEffectAt(7, event[4], event[3] == 0 ? bossPosB[9][0]
						: TileMap.viewWidth - bossPosB[9][0],
						bossPosB[9][1] - 20, 3, event[3], bossPosB[0][1]);
				addEffectAt(7, event[4], event[3] == 0 ? bossPosB[10][0]
						: TileMap.viewWidth - bossPosB[10][0],
						bossPosB[10][1] - 20, 3, event[3], bossPosB[0][1]);
				break;
			case 4:
				frameDuration = 0x19;
				addEffectAt(1, event[4], event[0], event[1] - 20, 0x03,
						event[3], event[1]);
				addEffectAt(0xC, event[4], event[0], event[1], 4, event[3],
						event[1]);
				setFlashAt(7, event[4], 4);
				setShakeAt(0xF, event[4], 6);
				break;
			// Type 5 blacks out for its full 20 frames and puts effect 5 50 px above each bossPosA
			// point on frames 3 to 12, at depth 1000.
			case 5:
				frameDuration = 0x14;
				setBlackoutAt(0, event[4], frameDuration);
				setShakeAt(3, event[4], 12);
				addEffectAt(3, event[4], event[3] == 0 ? bossPosA[0][0]
						: TileMap.viewWidth - bossPosA[0][0], bossPosA[0][1] - 50, 5,
						event[3], 1000);
				addEffectAt(5, event[4], event[3] == 0 ? bossPosA[1][0]
						: TileMap.viewWidth - bossPosA[1][0], bossPosA[1][1] - 50, 5,
						event[3], 1000);
				addEffectAt(6, event[4], event[3] == 0 ? bossPosA[2][0]
						: TileMap.viewWidth - bossPosA[2][0], bossPosA[2][1] - 50, 5,
						event[3], 1000);
				addEffectAt(7, event[4], event[3] == 0 ? bossPosA[3][0]
						: TileMap.viewWidth - bossPosA[3][0], bossPosA[3][1] - 50, 5,
						event[3], 1000);
				addEffectAt(7, event[4], event[3] == 0 ? bossPosA[4][0]
						: TileMap.viewWidth - bossPosA[4][0], bossPosA[4][1] - 50, 5,
						event[3], 1000);
				addEffectAt(7, event[4], event[3] == 0 ? bossPosA[5][0]
						: TileMap.viewWidth - bossPosA[5][0], bossPosA[5][1] - 50, 5,
						event[3], 1000);
				addEffectAt(8, event[4], event[3] == 0 ? bossPosA[6][0]
						: TileMap.viewWidth - bossPosA[6][0], bossPosA[6][1] - 50, 5,
						event[3], 1000);
				addEffectAt(9, event[4], event[3] == 0 ? bossPosA[7][0]
						: TileMap.viewWidth - bossPosA[7][0], bossPosA[7][1] - 50, 5,
						event[3], 1000);
				addEffectAt(0xA, event[4], event[3] == 0 ? bossPosA[8][0]
						: TileMap.viewWidth - bossPosA[8][0], bossPosA[8][1] - 50, 5,
						event[3], 1000);
				addEffectAt(0xB, event[4], event[3] == 0 ? bossPosA[9][0]
						: TileMap.viewWidth - bossPosA[9][0], bossPosA[9][1] - 50, 5,
						event[3], 1000);
				addEffectAt(0xC, event[4], event[3] == 0 ? bossPosA[10][0]
						: TileMap.viewWidth - bossPosA[10][0], bossPosA[10][1] - 50, 5,
						event[3], 1000);
				break;
			case 6:
				frameDuration = 0x19;
				for (int j = 0; j < bossPosC.length; j++) {
					addEffectAt(3, event[4], event[3] == 0 ? bossPosC[j][0]
							: TileMap.viewWidth - bossPosC[j][0], bossPosC[j][1], 0x06,
							event[3], event[1]);
					addEffectAt(0xC, event[4], event[3] == 0 ? bossPosC[j][0]
							: TileMap.viewWidth - bossPosC[j][0], bossPosC[j][1], 0x34,
							event[3], event[1]);
				}
				setShakeAt(0xC, event[4], 0x0A);
				break;
			case 7:
				frameDuration = 0x1E;
				setBlackoutAt(0, event[4], frameDuration);
				setShakeAt(0x16, event[4], 6);
				addEffectAt(3, event[4], event[0], event[1], 0x07,
						event[3], event[1]);
				addEffectAt(8, event[4], event[0], event[1], 0x07,
						event[3], event[1]);
				addEffectAt(0xD, event[4], event[0], event[1], 0x07,
						event[3], event[1]);
				addEffectAt(0x14, event[4], event[0], event[1], 0x33,
						event[3], event[1]);
				break;
			// Type 8 places its effects at the screen edge, x 0 for facing 0 or viewWidth
			// otherwise, on frames 3 and 7.
			case 8:
				frameDuration = 0x0F;
				setBlackoutAt(0, event[4], frameDuration);
				setFlashAt(7, event[4], 4);
				addEffectAt(3, event[4], event[3] == 0 ? 0
						: TileMap.viewWidth, event[1], event[2], event[3],
						event[1]);
				addEffectAt(7, event[4], event[3] == 0 ? 0
						: TileMap.viewWidth, event[1], event[2], event[3],
						event[1]);
				break;
			// Types 9 and 12 share one 25-frame timeline with effect 9 on frames 3 and 12.
			case 9:
			case 0xC:
				frameDuration = 0x19;
				setBlackoutAt(0, event[4], frameDuration);
				addEffectAt(3, event[4], event[0], event[1], 9,
						event[3], event[1]);
				addEffectAt(12, event[4], event[0], event[1], 9,
						event[3], event[1]);
				break;
			case 10:
				frameDuration = 0x1E;
				addEffectAt(0, event[4], event[0], event[1], event[2],
						event[3], event[1]);
				break;
			case 11:
				frameDuration = 0x1E;
				setBlackoutAt(0, event[4], frameDuration);
				addEffectAt(3, event[4], event[0], event[1], 9,
						event[3], event[1]);
				addEffectAt(0xC, event[4], event[0], event[1], event[2],
						event[3], event[1]);
				break;
			case 13:
				frameDuration = 0x1E;
				setBlackoutAt(0, event[4], frameDuration);
				addEffectAt(3, event[4], event[0], event[1], 0x0D,
						event[3], event[1]);
				addEffectAt(0xF, event[4], event[0], event[1], 0x35,
						event[3], event[1]);
				break;
			case 14:
				frameDuration = 0x1E;
				setBlackoutAt(0, event[4], frameDuration);
				addEffectAt(3, event[4], event[0], event[1], 0x0D,
						event[3], event[1]);
				addEffectAt(0xF, event[4], event[0], event[1], 0x36,
						event[3], event[1]);
				break;
			case 15:
				frameDuration = 0x19;
				setBlackoutAt(0, event[4], frameDuration);
				addEffectAt(3, event[4], event[0], event[1], 0x0D,
						event[3], event[1]);
				addEffectAt(0xC, event[4], event[0], event[1], 9,
						event[3], event[1]);
				break;
			case 16:
				frameDuration = 0x19;
				setShakeAt(0x12, event[4], 6);
				setFlashAt(0x12, event[4], 2);
				for (int j = 0; j < bossPosC.length; j++) {
					addEffectAt(3, event[4], event[3] == 0 ? bossPosC[j][0]
							: TileMap.viewWidth - bossPosC[j][0], bossPosC[j][1], 0x0D,
							event[3], event[1]);
					addEffectAt(0xF, event[4], event[3] == 0 ? bossPosC[j][0]
							: TileMap.viewWidth - bossPosC[j][0], bossPosC[j][1], 0x10,
							event[3], event[1]);
				}
				break;
			case 0x11:
				frameDuration = 0x19;
				setBlackoutAt(0, event[4], frameDuration);
				for (int j = 0; j < bossPosC.length; j++) {
					addEffectAt(3, event[4], event[3] == 0 ? bossPosC[j][0]
							: TileMap.viewWidth - bossPosC[j][0], bossPosC[j][1], 0x11,
							event[3], event[1]);
				}
				break;
			case 0x12:
				frameDuration = 0x0F;
				addEffectAt(3, event[4], event[0], event[1], 0x12,
						event[3], event[1]);
				break;
			case 0x13:
				frameDuration = 0x19;
				setFlashAt(2, event[4], 0x14);
				addEffectAt(1, event[4], event[3] == 0 ? bossPosB[0][0]
						: TileMap.viewWidth - bossPosB[0][0], bossPosB[0][1],
						0x13, event[3], bossPosB[0][1]);
				addEffectAt(5, event[4], event[3] == 0 ? bossPosB[1][0]
						: TileMap.viewWidth - bossPosB[1][0], bossPosB[1][1],
						0x13, event[3], bossPosB[0][1]);
				addEffectAt(5, event[4], event[3] == 0 ? bossPosB[2][0]
						: TileMap.viewWidth - bossPosB[2][0], bossPosB[2][1],
						0x13, event[3], bossPosB[0][1]);
				addEffectAt(7, event[4], event[3] == 0 ? bossPosB[3][0]
						: TileMap.viewWidth - bossPosB[3][0], bossPosB[3][1],
						0x13, event[3], bossPosB[0][1]);
				addEffectAt(0xA, event[4], event[3] == 0 ? bossPosB[4][0]
						: TileMap.viewWidth - bossPosB[4][0], bossPosB[4][1],
						0x13, event[3], bossPosB[0][1]);
				addEffectAt(0xA, event[4], event[3] == 0 ? bossPosB[5][0]
						: TileMap.viewWidth - bossPosB[5][0], bossPosB[5][1],
						0x13, event[3], bossPosB[0][1]);
				addEffectAt(0xC, event[4], event[3] == 0 ? bossPosB[6][0]
						: TileMap.viewWidth - bossPosB[6][0], bossPosB[6][1],
						0x13, event[3], bossPosB[0][1]);
				addEffectAt(0xC, event[4], event[3] == 0 ? bossPosB[7][0]
						: TileMap.viewWidth - bossPosB[7][0], bossPosB[7][1],
						0x13, event[3], bossPosB[0][1]);
				addEffectAt(0xF, event[4], event[3] == 0 ? bossPosB[8][0]
						: TileMap.viewWidth - bossPosB[8][0], bossPosB[8][1],
						0x13, event[3], bossPosB[0][1]);
				addEffectAt(0xF, event[4], event[3] == 0 ? bossPosB[9][0]
						: TileMap.viewWidth - bossPosB[9][0], bossPosB[9][1],
						0x13, event[3], bossPosB[0][1]);
				addEffectAt(0xF, event[4], event[3] == 0 ? bossPosB[10][0]
						: TileMap.viewWidth - bossPosB[10][0], bossPosB[10][1],
						0x13, event[3], bossPosB[0][1]);
				break;
			// Type 0x14 (21 frames) sends effect 0x37 along five rows from y 80 to 208, 32 px
			// apart, on frames 3, 5, 7, 4 and 6, then effect 0x14 at the point on frames 10, 13
			// and 16; when it ends, every skill effect is cleared.
			case 0x14:
				frameDuration = 0x15;
				addEffectAt(3, event[4], event[3] == 0 ? 0
						: TileMap.viewWidth, 80, 0x37, event[3], 0);
				addEffectAt(5, event[4], event[3] == 0 ? 0
						: TileMap.viewWidth, 112, 0x37, event[3], 0);
				addEffectAt(7, event[4], event[3] == 0 ? 0
						: TileMap.viewWidth, 144, 0x37, event[3], 0);
				addEffectAt(4, event[4], event[3] == 0 ? 0
						: TileMap.viewWidth, 176, 0x37, event[3], 0);
				addEffectAt(6, event[4], event[3] == 0 ? 0
						: TileMap.viewWidth, 208, 0x37, event[3], 0);
				addEffectAt(0xA, event[4], event[0], event[1], 0x14,
						event[3], event[1]);
				addEffectAt(0xD, event[4], event[0], event[1], 0x14,
						event[3], event[1]);
				addEffectAt(16, event[4], event[0], event[1], 0x14,
						event[3], event[1]);
				break;
			case 25:
				frameDuration = 0x0A;
				addEffectAt(0, event[4], event[0], event[1], 0x11,
						event[3], event[1]);
				break;
			case 26:
				frameDuration = 0x0A;
				addEffectAt(1, event[4], event[0], event[1], 0x1A,
						event[3], event[1]);
				break;
			case 27:
				frameDuration = 0x0A;
				addEffectAt(5, event[4], event[0], event[1], 0x38,
						event[3], event[1]);
				break;
			case 28:
				frameDuration = 0x0A;
				addEffectAt(0, event[4], event[0], event[1], 0x0D,
						event[3], event[1]);
				addEffectAt(2, event[4], event[0], event[1], 0x0D,
						event[3], event[1]);
				addEffectAt(4, event[4], event[0], event[1], 0x0D,
						event[3], event[1]);
				break;
			// Type 29 (30 frames) combines eight bossPosB drops (the first 20 px up, the rest 25
			// px) with four bossPosA effects of id 4, 40 px up, on frames 6 to 12, then a flash at
			// 7 and a shake at 15.
			case 29:
				frameDuration = 0x1E;
				addEffectAt(1, event[4], event[3] == 0 ? bossPosB[0][0]
						: TileMap.viewWidth - bossPosB[0][0],
						bossPosB[0][1] - 20, 3, event[3], bossPosB[0][1]);
				addEffectAt(3, event[4], event[3] == 0 ? bossPosB[1][0]
						: TileMap.viewWidth - bossPosB[1][0],
						bossPosB[1][1] - 25, 3, event[3], bossPosB[0][1]);
				addEffectAt(3, event[4], event[3] == 0 ? bossPosB[2][0]
						: TileMap.viewWidth - bossPosB[2][0],
						bossPosB[2][1] - 25, 3, event[3], bossPosB[0][1]);
				addEffectAt(4, event[4], event[3] == 0 ? bossPosB[3][0]
						: TileMap.viewWidth - bossPosB[3][0],
						bossPosB[3][1] - 25, 3, event[3], bossPosB[0][1]);
				addEffectAt(5, event[4], event[3] == 0 ? bossPosB[4][0]
						: TileMap.viewWidth - bossPosB[4][0],
						bossPosB[4][1] - 25, 3, event[3], bossPosB[0][1]);
				addEffectAt(5, event[4], event[3] == 0 ? bossPosB[5][0]
						: TileMap.viewWidth - bossPosB[5][0],
						bossPosB[5][1] - 25, 3, event[3], bossPosB[0][1]);
				addEffectAt(6, event[4], event[3] == 0 ? bossPosB[6][0]
						: TileMap.viewWidth - bossPosB[6][0],
						bossPosB[6][1] - 25, 3, event[3], bossPosB[0][1]);
				addEffectAt(6, event[4], event[3] == 0 ? bossPosB[7][0]
						: TileMap.viewWidth - bossPosB[7][0],
						bossPosB[7][1] - 25, 3, event[3], bossPosB[0][1]);
				addEffectAt(6, event[4], event[3] == 0 ? bossPosA[1][0]
						: TileMap.viewWidth - bossPosA[1][0],
						bossPosA[1][1] - 40, 4, event[3], bossPosA[0][1]);
				addEffectAt(8, event[4], event[3] == 0 ? bossPosA[2][0]
						: TileMap.viewWidth - bossPosA[2][0],
						bossPosA[2][1] - 40, 4, event[3], bossPosA[0][1]);
				addEffectAt(0xA, event[4], event[3] == 0 ? bossPosA[3][0]
						: TileMap.viewWidth - bossPosA[3][0],
						bossPosA[3][1] - 40, 4, event[3], bossPosA[0][1]);
				addEffectAt(0xC, event[4], event[3] == 0 ? bossPosA[4][0]
						: TileMap.viewWidth - bossPosA[4][0],
						bossPosA[4][1] - 40, 4, event[3], bossPosA[0][1]);
				setFlashAt(7, event[4], 4);
				setShakeAt(0xF, event[4], 6);
				break;
			// Unlisted types, like type 10, show their own id as one effect on frame 0 and last 30
			// frames.
			default:
				frameDuration = 0x1E;
				addEffectAt(0, event[4], event[0], event[1], event[2],
						event[3], event[1]);
				break;
			}
			// The frame advances only after the checks, so key frame 0 fires on the first update.
			event[4]++;
			if (event[4] >= frameDuration) {
				resumeBattleFor(event[2]);
				effectTimelines.removeElementAt(i);
				if (event[2] == 0x14) {
					skillEffects.removeAllElements();
				}
			}
		}
	}

	// 設定 BattleScene.blackoutTimer
	static void setBlackoutAt(int keyFrame, int frame, int duration) {
		if (frame == keyFrame) {
			BattleScene.blackoutTimer = duration;
		}
	}

	// 設定 BattleScene.shakeTime
	static void setShakeAt(int keyFrame, int frame, int duration) {
		if (frame == keyFrame) {
			BattleScene.shakeTime = duration;
		}
	}

	// 設定 BattleScene.flashTimer
	static void setFlashAt(int keyFrame, int frame, int duration) {
		if (frame == keyFrame) {
			BattleScene.flashTimer = duration;
		}
	}

	static void addEffectAt(int keyFrame, int frame, int x, int y,
			int effectId, int facing, int depth) {
		if (frame == keyFrame) {
			addSkillEffect(x, y, effectId, facing, depth);
		}
	}

	static void pauseBattleFor(int type) {
		BattleScene.paused = true;
		pausingTimelineType = type;
	}

	static void resumeBattleFor(int type) {
		if (type == pausingTimelineType) {
			BattleScene.paused = false;
			pausingTimelineType = -1;
		}
	}

	/**
	 * A new effect starts at motion step 0 with a hold count of 0, so its first draw loads that
	 * step's hold value.
	 */
	public static void addSkillEffect(int x, int y, int effectId,
			int facing, int depth) {
		skillEffects.addElement(new int[] { x, y, 0, effectId, facing, 0,
				depth });
	}

	// 繪製技能特效並推進其影格, 播放完畢即移除
	public static void drawSkillEffects(int camX, int camY, int z) {
		for (int i = skillEffects.size() - 1; i >= 0; i--) {
			int[] entry = (int[]) skillEffects.elementAt(i);
			int depth = entry[6] + z;
			drawsFrameParts = false;
			// The effect id is looked up in PropertyTable.effectIds, and that index selects the
			// effect's motion, frame, clip and image tables; only motion face 0 is read.
			byte mode = indexOfByte(entry[3], PropertyTable.effectIds);
			// Motion values for the current step: 0 is the frame, 1 the flip, 2 the hold ticks, 3
			// and 4 the x offsets for facing 0 and for other facings, and 5 the y offset; the
			// offsets are negated before use.
			byte effectFrame = (byte) PropertyTable.motionValue(
					PropertyTable.effectMoves[mode][0][entry[2]], 0);
			int flipValue = PropertyTable.motionValue(
					PropertyTable.effectMoves[mode][0][entry[2]], 1);
			// Facing 1 inverts the flip bit; other facings keep it.
			byte flipH = (byte) (entry[4] == 1 ? flipValue ^ 1 : flipValue);
			// A step with hold h is drawn for h frames: the count is reloaded at 0, drops after
			// each draw, and the step advances when it reaches 0. Example: h 2 draws twice and h 1
			// draws once.
			if (entry[5] <= 0) {
				entry[5] = PropertyTable.motionValue(
						PropertyTable.effectMoves[mode][0][entry[2]], 2);
			}
			entry[5]--;
			short offsetX = (short) -PropertyTable.motionValue(PropertyTable.effectMoves[mode][0][entry[2]], 3);
			short mirroredOffsetX = (short) -PropertyTable.motionValue(PropertyTable.effectMoves[mode][0][entry[2]], 4);
			short offsetY = (short) -PropertyTable.motionValue(PropertyTable.effectMoves[mode][0][entry[2]], 5);
			short imageId = PropertyTable.effectImageIds[mode];
			// Effects with a frame table are assembled from pieces; others draw one clip from
			// effectClips.
			drawsFrameParts = PropertyTable.effectFrames[mode] != null;
			if (drawsFrameParts) {
				SpriteRenderer.drawFramePartsAt(
						imageId,
						PropertyTable.effectFrames[mode],
						PropertyTable.effectClips[mode],
						camX + entry[0]
								+ (entry[4] == 0 ? offsetX : mirroredOffsetX),
						camY + entry[1] + offsetY, effectFrame,
						flipH != 0, depth);
			} else {
				SpriteRenderer.addImageRegionBytes(imageId,
						camX + entry[0] + (entry[4] == 0 ? offsetX : mirroredOffsetX),
						camY + entry[1] + offsetY,
						PropertyTable.effectClips[mode][effectFrame], 36,
						flipH, depth);
			}
			// The short-circuit keeps the step from advancing while ticks remain; after the last
			// step of face 0 the effect is removed.
			if (entry[5] == 0 && ++entry[2] >= PropertyTable.effectMoves[mode][0].length) {
				skillEffects.removeElementAt(i);
			}
		}
	}
}
