/*
 * The tests drive the emulated game through the Phone helper by sending keys and waiting for named
 * screens, and they run in name order because each one starts from the screen the one before left.
 * Only the first calls Phone.start; the second and third go on from the menu it ends on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.util.MIDletSystemProperties;

/**
 * Jobs 1 and 2: the splash, then the main menu, whose moves skip Continue and wrap; on a phone
 * that reports no locale, where the screens speak English.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {
    @Test
    public void a_splashGivesWayToTheMainMenuAfterFourSeconds() {
        // Clearing the locale property gives the no-locale case whose English item names are
        // checked below.
        MIDletSystemProperties.setProperty("microedition.locale", null);
        long started = System.currentTimeMillis();
        Phone.start();
        Phone.waitFor("SplashCanvas", 5000);
        Phone.waitFor("MenuCanvas", 20000);
        // Allows 500 ms of slack under the four seconds.
        assertTrue(System.currentTimeMillis() - started >= 3500);
        Object menu = Phone.display.getCurrent();
        String[] items = (String[]) Phone.get(menu, "items");
        assertEquals("New Game", items[0]);
        assertEquals("Exit", items[5]);
        // Pairs of key and the selectedIndex expected after it: from 0, '8' jumps to 2 past
        // Continue at 1, and '2' at 0 wraps to 5; -2 wraps 5 to 0, and -1 steps 5, 4, 3, 2, then
        // 0, again skipping 1.
        int[] moves = {'8', 2, '2', 0, '2', 5, -2, 0, -1, 5, -1, 4, -1, 3, -1, 2, -1, 0};
        for (int i = 0; i < moves.length; i += 2) {
            Phone.keys(moves[i]);
            assertEquals("after key " + moves[i], moves[i + 1], Phone.get(menu, "selectedIndex"));
        }
    }

    @Test
    public void b_optionsAndRegisterPaint() {
        // An off-screen 240x320 image lets paint be called directly, and the test passes if
        // painting throws nothing.
        Graphics g = Image.createImage(240, 320).getGraphics();
        // The menu is at index 0 here, so 8 moves to index 2 and 5 selects it.
        Phone.keys("85");
        Phone.call(Phone.waitFor("OptionsCanvas", 3000), "paint", g);
        Phone.keys("25");
        Phone.waitFor("MenuCanvas", 3000);
        Phone.keys("885");
        Phone.call(Phone.waitFor("CodeEntryCanvas", 3000), "paint", g);
        Phone.keys("123456789012345");
        Phone.waitFor("MenuCanvas", 3000);
    }

    @Test
    public void c_theSelectKeyChoosesAndTheGameRunsAgainAfterAPause() throws Exception {
        Phone.keys(-5); // New Game
        Phone.waitFor("LinesCanvas", 3000);
        // Pausing and restarting the app brings the splash back, which the wait below depends on.
        MIDletBridge.getMIDletAccess(Phone.midlet).pauseApp();
        Phone.pause(500);
        MIDletBridge.getMIDletAccess(Phone.midlet).startApp();
        // A key held up behind a busy event thread reaches the splash after its timer dismissed
        // it; the menu must still come.
        Object splash = Phone.waitFor("SplashCanvas", 5000);
        Display.getDisplay(Phone.midlet).callSerially(() -> Phone.pause(500));
        Phone.display.keyPressed('0');
        Phone.call(splash, "dismiss");
        Phone.waitFor("MenuCanvas", 10000);
        // Waiting a second more checks that the late key did not replace the menu.
        Phone.pause(1000);
        assertEquals("MenuCanvas", Phone.current());
    }
}
