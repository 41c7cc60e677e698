import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** The shop, the mall, the pay point, the pay page and the services bought through it. */
public class ShopJobsTest {
    static final int UP = GameRunner.UP, DOWN = GameRunner.DOWN, LEFT = GameRunner.LEFT,
            RIGHT = GameRunner.RIGHT, FIRE = GameRunner.FIRE, SOFT_LEFT = GameRunner.SOFT_LEFT,
            SOFT_RIGHT = GameRunner.SOFT_RIGHT;
    static final byte[] LOCKED = {1, 1, 1, 1, 1, 1, 1, 1};



    static Object canvas(GameRunner g) {
        return g.get("GameCanvas", "instance");
    }

    /** Presses arrows; each one moves the hero a tile once it faces that way. */
    static void walk(GameRunner g, int key, int tiles) {
        Object hero = ((Object[]) g.get("GameScreen", "npcs"))[g.getInt("GameScreen", "currentNpc")];
        for (int i = 0; i < tiles; i++) {
            int x = g.getInt(hero, "tileX"), y = g.getInt(hero, "tileY");
            int dx = key == LEFT ? -16 : key == RIGHT ? 16 : 0, dy = key == UP ? -16 : key == DOWN ? 16 : 0;
            g.press(key);
            if (g.getInt(hero, "tileX") == x && g.getInt(hero, "tileY") == y) {
                g.press(key); // the first press only turned the hero
            }
            g.await("a step", () -> g.getInt(hero, "tileX") == x + dx && g.getInt(hero, "tileY") == y + dy
                    && g.getInt(hero, "state") == 0);
        }
    }

    /** Walks up to the merchant, facing him. */
    static void toMerchant(GameRunner g) {
        walk(g, UP, 2);
        walk(g, LEFT, 3);
        walk(g, UP, 4);
    }

    /** Talks to the merchant and picks an entry of his choice: 0 buy items ... 3 sell equipment. */
    static void shop(GameRunner g, int entry, int state) {
        g.press(FIRE);
        g.awaitState(53);
        for (int i = 0; i < entry; i++) {
            g.press(DOWN);
        }
        g.press(FIRE);
        g.awaitState(state);
    }

    /** In a shop list: picks the row, sets the quantity with right presses and confirms. */
    static void trade(GameRunner g, int row, int more) {
        int list = g.state();
        for (int i = 0; i < row; i++) {
            g.press(DOWN);
        }
        g.press(FIRE);
        g.awaitState(29);
        for (int i = 0; i < more; i++) {
            g.press(RIGHT);
        }
        g.press(FIRE);
        g.await("the quantity box to close", () -> g.state() != 29);
        if (g.state() == list) {
            closeMessage(g);
        }
    }

    static void closeMessage(GameRunner g) {
        g.await("a message", () -> (Boolean) g.get("GameCanvas", "hasOverlay"));
        g.press(FIRE);
        g.await("the message to close", () -> !(Boolean) g.get("GameCanvas", "hasOverlay"));
    }

    static String message(GameRunner g) {
        g.await("a message", () -> (Boolean) g.get("GameCanvas", "hasOverlay"));
        return String.join("", (String[]) g.get("GameCanvas", "labels"));
    }

    /** A bag as "id x count" pairs. */
    static String bag(GameRunner g, String name) {
        StringBuilder sb = new StringBuilder();
        for (Object o : (Vector<?>) g.get("GameScreen", name)) {
            sb.append(((short[]) o)[0]).append('x').append(((short[]) o)[1]).append(' ');
        }
        return sb.toString().trim();
    }

    static int gold(GameRunner g) {
        return g.getInt("GameScreen", "gold");
    }

    static byte[] flags(GameRunner g) {
        return (byte[]) g.get("SmsPayPage", "purchaseFlags");
    }

    /** Pays on the pay page (state 100) and waits for the state it goes back to. */
    static void pay(GameRunner g, int back) {
        g.awaitState(100);
        g.press(FIRE);
        g.awaitState(back);
    }

