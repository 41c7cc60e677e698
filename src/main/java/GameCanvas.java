/*
 * Runs every screen of the game on one full-screen MIDP Canvas as a state machine keyed by the
 * byte field state. Key handlers and draw routines call setState, which only records nextState,
 * and paint copies nextState into state at the start of the next frame before dispatching to one
 * screen routine. Screen routines queue images, text and shapes into SpriteRenderer with a
 * trailing layer value, and renderQueue sorts and draws that queue once per frame. Many screens
 * share the static cursor, itemOffset, listRow and scroll counters, so setState zeroes cursor and
 * each handler resets the others it relies on. Saves and purchase flags live in one record store,
 * with records 1 to 3 for save slots and record 4 for the flags.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * 游戏的主画布，继承Canvas，按当前状态绘制各个画面。
 */
public final class GameCanvas extends Canvas {

    public static byte menuMode = 0;

    /**
     * Most drawing code writes 176 and 220 directly instead of reading these two constants, so the
     * screen size is spread through the class as literals, with 88 and 110 as the centre.
     */
    public static final int SCREEN_WIDTH = 176;
    public static final int SCREEN_HEIGHT = 220;

    /**
     * The font arguments are MIDP constants written as numbers: face 0 is FACE_SYSTEM, style 0 is
     * STYLE_PLAIN, and sizes 8, 0 and 16 are SIZE_SMALL, SIZE_MEDIUM and SIZE_LARGE. paint sets
     * this small font on the Graphics every frame.
     */
    protected static final Font font = Font.getFont(0, 0, 8);
    protected static final Font defaultFont = Font.getFont(0, 0, 0);
    protected static final Font largeFont = Font.getFont(0, 0, 16);

    /**
     * A fixed text row height that is not measured from the font. Rows are centred with (25 -
     * lineHeight) / 2, which gives 3 pixels of top padding in a 25-pixel row.
     */
    public static int lineHeight = 18;
    /**
     * Measured once from a single CJK character and then used as the advance for every character,
     * as in paintLabels, paintMenu and the width estimate of drawScrollingText. These layouts
     * therefore assume fixed-width CJK text.
     */
    public static int charWidth = font.stringWidth("\u5b57");

    /**
     * Game-key codes as negative numbers. keyPressed matches the literals (-1 to -7 and -11) and
     * character constants such as '5' directly, not these names, so changing a value here does not
     * change input handling.
     */
    public static final int keyUp = -1;
    public static final int keyDown = -2;

    public static final int keyLeft = -3;
    public static final int keyRight = -4;
    public static final int keySoftLeft = -6;
    public static final int keySoftRight = -7;
    public static final int keyFire = -5;
    public static final int keyClear = -11;

    /**
     * ASCII codes of the keypad digits, 48 to 57. drawSplash sends 48 to keyPressed to move past a
     * splash screen without a real key.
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
     * 42 and 35 are the ASCII codes of '*' and '#'. The map handler checks '*' to open the quest
     * log directly.
     */
    public static final byte KEY_STAR = 42;
    public static final byte keyPound = 35;

    /**
     * State codes read by the switches in paint and keyPressed, normally changed only through
     * setState. The switches also use 37, 100 and 101 as raw numbers, and 101 equals stateMall,
     * which is written as the character 'e'.
     */
    protected static final byte stateOperatorSplash = -3;
    protected static final byte stateBlankSplash = -2;
    protected static final byte stateCompanySplash = -1;
    protected static final byte stateStart = 0;
    protected static final byte stateGameLoading = 1;
    protected static final byte STATE_TITLE_MENU = 2;
    protected static final byte STATE_STATUS = 3;
    protected static final byte stateSettings = 4;
    protected static final byte stateHelp = 5;
    protected static final byte stateAbout = 6;
    protected static final byte stateMap = 7;
    protected static final byte stateGameOver = 8;
    protected static final byte statePause = 9;
    protected static final byte stateDialog = 10;
    protected static final byte stateSoundPrompt = 12;
    protected static final byte STATE_TRANSITION_OUT = 14;
    protected static final byte stateTransitionIn = 15;
    protected static final byte stateEnding = 18;
    protected static final byte stateQuit = 19;
    protected static final byte stateStartupLoading = 20;
    protected static final byte STATE_RETURN_TO_TITLE = 21;
    protected static final byte stateChoice = 53;
    protected static final byte stateBattle = 22;
    protected static final byte stateBattleLoading = 23;
    protected static final byte stateMenuLoading = 24;
    protected static final byte stateRoster = 25;
    protected static final byte stateEquip = 26;
    protected static final byte stateEquipSlot = 27;
    protected static final byte stateEquipList = 28;
    protected static final byte stateQuantity = 29;
    protected static final byte stateBag = 31;
    protected static final byte stateSkillTarget = 32;
    protected static final byte STATE_ITEM_TARGET = 35;
    protected static final byte stateSkill = 36;
    protected static final byte stateConfirm = 37;
    protected static final byte stateQuestLog = 38;
    protected static final byte stateSystemMenu = 39;
    protected static final byte stateBuyEquip = 40;
    protected static final byte stateSellEquip = 41;
    protected static final byte stateBuyItem = 42;
    protected static final byte stateSellItem = 43;
    protected static final byte stateRecord = 44;
    protected static final byte stateCutscene = 45;
    protected static final byte stateSaveSlots = 46;
    protected static final byte stateLoadSlots = 47;
    protected static final byte stateBattleEnd = 48;
    protected static final byte stateBattleShop = 49;
    protected static final byte stateWarp = 50;
    protected static final byte stateRelic = 51;
    protected static final byte stateTeam = 52;
    protected static final byte stateMoreGames = 55;
    protected static final byte stateNarration = 56;

    /**
     * Character literals: 'b' is 98 and 'c' is 99.
     */
    protected static final byte STATE_RETURN = 'b';
    protected static final byte keyC = 'c';

    /**
     * Used in the trailing layer position of SpriteRenderer calls, usually scaled. FULL_ALPHA * 50
     * is 5000, FULL_ALPHA * 100 is 10000 and FULL_ALPHA / 10 is 10.
     */
    public static final byte FULL_ALPHA = 100;
    /**
     * 'e' is 101, the mall state that paint and keyPressed match as the number 101.
     */
    public static final byte stateMall = 'e';

    /**
     * Before the first setState, state, returnState and nextState all hold stateOperatorSplash (-3).
     */
    static byte state = -3;

    /**
     * setState copies the current state here before recording the new one. A screen that goes back
     * with setState(returnState) therefore returns to whatever was showing when it was entered,
     * and that call in turn overwrites returnState with the screen being left.
     */
    static byte returnState = -3;
    /**
     * Holds the pending state. Only paint copies it into state, at the start of a frame, so a
     * change requested by a key press takes effect on the next paint. setState records returnState
     * from state, not from nextState, so two requests before one paint both record the same return
     * state.
     */
    static byte nextState = -3;

    /**
     * One counter shared by most screens and zeroed by every setState. The splash, loading, quit
     * and transition screens count frames in it, while menus and lists use it as the selected row
     * or page. A screen must not expect cursor to survive a state change.
     */
    static int cursor = 0;
    static int animTick = 0;

    /**
     * Raised once per paint and never reset. Screens blink text with frameIndex % 3 and animate
     * sprite frames with frameIndex % 4.
     */
    public static int frameIndex = 0;

    GameScreen world;

    /**
     * Created by drawStep during the startup loader, so battle code depends on state 20 having run
     * past its frame 5.
     */
    BattleScene gameLogic;

    /**
     * Set by the constructor; static code reaches the canvas through it.
     */
    static GameCanvas instance;
    /**
     * Created on the first frame of the startup loader. States 100 and 101 and offerPayItem use
     * it.
     */
    static SmsPayPage payPage;

    /**
     * Only drawPortrait changes it, adding one per call. Because it enters the source y offset
     * there, every drawn frame moves the visible part of the portrait up by one pixel row.
     */
    static int drawRow;

    static final int FLAG_ON = 1;

    /**
     * Lines scrolled upward by the narration and cutscene screens.
     */
    public static String[] messageLines;

    /**
     * Image id of the portrait shown above the scrolling lines, or -1 for none.
     */
    public static short portraitId;

    /**
     * The portrait starts portraitGap pixels below the top and reserves portraitHeight pixels.
     * Their sum is the offset those screens subtract when they work out how long to scroll.
     */
    public static int portraitGap = 30;
    public static int portraitHeight = 200;
    static int pageIndex = 0;

    /**
     * The title menu shows four of its seven entries. firstVisibleItem is the first one shown and
     * cursorIndex (0 to 6) is the selected one; the left and right handlers keep the selection
     * inside that window.
     */
    int firstVisibleItem;
    int cursorIndex;

    /**
     * Set by the title menu's left and right keys and cleared by keyReleased, so the arrow images
     * show a pressed state only while the key is down.
     */
    boolean leftPressed;
    boolean rightPressed;

    /**
     * splitText and the chunkText call in drawDownloadPage use the literal 10 instead of this
     * constant.
     */
    public static final byte LINE_LENGTH = 10;

    /**
     * The key handlers zero both whenever a list selection moves, so the next description starts
     * from its left edge with a fresh pause.
     */
    static int scrollStep;
    static int scrollPause;

    /**
     * drawIntro advances it every second intro frame.
     */
    static int lineIndex = 0;

    /**
     * drawIntro's own frame counter. Unlike cursor, setState does not reset it.
     */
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

    /**
     * Per-cloud x and y, and per-cloud x and y speed, filled by initClouds. updateClouds moves the
     * clouds only along x and draws them at a fixed y of 37.
     */
    public static int[][] cloudPositions;

    public static int[][] cloudSpeeds;
    public static byte cloudCount = 4;

    int[] cloudTypes;
    byte fontMode = 0;
    static int tipIndex;
    /**
     * setState picks one of these at random when entering the loading state, and drawLevelIntro
     * wraps the chosen tip nine characters per row.
     */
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

    /**
     * Copies of the shown hero's stats. drawStatusScreen and drawEquipScreen refresh them from the
     * hero on every frame before drawing them.
     */
    int statLevel = 0;
    int life = 0;
    int statMaxMp = 0;
    int attack = 0;
    int statDefense = 0;
    int statSpeed = 0;
    int statExp = 0;
    int statNextExp = 0;
    int statGrowth = 0;
    /**
     * Selected row of the choice modal in state 53, kept between 0 and menuItems.length - 1 by the
     * handler.
     */
    static int listIndex;

    /**
     * The string "null", not a null reference, means there is no hint. drawMenu calls equals on
     * it, so it must be assigned before that screen shows.
     */
    static String hintText;
    static String[] menuItems;
    static boolean musicMuted;

    public static final int MENU_MAX_ITEMS = 8;
    /**
     * Image ids picked by iconNumber 1 to 7 for the side icon of the message bar.
     */
    static short[] iconIds = new short[]{154, 155, 156, 157, 158, 159, 160};
    /**
     * The wipe transitions derive their grid (220 / size + 1 rows by 176 / size + 1 columns) and
     * their length from this size. A value of 20, for example, would give 12 by 9 cells and a
     * threshold of 22.
     */
    int wipeCellSize = 600;

    /**
     * Shown six lines per page on the about screen. The nine entries make two pages, of six and
     * three lines.
     */
    private static final String[] devInfo = new String[]{
        "\u5f00\u53d1\u5546\uff1a", "\u793a\u4f8b\u5de5\u4f5c\u5ba4", "\u53d1\u884c\u5546:\u793a\u4f8b\u53d1\u884c",
        "\u5ba2\u670d\u7535\u8bdd:", "000-00000000",
        "10000000000", "\u5ba2\u670d\u90ae\u7bb1:", "service@", "mail.example"
    };

    /**
     * Shown six lines per page on the help screen. The twenty entries make four pages, the last
     * with two lines.
     */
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

    /**
     * Page count of the help or about text, set while drawing. keyPressed reads it to stop the
     * page cursor at the last page.
     */
    private int listLength;
    final int maxFrames = 6;

    /**
     * True from a key press until its release.
     */
    static boolean keyHeld;
    boolean keyRight2;
    boolean confirming;

    /**
     * Set when -5 or '5' is pressed and cleared by setState and keyReleased, so a fire press never
     * carries over into a newly entered state.
     */
    public static boolean firePressed = false;
    /**
     * Selected tab of the in-game menu, 0 to 5. applyMenuChoice maps it to the status, equipment,
     * bag, team, quest log and system screens.
     */
    public int menuIndex;
    /**
     * Bag tab 0 to 2; setListSource turns it into the item table and the bag that are shown.
     */
    public int bagTab;
    /**
     * Save slot chosen on the load screen; it starts at -1.
     */
    int slotToLoad = -1;
    static boolean inGame;
    static int lastKey = 999;
    /**
     * Shared focus flag for the in-game menu screens. It is false while left and right move
     * between tabs, and true once fire has entered the tab's content. The narration and cutscene
     * screens read it instead as permission to leave on their own once the text has scrolled out.
     */
    boolean cancelable;
    /**
     * Set to 2 before the mall opens from the map, and to 0 or 1 before offerPayItem when a shop
     * purchase lacks gold.
     */
    static int cursor2;
    /**
     * True while a showMessage overlay is up. paint draws the overlay after the current screen,
     * and the next key press closes it.
     */
    static boolean hasOverlay;
    public static byte messageType;
    public static final int MAX_SLOTS = 9;
    /**
     * When true, paint's map branch switches to the pause state, and the pause screen clears the
     * request.
     */
    boolean pauseRequested;
    /**
     * The state to return to from pause, saved by paint, showNotify and hideNotify.
     */
    byte pausedState;
    /**
     * Opened and closed around each save, load and settings operation rather than kept open.
     */
    static RecordStore recordStore;
    /**
     * Per save slot: month, day, hour and minute as written by saveSlot. A day of 0 marks an empty
     * slot, which is what initStore's zero-filled records produce. The slot screens use only rows
     * 0 to 2.
     */
    static byte[][] slotDates = new byte[4][4];

    /**
     * Per save slot, up to three hero ids of the saved party, padded with -1. drawRecords uses
     * them to draw portraits.
     */
    static byte[][] slotParties = new byte[3][3];
    Calendar calendar;
    /**
     * Rows {item id, 1} built by the show*Shop methods. activeList points at this Vector while a
     * buy screen is open.
     */
    Vector shopEntries = new Vector();
    /**
     * Selected row of the shop and sale lists.
     */
    int shopRow;
    /**
     * One-character strings from splitLabels, with a parallel colour code for each character. Both
     * the message overlay and the paged bottom menu draw from them.
     */
    static String[] labels;
    static char[] labelColors;
    /**
     * paintMenu uses the literals 9 and 18 for its row length and page size instead of these
     * constants.
     */
    static final byte PAGE_SIZE = 9;
    static final byte COLUMNS = 2;
    /**
     * Header of the paged bottom menu. As with hintText, the string "null" means no header.
     */
    static String headerText;
    /**
     * Paging state of paintMenu. pageStart is the first label shown, revealedCount is one past the
     * last label revealed so far, and headerEnd records the page where the header begins.
     */
    static int pageStart;
    static int revealedCount;
    static int headerEnd;
    /**
     * Which icon the bottom bar shows (1 to 7, otherwise none) and on which side (0 for left, any
     * other value for right).
     */
    static int iconNumber;
    static int iconSide;
    /**
     * Set by fire in state 10 and consumed by the next paintMenu frame.
     */
    static boolean confirmed;

    /**
     * Six 28 by 13 regions lying side by side in image 250, each given as x, y, width, height. The
     * window, meter and ticked-box routines use entries 1 to 5 as end caps.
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
     * Regions of image 237 as x, y, width, height. The hero routines pick entries 0 to 4 by roleId
     * and use entry 5 as the level marker. Entries 6 to 11 sit in a second column about 38 pixels
     * to the right.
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

    /**
     * Regions of image 11: a 30 by 30 corner piece and an 8 by 7 small corner.
     */
    static int[][] iconRects = new int[][]{{0, 0, 30, 30}, {30, 0, 8, 7}};
    /**
     * Set when a menu tab is switched with left or right. applyMenuChoice acts only when it
     * receives true. updateLoading reads this flag together with cancelable to decide whether to
     * load the menu data or return to the map.
     */
    boolean animating;

    /**
     * Corner regions in image 14 for drawFramedPanel. Entry 0 goes with selected frames and entry
     * 1 with unselected ones.
     */
    static int[][] buttonRects2 = new int[][]{
        {0, 0, 19, 18},
        {19, 0, 19, 18},
        {27, 0, 22, 18}
    };

    /**
     * Label regions of image 255. drawOptionsMenu uses entries 0 to 3 for the selected row's label
     * and 7 to 10 for the others. drawItemList uses 4 to 6 for the chosen bag category and 11 to
     * 13 for the others.
     */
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
    /**
     * Selected row of the system menu, 0 to 3: save, load, settings, and return to title.
     */
    public int selectedItem;

    /**
     * Nine lines of text for the roster panel, rebuilt every frame.
     */
    String[] infoLines = new String[9];
    /**
     * Index into teamIds of the hero shown on the equipment screens.
     */
    int partyCursor;

    /**
     * True while the equipment screen shows the item list for one slot; equipChoices then holds
     * that list.
     */
    static boolean assignMode = false;
    /**
     * Selected equipment slot, 0 to 3. The handlers wrap it modulo 4.
     */
    int equipSlot;

    /**
     * Rows {equip id, count} for the slot picker, with row 0 as the unequip entry. Built by
     * buildBagList.
     */
    static short[][] equipChoices;
    /**
     * Top row shown by whichever list is on screen. Each list moves it so that the selected row
     * stays inside its window, and screens reset it when they open.
     */
    static int itemOffset;

    public static final int BUTTON_GAP = 4;

    /**
     * Output buffer of statDiffs. drawEquipScreen reads it right after the call.
     */
    public int[] statDiffValues = new int[]{0, 0, 0, 0};

    public static final int ROW_COUNT = 3;

    /**
     * Selected item index in the bag lists, counted from the start of the list rather than from
     * the top of the window.
     */
    public static int listRow;
    int targetMember;
    /**
     * Item or skill id and its target mode, stored by useItem or useSkill for the target screens.
     * A mode of 4 targets one member and 5 targets every member; other modes do nothing on those
     * screens.
     */
    static int pendingId;
    static int pendingTarget;

    public static final int ITEM_ROWS = 3;

    /**
     * Slot in teamIds of the hero shown on the status and skill screens.
     */
    public static int selectedIndex;
    /**
     * Quest text cut into six-character lines with a key character per line. buildActiveTasks and
     * buildInactiveTasks rebuild these when the quest tab opens.
     */
    private static String[] activeLabels;
    private static Character[] activeKeys;
    private static String[] inactiveLabels;
    private static Character[] inactiveKeys;

    static final int PAGE_ROWS = 6;
    /**
     * Regions of image 243 as x, y, width, height. The quest log uses entries 0 and 1 and the team
     * view uses entries 2 and 3.
     */
    static byte[][] iconRects2 = new byte[][]{{0, 0, 16, 36}, {17, 0, 17, 36}, {34, 0, 14, 38}, {49, 0, 15, 37}};
    /**
     * Team view picks. firstPick is bounded by partyIds and secondPick by teamIds; firstPicked is
     * true while the second pick is being chosen.
     */
    static int firstPick;
    static int secondPick;
    boolean firstPicked;
    /**
     * Page counts of the two quest lists at three lines per page, computed while drawing.
     */
    private int activePages;
    private int inactivePages;
    /**
     * Which quest list the left and right keys page through: 0 for the upper list, 1 for the lower
     * one.
     */
    public int questList;
    public int inactivePage;
    final int columnCount = 3;

    public static final int PADDING = 4;
    /**
     * Table that the current list's ids index into: items, equips or taskItems.
     */
    Particle[] itemSources;
    /**
     * The list on screen, as a Vector of short[] rows. The first element of a row is an id into
     * itemSources and the second is a count.
     */
    Vector activeList;
    /**
     * Quantity picker values: the chosen amount, the id being bought or sold, and the upper bound
     * set by beginSlotChoice.
     */
    int quantity;
    int slotIndex;
    int maxQuantity;
    /**
     * When this holds 101, backing out of the save screen returns to the mall instead of the
     * system menu, and the field is then cleared.
     */
    static int saveReturnState;
    /**
     * Script label waiting for the next overlay to close; flushCallback runs it once.
     */
    static RandomUtil callbackScript;
    static String callbackLabel;

    /**
     * Mall row count when flag 158 is non-zero. When the flag is 0 the mall shows one row fewer.
     */
    static byte optionCount = 5;

    static byte difficulty;

    /**
     * Titles, blurbs and image ids for the state 55 page. The three arrays are indexed together by
     * cursor.
     */
    String[] gameTitles = new String[]{
        "\u795e\u5973\u5929\u9b54\u5251",
        "\u9b54\u4ed9\u5251\u7f18-\u6843\u82b1\u52ab",
        "\u98ce\u6d41\u6b66\u72b6\u5143\u82cf\u4e5e\u513f",
        "\u5251\u4fa3\u60c5\u7f18-\u51b0\u5251\u67d4\u60c5\u7bc7"
    };

    String[] gameBlurbs = new String[]{
        "\u68a6\u4e2d\u60c5\u4eba?\u4ece\u5929\u800c\u964d\u7684\u5c0f\u5a18\u5b50\u5c06\u5982\u4f55\u9009\u62e9",
        "\u5728\u534e\u4e3d\u7684\u6e38\u620f\u4e2d\u9886\u7565\u90a3\u611f\u4eba\u81f3\u6df1\u7684\u6545\u4e8b",
        "\u7206\u7b11\u559c\u5267\uff0c\u68a6\u5e7b\u4eba\u751f\u5c3d\u5728\u98ce\u6d41\u82cf\u4e5e\u513f",
        "\u4f53\u9a8c\u5343\u5e74\u7684\u7231\u60c5\uff0c\u611f\u53d7\u4e98\u53e4\u7684\u601d\u5ff5"
    };

    /**
     * Frames shown on the current page of state 55. It is a byte, and drawDownloadPage turns the
     * page once it passes 50.
     */
    byte advanceTimer;
    short[] gameImageIds = new short[]{283, 284, 285, 286};
    /**
     * Purchase item ids listed by the mall: extraItems when flag 158 is non-zero, items when it is
     * 0.
     */
    byte[] extraItems = new byte[]{0, 1, 2, 3, 4};
    byte[] items = new byte[]{0, 1, 2, 4};

    /**
     * Uses the whole screen and builds the world model. The battle scene and pay page are created
     * later by the startup loader.
     */
    public GameCanvas() {

        setFullScreenMode(true);
        instance = this;
        world = new GameScreen();
    }

    /**
     * Only records the request. Because cursor is zeroed here, a caller that needs a different
     * starting cursor must set it after this call, as the handlers do with itemOffset and
     * partyCursor.
     */
    public static void setState(byte newState) {

        cursor = 0;
        returnState = state;
        nextState = newState;
        firePressed = false;

        // State 1 is the level loading screen; a tip is chosen for it once, on entry.
        if (newState == 1) {
            tipIndex = GameScreen.randomInt(tips.length - 1);
        }
    }

