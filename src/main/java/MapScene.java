/*
 * Loads and draws a scrolling tile map with its placed units, and answers movement and collision
 * queries against it. loadMap reads key/value properties, two layer files and a deck of spawns;
 * draw then paints background, base layer, overlay layer, units and a task flag each frame. Cells
 * are stored column by column, so cell = column * mapSize[1] + row, and each cell byte packs a
 * six-bit tile index with a two-bit draw transform. The view origin, screen size, tile size, map
 * size and spawns are static, so all instances and GameScene share them. scrollTo moves the view
 * and fires a one-shot ScriptRunner callback once the view reaches its target.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class MapScene {
    static int screenWidth;
    static int screenHeight;
    static byte tileWidth;
    static byte tileHeight;
    static int[] mapSize = new int[2];
    /**
     * Per-tile flag words parallel to tileNames, filled only when the base layer file is loaded.
     */
    short[] tileFlags;
    int viewportX;
    int viewportY;
    String[] tileNames;
    static int viewX;
    static int viewY;
    byte[] baseLayer;
    byte[] overlayLayer;
    static GameScene stage;
    /**
     * One row per placed unit: [0] type matched against spriteTable column 0, [1] x, [2] y of the
     * bottom of its hit box, [3] passed to the draw calls as a byte.
     */
    public static short[][] spawns;
    int mapId;
    String mapName;
    String mapFile;
    int weather;
    String musicFile;
    byte[] enemyIds;
    int enemyLevel;
    static short battleBackground;
    int bgm;
    public static final byte TILE_EMPTY = 0;
    public static final byte TILE_GRASS = 1;
    public static final byte TILE_WATER = 2;
    public static final byte TILE_ROCK = 3;
    public static final byte TILE_ROAD = 0;
    public static final byte TILE_WALL = 2;
    public static final byte TILE_BRIDGE = 3;
    public static final byte TILE_BLOCK = 4;
    public static final byte TILE_GOAL = 5;

    /**
     * Drops both layers before a new map is read so their memory can be reclaimed; spawns are
     * cleared separately in loadMap.
     */
    public void releaseBuffers()
    {
        baseLayer = null;
        overlayLayer = null;
        System.gc();
    }

    /**
     * Each line is split on spaces into a key and a value; unknown keys are ignored, and keys
     * absent from the lines keep their previous value, apart from enemyIds which loadMap clears
     * first.
     */
    private void parseProperties(String[] lines)
    {
        for (int i = 0; i < lines.length; i++)
        {
            String[] parts = ScriptRunner.splitTrimmed(lines[i], " ");
            if (parts[0].equals("id"))
            {
                mapId = ScriptRunner.parseInt(parts[1]);
            }
            else if (parts[0].equals("name"))
            {
                mapName = parts[1];
            }
            else if (parts[0].equals("dat"))
            {
                mapFile = parts[1];
            }
            else if (parts[0].equals("weather"))
            {
                weather = ScriptRunner.parseInt(parts[1]);
            }
            else if (parts[0].equals("music"))
            {
                musicFile = parts[1];
            }
            else if (parts[0].equals("enemys"))
            {
                // The literal value null clears the list; otherwise a comma list such as 3,7
                // becomes the bytes {3, 7}.
                if (!parts[1].equals("null"))
                {
                    String[] values = ScriptRunner.splitTrimmed(parts[1], ",");
                    enemyIds = new byte[values.length];
                    for (int j = 0; j < enemyIds.length; j++)
                    {
                        enemyIds[j] = (byte) ScriptRunner.parseInt(values[j]);
                    }
                }
                else
                {
                    enemyIds = null;
                }
            }
            else if (parts[0].equals("battleBg"))
            {
                battleBackground = (short) ScriptRunner.parseInt(parts[1]);
            }
            else if (parts[0].equals("BGM"))
            {
                // Stored zero-based: BGM 3 gives bgm 2.
                bgm = ScriptRunner.parseInt(parts[1]) - 1;
            }
            else if (parts[0].equals("enemyLevel"))
            {
                enemyLevel = ScriptRunner.parseInt(parts[1]);
            }
        }
    }

    /**
     * Setting the screen size and resetting the view here affects every instance, since these
     * fields are static.
     */
    public MapScene(GameScene parentStage, int displayWidth, int displayHeight)
    {
        screenWidth = displayWidth;
        screenHeight = displayHeight;
        setViewOrigin(0, 0);
        stage = parentStage;
    }

    public static void setViewOrigin(int originX, int originY)
    {
        viewX = originX;
        viewY = originY;
    }
    static int taskFlagScene = -1;
    static int taskFlagX;
    static int taskFlagY;

    /**
     * Drawn only when the task flag scene equals the current map id; the clip x steps 0,0,14,14
     * over four frames.
     */
    public void drawTaskFlag(int dy)
    {
        // A taskFlagScene of -1 means no flag is placed.
        if (taskFlagScene != -1 && GameScene.mapId == taskFlagScene)
        {
            // The flag's depth is taskFlagY + dy; draw passes 60.
            SpriteDrawer.drawClip(256, taskFlagX + tileWidth / 2 - 5, taskFlagY, (14 * (GameMIDlet.frameCount % 4 / 2)), 0, 14, 35, 36, (byte) 0, taskFlagY + dy);
            return;
        }
    }

    /**
     * Depth starts at the unit's y plus 30 and is then adjusted per sprite id; sprite ids 48 and
     * 49 are drawn with depth 0 instead.
     */
    public void drawDeckUnits()
    {
        if (spawns == null)
        {
            return;
        }
        for (int i = 0; i < spawns.length; i++)
        {
            // The matching spriteTable row supplies the sprite id in column 1 and the draw offsets
            // in columns 2 and 3.
            int spriteIndex = findSpriteIndex(spawns[i][0]);
            int depth = spawns[i][2] + 30;
            int dx = 0;
            switch (spriteTable[spriteIndex][1])
            {
                case 33:
                case 55:
                    depth += 40;
                    // dx shifts sprite ids 33 and 55 eight pixels left in the default draw.
                    dx = 8;
                    break;

                case 34:
                case 63:
                case 65:
                    depth += 10;
                    break;

                case 43:
                    depth -= 30;
                    break;
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 56:
                case 57:
                    depth += 40;
                    break;
            }
            switch (spriteTable[spriteIndex][1])
            {
                default:
                    SpriteDrawer.drawSprite(spriteTable[spriteIndex][1], spawns[i][1] + spriteTable[spriteIndex][2] - dx, spawns[i][2] + spriteTable[spriteIndex][3], 36, (byte) spawns[i][3], depth);
                    break;

                case 48:
                    // frameCount % 6 picks from 0,0,1,1,2,2, so each of three 17-pixel frames
                    // shows for two ticks; frameCount 9 gives index 3, frame 1, clip x 17.
                    byte[] frameSeq0 =
                    {
                        0, 0, 1, 1, 2, 2
                    };
                    SpriteDrawer.drawClip(48, spawns[i][1] + spriteTable[spriteIndex][2], spawns[i][2] + spriteTable[spriteIndex][3], (17 * frameSeq0[GameMIDlet.frameCount % frameSeq0.length]), 0, 17, 16, 36, (byte) spawns[i][3], 0);
                    break;

                case 49:
                    byte[] frameSeq1 =
                    {
                        0, 0, 1, 1, 2, 2
                    };
                    SpriteDrawer.drawClip(49, spawns[i][1] + spriteTable[spriteIndex][2], spawns[i][2] + spriteTable[spriteIndex][3], (16 * frameSeq1[GameMIDlet.frameCount % frameSeq1.length]), 0, 16, 17, 36, (byte) spawns[i][3], 0);
                    break;

                case 58:
                    // Alternates between two 12-pixel clips on even and odd blinkTick values.
                    SpriteDrawer.drawClip(58, spawns[i][1] + spriteTable[spriteIndex][2], spawns[i][2] + spriteTable[spriteIndex][3], (GameCanvas.blinkTick % 2 == 0 ? 0 : 12), 0, 12, 23, 36, (byte) spawns[i][3], depth);
                    break;

                case 59:
                    // Cycles three 48-pixel clips at x 0, 48 and 96 by blinkTick % 3.
                    SpriteDrawer.drawClip(59, spawns[i][1] + spriteTable[spriteIndex][2], spawns[i][2] + spriteTable[spriteIndex][3], (GameCanvas.blinkTick % 3 == 0 ? 0 : (GameCanvas.blinkTick % 3 == 1 ? 48 : 96)), 0, 48, 64, 36, (byte) spawns[i][3], depth);
                    break;
            }
        }
    }

    public void drawArrow(int x, int y, int depth, int index)
    {
        // The index is wrapped by the table length and entries of -1 draw nothing, so only indexes
        // that map to 0 to 5 produce an arrow; that value picks the rectangle in arrowSprites and
        // the x and y shifts in columns 0 and 3 of arrowOffsets.
        byte b = arrowIndexMap[index % arrowIndexMap.length];
        if (b < 0)
        {
            return;
        }
        SpriteDrawer.drawSpriteRect(163, x - arrowOffsets[b][0], y + arrowOffsets[b][3], arrowSprites[b], 36, (byte) 0, depth);
    }
    byte[] arrowIndexMap =
    {
        0, 1, 2, 3, 4, 5, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
        , -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1
    };
    /**
     * Columns as the code reads them: 0 spawn type, 1 sprite id, 2 and 3 x and y draw offsets, 4
     * and 5 hit box width and height, where a zero size means findSpawnAt never hits that unit.
     */
    static short[][] spriteTable =
    {
        {
            2, 37, -2, 0, 32, 64
        },
        {
            3, 36, -20, 0, 48, 32
        },
        {
            6, 63, 0, 0, 48, (12+7)
        },
        {
            7, 64, 0, 0, 12, 24
        },
        {
            8, 65, 0, 0, 53, 23
        },
        {
            9, 32, 0, 0, 80, 48
        },
        {
            10, 33, 0, 0, 0, 0
        },
        {
            11, 44, 0, 0, 48, 16
        },
        {
            12, 55, 0, 0, 0, 0
        },
        {
            13, 60, 0, 0, 64, 32
        },
        {
            14, 61, 0, 0, 64, 48
        },
        {
            15, 62, -16, 0, 48, 16
        },
        {
            16, 35, -16, 0, 48, 16
        },
        {
            17, 41, 0, 0, 128, 160
        },
        {
            18, 39, 0, 0, 64, 48
        },
        {
            19, 40, 0, 0, 16, 32
        },
        {
            21, 42, 0, 0, 32, 48
        },
        {
            24, 43, 0, 0, 224, 144
        },
        {
            30, 34, 0, 0, (23+21), 20
        },
        {
            31, 38, 0, 0, 16, (5+11)
        },
        {
            32, 45, 0, 0, 16, 16
        },
        {
            33, 46, 0, 0, 32, 16
        },
        {
            34, 48, 0, 0, 0, 0
        },
        {
            35, 49, 0, 0, 0, 0
        },
        {
            37, 50, 0, 0, 0, 0
        },
        {
            38, 51, 0, 0, 0, 0
        },
        {
            39, 52, 0, 0, 0, 0
        },
        {
            40, 53, 0, 0, 0, 0
        },
        {
            41, 54, 0, 0, 0, 0
        },
        {
            42, 56, 0, 0, 0, 0
        },
        {
            43, 57, 0, 0, 0, 0
        },
        {
            44, 58, 0, 0, 0, 0
        },
        {
            45, 59, 0, 0, 48, 64
        },
    };
    int pendingMove = 0;
    byte arrowSprites[][] =
    {
        {
            13, 32, 11, 10
        },
        {
            0, 21, 15, 11
        },
        {
            22, 18, 12, 14
        },
        {
            35, 18, 15, 20
        },
        {
            0, 0, 21, 20
        },
        {
            22, 0, 25, 17
        }
    };
    //绘制箭头
    public byte arrowOffsets[][] =
    {
        {
            6, 5, 10, 0
        },
        {
            8, 7, (10+2), -1
        },
        {
            6, 6, 18, -4
        },
        {
            8, 7, 27, -7
        },
        {
            10, 11, 36, -16
        },
        {
            12, 13, 36, -19
        },
    };
    byte arrowCells[][] =
    {
        {
            0, 0, 32, 60
        },
        {
            32, 0, 35, 60
        },
        {
            67, 0, 29, 60
        },
    };
    int backgroundScroll;
    static int shakeTimer;
    static int flashTimer;
    public static final byte DIR_NONE = 0;
    public static final byte DIR_MOVE = 1;
    public static byte scrollSpeed = 10;
    int centerX;
    int centerY;
    static boolean pendingCallback;
    ScriptRunner callbackTarget;
    String callbackArg;

    public void loadMap()
    {
        // Order matters: mapFile must come from the properties before the layers load, the base
        // layer fills tileNames before loadImages uses them, and the deck path needs mapId.
        releaseBuffers();
        spawns = null;
        centerX = screenWidth / 2;
        // The view centre sits 20 pixels below the screen centre, so clamping and scrolling keep a
        // target that far below the middle.
        centerY = screenHeight / 2 + 20;
        enemyIds = null;
        parseProperties(MapConfig.lines);
        baseLayer = loadLayer("/map/" + mapFile + "a.dat", true);
        // Both loadLayer calls overwrite the shared map and tile sizes, so the overlay file's
        // header is the one left in effect; a missing overlay file leaves overlayLayer null.
        overlayLayer = loadLayer("/map/" + mapFile + "b.dat", false);
        SpriteDrawer.loadImages(tileNames, 1);
        applyWeather(weather);
        new StringBuffer().append("/deck/").append(mapId > 99 ? "" : mapId < 10 ? "00" : "0").append(mapId).append(".dat")
                .toString();
        // Ids are zero-padded to three digits: 7 gives /deck/007.dat, 42 gives /deck/042.dat, 120
        // stays /deck/120.dat.
        String deckPath = "/deck/" + (mapId > 99 ? "" : mapId < 10 ? "00" : "0") + mapId + ".dat";
        spawns = GameScene.loadDeck(deckPath);
    }

    public static void applyWeather(int weatherType)
    {
        // Only weather types 1 and 2 start an effect; any other value does nothing.
        switch (weatherType)
        {
            case 1:
                GameScene.startWeather(1, 0, 5, 20, -1);
                break;
            case 2:
                GameScene.startWeather(2, -4, 5, 60, -1);
                break;
            default:
                break;
        }
    }

    public void clearView(Graphics graphics)
    {
        graphics.setColor(0);
        // The fill is placed at the view origin with a fixed 240 by 320 size, independent of
        // screenWidth and screenHeight.
        graphics.fillRect(viewX, viewY, 240, 320);
    }

    public void drawBaseLayer(Graphics graphics)
    {
        // start is the cell at the view's top-left: column viewX / tileWidth times the column
        // length, plus row viewY / tileHeight. With 16-pixel tiles, a column length of 20 and a
        // view at (40, 70), start is 2 * 20 + 4 = 44.
        int start = viewX / tileWidth * mapSize[1] + viewY / tileHeight;
        // Two extra columns and rows cover tiles only partly on screen; a 240 by 320 screen with
        // 16-pixel tiles walks 17 columns of 22 cells.
        int columns = screenWidth / tileWidth + 2;
        int rows = screenHeight / tileHeight + 2;
        for (int column = 0; column < columns; column++)
        {
            int first = start + column * mapSize[1];
            for (int cell = first; cell < first + rows; cell++)
            {
                // The bounds test skips indexes before the first or past the last cell when the
                // view reaches the map edge.
                if (cell < baseLayer.length && cell >= 0)
                {
                    int tile = tileIndex(baseLayer[cell]);
                    int drawX = cell / mapSize[1] * tileHeight;
                    int drawY = cell % mapSize[1] * tileWidth;
                    // An empty base cell (-1) is painted solid black, whereas an empty overlay
                    // cell is skipped so the base shows through.
                    if (baseLayer[cell] == -1)
                    {
                        graphics.setColor(0);
                        graphics.fillRect(drawX - viewX, drawY - viewY, tileWidth, tileHeight);
                    }
                    else
                    {
                        // Tile image ids are 400 plus the cell's tile index, and the cell's
                        // transform bits are passed along.
                        SpriteDrawer.drawTile(graphics, 400 + tile, drawX - viewX, drawY - viewY, 0, 0, tileWidth, tileHeight, 20, tileTransform(baseLayer[cell]));
                    }
                }
            }
        }
    }

    public void drawOverlayLayer(Graphics graphics)
    {
        int start = viewX / tileWidth * mapSize[1] + viewY / tileHeight;
        int columns = screenWidth / tileWidth + 2;
        int rows = screenHeight / tileHeight + 2;
        for (int column = 0; column < columns; column++)
        {
            int first = start + column * mapSize[1];
            for (int cell = first; cell < first + rows; cell++)
            {
                if (cell < overlayLayer.length && cell >= 0)
                {
                    int tile = tileIndex(overlayLayer[cell]);
                    int drawX = cell / mapSize[1] * tileHeight;
                    int drawY = cell % mapSize[1] * tileWidth;
                    if (overlayLayer[cell] != -1)
                    {
                        SpriteDrawer.drawTile(graphics, 400 + tile, drawX - viewX, drawY - viewY, 0, 0, tileWidth, tileHeight, 20, tileTransform(overlayLayer[cell]));
                    }
                }
            }
        }
    }

    public void draw(Graphics graphics)
    {
        // Nothing is drawn while either the current or the pending canvas mode is 15.
        if (GameCanvas.currentMode != 15 && GameCanvas.pendingMode != 15)
        {
            GameCanvas.drawBackground(graphics, 0);
            if (GameScene.mapId == 0)
            {
                // The test holds once backgroundScroll reaches 120, and then resets it to 0.
                if (-backgroundScroll * 2 <= -240)
                {
                    backgroundScroll = 0;
                }
                SpriteDrawer.drawSprite(166, 0, 0, 20, (byte) 0, 0);
            }
            if (GameScene.mapId == 56)
            {
                if (-backgroundScroll * 2 <= -240)
                {
                    backgroundScroll = 0;
                }
                SpriteDrawer.drawSprite(268, 0, 0, 20, (byte) 0, 0);
            }
            drawBaseLayer(graphics);
            if (overlayLayer != null)
            {
                drawOverlayLayer(graphics);
            }
            if (spawns != null)
            {
                drawDeckUnits();
            }
            drawTaskFlag(60);
            drawMapObjects();
            return;
        }
    }

    public void beginTransition(int target)
    {
        GameScene.setTransitionActive(true);
        GameScene.startTransition(0, 0, target);
    }

    /**
     * A positive shakeTimer counts down to zero; a negative one is never decremented, so the shake
     * runs until something sets it to 0.
     */
    public static void updateShake()
    {
        if (shakeTimer == 0)
        {
            return;
        }
        if (shakeTimer > 0)
        {
            shakeTimer--;
        }
        // viewY jumps by 2 pixels, down on even frameCount values and up on odd ones.
        viewY = GameMIDlet.frameCount % 2 == 0 ? viewY + 2 : viewY - 2;
    }

    public static void updateFlash()
    {
        if (flashTimer == 0)
        {
            return;
        }
        if (flashTimer > 0)
        {
            flashTimer--;
        }
        // Checked after the decrement, so a timer of 1 ends without a last fill and a negative
        // timer never fills; otherwise the view flashes black on even values and white on odd
        // ones.
        if (flashTimer > 0)
        {
            int color = flashTimer % 2 == 0 ? 0 : 16777215;
            SpriteDrawer.fillArea((byte) 1, viewX, viewY, 240, 320, true, 20, color, 10000);
        }
    }

    public void drawMapObjects()
    {
        switch (mapId)
        {
            default:
                drawDeckUnits();
                return;
        }
    }

    public int clampViewX(int x)
    {
        // Centres x in the view, then clamps to the map: with centerX 120, a 30-column map of
        // 16-pixel tiles and a 240-pixel screen, x 50 gives 0 and x 500 gives min(380, 240) = 240.
        return (short) Math.min((short) Math.max((short) (x - centerX), 0), mapSize[0] * tileWidth - screenWidth);
    }

    public int clampViewY(int y)
    {
        return (short) Math.min((short) Math.max((short) (y - centerY), 0), mapSize[1] * tileHeight - screenHeight);
    }

    // moves the view towards the target by at most scrollSpeed per call
    public void scrollTo(int x, int y)
    {
        // Farther than scrollSpeed from the target, the view steps by scrollSpeed toward it;
        // within that distance it snaps there. With centerX 120 and viewX 0, x 300 moves viewX to
        // 10, and a remaining gap of 6 is closed at once.
        if (Math.abs(x - viewX - centerX) > scrollSpeed)
        {
            if (x - viewX - centerX >= scrollSpeed)
            {
                viewX += scrollSpeed;
            }
            else
            {
                viewX -= scrollSpeed;
            }
        }
        else
        {
            viewX = (short) (x - centerX);
        }
        // After each step the origin is clamped to the map, so a target near an edge counts as
        // reached at the clamped position, which is what isViewAt tests.
        viewX = (short) Math.max(viewX, 0);
        viewX = (short) Math.min(viewX, mapSize[0] * tileWidth - screenWidth);
        if (Math.abs(y - viewY - centerY) > scrollSpeed)
        {
            if (y - viewY - centerY >= scrollSpeed)
            {
                viewY += scrollSpeed;
            }
            else
            {
                viewY -= scrollSpeed;
            }
        }
        else
        {
            viewY = (short) (y - centerY);
        }
        viewY = (short) Math.max(viewY, 0);
        viewY = (short) Math.min(viewY, mapSize[1] * tileHeight - screenHeight);
        // The flag is cleared before the callback runs, so it fires once.
        if (pendingCallback && isViewAt(x, y))
        {
            pendingCallback = false;
            fireCallback();
        }
    }

    public boolean isViewAt(int x, int y)
    {
        // Same clamped targets as clampViewX and clampViewY, so a target outside the reachable
        // range still counts as reached at the edge.
        short targetX = (short) Math.min((short) Math.max((short) (x - centerX), 0), mapSize[0] * tileWidth - screenWidth);
        short targetY = (short) Math.min((short) Math.max((short) (y - centerY), 0), mapSize[1] * tileHeight - screenHeight);
        return viewX == targetX && viewY == targetY;
    }

    public void setCallback(ScriptRunner target, String arg)
    {
        // One target at a time; a later call replaces an earlier one that has not fired yet.
        callbackTarget = target;
        callbackArg = arg;
    }

    public void fireCallback()
    {
        if (callbackTarget != null)
        {
            // Target and argument are cleared after the label runs, so each setCallback fires at
            // most once.
            callbackTarget.runLabel(callbackArg);
            callbackTarget = null;
            callbackArg = null;
        }
    }

    public boolean canEnter(int x, int y)
    {
        // A point inside any unit's hit box blocks entry before any tile is checked.
        if (findSpawnAt(x, y) != -1)
        {
            return false;
        }
        // x must lie from 0 to one tile short of the map width, and y from tileHeight - 1 to the
        // map height, both measured with tileHeight.
        if (x >= 0 && x <= mapSize[0] * tileHeight - tileHeight && y >= tileHeight - 1 && y <= mapSize[1] * tileHeight)
        {
            if (overlayLayer == null)
            {
                return isWalkable(x, y, baseLayer);
            }
            // A non-empty overlay cell decides; an empty overlay cell (-1) falls back to the base
            // layer.
            if (tileAt(x, y, overlayLayer) == -1)
            {
                return isWalkable(x, y, baseLayer);
            }
            return isWalkable(x, y, overlayLayer);
        }
        return false;
    }

    /**
     * Same bounds and layer choice as canEnter, but ignores units and tests the passable flag
     * instead.
     */
    public boolean isPassable(int x, int y)
    {
        if (x >= 0 && x <= mapSize[0] * tileHeight - tileHeight && y >= tileHeight - 1 && y <= mapSize[1] * tileHeight)
        {
            if (overlayLayer == null)
            {
                return isPassableTile(x, y, baseLayer);
            }
            if (tileAt(x, y, overlayLayer) == -1)
            {
                return isPassableTile(x, y, baseLayer);
            }
            return isPassableTile(x, y, overlayLayer);
        }
        return false;
    }

    /**
     * Linear scan of spriteTable column 0; returns -1 when no row matches.
     */
    int findSpriteIndex(int spawnType)
    {
        for (int i = 0; i < spriteTable.length; i++)
        {
            if (spriteTable[i][0] == spawnType)
            {
                return i;
            }
        }
        return -1;
    }

    public int findSpawnAt(int x, int y)
    {
        if (spawns == null)
        {
            return -1;
        }
        for (int i = 0; i < spawns.length; i++)
        {
            int spriteIndex = findSpriteIndex(spawns[i][0]);
            if (spriteIndex != -1)
            {
                short width = spriteTable[spriteIndex][4];
                short height = spriteTable[spriteIndex][5];
                // Hit boxes hang upward from the spawn point: x from sx inclusive to sx + width
                // exclusive, y from sy - height inclusive to sy exclusive. A unit at (100, 200)
                // sized 48 by 64 is hit at (120, 150) but not at (120, 200).
                if (width != 0 && height != 0 && x >= spawns[i][1] && x < spawns[i][1] + width && y < spawns[i][2] && y >= spawns[i][2] - height)
                {
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean hasWalkableUnitAt(int x, int y)
    {
        int unit = stage.unitIndexAt(x, y);
        if (unit == -1)
        {
            return false;
        }
        // Only a unit whose spriteId is 49 makes its tile walkable regardless of the tile's flags.
        if (GameScene.units[unit].spriteId == 49)
        {
            return true;
        }
        return false;
    }

    public boolean isWalkable(int x, int y, byte[] layer)
    {
        if (tileAt(x, y, layer) == -1)
        {
            return false;
        }
        // Checked after the empty-cell test, so such a unit on an empty or off-map cell does not
        // help.
        if (hasWalkableUnitAt(x, y))
        {
            return true;
        }
        // Flag bit 15 of the tile marks it walkable; bit 14 below marks it passable.
        return SpriteDrawer.hasFlag(tileFlags[tileIndex(tileAt(x, y, layer))], (byte) 15);
    }

    public boolean isPassableTile(int x, int y, byte[] layer)
    {
        if (tileAt(x, y, layer) == -1)
        {
            return false;
        }
        return SpriteDrawer.hasFlag(tileFlags[tileIndex(tileAt(x, y, layer))], (byte) 14);
    }

    private byte tileAt(int x, int y, byte[] layer)
    {
        // Same column-major index as the draw loops: with 16-pixel tiles and a column length of
        // 20, point (40, 70) reads cell 2 * 20 + 4 = 44.
        int cell = x / tileWidth * mapSize[1] + y / tileHeight;
        if (cell >= 0 && cell < layer.length && y < mapSize[1] * tileHeight && x <= mapSize[0] * tileWidth && x >= 0)
        {
            // -1 is returned for any point outside the map, the same value an empty cell holds, so
            // callers treat both alike.
            return layer[cell];
        }
        return -1;
    }

    // bits 6-7 of a cell hold the tile's draw transform
    public static int tileTransform(int cell)
    {
        // A cell byte of 0x85 arrives as -123; the shift keeps the sign bits but the mask leaves
        // 2, while tileIndex gives 5.
        return cell >> 6 & 3;
    }

    public static int tileFlagBit(int cell)
    {
        // Shifting left one and arithmetically right seven keeps bit 6 of the cell: 0x40 gives 1,
        // 0x3F gives 0.
        return cell << 1 >> 7 & 1;
    }

    // the low six bits of a cell hold the tile index
    public static int tileIndex(int cell)
    {
        return cell & 0x3f;
    }

    static int unsignedByte(byte value)
    {
        // Maps a signed byte to 0 to 255: -56 becomes 200, and non-negative values stay as they
        // are.
        int result = value;
        if (value < 0)
        {
            result += 256;
        }
        return result;
    }

    /**
     * Same mask as tileIndex, so tileIndexAt turns an off-map -1 into 63.
     */
    public static int maskTileIndex(int cell)
    {
        return cell & 0x3f;
    }

    public int tileIndexAt(int x, int y, byte[] layer)
    {
        return maskTileIndex(tileAt(x, y, layer));
    }

    // layer file: width, height, tile width, tile height, cells, then optionally the tile table
    public byte[] loadLayer(String path, boolean withTileInfo)
    {
        // A missing resource returns null before anything is read.
        InputStream resourceAsStream = getClass().getResourceAsStream(path);
        if (resourceAsStream == null)
        {
            return null;
        }
        DataInputStream stream = new DataInputStream(resourceAsStream);
        try
        {
            // Width and height are read unsigned, so a map can be up to 255 tiles each way; tile
            // sizes are read as signed bytes.
            mapSize[0] = unsignedByte(stream.readByte());
            mapSize[1] = unsignedByte(stream.readByte());
            tileWidth = stream.readByte();
            tileHeight = stream.readByte();
            // The cell array is exactly width times height bytes, laid out column by column.
            byte[] cells = new byte[mapSize[0] * mapSize[1]];
            stream.readFully(cells);
            if (withTileInfo)
            {
                tileFlags = null;
                short count = stream.readShort();
                tileNames = new String[count];
                tileFlags = new short[count];
                for (int i = 0; i < count; i++)
                {
                    // Each entry is a one-byte name length, the name bytes decoded with the
                    // platform's default encoding, and a two-byte flag word.
                    byte[] nameBytes = new byte[stream.readByte()];
                    stream.readFully(nameBytes);
                    tileNames[i] = new String(nameBytes);
                    tileFlags[i] = stream.readShort();
                }
            }
            stream.close();
            return cells;
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            // A read error is printed and yields null instead of a partial layer.
            return null;
        }
    }
}
