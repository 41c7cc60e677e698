/**
 * Runs a turn-based battle between up to three enemies and up to three party members, keeping both
 * sides, the turn cursor and the menu state in static fields that the static target helpers and
 * the single instance share. Each frame, updateBattle first copies the state requested through
 * switchBattleState. State 0 sorts turnOrder by speed and starts a round, state 1 checks for a win
 * or loss and picks the next unit, and state 3 either opens the command bar (state 4) for a party
 * unit or runs doEnemyMove. attackHero, useSkill, useItem, flee and defend fill the action fields,
 * and state 9 then plays them through updateAnimation, which applies damage, cures, buffs and
 * status at fixed steps before nextAction hands over the turn. keyPressed drives the menu states 4
 * to 8 and the result states 10 and 11, drawBattle draws whatever state is current, and state 12
 * passes control back to GameCanvas.
 */
public class BattleScene {
	/**
	 * Hero.side is tested against 0 directly in getTeam, singles and dealDamage, so the enemy side
	 * must stay 0.
	 */
	static final byte SIDE_ENEMY  = 0;
	static final byte SIDE_PARTY  = 1;

	protected static final byte ACTION_IDLE     = 0;
	protected static final byte ACTION_MOVE     = 1;
	protected static final byte ACTION_ATTACK   = 2;
	protected static final byte ACTION_SKILL    = 3;
	protected static final byte ACTION_ITEM     = 4;
	protected static final byte ACTION_FLEE     = 5;
	protected static final byte ACTION_DEFEND   = 6;
	protected static final byte ACTION_WAIT     = 7;

	protected static final byte ACTION_HIT      = 8;
	protected static final byte ACTION_DIE      = 9;
	protected static final byte ACTION_REVIVE   = 10;
	protected static final byte ACTION_CAST     = 11;

	protected static final byte ACTION_END      = 12;

	/**
	 * battleState changes only at the top of updateBattle, where nextBattleState is copied in. A
	 * switch made during a frame therefore takes effect on the next call, and keyPressed in the
	 * same frame still sees the old state.
	 */
	static int battleState;
	static int nextBattleState;
	/**
	 * State that cancelling target selection goes back to; enterTargetMode records it from
	 * battleState.
	 */
	static int returnState;
	/**
	 * Frame counter reset by switchBattleState and showMessages. State 2 waits until it reaches
	 * 20, drawMessageBox uses it for the slide-in, and state 10 ignores keys while it is below 3.
	 */
	static int stateCounter;
	/**
	 * Gates command 5 in keyPressed and decides whether drawCommandBar marks that icon as
	 * disabled.
	 */
	static boolean canEscape;
	/**
	 * On a party wipe, true shows the defeat message and goes to state 11; false calls
	 * offerPayItem(9) and goes straight to state 12.
	 */
	static boolean playerLost;
	// turn order: [speed, slot] where slot >= 10 means party[slot - 10]
	short[][] turnOrder;
	/**
	 * Index into turnOrder of the unit acting now. resetCombatantStates sets it to 0 and
	 * nextAction advances it; once it reaches turnOrder.length, state 1 starts a new round.
	 */
	int turnIndex;
	/**
	 * Copied from TileMap.battleBg by initHeroes; backgroundImg draws image 9 for values 0 to 3
	 * and nothing for any other value.
	 */
	static int backgroundType;

	/**
	 * Fixed three-slot arrays; enemyCount and partyCount give how many leading slots are in use,
	 * and every loop here stops at those counts.
	 */
	static Hero[] enemies = new Hero[3];
	static Hero[] party = new Hero[3];

	static int enemyCount;
	static int partyCount;
	/**
	 * When true, dealDamage sets to 0 any damage from an attacker on side 0 in modes 1, 2 and 3.
	 */
	static boolean enemyAttacksDisabled;
	/**
	 * Set by command 6. It makes state 7 treat menuCursor as a skill id and blocks cancelling; the
	 * skill branch of state 7 clears it.
	 */
	static boolean forcedSkill;
	/**
	 * While true, state 1 returns before checking the result or choosing a unit.
	 * performScriptedSkill sets it, and initHeroes is what clears it here.
	 */
	static boolean scriptedAction;

	/**
	 * Set by the constructor so the static performScriptedSkill can reach instance methods.
	 */
	static BattleScene instance;

	/**
	 * Indexed by Hero.posIndex. updateAnimation treats rows 0 to 2 and rows 3 to 5 as opposite
	 * columns, and resetUnitPosition returns a unit to its row.
	 */
	public static final short[][] SLOT_POS = { { 65, 80 }, { 30, 110 }, { 65, 130 }, { 125, 80 }, { 155, 110 }, { 125, 130 } };
	public static final short[][] FOE_POS_LEFT = { { 20, 145 }, { 30, 210 }, { 40, 245 }, { 50, 165 } };
	public static final short[][] FOE_POS_RIGHT = { { 150, 145 }, { 165, 210 }, { 175, 245 }, { 185, 165 } };

	public static final int MAX_COMBATANTS = 10;

	/**
	 * Each press of key code 35 is counted, whatever the battle state.
	 */
	static int hashKeyCount;
	/**
	 * initHeroes sets this to 0 and checkGameOver rewrites it on each pass through state 1.
	 */
	static int battleResult = 1;
	/**
	 * Whose turn it is. The target helpers read its side to tell allies from opponents, and the
	 * command bar reads its flags.
	 */
	static Hero currentUnit;
	/**
	 * Index of currentUnit within its own side's array, with the 10 offset from turnOrder removed;
	 * it picks the highlighted player card and the starting cursor for target mode 1.
	 */
	static int currentUnitSlot;
	/**
	 * When true, updateBattle skips Settings.runBattleEvents for that frame.
	 */
	static boolean eventsSuspended;
	/**
	 * Vertical offset added to the background, units, effects and target cursors; updateShake sets
	 * it.
	 */
	static int shakeOffset;
	/**
	 * Frames left for the full-screen flash, which alternates color by frame parity; drawBattle
	 * counts it down.
	 */
	static int flashTimer;
	/**
	 * Frames left for the full-screen dark overlay; drawBattle counts it down.
	 */
	static int blackoutTimer;
	/**
	 * Frames of shaking left. updateShake counts down only positive values, so a negative value
	 * keeps the screen shaking until it is set to 0.
	 */
	static int shakeTime;
	/**
	 * Set when a party unit's command bar opens and cleared by nextAction; drawCommandBar uses it
	 * to highlight that unit's card.
	 */
	boolean highlightActive;
	int[] tickedBoxColors = { 79439, 10551295, 79439, 3276770, 628154 };
	int idleCounter = 0;
	/**
	 * Command bar index from 0 to 6: attack, skill, item, defend, shop, flee and the special
	 * skill, in the order keyPressed handles them.
	 */
	int commandCursor;
	byte[] spriteTable;

	/**
	 * Values stored in actionKind; state 7 of keyPressed switches on them to decide what a
	 * confirmed target does.
	 */
	public static final int ACTION_KIND_ATTACK = 0;
	public static final int ACTION_KIND_SKILL = 1;
	public static final int ACTION_KIND_ITEM = 2;
	public static final int ACTION_KIND_FLEE = 3;
	public static final int ACTION_KIND_DEFEND = 4;

	/**
	 * Current action fields. attackHero, useSkill, useItem, flee and defend fill them, and
	 * updateAnimation, applyHitFrame, dealDamage, applyStatus and cureStatus read them while state
	 * 9 plays the action.
	 */
	Hero actingUnit;
	Hero[] targets;
	int actionKind;
	/**
	 * Holds the item id for item actions, since useItem writes the item id here and dealDamage
	 * mode 4 reads it.
	 */
	int skillId;
	/**
	 * Chooses the script in updateAnimation: 0 melee, 2 and 3 the cast script, 5 defend, 6 flee.
	 * Other values match no script.
	 */
	int animType;
	/**
	 * 1 scales attack against defense, 2 scales with the attacker's level, 3 is the fixed
	 * damageBonus, and 4 restores from item data.
	 */
	int damageMode;
	int damageRate;
	int damageBonus;
	int castEffect;
	int hitEffect;
	/**
	 * Four per-action stat changes in the order attack, defense, speed and luck, copied into
	 * statBonuses by applyStatBuffs.
	 */
	byte[] statBuffs = new byte[4];
	int statusType;
	int statusDuration;
	/**
	 * A quarter of the amount from the last dealDamage call; applyStatus stores it as the strength
	 * of a poison it inflicts.
	 */
	int poisonDamage;
	int cureType;
	int critChance;
	int statusChance;
	/**
	 * Values of hitFrameCounter at which applyHitFrame cures and damages the targets.
	 */
	byte[] hitFrames;
	String actionName;

	/**
	 * statusType 1 knocks the target out at once, and statusType 2 and above index Hero.buffs at
	 * statusType - 2, so poison uses row 0. cureType uses the same numbering.
	 */
	public static final byte STATUS_NONE = 0;
	public static final byte STATUS_KNOCKOUT = 1;
	public static final byte STATUS_POISON = 2;
	public static final byte STATUS_PARALYSIS = 3;
	public static final byte STATUS_SLEEP = 4;
	public static final byte STATUS_CONFUSION = 5;
	public static final byte STATUS_SEAL = 6;
	public static final byte STATUS_STONE = 7;

	static int lastStatusType;

	public static final byte ANIM_MELEE = 0;
	public static final byte ANIM_RANGED = 1;
	public static final byte ANIM_MAGIC = 2;
	public static final byte ANIM_SPECIAL = 4;
	public static final byte ANIM_DEFEND = 5;
	public static final byte ANIM_FLEE = 6;

