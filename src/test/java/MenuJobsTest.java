import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.util.Vector;
import org.junit.Test;

/** The game menu: status, equipment, items, skills and the party order. */
public class MenuJobsTest {
    static final int UP = GameRunner.UP, DOWN = GameRunner.DOWN, LEFT = GameRunner.LEFT,
            RIGHT = GameRunner.RIGHT, FIRE = GameRunner.FIRE, SOFT_RIGHT = GameRunner.SOFT_RIGHT;

    /** A new game on the map with the party of the init event (heroes 0-4, all full). */

    /** Opens the menu on the map and moves to a tab (0 status ... 3 party order). */
    static void menu(GameRunner g, int tab, int state) {
        g.press(SOFT_RIGHT);
        g.awaitState(3);
        for (int i = 0; i < tab; i++) {
            g.press(RIGHT);
        }
        g.awaitState(state);
    }

    /** Puts n of an item (bag "skillBag", table "items") or a piece ("itemBag", "equips") in a bag. */
    static void give(GameRunner g, String bag, String table, int id, int n) throws Throwable {
        Class<?> gs = g.cls("GameScreen");
        Class<?> pa = java.lang.reflect.Array.newInstance(g.cls("Particle"), 0).getClass();
        MethodHandles.lookup().unreflect(gs.getMethod("addItemToBag", Vector.class, pa, int.class,
                int.class, boolean.class)).invoke(g.get("GameScreen", bag), g.get("GameScreen", table), id, n, false);
    }

    /** How many of id the bag holds; 0 when it has no entry. */
    static int count(GameRunner g, String bag, int id) {
        for (Object e : (Vector<?>) g.get("GameScreen", bag)) {
            if (((short[]) e)[0] == id) {
                return ((short[]) e)[1];
            }
        }
        return 0;
    }

    /** The hero in party slot i. */
    static Object hero(GameRunner g, int i) {
        return ((Object[]) g.get("GameScreen", "heroes"))[((byte[]) g.get("GameScreen", "teamIds"))[i]];
    }

    static void set(Object o, String f, int v) throws Exception {
        Field fl = o.getClass().getDeclaredField(f);
        fl.setAccessible(true);
        fl.setInt(o, v);
    }

    /** One tile in the key's direction (a first press may only turn the hero). */
    static void walk(GameRunner g, int key) {
        Object h = ((Object[]) g.get("GameScreen", "npcs"))[g.getInt("GameScreen", "currentNpc")];
        int x0 = g.getInt(h, "tileX"), y0 = g.getInt(h, "tileY");
        int x = x0 + (key == LEFT ? -16 : key == RIGHT ? 16 : 0), y = y0 + (key == UP ? -16 : key == DOWN ? 16 : 0);
        g.press(key);
        if (g.getInt(h, "tileX") == x0 && g.getInt(h, "tileY") == y0) {
            g.press(key);
        }
        g.await("a step", () -> g.getInt(h, "tileX") == x && g.getInt(h, "tileY") == y && g.getInt(h, "state") == 0);
    }

    static Object canvas(GameRunner g) {
        return g.get("GameCanvas", "instance");
    }

    /** The message shown over the screen; fire closes it. */
    static String message(GameRunner g) {
        g.await("a message", () -> (Boolean) g.get("GameCanvas", "hasOverlay"));
        String s = String.join("", (String[]) g.get("GameCanvas", "labels"));
        g.press(FIRE);
        g.await("the message to close", () -> !(Boolean) g.get("GameCanvas", "hasOverlay"));
        return s;
    }

