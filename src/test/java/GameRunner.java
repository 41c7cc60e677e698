import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Runs the game in MicroEmulator's Headless mode inside the test's JVM. Its classes come from
 * target/classes through the emulator's MIDlet class loader, so every start() gets fresh classes
 * (fresh static fields) and an empty memory record store, and destroys the game started before.
 * One game runs at a time: the emulator is global.
 */
public final class GameRunner {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
            SOFT_LEFT = -6, SOFT_RIGHT = -7, STAR = 42, POUND = 35;
    static final long TIMEOUT = 10000, KEY_MS = 100;
    static final String URL_TEXT = "MIDlet requests that the device handle the following URL: ";
    static final List<String> urls = new ArrayList<String>(), errors = new ArrayList<String>();

    static {
        // Headless answers platformRequest by posting this message from a new thread.
        Message.addListener((level, title, text, t) -> {
            if (text != null && text.startsWith(URL_TEXT)) {
                add(urls, text.substring(URL_TEXT.length()));
            } else if (level == MessageListener.ERROR) {
                add(errors, title + ": " + text + (t == null ? "" : " " + t));
            }
        });
        // An exception out of keyPressed/keyReleased ends the emulator's event thread: the game
        // then neither paints nor hears keys, so await fails at once. (paint's are only printed.)
        Thread.setDefaultUncaughtExceptionHandler((th, e) -> {
            e.printStackTrace();
            add(errors, th.getName() + ": " + e);
        });
    }

    public final MIDlet midlet;

    private GameRunner(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Starts a fresh game and waits until its canvas is shown. */
    public static GameRunner start() {
        synchronized (urls) {
            urls.clear();
            errors.clear();
        }
        Headless.main(new String[] {"--rms", "memory", "--logCallLocation", "false",
                "--appclasspath", new File("target/classes").getAbsolutePath(), "GameMIDlet",
                "--propertiesjad", new File("src/main/jad/game.jad").getAbsolutePath()});
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals("GameMIDlet") || !errors().isEmpty()
                || m.getClass().getClassLoader() == GameRunner.class.getClassLoader()) {
            throw new AssertionError("the game did not start from its MIDlet loader: " + errors());
        }
        GameRunner g = new GameRunner(m);
        g.await("the canvas", () -> g.current() instanceof Canvas);
        return g;
    }

    /** Starts a game and goes past the logos and the sound prompt (sound on) to the title menu. */
    public static GameRunner title() {
        GameRunner g = start();
        g.press(FIRE);
        g.awaitState(12);
        g.press(SOFT_LEFT);
        g.awaitState(2);
        return g;
    }

    /** Starts a game and a new game from the title: the map of scene 56 with its scripts ready. */
    public static GameRunner newGame() {
        GameRunner g = title();
        g.press(FIRE);
        g.await("the map of scene 56", () -> g.state() == 7 && (Boolean) g.get("Settings", "sceneReady"));
        return g;
    }

    /** A class of the game, as the game sees it. */
    public Class<?> cls(String name) {
        try {
            return Class.forName(name, true, midlet.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A static field of a game class. */
    public Object get(String cls, String name) {
        return field(cls(cls), null, name, false, null);
    }

    /** A field of a game object. */
    public Object get(Object obj, String name) {
        return field(obj.getClass(), obj, name, false, null);
    }

    public int getInt(String cls, String name) {
        return ((Number) get(cls, name)).intValue();
    }

    public int getInt(Object obj, String name) {
        return ((Number) get(obj, name)).intValue();
    }

    /** Sets a static field; the value must have the field's type, e.g. (byte) 1. */
    public void set(String cls, String name, Object value) {
        field(cls(cls), null, name, true, value);
    }

    private static Object field(Class<?> c, Object obj, String name, boolean set, Object value) {
        for (Class<?> k = c; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                if (set) {
                    f.set(obj, value);
                }
                return f.get(obj);
            } catch (NoSuchFieldException inSuperclass) {
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no field " + c.getName() + "." + name);
    }

    /** GameCanvas.state, the screen the game is on. */
    public int state() {
        return getInt("GameCanvas", "state");
    }

    /** Presses and releases each key in turn, a few frames apart, through the phone's key path. */
    public void press(int... keys) {
        for (int key : keys) {
            hold(key, KEY_MS);
            sleep(KEY_MS);
        }
    }

    /** Holds a key down for ms milliseconds: the game's frames see it held. */
    public void hold(int key, long ms) {
        DisplayAccess d = access().getDisplayAccess();
        d.keyPressed(key);
        sleep(ms);
        d.keyReleased(key);
    }

    /** Waits until the condition holds; fails after 10 s or at the first error. */
    public void await(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (!cond.getAsBoolean()) {
            if (!errors().isEmpty() || System.currentTimeMillis() > end) {
                throw new AssertionError("waiting for " + what + ": state " + state()
                        + (destroyed() ? ", destroyed" : "") + ", errors " + errors());
            }
            sleep(10);
        }
    }

    public void awaitState(int state) {
        await("state " + state, () -> state() == state);
    }

    /** The displayable the game shows. */
    public Displayable current() {
        return access().getDisplayAccess().getCurrent();
    }

    /** True once the MIDlet has called notifyDestroyed (or another game was started). */
    public boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** Pauses the MIDlet as the phone does (an incoming call); resume() starts it again. */
    public void pause() {
        access().pauseApp();
    }

    public void resume() throws Exception {
        access().startApp();
    }

    /** The URLs the game asked the phone to open (platformRequest) since start(), oldest first. */
    public static List<String> urls() {
        synchronized (urls) {
            return new ArrayList<String>(urls);
        }
    }

    /** Errors since start(): the emulator's (e.g. the MIDlet failing to start) and uncaught ones. */
    public static List<String> errors() {
        synchronized (urls) {
            return new ArrayList<String>(errors);
        }
    }

    private static void add(List<String> list, String s) {
        synchronized (urls) {
            list.add(s);
        }
    }

    /**
     * The records of a store, record id n at index n - 1 (null where deleted), or null if there is
     * no such store. It is left open: the memory store is the very object the game holds.
     */
    public byte[][] records(String store) {
        try {
            RecordStore rs = RecordStore.openRecordStore(store, false);
            byte[][] r = new byte[rs.getNextRecordID() - 1][];
            for (int id = 1; id <= r.length; id++) {
                try {
                    r[id - 1] = rs.getRecord(id);
                } catch (InvalidRecordIDException deleted) {
                }
            }
            return r;
        } catch (RecordStoreNotFoundException e) {
            return null;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private MIDletAccess access() {
        MIDletContext c = MIDletBridge.getMIDletContext(midlet);
        if (c == null) {
            throw new AssertionError("the game is destroyed");
        }
        return c.getMIDletAccess();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }
}
