import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 15's error path: no banner site and no views left in a fresh store end the MIDlet. */
public class BannerErrorTest {
    @Test
    public void whenEveryFetchFailsTheErrorShowsAndAKeyEndsTheMidlet() {
        // A port just found free, with nothing listening on it, so every fetch the game makes
        // fails.
        Phone.proxyTo(Phone.freePort());
        Phone.startToMenu();
        Phone.keys("5");
        Phone.waitFor("LinesCanvas", 3000);
        Object game = Phone.game();
        // Skips the minutes of play before the banner, which then shows within the five seconds
        // waited.
        Phone.set(game, "idleTicks", 1790);
        Object banner = Phone.waitFor("BannerCanvas", 5000);
        Phone.keys("5");
        Phone.waitUntil("the error", 20000, () -> (Integer) Phone.get(banner, "state") == -2);
        Phone.keys("5");
        Phone.waitUntil("the end", 5000, () -> Phone.get(game, "thread") == null);
        assertEquals(-1, Phone.get(banner, "result"));
    }
}
