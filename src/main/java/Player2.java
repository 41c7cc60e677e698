/**
 * Holds one battle unit's stats, equipment, skills, status effects and animation state, all seeded
 * from the MonsterData tables for a role index. Each call to tick() first promotes nextState into
 * state and then advances either the table-driven small-role animation or the large-role
 * animation. That leaves frameIndex, offsetX/offsetY, flipFlag and bobOffsetX ready for drawSprite
 * and its effect overlays. Combat methods change hp and mp and request a reaction state through
 * setState. The getters add equipment bonuses from GameScene.equips and buff percentages on top of
 * the base stats. Animation endings also write to Battle and GameCanvas (escape outcome, scene
 * change, messages), and unlockInput releases the Battle.paused flag that lockInput sets.
 */
public class Player2 {
  /**
   * The tick and pickFrameSet methods switch on raw state numbers 0 and 2 to 9, so a branch is
   * chosen by a constant's value, not by its name.
   */
  public static final byte ACTION_STAND = 0;
  public static final byte ACTION_WALK = 1;
  public static final byte ACTION_ATTACK = 2;
  public static final byte ACTION_HIT = 3;
  public static final byte ACTION_GUARD = 4;
  public static final byte ACTION_FLEE = 5;
  public static final byte ACTION_CAST = 6;
  public static final byte FRAME_IDLE = 0;
  public static final byte FRAME_RUN = 2;
  public static final byte FRAME_SWING = 3;
  public static final byte FRAME_HIT = 4;
  public static final byte FRAME_BLOCK = 5;
  public static final byte FRAME_MAGIC = 6;
  public static final byte FRAME_SKILL = 7;
  public static final byte FRAME_DEATH = 8;
  public static final byte FRAME_VICTORY = 9;
  public static final byte STEP_NONE = 0;
  public static final byte STEP_FORWARD = 1;
  public static final byte STEP_BACK = 2;
  public static final byte STEP_UP = 3;
  public static final byte STEP_DOWN = 4;
  public static final byte STEP_HOLD = 5;
  public static final byte STEP_RETURN = 6;
  /**
   * Offsets hold the frame table's x/y values negated, so positive table values shift the sprite
   * left or up when drawn.
   */
  byte offsetX;
  byte offsetY;
  /**
   * state is the animation actually played; setState only writes nextState, and tick copies it
   * across and restarts animStep on the next step.
   */
  public byte state; // 当前状态
  public byte nextState; // 下一状态
  public int posX; // X坐标
  public int posY; // Y坐标
  public int maxRange;
  public int comboCount;
  public int frameIndex; // 帧索引
  public int animStep; // 动画步骤
  public byte[] frameSeq; // 帧序列

  boolean flipped; // 是否翻转
  /**
   * These three flags are rebuilt from the status slots on each applyStatusEffects call.
   */
  boolean canAttack = true;
  boolean canUseSkill = true;
  boolean canAct = true;
  /**
   * Per-step damage taken from status slot 0's second column; takeFixedDamage subtracts it, so
   * applyStatusEffects must run first.
   */
  int extraDamage;
  boolean guarded; // 是否处于防御状态（影响受伤动画）
  /**
   * Ticks left on the current table frame; loadFrame reloads it only when it has run down to 0 or
   * below, and callers decrement it once per step.
   */
  byte frameTimer = 0;
  /**
   * Rows are source rectangles that frameData parts index by their first byte.
   */
  byte[][] clipData; // 剪切数据（纹理矩形）
  /**
   * Each frame row is a run of 5-byte parts: clip index, x offset unflipped, y offset, x offset
   * flipped, flip bit.
   */
  byte[][] frameData;
  byte[][] palette;
  int expReward;
  int goldReward;
  int exp;
  /**
   * Experience needed for the next level, from expForLevel; levelUp subtracts it from exp.
   */
  int expToNext;
  int roleType;
  String roleName;
  short imageId;
  int attackAnim;
  /**
   * Shadow width under the body: 20 for small roles (roleMode below 5), 30 otherwise.
   */
  int spriteWidth = 20;
  int level; // 等级
  int hp; // 当前生命值
  int baseHp; // 基础最大生命值
  int mp; // 当前魔法值
  int baseMp; // 基础最大魔法值
  int attack; // 基础攻击力（数组l[2]）
  int defense; // 基础防御力（数组l[3]）
  int speed; // 基础速度（数组l[4]）
  int critRate; // 基础暴击率（数组l[5]）
  int bonusPower; // 额外加成（数组l[6]）
  /**
   * Selects imageId, the clip and frame tables and the roleSprite row; below 5 it also selects the
   * small-role tick path.
   */
  int roleMode; // 角色模式类型（决定动画数据）
  byte[] skillIds; // 技能ID列表
  // 4个装备槽位：-1=空
  short[] equipSlots = new short[4];
  public static final byte TARGET_SELF = 0;
  public static final byte TARGET_ENEMY = 1;
  public static final byte TARGET_ALLY = 2;
  public static final byte TARGET_ALL = 3;
  // 增益效果列表 [类型][数值]
  byte[][] buffs = new byte[4][2];
  // 增益类型
  public static final byte BUFF_ATTACK = 0;    // 攻击加成
  public static final byte BUFF_DEFENSE = 1;   // 防御加成
  public static final byte BUFF_SPEED = 2;     // 速度加成
  public static final byte BUFF_CRIT = 3;      // 暴击加成
  // 状态效果列表 [类型][持续回合]
  // 注意：[0][1] 是伤害值
  short[][] statusEffects = new short[6][2];
  /**
   * Column 0 of a statusEffects row holds one of these values; any value above EFFECT_NONE marks
   * that row active, and the row number, not this value, decides what the effect does.
   */
  public static final byte EFFECT_NONE = 0;
  public static final byte EFFECT_BURN = 1;
  public static final byte EFFECT_FREEZE = 2;
  public static final byte EFFECT_POISON = 3;
  public static final byte EFFECT_STUN = 4;
  public static final byte EFFECT_SLEEP = 5;

  /**
   * slotGroup 0 makes placeAt set flipped; slotIndex picks the screen position.
   */
  public int slotGroup; // 武将组
  public int slotIndex; // 站位索引
  /**
   * placeAt resets this to false on every placement.
   */
  public boolean hasActed;
  short roleSprite; // 显示精灵ID
  // Animation frame data
  int bobOffsetX;
  /**
   * tick clears both bob offsets each step before a state table sets bobOffsetX; drawSprite adds
   * bobOffsetX to the shadow, body and overlays, and bobOffsetY to the body only.
   */
  int bobOffsetY;
  /**
   * Each row is a source rectangle {x, y, width, height} for drawClip; the five slash frames sit
   * side by side 19 pixels apart.
   */
  static byte[][] SLASH_FRAMES = {{0, 0, 19, 49}, {19, 0, 19, 49}, {38, 0, 19, 49}, {57, 0, 19, 49}, {76, 0, 19, 49}};
  /**
   * Columns 0 and 1 are the x shift subtracted when unflipped and when flipped; column 3 is the y
   * shift added.
   */
  static byte[][] SLASH_OFFSETS = {{10, 9, 48, 1}, {10, 9, 47, 1}, {10, 9, 43, 1}, {10, 9, 48, 1}, {10, 9, 47, 1}};
  /**
   * Advanced once per drawSlashEffect call, so the overlay's speed follows the draw rate.
   */
  int slashIndex;
  static byte[][] STAB_FRAMES = {{0, 0, 9, 16}, {9, 0, 9, 16}, {18, 0, 11, 16}, {29, 0, 11, 16}};
  static byte[][] STAB_OFFSETS = {{0, 9, 16, 0}, {-1, 10, 16, 0}, {0, 11, 16, 0}, {-1, 12, 16, 0}};
  int stabIndex;
  static byte[][] BLAST_FRAMES = {{0, 0, 35, 19}, {0, 20, 34, 18}, {0, 39, 35, 18}};
  static byte[][] BLAST_OFFSETS = {{18, 17, 19, 0}, {18, 16, 19, -1}, {18, 17, 19, -1}};
  int blastIndex;

  /**
   * Final flip bit for the body: the facing bit XORed with the frame table's own flip field.
   */
  byte flipFlag;
  /**
   * Marks that this unit set Battle.paused, so unlockInput clears the pause only for the unit that
   * holds it.
   */
  boolean inputLocked;

