import static org.junit.Assert.assertEquals;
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
    /**
     * Set by start, and replaced on each restart.
     */
    public static MIDlet midlet;
    public static DisplayAccess display;

    /** Starts the MIDlet and waits for the main menu. */
    public static void startToMenu(String... options) {
        start(options);
        waitFor("MenuCanvas", 10000);
    }

    public static void start(String... options) {
        // The MIDlet's class name goes last, after options such as "--rms file".
        String[] args = Arrays.copyOf(options, options.length + 1);
        args[options.length] = "NMSLinesMIDlet";
        Headless.main(args);
        midlet = MIDletBridge.getCurrentMIDlet();
        display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /** What the game printed on standard output so far. */
    public static final ByteArrayOutputStream output = new ByteArrayOutputStream();

    static {
        // Runs when Phone is first loaded. From then on, standard output goes both to the console
        // and into output, flushed at each line.
        System.setOut(new PrintStream(new TeeStream(System.out), true));
    }

    private static class TeeStream extends OutputStream {
        private final OutputStream out;
        TeeStream(OutputStream out) { this.out = out; }
        public void write(int b) throws java.io.IOException {
            out.write(b);
            // The game's threads print while a test reads, so writes and toString share the lock
            // on output.
            synchronized (output) { output.write(b); }
        }
    }

    public static String output() {
        synchronized (output) { return output.toString(); }
    }

    /** Waits until the condition holds, or fails. */
    public static void waitUntil(String what, long millis, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + millis;
        // The condition is tried at least once. The wait fails only when time is up with the
        // condition still false, polling every 20 ms.
        while (!condition.getAsBoolean()) {
            assertTrue("waited for " + what, System.currentTimeMillis() < end);
            pause(20);
        }
    }

    public static Object game() {
        return get(midlet, "gameCanvas");
    }

    public static String current() {
        Object shown = display.getCurrent();
        // Returns an empty string when no screen is shown, so comparing never meets null.
        return shown == null ? "" : shown.getClass().getName();
    }

    /** Waits until the screen of that class shows, or fails. */
    public static Object waitFor(String screen, long millis) {
        long end = System.currentTimeMillis() + millis;
        // getName gives the qualified name, so the screens named here must be classes of the
        // default package.
        while (!current().equals(screen)) {
            assertTrue("waited for " + screen + ", shown: " + current(),
                    System.currentTimeMillis() < end);
            pause(20);
        }
        // The 150 ms after the switch give the new screen's thread time to start before keys
        // arrive.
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
        // MIDP's number, star and pound key codes equal their characters; for example, '5' is 53.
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
        // Finds only fields declared on that very class, not on its superclasses.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /** Calls a method of the game's, on an instance or (target a class name) a static one. */
    public static Object call(Object target, String name, Object... args) {
        try {
            // Loaded through the MIDlet's class loader, because the same name loaded elsewhere
            // would be a different class with its own static fields.
            Class<?> type = target instanceof String
                    ? midlet.getClass().getClassLoader().loadClass((String) target)
                    : target.getClass();
            for (Method method : type.getDeclaredMethods()) {
                // Takes the first method with that name and number of arguments; overloads with
                // the same count are not told apart.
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

    public static int[][] board() {
        return (int[][]) get(game(), "board");
    }

    public static int field(String name) {
        return (Integer) get(game(), name);
    }

    public static int balls() {
        int count = 0;
        for (int[] column : board())
            for (int cell : column)
                if (cell > 0) count++;
        return count;
    }

    /**
     * Empties the board, then puts balls given as {x, y, colour} triples; the next three balls
     * will drop at (8,0), (8,1) and (8,2) in colours 2, 3 and 4.
     */
    public static void layout(int... balls) {
        int[][] board = board();
        // Works on the game's own arrays, since a reflective get returns the field's array itself.
        for (int[] column : board) java.util.Arrays.fill(column, 0);
        for (int i = 0; i < balls.length; i += 3) board[balls[i]][balls[i + 1]] = balls[i + 2];
        int[] nextX = (int[]) get(game(), "nextX");
        int[] nextY = (int[]) get(game(), "nextY");
        int[] nextColor = (int[]) get(game(), "nextColor");
        for (int c = 0; c < 3; c++) {
            // Fixed next balls, so tests know where and in what colour they drop.
            nextX[c] = 8;
            nextY[c] = c;
            nextColor[c] = c + 2;
        }
    }

    /** Moves the cursor with the number keys to (x, y), then presses 5. */
    public static void press5At(int x, int y) {
        // Each loop reads the cursor once, and each key moves it one cell.
        for (int i = field("cursorX"); i < x; i++) keys("6");
        for (int i = field("cursorX"); i > x; i--) keys("4");
        for (int i = field("cursorY"); i < y; i++) keys("8");
        for (int i = field("cursorY"); i > y; i--) keys("2");
        assertEquals(x, field("cursorX"));
        assertEquals(y, field("cursorY"));
        keys("5");
    }

    /** Moves the ball at (fromX, fromY) to (toX, toY) and waits for the move and any clear. */
    public static void move(int fromX, int fromY, int toX, int toY) {
        press5At(fromX, fromY);
        press5At(toX, toY);
        waitUntil("the move", 10000,
                () -> field("moveMode") == 0 && field("clearPending") == 0);
        pause(200);
    }

    /**
     * Fills the board but for a few cells, with no line anywhere, sets the score, and makes a move
     * after which the next balls leave no room for the ones after them.
     */
    public static void playToGameOver(int score) {
        layout();
        for (int x = 0; x < 9; x++)
            for (int y = 0; y < 9; y++)
                if ((x > 0 || y > 0) && (x < 8 || y > 2)) board()[x][y] = (x + 2 * y) % 6 + 1;
        set(game(), "score", score);
        move(1, 0, 0, 0);
    }

    /** Sends the game's HTTP requests to 127.0.0.1:port, as the README's start does. */
    public static void proxyTo(int port) {
        // HttpURLConnection reads these standard proxy properties, so requests to any host go to
        // this port.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    public static int freePort() {
        // Port 0 lets the system pick a port. The socket closes at once, so the port is free at
        // that moment but not held.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            return socket.getLocalPort();
        } catch (java.io.IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the site stand-in as the README does, on a free port, and points the game at it. */
    public static Process startSite() throws Exception {
        int port = freePort();
        Process site = new ProcessBuilder("java", "stubs/SiteStub.java", String.valueOf(port))
                .redirectErrorStream(true).start();
        java.io.BufferedReader out = new java.io.BufferedReader(
                new java.io.InputStreamReader(site.getInputStream()));
        String line = out.readLine();
        assertTrue("stand-in started: " + line, line != null && line.contains("listening"));
        new Thread(() -> { try { while (out.readLine() != null) { } } catch (Exception e) { } }).start();
        proxyTo(port);
        return site;
    }
}
