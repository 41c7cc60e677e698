/*
 * Drives the game through GameRunner by pressing keys and then waiting for the state number each
 * press should lead to, reading fields by class name or instance to check results. The helpers
 * build on each other: title() boots to the title menu, map() starts a new game from it, and
 * systemMenu() opens the system tab from the map. Each helper waits for a state before the next
 * press, so the following key lands on the intended screen. The web-link tests read the URLs
 * GameRunner recorded and check that the MIDlet is destroyed afterward.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import org.junit.Test;

/** Boot, the title menu and its screens, the system menu, pause, and the two web links. */
public class TitleJobsTest {
    /**
     * Key codes copied from GameRunner so the tests can name keys without a prefix.
     */
    static final int UP = GameRunner.UP, DOWN = GameRunner.DOWN, LEFT = GameRunner.LEFT,
            RIGHT = GameRunner.RIGHT, FIRE = GameRunner.FIRE, SOFT_LEFT = GameRunner.SOFT_LEFT,
            SOFT_RIGHT = GameRunner.SOFT_RIGHT;

    /** Boots to the title menu, answering the sound prompt with the given key. */
    static GameRunner title(int soundKey) {
        GameRunner g = GameRunner.start();
        // Boot starts in state -3; each logo press is answered before the next press is sent.
        g.press(FIRE); // first logo
        g.awaitState(-1);
        g.press(FIRE); // second logo
        g.awaitState(12);
        g.press(soundKey);
        g.awaitState(2);
        return g;
    }

    /** New game from the title, up to the map of scene 56. */
    static GameRunner map() {
        GameRunner g = title(SOFT_LEFT);
        g.press(FIRE);
        // State 7 is the same state the init-event test checks with scene 56, so the map is ready
        // for input.
        g.awaitState(7);
        return g;
    }

    /** From the map: right soft, the menu's last tab (system), opened; its cursor on entry 0. */
    static void systemMenu(GameRunner g) {
        g.press(SOFT_RIGHT);
        g.awaitState(3);
        // On the menu, left wraps from the first tab to the last, which is the state 39 awaited
        // here.
        g.press(LEFT);
        g.awaitState(39);
        g.press(FIRE);
        // The canvas field cancelable turns true once the system menu accepts input; it is cast to
        // Boolean because get returns Object.
        g.await("the system menu open", () -> (Boolean) g.get(canvas(g), "cancelable"));
    }

    static Object canvas(GameRunner g) {
        return g.get("GameCanvas", "instance");
    }

    /**
     * obj is either a class name, for a static field, or an instance. The value is read as Number
     * so byte, short and int fields compare alike.
     */
    static void awaitInt(GameRunner g, Object obj, String field, int value) {
        g.await(field + " " + value, () -> ((Number) (obj instanceof String
                ? g.get((String) obj, field) : g.get(obj, field))).intValue() == value);
    }

    /** Title entries move with right / left; fire opens the entry under the cursor. */
    static void openEntry(GameRunner g, int entry) {
        // Starting from entry 0, entry n takes n right presses; for example, openEntry(g, 2)
        // presses right twice, then waits for cursorIndex 2.
        for (int i = 0; i < entry; i++) {
            g.press(RIGHT);
        }
        // Waiting for the cursor before fire keeps fire from opening an earlier entry while the
        // moves are still pending.
        awaitInt(g, canvas(g), "cursorIndex", entry);
        g.press(FIRE);
    }

    @Test
    public void bootSkipsLogosLoadsAndMakesTheStore() {
        GameRunner g = GameRunner.start();
        assertEquals(-3, g.state());
        g.press('0'); // any key skips a logo
        g.awaitState(-1);
        g.press(UP);
        g.awaitState(12); // "是否打开声音？"
        g.press(SOFT_LEFT); // sound on
        g.awaitState(20); // loading bar
        g.awaitState(2);
        assertEquals(50, g.getInt("DialogBox", "volume"));
        // Records of the store named bs: three save slots of four zero bytes, plus a fourth record
        // holding the purchase flags.
        byte[][] bs = g.records("bs");
        assertEquals(4, bs.length);
        for (int i = 0; i < 3; i++) {
            assertArrayEquals(new byte[4], bs[i]); // empty slot: no date
        }
        assertArrayEquals((byte[]) g.get("SmsPayPage", "purchaseFlags"), bs[3]);
    }