	/**
	 * The step being run and the step requested for the next call; updateAnimation copies the
	 * second into the first one call later.
	 */
	int subState;
	int nextSubState;
	/**
	 * Frames spent at step 6; at 10 the action ends and the turn passes on.
	 */
	int ticks;
	/**
	 * While true, updateAnimation still calls applyHitFrame when subState is 2 but returns before
	 * advancing any step.
	 */
	static boolean paused;
	/**
	 * Counts updateAnimation calls made while subState is 2; nextAction resets it so each action's
	 * hitFrames count from 0.
	 */
	private int hitFrameCounter;

	public static final byte STEP_START = 0;
	public static final byte STEP_CAST = 1;
	public static final byte STEP_HIT = 2;
	public static final byte STEP_IMPACT = 3;
	public static final byte STEP_APPLY = 4;

	/**
	 * Cursor into enemies (mode 2) or party (modes 1, 4 and 6); enterTargetMode leaves it at -1
	 * for group modes.
	 */
	static int targetIndex;
	/**
	 * Target rule of the chosen command, using the same codes as getTargetList; it selects the
	 * cursor drawing, the cycling and getSelectedTargets.
	 */
	static int targetMode;
	/**
	 * First list row shown in the skill and item menus, kept so that menuCursor stays inside the
	 * MAX_VISIBLE window.
	 */
	int viewTop;
	/**
	 * Row in skillList or skillBag; after command 6 it holds skill id 28 instead.
	 */
	static int menuCursor;

	/**
	 * Rows shown at once in the skill and item menus.
	 */
	public static final int MAX_VISIBLE = 4;

	/**
	 * Lines shown by drawMessageBox in states 10 and 11, 25 px per line.
	 */
	static String[] messageLines;

	public static final int MAX_LEVEL = 99;

	/**
	 * Level at which checkLevelUp discards new exp; values under MAX_LEVEL also trigger the offer
	 * at the end of state 10.
	 */
	public static int levelCap = 40;

	/**
	 * One-shot listener: fireCallback passes callbackArg to it when the next action finishes, then
	 * forgets both.
	 */
	static RandomUtil callbackTarget;
	static String callbackArg;

	/**
	 * Registers this object as the one the static methods use, so a later construction replaces
	 * it.
	 */
	public BattleScene() {
		instance = this;
	}

	/**
	 * Adds an enemy mid-battle. turnOrder is sized only in sortTurnOrder, so the newcomer has no
	 * turn until the next round starts in state 0.
	 */
	public void addArmyUnit(int id) {
		// A full enemy side of 3 ignores further joins.
		if (enemyCount >= 3) {
			return;
		}
		// Positions depend on how many enemies were already present: with one, the new unit gets
		// placeAt(0, 0); with two, placeAt(0, 1); with none, placeAt is not called.
		enemies[enemyCount] = new Hero(id);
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
		// Marked as having acted already, the flag resetCombatantStates clears at the next round.
		enemies[enemyCount].hasActed = true;
		enemies[enemyCount].resetBuffs(true);
		enemyCount++;
	}

	public void initHeroes(byte[] enemyIds, byte[] partyIds) {
		// Clears screen effects and per-battle flags so nothing from the previous battle carries
		// over.
		blackoutTimer = 0;
		flashTimer = 0;
		shakeTime = 0;
		enemyAttacksDisabled = false;
		shakeOffset = 0;
		backgroundType = TileMap.battleBg;
		scriptedAction = false;
		battleState = 0;
		nextBattleState = 0;
		battleResult = 0;
		// All slots are cleared first, so unused slots are null and only the first enemyCount and
		// partyCount entries may be read.
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = null;
		}
		for (int i = 0; i < party.length; i++) {
			party[i] = null;
		}
		// Each side can hold at most 3 entries; longer arrays overflow enemies or party.
		enemyCount = enemyIds.length;
		partyCount = partyIds.length;
		for (int i = 0; i < enemyCount; i++) {
			enemies[i] = new Hero(enemyIds[i]);
			enemies[i].resetBuffs(true);
		}
		for (int i = 0; i < partyCount; i++) {
			// Party ids 0-4 reuse the shared GameScreen.heroes objects, so their HP, level and
			// exp carry over after the battle. Other ids get a fresh Hero.
			if (partyIds[i] >= 0 && partyIds[i] < 5) {
				party[i] = GameScreen.heroes[partyIds[i]];
			} else {
				party[i] = new Hero(partyIds[i]);
			}
			party[i].resetBuffs(true);
		}
		// One unit takes placeAt slot 1; two take slots 0 and 2; three put the first in slot 1 and
		// the others at 0 and 2. The party uses slots 4, 3 and 5 in the same pattern.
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

	// orders all combatants by speed, fastest first
	public void sortTurnOrder() {
		// Rebuilt at every round start, so speed changes and units added since the last sort are
		// picked up.
		turnOrder = new short[enemyCount + partyCount][2];
		// Holds the [speed, slot] pair being inserted while larger entries shift right.
		short[] backup = new short[2];
		for (int j = 0; j < enemyCount; j++) {
			turnOrder[j][0] = (short) enemies[j].totalSpeed();
			turnOrder[j][1] = (short) j;
		}
		for (int j = 0; j < partyCount; j++) {
			turnOrder[j + enemyCount][0] = (short) party[j].totalSpeed();
			// Party slots are stored as 10 + index so one short holds both sides. Party 2 becomes 12.
			turnOrder[j + enemyCount][1] = (short) (10 + j);
		}
		// Insertion sort, fastest first. It uses strict greater-than, so ties keep their order and
		// the enemies stay ahead of the party. Example: speeds enemies 12, 9 and party 12 give slots 0, 10, 1.
		for (int j = 1; j < turnOrder.length; j++) {
			if (turnOrder[j][0] > turnOrder[j - 1][0]) {
				backup[0] = turnOrder[j][0];
				backup[1] = turnOrder[j][1];
				int k = j - 1;
				// The do-while always shifts at least once, because this branch runs only when
				// entry j is faster than entry j - 1.
				do {
					turnOrder[k + 1][0] = turnOrder[k][0];
					turnOrder[k + 1][1] = turnOrder[k][1];
				} while ((--k >= 0) && (backup[0] > turnOrder[k][0]));
				turnOrder[k + 1][0] = backup[0];
				turnOrder[k + 1][1] = backup[1];
			}
		}
	}

	/**
	 * Requests the state for the next updateBattle call and restarts stateCounter; the current
	 * frame keeps running in the old state.
	 */
	public static void switchBattleState(int v) {
		stateCounter = 0;
		nextBattleState = v;
	}

	/**
	 * Runs at each round start: clears hasActed and defending and counts buff and stat bonus
	 * durations (column 0) down by one, stopping at 0. A duration of 2 set mid-round reaches 1 at
	 * the next round start and 0 at the one after.
	 */
	public void resetCombatantStates() {
		turnIndex = 0;
		for (int idx = 0; idx < enemyCount; idx++) {
			enemies[idx].hasActed = false;
			enemies[idx].defending = false;
			for (int tag = 0; tag < enemies[idx].buffs.length; tag++) {
				if (enemies[idx].buffs[tag][0] > 0) {
					enemies[idx].buffs[tag][0]--;
				}
			}
			for (int tag = 0; tag < enemies[idx].statBonuses.length; tag++) {
				if (enemies[idx].statBonuses[tag][0] > 0) {
					enemies[idx].statBonuses[tag][0]--;
				}
			}
		}
		for (int idx = 0; idx < partyCount; idx++) {
			party[idx].hasActed = false;
			party[idx].defending = false;
			for (int tag = 0; tag < party[idx].buffs.length; tag++) {
				if (party[idx].buffs[tag][0] > 0) {
					party[idx].buffs[tag][0]--;
				}
			}
			for (int tag = 0; tag < party[idx].statBonuses.length; tag++) {
				if (party[idx].statBonuses[tag][0] > 0) {
					party[idx].statBonuses[tag][0]--;
				}
			}
		}
	}

	/**
	 * Enemy AI. A unit that can attack and use skills and has a skill list rolls randomBetween(0,
	 * 100) < 50 to use a random skill; otherwise it makes a basic attack on one random living
	 * opponent (rule 2). Skills of type 3, which the skill menu also refuses, fall back to that
	 * attack.
	 */
	public void doEnemyMove() {
		if (currentUnit.canAttack) {
			if (currentUnit.canUseSkill) {
				if ((currentUnit.skillList != null) && (RandomUtil.randomBetween(0, 100) < 50)) {
					byte skill = currentUnit.skillList[RandomUtil.randomBetween(0, currentUnit.skillList.length)];
					if (GameScreen.skills[skill].type != 3) {
						useSkill(currentUnit, getTargetList(GameScreen.skills[skill].rule), skill);
					} else {
						attackHero(currentUnit, getTargetList(2));
					}
				} else {
					attackHero(currentUnit, getTargetList(2));
				}
			} else {
				attackHero(currentUnit, getTargetList(2));
			}
		} else if (currentUnit.canUseSkill && currentUnit.skillList != null) {
			byte skill = currentUnit.skillList[RandomUtil.randomBetween(0, currentUnit.skillList.length)];
			if (GameScreen.skills[skill].type != 3) {
				useSkill(currentUnit, getTargetList(GameScreen.skills[skill].rule), skill);
			} else {
				attackHero(currentUnit, getTargetList(2));
			}
		} else {
			defend(currentUnit);
		}
	}

