import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class MapJobsTest {
    static final int UP = GameRunner.UP, DOWN = GameRunner.DOWN, LEFT = GameRunner.LEFT,
            RIGHT = GameRunner.RIGHT, FIRE = GameRunner.FIRE;


    static Object hero(GameRunner g) {
        return ((Object[]) g.get("GameScreen", "npcs"))[g.getInt("GameScreen", "currentNpc")];
    }

    /** Holds an arrow for ms, then waits until the hero stands still on a tile. */
    static void walk(GameRunner g, int key, long ms) {
        g.hold(key, ms);
        g.await("the hero to stop", () -> g.getInt(hero(g), "state") == 0);
    }

    /** Short presses, one tile each, waiting for each step to end. */
    static void steps(GameRunner g, int... keys) {
        for (int k : keys) {
            walk(g, k, 100);
        }
    }

    static void assertAt(GameRunner g, int x, int y) {
        assertEquals(x + "," + y, g.getInt(hero(g), "posX") + "," + g.getInt(hero(g), "posY"));
    }

    /** The page shown in the text box (state 10), once it is all revealed. */
    static String page(GameRunner g) {
        g.awaitState(10);
        String[] l = (String[]) g.get("GameCanvas", "labels");
        int from = g.getInt("GameCanvas", "pageStart"), to = Math.min(from + 18, l.length);
        g.await("the whole page", () -> g.getInt("GameCanvas", "revealedCount") >= to);
        return String.join("", Arrays.copyOfRange(l, from, to));
    }

    /** Reads a one-page text and closes it with fire. */
    static String read(GameRunner g) {
        String s = page(g);
        g.press(FIRE);
        g.await("the text box to close", () -> g.state() != 10);
        return s;
    }

    static int gold(GameRunner g) {
        return g.getInt("GameScreen", "gold");
    }

    @Test
    public void walkingStopsOnTheNextTileAndWallsAndNpcsBlock() {
        GameRunner g = GameRunner.newGame();
        assertAt(g, 80, 176); // column 5, row 10 (bottom edge)
        walk(g, 50, 100); // a short press of '2': one tile up, then the hero stops
        assertAt(g, 80, 160);
        walk(g, UP, 2000); // the chief at row 6 blocks: the hero stops under him
        assertAt(g, 80, 128);
        walk(g, LEFT, 3000); // the wall in column 0
        assertAt(g, 16, 128);
    }

    @Test
    public void anExitLoadsTheNextSceneAndTheCameraFollows() {
        GameRunner g = GameRunner.newGame();
        steps(g, UP, UP, UP, RIGHT, RIGHT, RIGHT, RIGHT);
        g.press(RIGHT); // onto the door at (10,7)
        g.awaitState(1); // the loading screen
        g.await("scene 57", () -> g.state() == 7 && g.getInt("GameScreen", "sceneId") == 57
                && (Boolean) g.get("Settings", "sceneReady"));
        assertAt(g, 16, 128);
        // the scene file: map info, NPC blocks (block 0 is the hero), events
        assertEquals(57, g.getInt("TileMap", "mapId"));
        assertEquals(16, ((int[]) g.get("TileMap", "mapSize"))[0]);
        Object[] npcs = (Object[]) g.get("GameScreen", "npcs");
        assertEquals(3, npcs.length);
        assertEquals("老人", g.get(npcs[2], "name"));
        assertEquals(144, g.getInt(npcs[2], "posX"));
        assertEquals(3, ((Object[]) g.get("Settings", "commonEvents")).length);
        walk(g, RIGHT, 1200);
        int x = g.getInt(hero(g), "posX");
        assertTrue(x > 80);
        g.await("the camera", () -> g.getInt("TileMap", "cameraX") == Math.min(x + 8 - 88, 80));
        walk(g, RIGHT, 5000); // to the east wall; the camera stops at the map's edge
        assertAt(g, 224, 128);
        walk(g, DOWN, 5000);
        assertAt(g, 224, 304);
        g.await("the camera at the corner", () -> g.getInt("TileMap", "cameraX") == 256 - 176
                && g.getInt("TileMap", "cameraY") == 320 - 220);
    }

    static Object eval(GameRunner g, String method, String exp) throws Exception {
        Method m = g.cls("RandomUtil").getDeclaredMethod(method, String.class);
        m.setAccessible(true);
        return m.invoke(null, exp);
    }

    @Test
    public void theChiefsScriptBranchesOnTheChoiceAndOnFlags() throws Exception {
        GameRunner g = GameRunner.newGame();
        steps(g, UP, UP, UP);
        g.press(FIRE); // facing the chief: talk
        assertEquals("村长：你好，年轻人。", read(g));
        g.awaitState(53); // the choice 好的 / 不了
        g.press(DOWN, FIRE);
        assertEquals("村长：那就算了。", read(g));
        assertEquals(0, gold(g));
        g.press(FIRE); // again, and accept
        read(g);
        g.awaitState(53);
        g.press(DOWN, UP, FIRE);
        g.await("the gift", () -> gold(g) == 300);
        g.press(FIRE); // closes the "获得金钱" message
        assertEquals("村长：山贼就在左下方。", read(g));
        assertEquals(1, ((List<?>) g.get("GameScreen", "activeTasks")).size());
        // the variables the script set, read by the script's own expression rules
        assertEquals(100, eval(g, "evalExpression", "money-100*2")); // right to left: 300-(100*2)
        assertEquals(true, eval(g, "evalCondition", "event[2]=1&!(money<300)"));
        g.press(FIRE); // accepting again: event[2] is set, no second gift, no second quest
        read(g);
        g.awaitState(53);
        g.press(FIRE);
        assertEquals("村长：山贼就在左下方。", read(g));
        assertEquals(300, gold(g));
        assertEquals(1, ((List<?>) g.get("GameScreen", "activeTasks")).size());
        ((short[]) g.get("Settings", "flags"))[3] = 1; // the bandit's event done (a won battle)
        g.press(FIRE);
        assertEquals("村长：多谢你赶走了山贼。", read(g));
        assertEquals("[2]", g.get("GameScreen", "activeTasks").toString()); // only the finished quest
    }

    @Test
    public void theInnFillsEveryHerosHpAndMp() throws Exception {
        GameRunner g = GameRunner.newGame();
        Object[] heroes = (Object[]) g.get("GameScreen", "heroes");
        for (Object h : heroes) {
            for (String f : new String[] {"hp", "mp"}) {
                Field fl = h.getClass().getDeclaredField(f);
                fl.setAccessible(true);
                fl.setInt(h, 1);
            }
        }
        steps(g, UP, UP, RIGHT, RIGHT, RIGHT, UP, UP, UP, UP);
        g.press(FIRE); // facing the innkeeper at (8,3)
        g.awaitState(53);
        g.press(FIRE); // 住店
        assertEquals("店主：体力已经恢复。欢迎下次再来，路", page(g));
        g.press(FIRE); // the second page
        g.await("page 2", () -> g.getInt("GameCanvas", "pageStart") == 18);
        assertEquals("上小心。", read(g));
        for (Object h : heroes) {
            assertEquals(h.getClass().getMethod("maxHp").invoke(h), g.get(h, "hp"));
            assertEquals(h.getClass().getMethod("maxMp").invoke(h), g.get(h, "mp"));
        }
    }
}
