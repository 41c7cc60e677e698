/**
 * Holds one battle unit built from the PropertyTable entries for an id: its stats, equipment
 * slots, skill list, buffs, percent bonuses and animation state. Each frame updateRole() copies
 * the state queued by setState() into actionState, then steps the hero path (roleMode below 5) or
 * the monster path. Those paths set frameIndex, flipFlag, the frame offsets and moveOffsetX, and
 * drawRole() reads them to queue the shadow, sprite and buff overlays with SpriteRenderer.
 * refreshStatusFlags() turns active buffs into the canAttack, canUseSkill and canAct flags and
 * pendingDamage, while takeDamage(), applyPendingEffect() and applyStat() change hp and mp and
 * queue reaction states. Stat getters add equipment from GameScreen.equips to the base values, and
 * lockBattle() and unlockBattle() pair around BattleScene.paused.
 */
public class Hero {
  public static final byte stateIdle = 0;
  public static final byte stateWalk = 1;
  public static final byte stateAttack = 2;
  public static final byte stateHurt = 3;
  public static final byte stateDie = 4;
  public static final byte stateSkill = 5;
  public static final byte stateGuard = 6;

  public static final byte frameStand = 0;
  public static final byte frameRun = 2;
  public static final byte frameJump = 3;
  public static final byte frameAttack = 4;
  public static final byte frameHurt = 5;
  public static final byte frameSkill = 6;
  public static final byte frameCharge = 7;
  public static final byte frameCast = 8;
  public static final byte frameFinish = 9;

  public static final byte dirDown = 0;
  public static final byte dirLeft = 1;
  public static final byte dirRight = 2;
  public static final byte dirUp = 3;
  public static final byte dirUpLeft = 4;
  public static final byte dirUpRight = 5;
  public static final byte dirDownLeft = 6;

  /**
   * Negated x and y offsets taken from the action table for the current step. drawRole() adds them
   * to the sprite position so each frame lines up with the unit's feet.
   */
  byte frameOffsetX;
  byte frameOffsetY;
  /**
   * actionState is the state being played. nextState is only written by setState() and
   * resetBuffs(), and updateRole() copies it over at the start of the next update.
   */
  public byte actionState, nextState;
  public int screenX, screenY;
  public int baseDrop, baseGold;
  /**
   * frameIndex is the frame that drawRole() draws, and a negative value hides the unit. frameTick
   * counts steps within the current state and is reset whenever the state changes.
   */
  public int frameIndex, frameTick;
  public byte[] extraBytes;

  /**
   * The percent and BonusRow constants both name the four rows of statBonuses, in the order that
   * getAttack(), getDefense(), totalSpeed() and totalLuck() read them.
   */
  public static final byte percentAttack = 0;
  public static final byte percentDefense = 1;
  public static final byte percentSpeed = 2;
  public static final byte percentLuck = 3;
  public static final byte attackBonusRow = 0;
  public static final byte defenseBonusRow = 1;
  public static final byte speedBonusRow = 2;
  public static final byte luckBonusRow = 3;
  /**
   * These values match the buffs rows that refreshStatusFlags(), drawEffects() and drawRole() test
   * by plain number.
   */
  public static final byte buffPoison = 0;
  public static final byte buffNoSkill = 1;
  public static final byte buffSleep = 2;
  public static final byte buffNoAct = 3;
  public static final byte buffFreeze = 4;
  public static final byte buffStun = 5;

  boolean mirrored;
  boolean canAttack;
  boolean canUseSkill;
  boolean canAct;
  int pendingDamage;
  boolean defending;
  /**
   * Frames left on the current animation step. applyActionFrame() reloads it from column 2 once it
   * is 0 or below, and frameTick moves on only when it falls to 0 or below. A duration of 3
   * therefore shows a step for three updates (3, 2, 1, then 0 advances), and a duration of 0 or 1
   * shows it for one.
   */
  byte frameCountdown;
  byte[][] clipData;
  byte[][] frameData;
  byte[][] extraData;
  int expReward;
  int goldReward;
  int exp;
  int nextLevelExp;
  int roleId;
  String roleName;
  short imageId;
  int attackAnim;
  int shadowWidth = 20;
  int level;
  int hp;
  int baseMaxHp;
  int mp;
  int baseMaxMp;
  int baseAttack;
  int baseDefense;
  int baseSpeed;
  int baseLuck;
  int statCol6;
  int roleMode;
  byte[] skillList;
  /**
   * -1 marks an empty slot, and any other value indexes GameScreen.equips. Every stat getter walks
   * all four slots.
   */
  short[] equipSlots = new short[4];
  /**
   * Rows are attack, defense, speed and luck. Column 0 above 0 makes the row active, and column 1
   * is its amount: a percent for the first three and a flat addition for luck.
   */
  byte[][] statBonuses = new byte[4][2];
  /**
   * Six buff rows. Column 0 above 0 means active, and column 1 carries a value, which only row 0
   * uses (as pendingDamage).
   */
  short[][] buffs = new short[6][2];

  public int side;
  public int posIndex;
  public boolean hasActed;

  short animationId;
  int moveOffsetX, moveOffsetY;
  /**
   * Frame counters for the animated overlays. Each draw call advances its own counter, so these
   * overlays move at the draw rate, not by frameTick.
   */
  int effectIndexA, effectIndexC, effectIndexD;
  byte flipFlag;
  /**
   * Set by lockBattle(), so unlockBattle() releases BattleScene.paused only for the unit that took
   * it.
   */
  boolean holdsBattleLock;

  // Clip rectangles and draw offsets for the status effect overlays.
  static byte[][] effectSizesA = { { 0, 0, 19, 49 }, { 19, 0, 19, 49 }, { 38, 0, 19, 49 }, { 57, 0, 19, 49 }, { 76, 0, 19, 49 } };

  static byte[][] effectOffsetsA = { { 10, 9, 48, 1 }, { 10, 9, 47, 1 }, { 10, 9, 43, 1 }, { 10, 9, 48, 1 }, { 10, 9, 47, 1 } };

  static byte[][] effectSizesC = { { 0, 0, 9, 16 }, { 9, 0, 9, 16 }, { 18, 0, 11, 16 }, { 29, 0, 11, 16 } };

  static byte[][] effectOffsetsC = { { 0, 9, 16, 0 }, { -1, 10, 16, 0 }, { 0, 11, 16, 0 }, { -1, 12, 16, 0 } };