	/**
	 * Rule codes: 1 the acting unit, 2 one random living opponent, 3 all living opponents, 4 one
	 * random living ally, 5 all living allies, 6 the first fallen ally or else a random ally, 7
	 * every ally including fallen ones, 8 every living unit on both sides. Any other code gives
	 * null.
	 */
	public static Hero[] getTargetList(int flag) {
		switch (flag) {
			case 1:
				return new Hero[] { currentUnit };
			case 2:
				return getTeam(true, false);
			case 3:
				return getTeam(true, true);
			case 4:
				return getTeam(false, false);
			case 5:
				return getTeam(false, true);
			case 6:
				return singles(false, false);
			case 7:
				return singles(false, true);
			case 8:
				return all();
			default:
				return null;
		}
	}

	/**
	 * Allies and opponents are relative to currentUnit: for an enemy unit (side 0) the opponents
	 * are the party.
	 */
	public static Hero[] getTeam(boolean opposite, boolean all) {
		Hero[] roleList;
		int targetCount;
		if (opposite) {
			roleList = currentUnit.side == 0 ? party : enemies;
			targetCount = currentUnit.side == 0 ? partyCount : enemyCount;
		} else {
			roleList = currentUnit.side == 0 ? enemies : party;
			targetCount = currentUnit.side == 0 ? enemyCount : partyCount;
		}
		// Counts the living first so the result array has exactly that length; with none alive it
		// is empty.
		if (all) {
			int may_live_num = 0;
			for (int idx = 0; idx < targetCount; idx++) {
				if (roleList[idx].hp > 0) {
					may_live_num++;
				}
			}
			Hero[] targets = new Hero[may_live_num];
			int live_idx = 0;
			for (int idx = 0; idx < targetCount; idx++) {
				if (roleList[idx].hp > 0) {
					targets[live_idx] = roleList[idx];
					live_idx++;
				}
			}
			return targets;
		}
		// Draws random indexes until it hits a living unit, so this needs at least one living
		// member on that side.
		int idx;
		do {
			idx = RandomUtil.randomBetween(0, targetCount);
		} while (roleList[idx].hp <= 0);
		return new Hero[] { roleList[idx] };
	}

	public static Hero[] singles(boolean opposite, boolean all) {
		Hero[] roleList;
		int targetCount;
		if (opposite) {
			roleList = currentUnit.side == 0 ? party : enemies;
			targetCount = currentUnit.side == 0 ? partyCount : enemyCount;
		} else {
			roleList = currentUnit.side == 0 ? enemies : party;
			targetCount = currentUnit.side == 0 ? enemyCount : partyCount;
		}
		// Returns every member of the team, fallen ones included.
		if (all) {
			Hero[] targets = new Hero[targetCount];
			System.arraycopy(roleList, 0, targets, 0, targetCount);
			return targets;
		}
		// Returns the lowest-index fallen member. Example: party of three with member 1 down gives
		// member 1 even if member 2 is also down; only when no member is down is a random one
		// chosen.
		for (int idx = 0; idx < targetCount; idx++) {
			if (roleList[idx].hp <= 0) {
				return new Hero[] { roleList[idx] };
			}
		}
		return new Hero[] { roleList[RandomUtil.randomBetween(0, targetCount)] };
	}

	/**
	 * Enemies come before party members in the result, each in slot order.
	 */
	public static Hero[] all() {
		int live_num = 0;
		for (int idx = 0; idx < enemyCount; idx++) {
			if (enemies[idx].hp > 0) {
				live_num++;
			}
		}
		for (int idx = 0; idx < partyCount; idx++) {
			if (party[idx].hp > 0) {
				live_num++;
			}
		}
		Hero[] targets = new Hero[live_num];
		int live_idx = 0;
		for (int idx = 0; idx < enemyCount; idx++) {
			if (enemies[idx].hp > 0) {
				targets[live_idx] = enemies[idx];
				live_idx++;
			}
		}
		for (int idx = 0; idx < partyCount; idx++) {
			if (party[idx].hp > 0) {
				targets[live_idx] = party[idx];
				live_idx++;
			}
		}
		return targets;
	}

	// battleResult: -1 when the party is all down, 1 when the enemies are all down, else 0
	public void checkGameOver() {
		battleResult = 0;
		// Each flag starts as "all down" and is cleared by the first living unit found. The party
		// check comes first, so when both sides are down the result is -1.
		int enemiesDown = 1;
		int partyDown = 1;
		for (int i = 0; i < enemyCount; i++) {
			if (enemies[i].hp > 0) {
				enemiesDown = 0;
				break;
			}
		}
		for (int i = 0; i < partyCount; i++) {
			if (party[i].hp > 0) {
				partyDown = 0;
				break;
			}
		}
		if (partyDown != 0) {
			battleResult = -1;
		} else if (enemiesDown != 0) {
			battleResult = 1;
		}
	}

	/**
	 * Called while building the victory message in state 1; fallen party members get no exp.
	 */
	public int grantExp() {
		int totalReward = 0;
		for (int i = 0; i < enemyCount; i++) {
			totalReward += enemies[i].expReward;
		}
		// Example: rewards 3, 4 and 5 with expMultiplier 10 give 120. This is added to the exp of
		// every party member still standing, which checkLevelUp reads as experience.
		int exp = totalReward * GameScreen.expMultiplier;
		for (int i = 0; i < partyCount; i++) {
			if (party[i].hp > 0) {
				party[i].exp += exp;
			}
		}
		return exp;
	}

	/**
	 * Called right after grantExp, as the victory message strings are joined from left to right.
	 */
	public int grantMoney() {
		int total = 0;
		for (int i = 0; i < enemyCount; i++) {
			total += enemies[i].goldReward;
		}
		// goldReward values are summed and scaled by goldMultiplier, and the total is added to the
		// player's money.
		int moneyDrop = total * GameScreen.goldMultiplier;
		GameScreen.gold += moneyDrop;
		return moneyDrop;
	}

	public void updateBattle() {
		// Battle events run every frame before the state step, unless eventsSuspended is set.
		if (!eventsSuspended) {
			Settings.runBattleEvents();
		}
		if (battleState != nextBattleState) {
			battleState = nextBattleState;
		}
		switch (battleState) {
			// Start of a round: order by speed, reset the round flags, then let state 1 pick the
			// first unit.
			case 0:
				sortTurnOrder();
				resetCombatantStates();
				switchBattleState(1);
				break;
			case 1:
				// The early returns here and in states 1, 2 and 3 also skip the updateRole and
				// effect timeline updates at the end of this method for that frame.
				if (scriptedAction) {
					return;
				}
				checkGameOver();
				switch (battleResult) {
					// Defeat is decided before any unit acts, at the start of each turn.
					case -1:
						if (playerLost) {
							switchBattleState(11);
							showMessages(new String[] { "战斗失败！" });
							DialogBox.play(DialogBox.TRACK_BOSS, 1);
						} else {
							GameCanvas.offerPayItem(9);
							switchBattleState(12);
						}
						return;
					// Victory grants exp and gold once here; state 10 then waits for keys to show
					// level messages.
					case 1:
						switchBattleState(10);
						showMessages(new String[] { "战斗胜利",
								"经验奖励：" + grantExp(),
								"金钱奖励：" + grantMoney() });
						DialogBox.play(DialogBox.TRACK_VICTORY, 1);
						return;
					default:
						{
							// Every entry has had its turn, so a new round is sorted.
							if (turnIndex >= turnOrder.length) {
								switchBattleState(0);
								break;
							}
							// Slots of 10 and above are party members; order 11 gives party[1] and
							// currentUnitSlot 1.
							short order = turnOrder[turnIndex][1];
							currentUnit = order >= 10 ? party[order - 10] : enemies[order];
							currentUnitSlot = order >= 10 ? order - 10 : order;
							// Fallen units are skipped without delay.
							if (currentUnit.hp <= 0) {
								nextAction();
								break;
							}
							// canAct, canAttack and canUseSkill are read after refreshStatusFlags
							// has run for this unit.
							currentUnit.refreshStatusFlags();
							// Pending damage is applied now, and state 2 holds for 20 frames; if
							// it kills the unit, the turn is skipped.
							if (currentUnit.pendingDamage > 0) {
								switchBattleState(2);
								currentUnit.applyPendingEffect();
								break;
							}
							switchBattleState(3);
							break;
						}
				}
				break;
			case 2:
				if (++stateCounter >= 20) {
					if (currentUnit.hp <= 0) {
						nextAction();
						return;
					}
					switchBattleState(3);
				}
				break;
			// Units that cannot act lose the turn. Party units open the command bar; enemy units
			// pick and start their action at once.
			case 3:
				if (!currentUnit.canAct) {
					nextAction();
					return;
				}
				if (turnOrder[turnIndex][1] >= 10) {
					switchBattleState(4);
					highlightActive = true;
					commandCursor = 0;
					break;
				}
				doEnemyMove();
				switchBattleState(9);
				break;
			case 9:
				updateAnimation();
				break;
			// Hands control back to GameCanvas.
			case 12:
				GameCanvas.setState((byte) 48);
				break;
			default:
				break;
		}

		// Every unit's updateRole runs each frame, whatever the state.
		for (int i = 0; i < enemyCount; i++) {
			enemies[i].updateRole();
		}
		for (int i = 0; i < partyCount; i++) {
			party[i].updateRole();
		}

		GameScreen.updateEffectTimelines();
	}

	public void updateShake() {
		if (shakeTime == 0) {
			shakeOffset = 0;
			return;
		}
		if (shakeTime > 0) {
			shakeTime--;
		}
		// Alternates between 0 and -4 by frame parity, so the picture jumps every other frame.
		shakeOffset = GameMIDlet.frameCount % 2 == 0 ? 0 : -4;
	}

