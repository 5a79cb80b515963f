import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet in MicroEmulator's headless mode inside the test JVM (one MIDlet per JVM:
 * MicroEmulator keeps static state, so each test class needs a fresh fork). Key events go through
 * the emulator's event queue like real key presses; press/release return once they were handled.
 */
final class Emu {

    static GameMidlet midlet;
    private static DisplayAccess access;
    private static Display display;

    /** Starts the MIDlet and waits until it is the running MIDlet. */
    static GameMidlet start() {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "GameMidlet"});
        waitUntil(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMidlet, 10000);
        midlet = (GameMidlet) MIDletBridge.getCurrentMIDlet();
        access = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        display = access.getDisplay();
        return midlet;
    }

    /** The Displayable the MIDlet shows now (null before its first setCurrent). */
    static Displayable current() {
        return access.getCurrent();
    }

    static void press(int key) {
        access.keyPressed(key);
        sync();
    }

    static void release(int key) {
        access.keyReleased(key);
        sync();
    }

    /** Press and release. */
    static void tap(int key) {
        press(key);
        release(key);
    }

    /** Returns once every event queued before it (keys, repaints) was handled, or the MIDlet ended. */
    static void sync() {
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(done::countDown);
        waitUntil(() -> done.getCount() == 0 || destroyed(), 5000);
    }

    /** Polls until the condition holds; fails the test after timeoutMs. */
    static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** True once the MIDlet called notifyDestroyed. */
    static boolean destroyed() {
        return (Boolean) get(MIDlet.class, midlet, "destroyed");
    }

    /** Reads a private field (package-private ones are read directly from the test). */
    static Object get(Class<?> type, Object owner, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
