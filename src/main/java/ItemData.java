/**
 * A record type extending BaseRecord that adds three runs of int constants and fourteen short
 * fields. Each constant is the previous name plus 1, so ACTION_KIND_0 to ACTION_KIND_8 and PHASE_0
 * to PHASE_8 cover 0 to 8, and FACING_0 to FACING_3 cover 0 to 3. Inserting a name mid-run shifts
 * every later value. The fields are package-private, have no methods here, and start at 0 until
 * other code sets them.
 */
public class ItemData extends BaseRecord {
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

	short posX;
	short posY;
	short velX;
	short spin;
	short accelX;
	short accelY;
	short frameIndex;
	short duration;
	short offsetX;
	short offsetY;
	short scaleX;
	short scaleY;
	short rotation;
	short alpha;
}
