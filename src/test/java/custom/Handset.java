package custom;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.CommonInterface;
import org.microemu.app.Headless;

/**
 * Test harness: the real TurtlesMidlet run by MicroEmulator's Headless launcher, without a window,
 * on the handset stand-in of stubs/ (soft keys -1 and -4). Keys go to the game's canvas through the
 * emulator's event thread, as its keyboard does. The MIDlet's classes are loaded by the emulator's
 * own class loader, fresh at each start, so state is read from them by name.
 */
public final class Handset {
    public static final int SOFT1 = -1, SOFT2 = -4, UP = -59, DOWN = -60, LEFT = -61, RIGHT = -62, FIRE = -26;

    /** Frames of the slowest state (83 ms) between a key press and its release. */
    public static final int KEY_MS = 120;

    /**
     * Headless.main starts the emulator once per JVM. Later starts reuse it through initMIDlet
     * instead.
     */
    private static boolean emulatorUp;

    private Handset() {
    }

    /** Starts a new TurtlesMidlet, as a player does from the handset's menu; memory RMS lives on. */
    public static void start() throws Exception {
        if (!emulatorUp) {
            // The jad only carries properties for --propertiesjad. It is deleted when the JVM
            // exits.
            File jad = File.createTempFile("turtles", ".jad");
            jad.deleteOnExit();
            FileWriter w = new FileWriter(jad);
            // The version defaults to 1.0.0, which MenuTest expects on the About screen as
            // "V1.0.0".
            w.write("MIDlet-1: Turtles, , custom.TurtlesMidlet\nMIDlet-Name: Turtles\nMIDlet-Vendor: Garmevo\n"
                    + "MIDlet-Version: " + System.getProperty("midlet.version", "1.0.0") + "\n");
            // Closed before Headless reads it, so the written text is flushed to the file.
            w.close();
            Headless.main(new String[] { "--device", "org/microemu/device/default/handset.xml", "--propertiesjad",
                    jad.getPath(), "--quiet", "custom.TurtlesMidlet" });
            // Set only once main has returned, so a failed launch is tried again at the next
            // start.
            emulatorUp = true;
        } else {
            ((CommonInterface) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // start returns only when the new game thread runs, so tests never send keys to a MIDlet
        // still loading.
        waitUntil("the game thread runs", () -> bool("unnamed.GameScreen", "running"), 10000);
    }

    /** Ends the running MIDlet the way the menu's Quit does and waits for its thread to stop. */
    public static void quit() throws Exception {
        set("unnamed.GameScreen", "exiting", Boolean.TRUE);
        // Null when no game thread was made. The join gives up after 5 s without an error, even if
        // the thread still runs.
        Thread t = (Thread) get("unnamed.GameScreen", "thread");
        if (t != null)
            t.join(5000);
    }

    /**
     * The key stays down KEY_MS, longer than one 83 ms frame, so at least one frame sees it held.
     */
    public static void press(int keyCode) throws Exception {
        down(keyCode);
        Thread.sleep(KEY_MS);
        up(keyCode);
        // The wait after the release lets a frame see the key up before the next press.
        Thread.sleep(KEY_MS);
    }

    public static void down(int keyCode) {
        display().keyPressed(keyCode);
    }

    public static void up(int keyCode) {
        display().keyReleased(keyCode);
    }

    /** Holds a key for this long. */
    public static void hold(int keyCode, long ms) throws Exception {
        down(keyCode);
        Thread.sleep(ms);
        up(keyCode);
        Thread.sleep(KEY_MS);
    }

    /** The application manager hides the MIDlet (a call comes in) and shows it again. */
    public static void hide() {
        access().pauseApp();
    }

    public static void show() throws Exception {
        access().startApp();
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * The condition is checked before the clock, so one that already holds returns at once. An
     * exception from it ends the wait.
     */
    public static void waitUntil(String what, Condition c, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting until " + what);
            // Polls every 20 ms until the deadline, then fails the test with an AssertionError.
            Thread.sleep(20);
        }
    }

    /** Presses the key every so often until the condition holds. */
    public static void pressUntil(String what, int keyCode, Condition c, long ms) throws Exception {
        // The deadline is checked only between presses. Each press takes about 2 × KEY_MS = 240
        // ms, so the wait can overrun by one press.
        long end = System.currentTimeMillis() + ms;
        while (!c.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out pressing until " + what);
            press(keyCode);
        }
    }

    // State of the running MIDlet's classes, by name.

    public static Class<?> type(String className) throws ClassNotFoundException {
        // Resolved anew on each call, because each start loads the MIDlet's classes fresh and an
        // older Class would show stale state.
        ClassLoader loader = MIDletBridge.getCurrentMIDlet().getClass().getClassLoader();
        return Class.forName(className, true, loader);
    }

    public static Object get(String className, String field) throws Exception {
        // Reads static fields only; the instance form below passes the object.
        return field(type(className), field).get(null);
    }

    public static Object get(Object o, String field) throws Exception {
        return field(o.getClass(), field).get(o);
    }

    public static int integer(String className, String field) throws Exception {
        // Any boxed number works. A null field throws a NullPointerException.
        return ((Number) get(className, field)).intValue();
    }

    public static int integer(Object o, String field) throws Exception {
        return ((Number) get(o, field)).intValue();
    }

    public static boolean bool(String className, String field) throws Exception {
        return ((Boolean) get(className, field)).booleanValue();
    }

    public static void set(String className, String field, Object value) throws Exception {
        field(type(className), field).set(null, value);
    }

    public static void set(Object o, String field, Object value) throws Exception {
        field(o.getClass(), field).set(o, value);
    }

    public static Object call(String className, String method, Object... args) throws Exception {
        // Takes the first method declared in that class with this name and arity, and invokes it
        // as static. Boxed arguments are unboxed by invoke.
        for (Method m : type(className).getDeclaredMethods())
            if (m.getName().equals(method) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(null, args);
            }
        throw new NoSuchMethodException(className + "." + method);
    }

    /** The class name of the state the game loop runs now. */
    public static String activeState() throws Exception {
        Object active = get("com.garmevo.terrix.Application.GMidlet", "active");
        return active == null ? null : active.getClass().getSimpleName();
    }

    // The menu, as MissionScreen's SceneManager shows it.

    public static boolean inMenu() throws Exception {
        return "MissionScreen".equals(activeState());
    }

    /** The id of the scene shown, -1 when none is. */
    public static int scene() throws Exception {
        // Throws rather than returning -1 while sceneManager or its field is not there yet.
        Object shown = get(get("unnamed.MissionScreen", "sceneManager"), "currentScene");
        return shown == null ? -1 : integer(shown, "id");
    }

    /** A field of the focused item of the scene shown, -2 when nothing has the focus. */
    public static int focus(String field) throws Exception {
        Object f = get(get(get("unnamed.MissionScreen", "sceneManager"), "currentScene"), "focus");
        // -2, so that "no focus" cannot be mistaken for an item whose field is -1.
        return f == null ? -2 : integer(f, field);
    }

    /** Starts the game and ends the splash after its first wait (its stage 11), to the menu's first screen. */
    public static void startAtMenu() throws Exception {
        start();
        waitUntil("the splash", () -> "SplashScreen".equals(activeState()), 5000);
        set(get("com.garmevo.terrix.Application.GMidlet", "active"), "stage", 11);
        // && keeps scene() from running before MissionScreen is active, where it would throw.
        waitUntil("the menu", () -> inMenu() && scene() >= 0, 5000);
    }

    /** From the first screen: no music, the main menu, Start, to the mission list. */
    public static void toMissionList() throws Exception {
        // The order matters: music item (action -1), FIRE to scene 1, Start (target 3), FIRE to
        // the mission list (scene 3).
        pressUntil("no music", DOWN, () -> focus("action") == -1, 3000);
        pressUntil("the main menu", FIRE, () -> scene() == 1, 3000);
        pressUntil("Start", DOWN, () -> focus("target") == 3, 3000);
        pressUntil("the mission list", FIRE, () -> scene() == 3, 3000);
    }

    private static Field field(Class<?> c, String name) throws NoSuchFieldException {
        // Walks up the class chain, so a subclass field hides a superclass field of the same name.
        // setAccessible opens private fields.
        for (Class<?> k = c; k != null; k = k.getSuperclass())
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        throw new NoSuchFieldException(c.getName() + "." + name);
    }

    /**
     * Fetched on each call, so keys go to the MIDlet current after a restart.
     */
    private static MIDletAccess access() {
        return MIDletBridge.getMIDletAccess();
    }

    private static DisplayAccess display() {
        return access().getDisplayAccess();
    }
}