  /**
   * Copies the role's row from each MonsterData table; stats columns map as 0 attackAnim, 1 level,
   * 2 attack, 3 defense, 4 speed, 5 critRate, 6 bonusPower, 7 exp reward, 8 gold reward, 9
   * roleMode.
   */
  public Player2(int idx) {
    roleType = idx;
    roleName = MonsterData.names[idx];
    level = MonsterData.stats[idx][1];
    baseHp = MonsterData.baseStats[idx][0];
    baseMp = MonsterData.baseStats[idx][1];
    attack = MonsterData.stats[idx][2];
    defense = MonsterData.stats[idx][3];
    speed = MonsterData.stats[idx][4];
    critRate = MonsterData.stats[idx][5];
    bonusPower = MonsterData.stats[idx][6]; // 设置额外加成值
    expReward = MonsterData.stats[idx][7];
    goldReward = MonsterData.stats[idx][8];
    attackAnim = MonsterData.stats[idx][0];
    roleMode = MonsterData.stats[idx][9]; // 设置角色模式
    // The skill list is copied into a new array, so the growing and shrinking done by addSkill and
    // removeSkill never alter the shared MonsterData table.
    if (MonsterData.initialSkills[idx] == null) {
      skillIds = null;
    } else {
      skillIds = new byte[MonsterData.initialSkills[idx].length];
      System.arraycopy(MonsterData.initialSkills[idx], 0, this.skillIds, 0,
          MonsterData.initialSkills[idx].length);
    }
    // imageId is looked up by roleMode, not by the role index, so roles sharing a mode share
    // artwork.
    imageId = MonsterData.imageIds[this.roleMode];
    if (this.roleMode < 5)
      this.spriteWidth = 20;
    else
      this.spriteWidth = 30;

    // For roleMode 36 and up, clipData and frameData stay null and roleSprite stays 0; drawSprite
    // then draws only the shadow and effect overlays.
    if (this.roleMode < 36) {
      this.clipData = MonsterData.clips[this.roleMode];
      this.frameData = MonsterData.frames[this.roleMode];
      this.roleSprite = (short) this.roleMode;
    }
    // Only role indices 0 to 4 get experience tracking; expForLevel(idx, 0) gives 80 for their
    // first level.
    if (idx < 5) {
      exp = 0;
      expToNext = this.expForLevel(idx, 0);
    }
    // Slots must be set to -1 before getMaxHp runs, because the bonus loops skip only -1; the
    // default 0 would be read as equipment entry 0.
    for (int i = 0; i < equipSlots.length; i++)
      equipSlots[i] = -1; // 初始化所有槽为空
    // Both pools start full; with no equipment these equal baseHp and baseMp.
    this.hp = getMaxHp(); // getMaxHp() 会包含装备加成
    this.mp = getMaxMp();
  }

  /**
   * Only column 0 of each status and buff row is cleared; the stored values remain but are
   * ignored, since every check tests column 0. With full set, the animation also returns to
   * standing at once.
   */
  public void reset(boolean full) {
    int i;
    for (i = 0; i < statusEffects.length; ++i)
      statusEffects[i][0] = EFFECT_NONE;
    for (i = 0; i < buffs.length; ++i)
      buffs[i][0] = EFFECT_NONE;

    extraDamage = 0;
    if (full) {
      animStep = 0;
      state = nextState = ACTION_STAND;
    }
  }

  /**
   * The new state waits in nextState until the next tick. Requesting state 2, which the animation
   * code enters when hp reaches 0, also clears every status effect, buff and extraDamage through
   * reset(false).
   */
  public void setState(byte newState) {
    animStep = 0;
    nextState = newState;
    if (newState == ACTION_ATTACK)
      reset(false);
  }

  /**
   * Position comes only from the slot index; the group only decides facing, with group 0 drawn
   * flipped.
   */
  public void placeAt(int group, int index) {
    this.slotGroup = group;
    this.slotIndex = index;
    this.flipped = group == 0;
    this.posX = Battle.SLOT_POSITIONS[index][0];
    this.posY = Battle.SLOT_POSITIONS[index][1];
    this.hasActed = false;
  }

  /**
   * Recomputes the action flags from scratch each call. Slot index, not the stored type, decides
   * the effect: 0 sets extraDamage, 1 blocks skills, 2 and 3 clear canAct, 4 blocks attacking and
   * skills, 5 blocks attacking.
   */
  public void applyStatusEffects() {
    // Starting from fully permissive flags means an effect whose slot was cleared stops
    // restricting the unit on the next call.
    canAttack = true;
    canUseSkill = true;
    canAct = true;
    extraDamage = 0;
    for (int i = 0; i < statusEffects.length; ++i) {
      if (statusEffects[i][0] > EFFECT_NONE) {
        switch (i) {
          case 0:
            // Only slot 0 carries a damage value; when it is inactive, extraDamage stays 0.
            extraDamage = statusEffects[i][1];
            break;
          case 1:
            canUseSkill = false;
            break;
          case 2:
            canAct = false;
            break;
          case 3:
            canAct = false;
            break;
          case 4:
            canAttack = false;
            canUseSkill = false;
            break;
          case 5:
            canAttack = false;
            break;
        }
      }
    }
  }

  /**
   * One animation step: a pending state takes effect here and restarts animStep from 0, so a state
   * requested mid-animation never resumes at an old step.
   */
  public void tick() {
    bobOffsetX = 0;
    bobOffsetY = 0;
    if (state != nextState) {
      state = nextState;
      animStep = 0;
    }
    // roleMode below 5 plays frame-table animation through loadFrame; larger modes mostly hold
    // frame 0 and move by bob tables.
    if (roleMode < 5)
      tickSmallRole();
    else
      tickLargeRole();
  }

  /**
   * Table-driven animation for small roles. Most states loop or end when animStep reaches the
   * length of a frame set, then reset the step and timer and choose the next state. States that
   * end an action also call unlockInput.
   */
  public void tickSmallRole() {
    switch (this.state) {
      case ACTION_STAND:
        // When the step passes the last row of set 0, standing wraps to step 0; a role without
        // tables reads length 0, so the step resets on each call.
        if (this.animStep == (MonsterData.frameTables[this.roleMode] == null ? 0
            : MonsterData.frameTables[this.roleMode][0].length)) {
          this.animStep = this.frameTimer = 0;
        }

        loadFrame((byte) 0, flipped);

        // The step advances only when the frame's duration has run out; a duration of 3 keeps the
        // frame for three ticks.
        if (--this.frameTimer <= 0)
          ++this.animStep;
        break;
      case 2:
        if (this.animStep == (MonsterData.frameTables[this.roleMode] == null ? 0
            : MonsterData.frameTables[this.roleMode][2].length)) {
          this.animStep = this.frameTimer = 0;
        }

        loadFrame((byte) 2, flipped);

        if (--this.frameTimer <= 0)
          ++this.animStep;
        break;
      case 3:
        if (this.animStep == (MonsterData.frameTables[this.roleMode] == null ? 0
            : MonsterData.frameTables[this.roleMode][3].length)) {
          this.animStep = this.frameTimer = 0;
          // A finished attack returns to standing and releases the input lock taken for the
          // action.
          this.setState(ACTION_STAND);
          unlockInput();
        }
        loadFrame((byte) 3, flipped);
        if (--this.frameTimer <= 0)
          ++this.animStep;
        break;
      case 4:
        if (this.animStep == (MonsterData.frameTables[this.roleMode] == null ? 0
            : MonsterData.frameTables[this.roleMode][0].length)) {
          this.animStep = this.frameTimer = 0;
          // When hp is 0 or less the unit goes to state 2 instead of standing.
          if (this.hp <= 0)
            this.setState((byte) 2);
          else
            this.setState(ACTION_STAND);
          unlockInput();
        }
        loadFrame((byte) 0, flipped);
        if (--this.frameTimer <= 0)
          ++this.animStep;
        break;
      case 5:
        loadFrame((byte) 5, flipped);

        // Unlike the other states, the step advances before the end check, so the end is detected
        // in the same tick the last frame finishes.
        if (--this.frameTimer <= 0) {
          ++this.animStep;
        }

        if (this.animStep == (MonsterData.frameTables[this.roleMode] == null ? 0
            : MonsterData.frameTables[this.roleMode][5].length)) {
          this.animStep = this.frameTimer = 0;
          if (this.hp <= 0)
            this.setState((byte) 2);
          else
            this.setState(ACTION_STAND);
        }
        break;
      case 6:
        if (animStep == (MonsterData.frameTables[this.roleMode] == null ? 0 : MonsterData.frameTables[this.roleMode][5].length)) {
          this.animStep = (this.frameTimer = 0);
          if (hp <= 0)
            this.setState((byte) 2);
          else
            this.setState(ACTION_STAND);
        }
        loadFrame((byte) 5, flipped);
        if (--this.frameTimer <= 0) {
          ++this.animStep;
        }
        break;
      case 7:
        if (this.animStep == (MonsterData.frameTables[this.roleMode] == null ? 0
            : MonsterData.frameTables[this.roleMode][0].length)) {
          this.animStep = this.frameTimer = 0;
          this.setState((byte) 0);
        }
        loadFrame((byte) 0, this.flipped);
        if (--this.frameTimer <= 0) {
          ++this.animStep;
        }
        // Skill bob: forward-backward displacement
        byte[] skillBob = new byte[]{7, 14, 0, 21, 14, 7, 0, 0};
        // Pushes the body forward by the table value for the current step, mirrored when flipped.
        bobOffsetX = flipped ? (-skillBob[this.animStep]) : skillBob[this.animStep];
        break;
      case 8:
        // Flee holds frame 0 and takes its flip and offsets from row 0 of set 0, with the facing
        // bit inverted against loadFrame's convention.
        this.frameIndex = 0;
        this.flipFlag = (byte) ((flipped ? 0 : 1)
            ^ readFrameTable((byte) 0, (byte) 1, this.frameIndex));

        this.offsetX = (byte) (readFrameTable((byte) 0, (flipped ? (byte) 3 : (byte) 4), this.frameIndex) * -1);
        this.offsetY = (byte) (readFrameTable((byte) 0, (byte) 5, this.frameIndex) * -1);
        byte[] flee = new byte[]{7, 14, 21};
        bobOffsetX = flipped ? (-flee[this.animStep]) : flee[this.animStep];

        // After three steps (offsets 7, 14, 21) the escape roll is made once.
        if (++this.animStep >= flee.length) {
          // The unsigned shift clears the sign bit, so the remainder is always between 0 and 99
          // and values below 50 give an even chance.
          int ran = (GameScene.rng.nextInt() >>> 1) % 100;
          if (ran < 50) {
            // On success the outcome is recorded and the canvas switches to state 48; on failure
            // the unit stands and a message is shown.
            Battle.battleOutcome = 1;
            // 执行逃跑
            GameCanvas.changeState((byte) 48);
          } else {
            this.setState((byte) 0);
            GameCanvas.showMessage("\u9003\u8dd1\u5931\u8d25", 1);
          }
          unlockInput();
        }
        break;
      case 9:
        if (this.animStep == (MonsterData.frameTables[this.roleMode] == null ? 0
            : MonsterData.frameTables[this.roleMode][9].length)) {
          this.animStep = this.frameTimer = 0;
          this.setState(ACTION_STAND);
          unlockInput();
        }
        loadFrame((byte) 9, flipped);
        if (--this.frameTimer <= 0)
          ++this.animStep;
        break;
    }
  }

