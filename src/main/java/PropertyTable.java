/**
 * Holds static lookup tables and packed motion data, with motionValue as the only logic: it
 * unpacks one field from a motion record. Fields 0 and 1 come from the first byte, as its upper
 * bits and its low two bits. Field 2 is the second byte as it is. Fields 3 to 6 are 10-bit
 * sign-magnitude values packed into a 40-bit number built from bytes 2 to 6. The KIND and MODE
 * constants are small byte codes, and the remaining arrays are plain static data.
 */
public final class PropertyTable {
	static String[] names;
	
	/** 通识数据对象   */  static byte[][] skillLists;
	/** 通识数据对象   */  static int[][] maxHpMp;
	/** 协议运作状态   */  public static final byte PHASE_NONE = 0;
	/** 协议运作状态   */  public static final byte PHASE_ONE = 1;
	/** 动画  */ static short[][] stats;//动画  
	/** 尺寸规格  */ public static final byte KIND_ZERO=0;//尺寸规格  
	/** 尺寸规格  */ public static final byte KIND_ONE=1;//尺寸规格 
	/** 尺寸规格  */ public static final byte KIND_TWO=2;//尺寸规格 
	/** 尺寸规格  */ public static final byte KIND_THREE=3;//尺寸规格 
	/** 尺寸规格  */ public static final byte KIND_FOUR=4;//尺寸规格 
	/** 尺寸规格  */ public static final byte KIND_FIVE=5;//尺寸规格 
	/** 尺寸规格  */ public static final byte KIND_SIX=6;//尺寸规格 
	/** 尺寸规格  */ public static final byte KIND_SEVEN=7;//尺寸规格 
	/** 尺寸规格  */ public static final byte KIND_EIGHT=8;//尺寸规格 
	/** 尺寸规格  */ public static final byte KIND_NINE=9;//尺寸规格 
	/** 动画事件  */ public static final byte MODE_ZERO=0;//动画事件  
	/** 动画事件  */ public static final byte MODE_ONE=1;//动画事件 
	/** 动画事件  */ public static final byte MODE_TWO=2;//动画事件 
	/** 动画事件  */ public static final byte MODE_THREE=3;//动画事件 
	/** 动画事件  */ public static final byte MODE_FOUR=4;//动画事件 
	/** 动画事件  */ public static final byte MODE_FIVE=5;//动画事件 
	/** 动画事件  */ public static final byte MODE_SIX=6;//动画事件 
	

	
	/**
	 * Ops 0 to 2 need at least 2 bytes and ops 3 to 6 need 7. The shift in op 0 keeps the sign, so
	 * a first byte of (byte)0x85 gives -31.
	 */
	static int motionValue(byte[] mo, int op) {
			switch (op) {
			case 0:
				return mo[0]>>2;
			case 1:
				return mo[0]&0x3;
			case 2:
				return mo[1];
			case 3:
			case 4:
			case 5:
			case 6:
				// bytes 2..6 pack four 10-bit values, bit 0x200 is the sign
				long l=((long)SpriteRenderer.toUnsigned(mo[2])<<32)|((long)SpriteRenderer.toUnsigned(mo[3])<<24)|
						((long)SpriteRenderer.toUnsigned(mo[4])<<16)|((long)SpriteRenderer.toUnsigned(mo[5])<<8)|SpriteRenderer.toUnsigned(mo[6]);
				// op 3 shifts by 30, op 4 by 20, op 5 by 10 and op 6 by 0, so op 3 reads the
				// highest 10 bits. For example, a = 0x205 returns -5 and a = 0x005 returns 5.
				final int a=(int)(l>>(30-(op-3)*10)&0x3FFL);
				return (a&0x200)==0?a&0x1FF:-(a&0x1FF);
			}
			// Any op outside 0 to 6 ends here.
			System.out.println("getMotionValue error!");
			return Integer.MAX_VALUE;
		}

	static short[] spriteIds = {//速度表  
		230,};


	static byte[][][] spriteClips;

	static byte[][][] spriteFrames;
	static byte[][][][] spriteMoves;
	/** 内容实例  */ static byte[] fighterIds =//内容实例  
	{ 0,  1,  2,  3,  4,  5,  6,  7,  8,  9,  10,  11,  12,  13,  14,  15,  16,  17,  18,  19,  20,  21,  22,  23,  24,  25,  26,  27,  28,  29,  30,  31,	32,  33,  34,  35};
	static byte[][][] fighterClips;
	static byte[][][] fighterFrames;
	static byte[][][][] fighterMoves;
	/**
	 * Holds 0 to 28 followed by 50 to 57, 37 entries in all.
	 */
	static byte[] effectIds = {//帧类数据表  
	0,  1,  2,  3,  4,  5,  6,  7,  8,  9,  10,  11,  12,  13,  14,  15,  16,  17,  18,  19,  20,  21,  22,  23,  24,  25,  26,  27,  28,  50,  51,  52,  53,  54,  55,	56,  57};
	static byte[][][] effectClips;
	static byte[][][] effectFrames;
	static byte[][][][] effectMoves;
	/**
	 * Has 36 entries, the same count as fighterIds' 0 to 35.
	 */
	static short[] roleImageIds = {//按键追误表  
	((short)0X5F),  ((short)0X60),  ((short)0X6B),  ((short)0X76),  ((short)0X7D),  ((short)0X7E),  ((short)0X7F),  ((short)0X80),  ((short)0X81),  ((short)0X82),
	((short)0X61),  ((short)0X62),  ((short)0X63),  ((short)0X64),  ((short)0X65),  ((short)0X66),  ((short)0X67),  ((short)0X68),  ((short)0X69),  ((short)0X6A),
	((short)0X6C),  ((short)0X6D),  ((short)0X6E),  ((short)0X6F),  ((short)0X70),  ((short)0X71),  ((short)0X72),  ((short)0X73),  ((short)0X74),  ((short)0X75),
	((short)0X77),  ((short)0X78),  ((short)0X79),  ((short)0X7A),  ((short)0X7B),  ((short)0X7C)};
	
	/**
	 * Has 37 entries, the same count as effectIds.
	 */
	public static short[] effectImageIds = {//数值参数表  
	((short)0X42),  ((short)0X43),  ((short)0X4E),  ((short)0X58),  ((short)0X59),  ((short)0X5A),  ((short)0X5B),  ((short)0X5C),  ((short)0X5D),  ((short)0X5E),
	((short)0X44),  ((short)0X45),  ((short)0X46),  ((short)0X47),  ((short)0X48),  ((short)0X49),  ((short)0X4A),  ((short)0X4B),  ((short)0X4C),  ((short)0X4D),
	((short)0X4F),  ((short)0X50),  ((short)0X51),  ((short)0X52),  ((short)0X53),  ((short)0X54),  ((short)0X55),  ((short)0X56),  ((short)0X57),  ((short)0X59),
	((short)0X110),  ((short)0X111),  ((short)0X112),  ((short)0X112),  ((short)0X113),  ((short)0X117),  ((short)0XAF),};
}
