import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Jobs 1 and 2: the splash, then the main menu. */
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
    }
}