    @Test
    public void newGameRunsTheInitEventAndHandsOverControl() {
        GameRunner g = title(FIRE); // fire also answers "sound on"
        assertEquals(50, g.getInt("DialogBox", "volume"));
        g.press(FIRE);
        g.awaitState(1); // loading screen
        g.awaitState(7);
        assertEquals(56, g.getInt("GameScreen", "sceneId"));
        assertArrayEquals(new byte[] {0, 1, 2, 3, 4}, (byte[]) g.get("GameScreen", "teamIds"));
        assertArrayEquals(new byte[] {0, 1, 2}, (byte[]) g.get("GameScreen", "partyIds"));
        // The init event sets element 1 of Settings.flags to 1.
        assertEquals(1, ((short[]) g.get("Settings", "flags"))[1]);
        Object hero = ((Object[]) g.get("GameScreen", "npcs"))[0];
        assertEquals(80, ((Number) g.get(hero, "posX")).intValue());
        assertEquals(176, ((Number) g.get(hero, "posY")).intValue());
        g.press(UP, UP); // the first press may only turn the hero
        g.await("the hero walking up", () -> ((Number) g.get(hero, "posY")).intValue() < 176);
    }

    @Test
    public void soundOffThenTitleVolumeStepsByTwenty() {
        // Sound off leaves volume at 0, so the steps below can be read from zero: 0, 20, 40.
        GameRunner g = title(SOFT_RIGHT); // sound off
        assertEquals(0, g.getInt("DialogBox", "volume"));
        // Entry 2 is the volume screen, state 4.
        openEntry(g, 2);
        g.awaitState(4);
        g.press(RIGHT);
        awaitInt(g, "DialogBox", "volume", 20);
        g.press(RIGHT);
        awaitInt(g, "DialogBox", "volume", 40);
        g.press(SOFT_RIGHT);
        g.awaitState(2);
        // Leaving with right soft keeps the new volume rather than restoring 0.
        assertEquals(40, g.getInt("DialogBox", "volume"));
    }

