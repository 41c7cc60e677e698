import javax.microedition.lcdui.Canvas;

// Screen-drawing class. The routines here draw menus, stats panels, info panels and simple
// panels. Members used here but declared elsewhere in the class:
//   void drawPanel(int x, int y, int[] rect, boolean flag, int w, int h, int layer)
//   public static void drawNumber5(short image, int value, int x, int y, int step, int layer, boolean flag)
public final class GameCanvas
        extends Canvas {
    protected static final byte FRAME_KIND = 3;
    /**
     * Source regions of image 11 as {x, y, w, h}: a 30x30 frame corner and an 8x7 small corner.
     */
    static int[][] iconRects = {{0, 0, 30, 30}, {30, 0, 8, 7}};
    static int[][] buttonRects2 = {{0, 0, 19, 18}, {19, 0, 19, 18}, {27, 0, 22, 18}};

    public static void drawMenu(int port, int station, int layer) {
        // Blanks the whole 176x220 screen at the camera origin. The frame itself is placed by port
        // and station, so the two origins can differ.
        Renderer.drawRect((byte) 1, Camera.cameraX, Camera.cameraY, 176, 220, true, 20, 0, layer);
        // The outline starts at y+1, so 1 + 203 puts its bottom at y+204. This is the same row
        // where the 15-px footer drawn from y+189 ends.
        Renderer.drawRect((byte) 1, port, station + 1, 175, 203, false, 20, 15658683, 12000);
        // The header is tiled from a 72-px-wide strip of image 12: 72 + 72 + 32 = 176, the full
        // screen width.
        Renderer.drawImageRegion(12, port, station, 0, 0, 72, 25, 20, (byte) 0, layer);
        Renderer.drawImageRegion(12, port + 72, station, 0, 0, 72, 25, 20, (byte) 0, layer);
        Renderer.drawImageRegion(12, port + 72 * 2, station, 0, 0, 32, 25, 20, (byte) 0, layer);
        Renderer.drawRect((byte) 1, port, station + 25, 3, 164, true, 20, 29586, layer);
        Renderer.drawRect((byte) 1, port + 176 - 3, station + 25, 3, 164, true, 20, 29586, layer);
        // iconRects[0] is the 30x30 corner. The right corners pass 24 instead of 20, with x at the
        // right bar's inner edge. In Graphics, 24 is TOP|RIGHT and 20 is TOP|LEFT, so with those
        // anchors a corner ends at x+173, where the 3-px bar begins.
        Renderer.drawImageRect(11, port + 3, station + 25, iconRects[0], 20, (byte) 0, layer);
        Renderer.drawImageRect(11, port + 176 - 3, station + 25, iconRects[0], 24, (byte) 1, layer);
        Renderer.drawImageRect(11, port + 3, station + 25 + 112, iconRects[0], 20, (byte) 2, layer);
        Renderer.drawImageRect(11, port + 176 - 3, station + 25 + 112, iconRects[0], 24, (byte) 3, layer);
        // Four adjacent 1-px lines make each 4-px frame band, and lines 0 and 2 share a colour.
        // The vertical bands run from y+55 to y+137, between the 30x30 top corners (y+25..55) and
        // bottom corners (y+137..167). The horizontal bands run from x+33 to x+143, and the bottom
        // one counts up from y+166 to y+163.
        for (int i = 0; i < 4; i++) {
            Renderer.drawLine((byte) 3, port + 3 + i * 1, station + 25 + 30, port + 3 + i * 1, station + 25 + 30 + 82, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            Renderer.drawLine((byte) 3, port + 176 - 3 - 1 - i * 1, station + 25 + 30, port + 176 - 3 - 1 - i * 1, station + 25 + 30 + 82, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            Renderer.drawLine((byte) 3, port + 3 + 30, station + 25 + i * 1, port + 176 - 3 - 30, station + 25 + i * 1, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            Renderer.drawLine((byte) 3, port + 3 + 30, station + 25 + 60 + 81 - i * 1, port + 176 - 3 - 30, station + 25 + 60 + 81 - i * 1, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
        }
        // These two overlapping fills form a cross that stops at the inner edge of the bands. One
        // is 110x134 from (x+33, y+29) to y+163, and the other is 162x82 from (x+7, y+55) to
        // x+169.
        Renderer.drawRect((byte) 1, port + 3 + 30, station + 25 + 4, 110, 134, true, 20, 628154, layer);
        Renderer.drawRect((byte) 1, port + 3 + 4, station + 25 + 30, 162, 82, true, 20, 628154, layer);
        Renderer.drawImage(13, port + 3, station + 142 + 25, 20, (byte) 0, layer);
        Renderer.drawImageRegion(12, port, station + 164 + 25, 0, 0, 72, 15, 20, (byte) 0, layer);
        Renderer.drawImageRegion(12, port + 72, station + 164 + 25, 0, 0, 72, 15, 20, (byte) 0, layer);
        Renderer.drawImageRegion(12, port + 72 * 2, station + 164 + 25, 0, 0, 32, 15, 20, (byte) 0, layer);

    }

    public static void drawStatsPanel(int screenX, int screenY, int layer) {
        // The blackout uses layer - 3 and the outline uses layer + 100, both relative to the
        // caller. drawMenu instead fixes the outline at 12000.
        Renderer.drawRect((byte) 1, Camera.cameraX, Camera.cameraY, 176, 220, true, 20, 0, layer - 3);
        Renderer.drawRect((byte) 1, screenX, screenY + 1, 175, 203, false, 20, 15658683, layer + 100);
        // The header here is 15 px high and cut from source x 72. The side bars run 174 px from
        // y+15 to y+189, and the corners sit at y+15 and y+159.
        Renderer.drawImageRegion(12, screenX, screenY, 72, 0, 72, 15, 20, (byte) 0, layer);
        Renderer.drawImageRegion(12, screenX + 72, screenY, 72, 0, 72, 15, 20, (byte) 0, layer);
        Renderer.drawImageRegion(12, screenX + 72 * 2, screenY, 72, 0, 32, 15, 20, (byte) 0, layer);
        Renderer.drawRect((byte) 1, screenX, screenY + 15, 3, 174, true, 20, 29586, layer);
        Renderer.drawRect((byte) 1, screenX + 176 - 3 - 1, screenY + 15, 3, 174, true, 20, 29586, layer);
        Renderer.drawImageRect(11, screenX + 3, screenY + 15, iconRects[0], 20, (byte) 0, layer);
        Renderer.drawImageRect(11, screenX + 176 - 3, screenY + 15, iconRects[0], 24, (byte) 1, layer);
        Renderer.drawImageRect(11, screenX + 3, screenY + 15 + 144, iconRects[0], 20, (byte) 2, layer);
        Renderer.drawImageRect(11, screenX + 176 - 3, screenY + 15 + 144, iconRects[0], 24, (byte) 3, layer);
        for (int i = 0; i < 4; i++) {
            Renderer.drawLine((byte) 3, screenX + 3 + i * 1, screenY + 15 + 30, screenX + 3 + i * 1, screenY + 15 + 30 + 114, 20,
                    (i == 0) || i == 2 ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            Renderer.drawLine((byte) 3, screenX + 176 - 3 - 1 - i * 1, screenY + 15 + 30, screenX + 176 - 3 - 1 - i * 1, screenY + 15 + 30 + 114, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            Renderer.drawLine((byte) 3, screenX + 3 + 30, screenY + 15 + i * 1, screenX + 176 - 3 - 30, screenY + 15 + i * 1, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            Renderer.drawLine((byte) 3, screenX + 3 + 30, screenY + 25 + 60 + 103 - i * 1, screenX + 176 - 3 - 30, screenY + 25 + 60 + 103 - i * 1, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
        }
        // Each edge line is drawn twice, one pixel apart, with colour 0 first and 1286315 second.
        // The four image-161 corners, with transforms 0 to 3, are drawn on both passes at the same
        // spots.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                switch (j) {
                    case 0:
                        Renderer.drawImage(161, screenX + 3 + 7, screenY + 15 + 28, 20, (byte) 0, layer);
                        Renderer.drawLine((byte) 3, screenX + 10 + 48, screenY + 15 + 28 + i * 1, screenX + 3 + 7 + 48 + 60, screenY + 15 + 28 + i * 1, 20,
                                i == 0 ? 0 : 1286315, layer);
                        break;
                    case 1:
                        Renderer.drawImage(161, screenX + 3 + 7 + 48 + 60, screenY + 15 + 28, 20, (byte) 1, layer);
                        Renderer.drawLine((byte) 3, screenX + 10 + i * 1, screenY + 15 + 28 + 4 + 42, screenX + 10 + i * 1, screenY + 15 + 28 + 4 + 42 + 25 + 46, 20,
                                i == 0 ? 0 : 1286315, layer);
                        break;
                    case 2:
                        Renderer.drawImage(161, screenX + 3 + 7, screenY + 15 + 28 + 52 + 33, 20, (byte) 2, layer);
                        Renderer.drawLine((byte) 3, screenX + 10 + 48, screenY + 43 + 130 - i * 1, screenX + 10 + 108, screenY + 43 + 130 - i * 1, 20,
                                i == 0 ? 0 : 1286315, layer);
                        break;
                    case 3:
                        Renderer.drawImage(161, screenX + 3 + 7 + 48 + 60, screenY + 15 + 28 + 52 + 33, 20, (byte) 3, layer);
                        Renderer.drawLine((byte) 3, screenX + 10 + 155 - i * 1, screenY + 43 + 46, screenX + 10 + 155 - i * 1, screenY + 43 + 47 + 46, 20,
                                i == 0 ? 0 : 1286315, layer);
                        break;
                    default:
                        break;
                }
            }
        }
        // The backing fills sit two layer steps below the frame: the outer one is 169x169 from
        // (x+3, y+19), and the inner one is 154x129 from (x+11, y+45).
        Renderer.drawRect((byte) 1, screenX + 3, screenY + 15 + 4, 169, 169, true, 20, 628154, layer - 2);
        Renderer.drawRect((byte) 1, screenX + 11, screenY + 45, 154, 129, true, 20, 214110, layer - 2);
        Renderer.drawImageRegion(12, screenX, screenY + 164 + 25, 0, 0, 72, 15, 20, (byte) 0, layer);
        Renderer.drawImageRegion(12, screenX + 72, screenY + 164 + 25, 0, 0, 72, 15, 20, (byte) 0, layer);
        Renderer.drawImageRegion(12, screenX + 72 * 2, screenY + 164 + 25, 0, 0, 32, 15, 20, (byte) 0, layer);

    }

    /**
     * This is an instance method, unlike the other panel routines, because it calls drawPanel,
     * which is declared without static. Callers need a GameCanvas instance.
     */
    public void drawInfoPanel(int screenX, int screenY, int layer) {
        Renderer.drawRect((byte) 1, Camera.cameraX, Camera.cameraY, 176, 220, true, 20, 0, layer - 2);
        Renderer.drawRect((byte) 1, screenX, screenY + 1, 175, 203, false, 20, 15658683, 12000);
        Renderer.drawImageRegion(12, screenX, screenY, 0, 0, 72, 25, 20, (byte) 0, layer);
        Renderer.drawImageRegion(12, screenX + 72, screenY, 0, 0, 72, 25, 20, (byte) 0, layer);
        Renderer.drawImageRegion(12, screenX + 72 * 2, screenY, 0, 0, 32, 25, 20, (byte) 0, layer);
        Renderer.drawRect((byte) 1, screenX, screenY + 25, 3, 164, true, 20, 29586, layer);
        Renderer.drawRect((byte) 1, screenX + 176 - 3, screenY + 25, 3, 164, true, 20, 29586, layer);
        Renderer.drawRect((byte) 1, screenX + 73 + 6, screenY + 1 + 25, 5, 40, true, 20, 29586, layer);
        drawPanel(screenX + 1, screenY + 25, buttonRects2[0], true, 62, 18, 10000);
        Renderer.drawImage(3, screenX + 8, screenY + 25 + 5, 20, (byte) 1, 10000);
        Renderer.drawImage(3, screenX + 8 + 40 + 17, screenY + 25 + 5, 20, (byte) 0, 10000);

        // Bands at x+2..5 and x+78..75 run from y+42 to y+65 and frame the 71x23 fill drawn below.
        for (int i = 0; i < 4; i++) {
            Renderer.drawLine((byte) 3, screenX + 2 + 0 + i * 1, screenY + 25 + 12 + 5, screenX + 2 + 0 + i * 1, screenY + 25 + 12 + 5 + 17 + 6, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            Renderer.drawLine((byte) 3, screenX + 61 + 17 - i * 1, screenY + 25 + 12 + 5, screenX + 61 + 17 - i * 1, screenY + 25 + 12 + 5 + 17 + 6, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
        }
        Renderer.drawRect((byte) 1, screenX + 4 + 2, screenY + 25 + 12 + 6, 71, 23, true, 20, 628154, layer - 1);

        for (int i = 0; i < 4; i++) {
            Renderer.drawLine((byte) 3, screenX + 80 + 1, screenY + 25 + i * 1, screenX + 176 - 3, screenY + 25 + i * 1, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            Renderer.drawLine((byte) 3, screenX + 3, screenY + 25 + 60 + 103 - i * 1, screenX + 176 - 3, screenY + 25 + 60 + 103 - i * 1, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
        }

        // Frame of the left column. An 8x7 corner sits at y+66, with a band beside it from x+7 to
        // x+81. A vertical band runs from y+73, just under the corner, down to y+182, where the
        // lower corner is drawn with transform 2.
        Renderer.drawImageRect(11, screenX + 1, screenY + 25 + 41, iconRects[1], 20, (byte) 0, 10000);
        for (int i = 0; i < 4; i++) {
            Renderer.drawLine((byte) 3, screenX + 7, screenY + 25 + 41 + i * 1, screenX + 81, screenY + 25 + 41 + i * 1, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770
                    , 10000);
            Renderer.drawLine((byte) 3, screenX + 1 + i * 1, screenY + 25 + 41 + 7, screenX + 1 + i * 1, screenY + 204 - 22, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770
                    , 10000);
        }
        Renderer.drawImageRect(11, screenX + 1, screenY + 204 - 22, iconRects[1], 20, (byte) 2, 10000);
        // The column divider covers x+81..84 from y+25 to y+183. The outer right band counts down
        // from x+176.
        for (int i = 0; i < 4; i++) {
            Renderer.drawLine((byte) 3, screenX + 81 + i * 1, screenY + 25, screenX + 81 + i * 1, screenY + 204 - 21, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770
                    , 10000);
            Renderer.drawLine((byte) 3, screenX + 176 - i * 1, screenY + 25, screenX + 176 - i * 1, screenY + 204 - 22, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770
                    , layer);
        }

        // Draws four rows of cells 27 px apart, starting at y+74 (74, 101, 128, 155). Each cell is
        // 64x24: a 28-px left piece, an 8-px slice taken from x 5 of image 250, and a 28-px right
        // piece drawn with transform 1. The same three pieces repeat 12 px lower with transforms 2
        // and 3. This leaves a 3-px gap between rows; j only sets the order of the four quarters.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                switch (j) {
                    case 0:
                        Renderer.drawImageRegion(250, screenX + 11, screenY + 74 + i * 27, 0, 0, 28, 12, 20, (byte) 0, layer);
                        break;
                    case 1:
                        Renderer.drawImageRegion(250, screenX + 11 + 28, screenY + 74 + i * 27, 5, 0, 8, 12, 20, (byte) 0, layer);
                        Renderer.drawImageRegion(250, screenX + 11 + 28 + 8, screenY + 74 + i * 27, 0, 0, 28, 12, 20, (byte) 1, layer);
                        break;
                    case 2:
                        Renderer.drawImageRegion(250, screenX + 11, screenY + 74 + 12 + i * 27, 0, 0, 28, 12, 20, (byte) 2, layer);
                        break;
                    case 3:
                        Renderer.drawImageRegion(250, screenX + 11 + 28, screenY + 74 + 12 + i * 27, 5, 0, 8, 12, 20, (byte) 3, layer);
                        Renderer.drawImageRegion(250, screenX + 11 + 28 + 8, screenY + 74 + 12 + i * 27, 0, 0, 28, 12, 20, (byte) 3, layer);
                        break;
                    default:
                        break;
                }
            }
        }

        Renderer.drawImageRect(11, screenX + 80 + 1, screenY + 25, iconRects[1], 20, (byte) 0, 10000);
        Renderer.drawImageRect(11, screenX + 176 - 9, screenY + 25, iconRects[1], 20, (byte) 1, 10000);
        Renderer.drawImageRect(11, screenX + 176 - 9, screenY + 204 - 22, iconRects[1], 20, (byte) 3, 10000);

        // This band splits the right column at y+95..98.
        for (int i = 0; i < 4; i++) {
            Renderer.drawLine((byte) 3, screenX + 85, screenY + 95 + i * 1, screenX + 85 + 88, screenY + 95 + i * 1, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
        }

        drawPanel(screenX + 96, screenY + 101, buttonRects2[0], true, 42, 18, 10000);
        Renderer.drawImageRegion(20, screenX + 96 + 7, screenY + 101 + 3, 0, 47, 47, 11, 20, (byte) 0, layer);
        // The left fill reaches (x+81, y+185), and the right fill reaches (x+175, y+187).
        Renderer.drawRect((byte) 1, screenX + 4, screenY + 25 + 41 + 4, 77, 115, true, 20, 628154, layer - 1);
        Renderer.drawRect((byte) 1, screenX + 81 + 4, screenY + 25 + 4, 90, 158, true, 20, 628154, layer - 1);

        // Three nested round rects. The outline is 72x58 at (x+89, y+124), and the next ring is
        // 70x56, inset by 1. The filled 67x53 is inset by 3 at top and left, which leaves 2 px at
        // right and bottom.
        Renderer.drawRoundRect((byte) 0, screenX + 89, screenY + 99 + 25, 72, 58, 6, 6, false, 20, 14930, layer);
        Renderer.drawRoundRect((byte) 0, screenX + 89 + 1, screenY + 99 + 25 + 1, 72 - 2, 58 - 2, 6, 6, false, 20, 0, layer);
        Renderer.drawRoundRect((byte) 0, screenX + 89 + 3, screenY + 99 + 25 + 3, 72 - 5, 58 - 5, 6, 6, true, 20, 214110, layer);
        Renderer.drawImageRegion(12, screenX, screenY + 164 + 25, 0, 0, 72, 15, 20, (byte) 0, layer);
        Renderer.drawImageRegion(12, screenX + 72, screenY + 164 + 25, 0, 0, 72, 15, 20, (byte) 0, layer);
        Renderer.drawImageRegion(12, screenX + 72 * 2, screenY + 164 + 25, 0, 0, 32, 15, 20, (byte) 0, layer);

    }

    /**
     * Draws a vertical gauge of four numbers. bodyValue sits in the top cap at y+38, then level, i
     * and j at y+51, y+65 and y+79 (y+51 + k*14). Each row is a 14-px left piece at x+110 plus a
     * 48-px right piece at x+124, 62 wide in all. The right pieces and numbers always go to layer
     * 10000; the left pieces go to the caller's layer.
     */
    public static void drawStatusRow(int screenX, int screenY, int bodyValue, int level, int i, int j, int layer) {
        Renderer.drawImage(140, screenX + 86, screenY + 32, 20, (byte) 0, layer);
        Renderer.drawImageRegion(141, screenX + 86 + 24, screenY + 32, 0, 0, 14, 18, 20, (byte) 0, layer);
        Renderer.drawImageRegion(141, screenX + 86 + 24 + 14, screenY + 32, 0, 0, 48, 18, 20, (byte) 0, 10000);
        Renderer.drawImageRegion(141, screenX + 86 + 24 + 19, screenY + 32 + 5, 0, 18, 42, 10, 20, (byte) 0, 10000);
        Renderer.drawImageRegion(141, screenX + 86 + 24 + 3, screenY + 32 + 5, 0, 18, 16, 18, 20, (byte) 0, layer);
        drawNumber5((short) 241, bodyValue, screenX + 86 + 24 + 10, screenY + 32 + 6, 1, 10000, true);
        // The two middle pieces at y+47 and y+62 use a 16-px-high source from row 3. They fit
        // between the 18-px caps at y+32 and y+75, and the lower cap is drawn with transform 2.
        for (int k = 1; k < 3; k++) {
            Renderer.drawImageRegion(141, screenX + 86 + 24 + 14, screenY + 32 + k * 15, 0, 3, 48, 16, 20, (byte) 0, 10000);
            Renderer.drawImageRegion(141, screenX + 86 + 24, screenY + 32 + k * 15, 0, 3, 14, 16, 20, (byte) 0, layer);
        }
        Renderer.drawImageRegion(141, screenX + 86 + 24 + 14, screenY + 32 + 42 + 1, 0, 0, 48, 18, 20, (byte) 2, 10000);
        Renderer.drawImageRegion(141, screenX + 86 + 24, screenY + 32 + 42 + 1, 0, 0, 14, 18, 20, (byte) 2, layer);
        for (int k = 0; k < 3; k++) {
            Renderer.drawImageRegion(141, screenX + 86 + 24 + 19, screenY + 32 + 18 + k * 14, 0, 18, 42, 10, 20, (byte) 0, 10000);
            Renderer.drawImageRegion(141, screenX + 86 + 24 + 3, screenY + 32 + 18 + k * 14, 0, 18, 16, 18, 20, (byte) 0, layer);
            if (k == 0) {
                drawNumber5((short) 241, level, screenX + 86 + 24 + 10, screenY + 32 + 4 + 10 + 5 + k * 14, 1, 10000, true);
            }
            if (k == 1) {
                drawNumber5((short) 241, i, screenX + 86 + 24 + 10, screenY + 32 + 4 + 10 + 5 + k * 14, 1, 10000, true);
            }
            if (k == 2) {
                drawNumber5((short) 241, j, screenX + 86 + 24 + 10, screenY + 32 + 4 + 10 + 5 + k * 14, 1, 10000, true);
                // Only after j, a 5x8 glyph from x 55 of image 241, the same image given to
                // drawNumber5, is placed 27 px right of the number's start.
                Renderer.drawImageRegion(241, screenX + 86 + 24 + 27, screenY + 32 + 4 + 10 + 5 + k * 14, 55, 0, 5, 8, 20, (byte) 0, 10000);
            }
        }
    }

    /**
     * Same frame as drawMenu, but 22 px taller inside. The bottom corners are at y+159, the side
     * bands run 104 px from y+55, and the fills are 110x156 and 162x104.
     */
    public static void drawSimplePanel(int screenX, int screenY, int layer) {
        Renderer.drawRect((byte) 1, Camera.cameraX, Camera.cameraY, 176, 220, true, 20, 0, layer);
        Renderer.drawRect((byte) 1, screenX, screenY + 1, 175, 203, false, 20, 15658683, 12000);
        Renderer.drawImageRegion(12, screenX, screenY, 0, 0, 72, 25, 20, (byte) 0, layer);
        Renderer.drawImageRegion(12, screenX + 72, screenY, 0, 0, 72, 25, 20, (byte) 0, layer);
        Renderer.drawImageRegion(12, screenX + 72 * 2, screenY, 0, 0, 32, 25, 20, (byte) 0, layer);
        Renderer.drawRect((byte) 1, screenX, screenY + 25, 3, 164, true, 20, 29586, layer);
        Renderer.drawRect((byte) 1, screenX + 176 - 3, screenY + 25, 3, 164, true, 20, 29586, layer);
        Renderer.drawImageRect(11, screenX + 3, screenY + 25, iconRects[0], 20, (byte) 0, layer);
        Renderer.drawImageRect(11, screenX + 176 - 3, screenY + 25, iconRects[0], 24, (byte) 1, layer);
        Renderer.drawImageRect(11, screenX + 3, screenY + 25 + 112 + 22, iconRects[0], 20, (byte) 2, layer);
        Renderer.drawImageRect(11, screenX + 176 - 3, screenY + 25 + 112 + 22, iconRects[0], 24, (byte) 3, layer);
        for (int i = 0; i < 4; i++) {
            Renderer.drawLine((byte) 3, screenX + 3 + i * 1, screenY + 25 + 30, screenX + 3 + i * 1, screenY + 25 + 30 + 104, 0,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            Renderer.drawLine((byte) 3, screenX + 176 - 3 - 1 - i * 1, screenY + 25 + 30, screenX + 176 - 3 - 1 - i * 1, screenY + 25 + 30 + 104, 0,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            Renderer.drawLine((byte) 3, screenX + 3 + 30, screenY + 25 + i * 1, screenX + 176 - 3 - 30, screenY + 25 + i * 1, 0,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            Renderer.drawLine((byte) 3, screenX + 3 + 30, screenY + 25 + 60 + 103 - i * 1, screenX + 176 - 3 - 30, screenY + 25 + 60 + 103 - i * 1, 0,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
        }

        Renderer.drawRect((byte) 1, screenX + 3 + 30, screenY + 25 + 4, 110, 156, true, 20, 628154, layer);
        Renderer.drawRect((byte) 1, screenX + 3 + 4, screenY + 25 + 30, 162, 104, true, 20, 628154, layer);

        Renderer.drawImageRegion(12, screenX, screenY + 164 + 25, 0, 0, 72, 15, 20, (byte) 0, layer);
        Renderer.drawImageRegion(12, screenX + 72, screenY + 164 + 25, 0, 0, 72, 15, 20, (byte) 0, layer);
        Renderer.drawImageRegion(12, screenX + 72 * 2, screenY + 164 + 25, 0, 0, 32, 15, 20, (byte) 0, layer);
    }
}
