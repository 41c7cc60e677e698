/*
 * Loads a tile map and its placed objects from resources, and draws them through a wrapping
 * off-screen tile cache. loadMap reads the scene settings, two tile layers and a deck of objects
 * into fields, several of them static and shared with other classes. createBuffer must run after
 * the layers load, because drawView and drawTileRange write into its image. Each paint copies the
 * visible tiles out of the buffer, redrawing only the columns or rows that scrolling newly
 * exposes, then hands objects and the task flag to SpriteRenderer with depth keys. Walk tests
 * combine both layers' tile flags with object boxes and NPCs, and followCamera eases the camera
 * toward a target, running a pending callback when it arrives.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * View size in pixels. It is static, so the last constructed TileMap sets it for all code that
     * reads it.
     */
    static int viewWidth;
    static int screenHeight;

    static byte tileWidth, tileHeight;

    /**
     * Map size in tiles. Both loadLayer calls overwrite it, so the layer file read last decides
     * it.
     */
    static int[] mapSize = new int[2]; /* cols, rows */

    /**
     * Per-tile flag words, indexed like tileNames by the low 6 bits of a tile byte and tested by
     * isWalkable and isPassableTile.
     */
    short tileTypes[];
    int spawnX, spawnY;
    /**
     * tile names of current loaded tile set.
     */
    String tileNames[];
    /**
     * Top-left of the view in map pixels; updateShake also nudges cameraY.
     */
    static int cameraX, cameraY;
    /**
     * Tile bytes stored column by column (index = column * rows + row); layer B tiles, where
     * present, take precedence over layer A for movement.
     */
    byte layerA[], layerB[];
    static GameScreen stage;
    /**
     * One row per placed object: kind id, x, bottom y, and a value cast to byte and passed through
     * to the renderer.
     */
    public static short objects[][];
    static int mapId;
    String mapName;
    String mapDir;
    int weather;
    String music;
    byte enemyIds[];
    int enemyLevel;
    static short battleBg;
    static int bgmIndex;
    public static final byte FACE_DOWN = 0;
    public static final byte FACE_LEFT = 1;
    public static final byte FACE_RIGHT = 2;
    public static final byte FACE_UP = 3;
    public static final byte STATE_IDLE = 0;
    public static final byte STATE_WALK = 2;
    public static final byte STATE_ATTACK = 3;
    public static final byte STATE_HURT = 4;
    public static final byte STATE_DEAD = 5;
    /**
     * Scene in which the task flag is drawn; -1 means no flag anywhere.
     */
    static int taskFlagScene = -1;
    static int taskFlagX;
    static int taskFlagY;
    /**
     * Columns: object kind id (matched by findObjectType), image id for the renderer, x and y draw
     * offsets, and hit width and height used by findObjectAt; a zero width or height never blocks.
     */
    static short objectTypes[][] = {
        {2, 37, -2, 0, 32, 64},
        {3, 36, -20, 0, 48, 32},
        {6, 63, 0, 0, 48, 19},
        {7, 64, 0, 0, 12, 24},
        {8, 65, 0, 0, 53, 23},
        {9, 32, 0, 0, 80, 48},
        {10, 33, 0, 0, 0, 0},
        {11, 44, 0, 0, 48, 16},
        {12, 55, 0, 0, 0, 0},
        {13, 60, 0, 0, 64, 32},
        {14, 61, 0, 0, 64, 48},
        {15, 62, -16, 0, 48, 16},
        {16, 35, -16, 0, 48, 16},
        {18, 39, 0, 0, 64, 48},
        {19, 40, 0, 0, 16, 32},
        {21, 42, 0, 0, 32, 48},
        {24, 43, 0, 0, 224, 144},
        {30, 34, 0, 0, 44, 20},
        {31, 38, 0, 0, 16, 16},
        {32, 45, 0, 0, 16, 16},
        {33, 46, 0, 0, 32, 16},
        {34, 48, 0, 0, 0, 0},
        {35, 49, 0, 0, 0, 0},
        {37, 50, 0, 0, 0, 0},
        {38, 51, 0, 0, 0, 0},
        {39, 52, 0, 0, 0, 0},
        {40, 53, 0, 0, 0, 0},
        {41, 54, 0, 0, 0, 0},
        {42, 56, 0, 0, 0, 0},
        {43, 57, 0, 0, 0, 0},
        {44, 58, 0, 0, 0, 0},
        {45, 59, 0, 0, 48, 64}
    };
    int scrollTimer = 0;
    static String deckPath;
    int scrollOffset;
    /**
     * shake timer.
     */
    static int shakeTimer;
    /**
     * flash timer.
     */
    static int flashTimer = 0;

    public static final byte MODE_NORMAL = 0;
    public static final byte MODE_BATTLE = 1;
    /**
     * Largest step in pixels that followCamera moves the camera per call on each axis.
     */
    public static byte cameraSpeed = 10;

    /** camera location relative to the followed position. */
    int cameraOffsetX;
    int cameraOffsetY;
    /**
     * Static, so a pending callback is shared across instances; followCamera clears it before
     * running the callback.
     */
    static boolean callbackPending;
    RandomUtil callback;
    String callbackArg;
    Image buffer;
    /**
     * buffer width.
     */
    int bufferWidth;
    /**
     * buffer height.
     */
    int bufferHeight;
    /**
     * Forces drawView to repaint the whole visible tile range into the buffer on its next call.
     */
    boolean redrawAll;
    /**
     * Tile range last drawn into the buffer, used by drawView to find which columns and rows
     * scrolling exposes.
     */
    int cachedStartX;
    int cachedStartY;
    int cachedEndX;
    int cachedEndY;

    public void clearLayers() {
        // Drops both layers and marks the buffer for a full repaint, so stale tiles are never
        // shown once new layers load.
        layerA = null;
        layerB = null;
        redrawAll = true;
        System.gc();
    }

    /**
     * Each line is split on spaces into a key and a value; unknown keys are ignored, and each
     * recognised key needs its value token.
     */
    private void parseMapInfo(String info[]) {
        for (int i = 0; i < info.length; i++) {
            String[] s = RandomUtil.split(info[i], " ");
            if (s[0].equals("id")) {
                mapId = RandomUtil.parseInt(s[1]);
            } else if (s[0].equals("name")) {
                mapName = s[1];
            } else if (s[0].equals("dat")) {
                mapDir = s[1];
            } else if (s[0].equals("weather")) {
                weather = RandomUtil.parseInt(s[1]);
            } else if (s[0].equals("music")) {
                music = s[1];
            } else if (s[0].equals("enemys")) {
                // A comma list such as "1,4,7" becomes the bytes {1, 4, 7}; the literal "null"
                // clears the list.
                if (!s[1].equals("null")) {
                    String[] ss = RandomUtil.split(s[1], ",");
                    enemyIds = new byte[ss.length];
                    for (int j = 0; j < enemyIds.length; j++) {
                        enemyIds[j] = (byte) RandomUtil.parseInt(ss[j]);
                    }
                } else {
                    enemyIds = null;
                }
            } else if (s[0].equals("battleBg")) {
                battleBg = (short) RandomUtil.parseInt(s[1]);
            } else if (s[0].equals("BGM")) {
                // Stored one lower than written, so "BGM 3" gives bgmIndex 2.
                bgmIndex = RandomUtil.parseInt(s[1]) - 1;
            } else if (s[0].equals("enemyLevel")) {
                enemyLevel = RandomUtil.parseInt(s[1]);
            }
        }
    }

    /**
     * Writes the view size into the shared static fields and resets the camera to the origin.
     */
    public TileMap(GameScreen s, int w, int h) {
        viewWidth = w;
        screenHeight = h;
        setCamera(0, 0);
        stage = s;
    }

    /** Setup the current camera view. */
    public static void setCamera(int x, int y) {
        cameraX = x;
        cameraY = y;
    }

    public void drawTaskFlag(int dy) {
        if (taskFlagScene != -1 && GameScreen.sceneId == taskFlagScene) {
            // Centres the 14-pixel-wide flag on the tile, and frameCount % 4 / 2 alternates the
            // source x between 0 and 14 every two frames (frames 0 and 1 use 0, frames 2 and 3 use
            // 14).
            SpriteRenderer.addRegionCulled(SpriteRenderer.IMG_TASKFLAG, taskFlagX + tileWidth / 2 - 5, taskFlagY, 14 * (GameMIDlet.frameCount % 4 / 2), 0, 14, 35, SpriteRenderer.ANCHOR_LEFT_BOTTOM, (byte) 0, dy + taskFlagY);
        }
    }

    /**
     * Every object id must be present in objectTypes. findObjectType returns -1 otherwise, and
     * indexing with it throws. depth is the key passed last to the renderer. It starts at object
     * y + 30 and is adjusted per sprite.
     */
    public static void drawObjects() {
        if (objects == null) {
            return;
        }
        for (int i = 0; i < objects.length; i++) {
            int row = findObjectType(objects[i][0]);
            // An object's y is its bottom edge, which matches the bottom-left anchor used below.
            int depth = objects[i][2] + 30;
            int dx = 0;
            // The first switch only adjusts depth and the 8-pixel left shift, and dx is applied
            // only in the default drawing branch.
            switch (objectTypes[row][1]) {
                case 34:
                case 63:
                case 65: {
                    depth += 10;
                }
                break;
                case 33:
                case 50:
                case 51:
                case 52:
                case 53:
                case 54:
                case 55:
                case 56:
                case 57: {
                    depth += 40;
                    if (objectTypes[row][1] == 33 || objectTypes[row][1] == 55) {
                        dx = 8;
                    }
                }
                break;
                case 43: {
                    depth -= 30;
                }
                break;
            }
            switch (objectTypes[row][1]) {
                case 48: {
                    // A six-step cycle that holds each of three 17-pixel frames for two ticks: at
                    // frameCount 4, ws[4] = 2 gives source x 34.
                    byte ws[] = {0, 0, 1, 1, 2, 2};
                    SpriteRenderer.addRegionCulled(48, objects[i][1] + objectTypes[row][2], objects[i][2] + objectTypes[row][3], ws[GameMIDlet.frameCount % ws.length] * 17, 0, 17, 16, SpriteRenderer.ANCHOR_LEFT_BOTTOM, (byte) objects[i][3], 0);
                }
                break;
                case 49: {
                    byte ws[] = {0, 0, 1, 1, 2, 2};
                    SpriteRenderer.addRegionCulled(49, objects[i][1] + objectTypes[row][2], objects[i][2] + objectTypes[row][3], ws[GameMIDlet.frameCount % ws.length] * 16, 0, 16, 17, SpriteRenderer.ANCHOR_LEFT_BOTTOM, (byte) objects[i][3], 0);
                }
                break;
                case 58: {
                    // Alternates between two 12-pixel frames on the parity of
                    // GameCanvas.frameIndex.
                    SpriteRenderer.addRegionCulled(58, objects[i][1] + objectTypes[row][2], objects[i][2] + objectTypes[row][3], GameCanvas.frameIndex % 2 == 0 ? 0 : 12, 0, 12, 23, SpriteRenderer.ANCHOR_LEFT_BOTTOM, (byte) objects[i][3], depth);
                }
                break;
                case 59: {
                    SpriteRenderer.addRegionCulled(59, objects[i][1] + objectTypes[row][2], objects[i][2] + objectTypes[row][3], GameCanvas.frameIndex % 3 == 0 ? 0 : GameCanvas.frameIndex % 3 == 1 ? 48 : 96, 0, 48, 64, SpriteRenderer.ANCHOR_LEFT_BOTTOM, (byte) objects[i][3], depth);
                }
                break;
                default: {
                    // Image ids in this list are never drawn here; every other id is drawn as a
                    // single static image.
                    if (!(objectTypes[row][1] == 32 || objectTypes[row][1] == 44 || objectTypes[row][1] == 60 || objectTypes[row][1] == 63 || objectTypes[row][1] == 64 || objectTypes[row][1] == 65 || objectTypes[row][1] == 34 || objectTypes[row][1] == 35 || objectTypes[row][1] == 36 || objectTypes[row][1] == 37 || objectTypes[row][1] == 38 || objectTypes[row][1] == 39 || objectTypes[row][1] == 40 || objectTypes[row][1] == 45 || objectTypes[row][1] == 46)) {
                        SpriteRenderer.addImageEntry(objectTypes[row][1], objects[i][1] + objectTypes[row][2] - dx, objects[i][2] + objectTypes[row][3], SpriteRenderer.ANCHOR_LEFT_BOTTOM, (byte) objects[i][3], depth);
                    }
                }
            }
        }
    }

    /** Load the map. */
    public void loadMap() {
        clearLayers();
        objects = null;
        // Places the followed point at the horizontal centre of the view and 20 pixels below the
        // vertical centre.
        cameraOffsetX = viewWidth / 2;
        cameraOffsetY = screenHeight / 2 + 20;
        enemyIds = null;
        // Parsed before loading so that mapDir names the layer files.
        parseMapInfo(Settings.sceneLines);
        // Only layer A loads the tile names and flags; layer B reuses them.
        layerA = loadLayer("/map/" + mapDir + "a.dat", true);
        layerB = loadLayer("/map/" + mapDir + "b.dat", false);
        SpriteRenderer.loadImageSheet(tileNames, 1);
        parseMapInfo(Settings.sceneLines);
        // Zero-pads the id to three digits: 7 gives "/deck/007.dat", 42 gives "/deck/042.dat", and
        // 150 stays "/deck/150.dat".
        deckPath = "/deck/" + (mapId > 99 ? "" : (mapId < 10 ? "00" : "0")) + mapId + ".dat";
        objects = stage.loadShortJagged(deckPath);
        // Must come last, since it resets the tile size and requests a full redraw for the new
        // layers.
        createBuffer();
    }

    /** Clear the screen. */
    public void clearScreen(Graphics g) {
        g.setColor(0x000000);
        g.fillRect(cameraX, cameraY, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
    }

    /** Paint the map on the graphic object. */
    public void paint(Graphics g) {
        if (GameCanvas.state == 15 || GameCanvas.nextState == 15) {
            return;
        }
        GameCanvas.fillBackground(g, 0);
        if (GameScreen.sceneId == 0) {
            // Wraps the scroll offset back to 0 once twice its value reaches the screen width.
            if (-scrollOffset * 2 <= -GameCanvas.SCREEN_WIDTH) {
                scrollOffset = 0;
            }
            SpriteRenderer.addImageEntry(SpriteRenderer.IMG_MAP, 0, 0, SpriteRenderer.ANCHOR_LEFT_TOP, (byte) 0, 0);
        }
        if (GameScreen.sceneId == 56) {
            if (-scrollOffset * 2 <= -GameCanvas.SCREEN_WIDTH) {
                scrollOffset = 0;
            }
            SpriteRenderer.addImageEntry(SpriteRenderer.IMG_MAP1, cameraX, cameraY, SpriteRenderer.ANCHOR_LEFT_TOP, (byte) 0, 0);
        }
        // Tiles go straight into g from the buffer; the object and flag calls after it only hand
        // entries to SpriteRenderer with depth keys.
        drawView(g, cameraX, cameraY);
        if (objects != null) {
            drawObjects();
        }
        drawTaskFlag(60);
        drawMapObjects();
    }

    public static void updateShake() {
        if (shakeTimer == 0) {
            return;
        }
        // A negative timer is never counted down, so the shake keeps going until something sets it
        // to 0.
        if (shakeTimer > 0) {
            shakeTimer--;
        }
        // Alternates cameraY by 2 pixels on frame parity, so the view jitters around its position.
        cameraY = (GameMIDlet.frameCount % 2 == 0) ? cameraY + 2 : cameraY - 2;
    }

    public static void drawFlash() {
        if (flashTimer == 0) {
            return;
        }
        // With flashTimer 3, the next three calls draw black at 2, white at 1, and nothing at 0.
        if (flashTimer > 0) {
            flashTimer--;
        }
        if (flashTimer <= 0) {
            return;
        }
        int col = flashTimer % 2 == 0 ? 0x000000 : 0xFFFFFF;
        // Depth 10000 is passed so the flash draws above map content given lower keys.
        SpriteRenderer.addRectCulled(SpriteRenderer.ENTRY_RECT, cameraX, cameraY, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT, true, SpriteRenderer.ANCHOR_LEFT_TOP, col, 10000);
    }

    /** Weather 1 and 2 start the particle field without end; any other value starts none. */
    public static void applyWeather(int weatherType) {
        switch (weatherType) {
            case 1:
                GameScreen.initParticles(1, 0, 5, 20, -1);
                break;
            case 2:
                GameScreen.initParticles(2, -4, 5, 60, -1);
                break;
        }
    }

    /** Draw other Objects on the map. */
    public void drawMapObjects() {
        drawObjects();
    }

    /** Return the X offset. */
    public int clampCameraX(int xpos) {
        // Applies the same target and clamp as followCamera in one step: with xpos 50 and an
        // offset of 88, 50 - 88 = -38, which is raised to 0.
        return (short) (Math.min((short) Math.max((short) (xpos - cameraOffsetX), 0), mapSize[0] * tileWidth - viewWidth));
    }

    /** Return the Y offset. */
    public int clampCameraY(int ypos) {
        return (short) (Math.min((short) Math.max((short) (ypos - cameraOffsetY), 0), mapSize[1] * tileHeight - screenHeight));
    }

    /** Make the camera follow the given position. */
    public void followCamera(int xpos, int ypos) {
        // Moves by cameraSpeed while the gap to the target exceeds it, otherwise snaps to the
        // target: with speed 10, a gap of 25 moves 10 and a gap of -3 snaps.
        if (Math.abs(xpos - cameraX - cameraOffsetX) > cameraSpeed) {
            if ((xpos - cameraX - cameraOffsetX) >= cameraSpeed) {
                cameraX += cameraSpeed;
            } else {
                cameraX -= cameraSpeed;
            }
        } else {
            cameraX = (short) (xpos - cameraOffsetX);
        }
        // Max is applied before min, so on a map narrower than the view the negative upper limit
        // wins.
        cameraX = (short) Math.max(cameraX, 0);
        cameraX = (short) Math.min(cameraX, mapSize[0] * tileWidth - viewWidth);
        if (Math.abs(ypos - cameraY - cameraOffsetY) > cameraSpeed) {
            if ((ypos - cameraY - cameraOffsetY) >= cameraSpeed) {
                cameraY += cameraSpeed;
            } else {
                cameraY -= cameraSpeed;
            }
        } else {
            cameraY = (short) (ypos - cameraOffsetY);
        }
        cameraY = (short) Math.max(cameraY, 0);
        cameraY = (short) Math.min(cameraY, mapSize[1] * tileHeight - screenHeight);
        // Runs the callback only once the clamped camera exactly matches the clamped target, so
        // the target must be reachable within map bounds.
        if (callbackPending && isAtCamera(xpos, ypos)) {
            callbackPending = false;
            runCallback();
        }
    }

    /** Check if the camera reached the required position. */
    public boolean isAtCamera(int xpos, int ypos) {
        short x, y;
        // Recomputes the same clamped target as clampCameraX and clampCameraY.
        x = (short) (Math.min((short) Math.max((short) (xpos - cameraOffsetX), 0), mapSize[0] * tileWidth - viewWidth));
        y = (short) (Math.min((short) Math.max((short) (ypos - cameraOffsetY), 0), mapSize[1] * tileHeight - screenHeight));
        return (cameraX == x && cameraY == y);
    }

    /**
     * The script only runs after callbackPending is set and followCamera reaches its target.
     */
    public void setCallback(RandomUtil script, String label) {
        callback = script;
        callbackArg = label;
    }

    /**
     * The callback is cleared after it runs, so one registered from inside finishLabel is dropped.
     */
    public void runCallback() {
        if (callback != null) {
            callback.finishLabel(callbackArg);
            callback = null;
            callbackArg = null;
        }
    }

    /** Player movement depending on the tiles. */
    public boolean canMoveTo(int xpos, int ypos) {
        // A blocking object wins over tile flags.
        if (findObjectAt(xpos, ypos) != -1) {
            return false;
        }
        if (!(xpos >= 0 && xpos <= mapSize[0] * tileHeight - tileHeight && ypos >= tileHeight - 1 && ypos <= mapSize[1] * tileHeight)) { // top, down, side are forbidden
            return false;
        }
        // Uses layer B where it has a tile at this point, and falls back to layer A where it has
        // none or no layer B is loaded.
        if (layerB == null) {
            return isWalkable(xpos, ypos, layerA);
        }
        if (tileAt(xpos, ypos, layerB) == -1) {
            return isWalkable(xpos, ypos, layerA);
        }
        return isWalkable(xpos, ypos, layerB);
    }

    /**
     * Like canMoveTo but ignores objects and NPCs, and tests the tile flags with 0x0E instead of
     * 0x0F.
     */
    public boolean isPassable(int xpos, int ypos) {
        if (!(xpos >= 0 && xpos <= mapSize[0] * tileHeight - tileHeight && ypos >= tileHeight - 1 && ypos <= mapSize[1] * tileHeight)) { // top, down, side are forbidden
            return false;
        }
        if (layerB == null) {
            return isPassableTile(xpos, ypos, layerA);
        }
        if (tileAt(xpos, ypos, layerB) == -1) {
            return isPassableTile(xpos, ypos, layerA);
        }
        return isPassableTile(xpos, ypos, layerB);
    }

    static int findObjectType(int id) {
        for (int i = 0; i < objectTypes.length; i++) {
            if (objectTypes[i][0] == id) {
                return i;
            }
        }
        return -1;
    }

    public int findObjectAt(int xpos, int ypos) {
        if (objects == null) {
            return -1;
        }
        for (int i = 0; i < objects.length; i++) {
            short kind = objects[i][0];
            // These kinds never block movement, whatever their size in objectTypes.
            if (kind == 9 || kind == 3 || kind == 2 || kind == 11 || kind == 13 || kind == 6 || kind == 7 || kind == 8 || kind == 30 || kind == 16 || kind == 31 || kind == 18 || kind == 19 || kind == 32 || kind == 33) {
                continue;
            }
            int row = findObjectType(kind);
            if (row == -1) {
                continue;
            }
            short width = objectTypes[row][4];
            short height = objectTypes[row][5];
            if (width != 0 && height != 0) {
                // The hit box is x in [x, x + width) and y in [y - height, y): a 48x64 object at
                // (100, 200) covers x 100 to 147 and y 136 to 199, without the draw offsets.
                if (xpos >= objects[i][1] && xpos < objects[i][1] + width && ypos < objects[i][2] && ypos >= objects[i][2] - height) {
                    return i;
                }
            }
        }
        return -1;
    }

    public boolean hasWalkableNpcAt(int xpos, int ypos) {
        int index = stage.findNpcAt(xpos, ypos);
        if (index == -1) {
            return false;
        }
        // Only an NPC of type 49 counts, and it makes its tile walkable whatever the tile flags
        // say.
        switch (GameScreen.npcs[index].typeId) {
            case 49: {
                return true;
            }
        }
        return false;
    }

    /** Return whether the tile at the position of the player can be walked on. */
    public boolean isWalkable(int xpos, int ypos, byte[] layer) {
        if (tileAt(xpos, ypos, layer) == -1) {
            return false;
        }
        if (hasWalkableNpcAt(xpos, ypos)) {
            return true;
        }
        // The tile's low 6 bits pick its flag word, which isBitSet tests with 0x0F.
        return SpriteRenderer.isBitSet(tileTypes[tileIndexOf(tileAt(xpos, ypos, layer))], (byte) 0x0F);
    }

    public boolean isPassableTile(int xpos, int ypos, byte[] layer) {
        if (tileAt(xpos, ypos, layer) == -1) {
            return false;
        }
        return SpriteRenderer.isBitSet(tileTypes[tileIndexOf(tileAt(xpos, ypos, layer))], (byte) 0x0E);
    }

    private byte tileAt(int xpos, int ypos, byte[] layer) {
        // Column-major index: with 16-pixel tiles and 20 rows, the point (40, 35) is column 2, row
        // 2, index 2 * 20 + 2 = 42.
        int i = xpos / tileWidth * mapSize[1] + ypos / tileHeight;
        // Out-of-range points return -1, and a stored 0xFF byte also reads as -1, so callers treat
        // both as no tile.
        if (!(i >= 0 && i < layer.length && ypos < mapSize[1] * tileHeight && xpos <= mapSize[0] * tileWidth && xpos >= 0)) {
            return -1;
        }
        return layer[i];
    }

    public static int getFlipBits(int b) {
        // Takes bits 6 and 7, and the mask keeps the result in 0 to 3 even when a byte arrives
        // sign-extended (-59, which is 0xC5, gives 3).
        b = b >> 6;
        return b & 0x03;
    }

    public static int getTileFlag(int b) {
        // The shifts isolate bit 6: 0x45 gives 1 and 0x85 gives 0.
        b = b << 1;
        b = b >> 7;
        return b & 0x01;
    }

    public static int tileIndexOf(int b) {
        return b & 0x3F;
    }

    /*
    convert a signed byte to its unsigned value
     */
    static int toUnsigned(byte x) {
        // Example: the byte -56 gives 200, so map sizes up to 255 tiles are read correctly.
        int i = x;
        if (i < 0) {
            i += 256;
        }
        return i;
    }

    /** Return the tile ID from the byte (low 6 bits). */
    public static int getTileId(int b) {
        return b & 0x3F;
    }

    public int tileIdAt(int xpos, int ypos, byte[] layer) {
        // An out-of-range point gives 63 rather than -1, because -1 & 0x3F is 63.
        return getTileId(tileAt(xpos, ypos, layer));
    }

    /** Load a map layer file. */
    public byte[] loadLayer(String location, boolean shouldLoadNames) {
        // A missing resource returns null, which leaves that layer absent; layer B is optional in
        // every reader.
        InputStream is = getClass().getResourceAsStream(location);
        if (is == null) {
            return null;
        }
        DataInputStream dis = new DataInputStream(is);
        try {
            // Header: columns and rows as unsigned bytes, tile width and height as signed bytes,
            // then one tile byte per cell.
            mapSize[0] = toUnsigned(dis.readByte());
            mapSize[1] = toUnsigned(dis.readByte());
            tileWidth = dis.readByte();
            tileHeight = dis.readByte();
            byte[] data;
            data = new byte[mapSize[0] * mapSize[1]];
            dis.readFully(data);
            if (shouldLoadNames) {
                tileTypes = null;
                // Name table: a short count, then for each entry a length byte, the name bytes and
                // a short flag word.
                short namesNum = dis.readShort();
                tileNames = new String[namesNum];
                tileTypes = new short[namesNum];
                for (int i = 0; i < namesNum; i++) {
                    byte l = dis.readByte();
                    byte[] n = new byte[l];
                    dis.readFully(n);
                    tileNames[i] = new String(n);
                    tileTypes[i] = dis.readShort(); /* tile flags */
                }
            }
            dis.close();
            return data;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Create the off-screen tile buffer.
     */
    void createBuffer() {
        buffer = null;
        redrawAll = true;
        // Forces 16x16 tiles, replacing the size loadLayer read from the file; tileAt and drawView
        // then use these values.
        tileWidth = 16;
        tileHeight = 16;
        /* make sure the size is a multiple of the tile size */
        bufferWidth = viewWidth - viewWidth % tileWidth + tileWidth * 2;
        // Rounds down to whole tiles and adds two spare tiles: with 176x220 this gives 208x240.
        bufferHeight = screenHeight - screenHeight % tileHeight + tileHeight * 2;
        buffer = Image.createImage(bufferWidth, bufferHeight);
    }

    void drawBufferRegion(Graphics g, int sx, int sy, int w, int h, int dx, int dy) {
        // Clips to the destination rectangle and offsets the whole buffer so buffer point (sx, sy)
        // lands at (dx, dy), then restores the clip to the full view.
        g.setClip(dx, dy, w, h);
        g.drawImage(buffer, dx - sx, dy - sy, Graphics.LEFT | Graphics.TOP);
        g.setClip(0, 0, viewWidth, screenHeight);
    }

    void drawView(Graphics g, int x, int y) {
        Graphics bg = buffer.getGraphics();
        int startX = 0, startY = 0, endX = 0, endY = 0;
        startX = x / tileWidth;
        // Includes one extra column and row so that a partly visible tile at the far edge is
        // covered.
        endX = startX + viewWidth / tileWidth + 1;
        startY = y / tileHeight;
        endY = startY + screenHeight / tileHeight + 1;
        if (redrawAll) {
            redrawAll = false;
            drawTileRange(bg, startX, startY, endX, endY);
            cachedStartX = startX;
            cachedStartY = startY;
            cachedEndX = endX;
            cachedEndY = endY;
        } /* replace the parts taken by the new tiles */
        // After a scroll, only the tile columns newly exposed on the leading side are redrawn,
        // since the rest of the buffer still holds the right tiles.
        if (cachedStartX != startX) {
            int sx, ex;
            if (cachedStartX < startX) { /* scroll to the right */
                sx = cachedEndX + 1;
                ex = endX;
            } else { /* scroll to the left */
                sx = startX;
                ex = cachedStartX - 1;
            }
            drawTileRange(bg, sx, startY, ex, endY);
            cachedStartX = startX;
            cachedEndX = endX;
        }
        // Rows use the current startX to endX columns, so the horizontal update above must run
        // first.
        if (cachedStartY != startY) {
            int sy, ey;
            if (cachedStartY < startY) { /* scroll down */
                sy = cachedEndY + 1;
                ey = endY;
            } else { /* scroll up */
                sy = startY;
                ey = cachedStartY - 1;
            }
            drawTileRange(bg, startX, sy, endX, ey);
            cachedStartY = startY;
            cachedEndY = endY;
        }
        // Buffer positions wrap modulo its size: with x 200, a buffer 208 wide and a view 176
        // wide, sx = 200 and ex = 168, so the view is split into an 8-pixel strip from buffer x
        // 200 and a 168-pixel strip from buffer x 0.
        int sx = x % bufferWidth;
        int sy = y % bufferHeight;
        int ex = (x + viewWidth) % bufferWidth;
        int ey = (y + screenHeight) % bufferHeight;
        if (ex > sx) {
            if (ey > sy) { /* no wrap */
                drawBufferRegion(g, sx, sy, viewWidth, screenHeight, 0, 0);
            } else { /* vertical wrap */
                drawBufferRegion(g, sx, sy, viewWidth, screenHeight - ey, 0, 0);
                drawBufferRegion(g, sx, 0, viewWidth, ey, 0, screenHeight - ey);
            }
        } else {
            if (ey > sy) { /* horizontal wrap */
                drawBufferRegion(g, sx, sy, viewWidth - ex, screenHeight, 0, 0);
                drawBufferRegion(g, 0, sy, ex, screenHeight, viewWidth - ex, 0);
            } else { /* wrap in both directions */
                drawBufferRegion(g, sx, sy, viewWidth - ex, screenHeight - ey, 0, 0);
                drawBufferRegion(g, sx, 0, viewWidth - ex, ey, 0, screenHeight - ey);
                drawBufferRegion(g, 0, sy, ex, screenHeight - ey, viewWidth - ex, 0);
                drawBufferRegion(g, 0, 0, ex, ey, viewWidth - ex, screenHeight - ey);
            }
        }
    }

    /**
     * Ranges are inclusive, and buffer coordinates wrap. An empty layer A cell is filled black.
     * Layer B is drawn over it only where present. The tile sprite id is 400 + tile id. Each tile
     * is clipped to its cell, then the clip resets to the fixed 176x220 camera rectangle.
     */
    void drawTileRange(Graphics bg,
            int sx, int sy, int ex, int ey) {
        // Start positions wrap into the buffer the same way drawView reads them, so each tile
        // lands where a later copy expects it.
        int y = sy * tileHeight % bufferHeight;
        for (int iy = sy; iy <= ey; iy++) {
            int x = sx * tileWidth % bufferWidth;
            for (int ix = sx; ix <= ex; ix++) {
                byte t = tileAt(ix * tileWidth, iy * tileHeight, layerA);
                int tid = getTileId(t);
                int flip = getFlipBits(t);
                if (t == -1) {
                    bg.setClip(x, y, tileWidth, tileHeight);
                    bg.setColor(0x000000);
                    bg.fillRect(x, y, tileWidth, tileHeight);
                    bg.setClip(cameraX, cameraY, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                } else {
                    bg.setClip(x, y, tileWidth, tileHeight);
                    SpriteRenderer.drawSprite(bg, SpriteRenderer.SHEET_SIZE + tid, x, y, 0, 0, tileWidth, tileHeight, SpriteRenderer.ANCHOR_LEFT_TOP, flip);
                    bg.setClip(cameraX, cameraY, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                }
                if (layerB != null) {
                    t = tileAt(ix * tileWidth, iy * tileHeight, layerB);
                    tid = getTileId(t);
                    flip = getFlipBits(t);
                    if (t != -1) {
                        bg.setClip(x, y, tileWidth, tileHeight);
                        SpriteRenderer.drawSprite(bg, SpriteRenderer.SHEET_SIZE + tid, x, y, 0, 0, tileWidth, tileHeight, SpriteRenderer.ANCHOR_LEFT_TOP, flip);
                        bg.setClip(cameraX, cameraY, GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
                    }
                }
                x += tileWidth;
                if (x >= bufferWidth) {
                    x -= bufferWidth;
                }
            }
            y += tileHeight;
            if (y >= bufferHeight) {
                y -= bufferHeight;
            }
        }
    }
}