    /**
     * Black full-screen fill at the camera origin on layer 0.
     */
    public void drawBackground() {

        SpriteRenderer.addRectCulled((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0, 0);
    }

    /**
     * Queues the lower part of an image, at most maxHeight pixels tall. The source y is height -
     * maxHeight - drawRow, clamped at 0, and it moves up one row with every call because drawRow
     * grows. For a 300-pixel image with maxHeight 200, the first call shows rows 100 to 299 and
     * the fortieth shows rows 61 to 260. An image shorter than maxHeight is shown whole from row
     * 0.
     */
    public static void drawPortrait(short spriteId, int x, int y, int maxHeight, int layer) {

        int width = SpriteRenderer.getImageByIndex(spriteId).getWidth();
        int height = SpriteRenderer.getImageByIndex(spriteId).getHeight();

        if (height <= maxHeight) {
            maxHeight = height;
        }

        SpriteRenderer.addRegionCulled(spriteId, x, y, 0, Math.max(0, height - maxHeight - (drawRow * 1)), width, maxHeight, 20, (byte) 0, layer);
        drawRow++;
    }

    /**
     * Narration screen (state 56): a black page with an optional portrait and lines that scroll up
     * 2 pixels a frame from below the bottom edge. Line i starts at y + 240 + 25 * i. maxTicks is
     * half of the text height plus the screen height, less the portrait area. Four lines without a
     * portrait give (100 + 240) / 2 = 170 frames, by which time the first line has moved 340
     * pixels up.
     */
    private void drawDialogScreen(int x, int y) {

        SpriteRenderer.addRectCulled((byte) 1, x, y, 176, 220, true, 20, 0, 0);

        int offset = 0;

        if (portraitId != -1) {

            int width = SpriteRenderer.getImageByIndex(portraitId).getWidth();
            drawPortrait(portraitId, (x + 88) - width / 2, y + portraitGap, portraitHeight, 20);
            offset = portraitGap + portraitHeight;
        }

        if (messageLines != null) {

            int maxTicks = (messageLines.length * 25 + 220 - offset + 20) / 2;

            for (int i = 0; i < messageLines.length; i++) {
                // Lines equal to the marker string tested here are not drawn, but they still take
                // their 25-pixel row.
                if (!messageLines[i].equals("\u2026\u2026\u2026\u2026")) {
                    SpriteRenderer.addShadowedText((byte) 4, messageLines[i], x + 88, y + 220 + 20 + (i * 25) - (cursor * 2), 33, 0, 0xffffff, 2);
                }
            }

            cursor++;

            // The screen leaves by itself only when cancelable is true. Otherwise it stays until
            // fire or the left soft key is pressed, which keyPressed handles for this state.
            if (cursor > maxTicks && cancelable) {
                setState(stateMap);
            }
        }

        // Left soft-key label, anchored bottom-left, matching the -6 key that skips the narration.
        SpriteRenderer.addText((byte) 4, "\u8df3\u8fc7", x + 12, y + 220 - 10 + lineHeight / 2, 36, 0xffffff, 40);
    }

    /**
     * Cutscene screen (state 45): like the narration screen but drawn over image 281. Its lines
     * start 120 pixels above the bottom, sit 27 pixels apart and scroll 1 pixel a frame inside a
     * 215 by 150 clip box.
     */
    private void drawHintScreen(int x, int y) {

        SpriteRenderer.addImageEntry(281, x, y, 20, (byte) 0, 0);

        int offset = 0;

        if (portraitId != -1) {
            int width = SpriteRenderer.getImageByIndex(portraitId).getWidth();
            drawPortrait(portraitId, (x + 88) - width / 2, y + portraitGap, portraitHeight, 0);
            offset = portraitGap + portraitHeight;
        }

        if (messageLines != null) {

            // Uses the same length formula as the narration screen even though the scroll is half
            // as fast. Three lines with no portrait give (75 + 240) / 2 = 157 frames, by which
            // time the first line has moved 157 pixels up.
            int maxTicks = (messageLines.length * 25 + 220 - offset + 20) / 2;

            for (int i = 0; i < messageLines.length; i++) {

                // outline: the line is drawn shifted one pixel in each diagonal, then once in black on top
                SpriteRenderer.addClippedText((byte) 6, messageLines[i], x + 88 + 1, y + 1 + 220 - 120 + (i * 27) - (cursor * 1), x, 20, 215, 150, 33, 0xfde9a5, 2);
                SpriteRenderer.addClippedText((byte) 6, messageLines[i], x + 88 - 1, y + 1 + 220 - 120 + (i * 27) - (cursor * 1), x, 20, 215, 150, 33, 0xfde9a5, 2);
                SpriteRenderer.addClippedText((byte) 6, messageLines[i], x + 88 + 1, y - 1 + 220 - 120 + (i * 27) - (cursor * 1), x, 20, 215, 150, 33, 0xfde9a5, 2);
                SpriteRenderer.addClippedText((byte) 6, messageLines[i], x + 88 - 1, y - 1 + 220 - 120 + (i * 27) - (cursor * 1), x, 20, 215, 150, 33, 0xfde9a5, 2);
                SpriteRenderer.addClippedText((byte) 6, messageLines[i], x + 88, y + 220 - 120 + (i * 27) - (cursor * 1), x, 20, 215, 150, 33, 0, 2);
            }

            cursor++;

            if (cursor > maxTicks && cancelable) {
                // Images are released before returning to the map.
                SpriteRenderer.unloadImagesExcept(new int[0]);
                setState(stateMap);
            }
        }

        SpriteRenderer.addText((byte) 4, "\u6309\u786e\u5b9a\u952e\u7ee7\u7eed", x + 88, y + 220 - 20 + lineHeight / 2, 33, 0xffffff, 20);
    }

    /**
     * Asks whether to enable sound. The right soft key (-7) sets volume 0, and the left soft key
     * or fire keeps the volume; both continue to the startup loader.
     */
    private void drawSoundPrompt(Graphics graphics) {

        fillBackground(graphics, 0);

        SpriteRenderer.addText((byte) 4, new String[]{"\u662f\u5426\u6253\u5f00\u58f0\u97f3\uff1f"}[0], TileMap.cameraX + 88, TileMap.cameraY + 110, 0x20 | 1, 0xffffff, 50);

        // The left hint uses region 0 and the right hint region 1 of image 169.
        drawSoftKeys(0, 1);
    }

    /**
     * Title menu (state 2). It also runs drawIntro, whose introFrame is already past 20 here, so
     * every frame requests STATE_TITLE_MENU again. That zeroes cursor and keeps returnState at 2,
     * which is where the settings, help and about screens go back to.
     */
    private void drawChoiceMenu(Graphics graphics) {

        TileMap.setCamera(0, 0);

        drawIntro(graphics);

        byte[] indices = new byte[]{0, 1, 2, 3, 4, 5, 6};

        int top = 170;

        // Four entries are drawn 30 pixels apart, starting from firstVisibleItem. Entry i's label
        // is the 13-pixel-wide column at x = i * 13 of image 173. The selected entry uses
        // background 171 and sits 2 pixels higher than the others.
        for (int i = firstVisibleItem; i < firstVisibleItem + 4; i++) {
            if (cursorIndex == i) {
                SpriteRenderer.addImageEntry(171, 33 + ((i - firstVisibleItem) * 30), top + 40, 36, (byte) 0, 10);
                SpriteRenderer.addRegionCulled(173, 37 + ((i - firstVisibleItem) * 30), top + 35, i * 13, 0, 13, 55, 36, (byte) 0, 10);
            } else {
                SpriteRenderer.addImageEntry(170, 33 + ((i - firstVisibleItem) * 30), top + 42, 36, (byte) 0, 10);
                SpriteRenderer.addRegionCulled(173, 37 + ((i - firstVisibleItem) * 30), top + 37, i * 13, 0, 13, 55, 36, (byte) 0, 10);
            }
        }

        // Each side arrow switches to image 4 while its key is held and uses image 5 otherwise;
        // the two sides pass different byte values.
        if (leftPressed) {
            SpriteRenderer.addImageEntry(4, 8, top + 10, 36, (byte) 0, 10);
        } else {
            SpriteRenderer.addImageEntry(5, 8, top + 10, 36, (byte) 1, 10);
        }

        if (rightPressed) {
            SpriteRenderer.addImageEntry(4, 153, top + 10, 36, (byte) 1, 10);
        } else {
            SpriteRenderer.addImageEntry(5, 153, top + 10, 36, (byte) 0, 10);
        }

        // A four-frame animation from image 290, 30 pixels per frame, anchored by its right edge
        // (24 is RIGHT | TOP) at the right side of the screen.
        SpriteRenderer.addRegionCulled(290, 176, 190, frameIndex % 4 * 30, 0, 30, 32, 24, (byte) 0, 20);
    }

    /**
     * Quit screen (state 19): shows its line for ten frames, then asks the MIDlet to exit.
     */
    private void drawQuitScreen(Graphics graphics) {

        String[] lines = new String[]{"\u6b63\u5728\u9000\u51fa..."};

        for (int i = 0; i < lines.length; i++) {
            SpriteRenderer.addText((byte) 4, lines[i], 88, 60 + i * 20, 0x10 | 1, 0xffffff, 1);
        }

        if (++cursor > 10) {
            GameMIDlet.exitApp();
        }
    }

    private void doNothing() {

    }

    /**
     * Optionally filled box with a light outer outline and a black outline one pixel inside it.
     */
    void drawPanel(int x, int y, int width, int height, boolean filled, int fillColor, int layer) {

        if (filled) {
            SpriteRenderer.addRectCulled((byte) 1, x, y, width, height, true, 20, fillColor, layer);
        }

        SpriteRenderer.addRectCulled((byte) 1, x, y, width, height, false, 20, 14736056, layer);
        SpriteRenderer.addRectCulled((byte) 1, x + 1, y + 1, width - 2, height - 2, false, 20, 0, layer);
    }

    /**
     * Cuts text into pieces of ten characters, the last one shorter: 23 characters give pieces of
     * 10, 10 and 3, and an empty string gives an empty array. The piece count is kept in a byte,
     * so it stays correct only up to 1270 characters.
     */
    public static String[] splitText(String text) {

        byte count = (byte) (text.length() / 10 + (text.length() % 10 == 0 ? 0 : 1));
        String[] parts = new String[count];

        for (int i = 0; i < count; i++) {
            parts[i] = text.substring(i * 10, Math.min(i * 10 + 10, text.length()));
        }

        return parts;
    }

    /**
     * Refills the hp and mp of every hero listed in partyIds to their current maxima. Heroes that
     * are only in teamIds are left alone.
     */
    void syncPlayers() {

        // recompute the derived stats of every party member
        for (int i = 0; i < world.partyIds.length; i++) {
            world.heroes[world.partyIds[i]].hp = world.heroes[world.partyIds[i]].maxHp();
            world.heroes[world.partyIds[i]].mp = world.heroes[world.partyIds[i]].maxMp();
        }
    }

    /**
     * 在框内绘制文本，放不下时滚动显示。
     * 
     * @param text
     *            要显示的文本。
     * @param charSpace
     *            每次滚动的像素数。
     * @param cameraX
     *            框的 X 坐标。
     * @param cameraY
     *            框的 Y 坐标。
     * @param width
     *            框宽。
     * @param height
     *            框高。
     * @param color
     *            文本颜色。
     * @param anchor
     *            绘制层级。
     */
    public static void drawScrollingText(String text, int charSpace, int cameraX,
                                         int cameraY, int width, int height,
                                         int color, int anchor) {
        //计算文字总宽度（字符数 * 单字宽度）。
        int textWidth = text.length() * charWidth;
        // 如果放得下则静止显示，否则执行滚动动画。
        if (textWidth <= width) {
            // The fit test uses length times charWidth, so it counts every character at CJK width.
            // Text that fits is drawn without clipping.
            SpriteRenderer.addText((byte) 4, text, cameraX,
                    cameraY + height / 2 - lineHeight / 2, 20, color,
                    anchor);
        } else {
            // scrollPause and scrollStep are static, so every scrolling text drawn in the same frame
            // shares one pause counter and one offset. Two overflowing texts on screen at once
            // advance each other's state.
            if (++scrollPause < 20) // 停留20帧
            {
                // 从裁剪框的最左端显示文本。
                SpriteRenderer.addClippedText((byte) 6, text, cameraX,
                        cameraY + height / 2 - lineHeight / 2, cameraX, cameraY,
                        width, height, 20, color,
                        anchor);
            } else {
                // 计算滚动的总步数。
                short textShift = (short) ((textWidth + width) / charSpace);
                // Each frame shifts the text left by scrollStep * charSpace pixels. For example, 10
                // characters at charWidth 12 give textWidth 120; with width 80 and charSpace 4
                // there are (120 + 80) / 4 = 50 steps, and the last step moves the text 200 px,
                // past the box's left edge. A charSpace of 0 would divide by zero in the step
                // count above.
                SpriteRenderer.addClippedText((byte) 6, text, cameraX - scrollStep * charSpace,
                        cameraY + height / 2 - lineHeight / 2, cameraX, cameraY,
                        width, height, 20, color,
                        anchor);
                // 递增文本位置，当完成时重置。
                if (++scrollStep >= textShift) {
                    scrollStep = 0;
                    scrollPause= 0;
                }
                // After the reset scrollStep is already 0, so these clamps only keep it within
                // 0..textShift.
                scrollStep = (short) Math.min(scrollStep, textShift);
                scrollStep = (short) Math.max(scrollStep, 0);
            }
        }
    }

    //用指定的颜色填充Canvas
    public static void fillBackground(Graphics graphics, int color) {
        // Draws at once on the Graphics instead of queueing, so the fill lands under everything
        // the draw queue paints later in the same paint call.
        graphics.setColor(color);
        graphics.fillRect(0, 0, 176, 220);
    }

    /**
     * 显示游戏通关完成情况。
     */
    private void drawEnding() {
        // Ending screen (state 18). The completion line is removedCount * 100 / taskNames.length
        // percent, so 9 tasks out of 12 gives 75. The last line differs when every task is done,
        // and any key returns to the title.
        TileMap.setCamera(0, 0);
        drawBackground();
        String[] endingText = {"全剧终", "", "游戏完成度",
                (GameScreen.removedCount * 100 / GameScreen.taskNames.length) + "%", "",
                GameScreen.removedCount == GameScreen.taskNames.length ? "恭喜完美通关!"
                        : "更多精彩等您发掘!"};
        for (int i = 0; i < endingText.length; i++)
            SpriteRenderer.addShadowedText((byte) 4, endingText[i], 88, 80 + i * 20,
                    33, 0, 16777215, 20);
    }

    /**
     * 绘制开场动画。
     * 
     * @param graphics
     *            用于渲染的图形上下文。
     */
    public void drawIntro(Graphics graphics) {
        // Opening (state 0). Frames 1 to 9 are black, image 242 shows from frame 10, and from
        // frame 20 the title menu is requested. Fire skips to the title earlier through
        // keyPressed.
        introFrame++;
        if (introFrame < 10) {
            SpriteRenderer.addRectCulled((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220,
                    true, 20, 0, 2);
        }
        if (introFrame >= 10) {
            SpriteRenderer.addImageEntry(242, TileMap.cameraX, TileMap.cameraY, 20, (byte) 0, 1);
        }
        if (introFrame >= 20) {
            setState(STATE_TITLE_MENU);
        }
        if (introFrame % 2 == 0) {
            lineIndex++;
        }
        int cameraLeft = TileMap.cameraX;
    }

    /**
     * 生成伪随机数。
     * 
     * @param maxValue
     *            上限。
     * @return 生成的数值。
     */
    public static int randomInt(int maxValue) {
        // The unsigned shift clears the sign bit, so the result lies in 0 to maxValue - 1. For
        // example, a raw value of -7 becomes 2147483644, which gives 108 with maxValue 176.
        // maxValue must be positive, since 0 divides by zero.
        return (GameScreen.rng.nextInt() >>> 1) % maxValue;
    }

    /**
     * 初始化云动画。
     */
    public void initClouds() {
        // Places every cloud just off the right edge, between cameraX + 176 and cameraX + 351,
        // with a speed from RandomUtil.randomBetween(5, 10) pixels per frame. updateClouds reads
        // these arrays, so this must run first.
        cloudPositions = new int[cloudCount][2];
        cloudSpeeds = new int[cloudCount][2];
        cloudTypes = new int[cloudCount];
        for (int i = 0; i < cloudCount; i++) {
            cloudPositions[i][0] = TileMap.cameraX + randomInt(176) + 176;
            cloudPositions[i][1] = 37;
            cloudSpeeds[i][0] = RandomUtil.randomBetween(5, 10);
            cloudSpeeds[i][1] = 2;
            cloudTypes[i] = randomInt(2);
        }
    }

    /**
     * 更新云位置。
     */
    public void updateClouds() {
        // Moves each cloud left by its speed and draws it at y 37. Once a cloud is more than 74
        // pixels past the camera's left edge, it is respawned off the right edge with a new speed.
        for (int i = 0; i < cloudCount; i++) {
            cloudPositions[i][0] -= cloudSpeeds[i][0];
            SpriteRenderer.addImageEntry(265, cloudPositions[i][0], 37, 20,
                    (byte) 0,FULL_ALPHA);
            if (cloudPositions[i][0] < TileMap.cameraX - 74) {
                cloudPositions[i][0] = TileMap.cameraX + randomInt(176) + 176;
                cloudPositions[i][1] = 37;
                cloudSpeeds[i][0] = RandomUtil.randomBetween(5, 10);
                cloudTypes[i] = randomInt(2);
            }
        }
    }

    /**
     * 绘制启动画面。
     * 
     * @param graphics
     *            用于渲染的绘制上下文。
     * @param state
     *            请求的画面状态。
     */
    private void drawSplash(Graphics graphics, int state) {
        // Splash frames draw straight onto the Graphics. After 19 frames the splash calls
        // keyPressed(48) itself, which does what any key would do in that state. State -2 falls
        // through to default and draws nothing.
        switch (state) {
            case stateOperatorSplash:
                fillBackground(graphics, 0xffffff);
                ++cursor;
                if (cursor < 20) {
                    graphics.drawImage(SpriteRenderer.getImageByIndex(177), 176 / 2,110,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    keyPressed(48);
                }
                break;

            case stateCompanySplash:
                if (++cursor < 20) {
                    fillBackground(graphics, 0);
                    graphics.drawImage(SpriteRenderer.getImageByIndex(30), 176 / 2,110,
                            Graphics.HCENTER | Graphics.VCENTER);
                } else {
                    keyPressed(48);
                }
                break;
            default:
                break;
            }
        }

    /**
     * 按当前状态绘制画面。
     * 
     * @param graphics
     *            用于渲染的绘制上下文。
     */

    protected void paint(Graphics graphics) {
        // Applies the pending state before drawing. A setState made during the previous frame or a
        // key event takes effect here, while a setState made during this frame's drawing waits for
        // the next paint.
        if (nextState != state) {
            state = nextState;
        }
        graphics.setFont(font);
        ++frameIndex;
        switch (state) {
            case stateOperatorSplash:
                drawSplash(graphics, -3);
                break;
            case stateBlankSplash:
                drawSplash(graphics, -2);
                break;
            case stateCompanySplash:
                drawSplash(graphics, -1);
                break;
            case stateStart:
                drawIntro(graphics);
                break;
            case stateGameLoading:
                fillBackground(graphics, 0);
                drawLevelIntro();
                break;
            case STATE_TITLE_MENU:
                drawChoiceMenu(graphics);
                break;
            case STATE_STATUS:
                drawStatusScreen(menuIndex);
                break;
            case stateSettings:
                drawSettings();
                break;
            case stateHelp:
                drawHelpPage(graphics);
                break;
            case stateAbout:
                fillBackground(graphics, 0);
                drawAboutPage(graphics);
                break;
            case stateMap:
                // Only this state updates the map model before drawing it. States 10 and 14 also
                // show the map but call world.paint without updateFrame.
                world.updateFrame();
                world.paint(graphics);
                // Like showNotify, this keeps the map in pausedState and sets state and nextState
                // together. The pause screen below clears pauseRequested, so this switch happens once for
                // each change.
                if (pauseRequested) {
                    pausedState = state;
                    state = nextState = 9;
                }
                break;
            case stateGameOver:
                fillBackground(graphics, 0);
                drawGameOver(TileMap.cameraX, TileMap.cameraY);
                break;
            case statePause://暂停
                fillBackground(graphics, 0);
                graphics.setColor(frameIndex % 3 == 0 ? 0xff0000 : 0xffffff);
                graphics.drawString("暂 停", 176 / 2, 110, Graphics.TOP | Graphics.HCENTER);
                graphics.setColor(0xffffff);
                graphics.drawString("返回", 176, 220 - 1, Graphics.RIGHT | Graphics.BOTTOM);
                pauseRequested = false;
                break;
            case stateDialog:
                world.paint(graphics);
                world.updateNpcs();
                paintMenu(TileMap.cameraX, TileMap.cameraY, FULL_ALPHA * 50);
                break;
            case stateSoundPrompt:
                drawSoundPrompt(graphics);
                break;
            case STATE_TRANSITION_OUT:
                world.updateNpcs();
                world.paint(graphics);
                drawTransitionOut(graphics);
                break;
            case stateTransitionIn:
                drawTransitionIn(graphics);
                break;
            case stateEnding:
                fillBackground(graphics, 0);
                drawEnding();
                break;
            case stateQuit:
                fillBackground(graphics, 0);
                drawQuitScreen(graphics);
                break;
            case stateStartupLoading:
                drawStep(graphics);
                break;
            case STATE_RETURN_TO_TITLE:
                fillBackground(graphics, 0);
                drawReturnNotice(TileMap.cameraX, TileMap.cameraY);
                break;
            case stateBattle:
                gameLogic.updateBattle();
                gameLogic.drawBattle();
                break;
            case stateBattleLoading:
                drawLoadingScreen(graphics);
                break;
            case stateMenuLoading:
                fillBackground(graphics, 0);
                updateLoading();
                break;
            case stateRoster:
                drawPartyScreen();
                break;
            case stateEquip:
                drawEquipScreen(menuIndex);
                break;
            case stateEquipSlot:
                drawMemberInfo();
                break;
            case stateEquipList:
                drawItemDetail();
                break;
            case stateQuantity: {
                // The quantity picker draws the list it was opened from underneath. The rates are
                // percentages of the list price: 100 for buying and 25 for selling, which matches
                // the price / 4 that the sell handler pays.
                switch (returnState) {
                    case 40:
                    case 42:
                        drawItemList(FULL_ALPHA);
                        break;
                    case 41:
                    case 43:
                        drawItemList(25);
                        break;
                    default:
                        break;
                }
                drawQuantity();
                break;
            }
            case stateBag: {
                // The bag list, with tab 2 highlighted in the tab strip.
                drawItemList(bagTab, 2);
                break;
            }
            case stateSkillTarget:
                drawPartyScreen(graphics);
                break;
            case STATE_ITEM_TARGET:
                drawPartyPanel();
                break;
            case stateSkill: {
                drawSkillList(menuIndex);
                break;
            }
            case stateQuestLog: {
                drawQuestLog(menuIndex);
                break;
            }
            case stateSystemMenu: {
                drawOptionsMenu(selectedItem, menuIndex);
                break;
            }

            case stateBuyEquip:
            case stateBuyItem:
                drawItemList(FULL_ALPHA);
                break;
            case stateSellEquip:
            case stateSellItem:
                drawItemList(25);
                break;
            case stateCutscene:
                drawHintScreen(TileMap.cameraX, TileMap.cameraY);
                break;
            case stateSaveSlots:
            case stateLoadSlots:
                drawRecords();
                break;
            case stateBattleEnd:
                waitScreen();
                break;
            case stateBattleShop:
                // The battle shop lists prices at 150 percent, matching the price * 3 / 2 that the
                // quantity handler charges.
                drawItemList(150);
                break;
            case stateTeam:
                drawTeamView(menuIndex);
                break;
            case stateChoice:
                drawMenu(TileMap.cameraX, TileMap.cameraY);
                break;
            case stateMoreGames:
                drawDownloadPage(graphics, TileMap.cameraX, TileMap.cameraY);
                break;
            case stateNarration:
                drawDialogScreen(TileMap.cameraX, TileMap.cameraY);
                break;
            // States 100 and 101 have no named constants in the switch: 100 is the pay page and
            // 101 is the mall.
            case 100:
                payPage.drawItemView(graphics, TileMap.cameraX, TileMap.cameraY);
                break;
            case 101:
                drawMall(TileMap.cameraX, TileMap.cameraY);
                break;
            default:
                break;
        }
        // The overlay is queued after the screen, in the same draw queue, on layer 15000, which is
        // above the 10000 most screens use.
        if (hasOverlay) {
            paintLabels(graphics);
        }
        // Everything queued this frame is sorted and drawn here, after any direct Graphics drawing
        // above.
        renderQueue(graphics);
        graphics.setColor(0xffffff);
        // The clip is reset so that the next frame's direct drawing starts from the full screen.
        graphics.setClip(0, 0, 176, 220);
    }

    /**
     * 恢复游戏。
     * 
     * @param graphics
     *            用于渲染的绘制上下文。
     */
    private void resumeGame(Graphics graphics) {
        // Returns to the map and restarts the map name display counter.
        setState(stateMap);
        world.mapNameStep = 0;
    }

    /**
     * 绘制游戏结束界面。
     * 
     * @param cameraLeft
     * @param cameraTop
     */
    private void drawGameOver(int cameraLeft, int cameraTop) {
        // Game over (state 8): an 80 by 24 panel centred horizontally (48 + 40 = 88) with a
        // blinking prompt. Any key leads to state 21, which returns to the title.
        drawBackground();
        int panelOffsetX = 48;
        int panelOffsetY = 98;
        drawPanel(cameraLeft + panelOffsetX, cameraTop + panelOffsetY, 80, 24, true,
                0x796248, 1);
        SpriteRenderer.addShadowedText((byte) 4, "游戏失败", cameraLeft + 176 / 2,
                cameraTop + panelOffsetY + 12, 33, 0, 0xffffff,
                2);
        SpriteRenderer.addShadowedText((byte) 4, "按任意键回主菜单", cameraLeft + 176/2, cameraTop + 220
                - 30, 33, 0, frameIndex%3==0?0xffffff:0xbbb4b5,
                2);
    }

    /**
     * 更新关卡数据。
     */
    public void updateLoading() {
        // Loader between the map and the in-game menu (state 24), counting frames in cursor, which
        // setState zeroed. Frame 0 releases images and frame 5 swaps data sets. With animating and
        // cancelable both false, as the menu's back key leaves them, task file 0 and the map
        // objects are loaded and the map resumes. Otherwise, as after the map's menu key, skills
        // and task file 1 are loaded, the map objects are dropped and the status tab opens.
        SpriteRenderer.addText((byte) 4,  "载入中",  TileMap.cameraX + 176,
                  TileMap.cameraY + 220,  40,
                0xffffff, 9999);
        if (cursor == 0) {
            SpriteRenderer.unloadImagesExcept(new int[0]);
        } else if (cursor == 5) {
            if (!animating && (!cancelable)) {
                world.skills = null;
                world.taskDescs = null;
                GameScreen.loadTaskFile(0);
                TileMap.objects =
                        GameScreen.loadShortJagged(TileMap.deckPath);
                // Collects right after the other data set's tables are dropped.
                System.gc();
                setState(stateMap);
            } else {
                GameScreen.loadSkills();
                GameScreen.loadTaskFile(1);
                TileMap.objects = null;
                System.gc();
                setState(STATE_STATUS);
            }
        }
        cursor++;
    }

    /**
     * 绘制关卡引入。
     */
    private void drawLevelIntro() {

        // Each frame advances the world's loading steps. When runStateMachine reports completion,
        // the level fades in through state 14 with the camera clamped around the current NPC.
        // Until then a progress bar stateIndex * 176 / 40 pixels wide is shown, full at step 40,
        // so step 20 gives 88 pixels.
        if (world.runStateMachine()) {
            setState(STATE_TRANSITION_OUT);
            // 关卡开始之前重置相机。
            TileMap.cameraX = world.map
                    .clampCameraX(world.npcs[world.currentNpc].posX + 8);
            TileMap.cameraY = world.map.clampCameraY(world.npcs[world.currentNpc].posY
                    - 8);
        } else {
            TileMap.setCamera(0, 0);
            SpriteRenderer.addRegionCulled(30, 0, 85, 0, 0, world.stateIndex * 176 / 40, 49,
                    20, (byte) 0, 3);
            // The tip's x comes from half the width of a fixed sample string, then moves 15 pixels
            // right.
            int textX = 176 / 2 - font.stringWidth("在你忘记冒险任务时记得查") / 2;
            drawWrappedText(tips[tipIndex], textX + 15, 145, 0xffffff, 3,
                    9, 20);
        }
    }

    /**
     * 绘制选项菜单，高亮当前条目，并在有提示时显示提示文本。
     */
    public void drawMenu(int cameraLeft, int cameraTop) {
        // Choice modal (state 53). Its width fits eight characters plus 10, its height is 25 per
        // item plus 10, and both are centred. With charWidth 12 and three items, the modal is 106
        // by 85 at offset (35, 68) from the camera.
        int modalWidth, modalHeight, modalY, modalX;
        modalWidth = 8 * charWidth + 10;
        modalX = cameraLeft + 176 / 2 - modalWidth / 2;
        modalHeight = menuItems.length * 25 + 10;
        modalY = cameraTop + 220 / 2 - modalHeight / 2;
        drawBeveledPanel(modalX, modalY, modalWidth, modalHeight, FULL_ALPHA * 50);
        drawPressedBevel(modalX + 5, modalY + 5 + 25 * listIndex, modalWidth - 10, 25,
                FULL_ALPHA * 50, false);
        for (int i = 0; i < menuItems.length; i++) {
            SpriteRenderer.addText((byte) 4, menuItems[i], cameraLeft + 176 / 2,
                    modalY + i * 25 + 5 + (25 - lineHeight) / 2, 17,
                    i == listIndex ? 0x01364f : 0xffffff, FULL_ALPHA * 50);
        }
        // hintText must be non-null here; the string "null" hides the hint panel.
        if (!hintText.equals("null")) {
            drawBeveledPanel(cameraLeft, cameraTop + 220 - 57, 176, 57, FULL_ALPHA * 50);
            drawWrappedText(hintText, cameraLeft + 12, cameraTop + 220
                            - 45 + (25 - lineHeight) / 2 - 7, 0x000000, FULL_ALPHA * 50,
                    9, 20);
        }
    }

    /**
     * 绘制底部面板和图标。
     * 
     * @param cameraX
     * @param cameraY
     * @param alpha
     */
    static void drawBottomBar(int cameraX, int cameraY, int alpha) {
        // The panel is 57 pixels tall and its bottom is at cameraY, so callers pass the screen's
        // bottom edge. The icon's bottom sits on the panel's top edge, anchored at the left (36,
        // BOTTOM | LEFT) or at the right (40, BOTTOM | RIGHT) according to iconSide.
        drawBeveledPanel(cameraX, cameraY - 57, 176, 57, alpha);

        // iconNumber from 1 to 7 picks iconIds[iconNumber - 1]. A value of 0 or above
        // iconIds.length draws no icon.
        if (iconNumber > 0 && iconNumber <= iconIds.length) {
            if (iconSide == 0) {
                SpriteRenderer.addImageEntry(iconIds[iconNumber - 1], cameraX, cameraY - 57,
                        36, (byte) 1, alpha);
            } else {
                SpriteRenderer.addImageEntry(iconIds[iconNumber - 1], cameraX + 176, cameraY - 57,
                        40, (byte) 0, alpha);
            }
        }
    }

    /**
     * 绘制进入下一画面的方块过场效果，cursor控制动画进度。
     * @param graphics
     */
    private void drawTransitionIn(Graphics graphics) {
        // With wipeCellSize at 600, 220 / wipeCellSize * 2 is 0, so the grid branch runs only while cursor
        // is negative, and the grid is 1 by 1 cell. Each cell grows from its centre as cursor
        // passes x + y, so cells nearer the top-left start first. The final branch covers the
        // screen and then picks the ending or the level intro.
        if (cursor < 220 / wipeCellSize * 2) {
            for (int y = 0; y < 220 / wipeCellSize + 1; y++) {
                for (int x = 0; x < 176 / wipeCellSize + 1; x++) {
                    int alpha = Math.min(
                            Math.max(0, cursor - (y + x)),
                            wipeCellSize);
                    // The corner arcs are wipeCellSize - alpha, so a small cell is nearly round
                    // and a full cell is square.
                    SpriteRenderer.addRoundRectCulled((byte) 0,
                            TileMap.cameraX + x * wipeCellSize + wipeCellSize / 2 - alpha / 2,
                            TileMap.cameraY + y * wipeCellSize + wipeCellSize / 2 - alpha / 2,
                            alpha,
                            alpha ,
                            wipeCellSize - alpha, wipeCellSize - alpha
                            , true, 20, 0xffffff,
                            9999);
                }
            }
        }else{
            SpriteRenderer.addRectCulled((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0xffffff,
                    9999);
            // A pending game over leads to the ending screen; otherwise the next level loads.
            if (world.gameOverPending) {
                setState(stateEnding);
            } else {
                setState(stateGameLoading);
            }
        }
        // This also runs after the else branch's setState, so the next state's first frame sees
        // cursor at 4 rather than 0.
        cursor += 4;
    }

    /**
     * 绘制进入战斗前的载入画面。
     * 
     * @param graphics
     */
    private void drawLoadingScreen(Graphics graphics) {
        // Pre-battle screen (state 23). Frames 0 to 3 flash the screen black and white, frame 4
        // shows the label on black, and on frame 5 the battle is set up and started. The battle
        // music depends on BattleScene.canEscape.
        if (cursor >= 4) {
            SpriteRenderer.addRectCulled((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0,
                    9999);
            SpriteRenderer.addText((byte) 4,  "载入中",  TileMap.cameraX + 176,
                    TileMap.cameraY + 220,  40, 0xffffff, 9999);
        } else {
            int color = (cursor % 2 == 0) ? 0x000000 : 0xffffff;
            SpriteRenderer.addRectCulled((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20,
                    color,
                    9999);
        }

        if (cursor == 5) {
            // A group already in battleEnemies is kept; otherwise rollEnemies picks one.
            if (world.battleEnemies == null) {
                world.rollEnemies();
            }
            // prepareBattle runs on every entry, whether the group was just rolled or was already
            // set.
            world.prepareBattle();
            setState(stateBattle);
            DialogBox.play(
                    BattleScene.canEscape ? DialogBox.TRACK_BATTLE: DialogBox.TRACK_BOSS, -1);
        } else {
            cursor++;
        }
    }

    /**
     * 显示等待画面，并在战斗结束后整理战斗数据。
     */
    private void waitScreen() {
        // After a battle (state 48), frame 0 only draws. On frame 1, images and battle tables are
        // released and both sides' buffs are reset. A battleResult of -1 without playerLost goes
        // to game over; otherwise the party is patched up and the map resumes with its music.
        SpriteRenderer.addRectCulled((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0,
                9999);
        SpriteRenderer.addShadowedText((byte) 4, "请稍候", TileMap.cameraX + 176 / 2,
                TileMap.cameraY + 220 - 30, 33, 0, 0xffffff,
                9999);
        if (cursor == 1) {
            SpriteRenderer.unloadImagesExcept(new int[0]);
            world.battleEnemies = null;
            world.skills = null;
            world.floatEffects.removeAllElements();
            for (int i = 0; i < BattleScene.enemyCount; i++) {
                BattleScene.enemies[i].resetBuffs(true);
            }
            for (int i = 0; i < BattleScene.partyCount; i++) {
                BattleScene.party[i].resetBuffs(true);
            }
            // The current NPC is flagged before the game over check, so the flag is set on both
            // paths.
            world.npcs[world.currentNpc].pendingTrigger = true;
            if (BattleScene.battleResult == -1&&!BattleScene.playerLost) {
                setState(stateGameOver);
                return;
            }
            for (int i = 0; i < BattleScene.partyCount; i++) {
                // After a loss, the heroes in party get full hp and mp again. After a win, any of
                // them left at 0 hp or below is raised to 1.
                if (BattleScene.playerLost) {
                    BattleScene.party[i].hp
                            = BattleScene.party[i].maxHp();
                    BattleScene.party[i].mp
                            = BattleScene.party[i].maxMp();
                } else if (BattleScene.party[i].hp <= 0) {
                    BattleScene.party[i].hp = 1;
                }
            }
            setState(stateMap);
            // The map's own track restarts after the battle music.
            DialogBox.play(TileMap.bgmIndex, -1);
        } else {
            cursor++;
        }
    }

    /**
     * 方块过场效果结束后回到游戏中。
     * 
     * @param graphics
     */
    private void drawTransitionOut(Graphics graphics) {
        // Fade into the map (state 14). Both flags are cleared on every frame of the fade.
        world.flying = false;
        world.bombsSuppressed = false;
        // This uses the same threshold as the transition in. Here alpha = wipeCellSize - (cursor - (x +
        // y)), so cells shrink instead of grow, and the top-left diagonal opens first.
        if (cursor < 220 / wipeCellSize * 2) {
            for (int y = 0; y < 220 / wipeCellSize + 1; y++) {
                for (int x = 0; x < 176 / wipeCellSize + 1; x++) {
                    int alpha = Math.min(
                            Math.max(0, wipeCellSize - (cursor - (y + x))),
                            wipeCellSize);
                    SpriteRenderer.addRoundRectCulled((byte) 0,
                            TileMap.cameraX + x * wipeCellSize + wipeCellSize / 2
                                    - alpha / 2,
                            TileMap.cameraY + y * wipeCellSize + wipeCellSize / 2
                                    - alpha / 2, alpha, alpha, wipeCellSize - alpha,
                            wipeCellSize - alpha, true, 20, 0xffffff,
                            9999);
                }
            }
            //值越大淡入速度越快
            cursor +=4;
        } else {
            // After the fade, images are released and the map name display restarts.
            SpriteRenderer.unloadImagesExcept(new int[0]);
            setState(stateMap);
            world.showMapName = true;
            world.mapNameStep = 0;
            world.stateIndex = 0;
        }
    }

    /**
     * 绘制“关于”页面。
     * 
     * @param graphics
     */
    private void drawAboutPage(Graphics graphics) {
        drawSimplePanel(TileMap.cameraX, TileMap.cameraY, 0);
        // This rounds up to whole pages of 6 lines. For example, 13 lines give 3 pages. The modulo
        // wraps cursor -1 to the last page and cursor 3 back to 0; values below -listLength would
        // stay negative.
        listLength = (devInfo.length - 1) / 6 + 1;
        if (cursor >= listLength || cursor < 0) {
            cursor = (cursor + listLength) % listLength;
        }
        int index = cursor * 6;
        //绘制标题
        SpriteRenderer.addImageEntry(258, TileMap.cameraX + 176/2, TileMap.cameraY + 3,
                17, (byte) 0, FULL_ALPHA / 2);
        SpriteRenderer.addText((byte) 4, "关于", TileMap.cameraX + 176 / 2,
                TileMap.cameraY + 8,
                17,
                0xffec87, FULL_ALPHA / 2);

        // This reads devInfo[1], so the array needs at least two lines.
        int textX = TileMap.cameraX + 176 / 2
                - font.stringWidth(devInfo[1]) / 2;
        //绘制当前页的文本
        for (int i = 0; i < 6; i++) {
            // Only lines that exist are drawn, so the last page may be short.
            if (index + i < devInfo.length)
                SpriteRenderer.addText((byte) 4, devInfo[index + i],
                        TileMap.cameraX + PADDING * 2, 35+TileMap.cameraY + 25 * i,
                        20, 0x093133, FULL_ALPHA / 10);
        }

        // Page arrows appear only toward a page that exists. '<<' is anchored by its bottom-right
        // corner just left of centre, and '>>' by its bottom-left corner just right of it.
        if (cursor != 0) {
            SpriteRenderer.addText((byte) 4, "<<", TileMap.cameraX + 176 / 2
                            - 1, TileMap.cameraY + 220 - 17,
                    40, 0xffec87, FULL_ALPHA / 10);
        }

        if (cursor != (listLength - 1)) {
            SpriteRenderer.addText((byte) 4, ">>", TileMap.cameraX + 176 / 2
                            + 1, TileMap.cameraY + 220 - 17,
                    36, 0xffec87, FULL_ALPHA / 10);
        }

        drawNavArrowsAlt(TileMap.cameraX, TileMap.cameraY, 20, true, true,
                FULL_ALPHA  * 100);
    }
/**
 * 绘制左右软键的提示图片,
 * 参数是弹起或者按下状态的值，-1的话就不绘制
 * @param leftState
 * @param rightState
 */
        public void drawSoftKeys(int leftState, int rightState) {
            // keyBounds holds two regions of image 169. A state value of 0 or 1 picks one, and -1
            // hides that side. Both hints are anchored by their bottom-left corners near the
            // bottom corners of the screen.
            byte[][] keyBounds = { {0, 0, 13, 10},
                    {13, 0, 10, 10}};
            if (leftState != -1) {
                SpriteRenderer.addImageRegionBytes(169, TileMap.cameraX + 1,
                         TileMap.cameraY + 220 - 1,
                        keyBounds[leftState], 36,
                        (byte) 0,9999);
            }
            if (rightState != -1) {
                SpriteRenderer.addImageRegionBytes(169, TileMap.cameraX + 176
                                  - 11,
                         TileMap.cameraY + 220 - 1,
                        keyBounds[rightState], 36,
                        (byte) 0,9999);
            }
        }

    /**
     * 绘制帮助页面。
     * 
     * @param graphics
     *            用于渲染的绘制上下文。
     */
    private void drawHelpPage(Graphics graphics) {
        drawSimplePanel(TileMap.cameraX, TileMap.cameraY, 0);
        // Same paging as the about page. Here textX is centred on storyText[1], so storyText needs
        // at least two entries.
        listLength = (storyText.length - 1) / 6 + 1;
        if (cursor >= listLength || cursor < 0) {
            cursor = (cursor + listLength) % listLength;
        }
        // The twenty story lines give four pages, and the last page shows two lines.
        int p = cursor * 6;
        //绘制标题
        SpriteRenderer.addImageEntry(258, TileMap.cameraX + 176 / 2, TileMap.cameraY + 2, 17, (byte) 0, FULL_ALPHA / 10);
        SpriteRenderer.addText((byte) 4, "帮助说明", TileMap.cameraX + 176 / 2,
                TileMap.cameraY + 6,
                17,
                0xffec87, FULL_ALPHA / 10);

        int textX = TileMap.cameraX + 176 / 2
                - font.stringWidth(storyText[1]) / 2;
        for (int i = 0; i < 6; i++) {
            if (p + i < storyText.length)
                SpriteRenderer.addText((byte) 4, storyText[p + i],
                        textX, 35+TileMap.cameraY + 25 * i,
                        20, 0x093133, FULL_ALPHA / 10);
        }

        if (cursor != 0) {
            SpriteRenderer.addText((byte) 4, "<<", TileMap.cameraX + 176 / 2
                            - 1, TileMap.cameraY + 220 - 17,
                    40, 0xffec87, FULL_ALPHA / 10);
        }

        if (cursor != (listLength - 1)) {
            SpriteRenderer.addText((byte) 4, ">>", TileMap.cameraX + 176 / 2
                            + 1, TileMap.cameraY + 220 - 17,
                    36, 0xffec87, FULL_ALPHA / 10);
        }

        drawNavArrowsAlt(TileMap.cameraX, TileMap.cameraY, 20, true, true,
               FULL_ALPHA  * 100);
    }
    //设置页面（音量）
    private void drawSettings() {
        // The settings screen takes its camera from world.map rather than TileMap.
        int cameraLeft = world.map.cameraX;
        int cameraTop = world.map.cameraY;
        drawSimplePanel(cameraLeft, cameraTop, FULL_ALPHA * 100);
        // 绘制标题
        SpriteRenderer.addImageEntry(258, cameraLeft + 176 / 2, cameraTop + 1, 17, (byte) 0, FULL_ALPHA * 100);
        SpriteRenderer.addText((byte) 4, "设置", cameraLeft + 176 / 2, cameraTop
                + 12, 33, 0xffec87, FULL_ALPHA * 100);

        int barX = cameraLeft + 88 - 70;
        int barY = cameraTop + 130 - 5;
        int barWidth = 140;
        int barHeight = 10;
        SpriteRenderer.addText((byte) 4, "音量", barX + 70, barY - 30, 33,
                0xffff00, FULL_ALPHA * 100);
        SpriteRenderer.addRoundRectCulled((byte) 0, barX, barY - 20, barWidth
                * DialogBox.volume / 100, barHeight, 2, 2, true,
                20, 0x054d59, FULL_ALPHA * 100);
        SpriteRenderer.addRoundRectCulled((byte) 0, barX, barY - 20, barWidth - 1,
                barHeight - 1, 2, 2, false, 20, 0x022ecf,
                FULL_ALPHA * 100);
        SpriteRenderer.addText((byte) 4, "小", barX, barY - 10, 17, 0xffff00,
                FULL_ALPHA * 100);
        SpriteRenderer.addText((byte) 4, "大", barX + barWidth, barY - 10, 17,
                0xffff00, FULL_ALPHA * 100);
        drawNavArrowsAlt(cameraLeft, cameraTop, 20, true, true,
                FULL_ALPHA * 100);
    }

	/**
	 * Key handling is a state machine on the static state field. Most states share one layout: -7
	 * goes back, -6, -5 and '5' confirm, -4/'6' and -3/'4' step sideways, and -2/'8' and -1/'2' step
	 * up and down.
	 */
	public void keyPressed(int keyCode) {
		// Records the key before any handling, so lastKey is set even when the overlay swallows
		// the press.
		lastKey = keyCode;

		if (keyCode == -5 || keyCode == '5') {
			firePressed = true;
		}

		keyHeld = true;

		// The overlay takes the whole key and no state handler runs. lastKey, firePressed and
		// keyHeld are set before this point, so they still record the key.
		if (hasOverlay) {
			flushCallback();

			hasOverlay = false;

			return;
		}

		switch (state) {
		// Operator splash: any key moves on. drawSplash sends key 48 after its frames, so the
		// splash also ends by itself.
		case stateOperatorSplash:
			setState(stateCompanySplash);

			break;

		// Company splash: images 30 and 177, which the splash screens draw, are fetched once more,
		// then the sound prompt follows.
		case stateCompanySplash:
			SpriteRenderer.getImageByIndex(30);
			SpriteRenderer.getImageByIndex(177);

			setState(stateSoundPrompt);

			break;

		case stateStart:

			switch (keyCode) {
			case -5:
			case '5':
				// Fire skips the rest of the opening.
				moveStep = -160;

				fadeLevel = 0;

				setState(STATE_TITLE_MENU);

				break;

			default:
				break;
			}

			break;

		case STATE_TITLE_MENU:

			switch (keyCode) {
			case -7:

				// The right soft key opens the state 55 page.
				setState(stateMoreGames);

				break;

			case -6:
			case -5:
			case '5':

				// Title entries by cursorIndex: 0 starts a new game, 1 opens loading, 2 settings,
				// 3 help, 4 about, 5 the payment page and 6 quits.
				switch (cursorIndex) {
				case 0:

					// A new game resets the world, shows the level loader and marks the scene for
					// loading. The flag is set after setState, which does not touch it.
					inGame = true;

					world.resetGame();

					setState(stateGameLoading);

					GameScreen.sceneLoadPending = true;

					break;

				case 1:
					setState(stateLoadSlots);
					break;

				case 2:

					setState(stateSettings);

					break;

				case 3:

					setState(stateHelp);

					break;

				case 4:

					setState(stateAbout);

					break;

				case 5:
					GameMIDlet.instance.openPaymentPage();
					break;

				case 6:

					setState(stateQuit);

					break;

				default:
					break;
				}

				break;

			case -4:
			case '6':
				rightPressed = true;

				if (cursorIndex < 6)
					cursorIndex++;

				// Keeps the selection within the four shown entries. Moving to entry 5 from a
				// window that starts at 0 shifts the window to start at 2.
				firstVisibleItem = Math.max(firstVisibleItem, cursorIndex - 3);

				break;

			case -3:
			case '4':
				leftPressed = true;

				if (cursorIndex > 0)
					cursorIndex--;

				// Moving left past the first entry of the window makes the selected entry the new
				// first one.
				firstVisibleItem = Math.min(firstVisibleItem, cursorIndex);

				break;

			default:
				break;
			}

			break;

		case STATE_STATUS:

			// The menu tabs share one layout. With cancelable false, left and right move across
			// tabs and fire enters the tab. With it true, keys act inside the tab and the right
			// soft key returns to the tab bar.
			if (!cancelable) {
				switch (keyCode) {
				case -7:
					// Clearing animating before the loader sends the game back to the map.
					animating = false;

					setState(stateMenuLoading);

					break;

				case -6:
				case -5:
				case '5':
					// Re-entering the same state only clears cursor and records returnState; the
					// flag change alters what the keys do next.
					cancelable = true;

					setState(STATE_STATUS);

					partyCursor = 0;

					itemOffset = 0;

					break;

				case -4:
				case '6':
					animating = true;

					// Tabs wrap between 0 and 5, and applyMenuChoice switches to the screen of the
					// new tab.
					menuIndex = menuIndex + 1 > 5 ? 0 : menuIndex + 1;

					applyMenuChoice(animating, menuIndex);

					break;

				case -3:
				case '4':
					animating = true;

					menuIndex = menuIndex - 1 < 0 ? 5 : menuIndex - 1;

					applyMenuChoice(animating, menuIndex);

					break;

				default:
					break;
				}

				break;
			}

			switch (keyCode) {
			case -7:
				cancelable = false;

				setState(STATE_STATUS);

				break;

			case -6:
			case -5:
			case '5':

				// Fire inside the status tab opens the skill list of the shown hero.
				setState(stateSkill);

				partyCursor = 0;

				itemOffset = 0;

				break;

			case -4:
			case '6':
				animating = false;

				// Left and right pick the hero shown, stopping at the ends of teamIds without
				// wrapping.
				if (selectedIndex < GameScreen.teamIds.length - 1)
					selectedIndex++;

				break;

			case -3:
			case '4':

				animating = false;

				if (selectedIndex > 0) {
					selectedIndex--;
				}

				break;

			default:
				break;
			}

			break;

		case stateSettings:
			switch (keyCode) {
			case -11:
			case -7:
			case -6:
				// -11, -7 and -6 go back to the screen that opened settings. Volume changes only
				// with the -4 and -3 key codes, not with the digit keys.
				setState(returnState);

				break;

			case -4:
				DialogBox.setVolume(DialogBox.volume + 20);

				break;

			case -3:
				DialogBox.setVolume(DialogBox.volume - 20);

				break;

			default:
				break;
			}

			break;

		case stateHelp:
		case stateAbout:

			switch (keyCode) {
			case -7:
			case -6:
				setState(returnState);

				break;

			case -4:
			case '6':

				// The page cursor stops at both ends here; the draw routines also wrap
				// out-of-range values.
				if (cursor < listLength - 1)
					cursor++;

				break;

			case -3:
			case '4':

				if (cursor > 0)
					cursor--;

				break;

			default:
				break;
			}

			break;

		case stateMap:
			// The map gets every key first. The menu, mall and quest shortcuts below apply only
			// when Settings.sceneReady is true.
			world.onKeyPressed(keyCode);

			if (Settings.sceneReady) {
				switch (keyCode) {
				case -7:
					// cancelable false and animating true make the loader take its menu branch.
					cancelable = false;
					animating = true;
					setState(stateMenuLoading);
					menuIndex = 0;
					break;

				case -6:
					cursor2 = 2;

					returnState = 7;

					setState((byte) 101);

					itemOffset = 0;

					break;

				default:
					break;
				}

				// '*' opens the quest log directly, loading the same menu data as the loader's
				// menu branch.
				if (keyCode == '*') {
					GameScreen.loadSkills();
					GameScreen.loadTaskFile(1);
					TileMap.objects = null;
					menuIndex = 4;
					applyMenuChoice(true, menuIndex);
				}
			}

			break;

		case stateGameOver:
			setState(STATE_RETURN_TO_TITLE);

			break;

		case statePause:
			switch (keyCode) {
			case -7:
				// Both state and nextState are set directly instead of through setState, which returns
				// to the state stored in pausedState. The list cursor is cleared as well.
				state = nextState = pausedState;

				cursor = 0;

				// Music resumes with the game.
				DialogBox.resume();

				break;

			default:
				break;
			}

			break;

		case stateDialog:
			switch (keyCode) {
			case -5:
			case '5':
				// The bottom menu reads and clears this flag on its next frame.
				confirmed = true;
				break;

			default:
				break;
			}
			break;

		case stateSoundPrompt:
			switch (keyCode) {
			case -7:
				// Declining sound sets volume 0 before the loader; accepting leaves the volume as
				// it is.
				DialogBox.setVolume(0);

				setState(stateStartupLoading);

				break;

			case -6:
			case -5:
			case '5':
				setState(stateStartupLoading);

				break;

			default:
				break;
			}

			break;

		case stateEnding:

			setState(STATE_RETURN_TO_TITLE);

			break;

		case stateBattle:
			// All battle keys go to the battle scene.
			gameLogic.keyPressed(keyCode);
			break;

		case stateRoster:

			switch (keyCode) {

			case -7:
				setState(STATE_STATUS);
				break;

			case -2:
			case '8':

				// Up and down wrap over partyIds in both directions. Adding length - 1 keeps the
				// value non-negative before the modulo.
				cursor = (cursor + 1) % GameScreen.partyIds.length;

				break;

			case -1:
			case '2':

				cursor = (cursor + GameScreen.partyIds.length - 1)
						% GameScreen.partyIds.length;

				break;

			default:
				break;
			}

			break;

		case stateEquip:

			// The equipment tab has three levels: the tab bar (cancelable false), choosing a hero
			// and slot (cancelable true), and the item list for a slot (assignMode true).
			if (cancelable) {
				if (!assignMode) {

					switch (keyCode) {
					case -7:
						menuIndex = 1;

						cancelable = false;

						assignMode = false;

						setState(stateEquip);

						partyCursor = 0;

						break;

					case -6:
					case -5:
					case '5':
						// Builds the item list for this hero and slot and turns on assignMode.
						buildBagList(GameScreen.teamIds[partyCursor], equipSlot);

						break;

					case -4:
					case '6':

						// Left and right wrap over teamIds.
						partyCursor = (partyCursor + 1) % GameScreen.teamIds.length;

						break;

					case -3:
					case '4':

						partyCursor = (partyCursor + GameScreen.teamIds.length - 1)
								% GameScreen.teamIds.length;

						break;

					case -2:
					case '8':

						// Slots wrap over 0 to 3.
						equipSlot = (equipSlot + 1) % 4;

						scrollStep = 0;
						scrollPause = 0;

						break;

					case -1:
					case '2':

						equipSlot = (equipSlot + 4 - 1) % 4;

						scrollStep = 0;
						scrollPause = 0;

						break;

					default:
						break;
					}

					break;
				}
				if (assignMode) {
					switch (keyCode) {
					case -7:
						assignMode = false;

						break;

					case -6:
					case -5:
					case '5':
						// Row 0 of the choice list is the unequip entry. Any piece worn in that
						// slot goes back into itemBag once and the slot is set to -1. Rows from 1
						// up carry an item id in equipChoices[row][0].
						if (cursor == 0) {
							Hero hero = GameScreen.heroes[GameScreen.teamIds[partyCursor]];

							if (hero.equipSlots[equipSlot] != -1) {
								// return the worn piece to the bag
								GameScreen.addItemToBag(GameScreen.itemBag,
										GameScreen.equips, hero.equipSlots[equipSlot], 1, false);

								hero.equipSlots[equipSlot] = -1;

								clampStats(hero);
							}

							assignMode = false;

							break;
						}

						// Assign mode stays open when equipItem returns false.
						if (equipItem(GameScreen.heroes[GameScreen.teamIds[partyCursor]],
								equipSlot, equipChoices[cursor][0])) {
							assignMode = false;
						}

						break;

					case -3:
					case '4':

						assignMode = false;

						break;

					case -2:
					case '8':

						if (cursor < equipChoices.length - 1) {
							cursor++;

							// The list shows two rows, and the window advances when the cursor
							// reaches itemOffset + 2. Moving from row 1 to row 2 with itemOffset 0
							// sets itemOffset to 1.
							if (cursor >= itemOffset + 4 - 2)
								itemOffset++;
						}

						scrollStep = 0;
						scrollPause = 0;

						break;

					case -1:
					case '2':

						if (cursor > 0) {
							cursor--;

							// Moving above the first row of the window scrolls it up by one.
							if (cursor < itemOffset)
								itemOffset--;
						}

						scrollStep = 0;
						scrollPause = 0;

						break;

					default:
						break;
					}

				}

				break;
			}

			switch (keyCode) {
			case -7:
				cancelable = false;

				animating = false;

				setState(stateMenuLoading);

				break;

			case -6:
			case -5:
			case '5':
				cancelable = true;

				animating = false;

				setState(stateEquip);

				partyCursor = 0;

				break;

			case -4:
			case '6':
				animating = true;

				menuIndex = menuIndex + 1 > 5 ? 0 : menuIndex + 1;

				applyMenuChoice(animating, menuIndex);

				break;

			case -3:
			case '4':
				animating = true;

				menuIndex = menuIndex - 1 < 0 ? 5 : menuIndex - 1;

				applyMenuChoice(animating, menuIndex);

				break;

			default:
				break;
			}

			break;

		case stateEquipSlot:

			switch (keyCode) {

			case -7:
			case -3:

				// The slot list screen goes back to the equipment screen with the right soft key
				// or -3.
				setState(stateEquip);

				break;

			case -6:
			case -5:
			case '5':
				buildBagList(GameScreen.teamIds[partyCursor], equipSlot);

				break;

			case -2:
			case '8':

				equipSlot = (equipSlot + 1) % 4;

				scrollStep = 0;
				scrollPause = 0;

				break;

			case -1:
			case '2':

				equipSlot = (equipSlot + 4 - 1) % 4;

				scrollStep = 0;
				scrollPause = 0;

				break;

			default:
				break;
			}

			break;

		case stateEquipList:

			switch (keyCode) {
			case -7:

				// Back leads to the slot list screen.
				setState(stateEquipSlot);

				break;

			case -6:
			case -5:
			case '5':
				// Follows the same unequip and equip rules as the equipment screen's assign mode,
				// but this screen returns to the slot list afterwards.
				if (cursor == 0) {
					Hero hero = GameScreen.heroes[GameScreen.teamIds[partyCursor]];

					if (hero.equipSlots[equipSlot] != -1) {
						GameScreen.addItemToBag(GameScreen.itemBag,
								GameScreen.equips, hero.equipSlots[equipSlot], 1, false);

						hero.equipSlots[equipSlot] = -1;

						clampStats(hero);
					}

					setState(stateEquipSlot);

					break;
				}

				if (equipItem(GameScreen.heroes[GameScreen.teamIds[partyCursor]],
						equipSlot, equipChoices[cursor][0])) {
					setState(stateEquipSlot);
				}

				break;

			case -2:
			case '8':

				if ((cursor + 1) < equipChoices.length) {
					cursor++;

					// This list shows four rows, so the window moves when the cursor reaches
					// itemOffset + 4.
					if (cursor >= itemOffset + 4) {
						itemOffset++;
					}
				}

				scrollStep = 0;
				scrollPause = 0;

				break;

			case -1:
			case '2':

				if ((cursor - 1) >= 0) {
					cursor--;
					if (cursor < itemOffset)
						itemOffset--;
				}

				scrollStep = 0;
				scrollPause = 0;

				break;

			default:
				break;
			}

			break;

		case stateQuantity:

			switch (keyCode) {
			case -7:
				// Back returns to the shop or sale list that opened the picker.
				setState(returnState);

				break;

			case -6:
			case -5:
			case '5':
				switch (returnState) {

				case 40:
				case 42:

					// Gold is checked before it is taken, so this path never leaves gold below
					// zero. Back state 40 buys into itemBag and 42 into skillBag, both at plain
					// price times quantity.
					if (GameScreen.gold >= itemSources[slotIndex].price
							* quantity) {

						GameScreen.gold -= itemSources[slotIndex].price * quantity;

						GameScreen.addItemToBag(returnState == stateBuyEquip ? GameScreen.itemBag
								: GameScreen.skillBag, itemSources, slotIndex,
								quantity, true);

						setState(returnState);

						break;
					}

					// When gold is short, cursor2 is set and offerPayItem hands purchase item 0 to
					// the pay page.
					cursor2 = 0;

					offerPayItem(0);

					return;

				case 41:
				case 43: {
					// Selling pays a quarter of the price per unit, divided before multiplying: an
					// item priced 10 sold three times gives 10 / 4 * 3 = 6 gold.
					GameScreen.addGold(itemSources[slotIndex].price / 4 * quantity);

					// The id is removed from the list being shown, which on sale screens is the
					// bag itself.
					GameScreen.removeItem(activeList, slotIndex, quantity);

					// clampScroll takes the selected row, window start, list size and window
					// height. Its results keep the sale list valid after items vanish.
					int[] args = { shopRow, itemOffset, activeList.size(), 4 };

					clampScroll(args);

					shopRow = args[0];

					itemOffset = args[1];

					setState(returnState);

					break;
				}

				case 49:
					// The battle shop charges price * 3 / 2 per unit, truncated: an item priced 15
					// bought twice costs 22 * 2 = 44.
					if (GameScreen.gold >= itemSources[slotIndex].price * 3 / 2
							* quantity) {

						GameScreen.gold -= itemSources[slotIndex].price * 3 / 2 * quantity;

						GameScreen.addItemToBag(GameScreen.skillBag,
								itemSources, slotIndex, quantity, true);

						setState(returnState);

						break;
					}

					cursor2 = 1;

					offerPayItem(0);

					return;

				default:
					break;
				}

				break;

			case -4:
			case '6':

				// quantity stays between 1 and maxQuantity.
				if (quantity < maxQuantity)
					quantity++;

				break;

			case -3:
			case '4':

				if (quantity > 1)
					quantity--;

				break;

			default:
				break;
			}

			break;

		case stateBag:

			// Inside the bag tab, left and right switch bag categories and up and down move
			// through the list. Fire uses an item only in category 0 and only when the list is not
			// empty.
			if (cancelable) {
				switch (keyCode) {
				case -7:
					menuIndex = 2;

					cancelable = false;

					setState(stateBag);

					break;

				case -6:
				case -5:
				case '5':

					if (bagTab == 0 && activeList.size() > 0) {
						useItem(((short[]) activeList.elementAt(listRow))[0]);
					}

					break;

				case -4:
				case '6':
					// Categories cycle 0, 1, 2; adding 2 modulo 3 steps backwards.
					bagTab = (bagTab + 1) % 3;
					listRow = 0;
					itemOffset = 0;
					setListSource(bagTab);

					break;

				case -3:
				case '4':
					bagTab = (bagTab + 2) % 3;
					listRow = 0;
					itemOffset = 0;
					setListSource(bagTab);

					break;

				case -2:
				case '8': {

					// Moving down wraps to the top after the last item, and the three-row window
					// starts moving once listRow reaches 3. With five items, rows 3 and 4 push
					// itemOffset to 1 and 2, and one more press resets both to 0.
					int size = activeList.size();

					if (listRow < size) {
						listRow++;

						if (listRow >= 3 && listRow < size) {
							itemOffset++;
						}
					}

					if (listRow >= size) {
						listRow = 0;

						itemOffset = 0;
					}

					scrollStep = 0;
					scrollPause = 0;

					break;
				}

				case -1:
				case '2':

					if (listRow > 0) {
						listRow--;

						if (listRow < itemOffset)
							listRow--;

						if (itemOffset > 0)
							itemOffset--;

					} else {
						// Stepping up from the top wraps to the last item and shows the last 3
						// rows. With an empty list listRow becomes -1.
						listRow = activeList.size() - 1;

						if (activeList.size() >= 3) {
							itemOffset = activeList.size() - 3;
						} else {
							itemOffset = 0;
						}
					}

					scrollStep = 0;
					scrollPause = 0;

					break;

				default:
					break;
				}

				break;
			}

			switch (keyCode) {
			case -7:
				cancelable = false;

				animating = false;

				setState(stateMenuLoading);

				break;

			case -6:
			case -5:
			case '5':
				cancelable = true;

				setState(stateBag);

				break;

			case -4:
			case '6':
				animating = true;

				menuIndex = menuIndex + 1 >= 5 ? 0 : menuIndex + 1;

				applyMenuChoice(animating, menuIndex);

				break;

			case -3:
			case '4':
				animating = true;

				menuIndex = menuIndex - 1 < 0 ? 5 : menuIndex - 1;

				applyMenuChoice(animating, menuIndex);

				break;

			default:
				break;
			}

			break;

		case stateSkillTarget:

			switch (keyCode) {
			case -7:
				setState(stateSkill);
				break;

			case -6:
			case -5:
			case '5': {
				// The hero using the skill is the one shown on the skill screen.
				Hero caster = GameScreen.heroes[GameScreen.teamIds[selectedIndex]];

				// Costs are paid once by the caster before the effect is applied. Target mode 4
				// hits only the member at targetMember, and mode 5 hits every party member.
				caster.hp -= GameScreen.skills[pendingId].hpCost;

				caster.mp -= GameScreen.skills[pendingId].mpCost;

				switch (pendingTarget) {
				case 4:
					GameScreen.heroes[GameScreen.teamIds[targetMember]].takeSkillHit(caster, pendingId);
					break;

				case 5:
					for (int member = 0; member < GameScreen.teamIds.length; member++) {
						GameScreen.heroes[GameScreen.teamIds[member]].takeSkillHit(caster, pendingId);
					}
					break;

				default:
					break;
				}

				// stay on this screen while the caster can still pay for the skill
				if (caster.hp > GameScreen.skills[pendingId].hpCost
						&& caster.mp >= GameScreen.skills[pendingId].mpCost) {
					break;
				}

				setState(stateSkill);

				break;
			}

			case -4:
			case '6':
				// Changing the target applies only to target modes 4 and 5.
				if (pendingTarget != 4 && pendingTarget != 5) {
					break;
				}

				targetMember = (targetMember + 1) % GameScreen.teamIds.length;

				break;

			case -3:
			case '4':
				if (pendingTarget != 4 && pendingTarget != 5) {
					break;
				}

				targetMember = (targetMember + GameScreen.teamIds.length - 1)
						% GameScreen.teamIds.length;

				break;

			default:
				break;
			}

			break;

		case STATE_ITEM_TARGET:

			switch (keyCode) {
			case -7:
				setState(stateBag);
				break;

			case -6:
			case -5:
			case '5': {
				// Set only when the item actually takes effect, which decides below whether one is
				// consumed.
				int used = 0;

				switch (pendingTarget) {
				case 4: {
					int blocked = 0;
					int learned = 0;

					// The item target screen uses cursor as the chosen member's slot in teamIds.
					if (GameScreen.heroes[GameScreen.teamIds[cursor]].skillList != null) {
						// A teaching item is refused when the hero already knows its skill. Skill
						// ids sit 20 above skillId, so skillId 3 matches skill 23, and
						// skillId 0 teaches nothing.
						for (int k = 0; k < GameScreen.heroes[GameScreen.teamIds[cursor]].skillList.length; k++) {
							if (GameScreen.items[pendingId].skillId != 0
									&& GameScreen.heroes[GameScreen.teamIds[cursor]].skillList[k] == GameScreen.items[pendingId].skillId + 20) {
								learned = 1;
							}
						}
					}

					if (blocked == 0 && learned == 0) {
						Hero hero = GameScreen.heroes[GameScreen.teamIds[cursor]];

						// A healing item is refused when the stat it restores is already full.
						// Item 14 is exempt from the first two checks.
						if (hero.hp == hero.maxHp()
								&& (GameScreen.items[pendingId].hpRestore != 0 || GameScreen.items[pendingId].hpPercent != 0)
								&& pendingId != 14) {
							showMessage("\u4f60\u7684\u8840\u662f\u6ee1\u7684", 1);
						} else if (hero.mp == hero.maxMp()
								&& (GameScreen.items[pendingId].mpRestore != 0 || GameScreen.items[pendingId].mpPercent != 0)
								&& pendingId != 14) {
							showMessage("\u4f60\u7684\u9b54\u6cd5\u662f\u6ee1\u7684", 1);
						} else if (hero.hp == hero.maxHp()
								&& hero.mp == hero.maxMp()
								&& GameScreen.items[pendingId].mpPercent != 0
								&& GameScreen.items[pendingId].hpPercent != 0) {
							showMessage("\u4f60\u7684\u72b6\u6001\u662f\u6ee1\u7684", 1);
						} else {
							GameScreen.heroes[GameScreen.teamIds[cursor]].useItem(pendingId);
							used = 1;
						}

						break;
					}

					// When the hero already knows the taught skill, a message is shown and the
					// method returns before any item is consumed.
					if (learned != 0) {
						showMessage(new StringBuffer().append("\u4f60\u5df2\u5b66\u4f1a")
								.append(GameScreen.skills[GameScreen.items[pendingId].skillId + 20].name).toString(), 0);

						return;
					}

					break;
				}

				// Mode 5 applies the item to every member in teamIds.
				case 5:
					for (int member = 0; member < GameScreen.teamIds.length; member++) {
						GameScreen.heroes[GameScreen.teamIds[member]].useItem(pendingId);
					}
					break;

				default:
					break;
				}

				// For items that are not reusable, one use is removed from skillBag and the
				// three-row window is clamped. The screen returns to the bag when removeItem
				// reports true.
				if (GameScreen.items[pendingId].reusable == 0 && used != 0) {
					boolean emptied = GameScreen.removeItem(GameScreen.skillBag, pendingId, 1);

					int[] args = new int[4];
					args[0] = listRow;
					args[1] = itemOffset;
					args[2] = GameScreen.skillBag.size();
					args[3] = 3;

					clampScroll(args);

					listRow = args[0];

					itemOffset = args[1];

					if (emptied) {
						setState(stateBag);
					}
				}

				break;
			}

			case -4:
			case '6':
				if (pendingTarget == 4) {
					cursor = (cursor + 1) % GameScreen.teamIds.length;
				}
				break;

			case -3:
			case '4':
				if (pendingTarget == 4) {
					cursor = (cursor + GameScreen.teamIds.length - 1)
							% GameScreen.teamIds.length;
				}
				break;

			default:
				break;
			}

			break;

		case stateSkill: {

			// Skill list (state 36). The selected entry is skillList[cursor + itemOffset], with
			// cursor as the row 0 to 2 in a window of three.
			byte[] skillList = GameScreen.heroes[GameScreen.teamIds[selectedIndex]].skillList;

			switch (keyCode) {
			case -7:

				menuIndex = 0;

				setState(STATE_STATUS);

				break;

			case -6:
			case -5:
			case '5': {
				Hero hero = GameScreen.heroes[GameScreen.teamIds[selectedIndex]];

				if (skillList != null) {
					// A skill needs hp strictly above its hp cost and mp of at least its mp cost.
					// When it cannot be paid, type 1 skills fail silently and other types show a
					// message.
					if (hero.hp > GameScreen.skills[hero.skillList[cursor + itemOffset]].hpCost
							&& hero.mp >= GameScreen.skills[hero.skillList[cursor + itemOffset]].mpCost) {

						useSkill(hero.skillList[cursor + itemOffset]);
					} else if (GameScreen.skills[hero.skillList[cursor + itemOffset]].type != 1) {
						showMessage("\u6cd5\u529b\u4e0d\u8db3", 1);
					}
				}

				break;
			}

			case -4:
			case '6':

				if (selectedIndex < GameScreen.teamIds.length - 1)
					selectedIndex++;

				itemOffset = 0;

				break;

			case -3:
			case '4':

				if (selectedIndex > 0)
					selectedIndex--;

				itemOffset = 0;

				break;

			case -2:
			case '8':

				// Down first scrolls once the cursor is on the last row, then wraps to the top
				// past the end. With five skills and cursor 2, itemOffset steps 0, 1, 2, 3; at 3
				// the index 5 is past the end and both reset to 0, so index 4 is the last one
				// reached.
				if (cursor >= 2)
					if (itemOffset <= GameScreen.heroes[GameScreen.teamIds[selectedIndex]].skillList.length - 3)
						itemOffset++;

				if (cursor < 2) {
					cursor++;
				}

				if (cursor + itemOffset > GameScreen.heroes[GameScreen.teamIds[selectedIndex]].skillList.length - 1) {
					cursor = 0;

					itemOffset = 0;
				}

				scrollStep = 0;
				scrollPause = 0;

				break;

			case -1:
			case '2':

				// Up moves the cursor, then scrolls, and from the very top jumps to the last
				// entry, showing the final three rows when there are at least three.
				if (cursor > 0) {
					cursor--;
				} else if (itemOffset > 0) {
					itemOffset--;
				} else if (cursor <= 0) {
					if (GameScreen.heroes[GameScreen.teamIds[selectedIndex]].skillList.length >= 3) {
						cursor = 2;

						itemOffset = GameScreen.heroes[GameScreen.teamIds[selectedIndex]].skillList.length - 3;
					} else {
						cursor = GameScreen.heroes[GameScreen.teamIds[selectedIndex]].skillList.length - 1;
					}
				}

				scrollStep = 0;
				scrollPause = 0;

				break;

			default:
				break;
			}

			break;
		}

		// In state 37, fire uses partyCursor for the hero and selectedIndex for the skill, while
		// up and down move cursor and itemOffset over a window of three.
		case 37: {

			byte[] skillList = GameScreen.heroes[GameScreen.teamIds[partyCursor]].skillList;

			switch (keyCode) {
			case -7:
			case -3:
				itemOffset = 0;

				setState(stateSkill);

				break;

			case -6:
			case -5:
			case '5': {
				Hero hero = GameScreen.heroes[GameScreen.teamIds[partyCursor]];

				if (skillList != null) {
					if (hero.hp > GameScreen.skills[skillList[selectedIndex]].hpCost
							&& hero.mp >= GameScreen.skills[skillList[selectedIndex]].mpCost) {
						useSkill(skillList[selectedIndex]);
					} else {
						showMessage("\u6cd5\u529b\u4e0d\u8db3", 1);
					}
				}

				break;
			}

			case -2:
			case '8':
				if (skillList != null) {
					if (cursor < skillList.length - 1) {
						cursor++;

						if (cursor >= itemOffset + 3) {
							itemOffset++;
						}
					}

					scrollStep = 0;
					scrollPause = 0;
				}

				break;

			case -1:
			case '2':
				if (skillList != null) {
					if (cursor > 0) {
						cursor--;

						if (cursor < itemOffset) {
							itemOffset--;
						}
					}

					scrollStep = 0;
					scrollPause = 0;
				}

				break;

			default:
				break;
			}

			break;
		}

		case stateQuestLog:

			// Inside the quest log, up and down choose the upper or lower list, and left and right
			// page through it.
			if (cancelable) {
				switch (keyCode) {
				case -7:
					menuIndex = 4;

					cancelable = false;

					setState(stateQuestLog);

					break;

				case -4:
				case '6':
					// The sub-menu has two rows. questList picks whether cursor (bounded by
					// activePages) or inactivePage (bounded by inactivePages) moves.
					if (questList == 0) {
						if (cursor < activePages - 1) {
							cursor++;
						}

						break;
					}

					if (questList == 1 && inactivePage < inactivePages - 1) {
						inactivePage++;
					}

					break;

				case -3:
				case '4':
					if (questList == 0 && cursor > 0) {
						cursor--;
					}

					if (questList == 1 && inactivePage > 0) {
						inactivePage--;
					}

					break;

				case -2:
				case '8':
					questList = 1;
					break;

				case -1:
				case '2':
					questList = 0;
					break;

				default:
					break;
				}

				break;
			}

			switch (keyCode) {
			case -7:
				cancelable = false;

				animating = false;

				// Collects before the loader swaps the data back to the map set.
				System.gc();

				setState(stateMenuLoading);

				break;

			case -6:
			case -5:
			case '5':
				cancelable = true;

				// cursor becomes the page of the upper list, starting at the first page.
				cursor = 0;

				setState(stateQuestLog);

				break;

			case -4:
			case '6':
				animating = true;

				menuIndex = menuIndex + 1 > 5 ? 0 : menuIndex + 1;

				applyMenuChoice(animating, menuIndex);

				break;

			case -3:
			case '4':
				animating = true;

				menuIndex = menuIndex - 1 < 0 ? 5 : menuIndex - 1;

				applyMenuChoice(animating, menuIndex);

				break;

			default:
				break;
			}

			break;

		case stateSystemMenu:

			if (cancelable) {
				switch (keyCode) {
				case -7:
					menuIndex = 5;

					cancelable = false;

					setState(stateSystemMenu);

					break;

				case -6:
				case -5:
				case '5':
					// System menu rows: 0 saves, 1 loads, 2 opens settings and 3 returns to the
					// title.
					switch (selectedItem) {
					case 0:
						setState(stateSaveSlots);
						break;

					case 1:
						setState(stateLoadSlots);
						break;

					case 2:
						setState(stateSettings);
						break;

					case 3:
						setState(STATE_RETURN_TO_TITLE);
						break;

					default:
						break;
					}

					break;

				case -2:
				case '8':
					// Rows wrap over 0 to 3.
					selectedItem = selectedItem == 3 ? 0 : selectedItem + 1;
					break;

				case -1:
				case '2':
					selectedItem = selectedItem == 0 ? 3 : selectedItem - 1;
					break;

				default:
					break;
				}

				break;
			}

			switch (keyCode) {
			case -7:
				cancelable = false;

				animating = false;

				setState(stateMenuLoading);

				break;

			case -6:
			case -5:
			case '5':
				cancelable = true;

				setState(stateSystemMenu);

				break;

			case -4:
			case '6':
				animating = true;

				menuIndex = menuIndex + 1 >= 5 ? 0 : menuIndex + 1;

				applyMenuChoice(animating, menuIndex);

				break;

			case -3:
			case '4':
				animating = true;

				menuIndex = menuIndex - 1 < 0 ? 5 : menuIndex - 1;

				applyMenuChoice(animating, menuIndex);

				break;

			default:
				break;
			}

			break;

		case stateBuyEquip:
		case stateSellEquip:
		case stateBuyItem:
		case stateSellItem:
		case stateBattleShop: {
			// Shop state 40 checks itemBag and states 42 and 49 check skillBag. The purchase limit
			// is 99 minus the count already held, so holding 30 allows up to 69. Selling states 41
			// and 43 pass s[1] as the limit.
			int menu_size = activeList.size();

			switch (keyCode) {
			case -7:

				// Leaving a shop releases images. The battle shop goes back to the battle, and the
				// other shops to the map.
				switch (state) {
				case stateBattleShop:
					SpriteRenderer.unloadImagesExcept(new int[0]);

					setState(stateBattle);

					System.gc();

					break;

				default:
					SpriteRenderer.unloadImagesExcept(new int[0]);

					setState(stateMap);

					System.gc();

					break;
				}

				break;

			case -6:
			case -5:
			case '5':
				// Fire does nothing on an empty list.
				if (menu_size > 0) {
					short[] s = (short[]) activeList.elementAt(shopRow);

					switch (state) {
					case stateBuyEquip:
						beginSlotChoice(s[0], 99 - GameScreen.countItem(
								GameScreen.itemBag, itemSources, s[0]));

						break;

					case stateSellEquip:
					case stateSellItem:
						beginSlotChoice(s[0], s[1]);
						break;

					case stateBuyItem:
					case stateBattleShop:
						beginSlotChoice(s[0], 99 - GameScreen.countItem(
								GameScreen.skillBag, itemSources, s[0]));

						break;

					default:
						break;
					}

				}

				break;

			case -2:
			case '8':
				// Down moves only while a next row exists, and scrolls once the row reaches
				// itemOffset + 4, the four-row window that drawItemList draws.
				if (shopRow < menu_size - 1 && ++shopRow >= itemOffset + 4) {
					itemOffset++;
				}

				scrollStep = 0;
				scrollPause = 0;

				break;

			case -1:
			case '2':

				if (shopRow > 0 && --shopRow < itemOffset) {
					itemOffset--;
				}

				scrollStep = 0;
				scrollPause = 0;

				break;

			default:
				break;
			}

			break;
		}

		case stateCutscene:
		case stateNarration:
			switch (keyCode) {
			case -6:
			case -5:

				// Fire (-5) or the left soft key (-6) leaves the text early and releases images.
				SpriteRenderer.unloadImagesExcept(new int[0]);

				setState(stateMap);

				break;

			case -2:
			case '8':
				// The vertical keys shift the scroll counter by one frame per press. Down lowers
				// cursor, which moves the text back down, and up moves it on.
				cursor--;

				break;

			case -1:
			case '2':
				cursor++;

				break;

			default:
				break;
			}

			break;

		case stateSaveSlots:
			switch (keyCode) {
			case -7:
				// Back from saving returns to the mall when saveReturnState is 101, and to the
				// system menu otherwise.
				if (saveReturnState != 101) {
					setState(stateSystemMenu);
					break;
				}

				setState((byte) 101);

				saveReturnState = 0;

				break;

			case -6:
			case -5:
			case '5':
				// The result is shown as an overlay, and the save screen stays open.
				showMessage(saveSlot(cursor) ? "\u4fdd\u5b58\u6210\u529f" : "\u4fdd\u5b58\u5931\u8d25", 1);

				break;

			case -2:
			case '8':
				// Three slots, wrapping in both directions.
				cursor = cursor == 2 ? 0 : cursor + 1;
				break;

			case -1:
			case '2':
				cursor = cursor == 0 ? 2 : cursor - 1;
				break;

			default:
				break;
			}

			break;

		case stateLoadSlots:
			switch (keyCode) {
			case -7:
				// Back from loading returns to whichever screen opened it, the title or the system
				// menu.
				setState(returnState);
				break;

			case -6:
			case -5:
			case '5':
				// A slot can be loaded only when slotDates[slot][1] is non-zero. Save and load
				// cursors cycle 0..2, so only the first three rows of slotDates are reached from
				// here.
				if (slotDates[cursor][1] != 0) {
					// Loading is handed over to the level loader through loadRequested and
					// slotToLoad.
					GameScreen.loadRequested = true;

					slotToLoad = cursor;

					inGame = true;

					GameScreen.sceneLoadPending = true;

					setState(stateGameLoading);

					break;
				}

				showMessage("\u65e0\u5b58\u6863", 1);

				break;

			case -2:
			case '8':
				cursor = cursor == 2 ? 0 : cursor + 1;
				break;

			case -1:
			case '2':
				cursor = cursor == 0 ? 2 : cursor - 1;
				break;

			default:
				break;
			}

			break;

		case stateTeam:

			// Team levels are checked in order. cancelable true picks the first member,
			// firstPicked true picks the member to swap with, and both false is the tab bar, where
			// only -5 and '5' act as fire.
			if (cancelable) {
				switch (keyCode) {
				case -7:
					menuIndex = 3;

					cancelable = false;

					firstPicked = false;

					setState(stateTeam);

					break;

				case -6:
				case -5:
				case '5':
					menuIndex = 3;

					cancelable = false;

					// Fire keeps the first pick and switches to choosing the second.
					firstPicked = true;

					setState(stateTeam);

					break;

				case -2:
				case '8':
					if (firstPick < GameScreen.partyIds.length - 1) {
						firstPick++;
					}
					break;

				case -1:
				case '2':
					if (firstPick > 0) {
						firstPick--;
					}
					break;

				default:
					break;
				}

				break;
			}

			if (firstPicked) {
				switch (keyCode) {
				case -7:
					menuIndex = 3;

					cancelable = true;

					firstPicked = false;

					setState(stateTeam);

					break;

				case -6:
				case -5:
				case '5':
					// The hero ids in the two slots are passed, not the slot numbers; swapMembers
					// finds them again in teamIds.
					swapMembers(GameScreen.teamIds[firstPick], GameScreen.teamIds[secondPick]);

					secondPick = 0;

					menuIndex = 3;

					cancelable = true;

					firstPicked = false;

					setState(stateTeam);

					break;

				case -2:
				case '8':
					if (secondPick < GameScreen.teamIds.length - 1) {
						secondPick++;
					}
					break;

				case -1:
				case '2':
					if (secondPick > 0) {
						secondPick--;
					}
					break;

				default:
					break;
				}

				break;
			}

			if (!cancelable) {
				switch (keyCode) {
				case -7:
					cancelable = false;

					animating = false;

					setState(stateMenuLoading);

					break;

				case -5:
				case '5':
					cancelable = true;

					setState(stateTeam);

					break;

				case -4:
				case '6':
					animating = true;

					menuIndex = menuIndex + 1 >= 5 ? 0 : menuIndex + 1;

					applyMenuChoice(animating, menuIndex);

					break;

				case -3:
				case '4':
					animating = true;

					menuIndex = menuIndex - 1 < 0 ? 5 : menuIndex - 1;

					applyMenuChoice(animating, menuIndex);

					break;

				default:
					break;
				}
			}

			break;

		case stateChoice:
			switch (keyCode) {
			case -6:
			case -5:
			case '5':

				// Fire closes the modal and returns to the map, and listIndex keeps the chosen
				// row.
				SpriteRenderer.unloadImagesExcept(new int[0]);

				setState(stateMap);

				break;

			case -2:
			case '8':
				listIndex = Math.min(listIndex + 1, menuItems.length - 1);

				break;

			case -1:
			case '2':
				listIndex = Math.max(listIndex - 1, 0);

				break;

			default:
				break;
			}

			break;

		case stateMoreGames:
			switch (keyCode) {
			case -7:
				setState(STATE_TITLE_MENU);
				break;

			case -6:
				// The left soft key passes the index of the shown page to the MIDlet's
				// purchaseItem.
				GameMIDlet.instance.purchaseItem(cursor);
				break;

			case -4:
			case '6':
				advanceTimer = 0;

				// The cursor wraps over all entries of gameTitles, and advanceTimer restarts at 0 on
				// each move.
				cursor = cursor == gameTitles.length - 1 ? 0 : cursor + 1;

				break;

			case -3:
			case '4':
				advanceTimer = 0;

				cursor = cursor == 0 ? gameTitles.length - 1 : cursor - 1;

				break;

			default:
				break;
			}

			break;

		case 100:
			payPage.handleKey(keyCode);

			break;

		// Mall (state 101). The back key restores the map's music, and fire buys the selected
		// purchase item if it is still locked.
		case 101:
			switch (keyCode) {
			case -7:
				SpriteRenderer.unloadImagesExcept(new int[0]);

				System.gc();

				DialogBox.play(TileMap.bgmIndex, -1);

				setState(stateMap);

				break;

			case -6:
			case -5:
			case '5': {
				// stays 1 only when every hero in partyIds is at the level cap
				int allMaxed = 1;

				for (int idx = 0; idx < GameScreen.partyIds.length; idx++) {
					if (GameScreen.heroes[GameScreen.partyIds[idx]].level < 99) {
						allMaxed = 0;
					}
				}

				// When flag 158 is 0 the items list is used and the menu shows optionCount -
				// 1 entries. Otherwise the menu uses extraItems with optionCount entries. The level-cap
				// check sits at index 3 in the first list and index 4 in the second.
				if (Settings.flags[158] == 0) {
					// Unlocked items do nothing on fire. Row 3 of this list shows a message
					// instead of buying when every party hero has reached level 99.
					if (SmsPayPage.isLocked(items[cursor])) {
						switch (cursor) {
						case 3:
							if (allMaxed == 0) {
								payPage.buy(items[cursor]);
								break;
							}

							showMessage("\u4f60\u5df2\u6ee1\u7ea7", 1);

							break;

						default:
							payPage.buy(items[cursor]);
							break;
						}
					}

					break;
				}

				// When flag 158 is non-zero, the same rules apply to extraItems, with row 4 as the
				// level-cap row.
				if (SmsPayPage.isLocked(extraItems[cursor])) {
					System.out.println("index " + cursor);

					switch (cursor) {
					case 4:
						if (allMaxed == 0) {
							payPage.buy(extraItems[cursor]);
							break;
						}

						showMessage("\u4f60\u5df2\u6ee1\u7ea7", 1);

						break;

					default:
						payPage.buy(extraItems[cursor]);
						break;
					}
				}

				break;
			}

			case -2:
			case '8':
				// Rows wrap over 0 to optionCount - 2 when flag 158 is 0, and over 0 to
				// optionCount - 1 otherwise, matching what drawMall shows.
				if (Settings.flags[158] == 0) {
					cursor = cursor == optionCount - 2 ? 0 : cursor + 1;
					break;
				}

				cursor = cursor == optionCount - 1 ? 0 : cursor + 1;

				break;

			case -1:
			case '2':
				if (Settings.flags[158] == 0) {
					cursor = cursor == 0 ? optionCount - 2 : cursor - 1;
					break;
				}

				cursor = cursor == 0 ? optionCount - 1 : cursor - 1;

				break;

			default:
				break;
			}

			break;

		default:
			break;
		}
	}

   /**
    * Clears every held-key flag. Only the map receives release events.
    */
   public void keyReleased(int keyCode) {
      keyHeld = false;
      this.keyRight2 = false;
      this.confirming = false;
      firePressed = false;
      this.leftPressed = false;
      this.rightPressed = false;
      switch(state) {
      case stateMap:
         this.world.onKeyReleased(keyCode);
         return;
      default:
      }
   }

   /**
    * Return to title (state 21). Frame 1 releases sprite sheets and images, and after ten frames
    * the title music starts and the title menu opens.
    */
   private void drawReturnNotice(int x, int y) {
      drawBackground();
      drawPanel(x + 18, y + 98, 140, 26, true, 7955016, 1);
      SpriteRenderer.addShadowedText((byte)4, "\u6b63\u5728\u8fd4\u56de\u4e3b\u754c\u9762", x + 18 + 70, y + 98 + 13, 33, 0, 16777215, 2);
      if (cursor == 1) {
         SpriteRenderer.unloadSheetsExcept(new int[0]);
         SpriteRenderer.unloadImagesExcept(new int[0]);
      }

      ++cursor;
      if (cursor > 10) {
         DialogBox.play(DialogBox.TRACK_TITLE, -1);
         setState(STATE_TITLE_MENU);
      }

   }

   /**
    * Full-width box anchored by its bottom edge (36 is BOTTOM | LEFT), so y is the bottom. The
    * inner outline is drawn from y - 1.
    */
   public void drawPanel(int x, int y, int height, int layer) {
      SpriteRenderer.addRectCulled((byte)1, x, y, 176, height, true, 36, 11091, layer);
      SpriteRenderer.addRectCulled((byte)1, x, y, 176, height, false, 36, 0, layer);
      SpriteRenderer.addRectCulled((byte)1, x + 1, y - 1, 174, height - 2, false, 36, 850412, layer);
   }

   /**
    * The message is split into per-character labels at once. paint draws it and the next key press
    * closes it; style is stored in messageType.
    */
   public static void showMessage(String text, int style) {
      hasOverlay = true;
      messageType = (byte)style;
      splitLabels(text);
   }

   /**
    * The overlay puts nine characters per row and allows 27 pixels of height per row, centred on y
    * 110. A single row is centred on its own length, while more rows start at a nine-character
    * width. With charWidth 12 and five characters, text starts at left + 88 - 30 = left + 58.
    */
   public void paintLabels(Graphics g) {
      int count = labels.length;
      int rows = count / 9 + (count % 9 == 0?0:1);
      int height = rows * 27;
      int left = TileMap.cameraX;
      int centerY = TileMap.cameraY + 110;
      drawPanel(left, centerY + height / 2, height, 15000);
      int textX = left + (88 - charWidth * (rows > 1?9:count) / 2);
      int textY = centerY - height / 2 + 10 - lineHeight / 2;

      for(int i = 0; i < rows; ++i) {
         for(int j = 0; i * 9 + j < count && j < 9; ++j) {
            // Colour code 'B' (66) draws red and every other code draws white, unlike colorFor,
            // which draws 'A' black.
            SpriteRenderer.addText((byte)4, labels[i * 9 + j], textX + j * charWidth, textY + 25 * i, 20, labelColors[i * 9 + j] == 66?16711680:16777215, 15000);
         }
      }

   }

   /**
    * Cuts the text into fixed runs of maxChars with no word breaking, one 25-pixel row each. The
    * do-while draws one empty row for an empty string. The value passed as shadow is forwarded in
    * the trailing position that other calls use for the layer.
    */
   public static void drawWrappedText(String text, int x, int y, int color, int shadow, int maxChars, int anchor) {
      int start = 0;
      int row = 0;
      int length = text.length();

      int end;
      do {
         end = Math.min(start + maxChars, length);
         SpriteRenderer.addText((byte)4, text.substring(start, end), x, y + row * 25, anchor, color, shadow);
         start = end;
         ++row;
      } while(end < length);

   }

   /**
    * Sorts the queue by depth, draws each entry through its slot index, then empties the queue.
    * Every add call between two runs of this method lands in the same frame.
    */
   private void renderQueue(Graphics g) {
      this.sortDrawQueue();

      for(int i = 0; i < SpriteRenderer.orderCount; ++i) {
         SpriteRenderer.drawEntry(g, SpriteRenderer.slotOrder[i]);
      }

      SpriteRenderer.orderCount = 0;
   }

   // Insertion sort of the draw queue by depth.
   private void sortDrawQueue() {
      int slot = 0;

      for(int i = 1; i < SpriteRenderer.orderCount; ++i) {
         // Only an entry smaller than its predecessor is moved. The do-while shifts larger entries
         // right until the moving entry's depth is no longer smaller.
         if(SpriteRenderer.depths[SpriteRenderer.slotOrder[i]] < SpriteRenderer.depths[SpriteRenderer.slotOrder[i - 1]]) {
            slot = SpriteRenderer.slotOrder[i];
            int j = i - 1;

            do {
               SpriteRenderer.slotOrder[j + 1] = SpriteRenderer.slotOrder[j];
               --j;
            } while(j >= 0 && SpriteRenderer.depths[slot] < SpriteRenderer.depths[SpriteRenderer.slotOrder[j]]);

            SpriteRenderer.slotOrder[j + 1] = slot;
         }
      }

   }

   public void showNotify() {
      // An interruption moves to state 9 and saves the interrupted state in pausedState. States 9
      // and 100, and states of 0 or less, are left unchanged, so a second notify does not
      // overwrite pausedState.
      if(state > 0 && state != statePause) {
         byte pauseState = 9;
         if(state != 100) {
            this.pausedState = state;
            nextState = pauseState;
            state = pauseState;
            cursor = 0;
         }
      }

      // repaint runs whether or not the state changed.
      this.repaint();
   }

   /**
    * Hiding the canvas pauses in the same way as showing it, so a pause is in place whichever
    * notification comes first.
    */
   public void hideNotify() {
      if(state > 0 && state != statePause) {
         byte pauseState = 9;
         if(state != 100) {
            this.pausedState = state;
            nextState = pauseState;
            state = pauseState;
            cursor = 0;
         }
      }

      this.repaint();
   }

   /**
    * Returns null for an empty Vector, which the save code writes as a count of 0. The rows are
    * the Vector's own arrays, not copies.
    */
   public short[][] toShortArrays(Vector v) {
      short[][] arrays = null;
      int size = v.size();
      if(size != 0) {
         arrays = new short[size][];

         for(int i = 0; i < size; ++i) {
            arrays[i] = (short[])v.elementAt(i);
         }
      }

      return arrays;
   }

   /**
    * Errors are printed and ignored.
    */
   private static void closeStore() {
      try {
         recordStore.closeRecordStore();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Opens the record store named "bs", creating it if it is missing. On failure recordStore keeps
    * its previous value.
    */
   private static void openStore() {
      try {
         recordStore = RecordStore.openRecordStore("bs", true);
      } catch (Exception ex) {
         ex.printStackTrace();
      }
   }

   /**
    * Writes the purchase flags to record 4. If that record does not exist yet, the flags are added
    * as a new record instead, which takes the next free record id. The store is closed in every
    * case.
    */
   public static void saveSettings() {
      openStore();
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      DataOutputStream dos = new DataOutputStream(baos);

      try {
         dos.write(SmsPayPage.purchaseFlags);
         byte[] data = baos.toByteArray();
         recordStore.setRecord(4, data, 0, data.length);
         baos.close();
         dos.close();
      } catch (InvalidRecordIDException e) {
         try {
            recordStore.addRecord(SmsPayPage.purchaseFlags, 0, SmsPayPage.purchaseFlags.length);
         } catch (RecordStoreException e2) {
            System.out.println("writeSmsDB addRecord error!");
         }
      } catch (Exception e) {
         ;
      } finally {
         closeStore();
      }

   }

   /**
    * Reads record 4 into purchaseFlags in place. A missing record is created from the current
    * flags.
    */
   public static void loadSettings() {
      openStore();

      try {
         ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(4));
         DataInputStream dis = new DataInputStream(bais);
         // DataInputStream.read fills only as many bytes as the record holds, so a shorter record
         // leaves the tail of purchaseFlags unchanged.
         dis.read(SmsPayPage.purchaseFlags);
         dis.close();
      } catch (InvalidRecordIDException e) {
         try {
            recordStore.addRecord(SmsPayPage.purchaseFlags, 0, SmsPayPage.purchaseFlags.length);
         } catch (RecordStoreException e2) {
            System.out.println("readSmsDB addRecord error!");
         }
      } catch (Exception e) {
         ;
      } finally {
         closeStore();
      }

   }

   /**
    * A positive flag at flagIndex(1) gives goldMultiplier 1, otherwise 2. The flag at flagIndex(2)
    * sets expMultiplier the same way. A positive flag at flagIndex(5) sets the level cap to 40,
    * otherwise it is 99.
    */
   public void loadOptions() {
      GameScreen.goldMultiplier = SmsPayPage.purchaseFlags[SmsPayPage.flagIndex(1)] > 0?1:2;
      GameScreen.expMultiplier = SmsPayPage.purchaseFlags[SmsPayPage.flagIndex(2)] > 0?1:2;
      BattleScene.levelCap = SmsPayPage.purchaseFlags[SmsPayPage.flagIndex(5)] > 0?40:99;
   }

   /**
    * Writes one save to record fileNumber + 1, so slots 0 to 2 use records 1 to 3. Returns false
    * and prints the error if any step fails.
    */
   public boolean saveSlot(int fileNumber) {
      openStore();
      this.calendar = Calendar.getInstance();

      try {
         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         // Calendar fields 2, 5, 11 and 12 are MONTH (zero-based, hence the + 1), DAY_OF_MONTH,
         // HOUR_OF_DAY and MINUTE. The day is never 0, so a written slot never reads as empty.
         slotDates[fileNumber][0] = (byte)(this.calendar.get(2) + 1);
         slotDates[fileNumber][1] = (byte)this.calendar.get(5);
         slotDates[fileNumber][2] = (byte)this.calendar.get(11);
         slotDates[fileNumber][3] = (byte)this.calendar.get(12);
         // Unused flag positions stay -1. partyIds must have at most three entries to fit here.
         slotParties[fileNumber] = new byte[]{-1, -1, -1};

         int z;
         for(z = 0; z < GameScreen.partyIds.length; ++z) {
            slotParties[fileNumber][z] = GameScreen.partyIds[z];
         }

         // The first seven bytes are the header that loadSlot reads even in header-only mode: four
         // date bytes and three party ids. Every later write must stay in exactly the order
         // loadSlot reads.
         dos.write(slotDates[fileNumber]);
         dos.write(slotParties[fileNumber]);
         dos.writeInt(GameScreen.removedCount);
         dos.writeInt(GameScreen.sceneId);
         dos.writeInt(GameScreen.currentNpc);
         // The leader's tile position, direction and visibility. loadSlot reads them into
         // GameScreen's target fields.
         dos.writeInt(GameScreen.npcs[GameScreen.currentNpc].getTileX());
         dos.writeInt(GameScreen.npcs[GameScreen.currentNpc].getTileY());
         dos.writeInt(GameScreen.npcs[GameScreen.currentNpc].direction);
         dos.writeBoolean(GameScreen.npcs[GameScreen.currentNpc].visible);
         dos.writeInt(TileMap.taskFlagScene);
         dos.writeInt(TileMap.taskFlagX);
         dos.writeInt(TileMap.taskFlagY);
         // The task list is written as an int count followed by one short per task id.
         int[] taskIds = GameScreen.activeTaskIds();
         int i;
         if(taskIds != null) {
            dos.writeInt(taskIds.length);

            for(i = 0; i < taskIds.length; ++i) {
               dos.writeShort(taskIds[i]);
            }
         } else {
            dos.writeInt(0);
         }

         // The flag arrays are written without a count, so loading needs arrays of the same
         // lengths.
         for(i = 0; i < Settings.flags.length; ++i) {
            dos.writeShort(Settings.flags[i]);
         }

         for(i = 0; i < Settings.npcFlags.length; ++i) {
            dos.writeShort(Settings.npcFlags[i]);
         }

         // Team and party are each written as a byte count followed by their ids.
         dos.writeByte(GameScreen.teamIds.length);
         dos.write(GameScreen.teamIds);
         dos.writeByte(GameScreen.partyIds.length);
         dos.write(GameScreen.partyIds);
         dos.writeInt(GameScreen.gold);
         // Each bag is written as a short count followed by every short of every row. loadSlot
         // reads exactly two shorts per row, so rows must have two entries.
         short[][] bagEntries = this.toShortArrays(GameScreen.skillBag);
         short[][] entries;
         int cols;
         if(bagEntries != null) {
            dos.writeShort(bagEntries.length);

            for(cols = 0; cols < bagEntries.length; ++cols) {
               for(int item1 = 0; item1 < bagEntries[cols].length; ++item1) {
                  dos.writeShort(bagEntries[cols][item1]);
               }
            }
         } else {
            dos.writeShort(0);
         }

         entries = this.toShortArrays(GameScreen.itemBag);
         if(entries != null) {
            dos.writeShort(entries.length);

            for(cols = 0; cols < entries.length; ++cols) {
               for(z = 0; z < entries[cols].length; ++z) {
                  dos.writeShort(entries[cols][z]);
               }
            }
         } else {
            dos.writeShort(0);
         }

         entries = this.toShortArrays(GameScreen.equipBag);
         if(entries != null) {
            dos.writeShort(entries.length);

            for(cols = 0; cols < entries.length; ++cols) {
               for(z = 0; z < entries[cols].length; ++z) {
                  dos.writeShort(entries[cols][z]);
               }
            }
         } else {
            dos.writeShort(0);
         }

         Hero[] heroes = GameScreen.heroes;

         // Every hero is saved, whether or not in the party: twelve ints of stats, the equipment
         // slots as shorts, then a byte count and the skill ids.
         for(int h = 0; h < heroes.length; ++h) {
            Hero hero = heroes[h];
            dos.writeInt(hero.level);
            dos.writeInt(hero.baseMaxHp);
            dos.writeInt(hero.baseMaxMp);
            dos.writeInt(hero.hp);
            dos.writeInt(hero.mp);
            dos.writeInt(hero.baseAttack);
            dos.writeInt(hero.baseDefense);
            dos.writeInt(hero.baseSpeed);
            dos.writeInt(hero.baseLuck);
            dos.writeInt(hero.statCol6);
            dos.writeInt(hero.exp);
            dos.writeInt(hero.nextLevelExp);

            for(cols = 0; cols < hero.equipSlots.length; ++cols) {
               dos.writeShort(hero.equipSlots[cols]);
            }

            if(hero.skillList != null) {
               dos.writeByte(hero.skillList.length);
               dos.write(hero.skillList);
            } else {
               dos.writeByte(0);
            }
         }

         byte[] data = baos.toByteArray();

         try {
            // The record is overwritten in place, so it must already exist, which initStore
            // ensures for records 1 to 3.
            recordStore.setRecord(fileNumber + 1, data, 0, data.length);
         } catch (Exception e) {
            throw e;
         }

         closeStore();
         baos.close();
         dos.close();
         return true;
      } catch (Exception e) {
         closeStore();
         e.printStackTrace();
         return false;
      }

   }

   /**
    * Reads save slot fileNumber from record fileNumber + 1. The header fills slotDates and
    * slotParties, and a day of 0 means an empty slot, which returns false. With headerOnly the
    * rest is skipped, which is how the startup loader fills in the slot screen.
    */
   public boolean loadSlot(int fileNumber, boolean headerOnly) {
      openStore();

      try {
         ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(fileNumber + 1));
         DataInputStream dis = new DataInputStream(bais);
         // An initStore placeholder is four zero bytes. They fill the date, the party read gets
         // nothing, and the day of 0 reports the slot as empty.
         dis.read(slotDates[fileNumber]);
         dis.read(slotParties[fileNumber]);
         if(slotDates[fileNumber][1] == 0) {
            bais.close();
            dis.close();
            recordStore.closeRecordStore();
            return false;
         }

         // Only the slot header is wanted.
         if(headerOnly) {
            bais.close();
            dis.close();
            recordStore.closeRecordStore();
            return true;
         }

         if(slotDates[fileNumber][1] == 0) {
            bais.close();
            dis.close();
            recordStore.closeRecordStore();
            return false;
         }

         // The body is read in the exact order saveSlot wrote it.
         GameScreen.removedCount = dis.readInt();
         GameScreen.sceneId = dis.readInt();
         GameScreen.currentNpc = (byte)dis.readInt();
         // The saved position goes to GameScreen's target fields, not directly to an NPC.
         GameScreen.targetX = dis.readInt();
         GameScreen.targetY = dis.readInt();
         GameScreen.targetDirection = dis.readInt();
         GameScreen.targetVisible = dis.readBoolean();
         TileMap.taskFlagScene = dis.readInt();
         TileMap.taskFlagX = dis.readInt();
         TileMap.taskFlagY = dis.readInt();
         GameScreen.activeTasks.removeAllElements();
         int taskCount = dis.readInt();
         if(taskCount > 0) {
            for(int i = 0; i < taskCount; ++i) {
               // Task ids are kept as strings of their number.
               GameScreen.activeTasks.addElement("" + dis.readShort());
            }
         }

         int k;
         for(k = 0; k < Settings.flags.length; ++k) {
            Settings.flags[k] = dis.readShort();
         }

         for(k = 0; k < Settings.npcFlags.length; ++k) {
            Settings.npcFlags[k] = dis.readShort();
         }

         // A byte count sizes each array before the ids are read into it.
         GameScreen.teamIds = new byte[dis.readByte()];
         dis.read(GameScreen.teamIds);
         GameScreen.partyIds = new byte[dis.readByte()];
         dis.read(GameScreen.partyIds);
         GameScreen.gold = dis.readInt();
         GameScreen.skillBag.removeAllElements();
         int count = dis.readShort();
         short[][] entries;
         int row;
         int col;
         if(count > 0) {
            // Each bag row is rebuilt as two shorts, id and count.
            entries = new short[count][2];

            for(row = 0; row < entries.length; ++row) {
               for(col = 0; col < entries[row].length; ++col) {
                  entries[row][col] = dis.readShort();
               }

               GameScreen.skillBag.addElement(entries[row]);
            }
         }

         GameScreen.itemBag.removeAllElements();
         count = dis.readShort();
         if(count > 0) {
            entries = new short[count][2];

            for(row = 0; row < entries.length; ++row) {
               for(col = 0; col < entries[row].length; ++col) {
                  entries[row][col] = dis.readShort();
               }

               GameScreen.itemBag.addElement(entries[row]);
            }
         }

         GameScreen.equipBag.removeAllElements();
         count = dis.readShort();
         if(count > 0) {
            entries = new short[count][2];

            for(row = 0; row < entries.length; ++row) {
               for(col = 0; col < entries[row].length; ++col) {
                  entries[row][col] = dis.readShort();
               }

               GameScreen.equipBag.addElement(entries[row]);
            }
         }

         Hero[] heroes = GameScreen.heroes;

         for(row = 0; row < heroes.length; ++row) {
            Hero hero = heroes[row];
            hero.level = dis.readInt();
            hero.baseMaxHp = dis.readInt();
            hero.baseMaxMp = dis.readInt();
            hero.hp = dis.readInt();
            hero.mp = dis.readInt();
            hero.baseAttack = dis.readInt();
            hero.baseDefense = dis.readInt();
            hero.baseSpeed = dis.readInt();
            hero.baseLuck = dis.readInt();
            hero.statCol6 = dis.readInt();
            hero.exp = dis.readInt();
            hero.nextLevelExp = dis.readInt();

            for(col = 0; col < hero.equipSlots.length; ++col) {
               hero.equipSlots[col] = dis.readShort();
            }

            // A skill count of 0 restores a null skillList, matching how saveSlot writes a null
            // list.
            byte skillCount = dis.readByte();
            if(skillCount == 0) {
               hero.skillList = null;
            } else {
               hero.skillList = new byte[skillCount];
               dis.read(hero.skillList);
            }
         }

         dis.close();
         bais.close();
         closeStore();
         return true;
      } catch (Exception e) {
         closeStore();
         System.out.println("READ ERROR!");
         return false;
      }
   }

   /**
    * On an empty store, adds three four-byte zero records for the save slots, then the purchase
    * flags as the fourth record. Record ids start at 1, so these become records 1 to 4.
    */
   public void initStore() {
      openStore();

      try {
         if(recordStore.getNumRecords() < 1) {
            byte[] empty = new byte[]{0, 0, 0, 0};
            recordStore.addRecord(empty, 0, empty.length);
            recordStore.addRecord(empty, 0, empty.length);
            recordStore.addRecord(empty, 0, empty.length);
            recordStore.addRecord(SmsPayPage.purchaseFlags, 0, SmsPayPage.purchaseFlags.length);
         }
         recordStore.closeRecordStore();
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Opens the item shop (state 42) over GameScreen.items; purchases go to skillBag. Each row is
    * {id, 1}.
    */
   public void showItemShop(short[] items) {
      this.shopEntries.removeAllElements();
      setState(stateBuyItem);

      for(int i = 0; i < items.length; ++i) {
         this.shopEntries.addElement(new short[]{items[i], 1});
      }

      // activeList refers to shopEntries itself, so the next shop opened replaces its contents.
      this.activeList = this.shopEntries;
      this.itemSources = GameScreen.items;
      this.shopRow = 0;
      itemOffset = 0;
   }

   /**
    * Opens the equipment shop (state 40) over GameScreen.equips; purchases go to itemBag.
    */
   public void showEquipShop(short[] items) {
      this.shopEntries.removeAllElements();
      setState(stateBuyEquip);

      for(int i = 0; i < items.length; ++i) {
         this.shopEntries.addElement(new short[]{items[i], 1});
      }

      this.activeList = this.shopEntries;
      this.itemSources = GameScreen.equips;
      this.shopRow = 0;
      itemOffset = 0;
   }

   /**
    * Opens the battle shop (state 49) over GameScreen.items, priced at 150 percent.
    */
   public void showBattleShop(short[] items) {
      this.shopEntries.removeAllElements();
      setState(stateBattleShop);

      for(int i = 0; i < items.length; ++i) {
         this.shopEntries.addElement(new short[]{items[i], 1});
      }

      this.activeList = this.shopEntries;
      this.itemSources = GameScreen.items;
      this.shopRow = 0;
      itemOffset = 0;
   }

   /**
    * Sale screens list the bag itself, so selling changes the list that is shown.
    */
   public void showItemSale() {
      setState(stateSellItem);
      this.shopRow = 0;
      itemOffset = 0;
      this.itemSources = GameScreen.items;
      this.activeList = GameScreen.skillBag;
      this.shopRow = 0;
      itemOffset = 0;
   }

   public void showEquipSale() {
      setState(stateSellEquip);
      this.shopRow = 0;
      itemOffset = 0;
      this.itemSources = GameScreen.equips;
      this.activeList = GameScreen.itemBag;
   }

   /**
    * 'A' gives black, 'B' red, and any other code white.
    */
   public static int colorFor(char code) {
      switch(code) {
      case 65:
         return 0;
      case 66:
         return 16711680;
      default:
         return 16777215;
      }
   }

   // Splits the text into single characters; "#" followed by a colour code
   // sets the colour of the characters after it.
   public static void splitLabels(String s) {
      // Each '#' and the code after it produce no label, so the count drops by two per '#'.
      // "ab#Bcd" gives four labels: a and b with code 'A', c and d with code 'B'. A '#' as the
      // very last character would read past the end of the string.
      int len = s.length();
      int vlen = len;

      for (int i = 0; i < len; ++i) {
         if (s.charAt(i) == '#') {
            vlen -= 2;
         }
      }

      labels = new String[vlen];
      labelColors = new char[vlen];
      int n = 0;
      char colorCode = 'A';

      for (int i = 0; i < len; ++i) {
         char ch = s.charAt(i);
         if (ch == '#') {
            colorCode = s.charAt(++i);
         } else {
            labels[n] = "" + ch;
            labelColors[n] = colorCode;
            ++n;
         }
      }
   }

   /**
    * Sets up the paged bottom menu. With keepBackground, the battle scene shows it in its state 8
    * with events suspended; otherwise the canvas switches to state 10 over the map.
    */
   public static void showTitledMenu(int icon, int side, String label, String options, boolean keepBackground) {
      iconNumber = icon;
      iconSide = side;
      pageStart = 0;
      revealedCount = 0;
      if(keepBackground) {
         BattleScene.switchBattleState(8);
         BattleScene.eventsSuspended = true;
      } else {
         setState(stateDialog);
      }

      headerText = label;
      // A header is joined to the front of the text, and all of its characters count as revealed
      // at once.
      if(!headerText.equals("null")) {
         headerText = "" + headerText + "\uff1a";
         options = headerText + options;
         revealedCount = headerText.length();
         headerEnd = pageStart;
      }

      splitLabels(options);
   }

   /**
    * Reveals one more character per frame, up to the end of the current 18-character page. A
    * confirm either reveals the rest of the page at once or, if the page is fully shown, starts
    * the next page; a confirm after the last character calls handleBack. With 40 labels, the pages
    * start at 0, 18 and 36.
    */
   public static void paintMenu(int x, int y, int layer) {
      int count = labels.length;
      if(confirmed) {
         confirmed = false;
         if(revealedCount >= count) {
            handleBack();
            return;
         }

         // A page is 18 characters, two rows of 9. pageStart is the first shown index and
         // revealedCount is just past the last revealed one.
         if(revealedCount < pageStart + 18) {
            revealedCount = Math.min(pageStart + 18, count);
         } else {
            pageStart = revealedCount;
         }
      }

      // The bottom bar is placed by its bottom edge, y + 220.
      drawBottomBar(x, y + 220, layer);
      x += 10;
      y = y + 220 - 48;
      int start;
      int row;
      int end;
      // The header's characters are also at the start of labels, so on the first page they are
      // drawn again, one layer higher, in their own colour.
      if(!headerText.equals("null") && pageStart == 0) {
         for(start = 0; start < headerText.length(); ++start) {
            SpriteRenderer.addText((byte)4, headerText.substring(start, start + 1), x + start * charWidth, y - 2, 20, 8388672, layer + 1);
         }
      }

      start = pageStart;
      row = 0;

      // Rows of nine characters, 20 pixels apart, up to the revealed count. The do-while still
      // runs once when nothing is revealed.
      do {
         end = Math.min(start + 9, revealedCount);

         for(int j = start; j < end; ++j) {
            SpriteRenderer.addText((byte)4, labels[j], x + (j - start) * charWidth, y + 20 * row - 2, 20, colorFor(labelColors[j]), layer);
         }

         start = end;
         ++row;
      } while(end < revealedCount);

      if(revealedCount < Math.min(pageStart + 18, count)) {
         ++revealedCount;
      }

   }

   /**
    * Closes the paged menu once its text is finished.
    */
   public static void handleBack() {
      // A pending game over goes back to state 2. The canvas menu (state 10) returns to state 7, and
      // any other menu is handed back to the battle scene.
      if(GameScreen.gameOverPending) {
         setState(STATE_TITLE_MENU);
         GameScreen.gameOverPending = false;
      } else if(state == stateDialog) {
         SpriteRenderer.unloadImagesExcept(new int[0]);
         setState(stateMap);
      } else {
         BattleScene.switchBattleState(1);
         BattleScene.eventsSuspended = false;
      }

   }

	/**
	 * Draws a non-negative number with digit images from a strip of 11 cells, each cell being the
	 * image width / 11. Values above 9999999 show seven copies of cell 11. Digits are kept least
	 * significant first, so 305 becomes 5, 0, 3. With alignLeft, x is the left edge and digits go
	 * right; otherwise the last digit is drawn at x and the rest go left.
	 */
	public static void drawNumber7(short imageId, int value, int x, int y, int spacing, int alpha, boolean alignLeft) {
		int digitCount = 0;
		// digits are stored least significant first
		int[] digits = new int[10];
		if (value > 9999999) {
			for (int i = 0; i < 7; i++) {
				digits[i] = 11;
			}
			digitCount = 7;
		} else {
			do {
				digits[digitCount] = value % 10;
				value /= 10;
				digitCount++;
			} while (value > 0);
		}
		int digitWidth = SpriteRenderer.getImageByIndex(imageId).getWidth() / 11;
		int digitHeight = SpriteRenderer.getImageByIndex(imageId).getHeight();
		int i;
		if (alignLeft) {
			for (i = digitCount - 1; i >= 0; --i) {
				SpriteRenderer.addRegionCulled(imageId, x, y, digits[i] * digitWidth, 0, digitWidth, digitHeight, 20, (byte) 0, alpha);
				x += spacing + digitWidth;
			}
		} else {
			for (i = 0; i <= digitCount - 1; i++) {
				SpriteRenderer.addRegionCulled(imageId, x, y, digits[i] * digitWidth, 0, digitWidth, digitHeight, 20, (byte) 0, alpha);
				x -= spacing + digitWidth;
			}
		}
	}

	/**
	 * Same as drawNumber7, with a five-digit limit.
	 */
	public static void drawNumber5(short imageId, int value, int x, int y, int spacing, int alpha, boolean alignLeft) {
		int digitCount = 0;
		int[] digits = new int[10];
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
		int digitWidth = SpriteRenderer.getImageByIndex(imageId).getWidth() / 11;
		int digitHeight = SpriteRenderer.getImageByIndex(imageId).getHeight();
		int i;
		if (alignLeft) {
			for (i = digitCount - 1; i >= 0; --i) {
				SpriteRenderer.addRegionCulled(imageId, x, y, digits[i] * digitWidth, 0, digitWidth, digitHeight, 20, (byte) 0, alpha);
				x += spacing + digitWidth;
			}
		} else {
			for (i = 0; i <= digitCount - 1; i++) {
				SpriteRenderer.addRegionCulled(imageId, x, y, digits[i] * digitWidth, 0, digitWidth, digitHeight, 20, (byte) 0, alpha);
				x -= spacing + digitWidth;
			}
		}
	}

	/**
	 * Uses a digit sheet of columns by rows cells. row picks which row of cells is used, and
	 * callers vary it by colour. Above 99999, four copies of cell 10 are drawn.
	 */
	public static void drawNumberGrid(short imageId, int value, int x, int y, int columns, int rows, int row, int spacing, int alpha, boolean alignLeft) {
		int digitCount = 0;
		int[] digits = new int[10];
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
		int cellWidth = SpriteRenderer.getImageByIndex(imageId).getWidth() / columns;
		int cellHeight = SpriteRenderer.getImageByIndex(imageId).getHeight() / rows;
		int i;
		if (alignLeft) {
			for (i = digitCount - 1; i >= 0; --i) {
				SpriteRenderer.addRegionCulled(imageId, x, y, digits[i] * cellWidth, cellHeight * row, cellWidth, cellHeight, 20, (byte) 0, alpha);
				x += spacing + cellWidth;
			}
		} else {
			for (i = 0; i <= digitCount - 1; i++) {
				SpriteRenderer.addRegionCulled(imageId, x, y, digits[i] * cellWidth, cellHeight * row, cellWidth, cellHeight, 20, (byte) 0, alpha);
				x -= spacing + cellWidth;
			}
		}
	}

	/**
	 * Like drawNumber5, with a strip of 10 cells and a four-digit limit.
	 */
	public static void drawNumber4(short imageId, int value, int x, int y, int spacing, int alpha, boolean alignLeft) {
		int digitCount = 0;
		int[] digits = new int[10];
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
		int digitWidth = SpriteRenderer.getImageByIndex(imageId).getWidth() / 10;
		int digitHeight = SpriteRenderer.getImageByIndex(imageId).getHeight();
		int i;
		if (alignLeft) {
			for (i = digitCount - 1; i >= 0; --i) {
				SpriteRenderer.addRegionCulled(imageId, x, y, digits[i] * digitWidth, 0, digitWidth, digitHeight, 20, (byte) 0, alpha);
				x += spacing + digitWidth;
			}
		} else {
			for (i = 0; i <= digitCount - 1; i++) {
				SpriteRenderer.addRegionCulled(imageId, x, y, digits[i] * digitWidth, 0, digitWidth, digitHeight, 20, (byte) 0, alpha);
				x -= spacing + digitWidth;
			}
		}
	}

	/**
	 * Scroll indicator, hidden when everything fits. The thumb is (height - 2) * visible / total
	 * pixels, at least 1, and travels over the rest of the track. Height 200 with 4 of 10 visible
	 * and position 3 gives a 79-pixel thumb offset 119 * 3 / 6 = 59.
	 */
	static void drawProgressBar(int x, int y, int height, int visible, int total, int position, int alpha) {
		if (visible >= total) {
			return;
		}
		SpriteRenderer.addRectCulled((byte) 1, x, y, 5, height, true, 20, 12239, alpha);
		SpriteRenderer.addRectCulled((byte) 1, x + 1, y + 1 + (height - 2 - Math.max(1, (height - 2) * visible / total)) * position / (total - visible), 3, Math.max(1, (height - 2) * visible / total), true, 20, 74, alpha);
	}

	/**
	 * A track of 11-pixel tiles and an 11-pixel thumb. The step is divided before multiplying, so
	 * it is truncated: height 80 with 3 of 10 visible steps by 58 / 7 = 8 pixels, and position 7
	 * puts the thumb 56 pixels down.
	 */
	static void drawScrollBar(int x, int y, int height, int imageId, int visible, int total, int position, int alpha) {
		if (visible >= total) {
			return;
		}
		for (int i = 0; i < height / 11 - 1; ++i) {
			SpriteRenderer.addRegionCulled(imageId, x, y + i * 11, 7, 0, 7, 11, 20, (byte) 0, alpha);
		}
		SpriteRenderer.addRegionCulled(imageId, x, y + (height - 22) / (total - visible) * position, 0, 0, 7, 11, 20, (byte) 0, alpha);
	}

	/**
	 * Five nested rounded rectangles, the first one filled, then four 30 by 30 corner pieces from
	 * image 11, anchored to each corner (20, 24, 36, 40) with transforms 0 to 3.
	 */
	public static void drawBeveledPanel(int x, int y, int width, int height, int alpha) {
		SpriteRenderer.addRoundRectCulled((byte) 0, x, y, width, height, 6, 6, true, 20, 628154, alpha);
		SpriteRenderer.addRoundRectCulled((byte) 0, x, y, width - 1, height - 1, 6, 6, false, 20, 79439, alpha);
		SpriteRenderer.addRoundRectCulled((byte) 0, x + 1, y + 1, width - 3, height - 3, 6, 6, false, 20, 10551295, alpha);
		SpriteRenderer.addRoundRectCulled((byte) 0, x + 2, y + 2, width - 5, height - 5, 6, 6, false, 20, 79439, alpha);
		SpriteRenderer.addRoundRectCulled((byte) 0, x + 3, y + 3, width - 7, height - 7, 6, 6, false, 20, 3276770, alpha);
		SpriteRenderer.addRegionCulled(11, x, y, 0, 0, 30, 30, 20, (byte) 0, alpha);
		SpriteRenderer.addRegionCulled(11, x + width, y, 0, 0, 30, 30, 24, (byte) 1, alpha);
		SpriteRenderer.addRegionCulled(11, x, y + height, 0, 0, 30, 30, 36, (byte) 2, alpha);
		SpriteRenderer.addRegionCulled(11, x + width, y + height, 0, 0, 30, 30, 40, (byte) 3, alpha);
	}

	/**
	 * The same panel with the 8 by 7 corner pieces.
	 */
	public static void drawBeveledPanelSmall(int x, int y, int width, int height, int alpha) {
		SpriteRenderer.addRoundRectCulled((byte) 0, x, y, width, height, 6, 6, true, 20, 628154, alpha);
		SpriteRenderer.addRoundRectCulled((byte) 0, x, y, width - 1, height - 1, 6, 6, false, 20, 79439, alpha);
		SpriteRenderer.addRoundRectCulled((byte) 0, x + 1, y + 1, width - 3, height - 3, 6, 6, false, 20, 10551295, alpha);
		SpriteRenderer.addRoundRectCulled((byte) 0, x + 2, y + 2, width - 5, height - 5, 6, 6, false, 20, 79439, alpha);
		SpriteRenderer.addRoundRectCulled((byte) 0, x + 3, y + 3, width - 7, height - 7, 6, 6, false, 20, 3276770, alpha);
		SpriteRenderer.addRegionCulled(11, x, y, 30, 0, 8, 7, 20, (byte) 0, alpha);
		SpriteRenderer.addRegionCulled(11, x + width, y, 30, 0, 8, 7, 24, (byte) 1, alpha);
		SpriteRenderer.addRegionCulled(11, x, y + height, 30, 0, 8, 7, 36, (byte) 2, alpha);
		SpriteRenderer.addRegionCulled(11, x + width, y + height, 30, 0, 8, 7, 40, (byte) 3, alpha);
	}

	/**
	 * Selected and unselected frames use different colour sets and different corner pieces from
	 * image 14, at source x 9 and 28.
	 */
	public static void drawButtonFrame(int x, int y, int width, int height, int alpha, boolean selected) {
		if (selected) {
			SpriteRenderer.addRoundRectCulled((byte) 0, x, y, width, height, 6, 6, true, 20, 16238935, alpha);
			SpriteRenderer.addRoundRectCulled((byte) 0, x, y, width - 1, height - 1, 6, 6, false, 20, 79439, alpha);
			SpriteRenderer.addRoundRectCulled((byte) 0, x + 1, y + 1, width - 3, height - 3, 6, 6, false, 20, 11427845, alpha);
			SpriteRenderer.addRoundRectCulled((byte) 0, x + 2, y + 2, width - 5, height - 5, 6, 6, false, 20, 14980926, alpha);
			SpriteRenderer.addRegionCulled(14, x, y, 9, 0, 10, 11, 20, (byte) 1, alpha);
			SpriteRenderer.addRegionCulled(14, x + width, y, 9, 0, 10, 11, 24, (byte) 0, alpha);
			SpriteRenderer.addRegionCulled(14, x, y + height, 9, 0, 10, 11, 36, (byte) 3, alpha);
			SpriteRenderer.addRegionCulled(14, x + width, y + height, 9, 0, 10, 11, 40, (byte) 2, alpha);
		} else {
			SpriteRenderer.addRoundRectCulled((byte) 0, x, y, width, height, 6, 6, true, 20, 4300237, alpha);
			SpriteRenderer.addRoundRectCulled((byte) 0, x, y, width - 1, height - 1, 6, 6, false, 20, 79439, alpha);
			SpriteRenderer.addRoundRectCulled((byte) 0, x + 1, y + 1, width - 3, height - 3, 6, 6, false, 20, 616844, alpha);
			SpriteRenderer.addRoundRectCulled((byte) 0, x + 2, y + 2, width - 5, height - 5, 6, 6, false, 20, 1605556, alpha);
			SpriteRenderer.addRegionCulled(14, x, y, 28, 0, 10, 11, 20, (byte) 1, alpha);
			SpriteRenderer.addRegionCulled(14, x + width, y, 28, 0, 10, 11, 24, (byte) 0, alpha);
			SpriteRenderer.addRegionCulled(14, x, y + height, 28, 0, 10, 11, 36, (byte) 3, alpha);
			SpriteRenderer.addRegionCulled(14, x + width, y + height, 28, 0, 10, 11, 40, (byte) 2, alpha);
		}
	}

	/**
	 * Fill and outline swap colours between the two states.
	 */
	public static void drawPressedBevel(int x, int y, int width, int height, int alpha, boolean pressed) {
		SpriteRenderer.addRoundRectCulled((byte) 0, x, y, width, height, 6, 6, true, 20, pressed ? 10682354 : 16238935, alpha);
		SpriteRenderer.addRoundRectCulled((byte) 0, x, y, width - 1, height - 1, 6, 6, false, 20, pressed ? 16238935 : 10682354, alpha);
	}

	/**
	 * Left cap from buttonRects[3], four 20-pixel middle tiles from source x 92, and the right cap
	 * at x + width. Each row is drawn twice, the lower copy with transforms 2 and 3.
	 */
	public static void drawWindowFrame(int x, int y, int width, int alpha) {
		SpriteRenderer.addImageRegionInts(250, x, y, buttonRects[3], 20, (byte) 0, alpha);
		SpriteRenderer.addImageRegionInts(250, x, y + 13, buttonRects[3], 20, (byte) 2, alpha);
		for (int i = 0; i < 4; i++) {
			SpriteRenderer.addRegionCulled(250, x + 28 + i * 20, y, 92, 0, 20, 13, 20, (byte) 0, alpha);
			SpriteRenderer.addRegionCulled(250, x + 28 + i * 20, y + 13, 92, 0, 20, 13, 20, (byte) 2, alpha);
		}
		SpriteRenderer.addImageRegionInts(250, x + width, y, buttonRects[3], 20, (byte) 1, alpha);
		SpriteRenderer.addImageRegionInts(250, x + width, y + 13, buttonRects[3], 20, (byte) 3, alpha);
	}

	/**
	 * Same build with a fixed right cap at x + 85 and middle tiles from source x 89; hidden draws
	 * nothing.
	 */
	public static void drawSliderTrack(int x, int y, int alpha, boolean hidden) {
		if (! hidden) {
			SpriteRenderer.addImageRegionInts(250, x, y, buttonRects[3], 20, (byte) 0, alpha);
			SpriteRenderer.addImageRegionInts(250, x, y + 13, buttonRects[3], 20, (byte) 2, alpha);
			for (int i = 0; i < 4; i++) {
				SpriteRenderer.addRegionCulled(250, x + 28 + i * 20, y, 89, 0, 20, 13, 20, (byte) 0, alpha);
				SpriteRenderer.addRegionCulled(250, x + 28 + i * 20, y + 13, 89, 0, 20, 13, 20, (byte) 2, alpha);
			}
			SpriteRenderer.addImageRegionInts(250, x + 85, y, buttonRects[3], 20, (byte) 1, alpha);
			SpriteRenderer.addImageRegionInts(250, x + 85, y + 13, buttonRects[3], 20, (byte) 3, alpha);
		}
	}

	/**
	 * Middle tiles from source x 61, with caps chosen by the caller.
	 */
	public static void drawIconRow(int x, int y, int width, int[] capRect, int alpha) {
		for (int i = 0; i < 4; i++) {
			SpriteRenderer.addRegionCulled(250, x + 28 + i * 20, y, 61, 0, 20, 13, 20, (byte) 0, alpha);
			SpriteRenderer.addRegionCulled(250, x + 28 + i * 20, y + 13, 61, 0, 20, 13, 20, (byte) 2, alpha);
		}
		SpriteRenderer.addImageRegionInts(250, x, y, capRect, 20, (byte) 0, alpha);
		SpriteRenderer.addImageRegionInts(250, x, y + 13, capRect, 20, (byte) 2, alpha);
		SpriteRenderer.addImageRegionInts(250, x + width, y, capRect, 20, (byte) 1, alpha);
		SpriteRenderer.addImageRegionInts(250, x + width, y + 13, capRect, 20, (byte) 3, alpha);
	}

	/**
	 * colors needs five entries: four border line colours from the outside in, and the fill, drawn
	 * one layer lower. Only a borderWidth of 1 to 4 draws the sides and the fill. sides takes 0 to
	 * 4 and runs top, bottom, left, right in that order.
	 */
	public static void drawTickedBox(int x, int y, int width, int height, int borderWidth, int sides, int imageId,int[] cornerRect,int colors [], int alpha) {
		SpriteRenderer.addImageRegionInts(imageId,x,y,cornerRect,20, (byte)0,alpha);
		SpriteRenderer.addImageRegionInts(imageId,x+width,y,cornerRect,20,(byte)1,alpha);
		SpriteRenderer.addImageRegionInts(imageId,x,y+height,cornerRect,20,(byte)2,alpha);
		SpriteRenderer.addImageRegionInts(imageId,x+width,y+height,cornerRect,20,(byte)3,alpha);
		if(borderWidth <= 4 && borderWidth!=0)
		{
			// one line per border pixel on each side: top, bottom, left, right
			for(int side=0;side<sides;side++)
			{
				for(int i=0;i<borderWidth;i++)
				{
					switch(side)
					{
						case 0:
							SpriteRenderer.addShape((byte)3, x+cornerRect[2], y+i, x+width, y+i,20, i==0?colors[0]:i==1?colors[1]:i==2?colors[2]:colors[3],alpha);
							break;
						case 1:
							SpriteRenderer.addShape((byte)3, x+cornerRect[2], y+height+(cornerRect[3]-1)-(i*1), x+width, y+height+(cornerRect[3]-1)-(i*1),20, i==0?colors[0]:i==1?colors[1]:i==2?colors[2]:colors[3],alpha);
							break;
						case 2:
							SpriteRenderer.addShape((byte)3, x+(i*1), y+cornerRect[3], x+(i*1), y+height,20, i==0?colors[0]:i==1?colors[1]:i==2?colors[2]:colors[3],alpha);
							break;
						case 3:
							SpriteRenderer.addShape((byte)3, x+width+cornerRect[2]-(i*1), y, x+width+ cornerRect[2]-(i*1), y+height,20, i==0?colors[0]:i==1?colors[1]:i==2?colors[2]:colors[3],alpha);
							break;
					}
				}
			}
			SpriteRenderer.addRectCulled((byte)1, x+borderWidth, y+borderWidth, width, height-1+cornerRect[3]-borderWidth, true, 20, colors[4],alpha-1);
		}
	}

	/**
	 * Caps from buttonRects[4] and three lines along the top and bottom, with the middle line
	 * coloured.
	 */
	public static void drawMeterFrame(int x, int y, int alpha) {
		SpriteRenderer.addImageRegionInts(250, x, y, buttonRects[4], 20, (byte) 0, alpha);
		SpriteRenderer.addImageRegionInts(250, x, y + 13, buttonRects[4], 20, (byte) 2, alpha);
		for (int i = 0; i < 3; i++) {
			SpriteRenderer.addShape((byte) 3, x + 28, y + i, x + 105, y + i, 20, i == 1 ? 16771584 : 0, alpha);
			SpriteRenderer.addShape((byte) 3, x + 28, y + 23 + i, x + 105, y + 23 + i, 20, i == 1 ? 16771584 : 0, alpha);
		}
		SpriteRenderer.addImageRegionInts(250, x + 85, y, buttonRects[4], 20, (byte) 1, alpha);
		SpriteRenderer.addImageRegionInts(250, x + 85, y + 13, buttonRects[4], 20, (byte) 3, alpha);
	}

	/**
	 * The same frame with buttonRects[5] and another colour pair; the team view uses it for the
	 * second pick.
	 */
	public static void drawMeterFrameAlt(int x, int y, int alpha) {
		SpriteRenderer.addImageRegionInts(250, x, y, buttonRects[5], 20, (byte) 0, alpha);
		SpriteRenderer.addImageRegionInts(250, x, y + 13, buttonRects[5], 20, (byte) 2, alpha);
		for (int i = 0; i < 3; i++) {
			SpriteRenderer.addShape((byte) 3, x + 28, y + i, x + 105, y + i, 20, i == 1 ? 16711818 : 2097165, alpha);
			SpriteRenderer.addShape((byte) 3, x + 28, y + 23 + i, x + 105, y + 23 + i, 20, i == 1 ? 16711818 : 2097165, alpha);
		}
		SpriteRenderer.addImageRegionInts(250, x + 85, y, buttonRects[5], 20, (byte) 1, alpha);
		SpriteRenderer.addImageRegionInts(250, x + 85, y + 13, buttonRects[5], 20, (byte) 3, alpha);
	}

	/**
	 * Icons at both bottom corners (y + 190) with labels from image imageId. This variant takes
	 * its left label from source y 36.
	 */
	public static void drawNavArrows(int x, int y, int imageId, boolean showLeft, boolean showRight, int alpha) {
		if (showLeft) {
			SpriteRenderer.addImageEntry(19, x + 4, y + 190, 20, (byte) 0, alpha);
			SpriteRenderer.addRegionCulled(imageId, x + 7, y + 191, 0, 36, 23, 12, 20, (byte) 0, alpha);
		}
		if (showRight) {
			SpriteRenderer.addImageEntry(19, x + 170, y + 190, 24, (byte) 0, alpha);
			SpriteRenderer.addRegionCulled(imageId, x + 166, y + 191, 0, 12, 23, 12, 24, (byte) 0, alpha);
		}
	}

	/**
	 * This variant takes its left label from source y 0.
	 */
	public static void drawNavArrowsAlt(int x, int y, int imageId, boolean showLeft, boolean showRight, int alpha) {
		if (showLeft) {
			SpriteRenderer.addImageEntry(19, x + 4, y + 190, 20, (byte) 0, alpha);
			SpriteRenderer.addRegionCulled(imageId, x + 7, y + 191, 0, 0, 23, 12, 20, (byte) 0, alpha);
		}
		if (showRight) {
			SpriteRenderer.addImageEntry(19, x + 170, y + 190, 24, (byte) 0, alpha);
			SpriteRenderer.addRegionCulled(imageId, x + 166, y + 191, 0, 12, 23, 12, 24, (byte) 0, alpha);
		}
	}

	/**
	 * Same as drawNavArrowsAlt, with the right side 5 pixels further in.
	 */
	public static void drawNavArrowsOffset(int x, int y, int imageId, boolean showLeft, boolean showRight, int alpha) {
		if (showLeft) {
			SpriteRenderer.addImageEntry(19, x + 4, y + 190, 20, (byte) 0, alpha);
			SpriteRenderer.addRegionCulled(imageId, x + 7, y + 191, 0, 0, 23, 12, 20, (byte) 0, alpha);
		}
		if (showRight) {
			SpriteRenderer.addImageEntry(19, x + 165, y + 190, 24, (byte) 0, alpha);
			SpriteRenderer.addRegionCulled(imageId, x + 162, y + 191, 0, 12, 23, 12, 24, (byte) 0, alpha);
		}
	}

	/**
	 * This variant takes its left label from source y 24.
	 */
	public static void drawNavArrowsRight(int x, int y, int imageId, boolean showLeft, boolean showRight, int alpha) {
		if (showLeft) {
			SpriteRenderer.addImageEntry(19, x + 4, y + 190, 20, (byte) 0, alpha);
			SpriteRenderer.addRegionCulled(imageId, x + 7, y + 191, 0, 24, 23, 12, 20, (byte) 0, alpha);
		}
		if (showRight) {
			SpriteRenderer.addImageEntry(19, x + 170, y + 190, 24, (byte) 0, alpha);
			SpriteRenderer.addRegionCulled(imageId, x + 166, y + 191, 0, 12, 23, 12, 24, (byte) 0, alpha);
		}
	}

    /**
     * Panel frame for the menu tabs. The two-argument drawMenu draws the choice modal instead; the
     * number of arguments decides which one runs.
     */
    public static void drawMenu(int x, int y, int layer) {
        // Blanks the whole 176x220 screen at the camera origin. The frame itself is placed by x
        // and y, so the two origins can differ.
        SpriteRenderer.addRectCulled((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0, layer);
        SpriteRenderer.addRectCulled((byte) 1, x, y + 1, 175, 203, false, 20, 15658683, 12000);
        SpriteRenderer.addRegionCulled(12, x, y, 0, 0, 72, 25, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, x + 72, y, 0, 0, 72, 25, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, x + 72 * 2, y, 0, 0, 32, 25, 20, (byte) 0, layer);
        SpriteRenderer.addRectCulled((byte) 1, x, y + 25, 3, 164, true, 20, 29586, layer);
        SpriteRenderer.addRectCulled((byte) 1, x + 176 - 3, y + 25, 3, 164, true, 20, 29586, layer);
        SpriteRenderer.addImageRegionInts(11, x + 3, y + 25, iconRects[0], 20, (byte) 0, layer);
        SpriteRenderer.addImageRegionInts(11, x + 176 - 3, y + 25, iconRects[0], 24, (byte) 1, layer);
        SpriteRenderer.addImageRegionInts(11, x + 3, y + 25 + 112, iconRects[0], 20, (byte) 2, layer);
        SpriteRenderer.addImageRegionInts(11, x + 176 - 3, y + 25 + 112, iconRects[0], 24, (byte) 3, layer);
        // Each side is four 1-pixel lines whose colours run dark, light, dark, middle from the
        // outside in.
        for (int i = 0; i < 4; i++) {
            SpriteRenderer.addShape((byte) 3, x + 3 + i * 1, y + 25 + 30, x + 3 + i * 1, y + 25 + 30 + 82, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            SpriteRenderer.addShape((byte) 3, x + 176 - 3 - 1 - i * 1, y + 25 + 30, x + 176 - 3 - 1 - i * 1, y + 25 + 30 + 82, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            SpriteRenderer.addShape((byte) 3, x + 3 + 30, y + 25 + i * 1, x + 176 - 3 - 30, y + 25 + i * 1, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            SpriteRenderer.addShape((byte) 3, x + 3 + 30, y + 25 + 60 + 81 - i * 1, x + 176 - 3 - 30, y + 25 + 60 + 81 - i * 1, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
        }
        // Two overlapping fills form a cross, leaving the corners to the corner pieces.
        SpriteRenderer.addRectCulled((byte) 1, x + 3 + 30, y + 25 + 4, 110, 134, true, 20, 628154, layer);
        SpriteRenderer.addRectCulled((byte) 1, x + 3 + 4, y + 25 + 30, 162, 82, true, 20, 628154, layer);
        SpriteRenderer.addImageEntry(13, x + 3, y + 142 + 25, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, x, y + 164 + 25, 0, 0, 72, 15, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, x + 72, y + 164 + 25, 0, 0, 72, 15, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, x + 72 * 2, y + 164 + 25, 0, 0, 32, 15, 20, (byte) 0, layer);

    }

    /**
     * Frame used by the save and load screens.
     */
    public static void drawStatsPanel(int screenX, int screenY, int layer) {
        SpriteRenderer.addRectCulled((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0, layer - 3);
        SpriteRenderer.addRectCulled((byte) 1, screenX, screenY + 1, 175, 203, false, 20, 15658683, layer + 100);
        SpriteRenderer.addRegionCulled(12, screenX, screenY, 72, 0, 72, 15, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, screenX + 72, screenY, 72, 0, 72, 15, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, screenX + 72 * 2, screenY, 72, 0, 32, 15, 20, (byte) 0, layer);
        SpriteRenderer.addRectCulled((byte) 1, screenX, screenY + 15, 3, 174, true, 20, 29586, layer);
        SpriteRenderer.addRectCulled((byte) 1, screenX + 176 - 3 - 1, screenY + 15, 3, 174, true, 20, 29586, layer);
        SpriteRenderer.addImageRegionInts(11, screenX + 3, screenY + 15, iconRects[0], 20, (byte) 0, layer);
        SpriteRenderer.addImageRegionInts(11, screenX + 176 - 3, screenY + 15, iconRects[0], 24, (byte) 1, layer);
        SpriteRenderer.addImageRegionInts(11, screenX + 3, screenY + 15 + 144, iconRects[0], 20, (byte) 2, layer);
        SpriteRenderer.addImageRegionInts(11, screenX + 176 - 3, screenY + 15 + 144, iconRects[0], 24, (byte) 3, layer);
        for (int i = 0; i < 4; i++) {
            SpriteRenderer.addShape((byte) 3, screenX + 3 + i * 1, screenY + 15 + 30, screenX + 3 + i * 1, screenY + 15 + 30 + 114, 20,
                    (i == 0) || i == 2 ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            SpriteRenderer.addShape((byte) 3, screenX + 176 - 3 - 1 - i * 1, screenY + 15 + 30, screenX + 176 - 3 - 1 - i * 1, screenY + 15 + 30 + 114, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            SpriteRenderer.addShape((byte) 3, screenX + 3 + 30, screenY + 15 + i * 1, screenX + 176 - 3 - 30, screenY + 15 + i * 1, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            SpriteRenderer.addShape((byte) 3, screenX + 3 + 30, screenY + 25 + 60 + 103 - i * 1, screenX + 176 - 3 - 30, screenY + 25 + 60 + 103 - i * 1, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
        }
        // Four corner ornaments from image 161 with transforms 0 to 3, each with a two-pixel line
        // drawn first in black, then in teal. The outer loop also repeats the images.
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                switch (j) {
                    case 0:
                        SpriteRenderer.addImageEntry(161, screenX + 3 + 7, screenY + 15 + 28, 20, (byte) 0, layer);
                        SpriteRenderer.addShape((byte) 3, screenX + 10 + 48, screenY + 15 + 28 + i * 1, screenX + 3 + 7 + 48 + 60, screenY + 15 + 28 + i * 1, 20,
                                i == 0 ? 0 : 1286315, layer);
                        break;
                    case 1:
                        SpriteRenderer.addImageEntry(161, screenX + 3 + 7 + 48 + 60, screenY + 15 + 28, 20, (byte) 1, layer);
                        SpriteRenderer.addShape((byte) 3, screenX + 10 + i * 1, screenY + 15 + 28 + 4 + 42, screenX + 10 + i * 1, screenY + 15 + 28 + 4 + 42 + 25 + 46, 20,
                                i == 0 ? 0 : 1286315, layer);
                        break;
                    case 2:
                        SpriteRenderer.addImageEntry(161, screenX + 3 + 7, screenY + 15 + 28 + 52 + 33, 20, (byte) 2, layer);
                        SpriteRenderer.addShape((byte) 3, screenX + 10 + 48, screenY + 43 + 130 - i * 1, screenX + 10 + 108, screenY + 43 + 130 - i * 1, 20,
                                i == 0 ? 0 : 1286315, layer);
                        break;
                    case 3:
                        SpriteRenderer.addImageEntry(161, screenX + 3 + 7 + 48 + 60, screenY + 15 + 28 + 52 + 33, 20, (byte) 3, layer);
                        SpriteRenderer.addShape((byte) 3, screenX + 10 + 155 - i * 1, screenY + 43 + 46, screenX + 10 + 155 - i * 1, screenY + 43 + 47 + 46, 20,
                                i == 0 ? 0 : 1286315, layer);
                        break;
                    default:
                        break;
                }
            }
        }
        SpriteRenderer.addRectCulled((byte) 1, screenX + 3, screenY + 15 + 4, 169, 169, true, 20, 628154, layer - 2);
        SpriteRenderer.addRectCulled((byte) 1, screenX + 11, screenY + 45, 154, 129, true, 20, 214110, layer - 2);
        SpriteRenderer.addRegionCulled(12, screenX, screenY + 164 + 25, 0, 0, 72, 15, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, screenX + 72, screenY + 164 + 25, 0, 0, 72, 15, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, screenX + 72 * 2, screenY + 164 + 25, 0, 0, 32, 15, 20, (byte) 0, layer);

    }

    /**
     * This is an instance method, unlike the other panel routines, because it calls drawFramedPanel,
     * which is declared without static. Callers need a GameCanvas instance.
     */
    public void drawInfoPanel(int screenX, int screenY, int layer) {
        SpriteRenderer.addRectCulled((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0, layer - 2);
        SpriteRenderer.addRectCulled((byte) 1, screenX, screenY + 1, 175, 203, false, 20, 15658683, 12000);
        SpriteRenderer.addRegionCulled(12, screenX, screenY, 0, 0, 72, 25, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, screenX + 72, screenY, 0, 0, 72, 25, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, screenX + 72 * 2, screenY, 0, 0, 32, 25, 20, (byte) 0, layer);
        SpriteRenderer.addRectCulled((byte) 1, screenX, screenY + 25, 3, 164, true, 20, 29586, layer);
        SpriteRenderer.addRectCulled((byte) 1, screenX + 176 - 3, screenY + 25, 3, 164, true, 20, 29586, layer);
        SpriteRenderer.addRectCulled((byte) 1, screenX + 73 + 6, screenY + 1 + 25, 5, 40, true, 20, 29586, layer);
        // Framed header 62 pixels wide for the hero's name, with arrow images on either side.
        drawFramedPanel(screenX + 1, screenY + 25, buttonRects2[0], true, 62, 18, 10000);
        SpriteRenderer.addImageEntry(3, screenX + 8, screenY + 25 + 5, 20, (byte) 1, 10000);
        SpriteRenderer.addImageEntry(3, screenX + 8 + 40 + 17, screenY + 25 + 5, 20, (byte) 0, 10000);

        for (int i = 0; i < 4; i++) {
            SpriteRenderer.addShape((byte) 3, screenX + 2 + 0 + i * 1, screenY + 25 + 12 + 5, screenX + 2 + 0 + i * 1, screenY + 25 + 12 + 5 + 17 + 6, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            SpriteRenderer.addShape((byte) 3, screenX + 61 + 17 - i * 1, screenY + 25 + 12 + 5, screenX + 61 + 17 - i * 1, screenY + 25 + 12 + 5 + 17 + 6, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
        }
        SpriteRenderer.addRectCulled((byte) 1, screenX + 4 + 2, screenY + 25 + 12 + 6, 71, 23, true, 20, 628154, layer - 1);

        for (int i = 0; i < 4; i++) {
            SpriteRenderer.addShape((byte) 3, screenX + 80 + 1, screenY + 25 + i * 1, screenX + 176 - 3, screenY + 25 + i * 1, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            SpriteRenderer.addShape((byte) 3, screenX + 3, screenY + 25 + 60 + 103 - i * 1, screenX + 176 - 3, screenY + 25 + 60 + 103 - i * 1, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
        }

        SpriteRenderer.addImageRegionInts(11, screenX + 1, screenY + 25 + 41, iconRects[1], 20, (byte) 0, 10000);
        for (int i = 0; i < 4; i++) {
            SpriteRenderer.addShape((byte) 3, screenX + 7, screenY + 25 + 41 + i * 1, screenX + 81, screenY + 25 + 41 + i * 1, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770
                    , 10000);
            SpriteRenderer.addShape((byte) 3, screenX + 1 + i * 1, screenY + 25 + 41 + 7, screenX + 1 + i * 1, screenY + 204 - 22, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770
                    , 10000);
        }
        SpriteRenderer.addImageRegionInts(11, screenX + 1, screenY + 204 - 22, iconRects[1], 20, (byte) 2, 10000);
        for (int i = 0; i < 4; i++) {
            SpriteRenderer.addShape((byte) 3, screenX + 81 + i * 1, screenY + 25, screenX + 81 + i * 1, screenY + 204 - 21, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770
                    , 10000);
            SpriteRenderer.addShape((byte) 3, screenX + 176 - i * 1, screenY + 25, screenX + 176 - i * 1, screenY + 204 - 22, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770
                    , layer);
        }

        // Four rows of slot frames 27 pixels apart, starting at y + 74, the same positions
        // drawEquipScreen uses for the slot names.
        for (int i = 0; i < 4; i++) {
            for (int j = 0; j < 4; j++) {
                switch (j) {
                    case 0:
                        SpriteRenderer.addRegionCulled(250, screenX + 11, screenY + 74 + i * 27, 0, 0, 28, 12, 20, (byte) 0, layer);
                        break;
                    case 1:
                        SpriteRenderer.addRegionCulled(250, screenX + 11 + 28, screenY + 74 + i * 27, 5, 0, 8, 12, 20, (byte) 0, layer);
                        SpriteRenderer.addRegionCulled(250, screenX + 11 + 28 + 8, screenY + 74 + i * 27, 0, 0, 28, 12, 20, (byte) 1, layer);
                        break;
                    case 2:
                        SpriteRenderer.addRegionCulled(250, screenX + 11, screenY + 74 + 12 + i * 27, 0, 0, 28, 12, 20, (byte) 2, layer);
                        break;
                    case 3:
                        SpriteRenderer.addRegionCulled(250, screenX + 11 + 28, screenY + 74 + 12 + i * 27, 5, 0, 8, 12, 20, (byte) 3, layer);
                        SpriteRenderer.addRegionCulled(250, screenX + 11 + 28 + 8, screenY + 74 + 12 + i * 27, 0, 0, 28, 12, 20, (byte) 3, layer);
                        break;
                    default:
                        break;
                }
            }
        }

        SpriteRenderer.addImageRegionInts(11, screenX + 80 + 1, screenY + 25, iconRects[1], 20, (byte) 0, 10000);
        SpriteRenderer.addImageRegionInts(11, screenX + 176 - 9, screenY + 25, iconRects[1], 20, (byte) 1, 10000);
        SpriteRenderer.addImageRegionInts(11, screenX + 176 - 9, screenY + 204 - 22, iconRects[1], 20, (byte) 3, 10000);

        for (int i = 0; i < 4; i++) {
            SpriteRenderer.addShape((byte) 3, screenX + 85, screenY + 95 + i * 1, screenX + 85 + 88, screenY + 95 + i * 1, 20,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
        }

        drawFramedPanel(screenX + 96, screenY + 101, buttonRects2[0], true, 42, 18, 10000);
        SpriteRenderer.addRegionCulled(20, screenX + 96 + 7, screenY + 101 + 3, 0, 47, 47, 11, 20, (byte) 0, layer);
        SpriteRenderer.addRectCulled((byte) 1, screenX + 4, screenY + 25 + 41 + 4, 77, 115, true, 20, 628154, layer - 1);
        SpriteRenderer.addRectCulled((byte) 1, screenX + 81 + 4, screenY + 25 + 4, 90, 158, true, 20, 628154, layer - 1);

        SpriteRenderer.addRoundRectCulled((byte) 0, screenX + 89, screenY + 99 + 25, 72, 58, 6, 6, false, 20, 14930, layer);
        SpriteRenderer.addRoundRectCulled((byte) 0, screenX + 89 + 1, screenY + 99 + 25 + 1, 72 - 2, 58 - 2, 6, 6, false, 20, 0, layer);
        SpriteRenderer.addRoundRectCulled((byte) 0, screenX + 89 + 3, screenY + 99 + 25 + 3, 72 - 5, 58 - 5, 6, 6, true, 20, 214110, layer);
        SpriteRenderer.addRegionCulled(12, screenX, screenY + 164 + 25, 0, 0, 72, 15, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, screenX + 72, screenY + 164 + 25, 0, 0, 72, 15, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, screenX + 72 * 2, screenY + 164 + 25, 0, 0, 32, 15, 20, (byte) 0, layer);

    }

    /**
     * Attack, defense, speed and the growth value, stacked 14 to 15 pixels apart and drawn with
     * digit strip 241.
     */
    public static void drawStatusRow(int screenX, int screenY, int attack, int defense, int speed, int growth, int layer) {
        SpriteRenderer.addImageEntry(140, screenX + 86, screenY + 32, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(141, screenX + 86 + 24, screenY + 32, 0, 0, 14, 18, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(141, screenX + 86 + 24 + 14, screenY + 32, 0, 0, 48, 18, 20, (byte) 0, 10000);
        SpriteRenderer.addRegionCulled(141, screenX + 86 + 24 + 19, screenY + 32 + 5, 0, 18, 42, 10, 20, (byte) 0, 10000);
        SpriteRenderer.addRegionCulled(141, screenX + 86 + 24 + 3, screenY + 32 + 5, 0, 18, 16, 18, 20, (byte) 0, layer);
        drawNumber5((short) 241, attack, screenX + 86 + 24 + 10, screenY + 32 + 6, 1, 10000, true);
        for (int k = 1; k < 3; k++) {
            SpriteRenderer.addRegionCulled(141, screenX + 86 + 24 + 14, screenY + 32 + k * 15, 0, 3, 48, 16, 20, (byte) 0, 10000);
            SpriteRenderer.addRegionCulled(141, screenX + 86 + 24, screenY + 32 + k * 15, 0, 3, 14, 16, 20, (byte) 0, layer);
        }
        SpriteRenderer.addRegionCulled(141, screenX + 86 + 24 + 14, screenY + 32 + 42 + 1, 0, 0, 48, 18, 20, (byte) 2, 10000);
        SpriteRenderer.addRegionCulled(141, screenX + 86 + 24, screenY + 32 + 42 + 1, 0, 0, 14, 18, 20, (byte) 2, layer);
        for (int k = 0; k < 3; k++) {
            SpriteRenderer.addRegionCulled(141, screenX + 86 + 24 + 19, screenY + 32 + 18 + k * 14, 0, 18, 42, 10, 20, (byte) 0, 10000);
            SpriteRenderer.addRegionCulled(141, screenX + 86 + 24 + 3, screenY + 32 + 18 + k * 14, 0, 18, 16, 18, 20, (byte) 0, layer);
            if (k == 0) {
                drawNumber5((short) 241, defense, screenX + 86 + 24 + 10, screenY + 32 + 4 + 10 + 5 + k * 14, 1, 10000, true);
            }
            if (k == 1) {
                drawNumber5((short) 241, speed, screenX + 86 + 24 + 10, screenY + 32 + 4 + 10 + 5 + k * 14, 1, 10000, true);
            }
            if (k == 2) {
                drawNumber5((short) 241, growth, screenX + 86 + 24 + 10, screenY + 32 + 4 + 10 + 5 + k * 14, 1, 10000, true);
                // Only after growth, a 5x8 glyph from x 55 of image 241, the same image given to
                // drawNumber5, is placed 27 px right of the number's start.
                SpriteRenderer.addRegionCulled(241, screenX + 86 + 24 + 27, screenY + 32 + 4 + 10 + 5 + k * 14, 55, 0, 5, 8, 20, (byte) 0, 10000);
            }
        }
    }

    /**
     * Frame used by the help, about, settings and mall screens.
     */
    public static void drawSimplePanel(int screenX, int screenY, int layer) {
        SpriteRenderer.addRectCulled((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0, layer);
        SpriteRenderer.addRectCulled((byte) 1, screenX, screenY + 1, 175, 203, false, 20, 15658683, 12000);
        SpriteRenderer.addRegionCulled(12, screenX, screenY, 0, 0, 72, 25, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, screenX + 72, screenY, 0, 0, 72, 25, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, screenX + 72 * 2, screenY, 0, 0, 32, 25, 20, (byte) 0, layer);
        SpriteRenderer.addRectCulled((byte) 1, screenX, screenY + 25, 3, 164, true, 20, 29586, layer);
        SpriteRenderer.addRectCulled((byte) 1, screenX + 176 - 3, screenY + 25, 3, 164, true, 20, 29586, layer);
        SpriteRenderer.addImageRegionInts(11, screenX + 3, screenY + 25, iconRects[0], 20, (byte) 0, layer);
        SpriteRenderer.addImageRegionInts(11, screenX + 176 - 3, screenY + 25, iconRects[0], 24, (byte) 1, layer);
        SpriteRenderer.addImageRegionInts(11, screenX + 3, screenY + 25 + 112 + 22, iconRects[0], 20, (byte) 2, layer);
        SpriteRenderer.addImageRegionInts(11, screenX + 176 - 3, screenY + 25 + 112 + 22, iconRects[0], 24, (byte) 3, layer);
        for (int i = 0; i < 4; i++) {
            SpriteRenderer.addShape((byte) 3, screenX + 3 + i * 1, screenY + 25 + 30, screenX + 3 + i * 1, screenY + 25 + 30 + 104, 0,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            SpriteRenderer.addShape((byte) 3, screenX + 176 - 3 - 1 - i * 1, screenY + 25 + 30, screenX + 176 - 3 - 1 - i * 1, screenY + 25 + 30 + 104, 0,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            SpriteRenderer.addShape((byte) 3, screenX + 3 + 30, screenY + 25 + i * 1, screenX + 176 - 3 - 30, screenY + 25 + i * 1, 0,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
            SpriteRenderer.addShape((byte) 3, screenX + 3 + 30, screenY + 25 + 60 + 103 - i * 1, screenX + 176 - 3 - 30, screenY + 25 + 60 + 103 - i * 1, 0,
                    (i == 0) || (i == 2) ? 79439 : i == 1 ? 10551295 : 3276770,
                    layer);
        }

        SpriteRenderer.addRectCulled((byte) 1, screenX + 3 + 30, screenY + 25 + 4, 110, 156, true, 20, 628154, layer);
        SpriteRenderer.addRectCulled((byte) 1, screenX + 3 + 4, screenY + 25 + 30, 162, 104, true, 20, 628154, layer);

        SpriteRenderer.addRegionCulled(12, screenX, screenY + 164 + 25, 0, 0, 72, 15, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, screenX + 72, screenY + 164 + 25, 0, 0, 72, 15, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, screenX + 72 * 2, screenY + 164 + 25, 0, 0, 32, 15, 20, (byte) 0, layer);
    }

    /**
     * Frame split into an upper and a lower section at about y + 110, used by the quest log.
     */
    public static void drawLayoutA(int x, int y, int layer) {
        SpriteRenderer.addRectCulled((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0, 9000);
        SpriteRenderer.addRectCulled((byte) 1, x, y + 1, 175, 203, false, 20, 0xeeeebb, 12000);

		SpriteRenderer.addRegionCulled(12, x, y, 0, 0, 72, 25, 20, (byte) 0, layer);
		SpriteRenderer.addRegionCulled(12, x + 72, y, 0, 0, 72, 25, 20, (byte) 0, layer);
		SpriteRenderer.addRegionCulled(12, x + 144, y, 0, 0, 32, 25, 20, (byte) 0, layer);
		
        SpriteRenderer.addRectCulled((byte) 1, x, y + 25, 7, 165, true, 20, 0x7392, layer);
		SpriteRenderer.addRectCulled((byte) 1, x + 3 + 4, y + 110, 168, 4, true, 20, 0x7392, layer - 2);
        SpriteRenderer.addRectCulled((byte) 1, x + 176 - 8, y + 25, 7, 165, true, 20, 0x7392, layer);
        //右图标
        SpriteRenderer.addImageRegionInts(11, x + 176 - 7, y + 25, iconRects[0], 24, (byte) 1, layer);
        SpriteRenderer.addImageRegionInts(11, x + 176 - 7, y + 81, iconRects[0], 24, (byte) 3, layer);
        SpriteRenderer.addImageRegionInts(11, x + 176 - 7, y + 113, iconRects[0], 24, (byte) 1, layer);
        SpriteRenderer.addImageRegionInts(11, x + 176 - 7, y + 159, iconRects[0], 24, (byte) 3, layer);
        //左图标
        SpriteRenderer.addRegionCulled(11, x + 3 + 4, y + 25, 30, 0, 8, 7, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(11, x + 3 + 29, y + 25, 30, 0, 8, 7, 20, (byte) 1, layer);
        SpriteRenderer.addRegionCulled(11, x + 3 + 4, y + 104, 30, 0, 8, 7, 20, (byte) 2, layer);
        SpriteRenderer.addRegionCulled(11, x + 3 + 29, y + 104, 30, 0, 8, 7, 20, (byte) 3, layer);
        
        // each border is four 1-pixel lines with alternating colours
        //左上图标右线
        for (int yy = 0; yy < 4; ++yy) {
            SpriteRenderer.addShape((byte) 3, x + 3 + 8, y + 25 + yy*1, x + 3 + 30, y + 25 + yy*1, 0, (yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        //左下图标右线
        for (int yy = 0; yy < 4; ++yy) {
            SpriteRenderer.addShape((byte) 3, x + 3 + 8, y + 110 - yy*1, x + 3 + 30, y + 110 - yy*1, 0, (yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        //1上图标下线
        for (int xx = 0; xx < 4; ++xx) {
            SpriteRenderer.addShape((byte) 3, x + 3 + 4 + xx*1, y + 25 + 7, x + 3 + 4 + xx*1, y + 103, 0, (xx == 0 || xx == 2) ? 0x1364f: ((xx==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        //右上图标下线
        for (int xx = 0; xx < 4; ++xx) {
            SpriteRenderer.addShape((byte) 3, x + 3 + 36 - xx*1, y + 25 + 7, x + 3 + 36 - xx*1, y + 103, 0, (xx == 0 || xx == 2) ? 0x1364f: ((xx==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        
        SpriteRenderer.addRegionCulled(11, x + 3 + 4, y + 102 + 11, 30, 0, 8, 7, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(11, x + 3 + 29, y + 102 + 11, 30, 0, 8, 7, 20, (byte) 1, layer);
        SpriteRenderer.addRegionCulled(11, x + 3 + 4, y + 204 - 22, 30, 0, 8, 7, 20, (byte) 2, layer);
        SpriteRenderer.addRegionCulled(11, x + 3 + 29, y + 204 - 22, 30, 0, 8, 7, 20, (byte) 3, layer);
        
        for (int yy = 0; yy < 4; ++yy) {
            SpriteRenderer.addShape((byte) 3, x + 3 + 8, y + 102 + 11 + yy*1, x + 3 + 30, y + 102 + 11 + yy*1, 0, (yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        //左下图标右线
        for (int yy = 0; yy < 4; ++yy) {
            SpriteRenderer.addShape((byte) 3, x + 3 + 8, y + 204 - 16 - yy*1, x + 3 + 30, y + 204 - 16 - yy*1, 0, (yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        //1左图标上线
        for (int xx = 0; xx < 4; ++xx) {
            SpriteRenderer.addShape((byte) 3, x + 3 + 4 + xx*1, y + 102 + 18, x + 3 + 4 + xx*1, y + 204 - 22, 0, (xx == 0 || xx == 2) ? 0x1364f: ((xx==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        //右左图标上线
        for (int xx = 0; xx < 4; ++xx) {
            SpriteRenderer.addShape((byte) 3, x + 3 + 36 - xx*1, y + 102 + 18, x + 3 + 36 - xx*1, y + 204 - 22, 0, (xx == 0 || xx == 2) ? 0x1364f: ((xx==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        
        
        //右1图标下线
        for (int xx = 0; xx < 4; ++xx) {
            SpriteRenderer.addShape((byte) 3, x + 176 - 8 - xx*1, y + 25+30, x + 176 - 8 - xx*1, y + 25+30 + 27  , 0, (xx == 0 || xx == 2) ? 0x1364f: ((xx==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        //右2图标上线
        for (int xx = 0; xx < 4; ++xx) {
            SpriteRenderer.addShape((byte) 3, x + 176 - 8 - xx*1, y + 112+30, x + 176 - 8 - xx*1, y + 112+30 + 25, 0, (xx == 0 || xx == 2) ? 0x1364f: ((xx==1)? 0xa0ffff: 0x31ffe2), layer);
        }

        for (int yy = 0; yy < 4; ++yy) {
            SpriteRenderer.addShape((byte) 3, x + 3 + 36, y + 25 + yy*1, x + 176 - 3 - 30, y + 25 + yy*1, 0, (yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        for (int yy = 0; yy < 4; ++yy) {
            SpriteRenderer.addShape((byte) 3, x + 3 + 36, y + 110 - yy*1, x + 176 - 3 - 30, y + 110 - yy*1, 0, (yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        for (int yy = 0; yy < 4; ++yy) {
            SpriteRenderer.addShape((byte) 3, x + 3 + 36, y + 113 + yy*1, x + 176 - 3 - 30, y + 113 + yy*1, 0, (yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        for (int yy = 0; yy < 4; ++yy) {
			SpriteRenderer.addShape((byte) 3, x + 3 + 36, y + 25 + 60 + 103 - yy*1, x + 176 - 3 - 30, y + 25 + 60 + 103 - yy*1, 0, (yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
        }


        SpriteRenderer.addRectCulled((byte) 1, x + 3, y + 25, 170, 170, true, 20, 0x995ba, 9001);

        SpriteRenderer.addRegionCulled(12, x, y + 189, 0, 0, 72, 15, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, x + 72, y + 189, 0, 0, 72, 15, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, x + 144, y + 189, 0, 0, 32, 15, 20, (byte) 0, layer);
    }

    
    /**
     * A variant of drawLayoutA split lower, at about y + 116, used by the team view.
     */
    public static void drawLayoutB(int x, int y, int layer) {   	
    	SpriteRenderer.addRectCulled((byte) 1, 0, 0, 176, 220, true, 20, 0, 9000);
        SpriteRenderer.addRectCulled((byte) 1, x, y + 1, 175, 203, false, 20, 0xeeeebb, 12000);

		SpriteRenderer.addRegionCulled(12, x, y, 0, 0, 72, 25, 20, (byte) 0, layer);
		SpriteRenderer.addRegionCulled(12, x + 72, y, 0, 0, 72, 25, 20, (byte) 0, layer);
		SpriteRenderer.addRegionCulled(12, x + 144, y, 0, 0, 32, 25, 20, (byte) 0, layer);
		
        SpriteRenderer.addRectCulled((byte) 1, x, y + 25, 7, 165, true, 20, 0x7392, layer);
        SpriteRenderer.addRectCulled((byte) 1, x + 176 - 8, y + 25, 7, 165, true, 20, 0x7392, layer);
        //右图标
        SpriteRenderer.addImageRegionInts(11, x + 176 - 7, y + 25, iconRects[0], 24, (byte) 1, layer);
        SpriteRenderer.addImageRegionInts(11, x + 176 - 7, y + 87, iconRects[0], 24, (byte) 3, layer);
        SpriteRenderer.addImageRegionInts(11, x + 176 - 7, y + 119, iconRects[0], 24, (byte) 1, layer);
        SpriteRenderer.addImageRegionInts(11, x + 176 - 7, y + 159, iconRects[0], 24, (byte) 3, layer);
        //左图标
        SpriteRenderer.addRegionCulled(11, x + 3 + 4, y + 25, 30, 0, 8, 7, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(11, x + 3 + 29, y + 25, 30, 0, 8, 7, 20, (byte) 1, layer);
        SpriteRenderer.addRegionCulled(11, x + 3 + 4, y + 110, 30, 0, 8, 7, 20, (byte) 2, layer);
        SpriteRenderer.addRegionCulled(11, x + 3 + 29, y + 110, 30, 0, 8, 7, 20, (byte) 3, layer);
        
        // each border is four 1-pixel lines with alternating colours
        for (int dd = 0; dd < 4; ++dd) {
        	//左上图标右线
            SpriteRenderer.addShape((byte) 3, x + 3 + 8, y + 25 + dd*1, x + 3 + 30, y + 25 + dd*1, 0, (dd == 0 || dd == 2) ? 0x1364f: ((dd==1)? 0xa0ffff: 0x31ffe2), layer);
        	//左下图标右线
            SpriteRenderer.addShape((byte) 3, x + 3 + 8, y + 116 - dd*1, x + 3 + 30, y + 116 - dd*1, 0, (dd == 0 || dd == 2) ? 0x1364f: ((dd==1)? 0xa0ffff: 0x31ffe2), layer);
            //1上图标下线
            SpriteRenderer.addShape((byte) 3, x + 3 + 4 + dd*1, y + 25 + 7, x + 3 + 4 + dd*1, y + 109, 0, (dd == 0 || dd == 2) ? 0x1364f: ((dd==1)? 0xa0ffff: 0x31ffe2), layer);
            //右上图标下线
            SpriteRenderer.addShape((byte) 3, x + 3 + 36 - dd*1, y + 25 + 7, x + 3 + 36 - dd*1, y + 109, 0, (dd == 0 || dd == 2) ? 0x1364f: ((dd==1)? 0xa0ffff: 0x31ffe2), layer);
        }

        SpriteRenderer.addRegionCulled(11, x + 3 + 4, y + 108 + 11, 30, 0, 8, 7, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(11, x + 3 + 29, y + 108 + 11, 30, 0, 8, 7, 20, (byte) 1, layer);
        SpriteRenderer.addRegionCulled(11, x + 3 + 4, y + 204 - 22, 30, 0, 8, 7, 20, (byte) 2, layer);
        SpriteRenderer.addRegionCulled(11, x + 3 + 29, y + 204 - 22, 30, 0, 8, 7, 20, (byte) 3, layer);

        for (int dd = 0; dd < 4; ++dd) {
            SpriteRenderer.addShape((byte) 3, x + 3 + 8, y + 108 + 11 + dd*1, x + 3 + 30, y + 108 + 11 + dd*1, 0, (dd == 0 || dd == 2) ? 0x1364f: ((dd==1)? 0xa0ffff: 0x31ffe2), layer);
            //左下图标右线
            SpriteRenderer.addShape((byte) 3, x + 3 + 8, y + 204 - 16 - dd*1, x + 3 + 30, y + 204 - 16 - dd*1, 0, (dd == 0 || dd == 2) ? 0x1364f: ((dd==1)? 0xa0ffff: 0x31ffe2), layer);
            //1左图标上线
            SpriteRenderer.addShape((byte) 3, x + 3 + 4 + dd*1, y + 108 + 18, x + 3 + 4 + dd*1, y + 204 - 22, 0, (dd == 0 || dd == 2) ? 0x1364f: ((dd==1)? 0xa0ffff: 0x31ffe2), layer);
            //右左图标上线
            SpriteRenderer.addShape((byte) 3, x + 3 + 36 - dd*1, y + 108 + 18, x + 3 + 36 - dd*1, y + 204 - 22, 0, (dd == 0 || dd == 2) ? 0x1364f: ((dd==1)? 0xa0ffff: 0x31ffe2), layer);
        }
        
        
        for (int xx = 0; xx < 4; ++xx) {
            //右1图标下线
            SpriteRenderer.addShape((byte) 3, x + 176 - 8 - xx*1, y + 25+30, x + 176 - 8 - xx*1, y + 25+30 + 33 , 0, (xx == 0 || xx == 2) ? 0x1364f: ((xx==1)? 0xa0ffff: 0x31ffe2), layer);
            //右2图标上线
            SpriteRenderer.addShape((byte) 3, x + 176 - 8 - xx*1, y + 112+30, x + 176 - 8 - xx*1, y + 112+30+31, 0, (xx == 0 || xx == 2) ? 0x1364f: ((xx==1)? 0xa0ffff: 0x31ffe2), layer);
        }

        for (int yy = 0; yy < 4; ++yy) {
			SpriteRenderer.addShape((byte) 3,
					x + 3 + 36, 
					y + 25 + yy*1, 
					x + 176 - 4 - 30, 
					y + 25 + yy*1, 0, 
					(yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
            SpriteRenderer.addShape((byte) 3, x + 3 + 36, y + 116 - yy*1, x + 176 - 4 - 30, y + 116 - yy*1, 0, (yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
            SpriteRenderer.addShape((byte) 3, x + 3 + 36, y + 119 + yy*1, x + 176 - 4 - 30, y + 119 + yy*1, 0, (yy == 0 || yy == 2) ? 0x1364f: ((yy==1)? 0xa0ffff: 0x31ffe2), layer);
			SpriteRenderer.addShape((byte) 3, x + 3 + 36,
					y + 25 + 60 + 103 - yy*1, 
					x + 176 - 4 - 30, 
					y + 25 + 60 + 103 - yy*1, 0, 0, layer);
        }

        SpriteRenderer.addRectCulled((byte) 1, x + 3, y + 25, 170, 170, true, 20, 0x995ba, 9001);

        SpriteRenderer.addRegionCulled(12, x, y + 189, 0, 0, 72, 15, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, x + 72, y + 189, 0, 0, 72, 15, 20, (byte) 0, layer);
        SpriteRenderer.addRegionCulled(12, x + 144, y + 189, 0, 0, 32, 15, 20, (byte) 0, layer);
        for (int i = 0; i < 4; ++i) {
			SpriteRenderer.addShape((byte) 3, x + 3 + 36, y + 185 + i*1, 
					x + 176 - 3 - 30, y + 185 + i*1, 0, 
					(i == 1 || i == 3) ? 0x01: ((i==2)? 0xa0ffff: 0x31ffe2), layer);
        }
    }
    
    /**
     * Draws the stat frame, the hp and mp numbers and bars, then an optional role-coloured
     * outline.
     */
    public static void drawPlayerStats(int x, int y, int layer, Hero hero, boolean selected, boolean isPlayer) {
        SpriteRenderer.addImageEntry(148, x, y, 20, (byte) 0, layer);
        int maxHp = hero.maxHp();
        // The current value is right-aligned ending at x + 19, and the maximum is left-aligned
        // from x + 29.
        drawNumber5((short) 238, hero.hp, x + 19, y + 26, 1, layer, false);
        drawNumber5((short) 238, maxHp, x + 19 + 10, y + 26, 1, layer, true);
        // Bar width is hp scaled into 40 pixels against maxHp(). Multiplying before dividing
        // keeps integer division from truncating early, e.g. hp 30 of 120 gives 40*30/120 = 10
        // pixels. The next call draws the full 40-pixel track at the same spot.
        SpriteRenderer.addRoundRectCulled((byte) 0, x + 6, y + 32, 40 * hero.hp / maxHp, 3, 1, 1, true, 20, 0xff0000, layer);
        SpriteRenderer.addRoundRectCulled((byte) 0, x + 6, y + 32, 40, 2, 1, 1, false, 20, 0x770009, layer);
        int maxMp = hero.maxMp();
        drawNumber5((short) 238, hero.mp, x + 19, y + 36, 1, layer, false);
        drawNumber5((short) 238, maxMp, x + 19 + 10, y + 36, 1, layer, true);
        // Same scaling for mp against maxMp(), e.g. 15 of 60 gives 10 pixels.
        SpriteRenderer.addRoundRectCulled((byte) 0, x + 6, y + 42, 40 * hero.mp / maxMp, 3, 1, 1, true, 20, 0x6f2, layer);
        SpriteRenderer.addRoundRectCulled((byte) 0, x + 6, y + 42, 40, 2, 1, 1, false, 20, 0x1760, layer);
        // When not selected only the outline is skipped, because the numbers and bars are already
        // drawn.
        if (!selected) return;
        int[] frameColors;
        switch (hero.roleId) {
            case 0:
                frameColors = new int[]{0x00ff00, 0x50d23f, 0xa000, 0x50d23f};
                break;
            case 1:
                frameColors = new int[]{0xff0000, 0xce0000, 0x770009, 0xce0000};
                break;
            case 2:
                frameColors = new int[]{0x00ffff, 0xdddd, 0xa6a6, 0xdddd};
                break;
            case 3:
                frameColors = new int[]{0x55aaff, 0x88ee, 0x55bb, 0x88ee};
                break;
            default:
                frameColors = new int[]{0x00ff00, 0x50d23f, 0xa000, 0x50d23f};
                break;
        }
        // Non-player cards cycle through the first three colours as the frame counter advances,
        // e.g. frameCount 7 gives index 1. The player keeps frameColors[0] steady.
        SpriteRenderer.addRoundRectCulled((byte) 0, x + 2, y + 2, 47, 45, 6, 6, false, 20, isPlayer ? frameColors[0] : frameColors[GameMIDlet.frameCount % 3], layer);
    }

    /**
     * Compact card for choosing a target: portrait by roleId, hp and mp numbers from the 10 by 2
     * sheet 270 (row 1 for hp, row 0 for mp), and bars 40 pixels wide.
     */
    public static void drawPlayerCard(int x, int y, int layer, Hero hero, boolean selected, boolean isPlayer) {
        SpriteRenderer.addImageEntry(148, x, y, 20, (byte) 0, layer);
        switch (hero.roleId) {
            case 0:
                SpriteRenderer.addImageEntry(143, x + 4, y + 1, 20, (byte) 0, layer);
                break;
            case 1:
                SpriteRenderer.addImageEntry(144, x + 4, y + 1, 20, (byte) 0, layer);
                break;
            case 2:
                SpriteRenderer.addImageEntry(145, x + 4, y + 1, 20, (byte) 0, layer);
                break;
            case 3:
                SpriteRenderer.addImageEntry(146, x + 4, y + 1, 20, (byte) 0, layer);
                break;
            case 4:
                SpriteRenderer.addImageEntry(147, x + 4, y + 1, 20, (byte) 0, layer);
        }
        int maxHp = hero.maxHp();
        drawNumberGrid((short) 270, hero.hp, x + 4 + 13, y + 24, 10, 2, 1, 1, layer, false);
        drawNumberGrid((short) 270, maxHp, x + 4 + 21, y + 24, 10, 2, 1, 1, layer, true);
        SpriteRenderer.addRoundRectCulled((byte) 0, x + 4, y + 32, 40 * hero.hp / maxHp, 3, 1, 1, true, 20, 0xff0000, layer);
        SpriteRenderer.addRoundRectCulled((byte) 0, x + 4, y + 32, 40, 2, 1, 1, false, 20, 0, layer);
        int maxMp = hero.maxMp();
        drawNumberGrid((short) 270, hero.mp, x + 4 + 13, y + 35, 10, 2, 0, 1, layer, false);
        drawNumberGrid((short) 270, maxMp, x + 4 + 21, y + 35, 10, 2, 0, 1, layer, true);
        SpriteRenderer.addRoundRectCulled((byte) 0, x + 4, y + 42, 40 * hero.mp / maxMp, 3, 1, 1, true, 20, 0xff00, layer);
        SpriteRenderer.addRoundRectCulled((byte) 0, x + 4, y + 42, 40, 2, 1, 1, false, 20, 0, layer);

        if (!selected) return;
        int[] frameColors = {0xff0000, 0xfa4c4f, 0xf86a6e, 0xf3a6ac};
        // Using layer + y puts cards lower on the screen on higher layers. Colours cycle the same way
        // as in drawPlayerStats.
        SpriteRenderer.addRectCulled((byte) 1, x, y + 1, 45, 45, false, 20, isPlayer ? frameColors[0] : frameColors[GameMIDlet.frameCount % 3], layer + y);
        return;
    }

    /**
     * Portrait, name frame chosen by roleId, and level right-aligned at x + 100 with digit strip
     * 239. roleIds outside 0 to 4 draw only the level marker.
     */
    public static void drawHeroEntry(int x, int y, int layer, Hero heroEntry, boolean isHighlighted, boolean unusedFlag) {
        String role = heroEntry.roleName;
        int level = heroEntry.level;

        switch (heroEntry.roleId) {
            case 0:
                // The portrait is left out while state is 36 or 37; the name frame and level
                // are drawn either way.
                if (state != stateSkill && state != 37) {
                    SpriteRenderer.addImageEntry(143, x + 5, y + 3, 20, (byte) 0, 10000);
                }
                SpriteRenderer.addImageRegionInts(237, x + 30, y + 7, frameRects[0], 20, (byte) 0, 10000);
                drawNumber4((short) 239, heroEntry.level,
                        x + 30 + 45 + 25, y + 9, 1, 10000, false);
                break;
            case 1:
                if (state != stateSkill && state != 37) {
                    SpriteRenderer.addImageEntry(144, x + 5, y + 3, 20, (byte) 0, 10000);
                }
                SpriteRenderer.addImageRegionInts(237, x + 30, y + 7, frameRects[1], 20, (byte) 0, 10000);
                drawNumber4((short) 239, heroEntry.level,
                        x + 30 + 45 + 25, y + 9, 1, 10000, false);
                drawNumber4((short) 239, heroEntry.level,
                        x + 30 + 45 + 25, y + 9, 1, 10000, false);
                break;
            case 2:
                if (state != stateSkill && state != 37) {
                    SpriteRenderer.addImageEntry(145, x + 5, y + 3, 20, (byte) 0, 10000);
                }
                SpriteRenderer.addImageRegionInts(237, x + 30, y + 7, frameRects[2], 20, (byte) 0, 10000);
                drawNumber4((short) 239, heroEntry.level,
                        x + 30 + 45 + 25, y + 9, 1, 10000, false);
                break;
            case 3:
                if (state != stateSkill && state != 37) {
                    SpriteRenderer.addImageEntry(146, x + 5, y + 3, 20, (byte) 0, 10000);
                }
                SpriteRenderer.addImageRegionInts(237, x + 30, y + 7, frameRects[3], 20, (byte) 0, 10000);
                drawNumber4((short) 239, heroEntry.level,
                        x + 30 + 45 + 25, y + 9, 1, 10000, false);
                break;
            case 4:
                if (state != stateSkill && state != 37) {
                    SpriteRenderer.addImageEntry(147, x + 5, y + 3, 20, (byte) 0, 10000);
                }
                SpriteRenderer.addImageRegionInts(237, x + 30, y + 7, frameRects[4], 20, (byte) 0, 10000);
                drawNumber4((short) 239, heroEntry.level,
                        x + 30 + 45 + 25, y + 9, 1, 10000, false);
                break;
            default:
                break;
        }

        // Level marker, shown only when the hero has a level
        if (heroEntry.level != -1) {
            SpriteRenderer.addImageRegionInts(237, x + 30 + 45, y + 9, frameRects[5], 20, (byte) 0, 10000);
        }

        if (!isHighlighted) {
            return;
        }
    }

    /**
     * Draws nothing unless highlighted, so a caller that loops over the team shows only the
     * highlighted member. Anchor 3 is HCENTER | VCENTER.
     */
    public static void drawHeroIcon(int x, int y, int layer, Hero heroEntry, boolean isHighlighted, boolean unusedFlag) {
        if (!isHighlighted) {
            return;
        }
        String role = heroEntry.roleName;
        switch (heroEntry.roleId) {
            case 0:
                SpriteRenderer.addImageEntry(143, x, y + 16, 20, (byte) 0, layer);
                SpriteRenderer.addImageRegionInts(237, x + 18, y + 5, frameRects[0], 3, (byte) 0, 10000);
                return;
            case 1:
                SpriteRenderer.addImageEntry(144, x, y + 16, 20, (byte) 0, layer);
                SpriteRenderer.addImageRegionInts(237, x + 18, y + 5, frameRects[1], 3, (byte) 0, 10000);
                return;
            case 2:
                SpriteRenderer.addImageEntry(145, x, y + 16, 20, (byte) 0, layer);
                SpriteRenderer.addImageRegionInts(237, x + 18, y + 5, frameRects[2], 3, (byte) 0, 10000);
                return;
            case 3:
                SpriteRenderer.addImageEntry(146, x, y + 16, 20, (byte) 0, layer);
                SpriteRenderer.addImageRegionInts(237, x + 18, y + 5, frameRects[3], 3, (byte) 0, 10000);
                return;
            case 4:
                SpriteRenderer.addImageEntry(147, x, y + 16, 20, (byte) 0, layer);
                SpriteRenderer.addImageRegionInts(237, x + 18, y + 5, frameRects[4], 3, (byte) 0, 10000);
                return;
            default:
                return;
        }
    }

    /**
     * Status tab: the shown hero's portrait and level, hp, mp and exp bars, stats, completion and
     * gold. The stat fields are refreshed from the hero on every frame.
     */
    public void drawStatusScreen(int tab) {
        int cameraX = TileMap.cameraX;
        int cameraY = TileMap.cameraY;
        drawMenu(cameraX, cameraY, 10000);

        byte[] frameIndices = {0, 1, 2, 3, 4, 5};
        // Six tabs 27 pixels apart. The selected tab takes its background from source x 0 and its
        // label from the column at x 25; the other tabs use x 27 and x 0.
        for (int idx = 0; idx < frameIndices.length; idx++) {
            boolean selected = (idx == tab);
            SpriteRenderer.addRegionCulled(174,
                    cameraX + 7 + idx * 27,
                    cameraY + 25,
                    selected ? 0 : 27, 0, 27, 19, 36, (byte) 0, 10000);
            SpriteRenderer.addRegionCulled(167,
                    cameraX + 7 + idx * 27,
                    cameraY + 23,
                    selected ? 25 : 0, frameIndices[idx] * 13, 25, 13, 36, (byte) 0, 10000);
        }

        drawFramedPanel(cameraX + 30, cameraY + 31, buttonRects2[0], true, 98, 18, 10000);

        // The hero arrows show only while inside the tab.
        if (cancelable) {
            SpriteRenderer.addImageEntry(3, cameraX + 15, cameraY + 34, 20, (byte) 1, 10000);
            SpriteRenderer.addImageEntry(3, cameraX + 150, cameraY + 34, 20, (byte) 0, 10000);
        }

        int panelX = cameraX + 82;
        int panelY = cameraY + 22;
        // teamIds maps a slot to an index into heroes; selectedIndex must be a valid slot.
        Hero hero = GameScreen.heroes[GameScreen.teamIds[selectedIndex]];
        String role = hero.roleName;
        statLevel = hero.level;
        this.life = hero.maxHp();
        this.statMaxMp = hero.maxMp();
        attack = hero.getAttack();
        statDefense = hero.getDefense();
        this.statSpeed = hero.totalSpeed();
        statExp = hero.exp;
        statNextExp = hero.nextLevelExp;
        statGrowth = hero.statCol6;
        switch (hero.roleId) {
            case 0:
                SpriteRenderer.addRegionCulled(154,
                        cameraX + 96, cameraY + 49, 0, 0, 80, 118,
                        20, (byte) 0, 10005);
                drawNumber4((short) 239, hero.level,
                        cameraX + 30 + 98 - 4, cameraY + 31 + 4, 1, 10000, false);
                break;
            case 1:
                SpriteRenderer.addRegionCulled(155,
                        cameraX + 96, cameraY + 49, 0, 0, 80, 118,
                        20, (byte) 0, 10005);
                drawNumber4((short) 239, hero.level,
                        cameraX + 30 + 98 - 4, cameraY + 31 + 4, 1, 10000, false);
                break;
            case 2:
                SpriteRenderer.addRegionCulled(156,
                        cameraX + 104, cameraY + 49, 0, 0, 72, 118,
                        20, (byte) 0, 10005);
                drawNumber4((short) 239, hero.level,
                        cameraX + 30 + 98 - 4, cameraY + 31 + 4, 1, 10000, false);
                break;
            case 3:
                SpriteRenderer.addRegionCulled(157,
                        cameraX + 100, cameraY + 49, 0, 0, 72, 118,
                        20, (byte) 0, 10005);
                drawNumber4((short) 239, hero.level,
                        cameraX + 30 + 98 - 4, cameraY + 31 + 4, 1, 10000, false);
                break;
            case 4:
                SpriteRenderer.addRegionCulled(158,
                        cameraX + 104, cameraY + 49, 0, 0, 72, 118,
                        20, (byte) 0, 10005);
                drawNumber4((short) 239, hero.level,
                        cameraX + 30 + 98 - 4, cameraY + 31 + 4, 1, 10000, false);
                break;
            default:
                break;
        }

        SpriteRenderer.addImageRegionInts(237,
                cameraX + 30 + 9, cameraY + 31 + 2,
                frameRects[hero.roleId], 20, (byte) 0, 10000);
        SpriteRenderer.addImageRegionInts(237,
                cameraX + 30 + 98 - 24, cameraY + 31 + 4,
                frameRects[5], 20, (byte) 0, 10000);

        // The bars of the selected hero are drawn once per party member
        for (int idx = 0; idx < GameScreen.teamIds.length; idx++) {
            drawStatusBars(cameraX, cameraY, life, statMaxMp,
                    GameScreen.heroes[GameScreen.teamIds[selectedIndex]], statExp, statNextExp, 10000);
        }

        SpriteRenderer.addImageEntry(1, cameraX + 15, cameraY + 102, 20, (byte) 0, 10000);
        SpriteRenderer.addImageEntry(140, cameraX + 31, cameraY + 99, 20, (byte) 0, 10000);
        SpriteRenderer.addRegionCulled(141, cameraX + 31 + 24, cameraY + 99, 0, 0, 48, 18, 20, (byte) 0, 10000);
        SpriteRenderer.addRegionCulled(141, cameraX + 31 + 24 + 3, cameraY + 99 + 5, 0, 18, 37, 10, 20, (byte) 0, 10000);
        drawNumber5((short) 241, attack, cameraX + 31 + 24 + 10, cameraY + 99 + 6, 1, 10000, true);

        for (int idx = 1; idx < 3; idx++) {
            SpriteRenderer.addRegionCulled(141,
                    cameraX + 31 + 24, cameraY + 99 + idx * 15, 0, 3, 48, 16, 20, (byte) 0, 10000);
        }

        SpriteRenderer.addRegionCulled(141,
                cameraX + 31 + 24, cameraY + 99 + 42 + 1, 0, 0, 48, 18, 20, (byte) 2, 10000);

        for (int idx = 0; idx < 3; idx++) {
            SpriteRenderer.addRegionCulled(141,
                    cameraX + 31 + 24 + 3, cameraY + 99 + 4 + 10 + 4 + 14 * idx, 0, 18, 37, 10, 20, (byte) 0, 10000);
            if (idx == 0) {
                drawNumber5((short) 241, statDefense,
                        cameraX + 31 + 24 + 10, cameraY + 99 + 4 + 10 + 5 + 14 * idx, 1, 10000, true);
            }
            if (idx == 1) {
                drawNumber5((short) 241, this.statSpeed,
                        cameraX + 31 + 24 + 10, cameraY + 99 + 4 + 10 + 5 + 14 * idx, 1, 10000, true);
            }
            if (idx == 2) {
                drawNumber5((short) 241, statGrowth,
                        cameraX + 31 + 24 + 10, cameraY + 99 + 4 + 10 + 5 + 14 * idx, 1, 10000, true);
                SpriteRenderer.addRegionCulled(241,
                        cameraX + 31 + 24 + 25, cameraY + 99 + 4 + 10 + 5 + 14 * idx,
                        55, 0, 5, 8, 20, (byte) 0, 10000);
            }
        }

        SpriteRenderer.addImageEntry(28, cameraX + 11, cameraY + 171, 20, (byte) 0, 10000);
        // The completion percentage doubles as the bar width in pixels, so a full bar is 100 px;
        // e.g. 3 of 12 items gives 300 / 12 = 25. taskNames must not be empty, or the division
        // throws.
        SpriteRenderer.addRegionCulled(164,
                cameraX + 11 + 43, cameraY + 171 + 5, 0, 0,
                GameScreen.removedCount * 100 / GameScreen.taskNames.length, 4, 20, (byte) 0, 10000);
        drawNumber5((short) 240, GameScreen.removedCount * 100 / GameScreen.taskNames.length,
                cameraX + 147, cameraY + 171 + 3, 1, 10000, false);
        SpriteRenderer.addRegionCulled(240, cameraX + 158, cameraY + 171 + 3, 60, 0, 5, 8, 20, (byte) 0, 10000);

        SpriteRenderer.addImageEntry(176, cameraX + 53, cameraY + 191, 20, (byte) 0, 10000);

        // Gold uses the seven-digit routine, one layer above the frame.
        drawNumber7((short) 241, GameScreen.gold,
                cameraX + 53 + 27, cameraY + 191 + 3, 1, 10001, true);

        SpriteRenderer.addRegionCulled(141,
                cameraX + 53 + 23, cameraY + 191 + 1, 0, 18, 48, 10, 20, (byte) 0, 10000);

        // Tab 0 uses the arrow labels at source y 36 for the left side; the other tabs use y 0.
        if (tab == 0) {
            drawNavArrows(cameraX, cameraY, 20, true, true, 10000);
        } else {
            drawNavArrowsAlt(cameraX, cameraY, 20, true, true, 10000);
        }
    }

    // Hp, mp and exp bars with their current / maximum numbers
    public void drawStatusBars(int x, int y, int maxHp, int maxMp, Hero heroEntry, int exp, int nextExp, int layer) {
        // A full bar is 76 pixels, so hp 50 of 200 gives 76 * 50 / 200 = 19 pixels. maxHp, maxMp
        // and nextExp must be non-zero.
        SpriteRenderer.addRegionCulled(
                151,
                x + 10,
                y + 51,
                0,
                0,
                25,
                13,
                20,
                (byte) 0,
                10000);
        SpriteRenderer.addRegionCulled(
                164,
                x + 10 + 27,
                y + 51 + 11,
                0,
                4,
                76 * heroEntry.hp / maxHp,
                4,
                20,
                (byte) 0,
                10000);
        SpriteRenderer.addRegionCulled(
                151,
                x + 10,
                y + 51 + 15,
                25,
                0,
                25,
                13,
                20,
                (byte) 0,
                10000);
        SpriteRenderer.addRegionCulled(
                164,
                x + 10 + 27,
                y + 51 + 11 + 15,
                0,
                8,
                76 * heroEntry.mp / maxMp,
                4,
                20,
                (byte) 0,
                10000);
        SpriteRenderer.addRegionCulled(
                151,
                x + 10,
                y + 51 + 31,
                50,
                0,
                25,
                13,
                20,
                (byte) 0,
                10000);
        SpriteRenderer.addRegionCulled(
                164,
                x + 10 + 27,
                y + 51 + 41,
                0,
                12,
                76 * exp / nextExp,
                4,
                20,
                (byte) 0,
                10000);
        for (int idx = 0; idx < 3; idx++) {
            SpriteRenderer.addRegionCulled(
                    240,
                    x + 10 + 67,
                    y + 51 + idx * 16,
                    50,
                    0,
                    5,
                    9,
                    20,
                    (byte) 0,
                    layer);
            if (idx == 0) {
                drawNumber5((short) 240, heroEntry.hp, x + 10 + 67 - 6, y + 51, 1, 10000, false);
                drawNumber5((short) 240, maxHp, x + 10 + 67 + 6, y + 51, 1, 10000, true);
            }
            if (idx == 1) {
                drawNumber5((short) 240, heroEntry.mp, x + 10 + 67 - 6, y + 51 + idx * 16, 1, 10000, false);
                drawNumber5((short) 240, maxMp, x + 10 + 67 + 6, y + 51 + idx * 16, 1, 10000, true);
            }
            if (idx == 2) {
                drawNumber5((short) 240, exp, x + 10 + 67 - 6, y + 51 + idx * 16, 1, 10000, false);
                drawNumber7((short) 240, nextExp, x + 10 + 67 + 6, y + 51 + idx * 16, 1, 10000, true);
            }
        }
    }

    /**
     * System tab: four option rows 30 pixels apart.
     */
    public void drawOptionsMenu(int selectedRow, int tab) {
        int cameraX = TileMap.cameraX;
        int cameraY = TileMap.cameraY;
        drawMenu(cameraX, cameraY, 10000);
        byte[] frameIndices = {0, 1, 2, 3, 4, 5};
        for (int idx = 0; idx < frameIndices.length; idx++) {
            boolean isSelected = idx == tab;
            SpriteRenderer.addRegionCulled(174, cameraX + 7 + idx * 27, cameraY + 25, 27 * (isSelected ? 0 : 1), 0, 27, 19, 36, (byte) 0, 10000);
            SpriteRenderer.addRegionCulled(167, cameraX + 7 + idx * 27, cameraY + 23, 25 * (isSelected ? 1 : 0), 13 * frameIndices[idx], 25, 13, 36, (byte) 0, 10000);
        }
        for (int row = 0; row < 4; row++) {
            // The selected row is drawn as unselected whenever cancelable is false. Unselected
            // labels come from menuRects[row + 7] and selected ones from menuRects[row],
            // so the table needs at least 11 entries.
            if (row != selectedRow || !cancelable) {
                drawFramedPanel(cameraX + 54 + 7, cameraY + 50 + row * 30, buttonRects2[1], false, 44, 18, 10000);
                SpriteRenderer.addImageRegionInts(255, cameraX + 66, cameraY + 52 + row * 30, menuRects[row + 7], 20, (byte) 0, 10000);
            } else {
                drawFramedPanel(cameraX + 54 + 7, cameraY + 50 + row * 30, buttonRects2[0], true, 44, 18, 10000);
                SpriteRenderer.addImageRegionInts(255, cameraX + 66, cameraY + 52 + row * 30, menuRects[row], 20, (byte) 0, 10000);
            }
        }
        drawNavArrowsAlt(cameraX, cameraY, 20, true, true, 10000);
    }

    /**
     * Roster (state 25): party cards 52 pixels apart with the one at cursor highlighted, plus
     * gold, completion and the nine-line stats panel.
     */
    public void drawPartyScreen() {
        int cameraX = TileMap.cameraX;
        int cameraY = TileMap.cameraY;
        drawMenu(cameraX, cameraY, 10000);
        for (int idx = 0; idx < GameScreen.teamIds.length; idx++) {
            // Slots are 52 px apart; the slot at cursor is drawn highlighted.
            drawPlayerStats(cameraX + 22, cameraY + 22 + idx * 52, 10000, GameScreen.heroes[GameScreen.teamIds[idx]], idx == cursor, false);
        }
        int panelX = cameraX + 82;
        int panelY = cameraY + 22;
        drawBeveledPanel(panelX, panelY, 134, 245, 10000);
        SpriteRenderer.addText((byte) 4, "金钱:", cameraX + 22, cameraY + 175 + 8, 20, 9979666, 10000);
        SpriteRenderer.addText((byte) 4, new StringBuffer().append("").append(GameScreen.gold).toString(), cameraX + 22, cameraY + 175 + 8 + 20, 20, 9979666, 10000);
        SpriteRenderer.addText((byte) 4, "完成度:", cameraX + 22, cameraY + 175 + 8 + 40, 20, 9979666, 10000);
        SpriteRenderer.addText((byte) 4, new StringBuffer().append("").append(GameScreen.removedCount * 100 / GameScreen.taskNames.length).append("%").toString(),
                cameraX + 22, cameraY + 175 + 8 + 60, 20, 9979666, 10000);
        // The panel reads its hero through partyIds at cursor, while the slots above
        // index teamIds by slot number.
        Hero hero = GameScreen.heroes[GameScreen.partyIds[cursor]];
        infoLines[0] = hero.roleName;
        infoLines[1] = new StringBuffer().append("等级：").append(hero.level).toString();
        infoLines[2] = new StringBuffer().append("生命：").append(hero.maxHp()).toString();
        infoLines[3] = new StringBuffer().append("魔法：").append(hero.maxMp()).toString();
        infoLines[4] = new StringBuffer().append("攻击：").append(hero.getAttack()).toString();
        infoLines[5] = new StringBuffer().append("防御：").append(hero.getDefense()).toString();
        infoLines[6] = new StringBuffer().append("速度：").append(hero.totalSpeed()).toString();
        infoLines[7] = new StringBuffer().append("经验：").append(hero.exp).toString();
        infoLines[8] = new StringBuffer().append("下级：").append(hero.nextLevelExp).toString();
        for (int idx = 0; idx < infoLines.length; idx++) {
            SpriteRenderer.addText((byte) 4, infoLines[idx], panelX + 10, panelY + 8 + 25 * idx, 20, 16765696, 10000);
        }
    }

	/**
	 * Equipment tab: the hero's stats and four slots, plus, in assignMode, the item list for the
	 * chosen slot with the stat differences.
	 */
	public void drawEquipScreen(int selectedTab) {
		int x = this.world.map.cameraX, y = this.world.map.cameraY;
		drawInfoPanel(x, y, 10000);
		byte[] tabIcons = {0, 1, 2, 3, 4, 5};
		for (int tab = 0; tab < tabIcons.length; tab++) {
			SpriteRenderer.addRegionCulled(174, x + 7 + tab * 27, y + 25, 27
					* ((tab == selectedTab) ? 0 : 1), 0, 27, 19, 36, (byte) 0, 10000);
			SpriteRenderer.addRegionCulled(167, x + 7 + tab * 27, y + 23, 25
					* ((tab == selectedTab) ? 1 : 0), 13 * tabIcons[tab], 25, 13, 36,
					(byte) 0, 10000);
		}
		// drawHeroIcon draws only the highlighted member, so this loop shows just the hero at
		// partyCursor.
		for (int member = 0; member < this.world.teamIds.length; member++)
			drawHeroIcon(x + 1 + 22, y + 28, 10000,
					this.world.heroes[this.world.teamIds[member]],
					(member == this.partyCursor), (selectedTab != -1));
		Hero hero = this.world.heroes[this.world.teamIds[this.partyCursor]];
		String roleName = hero.roleName;
		this.statLevel = hero.level;
		this.life = hero.maxHp();
		this.statMaxMp = hero.maxMp();
		this.attack = hero.getAttack();
		this.statDefense = hero.getDefense();
		this.statSpeed = hero.totalSpeed();
		this.statExp = hero.exp;
		this.statNextExp = hero.nextLevelExp;
		this.statGrowth = hero.statCol6;
		drawStatusRow(x, y, this.attack, this.statDefense, this.statSpeed, this.statGrowth,
				10000);
		int slotX = x + 11, slotY = y + 74;
		for (int slot = 0; slot < (hero.equipSlots).length; slot++) {
			// A filled slot shows the piece's name, highlighted when it is the selected slot. An
			// empty slot shows its placeholder icon from row 22 * slot of image 278.
			if ((hero.equipSlots)[slot] != -1) {
				SpriteRenderer.addText((byte) 4,
						(this.world.equips[hero.equipSlots[slot]]).name, slotX + 30, slotY
						+ (25 - lineHeight) / 2 + 10 + 27 * slot, 33, (slot == this.equipSlot) ? 16238935
						: 16777215, 10000);
			} else {
				SpriteRenderer.addRegionCulled(278, slotX + 18, slotY + (20 - lineHeight) / 2 + 27 * slot, 0,
						22 * slot, 26, 22, 20, (byte) 0, 10000);
			}
			if (!assignMode && this.cancelable) {
				SpriteRenderer.addImageEntry(246, slotX - 7, slotY + 18 + 27 * this.equipSlot, 20,
						(byte) 0, 10002);
			}
		}
		if (assignMode) {
			hero = this.world.heroes[this.world.teamIds[this.partyCursor]];
			int listX = x + 100, listY = y + 128;
			// Shows itemOffset + 2 rows at most, fewer when equipChoices is shorter.
			for (int index = itemOffset; index < Math.min(itemOffset + 4 - 2, equipChoices.length); index++) {
				int row = index - itemOffset;
				if (index == cursor && this.cancelable)
					SpriteRenderer.addImageEntry(246, listX - 18, listY + 10 + 18 * row, 20,
							(byte) 0, 10002);
				// the first entry unequips the slot
				if (index == 0) {
					SpriteRenderer.addText((byte) 4, "卸下", listX, listY + (25 - lineHeight) / 2
							+ 20 * row, 20, 835829, 10000);
					continue;
				}
				int color;
				// Pieces that need a higher level than the hero's are drawn red.
				if (hero.level < (this.world.equips[equipChoices[index][0]]).requiredLevel) {
					color = 16711680;
				} else {
					color = (index == cursor) ? 16238935 : 16777215;
				}
				SpriteRenderer.addText((byte) 4,
						(this.world.equips[equipChoices[index][0]]).name, listX, listY
						+ (25 - lineHeight) / 2 + 20 * row, 20, color,
						10000);
			}
			drawScrollBar(listX + 62, listY - 3, 67, 245, 2, equipChoices.length,
					itemOffset, 10000);
			// The differences compare the worn piece with the one under the cursor; row 0 compares
			// with nothing.
			int[] diffs = statDiffs((hero.equipSlots)[this.equipSlot] != -1 ? this.world.equips[hero.equipSlots[this.equipSlot]] : null,
					(cursor == 0) ? null : this.world.equips[equipChoices[cursor][0]]);
			for (int stat = 0; stat < diffs.length; stat++) {
				// Gains and losses use different arrow glyphs and digit rows 2 and 1; a difference
				// of zero draws nothing.
				if (diffs[stat] > 0) {
					SpriteRenderer.addRegionCulled(2, x + 144, y + 37 + 14 * stat, 0, 0, 5, 8, 20, (byte) 0, 10002);
					drawNumberGrid((short) 162, diffs[stat], x + 149,
							y + 37 + 14 * stat, 11, 3, 2, 1, 10002, true);
				} else if (diffs[stat] < 0) {
					SpriteRenderer.addRegionCulled(2, x + 144, y + 37 + 14 * stat, 0, 8, 5, 8, 20,
							(byte) 0, 10002);
					drawNumberGrid((short) 162, -diffs[stat], x + 149, y
							+ 37 + 14 * stat, 11, 3, 1, 1, 10002, true);
				}
			}
		}
		drawNavArrowsAlt(x, y, 20, true, true, 10000);
	}

	/**
	 * Slot list screen (state 27): the equipment screen with the selected slot's description
	 * scrolling below it. drawEquipScreen receives equipSlot as its tab.
	 */
	public void drawMemberInfo() {
		int x = this.world.map.cameraX, y = this.world.map.cameraY;
		Hero hero = this.world.heroes[this.world.teamIds[this.partyCursor]];
		drawEquipScreen(this.equipSlot);
		drawBeveledPanel(x + 22, y + 238, 176, 30, 10000);
		// "空" is shown when the selected slot holds nothing (-1).
		drawScrollingText(((hero.equipSlots)[this.equipSlot] != -1) ? (this.world.equips[hero.equipSlots[this.equipSlot]]).desc : "空", 2,
				x + 22 + 4, y + 238 + 2, 188, 26, 16777215, 10000);
	}

	/**
	 * Switches the menu to the screen for a tab and resets that screen's cursors. Nothing happens
	 * when confirmed is false.
	 */
	public void applyMenuChoice(boolean confirmed, int choice) {
		if (confirmed)
			switch (choice) {
				case 0:
					setState(STATE_STATUS);
					this.partyCursor = 0;
					itemOffset = 0;
					selectedIndex = 0;
					break;
				case 1:
					setState(stateEquip);
					this.partyCursor = 0;
					break;
				case 2:
					setState(stateBag);
					itemOffset = 0;
					listRow = 0;
					this.bagTab = 0;
					// bagTab is reset first so that the list source matches tab 0.
					setListSource(this.bagTab);
					break;
				case 3:
					setState(stateTeam);
					firstPick = 0;
					this.partyCursor = 0;
					itemOffset = 0;
					break;
				case 4:
					buildActiveTasks();
					buildInactiveTasks();
					setState(stateQuestLog);
					break;
				case 5:
					selectedItem = 0;
					setState(stateSystemMenu);
					break;
			}
	}

	/**
	 * Builds equipChoices for the equip picker. Row 0 is always kept for the unequip entry, so both
	 * passes start counting at 1; rows 1 and up hold {equip id, count} for bag entries that match
	 * slotType and are either unrestricted (heroRestriction 0) or restricted to this hero
	 * (heroRestriction - 1 == heroIndex). With no match, the table is the single row {-1, 1}.
	 */
	public void buildBagList(int heroIndex, int slotType) {
		int count = 1;
		for (int bagIndex = 0; bagIndex < (this.world.itemBag).size(); bagIndex++) {
			short[] entry = (short[]) this.world.itemBag.elementAt(bagIndex);
			if ((this.world.equips[entry[0]]).slotType == slotType
					&& ((this.world.equips[entry[0]]).heroRestriction == 0 || (this.world.equips[entry[0]]).heroRestriction - 1 == heroIndex))
				count++;
		}
		if (count != 1) {
			equipChoices = new short[count][2];
			count = 1;
			for (int bagIndex = 0; bagIndex < (this.world.itemBag).size(); bagIndex++) {
				short[] entry = (short[]) this.world.itemBag.elementAt(bagIndex);
				if ((this.world.equips[entry[0]]).slotType == slotType
						&& ((this.world.equips[entry[0]]).heroRestriction == 0 || (this.world.equips[entry[0]]).heroRestriction - 1 == heroIndex)){
					equipChoices[count][0] = entry[0];
					equipChoices[count][1] = entry[1];
					count++;
				}
			}
		}
		else {
			equipChoices = new short[][]{{-1, 1}};
		}
		assignMode = true;
		setState(stateEquip);
		// The list always opens at its top.
		itemOffset = listRow = 0;
	}

	/**
	 * Equip list screen (state 28): four rows of equipChoices with their counts, and the stat
	 * change text scrolling below. This screen looks the hero up through partyIds, while the other
	 * equipment screens use teamIds.
	 */
	public void drawItemDetail() {
		Hero hero = this.world.heroes[this.world.partyIds[this.partyCursor]];
		int x = this.world.map.cameraX, y = this.world.map.cameraY;
		drawMenu(x, y, 10000);
		int listX = x + 22, listY = y + 22;
		drawBeveledPanel(listX, listY, 196, 210, 10000);
		for (int index = itemOffset; index < Math.min(itemOffset + 4, equipChoices.length); index++) {
			int row = index - itemOffset;
			if (index == cursor)
				drawPressedBevel(listX + 5, listY + 5 + 25 * row, 196 - 20, 25, 10000,
						false);
			if (index == 0) {
				SpriteRenderer.addText((byte) 4, "卸下", listX + 10, listY + 5
						+ (25 - lineHeight) / 2 + 25 * row, 20, 16741311,
						10000);
				continue;
			}
			int color;
			if (hero.level < (this.world.equips[equipChoices[index][0]]).requiredLevel) {
				color = 16711680;
			} else {
				color = (index == cursor) ? 16777215 : 16765696;
			}
			SpriteRenderer.addText((byte) 4, (this.world.equips[equipChoices[index][0]]).name, listX + 10, listY
					+ (20 - lineHeight) / 2 + 25 * row, 20, color, 10000);
			SpriteRenderer.addText((byte) 4, "X" + equipChoices[index][1], listX + 10 + 120,
					listY + 5 + (25 - lineHeight) / 2 + 25 * row, 20, color, 10000);
		}
		drawProgressBar(listX + 196 - 10, listY + 5, 200, 4, equipChoices.length, itemOffset, 10000);
		drawBeveledPanel(x + 22, y + 238, 176, 30, 10000);
		drawScrollingText(statDiffText(
				((hero.equipSlots)[this.equipSlot] != -1) ? (this.world.equips[hero.equipSlots[this.equipSlot]])
						: null, (cursor == 0) ? null : this.world.equips[equipChoices[cursor][0]]), 2, x
				+ 22 + 4, y + 238 + 2, 188, 26, 16777215, 10000);
	}

	/**
	 * Builds a text of signed changes for the five stats, leaving out unchanged ones. Attack going
	 * from 5 to 8 and defense from 4 to 2 give the attack label with +3 followed by the defense
	 * label with -2. A null side counts as zero.
	 */
	public String statDiffText(Equip current, Equip candidate) {
		int oldAttack = 0, oldDefense = 0, oldSpeed = 0, oldLife = 0, oldMagic = 0;
		int newAttack = 0, newDefense = 0, newSpeed = 0, newLife = 0, newMagic = 0;
		if (current != null) {
			oldAttack = current.attack;
			oldDefense = current.defense;
			oldSpeed = current.speed;
			oldLife = current.life;
			oldMagic = current.magic;
		}
		if (candidate != null) {
			newAttack = candidate.attack;
			newDefense = candidate.defense;
			newSpeed = candidate.speed;
			newLife = candidate.life;
			newMagic = candidate.magic;
		}
		String text = new StringBuffer().append(
				((newAttack - oldAttack == 0) ? "" : new StringBuffer().append("攻").append(
						(newAttack - oldAttack > 0) ? "+" : "").append(newAttack - oldAttack).toString()))
				.append(
						((newDefense - oldDefense == 0) ? "" : new StringBuffer().append("防")
								.append((newDefense - oldDefense > 0) ? "+" : "").append(
										newDefense - oldDefense).toString())).append(
						((newSpeed - oldSpeed == 0) ? "" : new StringBuffer().append("速")
								.append((newSpeed - oldSpeed > 0) ? "+" : "").append(
										newSpeed - oldSpeed).toString())).append(
						((newLife - oldLife == 0) ? "" : new StringBuffer().append("命")
								.append((newLife - oldLife > 0) ? "+" : "").append(
										newLife - oldLife).toString())).append(
						((newMagic - oldMagic == 0) ? "" : new StringBuffer().append("魔")
								.append((newMagic - oldMagic > 0) ? "+" : "").append(
										newMagic - oldMagic).toString())).toString();
		return text;
	}

	/**
	 * Returns the shared statDiffValues array, which is overwritten on every call, so callers must
	 * read it before calling again. A null side counts as all-zero stats, so unequipping gives
	 * negative diffs. Only entries 0 to 2 (attack, defense, speed) are written; for example,
	 * attack 5 to 8 stores 3.
	 */
	public int[] statDiffs(Equip current, Equip candidate) {
		int oldAttack = 0, oldDefense = 0, oldSpeed = 0, oldLife = 0, oldMagic = 0;
		int newAttack = 0, newDefense = 0, newSpeed = 0, newLife = 0, newMagic = 0;
		if (current != null) {
			oldAttack = current.attack;
			oldDefense = current.defense;
			oldSpeed = current.speed;
			oldLife = current.life;
			oldMagic = current.magic;
		}
		if (candidate != null) {
			newAttack = candidate.attack;
			newDefense = candidate.defense;
			newSpeed = candidate.speed;
			newLife = candidate.life;
			newMagic = candidate.magic;
		}
		(this.statDiffValues)[0] = newAttack - oldAttack;
		(this.statDiffValues)[1] = newDefense - oldDefense;
		(this.statDiffValues)[2] = newSpeed - oldSpeed;
		return this.statDiffValues;
	}

	/**
	 * Tab 0 pairs items with skillBag, 1 pairs equips with itemBag, and 2 pairs taskItems with
	 * equipBag; other values keep the previous pair.
	 */
	public void setListSource(int listKind) {
		switch (listKind) {
			case 0:
				this.itemSources = this.world.items;
				this.activeList = this.world.skillBag;
				break;
			case 1:
				this.itemSources = this.world.equips;
				this.activeList = this.world.itemBag;
				break;
			case 2:
				this.itemSources = this.world.taskItems;
				this.activeList = this.world.equipBag;
				break;
		}
	}

	/**
	 * Bag tab: three category buttons 56 pixels apart, up to three rows from itemOffset with their
	 * counts, and the selected entry's description. Items of type 1, which useItem refuses, are
	 * drawn red in category 0.
	 */
	public void drawItemList(int category, int selectedTab) {
		int x = this.world.map.cameraX, y = this.world.map.cameraY;
		drawSkillPanel(x, y, 10000);
		byte[] tabIcons = {0, 1, 2, 3, 4, 5};
		for (int tab = 0; tab < tabIcons.length; tab++) {
			SpriteRenderer.addRegionCulled(174, x + 7 + tab * 27, y + 25, 27
					* ((tab == selectedTab) ? 0 : 1), 0, 27, 19, 36, (byte) 0, 10000);
			SpriteRenderer.addRegionCulled(167, x + 7 + tab * 27, y + 23, 25
					* ((tab == selectedTab) ? 1 : 0), 13 * tabIcons[tab], 25, 13, 36,
					(byte) 0, 10000);
		}
		for (int button = 0; button < 3; button++) {
			if (button == category && this.cancelable) {
				drawFramedPanel(x + 7 + button * 56, y + 25, (buttonRects2)[0], true,
						32, 18, 10000);
				SpriteRenderer.addImageRegionInts(255, x + 7 + 9 + button * 56, y + 25 + 2,
						(menuRects)[button + 4], 20, (byte) 0, 10000);
			} else {
				drawFramedPanel(x + 7 + button * 56, y + 25, (buttonRects2)[1], false,
						32, 18, 10000);
				SpriteRenderer.addImageRegionInts(255, x + 7 + 9 + button * 56, y + 25 + 2,
						(menuRects)[button + 11], 20, (byte) 0, 10000);
			}
		}
		int listX = x + 18, listY = y + 52;
		int[] colors = {46584, 0, 0, 0, 681354};
		int size = this.activeList.size();
		if (size > 0) {
			// Three rows are visible, and listRow serves as the selected index here; it must
			// stay below size, as line 425 reads that entry.
			for (int index = itemOffset; index < Math.min(itemOffset + 3, size); index++) {
				int row = index - itemOffset;
				if (index == listRow
						&& this.cancelable) {
					drawIconRow(listX, listY + row * 28, 102, (buttonRects)[2],
							10000);
				} else {
					drawWindowFrame(listX, listY + row * 28, 102, 10000);
				}
				short[] entry = (short[]) this.activeList
						.elementAt(index);
				int color;
				if (category == 0
						&& (this.world.items[entry[0]]).itemType == 1) {
					color = 16711680;
				} else {
					color = (index == listRow) ? 0 : 16238935;
				}
				SpriteRenderer.addText((byte) 4, (this.itemSources[entry[0]]).name, listX
						+ 5, listY + (25 - lineHeight) / 2 + 28 * row, 20,
						this.cancelable ? color : 16238935, 10000);
				// The selected row's count uses digit row 0; other rows use row 2, or row 1 when
				// red.
				if (index == listRow && color != 16711680) {
					drawNumberGrid((short) 162, entry[1], listX + 114, listY + 5
							+ (25 - lineHeight) / 2 + 28 * row, 11, 3, 0,
							1, 10000, true);
					SpriteRenderer.addRegionCulled(162, listX + 108,
							listY + 5 + (25 - lineHeight) / 2 + 28
									* row, 50, 0, 5, 8, 20,
							(byte) 0, 10000);
				} else {
					drawNumberGrid((short) 162, entry[1], listX + 114, listY + 5
							+ (25 - lineHeight) / 2 + 28 * row, 11, 3,
							(color == 16711680) ? 1 : 2, 1, 10000, true);
					SpriteRenderer.addRegionCulled(162, listX + 108,
							listY + 5 + (25 - lineHeight) / 2 + 28
									* row, 50, (color == 16711680) ? 8
									: 16, 5, 8, 20, (byte) 0, 10000);
				}
			}
			drawScrollBar(x + 150, y + 60, 80, 245, 3, size, itemOffset,
					10000);
		}
		drawScrollingText((size > 0) ? (this.itemSources[((short[]) this.activeList
				.elementAt(listRow))[0]]).desc : "空", 2, x
				+ 20, y + 156, 140, 26, 0, 10000);
		drawNavArrowsAlt(x, y, 20, true, true, 10000);
	}

	/**
	 * Item target screen (state 35): the bag, with member cards over its lower part.
	 */
	public void drawPartyPanel() {
		drawItemList(bagTab, this.menuIndex);
		int x = this.world.map.cameraX, y = 143 + this.world.map.cameraY - 25 - 5;
		drawBeveledPanelSmall(x, y, 176, 60, 12000);
		for (int member = 0; member < this.world.teamIds.length; member++) {
			// A pendingTarget of 5 highlights every member card, not just the one under the cursor.
			drawPlayerCard(x + 6 + 45 * member, y + 5, 12000,
					this.world.heroes[this.world.teamIds[member]],
					(pendingTarget == 5 || member == cursor), false);
		}
	}

	/**
	 * Skill target screen (state 32): member cards only, highlighting targetMember.
	 */
	public void drawPartyScreen(Graphics graphics) {
		int x = this.world.map.cameraX, y = 143 + this.world.map.cameraY - 25 - 5;
		drawBeveledPanelSmall(x, y, 176, 60, 10000);
		for (int member = 0; member < this.world.teamIds.length; member++) {
			drawPlayerCard(x + 6 + 45 * member, y + 5, 10000,
					this.world.heroes[this.world.teamIds[member]],
					(pendingTarget == 5 || member == this.targetMember), false);
		}
	}

	/**
	 * args are {row, window start, size, window height}. The row is pulled back inside the list,
	 * and the window is kept from running past the end: size 5, height 4, row 5 and start 3 become
	 * row 4 and start 1. An empty list gives 0 and 0.
	 */
	public void clampScroll(int[] scroll) {
		if (scroll[0] >= scroll[2]) {
			scroll[0] = Math.max(0, scroll[2] - 1);
		}
		if (scroll[1] + scroll[3] > scroll[2]) {
			scroll[1] = Math.max(0, scroll[2]
					- scroll[3]);
		}
	}

	public static boolean equipItem(Hero hero, int slot,
									short equipId) {
		// A hero below the piece's required level gets a message and nothing changes. Otherwise
		// the worn piece goes back to itemBag, the new piece is worn, and one of it is removed
		// from itemBag by id.
		if (hero.level >= (GameScreen.equips[equipId]).requiredLevel) {
			if ((hero.equipSlots)[slot] != -1) {
				GameScreen.addItemToBag(GameScreen.itemBag, GameScreen.equips, hero.equipSlots[slot],
						1, false);
			}
			(hero.equipSlots)[slot] = equipId;
			// Runs after the swap because the new piece can lower max HP or max MP.
			clampStats(hero);
			GameScreen.removeItem(GameScreen.itemBag, equipId, 1);
			return true;
		}
		showMessage(new StringBuffer().append("需要等级").append(
				(GameScreen.equips[equipId]).requiredLevel).toString(), 1);
		return false;
	}

	public static void clampStats(Hero hero) {
		if (hero.hp > hero.maxHp()) {
			hero.hp = hero.maxHp();
		}
		if (hero.mp > hero.maxMp()) {
			hero.mp = hero.maxMp();
		}
	}

	/**
	 * Items of type 1 cannot be used from the menu. Other items go to the target screen with their
	 * target mode.
	 */
	public static void useItem(int itemIndex) {
		if ((GameScreen.items[itemIndex]).itemType == 1) {
			showMessage("无法使用", 1);
		} else {
			pendingId = itemIndex;
			pendingTarget = (GameScreen.items[pendingId]).targetMode;
			setState(STATE_ITEM_TARGET);
		}
	}

	/**
	 * Skill types 1 and 3 are refused outside battle. Other skills go to the target screen with
	 * their rule as the target mode.
	 */
	public static void useSkill(int skillIndex) {
		if ((GameScreen.skills[skillIndex]).type == 1
				|| (GameScreen.skills[skillIndex]).type == 3) {
			showMessage("战斗中使用", 1);
		} else {
			pendingId = skillIndex;
			pendingTarget = (GameScreen.skills[pendingId]).rule;
			setState(stateSkillTarget);
		}
	}

    /**
     * Frame drawn behind the skill list.
     */
    public static void drawHeroPanel(int panelX, int panelY, int paintFlags) {
        SpriteRenderer.addRectCulled((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0, paintFlags - 3);
        SpriteRenderer.addRectCulled((byte) 1, panelX, panelY + 1, 175, 203, false, 20, 15658683, paintFlags + 100);
        SpriteRenderer.addRegionCulled(12, panelX, panelY, 0, 0, 72, 25, 20, (byte) 0, paintFlags);
        SpriteRenderer.addRegionCulled(12, panelX + 72, panelY, 0, 0, 72, 25, 20, (byte) 0, paintFlags);
        SpriteRenderer.addRegionCulled(12, panelX + 144, panelY, 0, 0, 32, 25, 20, (byte) 0, paintFlags);
        SpriteRenderer.addRectCulled((byte) 1, panelX, panelY + 25, 3, 164, true, 20, 29586, paintFlags);
        SpriteRenderer.addRectCulled((byte) 1, (panelX + 176) - 3, panelY + 25, 3, 164, true, 20, 29586, paintFlags);
        SpriteRenderer.addImageRegionInts(11, panelX + 3, panelY + 25, iconRects[0], 20, (byte) 0, paintFlags);
        SpriteRenderer.addImageRegionInts(11, (panelX + 176) - 3, panelY + 25, iconRects[0], 24, (byte) 1, paintFlags);
        SpriteRenderer.addImageRegionInts(11, panelX + 3, panelY + 112, iconRects[0], 20, (byte) 2, paintFlags);
        SpriteRenderer.addImageRegionInts(11, (panelX + 176) - 3, panelY + 112, iconRects[0], 24, (byte) 3, paintFlags);
        // Four-pixel border in alternating colours on all four sides
        for (int i = 0; i < 4; i++) {
            SpriteRenderer.addShape((byte) 3, panelX + 3 + i, panelY + 25 + 30, panelX + 3 + i, panelY + 114, 0, ((i == 0) || (i == 2)) ? 79439 : ((i == 1) ? 10551295 : 3276770), paintFlags);
            SpriteRenderer.addShape((byte) 3, ((panelX + 176) - 4) - i, panelY + 25 + 30, ((panelX + 176) - 4) - i, panelY + 114, 0, ((i == 0) || (i == 2)) ? 79439 : ((i == 1) ? 10551295 : 3276770), paintFlags);
            SpriteRenderer.addShape((byte) 3, (panelX + 3) + 30, (panelY + 25) + i, ((panelX + 176) - 3) - 30, (panelY + 25) + i, 0, ((i == 0) || (i == 2)) ? 79439 : ((i == 1) ? 10551295 : 3276770), paintFlags);
            SpriteRenderer.addShape((byte) 3, (panelX + 3) + 30, (panelY + 141) - i, ((panelX + 176) - 3) - 30, (panelY + 141) - i, 0, ((i == 0) || (i == 2)) ? 79439 : ((i == 1) ? 10551295 : 3276770), paintFlags);
        }
        SpriteRenderer.addRectCulled((byte) 1, (panelX + 3) + 30, panelY + 25 + 4, 110, 109, true, 20, 628154, paintFlags);
        SpriteRenderer.addRectCulled((byte) 1, (panelX + 3) + 4, (panelY + 25) + 30, 162, 58, true, 20, 628154, paintFlags);
        SpriteRenderer.addImageEntry(249, panelX + 4, panelY + 114 + 27, 20, (byte) 0, 10000);
        SpriteRenderer.addRegionCulled(12, panelX, panelY + 189, 0, 0, 72, 15, 20, (byte) 0, paintFlags);
        SpriteRenderer.addRegionCulled(12, panelX + 72, panelY + 189, 0, 0, 72, 15, 20, (byte) 0, paintFlags);
        SpriteRenderer.addRegionCulled(12, panelX + 144, panelY + 189, 0, 0, 32, 15, 20, (byte) 0, paintFlags);
    }

    /**
     * Frame drawn behind the bag list.
     */
    public static void drawSkillPanel(int panelX, int panelY, int paintFlags) {
        SpriteRenderer.addRectCulled((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0, paintFlags - 3);
        SpriteRenderer.addRectCulled((byte) 1, panelX, panelY + 1, 175, 203, false, 20, 15658683, 12000);
        SpriteRenderer.addRegionCulled(12, panelX, panelY, 0, 0, 72, 25, 20, (byte) 0, paintFlags);
        SpriteRenderer.addRegionCulled(12, panelX + 72, panelY, 0, 0, 72, 25, 20, (byte) 0, paintFlags);
        SpriteRenderer.addRegionCulled(12, panelX + 144, panelY, 0, 0, 32, 25, 20, (byte) 0, paintFlags);
        SpriteRenderer.addRectCulled((byte) 1, panelX, panelY + 25, 176, 164, true, 20, 29586, paintFlags - 2);
        SpriteRenderer.addImageRegionInts(11, panelX + 7, panelY + 122, iconRects[0], 20, (byte) 2, paintFlags - 1);
        SpriteRenderer.addImageRegionInts(11, (panelX + 176) - 7, panelY + 122, iconRects[0], 24, (byte) 3, paintFlags - 1);
        // Four-pixel border in alternating colours on all four sides
        for (int i = 0; i < 4; i++) {
            SpriteRenderer.addShape((byte) 3, panelX + 7 + i, panelY + 25 + 17, panelX + 7 + i, panelY + 134, 0, ((i == 0) || (i == 2)) ? 79439 : ((i == 1) ? 10551295 : 3276770), paintFlags);
            SpriteRenderer.addShape((byte) 3, ((panelX + 176) - 8) - i, panelY + 25 + 17, ((panelX + 176) - 8) - i, panelY + 134, 0, ((i == 0) || (i == 2)) ? 79439 : ((i == 1) ? 10551295 : 3276770), paintFlags);
            SpriteRenderer.addShape((byte) 3, (panelX + 3) + 30, (panelY + 25) + i, ((panelX + 176) - 3) - 30, (panelY + 25) + i, 0, ((i == 0) || (i == 2)) ? 79439 : ((i == 1) ? 10551295 : 3276770), paintFlags);
            SpriteRenderer.addShape((byte) 3, (panelX + 7) + 30, (panelY + 151) - i, ((panelX + 176) - 8) - 30, (panelY + 151) - i, 0, ((i == 0) || (i == 2)) ? 79439 : ((i == 1) ? 10551295 : 3276770), paintFlags);
        }
        SpriteRenderer.addRectCulled((byte) 1, panelX + 7, panelY + 25 + 4, 160, 120, true, 20, 628154, paintFlags - 2);
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 4; j++) {
                switch (j) {
                    case 0:
                        SpriteRenderer.addImageEntry(161, panelX + 14, panelY + 49, 20, (byte) 0, paintFlags - 1);
                        SpriteRenderer.addShape((byte) 3, (panelX + 14) + 48, (panelY + 49) + i,
                                (panelX + 14) + 100,
                                (panelY + 49) + i, 20, (i == 0) ? 0 : 1286315, paintFlags - 1);
                        break;
                    case 1:
                        SpriteRenderer.addImageEntry(161, (panelX + 14) + 100, panelY + 49, 20, (byte) 1, paintFlags - 1);
                        break;
                    case 2:
                        SpriteRenderer.addImageEntry(161, panelX + 14, (panelY + 49) + 46, 20, (byte) 2, paintFlags - 1);
                        SpriteRenderer.addShape((byte) 3, (panelX + 14) + 48, ((panelY + 49) + 91) - i,
                                (panelX + 14) + 100,
                                ((panelY + 49) + 91) - i, 20, (i == 0) ? 0 : 1286315, paintFlags - 1);
                        break;
                    case 3:
                        SpriteRenderer.addImageEntry(161, (panelX + 14) + 100, (panelY + 49) + 46, 20, (byte) 3, paintFlags - 1);
                        break;
                    default:
                        break;
                }
            }
        }
        SpriteRenderer.addRectCulled((byte) 1, (panelX + 14) + 48, panelY + 51, 52, 88, true, 20, 214110, paintFlags - 1);
        SpriteRenderer.addRegionCulled(249, panelX + 8, panelY + 114 + 38, 0, 0, 158, 30, 20, (byte) 0, paintFlags - 1);
        SpriteRenderer.addRegionCulled(249, panelX + 8, panelY + 114 + 68, 0, 42, 158, 6, 20, (byte) 0, paintFlags - 1);
        SpriteRenderer.addRegionCulled(249, (panelX + 8) + 153, panelY + 114 + 38, 162, 0, 7, 30, 20, (byte) 0, paintFlags - 1);
        SpriteRenderer.addRegionCulled(249, (panelX + 8) + 153,
                panelY + 114 + 68, 162, 42,
                8, 8, 20, (byte) 0, paintFlags - 1);
        SpriteRenderer.addRegionCulled(12, panelX, panelY + 189, 0, 0, 72, 15, 20, (byte) 0, paintFlags);
        SpriteRenderer.addRegionCulled(12, panelX + 72, panelY + 189, 0, 0, 72, 15, 20, (byte) 0, paintFlags);
        SpriteRenderer.addRegionCulled(12, panelX + 144, panelY + 189, 0, 0, 32, 15, 20, (byte) 0, paintFlags);
    }

    /**
     * Skill tab: the shown hero, three rows from itemOffset, and the description of the selected
     * skill.
     */
    public void drawSkillList(int selectedTab) {
        int panelX = GameScreen.map.cameraX;
        int panelY = GameScreen.map.cameraY;
        drawHeroPanel(panelX, panelY, 10000);
        // Tab strip along the top; the selected tab is raised
        byte[] iconIndices = {0, 1, 2, 3, 4, 5};
        for (int i = 0; i < iconIndices.length; i++) {
            SpriteRenderer.addRegionCulled(174, panelX + 7 + i * 27, panelY + 25, 27 * ((i == selectedTab) ? 0 : 1), 0, 27, 19, 36, (byte) 0, 10000);
            SpriteRenderer.addRegionCulled(167, panelX + 7 + i * 27, panelY + 23,
                    25 * ((i == selectedTab) ? 1 : 0),
                    13 * iconIndices[i], 25, 13, 36, (byte) 0, 10000);
        }
        drawFramedPanel(panelX + 30, panelY + 31, buttonRects2[0], true, 98, 18, 10000);
        // selectedIndex must be a valid index into teamIds.
        Hero hero = GameScreen.heroes[GameScreen.teamIds[selectedIndex]];
        for (int i = 0; i < GameScreen.teamIds.length; i++)
            drawHeroEntry(panelX + 20, panelY + 26, 10000, GameScreen.heroes[GameScreen.teamIds[selectedIndex]], i == cursor, false);
        SpriteRenderer.addImageEntry(3, (panelX + 30) - 12, panelY + 35, 20, (byte) 1, 10000);
        SpriteRenderer.addImageEntry(3, panelX + 30 + 98 + 20, panelY + 35, 20, (byte) 0, 10000);
        int listX = panelX + 18;
        int panelTop = panelY + 53;
        int itemCount = 0;
        // The highlight is at row cursor, which the skill handlers keep within 0 to 2.
        if (hero.skillList != null)
            drawIconRow(listX, panelTop + cursor * 28, 105, buttonRects[2], 10001);
        for (int k = 0; k < 3; k++)
            drawWindowFrame(listX, panelTop + k * 28, 105, 10000);
        if (hero.skillList != null) {
            itemCount = hero.skillList.length;
            // Three visible rows starting at the scroll offset
            for (int j = itemOffset; j < Math.min(itemOffset + 3, itemCount); j++) {
                int row = j - itemOffset;
                SpriteRenderer.addText((byte) 4, GameScreen.skills[hero.skillList[j]].name, listX + 10, panelTop + (25 - lineHeight) / 2 + 28 * row, 20, 0, 10002);
                if (cursor + itemOffset == j)
                    drawScrollingText(hero.skillList != null ? GameScreen.skills[hero.skillList[cursor + itemOffset]].description : "\u7a7a", 2, panelX + 12, panelY + 151, 150, 26, 0, 10000);
            }
        }
        drawScrollBar(listX + 140, panelTop, 88, 245, 3, itemCount, itemOffset, 10005);
        drawNavArrowsRight(panelX, panelY, 20, true, true, 10000);
    }

    /**
     * Collects the task ids that isTaskVisible accepts in two passes, counting first and then
     * filling. Each task's text is cut into six-character lines. A '#' and the character after it
     * set the key for every line that ends after it, so "abc#Bdefgh" gives "abcdef" and "gh", both
     * with key 'B'. With no task, a single placeholder line with key 'A' is used.
     */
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
            for (int i = 0; i < taskIds.length; i++) {
                if (GameScreen.isTaskVisible(taskIds[i])) activeIds[k++] = taskIds[i];
            }
        }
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
        activeLabels = new String[labels.size()];
        labels.copyInto(activeLabels);
        activeKeys = new Character[keys.size()];
        keys.copyInto(activeKeys);
    }

    /**
     * Does the same for the tasks that isTaskVisible rejects.
     */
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
            for (int i = 0; i < taskIds.length; i++) {
                if (!GameScreen.isTaskVisible(taskIds[i])) inactiveIds[k++] = taskIds[i];
            }
        }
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

    /**
     * Team tab: three party slots above and the reserve slots below, with meter frames marking the
     * first and second pick.
     */
    private void drawTeamView(int selectedTab) {
        int panelX = GameScreen.map.cameraX;
        int panelY = GameScreen.map.cameraY;
        drawLayoutB(panelX, panelY, 10000);
        // Tab strip along the top; the selected tab is raised
        byte[] iconIndices = {0, 1, 2, 3, 4, 5};
        for (int i = 0; i < iconIndices.length; i++) {
            SpriteRenderer.addRegionCulled(174, panelX + 7 + i * 27, panelY + 25, 27 * ((i == selectedTab) ? 0 : 1), 0, 27, 19, 36, (byte) 0, 10000);
            SpriteRenderer.addRegionCulled(167, panelX + 7 + i * 27, panelY + 23,
                    25 * ((i == selectedTab) ? 1 : 0),
                    13 * iconIndices[i], 25, 13, 36, (byte) 0, 10000);
        }
        SpriteRenderer.addImageEntry(269, panelX + 12, panelY + 34, 20, (byte) 0, 10000);
        SpriteRenderer.addImageEntry(269, panelX + 12, panelY + 125, 20, (byte) 0, 10000);
        SpriteRenderer.addImageRegionBytes(243, panelX + 15, panelY + 41, iconRects2[2], 20, (byte) 0, 10000);
        SpriteRenderer.addImageRegionBytes(243, panelX + 15, panelY + 132, iconRects2[3], 20, (byte) 0, 10000);
        int bgX = panelX + 44;
        int bgY = panelY + 31;
        // Slots from index 3 on sit 14 pixels lower, below the divider
        if (firstPick > 2) {
            drawMeterFrame(bgX, bgY + 14 + firstPick * 27, 10001);
        } else if (secondPick > 2 && firstPicked) {
            drawMeterFrame(bgX, bgY + firstPick * 27, 10001);
            drawMeterFrameAlt(bgX, bgY + 14 + secondPick * 27, 10001);
        } else if (cancelable) {
            drawMeterFrame(bgX, bgY + firstPick * 27, 10001);
        } else if (firstPicked) {
            drawMeterFrame(bgX, bgY + firstPick * 27, 10001);
            drawMeterFrameAlt(bgX, bgY + secondPick * 27, 10001);
        }
        for (int m = 0; m < 3; m++)
            drawSliderTrack(bgX, bgY + m * 27, 10000, false);
        int reserveX = panelX + 44;
        int reserveY = panelY + 126;
        for (int m = 0; m < 2; m++)
            drawSliderTrack(reserveX, reserveY + m * 27, 10000, false);
        for (int i = 0; i < GameScreen.teamIds.length; i++) {
            int keyIndex = 0;
            for (int j = 0; j < GameScreen.partyIds.length; j++) {
                if (GameScreen.teamIds[i] == GameScreen.partyIds[j]) {
                    keyIndex = j;
                    break;
                }
            }
            // Members from index 3 on are drawn 13 pixels lower, below the divider.
            if (i >= 3)
                drawHeroEntry(bgX, bgY + 13 + 27 * i, 10000, GameScreen.heroes[GameScreen.teamIds[i]], i == firstPick, false);
            else
                drawHeroEntry(bgX, bgY + 27 * i, 10000, GameScreen.heroes[GameScreen.teamIds[i]], i == firstPick, false);
        }
        drawNavArrowsAlt(panelX, panelY, 20, true, true, 10000);
    }

    public void swapMembers(int key1, int key2) {
        if (GameScreen.teamIds.length > 1) {
            // Here k indexes temp, so teamIds may hold at most five members.
            byte[] temp = {0, 0, 0, 0, 0};
            // This takes the first slot holding key1 and the first holding key2, swaps them once,
            // and returns. If either key is absent, nothing changes and partyIds is not resynced.
            for (int k = 0; k < GameScreen.teamIds.length; k++) {
                for (int l = 0; l < GameScreen.teamIds.length; l++)
                    if (GameScreen.teamIds[k] == key1 && GameScreen.teamIds[l] == key2) {
                        temp[k] = GameScreen.teamIds[k];
                        GameScreen.teamIds[k] = GameScreen.teamIds[l];
                        GameScreen.teamIds[l] = temp[k];
                        // partyIds is overwritten from the front of teamIds, so it must be no
                        // longer than teamIds.
                        for (int n = 0; n < GameScreen.partyIds.length; n++)
                            GameScreen.partyIds[n] = GameScreen.teamIds[n];
                        return;
                    }
            }
        }
    }

    /**
     * Quest tab: the upper and lower task lists at three lines per page, with page arrows for the
     * list being paged.
     */
    private void drawQuestLog(int tab)
    {
        int cameraX = TileMap.cameraX, cameraY = TileMap.cameraY;
        drawLayoutA(cameraX, cameraY, 10000);
        byte[] tabFrames = {
            0, 1, 2, 3, 4, 5
        };
        for (int t = 0; t < tabFrames.length; t++)
        {
            SpriteRenderer.addRegionCulled(174, cameraX + 7 + t * 27, cameraY + 25, 27 * (t == tab ? 0 : 1), 0, 27, 19, 36, (byte) 0, 10000);
            SpriteRenderer.addRegionCulled(167, cameraX + 7 + t * 27, cameraY + 23, 25 * (t == tab ? 1 : 0), 13 * tabFrames[t], 25, 13, 36, (byte) 0, 10000);
        }

        SpriteRenderer.addImageEntry(269, cameraX + 12, cameraY + 32, 20, (byte) 0, 10000);
        SpriteRenderer.addImageEntry(269, cameraX + 12, cameraY + 120, 20, (byte) 0, 10000);
        SpriteRenderer.addImageRegionBytes(243, cameraX + 16, cameraY + 39, iconRects2[0], 20, (byte) 0, 10000);
        SpriteRenderer.addImageRegionBytes(243, cameraX + 16, cameraY + 128, iconRects2[1], 20, (byte) 0, 10000);

        // Only one list gets the pressed bevel. questList 0 marks the upper list, and any other
        // value marks the lower one.
        if (this.cancelable)
        {
            if (this.questList == 0)
            {
                drawPressedBevel(cameraX + 44, cameraY + 33, 114, 72, 10000, false);
            }
            else
            {
                drawPressedBevel(cameraX + 44, cameraY + 120, 114, 62, 10000, false);
            }
        }

        // Both label arrays hold at least one line, so the page counts are at least 1 and the
        // modulo below is safe; for example, 7 lines give 3 pages.
        this.activePages = (activeLabels.length - 1) / 3 + 1;
        if (cursor >= this.activePages || cursor < 0)
        {
            cursor = (cursor + this.activePages) % this.activePages;
        }
        int firstLabel = cursor * 3;
        // The second list is paged the same way, with inactivePage as its page index.
        inactivePages = (inactiveLabels.length - 1) / 3 + 1;

        if (this.inactivePage >= inactivePages || this.inactivePage < 0)
            this.inactivePage = (this.inactivePage + inactivePages) % inactivePages;
        int firstInactive = this.inactivePage * 3;
        // Page arrows are drawn only for the list that questList selects, only when cancelable,
        // and only toward a page that exists.
        for (int row = 0; row < 3 && firstLabel + row < activeLabels.length; row++)
        {
            SpriteRenderer.addText((byte) 4, activeLabels[firstLabel + row], cameraX + (176 - charWidth * 6) / 2 + 10, cameraY + 35 + row * 22, 20, 0x800040, 10000);
            if (questList == 0)
            {
                if (cursor != 0 && cancelable)
                {
                    SpriteRenderer.addText((byte) 4, "<<", cameraX + 88 - 1, cameraY + 204, 40, 0xffffff, 10000);
                }

                if (cursor != this.activePages - 1 && cancelable)
                {
                    SpriteRenderer.addText((byte) 4, ">>", cameraX + 88 + 1, cameraY + 204, 36, 0xffffff, 10000);
                }

            }
        }
        for (int row = 0; row < 3 && firstInactive + row < inactiveLabels.length; row++)
        {
            SpriteRenderer.addText((byte) 4, inactiveLabels[firstInactive + row], cameraX + (176 - charWidth * 6) / 2 + 10, cameraY + 120 + row * 21, 20, 0x800040, 10000);
            if (questList == 1)
            {
                if (inactivePage != 0 && cancelable)
                {
                    SpriteRenderer.addText((byte) 4, "<<", cameraX + 88 - 1, cameraY + 204, 40, 0xffffff, 10000);
                }
                if (inactivePage != inactivePages - 1 && cancelable)
                {
                    SpriteRenderer.addText((byte) 4, ">>", cameraX + 88 + 1, cameraY + 204, 36, 0xffffff, 10000);
                }
            }
        }
        drawNavArrowsAlt(cameraX, cameraY, 20, true, true, 10000);
    }

	public void drawFramedPanel(int x, int y, int cornerRect[], boolean selected, int width, int height, int layer)
    {
		// Three nested borders are drawn inward from the outer rounded edge. selected switches between
		// the two colour sets. The corner image is then drawn at the left edge with transform 1
		// and at the right edge with transform 0.
		SpriteRenderer.addRoundRectCulled((byte) 0, x, y, width, height - 1, 1, 1, false, 20, 0x1364f, layer);
		SpriteRenderer.addRectCulled((byte) 1, x + 1, y + 1, width - 2, height - 3, false, 20, !selected ? 0x9698c : 0xae6005, layer);
		SpriteRenderer.addRectCulled((byte) 1, x + 2, y + 2, width - 4, height - 5, false, 20, !selected ? 0x187fb4 : 0xe4973e, layer);
		SpriteRenderer.addRectCulled((byte) 1, x + 3, y + 3, width - 4, height - 6, true, 20, !selected ? 0x419dcd : 0xf7c957, layer);
		SpriteRenderer.addImageRegionInts(14, x, y, cornerRect, 20, (byte) 1, layer);
		SpriteRenderer.addImageRegionInts(14, x + width - 1, y, cornerRect, 20, (byte) 0, layer);
    }

    /**
     * Save and load screen: three slot rows 31 pixels apart, the selected one in a ticked box.
     * Each row shows party portraits and the save time, or an empty label.
     */
    public void drawRecords()
    {
        int cameraX = TileMap.cameraX, cameraY = TileMap.cameraY;
        drawStatsPanel(cameraX, cameraY, 10000);
        drawFramedPanel(cameraX + 8 + 46, cameraY + 20, buttonRects2[0], true, 56, 18, 10000);
        // The title label comes from row 0 of image 255 when saving and from row 14 otherwise.
        SpriteRenderer.addRegionCulled(255, cameraX + 91, cameraY + 22, 0, 14 * (state == stateSaveSlots ? 0 : 1), 50, 14, 17, (byte) 0, 10000);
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
                drawTickedBox(x0 + 9, y0 + 31 * r, 102, 13, 1, 2, 250, buttonRects[1], colorA, 10001);
            }
            else
            {
                SpriteRenderer.addRoundRectCulled((byte) 0, x0 + 10, y0 + 31 * r, 126, 26, 6, 6, false, 20, 0, 10001);
            }
        }
        for (int r = 0; r < 3; r++)
        {
            // A slot with a non-zero month is drawn as filled. Portraits stop at the first -1 in
            // slotParties.
            if (slotDates[r][0] != 0)
            {
                for (int c = 0; c < slotParties.length && slotParties[r][c] >= 0; c++)
                {
                    switch (slotParties[r][c])
                    {
                        case 0:
                            {
                                SpriteRenderer.addImageEntry(143, x0 + 12 + c * 31, y0 + 3 + 31 * r, 20, (byte) 0, 10001);
                                continue;
                            }

                        case 1:
                            {
                                SpriteRenderer.addImageEntry(144, x0 + 12 + c * 31, y0 + 3 + 31 * r, 20, (byte) 0, 10001);
                                continue;
                            }

                        case 2:
                            {
                                SpriteRenderer.addImageEntry(145, x0 + 12 + c * 31, y0 + 3 + 31 * r, 20, (byte) 0, 10001);
                                continue;
                            }

                        case 3:
                            {
                                SpriteRenderer.addImageEntry(146, x0 + 12 + c * 31, y0 + 3 + 31 * r, 20, (byte) 0, 10001);
                                continue;
                            }

                        case 4:
                            {
                                SpriteRenderer.addImageEntry(147, x0 + 12 + c * 31, y0 + 3 + 31 * r, 20, (byte) 0, 10001);
                                break;
                            }
                    }
                }

                // Eleven glyph cells, 6 pixels apart: month, cell 11, day, a gap (-1 is skipped),
                // hour, cell 10, minute. 7 March at 14:05 gives 0, 3, 11, 0, 7, -1, 1, 4, 10, 0,
                // 5.
                int d[] = new int[11];
                d[0] = slotDates[r][0] / 10;
                d[1] = slotDates[r][0] % 10;
                d[2] = 11;
                d[3] = slotDates[r][1] / 10;
                d[4] = slotDates[r][1] % 10;
                d[5] = -1;
                d[6] = slotDates[r][2] / 10;
                d[7] = slotDates[r][2] % 10;
                d[8] = 10;
                d[9] = slotDates[r][3] / 10;
                d[10] = slotDates[r][3] % 10;
                for (int c = 0; c < d.length; c++)
                {
                    if (d[c] >= 0)
                    {
                        SpriteRenderer.addRegionCulled(257, x0 + 6 * c + 68, y0 + 12 + r * 31, d[c] * 5, 0, 5, 8, 20, (byte) 0, 10001);
                    }
                }

            }
            else
            {
                SpriteRenderer.addText((byte) 4, "无记录", x0 + 9 + 71, y0 + 31 * r + 14 - lineHeight / 2, 17, 0xffffff, 10001);
            }
        }

        drawNavArrowsAlt(cameraX, cameraY, 20, true, true, 10000);
    }

	/**
	 * Shop and sale lists: gold at the top, four rows from itemOffset with prices at rate percent
	 * of the list price, and the selected row's description below. A price of 30 at rate 25 shows
	 * 7.
	 */
	public void drawItemList(int rate)
    {
        int cameraX = TileMap.cameraX, cameraY = TileMap.cameraY;
        int x = cameraX;
        int y = cameraY;
        SpriteRenderer.addRectCulled((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0x1f56, 10000);
		for (int col = 0; col < 4; col++)
        {
			SpriteRenderer.addRegionCulled(12, x + 44 * col, y, 0, 0, 44, 25, 20, (byte) 0, 10000);
			SpriteRenderer.addRegionCulled(12, x + 44 * col, y + 203, 72, 0, 44, 15, 20, (byte) 0, 10000);
		}
		SpriteRenderer.addText((byte) 4, new StringBuffer().append("金钱:").append(GameScreen.gold).toString(), x + 8, y + (26 - lineHeight) / 2, 20, 0xffd300, 10000);
		x = TileMap.cameraX;
		y = TileMap.cameraY;
		drawBeveledPanel(x, y + 20, 176, 135, 10000);
		int count = activeList.size();
        
        if (count != 0)
        {
			int idx = itemOffset;
            // Shows at most four rows starting at itemOffset. shopRow must lie inside the list
            // whenever it is non-empty, because the description below reads that entry.
            for (; idx < Math.min(itemOffset + 4, count); idx++)
            {
				int row = idx - itemOffset;
				short entry[] = (short[]) activeList.elementAt(idx);
				Particle source = itemSources[entry[0]];

				if (idx == shopRow)
                {
					drawPressedBevel(x + 13, y + 30 + 25 * row, 140, 25, 10000, false);
                    // For the selected row, the owned count is looked up in itemBag for equipment
                    // and in skillBag otherwise. At rate 50 the row's own count is shown instead.
                    int have = entry[1];
                    
                    if (rate != 50)
                    {
						if (source.getClass() == new Equip().getClass()){
							have = GameScreen.countItem(GameScreen.itemBag, itemSources, entry[0]);
						}else{
							have = GameScreen.countItem(GameScreen.skillBag, itemSources, entry[0]);
						}
                    }

					SpriteRenderer.addText((byte) 4, new StringBuffer().append("拥有:").append(have < 10 ? "0" : "").append(have).toString(), cameraX + 88 + 20, cameraY + (26 - lineHeight) / 2, 20, 0xffd300, 10000);
				}
				int color = idx != shopRow ? 0xffffff : 0;
				SpriteRenderer.addText((byte) 4, source.name, x + 18, y + 30 + (25 - lineHeight) / 2 + 25 * row, 20, color, 10000);
				SpriteRenderer.addText((byte) 4, new StringBuffer().append(source.price * rate / 100).append("").toString(), x + 176 - 30, y + 30 + (25 - lineHeight) / 2 + 25 * row, 24, color, 10000);
			}
			drawScrollBar(x + 176 - 16, y + 40, 88, 245, 4, count, itemOffset, 10000);
		}
		SpriteRenderer.addRegionCulled(249, x, (y + 220) - 17, 0, 0, 150, 48, 36, (byte) 0, 10000);
		SpriteRenderer.addRegionCulled(249, x + 176, (y + 220) - 17, 0, 0, 46, 48, 40, (byte) 1, 10000);
		drawScrollingText(count != 0 ? itemSources[((short[]) activeList.elementAt(shopRow))[0]].desc : "空", 2, cameraX + 4, cameraY + 220 - 60, 170, 26, 0x34e54, 10000);
		drawNavArrowsAlt(x + 6, y + 15, 20, true, true, 10002);
    }
    
	/**
	 * Opens the quantity picker at 1 for the given id, bounded by maxQuantity. The picker reads
	 * returnState to know which list opened it.
	 */
	public void beginSlotChoice(int slot, int maxQuantity)
    {
        this.quantity = 1;
        this.slotIndex = slot;
        this.maxQuantity = maxQuantity;
        setState(stateQuantity);
    }

    /**
     * Shows the quantity between arrows, padded to two digits.
     */
    public void drawQuantity()
    {
        int boxW = 80, boxH = 30;
        int boxX = TileMap.cameraX + 88 - boxW / 2;
        int boxY = TileMap.cameraY + 143 - boxH / 2;

        drawBeveledPanelSmall(boxX, boxY, boxW, boxH, 10000);
        SpriteRenderer.addText((byte) 4, "< " + (quantity < 10 ? "0" : "") + quantity + " >", boxX + boxW / 2, boxY + (boxH - lineHeight) / 2, 17, 0xffffff, 10000);
    }

    /**
     * Startup loader (state 20), with work spread over frames by cursor. Frame 0 creates the pay
     * page and loads NPC data, frame 5 creates the battle scene, frame 10 loads the task items,
     * and frame 38 sets up the store, slot headers and purchase options. The bar is cursor * 176 /
     * 40 pixels wide, and after frame 40 the opening starts with music.
     */
    public void drawStep(Graphics g)
    {
        switch (cursor)
        {
            case 0:
                GameCanvas.payPage = new SmsPayPage();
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
        TileMap.setCamera(0, 0);
        fillBackground(g, 0);
        SpriteRenderer.addRegionCulled(30, 0, 85, 0, 0, (cursor * 176) / 40, 49, 20, (byte) 0, 3);
        if (++cursor > 40)
        {
            DialogBox.play(TileMap.bgmIndex, -1);
            setState(stateStart);
        }
    }

    /**
     * A pending callback is finished before a new one replaces it.
     */
    public static void setCallback(RandomUtil script, String label)
    {
        flushCallback();
        GameCanvas.callbackScript = script;
        GameCanvas.callbackLabel = label;
    }

    /**
     * Runs the stored script label once and clears it. keyPressed calls this when an overlay is
     * closed.
     */
    public static void flushCallback()
    {
        if (callbackScript == null)
        {
            return;
        }
        callbackScript.finishLabel(GameCanvas.callbackLabel);
        callbackScript = null;
        callbackLabel = null;
    }

    /**
     * Like splitText but with any chunk size. size must be positive, and the count is a byte as in
     * splitText.
     */
    public static String[] chunkText(String s, int size)
    {
        byte len = (byte) (s.length() / size + (s.length() % size == 0 ? 0 : 1));
        String chunks[] = new String[len];
        for (int k = 0; k < len; k++)
        {
            chunks[k] = s.substring(k * size, Math.min(k * size + size, s.length()));
        }
        return chunks;
    }

    /**
     * The active frame follows cursor in 23-pixel steps; the inactive frame stays at y.
     */
    public void drawTab(int x, int y, int width, int y1, int layer, boolean active)
    {
        if (active)
        {
            drawFramedPanel(x, y + cursor * 23, buttonRects2[0], true, width, 18, layer);
        }
        else
        {
            drawFramedPanel(x, y, buttonRects2[1], false, width, 18, layer);
        }
    }

    /**
     * State 55 page: shows one entry at a time and turns to the next one after 51 frames.
     */
    public void drawDownloadPage(Graphics g, int x, int y)
    {
        fillBackground(g, 0);
        SpriteRenderer.addImageEntry(gameImageIds[cursor], x + 0, y + 30, 20, (byte) 0, 1);
        SpriteRenderer.addText((byte) 4, gameTitles[cursor], x + 88, y + 90, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
        String blurbLines[] = chunkText(gameBlurbs[cursor], 10);
        for (int k = 0; k < blurbLines.length; k++)
        {
            SpriteRenderer.addText((byte) 4, blurbLines[k], x + 88, y + 110 + k * 20, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
        }
        SpriteRenderer.addText((byte) 4, "免费下载(不含通信费)", x + 88, y + 150, Graphics.TOP | Graphics.HCENTER, 0xffffff, 1);
        int width = (176 - (29 * gameTitles.length + 10 * gameTitles.length - 1)) / 2;
        SpriteRenderer.addImageEntry(289, x + 35, y + 168, 20, (byte) 0, 1);
        // The bar grows 2 pixels per frame as advanceTimer counts up.
        SpriteRenderer.addRectCulled((byte) 1, x + 38, y + 171, advanceTimer * 2, 3, true, 20, 0xff0000, 1);
        if (++advanceTimer > 50)
        {
            advanceTimer = 0;
            cursor = (cursor == gameTitles.length - 1) ? 0 : (cursor + 1);
        }
        SpriteRenderer.addText((byte) 4, "免费下载", 5, 200, 20, 0xffffad, 0);
        SpriteRenderer.addText((byte) 4, "返回菜单", 106, 200, 20, 0xffffad, 0);
    }

    /**
     * Mall (state 101): purchase rows 25 pixels apart with their names, plus a suffix for items
     * already unlocked. Flag 158 picks extraItems with optionCount rows when non-zero, or items
     * with one row fewer when 0.
     */
    public void drawMall(int x, int y)
    {
        SpriteRenderer.addRectCulled((byte) 1, TileMap.cameraX, TileMap.cameraY, 176, 220, true, 20, 0, 0);
        int cameraX = TileMap.cameraX, cameraY = TileMap.cameraY;
        drawSimplePanel(cameraX, cameraY, 0);
        SpriteRenderer.addImageEntry(262, cameraX + 88 - 37, cameraY + 5, 20, (byte) 0, 10000);
        SpriteRenderer.addImageEntry(261, cameraX + 88 - 31, cameraY + 8, 20, (byte) 0, 10000);
        if (Settings.flags[158] == 0)
        {
            for (int row = 0; row < optionCount - 1; row++)
            {
                if (cursor == row)
                {
                    drawButtonFrame(x + 88 - 70, y + 40 + cursor * 25, 145, 24, 11, true);
                    SpriteRenderer.addText((byte) 4, new StringBuffer().append(SmsPayPage.names[items[row]]).append(!SmsPayPage.isLocked(items[row]) ? "已开通" : "").toString(), x + 88, y + 53 + cursor * 25, 33, 0x6f2703, 11);
                }
                else
                {
                    drawButtonFrame(x + 88 - 70, y + 40 + row * 25, 145, 24, 11, false);
                    SpriteRenderer.addText((byte) 4, new StringBuffer().append(SmsPayPage.names[items[row]]).append(!SmsPayPage.isLocked(items[row]) ? "已开通" : "").toString(), x + 88, y + 53 + row * 25, 33, 0, 11);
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
                    SpriteRenderer.addText((byte) 4, new StringBuffer().append(SmsPayPage.names[extraItems[row]]).append(!SmsPayPage.isLocked(extraItems[row]) ? "已开通" : "").toString(), x + 88, y + 53 + cursor * 25, 33, 0x6f2703, 11);
                }
                else
                {
                    drawButtonFrame(x + 88 - 70, y + 40 + row * 25, 145, 24, 11, false);
                    SpriteRenderer.addText((byte) 4, new StringBuffer().append(SmsPayPage.names[extraItems[row]]).append(!SmsPayPage.isLocked(extraItems[row]) ? "已开通" : "").toString(), x + 88, y + 53 + row * 25, 33, 0, 11);
                }
            }
        }
        drawNavArrowsAlt(cameraX, cameraY, 20, true, true, 10000);
    }

    /**
     * Hands the pay page the flag index of a purchase item.
     */
    static void offerPayItem(int itemId)
    {
        payPage.apply(SmsPayPage.flagIndex(itemId));
    }
}