  /**
   * Table-free animation: frame indices and displacements come from hard-coded sequences indexed
   * by animStep, one entry per call.
   */
  public void pickFrameSetA() {
    switch (state) {
      case ACTION_STAND:
        // Standing alternates frame 0 for three steps and frame 1 for three, then wraps.
        this.frameSeq = new byte[]{0, 0, 0, 1, 1, 1};
        this.frameIndex = this.frameSeq[this.animStep];
        if (++this.animStep >= this.frameSeq.length) {
          this.animStep = 0;
        }
        break;
      case 2:
        // State 2 holds frame 5 without advancing, so it stays until another state is set.
        this.frameIndex = 5;
        break;
      case 3:
        this.frameSeq = new byte[]{2, 3, 2, 3, 4, 4, 4};
        this.frameIndex = this.frameSeq[this.animStep];
        if (++this.animStep >= this.frameSeq.length) {
          this.setState(ACTION_STAND);
        }
        break;
      case 4:
        this.frameIndex = 2;
        // The hit reaction lasts four steps on frame 2, then goes to state 2 if hp is gone, else
        // back to standing.
        if (++this.animStep >= 4) {
          if (hp <= 0) {
            this.setState((byte) 2);
          } else {
            this.setState(ACTION_STAND);
          }
        }
        break;
      case 5:
        this.frameIndex = 0;
        // The guard shake moves 2 pixels back and forth and ends centered on the fifth step.
        byte[] guardBob = new byte[]{2, -2, 2, -2, 0};
        bobOffsetX = flipped ? (-guardBob[this.animStep]) : guardBob[this.animStep];
        if (++this.animStep >= guardBob.length) {
          if (hp <= 0) {
            this.setState((byte) 2);
          } else {
            this.setState(ACTION_STAND);
          }
        }
        break;
      case 6:
        this.frameIndex = 0;
        // The cast motion slides out to 21 pixels, holds near 20 and returns to 0 over twelve
        // steps.
        byte[] blocks = new byte[]{7, 6, 14, 13, 21, 20, 20, 20, 20, 14, 7, 0};
        bobOffsetX = flipped ? (-blocks[this.animStep]) : blocks[this.animStep];
        if (++this.animStep >= blocks.length) {
          if (hp <= 0) {
            this.setState((byte) 2);
          } else {
            this.setState(ACTION_STAND);
          }
        }
        break;
      case 7:
        this.frameIndex = 0;
        // Skill
        byte[] skills = new byte[]{7, 14, 21, 14, 7, 0};
        bobOffsetX = flipped ? (-skills[this.animStep]) : skills[this.animStep];
        if (++this.animStep >= skills.length) {
          this.setState(ACTION_STAND);
        }
        break;
      case 8:
        this.frameIndex = 0;
        byte[] flee = new byte[]{7, 14, 21};
        bobOffsetX = flipped ? (-flee[this.animStep]) : flee[this.animStep];
        if (++this.animStep >= flee.length) {
          int ran = (GameScene.rng.nextInt() >>> 1) % 100;
          if (ran < 50) {
            Battle.battleOutcome = 1;
            GameCanvas.changeState((byte) 48);
          } else {
            this.setState(ACTION_STAND);
            GameCanvas.showMessage("\u9003\u8dd1\u5931\u8d25", 1);
          }
        }
        break;
      case 9:
        this.frameSeq = new byte[]{2, 3, 2, 3, 4, 4, 4};
        this.frameIndex = this.frameSeq[this.animStep];
        if (++this.animStep >= this.frameSeq.length) {
          this.setState(ACTION_STAND);
        }
        break;
    }
  }

  /**
   * Same layout as pickFrameSetA with different sequences: attacks hold frame 0 before swinging
   * through frames 2 to 4, hits use frame 0 pushed 7 pixels back, and victory shows frames 0 then
   * 2.
   */
  public void pickFrameSetB() {
    switch (state) {
      case ACTION_STAND:
        this.frameSeq = new byte[]{0, 0, 0, 1, 1, 1};
        frameIndex = frameSeq[animStep];
        if (++this.animStep >= frameSeq.length) {
          this.animStep = 0;
        }
        break;
      case 2:
        this.frameIndex = 5;
        break;
      case 3:
        this.frameSeq = new byte[]{0, 0, 0, 2, 3, 4, 3, 0};
        this.frameIndex = this.frameSeq[this.animStep];
        if (++this.animStep >= this.frameSeq.length) {
          this.setState(ACTION_STAND);
        }
        break;
      case 4:
        this.frameIndex = 0;
        // The push direction follows facing: -7 when flipped, +7 otherwise.
        bobOffsetX = flipped ? -7 : 7;
        if (++this.animStep >= 4) {
          if (hp <= 0) {
            this.setState((byte) 2);
          } else {
            this.setState(ACTION_STAND);
          }
        }
        break;
      case 5:
        this.frameIndex = 0;
        byte[] guardBob = new byte[]{2, -2, 2, -2, 0};
        bobOffsetX = flipped ? (-guardBob[this.animStep]) : guardBob[this.animStep];
        if (++this.animStep >= guardBob.length) {
          if (hp <= 0) {
            this.setState((byte) 2);
          } else {
            this.setState(ACTION_STAND);
          }
        }
        break;
      case 6:
        this.frameIndex = 0;
        byte[] blocks = new byte[]{7, 6, 14, 13, 21, 20, 20, 20, 20, 14, 7, 0};
        bobOffsetX = flipped ? (-blocks[this.animStep]) : blocks[this.animStep];
        if (++this.animStep >= blocks.length) {
          if (hp <= 0) {
            this.setState((byte) 2);
          } else {
            this.setState(ACTION_STAND);
          }
        }
        break;
      case 7:
        this.frameIndex = 0;
        // Skill
        byte[] skills = new byte[]{7, 14, 21, 14, 7, 0};
        bobOffsetX = flipped ? (-skills[this.animStep]) : skills[this.animStep];
        if (++this.animStep >= skills.length) {
          this.setState(ACTION_STAND);
        }
        break;
      case 8:
        this.frameIndex = 0;
        byte[] flee = new byte[]{7, 14, 21};
        bobOffsetX = flipped ? (-flee[animStep]) : flee[animStep];
        if (++this.animStep >= flee.length) {
          int ran = (GameScene.rng.nextInt() >>> 1) % 100;
          if (ran < 50) {
            Battle.battleOutcome = 1;
            GameCanvas.changeState((byte) 48);
          } else {
            this.setState(ACTION_STAND);
            GameCanvas.showMessage("\u9003\u8dd1\u5931\u8d25", 1);
          }
        }
        break;
      case 9:
        this.frameSeq = new byte[]{0, 0, 0, 0, 2, 2, 2};
        this.frameIndex = this.frameSeq[this.animStep];
        if (++this.animStep >= this.frameSeq.length) {
          this.setState(ACTION_STAND);
        }
        break;
    }
  }

