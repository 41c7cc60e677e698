/*
 * Queues 2D draw requests for a MIDP Graphics canvas in 400 parallel slot arrays and draws them
 * back one slot at a time, along with the image loading and small math helpers the game shares.
 * Each add method fills the fields its entry kind needs at writeIndex. Many of them first use
 * isOnScreen to cull the entry against the TileMap camera and the 240 by 320 view. nextSlot then
 * appends the slot to slotOrder and advances writeIndex, and drawEntry later reads a slot back,
 * subtracts the camera offset and draws it as a shape, a string or an image region through
 * drawSprite. Images live in three stores: imageCache, filled lazily from /images/<name>.png by
 * imageNames index; sheetImages, filled by loadImageSheet from imgMapPackage.dat; and extraImages,
 * which drawSprite reads for indexes from 1000. The other helpers read big-endian numbers, roll
 * percent chances, take a scaled square root and look up sine and cosine in 10-degree steps.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpriteRenderer {

	/**
	 * Splits the image index space: drawSprite sends indexes from 400 up to 999 to getSheetImage,
	 * which divides by this value to pick the sheet and takes the remainder as the slot, so 403
	 * reads sheetImages[1][3].
	 */
	public static final int SHEET_SIZE = 400;
	/**
	 * Base names of the PNG files under /images/, looked up by position; each IMG_ constant below
	 * must equal the position of its name, so inserting a name anywhere but the end shifts every
	 * constant after it.
	 */
	public static final String[] imageNames = {			
		"action", 
		"action1", 
		"arrow", 
		"arrow1", 
		"arrowleft", 
		"arrowright", 
		"attarrow", 
		"bbg1", 
		"bbg2", 
		"bbg3", 
		"bbg4", 
		"bg", 
		"bg0", 
		"bg1", 
		"bg2", 
		"bgfire", 
		"bgfire2", 
		"bglight", 
		"bomb", 
		"botton", 
		"bottonname", 
		"boxFlash",
		"cg0", 
		"cg1", 
		"cg2",
		"char", 
		"char1", 
		"char2", 
		"complete", 
		"corner", 
		"cp", 
		"deck",
		"deck0", 
		"deck1", 
		"deck10", 
		"deck11", 
		"deck12", 
		"deck13", 
		"deck14", 
		"deck15", 
		"deck16", 
		"deck17", 
		"deck18", 
		"deck19", 
		"deck2", 
		"deck20", 
		"deck21", 
		"deck22", 
		"deck23", 
		"deck24", 
		"deck25", 
		"deck26", 
		"deck27", 
		"deck28", 
		"deck29", 
		"deck3", 
		"deck30", 
		"deck31", 
		"deck32", 
		"deck33", 
		"deck4", 
		"deck5", 
		"deck6", 
		"deck7", 
		"deck8", 
		"deck9", 
		"eff0", 
		"eff1", 
		"eff10", 
		"eff11", 
		"eff12", 
		"eff13", 
		"eff14", 
		"eff15", 
		"eff16", 
		"eff17", 
		"eff18", 
		"eff19", 
		"eff2", 
		"eff20", 
		"eff21", 
		"eff22", 
		"eff23", 
		"eff24", 
		"eff25", 
		"eff26", 
		"eff27", 
		"eff28", 
		"eff3", 
		"eff4", 
		"eff5", 
		"eff6", 
		"eff7", 
		"eff8", 
		"eff9", 
		"f0", 
		"f1", 
		"f10", 
		"f11", 
		"f12", 
		"f13", 
		"f14", 
		"f15", 
		"f16", 
		"f17", 
		"f18", 
		"f19", 
		"f2", 
		"f20", 
		"f21", 
		"f22", 
		"f23", 
		"f24", 
		"f25", 
		"f26", 
		"f27", 
		"f28", 
		"f29", 
		"f3", 
		"f30", 
		"f31", 
		"f32", 
		"f33", 
		"f34", 
		"f35", 
		"f4", 
		"f5", 
		"f6", 
		"f7", 
		"f8", 
		"f9", 
		"face0", 
		"face1", 
		"face2", 
		"face3", 
		"face4", 
		"face5", 
		"face6", 
		"face7", 
		"flashNum", 
		"gfsb", 
		"gfsbbg", 
		"guide", 
		"head0", 
		"head1", 
		"head2", 
		"head3", 
		"head4", 
		"headframe", 
		"headpane", 
		"hitnum", 
		"hpmpexp", 
		"hpmpnum", 
		"hpnum", 
		"icon0", 
		"icon1", 
		"icon2", 
		"icon3", 
		"icon4", 
		"icon5",
		"icon6", 
		"itembg",	
		"itemnum", 
		"lava", 
		"line", 
		"magicEff", 
		"map", 
		"menu", 
		"menu1", 
		"menuback",
		"menuFrame", 
		"menuFrame1", 
		"menuIcon", 
		"menuword", 
		"midframe", 
		"miss", 
		"money", 
		"monternet", 
		"mpnum", 
		"n0", 
		"n1", 
		"n10", 
		"n11", 
		"n12", 
		"n13", 
		"n14", 
		"n15", 
		"n16", 
		"n17", 
		"n18", 
		"n19", 
		"n2", 
		"n20", 
		"n21", 
		"n22", 
		"n23", 
		"n24", 
		"n25", 
		"n26", 
		"n27", 
		"n28", 
		"n29", 
		"n3", 
		"n30", 
		"n31", 
		"n32", 
		"n33", 
		"n34", 
		"n35", 
		"n36", 
		"n37", 
		"n38", 
		"n39", 
		"n4", 
		"n40", 
		"n41", 
		"n42", 
		"n43", 
		"n44", 
		"n45", 
		"n46", 
		"n47", 
		"n48", 
		"n49", 
		"n5", 
		"n50", 
		"n51", 
		"n52", 
		"n53", 
		"n54", 
		"n55", 
		"n56", 
		"n57", 
		"n6", 
		"n7", 
		"n8", 
		"n9", 
		"name", 
		"num1", 
		"number", 
		"number1", 
		"number2", 
		"open1", 
		"panename", 
		"round",
		"scroll", 
		"select", 
		"shijiao", 
		"shijiao1", 
		"skillbg", 
		"skillframe", 
		"st0", 
		"st1", 
		"st2", 
		"st3", 
		"sysname", 
		"taskflag", 
		"time", 
		"titleFrame", 
		"tu", 
		"valuenum", 
		"welcome", 
		"welcomeframe", 
		"x", 
		"y1", 
		"y2", 
		"clutch", 
		"n58", 
		"map1", 
		"yellowframe", 
		"hpmpnum2", 
		"n59", 
		"eff51", 
		"eff52", 
		"eff53", 
		"eff55", 
		"head5", 
		"n60", 
		"equipicon", 
		"eff56", 
		"buff", 
		"black",
		"ye", 
		"more_0",
		"more_1",
		"more_2",
		"more_3",
		"more_word",
		"more_arrow",
		"more_line",
		"ui_more",
		};
 	/**
 	 * Positions in imageNames. From IMG_DECK (31) on, each value is an offset from IMG_DECK, so
 	 * the order of these lines must follow the order of the names array.
 	 */
 	public static final byte IMG_ACTION = 0;
	public static final byte IMG_ACTION1 = 1;
	public static final byte IMG_ARROW = 2;
	public static final byte IMG_ARROW1 = 3;
	public static final byte IMG_ARROWLEFT = 4;
	public static final byte IMG_ARROWRIGHT = 5;
	public static final byte IMG_ATTARROW = 6;
	public static final byte IMG_BBG1 = 7;
	public static final byte IMG_BBG2 = 8;
	public static final byte IMG_BBG3 = 9;
	public static final byte IMG_BBG4 = 10;
	public static final byte IMG_BG = 11;
	public static final byte IMG_BG0 = 12;
	/**
	 * Worked out as 12 + 1 = 13, the position of "bg1".
	 */
	public static final byte IMG_BG1 = IMG_BG0+1;
	public static final byte IMG_BG2 = IMG_BG0+2;
	public static final byte IMG_BGFIRE = 15;
	public static final byte IMG_BGFIRE2 = 16;
	public static final byte IMG_BGLIGHT = 17;
	public static final byte IMG_BOMB = 18;
	public static final byte IMG_BOTTON = 19;
	public static final byte IMG_BOTTONNAME = 20;
	public static final byte IMG_BOXFLASH = 21;
	public static final byte IMG_CG0 = 22;
	public static final byte IMG_CG1 = IMG_CG0+1;
	public static final byte IMG_CG2 = IMG_CG0+2;
	public static final byte IMG_CHAR = 25;
	public static final byte IMG_CHAR1 = 26;
	public static final byte IMG_CHAR2 = IMG_CHAR1+1;
	public static final byte IMG_COMPLETE = 28;
	public static final byte IMG_CORNER = 29;
	public static final byte IMG_CP = 30;
	public static final byte IMG_DECK = 31;
	public static final byte IMG_DECK0 = IMG_DECK+1;
	public static final byte IMG_DECK1 = IMG_DECK+2;
	public static final byte IMG_DECK10 = IMG_DECK+3;
	public static final byte IMG_DECK11 = IMG_DECK+4;
	public static final byte IMG_DECK12 = IMG_DECK+5;
	public static final byte IMG_DECK13 = IMG_DECK+6;
	public static final byte IMG_DECK14 = IMG_DECK+7;
	public static final byte IMG_DECK15 = IMG_DECK+8;
	public static final byte IMG_DECK16 = IMG_DECK+9;
	public static final byte IMG_DECK17 = IMG_DECK+10;
	public static final byte IMG_DECK18 = IMG_DECK+11;
	public static final byte IMG_DECK19 = IMG_DECK+12;
	public static final byte IMG_DECK2 = IMG_DECK+13;
	public static final byte IMG_DECK20 = IMG_DECK+14;
	public static final byte IMG_DECK21 = IMG_DECK+15;
	public static final byte IMG_DECK22 = IMG_DECK+16;
	public static final byte IMG_DECK23 = IMG_DECK+17;
	public static final byte IMG_DECK24 = IMG_DECK+18;
	public static final byte IMG_DECK25 = IMG_DECK+19;
	public static final byte IMG_DECK26 = IMG_DECK+20;
	public static final byte IMG_DECK27 = IMG_DECK+21;
	public static final byte IMG_DECK28 = IMG_DECK+22;
	public static final byte IMG_DECK29 = IMG_DECK+23;
	public static final byte IMG_DECK3 = IMG_DECK+24;
	public static final byte IMG_DECK30 = IMG_DECK+25;
	public static final byte IMG_DECK31 = IMG_DECK+26;
	public static final byte IMG_DECK32 = IMG_DECK+27;
	public static final byte IMG_DECK33 = IMG_DECK+28;
	public static final byte IMG_DECK4 = IMG_DECK+29;
	public static final byte IMG_DECK5 = IMG_DECK+30;
	public static final byte IMG_DECK6 = IMG_DECK+31;
	public static final byte IMG_DECK7 = IMG_DECK+32;
	public static final byte IMG_DECK8 = IMG_DECK+33;
	public static final byte IMG_DECK9 = IMG_DECK+34;
	public static final byte IMG_EFF0 = IMG_DECK+35;
	public static final byte IMG_EFF1 = IMG_DECK+36;
	public static final byte IMG_EFF10 = IMG_DECK+37;
	public static final byte IMG_EFF11 = IMG_DECK+38;
	public static final byte IMG_EFF12 = IMG_DECK+39;
	public static final byte IMG_EFF13 = IMG_DECK+40;
	public static final byte IMG_EFF14 = IMG_DECK+41;
	public static final byte IMG_EFF15 = IMG_DECK+42;
	public static final byte IMG_EFF16 = IMG_DECK+43;
	public static final byte IMG_EFF17 = IMG_DECK+44;
	public static final byte IMG_EFF18 = IMG_DECK+45;
	public static final byte IMG_EFF19 = IMG_DECK+46;
	public static final byte IMG_EFF2 = IMG_DECK+47;
	public static final byte IMG_EFF20 = IMG_DECK+48;
	public static final byte IMG_EFF21 = IMG_DECK+49;
	public static final byte IMG_EFF22 = IMG_DECK+50;
	public static final byte IMG_EFF23 = IMG_DECK+51;
	public static final byte IMG_EFF24 = IMG_DECK+52;
	public static final byte IMG_EFF25 = IMG_DECK+53;
	public static final byte IMG_EFF26 = IMG_DECK+54;
	public static final byte IMG_EFF27 = IMG_DECK+55;
	public static final byte IMG_EFF28 = IMG_DECK+56;
	public static final byte IMG_EFF3 = IMG_DECK+57;
	public static final byte IMG_EFF4 = IMG_DECK+58;
	public static final byte IMG_EFF5 = IMG_DECK+59;
	public static final byte IMG_EFF6 = IMG_DECK+60;
	public static final byte IMG_EFF7 = IMG_DECK+61;
	public static final byte IMG_EFF8 = IMG_DECK+62;
	public static final byte IMG_EFF9 = IMG_DECK+63;
	public static final byte IMG_F0 = IMG_DECK+64;
	public static final byte IMG_F1 = IMG_DECK+65;
	public static final byte IMG_F10 = IMG_DECK+66;
	public static final byte IMG_F11 = IMG_DECK+67;
	public static final byte IMG_F12 = IMG_DECK+68;
	public static final byte IMG_F13 = IMG_DECK+69;
	public static final byte IMG_F14 = IMG_DECK+70;
	public static final byte IMG_F15 = IMG_DECK+71;
	public static final byte IMG_F16 = IMG_DECK+72;
	public static final byte IMG_F17 = IMG_DECK+73;
	public static final byte IMG_F18 = IMG_DECK+74;
	public static final byte IMG_F19 = IMG_DECK+75;
	public static final byte IMG_F2 = IMG_DECK+76;
	public static final byte IMG_F20 = IMG_DECK+77;
	public static final byte IMG_F21 = IMG_DECK+78;
	public static final byte IMG_F22 = IMG_DECK+79;
	public static final byte IMG_F23 = IMG_DECK+80;
	public static final byte IMG_F24 = IMG_DECK+81;
	public static final byte IMG_F25 = IMG_DECK+82;
	public static final byte IMG_F26 = IMG_DECK+83;
	public static final byte IMG_F27 = IMG_DECK+84;
	public static final byte IMG_F28 = IMG_DECK+85;
	public static final byte IMG_F29 = IMG_DECK+86;
	public static final byte IMG_F3 = IMG_DECK+87;
	public static final byte IMG_F30 = IMG_DECK+88;
	public static final byte IMG_F31 = IMG_DECK+89;
	public static final byte IMG_F32 = IMG_DECK+90;
	public static final byte IMG_F33 = IMG_DECK+91;
	public static final byte IMG_F34 = IMG_DECK+92;
	public static final byte IMG_F35 = IMG_DECK+93;
	public static final byte IMG_F4 = IMG_DECK+94;
	public static final byte IMG_F5 = IMG_DECK+95;
	public static final byte IMG_F6 = IMG_DECK+96;
	/**
	 * From here the type is short: 31 + 97 = 128 no longer fits a signed byte, while IMG_F6 at 127
	 * still does.
	 */
	public static final short IMG_F7 = IMG_DECK+97;
	public static final short IMG_F8 = IMG_DECK+98;
	public static final short IMG_F9 = IMG_DECK+99;
	public static final short IMG_FACE0 = IMG_DECK+100;
	public static final short IMG_FACE1 = IMG_DECK+101;
	public static final short IMG_FACE2 = IMG_DECK+102;
	public static final short IMG_FACE3 = IMG_DECK+103;
	public static final short IMG_FACE4 = IMG_DECK+104;
	public static final short IMG_FACE5 = IMG_DECK+105;
	public static final short IMG_FACE6 = IMG_DECK+106;
	public static final short IMG_FACE7 = IMG_DECK+107;
	public static final short IMG_FLASHNUM = IMG_DECK+108;
	public static final short IMG_GFSB = IMG_DECK+109;
	public static final short IMG_GFSBBG = IMG_DECK+110;
	public static final short IMG_GUIDE = IMG_DECK+111;
	public static final short IMG_HEAD0 = IMG_DECK+112;
	public static final short IMG_HEAD1 = IMG_DECK+113;
	public static final short IMG_HEAD2 = IMG_DECK+114;
	public static final short IMG_HEAD3 = IMG_DECK+115;
	public static final short IMG_HEAD4 = IMG_DECK+116;
	public static final short IMG_HEADFRAME = IMG_DECK+117;
	public static final short IMG_HEADPANE = IMG_DECK+118;
	public static final short IMG_HITNUM = IMG_DECK+119;
	public static final short IMG_HPMPEXP = IMG_DECK+120;
	public static final short IMG_HPMPNUM = IMG_DECK+121;
	public static final short IMG_HPNUM = IMG_DECK+122;
	public static final short IMG_ICON0 = IMG_DECK+123;
	public static final short IMG_ICON1 = IMG_DECK+124;
	public static final short IMG_ICON2 = IMG_DECK+125;
	public static final short IMG_ICON3 = IMG_DECK+126;
	public static final short IMG_ICON4 = IMG_DECK+127;
	public static final short IMG_ICON5 = IMG_DECK+128;
	public static final short IMG_ICON6 = IMG_DECK+129;
	public static final short IMG_ITEMBG = IMG_DECK+130;
	public static final short IMG_ITEMNUM = IMG_DECK+131;
	public static final short IMG_LAVA = IMG_DECK+132;
	public static final short IMG_LINE = IMG_DECK+133;
	public static final short IMG_MAGICEFF = IMG_DECK+134;
	public static final short IMG_MAP = IMG_DECK+135;
	public static final short IMG_MENU = IMG_DECK+136;
	public static final short IMG_MENU1 = IMG_DECK+137;
	public static final short IMG_MENUBACK = IMG_DECK+138;
	public static final short IMG_MENUFRAME = IMG_DECK+139;
	public static final short IMG_MENUFRAME1 = IMG_DECK+140;
	public static final short IMG_MENUICON = IMG_DECK+141;
	public static final short IMG_MENUWORD = IMG_DECK+142;
	public static final short IMG_MIDFRAME = IMG_DECK+143;
	public static final short IMG_MISS = IMG_DECK+144;
	public static final short IMG_MONEY = IMG_DECK+145;
	public static final short IMG_MONTERNET = IMG_DECK+146;
	public static final short IMG_MPNUM = IMG_DECK+147;
	public static final short IMG_N0 = IMG_DECK+148;
	public static final short IMG_N1 = IMG_DECK+149;
	public static final short IMG_N10 = IMG_DECK+150;
	public static final short IMG_N11 = IMG_DECK+151;
	public static final short IMG_N12 = IMG_DECK+152;
	public static final short IMG_N13 = IMG_DECK+153;
	public static final short IMG_N14 = IMG_DECK+154;
	public static final short IMG_N15 = IMG_DECK+155;
	public static final short IMG_N16 = IMG_DECK+156;
	public static final short IMG_N17 = IMG_DECK+157;
	public static final short IMG_N18 = IMG_DECK+158;
	public static final short IMG_N19 = IMG_DECK+159;
	public static final short IMG_N2 = IMG_DECK+160;
	public static final short IMG_N20 = IMG_DECK+161;
	public static final short IMG_N21 = IMG_DECK+162;
	public static final short IMG_N22 = IMG_DECK+163;
	public static final short IMG_N23 = IMG_DECK+164;
	public static final short IMG_N24 = IMG_DECK+165;
	public static final short IMG_N25 = IMG_DECK+166;
	public static final short IMG_N26 = IMG_DECK+167;
	public static final short IMG_N27 = IMG_DECK+168;
	public static final short IMG_N28 = IMG_DECK+169;
	public static final short IMG_N29 = IMG_DECK+170;
	public static final short IMG_N3 = IMG_DECK+171;
	public static final short IMG_N30 = IMG_DECK+172;
	public static final short IMG_N31 = IMG_DECK+173;
	public static final short IMG_N32 = IMG_DECK+174;
	public static final short IMG_N33 = IMG_DECK+175;
	public static final short IMG_N34 = IMG_DECK+176;
	public static final short IMG_N35 = IMG_DECK+177;
	public static final short IMG_N36 = IMG_DECK+178;
	public static final short IMG_N37 = IMG_DECK+179;
	public static final short IMG_N38 = IMG_DECK+180;
	public static final short IMG_N39 = IMG_DECK+181;
	public static final short IMG_N4 = IMG_DECK+182;
	public static final short IMG_N40 = IMG_DECK+183;
	public static final short IMG_N41 = IMG_DECK+184;
	public static final short IMG_N42 = IMG_DECK+185;
	public static final short IMG_N43 = IMG_DECK+186;
	public static final short IMG_N44 = IMG_DECK+187;
	public static final short IMG_N45 = IMG_DECK+188;
	public static final short IMG_N46 = IMG_DECK+189;
	public static final short IMG_N47 = IMG_DECK+190;
	public static final short IMG_N48 = IMG_DECK+191;
	public static final short IMG_N49 = IMG_DECK+192;
	public static final short IMG_N5 = IMG_DECK+193;
	public static final short IMG_N50 = IMG_DECK+194;
	public static final short IMG_N51 = IMG_DECK+195;
	public static final short IMG_N52 = IMG_DECK+196;
	public static final short IMG_N53 = IMG_DECK+197;
	public static final short IMG_N54 = IMG_DECK+198;
	public static final short IMG_N55 = IMG_DECK+199;
	public static final short IMG_N56 = IMG_DECK+200;
	public static final short IMG_N57 = IMG_DECK+201;
	public static final short IMG_N6 = IMG_DECK+202;
	public static final short IMG_N7 = IMG_DECK+203;
	public static final short IMG_N8 = IMG_DECK+204;
	public static final short IMG_N9 = IMG_DECK+205;
	public static final short IMG_NAME = IMG_DECK+206;
	public static final short IMG_NUM1 = IMG_DECK+207;
	public static final short IMG_NUMBER = IMG_DECK+208;
	public static final short IMG_NUMBER1 = IMG_DECK+209;
	public static final short IMG_NUMBER2 = IMG_DECK+210;
	public static final short IMG_OPEN1 = IMG_DECK+211;
	public static final short IMG_PANENAME = IMG_DECK+212;
	public static final short IMG_ROUND = IMG_DECK+213;
	public static final short IMG_SCROLL = IMG_DECK+214;
	public static final short IMG_SELECT = IMG_DECK+215;
	public static final short IMG_SHIJIAO = IMG_DECK+216;
	public static final short IMG_SHIJIAO1 = IMG_DECK+217;
	public static final short IMG_SKILLBG = IMG_DECK+218;
	public static final short IMG_SKILLFRAME = IMG_DECK+219;
	public static final short IMG_ST0 = IMG_DECK+220;
	public static final short IMG_ST1 = IMG_DECK+221;
	public static final short IMG_ST2 = IMG_DECK+222;
	public static final short IMG_ST3 = IMG_DECK+223;
	public static final short IMG_SYSNAME = IMG_DECK+224;
	public static final short IMG_TASKFLAG = IMG_DECK+225;
	public static final short IMG_TIME = IMG_DECK+226;
	public static final short IMG_TITLEFRAME = IMG_DECK+227;
	public static final short IMG_TU = IMG_DECK+228;
	public static final short IMG_VALUENUM = IMG_DECK+229;
	public static final short IMG_WELCOME = IMG_DECK+230;
	public static final short IMG_WELCOMEFRAME = IMG_DECK+231;
	public static final short IMG_X = IMG_DECK+232;
	public static final short IMG_Y1 = IMG_DECK+233;
	public static final short IMG_Y2 = IMG_DECK+234;
	public static final short IMG_CLUTCH = IMG_DECK+235;
	public static final short IMG_N58 = IMG_DECK+236;
	public static final short IMG_MAP1 = IMG_DECK+237;
	public static final short IMG_YELLOWFRAME = IMG_DECK+238;
	public static final short IMG_HPMPNUM2 = IMG_DECK+239;
	public static final short IMG_N59 = IMG_DECK+240;
	public static final short IMG_EFF51 = IMG_DECK+241;
	public static final short IMG_EFF52 = IMG_DECK+242;
	public static final short IMG_EFF53 = IMG_DECK+243;
	public static final short IMG_EFF55 = IMG_DECK+244;
	public static final short IMG_HEAD5 = IMG_DECK+245;
	public static final short IMG_N60 = IMG_DECK+246;
	public static final short IMG_EQUIPICON = IMG_DECK+247;
	public static final short IMG_EFF56 = IMG_DECK+248;
	public static final short IMG_BUFF = IMG_DECK+249;
	public static final short IMG_BLACK = IMG_DECK+250;
	public static final short IMG_YE = IMG_DECK+251;
	public static final short IMG_MORE_0 = IMG_DECK+252;
	public static final short IMG_MORE_1 = IMG_DECK+253;
	public static final short IMG_MORE_2 = IMG_DECK+254;
	public static final short IMG_MORE_3 = IMG_DECK+255;
	public static final short IMG_MORE_WORD = IMG_DECK+256;
	public static final short IMG_MORE_ARROW = IMG_DECK+257;
	public static final short IMG_MORE_LINE = IMG_DECK+258;
	/**
	 * Works out to 31 + 259 = 290, the position of "ui_more", the last name.
	 */
	public static final short IMG_UI_MORE = IMG_DECK+259;
    /**
     * With the MIDP anchor bits these are 4|32 = 36, 1|32 = 33 and 4|16 = 20; isOnScreen tests the
     * first and third against the view, and drawEntry treats every shape anchor other than
     * LEFT_TOP as a bottom-left anchor.
     */
    public static final int ANCHOR_LEFT_BOTTOM = Graphics.LEFT | Graphics.BOTTOM;
	public static final int ANCHOR_CENTER_BOTTOM = Graphics.HCENTER | Graphics.BOTTOM;
    public static final int ANCHOR_LEFT_TOP = Graphics.LEFT | Graphics.TOP;
	
	/**
	 * Filled on demand by getImageByIndex and cleared by unloadImage, one cell per imageNames
	 * entry.
	 */
	private static Image[] imageCache = new Image[imageNames.length];	
	/**
	 * drawSprite reads this store for indexes of 1000 and up, taking the remainder by 1000, so
	 * 1005 reads extraImages[5].
	 */
	private static Image[] extraImages = new Image[imageNames.length];
	/**
	 * Two sheets, each an array that loadImageSheet fills in the order of the name list it is
	 * given.
	 */
	private static Image[][] sheetImages = new Image[2][];

	/**
	 * Queues each part of one animation frame. frames is read in groups of 5 bytes: part index, x
	 * when not flipped, y, x when flipped, and flip mode. The level parameter becomes the depth
	 * of each entry.
	 */
	public static void drawFramePartsAt(short imgIdx, byte[][] frameSets, byte[][] parts, int x, int y, int frameIdx, boolean flip, int level)
	{
		// One flat byte array per frame, holding 5 bytes for each part of that frame.
		byte[] frames = frameSets[frameIdx];
		for(int f = 0; f < frames.length; f+=5)
		{
			// Picks which of the two stored x offsets to use, so mirrored frames can place their
			// parts at positions laid out separately.
			int offset = (flip ? 3 : 1);
			// x is read unsigned (0 to 255) and y signed (-128 to 127), with y as the bottom edge
			// because of the left-bottom anchor; flipping XORs bit 0 of the part's own flip mode,
			// so mode 0 becomes 1, 1 becomes 0, 2 becomes 3 and 3 becomes 2.
			addImageRegionBytes(imgIdx, x+toUnsigned(frames[f + offset]), y+frames[f+2], parts[frames[f]], SpriteRenderer.ANCHOR_LEFT_BOTTOM, flip ? (byte)(frames[f+4] ^ 1) : frames[f+4], level);
		}
	}
	
	/**
	 * True when a draw from 0..99 is at most percent, so percent 0 still succeeds 1 time in 100 and
	 * percent 99 or more always succeeds.
	 */
	public static boolean rollChance(int percent)
	{
		if (RandomUtil.randomBetween(0, 100) <= percent)
		{
			return true;
		}
		return false;
	}
	
	/**
	 * level plays no part in the lookup; for example idx 410 gives sheet 1 and slot 10.
	 */
	public static Image getSheetImage(int idx, int level)
	{
		int sheet = idx / SHEET_SIZE;
		int index = idx % SHEET_SIZE;
		return sheetImages[sheet][index];
	}
	
	/**
	 * Image.createImage with a size gives a mutable image whose getGraphics can be drawn into.
	 */
	public static Image createBlankImage(int width, int height) {
		return Image.createImage(width, height);
	}
	
	/**
	 * path is a base name, resolved to /images/<path>.png. On any failure the error is printed and
	 * null is returned, and getImageByIndex then caches that null, so the load is tried again on
	 * the next request.
	 */
	public static Image loadImage(String path)
	{
		Image image = null;
		
		try
		{
			image = Image.createImage("/images/" + path + ".png");
		}
		catch(Exception e)
		{
			System.out.println("NotFound:" + path);
			e.printStackTrace();
		}
		
		return image;
	}

	/**
	 * Dropping the reference makes the next getImageByIndex for this index read the PNG again.
	 */
	public static void unloadImage(int index) {
		imageCache[index] = null;
	}
	
	/**
	 * Clears every cache cell whose index is not listed, by a linear scan of indexes for each
	 * cell; an empty array clears the whole cache, and duplicate or out-of-range values in the
	 * list change nothing.
	 */
	public static void unloadImagesExcept(int[] indexes)
	{
		for(int i = 0; i < imageCache.length; ++i)
		{
			boolean unlisted = true;
			for(int t = 0; t < indexes.length; ++t)
			{
				if(indexes[t] != i)
					continue;
				
				unlisted = false;
				break;
			}			
			
			if(unlisted)
				unloadImage(i);
		}
	}
	
 
	/**
	 * Same rule as unloadImagesExcept, but over sheet numbers (0 or 1); a sheet not listed is
	 * dropped as a whole.
	 */
	public static void unloadSheetsExcept(int[] indexes)
	{
		for(int i = 0; i < sheetImages.length; ++i)
		{
			boolean unlisted = true;
			for(int t = 0; t < indexes.length; ++t)
			{
				if(indexes[t] != i)
					continue;
				
				unlisted = false;
				break;
			}			
			
			if(unlisted)
				sheetImages[i] = null;
		}
	}
	
	/**
	 * Length of every parallel slot array. writeIndex wraps to 0 after 399, so when more than 400
	 * entries are queued between draws, later entries overwrite the earliest slots.
	 */
	public static final int SLOT_COUNT = 400;
	
	public static final byte TYPE_0	= 0;
	public static final byte TYPE_1 = 1;
	public static final byte TYPE_2 = 2;
	public static final byte TYPE_3	= 3;
	
	/**
	 * Values drawEntry switches on. Callers of addText, addShape and the culled shape methods pass
	 * the kind themselves, as SmsPayPage passes 1 (ENTRY_RECT) to addRectCulled and 4 (ENTRY_TEXT)
	 * to addText.
	 */
	public static final byte ENTRY_ROUND_RECT = 0;
	public static final byte ENTRY_RECT = 1;
	public static final byte ENTRY_ARC = 2;
	public static final byte ENTRY_LINE = 3;
	public static final byte ENTRY_TEXT = 4;
	public static final byte ENTRY_IMAGE = 5;
	public static final byte ENTRY_CLIPPED_TEXT = 6;
	
	/**
	 * Slot the next add method writes; every add method shares it and moves it on only through
	 * nextSlot.
	 */
	static int writeIndex = 0;
	
	/**
	 * Slot of each queued entry in the order it was added, with orderCount as the number of valid
	 * elements; both are public so code outside this class can walk the queue.
	 */
	public static int[] slotOrder = new int[SLOT_COUNT];
	public static short orderCount = 0;
	
	/**
	 * srcX to srcHeight hold the image region for image entries and the clip rectangle, in world
	 * coordinates, for clipped text. Each add method writes only the fields its kind needs, so the
	 * other fields keep whatever an earlier entry left in the slot.
	 */
	static short[] srcX = new short[SLOT_COUNT];
	static short[] srcY = new short[SLOT_COUNT];	
	static short[] srcWidth = new short[SLOT_COUNT];
	static short[] srcHeight = new short[SLOT_COUNT];
	static short[] posX = new short[SLOT_COUNT];
	static short[] posY = new short[SLOT_COUNT];
	/**
	 * For ENTRY_LINE these two hold the end point of the line in world coordinates rather than a
	 * size.
	 */
	static short[] drawWidth = new short[SLOT_COUNT];
	static short[] drawHeight = new short[SLOT_COUNT];
	/**
	 * Arc sizes for round rectangles; for ENTRY_ARC, drawEntry passes them to fillArc and drawArc
	 * as the start angle and the arc angle.
	 */
	static short[] arcWidth = new short[SLOT_COUNT];
	static short[] arcHeight = new short[SLOT_COUNT];
	/**
	 * Depth given by the caller, stored per slot; drawEntry itself does not read it.
	 */
	static short[] depths = new short[SLOT_COUNT];	
	static short[] imageIndex = new short[SLOT_COUNT];
	static int[]   anchors = new int[SLOT_COUNT];
	static byte[]  flips = new byte[SLOT_COUNT];
	static boolean[] filled = new boolean[SLOT_COUNT];	
	static int[] colors = new int[SLOT_COUNT];
	static String[] texts = new String[SLOT_COUNT];
	static byte[] entryTypes = new byte[SLOT_COUNT];
	
	public static final byte DEPTH_15 = 15;
    public static final byte DEPTH_14 = 14;
    public static final byte DEPTH_13 = 13;
    public static final byte DEPTH_12 = 12;
    public static final byte DEPTH_11 = 11;
    public static final byte DEPTH_10 = 10;
    public static final byte DEPTH_9 = 9;
    public static final byte DEPTH_8 = 8;
    public static final byte DEPTH_7 = 7;
    public static final byte DEPTH_6 = 6;
    public static final byte DEPTH_5 = 5;
    public static final byte DEPTH_4 = 4;
    public static final byte DEPTH_3 = 3;
    public static final byte DEPTH_2 = 2;
    public static final byte DEPTH_1 = 1;
    public static final byte DEPTH_0 = 0;
	
	/**
	 * Queued without culling. The string is kept only until drawEntry draws it and clears the
	 * reference.
	 */
	public static void addText(byte type, String txt, int x, int y, int anchor, int color, int depth)
	{
		texts[writeIndex] = txt;
		entryTypes[writeIndex] = type;
		posX[writeIndex] = (short) x;
		posY[writeIndex] = (short) y;
		anchors[writeIndex] = anchor;
		colors[writeIndex] = color;
		depths[writeIndex] = (short) depth;
		
		nextSlot();
	}
	
	/**
	 * The clip rectangle is given in world coordinates; drawEntry shifts its origin by the camera,
	 * like the text position, so clip and text scroll together.
	 */
	public static void addClippedText(byte type, String text, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor, int color, int depth)
	{
		texts[writeIndex] = text;
		entryTypes[writeIndex] = type;
		posX[writeIndex] = (short) x;
		posY[writeIndex] = (short) y;
		anchors[writeIndex] = anchor;
		colors[writeIndex] = color;
		depths[writeIndex] = (short) depth;
		srcX[writeIndex] = (short)clipX;
		srcY[writeIndex] = (short)clipY;
		srcWidth[writeIndex] = (short)clipW;
		srcHeight[writeIndex] = (short)clipH;
		
		nextSlot();
	}
	
	/**
	 * Culled with the rectangle size and the anchor. The arc parameters shadow the fields of the
	 * same names, which is why the assignments name the class.
	 */
	public static void addRoundRectCulled(byte type, int x, int y, int width, int height, int arcWidth, int arcHeight, boolean isFilled, int anchor, int color, int depth)
	{
		if(isOnScreen(x, y, width, height, anchor))
		{								
			entryTypes[writeIndex] = type;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			drawWidth[writeIndex] = (short) width;
			drawHeight[writeIndex] = (short) height;
			SpriteRenderer.arcWidth[writeIndex] = (short)arcWidth;
			SpriteRenderer.arcHeight[writeIndex] = (short)arcHeight;
			filled[writeIndex] = isFilled;
			anchors[writeIndex] = anchor;
			colors[writeIndex] = color;
			depths[writeIndex] = (short)depth;
			
			nextSlot();
		}
	}
	
	/**
	 * Queued without culling. With ENTRY_LINE, width and height are taken as the line's end point,
	 * since drawEntry shifts them by the camera just as it shifts the start.
	 */
	public static void addShape(byte type, int x, int y, int width, int height, int anchor, int color, int depth)
	{ 
		entryTypes[writeIndex] = type;
		posX[writeIndex] = (short) x;
		posY[writeIndex] = (short) y;
		drawWidth[writeIndex] = (short) width;
		drawHeight[writeIndex] = (short) height;
		anchors[writeIndex] = anchor;
		colors[writeIndex] = color;
		depths[writeIndex] = (short) depth;
		
		nextSlot();
	}
	
	/**
	 * SmsPayPage calls this with anchor 20, LEFT_TOP, so the box is kept when any part of it
	 * overlaps the 240 by 320 view.
	 */
	public static void addRectCulled(byte type, int x, int y, int width, int height, boolean isFilled, int anchor, int color, int depth)
	{
		if(isOnScreen(x, y, width, height, anchor))
		{
			entryTypes[writeIndex] = type;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			drawWidth[writeIndex] = (short) width;
			drawHeight[writeIndex] = (short) height;
			anchors[writeIndex] = anchor;
			colors[writeIndex] = color;
			filled[writeIndex] = isFilled;
			depths[writeIndex] = (short) depth;
			
			nextSlot();
		}
	}
		
	/**
	 * Queues a whole image from imageNames; reading its size through getImageByIndex loads the
	 * image on first use, so imgIndex must be an imageNames position, not a sheet or extra index.
	 */
	public static void addImageEntry(int imgIndex, int x, int y, int anchor, byte flip, int depth)
	{		
		if(isOnScreen(x, y, getImageByIndex(imgIndex).getWidth(), getImageByIndex(imgIndex).getHeight(), anchor))
		{
			imageIndex[writeIndex] = (short) imgIndex;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			srcX[writeIndex] = 0;
			srcY[writeIndex] = 0;
			srcWidth[writeIndex] = (short) getImageByIndex(imgIndex).getWidth();
			srcHeight[writeIndex] = (short) getImageByIndex(imgIndex).getHeight();
			anchors[writeIndex] = anchor;
			flips[writeIndex] = flip;			
			depths[writeIndex] = (short) depth;
			entryTypes[writeIndex] = ENTRY_IMAGE;
			
			nextSlot();
		}
	}
	
	/**
	 * Stores no size and does no culling, and textIndex is kept in srcX; index is a byte, so only
	 * image positions 0 to 127 fit.
	 */
	public static void addIndexedImage(byte type, byte index, int x, int y, int textIndex, int anchor, byte flip, int depth)
	{		
		imageIndex[writeIndex] = index;
		posX[writeIndex] = (short) x;
		posY[writeIndex] = (short) y;
		srcX[writeIndex] = (short) textIndex;
		anchors[writeIndex] = anchor;
		flips[writeIndex] = flip;
		depths[writeIndex] = (short) depth;
		entryTypes[writeIndex] = type;
		
		nextSlot();
	}
	
	/**
	 * Culling uses the region's width and height, not the size of the whole image.
	 */
	public static void addRegionCulled(int imgIndex, int x, int y, int srcX, int srcY, int width, int height, int anchor, byte flip, int depth)
	{		
		if(isOnScreen(x, y, width, height, anchor))
		{
			imageIndex[writeIndex] = (short) imgIndex;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			SpriteRenderer.srcX[writeIndex] = (short) srcX;
			SpriteRenderer.srcY[writeIndex] = (short) srcY;
			srcWidth[writeIndex] = (short) width;
			srcHeight[writeIndex] = (short) height;
			anchors[writeIndex] = anchor;
			flips[writeIndex] = flip;
			depths[writeIndex] = (short) depth;
			entryTypes[writeIndex] = ENTRY_IMAGE;
			
			nextSlot();
		}
	}
	
	/**
	 * Queues three entries at one depth: two in secondaryColor at (x+1, y) and (x+1, y-1), then
	 * the main text in mainColor at (x, y). The main text is added last and so follows its shadows
	 * in slotOrder.
	 */
	public static void addShadowedText(byte type, String txt, int x, int y, int anchor, int secondaryColor, int mainColor, int depth)
	{
		for(int i = 0; i < 2; ++i)
		{
			boolean first = i == 0;
			
			texts[writeIndex] = txt;
			entryTypes[writeIndex] = type;
			
			posX[writeIndex] = (short) (first ? x + 1 : x);
			posY[writeIndex] = (short) y;
			anchors[writeIndex] = anchor;			
			colors[writeIndex] = first ? secondaryColor : mainColor;
			depths[writeIndex] = (short) depth;
			
			nextSlot();
			
			if(first)
			{
				texts[writeIndex] = txt;
				entryTypes[writeIndex] = type;
				posX[writeIndex] = (short) (x + 1);
				posY[writeIndex] = (short) (y - 1);
				anchors[writeIndex] = anchor;
				colors[writeIndex] = first ? secondaryColor : mainColor;
				depths[writeIndex] = (short) depth;
				
				nextSlot();
			}
		}
	}

	// region is {srcX, srcY, width, height}
	public static void addImageRegionBytes(int imgIdx, int x, int y, byte[] region, int anchor, byte flip, int depth)
	{
		// The region bytes are signed, so each value must stay within 0 to 127; a negative source
		// offset or size makes drawSprite skip the entry.
		if(isOnScreen(x, y, region[2], region[3], anchor))
		{
			imageIndex[writeIndex] = (short) imgIdx;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			srcX[writeIndex] = region[0];
			srcY[writeIndex] = region[1];
			srcWidth[writeIndex] = region[2];
			srcHeight[writeIndex] = region[3];
			anchors[writeIndex] = anchor;
			flips[writeIndex] = flip;
			depths[writeIndex] = (short) depth;
			entryTypes[writeIndex] = ENTRY_IMAGE;
			
			nextSlot();
		}
	}
	
	/**
	 * Same as addImageRegionBytes, for regions stored as shorts.
	 */
	public static void addImageRegionShorts(int imgIdx, int x, int y, short[] region, int anchor, byte flip, int depth)
	{
		if(isOnScreen(x, y, region[2], region[3], anchor))
		{
			imageIndex[writeIndex] = (short) imgIdx;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			srcX[writeIndex] = region[0];
			srcY[writeIndex] = region[1];
			srcWidth[writeIndex] = region[2];
			srcHeight[writeIndex] = region[3];
			anchors[writeIndex] = anchor;
			flips[writeIndex] = flip;
			depths[writeIndex] = (short) depth;
			entryTypes[writeIndex] = ENTRY_IMAGE;
			
			nextSlot();
		}
	}
	
	/**
	 * Same as addImageRegionBytes, with each int narrowed to a short as it is stored.
	 */
	public static void addImageRegionInts(int imgIdx, int x, int y, int[] region, int anchor, byte flip, int depth)
	{
		if(isOnScreen(x, y, region[2], region[3], anchor))
		{
			imageIndex[writeIndex] = (short) imgIdx;
			posX[writeIndex] = (short) x;
			posY[writeIndex] = (short) y;
			srcX[writeIndex] = (short) region[0];
			srcY[writeIndex] = (short) region[1];
			srcWidth[writeIndex] = (short) region[2];
			srcHeight[writeIndex] = (short) region[3];
			anchors[writeIndex] = anchor;
			flips[writeIndex] = flip;
			depths[writeIndex] = (short) depth;
			entryTypes[writeIndex] = ENTRY_IMAGE;
			
			nextSlot();
		}
	}
	
	public static void drawSprite(Graphics gfx, int imgIdx, int x, int y, int srcX, int srcY, int width, int height, int anchor, int flip)
	{
		// indexes from 400 address sheet images, from 1000 the extra images
		Image image = imgIdx >= SHEET_SIZE ? (imgIdx < 1000 ? getSheetImage(imgIdx, 0) : extraImages[imgIdx % 1000]) : getImageByIndex(imgIdx);
		
		// maps the flip mode to a Sprite transform
		int transform = 0;
		// Flip mode 1 becomes Sprite.TRANS_MIRROR (2), mode 2 becomes TRANS_MIRROR_ROT180 (1),
		// which flips vertically, and mode 3 becomes TRANS_ROT180 (3), which flips both ways; any
		// other value draws untransformed.
		switch(flip)
		{
			case 1:
				transform = 2;
				break;
			case 2:
				transform = 1;
				break;
			case 3:
				transform = 3;
				break;
			default:
				break;
		}
		
		// Nothing is drawn for a non-positive size or a negative source offset. Otherwise the
		// region is cut back to the image edge, so srcX 30 with width 20 on a 40-pixel-wide image
		// draws width 10.
		if(width > 0 && height > 0 && srcX >= 0 && srcY >= 0)
		{
			if(srcX + width > image.getWidth())
				width = image.getWidth() - srcX;
			if(srcY + height > image.getHeight())
				height = image.getHeight() - srcY;
			
			gfx.drawRegion(image, srcX, srcY, width, height, transform, x, y, anchor);
		}
	}
	
	/**
	 * Positions are world coordinates, turned into screen positions by subtracting the camera.
	 * Anchors 3, 17, 24, 33 and 40 are always kept, only LEFT_TOP and LEFT_BOTTOM are tested, and
	 * any other anchor returns false, so its entry is dropped.
	 */
	public static final boolean isOnScreen(int x, int y, int width, int height, int anchor)
	{
		switch(anchor)
		{
			case 3:
				return true;
			case 17:
				return true;
			case ANCHOR_LEFT_TOP:
				// Kept when the box overlaps the view at all, for example with a width of 20 and a
				// screen x of -19.
				if(x - TileMap.cameraX > -width && x - TileMap.cameraX < 240 && y - TileMap.cameraY > -height && y - TileMap.cameraY < 320)
					return true;
				break;
			case 24:
				return true;
			case ANCHOR_CENTER_BOTTOM:
				return true;
			case ANCHOR_LEFT_BOTTOM:
				// Here y is the bottom edge, so an entry whose bottom sits at screen y 330 with
				// height 20 is kept because 330 < 340, while a bottom at 0 or above the top is
				// dropped.
				if(x - TileMap.cameraX > -width && x - TileMap.cameraX < 240 && y - TileMap.cameraY > 0 && y - TileMap.cameraY < 320 + height)
					return true;
				break;
			case 40:
				return true;
			default:
				break;
		}
		return false;
	}
	
	// both rectangles are given by their bottom edge
	public static boolean rectsIntersect(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2)
	{
		// Turns the bottom edges into top edges, then checks overlap on both axes with strict
		// comparisons, so touching rectangles do not count: x1 = 0, w1 = 10, x2 = 10 fails because
		// 10 < 10 is false.
		int top1 = y1 - h1;
		int top2 = y2 - h2;
		return x1 < x2 + w2 && x2 < x1 + w1 && top1 < top2 + h2 && top2 < top1 + h1;
	}
	
	public static void drawString(Graphics gfx, String text, int x, int y, int anchor, int color)
	{
		// Resets the clip to the full screen, so a clip set for an earlier entry cannot cut this
		// text.
		gfx.setClip(0, 0, 240, 320);
		gfx.setColor(color);
		gfx.drawString(text, x, y, anchor);
	}
	
	private static void nextSlot()
	{
		// Records the slot before advancing, then wraps writeIndex at SLOT_COUNT.
		slotOrder[orderCount++] = writeIndex;
		if(++writeIndex == SLOT_COUNT)
			writeIndex = 0;
	}

	/**
	 * Draws one queued entry, shifting its stored world position by the camera offset. The switch
	 * key is the entry type stored by the add methods, one of the ENTRY_ constants.
	 */
	public static void drawEntry(Graphics gfx, int index)
	{
		// The stored positions are world coordinates; the camera offset turns them into screen
		// coordinates.
		int drawX = posX[index] - TileMap.cameraX;
		int drawY = posY[index] - TileMap.cameraY;
		
		switch(entryTypes[index]) {
			case ENTRY_ROUND_RECT: {
				gfx.setClip(0, 0, 240, 320);
				// Shapes read any anchor other than LEFT_TOP as bottom-left, so y 100 with height
				// 30 draws from a top edge at 70.
				int top = drawY;
				if(anchors[index] != ANCHOR_LEFT_TOP)
					top = drawY - drawHeight[index];
				gfx.setColor(colors[index]);
				if(filled[index])
					gfx.fillRoundRect(drawX, top, drawWidth[index], drawHeight[index], arcWidth[index], arcHeight[index]);
				else
					gfx.drawRoundRect(drawX, top, drawWidth[index], drawHeight[index], arcWidth[index], arcHeight[index]);
				break;
			}
			case ENTRY_ARC: {
				gfx.setClip(0, 0, 240, 320);
				int top = drawY;
				if(anchors[index] != ANCHOR_LEFT_TOP)
					top = drawY - drawHeight[index];
				gfx.setColor(colors[index]);
				if(filled[index])
					gfx.fillArc(drawX, top, drawWidth[index], drawHeight[index], arcWidth[index], arcHeight[index]);
				else
					gfx.drawArc(drawX, top, drawWidth[index], drawHeight[index], arcWidth[index], arcHeight[index]);
				break;
			}			
			case ENTRY_RECT: {
				gfx.setClip(0, 0, 240, 320);
				int top = drawY;
				if(anchors[index] != ANCHOR_LEFT_TOP)
					top = drawY - drawHeight[index];
				gfx.setColor(colors[index]);
				if(filled[index])
					gfx.fillRect(drawX, top, drawWidth[index], drawHeight[index]);
				else
					gfx.drawRect(drawX, top, drawWidth[index], drawHeight[index]);
				break;
			}
			case ENTRY_IMAGE: {
				// For image entries the flip byte is passed as the flip mode of drawSprite, so
				// only 0 to 3 give a transform.
				drawSprite(gfx, imageIndex[index], drawX, drawY, srcX[index], srcY[index], srcWidth[index], srcHeight[index], anchors[index], flips[index]);
				break;
			}
			case ENTRY_LINE: {
				gfx.setColor(colors[index]);
				// The end point is shifted by the camera as well. The clip is not reset here, so a
				// line is drawn with the clip left by the previous entry.
				gfx.drawLine(drawX, drawY, drawWidth[index] - TileMap.cameraX, drawHeight[index] - TileMap.cameraY);
				break;
			}
			case ENTRY_TEXT: {
				// CENTER_BOTTOM text is moved down by half of GameCanvas.lineHeight before
				// drawing.
				drawString(gfx, texts[index], drawX, drawY + (anchors[index] == ANCHOR_CENTER_BOTTOM ? GameCanvas.lineHeight / 2 : 0), anchors[index], colors[index]);
				// Clears the reference once drawn, so the string is not held in the slot after its
				// frame.
				texts[index] = null;
				break;
			}
			case ENTRY_CLIPPED_TEXT: {
				// Moves the stored world clip rectangle to the screen, and the full-screen clip is
				// put back once the string is drawn.
				gfx.setClip(srcX[index] - TileMap.cameraX, srcY[index] - TileMap.cameraY, srcWidth[index], srcHeight[index]);
				gfx.setColor(colors[index]);
				gfx.drawString(texts[index], drawX, drawY,  anchors[index]);
				texts[index] = null;
				gfx.setClip(0, 0, 240, 320);
				break;
			}
		}
		
	}
	
	/**
	 * Adds 256 to negative bytes, so -1 gives 255 and -128 gives 128.
	 */
	public static int toUnsigned(byte value)
	{
		int unsigned = value;
		if(value < 0)
			unsigned += 256;
		
		return unsigned;
	}
	
	/**
	 * Shifts the wanted bit down to bit 0: value 5 (binary 101) with bit 2 gives true, with bit 1
	 * gives false.
	 */
	public static boolean isBitSet(short value, byte bit)
	{
		return (value >> bit & 1) == 1;
	}

	public static void loadImageSheet(String[] names, int index)
	{			
		// The pack starts with a 2-byte magic, a 2-byte entry count, one length-prefixed UTF-8
		// name per entry, and then a table of start and end offsets, followed by the image data.
		DataInputStream is = new DataInputStream("".getClass().getResourceAsStream("/imgMapPackage.dat"));

		String[] packNames = null;
		int[] offsets;
		
		short fileArraySize = 0;
		int entrySize;
		
		try
		{
			// The magic must read as the character 'A'; otherwise the method returns and the sheet
			// is left as it was.
			char magic = (char)readShort(is);
			if (magic!='A'){
				System.out.println("map file format error");
				return;
			}
			fileArraySize=(readShort(is));		
			packNames = new String[fileArraySize];
			for (int i = 0; i < packNames.length; ++i){
				// The name length is one byte, so a name holds at most 255 bytes.
				entrySize = is.read();
				byte[] tChars = new byte[entrySize];
				is.readFully(tChars);
				packNames[i]=new String(tChars,"UTF-8");
			}
			
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
				
		int start;
		int length;
		{
			// The old sheet is dropped before anything is read, so the sheet holds only what this
			// call loads, and any name whose image does not load stays null.
			sheetImages[index] = null;
			sheetImages[index] = new Image[names.length];
		
			int[] orderedIds = new int[names.length];
			int[] nameIds = new int[names.length];
			
			// Maps each requested name to its position in the pack; nameIds keeps the request
			// order, while orderedIds is sorted next.
			for(int i = 0; i < names.length; ++i) {
				for(int t = 0; t < packNames.length; ++t)
					if(names[i].equals(packNames[t])) {
						nameIds[i] = t;
						orderedIds[i] = t;
					}				
			}
			
			// Sorts the pack ids into ascending order so the stream is only ever read forward; for
			// example [5, 2, 9] becomes [2, 5, 9]. The XOR swap is used only when i and t differ.
			for(int i = 0; i < orderedIds.length; ++i) {
				for(int t = i + 1; t < orderedIds.length; ++t) {
					if(orderedIds[i] > orderedIds[t]) {
						orderedIds[i] = orderedIds[i] ^ orderedIds[t];
						orderedIds[t] = orderedIds[i] ^ orderedIds[t];
						orderedIds[i] = orderedIds[i] ^ orderedIds[t];
					}
				}
			}
			
			
			try{
				// Two ints per pack entry, the start and the end of its data, counted from the
				// first byte after this table.
				offsets = new int[fileArraySize << 1];
				for(int i = 0; i < offsets.length; i++)
					offsets[i] = readInt(is);
					
				
				byte[] data = null;
				
				int position = 0;
				
				for(int i = 0; i < orderedIds.length; ++i)
				{
					start = offsets[orderedIds[i] << 1];
					// Each entry's length is its end minus its start, so a start of 100 and an end
					// of 350 give 250 bytes.
					length = offsets[(orderedIds[i] << 1) + 1] - start;
					
					data = new byte[length];
					// position tracks the stream position relative to the data start, so skip moves
					// only the gap since the last blob. A duplicate id gives a negative skip and a
					// rereading mismatch.
					is.skipBytes(start - position);
					is.readFully(data);
					
					// Puts the decoded image in the sheet slot of the name that asked for it, so
					// sheet slots follow the order of names and not the order of the pack.
					for(int t = 0; t < nameIds.length; ++t) {
						if(nameIds[t] == orderedIds[i]) {
							sheetImages[index][t] = Image.createImage(data, 0, data.length);
							break;
						}
					}
					
					// Points position at the end of the data just read, which keeps the next skip
					// relative to it.
					position = start + length;
				}
				
				// The stream is closed here, after every requested image has been read.
				is.close();
			}catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	/**
	 * Integer square root scaled by 100, using Newton iteration on l*10000 starting from l*10000,
	 * which is never below the root. For example, sqrt(2) returns 141. Zero and negatives return
	 * 0, and a large l overflows in the multiply.
	 */
	public static final long sqrt(long l) {
       if (l > 0)
       {
          // Scaling by 10000 before the root puts two decimal places into the result, since the
          // root of l*10000 is 100 times the root of l.
          l = l * 10000;
          long a = l;
          do {
             long b = a;
             a = (a + l / a) >> 1;
             // The estimate falls every step until it reaches the floor of the root; the first
             // step that does not lower it ends the loop and returns the previous estimate.
             if (a >= b)
             {
                return b;
             }
          } while (true);
       }
       else
          return 0;
    }
	/**
	 * Sines of 0, 10, 20 and so on up to 90 degrees, scaled by 1000.
	 */
	public static final int[] sinTable = { 0, 174, 342, 500, 643, 766, 866,
	940, 985, 1000};
	/**
	 * Needs an instance, and expects a non-negative angle; the angle is reduced mod 360 and
	 * rounded to a table step by integer division. For example, 30 gives |90 - 30| / 10 = 6 and
	 * slot 3, 500, while 200 gives |270 - 200| / 10 = 7 and slot 2, -342.
	 */
	public int sin(int angle)
	{
		if (180-angle%360>=0)
		{
			return sinTable[(9-Math.abs(90-angle%360)/10)];
		}
		else
		{
			return -1 * (sinTable[(9-Math.abs(270-angle%360)/10)]);
		}
	}
	/**
	 * Uses one branch per quadrant, with the same table and the same non-negative angle: 60 gives
	 * slot 9 - 6 = 3, 500; 120 gives -(slot 3), -500; 240 gives 240 % 90 = 60 and slot 3, -500;
	 * 300 gives 300 % 90 = 30 and slot 3, 500.
	 */
	public int cos(int angle)
	{
		if (90-angle%360>=0 || angle%360-270>=0)
		{
			if (90-angle%360>=0)
			{
				return sinTable[9-angle%360/10];
			}
			else
			{
				return sinTable[angle%360%90/10];
			}
		}
		else 
		{
			if (180-angle%360>=0)
			{
				return sinTable[(angle%360-90)/10] * -1;
			}
			else
			{
				return sinTable[9-(angle%360)%90/10] * -1;
			}
		}
	}

	/**
	 * Left-bottom anchor with no flip.
	 */
	public static void addImageRegion(int imgIdx, int x, int y, byte[] region, int layer) {
		addImageRegionBytes(imgIdx, x, y, region, ANCHOR_LEFT_BOTTOM, (byte) 0, layer);
		
	}

	/**
	 * Draws the digits from right to left by recursion, one region per digit, and expects a value
	 * of 0 or more. For 47, the 7 is drawn at originX, then the 4 at originX minus the 7's width
	 * minus spacing; a value of 0 draws a single 0.
	 */
	public static void addNumber(int value, int originX, int originY,
			byte[][] digits, int imgIdx, int spacing, int layer) {
		addImageRegion(imgIdx, originX, originY, digits[value%10], layer);
		
		if(value/10 > 0)
			addNumber(value/10, originX - digits[value%10][2] - spacing, originY, digits, imgIdx, spacing, layer);
	}

	/**
	 * Big-endian: the first byte read ends up as the highest 8 bits.
	 */
	public static final int readInt(InputStream is) throws Exception {  
		return (is.read()<<24) | (is.read()<<16) | (is.read()<<8) | is.read();  
	}       

    /**
     * Big-endian 16 bits, narrowed to a short so that values from 0x8000 up come out negative.
     */
    public static final short readShort(InputStream is) throws Exception {
        return (short) ((is.read()<<8) | is.read());
    }
    
	/**
	 * Holds the current frame for the given number of milliseconds; the scene loader pauses
	 * briefly as it starts and longer once the scene is ready.
	 */
	public static void sleep(int ms)
	{
		try
		{
			// An interrupt ends the pause early and is ignored.
			Thread.sleep(ms);
		}
		catch(InterruptedException e)
		{
		}
	}
    
    /**
     * Loads on the first request and returns the cached image afterwards; the index must be below
     * the length of imageNames, and a failed load leaves null, so the next call tries again.
     */
    public static Image getImageByIndex(int index){
    	Image image = imageCache[index];
    	if(image == null){
			imageCache[index] = loadImage(imageNames[index]);					
			
			image = imageCache[index];
		}
    	return image;
    }
}
