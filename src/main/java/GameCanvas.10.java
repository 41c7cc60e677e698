import java.util.Vector;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas {
    static int[][] iconRects = {{0, 0, 30, 30}, {30, 0, 8, 7}};

    static int[][] buttonRects = {{0, 0, 28, 13}, {28, 0, 28, 13}, {56, 0, 28, 13}, {84, 0, 28, 13}, {112, 0, 28, 13}, {140, 0, 28, 13}};

    protected static final byte FRAME_KIND = 3;

    protected static final byte INSET = 14;

    /**
     * This is the first list entry shown; at most three rows follow it.
     */
    static int itemOffset;

    static int[][] buttonRects2 = {{0, 0, 19, 18}, {19, 0, 19, 18}, {27, 0, 22, 18}};

    static byte[][] iconRects2 = {{0, 0, 16, 36}, {17, 0, 17, 36}, {34, 0, 14, 38}, {49, 0, 15, 37}};

    static int leaderSlot;

    /**
     * This is a row within the visible window; the absolute list index is cursor + itemOffset.
     */
    static int cursor = 0;

    static int lastMenuIndex;

    public static int selectedIndex;

    /**
     * Each entry is the key character for the label at the same index in activeLabels; both arrays
     * always have the same length.
     */
    private static Character[] activeKeys;

    /**
     * Each entry is the key character for the label at the same index in inactiveLabels; both
     * arrays always have the same length.
     */
    private static Character[] inactiveKeys;

    private static String[] activeLabels;

    private static String[] inactiveLabels;

    GameScreen world;

    boolean cancelable;

    boolean fightConfirmed;

    public static int lineHeight = 18;

    public static void drawHeroPanel(int panelX, int panelY, int paintFlags) {
        Renderer.drawRect((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0, paintFlags - 3);
        Renderer.drawRect((byte) 1, panelX, panelY + 1, 175, 203, false, 20, 15658683, paintFlags + 100);
        // The top strip is tiled from a 72-pixel slice: 72 + 72 + 32 = 176, the screen width.
        Renderer.drawImageRegion(12, panelX, panelY, 0, 0, 72, 25, 20, (byte) 0, paintFlags);
        Renderer.drawImageRegion(12, panelX + 72, panelY, 0, 0, 72, 25, 20, (byte) 0, paintFlags);
        Renderer.drawImageRegion(12, panelX + 144, panelY, 0, 0, 32, 25, 20, (byte) 0, paintFlags);
        Renderer.drawRect((byte) 1, panelX, panelY + 25, 3, 164, true, 20, 29586, paintFlags);
        Renderer.drawRect((byte) 1, (panelX + 176) - 3, panelY + 25, 3, 164, true, 20, 29586, paintFlags);
        // The corner pieces are 30 by 30, so the border lines below start 30 pixels in from each
        // corner.
        Renderer.drawImageClip(11, panelX + 3, panelY + 25, iconRects[0], 20, (byte) 0, paintFlags);
        Renderer.drawImageClip(11, (panelX + 176) - 3, panelY + 25, iconRects[0], 24, (byte) 1, paintFlags);
        Renderer.drawImageClip(11, panelX + 3, panelY + 112, iconRects[0], 20, (byte) 2, paintFlags);
        Renderer.drawImageClip(11, (panelX + 176) - 3, panelY + 112, iconRects[0], 24, (byte) 3, paintFlags);
        // Four-pixel border in alternating colours on all four sides
        for (int i = 0; i < 4; i++) {
            Renderer.drawLine((byte) 3, panelX + 3 + i, panelY + 25 + 30, panelX + 3 + i, panelY + 114, 0, ((i == 0) || (i == 2)) ? 79439 : ((i == 1) ? 10551295 : 3276770), paintFlags);
            Renderer.drawLine((byte) 3, ((panelX + 176) - 4) - i, panelY + 25 + 30, ((panelX + 176) - 4) - i, panelY + 114, 0, ((i == 0) || (i == 2)) ? 79439 : ((i == 1) ? 10551295 : 3276770), paintFlags);
            Renderer.drawLine((byte) 3, (panelX + 3) + 30, (panelY + 25) + i, ((panelX + 176) - 3) - 30, (panelY + 25) + i, 0, ((i == 0) || (i == 2)) ? 79439 : ((i == 1) ? 10551295 : 3276770), paintFlags);
            Renderer.drawLine((byte) 3, (panelX + 3) + 30, (panelY + 141) - i, ((panelX + 176) - 3) - 30, (panelY + 141) - i, 0, ((i == 0) || (i == 2)) ? 79439 : ((i == 1) ? 10551295 : 3276770), paintFlags);
        }
        // The inner fill width is 176 - 3 - 30 - 30 - 3 = 110, the span between the corner pieces.
        Renderer.drawRect((byte) 1, (panelX + 3) + 30, panelY + 25 + 4, 110, 109, true, 20, 628154, paintFlags);
        // The width is 176 - 7 - 7 = 162, inside the four-pixel borders on both sides.
        Renderer.drawRect((byte) 1, (panelX + 3) + 4, (panelY + 25) + 30, 162, 58, true, 20, 628154, paintFlags);
        Renderer.drawImage(249, panelX + 4, panelY + 114 + 27, 20, (byte) 0, 10000);
        // The bottom strip is 15 pixels high at y + 189, ending at y + 204.
        Renderer.drawImageRegion(12, panelX, panelY + 189, 0, 0, 72, 15, 20, (byte) 0, paintFlags);
        Renderer.drawImageRegion(12, panelX + 72, panelY + 189, 0, 0, 72, 15, 20, (byte) 0, paintFlags);
        Renderer.drawImageRegion(12, panelX + 144, panelY + 189, 0, 0, 32, 15, 20, (byte) 0, paintFlags);
    }

    public static void drawSkillPanel(int panelX, int panelY, int paintFlags) {
        Renderer.drawRect((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0, paintFlags - 3);
        Renderer.drawRect((byte) 1, panelX, panelY + 1, 175, 203, false, 20, 15658683, 12000);
        Renderer.drawImageRegion(12, panelX, panelY, 0, 0, 72, 25, 20, (byte) 0, paintFlags);
        Renderer.drawImageRegion(12, panelX + 72, panelY, 0, 0, 72, 25, 20, (byte) 0, paintFlags);
        Renderer.drawImageRegion(12, panelX + 144, panelY, 0, 0, 32, 25, 20, (byte) 0, paintFlags);
        Renderer.drawRect((byte) 1, panelX, panelY + 25, 176, 164, true, 20, 29586, paintFlags - 2);
        Renderer.drawImageClip(11, panelX + 7, panelY + 122, iconRects[0], 20, (byte) 2, paintFlags - 1);
        Renderer.drawImageClip(11, (panelX + 176) - 7, panelY + 122, iconRects[0], 24, (byte) 3, paintFlags - 1);
        // Four-pixel border in alternating colours on all four sides
        for (int i = 0; i < 4; i++) {
            Renderer.drawLine((byte) 3, panelX + 7 + i, panelY + 25 + 17, panelX + 7 + i, panelY + 134, 0, ((i == 0) || (i == 2)) ? 79439 : ((i == 1) ? 10551295 : 3276770), paintFlags);
            Renderer.drawLine((byte) 3, ((panelX + 176) - 8) - i, panelY + 25 + 17, ((panelX + 176) - 8) - i, panelY + 134, 0, ((i == 0) || (i == 2)) ? 79439 : ((i == 1) ? 10551295 : 3276770), paintFlags);
            Renderer.drawLine((byte) 3, (panelX + 3) + 30, (panelY + 25) + i, ((panelX + 176) - 3) - 30, (panelY + 25) + i, 0, ((i == 0) || (i == 2)) ? 79439 : ((i == 1) ? 10551295 : 3276770), paintFlags);
            Renderer.drawLine((byte) 3, (panelX + 7) + 30, (panelY + 151) - i, ((panelX + 176) - 8) - 30, (panelY + 151) - i, 0, ((i == 0) || (i == 2)) ? 79439 : ((i == 1) ? 10551295 : 3276770), paintFlags);
        }
        Renderer.drawRect((byte) 1, panelX + 7, panelY + 25 + 4, 160, 120, true, 20, 628154, paintFlags - 2);
        // The corners are drawn twice so each edge line gets two rows: black first, then the
        // colour one pixel inward.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                switch (j) {
                    case 0:
                        Renderer.drawImage(161, panelX + 14, panelY + 49, 20, (byte) 0, paintFlags - 1);
                        // The top edge runs from x + 62 to x + 114, the gap between the left and
                        // right corner images.
                        Renderer.drawLine((byte) 3, (panelX + 14) + 48, (panelY + 49) + i,
                                (panelX + 14) + 100,
                                (panelY + 49) + i, 20, (i == 0) ? 0 : 1286315, paintFlags - 1);
                        break;
                    case 1:
                        Renderer.drawImage(161, (panelX + 14) + 100, panelY + 49, 20, (byte) 1, paintFlags - 1);
                        break;
                    case 2:
                        Renderer.drawImage(161, panelX + 14, (panelY + 49) + 46, 20, (byte) 2, paintFlags - 1);
                        Renderer.drawLine((byte) 3, (panelX + 14) + 48, ((panelY + 49) + 91) - i,
                                (panelX + 14) + 100,
                                ((panelY + 49) + 91) - i, 20, (i == 0) ? 0 : 1286315, paintFlags - 1);
                        break;
                    case 3:
                        Renderer.drawImage(161, (panelX + 14) + 100, (panelY + 49) + 46, 20, (byte) 3, paintFlags - 1);
                        break;
                    default:
                        break;
                }
            }
        }
        // The fill is 52 = 114 - 62 wide, matching the edge lines above it.
        Renderer.drawRect((byte) 1, (panelX + 14) + 48, panelY + 51, 52, 88, true, 20, 214110, paintFlags - 1);
        // The frame is built from slices of image 249: rows 0–29 for the body, rows from 42 for
        // the lower edge, and columns from 162 for the right end.
        Renderer.drawImageRegion(249, panelX + 8, panelY + 114 + 38, 0, 0, 158, 30, 20, (byte) 0, paintFlags - 1);
        Renderer.drawImageRegion(249, panelX + 8, panelY + 114 + 68, 0, 42, 158, 6, 20, (byte) 0, paintFlags - 1);
        Renderer.drawImageRegion(249, (panelX + 8) + 153, panelY + 114 + 38, 162, 0, 7, 30, 20, (byte) 0, paintFlags - 1);
        Renderer.drawImageRegion(249, (panelX + 8) + 153,
                panelY + 114 + 68, 162, 42,
                8, 8, 20, (byte) 0, paintFlags - 1);
        Renderer.drawImageRegion(12, panelX, panelY + 189, 0, 0, 72, 15, 20, (byte) 0, paintFlags);
        Renderer.drawImageRegion(12, panelX + 72, panelY + 189, 0, 0, 72, 15, 20, (byte) 0, paintFlags);
        Renderer.drawImageRegion(12, panelX + 144, panelY + 189, 0, 0, 32, 15, 20, (byte) 0, paintFlags);
    }

    public void drawHeroList(int selectedTab) {
        int panelX = GameScreen.hud.cameraX;
        int panelY = GameScreen.hud.cameraY;
        drawHeroPanel(panelX, panelY, 10000);
        // Tab strip along the top; the selected tab is raised
        byte[] iconIndices = {0, 1, 2, 3, 4, 5};
        for (int i = 0; i < iconIndices.length; i++) {
            // Tabs are spaced 27 pixels apart, so six span x + 7 to x + 169. The selected tab
            // takes its background from source x 0, the others from x 27.
            Renderer.drawImageRegion(174, panelX + 7 + i * 27, panelY + 25, 27 * ((i == selectedTab) ? 0 : 1), 0, 27, 19, 36, (byte) 0, 10000);
            // The icon row is 13 * index, and the selected tab uses the second 25-pixel column.
            Renderer.drawImageRegion(167, panelX + 7 + i * 27, panelY + 23,
                    25 * ((i == selectedTab) ? 1 : 0),
                    13 * iconIndices[i], 25, 13, 36, (byte) 0, 10000);
        }
        drawHeaderBar(panelX + 30, panelY + 31, buttonRects2[0], true, 98, 18, 10000);
        // selectedIndex must be a valid index into resetBytes.
        Hero hero = GameScreen.heroes[GameScreen.resetBytes[selectedIndex]];
        for (int i = 0; i < GameScreen.resetBytes.length; i++)
            drawMemberCard(panelX + 20, panelY + 26, 10000, GameScreen.heroes[GameScreen.resetBytes[selectedIndex]], i == cursor, false);
        Renderer.drawImage(3, (panelX + 30) - 12, panelY + 35, 20, (byte) 1, 10000);
        Renderer.drawImage(3, panelX + 30 + 98 + 20, panelY + 35, 20, (byte) 0, 10000);
        int listX = panelX + 18;
        int panelTop = panelY + 53;
        int itemCount = 0;
        if (hero.skillList != null)
            drawCursorBox(listX, panelTop + cursor * 28, 105, buttonRects[2], 10001);
        for (int k = 0; k < 3; k++)
            drawWindowFrame(listX, panelTop + k * 28, 105, 10000);
        if (hero.skillList != null) {
            itemCount = hero.skillList.length;
            // Three visible rows starting at the scroll offset
            for (int j = itemOffset; j < Math.min(itemOffset + 3, itemCount); j++) {
                int row = j - itemOffset;
                // This centres the text in a 25-pixel row: (25 - 18) / 2 = 3 pixels down.
                Renderer.drawText((byte) 4, GameScreen.skills[hero.skillList[j]].name, listX + 10, panelTop + (25 - lineHeight) / 2 + 28 * row, 20, 0, 10002);
                // Only the row under the cursor shows its description in the box below the list.
                if (cursor + itemOffset == j)
                    drawScrollingText(hero.skillList != null ? GameScreen.skills[hero.skillList[cursor + itemOffset]].description : "\u7a7a", 2, panelX + 12, panelY + 151, 150, 26, 0, 10000);
            }
        }
        drawScrollBar(listX + 140, panelTop, 88, 245, 3, itemCount, itemOffset, 10005);
        drawNavArrowsRight(panelX, panelY, 20, true, true, 10000);
    }

    public static void buildActiveTasks() {
        int[] taskIds = GameScreen.activeTaskIds();
        int totalActive = 0;
        if (taskIds != null)
            for (int j = 0; j < taskIds.length; j++) {
                if (GameScreen.isTaskVisible(taskIds[j])) totalActive++;
            }
        int[] activeIds = null;
        if (totalActive != 0) {
            activeIds = new int[totalActive];
            int k = 0;
            // taskIds is non-null here because totalActive can only be non-zero when it was.
            // isTaskVisible must give the same answers in both passes, or activeIds overflows or
            // keeps trailing zeros.
            for (int i = 0; i < taskIds.length; i++) {
                if (GameScreen.isTaskVisible(taskIds[i])) activeIds[k++] = taskIds[i];
            }
        }
        // With no visible task, the lists become one placeholder label keyed 'A', so they are
        // never empty.
        if (activeIds == null) {
            activeLabels = new String[]{"\u65e0\u4efb\u52a1"};
            activeKeys = new Character[]{new Character('A')};
            return;
        }
        Vector<String> labels = new Vector<String>();
        Vector<Object> keys = new Vector<Object>();
        // Split each task text into 6-character lines; "#x" sets the key character for what follows
        for (int i = 0; i < activeIds.length; i++) {
            StringBuffer line = new StringBuffer();
            String taskText = GameScreen.taskDescs[activeIds[i]];
            int len = taskText.length();
            // The key resets to 'A' for each task, so a key never carries over to the next task's
            // lines.
            char keyChar = 'A';
            for (int j = 0; j < len; j++) {
                char ch = taskText.charAt(j);
                if (ch == '#') {
                    // A '#' must never be the last character, since the character after it is read
                    // unchecked. The '#' and its key character are both left out of the label
                    // text.
                    keyChar = taskText.charAt(++j);
                } else {
                    line.append(ch);
                }
                // A label takes the key that is current when it fills, so text before a mid-line
                // '#' gets the later key. For example, "abcdefgh" with no '#' gives "abcdef" and
                // "gh", both keyed 'A'.
                if (line.length() == 6) {
                    labels.addElement(line.toString());
                    keys.addElement(new Character(keyChar));
                    line = new StringBuffer();
                }
            }
            if (line.length() != 0) {
                labels.addElement(line.toString());
                keys.addElement(new Character(keyChar));
            }
        }
        activeLabels = new String[labels.size()];
        labels.copyInto(activeLabels);
        activeKeys = new Character[keys.size()];
        keys.copyInto(activeKeys);
    }

    public static void buildInactiveTasks() {
        int[] taskIds = GameScreen.activeTaskIds();
        int totalInactive = 0;
        if (taskIds != null)
            for (int j = 0; j < taskIds.length; j++) {
                if (!GameScreen.isTaskVisible(taskIds[j])) totalInactive++;
            }
        int[] inactiveIds = null;
        if (totalInactive != 0) {
            inactiveIds = new int[totalInactive];
            int k = 0;
            // taskIds is non-null here because totalInactive can only be non-zero when it was.
            // This pass must match the counting pass exactly.
            for (int i = 0; i < taskIds.length; i++) {
                if (!GameScreen.isTaskVisible(taskIds[i])) inactiveIds[k++] = taskIds[i];
            }
        }
        // With nothing inactive, the lists become one placeholder label keyed 'A', so they are
        // never empty.
        if (inactiveIds == null) {
            inactiveLabels = new String[]{"\u65e0\u4efb\u52a1"};
            inactiveKeys = new Character[]{new Character('A')};
            return;
        }
        Vector<String> labels = new Vector<String>();
        Vector<Object> keys = new Vector<Object>();
        // Split each task text into 6-character lines; "#x" sets the key character for what follows
        for (int i = 0; i < inactiveIds.length; i++) {
            StringBuffer line = new StringBuffer();
            String taskText = GameScreen.taskDescs[inactiveIds[i]];
            int len = taskText.length();
            char keyChar = 'A';
            for (int j = 0; j < len; j++) {
                char ch = taskText.charAt(j);
                if (ch == '#') {
                    keyChar = taskText.charAt(++j);
                } else {
                    line.append(ch);
                }
                if (line.length() == 6) {
                    labels.addElement(line.toString());
                    keys.addElement(new Character(keyChar));
                    line = new StringBuffer();
                }
            }
            if (line.length() != 0) {
                labels.addElement(line.toString());
                keys.addElement(new Character(keyChar));
            }
        }
        inactiveLabels = new String[labels.size()];
        labels.copyInto(inactiveLabels);
        inactiveKeys = new Character[keys.size()];
        keys.copyInto(inactiveKeys);
    }

    private void drawTeamView(int selectedTab) {
        int panelX = GameScreen.hud.cameraX;
        int panelY = GameScreen.hud.cameraY;
        drawLayoutB(panelX, panelY, 10000);
        // Tab strip along the top; the selected tab is raised
        byte[] iconIndices = {0, 1, 2, 3, 4, 5};
        for (int i = 0; i < iconIndices.length; i++) {
            Renderer.drawImageRegion(174, panelX + 7 + i * 27, panelY + 25, 27 * ((i == selectedTab) ? 0 : 1), 0, 27, 19, 36, (byte) 0, 10000);
            Renderer.drawImageRegion(167, panelX + 7 + i * 27, panelY + 23,
                    25 * ((i == selectedTab) ? 1 : 0),
                    13 * iconIndices[i], 25, 13, 36, (byte) 0, 10000);
        }
        Renderer.drawImage(269, panelX + 12, panelY + 34, 20, (byte) 0, 10000);
        Renderer.drawImage(269, panelX + 12, panelY + 125, 20, (byte) 0, 10000);
        Renderer.drawImageFrame(243, panelX + 15, panelY + 41, iconRects2[2], 20, (byte) 0, 10000);
        Renderer.drawImageFrame(243, panelX + 15, panelY + 132, iconRects2[3], 20, (byte) 0, 10000);
        int bgX = panelX + 44;
        int bgY = panelY + 31;
        // Slots from index 3 on sit 14 pixels lower, below the divider
        if (leaderSlot > 2) {
            drawMeterFrame(bgX, bgY + 14 + leaderSlot * 27, 10001);
        } else if (lastMenuIndex > 2 && fightConfirmed) {
            drawMeterFrame(bgX, bgY + leaderSlot * 27, 10001);
            drawMeterFrameAlt(bgX, bgY + 14 + lastMenuIndex * 27, 10001);
        } else if (cancelable) {
            drawMeterFrame(bgX, bgY + leaderSlot * 27, 10001);
        } else if (fightConfirmed) {
            drawMeterFrame(bgX, bgY + leaderSlot * 27, 10001);
            drawMeterFrameAlt(bgX, bgY + lastMenuIndex * 27, 10001);
        }
        // The three front slots sit 27 pixels apart; the two reserve tracks start at panelY + 126.
        for (int m = 0; m < 3; m++)
            drawSliderTrack(bgX, bgY + m * 27, 10000, false);
        int reserveX = panelX + 44;
        int reserveY = panelY + 126;
        for (int m = 0; m < 2; m++)
            drawSliderTrack(reserveX, reserveY + m * 27, 10000, false);
        for (int i = 0; i < GameScreen.resetBytes.length; i++) {
            int keyIndex = 0;
            for (int j = 0; j < GameScreen.keyBytes.length; j++) {
                if (GameScreen.resetBytes[i] == GameScreen.keyBytes[j]) {
                    keyIndex = j;
                    break;
                }
            }
            // Members from index 3 on are drawn in the lower group, 13 pixels further down.
            if (i >= 3)
                drawMemberCard(bgX, bgY + 13 + 27 * i, 10000, GameScreen.heroes[GameScreen.resetBytes[i]], i == leaderSlot, false);
            else
                drawMemberCard(bgX, bgY + 27 * i, 10000, GameScreen.heroes[GameScreen.resetBytes[i]], i == leaderSlot, false);
        }
        drawNavArrowsAlt(panelX, panelY, 20, true, true, 10000);
    }

    public void swapMembers(int key1, int key2) {
        if (GameScreen.resetBytes.length > 1) {
            // Here k indexes temp, so resetBytes may hold at most five members.
            byte[] temp = {0, 0, 0, 0, 0};
            // This takes the first slot holding key1 and the first holding key2, swaps them once,
            // and returns. If either key is absent, nothing changes and keyBytes is not resynced.
            for (int k = 0; k < GameScreen.resetBytes.length; k++) {
                for (int l = 0; l < GameScreen.resetBytes.length; l++)
                    if (GameScreen.resetBytes[k] == key1 && GameScreen.resetBytes[l] == key2) {
                        temp[k] = GameScreen.resetBytes[k];
                        GameScreen.resetBytes[k] = GameScreen.resetBytes[l];
                        GameScreen.resetBytes[l] = temp[k];
                        // keyBytes is overwritten from the front of resetBytes, so it must be no
                        // longer than resetBytes.
                        for (int n = 0; n < GameScreen.keyBytes.length; n++)
                            GameScreen.keyBytes[n] = GameScreen.resetBytes[n];
                        return;
                    }
            }
        }
    }
}