	/**
	 * Draws the background, units, effects and numbers first, then the overlay for the current
	 * state, and the command bar last.
	 */
	public void drawBattle() {
		int cx = TileMap.cameraX;
		int cy = TileMap.cameraY;
		updateShake();
		backgroundImg(cx, cy + shakeOffset, 5000);
		if (blackoutTimer > 0) {
			blackoutTimer--;
			SpriteRenderer.addRectCulled((byte) 1, cx, cy, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, true, 20, 0, 5000);
		}
		if (flashTimer > 0) {
			flashTimer--;
			// Flash color alternates every frame while flashTimer runs.
			SpriteRenderer.addRectCulled((byte) 1, cx, cy, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, true, 20, GameMIDlet.frameCount % 2 == 0 ? 0 : 16777215, 5000);
		}
		for (int i = 0; i < enemyCount; i++) {
			enemies[i].drawRole(cx, cy + shakeOffset, 6000);
		}
		for (int i = 0; i < partyCount; i++) {
			party[i].drawRole(cx, cy + shakeOffset, 6000);
		}
		GameScreen.drawSkillEffects(cx, cy + shakeOffset, 6000);
		GameScreen.drawNumbers(cx, cy + shakeOffset, 6100);
		GameScreen.updateParticles(false);
		GameScreen.drawParticles(cx, cy, 6000);
		switch (battleState) {
			case 5:
				drawSkillMenu();
				break;
			case 6:
				drawItemMenu();
				break;
			case 7:
				switch (targetMode) {
					case 1:
					case 4:
						drawTargetCursor(cx, cy + shakeOffset, false, false, false);
						break;
					case 2:
						drawTargetCursor(cx, cy + shakeOffset, true, false, false);
						break;
					case 3:
						drawTargetCursor(cx, cy + shakeOffset, true, true, false);
						break;
					case 5:
						drawTargetCursor(cx, cy + shakeOffset, false, true, false);
						break;
					// Mode 6 passes includeDead, but the single-cursor branch of drawTargetCursor
					// never reads it.
					case 6:
						drawTargetCursor(cx, cy + shakeOffset, false, false, true);
						break;
					case 7:
						drawTargetCursor(cx, cy + shakeOffset, false, true, true);
						break;
					case 8:
						drawTargetCursor(cx, cy + shakeOffset, true, true, false);
						drawTargetCursor(cx, cy + shakeOffset, false, true, false);
						break;
					default:
						break;
				}
				break;
			// State 8 has no case in updateBattle; GameCanvas paints the menu and keyPressed only
			// sets GameCanvas.confirmed.
			case 8:
				GameCanvas.paintMenu(cx, cy, 8001);
				break;
			case 9:
				drawActionName(cx + 88, cy + 5, 7000);
				break;
			case 10:
				drawMessageBox(cx + 88, cy + 110, 7000);
				break;
			case 11:
				drawMessageBox(cx + 88, cy + 110, 7000);
				break;
			default:
				break;
		}
		drawCommandBar(cx, cy, 8000);
	}

	/**
	 * The panel is 160 px wide, centered on cx, and the text is centered in its 25 px height.
	 */
	public void drawActionName(int cx, int cy, int depth) {
		GameCanvas.drawBeveledPanelSmall(cx - 80, cy, 160, 28, depth);
		SpriteRenderer.addText((byte) 4, actionName, cx, cy + (25 - GameCanvas.lineHeight) / 2 + 1, 17, 16777215, depth);
	}

	public void drawTargetCursor(int cx, int cy, boolean enemySide, boolean all, boolean includeDead) {
		Hero[] list = enemySide ? enemies : party;
		int count = enemySide ? enemyCount : partyCount;
		if (all) {
			for (int i = 0; i < count; i++) {
				if (includeDead || list[i].hp > 0) {
					// The cursor frame toggles every 3 frames, and depth screenY + 6000 draws lower
					// units in front.
					SpriteRenderer.addRegionCulled(6, cx + list[i].screenX - 5, cy + list[i].screenY - 60, (GameMIDlet.frameCount % 6 / 3 == 0 ? 0 : 1) * 9, 0, 9, 18,
							36, (byte) 0, list[i].screenY + 6000);
				}
			}
			return;
		}
		SpriteRenderer.addRegionCulled(6, cx + list[targetIndex].screenX - 5, cy + list[targetIndex].screenY - 60, (GameMIDlet.frameCount % 6 / 3 == 0 ? 0 : 1) * 9, 0, 9, 18, 36,
				(byte) 0, list[targetIndex].screenY + 6000);
		drawStatusOverlay(cx, cy, list[targetIndex], 6000);
	}

	/**
	 * Shows the unit's name, an HP bar and one icon for each of the first three stat bonuses that
	 * are active.
	 */
	public void drawStatusOverlay(int cx, int cy, Hero unit, int depth) {
		GameCanvas.drawBeveledPanelSmall(cx, cy, GameCanvas.SCREEN_WIDTH, 30, 6000);
		SpriteRenderer.addText((byte) 4, unit.roleName, cx + 10, cy + 5, 20, 16777215, depth);
		// The bar is 40 px at full HP. Example: 30 of 120 gives 10 px. maxHp must not be 0.
		SpriteRenderer.addRoundRectCulled((byte) 0, cx + 10, cy + 23, 40 * unit.hp / unit.maxHp(), 3, 1, 1, true, 20, 16711680, depth);
		SpriteRenderer.addRoundRectCulled((byte) 0, cx + 10, cy + 23, 40, 2, 1, 1, false, 20, 7798793, depth);
		// Icons start 88 px right of cx and are 25 px apart. The source column is 0 for a positive
		// bonus and 23 otherwise, and the row is 11 px per stat index.
		int posx = 88 + cx;
		for (int i = 0; i < 3; i++) {
			if (unit.statBonuses[i][0] > 0) {
				SpriteRenderer.addRegionCulled(280, posx, cy + 23, unit.statBonuses[i][1] > 0 ? 0 : 23, 11 * i, 23, 11, 36, (byte) 0, depth);
				posx += 25;
			}
		}
	}

	/**
	 * Draws the party cards and, in state 4, the seven commands with markers on those that are
	 * unavailable.
	 */
	public void drawCommandBar(int cx, int cy, int depth) {
		for (int i = 0; i < 4; i++) {
			SpriteRenderer.addRegionCulled(12, cx + i * 72, cy + GameCanvas.SCREEN_HEIGHT - 60, 0, 15, 72, 10, 36, (byte) 0, depth);
		}
		GameCanvas.drawTickedBox(cx, cy + GameCanvas.SCREEN_HEIGHT - 60, 146, 30, 4, 2, 11, GameCanvas.iconRects[0], tickedBoxColors, depth);
		// Cards are 50 px apart around the center: slots 0, 1 and 2 start at cx + 14, 64 and 114.
		int spacing = 50;
		for (int i = 0; i < party.length; i++) {
			if (party[i] != null) {
				GameCanvas.drawPlayerCard(cx + 88 - 24 + spacing * (i - 1), cy + GameCanvas.SCREEN_HEIGHT - 53, depth, party[i], highlightActive && (i == currentUnitSlot), false);
			}
		}
		// Icon 6 comes from image 266 with a second part that blinks by frame parity; icons 0 to 5
		// are 24 px tiles from image 0, and the selected one uses the row at 15.
		if (battleState == 4) {
			for (int i = 0; i < 7; i++) {
				if (i == 6) {
					SpriteRenderer.addRegionCulled(266, cx + 1 + 24 * i, cy + GameCanvas.SCREEN_HEIGHT - 58, i == commandCursor ? 31 : 0, 25, 31, 18, 36, (byte) 0, depth + 1);
					SpriteRenderer.addRegionCulled(266, cx + 1 + 24 * i, cy + GameCanvas.SCREEN_HEIGHT - 76, GameCanvas.frameIndex % 2 == 0 ? 0 : 31, 0, 31, 25, 36, (byte) 0,
							depth + 1);
				} else {
					SpriteRenderer.addRegionCulled(0, cx + 1 + 24 * i, cy + GameCanvas.SCREEN_HEIGHT - 58, i * 24, i == commandCursor ? 15 : 0, 24, 15, 36, (byte) 0, depth + 1);
				}
				// Only attack, skill and flee can be marked unavailable; items, defend and the
				// shop are always offered.
				boolean disabled = false;
				switch (i) {
					case 0:
						disabled = !currentUnit.canAttack;
						break;
					case 1:
						disabled = !currentUnit.canUseSkill;
						break;
					case 5:
						disabled = !canEscape;
						break;
					default:
						break;
				}
				if (disabled) {
					SpriteRenderer.addImageEntry(263, cx + 48 + 24 * i, cy + GameCanvas.SCREEN_HEIGHT - 58, 36, (byte) 0, depth);
				}
			}
		}
	}

	public void backgroundImg(int cx, int cy, int depth) {
		switch (backgroundType) {
			case 0:
			case 1:
			case 2:
			case 3:
				SpriteRenderer.addImageEntry(9, cx, cy, 20, (byte) 0, depth);
				break;
			default:
				break;
		}
	}

