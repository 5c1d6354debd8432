import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1 and 2: the splash, then the main menu, whose moves skip Continue and wrap. */
public class StartTest {
    @Test
    public void splashGivesWayToTheMainMenuAfterFourSeconds() {
        long started = System.currentTimeMillis();
        Phone.start();
        Phone.waitFor("SplashCanvas", 5000);
        Phone.waitFor("MenuCanvas", 8000);
        assertTrue(System.currentTimeMillis() - started >= 3500);
        Object menu = Phone.display.getCurrent();
        String[] items = (String[]) Phone.get(menu, "items");
        assertEquals("New Game", items[0]);
        assertEquals("Exit", items[5]);
        int[] moves = {'8', 2, '2', 0, '2', 5, -2, 0, -1, 5, -1, 4, -1, 3, -1, 2, -1, 0};
        for (int i = 0; i < moves.length; i += 2) {
            Phone.keys(moves[i]);
            assertEquals("after key " + moves[i], moves[i + 1], Phone.get(menu, "selectedIndex"));
        }
    }
}
