import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {
    protected static final byte FRAME_KIND = 3;
    protected static final byte INSET = 14;
    /**
     * iconRects[1] is the 8x7 corner piece at (30, 0). The corner calls below pass the same
     * rectangle as literals, so both must change together.
     */
    static int[][] iconRects = {
    		{ 0, 0, 30, 30 }, 
    		{ 30, 0, 8, 7 } };
    
    
    /**
     * Draws a 176x204 framed panel at (x, y): a header, side columns with icons, two stacked boxes
     * on the left split at y+110/y+113, and matching bands on the right.
     */
    public static void drawLayoutA(int x, int y, int layer) {
        // The backdrop fill sits at the camera position on fixed layer 9000, and only the frame
        // parts use the layer argument. drawLayoutB places this fill at (0, 0) instead.
        SpriteRenderer.a((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0, 9000);
        SpriteRenderer.a((byte) 1, x, y + 1, 175, 203, false, 20, 0xeeeebb, 12000);

		// The header is three tiles, 72 + 72 + 32 = 176 wide and 25 tall. The footer at y+189
		// repeats them 15 tall, so the frame ends at y+204, matching the 203-tall outline that
		// starts at y+1.
		SpriteRenderer.a(12, x, y, 0, 0, 72, 25, 20, (byte) 0, layer);
		SpriteRenderer.a(12, x + 72, y, 0, 0, 72, 25, 20, (byte) 0, layer);
		SpriteRenderer.a(12, x + 144, y, 0, 0, 32, 25, 20, (byte) 0, layer);
		
        SpriteRenderer.a((byte) 1, x, y + 25, 7, 165, true, 20, 0x7392, layer);
		// The divider between the two left boxes is drawn two layers below the rest of the frame.
		SpriteRenderer.a((byte) 1, x + 3 + 4, y + 110, 168, 4, true, 20, 0x7392, layer - 2);
        SpriteRenderer.a((byte) 1, x + 176 - 8, y + 25, 7, 165, true, 20, 0x7392, layer);
        //右图标
        SpriteRenderer.a(11, x + 176 - 7, y + 25, iconRects[0], 24, (byte) 1, layer);
        SpriteRenderer.a(11, x + 176 - 7, y + 81, iconRects[0], 24, (byte) 3, layer);
        SpriteRenderer.a(11, x + 176 - 7, y + 113, iconRects[0], 24, (byte) 1, layer);
        SpriteRenderer.a(11, x + 176 - 7, y + 159, iconRects[0], 24, (byte) 3, layer);
        //左图标
        SpriteRenderer.a(11, x + 3 + 4, y + 25, 30, 0, 8, 7, 20, (byte) 0, layer);
        SpriteRenderer.a(11, x + 3 + 29, y + 25, 30, 0, 8, 7, 20, (byte) 1, layer);
        SpriteRenderer.a(11, x + 3 + 4, y + 104, 30, 0, 8, 7, 20, (byte) 2, layer);
        SpriteRenderer.a(11, x + 3 + 29, y + 104, 30, 0, 8, 7, 20, (byte) 3, layer);
        
        // each border is four 1-pixel lines with alternating colours
        //左上图标右线
        for (int yy = 0; yy < 4; ++yy) {
            // Every band shares one colour pattern: lines 0 and 2 use 0x1364f, line 1 uses
            // 0xa0ffff and line 3 uses 0x31ffe2. Bands on a top or left edge step inward one way
            // and bands on a bottom or right edge step the other way, so the outermost line is
            // always 0x1364f.
            SpriteRenderer.a((byte) 3, x + 3 + 8, y + 25 + yy*1, x + 3 + 30, y + 25 + yy*1, 0, (yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        //左下图标右线
        for (int yy = 0; yy < 4; ++yy) {
            SpriteRenderer.a((byte) 3, x + 3 + 8, y + 110 - yy*1, x + 3 + 30, y + 110 - yy*1, 0, (yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        //1上图标下线
        for (int xx = 0; xx < 4; ++xx) {
            SpriteRenderer.a((byte) 3, x + 3 + 4 + xx*1, y + 25 + 7, x + 3 + 4 + xx*1, y + 103, 0, (xx == 0 || xx == 2) ? 0x1364f: ((xx==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        //右上图标下线
        for (int xx = 0; xx < 4; ++xx) {
            SpriteRenderer.a((byte) 3, x + 3 + 36 - xx*1, y + 25 + 7, x + 3 + 36 - xx*1, y + 103, 0, (xx == 0 || xx == 2) ? 0x1364f: ((xx==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        
        SpriteRenderer.a(11, x + 3 + 4, y + 102 + 11, 30, 0, 8, 7, 20, (byte) 0, layer);
        SpriteRenderer.a(11, x + 3 + 29, y + 102 + 11, 30, 0, 8, 7, 20, (byte) 1, layer);
        SpriteRenderer.a(11, x + 3 + 4, y + 204 - 22, 30, 0, 8, 7, 20, (byte) 2, layer);
        SpriteRenderer.a(11, x + 3 + 29, y + 204 - 22, 30, 0, 8, 7, 20, (byte) 3, layer);
        
        for (int yy = 0; yy < 4; ++yy) {
            SpriteRenderer.a((byte) 3, x + 3 + 8, y + 102 + 11 + yy*1, x + 3 + 30, y + 102 + 11 + yy*1, 0, (yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        //左下图标右线
        for (int yy = 0; yy < 4; ++yy) {
            SpriteRenderer.a((byte) 3, x + 3 + 8, y + 204 - 16 - yy*1, x + 3 + 30, y + 204 - 16 - yy*1, 0, (yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        //1左图标上线
        for (int xx = 0; xx < 4; ++xx) {
            SpriteRenderer.a((byte) 3, x + 3 + 4 + xx*1, y + 102 + 18, x + 3 + 4 + xx*1, y + 204 - 22, 0, (xx == 0 || xx == 2) ? 0x1364f: ((xx==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        //右左图标上线
        for (int xx = 0; xx < 4; ++xx) {
            SpriteRenderer.a((byte) 3, x + 3 + 36 - xx*1, y + 102 + 18, x + 3 + 36 - xx*1, y + 204 - 22, 0, (xx == 0 || xx == 2) ? 0x1364f: ((xx==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        
        
        //右1图标下线
        for (int xx = 0; xx < 4; ++xx) {
            // Runs from y+55, where the 30-pixel icon at y+25 ends, to y+82, just past the top of
            // the next icon at y+81.
            SpriteRenderer.a((byte) 3, x + 176 - 8 - xx*1, y + 25+30, x + 176 - 8 - xx*1, y + 25+30 + 27  , 0, (xx == 0 || xx == 2) ? 0x1364f: ((xx==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        //右2图标上线
        for (int xx = 0; xx < 4; ++xx) {
            SpriteRenderer.a((byte) 3, x + 176 - 8 - xx*1, y + 112+30, x + 176 - 8 - xx*1, y + 112+30 + 25, 0, (xx == 0 || xx == 2) ? 0x1364f: ((xx==1)? 0xa0ffff: 0x31ffe2), layer);
        }

        for (int yy = 0; yy < 4; ++yy) {
            SpriteRenderer.a((byte) 3, x + 3 + 36, y + 25 + yy*1, x + 176 - 3 - 30, y + 25 + yy*1, 0, (yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        for (int yy = 0; yy < 4; ++yy) {
            SpriteRenderer.a((byte) 3, x + 3 + 36, y + 110 - yy*1, x + 176 - 3 - 30, y + 110 - yy*1, 0, (yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        for (int yy = 0; yy < 4; ++yy) {
            SpriteRenderer.a((byte) 3, x + 3 + 36, y + 113 + yy*1, x + 176 - 3 - 30, y + 113 + yy*1, 0, (yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        for (int yy = 0; yy < 4; ++yy) {
			// 25 + 60 + 103 = 188, so this band runs upward from y+188 to y+185 and ends just
			// above the footer at y+189.
			SpriteRenderer.a((byte) 3, x + 3 + 36, y + 25 + 60 + 103 - yy*1, x + 176 - 3 - 30, y + 25 + 60 + 103 - yy*1, 0, (yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
        }


        // The inner panel fill uses fixed layer 9001, one above the backdrop, whatever layer is
        // passed.
        SpriteRenderer.a((byte) 1, x + 3, y + 25, 170, 170, true, 20, 0x995ba, 9001);

        SpriteRenderer.a(12, x, y + 189, 0, 0, 72, 15, 20, (byte) 0, layer);
        SpriteRenderer.a(12, x + 72, y + 189, 0, 0, 72, 15, 20, (byte) 0, layer);
        SpriteRenderer.a(12, x + 144, y + 189, 0, 0, 32, 15, 20, (byte) 0, layer);
    }

    
    /**
     * Same panel as drawLayoutA, with the split moved down to y+116/y+119, longer right-hand gaps
     * and an extra band at y+185.
     */
    public static void drawLayoutB(int x, int y, int layer) {   	
    	SpriteRenderer.a((byte) 1, 0, 0, 176, 220, true, 20, 0, 9000);
        SpriteRenderer.a((byte) 1, x, y + 1, 175, 203, false, 20, 0xeeeebb, 12000);

		SpriteRenderer.a(12, x, y, 0, 0, 72, 25, 20, (byte) 0, layer);
		SpriteRenderer.a(12, x + 72, y, 0, 0, 72, 25, 20, (byte) 0, layer);
		SpriteRenderer.a(12, x + 144, y, 0, 0, 32, 25, 20, (byte) 0, layer);
		
        SpriteRenderer.a((byte) 1, x, y + 25, 7, 165, true, 20, 0x7392, layer);
        SpriteRenderer.a((byte) 1, x + 176 - 8, y + 25, 7, 165, true, 20, 0x7392, layer);
        //右图标
        SpriteRenderer.a(11, x + 176 - 7, y + 25, iconRects[0], 24, (byte) 1, layer);
        SpriteRenderer.a(11, x + 176 - 7, y + 87, iconRects[0], 24, (byte) 3, layer);
        SpriteRenderer.a(11, x + 176 - 7, y + 119, iconRects[0], 24, (byte) 1, layer);
        SpriteRenderer.a(11, x + 176 - 7, y + 159, iconRects[0], 24, (byte) 3, layer);
        //左图标
        SpriteRenderer.a(11, x + 3 + 4, y + 25, 30, 0, 8, 7, 20, (byte) 0, layer);
        SpriteRenderer.a(11, x + 3 + 29, y + 25, 30, 0, 8, 7, 20, (byte) 1, layer);
        SpriteRenderer.a(11, x + 3 + 4, y + 110, 30, 0, 8, 7, 20, (byte) 2, layer);
        SpriteRenderer.a(11, x + 3 + 29, y + 110, 30, 0, 8, 7, 20, (byte) 3, layer);
        
        // each border is four 1-pixel lines with alternating colours
        for (int dd = 0; dd < 4; ++dd) {
        	//左上图标右线
            SpriteRenderer.a((byte) 3, x + 3 + 8, y + 25 + dd*1, x + 3 + 30, y + 25 + dd*1, 0, (dd == 0 || dd == 2) ? 0x1364f: ((dd==1)? 0xa0ffff: 0x31ffe2), layer);
        	//左下图标右线
            SpriteRenderer.a((byte) 3, x + 3 + 8, y + 116 - dd*1, x + 3 + 30, y + 116 - dd*1, 0, (dd == 0 || dd == 2) ? 0x1364f: ((dd==1)? 0xa0ffff: 0x31ffe2), layer);
            //1上图标下线
            SpriteRenderer.a((byte) 3, x + 3 + 4 + dd*1, y + 25 + 7, x + 3 + 4 + dd*1, y + 109, 0, (dd == 0 || dd == 2) ? 0x1364f: ((dd==1)? 0xa0ffff: 0x31ffe2), layer);
            //右上图标下线
            SpriteRenderer.a((byte) 3, x + 3 + 36 - dd*1, y + 25 + 7, x + 3 + 36 - dd*1, y + 109, 0, (dd == 0 || dd == 2) ? 0x1364f: ((dd==1)? 0xa0ffff: 0x31ffe2), layer);
        }

        SpriteRenderer.a(11, x + 3 + 4, y + 108 + 11, 30, 0, 8, 7, 20, (byte) 0, layer);
        SpriteRenderer.a(11, x + 3 + 29, y + 108 + 11, 30, 0, 8, 7, 20, (byte) 1, layer);
        SpriteRenderer.a(11, x + 3 + 4, y + 204 - 22, 30, 0, 8, 7, 20, (byte) 2, layer);
        SpriteRenderer.a(11, x + 3 + 29, y + 204 - 22, 30, 0, 8, 7, 20, (byte) 3, layer);

        for (int dd = 0; dd < 4; ++dd) {
            SpriteRenderer.a((byte) 3, x + 3 + 8, y + 108 + 11 + dd*1, x + 3 + 30, y + 108 + 11 + dd*1, 0, (dd == 0 || dd == 2) ? 0x1364f: ((dd==1)? 0xa0ffff: 0x31ffe2), layer);
            //左下图标右线
            SpriteRenderer.a((byte) 3, x + 3 + 8, y + 204 - 16 - dd*1, x + 3 + 30, y + 204 - 16 - dd*1, 0, (dd == 0 || dd == 2) ? 0x1364f: ((dd==1)? 0xa0ffff: 0x31ffe2), layer);
            //1左图标上线
            SpriteRenderer.a((byte) 3, x + 3 + 4 + dd*1, y + 108 + 18, x + 3 + 4 + dd*1, y + 204 - 22, 0, (dd == 0 || dd == 2) ? 0x1364f: ((dd==1)? 0xa0ffff: 0x31ffe2), layer);
            //右左图标上线
            SpriteRenderer.a((byte) 3, x + 3 + 36 - dd*1, y + 108 + 18, x + 3 + 36 - dd*1, y + 204 - 22, 0, (dd == 0 || dd == 2) ? 0x1364f: ((dd==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        
        
        for (int xx = 0; xx < 4; ++xx) {
            //右1图标下线
            SpriteRenderer.a((byte) 3, x + 176 - 8 - xx*1, y + 25+30, x + 176 - 8 - xx*1, y + 25+30 + 33 , 0, (xx == 0 || xx == 2) ? 0x1364f: ((xx==1)? 0xa0ffff: 0x31ffe2), layer);
            //右2图标上线
            SpriteRenderer.a((byte) 3, x + 176 - 8 - xx*1, y + 112+30, x + 176 - 8 - xx*1, y + 112+30+31, 0, (xx == 0 || xx == 2) ? 0x1364f: ((xx==1)? 0xa0ffff: 0x31ffe2), layer);
        }

        for (int yy = 0; yy < 4; ++yy) {
			SpriteRenderer.a((byte) 3,
					x + 3 + 36, 
					y + 25 + yy*1, 
					x + 176 - 4 - 30, 
					y + 25 + yy*1, 0, 
					(yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
            SpriteRenderer.a((byte) 3, x + 3 + 36, y + 116 - yy*1, x + 176 - 4 - 30, y + 116 - yy*1, 0, (yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
            SpriteRenderer.a((byte) 3, x + 3 + 36, y + 119 + yy*1, x + 176 - 4 - 30, y + 119 + yy*1, 0, (yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
			// In this layout the bottom band uses colour 0 on all four lines instead of the
			// alternating pattern.
			SpriteRenderer.a((byte) 3, x + 3 + 36,
					y + 25 + 60 + 103 - yy*1, 
					x + 176 - 4 - 30, 
					y + 25 + 60 + 103 - yy*1, 0, 0, layer);
        }

        SpriteRenderer.a((byte) 1, x + 3, y + 25, 170, 170, true, 20, 0x995ba, 9001);

        SpriteRenderer.a(12, x, y + 189, 0, 0, 72, 15, 20, (byte) 0, layer);
        SpriteRenderer.a(12, x + 72, y + 189, 0, 0, 72, 15, 20, (byte) 0, layer);
        SpriteRenderer.a(12, x + 144, y + 189, 0, 0, 32, 15, 20, (byte) 0, layer);
        // This band shifts the colour pattern: lines 1 and 3 use 0x01, line 2 uses 0xa0ffff and
        // line 0 uses 0x31ffe2. Its right end is x+143, one pixel past the other bands here, which
        // end at x+142.
        for (int i = 0; i < 4; ++i) {
			SpriteRenderer.a((byte) 3, x + 3 + 36, y + 185 + i*1, 
					x + 176 - 3 - 30, y + 185 + i*1, 0, 
					(i == 1 || i == 3) ? 0x01: ((i==2)? 0xa0ffff: 0x31ffe2), layer);
        }
    }
    
    /**
     * Draws the stat frame, the hp and defense numbers and bars, then an optional role-coloured
     * outline.
     */
    public static void drawPlayerStats(int x, int y, int z, Hero party, boolean needHint, boolean isPlayer) {
        SpriteRenderer.a(148, x, y, 20, (byte) 0, z);
        int mAtk = party.totalAttack();
        drawNumber5((short) 238, party.hp, x + 19, y + 26, 1, z, false);
        drawNumber5((short) 238, mAtk, x + 19 + 10, y + 26, 1, z, true);
        // Bar width is hp scaled into 40 pixels against totalAttack(). Multiplying before dividing
        // keeps integer division from truncating early, e.g. hp 30 of 120 gives 40*30/120 = 10
        // pixels. The next call draws the full 40-pixel track at the same spot.
        SpriteRenderer.a((byte) 0, x + 6, y + 32, 40 * party.hp / mAtk, 3, 1, 1, true, 20, 0xff0000, z);
        SpriteRenderer.a((byte) 0, x + 6, y + 32, 40, 2, 1, 1, false, 20, 0x770009, z);
        int mDef = party.totalDefense();
        drawNumber5((short) 238, party.defense, x + 19, y + 36, 1, z, false);
        drawNumber5((short) 238, mDef, x + 19 + 10, y + 36, 1, z, true);
        // Same scaling for defense against totalDefense(), e.g. 15 of 60 gives 10 pixels.
        SpriteRenderer.a((byte) 0, x + 6, y + 42, 40 * party.defense / mDef, 3, 1, 1, true, 20, 0x6f2, z);
        SpriteRenderer.a((byte) 0, x + 6, y + 42, 40, 2, 1, 1, false, 20, 0x1760, z);
        // Without needHint only the outline is skipped, because the numbers and bars are already
        // drawn.
        if (!needHint) return;
        int[] mann;
        // roleId 0 and any id without its own case share the green set.
        switch (party.roleId) {
            case 0:
                mann = new int[]{0x00ff00, 0x50d23f, 0xa000, 0x50d23f};
                break;
            case 1:
                mann = new int[]{0xff0000, 0xce0000, 0x770009, 0xce0000};
                break;
            case 2:
                mann = new int[]{0x00ffff, 0xdddd, 0xa6a6, 0xdddd};
                break;
            case 3:
                mann = new int[]{0x55aaff, 0x88ee, 0x55bb, 0x88ee};
                break;
            default:
                mann = new int[]{0x00ff00, 0x50d23f, 0xa000, 0x50d23f};
                break;
        }
        // Non-player cards cycle through the first three colours as the frame counter advances,
        // e.g. frameCount 7 gives index 1. The player keeps mann[0] steady.
        SpriteRenderer.a((byte) 0, x + 2, y + 2, 47, 45, 6, 6, false, 20, isPlayer ? mann[0] : mann[GameMIDlet.frameCount % 3], z);
    }

    /**
     * Card variant that adds the role portrait and draws numbers with drawNumberGrid.
     */
    public static void drawPlayerCard(int x, int y, int z, Hero party, boolean needHint, boolean isPlayer) {
        SpriteRenderer.a(148, x, y, 20, (byte) 0, z);
        // Portrait sprite is 143 + roleId. A roleId outside 0..4 draws no portrait, but the
        // numbers and bars are still drawn.
        switch (party.roleId) {
            case 0:
                SpriteRenderer.a(143, x + 4, y + 1, 20, (byte) 0, z);
                break;
            case 1:
                SpriteRenderer.a(144, x + 4, y + 1, 20, (byte) 0, z);
                break;
            case 2:
                SpriteRenderer.a(145, x + 4, y + 1, 20, (byte) 0, z);
                break;
            case 3:
                SpriteRenderer.a(146, x + 4, y + 1, 20, (byte) 0, z);
                break;
            case 4:
                SpriteRenderer.a(147, x + 4, y + 1, 20, (byte) 0, z);
        }
        int mAtk = party.totalAttack();
        drawNumberGrid((short) 270, party.hp, x + 4 + 13, y + 24, 10, 2, 1, 1, z, false);
        drawNumberGrid((short) 270, mAtk, x + 4 + 21, y + 24, 10, 2, 1, 1, z, true);
        SpriteRenderer.a((byte) 0, x + 4, y + 32, 40 * party.hp / mAtk, 3, 1, 1, true, 20, 0xff0000, z);
        SpriteRenderer.a((byte) 0, x + 4, y + 32, 40, 2, 1, 1, false, 20, 0, z);
        int mDef = party.totalDefense();
        drawNumberGrid((short) 270, party.defense, x + 4 + 13, y + 35, 10, 2, 0, 1, z, false);
        drawNumberGrid((short) 270, mDef, x + 4 + 21, y + 35, 10, 2, 0, 1, z, true);
        SpriteRenderer.a((byte) 0, x + 4, y + 42, 40 * party.defense / mDef, 3, 1, 1, true, 20, 0xff00, z);
        SpriteRenderer.a((byte) 0, x + 4, y + 42, 40, 2, 1, 1, false, 20, 0, z);

        if (!needHint) return;
        int[] mann = {0xff0000, 0xfa4c4f, 0xf86a6e, 0xf3a6ac};
        // Layer z + y puts cards lower on the screen on higher layers. Colours cycle the same way
        // as in drawPlayerStats.
        SpriteRenderer.a((byte) 1, x, y + 1, 45, 45, false, 20, isPlayer ? mann[0] : mann[GameMIDlet.frameCount % 3], z + y);
        return;
    }
    
}