  static byte[][] effectSizesD = { { 0, 0, 35, 19 }, { 0, 20, 34, 18 }, { 0, 39, 35, 18 } };

  static byte[][] effectOffsetsD = { { 18, 17, 19, 0 }, { 18, 16, 19, -1 }, { 18, 17, 19, -1 } };

  public Hero(int id) {
    this.frameCountdown = 0;
    this.canAttack = true;
    this.canUseSkill = true;
    this.canAct = true;
    this.roleId = id;
    this.roleName = PropertyTable.names[id];
    // Column 1 of stats is the level, 2 to 5 the four base combat stats, 6 goes into statCol6, 7
    // and 8 the rewards, 0 the attack animation and 9 the role mode that picks graphics and the
    // update path.
    this.level = PropertyTable.stats[id][1];
    this.baseMaxHp = PropertyTable.maxHpMp[id][0];
    this.baseMaxMp = PropertyTable.maxHpMp[id][1];
    this.baseAttack = PropertyTable.stats[id][2];
    this.baseDefense = PropertyTable.stats[id][3];
    this.baseSpeed = PropertyTable.stats[id][4];
    this.baseLuck = PropertyTable.stats[id][5];
    this.statCol6 = PropertyTable.stats[id][6];
    this.expReward = PropertyTable.stats[id][7];
    this.goldReward = PropertyTable.stats[id][8];
    this.attackAnim = PropertyTable.stats[id][0];
    this.roleMode = PropertyTable.stats[id][9];
    if (PropertyTable.skillLists[id] == null)
      this.skillList = null;
    else {
      // The list is copied, so addSkill and removeSkill never change PropertyTable.skillLists.
      this.skillList = new byte[PropertyTable.skillLists[id].length];
      System.arraycopy(PropertyTable.skillLists[id], 0, this.skillList, 0, PropertyTable.skillLists[id].length);
    }
    // roleMode, not id, picks the sprite sheet, so different ids with the same role mode share
    // graphics.
    this.imageId = PropertyTable.roleImageIds[this.roleMode];
    if (this.roleMode < 5)
      this.shadowWidth = 20;
    else
      this.shadowWidth = 30;
    // Role modes from 36 up keep null clip and frame data and animationId 0. drawRole() then shows
    // only their shadow and effects.
    if (this.roleMode < 36) {
      this.clipData = PropertyTable.fighterClips[this.roleMode];
      this.frameData = PropertyTable.fighterFrames[this.roleMode];
      this.animationId = (short)this.roleMode;
    }
    // Only ids below 5 get an experience curve. With level 0 the first target is ((0 + 1) * 40 +
    // 0) << 1 = 80. Other ids keep exp and nextLevelExp at 0.
    if (id < 5) {
      this.exp = 0;
      this.nextLevelExp = expForLevel(id, 0);
    }
    // Slots must be set to -1 before maxHp() and maxMp() run below, because the default 0 would
    // add equips[0] once for every slot.
    for (int i = 0; i < this.equipSlots.length; i++)
      this.equipSlots[i] = -1;
    // The unit starts with full hp and mp, including equipment, which is none at this point.
    this.hp = maxHp();
    this.mp = maxMp();
  }

  /**
   * Only column 0 of each row is cleared, so stored amounts stay but are ignored until a row is
   * made active again. With resetAction the unit returns to state 0 at once instead of through the
   * queue.
   */
  public void resetBuffs(boolean resetAction) {
    for (int i = 0; i < this.buffs.length; i++)
      this.buffs[i][0] = 0;
    for (int i = 0; i < this.statBonuses.length; i++)
      this.statBonuses[i][0] = 0;
    this.pendingDamage = 0;
    if (resetAction) {
      this.frameTick = 0;
      this.actionState = 0;
      this.nextState = 0;
    }
  }

  /**
   * The new state is only queued, and updateRole() applies it. Queuing state 2 also clears every buff
   * and percent bonus, but it keeps the queued state.
   */
  public void setState(byte state) {
    this.frameTick = 0;
    this.nextState = state;
    if (state == 2)
      resetBuffs(false);
  }

  /**
   * Side 0 is drawn mirrored. The slot picks a fixed screen position from BattleScene.SLOT_POS,
   * and hasActed is cleared for the new placement.
   */
  public void placeAt(int side, int slot) {
    this.side = side;
    this.posIndex = slot;
    this.mirrored = side == 0;
    this.screenX = BattleScene.SLOT_POS[slot][0];
    this.screenY = BattleScene.SLOT_POS[slot][1];
    this.hasActed = false;
  }

  public void refreshStatusFlags() {
    this.canAttack = true;
    this.canUseSkill = true;
    this.canAct = true;
    this.pendingDamage = 0;
    int count = this.buffs.length;
    // Column 0 of a buff marks it active when above 0, and column 1 holds its value. Index 0
    // supplies pendingDamage, 1 blocks skills, 2 and 3 block acting, 4 blocks attacking and
    // skills, and 5 blocks attacking. The flags start true on every call, so only active buffs
    // restrict.
    for (int j = 0; j < count; j++)
      if (this.buffs[j][0] > 0)
        switch (j) {
          case 0:
            this.pendingDamage = this.buffs[j][1];
            break;
          case 1:
            this.canUseSkill = false;
            break;
          case 2:
            this.canAct = false;
            break;
          case 3:
            this.canAct = false;
            break;
          case 4:
            this.canAttack = false;
            this.canUseSkill = false;
            break;
          case 5:
            this.canAttack = false;
            break;
        }
  }

  /**
   * Movement offsets are zeroed first, so a step offset lasts one update and states that set none
   * leave the unit at its slot. A setState() made during this call takes effect on the next call.
   */
  public void updateRole() {
    this.moveOffsetX = 0;
    this.moveOffsetY = 0;
    if (this.actionState != this.nextState) {
      this.actionState = this.nextState;
      this.frameTick = 0;
    }
    if (this.roleMode < 5)
      updateHeroAction();
    else
      updateMonsterAction();
  }

