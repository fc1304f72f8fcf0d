package cat;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.nio.file.Files;

import javax.microedition.lcdui.Displayable;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts cat.gameMIDlet in MicroEmulator's Headless host inside the test JVM, with the Siemens
 * device and a record store on disk, and sends key codes as the host delivers them. The MIDlet's
 * classes live in the emulator's own class loader, so fields are read by name.
 */
public class Phone {
    private static File home;

    /** Starts the MIDlet with an empty record store. */
    public static void start() throws Exception {
        start("memory");
    }

    /** Starts the MIDlet on a record store on disk; a second call in the same JVM is a restart. */
    public static void startOnDisk() throws Exception {
        if (home == null) {
            home = Files.createTempDirectory("phone").toFile();
            System.setProperty("user.home", home.getPath());
        }
        start("file");
    }

    private static void start(String store) throws Exception {
        Headless.main(new String[]{"--quiet", "--rms", store, "--device", "siemens/vibrating.xml", "cat.gameMIDlet"});
        waitFor(() -> "cat.GameView".equals(className()), 5000);
    }

    /** Waits out the splash, so that the sound question is on screen. */
    public static void pastSplash() throws Exception {
        waitFor(() -> !(Boolean) field(current(), "splashShowing"), 6000);
    }

    /** Starts, turns the sound on and picks New game from the main menu. */
    public static void newGame() throws Exception {
        start();
        pastSplash();
        keys(-4, 53);
        waitFor(() -> "cat.engine.GameScene".equals(className()) && (Boolean) stat("cat.engine.GameScene", "running"), 3000);
        Thread.sleep(300);
    }

    public static Displayable current() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    public static String className() {
        Displayable shown = current();
        return shown == null ? null : shown.getClass().getName();
    }

    /** A press and a release, then time for the event thread and a frame or two. */
    public static void key(int code) throws Exception {
        press(code);
        release(code);
        Thread.sleep(250);
    }

    public static void keys(int... codes) throws Exception {
        for (int code : codes) {
            key(code);
        }
    }

    public static void press(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(code);
    }

    public static void release(int code) {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(code);
    }

    /** Holds a key down for the given time, as a player walking does. */
    public static void hold(int code, long millis) throws Exception {
        press(code);
        Thread.sleep(millis);
        release(code);
        Thread.sleep(250);
    }

    public static Class<?> type(String name) throws Exception {
        return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
    }

    /** A static field of a MIDlet class, such as cat.engine.GameScene.targetX. */
    public static Object stat(String className, String name) throws Exception {
        return field(type(className), null, name);
    }

    public static int intStat(String className, String name) throws Exception {
        return ((Number) stat(className, name)).intValue();
    }

    public static int element(Object array, int index) {
        return ((Number) Array.get(array, index)).intValue();
    }

    /** An instance field, looked up in the object's class and its superclasses. */
    public static Object field(Object target, String name) throws Exception {
        return field(target.getClass(), target, name);
    }

    private static Object field(Class<?> owner, Object target, String name) throws Exception {
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target);
            } catch (NoSuchFieldException e) {
                // look further up
            }
        }
        throw new NoSuchFieldException(name);
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    /** Waits until the check holds, or fails after the given time. */
    public static void waitFor(Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        Exception last = null;
        while (System.currentTimeMillis() < end) {
            try {
                if (check.holds()) {
                    return;
                }
            } catch (Exception e) {
                last = e;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("timed out", last);
    }
}
