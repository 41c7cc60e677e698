import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas
{

	public static int lineHeight = 18, charWidth = (font.stringWidth("字"));
	protected static final byte FRAME_KIND = 3;
	static byte state = -3;
	static int cursor = 0;
	GameScreen world;
	BattleScene gameLogic;
	static ItemDb settings;
	public static final byte STATE_GAME_START = 10;
	static int lastKey2;
	static short[] iconIds = {
		154, 155, 156, 157, 158, 159, 160
	};
	int delayMs = 600;
	boolean cancelable;
	static byte mapTiles[][] = new byte[4][4];
	static byte slotFlags[][] = new byte[3][3];
	int dialogIndex;
	static int buttonRects[][] = {
		{
			0, 0, 28, 13
		}, {
			28, 0, 28, 13
		}, {
			56, 0, 28, 13
		}, {
			84, 0, 28, 13
		}, {
			112, 0, 28, 13
		}, {
			140, 0, 28, 13
		}
	};
	static int buttonRects2[][] = {
		{
			0, 0, 19, 18
		}, {
			19, 0, 19, 18
		}, {
			27, 0, 22, 18
		}
	};
	static int itemOffset;
	private static String activeLabels[];
	private static String inactiveLabels[];
	static byte iconRects2[][] = {
		{
			0, 0, 16, 36
		}, {
			17, 0, 17, 36
		}, {
			34, 0, 14, 38
		}, {
			49, 0, 15, 37
		}
	};
	private int subCount;
	private int jumpHeight;
	public int attackPower, defense;
	ItemSource[] itemSources;
	Vector activeList;
	int quantity;
	int slotIndex;
	int endRow;
    static RandomUtil screen;
    static String bgmName;
    static byte optionCount = 5;
    String[] options;
    String[] bookBlurbs;
    byte currentTab;
    short[] weaponIds;
    byte[] extraItems;
    byte[] items;

    private void drawTradeDialog(int tab)
    {
        int cameraX = TileMap.cameraX, cameraY = TileMap.cameraY;
        drawPanel(cameraX, cameraY, 10000);
        byte[] tabFrames = {
            0, 1, 2, 3, 4, 5
        };
        for (int t = 0; t < tabFrames.length; t++)
        {
            // The selected tab takes its background from x 0 of the strip, and the others from x
            // 27.
            SpriteRenderer.drawRegion(174, cameraX + 7 + t * 27, cameraY + 25, 27 * (t == tab ? 0 : 1), 0, 27, 19, 36, (byte) 0, 10000);
            SpriteRenderer.drawRegion(167, cameraX + 7 + t * 27, cameraY + 23, 25 * (t == tab ? 1 : 0), 13 * tabFrames[t], 25, 13, 36, (byte) 0, 10000);
        }

        SpriteRenderer.drawImage(269, cameraX + 12, cameraY + 32, 20, (byte) 0, 10000);
        SpriteRenderer.drawImage(269, cameraX + 12, cameraY + 120, 20, (byte) 0, 10000);
        SpriteRenderer.drawImagePart(243, cameraX + 16, cameraY + 39, iconRects2[0], 20, (byte) 0, 10000);
        SpriteRenderer.drawImagePart(243, cameraX + 16, cameraY + 128, iconRects2[1], 20, (byte) 0, 10000);

        // Only one list gets the pressed bevel. attackPower 0 marks the upper list, and any other
        // value marks the lower one.
        if (this.cancelable)
        {
            if (this.attackPower == 0)
            {
                drawPressedBevel(cameraX + 44, cameraY + 33, 114, 72, 10000, false);
            }
            else
            {
                drawPressedBevel(cameraX + 44, cameraY + 120, 114, 62, 10000, false);
            }
        }

        // Page count is a ceiling division by three rows, e.g. 7 labels give (7 - 1) / 3 + 1 = 3
        // pages. An empty array still yields 1 page, so the modulo below never divides by zero.
        this.subCount = (activeLabels.length - 1) / 3 + 1;
        // Wraps a cursor that has stepped one page past either end. With 3 pages, -1 becomes 2 and
        // 3 becomes 0. It assumes the cursor moves at most one page at a time.
        if (cursor >= this.subCount || cursor < 0)
        {
            cursor = (cursor + this.subCount) % this.subCount;
        }
        int firstLabel = cursor * 3;
        // The second list is paged the same way, with defense as its page index.
        jumpHeight = (inactiveLabels.length - 1) / 3 + 1;

        if (this.defense >= jumpHeight || this.defense < 0)
            this.defense = (this.defense + jumpHeight) % jumpHeight;
        int firstInactive = this.defense * 3;
        // Page arrows are drawn only for the list that attackPower selects, only when cancelable,
        // and only toward a page that exists.
        for (int row = 0; row < 3 && firstLabel + row < activeLabels.length; row++)
        {
            // Centres a six-character-wide column in the 176-pixel panel. With a 12-pixel glyph
            // that is (176 - 72) / 2 = 52, plus 10.
            SpriteRenderer.drawString((byte) 4, activeLabels[firstLabel + row], cameraX + (176 - charWidth * 6) / 2 + 10, cameraY + 35 + row * 22, 20, 0x800040, 10000);
            if (attackPower == 0)
            {
                if (cursor != 0 && cancelable)
                {
                    SpriteRenderer.drawString((byte) 4, "<<", cameraX + 88 - 1, cameraY + 204, 40, 0xffffff, 10000);
                }

                if (cursor != this.subCount - 1 && cancelable)
                {
                    SpriteRenderer.drawString((byte) 4, ">>", cameraX + 88 + 1, cameraY + 204, 36, 0xffffff, 10000);
                }

            }
        }
        for (int row = 0; row < 3 && firstInactive + row < inactiveLabels.length; row++)
        {
            SpriteRenderer.drawString((byte) 4, inactiveLabels[firstInactive + row], cameraX + (176 - charWidth * 6) / 2 + 10, cameraY + 120 + row * 21, 20, 0x800040, 10000);
            if (attackPower == 1)
            {
                if (defense != 0 && cancelable)
                {
                    SpriteRenderer.drawString((byte) 4, "<<", cameraX + 88 - 1, cameraY + 204, 40, 0xffffff, 10000);
                }
                if (defense != jumpHeight - 1 && cancelable)
                {
                    SpriteRenderer.drawString((byte) 4, ">>", cameraX + 88 + 1, cameraY + 204, 36, 0xffffff, 10000);
                }
            }
        }
        drawNavArrowsAlt(cameraX, cameraY, 20, true, true, 10000);
    }

	public void drawFramedPanel(int x, int y, int asc[], boolean flag, int z, int height, int f)
    {
		// Three nested borders are drawn inward from the outer rounded edge. flag switches between
		// the two colour sets. The corner image is then drawn at the left edge with transform 1
		// and at the right edge with transform 0.
		SpriteRenderer.drawRoundRect((byte) 0, x, y, z, height - 1, 1, 1, false, 20, 0x1364f, f);
		SpriteRenderer.drawRect((byte) 1, x + 1, y + 1, z - 2, height - 3, false, 20, !flag ? 0x9698c : 0xae6005, f);
		SpriteRenderer.drawRect((byte) 1, x + 2, y + 2, z - 4, height - 5, false, 20, !flag ? 0x187fb4 : 0xe4973e, f);
		SpriteRenderer.drawRect((byte) 1, x + 3, y + 3, z - 4, height - 6, true, 20, !flag ? 0x419dcd : 0xf7c957, f);
		SpriteRenderer.drawImageFrame(14, x, y, asc, 20, (byte) 1, f);
		SpriteRenderer.drawImageFrame(14, x + z - 1, y, asc, 20, (byte) 0, f);
    }

    public void drawRecords()
    {
        int cameraX = TileMap.cameraX, cameraY = TileMap.cameraY;
        drawStatsPanel(cameraX, cameraY, 10000);
        drawFramedPanel(cameraX + 8 + 46, cameraY + 20, buttonRects2[0], true, 56, 18, 10000);
        SpriteRenderer.drawRegion(255, cameraX + 91, cameraY + 22, 0, 14 * (state == 46 ? 0 : 1), 50, 14, 17, (byte) 0, 10000);
        int panelW = 160, panelH = 136;
        int x0 = cameraX + (176 - panelW) / 2 + 6, y0 = cameraY + (220 - panelH) / 2 + 10;
        int colorA[] = {
            46584, 0, 0, 0, 747147
        };
        int colorB[] = {
            864061, 0, 0, 0, 0
        };
        for (int r = 0; r < 3; r++)
        {
            if (r == cursor)
            {
                drawSelectionBox(x0 + 9, y0 + 31 * r, 102, 13, 1, 2, 250, buttonRects[1], colorA, 10001);
            }
            else
            {
                SpriteRenderer.drawRoundRect((byte) 0, x0 + 10, y0 + 31 * r, 126, 26, 6, 6, false, 20, 0, 10001);
            }
        }
        for (int r = 0; r < 3; r++)
        {
            // A first value of zero marks an empty record, which shows the placeholder text
            // instead.
            if (mapTiles[r][0] != 0)
            {
                // Columns are drawn until the first negative flag. Each flag 0..4 picks icon
                // 143..147.
                for (int c = 0; c < slotFlags.length && slotFlags[r][c] >= 0; c++)
                {
                    switch (slotFlags[r][c])
                    {
                        case 0:
                            {
                                SpriteRenderer.drawImage(143, x0 + 12 + c * 31, y0 + 3 + 31 * r, 20, (byte) 0, 10001);
                                continue;
                            }

                        case 1:
                            {
                                SpriteRenderer.drawImage(144, x0 + 12 + c * 31, y0 + 3 + 31 * r, 20, (byte) 0, 10001);
                                continue;
                            }

                        case 2:
                            {
                                SpriteRenderer.drawImage(145, x0 + 12 + c * 31, y0 + 3 + 31 * r, 20, (byte) 0, 10001);
                                continue;
                            }

                        case 3:
                            {
                                SpriteRenderer.drawImage(146, x0 + 12 + c * 31, y0 + 3 + 31 * r, 20, (byte) 0, 10001);
                                continue;
                            }

                        case 4:
                            {
                                SpriteRenderer.drawImage(147, x0 + 12 + c * 31, y0 + 3 + 31 * r, 20, (byte) 0, 10001);
                                break;
                            }
                    }
                }

                // Builds one glyph index per character for the 5-pixel-wide digit strip in image
                // 257. Each of the four values must be 0..99 and splits into tens and units.
                // Indices 11 and 10 are separator glyphs, and -1 leaves a blank cell. For example,
                // 12, 5, 30, 7 gives 1 2 [11] 0 5 _ 3 0 [10] 0 7.
                int d[] = new int[11];
                d[0] = mapTiles[r][0] / 10;
                d[1] = mapTiles[r][0] % 10;
                d[2] = 11;
                d[3] = mapTiles[r][1] / 10;
                d[4] = mapTiles[r][1] % 10;
                d[5] = -1;
                d[6] = mapTiles[r][2] / 10;
                d[7] = mapTiles[r][2] % 10;
                d[8] = 10;
                d[9] = mapTiles[r][3] / 10;
                d[10] = mapTiles[r][3] % 10;
                for (int c = 0; c < d.length; c++)
                {
                    if (d[c] >= 0)
                    {
                        SpriteRenderer.drawRegion(257, x0 + 6 * c + 68, y0 + 12 + r * 31, d[c] * 5, 0, 5, 8, 20, (byte) 0, 10001);
                    }
                }

            }
            else
            {
                SpriteRenderer.drawString((byte) 4, "无记录", x0 + 9 + 71, y0 + 30 * r + 14 - lineHeight / 2, 17, 0xffffff, 10001);
            }
        }

        drawNavArrowsAlt(cameraX, cameraY, 20, true, true, 10000);
    }

	public void drawItemList(int rate)
    {
        int cameraX = TileMap.cameraX, cameraY = TileMap.cameraY;
        int x = cameraX;
        int y = cameraY;
        SpriteRenderer.drawRect((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0x1f56, 10000);
		for (int col = 0; col < 4; col++)
        {
			SpriteRenderer.drawRegion(12, x + 44 * col, y, 0, 0, 44, 25, 20, (byte) 0, 10000);
			SpriteRenderer.drawRegion(12, x + 44 * col, y + 203, 72, 0, 44, 15, 20, (byte) 0, 10000);
		}
		SpriteRenderer.drawString((byte) 4, new StringBuffer().append("金钱:").append(GameScreen.gold).toString(), x + 8, y + (26 - lineHeight) / 2, 20, 0xffd300, 10000);
		x = TileMap.cameraX;
		y = TileMap.cameraY;
		fillBackground(x, y + 20, 176, 135, 10000);
		int count = activeList.size();
        
        if (count != 0)
        {
			int idx = itemOffset;
            // Shows at most four rows starting at itemOffset. dialogIndex must lie inside the list
            // whenever it is non-empty, because the description below reads that entry.
            for (; idx < Math.min(itemOffset + 4, count); idx++)
            {
				int row = idx - itemOffset;
				short entry[] = (short[]) activeList.elementAt(idx);
				ItemSource source = itemSources[entry[0]];

				if (idx == dialogIndex)
                {
					drawPressedBevel(x + 13, y + 30 + 25 * row, 140, 25, 10000, false);
                    int have = entry[1];
                    
                    // At rate 50 the stored count in entry[1] is shown. Otherwise the count comes
                    // from the bag: Equip items are counted in itemBag, and everything else in
                    // skillBag.
                    if (rate != 50)
                    {
						if (source.getClass() == new Equip().getClass()){
							have = GameScreen.countItem(GameScreen.itemBag, itemSources, entry[0]);
						}else{
							have = GameScreen.countItem(GameScreen.skillBag, itemSources, entry[0]);
						}
                    }

					// Pads to two digits, e.g. 7 shows as "07".
					SpriteRenderer.drawString((byte) 4, new StringBuffer().append("拥有:").append(have < 10 ? "0" : "").append(have).toString(), cameraX + 88 + 20, cameraY + (26 - lineHeight) / 2, 20, 0xffd300, 10000);
				}
				int color = idx != dialogIndex ? 0xffffff : 0;
				SpriteRenderer.drawString((byte) 4, source.name, x + 18, y + 30 + (25 - lineHeight) / 2 + 25 * row, 20, color, 10000);
				// rate is a percentage of the list price, e.g. price 120 at rate 50 shows 60.
				// Integer division truncates.
				SpriteRenderer.drawString((byte) 4, new StringBuffer().append(source.price * rate / 100).append("").toString(), x + 176 - 30, y + 30 + (25 - lineHeight) / 2 + 25 * row, 24, color, 10000);
			}
			drawScrollBar(x + 176 - 16, y + 40, 88, 245, 4, count, itemOffset, 10000);
		}
		SpriteRenderer.drawRegion(249, x, (y + 220) - 17, 0, 0, 150, 48, 36, (byte) 0, 10000);
		SpriteRenderer.drawRegion(249, x + 176, (y + 220) - 17, 0, 0, 46, 48, 40, (byte) 1, 10000);
		// When the list is empty, no entry is read and the empty text is shown.
		drawScrollingText(count != 0 ? itemSources[((short[]) activeList.elementAt(dialogIndex))[0]].description : "空", 2, cameraX + 4, cameraY + 220 - 60, 170, 26, 0x34e54, 10000);
		drawNavArrowsAlt(x + 6, y + 15, 20, true, true, 10002);
    }
    
	public void beginSlotChoice(int slot, int x)
    {
        // The quantity always restarts at 1 before state 29 is entered.
        this.quantity = 1;
        this.slotIndex = slot;
        this.endRow = x;
        setState((byte) 29);
    }

    public void drawQuantity()
    {
        int boxW = 80, boxH = 30;
        int boxX = TileMap.cameraX + 88 - boxW / 2;
        int boxY = TileMap.cameraY + 143 - boxH / 2;

        drawBeveledPanelSmall(boxX, boxY, boxW, boxH, 10000);
        SpriteRenderer.drawString((byte) 4, "< " + (quantity < 10 ? "0" : "") + quantity + " >", boxX + boxW / 2, boxY + (boxH - lineHeight) / 2, 17, 0xffffff, 10000);
    }

    public void drawStep(Graphics g)
    {
        // cursor doubles as a loading counter from 0 to 40. Steps 0, 5, 10 and 38 do their loading
        // work on that frame, so cursor must be 0 when this state starts.
        switch (cursor)
        {
            case 0:
                GameCanvas.settings = new ItemDb();
                world.loadNpcData();
                break;

            case 5:
                this.gameLogic = new BattleScene();
                break;

            case 10:
                GameScreen.loadTaskItems();

                break;

            case 38:
                {
                    initStore();
                    loadSlot(0, true);
                    loadSlot(1, true);
                    loadSlot(2, true);
                    loadSettings();
                    loadOptions();
                    break;
                }
        }
        TileMap.scrollTo(0, 0);
        clearScreen(g, 0);
        // Progress bar width is cursor * 176 / 40, e.g. cursor 20 draws 88 pixels.
        SpriteRenderer.drawRegion(30, 0, 85, 0, 0, (cursor * 176) / 40, 49, 20, (byte) 0, 3);
        // After 41 frames the map music starts and control passes to state 0.
        if (++cursor > 40)
        {
            DialogBox.playMusic(TileMap.bgmIndex, -1);
            setState((byte) 0);
        }
    }

    public static void setCallback(RandomUtil wf, String dialog)
    {
        // Any pending callback fires before it is replaced, so none is dropped silently.
        flushCallback();
        GameCanvas.screen = wf;
        GameCanvas.bgmName = dialog;
    }

    public static void flushCallback()
    {
        if (screen == null)
        {
            return;
        }
        // Fields are cleared after the call, so each callback fires at most once. A later flush
        // with nothing pending does nothing.
        screen.invoke(GameCanvas.bgmName);
        screen = null;
        bgmName = null;
    }

    public static String[] chunkText(String s, int size)
    {
        // Ceiling division, e.g. 23 characters at size 10 give 3 chunks: 10, 10 and 3 characters.
        // An empty string gives an empty array.
        byte len = (byte) (s.length() / size + (s.length() % size == 0 ? 0 : 1));
        String as[] = new String[len];
        for (int k = 0; k < len; k++)
        {
            as[k] = s.substring(k * size, Math.min(k * size + size, s.length()));
        }
        return as;
    }

    public void drawTab(int x, int y, int w, int y1, int h, boolean active)
    {
        if (active)
        {
            // The active frame follows the cursor in 23-pixel steps.
            drawFramedPanel(x, y + cursor * 23, buttonRects2[0], true, w, 18, h);
        }
        else
        {
            drawFramedPanel(x, y, buttonRects2[1], false, w, 18, h);
        }
    }

    public void drawDownloadPage(Graphics g, int x, int y)
    {
        clearScreen(g, 0);
        SpriteRenderer.drawImage(weaponIds[cursor], x + 0, y + 30, 20, (byte) 0, 1);
        SpriteRenderer.drawString((byte) 4, options[cursor], x + 88, y + 90, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
        // The blurb wraps at 10 characters per line, 20 pixels apart.
        String as[] = chunkText(bookBlurbs[cursor], 10);
        for (int k = 0; k < as.length; k++)
        {
            SpriteRenderer.drawString((byte) 4, as[k], x + 88, y + 110 + k * 20, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
        }
        SpriteRenderer.drawString((byte) 4, "免费下载(不含通信费)", x + 88, y + 150, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
        int width = (176 - (29 * options.length + 10 * options.length - 1)) / 2;
        SpriteRenderer.drawImage(289, x + 35, y + 168, 20, (byte) 0, 1);
        // The bar grows 2 pixels per frame as currentTab counts up.
        SpriteRenderer.drawRect((byte) 1, x + 38, y + 171, currentTab * 2, 3, true, 20, 0xff0000, 1);
        // After 51 frames the page advances to the next option, wrapping from the last back to the
        // first.
        if (++currentTab > 50)
        {
            currentTab = 0;
            cursor = (cursor == options.length - 1) ? 0 : (cursor + 1);
        }
        SpriteRenderer.drawString((byte) 4, "免费下载", 5, 200, 20, 0xffffad, 0);
        SpriteRenderer.drawString((byte) 4, "返回菜单", 106, 200, 20, 0xffffad, 0);
    }

    public void drawChapterList(int x, int y)
    {
        SpriteRenderer.drawRect((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0, 0);
        int cameraX = TileMap.cameraX, cameraY = TileMap.cameraY;
        drawSimplePanel(cameraX, cameraY, 0);
        SpriteRenderer.drawImage(262, cameraX + 88 - 37, cameraY + 5, 20, (byte) 0, 10000);
        SpriteRenderer.drawImage(261, cameraX + 88 - 31, cameraY + 8, 20, (byte) 0, 10000);
        // With flag 158 unset, optionCount - 1 entries come from items. Otherwise all optionCount
        // entries come from extraItems.
        if (Settings.flags[158] == 0)
        {
            for (int row = 0; row < optionCount - 1; row++)
            {
                if (cursor == row)
                {
                    drawButtonFrame(x + 88 - 70, y + 40 + cursor * 25, 145, 24, 11, true);
                    // The suffix is appended only when the entry is not locked.
                    SpriteRenderer.drawString((byte) 4, new StringBuffer().append(ItemDb.names[items[row]]).append(!ItemDb.isLocked(items[row]) ? "已开通" : "").toString(), x + 88, y + 53 + cursor * 25, 33, 0x6f2703, 11);
                }
                else
                {
                    drawButtonFrame(x + 88 - 70, y + 40 + row * 25, 145, 24, 11, false);
                    SpriteRenderer.drawString((byte) 4, new StringBuffer().append(ItemDb.names[items[row]]).append(!ItemDb.isLocked(items[row]) ? "已开通" : "").toString(), x + 88, y + 53 + row * 25, 33, 0, 11);
                }
            }
        }
        else
        {
            for (int row = 0; row < optionCount; row++)
            {
                if (cursor == row)
                {
                    drawButtonFrame(x + 88 - 70, y + 40 + cursor * 25, 145, 24, 11, true);
                    SpriteRenderer.drawString((byte) 4, new StringBuffer().append(ItemDb.names[extraItems[row]]).append(!ItemDb.isLocked(extraItems[row]) ? "已开通" : "").toString(), x + 88, y + 53 + cursor * 25, 33, 0x6f2703, 11);
                }
                else
                {
                    drawButtonFrame(x + 88 - 70, y + 40 + row * 25, 145, 24, 11, false);
                    SpriteRenderer.drawString((byte) 4, new StringBuffer().append(ItemDb.names[extraItems[row]]).append(!ItemDb.isLocked(extraItems[row]) ? "已开通" : "").toString(), x + 88, y + 53 + row * 25, 33, 0, 11);
                }
            }
        }
        drawNavArrowsAlt(cameraX, cameraY, 20, true, true, 10000);
    }

    static void refreshItem(int skillId)
    {
        settings.apply(ItemDb.find(skillId));
    }

}
