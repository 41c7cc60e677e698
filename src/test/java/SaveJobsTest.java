/*
 * Plays the game through its keys to check saving, loading, continuing after a restart, the quest
 * log and the ending script, reading and setting game fields through GameRunner reflection.
 * Helpers reach the title or the map, walk tile by tile, page through scripts and open the system
 * menu, waiting on game states rather than fixed delays except in toMap. saved() joins every field
 * a save slot keeps into one string, so a load is checked by comparing two strings. title() can
 * fill the record store "bs" before the title is passed, so a second GameRunner acts as a restart
 * on the same phone.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Save, continue, quest log and ending, played with the keys. */
public class SaveJobsTest {
    /**
     * Hero fields that saved() prints for each hero and that the continue test overwrites; index 0
     * must stay "level", because that test gives it a small value instead of a 200-range one.
     */
    static final String[] STATS = {"level", "baseMaxHp", "baseMaxMp", "hp", "mp", "baseAttack",
            "baseDefense", "baseSpeed", "baseLuck", "statCol6", "exp", "nextLevelExp"};

    /**
     * Returns at state 2; with a null store the game starts with whatever store it makes itself.
     */
    static GameRunner title(byte[][] store) throws Exception {
        GameRunner g = GameRunner.start();
        // Records are added before the first key press, so the game finds them as if an earlier
        // run had written them, with the ids following this array's order.
        if (store != null) { // the phone kept the store of an earlier run
            RecordStore rs = RecordStore.openRecordStore("bs", true);
            for (byte[] r : store) {
                rs.addRecord(r, 0, r.length);
            }
        }
        // Fire leaves the splash for state 12, and the left soft key moves on to state 2, where
        // newGame's fire and the continue entry are chosen.
        g.press(GameRunner.FIRE);
        g.awaitState(12);
        g.press(GameRunner.SOFT_LEFT);
        g.awaitState(2);
        return g;
    }

    static GameRunner newGame() throws Exception {
        GameRunner g = title(null);
        g.press(GameRunner.FIRE);
        awaitMap(g);
        return g;
    }

    /**
     * State 7 alone is not enough: a scene change can show state 7 before the scene is loaded, so
     * sceneReady is also required.
     */
    static void awaitMap(GameRunner g) {
        g.await("the map", () -> g.state() == 7 && (Boolean) g.get("Settings", "sceneReady"));
    }

    @SuppressWarnings("unchecked")
    static Vector<Object> vector(GameRunner g, String name) {
        return (Vector<Object>) g.get("GameScreen", name);
    }

    /**
     * Array.get reads the npcs array whatever its element type, and currentNpc picks the one the
     * player steers.
     */
    static Object hero(GameRunner g) {
        return Array.get(g.get("GameScreen", "npcs"), g.getInt("GameScreen", "currentNpc"));
    }

    /**
     * Pixel coordinates become tile coordinates; the +1 on y puts a y one pixel short of a tile
     * line into the next row, e.g. tileY 111 gives row 7 where 111 / 16 alone gives 6.
     */
    static int[] tile(GameRunner g) {
        Object h = hero(g);
        return new int[] {((Number) g.get(h, "tileX")).intValue() / 16,
                (((Number) g.get(h, "tileY")).intValue() + 1) / 16};
    }

    /**
     * Moves n whole tiles; a zero or negative n makes no step at all.
     */
    static void walk(GameRunner g, int key, int n) {
        int dx = key == GameRunner.LEFT ? -1 : key == GameRunner.RIGHT ? 1 : 0;
        int dy = key == GameRunner.UP ? -1 : key == GameRunner.DOWN ? 1 : 0;
        for (int i = 0; i < n; i++) {
            int[] t = tile(g);
            g.press(key);
            // Compares tiles after the first press: an unchanged tile means the press only turned
            // the hero, so one more press is needed for the step.
            if (Arrays.equals(tile(g), t)) {
                g.press(key); // the first press may only turn the hero
            }
            // Waits until the hero stands exactly one tile further along dx, dy, so the next loop
            // round starts from the new tile.
            g.await("a step", () -> tile(g)[0] == t[0] + dx && tile(g)[1] == t[1] + dy);
        }
    }

    /**
     * Reaches scene 57 from the start position by going up to row 8, right to column 9, and one
     * more right onto the door.
     */
    static void toScene57(GameRunner g) {
        walk(g, GameRunner.UP, tile(g)[1] - 8);
        walk(g, GameRunner.RIGHT, 9 - tile(g)[0]);
        g.press(GameRunner.RIGHT); // onto the door
        g.await("scene 57", () -> g.getInt("GameScreen", "sceneId") == 57);
        awaitMap(g);
    }

