/**
 * Static lookup data plus one decoder for packed motion records. Three runs of byte constants
 * count up from 0, each name being the previous one plus 1. Tables declared without an initializer
 * are null until assigned. The motion, body and lookup tables are filled from literals at class
 * load, and timings preallocates zeroed longs. getMotionValue reads one field from a byte record:
 * addresses 0 and 1 split its first byte, 2 returns the second byte, and 3 to 6 pull signed 10-bit
 * values from the five bytes after that.
 */
public final class MonsterData {
	public static final byte KIND_0 = 0;
	public static final byte KIND_1 = KIND_0 + 1;
	public static final byte STATE_0 = 0;
	public static final byte STATE_1 = STATE_0 + 1;
	public static final byte STATE_2 = STATE_1 + 1;
	public static final byte STATE_3 = STATE_2 + 1;
	public static final byte STATE_4 = STATE_3 + 1;
	public static final byte STATE_5 = STATE_4 + 1;
	public static final byte STATE_6 = STATE_5 + 1;
	public static final byte STATE_7 = STATE_6 + 1;
	public static final byte STATE_8 = STATE_7 + 1;
	public static final byte STATE_9 = STATE_8 + 1;
	static byte[][][][] tableJ;
	static byte[][][][] tableE;
	static byte[][][] tableF;
	static byte[][][] tableD;
	static byte[][][] tableZ;
	static byte[][][][] tableVoid;
	static byte[][][] tableK;
	static byte[][][] tableT;
	/**
	 * Row lengths differ, so code reading a row must stay within that row; getMotionValue reads up
	 * to seven bytes from the array it is given.
	 */
	static byte[][] motionTableM = { { 0, 0, -13, 23, 0, 4, 13, -4, 4, 0, 3, 13, -17, 5, 0, 1, 21, 0, 0, 0 },
			{ 0, 0, -12, 23, 0, 4, 13, -3, 4, 0, 3, 13, -16, 5, 0, 1, 21, 0, 0, 0 },
			{ 5, 0, -19, 22, 0, 3, 6, -17, 5, 0, 6, 11, 0, 0, 0 }, { 5, 0, -18, 22, 0, 3, 6, -16, 5, 0, 7, 11, 0, 0, 0 },
			{ 10, 0, -11, 15, 0, 3, 23, -16, 5, 0, 8, 30, 0, 0, 0 }, { 10, 0, -2, 19, 0, 9, 12, 0, 0, 0 } };
	static byte[][] motionTableO = {
			{ 4, 0, 0, 13, 0, 2, 13, -11, 6, 0, 3, 14, -1, 4, 0, 1, 12, -22, 5, 0, 9, 26, -25, 0, 0 },
			{ 9, 26, -25, 0, 0, 1, 12, -22, 5, 0, 4, 0, 0, 13, 0, 3, 14, -2, 4, 0, 2, 13, -11, 6, 0 },
			{ 0, 0, -2, 15, 0, 5, 9, -9, 2, 0, 6, 10, 0, 0, 0, 1, 11, -20, 2, 0 },
			{ 6, 9, 0, 0, 0, 5, 8, -8, 2, 0, 0, 0, -1, 14, 0, 1, 10, -19, 2, 0 },
			{ 4, 0, -24, 23, 2, 5, 23, -9, 2, 0, 10, 17, -14, 13, 0, 1, 25, -20, 2, 0, 6, 24, 0, 0, 0 },
			{ 7, 0, 0, 21, 0, 8, 21, -3, 0, 0 } };
	static byte[][] motionTableP = { { 9, 29, 0, 3, 0, 1, 27, -8, 0, 0, 8, 29, -31, 3, 0, 4, 0, -1, 20, 0 },
			{ 9, 29, 0, 3, 0, 1, 27, -7, 0, 0, 8, 29, -30, 3, 0, 4, 0, 0, 20, 0 },
			{ 3, 3, 0, 14, 0, 2, 0, -15, 14, 0, 8, 7, -32, 13, 0, 6, 16, -37, 0, 0 },
			{ 0, 28, 0, 0, 0, 8, 36, -29, 5, 0, 4, 1, 0, 28, 0, 12, 0, -7, 42, 0, 5, 5, -34, 12, 0 },
			{ 0, 28, 0, 0, 0, 8, 36, -29, 5, 0, 4, 1, 0, 28, 0, 11, 0, -7, 40, 0 },
			{ 0, 27, 0, 0, 0, 8, 35, -29, 5, 0, 4, 0, 0, 28, 0 }, { 7, 12, 0, 0, 0, 10, 0, -5, 35, 0 } };
	static byte[][] motionTableJ = { { 0, 0, -7, 0, 0, 6, 12, -27, 2, 0, 10, 16, 0, 1, 0 },
			{ 10, 16, 0, 1, 0, 0, 0, -6, 0, 0, 6, 12, -26, 2, 0 },
			{ 1, 17, -8, 0, 0, 6, 20, -26, 7, 0, 9, 0, -11, 29, 0, 8, 20, 0, 4, 0 },
			{ 8, 11, 0, 0, 0, 2, 0, -8, 0, 0, 6, 12, -26, 2, 0 },
			{ 6, 20, -26, 3, 0, 3, 17, -8, 0, 0, 9, 0, -8, 25, 0, 8, 20, 0, 0, 0 },
			{ 4, 0, 0, 26, 0, 5, 22, -10, 0, 0 } };
	public static final byte MODE_0 = 0;
	public static final byte MODE_1 = MODE_0 + 1;
	public static final byte MODE_2 = MODE_1 + 1;
	public static final byte MODE_3 = MODE_2 + 1;
	public static final byte MODE_4 = MODE_3 + 1;
	public static final byte MODE_5 = MODE_4 + 1;
	public static final byte MODE_6 = MODE_5 + 1;
	/**
	 * Allocated at class load with 15000 zeroed entries, about 120 KB of longs.
	 */
	public static long[] timings = new long[15000];
	static String[] names;
	static byte[][] initialSkills;
	static int[][] baseStats;
	static short[][] stats;
	static short[] spriteIds = new short[] { (short) 230, (short) 267
	};
	static byte[][][] tableNew;
	static short[] imageIds = { 95, 96, 107, 118, 125, 126, 127, 128, 129, 130, 97, 98, 99, 100, 101, 102, 103, 104,
			105, 106, 108, 109, 110, 111, 112, 113, 114, 115, 116, 117, 119, 120, 121, 122, 123, 124 };
	public static short[] effectImages = { 66, 67, 78, 88, 89, 90, 91, 92, 93, 94, 68, 69, 70, 71, 72, 73, 74, 75, 76,
			77, 79, 80, 81, 82, 83, 84, 85, 86, 87, 89, 272, 273, 274, 274, 275, 279, 175 };
	/**
	 * Every row holds four byte values, the same shape as the other body tables.
	 */
	static byte[][] bodyTableE = { { 0, 0, 29, 29 }, { 30, 0, 21, 23 }, { 52, 0, 22, 22 }, { 75, 0, 19, 15 },
			{ 1, 30, 28, 21 }, { 29, 23, 40, 26 }, { 75, 15, 20, 22 }, { 1, 52, 35, 17 }, { 37, 49, 16, 8 },
			{ 37, 58, 16, 11 }, { 54, 49, 12, 13 }, { 67, 38, 17, 31 }, { 84, 38, 15, 27 } };
	static byte[][] bodyTableD = { { 0, 0, 12, 42 }, { 12, 0, 14, 15 }, { 13, 16, 12, 11 }, { 13, 27, 13, 15 },
			{ 26, 0, 18, 18 }, { 27, 18, 16, 11 }, { 27, 29, 17, 14 }, { 44, 0, 21, 18 }, { 44, 18, 21, 15 },
			{ 45, 34, 5, 6 }, { 51, 33, 11, 11 } };
	static byte[][] bodyTableC = { { 0, 0, 13, 14 }, { 0, 14, 15, 10 }, { 0, 25, 15, 9 }, { 20, 0, 18, 20 },
			{ 20, 20, 19, 16 }, { 39, 0, 7, 32 }, { 46, 0, 18, 21 }, { 46, 21, 18, 20 }, { 38, 41, 16, 20 },
			{ 0, 36, 38, 19 }, { 0, 55, 31, 9 } };
	static byte[][] bodyTableB = { { 0, 0, 33, 20 }, { 34, 0, 29, 18 }, { 64, 0, 33, 18 }, { 0, 21, 25, 18 },
			{ 26, 20, 22, 28 }, { 49, 19, 26, 16 }, { 76, 20, 19, 11 }, { 76, 31, 17, 9 }, { 0, 40, 22, 8 },
			{ 49, 36, 17, 12 }, { 68, 40, 16, 9 } };