    @Test
    public void statusShowsEachHeroInTurn() {
        GameRunner g = GameRunner.newGame();
        menu(g, 0, 3);
        g.await("李青's status", () -> g.getInt(canvas(g), "life") == 120);
        g.press(FIRE, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT); // the fifth right stays on the last hero
        assertEquals(4, g.getInt(canvas(g), "selectedIndex"));
        // the screen reads the stats of 周明: max HP, max MP, attack, defense, speed, exp to next
        g.await("周明's status", () -> g.getInt(canvas(g), "life") == 110);
        Object c = canvas(g);
        assertArrayEquals(new int[] {1, 110, 50, 18, 9, 11, 80}, new int[] {g.getInt(c, "statLevel"),
                g.getInt(c, "life"), g.getInt(c, "statMaxMp"), g.getInt(c, "attack"), g.getInt(c, "statDefense"),
                g.getInt(c, "statSpeed"), g.getInt(c, "statNextExp")});
    }

    @Test
    public void equipAndUnequipAPiece() throws Throwable {
        GameRunner g = GameRunner.newGame();
        give(g, "itemBag", "equips", 0, 1); // 木剑, attack +5, slot 0
        Object li = hero(g, 0);
        menu(g, 1, 26);
        g.press(FIRE, FIRE); // 李青, slot 0: the list 卸下, 木剑
        g.await("the list", () -> (Boolean) g.get(canvas(g), "assignMode"));
        g.press(DOWN, FIRE);
        g.await("木剑 worn", () -> ((short[]) g.get(li, "equipSlots"))[0] == 0);
        assertEquals(0, count(g, "itemBag", 0));
        g.await("attack 25", () -> g.getInt(canvas(g), "attack") == 25);
        g.press(FIRE, FIRE); // the list again, row 0 卸下
        g.await("木剑 off", () -> ((short[]) g.get(li, "equipSlots"))[0] == -1);
        assertEquals(1, count(g, "itemBag", 0));
        g.await("attack 20", () -> g.getInt(canvas(g), "attack") == 20);
    }

    @Test
    public void equipNeedsTheLevelAndSwapsTheOldPieceBack() throws Throwable {
        GameRunner g = GameRunner.newGame();
        give(g, "itemBag", "equips", 0, 1);
        give(g, "itemBag", "equips", 4, 1); // 铁剑, attack +12, needs level 5
        Object li = hero(g, 0);
        menu(g, 1, 26);
        g.press(FIRE, FIRE, DOWN, FIRE); // 木剑 on
        g.await("木剑 worn", () -> ((short[]) g.get(li, "equipSlots"))[0] == 0);
        g.press(FIRE, DOWN, FIRE); // the list 卸下, 铁剑: level 1 is too low
        assertEquals("需要等级5", message(g));
        assertEquals(0, ((short[]) g.get(li, "equipSlots"))[0]);
        assertEquals(1, count(g, "itemBag", 4));
        set(li, "level", 5);
        g.press(FIRE);
        g.await("铁剑 worn", () -> ((short[]) g.get(li, "equipSlots"))[0] == 4);
        assertEquals(0, count(g, "itemBag", 4));
        assertEquals(1, count(g, "itemBag", 0));
        g.await("attack 32", () -> g.getInt(canvas(g), "attack") == 32);
    }

    @Test
    public void potionsHealTheTargetAndTheEmptyStackLeaves() throws Throwable {
        GameRunner g = GameRunner.newGame();
        give(g, "skillBag", "items", 0, 2); // 回血药, +50 HP
        give(g, "skillBag", "items", 1, 1);
        Object yue = hero(g, 1), wu = hero(g, 2);
        set(yue, "hp", 10);
        set(wu, "hp", 20);
        menu(g, 2, 31);
        g.press(FIRE, FIRE); // the first entry, 回血药
        g.awaitState(35);
        g.press(RIGHT, FIRE); // on 林月
        assertEquals("你使用了一个回血药", message(g));
        assertEquals(60, g.getInt(yue, "hp"));
        assertEquals(20, g.getInt(wu, "hp"));
        assertEquals(1, count(g, "skillBag", 0));
        g.press(RIGHT, FIRE); // on 赵武: the last one
        g.awaitState(31);
        assertEquals(70, g.getInt(wu, "hp"));
        assertEquals(1, ((Vector<?>) g.get("GameScreen", "skillBag")).size());
        assertEquals(1, count(g, "skillBag", 1));
    }