  /**
   * Animated states play a row of PropertyTable.fighterMoves, stepping through frameCountdown.
   * When frameTick reaches the row length, the state loops or ends. A role with no move table has
   * length 0, so the check passes each time and frameTick keeps returning to 0.
   */
  public void updateHeroAction() {
    switch (this.actionState) {
      case 0:
        // The idle row loops without end. When frameTick equals the row 0 length, both counters
        // restart so the first step reloads its duration.
        if (this.frameTick == ((PropertyTable.fighterMoves[this.roleMode] == null) ? 0 : (PropertyTable.fighterMoves[this.roleMode][0]).length)) {
          this.frameTick = 0;
          this.frameCountdown = 0;
        }
        applyActionFrame((byte)0, this.mirrored);
        this.frameCountdown--;
        if (this.frameCountdown <= 0)
          this.frameTick++;
        return;
      // Plays row 5 once and tests the end after advancing, so the last step shows before the
      // switch. At the end the unit goes to state 2 if hp is 0 or below, otherwise back to idle.
      case 5:
        applyActionFrame((byte)5, this.mirrored);
        this.frameCountdown--;
        if (this.frameCountdown <= 0)
          this.frameTick++;
        if (this.frameTick == ((PropertyTable.fighterMoves[this.roleMode] == null) ? 0 : (PropertyTable.fighterMoves[this.roleMode][5]).length)) {
          this.frameTick = 0;
          this.frameCountdown = 0;
          if (this.hp <= 0) {
            setState((byte)2);
            return;
          }
          setState((byte)0);
        }
        return;
      // Uses the same row 5 as state 5, but tests the end before drawing, and it also picks state
      // 2 or idle from hp.
      case 6:
        if (this.frameTick == ((PropertyTable.fighterMoves[this.roleMode] == null) ? 0 : (PropertyTable.fighterMoves[this.roleMode][5]).length)) {
          this.frameTick = 0;
          this.frameCountdown = 0;
          if (this.hp <= 0) {
            setState((byte)2);
          } else {
            setState((byte)0);
          }
        }
        applyActionFrame((byte)5, this.mirrored);
        this.frameCountdown--;
        if (this.frameCountdown <= 0)
          this.frameTick++;
        return;
      // Row 2 loops and this branch queues no other state, so the unit stays in state 2 until
      // something else calls setState().
      case 2:
        if (this.frameTick == ((PropertyTable.fighterMoves[this.roleMode] == null) ? 0 : (PropertyTable.fighterMoves[this.roleMode][2]).length)) {
          this.frameTick = 0;
          this.frameCountdown = 0;
        }
        applyActionFrame((byte)2, this.mirrored);
        this.frameCountdown--;
        if (this.frameCountdown <= 0)
          this.frameTick++;
        return;
      // Row 3 plays once. The end queues idle and releases the battle lock if this unit holds it.
      case 3:
        if (this.frameTick == ((PropertyTable.fighterMoves[this.roleMode] == null) ? 0 : (PropertyTable.fighterMoves[this.roleMode][3]).length)) {
          this.frameTick = 0;
          this.frameCountdown = 0;
          setState((byte)0);
          unlockBattle();
        }
        applyActionFrame((byte)3, this.mirrored);
        this.frameCountdown--;
        if (this.frameCountdown <= 0)
          this.frameTick++;
        return;
      // Plays for the length of row 0 using row 0 frames. It then queues state 2 or idle from hp
      // and releases the battle lock.
      case 4:
        if (this.frameTick == ((PropertyTable.fighterMoves[this.roleMode] == null) ? 0 : (PropertyTable.fighterMoves[this.roleMode][0]).length)) {
          this.frameTick = 0;
          this.frameCountdown = 0;
          if (this.hp <= 0) {
            setState((byte)2);
          } else {
            setState((byte)0);
          }
          unlockBattle();
        }
        applyActionFrame((byte)0, this.mirrored);
        this.frameCountdown--;
        if (this.frameCountdown <= 0)
          this.frameTick++;
        return;
      // Row 9 plays once, then the unit returns to idle and releases the battle lock.
      case 9:
        if (this.frameTick == ((PropertyTable.fighterMoves[this.roleMode] == null) ? 0 : (PropertyTable.fighterMoves[this.roleMode][9]).length)) {
          this.frameTick = 0;
          this.frameCountdown = 0;
          setState((byte)0);
          unlockBattle();
        }
        applyActionFrame((byte)9, this.mirrored);
        this.frameCountdown--;
        if (this.frameCountdown <= 0)
          this.frameTick++;
        return;
      // Holds the first frame of action 0 and slides the unit 7, 14 and then 21 pixels over three
      // updates, away from its side. After the third update the escape roll runs, and the lock is
      // released either way.
      case 8: {
        this.frameIndex = 0;
        this.flipFlag = (byte)((this.mirrored ? 0 : 1) ^ actionValue((byte)0, (byte)1, 0));
        this.frameOffsetX = (byte)(-actionValue((byte)0, this.mirrored ? (byte)3 : (byte)4, 0));
        this.frameOffsetY = (byte)(-actionValue((byte)0, (byte)5, 0));
        byte[] steps = { 7, 14, 21 };
        this.moveOffsetX = this.mirrored ? -steps[this.frameTick] : steps[this.frameTick];
        if (++this.frameTick >= steps.length) {
          // Escape succeeds half of the time.
          if ((GameScreen.rng.nextInt() >>> 1) % 100 < 50) {
            BattleScene.battleResult = 1;
            GameCanvas.setState((byte)48);
          } else {
            setState((byte)0);
            GameCanvas.showMessage("逃跑失败", 1);
          }
          unlockBattle();
        }
        return;
      }
      // Plays row 0 frames while a fixed table shifts the unit out and back. The offset is read
      // after frameTick may have advanced, so it uses the entry for the step about to play.
      case 7: {
        if (this.frameTick == ((PropertyTable.fighterMoves[this.roleMode] == null) ? 0 : (PropertyTable.fighterMoves[this.roleMode][0]).length)) {
          this.frameTick = 0;
          this.frameCountdown = 0;
          setState((byte)0);
        }
        applyActionFrame((byte)0, this.mirrored);
        this.frameCountdown--;
        if (this.frameCountdown <= 0)
          this.frameTick++;
        byte[] steps = { 7, 14, 0, 21, 14, 7, 0, 0 };
        this.moveOffsetX = this.mirrored ? -steps[this.frameTick] : steps[this.frameTick];
        return;
      }
    }
  }