	/**
	 * 53, 56, 50, 52 and 54 are the key codes of the digits 5, 8, 2, 4 and 6; each is grouped with
	 * a negative code for the same move: confirm, down, up, left, right. -7 backs out.
	 */
	public void keyPressed(int key) {
		if (key == 35) {
			hashKeyCount++;
		}
		switch (battleState) {
			case 4:
				switch (key) {
					case -6:
					case -5:
					case 53:
						switch (commandCursor) {
							case 0:
								if (currentUnit.canAttack) {
									actionKind = ACTION_KIND_ATTACK;
									enterTargetMode(2);
									break;
								}
								GameCanvas.showMessage("无法攻击", 1);
								break;
							// Opening the skill list resets scrolling and the cursor and unloads
							// images before drawSkillMenu runs.
							case 1:
								if (currentUnit.canUseSkill) {
									actionKind = ACTION_KIND_SKILL;
									viewTop = 0;
									menuCursor = 0;
									GameCanvas.scrollStep = 0;
									SpriteRenderer.unloadImagesExcept(new int[0]);
									switchBattleState(5);
									break;
								}
								GameCanvas.showMessage("无法使用技能", 1);
								break;
							case 2:
								actionKind = ACTION_KIND_ITEM;
								viewTop = 0;
								menuCursor = 0;
								GameCanvas.scrollStep = 0;
								SpriteRenderer.unloadImagesExcept(new int[0]);
								switchBattleState(6);
								break;
							// Defend needs no target and goes straight to the animation.
							case 3:
								defend(currentUnit);
								switchBattleState(9);
								break;
							// Opens the shop over the battle without changing battleState.
							case 4:
								SpriteRenderer.unloadImagesExcept(new int[0]);
								GameCanvas.instance.showBattleShop(new short[] { 2, 3, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 22 });
								break;
							case 5:
								if (canEscape) {
									flee(currentUnit);
									switchBattleState(9);
									break;
								}
								GameCanvas.showMessage("不可逃跑", 1);
								break;
							// With flag 180 at 0, skill 28 targets all living enemies and cannot
							// be cancelled; otherwise offerPayItem(11) runs and the state stays 4.
							case 6:
								if (Settings.flags[180] == 0) {
									Skill specialSkill = GameScreen.skills[28];
									forcedSkill = true;
									enterTargetMode(3);
								} else {
									GameCanvas.offerPayItem(11);
								}
								// These run after enterTargetMode, overwriting its targetMode and
								// setting the forced skill id for the target step.
								actionKind = 1;
								menuCursor = 28;
								targetMode = 3;
								break;
							default:
								break;
						}
						break;
					case -4:
					case 54:
						// Commands wrap around: right from 6 gives 0, and left from 0 gives (0 +
						// 6) % 7 = 6.
						commandCursor = (commandCursor + 1) % 7;
						break;
					case -3:
					case 52:
						commandCursor = (commandCursor + 7 - 1) % 7;
						break;
					default:
						break;
				}
				break;
			// Skill list. Confirming records state 5 as returnState through enterTargetMode, so
			// backing out of targeting returns here.
			case 5:
				switch (key) {
					case -7:
						switchBattleState(4);
						viewTop = 0;
						break;
					case -6:
					case -5:
					case 53:
						{
							if (currentUnit.skillList == null) {
								break;
							}
							Skill skill = GameScreen.skills[currentUnit.skillList[menuCursor]];
							// HP must stay above the cost: 10 HP against a 10 HP cost is refused,
							// so paying never leaves the unit at 0.
							if (currentUnit.hp <= skill.hpCost) {
								GameCanvas.showMessage("生命值过低", 1);
								break;
							}
							if (currentUnit.mp < skill.mpCost) {
								GameCanvas.showMessage("法力不足", 1);
								break;
							}
							if (skill.type == 3) {
								GameCanvas.showMessage("被动技能", 1);
								break;
							}
							enterTargetMode(skill.rule);
							break;
						}
					case -2:
					case 56:
						if (currentUnit.skillList != null) {
							if (menuCursor < currentUnit.skillList.length - 1) {
								menuCursor++;
								// The window follows the cursor: moving from row 3 to 4 with
								// viewTop 0 makes viewTop 1, showing rows 1 to 4.
								if (menuCursor >= viewTop + MAX_VISIBLE) {
									viewTop++;
								}
							}
							GameCanvas.scrollStep = 0;
							GameCanvas.scrollPause = 0;
						}
						break;
					case -1:
					case 50:
						if (currentUnit.skillList != null) {
							if (menuCursor > 0) {
								menuCursor--;
								if (menuCursor < viewTop) {
									viewTop--;
								}
							}
							GameCanvas.scrollStep = 0;
							GameCanvas.scrollPause = 0;
						}
						break;
					default:
						break;
				}
				break;
			// Item list built from GameScreen.skillBag, whose entries are short arrays with the
			// item id in [0].
			case 6:
				switch (key) {
					case -7:
						switchBattleState(4);
						viewTop = 0;
						break;
					case -6:
					case -5:
					case 53:
						// Items of itemType 0 are listed but cannot be used.
						if (GameScreen.skillBag.size() > 0) {
							short[] slot = (short[]) GameScreen.skillBag.elementAt(menuCursor);
							if (GameScreen.items[slot[0]].itemType == 0) {
								GameCanvas.showMessage("无法使用", 1);
							} else {
								enterTargetMode(GameScreen.items[slot[0]].targetMode);
							}
						}
						break;
					case -2:
					case 56:
						// With an empty bag, size - 1 is -1, so the cursor does not move.
						if (menuCursor < GameScreen.skillBag.size() - 1) {
							menuCursor++;
							if (menuCursor >= viewTop + MAX_VISIBLE) {
								viewTop++;
							}
						}
						GameCanvas.scrollStep = 0;
						GameCanvas.scrollPause = 0;
						break;
					case -1:
					case 50:
						if (menuCursor > 0) {
							menuCursor--;
							if (menuCursor < viewTop) {
								viewTop--;
							}
						}
						GameCanvas.scrollStep = 0;
						GameCanvas.scrollPause = 0;
						break;
					default:
						break;
				}
				break;
			// Target selection: up and down cycle the cursor, confirm starts the action and goes
			// to state 9.
			case 7:
				switch (key) {
					case -7:
						// A forced skill cannot be cancelled; other commands return to the state
						// that opened targeting.
						if (!forcedSkill) {
							switchBattleState(returnState);
						}
						break;
					case -6:
					case -5:
					case 53:
						switch (actionKind) {
							case ACTION_KIND_ATTACK:
								attackHero(currentUnit, new Hero[] { enemies[targetIndex] });
								break;
							case ACTION_KIND_SKILL:
								// For a forced skill, menuCursor holds the skill id itself rather
								// than an index into skillList.
								if (forcedSkill) {
									useSkill(currentUnit, getSelectedTargets(targetMode), menuCursor);
									currentUnit.hp -= GameScreen.skills[menuCursor].hpCost;
									currentUnit.mp -= GameScreen.skills[menuCursor].mpCost;
									forcedSkill = false;
									break;
								}
								// Costs are paid when the target is confirmed, before the
								// animation plays; useSkill itself charges nothing.
								useSkill(currentUnit, getSelectedTargets(targetMode), currentUnit.skillList[menuCursor]);
								currentUnit.hp -= GameScreen.skills[currentUnit.skillList[menuCursor]].hpCost;
								currentUnit.mp -= GameScreen.skills[currentUnit.skillList[menuCursor]].mpCost;
								break;
							case ACTION_KIND_ITEM:
								{
									short itemId = ((short[]) GameScreen.skillBag.elementAt(menuCursor))[0];
									// Item 14 skips the full-HP and full-MP refusals. An item
									// restoring both is refused only when both are full.
									if (currentUnit.hp == currentUnit.maxHp() && (GameScreen.items[itemId].hpRestore != 0 || GameScreen.items[itemId].hpPercent != 0) && itemId != 14) {
										GameCanvas.showMessage("你的血是满的", 1);
										return;
									}
									if (currentUnit.mp == currentUnit.maxMp() && (GameScreen.items[itemId].mpRestore != 0 || GameScreen.items[itemId].mpPercent != 0) && itemId != 14) {
										GameCanvas.showMessage("你的魔法是满的", 1);
										return;
									}
									if (currentUnit.mp == currentUnit.maxMp() && currentUnit.hp == currentUnit.maxHp() && GameScreen.items[itemId].mpPercent != 0 && GameScreen.items[itemId].hpPercent != 0) {
										GameCanvas.showMessage("你的状态是满的", 1);
										return;
									}
									useItem(currentUnit, getSelectedTargets(targetMode), itemId);
									// Only items with reusable 0 are used up, one unit per use.
									if (GameScreen.items[itemId].reusable == 0) {
										GameScreen.removeItem(GameScreen.skillBag, itemId, 1);
									}
									switchBattleState(9);
									break;
								}
							default:
								break;
						}
						// Runs for attack and skill choices; the item branch has already requested
						// state 9 itself.
						switchBattleState(9);
						break;
					case -2:
					case 56:
						targetIndex = nextTarget(targetIndex);
						break;
					case -1:
					case 50:
						targetIndex = prevTarget(targetIndex);
						break;
					default:
						break;
				}
				break;
			// Any key confirms the GameCanvas menu.
			case 8:
				GameCanvas.confirmed = true;
				break;
			case 10:
				// Keys are ignored during the first three message frames, while the box slides in.
				if (stateCounter < 3) {
					return;
				}
				// Each press shows at most one level message; once none remain, the battle ends,
				// after the level-cap offer when a unit has reached the cap.
				if (!checkLevelUp()) {
					boolean exec_next_fight = false;
					if (levelCap < 99) {
						for (int i = 0; i < partyCount; i++) {
							if (party[i].level >= levelCap) {
								exec_next_fight = true;
							}
						}
					}
					if (exec_next_fight) {
						GameCanvas.offerPayItem(5);
					}
					switchBattleState(12);
				}
				break;
			// Any key after the defeat message ends the battle.
			case 11:
				switchBattleState(12);
				break;
			default:
				break;
		}
	}

	/**
	 * Modes 1, 4 and 6 read party and mode 2 reads enemies at the cursor. Group modes pick again
	 * through getTargetList.
	 */
	public Hero[] getSelectedTargets(int action) {
		switch (action) {
			case 1:
			case 4:
			case 6:
				return new Hero[] { party[targetIndex] };
			case 2:
				return new Hero[] { enemies[targetIndex] };
			case 3:
			case 5:
			case 7:
			case 8:
				return getTargetList(action);
			default:
				return null;
		}
	}

