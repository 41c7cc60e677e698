import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {
	protected static final byte FRAME_KIND = 3 ;  // 0x3
	
	/**
	 * Six 28x13 cells side by side in image 250, used as frame caps. Each cap is drawn twice, once
	 * at y and once at y+13 with transform 2, making a 26px-tall frame.
	 */
	static int buttonRects[][] = {{0,0,28,13},{28,0,28,13},{56,0,28,13},{84,0,28,13},{112,0,28,13},{140,0,28,13}};
	
	public static void drawNumber7(short imageId, int value, int x, int y, int spacing, int alpha, boolean alignLeft) {
		int digitCount = 0;
		// digits are stored least significant first
		int[] digits = new int[10];
		// Values above seven digits are shown as seven copies of strip cell 11 instead of their
		// digits.
		if (value > 9999999) {
			for (int i = 0; i < 7; i++) {
				digits[i] = 11;
			}
			digitCount = 7;
		} else {
			// The do-while emits at least one digit, so 0 is drawn as a single 0.
			do {
				digits[digitCount] = value % 10;
				value /= 10;
				digitCount++;
			} while (value > 0);
		}
		// The strip holds 11 equal cells side by side, and cell n starts at n * digitWidth.
		int digitWidth = SpriteRenderer.getImage(imageId).getWidth() / 11;
		int digitHeight = SpriteRenderer.getImage(imageId).getHeight();
		int i;
		// With alignLeft, x is the left edge of the most significant digit and digits advance
		// right. Otherwise x is the left edge of the units digit and digits advance left. For 305
		// with width 8 and spacing 1, left mode draws 3, 0, 5 at x, x+9, x+18, and right mode
		// draws 5, 0, 3 at x, x-9, x-18.
		if (alignLeft) {
			for (i = digitCount - 1; i >= 0; --i) {
				SpriteRenderer.drawRegion(imageId, x, y, digits[i] * digitWidth, 0, digitWidth, digitHeight, 20, (byte) 0, alpha);
				x += spacing + digitWidth;
			}
		} else {
			for (i = 0; i <= digitCount - 1; i++) {
				SpriteRenderer.drawRegion(imageId, x, y, digits[i] * digitWidth, 0, digitWidth, digitHeight, 20, (byte) 0, alpha);
				x -= spacing + digitWidth;
			}
		}
	}

	public static void drawNumber5(short imageId, int value, int x, int y, int spacing, int alpha, boolean alignLeft) {
		int digitCount = 0;
		int[] digits = new int[10];
		// Values above five digits are shown as five copies of strip cell 11.
		if (value > 99999) {
			for (int i = 0; i < 5; i++) {
				digits[i] = 11;
			}
			digitCount = 5;
		} else {
			do {
				digits[digitCount] = value % 10;
				value /= 10;
				digitCount++;
			} while (value > 0);
		}
		int digitWidth = SpriteRenderer.getImage(imageId).getWidth() / 11;
		int digitHeight = SpriteRenderer.getImage(imageId).getHeight();
		int i;
		if (alignLeft) {
			for (i = digitCount - 1; i >= 0; --i) {
				SpriteRenderer.drawRegion(imageId, x, y, digits[i] * digitWidth, 0, digitWidth, digitHeight, 20, (byte) 0, alpha);
				x += spacing + digitWidth;
			}
		} else {
			for (i = 0; i <= digitCount - 1; i++) {
				SpriteRenderer.drawRegion(imageId, x, y, digits[i] * digitWidth, 0, digitWidth, digitHeight, 20, (byte) 0, alpha);
				x -= spacing + digitWidth;
			}
		}
	}

	public static void drawNumberGrid(short imageId, int value, int x, int y, int columns, int rows, int row, int spacing, int alpha, boolean alignLeft) {
		int digitCount = 0;
		int[] digits = new int[10];
		// Overflow starts above 99999 but fills only four cells, with index 10.
		if (value > 99999) {
			for (int i = 0; i < 4; i++) {
				digits[i] = 10;
			}
			digitCount = 4;
		} else {
			do {
				digits[digitCount] = value % 10;
				value /= 10;
				digitCount++;
			} while (value > 0);
		}
		// The sheet is a columns x rows grid. row picks the glyph row and each digit picks the
		// column.
		int cellWidth = SpriteRenderer.getImage(imageId).getWidth() / columns;
		int cellHeight = SpriteRenderer.getImage(imageId).getHeight() / rows;
		int i;
		if (alignLeft) {
			for (i = digitCount - 1; i >= 0; --i) {
				SpriteRenderer.drawRegion(imageId, x, y, digits[i] * cellWidth, cellHeight * row, cellWidth, cellHeight, 20, (byte) 0, alpha);
				x += spacing + cellWidth;
			}
		} else {
			for (i = 0; i <= digitCount - 1; i++) {
				SpriteRenderer.drawRegion(imageId, x, y, digits[i] * cellWidth, cellHeight * row, cellWidth, cellHeight, 20, (byte) 0, alpha);
				x -= spacing + cellWidth;
			}
		}
	}

	public static void drawNumber4(short imageId, int value, int x, int y, int spacing, int alpha, boolean alignLeft) {
		int digitCount = 0;
		int[] digits = new int[10];
		// This strip is split into 10 cells, and values above 9999 draw four copies of cell 10.
		if (value > 9999) {
			for (int i = 0; i < 4; i++) {
				digits[i] = 10;
			}
			digitCount = 4;
		} else {
			do {
				digits[digitCount] = value % 10;
				value /= 10;
				digitCount++;
			} while (value > 0);
		}
		int digitWidth = SpriteRenderer.getImage(imageId).getWidth() / 10;
		int digitHeight = SpriteRenderer.getImage(imageId).getHeight();
		int i;
		if (alignLeft) {
			for (i = digitCount - 1; i >= 0; --i) {
				SpriteRenderer.drawRegion(imageId, x, y, digits[i] * digitWidth, 0, digitWidth, digitHeight, 20, (byte) 0, alpha);
				x += spacing + digitWidth;
			}
		} else {
			for (i = 0; i <= digitCount - 1; i++) {
				SpriteRenderer.drawRegion(imageId, x, y, digits[i] * digitWidth, 0, digitWidth, digitHeight, 20, (byte) 0, alpha);
				x -= spacing + digitWidth;
			}
		}
	}

	static void drawProgressBar(int x, int y, int height, int visible, int total, int position, int alpha) {
		// Everything fits, so there is nothing to scroll. Returning here also keeps total -
		// visible above zero for the division below.
		if (visible >= total) {
			return;
		}
		SpriteRenderer.drawRect((byte) 1, x, y, 5, height, true, 20, 12239, alpha);
		// Thumb length is the visible share of the track inside the 1px border, at least 1px. Its
		// offset scales position over 0..total-visible. With height 52, visible 5, total 20 and
		// position 15, the thumb is 50*5/20 = 12 px and the offset is (50-12)*15/15 = 38, so it
		// ends at y+51, inside the border.
		SpriteRenderer.drawRect((byte) 1, x + 1, y + 1 + (height - 2 - Math.max(1, (height - 2) * visible / total)) * position / (total - visible), 3, Math.max(1, (height - 2) * visible / total), true, 20, 74, alpha);
	}

	static void drawScrollBar(int x, int y, int height, int imageId, int visible, int total, int position, int alpha) {
		// Returning when everything fits also keeps total - visible above zero for the division
		// below.
		if (visible >= total) {
			return;
		}
		// The track is tiled in 11px rows taken from source x 7, and height/11 - 1 rows are drawn,
		// e.g. 9 for height 110.
		for (int i = 0; i < height / 11 - 1; ++i) {
			SpriteRenderer.drawRegion(imageId, x, y + i * 11, 7, 0, 7, 11, 20, (byte) 0, alpha);
		}
		// The step divides before multiplying. With height 110 and total - visible 4, each
		// position moves the thumb 88 / 4 = 22 px, so position 4 puts it at y+88, on the last of
		// the 9 track tiles. When total - visible exceeds height - 22 the step is 0 and the thumb
		// stays at the top.
		SpriteRenderer.drawRegion(imageId, x, y + (height - 22) / (total - visible) * position, 0, 0, 7, 11, 20, (byte) 0, alpha);
	}

	public static void drawBeveledPanel(int x, int y, int width, int height, int alpha) {
		SpriteRenderer.drawRoundRect((byte) 0, x, y, width, height, 6, 6, true, 20, 628154, alpha);
		// Each outline shrinks by 2 and moves in by 1, forming concentric rings inside the filled
		// shape.
		SpriteRenderer.drawRoundRect((byte) 0, x, y, width - 1, height - 1, 6, 6, false, 20, 79439, alpha);
		SpriteRenderer.drawRoundRect((byte) 0, x + 1, y + 1, width - 3, height - 3, 6, 6, false, 20, 10551295, alpha);
		SpriteRenderer.drawRoundRect((byte) 0, x + 2, y + 2, width - 5, height - 5, 6, 6, false, 20, 79439, alpha);
		SpriteRenderer.drawRoundRect((byte) 0, x + 3, y + 3, width - 7, height - 7, 6, 6, false, 20, 3276770, alpha);
		// Corners are drawn last so they cover the rounded corners. Anchors 20, 24, 36 and 40 are
		// top-left, top-right, bottom-left and bottom-right, so each piece sits inside the panel
		// at its own corner.
		SpriteRenderer.drawRegion(11, x, y, 0, 0, 30, 30, 20, (byte) 0, alpha);
		SpriteRenderer.drawRegion(11, x + width, y, 0, 0, 30, 30, 24, (byte) 1, alpha);
		SpriteRenderer.drawRegion(11, x, y + height, 0, 0, 30, 30, 36, (byte) 2, alpha);
		SpriteRenderer.drawRegion(11, x + width, y + height, 0, 0, 30, 30, 40, (byte) 3, alpha);
	}

	public static void drawBeveledPanelSmall(int x, int y, int width, int height, int alpha) {
		SpriteRenderer.drawRoundRect((byte) 0, x, y, width, height, 6, 6, true, 20, 628154, alpha);
		SpriteRenderer.drawRoundRect((byte) 0, x, y, width - 1, height - 1, 6, 6, false, 20, 79439, alpha);
		SpriteRenderer.drawRoundRect((byte) 0, x + 1, y + 1, width - 3, height - 3, 6, 6, false, 20, 10551295, alpha);
		SpriteRenderer.drawRoundRect((byte) 0, x + 2, y + 2, width - 5, height - 5, 6, 6, false, 20, 79439, alpha);
		SpriteRenderer.drawRoundRect((byte) 0, x + 3, y + 3, width - 7, height - 7, 6, 6, false, 20, 3276770, alpha);
		// The small corner is the 8x7 piece at source x 30, next to the 30x30 large corner in the
		// same image.
		SpriteRenderer.drawRegion(11, x, y, 30, 0, 8, 7, 20, (byte) 0, alpha);
		SpriteRenderer.drawRegion(11, x + width, y, 30, 0, 8, 7, 24, (byte) 1, alpha);
		SpriteRenderer.drawRegion(11, x, y + height, 30, 0, 8, 7, 36, (byte) 2, alpha);
		SpriteRenderer.drawRegion(11, x + width, y + height, 30, 0, 8, 7, 40, (byte) 3, alpha);
	}

	public static void drawButtonFrame(int x, int y, int width, int height, int alpha, boolean selected) {
		if (selected) {
			SpriteRenderer.drawRoundRect((byte) 0, x, y, width, height, 6, 6, true, 20, 16238935, alpha);
			SpriteRenderer.drawRoundRect((byte) 0, x, y, width - 1, height - 1, 6, 6, false, 20, 79439, alpha);
			SpriteRenderer.drawRoundRect((byte) 0, x + 1, y + 1, width - 3, height - 3, 6, 6, false, 20, 11427845, alpha);
			SpriteRenderer.drawRoundRect((byte) 0, x + 2, y + 2, width - 5, height - 5, 6, 6, false, 20, 14980926, alpha);
			// Selected and unselected corners are 10x11 pieces at source x 9 and 28 of image 14.
			SpriteRenderer.drawRegion(14, x, y, 9, 0, 10, 11, 20, (byte) 1, alpha);
			SpriteRenderer.drawRegion(14, x + width, y, 9, 0, 10, 11, 24, (byte) 0, alpha);
			SpriteRenderer.drawRegion(14, x, y + height, 9, 0, 10, 11, 36, (byte) 3, alpha);
			SpriteRenderer.drawRegion(14, x + width, y + height, 9, 0, 10, 11, 40, (byte) 2, alpha);
		} else {
			SpriteRenderer.drawRoundRect((byte) 0, x, y, width, height, 6, 6, true, 20, 4300237, alpha);
			SpriteRenderer.drawRoundRect((byte) 0, x, y, width - 1, height - 1, 6, 6, false, 20, 79439, alpha);
			SpriteRenderer.drawRoundRect((byte) 0, x + 1, y + 1, width - 3, height - 3, 6, 6, false, 20, 616844, alpha);
			SpriteRenderer.drawRoundRect((byte) 0, x + 2, y + 2, width - 5, height - 5, 6, 6, false, 20, 1605556, alpha);
			SpriteRenderer.drawRegion(14, x, y, 28, 0, 10, 11, 20, (byte) 1, alpha);
			SpriteRenderer.drawRegion(14, x + width, y, 28, 0, 10, 11, 24, (byte) 0, alpha);
			SpriteRenderer.drawRegion(14, x, y + height, 28, 0, 10, 11, 36, (byte) 3, alpha);
			SpriteRenderer.drawRegion(14, x + width, y + height, 28, 0, 10, 11, 40, (byte) 2, alpha);
		}
	}

	public static void drawPressedBevel(int x, int y, int width, int height, int alpha, boolean pressed) {
		// pressed swaps the fill and outline colors.
		SpriteRenderer.drawRoundRect((byte) 0, x, y, width, height, 6, 6, true, 20, pressed ? 10682354 : 16238935, alpha);
		SpriteRenderer.drawRoundRect((byte) 0, x, y, width - 1, height - 1, 6, 6, false, 20, pressed ? 16238935 : 10682354, alpha);
	}

	public static void drawWindowFrame(int x, int y, int width, int alpha) {
		SpriteRenderer.drawFrame(250, x, y, buttonRects[3], 20, (byte) 0, alpha);
		SpriteRenderer.drawFrame(250, x, y + 13, buttonRects[3], 20, (byte) 2, alpha);
		// The middle is always four 20px tiles from x+28 to x+108. width only places the right
		// cap, which is anchored top-left at x+width.
		for (int i = 0; i < 4; i++) {
			SpriteRenderer.drawRegion(250, x + 28 + i * 20, y, 92, 0, 20, 13, 20, (byte) 0, alpha);
			SpriteRenderer.drawRegion(250, x + 28 + i * 20, y + 13, 92, 0, 20, 13, 20, (byte) 2, alpha);
		}
		SpriteRenderer.drawFrame(250, x + width, y, buttonRects[3], 20, (byte) 1, alpha);
		SpriteRenderer.drawFrame(250, x + width, y + 13, buttonRects[3], 20, (byte) 3, alpha);
	}

	public static void drawSliderTrack(int x, int y, int alpha, boolean hidden) {
		if (! hidden) {
			SpriteRenderer.drawFrame(250, x, y, buttonRects[3], 20, (byte) 0, alpha);
			SpriteRenderer.drawFrame(250, x, y + 13, buttonRects[3], 20, (byte) 2, alpha);
			for (int i = 0; i < 4; i++) {
				SpriteRenderer.drawRegion(250, x + 28 + i * 20, y, 89, 0, 20, 13, 20, (byte) 0, alpha);
				SpriteRenderer.drawRegion(250, x + 28 + i * 20, y + 13, 89, 0, 20, 13, 20, (byte) 2, alpha);
			}
			// The right cap at x+85 overlaps the last tiles, so the track spans x to x+113.
			SpriteRenderer.drawFrame(250, x + 85, y, buttonRects[3], 20, (byte) 1, alpha);
			SpriteRenderer.drawFrame(250, x + 85, y + 13, buttonRects[3], 20, (byte) 3, alpha);
		}
	}

	public static void drawIconRow(int x, int y, int width, int[] capRect, int alpha) {
		for (int i = 0; i < 4; i++) {
			SpriteRenderer.drawRegion(250, x + 28 + i * 20, y, 61, 0, 20, 13, 20, (byte) 0, alpha);
			SpriteRenderer.drawRegion(250, x + 28 + i * 20, y + 13, 61, 0, 20, 13, 20, (byte) 2, alpha);
		}
		// Caps are drawn after the tiles here, so they cover the tile edges.
		SpriteRenderer.drawFrame(250, x, y, capRect, 20, (byte) 0, alpha);
		SpriteRenderer.drawFrame(250, x, y + 13, capRect, 20, (byte) 2, alpha);
		SpriteRenderer.drawFrame(250, x + width, y, capRect, 20, (byte) 1, alpha);
		SpriteRenderer.drawFrame(250, x + width, y + 13, capRect, 20, (byte) 3, alpha);
	}

	public static void drawTickedBox(int x, int y, int width, int height, int borderWidth, int sides, int imageId,int[] cornerRect,int colors [], int alpha) {
		// Corners are anchored top-left at x+width and y+height, so the box reaches cornerRect[2]
		// past width and cornerRect[3] past height.
		SpriteRenderer.drawFrame(imageId,x,y,cornerRect,20, (byte)0,alpha);
		SpriteRenderer.drawFrame(imageId,x+width,y,cornerRect,20,(byte)1,alpha);
		SpriteRenderer.drawFrame(imageId,x,y+height,cornerRect,20,(byte)2,alpha);
		SpriteRenderer.drawFrame(imageId,x+width,y+height,cornerRect,20,(byte)3,alpha);
		// Borders and fill are skipped when borderWidth is 0 or above 4. Line i takes colors[i],
		// so at most colors[0..3] are used for lines.
		if(borderWidth <= 4 && borderWidth!=0)
		{
			// one line per border pixel on each side: top, bottom, left, right
			for(int side=0;side<sides;side++)
			{
				for(int i=0;i<borderWidth;i++)
				{
					// side 0 is top, 1 bottom, 2 left and 3 right, and only the first sides of
					// them are drawn. Bottom and right lines are counted inward from the outer
					// edge, so colors[0] is always the outermost line.
					switch(side)
					{
						case 0:
							SpriteRenderer.drawLine((byte)3, x+cornerRect[2], y+i, x+width, y+i,20, i==0?colors[0]:i==1?colors[1]:i==2?colors[2]:colors[3],alpha);
							break;
						case 1:
							SpriteRenderer.drawLine((byte)3, x+cornerRect[2], y+height+(cornerRect[3]-1)-(i*1), x+width, y+height+(cornerRect[3]-1)-(i*1),20, i==0?colors[0]:i==1?colors[1]:i==2?colors[2]:colors[3],alpha);
							break;
						case 2:
							SpriteRenderer.drawLine((byte)3, x+(i*1), y+cornerRect[3], x+(i*1), y+height,20, i==0?colors[0]:i==1?colors[1]:i==2?colors[2]:colors[3],alpha);
							break;
						case 3:
							SpriteRenderer.drawLine((byte)3, x+width+cornerRect[2]-(i*1), y, x+width+ cornerRect[2]-(i*1), y+height,20, i==0?colors[0]:i==1?colors[1]:i==2?colors[2]:colors[3],alpha);
							break;
					}
				}
			}
			// The fill starts inside the border and uses colors[4], so colors needs five entries
			// whenever borders are drawn. It is drawn with alpha - 1.
			SpriteRenderer.drawRect((byte)1, x+borderWidth, y+borderWidth, width, height-1+cornerRect[3]-borderWidth, true, 20, colors[4],alpha-1);
		}
	}

	public static void drawMeterFrame(int x, int y, int alpha) {
		SpriteRenderer.drawFrame(250, x, y, buttonRects[4], 20, (byte) 0, alpha);
		SpriteRenderer.drawFrame(250, x, y + 13, buttonRects[4], 20, (byte) 2, alpha);
		for (int i = 0; i < 3; i++) {
			// Three 1px lines run along the top (y..y+2) and bottom (y+23..y+25) of the 26px
			// frame. Only the middle line of each band gets the highlight color.
			SpriteRenderer.drawLine((byte) 3, x + 28, y + i, x + 105, y + i, 20, i == 1 ? 16771584 : 0, alpha);
			SpriteRenderer.drawLine((byte) 3, x + 28, y + 23 + i, x + 105, y + 23 + i, 20, i == 1 ? 16771584 : 0, alpha);
		}
		SpriteRenderer.drawFrame(250, x + 85, y, buttonRects[4], 20, (byte) 1, alpha);
		SpriteRenderer.drawFrame(250, x + 85, y + 13, buttonRects[4], 20, (byte) 3, alpha);
	}

	public static void drawMeterFrameAlt(int x, int y, int alpha) {
		SpriteRenderer.drawFrame(250, x, y, buttonRects[5], 20, (byte) 0, alpha);
		SpriteRenderer.drawFrame(250, x, y + 13, buttonRects[5], 20, (byte) 2, alpha);
		for (int i = 0; i < 3; i++) {
			SpriteRenderer.drawLine((byte) 3, x + 28, y + i, x + 105, y + i, 20, i == 1 ? 16711818 : 2097165, alpha);
			SpriteRenderer.drawLine((byte) 3, x + 28, y + 23 + i, x + 105, y + 23 + i, 20, i == 1 ? 16711818 : 2097165, alpha);
		}
		SpriteRenderer.drawFrame(250, x + 85, y, buttonRects[5], 20, (byte) 1, alpha);
		SpriteRenderer.drawFrame(250, x + 85, y + 13, buttonRects[5], 20, (byte) 3, alpha);
	}

	/**
	 * Arrow glyphs are 12px rows in imageId. The right arrow always uses row 12. The left arrow's
	 * row differs between these variants: 36 here, 0 in Alt and Offset, 24 in Right.
	 */
	public static void drawNavArrows(int x, int y, int imageId, boolean showLeft, boolean showRight, int alpha) {
		if (showLeft) {
			SpriteRenderer.drawImage(19, x + 4, y + 190, 20, (byte) 0, alpha);
			SpriteRenderer.drawRegion(imageId, x + 7, y + 191, 0, 36, 23, 12, 20, (byte) 0, alpha);
		}
		if (showRight) {
			SpriteRenderer.drawImage(19, x + 170, y + 190, 24, (byte) 0, alpha);
			SpriteRenderer.drawRegion(imageId, x + 166, y + 191, 0, 12, 23, 12, 24, (byte) 0, alpha);
		}
	}

	public static void drawNavArrowsAlt(int x, int y, int imageId, boolean showLeft, boolean showRight, int alpha) {
		if (showLeft) {
			SpriteRenderer.drawImage(19, x + 4, y + 190, 20, (byte) 0, alpha);
			SpriteRenderer.drawRegion(imageId, x + 7, y + 191, 0, 0, 23, 12, 20, (byte) 0, alpha);
		}
		if (showRight) {
			SpriteRenderer.drawImage(19, x + 170, y + 190, 24, (byte) 0, alpha);
			SpriteRenderer.drawRegion(imageId, x + 166, y + 191, 0, 12, 23, 12, 24, (byte) 0, alpha);
		}
	}

	public static void drawNavArrowsOffset(int x, int y, int imageId, boolean showLeft, boolean showRight, int alpha) {
		if (showLeft) {
			SpriteRenderer.drawImage(19, x + 4, y + 190, 20, (byte) 0, alpha);
			SpriteRenderer.drawRegion(imageId, x + 7, y + 191, 0, 0, 23, 12, 20, (byte) 0, alpha);
		}
		if (showRight) {
			// The right arrow is 5px further left than in drawNavArrowsAlt.
			SpriteRenderer.drawImage(19, x + 165, y + 190, 24, (byte) 0, alpha);
			SpriteRenderer.drawRegion(imageId, x + 162, y + 191, 0, 12, 23, 12, 24, (byte) 0, alpha);
		}
	}

	public static void drawNavArrowsRight(int x, int y, int imageId, boolean showLeft, boolean showRight, int alpha) {
		if (showLeft) {
			SpriteRenderer.drawImage(19, x + 4, y + 190, 20, (byte) 0, alpha);
			SpriteRenderer.drawRegion(imageId, x + 7, y + 191, 0, 24, 23, 12, 20, (byte) 0, alpha);
		}
		if (showRight) {
			SpriteRenderer.drawImage(19, x + 170, y + 190, 24, (byte) 0, alpha);
			SpriteRenderer.drawRegion(imageId, x + 166, y + 191, 0, 12, 23, 12, 24, (byte) 0, alpha);
		}
	}

}
