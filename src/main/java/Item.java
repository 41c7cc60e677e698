/**
 * An item record of item.dat. After the name, description and price the fields are declared in
 * the order the loader reads them. The int constants are three runs where each is the previous
 * name plus 1, so ACTION_KIND_0 to ACTION_KIND_8 and PHASE_0 to PHASE_8 cover 0 to 8, and
 * FACING_0 to FACING_3 cover 0 to 3. Inserting a name mid-run shifts every later value.
 */
public class Item extends Particle {
	public static final int ACTION_KIND_0 = 0;
	public static final int FACING_0 = 0;
	public static final int ACTION_KIND_1 = ACTION_KIND_0 + 1;
	public static final int ACTION_KIND_2 = ACTION_KIND_1 + 1;
	public static final int ACTION_KIND_3 = ACTION_KIND_2 + 1;
	public static final int ACTION_KIND_4 = ACTION_KIND_3 + 1;
	public static final int ACTION_KIND_5 = ACTION_KIND_4 + 1;
	public static final int ACTION_KIND_6 = ACTION_KIND_5 + 1;
	public static final int ACTION_KIND_7 = ACTION_KIND_6 + 1;
	public static final int ACTION_KIND_8 = ACTION_KIND_7 + 1;
	public static final int FACING_1 = FACING_0 + 1;
	public static final int FACING_2 = FACING_1 + 1;
	public static final int FACING_3 = FACING_2 + 1;
	public static final int PHASE_0 = 0;
	public static final int PHASE_1 = PHASE_0 + 1;
	public static final int PHASE_2 = PHASE_1 + 1;
	public static final int PHASE_3 = PHASE_2 + 1;
	public static final int PHASE_4 = PHASE_3 + 1;
	public static final int PHASE_5 = PHASE_4 + 1;
	public static final int PHASE_6 = PHASE_5 + 1;
	public static final int PHASE_7 = PHASE_6 + 1;
	public static final int PHASE_8 = PHASE_7 + 1;

	short sellPrice;
	// The three boosts raise the base max HP, max MP and speed for good.
	short maxHpBoost;
	short maxMpBoost;
	short hpRestore;
	short mpRestore;
	short hpPercent;
	short mpPercent;
	short speedBoost;
	// A skill id 1 to 8 teaches skill id + 20 instead of restoring.
	short skillId;
	short targetMode;
	// 0 means one is used up per use.
	short reusable;
	short cureType;
	short statH;
	// 0 usable only outside battle, 1 only in battle.
	short itemType;
}