  /**
   * Large-role animation. Standing plays set 0 of the frame table; every other state holds frame 0
   * with flip and offsets read from row 0 of set 0, and its length is set by a hard-coded bob
   * table.
   */
  public void tickLargeRole() {
    switch (state) {
      case ACTION_STAND:
        this.frameIndex = 0;

        if (this.animStep == (MonsterData.frameTables[this.roleMode] == null ? 0
            : MonsterData.frameTables[this.roleMode][0].length)) {
          this.animStep = this.frameTimer = 0;
        }

        // Large roles pass the opposite facing to loadFrame, so their table flip and x-offset
        // column are read mirrored relative to small roles.
        loadFrame((byte) 0, flipped ? false : true);
        if (--frameTimer <= 0) {
          ++this.animStep;
        }
        break;
      case 2:
        // A negative frameIndex hides the body in drawSprite; the effect is spawned once, and
        // setting animStep to 1 keeps it from spawning again.
        this.frameIndex = -1;
        if (this.animStep == 0) {
          GameScene.addEffect((int) posX, (int) posY, 23, 0, (int) posY);
          this.animStep = 1;
        }
        break;
      case 3:
        this.frameIndex = 0;
        this.flipFlag = (byte) ((this.flipped ? 0 : 1) ^ readFrameTable((byte) 0, (byte) 1, this.frameIndex));

        this.offsetX = (byte) (readFrameTable((byte) 0, (this.flipped ? (byte) 3 : (byte) 4), this.frameIndex) * -1);
        this.offsetY = (byte) (readFrameTable((byte) 0, (byte) 5, this.frameIndex) * -1);
        // Only the third of seven steps moves, 5 pixels backward, before returning to standing and
        // releasing input.
        byte[] swings = new byte[]{0, 0, -5, 0, 0, 0, 0};
        bobOffsetX = flipped ? (-swings[this.animStep]) : swings[this.animStep];
        if (++this.animStep >= swings.length) {
          this.setState(ACTION_STAND);
          unlockInput();
        }
        break;
      case 4:
        this.frameIndex = 0;
        this.flipFlag = (byte) ((flipped ? 0 : 1) ^ readFrameTable((byte) 0, (byte) 1, this.frameIndex));

        this.offsetX = (byte) (readFrameTable((byte) 0, (flipped ? (byte) 3 : (byte) 4), this.frameIndex) * -1);
        this.offsetY = (byte) (readFrameTable((byte) 0, (byte) 5, this.frameIndex) * -1);
        // The hit pushes the body 7 pixels for three steps.
        byte[] hit = new byte[]{7, 7, 7};
        bobOffsetX = flipped ? (-hit[this.animStep]) : hit[this.animStep];
        if (++this.animStep >= hit.length) {
          if (hp <= 0) {
            this.setState((byte) 2);
          } else {
            this.setState(ACTION_STAND);
          }
        }
        break;
      case 5:
        this.frameIndex = 0;
        this.flipFlag = (byte) ((flipped ? 0 : 1) ^ readFrameTable((byte) 0, (byte) 1, this.frameIndex));
        this.offsetX = (byte) (readFrameTable((byte) 0, (flipped ? (byte) 3 : (byte) 4), this.frameIndex) * -1);
        this.offsetY = (byte) (readFrameTable((byte) 0, (byte) 5, this.frameIndex) * -1);
        byte[] guardBob = new byte[]{2, -2, 2, -2, 0};
        bobOffsetX = flipped ? (-guardBob[this.animStep]) : guardBob[this.animStep];
        if (++this.animStep >= guardBob.length) {
          if (hp <= 0) {
            this.setState((byte) 2);
          } else {
            this.setState(ACTION_STAND);
          }
        }
        break;
      case 6:
        this.frameIndex = 0;
        this.flipFlag = (byte) ((flipped ? 0 : 1) ^ readFrameTable((byte) 0, (byte) 1, this.frameIndex));
        this.offsetX = (byte) (readFrameTable((byte) 0, (flipped ? (byte) 3 : (byte) 4), this.frameIndex) * -1);
        this.offsetY = (byte) (readFrameTable((byte) 0, (byte) 5, this.frameIndex) * -1);
        byte[] magics = new byte[]{7, 6, 14, 13, 21, 20, 20, 20, 20, 14, 7, 0};
        bobOffsetX = flipped ? (-magics[this.animStep]) : magics[this.animStep];
        if (++this.animStep >= magics.length) {
          if (hp <= 0) {
            this.setState((byte) 2);
          } else {
            this.setState(ACTION_STAND);
          }
        }
        break;
      case 7:
        this.frameIndex = 0;
        this.flipFlag = (byte) ((flipped ? 0 : 1) ^ readFrameTable((byte) 0, (byte) 1, this.frameIndex));
        this.offsetX = (byte) (readFrameTable((byte) 0, (flipped ? (byte) 3 : (byte) 4), this.frameIndex) * -1);
        this.offsetY = (byte) (readFrameTable((byte) 0, (byte) 5, this.frameIndex) * -1);
        byte[] skills = new byte[]{7, 14, 21, 14, 7, 0};
        bobOffsetX = flipped ? (-skills[this.animStep]) : skills[this.animStep];
        if (++this.animStep >= skills.length) {
          this.setState(ACTION_STAND);
        }
        break;
      case 8:
        this.frameIndex = 0;
        this.flipFlag = (byte) ((flipped ? 0 : 1) ^ readFrameTable((byte) 0, (byte) 1, this.frameIndex));
        this.offsetX = (byte) (readFrameTable((byte) 0, (flipped ? (byte) 3 : (byte) 4), this.frameIndex) * -1);
        this.offsetY = (byte) (readFrameTable((byte) 0, (byte) 5, this.frameIndex) * -1);
        byte[] flee = new byte[]{7, 14, 21};
        bobOffsetX = flipped ? -flee[this.animStep] : flee[this.animStep];
        if (++this.animStep >= flee.length) {
          // 50% escape rate
          int escapeRoll = (GameScene.rng.nextInt() >>> 1) % 100;
          if (escapeRoll < 50) {
            Battle.battleOutcome = 1;
            // Execute escape
            GameCanvas.changeState((byte) 48);
          } else {
            // Escape failed - continue battle
            this.setState(ACTION_STAND);
            GameCanvas.showMessage("\u9003\u8dd1\u5931\u8d25", 1);
          }
          unlockInput();
        }
        break;
      case 9:
        this.frameIndex = 0;
        this.flipFlag = (byte) ((flipped ? 0 : 1) ^ readFrameTable((byte) 0, (byte) 1, this.frameIndex));
        this.offsetX = (byte) (readFrameTable((byte) 0, (flipped ? (byte) 3 : (byte) 4), this.frameIndex) * -1);
        this.offsetY = (byte) (readFrameTable((byte) 0, (byte) 5, this.frameIndex) * -1);
        // Victory holds still for seven steps, then stands.
        byte[] victory = new byte[]{0, 0, 0, 0, 0, 0, 0};
        bobOffsetX = flipped ? (-victory[this.animStep]) : victory[this.animStep];
        if (++this.animStep >= victory.length) {
          this.setState(ACTION_STAND);
        }
        break;
    }
  }