    /** Pages through text boxes and messages until the map stays free of them. */
    static void toMap(GameRunner g) {
        // Polls about every 150 ms for up to 30 rounds; still counts quiet rounds in a row and is
        // reset by every fire press, so a text box that opens late is paged too.
        for (int i = 0, still = 0; i < 30; i++) {
            if (g.state() != 7 || (Boolean) g.get("GameCanvas", "hasOverlay")) {
                g.press(GameRunner.FIRE);
                still = 0;
            } else if (++still == 3) {
                return;
            }
            GameRunner.sleep(150);
        }
        throw new AssertionError("still in a script, state " + g.state());
    }

    /** Faces an NPC and talks; with choose, pages to its choice and takes the first answer. */
    static void talk(GameRunner g, int face, boolean choose) {
        g.press(face, GameRunner.FIRE);
        // State 10 is a text box and 53 a choice; a talk can open on either.
        g.await("a text or choice", () -> g.state() == 10 || g.state() == 53);
        if (choose) {
            // Pages the text with at most ten presses, and the later fire takes the choice's first
            // answer because the cursor starts on it.
            for (int i = 0; i < 10 && g.state() == 10; i++) {
                g.press(GameRunner.FIRE);
            }
            g.awaitState(53);
            g.press(GameRunner.FIRE);
        }
    }

    /** Map -> right soft -> menu -> tab 5 (system), opened. */
    static void systemMenu(GameRunner g) {
        g.press(GameRunner.SOFT_RIGHT);
        g.awaitState(3);
        // From tab 0, left wraps to the last tab, the system tab (state 39); the quest test's two
        // lefts reach tab 4 the same way.
        g.press(GameRunner.LEFT);
        g.awaitState(39);
        g.press(GameRunner.FIRE);
    }

    static void awaitMessage(GameRunner g) {
        g.await("a message", () -> (Boolean) g.get("GameCanvas", "hasOverlay"));
    }

    static String[] labels(GameRunner g, String name) {
        return (String[]) g.get("GameCanvas", name);
    }