  /**
   * Monsters draw idle facing opposite to heroes, because !mirrored is passed. Every other monster
   * state holds frame 0 of action 0 and plays a fixed per-update offset table, one entry per call,
   * without frameCountdown.
   */
  public void updateMonsterAction() {
    switch (this.actionState) {
      case 0:
        this.frameIndex = 0;
        if (this.frameTick == ((PropertyTable.fighterMoves[this.roleMode] == null) ? 0 : (PropertyTable.fighterMoves[this.roleMode][0]).length)) {
          this.frameTick = 0;
          this.frameCountdown = 0;
        }
        applyActionFrame((byte)0, !this.mirrored);
        this.frameCountdown--;
        if (this.frameCountdown <= 0)
          this.frameTick++;
        return;
      case 2:
        // A frame index of -1 makes drawRole() skip the unit and its effects.
        this.frameIndex = -1;
        // frameTick works as a once-only flag here. Effect 23 is added on the first update of
        // state 2, and the unit then stays hidden with no exit from this state.
        if (this.frameTick == 0) {
          GameScreen.addSkillEffect(this.screenX, this.screenY, 23, 0, this.screenY);
          this.frameTick = 1;
        }
        return;
      case 3: {
        this.frameIndex = 0;
        this.flipFlag = (byte)((this.mirrored ? 0 : 1) ^ actionValue((byte)0, (byte)1, 0));
        this.frameOffsetX = (byte)(-actionValue((byte)0, this.mirrored ? (byte)3 : (byte)4, 0));
        this.frameOffsetY = (byte)(-actionValue((byte)0, (byte)5, 0));
        // Seven updates with a single 5-pixel step on the third. It then returns to idle and
        // releases the battle lock.
        byte[] steps = { 0, 0, -5, 0, 0, 0, 0 };
        this.moveOffsetX = this.mirrored ? -steps[this.frameTick] : steps[this.frameTick];
        if (++this.frameTick >= steps.length) {
          setState((byte)0);
          unlockBattle();
        }
        return;
      }
      case 4: {
        this.frameIndex = 0;
        this.flipFlag = (byte)((this.mirrored ? 0 : 1) ^ actionValue((byte)0, (byte)1, 0));
        this.frameOffsetX = (byte)(-actionValue((byte)0, this.mirrored ? (byte)3 : (byte)4, 0));
        this.frameOffsetY = (byte)(-actionValue((byte)0, (byte)5, 0));
        // Three updates pushed 7 pixels, then state 2 or idle from hp. Unlike the hero path, this
        // branch does not call unlockBattle().
        byte[] steps = { 7, 7, 7 };
        this.moveOffsetX = this.mirrored ? -steps[this.frameTick] : steps[this.frameTick];
        if (++this.frameTick >= steps.length) {
          if (this.hp <= 0) {
            setState((byte)2);
          } else {
            setState((byte)0);
          }
        }
        return;
      }
      case 5: {
        this.frameIndex = 0;
        this.flipFlag = (byte)((this.mirrored ? 0 : 1) ^ actionValue((byte)0, (byte)1, 0));
        this.frameOffsetX = (byte)(-actionValue((byte)0, this.mirrored ? (byte)3 : (byte)4, 0));
        this.frameOffsetY = (byte)(-actionValue((byte)0, (byte)5, 0));
        // Shakes 2 pixels either way over five updates and ends centred, then picks state 2 or
        // idle from hp.
        byte[] steps = { 2, -2, 2, -2, 0 };
        this.moveOffsetX = this.mirrored ? -steps[this.frameTick] : steps[this.frameTick];
        if (++this.frameTick >= steps.length) {
          if (this.hp <= 0) {
            setState((byte)2);
          } else {
            setState((byte)0);
          }
        }
        return;
      }
      case 6: {
        this.frameIndex = 0;
        this.flipFlag = (byte)((this.mirrored ? 0 : 1) ^ actionValue((byte)0, (byte)1, 0));
        this.frameOffsetX = (byte)(-actionValue((byte)0, this.mirrored ? (byte)3 : (byte)4, 0));
        this.frameOffsetY = (byte)(-actionValue((byte)0, (byte)5, 0));
        // Twelve updates that go out to 20 pixels, hold there, and come back to 0 before picking
        // state 2 or idle from hp.
        byte[] steps = { 7, 6, 14, 13, 21, 20, 20, 20, 20, 14, 7, 0 };
        this.moveOffsetX = this.mirrored ? -steps[this.frameTick] : steps[this.frameTick];
        if (++this.frameTick >= steps.length) {
          if (this.hp <= 0) {
            setState((byte)2);
          } else {
            setState((byte)0);
          }
        }
        return;
      }
      case 7: {
        this.frameIndex = 0;
        this.flipFlag = (byte)((this.mirrored ? 0 : 1) ^ actionValue((byte)0, (byte)1, 0));
        this.frameOffsetX = (byte)(-actionValue((byte)0, this.mirrored ? (byte)3 : (byte)4, 0));
        this.frameOffsetY = (byte)(-actionValue((byte)0, (byte)5, 0));
        // Six updates out to 21 pixels and back, then idle, with no hp check.
        byte[] steps = { 7, 14, 21, 14, 7, 0 };
        this.moveOffsetX = this.mirrored ? -steps[this.frameTick] : steps[this.frameTick];
        if (++this.frameTick >= steps.length) {
          setState((byte)0);
        }
        return;
      }
      case 9: {
        this.frameIndex = 0;
        this.flipFlag = (byte)((this.mirrored ? 0 : 1) ^ actionValue((byte)0, (byte)1, 0));
        this.frameOffsetX = (byte)(-actionValue((byte)0, this.mirrored ? (byte)3 : (byte)4, 0));
        this.frameOffsetY = (byte)(-actionValue((byte)0, (byte)5, 0));
        // Stands still for seven updates, then returns to idle.
        byte[] steps = { 0, 0, 0, 0, 0, 0, 0 };
        this.moveOffsetX = this.mirrored ? -steps[this.frameTick] : steps[this.frameTick];
        if (++this.frameTick >= steps.length) {
          setState((byte)0);
        }
        return;
      }
      // Same escape slide and 50-in-100 roll as the hero path.
      case 8: {
        this.frameIndex = 0;
        this.flipFlag = (byte)((this.mirrored ? 0 : 1) ^ actionValue((byte)0, (byte)1, 0));
        this.frameOffsetX = (byte)(-actionValue((byte)0, this.mirrored ? (byte)3 : (byte)4, 0));
        this.frameOffsetY = (byte)(-actionValue((byte)0, (byte)5, 0));
        byte[] steps = { 7, 14, 21 };
        this.moveOffsetX = this.mirrored ? -steps[this.frameTick] : steps[this.frameTick];
        if (++this.frameTick >= steps.length) {
          if ((GameScreen.rng.nextInt() >>> 1) % 100 < 50) {
            BattleScene.battleResult = 1;
            GameCanvas.setState((byte)48);
          } else {
            setState((byte)0);
            GameCanvas.showMessage("逃跑失败", 1);
          }
          unlockBattle();
        }
        return;
      }
    }
  }