  /**
   * 大型角色的另一套动作更新：按帧表逐帧播放第0组帧
   */
  public void tickAndWait() {
    switch (this.state) {
      case 0:
        this.frameIndex = 0;
        if (this.animStep == (MonsterData.frameTables[this.roleMode] == null
            ? 0
            : MonsterData.frameTables[this.roleMode][0].length)) {
          this.animStep = this.frameTimer = 0;
        }

        loadFrame((byte) 0, flipped ? false : true);

        if (--this.frameTimer <= 0) {
          ++this.animStep;
        }
        break;
      case 2:
        this.frameIndex = -1;
        if (this.animStep == 0) {
          GameScene.addEffect(
              (int) posX, (int) posY, 23, 0, (int) posY);
          this.animStep = 1;
        }
        break;
      case 3:
        this.frameIndex = 0;
        byte[] swings = new byte[]{0, 0, -5, 0, 0, 0, 0};
        bobOffsetX = flipped ? (-swings[this.animStep]) : swings[this.animStep];

        if (this.animStep == (MonsterData.frameTables[this.roleMode] == null
            ? 0
            : MonsterData.frameTables[this.roleMode][0].length)) {
          this.animStep = (this.frameTimer = 0);

          // On finishing, standing is requested and the input lock released, so the next action
          // can begin.
          this.setState((byte) 0);
          unlockInput();
        }
        loadFrame((byte) 0, flipped ? false : true);
        if (--this.frameTimer <= 0) {
          ++this.animStep;
        }
        break;
      case 4:
        this.frameIndex = 0;
        bobOffsetX = flipped ? -7 : 7;
        if (this.animStep == (MonsterData.frameTables[this.roleMode] == null
            ? 0
            : MonsterData.frameTables[this.roleMode][0].length)) {
          // The state chosen here still waits in nextState, so clearing animStep and frameTimer
          // afterwards affects the last tick of the current state only.
          if (this.hp <= 0) {
            this.setState((byte) 2);
          } else {
            this.setState(ACTION_STAND);
          }
          this.animStep = (this.frameTimer = 0);
          unlockInput();
        }
        loadFrame((byte) 0, flipped ? false : true);
        if (--this.frameTimer <= 0) {
          ++this.animStep;
        }
        break;
      case 5:
        this.frameIndex = 0;
        this.flipFlag =
            (byte) ((this.flipped ? 0 : 1) ^ readFrameTable((byte) 0, (byte) 1, this.frameIndex));

        this.offsetX =
            (byte) (readFrameTable((byte) 0, (this.flipped ? (byte) 3 : (byte) 4), this.frameIndex) * -1);

        this.offsetY = (byte) (readFrameTable((byte) 0, (byte) 5, this.frameIndex) * -1);

        byte[] guardBob = new byte[]{2, -2, 2, -2, 0};
        bobOffsetX = flipped ? (-guardBob[this.animStep]) : guardBob[this.animStep];

        if (++this.animStep >= guardBob.length) {
          if (hp <= 0) {
            this.setState((byte) 2);
          } else {
            this.setState(ACTION_STAND);
          }
        }
        break;
      case 6:
        this.frameIndex = 0;
        byte[] magics = new byte[]{7, 6, 14, 13, 21, 20, 20, 20, 20, 14, 7, 0};
        bobOffsetX = flipped ? (-magics[this.animStep]) : magics[this.animStep];
        if (this.animStep == (MonsterData.frameTables[this.roleMode] == null
            ? 0
            : MonsterData.frameTables[this.roleMode][0].length)) {
          if (this.hp <= 0) {
            this.setState((byte) 2);
          } else {
            this.setState(ACTION_STAND);
          }
          this.animStep = (this.frameTimer = 0);
        }
        loadFrame((byte) 0, flipped ? false : true);
        if (--this.frameTimer <= 0) {
          ++this.animStep;
        }
        break;
      case 7:
        this.frameIndex = 0;
        byte[] skills = new byte[]{7, 14, 21, 14, 7, 0};
        bobOffsetX = flipped ? (-skills[this.animStep]) : skills[this.animStep];
        if (this.animStep == (MonsterData.frameTables[this.roleMode] == null
            ? 0
            : MonsterData.frameTables[this.roleMode][0].length)) {
          this.animStep = (this.frameTimer = 0);
          this.setState(ACTION_STAND);
        }
        loadFrame((byte) 0, flipped ? false : true);
        if (--this.frameTimer <= 0) {
          ++this.animStep;
        }
        break;
      case 9:
        if (this.animStep == (MonsterData.frameTables[this.roleMode] == null
            ? 0
            : MonsterData.frameTables[this.roleMode][0].length)) {
          this.animStep = (this.frameTimer = 0);

          this.setState((byte) 0);
          unlockInput();
        }
        loadFrame((byte) 0, flipped ? false : true);
        if (--this.frameTimer <= 0) {
          ++this.animStep;
        }
        break;
      case 8:
        this.frameIndex = 0;
        byte[] flee = new byte[]{7, 14, 21};
        bobOffsetX = flipped ? (-flee[this.animStep]) : flee[this.animStep];
        if (this.animStep == (MonsterData.frameTables[this.roleMode] == null
            ? 0
            : MonsterData.frameTables[this.roleMode][0].length)) {
          this.animStep = (this.frameTimer = 0);
          // The roll happens once when the table's set 0 ends, not after a fixed three steps.
          int ran = (GameScene.rng.nextInt() >>> 1) % 100;
          if (ran < 50) { // 固定逃跑概率50%
            Battle.battleOutcome = 1;
            // 执行逃跑
            GameCanvas.changeState((byte) 48);
          } else {
            // Escape failed - continue battle
            this.setState((byte) 0);
            GameCanvas.showMessage("\u9003\u8dd1\u5931\u8d25", 1);
          }
          unlockInput();
        }
        loadFrame((byte) 0, flipped ? false : true);
        if (--this.frameTimer <= 0) {
          ++this.animStep;
        }
        break;
    }
  }

  /**
   * Load a frame's offset and timer data from a specific frame set.
   *
   @param frameSet 帧组
   @param flipXCoordinates 是否翻转x坐标
   */
  public void loadFrame(byte frameSet, boolean flipXCoordinates) {
    // Reads six fields of row animStep in the given set: 0 frame index, 1 flip bit, 2 duration, 3
    // and 4 x offset per facing, 5 y offset.
    this.frameIndex = readFrameTable(frameSet, (byte) 0, this.animStep);
    // flipXCoordinates is XORed with the table's flip bit, so a row flagged as flipped is mirrored
    // back when the caller asks for flipping.
    this.flipFlag = (byte) ((flipXCoordinates ? 1 : 0) ^ readFrameTable(frameSet, (byte) 1, this.animStep));
    this.offsetX = (byte) (readFrameTable(frameSet, flipXCoordinates ? (byte) 4 : (byte) 3, this.animStep) * -1);
    this.offsetY = (byte) (readFrameTable(frameSet, (byte) 5, this.animStep) * -1);

    // The duration is loaded only when the previous one has run out, so calling this every tick
    // holds a frame for its full duration.
    if (this.frameTimer <= 0) {
      this.frameTimer = readFrameTable(frameSet, (byte) 2, this.animStep);
    }
  }

  /**
   * Looks up one byte of the frame table for this sprite. With no table for the sprite it returns
   * 0; with no table for the requested set it falls back to row 0 of set 0, whatever index was
   * asked for.
   */
  public byte readFrameTable(byte frameSet, byte field, int index) {
    if (roleSprite == -1) {
      System.out.println("有问题！");
      return 0;
    }
    if (MonsterData.frameTables[roleSprite] == null) {
      return EFFECT_NONE;
    }
    if (MonsterData.frameTables[this.roleSprite][frameSet] == null) {
      return MonsterData.frameTables[this.roleSprite][0][0][field];
    }
    return MonsterData.frameTables[this.roleSprite][frameSet][index][field];
  }

  /**
   * Draw character sprite with current animation frame at specified position.
   *
   * @param baseX Base X coordinate for sprite placement
   * @param baseY Base Y coordinate for sprite placement
   * @param clipId Draw depth offset
   */
  public void drawSprite(int baseX, int baseY, int clipId) {
    // State 2 for large roles sets frameIndex to -1, which skips the shadow, body and overlays
    // entirely.
    if (this.frameIndex < 0) {
      return;
    }

    // 状态5：左右颤抖
    int trembleX = 0;
    if (this.statusEffects[5][0] > 0) {
      // Slot 5 alternates a 1-pixel shift each frame by the parity of the global frame counter.
      trembleX = (GameMIDlet.frameCount % 2 == 0) ? 1 : -1;
    }

    // 状态4且存活时显示效果图标
    if (this.statusEffects[4][0] > 0 && this.hp > 0) {
      //画阴影和动画
      GameScene.drawShadow(baseX + this.posX + this.bobOffsetX + trembleX, baseY + this.posY, 20, 8,
              2105376,
              clipId,
              GameMIDlet.frameCount % 6 / 3 == 0);
      // While slot 4 is active and the unit is alive, a fixed image 10 pixels left of the position
      // replaces the body, over a 20-pixel shadow.
      SpriteDrawer.drawImage(259, baseX + this.posX + this.bobOffsetX - 10 + trembleX, baseY + this.posY, 36,
              flipped ? (byte) 1 : (byte) 0, this.posY + clipId);
    } else {
      //画阴影和动画
      GameScene.drawShadow(baseX + this.posX + this.bobOffsetX + trembleX, baseY + this.posY,
          this.spriteWidth, 8, 2105376, clipId,
          GameMIDlet.frameCount % 6 / 3 == 0);

      // Draw sprite layers (Mode 0-35)
      if (this.roleMode < 36) {
        if (this.frameData == null) {
          System.out.println("frameDat == null roleMode::" + this.roleMode);
        } else if (this.clipData == null) {
          System.out.println("clipDat == null roleMode::" + this.roleMode);
        } else {
          // Depth is posY plus the caller's offset, so units lower on screen get a larger depth
          // value.
          drawFramePartsAt(this.imageId, this.frameData, this.clipData,
              baseX + this.posX + trembleX + bobOffsetX + this.offsetX,
              baseY + this.posY + this.bobOffsetY + this.offsetY, this.frameIndex,
              this.flipFlag != 0,
              this.posY + clipId);
        }
      }
    }

    // Overlays follow the body's bob and tremble but not the frame offsets.
    drawEffects(baseX + this.posX + this.bobOffsetX + trembleX, baseY + this.posY, this.posY + clipId);
  }