    /**
     * Looks the field up only on the object's own class, so a field inherited from a superclass is
     * not found; v may be null, as the continue test uses.
     */
    static void put(Object o, String name, Object v) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, v);
    }

    /** Every field a slot keeps, as the game holds it. */
    static String saved(GameRunner g) {
        // The order of the parts is fixed, so two calls give equal strings only when every listed
        // value matches; a null skill list prints as "null".
        StringBuilder b = new StringBuilder(Arrays.toString(tile(g)));
        for (String f : new String[] {"sceneId", "currentNpc", "gold", "removedCount", "activeTasks"}) {
            b.append(' ').append(g.get("GameScreen", f));
        }
        Object h = hero(g);
        b.append(' ').append(g.get(h, "direction")).append(g.get(h, "visible"));
        for (String f : new String[] {"taskFlagScene", "taskFlagX", "taskFlagY"}) {
            b.append(' ').append(g.get("TileMap", f));
        }
        b.append(Arrays.toString((byte[]) g.get("GameScreen", "partyIds")))
                .append(Arrays.toString((byte[]) g.get("GameScreen", "teamIds")))
                .append(Arrays.toString((short[]) g.get("Settings", "flags")))
                .append(Arrays.toString((short[]) g.get("Settings", "npcFlags")));
        // The bag name goes in before its entries, so an entry cannot appear to move from one bag
        // to the next without the string changing.
        for (String bag : new String[] {"skillBag", "itemBag", "equipBag"}) {
            b.append(bag);
            for (Object e : (Vector<?>) g.get("GameScreen", bag)) {
                b.append(Arrays.toString((short[]) e));
            }
        }
        for (Object p : (Object[]) g.get("GameScreen", "heroes")) {
            for (String f : STATS) {
                b.append(' ').append(g.get(p, f));
            }
            b.append(Arrays.toString((short[]) g.get(p, "equipSlots")))
                    .append(Arrays.toString((byte[]) g.get(p, "skillList")));
        }
        return b.toString();
    }

    @Test
    public void saveShowsTheHeaderAndTheMenuContinuesFromIt() throws Exception {
        GameRunner g = newGame();
        walk(g, GameRunner.UP, 2);
        systemMenu(g);
        g.press(GameRunner.FIRE); // sub 0: save
        g.awaitState(46);
        // Read just before the slot is chosen, so the month and day match what the save writes
        // into the header.
        Calendar now = Calendar.getInstance();
        g.press(GameRunner.FIRE); // slot 0
        awaitMessage(g);
        assertEquals("保存成功", String.join("", labels(g, "labels")));
        byte[][] bs = g.records("bs");
        // Calendar.MONTH counts from 0, so one is added to get the month the header stores.
        byte[] header = {(byte) (now.get(Calendar.MONTH) + 1), (byte) now.get(Calendar.DAY_OF_MONTH)};
        assertArrayEquals(header, Arrays.copyOf(bs[0], 2));
        assertArrayEquals(new byte[] {0, 1, 2}, Arrays.copyOfRange(bs[0], 4, 7)); // the party
        // Slots 1 and 2 keep their four-byte empty headers after slot 0 is written.
        assertArrayEquals(new byte[4], bs[1]);
        assertArrayEquals(new byte[4], bs[2]);
        byte[][] list = (byte[][]) g.get("GameCanvas", "slotDates");
        assertArrayEquals(Arrays.copyOf(bs[0], 4), list[0]); // the list shows this header
        assertArrayEquals(new byte[] {0, 1, 2}, ((byte[][]) g.get("GameCanvas", "slotParties"))[0]);
        String atSave = saved(g);

        // Fire closes the message, and the three right soft presses back out of the slot list, the
        // system menu and the menu.
        g.press(GameRunner.FIRE, GameRunner.SOFT_RIGHT, GameRunner.SOFT_RIGHT, GameRunner.SOFT_RIGHT);
        awaitMap(g);
        toScene57(g);
        g.set("GameScreen", "gold", 50);
        // Confirms the moves really changed saved state; otherwise the final equality could hold
        // with no load at all.
        assertNotEquals(atSave, saved(g));
        systemMenu(g);
        g.press(GameRunner.DOWN, GameRunner.FIRE); // sub 1: load
        g.awaitState(47);
        g.press(GameRunner.FIRE);
        awaitMap(g);
        assertEquals(atSave, saved(g));
    }

    @Test
    public void aSlotThatCannotBeWrittenIsNotReportedAsSaved() throws Exception {
        GameRunner g = newGame();
        // Opened without creating, so it fails unless the new game has already made the store.
        RecordStore rs = RecordStore.openRecordStore("bs", false);
        // Record ids start at 1, so id 2 is slot 1's record, and writing that slot must now fail.
        rs.deleteRecord(2); // slot 1's record is gone
        rs.closeRecordStore();
        systemMenu(g);
        g.press(GameRunner.FIRE); // sub 0: save
        g.awaitState(46);
        g.press(GameRunner.DOWN, GameRunner.FIRE); // slot 1
        awaitMessage(g);
        assertEquals("保存失败", String.join("", labels(g, "labels")));
    }

    @Test
    public void continueAfterARestartRestoresEverySavedField() throws Exception {
        GameRunner g = newGame();
        toScene57(g);
        walk(g, GameRunner.UP, 2);
        // What a long game would gather, set directly: values a new game never has.
        g.set("GameScreen", "gold", 777);
        g.set("GameScreen", "removedCount", 3);
        g.set("GameScreen", "partyIds", new byte[] {2, 0, 4});
        g.set("GameScreen", "teamIds", new byte[] {2, 0, 4, 1, 3});
        vector(g, "activeTasks").addAll(Arrays.asList("1", "0"));
        ((short[]) g.get("Settings", "flags"))[299] = -7;
        ((short[]) g.get("Settings", "npcFlags"))[19] = 5;
        g.set("TileMap", "taskFlagScene", 56);
        g.set("TileMap", "taskFlagX", 3);
        g.set("TileMap", "taskFlagY", 4);
        vector(g, "skillBag").add(new short[] {1, 2});
        vector(g, "itemBag").addAll(Arrays.asList(new short[] {0, 3}, new short[] {4, 1}));
        vector(g, "equipBag").add(new short[] {1, 9});
        Object[] heroes = (Object[]) g.get("GameScreen", "heroes");
        for (int h = 0; h < heroes.length; h++) {
            for (int f = 0; f < STATS.length; f++) {
                // Gives each hero its own values: level 3 + h, and 200 + 20h + f for the rest,
                // e.g. hero 1's hp (f 3) becomes 223.
                put(heroes[h], STATS[f], f == 0 ? 3 + h : 200 + 20 * h + f);
            }
        }
        put(heroes[1], "equipSlots", new short[] {4, 1, 2, 3});
        put(heroes[2], "skillList", new byte[] {0, 1, 21});
        put(heroes[3], "skillList", null);
        systemMenu(g);
        g.press(GameRunner.FIRE);
        g.awaitState(46);
        // Up from slot 0 wraps to slot 2.
        g.press(GameRunner.UP, GameRunner.FIRE); // slot 2
        awaitMessage(g);
        String atSave = saved(g);
        byte[][] bs = g.records("bs");

        // Copies the records taken right after the save into a fresh game, so only what the slot
        // wrote can bring the values back.
        GameRunner g2 = title(bs); // a new start of the game on the same phone
        g2.press(GameRunner.RIGHT, GameRunner.FIRE); // title entry 1: continue
        g2.awaitState(47);
        byte[][] list = (byte[][]) g2.get("GameCanvas", "slotDates");
        assertArrayEquals(Arrays.copyOf(bs[2], 4), list[2]);
        assertArrayEquals(new byte[] {2, 0, 4}, ((byte[][]) g2.get("GameCanvas", "slotParties"))[2]);
        // Fire with the cursor on slot 0, which this store leaves empty.
        g2.press(GameRunner.FIRE); // slot 0 is empty
        awaitMessage(g2);
        assertEquals("无存档", String.join("", labels(g2, "labels")));
        g2.press(GameRunner.FIRE);
        // After the "no save" message closes, the load list stays open for another choice.
        assertEquals(47, g2.state());
        g2.press(GameRunner.UP, GameRunner.FIRE); // slot 2
        awaitMap(g2);
        assertEquals(atSave, saved(g2));
    }

    @Test
    public void questLogShowsQuestsScriptsAddAndRemove() throws Exception {
        GameRunner g = newGame();
        // The star key opens the quest log straight from the map, as state 38.
        g.press(GameRunner.STAR);
        g.awaitState(38);
        assertArrayEquals(new String[] {"无任务"}, labels(g, "activeLabels"));
        assertArrayEquals(new String[] {"无任务"}, labels(g, "inactiveLabels"));
        g.press(GameRunner.SOFT_RIGHT);
        awaitMap(g);
        walk(g, GameRunner.UP, 3);
        talk(g, GameRunner.UP, true); // the village head: addLog
        toMap(g);
        g.press(GameRunner.SOFT_RIGHT);
        g.awaitState(3);
        // Two lefts from tab 0 reach tab 4, the quest log.
        g.press(GameRunner.LEFT, GameRunner.LEFT); // tab 4
        g.awaitState(38);
        // The quest name is split into two label rows for drawing.
        assertArrayEquals(new String[] {"赶走村口的山", "贼"}, labels(g, "activeLabels"));
        g.press(GameRunner.SOFT_RIGHT);
        awaitMap(g);
        ((short[]) g.get("Settings", "flags"))[3] = 1; // the bandit is beaten (a battle's work)
        talk(g, GameRunner.UP, false); // thanks: delLog, then addLog of the finished quest
        toMap(g);
        // delLog is counted in removedCount, which the ending's completion figure uses.
        assertEquals(1, g.getInt("GameScreen", "removedCount"));
        g.press(GameRunner.STAR);
        g.awaitState(38);
        assertArrayEquals(new String[] {"无任务"}, labels(g, "activeLabels"));
        assertArrayEquals(new String[] {"山贼已被赶走"}, labels(g, "inactiveLabels"));
    }

    @Test
    public void gameOverScriptShowsTheEndingThenTheTitle() throws Exception {
        GameRunner g = newGame();
        toScene57(g);
        ((short[]) g.get("Settings", "flags"))[4] = 1; // the chief has thanked for the bandit
        walk(g, GameRunner.UP, 4);
        walk(g, GameRunner.RIGHT, 3);
        talk(g, GameRunner.RIGHT, false); // the traveller: addLog
        toMap(g);
        // activeTasks holds the quest ids as strings, here quest 1 from the traveller.
        assertEquals("[1]", g.get("GameScreen", "activeTasks").toString());
        walk(g, GameRunner.DOWN, 4);
        walk(g, GameRunner.RIGHT, 5);
        walk(g, GameRunner.DOWN, 4);
        talk(g, GameRunner.DOWN, true); // the old man: delLog, gameOver
        // State 18 is the ending screen that gameOver opens.
        g.awaitState(18);
        // "全剧终", completion removed / all quests = 1 / 3
        assertEquals("[] 1", g.get("GameScreen", "activeTasks") + " " + g.get("GameScreen", "removedCount"));
        assertEquals(3, ((String[]) g.get("GameScreen", "taskNames")).length);
        g.press(GameRunner.FIRE);
        // Fire leaves the ending through state 21 and comes back to the title, state 2.
        g.awaitState(21);
        g.awaitState(2);
    }
}