  /**
   * Reads the action row for the current frameTick. Column 0 is the frame, column 1 a flip bit
   * XORed with the facing, column 2 the step duration, column 4 or 3 the x offset for flipped or
   * unflipped drawing, and column 5 the y offset. The duration is loaded only when the countdown
   * has run out, so a step's length is read on its first update.
   */
  public void applyActionFrame(byte action, boolean flip) {
    this.frameIndex = actionValue(action, (byte)0, this.frameTick);
    this.flipFlag = (byte)((flip ? 1 : 0) ^ actionValue(action, (byte)1, this.frameTick));
    this.frameOffsetX = (byte)(-actionValue(action, flip ? (byte)4 : (byte)3, this.frameTick));
    this.frameOffsetY = (byte)(-actionValue(action, (byte)5, this.frameTick));
    if (this.frameCountdown <= 0)
      this.frameCountdown = actionValue(action, (byte)2, this.frameTick);
  }

  /**
   * Looks up fighterMoves[animationId][action][step][field]. A role with no table gives 0 for
   * every field, and a missing action row falls back to step 0 of action 0. For role modes 36 and
   * up animationId stays 0, while the length checks in the update methods index by roleMode.
   */
  public byte actionValue(byte action, byte field, int step) {
    if (this.animationId == -1) {
      System.out.println("有问题！");
      return 0;
    }
    if (PropertyTable.fighterMoves[this.animationId] == null)
      return 0;
    if (PropertyTable.fighterMoves[this.animationId][action] == null)
      return PropertyTable.fighterMoves[this.animationId][0][0][field];
    return PropertyTable.fighterMoves[this.animationId][action][step][field];
  }

  /**
   * x and y are added to the unit's screen position. Depth grows by screenY, so units lower on
   * screen get a larger depth key.
   */
  public void drawRole(int x, int y, int depth) {
    if (this.frameIndex < 0)
      return;
    int jitter = 0;
    // Buff 5 shakes the whole drawing by one pixel, alternating sides on even and odd frames.
    if (this.buffs[5][0] > 0)
      jitter = (GameMIDlet.frameCount % 2 == 0) ? 1 : -1;
    // While buff 4 is active and the unit lives, a fixed image 259 replaces the normal sprite. The
    // listed role modes draw neither a shadow nor a sprite, but buff overlays still follow.
    if (this.buffs[4][0] > 0 && this.hp > 0) {
      // The last argument is true for three frames and false for the next three, since frameCount
      // % 6 / 3 is 0 for 0 to 2 and 1 for 3 to 5.
      GameScreen.drawCircle(x + this.screenX + this.moveOffsetX + jitter, y + this.screenY, 20, 8, 2105376, depth, (GameMIDlet.frameCount % 6 / 3 == 0));
      SpriteRenderer.addImageEntry(259, x + this.screenX + this.moveOffsetX - 10 + jitter, y + this.screenY, 36, this.mirrored ? (byte)1 : (byte)0, depth + this.screenY);
    } else if (this.roleMode != 9 && this.roleMode != 15 && this.roleMode != 17 && this.roleMode != 22 && this.roleMode != 24 && this.roleMode != 24 && this.roleMode != 28 && this.roleMode != 31 && this.roleMode != 34 && this.roleMode != 26 && this.roleMode != 35) {
      GameScreen.drawCircle(x + this.screenX + this.moveOffsetX + jitter, y + this.screenY, this.shadowWidth, 8, 2105376, depth, (GameMIDlet.frameCount % 6 / 3 == 0));
      if (this.roleMode < 36)
        if (this.frameData == null) {
          System.out.println("frameDat == null roleMode::" + this.roleMode);
        } else if (this.clipData == null) {
          System.out.println("clipDat == null roleMode::" + this.roleMode);
        } else {
          drawSprite(this.imageId, this.frameData, this.clipData, x + this.screenX + jitter + this.moveOffsetX + this.frameOffsetX, y + this.screenY + this.moveOffsetY + this.frameOffsetY, this.frameIndex, (this.flipFlag != 0), depth + this.screenY);
        }
    }
    // Overlays use the unit position plus movement and jitter but not frame offsets, so they stay
    // on the shadow spot when the sprite frame shifts.
    drawEffects(x + this.screenX + this.moveOffsetX + jitter, y + this.screenY, depth + this.screenY);
  }

  /**
   * Each active buff from 0 to 3 draws its own overlay at a fixed offset from the unit's shadow
   * point.
   */
  public void drawEffects(int x, int y, int depth) {
    int count = this.buffs.length;
    for (int j = 0; j < count; j++) {
      if (this.buffs[j][0] <= 0)
        continue;
      // Buffs 4 and 5 have no overlay here, because drawRole() shows them.
      switch (j) {
        case 0:
          drawEffectA(x, y, depth, this.mirrored);
          break;
        case 1:
          drawEffectB(x - 10, y - 35, depth, true);
          break;
        case 2:
          drawEffectC(x + 5, y - 45, depth, false);
          break;
        case 3:
          drawEffectD(x, y - 40, depth, this.mirrored);
          break;
      }
    }
  }

  /**
   * The counter is increased before use, so from 0 the first drawn frame is 1, and it wraps after
   * 4.
   */
  public void drawEffectA(int x, int y, int depth, boolean flip) {
    byte[] frames = { 0, 1, 2, 3, 4 };
    if (++this.effectIndexA >= frames.length)
      this.effectIndexA = 0;
    // Column 0 or 1 of effectOffsetsA is the x offset for unflipped or flipped drawing, and column 3
    // is the y offset. effectSizesA gives the clip.
    SpriteRenderer.addImageRegionBytes(251, x - effectOffsetsA[frames[this.effectIndexA]][flip ? 1 : 0], y + effectOffsetsA[frames[this.effectIndexA]][3], effectSizesA[frames[this.effectIndexA]], 36, flip ? (byte)1 : (byte)0, depth);
  }

  /**
   * A still image, moved 18 pixels left when flipped. drawEffects() passes true for flip.
   */
  public void drawEffectB(int x, int y, int depth, boolean flip) {
    SpriteRenderer.addImageEntry(252, x - (flip ? 18 : 0), y, 36, flip ? (byte)1 : (byte)0, depth);
  }