	/**
	 * Holds 0 through 35 in order, so each index maps to itself; imageIds and elseTable also have 36
	 * entries.
	 */
	static byte[] fighterIds = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
			21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35 };
	static byte[] effectIds = new byte[] { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
			21, 22, 23, 24, 25, 26, 27, 28,

			50, 51, 52, 53, 54, 55, 56, 57 };

	/**
	 * The rows of ifTable, aTable, kTable and iTable each hold four bytes.
	 */
	static byte[][] ifTable = { { 37, 11, 39, 0 }, { 37, 11, 38, 0 }, { 18, 18, 59, 0 }, { 53, 4, 60, 0 },
			{ 53, 4, 38, 0 }, { 52, 4, 37, 0 }, { 35, 12, 13, 5 } };

	static byte[][] aTable = { { 19, 12, 37, 0 }, { 19, 12, 36, 1 }, { 21, 6, 44, 0 }, { 20, 6, 43, 0 },
			{ 35, 6, 42, 0 }, { 29, 13, 14, 4 } };

	static byte[][] kTable = { { 26, 10, 37, 0 }, { 26, 10, 36, 0 }, { 18, 11, 51, 0 }, { 18, 11, 50, 0 },
			{ 37, 9, 36, 0 }, { 29, 21, 16, 3 } };

	static byte[][] iTable = { { 24, 9, 38, 0 }, { 24, 9, 37, 0 }, { 38, 8, 37, 0 }, { 29, 4, 37, 0 },
			{ 38, 4, 37, 0 }, { 25, 23, 15, 13 } };

	static byte[][] elseTable = { { 19, 21, 22 }, { 23, 12, 18 }, { 17, 17, 34 }, { 44, 78, 46 }, { 14, 8, 22 },
			{ 33, 16, 43 }, { 22, 31, 31 }, { 15, 17, 14 }, { 18, 14, 30 }, { 18, 25, 31 }, { 26, 13, 23 },
			{ 50, 35, 60 }, { 17, 17, 35 }, { 24, 18, 16 }, { 31, 26, 55 }, { 23, 23, 34 }, { 33, 14, 43 },
			{ 27, 14, 33 }, { 29, 20, 42 }, { 62, 14, 53 }, { 32, 23, 47 }, { 25, 14, 31 }, { 29, 25, 31 },
			{ 18, 18, 27 }, { 16, 11, 24 }, { 21, 16, 32 }, { 12, 14, 22 }, { 35, 27, 47 }, { 23, 12, 29 },
			{ 25, 24, 42 }, { 20, 20, 32 }, { 41, 19, 32 }, { 24, 18, 36 }, { 26, 10, 36 }, { 17, 16, 30 },
			{ 32, 25, 22 } };

	/**
	 * Returns one field of a packed record, or prints a message and returns Integer.MAX_VALUE when
	 * addr is outside 0 to 6; addresses 3 to 6 need at least seven bytes.
	 */
	static int getMotionValue(byte[] motionTable, int addr) {
		int r = 0;
		switch (addr) {
		case 0:
			// The byte is sign-extended before the shift, so a first byte of -8 gives -2.
			r = motionTable[0] >> 2;
			break;
		case 1:
			// Keeps only the low two bits, always 0 to 3: a first byte of 7 gives 3.
			r = motionTable[0] & 0x03;
			break;
		case 2:
			// Returned as a signed byte, -128 to 127.
			r = motionTable[1];
			break;
		case 3:
		case 4:
		case 5:
		case 6:
			// Bytes 2..6 hold four sign-magnitude 10-bit values.
			int l = SpriteDrawer.toUnsigned(motionTable[2]);
			// Each byte, passed through SpriteDrawer.toUnsigned, is shifted into its own 8-bit
			// slot, byte 2 at bits 32 to 39 down to byte 6 at bits 0 to 7, giving one 40-bit
			// big-endian value.
			long temp = ((long) l) << 32;

			long temp2 = (temp | ((long) SpriteDrawer.toUnsigned(motionTable[3]) << 24));
			temp2 |= ((long) SpriteDrawer.toUnsigned(motionTable[4]) << 16);
			temp2 |= ((long) SpriteDrawer.toUnsigned(motionTable[5]) << 8);
			temp2 |= SpriteDrawer.toUnsigned(motionTable[6]);
			// The shift is 30, 20, 10 or 0 for addr 3, 4, 5 or 6, so addr 3 takes the top ten bits
			// and addr 6 the lowest ten.
			r = (int) (temp2 >> (10 * (3 - (addr - 3))));
			r &= 0x3ff;
			// Bit 9 is the sign and bits 0 to 8 the magnitude: 0x205 gives -5, 0x005 gives 5, and
			// 0x200 gives 0, so results run from -511 to 511.
			if ((r & (1 << (10 - 1))) != 0) {
				r = -(r & ((1 << (10 - 1)) - 1));
			} else {
				r &= ((1 << (10 - 1)) - 1);
			}
			break;
		default:
			System.out.println("getMotionValue error!");
			// Callers can test for Integer.MAX_VALUE, which no valid address can return.
			r = Integer.MAX_VALUE;
			break;
		}
		return r;
	}

}