    @Test
    public void aFullTargetIsRefusedAndABookTeaches() throws Throwable {
        GameRunner g = GameRunner.newGame();
        give(g, "skillBag", "items", 0, 1);
        give(g, "skillBag", "items", 4, 1); // 技能书: skill 21 火球
        set(hero(g, 1), "hp", 10); // someone else is hurt
        Object li = hero(g, 0);
        menu(g, 2, 31);
        g.press(FIRE, FIRE);
        g.awaitState(35);
        g.press(FIRE); // on 李青, who is full
        assertEquals("你的血是满的", message(g));
        assertEquals(1, count(g, "skillBag", 0));
        assertEquals(10, g.getInt(hero(g, 1), "hp"));
        g.press(SOFT_RIGHT, DOWN, FIRE); // back to the list, 技能书
        g.await("the target row", () -> g.state() == 35 && g.getInt(canvas(g), "listRow") == 1);
        g.press(FIRE);
        assertEquals("你学会了火球", message(g));
        assertArrayEquals(new byte[] {0, 1, 21}, (byte[]) g.get(li, "skillList"));
        g.awaitState(31);
        assertEquals(0, count(g, "skillBag", 4));
    }

    @Test
    public void aHealingSkillHealsAndCostsMp() throws Throwable {
        GameRunner g = GameRunner.newGame();
        Object li = hero(g, 0), yue = hero(g, 1);
        set(yue, "hp", 10);
        menu(g, 0, 3);
        g.press(FIRE, FIRE); // 李青's skills
        g.awaitState(36);
        g.press(DOWN, FIRE); // 治疗: 5 MP, +50 HP to one member
        g.awaitState(32);
        g.press(RIGHT, FIRE); // on 林月
        g.await("林月 healed", () -> g.getInt(yue, "hp") == 60);
        assertEquals(35, g.getInt(li, "mp"));
        assertEquals(32, g.state()); // 35 MP still pays for another
    }

    @Test
    public void battleSkillsAndSkillsWithoutMpAreRefused() throws Throwable {
        GameRunner g = GameRunner.newGame();
        Object li = hero(g, 0);
        menu(g, 0, 3);
        g.press(FIRE, FIRE);
        g.awaitState(36);
        g.press(FIRE); // 重击 is for battles
        assertEquals("战斗中使用", message(g));
        set(li, "mp", 3);
        g.press(DOWN, FIRE); // 治疗 needs 5 MP
        assertEquals("法力不足", message(g));
        assertEquals(36, g.state());
        assertEquals(3, g.getInt(li, "mp"));
    }

    @Test
    public void theFirstThreeInTheOrderFight() {
        GameRunner g = GameRunner.newGame();
        menu(g, 3, 52);
        g.press(FIRE, DOWN, FIRE); // front slot 1 (林月) ...
        g.press(DOWN, DOWN, DOWN, FIRE); // ... swaps with slot 3 (孙灵)
        g.await("the swap", () -> ((byte[]) g.get("GameScreen", "teamIds"))[1] == 3);
        assertArrayEquals(new byte[] {0, 3, 2, 1, 4}, (byte[]) g.get("GameScreen", "teamIds"));
        assertArrayEquals(new byte[] {0, 3, 2}, (byte[]) g.get("GameScreen", "partyIds"));
        g.press(SOFT_RIGHT, SOFT_RIGHT);
        g.await("the map", () -> g.state() == 7 && (Boolean) g.get("Settings", "sceneReady"));
        walk(g, UP);
        walk(g, LEFT);
        walk(g, LEFT); // facing the bandit
        g.press(FIRE);
        g.awaitState(10);
        g.await("the whole text", () -> g.getInt("GameCanvas", "revealedCount")
                >= ((String[]) g.get("GameCanvas", "labels")).length);
        g.press(FIRE);
        g.awaitState(22);
        Object[] side = (Object[]) g.get("BattleScene", "party"); // the party's side
        assertArrayEquals(new Object[] {hero(g, 0), hero(g, 1), hero(g, 2)}, side);
    }
}