    @Test
    public void theMerchantSellsAndBuysBackItemsAndEquipment() {
        GameRunner g = GameRunner.newGame();
        toMerchant(g);
        g.set("GameScreen", "gold", 1000);
        shop(g, 0, 42); // buyItem 0,1,4
        trade(g, 0, 2); // three 回血药 at 20
        assertEquals(940, gold(g));
        assertEquals("0x3", bag(g, "skillBag"));
        g.press(SOFT_RIGHT);
        g.awaitState(7);
        shop(g, 1, 40); // buyEquip 0,1,2,3,4
        trade(g, 0, 2); // three 木剑 at 50
        assertEquals(790, gold(g));
        assertEquals("0x3", bag(g, "itemBag"));
        g.press(SOFT_RIGHT);
        g.awaitState(7);
        shop(g, 2, 43); // sellItem: the item bag, a quarter of the price each
        trade(g, 0, 1);
        assertEquals(800, gold(g));
        assertEquals("0x1", bag(g, "skillBag"));
        g.press(SOFT_RIGHT);
        g.awaitState(7);
        shop(g, 3, 41); // sellEquip: 50 / 4 = 12 a piece, so three give 36, not 37
        trade(g, 0, 2);
        assertEquals(836, gold(g));
        assertEquals("", bag(g, "itemBag"));
        assertEquals("", bag(g, "equipBag"));
    }

    @Test
    public void aPurchaseStopsAtAStackOf99CountedInItsOwnBag() {
        GameRunner g = GameRunner.newGame();
        toMerchant(g);
        g.set("GameScreen", "gold", 1000);
        ((Vector<Object>) g.get("GameScreen", "skillBag")).addElement(new short[] {0, 97});
        ((Vector<Object>) g.get("GameScreen", "itemBag")).addElement(new short[] {0, 5});
        shop(g, 0, 42);
        trade(g, 0, 5); // at most 2 more
        assertEquals("0x99", bag(g, "skillBag"));
        assertEquals(960, gold(g));
        g.press(SOFT_RIGHT);
        g.awaitState(7);
        shop(g, 1, 40); // 木剑, id 0 too: its 5 in the equipment bag count, the 99 回血药 do not
        trade(g, 0, 3);
        assertEquals("0x9", bag(g, "itemBag"));
        assertEquals(760, gold(g));
    }

    @Test
    public void tooLittleGoldIsRefusedWithThePayPageAndTheBoxComesBack() {
        GameRunner g = GameRunner.newGame();
        toMerchant(g);
        g.set("GameScreen", "gold", 60);
        shop(g, 1, 40);
        trade(g, 0, 1); // two 木剑 cost 100
        assertEquals(100, g.state());
        assertEquals(60, gold(g));
        g.press(SOFT_RIGHT); // back out of the pay page
        g.awaitState(29);
        assertEquals(2, g.getInt(canvas(g), "quantity"));
        g.press(LEFT, FIRE); // one 木剑 for 50
        g.awaitState(40);
        assertEquals(10, gold(g));
        assertEquals("0x1", bag(g, "itemBag"));
    }

    @Test
    public void theMallListsPayItemsAndAnUnpaidOneStaysLocked() {
        GameRunner g = GameRunner.newGame();
        g.press(SOFT_LEFT);
        g.awaitState(101);
        g.press(DOWN, FIRE); // 双倍金钱
        g.awaitState(100);
        assertEquals(1, g.getInt(g.get("GameCanvas", "payPage"), "slot"));
        g.press(FIRE);
        g.awaitState(101);
        assertEquals("支付未成功", message(g));
        assertArrayEquals(LOCKED, flags(g));
        assertArrayEquals(LOCKED, g.records("bs")[3]);
        assertEquals(1, g.getInt("GameScreen", "goldMultiplier"));
        closeMessage(g);
        g.press(SOFT_RIGHT);
        g.awaitState(7);
    }

    @Test
    public void theWishingWellOpensThePayPageAndUnpaidNothingUnlocks() {
        GameRunner g = GameRunner.newGame();
        walk(g, UP, 1);
        walk(g, RIGHT, 2); // facing the well
        g.press(FIRE);
        g.awaitState(10);
        g.await("the whole text", () -> g.getInt("GameCanvas", "revealedCount") >= ((String[]) g.get("GameCanvas", "labels")).length);
        g.press(FIRE); // 投币许愿吧。, then chargePoint 0
        g.awaitState(100);
        assertEquals(0, g.getInt(g.get("GameCanvas", "payPage"), "slot"));
        g.press(FIRE);
        g.awaitState(7);
        assertEquals("支付未成功", message(g));
        assertArrayEquals(LOCKED, flags(g));
        assertArrayEquals(LOCKED, g.records("bs")[3]);
    }