  /**
   * Same scheme as drawEffectA(), cycling four clips of sheet 253.
   */
  public void drawEffectC(int x, int y, int depth, boolean flip) {
    byte[] frames = { 0, 1, 2, 3 };
    if (++this.effectIndexC >= frames.length)
      this.effectIndexC = 0;
    SpriteRenderer.addImageRegionBytes(253, x - effectOffsetsC[frames[this.effectIndexC]][flip ? 1 : 0], y + effectOffsetsC[frames[this.effectIndexC]][3], effectSizesC[frames[this.effectIndexC]], 36, flip ? (byte)1 : (byte)0, depth);
  }

  /**
   * Same scheme as drawEffectA() with three clips of sheet 254, which are stacked vertically in
   * the sheet.
   */
  public void drawEffectD(int x, int y, int depth, boolean flip) {
    byte[] frames = { 0, 1, 2 };
    if (++this.effectIndexD >= frames.length)
      this.effectIndexD = 0;
    SpriteRenderer.addImageRegionBytes(254, x - effectOffsetsD[frames[this.effectIndexD]][flip ? 1 : 0], y + effectOffsetsD[frames[this.effectIndexD]][3], effectSizesD[frames[this.effectIndexD]], 36, flip ? (byte)1 : (byte)0, depth);
  }

  /**
   * Each frame is a run of 5-byte parts: clip index, x offset when unmirrored, y offset, x offset
   * when mirrored, and a flip bit. Each part overwrites flipFlag, so after the loop the field
   * holds the last part's value.
   */
  public void drawFrameParts(int x, int y, int frame, int depth) {
    if (frame < 0)
      return;
    for (int i = 0; i < this.frameData[frame].length; i += 5) {
      this.flipFlag = (byte)((this.mirrored ? 1 : 0) ^ this.frameData[frame][i + 4]);
      byte clip = this.frameData[frame][i];
      SpriteRenderer.addRegionCulled(this.imageId, x + this.frameData[frame][i + (this.mirrored ? 3 : 1)], y + this.frameData[frame][i + 2], this.clipData[clip][0], this.clipData[clip][1], this.clipData[clip][2], this.clipData[clip][3], 36, this.flipFlag, depth);
    }
  }

  /**
   * Uses the same 5-byte part layout as drawFrameParts(). Flipping picks the mirrored x column and
   * inverts each part's flip bit, and clips[parts[i]] is passed as the clip rectangle.
   */
  public static void drawSprite(short imageId, byte[][] frames, byte[][] clips, int x, int y, int frame, boolean flip, int depth) {
    byte[] parts = frames[frame];
    for (int i = 0; i < parts.length; i += 5) {
      SpriteRenderer.addImageRegionBytes(imageId, x + parts[i + (flip ? 3 : 1)], y + parts[i + 2], clips[parts[i]], 36, (byte)(flip ? (parts[i + 4] ^ 0x1) : parts[i + 4]), depth);
    }
  }

  /**
   * Dead units ignore hits. Guarding halves damage before a critical doubles it, so 7 while
   * guarding becomes 3 and then 6. A guarded 1 stays 1 because of the max with 1. The number shown
   * is the hp actually lost, so 20 damage on 5 hp shows 5.
   */
  public void takeDamage(int damage, boolean critical, boolean flag, boolean guardable) {
    if (this.hp <= 0)
      return;
    if (guardable && this.defending && damage != 0)
      damage = Math.max(1, damage / 2);
    if (critical)
      damage *= 2;
    int oldHp = this.hp;
    this.hp = Math.max(0, this.hp - damage);
    int lost = oldHp - this.hp;
    GameScreen.addSkillEffect(this.screenX, this.screenY - 25, 21, 0, this.screenY);
    // A guarding unit plays state 4 on any hit. Otherwise a critical plays state 6 and a normal
    // hit state 5, each with its own floating number style and height.
    if (critical) {
      if (this.defending) {
        setState((byte)4);
      } else {
        setState((byte)6);
      }
      GameScreen.addFloatingNumber(139, lost, this.screenX, this.screenY - 40);
    } else {
      if (this.defending) {
        setState((byte)4);
      } else {
        setState((byte)5);
      }
      GameScreen.addFloatingNumber(150, lost, this.screenX, this.screenY - 44);
    }
    // Any hit clears buff 2, which ends its hold on canAct at the next refreshStatusFlags().
    if (this.buffs[2][0] > 0)
      this.buffs[2][0] = 0;
  }

  /**
   * Subtracts pendingDamage, which refreshStatusFlags() copies from buff 0, and plays the state 5
   * reaction. That state ends in state 2 when hp has reached 0. The number shown is pendingDamage,
   * not the hp actually lost.
   */
  public void applyPendingEffect() {
    this.hp = Math.max(0, this.hp - this.pendingDamage);
    setState((byte)5);
    GameScreen.addFloatingNumber(150, this.pendingDamage, this.screenX, this.screenY - 44);
    if (this.buffs[2][0] > 0)
      this.buffs[2][0] = 0;
  }

  /**
   * Percents are taken of the current maxima with integer division, and only the upper limit is
   * applied. For maxHp 500, hpAmount 20 and hpPercent 10 with doubleHp, hp rises by (20 + 50) * 2
   * = 140, up to the limit. When both restores are shown, the hp number sits 10 pixels above the
   * mp number.
   */
  public void applyStat(int hpAmount, int hpPercent, int mpAmount, int mpPercent, boolean doubleHp) {
    int yOffset = 0;
    int oldMp = this.mp;
    int mpLimit = maxMp();
    this.mp += mpAmount + mpLimit * mpPercent / 100;
    this.mp = Math.min(mpLimit, this.mp);
    int restoredMp = this.mp - oldMp;
    if (mpAmount > 0 || mpPercent > 0) {
      GameScreen.addFloatingNumber(178, restoredMp, this.screenX, this.screenY - 40);
      yOffset -= 10;
    }
    int oldHp = this.hp;
    int hpLimit = maxHp();
    this.hp += (hpAmount + hpLimit * hpPercent / 100) * (doubleHp ? 2 : 1);
    this.hp = Math.min(hpLimit, this.hp);
    int restoredHp = this.hp - oldHp;
    if (hpAmount > 0 || hpPercent > 0)
      GameScreen.addFloatingNumber(153, restoredHp, this.screenX, this.screenY - 40 + yOffset);
  }