  /**
   * Draw active status effect icons above character.
   *
   * @param x Center X position
   * @param y Top Y position
   * @param depth Draw depth
   */
  public void drawEffects(int x, int y, int depth) {
    // Only slots 0 to 3 get an overlay; slots 4 and 5 are shown inside drawSprite.
    for (int i = 0; i < this.statusEffects.length; ++i) {
      if (this.statusEffects[i][0] > 0) {
        switch (i) {
          case 0:
            // Slots 0 and 3 follow the unit's facing; slot 1 is always drawn flipped and slot 2
            // never.
            drawSlashEffect(x, y, depth, this.flipped);
            break;
          case 1:
            drawBurstEffect(x - 10, y - 35, depth, true);
            break;
          case 2:
            drawStabEffect(x + 5, y - 45, depth, false);
            break;
          case 3:
            drawBlastEffect(x, y - 40, depth, this.flipped);
            break;
        }
      }
    }
  }

  /**
   * 绘制效果动画
   *
   * @param x         X坐标
   * @param y         Y坐标
   * @param depth     图层
   * @param flip      是否翻转
   */
  public void drawSlashEffect(int x, int y, int depth, boolean flip) {
    byte[] slashSequence = new byte[]{0, 1, 2, 3, 4};
    // The index is advanced before use, so the first draw shows frame 1 and the cycle wraps from 4
    // to 0.
    if (++this.slashIndex >= slashSequence.length) {
      this.slashIndex = 0;
    }
    // For frame 2 the rectangle is {38, 0, 19, 49}, drawn 10 pixels left when unflipped or 9 when
    // flipped, and 1 pixel down.
    SpriteDrawer.drawClip(251, x - (SLASH_OFFSETS[slashSequence[this.slashIndex]]
        [flip ? 1 : 0]), y + SLASH_OFFSETS[slashSequence[this.slashIndex]][3],
        SLASH_FRAMES[slashSequence[this.slashIndex]], 36, flip ? (byte) 1 : (byte) 0, depth);
  }

  public void drawBurstEffect(int x, int y, int depth, boolean flip) {
    // When flipped, the image is moved 18 pixels left so the mirrored picture stays over the same
    // spot.
    SpriteDrawer.drawImage(252, x - (flip ? 18 : 0), y, 36, flip ? (byte) 1 : (byte) 0, depth);
  }

  public void drawStabEffect(int x, int y, int depth, boolean flip) {
    // Cycles through the four stab frames, one per draw call.
    byte[] stabCircle = new byte[]{0, 1, 2, 3};
    if (++this.stabIndex >= stabCircle.length) {
      this.stabIndex = 0;
    }
    SpriteDrawer.drawClip(253, x - (STAB_OFFSETS[stabCircle[this.stabIndex]][flip ? 1
        : 0]), y + STAB_OFFSETS[stabCircle[this.stabIndex]][3],
        STAB_FRAMES[stabCircle[this.stabIndex]], 36, flip ? (byte) 1 : (byte) 0, depth);
  }

  public void drawBlastEffect(int x, int y, int depth, boolean flip) {
    // Cycles through the three blast frames, one per draw call.
    byte[] blastCircle = new byte[]{0, 1, 2};
    if (++this.blastIndex >= blastCircle.length) {
      this.blastIndex = 0;
    }
    SpriteDrawer.drawClip(254, x - (BLAST_OFFSETS[blastCircle[this.blastIndex]][flip ? 1
        : 0]), y + BLAST_OFFSETS[blastCircle[this.blastIndex]][3],
        BLAST_FRAMES[blastCircle[this.blastIndex]], 36, flip ? (byte) 1 : (byte) 0, depth);
  }

  /**
   * 绘制帧动画
   *
   * @param baseX Base X coordinate
   * @param baseY Base Y coordinate
   * @param frameIdx Frame index
   * @param depth Draw depth layer
   */
  public void drawFrameParts(int baseX, int baseY, int frameIdx, int depth) {
    // A negative frame index draws nothing, matching the hidden state in drawSprite.
    if (frameIdx >= 0) {
      for (int i = 0; i < this.frameData[frameIdx].length;
          i += 5) {

        // Also overwrites the flipFlag field for each part, so after drawing it holds the last
        // part's flip value.
        this.flipFlag = (byte) ((this.flipped ? (byte) 1 : (byte) 0)
            ^ this.frameData[frameIdx][i + 4]);

        byte clipIdx = this.frameData[frameIdx][i];

        SpriteDrawer.drawRegion(
            this.imageId,

            // if flipped, field + 3 else, field + 1
            baseX + frameData[frameIdx][i + (this.flipped ? 3 : 1)],

            baseY + this.frameData[frameIdx][i + 2],

            this.clipData[clipIdx][0],

            this.clipData[clipIdx][1], this.clipData[clipIdx][2], this.clipData[clipIdx][3], 36,
            this.flipFlag,

            depth
        );
      }
    }
  }

  /**
   * 绘制角色帧动画
   * 
   * 该方法将角色精灵的指定帧绘制到指定位置，处理翻转
   * 
   * @param imageId 角色图片资源ID
   * @param frameData 角色帧数据（子精灵排列）
   * @param clipData 子精灵裁切区域数据
   * @param baseX 基础绘制位置X坐标
   * @param baseY 基础绘制位置Y坐标
   * @param frameIndex 要绘制的帧索引
   * @param flip 是否水平翻转
   * @param depth 绘制深度/图层
   * 
   * 该方法遍历帧数据中的子精灵，绘制每一个子精灵
   * 计算子精灵的实际绘制位置，支持水平翻转
   */
  public static void drawFramePartsAt(short imageId, byte[][] frameData, byte[][] clipData, int baseX, int baseY,
                                      int frameIndex, boolean flip, int depth) {
    // Unlike drawFrameParts, each part's rectangle is passed as the clip row itself, and flipping
    // inverts the part's own flip bit rather than overwriting flipFlag.
    byte[] frame = frameData[frameIndex];
    for (int idx = 0; idx < frame.length; idx += 5) {

      // 绘制子精灵
      SpriteDrawer.drawClip(
        imageId,

        // X偏移：基础位置 + 子精灵X偏移（翻转时取另一列）
        baseX + frame[idx + (flip ? 3 : 1)],

        // Y偏移：基础位置 + 子精灵Y偏移
        baseY + frame[idx + 2],

        clipData[frame[idx]],  // 裁切区域（按精灵类型索引）

        36,

        // 翻转标志
        (byte) (flip ? frame[idx + 4] ^ 1 : frame[idx + 4]),

        depth  // 绘制深度
      );
    }
  }

  /**
   * 受到伤害
   * @param dmg 伤害值
   * @param isCrit 是否暴击
   * @param ignoreDefense 未使用
   * @param guardable 是否计算防御状态减半
   */
  public void takeDamage(int dmg, boolean isCrit, boolean ignoreDefense, boolean guardable) {
    // Units at 0 hp take no further damage, effect or reaction.
    if (this.hp <= 0) {
      return;
    }

    // 防御状态减伤
    if (guardable && guarded && dmg != 0) {
      // Guarding halves the damage but never below 1 for nonzero damage; 7 becomes 3, and 1 stays
      // 1.
      dmg = Math.max(1, dmg / 2);
    }

    // 暴击翻倍
    if (isCrit) {
      // The crit doubling comes after the guard halving, so a guarded crit of 7 deals 6.
      dmg *= 2;
    }

    int hpBefore = this.hp;
    this.hp = Math.max(0, this.hp - dmg);
    int hpAfter = this.hp;
    // realDmg is the hp actually lost; at 5 hp, a 20-damage hit shows 5.
    int realDmg = hpBefore - hpAfter;

    GameScene.addEffect(
        this.posX, this.posY - 25,
        21, 0, this.posY);

    // A crit plays reaction state 6 and a normal hit state 5, unless guarded, in which case state
    // 4 plays in both cases.
    if (isCrit) {
      if (this.guarded) {
        this.setState(ACTION_GUARD);
      } else {
        this.setState((byte) 6);
      }
      GameScene.showNumber(
          139,  // 伤害类型
          realDmg,  // 伤害值
          this.posX,
          this.posY - 40);
    } else {
      if (this.guarded) {
        this.setState(ACTION_GUARD);
      } else {
        this.setState((byte) 5);
      }
      GameScene.showNumber(
          150,  // 普通伤害类型
          realDmg,  // 伤害值
          this.posX,
          this.posY - 44);
    }

    // 受到攻击时解除状态2
    if (this.statusEffects[2][0] > 0) {
      // Any damage ends status slot 2, which otherwise keeps canAct false.
      this.statusEffects[2][0] = 0;
    }
  }

