import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas {

    public static byte menuMode = 0;

    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 220;

    /**
     * Face 0 and style 0 are the system face in plain style. Sizes 8, 0 and 16 are the MIDP small,
     * medium and large sizes.
     */
    protected static final Font font = Font.getFont(0, 0, 8);
    protected static final Font defaultFont = Font.getFont(0, 0, 0);
    protected static final Font largeFont = Font.getFont(0, 0, 16);

    public static int lineHeight = 18;
    /**
     * This is measured from one sample glyph of the small font and used as the width of one text
     * character.
     */
    public static int charWidth = font.stringWidth("\u5b57");

    /**
     * The negative values are device key codes for the soft and navigation keys. They are not game
     * actions.
     */
    public static final int keyNone = -1;
    public static final int keyBack = -2;

    public static final int keyOk = -3;
    public static final int keyUp = -4;
    public static final int keyDown = -6;
    public static final int keyLeft = -7;
    public static final int keyRight = -5;
    public static final int keyClear = -11;

    /**
     * The digit keys use their character codes ('0' to '9'), as Canvas reports them.
     */
    public static final byte key0 = 48;

    public static final byte key1 = 49;
    public static final byte key2 = 50;
    public static final byte key3 = 51;
    public static final byte key4 = 52;
    public static final byte key5 = 53;
    public static final byte key6 = 54;
    public static final byte key7 = 55;
    public static final byte key8 = 56;
    public static final byte key9 = 57;

    /**
     * 42 and 35 are the character codes of '*' and '#', which match Canvas.KEY_STAR and
     * Canvas.KEY_POUND.
     */
    public static final byte KEY_STAR = 42;
    public static final byte keyPound = 35;

    protected static final byte stateCancel = -3;
    protected static final byte stateFinish = -2;
    protected static final byte stateInvalid = -1;
    protected static final byte stateStart = 0;
    protected static final byte stateTitle = 1;
    protected static final byte STATE_INTRO_HELP = 2;
    protected static final byte FRAME_KIND = 3;
    protected static final byte stateShop = 4;
    protected static final byte stateSave = 5;
    protected static final byte stateLoad = 6;
    protected static final byte stateOptions = 7;
    protected static final byte stateHelp = 8;
    protected static final byte stateStory = 9;
    protected static final byte stateBattle = 10;
    protected static final byte stateInn = 12;
    protected static final byte INSET = 14;
    protected static final byte stateEquip = 15;
    protected static final byte stateSkill = 18;
    protected static final byte stateQuest = 19;
    protected static final byte stateDialog = 20;
    protected static final byte STATE_LOADING_SCREEN = 21;
    protected static final byte stateCredits = 53;
    protected static final byte stateIntro = 22;
    protected static final byte stateMap = 23;
    protected static final byte stateTrade = 24;
    protected static final byte stateItem = 25;
    protected static final byte stateStatus = 26;
    protected static final byte stateMagic = 27;
    protected static final byte stateSound = 28;
    protected static final byte stateVolume = 29;
    protected static final byte stateLanguage = 31;
    protected static final byte stateAbout = 32;
    protected static final byte STATE_SAVE = 35;
    protected static final byte stateNotice = 36;
    protected static final byte stateConfirm = 37;
    protected static final byte stateResult = 38;
    protected static final byte stateRest = 39;
    protected static final byte stateFight = 40;
    protected static final byte stateWin = 41;
    protected static final byte stateLose = 42;
    protected static final byte stateSwitch = 43;
    protected static final byte stateRecord = 44;
    protected static final byte stateBoss = 45;
    protected static final byte stateReward = 46;
    protected static final byte stateCraft = 47;
    protected static final byte stateGift = (byte) 48;
    protected static final byte stateChat = (byte) 49;
    protected static final byte stateWarp = (byte) 50;
    protected static final byte stateRelic = (byte) 51;
    protected static final byte stateArena = (byte) 52;
    protected static final byte stateDeath = (byte) 55;
    protected static final byte stateRevive = (byte) 56;

    protected static final byte STATE_RETURN = 'b';
    protected static final byte keyC = 'c';

    public static final byte FULL_ALPHA = 100;
    public static final byte keyE = 'e';

    /**
     * Before the first setState, state, returnState and nextState all hold stateCancel (-3).
     */
    static byte state = -3;

    static byte returnState = -3;
    static byte nextState = -3;

    static int cursor = 0;
    static int animTick = 0;

    public static int frameIndex = 0;

    GameScreen world;

    BattleScene gameLogic;

    static GameCanvas instance;
    static ItemDb settings;

    static int drawRow;

    static final int FLAG_ON = 1;

    public static String[] messageLines;

    public static short portraitId;

    public static int portraitGap = 30;
    public static int portraitHeight = 200;
    static int pageIndex = 0;

    int firstVisibleItem;
    int cursorIndex;

    boolean keyDown2;
    boolean downPressed;

    /**
     * splitText uses this same width of 10 as a literal, so the two must change together.
     */
    public static final byte LINE_LENGTH = 10;

    static int lastKey2;
    static int resultCode;

    static int lineIndex = 0;

    int introFrame = 0;
    short moveStep = 0;
    byte fadeLevel = 70;
    boolean dirty = false;

    boolean paused = false;
    int viewWidth = 240;
    int cardWidth = 176;
    int panelHeight = 168;
    int titleY = 62;

    int rowHeight = 25;
    int maxRows = 13;

    public static int[][] cloudPositions;

    public static int[][] cloudSpeeds;
    public static byte cloudCount = 4;

    int[] cloudTypes;
    byte fontMode = 0;
    static int randomIndex;
    static String[] tips = new String[]{
        "\u53ca\u65f6\u5728\u7cfb\u7edf\u83dc\u5355\u4e2d\u4fdd\u5b58\u6e38\u620f\uff0c\u53ef\u4ee5\u4f7f\u4f60\u514d\u53d7\u635f\u5931",
        "\u9002\u65f6\u524d\u5f80\u6b66\u5668\u5e97\u66f4\u6362\u88c5\u5907\uff0c\u53ef\u4ee5\u4f7f\u6e38\u620f\u66f4\u4e3a\u8f7b\u677e",
        "\u8bb0\u5f97\u5728\u9053\u5177\u5e97\u8d2d\u4e70\u836f\u54c1\uff0c\u4ee5\u5907\u4e0d\u65f6\u4e4b\u9700",
        "\u8d2d\u4e70\u4e0d\u9047\u654c\u670d\u52a1\u540e\uff0c\u6309\u6570\u5b57\u952e0\u5207\u6362\u662f\u5426\u9047\u654c",
        "\u91d1\u8272\u5b9d\u7bb1\u4e2d\u6709\u7740\u66f4\u597d\u7684\u88c5\u5907",
        "\u53f3\u8f6f\u952e\u6253\u5f00\u6e38\u620f\u83dc\u5355\uff0c\u5de6\u8f6f\u952e\u6253\u5f00\u5546\u57ce",
        "\u5728\u9152\u5e97\u4e2d\u4f11\u606f\u53ef\u4ee5\u4f7f\u4f60\u5b8c\u5168\u56de\u590d",
        "\u6218\u6597\u4e2d\u53ef\u4ee5\u8d2d\u4e70\u836f\u54c1\uff0c\u4e14\u4e0d\u5360\u56de\u5408",
        "\u5728\u4f60\u5fd8\u8bb0\u5192\u9669\u4efb\u52a1\u65f6\u8bb0\u5f97\u67e5\u770b\u4efb\u52a1",
        "\u5546\u57ce\u4e2d\u6709\u7740\u5f88\u591a\u8d34\u5fc3\u7684\u670d\u52a1\uff0c\u73a9\u5bb6\u53ef\u4ee5\u5de6\u952e\u6253\u5f00\uff0c\u9009\u62e9\u4f7f\u7528",
        "\u964d\u5c5e\u6027\u7684\u6280\u80fd\u5728BOSS\u6218\u4e2d\u80fd\u8d77\u5230\u4e8b\u534a\u529f\u500d\u7684\u6548\u679c"
    };

    int buyCount = 0;
    int life = 0;
    int equipIndex = 0;
    int attack = 0;
    int bankGold = 0;
    int offsetY = 0;
    int chapter = 0;
    int evolveLevel = 0;
    int rank = 0;
    static int listIndex;

    static String hintText;
    static String[] menuItems;
    static boolean musicMuted;

    public static final int MENU_MAX_ITEMS = 8;
    static short[] iconIds = new short[]{154, 155, 156, 157, 158, 159, 160};
    int delayMs = 600;

    private static final String[] devInfo = new String[]{
        "\u5f00\u53d1\u5546\uff1a", "\u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u53d1\u884c\u5546:\u793a\u4f8b\u53d1\u884c",
        "\u5ba2\u670d\u7535\u8bdd:", "000-00000000",
        "10000000000", "\u5ba2\u670d\u90ae\u7bb1:", "service@", "mail.example"
    };

    private static final String[] storyText = new String[]{
        "\u6545\u4e8b\u80cc\u666f:", "\u8bdd\u8bf4\u53e4\u4ee3\u6709\u4e2a\u4e66\u751f",
        "\u75f4\u8ff7\u5347\u4ed9\u4e4b\u9053\uff0c\u4e0d", "\u987e\u5bb6\u4eba\u53cd\u5bf9\u8fdb\u5165\u4f5b",
        "\u95e8\u3002\u51e0\u5341\u5e74\u8f7d\u4e0b\u6765", "\uff0c\u8fd8\u771f\u7684\u7ed9\u4ed6\u609f\u51fa",
        "\u4e00\u4e9b\u95e8\u9053\uff0c\u8fd8\u5f53\u4e0a", "\u4e86\u4e3b\u6301\uff0c\u7985\u53f7\u6cd5\u6d77",
        "\u4e0d\u8fc7\u4ed6\u7684\u4fee\u4ed9\u4e4b\u8def", "\u5374\u505c\u5728\u4e86\u5357\u5929\u95e8\u5916",
        "......", "\u64cd\u4f5c\u8bf4\u660e:", "\u65b9\u5411\u952e:", "\u89d2\u8272\u79fb\u52a8/\u9009\u62e9",
        "\u53f3\u8f6f\u952e:\u83dc\u5355/\u53d6\u6d88",
        "\u5de6\u8f6f\u952e:\u5546\u57ce/\u786e\u5b9a", "\u786e\u5b9a\u952e:\u786e\u5b9a/\u5bf9\u8bdd", "\u8d2d\u4e70\u5fa1\u5929\u4e4b\u7b14\u670d\u52a1",
        "\u540e\u6309\u6570\u5b57\u952e0\u5207\u6362", "\u662f\u5426\u9047\u654c"
    };

    private int listLength;
    final int maxFrames = 6;

    static boolean pendingSave;
    boolean keyRight2;
    boolean confirming;

    public static boolean exitRequested = false;
    public int menuIndex;
    public int lastScroll;
    int lastAnimFrame = -1;
    static boolean inGame;
    static int lastKey = 999;
    boolean cancelable;
    static int cursor2;
    static boolean hasOverlay;
    public static byte messageType;
    public static final int MAX_SLOTS = 9;
    boolean changed;
    byte hintLevel;
    static RecordStore recordStore;
    static byte[][] mapTiles = new byte[4][4];

    static byte[][] slotFlags = new byte[3][3];
    Calendar calendar;
    Vector eventQueue = new Vector();
    int dialogIndex;
    static String[] labels;
    static char[] charBuffer;
    static final byte PAGE_SIZE = 9;
    static final byte COLUMNS = 2;
    static String headerText;
    static int saveCount;
    static int loadCount;
    static int headerEnd;
    static int emptySlots;
    static int iconSide;
    static boolean confirmed;

    /**
     * Each row is {x, y, width, height}. These are six 28×13 cells side by side, with x advancing
     * by 28.
     */
    static int[][] buttonRects = new int[][]{
        {0, 0, 28, 13},
        {28, 0, 28, 13},
        {56, 0, 28, 13},
        {84, 0, 28, 13},
        {112, 0, 28, 13},
        {140, 0, 28, 13}
    };

    /**
     * There are two columns of cells at x 0 and x 38/39, with rows 13 pixels apart. The last cell
     * in each column is a smaller 14×10 one.
     */
    static int[][] frameRects = new int[][]{
        {0, 0, 37, 13},
        {0, 13, 37, 13},
        {0, 26, 37, 13},
        {0, 39, 26, 13},
        {0, 52, 25, 13},
        {0, 65, 14, 10},
        {38, 0, 37, 13},
        {38, 13, 37, 13},
        {38, 26, 37, 13},
        {38, 39, 25, 13},
        {38, 52, 25, 13},
        {39, 65, 14, 10}
    };

    static int[][] iconRects = new int[][]{{0, 0, 30, 30}, {30, 0, 8, 7}};
    boolean animating;

    static int[][] buttonRects2 = new int[][]{
        {0, 0, 19, 18},
        {19, 0, 19, 18},
        {27, 0, 22, 18}
    };

    static int[][] menuRects = new int[][]{
        {0, 0, 50, 13},
        {0, 14, 50, 14},
        {0, 28, 50, 14},
        {0, 42, 50, 14},
        {0, 56, 32, 14},
        {0, 70, 32, 14},
        {0, 84, 32, 13},
        {50, 0, 50, 14},
        {50, 14, 50, 14},
        {50, 28, 50, 14},
        {50, 42, 50, 13},
        {33, 56, 31, 14},
        {33, 70, 31, 14},
        {33, 84, 31, 13}
    };
    public int selectedItem;

    String[] infoLines = new String[9];
    int partyCursor;

    static boolean assignMode = false;
    int facing;

    static short[][] gridCells;
    static int itemOffset;

    public static final int BUTTON_GAP = 4;

    public int[] slotCounts = new int[]{0, 0, 0, 0};

    public static final int ROW_COUNT = 3;

    public static int heroLevel;
    int gridCount;
    static int loadedChunk;
    static int loadedSlot;

    public static final int ITEM_ROWS = 3;

    public static int selectedIndex;
    private static String[] activeLabels;
    private static Character[] activeKeys;
    private static String[] inactiveLabels;
    private static Character[] inactiveKeys;

    static final int PAGE_ROWS = 6;
    static byte[][] iconRects2 = new byte[][]{{0, 0, 16, 36}, {17, 0, 17, 36}, {34, 0, 14, 38}, {49, 0, 15, 37}};
    static int leaderSlot;
    static int lastMenuIndex;
    boolean fightConfirmed;
    private int subCount;
    private int jumpHeight;
    public int attackPower;
    public int defense;
    final int columnCount = 3;

    public static final int PADDING = 4;
    Particle[] itemSources;
    Vector activeList;
    int quantity;
    int slotIndex;
    int endRow;
    static int gridWidth;
    static RandomUtil screen;
    static String bgmName;

    static byte optionCount = 5;

    static byte difficulty;

    String[] options = new String[]{
        "\u795e\u5973\u5929\u9b54\u5251",
        "\u9b54\u4ed9\u5251\u7f18-\u6843\u82b1\u52ab",
        "\u98ce\u6d41\u6b66\u72b6\u5143\u82cf\u4e5e\u513f",
        "\u5251\u4fa3\u60c5\u7f18-\u51b0\u5251\u67d4\u60c5\u7bc7"
    };

    String[] bookBlurbs = new String[]{
        "\u68a6\u4e2d\u60c5\u4eba?\u4ece\u5929\u800c\u964d\u7684\u5c0f\u5a18\u5b50\u5c06\u5982\u4f55\u9009\u62e9",
        "\u5728\u534e\u4e3d\u7684\u6e38\u620f\u4e2d\u9886\u7565\u90a3\u611f\u4eba\u81f3\u6df1\u7684\u6545\u4e8b",
        "\u7206\u7b11\u559c\u5267\uff0c\u68a6\u5e7b\u4eba\u751f\u5c3d\u5728\u98ce\u6d41\u82cf\u4e5e\u513f",
        "\u4f53\u9a8c\u5343\u5e74\u7684\u7231\u60c5\uff0c\u611f\u53d7\u4e98\u53e4\u7684\u601d\u5ff5"
    };

    byte currentTab;
    short[] weaponIds = new short[]{283, 284, 285, 286};
    byte[] extraItems = new byte[]{0, 1, 2, 3, 4};
    byte[] items = new byte[]{0, 1, 2, 4};

    public GameCanvas() {

        // Full-screen mode is requested before any drawing, so the fixed 176×220 layout below uses
        // the whole display.
        setFullScreenMode(true);
        // A single instance is kept reachable through this static field for the static helpers.
        instance = this;
        world = new GameScreen();
    }

    /**
     * This only records the request in nextState. The state field itself is left unchanged here,
     * and the old value is kept in returnState.
     */
    public static void setState(byte newState) {

        // cursor is used as a frame counter by the scrolling and quit screens, so every new state
        // starts its timing from zero.
        cursor = 0;
        returnState = state;
        nextState = newState;
        exitRequested = false;

        // The title state (1) picks which entry of tips to show.
        if (newState == 1) {
            randomIndex = GameScreen.randomInt(tips.length - 1);
        }
    }

    public void drawBackground() {

        // This covers the full 176×220 screen at the camera offset, so nothing from the previous
        // frame shows through.
        SpriteRenderer.draw((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0, 0);
    }

    /**
     * Draws a window of at most maxHeight rows from the image. On each call the window slides one
     * row up the image, until it reaches the top.
     */
    public static void drawPortrait(short spriteId, int x, int y, int maxHeight, int extra) {

        int width = SpriteRenderer.getImage(spriteId).getWidth();
        int height = SpriteRenderer.getImage(spriteId).getHeight();

        // If the image is no taller than maxHeight, the whole image is shown and the source offset
        // below is always 0.
        if (height <= maxHeight) {
            maxHeight = height;
        }

        // Example: for an image 260 rows tall with maxHeight 200, the source y is 60 on the first
        // call, then 59, and so on. It stays at 0 from the 61st call onward.
        SpriteRenderer.draw(spriteId, x, y, 0, Math.max(0, height - maxHeight - (drawRow * 1)), width, maxHeight, 20, (byte) 0, extra);
        // drawRow is static and only grows here, so the slide carries over between calls and
        // between portraits.
        drawRow++;
    }

    private void drawDialogScreen(int x, int y) {

        SpriteRenderer.draw((byte) 1, x, y, 176, 220, true, 20, 0, 0);

        int offset = 0;

        if (portraitId != -1) {

            int width = SpriteRenderer.getImage(portraitId).getWidth();
            drawPortrait(portraitId, (x + 88) - width / 2, y + portraitGap, portraitHeight, 20);
            offset = portraitGap + portraitHeight;
        }

        if (messageLines != null) {

            // This is the number of 2-pixel scroll ticks until the text has travelled past its
            // limit. With 4 lines and no portrait it is (100 + 220 + 20) / 2 = 170. With the
            // default portrait the offset is 30 + 200 = 230, so it is (100 + 220 - 230 + 20) / 2 =
            // 55.
            int maxTicks = (messageLines.length * 25 + 220 - offset + 20) / 2;

            for (int i = 0; i < messageLines.length; i++) {
                // A line equal to this marker string is not drawn, but it still takes up its
                // 25-pixel row, which leaves a gap.
                if (!messageLines[i].equals("\u2026\u2026\u2026\u2026")) {
                    // Text starts 20 pixels below the bottom edge of the 220-pixel screen and
                    // rises 2 pixels for each tick of cursor.
                    SpriteRenderer.draw((byte) 4, messageLines[i], x + 88, y + 220 + 20 + (i * 25) - (cursor * 2), 33, 0, 0xffffff, 2);
                }
            }

            // Only setState resets cursor, so the scroll restarts each time a state is entered.
            cursor++;

            // The screen only moves on by itself when cancelable is set. Otherwise the text keeps
            // scrolling past its end.
            if (cursor > maxTicks && cancelable) {
                setState(stateOptions);
            }
        }

        SpriteRenderer.draw((byte) 4, "\u8df3\u8fc7", x + 12, y + 220 - 10 + lineHeight / 2, 36, 0xffffff, 40);
    }

    private void drawHintScreen(int x, int y) {

        SpriteRenderer.draw(281, x, y, 20, (byte) 0, 0);

        int offset = 0;

        if (portraitId != -1) {
            int width = SpriteRenderer.getImage(portraitId).getWidth();
            drawPortrait(portraitId, (x + 88) - width / 2, y + portraitGap, portraitHeight, 0);
            offset = portraitGap + portraitHeight;
        }

        if (messageLines != null) {

            // The formula is the same as on the dialog screen, but this text rises only 1 pixel
            // per tick and starts 120 pixels higher.
            int maxTicks = (messageLines.length * 25 + 220 - offset + 20) / 2;

            for (int i = 0; i < messageLines.length; i++) {

                // outline: the line is drawn shifted one pixel in each diagonal, then once in black on top
                SpriteRenderer.draw((byte) 6, messageLines[i], x + 88 + 1, y + 1 + 220 - 120 + (i * 27) - (cursor * 1), x, 20, 215, 150, 33, 0xfde9a5, 2);
                SpriteRenderer.draw((byte) 6, messageLines[i], x + 88 - 1, y + 1 + 220 - 120 + (i * 27) - (cursor * 1), x, 20, 215, 150, 33, 0xfde9a5, 2);
                SpriteRenderer.draw((byte) 6, messageLines[i], x + 88 + 1, y - 1 + 220 - 120 + (i * 27) - (cursor * 1), x, 20, 215, 150, 33, 0xfde9a5, 2);
                SpriteRenderer.draw((byte) 6, messageLines[i], x + 88 - 1, y - 1 + 220 - 120 + (i * 27) - (cursor * 1), x, 20, 215, 150, 33, 0xfde9a5, 2);
                SpriteRenderer.draw((byte) 6, messageLines[i], x + 88, y + 220 - 120 + (i * 27) - (cursor * 1), x, 20, 215, 150, 33, 0, 2);
            }

            // Like the dialog screen, this advances once per paint of this screen.
            cursor++;

            if (cursor > maxTicks && cancelable) {
                SpriteRenderer.clear(new int[0]);
                setState(stateOptions);
            }
        }

        SpriteRenderer.draw((byte) 4, "\u6309\u786e\u5b9a\u952e\u7ee7\u7eed", x + 88, y + 220 - 20 + lineHeight / 2, 33, 0xffffff, 20);
    }

    private void drawSoundPrompt(Graphics graphics) {

        fillBackground(graphics, 0);

        SpriteRenderer.draw((byte) 4, new String[]{"\u662f\u5426\u6253\u5f00\u58f0\u97f3\uff1f"}[0], TileMap.cameraX + 88, TileMap.cameraY + 110, 0x20 | 1, 0xffffff, 50);

        drawSoftKeys(0, 1);
    }

    private void drawChoiceMenu(Graphics graphics) {

        TileMap.setCamera(0, 0);

        drawIntro(graphics);

        byte[] indices = new byte[]{0, 1, 2, 3, 4, 5, 6};

        int top = 170;

        // Exactly four entries are shown, starting at firstVisibleItem and spaced 30 pixels apart.
        // firstVisibleItem + 3 must therefore stay within the entries the sprite strips provide.
        for (int i = firstVisibleItem; i < firstVisibleItem + 4; i++) {
            // The selected entry uses a different frame sprite and is drawn 2 pixels higher than
            // the others.
            if (cursorIndex == i) {
                SpriteRenderer.draw(171, 33 + ((i - firstVisibleItem) * 30), top + 40, 36, (byte) 0, 10);
                // The label is cut from sprite 173 as a column 13 pixels wide at x = i * 13. The
                // index therefore selects the label directly.
                SpriteRenderer.draw(173, 37 + ((i - firstVisibleItem) * 30), top + 35, i * 13, 0, 13, 55, 36, (byte) 0, 10);
            } else {
                SpriteRenderer.draw(170, 33 + ((i - firstVisibleItem) * 30), top + 42, 36, (byte) 0, 10);
                SpriteRenderer.draw(173, 37 + ((i - firstVisibleItem) * 30), top + 37, i * 13, 0, 13, 55, 36, (byte) 0, 10);
            }
        }

        if (keyDown2) {
            SpriteRenderer.draw(4, 8, top + 10, 36, (byte) 0, 10);
        } else {
            SpriteRenderer.draw(5, 8, top + 10, 36, (byte) 1, 10);
        }

        if (downPressed) {
            SpriteRenderer.draw(4, 153, top + 10, 36, (byte) 1, 10);
        } else {
            SpriteRenderer.draw(5, 153, top + 10, 36, (byte) 0, 10);
        }

        // Four animation frames, each 30 pixels wide, cycle with frameIndex.
        SpriteRenderer.draw(290, 176, 190, frameIndex % 4 * 30, 0, 30, 32, 24, (byte) 0, 20);
    }

    private void drawQuitScreen(Graphics graphics) {

        String[] lines = new String[]{"\u6b63\u5728\u9000\u51fa..."};

        for (int i = 0; i < lines.length; i++) {
            SpriteRenderer.draw((byte) 4, lines[i], 88, 60 + i * 20, 0x10 | 1, 0xffffff, 1);
        }

        // cursor starts at 0 after setState, so the application exits on the 11th frame of this
        // screen.
        if (++cursor > 10) {
            GameMIDlet.exitApp();
        }
    }

    private void doNothing() {

    }

    /**
     * The optional filled rectangle is drawn first, and the two outlines are then drawn over its
     * edge.
     */
    void drawPanel(int x, int y, int width, int height, boolean bordered, int borderColor, int fillColor) {

        if (bordered) {
            SpriteRenderer.draw((byte) 1, x, y, width, height, true, 20, borderColor, fillColor);
        }

        SpriteRenderer.draw((byte) 1, x, y, width, height, false, 20, 14736056, fillColor);
        // The inner outline is inset by one pixel on every side, so its width and height shrink by
        // 2.
        SpriteRenderer.draw((byte) 1, x + 1, y + 1, width - 2, height - 2, false, 20, 0, fillColor);
    }

    /**
     * Cuts text into pieces of at most 10 characters, the same width as LINE_LENGTH. For example,
     * 23 characters give "10 + 10 + 3", and exactly 20 give two full pieces. An empty string gives
     * an empty array, and null throws NullPointerException.
     */
    public static String[] splitText(String text) {

        // This is the ceiling of length / 10. It is held in a byte, so text must stay within 1270
        // characters (127 pieces) for the count to remain positive.
        byte count = (byte) (text.length() / 10 + (text.length() % 10 == 0 ? 0 : 1));
        String[] parts = new String[count];

        for (int i = 0; i < count; i++) {
            parts[i] = text.substring(i * 10, Math.min(i * 10 + 10, text.length()));
        }

        return parts;
    }

    void syncPlayers() {

        // recompute the derived stats of every party member
        for (int i = 0; i < world.keyBytes.length; i++) {
            world.heroes[world.keyBytes[i]].hp = world.heroes[world.keyBytes[i]].totalAttack();
            world.heroes[world.keyBytes[i]].defense = world.heroes[world.keyBytes[i]].totalDefense();
        }
    }
}