  /**
   * Skill ids 1 to 8 are raised by 20 on the shared item object itself, so 3 becomes 23. A raised
   * id is above 8 and is not matched again on later uses.
   */
  public void useItem(int index) {
    Item item = GameScreen.items[index];
    for (int i = 1; i < 9; i++) {
      if (item.skillId == i)
        item.skillId += 20;
    }
    if (item.skillId == 0) {
      short hpRestore = item.hpRestore;
      short hpRestorePercent = item.hpPercent;
      short mpRestore = item.mpRestore;
      short mpRestorePercent = item.mpPercent;
      short maxHpBoost = item.maxHpBoost;
      short maxMpBoost = item.maxMpBoost;
      short speedBoost = item.speedBoost;
      // Restores are capped by the maxima from before this item's boosts, and the boosts do not
      // raise current hp or mp.
      int hpLimit = maxHp();
      this.hp += hpRestore + hpRestorePercent * hpLimit / 100;
      this.hp = Math.min(hpLimit, this.hp);
      int mpLimit = maxMp();
      this.mp += mpRestore + mpRestorePercent * mpLimit / 100;
      this.mp = Math.min(mpLimit, this.mp);
      // Boosts are added to the base stats, so they stay after resetBuffs().
      this.baseMaxHp += maxHpBoost;
      this.baseMaxMp += maxMpBoost;
      this.baseSpeed += speedBoost;
      GameCanvas.showMessage("你使用了一个" + GameScreen.items[index].name, 0);
    } else {
      GameScreen.changeSkill(this.roleId, item.skillId, true);
      GameCanvas.showMessage("你学会了" + GameScreen.skills[item.skillId].name, 0);
    }
  }

  /**
   * Damage grows with the attacker's level and ignores this unit's defense. For damageRate 5,
   * level 10 and damageBonus 20, hp drops by 70. A negative result heals, and no reaction state is
   * queued.
   */
  public void takeSkillHit(Hero attacker, int skillIndex) {
    Skill skill = GameScreen.skills[skillIndex];
    int damage = skill.damageRate * attacker.level + skill.damageBonus;
    // hp is capped above by maxHp() and floored at 0, as in takeDamage.
    this.hp = Math.max(0, Math.min(maxHp(), this.hp - damage));
  }

  /**
   * Does nothing unless the target is above the current level. It then clamps the target to
   * BattleScene.MAX_LEVEL, adds every skill whose learn level falls within the passed levels, in
   * order, and leaves exp unchanged.
   */
  public void levelUpTo(int targetLevel) {
    if (targetLevel <= this.level)
      return;
    targetLevel = Math.min(targetLevel, BattleScene.MAX_LEVEL);
    // Each gain function returns a running total for a level, so the difference between two levels
    // is the amount added. For role 0 going from level 1 to 2, baseMaxHp grows by 360 - 280 = 80.
    this.baseAttack = this.baseAttack + attackGain(this.roleId, targetLevel) - attackGain(this.roleId, this.level);
    this.baseDefense = this.baseDefense + defenseGain(this.roleId, targetLevel) - defenseGain(this.roleId, this.level);
    this.baseMaxHp = this.baseMaxHp + maxHpGain(this.roleId, targetLevel) - maxHpGain(this.roleId, this.level);
    this.baseMaxMp = this.baseMaxMp + maxMpGain(this.roleId, targetLevel) - maxMpGain(this.roleId, this.level);
    // hp is refilled to maxHp() and mp to maxMp(). These two totals are the hp and mp
    // ceilings everywhere in this class.
    this.hp = maxHp();
    this.mp = maxMp();
    // Starts one above the old level, so a skill tied to the starting level is not added again.
    for (int i = this.level + 1; i < targetLevel + 1; i++) {
      int skill = skillIdForLevel(this.roleId, i);
      if (skill != -1)
        addSkill((byte)skill);
    }
    this.level = targetLevel;
    this.nextLevelExp = expForLevel(this.roleId, this.level);
  }

  /**
   * Raises exactly one level and returns the skill learned at the new level, or -1 if none. For
   * role 1 going from level 1 to 2 it adds and returns skill 5.
   */
  public int levelUp() {
    int skill;
    this.baseAttack += attackGain(this.roleId, this.level + 1) - attackGain(this.roleId, this.level);
    this.baseDefense += defenseGain(this.roleId, this.level + 1) - defenseGain(this.roleId, this.level);
    this.baseMaxHp += maxHpGain(this.roleId, this.level + 1) - maxHpGain(this.roleId, this.level);
    this.baseMaxMp += maxMpGain(this.roleId, this.level + 1) - maxMpGain(this.roleId, this.level);
    this.hp = maxHp();
    this.mp = maxMp();
    // Surplus experience carries over to the next level and never goes below 0. At BattleScene.levelCap
    // it is dropped.
    this.exp = Math.max(0, this.exp - this.nextLevelExp);
    this.level++;
    if (this.level >= BattleScene.levelCap)
      this.exp = 0;
    this.nextLevelExp = expForLevel(this.roleId, this.level);
    if ((skill = skillIdForLevel(this.roleId, this.level)) != -1)
      addSkill((byte)skill);
    return skill;
  }

  /**
   * Shift binds looser than addition, so below level 40 the sum is doubled. Level 1 gives (80 + 8)
   * << 1 = 176, level 39 gives 7840 << 1 = 15680, and level 40 gives 8200 * 5 = 41000. From
   * MAX_LEVEL up it returns 999999. role does not change the result.
   */
  public int expForLevel(int role, int lvl) {
    if (lvl < 40)
      return (lvl + 1) * 40 + lvl * (lvl + 1) / 2 * 8 << 1;
    if (lvl < BattleScene.MAX_LEVEL)
      return ((lvl + 1) * 40 + lvl * (lvl + 1) / 2 * 8) * 5;
    return 999999;
  }

  /**
   * A running total that grows linearly. Callers use only differences, so the constant term
   * cancels and each level adds the multiplier, 8 attack for role 0. Roles other than 0 to 4 get 0
   * and gain nothing.
   */
  public int attackGain(int role, int lvl) {
    switch (role) {
      case 0:
        return 16 + 8 * lvl;
      case 1:
        return 10 + 9 * lvl;
      case 2:
        return 12 + 6 * lvl;
      case 3:
        return 8 + 6 * lvl;
      case 4:
        return 11 + 7 * lvl;
    }
    return 0;
  }

  public int defenseGain(int role, int lvl) {
    switch (role) {
      case 0:
        return 6 + 3 * lvl;
      case 1:
        return 7 + 3 * lvl;
      case 2:
        return 4 + 2 * lvl;
      case 3:
        return 5 + 3 * lvl;
      case 4:
        return 7 + 2 * lvl;
    }
    return 0;
  }

