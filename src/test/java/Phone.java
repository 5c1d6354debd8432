import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The game started in MicroEmulator's headless mode, as a phone runs it; keys go in through the
 * display access, the path that a phone's key takes. One game per test JVM.
 */
public class Phone {
    public static MIDlet midlet;
    public static DisplayAccess display;

    /** Starts the MIDlet and waits for the main menu. */
    public static void startToMenu() {
        start();
        waitFor("MenuCanvas", 10000);
    }

    public static void start(String... options) {
        String[] args = Arrays.copyOf(options, options.length + 1);
        args[options.length] = "NMSLinesMIDlet";
        System.setOut(new PrintStream(new TeeStream(System.out), true));
        Headless.main(args);
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** What the game printed on standard output so far. */
    public static final ByteArrayOutputStream output = new ByteArrayOutputStream();

    private static class TeeStream extends OutputStream {
        private final OutputStream out;
        TeeStream(OutputStream out) { this.out = out; }
        public void write(int b) throws java.io.IOException {
            out.write(b);
            synchronized (output) { output.write(b); }
        }
    }

    public static String output() {
        synchronized (output) { return output.toString(); }
    }

    /** Waits until the condition holds, or fails. */
    public static void waitUntil(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    public static Object game() {
        return get(midlet, "codeCanvas");
    }

    public static String current() {
        Object shown = display.getCurrent();
        return shown == null ? "" : shown.getClass().getName();
    }

    /** Waits until the screen of that class shows, or fails. */
    public static Object waitFor(String screen, long millis) {
        waitUntil(screen + " (shown: " + current() + ")", millis, () -> current().equals(screen));
        pause(150);
        return display.getCurrent();
    }

    /** Presses the keys one by one, with a short pause for the screens' threads. */
    public static void keys(int... codes) {
        for (int code : codes) {
            display.keyPressed(code);
            pause(120);
        }
    }

    /** Presses digit and star/pound keys given as text, e.g. "2285". */
    public static void keys(String text) {
        for (char c : text.toCharArray()) keys((int) c);
    }

    public static void pause(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    public static Object get(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target.getClass(), name).set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Class<?> type, String name) throws NoSuchFieldException {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Calls a method of the game's, on an instance or (target a class name) a static one. */
    public static Object call(Object target, String name, Object... args) {
        try {
            Class<?> type = target instanceof String
                    ? midlet.getClass().getClassLoader().loadClass((String) target)
                    : target.getClass();
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target instanceof String ? null : target, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