    @Test
    public void menuVolumeClampsAtZeroAndHundred() {
        GameRunner g = map();
        systemMenu(g);
        // Two downs move the system menu cursor from entry 0 to entry 2.
        g.press(DOWN, DOWN, FIRE); // sub 2: volume
        g.awaitState(4);
        // With sound on the volume starts at 50, and steps of 20 stop at 100 instead of going to
        // 110.
        g.press(RIGHT, RIGHT, RIGHT); // 50 70 90 100
        awaitInt(g, "DialogBox", "volume", 100);
        g.press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT); // 80 60 40 20 0 0
        awaitInt(g, "DialogBox", "volume", 0);
        g.press(SOFT_RIGHT);
        g.awaitState(39);
    }

    @Test
    public void helpPagesTurnWithLeftAndRight() {
        GameRunner g = title(FIRE);
        openEntry(g, 3);
        g.awaitState(5);
        Object c = canvas(g);
        assertEquals(4, ((Number) g.get(c, "listLength")).intValue());
        // Five presses on four pages: the cursor stops at index 3 and does not wrap.
        g.press(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        awaitInt(g, "GameCanvas", "cursor", 3); // stops on the last page
        g.press(LEFT);
        awaitInt(g, "GameCanvas", "cursor", 2);
        g.press(SOFT_RIGHT);
        g.awaitState(2);
    }

    @Test
    public void aboutPagesTurn() {
        GameRunner g = title(FIRE);
        openEntry(g, 4);
        g.awaitState(6);
        Object c = canvas(g);
        assertEquals(2, ((Number) g.get(c, "listLength")).intValue());
        // Two pages, so the second right press leaves the cursor on index 1.
        g.press(RIGHT, RIGHT);
        awaitInt(g, "GameCanvas", "cursor", 1);
        // On the about screen, left soft returns to the title, while help uses right soft.
        g.press(SOFT_LEFT);
        g.awaitState(2);
    }

    @Test
    public void systemMenuReturnsToTitleAndANewGameStartsAgain() {
        GameRunner g = map();
        systemMenu(g);
        g.press(DOWN, DOWN, DOWN, FIRE); // sub 3
        g.awaitState(21); // "正在返回主界面"
        g.awaitState(2);
        // After returning, a single fire again starts a new game at scene 56.
        g.press(FIRE); // the title works as at boot
        g.awaitState(7);
        assertEquals(56, g.getInt("GameScreen", "sceneId"));
    }

    @Test
    public void exitDestroysTheMidlet() {
        GameRunner g = title(FIRE);
        openEntry(g, 6);
        g.awaitState(19); // "正在退出..."
        g.await("the MIDlet destroyed", g::destroyed);
        // Exiting opens no web page.
        assertTrue(GameRunner.urls().isEmpty());
    }

    @Test
    public void pauseShowsPauseScreenAndRightSoftResumes() throws Exception {
        GameRunner g = map();
        Object hero = ((Object[]) g.get("GameScreen", "npcs"))[0];
        g.pause(); // the phone pauses the MIDlet
        g.awaitState(9); // "暂 停"
        g.resume();
        g.press(FIRE);
        // Fire is ignored on the pause screen; the state stays 9.
        assertEquals(9, g.state()); // only right soft leaves
        g.press(SOFT_RIGHT);
        g.awaitState(7);
        // The hero has not moved while paused and resumed.
        assertEquals(176, ((Number) g.get(hero, "posY")).intValue());
        Display d = Display.getDisplay(g.midlet);
        Displayable c = g.current();
        // Hiding the canvas behind another screen also leads to the pause screen, without calling
        // pause().
        d.setCurrent(new Form("call")); // the phone hides the canvas
        g.awaitState(9);
        d.setCurrent(c);
        g.press(SOFT_RIGHT);
        g.awaitState(7);
    }

    @Test
    public void payPageIsNotCoveredByThePauseScreen() throws Exception {
        GameRunner g = map();
        g.press(SOFT_LEFT); // mall
        g.awaitState(101);
        g.press(FIRE);
        g.awaitState(100); // pay page
        g.pause();
        Display d = Display.getDisplay(g.midlet);
        Displayable c = g.current();
        d.setCurrent(new Form("call"));
        // Waits until the form is current before restoring the canvas, so the hide really takes
        // effect.
        g.await("the form shown", () -> g.current() != c);
        d.setCurrent(c);
        g.resume();
        g.await("the canvas shown", () -> g.current() == c);
        // On the pay page, neither the pause call nor the hide moves the state to 9.
        assertEquals(100, g.state());
        g.press(SOFT_RIGHT); // to the mall; from the pause screen it would go to 100

        g.awaitState(101);
    }

    @Test
    public void moreGamesOpensThePickedGamesPage() {
        GameRunner g = title(FIRE);
        g.press(SOFT_RIGHT);
        g.awaitState(55);
        // The cursor starts on 0 and left wraps around to index 3.
        g.press(LEFT); // wraps to the last of the four games
        awaitInt(g, "GameCanvas", "cursor", 3);
        g.press(SOFT_LEFT);
        g.await("a URL", () -> !GameRunner.urls().isEmpty());
        List<String> urls = GameRunner.urls();
        assertEquals(1, urls.size());
        String url = urls.get(0);
        // The picked index 3 appears in the pay code, and the series value comes from the
        // descriptor.
        assertTrue(url, url.contains("PAY_CODE_3") && url.contains("brand=Nokia")
                && url.endsWith("series=N1")); // Term from the .jad
        g.await("the MIDlet destroyed", g::destroyed);
    }

    @Test
    public void portalLinkCarriesBrandAndTerm() {
        GameRunner g = title(FIRE);
        openEntry(g, 5);
        g.await("a URL", () -> !GameRunner.urls().isEmpty());
        // The whole list is compared as one string, so exactly one URL was opened.
        assertEquals("[http://pay.exampleNokia&series=N1]", GameRunner.urls().toString());
        g.await("the MIDlet destroyed", g::destroyed);
    }
}