  public int maxHpGain(int role, int lvl) {
    switch (role) {
      case 0:
        return 200 + 80 * lvl;
      case 1:
        return 150 + 100 * lvl;
      case 2:
        return 120 + 60 * lvl;
      case 3:
        return 110 + 70 * lvl;
      case 4:
        return 140 + 80 * lvl;
    }
    return 0;
  }

  public int maxMpGain(int role, int lvl) {
    switch (role) {
      case 0:
        return 60 + 60 * lvl;
      case 1:
        return 60 + 50 * lvl;
      case 2:
        return 150 + 120 * lvl;
      case 3:
        return 100 + 100 * lvl;
      case 4:
        return 150 + 110 * lvl;
    }
    return 0;
  }

  // Each row is { skill id, level at which it is learned }.
  public int skillIdForLevel(int role, int lvl) {
    byte[][] table = null;
    switch (role) {
      case 0:
        table = new byte[][] { { 1, 10 }, { 2, 20 }, { 3, 30 }, { 4, 40 } };
        break;
      case 1:
        table = new byte[][] { { 5, 2 }, { 6, 15 }, { 7, 25 }, { 8, 35 } };
        break;
      case 2:
        table = new byte[][] { { 9, 5 }, { 10, 15 }, { 11, 25 }, { 12, 35 } };
        break;
      case 3:
        table = new byte[][] { { 14, 5 }, { 13, 18 }, { 15, 30 }, { 16, 40 } };
        break;
      case 4:
        table = new byte[][] { { 17, 20 }, { 18, 28 }, { 19, 36 }, { 20, 45 } };
        break;
    }
    for (int i = 0; i < table.length; i++) {
      if (table[i][1] == lvl)
        return table[i][0];
    }
    return -1;
  }

  /**
   * Builds a new array one entry longer on each call. Duplicates are kept.
   */
  public void addSkill(byte skill) {
    if (this.skillList == null) {
      this.skillList = new byte[] { skill };
    } else {
      byte[] grown = new byte[this.skillList.length + 1];
      System.arraycopy(this.skillList, 0, grown, 0, this.skillList.length);
      grown[this.skillList.length] = skill;
      this.skillList = grown;
    }
  }

  /**
   * Removes every copy of the skill in two passes, one to count and one to copy. An absent skill
   * leaves the list as it is.
   */
  public void removeSkill(byte skill) {
    if (this.skillList == null)
      return;
    int found = 0;
    for (int i = 0; i < this.skillList.length; i++) {
      if (skill == this.skillList[i]) {
        found++;
      }
    }

    if (found > 0) {
      if (this.skillList.length != found) {
        byte[] remaining = new byte[this.skillList.length - found];
        int count = 0;
        for (int i = 0; i < this.skillList.length; i++) {
          if (skill != this.skillList[i]) {
            remaining[count] = this.skillList[i];
            count++;
          }
        }
        this.skillList = remaining;
      } else {
        // Removing every entry leaves the list null, the same empty state the constructor uses.
        this.skillList = null;
      }
    }
  }

  /**
   * Equipment is added before the percent bonus, with integer division. Base 50, equipment 10 and
   * a 20 percent bonus give 60 * 120 / 100 = 72. A negative bonus lowers the result.
   */
  public int getAttack() {
    int total = this.baseAttack;
    for (int j = 0; j < this.equipSlots.length; j++) {
      if (this.equipSlots[j] != -1)
        total += GameScreen.equips[this.equipSlots[j]].attack;
    }
    if (this.statBonuses[0][0] > 0)
      total = total * (100 + this.statBonuses[0][1]) / 100;
    return total;
  }

  public int getDefense() {
    int total = this.baseDefense;
    for (int j = 0; j < this.equipSlots.length; j++) {
      if (this.equipSlots[j] != -1)
        total += GameScreen.equips[this.equipSlots[j]].defense;
    }
    if (this.statBonuses[1][0] > 0)
      total = total * (100 + this.statBonuses[1][1]) / 100;
    return total;
  }

  public int totalSpeed() {
    int total = this.baseSpeed;
    for (int j = 0; j < this.equipSlots.length; j++) {
      if (this.equipSlots[j] != -1)
        total += GameScreen.equips[this.equipSlots[j]].speed;
    }
    if (this.statBonuses[2][0] > 0)
      total = total * (100 + this.statBonuses[2][1]) / 100;
    return total;
  }

  /**
   * Luck takes its bonus as a flat addition, capped at 100 only while the bonus row is active.
   */
  public int totalLuck() {
    int total = this.baseLuck;
    for (int j = 0; j < this.equipSlots.length; j++) {
      if (this.equipSlots[j] != -1)
        total += GameScreen.equips[this.equipSlots[j]].luckBonus;
    }
    if (this.statBonuses[3][0] > 0)
      total = Math.min(total + this.statBonuses[3][1], 100);
    return total;
  }

  /**
   * Base plus equipment only. Buffs and bonuses do not change the hp limit.
   */
  public int maxHp() {
    int total = this.baseMaxHp;
    for (int j = 0; j < this.equipSlots.length; j++) {
      if (this.equipSlots[j] != -1)
        total += GameScreen.equips[this.equipSlots[j]].life;
    }
    return total;
  }

  public int maxMp() {
    int total = this.baseMaxMp;
    for (int j = 0; j < this.equipSlots.length; j++) {
      if (this.equipSlots[j] != -1)
        total += GameScreen.equips[this.equipSlots[j]].magic;
    }
    return total;
  }

  /**
   * An equipped item of type 8 matches every type.
   */
  public boolean isImmuneTo(int type) {
    // Roles 7 to 37 and role 65 count as having every type.
    if ((this.roleId >= 7 && this.roleId <= 37) || this.roleId == 65)
      return true;
    for (int i = 0; i < this.equipSlots.length; i++) {
      if (this.equipSlots[i] != -1 && (GameScreen.equips[this.equipSlots[i]].type == type || GameScreen.equips[this.equipSlots[i]].type == 8))
        return true;
    }
    return false;
  }

  /**
   * Pauses the battle and records that this unit owns the pause, so the unlockBattle() call at the
   * end of its action can release it.
   */
  void lockBattle() {
    BattleScene.paused = true;
    this.holdsBattleLock = true;
  }

  // Releases the battle lock only if this hero took it.
  void unlockBattle() {
    if (this.holdsBattleLock) {
      BattleScene.paused = false;
      this.holdsBattleLock = false;
    }
  }
}