    /**
     * The texts the mall page queues for drawing (drawMall), read from the renderer's queue
     * on the emulator's event thread between two frames, and then taken off the queue.
     */
    static List<String> mallRows(GameRunner g) throws Exception {
        List<String> rows = new ArrayList<String>();
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(g.midlet).callSerially(() -> {
            try {
                int from = g.getInt("SpriteRenderer", "orderCount");
                java.lang.reflect.Method draw = g.cls("GameCanvas").getDeclaredMethod("drawMall", int.class, int.class);
                draw.setAccessible(true);
                draw.invoke(canvas(g), g.getInt("TileMap", "cameraX"), g.getInt("TileMap", "cameraY"));
                int[] order = (int[]) g.get("SpriteRenderer", "slotOrder");
                String[] texts = (String[]) g.get("SpriteRenderer", "texts");
                for (int i = from; i < g.getInt("SpriteRenderer", "orderCount"); i++) {
                    String text = texts[order[i]];
                    if (text != null) {
                        rows.add(text);
                    }
                }
                g.set("SpriteRenderer", "orderCount", (short) from);
            } catch (Exception e) {
                rows.add(e.toString());
            }
            done.countDown();
        });
        assertTrue(done.await(GameRunner.TIMEOUT, TimeUnit.MILLISECONDS));
        return rows;
    }

    @Test
    public void boughtServicesApplyAreMarkedAndAreSavedInRecord4() throws Exception {
        GameRunner g = GameRunner.newGame();
        Object hero = ((Object[]) g.get("GameScreen", "npcs"))[g.getInt("GameScreen", "currentNpc")];
        g.press('0'); // flight is locked: only a tip
        assertEquals("欲获得飞行技能,请按右键在商城里购买", message(g));
        assertEquals(0, g.getInt(hero, "typeId"));
        closeMessage(g);
        g.set("SmsBilling", "paid", true);
        g.press(SOFT_LEFT);
        g.awaitState(101);
        for (int entry = 1; entry <= 4; entry++) { // 双倍金钱, 双倍经验, 飞行技能, then to 提升等级
            for (int i = 0; i < entry; i++) {
                g.press(DOWN); // leaving the page put the cursor back on 0
            }
            int e = entry;
            g.await("the cursor", () -> g.getInt("GameCanvas", "cursor") == e);
            if (entry < 4) {
                g.press(FIRE);
                pay(g, 101);
                closeMessage(g);
            }
        }
        assertEquals(Arrays.asList("开通服务", "双倍金钱已开通", "双倍经验已开通", "飞行技能已开通", "提升等级"), mallRows(g));
        g.press(SOFT_RIGHT);
        g.awaitState(7);
        assertEquals(2, g.getInt("GameScreen", "goldMultiplier")); // gold x2
        assertEquals(2, g.getInt("GameScreen", "expMultiplier")); // exp x2
        assertEquals(40, g.getInt("BattleScene", "levelCap"));
        g.press('0');
        g.await("flight", () -> g.getInt(hero, "typeId") == 55);
        walk(g, LEFT, 1);
        g.press('0');
        g.await("landing", () -> g.getInt(hero, "typeId") == 0);
        // Item 5, the level cap, is offered by a battle; its page is opened directly here.
        java.lang.reflect.Method offer = g.cls("GameCanvas").getDeclaredMethod("offerPayItem", int.class);
        offer.setAccessible(true);
        offer.invoke(null, 5);
        pay(g, 7);
        assertEquals(99, g.getInt("BattleScene", "levelCap"));
        assertArrayEquals(new byte[] {1, 0, 0, 0, 1, 0, 1, 1}, g.records("bs")[3]);
    }

    @Test
    public void record4IsReadBackAtBoot() throws Exception {
        GameRunner g = GameRunner.start();
        RecordStore rs = RecordStore.openRecordStore("bs", true); // as a past run left it
        for (int i = 0; i < 3; i++) {
            rs.addRecord(new byte[4], 0, 4);
        }
        byte[] bought = {1, 0, 1, 1, 1, 0, 1, 1}; // gold x2 and the level cap
        rs.addRecord(bought, 0, bought.length);
        g.press(FIRE);
        g.awaitState(12);
        g.press(SOFT_LEFT);
        g.awaitState(2);
        assertArrayEquals(bought, flags(g));
        assertEquals(2, g.getInt("GameScreen", "goldMultiplier"));
        assertEquals(1, g.getInt("GameScreen", "expMultiplier"));
        assertEquals(99, g.getInt("BattleScene", "levelCap"));
        assertEquals(4, g.records("bs").length);
    }
}