  /**
   * 承受固定伤害（不计算防御和增益加成）
   */
  public void takeFixedDamage() {
    // The number shown is extraDamage itself, not the hp actually lost after clamping at 0.
    this.hp = Math.max(0, this.hp - extraDamage);
    this.setState((byte) 5);
    GameScene.showNumber(
            150,  // 普通伤害类型
            extraDamage,
            this.posX,
            this.posY - 44);
    // 受到攻击时解除状态2
    if (this.statusEffects[2][0] > 0) {
      this.statusEffects[2][0] = 0;
    }
  }

  /**
   * 恢复HP和MP
   * @param hpBase 基础HP恢复
   * @param hpPercent HP百分比恢复（0-100）
   * @param mpBase 基础MP恢复
   * @param mpPercent MP百分比恢复（0-100）
   * @param doubleHp HP恢复量是否翻倍
   */
  public void restoreHpMp(int hpBase, int hpPercent, int mpBase, int mpPercent,boolean doubleHp) {
    int msgOffset = 0;  // 显示位置的纵向偏移

    // 先恢复MP
    int oldMp = this.mp;
    int mpFromBase = mpBase;
    int maxMp = getMaxMp();
    // Percentages use the maximum including equipment; with maxMp 200, mpBase 10 and mpPercent 25,
    // mp rises by 60 before the cap.
    int mpFromPercent = maxMp * mpPercent / 100;
    this.mp = this.mp + mpFromBase + mpFromPercent;
    this.mp = Math.min(maxMp, this.mp);
    int actualMpRestored = this.mp - oldMp;

    // The MP number is only shown for a requested restore, even if the pool was already full and 0
    // was gained; the HP number is then raised 10 pixels.
    if (mpBase > 0 || mpPercent > 0) {
      GameScene.showNumber(
          178,  // MP恢复类型
          actualMpRestored,  // 恢复值
          this.posX,
          this.posY - 40 + msgOffset);
      msgOffset -= 10;  // HP数字向上移动10像素
    }

    // 再恢复HP
    int oldHp = this.hp;
    int hpFromBase = hpBase;
    int maxHp = getMaxHp();
    int hpFromPercent = maxHp * hpPercent / 100;
    // Doubling applies to the sum; hpBase 30 plus 10% of 400 gives 70, doubled to 140, then capped
    // at max.
    this.hp = this.hp + (hpFromBase + hpFromPercent) * (doubleHp ? 2 : 1);
    this.hp = Math.min(maxHp, this.hp);
    int actualHpRestored = this.hp - oldHp;

    // Draw HP restore text at position (if greater than 0)
    if (hpBase > 0 || hpPercent > 0) {
      GameScene.showNumber(
          153,  // HP恢复类型
          actualHpRestored,  // 恢复值
          this.posX,
          this.posY - 40 + msgOffset);
    }
  }

  /**
   * 使用物品
   * @param bagPosition 在物品列表中位置
   */
  public void useItem(int itemId) {
    ItemData item = GameScene.items[itemId];
    // Skill ids 1 to 8 on the item are shifted up by 20, so 3 becomes 23; once shifted, later
    // values of i cannot match again.
    for(int i = 1; i < 9; i++){
      if (item.skillId == i){
        item.skillId += 20;
      }
    }
    // An id of 0 marks a restoring item; any other id teaches that skill.
    if (item.skillId == 0) {
      // 判断为回复道具
      short hpAdd = item.hpAdd;
      short hpPercent = item.hpPercent;
      short mpAdd = item.mpAdd;
      short mpPercent = item.mpPercent;
      short maxHpAdd = item.maxHpAdd;
      short maxMpAdd = item.maxMpAdd;
      short speedAdd = item.speedAdd;
      int maxHp = getMaxHp();
      // Percent restores use the current maximum, taken before this item raises baseHp or baseMp,
      // so the raised maximum applies only from the next use.
      hp += hpAdd + hpPercent * maxHp / 100;
      hp = Math.min(maxHp, hp);
      int maxMp = getMaxMp();
      mp += mpAdd + mpPercent * maxMp / 100;
      mp = Math.min(maxMp, mp);
      baseHp += maxHpAdd;
      baseMp += maxMpAdd;
      speed += speedAdd;
      // 数值增长
      GameCanvas.showMessage("你使用了一个"+GameScene.items[itemId].name, 0);
    } else {
      GameScene.learnSkill(this.roleType, item.skillId, true);
      GameCanvas.showMessage("你学会了"+GameScene.skills[item.skillId].name, 0);
    }
  }

  /**
   * 技能伤害计算
   */
  public void takeSkillDamage(Player2 unit, int skillId) {
    CardData data = GameScene.skills[skillId];
    // Damage grows with the attacker's level; damagePerLevel 5 at level 10 plus baseDamage 20
    // gives 70.
    int baseDamage = data.damagePerLevel * unit.level + data.baseDamage;
    // The clamp keeps hp between 0 and the maximum, so a negative skill damage heals up to full
    // hp.
    this.hp = Math.max(0, Math.min(this.getMaxHp(), this.hp - baseDamage));
  }

  /**
   * 设置武将等级（带属性成长）
   * @param newLevel 目标等级（最高99）
   */
  public void setLevel(int newLevel) {
    // Only raising the level is allowed; equal or lower targets change nothing.
    if (newLevel <= this.level) {
      return;  // 无法降级
    }

    // 99级上限
    newLevel = Math.min(newLevel, 99);

    // 增加升级的属性值
    this.attack += this.attackGrowth(this.roleType, newLevel) - this.attackGrowth(this.roleType, this.level);
    this.defense += this.defenseGrowth(this.roleType, newLevel) - this.defenseGrowth(this.roleType, this.level);
    this.baseHp += this.hpGrowth(this.roleType, newLevel) - this.hpGrowth(this.roleType, this.level);
    this.baseMp += this.mpGrowth(this.roleType, newLevel) - this.mpGrowth(this.roleType, this.level);

    // 恢复HP to full
    this.hp = this.getMaxHp();
    this.mp = this.getMaxMp();

    // 添加升级获得的技能
    for (int checkLevel = this.level + 1; checkLevel < newLevel + 1; checkLevel++) {
      int newSkill = this.skillIdForLevel(this.roleType, checkLevel);
      if (newSkill != -1) {
        this.addSkill((byte) newSkill);
      }
    }
    this.level = newLevel;
    // expToNext is recomputed for the new level, but exp itself is left as it was.
    this.expToNext = this.expForLevel(this.roleType, this.level);
  }

  /**
   * 升一级，返回新学会的技能ID，没有则返回-1
   */
  public int levelUp() {
    // Add growth amounts for the NEW level
    this.attack += this.attackGrowth(this.roleType, this.level + 1) - this.attackGrowth(this.roleType, this.level);
    this.defense += this.defenseGrowth(this.roleType, this.level + 1) - this.defenseGrowth(this.roleType, this.level);
    this.baseHp += this.hpGrowth(this.roleType, this.level + 1) - this.hpGrowth(this.roleType, this.level);
    this.baseMp += this.mpGrowth(this.roleType, this.level + 1) - this.mpGrowth(this.roleType, this.level);

    this.hp = this.getMaxHp();
    this.mp = this.getMaxMp();
    // Surplus experience carries over; with 100 exp and 80 needed, 20 remains.
    this.exp = Math.max(0, this.exp - this.expToNext);

    this.level++;
    // At or above Battle.levelCap, any carried experience is discarded.
    if (this.level >= Battle.levelCap) {
      this.exp = 0;
    }
    this.expToNext = this.expForLevel(this.roleType, this.level);
    int newSkillId = this.skillIdForLevel(this.roleType, this.level);

    if (newSkillId != -1) {
      this.addSkill((byte) newSkillId);
    }

    return newSkillId;
  }

  /**
   * The first argument is not read. Level 0 needs 80 and level 1 needs 176; from level 40 the
   * multiplier rises from 2 to 5, so level 39 needs 15680 and level 40 needs 41000; level 99 and
   * above returns 999999.
   */
  public int expForLevel(int i, int j) {
    if (j < 40)
      return ((j + 1) * 40 + (j * (j + 1) / 2) * 8) * 2;
    if (j < 99)
      return ((j + 1) * 40 + (j * (j + 1) / 2) * 8) * 5;
    return 999999;
  }

  /**
   * 攻击力成长值
   */
  public int attackGrowth(int roleType, int lv) {
    // Growth formulas exist only for role types 0 to 4; other types return 0 and gain nothing.
    switch (roleType) {
      case 0:
        return 16 + 8 * lv;
      case 1:
        return 10 + 9 * lv;
      case 2:
        return 12 + 6 * lv;
      case 3:
        return 8 + 6 * lv;
      case 4:
        return 11 + 7 * lv;
      default:
        return 0;
    }
  }

  /**
   * 防御力成长值
   */
  public int defenseGrowth(int roleType, int lv) {
    switch (roleType) {
      case 0:
        return 6 + 3 * lv;
      case 1:
        return 7 + 3 * lv;
      case 2:
        return 4 + 2 * lv;
      case 3:
        return 5 + 3 * lv;
      case 4:
        return 7 + 2 * lv;
      default:
        return 0;
    }
  }