	public void keyReleased(int key) {}

	/**
	 * Plays a skill for any unit outside the turn order, using its rule's targets. currentUnit is
	 * replaced, so the rule is read from that unit's side.
	 */
	public static void performScriptedSkill(int side, int slot, int skill) {
		scriptedAction = true;
		// Side 0 picks from enemies and any other value picks from party; slot must be below that
		// side's count.
		currentUnit = side == 0 ? enemies[slot] : party[slot];
		instance.useSkill(currentUnit, getTargetList(GameScreen.skills[skill].rule), skill);
		switchBattleState(9);
		instance.commandCursor = 0;
	}

	/**
	 * Basic attack: mode 1 at 100% with no bonus, hitting on counter value 0 unless the roleId
	 * case below sets another frame.
	 */
	public void attackHero(Hero attacker, Hero[] targets) {
		nextSubState = 0;
		hitFrames = new byte[] { 0 };
		actionKind = ACTION_KIND_ATTACK;
		actingUnit = attacker;
		this.targets = targets;
		animType = actingUnit.attackAnim;
		damageMode = 1;
		damageRate = 100;
		damageBonus = 0;
		castEffect = 0;
		hitEffect = 0;
		// roleId 1, 3 and 4 get their own hit effect and land on counter value 7.
		switch (attacker.roleId) {
			case 1:
				hitEffect = 28;
				hitFrames = new byte[] { 7 };
				break;
			case 3:
				hitEffect = 29;
				hitFrames = new byte[] { 7 };
				break;
			case 4:
				hitEffect = 26;
				hitFrames = new byte[] { 7 };
				break;
			default:
				break;
		}
		for (int i = 0; i < statBuffs.length; i++) {
			statBuffs[i] = 0;
		}
		statusType = 0;
		statusDuration = 0;
		// A weapon in equipment slot 0 supplies the status type and chance; any status it carries
		// lasts 2.
		if (attacker.equipSlots[0] != -1) {
			statusType = GameScreen.equips[attacker.equipSlots[0]].statusType;
			statusChance = GameScreen.equips[attacker.equipSlots[0]].statusChance;
			if (statusType != 0) {
				statusDuration = 2;
			}
		}
		cureType = 0;
		// The hit roll compares against baseLuck alone, before dealDamage may replace it.
		critChance = actingUnit.baseLuck;
		actionName = "攻击";
	}

	/**
	 * Copies every action field from the skill record. Costs are charged elsewhere, by the state 7
	 * handler for party choices.
	 */
	public void useSkill(Hero attacker, Hero[] targets, int skillId) {
		nextSubState = 0;
		actionKind = ACTION_KIND_SKILL;
		actingUnit = attacker;
		this.targets = targets;
		this.skillId = skillId;
		hitFrames = GameScreen.skills[skillId].hitFrames;
		animType = GameScreen.skills[skillId].animType;
		damageMode = GameScreen.skills[skillId].damageMode;
		damageRate = GameScreen.skills[skillId].damageRate;
		damageBonus = GameScreen.skills[skillId].damageBonus;
		castEffect = GameScreen.skills[skillId].castEffect;
		hitEffect = GameScreen.skills[skillId].hitEffect;
		statBuffs[0] = (byte) GameScreen.skills[skillId].attackBuff;
		statBuffs[1] = (byte) GameScreen.skills[skillId].defenseBuff;
		statBuffs[2] = (byte) GameScreen.skills[skillId].speedBuff;
		statBuffs[3] = (byte) GameScreen.skills[skillId].luckBuff;
		statusType = GameScreen.skills[skillId].statusType;
		statusChance = GameScreen.skills[skillId].statusChance;
		statusDuration = GameScreen.skills[skillId].statusDuration;
		cureType = GameScreen.skills[skillId].cureType;
		// Luck plus the skill's bonus, capped at 100: luck 80 with bonus 30 gives 100.
		critChance = actingUnit.baseLuck + GameScreen.skills[skillId].critBonus;
		critChance = Math.min(100, critChance);
		actionName = GameScreen.skills[skillId].name;
	}

	/**
	 * Items always play the cast script (animType 2) with restore mode 4, landing on counter value
	 * 10 with hit effect 10.
	 */
	public void useItem(Hero user, Hero[] targets, int itemId) {
		nextSubState = 0;
		actionKind = ACTION_KIND_ITEM;
		actingUnit = user;
		this.targets = targets;
		skillId = itemId;
		// statusChance, critChance and the damage fields keep earlier values, but mode 4 and
		// statusType 0 read none of them.
		hitFrames = new byte[] { 10 };
		animType = 2;
		damageMode = 4;
		castEffect = 0;
		hitEffect = 10;
		for (int i = 0; i < statBuffs.length; i++) {
			statBuffs[i] = 0;
		}
		statusType = 0;
		statusDuration = 0;
		cureType = GameScreen.items[itemId].cureType;
		actionName = GameScreen.items[itemId].name;
	}

	/**
	 * The flee script plays state 8 on the unit, then the turn ends as usual after the hold.
	 */
	public void flee(Hero unit) {
		actionKind = ACTION_KIND_FLEE;
		nextSubState = 0;
		subState = 0;
		actingUnit = unit;
		animType = ANIM_FLEE;
		castEffect = 0;
		hitEffect = 0;
		actionName = "逃跑";
	}

	/**
	 * Unlike flee this does not reset subState; it relies on the previous action having left both
	 * steps at 0.
	 */
	public void defend(Hero unit) {
		actionKind = ACTION_KIND_DEFEND;
		actingUnit = unit;
		animType = ANIM_DEFEND;
		castEffect = 0;
		hitEffect = 0;
		actionName = "防御";
	}