  /**
   * 最大HP成长值
   */
  public int hpGrowth(int roleType, int lv) {
    switch (roleType) {
      case 0:
        return 200 + 80 * lv;
      case 1:
        return 150 + 100 * lv;
      case 2:
        return 120 + 60 * lv;
      case 3:
        return 110 + 70 * lv;
      case 4:
        return 140 + 80 * lv;
      default:
        return 0;
    }
  }

  /**
   * 最大MP成长值
   */
  public int mpGrowth(int roleType, int lv) {
    switch (roleType) {
      case 0:
        return 60 + 60 * lv;
      case 1:
        return 60 + 50 * lv;
      case 2:
        return 150 + 120 * lv;
      case 3:
        return 100 + 100 * lv;
      case 4:
        return 150 + 110 * lv;
      default:
        return 0;
    }
  }

  /**
   * 返回该等级习得的技能ID，没有则返回-1
   */
  public int skillIdForLevel(int roleType, int lv) {
    // 每项为 {技能ID, 习得等级}
    byte[][] table = null;
    // For role types 0 to 4, each table lists four skills as {skill id, level}; the first row
    // whose level equals lv wins.
    switch (roleType) {
      case 0:
        table = new byte[][]{{1, 10}, {2, 20}, {3, 30}, {4, 40}};
        break;
      case 1:
        table = new byte[][]{{5, 2}, {6, 15}, {7, 25}, {8, 35}};
        break;
      case 2:
        table = new byte[][]{{9, 5}, {10, 15}, {11, 25}, {12, 35}};
        break;
      case 3:
        table = new byte[][]{{14, 5}, {13, 18}, {15, 30}, {16, 40}};
        break;
      case 4:
        table = new byte[][]{{17, 20}, {18, 28}, {19, 36}, {20, 45}};
        break;
      default:
        break;
    }
    for (int i = 0; i < table.length; i++) {
      if (table[i][1] == lv) {
        return table[i][0];
      }
    }
    return -1;
  }

  /**
   * Appends by building a new array one longer; duplicates are not checked.
   */
  public void addSkill(byte skillId) {
    if (skillIds == null) {
      skillIds = new byte[]{skillId};
    } else {
      byte[] grown = new byte[skillIds.length + 1];
      System.arraycopy(skillIds, 0, grown, 0, skillIds.length);
      grown[skillIds.length] = skillId;
      skillIds = grown;
    }
  }

  /**
   * Removes every copy of the id: {3, 5, 3} minus 3 becomes {5}. If all entries match, the list
   * becomes null, and if none match it is left as it was.
   */
  public void removeSkill(byte skillId) {
    if (skillIds == null) {
      return;
    }
    int found = 0;
    for (int i = 0; i < skillIds.length; i++) {
      if (skillId == skillIds[i]) {
        found++;
      }
    }
    if (found > 0) {
      if (skillIds.length != found) {
        byte[] remaining = new byte[skillIds.length - found];
        int count = 0;
        for (int i = 0; i < skillIds.length; i++) {
          if (skillId != skillIds[i]) {
            remaining[count] = skillIds[i];
            count++;
          }
        }
        skillIds = remaining;
        return;
      }
      // Only reached when every entry matched.
      skillIds = null;
    }
  }

  /**
   * 获取技能威力（含装备和技能加成）
   */
  public int getSkillPower() {
    // Power is bonusPower plus each equipped item's powerBonus plus the power of every known
    // skill.
    int skillDamage = this.bonusPower;

    for (int i = 0; i < equipSlots.length; i++) {
      if (equipSlots[i] != -1) {
        int power = GameScene.equips[equipSlots[i]].powerBonus;
        skillDamage += power;
      }
    }
    int skillDamage2 = 0;
    if (skillIds == null) {
      return skillDamage;
    } else {
      for (int i = 0; i < this.skillIds.length; i++) {
        skillDamage2 += GameScene.skills[skillIds[i]].power;
      }
      return skillDamage + skillDamage2;
    }
  }

  /**
   * 获取攻击力（含装备加成）
   * @return 总攻击力
   */
  public int getAttack() {
    // A buff row is active when column 0 is above 0, and column 1 is a percent change; attack 120
    // with a 25 buff becomes 120 * 125 / 100 = 150, using integer division.
    int totalAttack = attack;  // 基础攻击力

    // 加装备攻击
    for (short equipIdx : equipSlots) {
      if (equipIdx != -1) {
        totalAttack += GameScene.equips[equipIdx].attackBonus;
      }
    }

    if (this.buffs[BUFF_ATTACK][0] > 0) {
      totalAttack = totalAttack * (100 + buffs[BUFF_ATTACK][1]) / 100;
    }

    return totalAttack;
  }

  /**
   * 获取防御力（含装备加成）
   * @return 总防御力
   */
  public int getDefense() {
    int totalDefense = defense;  // 基础防御力

    for (int i = 0; i < equipSlots.length; i++) {
      if (equipSlots[i] != -1) {
        totalDefense += GameScene.equips[equipSlots[i]].defenseBonus;
      }
    }

    if (this.buffs[BUFF_DEFENSE][0] > 0) {
      // The defense buff scales the total after equipment bonuses, like attack.
      totalDefense = totalDefense * (100 + buffs[BUFF_DEFENSE][1]) / 100;
    }

    return totalDefense;
  }

  /**
   * 获取速度（含装备加成）
   * @return 总速度
   */
  public int getSpeed() {
    int totalSpeed = this.speed;

    // 加装备速度
    for (int i = 0; i < this.equipSlots.length; i++) {
      if (this.equipSlots[i] != -1) {
        totalSpeed += GameScene.equips[this.equipSlots[i]].speedBonus;
      }
    }

    if (this.buffs[BUFF_SPEED][0] > 0) {
      // Speed uses the same percent scaling after equipment.
      totalSpeed = totalSpeed * (100 + buffs[BUFF_SPEED][1]) / 100;
    }

    return totalSpeed;
  }

  /**
   * 获取暴击率（含装备加成）
   * @return 总暴击率
   */
  public int getCritRate() {
    int totalCrit = this.critRate;  // 基础暴击率

    for (int i = 0; i < this.equipSlots.length; i++) {
      if (equipSlots[i] != -1) {
        totalCrit += GameScene.equips[equipSlots[i]].critBonus;
      }
    }

    if (this.buffs[BUFF_CRIT][0] > 0) {
      // The crit buff adds points instead of scaling, and the 100 cap applies only while the buff
      // is active.
      totalCrit = Math.min(totalCrit + buffs[BUFF_CRIT][1], 100);
    }

    return totalCrit;
  }

  /**
   * 获取最大HP（含装备加成）
   * @return 最大生命值
   */
  public int getMaxHp() {
    // Maximum hp counts equipment but no buff; the restore, damage and level methods all cap
    // against this value.
    int totalHp = this.baseHp;

    // 加装备HP
    for (int i = 0; i < this.equipSlots.length; i++) {
      if (this.equipSlots[i] != -1) {
        totalHp += GameScene.equips[equipSlots[i]].hpBonus;
      }
    }

    return totalHp;
  }

  /**
   * 获取最大MP（含装备加成）
   * @return 最大魔法值
   */
  public int getMaxMp() {
    int totalMp = this.baseMp;

    // 加装备MP
    for (int i = 0; i < this.equipSlots.length; i++) {
      if (this.equipSlots[i] != -1) {
        totalMp += GameScene.equips[equipSlots[i]].mpBonus;
      }
    }

    return totalMp;
  }

  /**
   * 检查是否可以装备
   * @param slotType 装备槽位类型
   * @return 是否可以装备
   */
  public boolean resists(int slotType) {
    // Role types 7 to 37 and 65 always return true; other units return true when any equipped item
    // has the given slot type or slot type 8.
    if ((this.roleType >= 7 && this.roleType <= 37) || this.roleType == 65) {
      return true;
    }

    for (int i = 0; i < this.equipSlots.length; ++i) {
      if ((this.equipSlots[i] != -1) && (
          GameScene.equips[this.equipSlots[i]].slotType == slotType ||
              GameScene.equips[this.equipSlots[i]].slotType == 8)) {
        return true;
      }
    }

    return false;
  }

  /**
   * 锁定输入（进入动画状态）
   */
  void lockInput() {
    // Sets the shared battle pause and records that this unit holds it.
    Battle.paused = true;
    this.inputLocked = true;
  }

  /**
   * 解锁输入（退出动画状态）
   *
   * 锁定区间结束后调用
   * inputLocked标记本次成功锁定，防止多次锁定重复解锁
   */
  void unlockInput() {
    // Clears the pause only if this unit set it, so calls from a unit that never locked leave
    // another unit's lock in place.
    if (this.inputLocked) {
      Battle.paused = false;  // Back to normal mode
      this.inputLocked = false;
    }
  }
}