	/**
	 * Steps run one frame late: a case sets nextSubState and the next call copies it into
	 * subState. With hitFrames {0} the hit lands on the frame after step 2 runs, and step 4 then
	 * runs in that same call, after the hit.
	 */
	public void updateAnimation() {
		// Runs before the paused check, so the hit counter keeps counting while paused holds step
		// 2.
		if (subState == 2) {
			applyHitFrame();
		}
		if (paused) {
			return;
		}
		// A step requested on the previous call starts now.
		if (subState != nextSubState) {
			subState = nextSubState;
		}
		switch (animType) {
			case ANIM_MELEE:
				switch (subState) {
					case 0:
						// The unit stands 30 px beside the target's SLOT_POS row: to the right
						// for rows 0-2, to the left for rows 3-5.
						moveUnit(0, actingUnit, SLOT_POS[targets[0].posIndex][0] + (targets[0].posIndex < 3 ? 30 : -30), SLOT_POS[targets[0].posIndex][1]);
						nextSubState = 1;
						break;
					case 1:
						// The cast effect's flip follows currentUnit, while hit effects follow the
						// targets.
						if (castEffect > 0) {
							showEffectAt(0, actingUnit.screenX, actingUnit.screenY, castEffect, currentUnit.mirrored ? 1 : 0);
						}
						nextSubState = 2;
						break;
					case 2:
						setUnitAnim(0, actingUnit, (byte) 3);
						if (hitEffect != 0) {
							// Every hit effect uses targets[0]'s mirroring, unlike the cast
							// script, which uses each target's own.
							for (int i = 0; i < targets.length; i++) {
								showEffectAt(0, targets[i].screenX, targets[i].screenY, hitEffect, targets[0].mirrored ? 0 : 1);
							}
						}
						nextSubState = 4;
						break;
					// One idle frame between the hit and returning home.
					case 4:
						nextSubState = 5;
						break;
					// Writing subState directly leaves nextSubState at 5, so each later call
					// re-enters this step and sets 6 again, letting ticks count up.
					case 5:
						resetUnitPosition(0, actingUnit);
						subState = 6;
						break;
					default:
						break;
				}
				break;
			case 2:
			case 3:
				switch (subState) {
					case 0:
						nextSubState = 1;
						break;
					case 1:
						// Stat buffs land at cast time, before the hit, on every living target.
						if (castEffect > 0) {
							showEffectAt(0, actingUnit.screenX, actingUnit.screenY, castEffect, currentUnit.mirrored ? 1 : 0);
						}
						for (int i = 0; i < targets.length; i++) {
							applyStatBuffs(0, targets[i]);
						}
						nextSubState = 2;
						break;
					case 2:
						setUnitAnim(0, actingUnit, (byte) 9);
						if (hitEffect != 0) {
							for (int i = 0; i < targets.length; i++) {
								showEffectAt(0, targets[i].screenX, targets[i].screenY, hitEffect, targets[i].mirrored ? 0 : 1);
							}
						}
						nextSubState = 4;
						break;
					// Status is rolled after the hit, so a target killed by the hit gets none and
					// poisonDamage already holds the damage.
					case 4:
						for (int i = 0; i < targets.length; i++) {
							applyStatus(0, targets[i]);
						}
						nextSubState = 5;
						break;
					case 5:
						resetUnitPosition(0, actingUnit);
						subState = 6;
						break;
					default:
						break;
				}
				break;
			// Defending and fleeing skip straight to the hold at step 6.
			case ANIM_DEFEND:
				switch (subState) {
					case 0:
						startDefend(0);
						nextSubState = 6;
						break;
					case 6:
						resetUnitPosition(0, actingUnit);
						subState = 6;
						break;
					default:
						break;
				}
				break;
			case ANIM_FLEE:
				switch (subState) {
					case 0:
						setUnitAnim(0, actingUnit, (byte) 8);
						nextSubState = 6;
						break;
					case 6:
						resetUnitPosition(0, actingUnit);
						subState = 6;
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
		// hold the finished action for a few frames before handing over the turn
		if (subState == 6 && ++ticks >= 10) {
			ticks = 0;
			nextSubState = 0;
			subState = 0;
			nextAction();
			fireCallback();
		}
	}

	/**
	 * A hit lands when the counter equals an entry, and the counter only rises within an action.
	 * Example: hitFrames {7} fires on the eighth call made with subState 2. Each target is cured
	 * first, then damaged.
	 */
	private void applyHitFrame() {
		for (int i = 0; i < hitFrames.length; i++) {
			if (hitFrameCounter == hitFrames[i]) {
				for (int j = 0; j < targets.length; j++) {
					cureStatus(0, targets[j]);
					dealDamage(0, actingUnit, targets[j]);
				}
			}
		}
		hitFrameCounter++;
	}

	/**
	 * State 9 is the cast pose in the cast script; every other state also calls lockBattle.
	 */
	void setUnitAnim(int layer, Hero unit, byte anim) {
		unit.setState(anim);
		if (anim != 9) {
			unit.lockBattle();
		}
	}

	void moveUnit(int layer, Hero unit, int x, int y) {
		unit.screenX = x;
		unit.screenY = y;
	}

	/**
	 * Puts the unit back on its SLOT_POS row and resets its state to 0.
	 */
	void resetUnitPosition(int layer, Hero unit) {
		unit.screenX = SLOT_POS[unit.posIndex][0];
		unit.screenY = SLOT_POS[unit.posIndex][1];
		unit.setState((byte) 0);
	}

	void setHurtAnim(int layer, Hero unit) {
		unit.setState((byte) 8);
	}

	/**
	 * defending stays set until resetCombatantStates clears it at the next round; the effect is
	 * drawn 20 px above the unit, at depth screenY.
	 */
	void startDefend(int layer) {
		actingUnit.defending = true;
		GameScreen.addSkillEffect(actingUnit.screenX, actingUnit.screenY - 20, 22, 0, actingUnit.screenY);
	}

	void dealDamage(int layer, Hero attacker, Hero target) {
		switch (damageMode) {
			case 1:
				{
					// Crits are turned off for roleId below 5 by writing critChance, which
					// persists until the next attackHero or useSkill sets it again.
					if (attacker.roleId < 5) {
						critChance = -1;
					}
					// Example: attack 50 at rate 100, defense 20 and bonus 0 gives 30, then 27 to
					// 33 after the 90-110 roll. When defense exceeds attack the result is negative
					// and Math.max raises it to 1.
					int damage = Math.max(1, (attacker.getAttack() * damageRate / 100 - target.getDefense() + damageBonus) * RandomUtil.randomBetween(90, 110) / 100);
					if (attacker.side == 0 && enemyAttacksDisabled) {
						damage = 0;
					}
					target.takeDamage(damage, RandomUtil.randomBetween(0, 100) < critChance, true, true);
					// With several targets this is overwritten per target, so a status applied in
					// step 4 uses the last target's quarter.
					poisonDamage = damage / 4;
					break;
				}
			case 2:
				{
					// Example: rate 5 at level 10 with bonus -80 gives -30, which passes 30 as
					// applyStat's first argument, the one useItem fills from hpRestore. With bonus
					// 0 and attack 30 it deals 50 + 10 = 60 instead.
					int amount = damageRate * attacker.level + damageBonus;
					if (amount < 0) {
						target.applyStat(-amount, 0, 0, 0, false);
					} else {
						amount += attacker.getAttack() / 3;
						if (attacker.side == 0 && enemyAttacksDisabled) {
							amount = 0;
						}
						target.takeDamage(amount, false, false, false);
					}
					poisonDamage = amount / 4;
					break;
				}
			// Fixed damage equal to damageBonus, ignoring attack and defense.
			case 3:
				{
					int amount = damageBonus;
					if (attacker.side == 0 && enemyAttacksDisabled) {
						amount = 0;
					}
					target.takeDamage(amount, false, false, false);
					poisonDamage = amount / 4;
					break;
				}
			// skillId holds the item id here, so hpRestore, hpPercent, mpRestore and mpPercent
			// come from that item.
			case 4:
				target.applyStat(GameScreen.items[skillId].hpRestore, GameScreen.items[skillId].hpPercent, GameScreen.items[skillId].mpRestore, GameScreen.items[skillId].mpPercent, false);
				break;
			default:
				break;
		}
	}

	/**
	 * Fallen targets get nothing, so the hit in the same action can prevent its own status.
	 */
	void applyStatus(int layer, Hero unit) {
		if (unit.hp <= 0) {
			return;
		}
		switch (statusType) {
			case 0:
			case 8:
				break;
			default:
				if (RandomUtil.randomBetween(0, 100) < statusChance) {
					if (unit.isImmuneTo(statusType)) {
						GameScreen.addSkillEffect(unit.screenX, unit.screenY, 57, 0, unit.screenY + 30);
						return;
					}
					// Knockout sets HP to 0 and state 2 directly, without passing through
					// takeDamage.
					if (statusType == 1) {
						unit.setState((byte) 2);
						unit.hp = 0;
						break;
					}
					// Example: sleep (4) writes its duration to buffs[2]; only poison (row 0) also
					// stores a strength in column 1.
					unit.buffs[statusType - 2][0] = (short) statusDuration;
					if (statusType - 2 == 0) {
						unit.buffs[statusType - 2][1] = (short) poisonDamage;
					}
				}
				break;
		}
	}

	/**
	 * Runs on each target at the hit, just before dealDamage.
	 */
	void cureStatus(int layer, Hero unit) {
		switch (cureType) {
			case 0:
				break;
			case 1:
				// Revives a unit left in state 2, as applyStatus leaves a knockout, with 1 HP.
				if (unit.actionState == 2) {
					unit.setState((byte) 0);
					unit.hp = 1;
				}
				break;
			// Clears every status duration and every stat bonus whose amount is non-zero.
			case 8:
				for (int i = 0; i < unit.buffs.length; i++) {
					unit.buffs[i][0] = 0;
				}
				for (int i = 0; i < unit.statBonuses.length; i++) {
					if (unit.statBonuses[i][1] != 0) {
						unit.statBonuses[i][0] = 0;
						unit.statBonuses[i][1] = 0;
					}
				}
				break;
			// Clears one status, using the same row as applyStatus: cureType 2 clears poison in
			// buffs[0].
			default:
				unit.buffs[cureType - 2][0] = 0;
				break;
		}
	}

	void applyStatBuffs(int layer, Hero unit) {
		if (unit.hp <= 0) {
			return;
		}
		for (int i = 0; i < statBuffs.length; i++) {
			if (statBuffs[i] != 0) {
				// statBonuses rows follow statBuffs order (attack, defense, speed, luck) and take
				// statusDuration as their length.
				unit.statBonuses[i][0] = (byte) statusDuration;
				unit.statBonuses[i][1] = statBuffs[i];
			}
		}
	}

	/**
	 * Effect numbers here count from 1, with 0 meaning none, so they are shifted to the 0-based
	 * timeline index.
	 */
	void showEffectAt(int layer, int x, int y, int effect, int flip) {
		GameScreen.addEffectTimeline(x, y, effect - 1, flip);
	}

	/**
	 * Records where to return on cancel, places the cursor for single-target modes and opens state
	 * 7.
	 */
	public static void enterTargetMode(int mode) {
		returnState = battleState;
		targetMode = mode;
		targetIndex = -1;
		// Mode 1 starts on the acting unit, modes 2 and 4 on the first living unit of that side,
		// and mode 6 on party slot 0; group modes keep -1.
		switch (targetMode) {
			case 1:
				targetIndex = currentUnitSlot;
				break;
			case 2:
				for (int i = 0; i < enemyCount; i++) {
					if (enemies[i].hp > 0) {
						targetIndex = i;
						break;
					}
				}
				break;
			case 4:
				for (int i = 0; i < partyCount; i++) {
					if (party[i].hp > 0) {
						targetIndex = i;
						break;
					}
				}
				break;
			case 6:
				targetIndex = 0;
				break;
			default:
				break;
		}
		switchBattleState(7);
	}

	/**
	 * Steps backward with wraparound over the living units of the side; with no other living unit
	 * the index is returned unchanged. Modes other than 2, 4 and 6 never move.
	 */
	public int prevTarget(int index) {
		switch (targetMode) {
			case 2:
				for (int step = 1; step < enemyCount; step++) {
					int candidate = (index + enemyCount - step) % enemyCount;
					if (enemies[candidate].hp > 0) {
						return candidate;
					}
				}
				break;
			case 4:
				for (int step = 1; step < partyCount; step++) {
					int candidate = (index + partyCount - step) % partyCount;
					if (party[candidate].hp > 0) {
						return candidate;
					}
				}
				break;
			case 6:
				// Mode 6 cycles through the whole party, fallen or not.
				return (index + partyCount - 1) % partyCount;
			default:
				break;
		}
		return index;
	}

	/**
	 * Example: three enemies, cursor on 2, enemy 0 down: candidate 0 is skipped and 1 is returned.
	 */
	public int nextTarget(int index) {
		switch (targetMode) {
			case 2:
				for (int step = 1; step < enemyCount; step++) {
					int candidate = (index + step) % enemyCount;
					if (enemies[candidate].hp > 0) {
						return candidate;
					}
				}
				break;
			case 4:
				for (int step = 1; step < partyCount; step++) {
					int candidate = (index + step) % partyCount;
					if (party[candidate].hp > 0) {
						return candidate;
					}
				}
				break;
			case 6:
				return (index + 1) % partyCount;
			default:
				break;
		}
		return index;
	}

	/**
	 * Ends the current unit's turn and returns to state 1, which picks the next entry or starts a
	 * new round.
	 */
	public void nextAction() {
		turnIndex++;
		switchBattleState(1);
		highlightActive = false;
		// Reset here so the next action's hitFrames are counted from 0.
		hitFrameCounter = 0;
	}

	/**
	 * Full-screen list of currentUnit's skills with costs, a scroll bar and the selected skill's
	 * description.
	 */
	public void drawSkillMenu() {
		int cameraX = TileMap.cameraX;
		int cameraY = TileMap.cameraY;
		int cx = cameraX;
		int cy = cameraY;
		SpriteRenderer.addRectCulled((byte) 1, TileMap.cameraX, TileMap.cameraY, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, true, 20, 8022, 10000);
		GameCanvas.drawBeveledPanel(cx, cy, GameCanvas.SCREEN_WIDTH, 155, 10000);
		if (currentUnit.skillList != null) {
			int length = currentUnit.skillList.length;
			// Shows MAX_VISIBLE rows of 25 px starting at viewTop, matching the scroll steps
			// in keyPressed.
			for (int idx = viewTop; idx < Math.min(viewTop + MAX_VISIBLE, length); idx++) {
				int row = idx - viewTop;
				if (idx == menuCursor) {
					GameCanvas.drawPressedBevel(cx + 12, cy + 10 + 25 * row, 148, 25, 10000, false);
				}
				Skill skill = GameScreen.skills[currentUnit.skillList[idx]];
				int color;
				// Type 0 and type 3 skills each get a fixed color; other types switch color on the
				// selected row.
				if (GameScreen.skills[currentUnit.skillList[idx]].type == 0) {
					color = 33023;
				} else if (GameScreen.skills[currentUnit.skillList[idx]].type == 3) {
					color = 16711680;
				} else {
					color = idx == menuCursor ? 0 : 16777215;
				}
				SpriteRenderer.addText((byte) 4, skill.name, cx + 15, cy + 10 + (25 - GameCanvas.lineHeight) / 2 + 25 * row, 20, color, 10000);
				// Shows the HP cost when it is above 0, otherwise the MP cost, otherwise nothing.
				SpriteRenderer.addText((byte) 4,
						skill.hpCost > 0 ? skill.hpCost + " HP"
						: "" + (skill.mpCost > 0 ? skill.mpCost + " MP" : ""),
						cx + 8 + 100, cy + 8 + (25 - GameCanvas.lineHeight) / 2 + 25 * row, 20, color, 10000);
			}
			GameCanvas.drawScrollBar(cx + GameCanvas.SCREEN_WIDTH - 15, cy + 25, 88, 245, MAX_VISIBLE, length, viewTop, 10005);
		}
		// Reads the description at menuCursor, so menuCursor must be a valid skillList index
		// whenever a list exists.
		String desc = currentUnit.skillList == null ? "空" : GameScreen.skills[currentUnit.skillList[menuCursor]].description;
		SpriteRenderer.addRegionCulled(249, cx, cameraY + GameCanvas.SCREEN_HEIGHT - 17, 0, 0, 150, 48, 36, (byte) 0, 10000);
		SpriteRenderer.addRegionCulled(249, cx + GameCanvas.SCREEN_WIDTH, cameraY + GameCanvas.SCREEN_HEIGHT - 17, 0, 0, 46, 48, 40, (byte) 1, 10000);
		GameCanvas.drawScrollingText(desc, 2, cameraX + 4, cameraY + GameCanvas.SCREEN_HEIGHT - 55, 170, 26, 216660, 10000);
		for (int i = 0; i < 4; i++) {
			SpriteRenderer.addRegionCulled(12, cx + 44 * i, cy + 203, 72, 0, 44, 15, 20, (byte) 0, 10002);
		}
		GameCanvas.drawNavArrowsAlt(cx + 6, cy + 15, 20, true, true, 10002);
	}

	/**
	 * Same layout as the skill menu, built from GameScreen.skillBag with the item name, the value
	 * in slot[1] after "X" and the selected item's description.
	 */
	public void drawItemMenu() {
		int cameraX = TileMap.cameraX;
		int cameraY = TileMap.cameraY;
		int cx = cameraX;
		int cy = cameraY;
		SpriteRenderer.addRectCulled((byte) 1, TileMap.cameraX, TileMap.cameraY, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, true, 20, 8022, 10000);
		for (int i = 0; i < 4; i++) {
			SpriteRenderer.addRegionCulled(12, cx + 44 * i, cy + 203, 72, 0, 44, 15, 20, (byte) 0, 10000);
		}
		GameCanvas.drawBeveledPanel(cx, cy, GameCanvas.SCREEN_WIDTH, 155, 10000);
		int size = GameScreen.skillBag.size();
		if (size > 0) {
			for (int idx = viewTop; idx < Math.min(viewTop + MAX_VISIBLE, size); idx++) {
				int row = idx - viewTop;
				if (idx == menuCursor) {
					GameCanvas.drawPressedBevel(cx + 12, cy + 10 + 25 * row, 140, 25, 10000, false);
				}
				short[] slot = (short[]) GameScreen.skillBag.elementAt(idx);
				int color;
				// Items of itemType 0, which keyPressed refuses, get their own color.
				if (GameScreen.items[slot[0]].itemType == 0) {
					color = 16711680;
				} else {
					color = idx == menuCursor ? 0 : 16777215;
				}
				SpriteRenderer.addText((byte) 4, GameScreen.items[slot[0]].name, cx + 18, cy + 10 + (25 - GameCanvas.lineHeight) / 2 + 25 * row, 20, color, 10000);
				SpriteRenderer.addText((byte) 4, "X" + slot[1], cx + 120,
						cy + 10 + (25 - GameCanvas.lineHeight) / 2 + 25 * row, 20, color, 10000);
			}
			GameCanvas.drawScrollBar(cx + GameCanvas.SCREEN_WIDTH - 10, cy + 13, 88, 245, MAX_VISIBLE, size, viewTop, 10005);
		}
		SpriteRenderer.addRegionCulled(249, cx, cameraY + GameCanvas.SCREEN_HEIGHT - 17, 0, 0, 150, 48, 36, (byte) 0, 10000);
		SpriteRenderer.addRegionCulled(249, cx + GameCanvas.SCREEN_WIDTH, cameraY + GameCanvas.SCREEN_HEIGHT - 17, 0, 0, 46, 48, 40, (byte) 1, 10000);
		GameCanvas.drawScrollingText(size > 0 ? GameScreen.items[((short[]) GameScreen.skillBag.elementAt(menuCursor))[0]].desc : "空", 2, cameraX + 4, cameraY + GameCanvas.SCREEN_HEIGHT - 60, 170, 26,
				216660, 10000);
		GameCanvas.drawNavArrowsAlt(cx + 6, cy + 15, 20, true, true, 10002);
	}

	/**
	 * Restarting stateCounter makes drawMessageBox slide the new box in again and makes state 10
	 * ignore keys for three frames.
	 */
	static void showMessages(String[] messages) {
		stateCounter = 0;
		messageLines = messages;
	}

	/**
	 * Centered on posX and posY with 25 px per line; stateCounter drives the slide and stops
	 * counting at 30.
	 */
	public void drawMessageBox(int posX, int posY, int depth) {
		int width = GameCanvas.SCREEN_WIDTH;
		int height = messageLines.length * 25;
		// slides in from the left during the first frames
		int x = posX - Math.max(0, 3 - stateCounter) * 60;
		int y = posY - height / 2;
		GameCanvas.drawBeveledPanelSmall(x - width / 2, y, GameCanvas.SCREEN_WIDTH, height, depth);
		for (int j = 0; j < messageLines.length; j++) {
			SpriteRenderer.addText((byte) 4, messageLines[j], x, y + 12 - GameCanvas.lineHeight / 2 + 25 * j, 17, 16777215, depth);
		}
		// The slide offset is 180 px at counter 0, then 120, 60 and 0 from counter 3 on.
		if (stateCounter < 30) {
			stateCounter++;
		}
	}

	/**
	 * Returns true after queueing at most one message for the first party member, by slot, that
	 * needs one; state 10 calls it once per key press. Only roleId 0 to 4 below MAX_LEVEL are
	 * checked.
	 */
	public boolean checkLevelUp() {
		for (int j = 0; j < partyCount; j++) {
			if (party[j].roleId <= 4 && party[j].level < MAX_LEVEL) {
				// At the cap, any exp is discarded once and reported; later calls see exp 0 and
				// move on.
				if (party[j].level >= levelCap && party[j].exp > 0) {
					party[j].exp = 0;
					if (party[j].level < MAX_LEVEL) {
						showMessages(new String[] {
							party[j].roleName + "等级已达上限",
							"无法获得经验" });
						return true;
					}
				} else if (party[j].exp >= party[j].nextLevelExp) {
					// levelUp returns the id of a learned skill, or -1 when none is learned, which
					// sets the message length to 1.
					int learned = party[j].levelUp();
					String[] msg = new String[(learned == -1) ? 1 : 2];
					msg[0] = party[j].roleName + "升到" + party[j].level + "级";
					if (msg.length > 1) {
						msg[1] = party[j].roleName + "学会" + " " + GameScreen.skills[learned].name;
					}
					showMessages(msg);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Stores a one-shot target that fireCallback notifies when the next action finishes.
	 */
	public static void setCallback(RandomUtil target, String arg) {
		callbackTarget = target;
		callbackArg = arg;
	}

	public static void fireCallback() {
		if (callbackTarget == null) {
			return;
		}
		callbackTarget.finishLabel(callbackArg);
		// Cleared after firing, so later actions do not notify again.
		callbackTarget = null;
		callbackArg = null;
	}
}
