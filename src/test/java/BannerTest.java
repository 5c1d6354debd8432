/*
 * Drives the unregistered game through two banners in name order. The first test fetches a banner
 * from a site process started on a free port. The second stops that process and expects a banner
 * taken from the store. The static site process is shared by both tests and destroyed after the
 * class. backToTheGame checks that a key pressed at once leaves the banner up, that a key after
 * five seconds returns to the game, and that result is 1.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Job 15: banners in an unregistered game, from the banner site and then from the store. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BannerTest {
    /**
     * Started in the first test and stopped at the start of the second, so the second banner
     * cannot come from the site.
     */
    static Process site;

    @AfterClass
    public static void stopSite() {
        if (site != null) site.destroy();
    }

    /** Waits out the five seconds in which keys do nothing, then goes back to the game. */
    static void backToTheGame(Object banner) {
        Phone.keys("0");
        assertEquals("BannerCanvas", Phone.current());
        // Without this pause the second 0 would also be ignored and LinesCanvas would never show.
        Phone.pause(5000);
        Phone.keys("0");
        Phone.waitFor("LinesCanvas", 3000);
        assertEquals(1, Phone.get(banner, "result"));
    }

    @Test
    public void a_afterAboutThreeMinutesOfPlayABannerIsFetchedAndShown() throws Exception {
        site = Phone.startSite();
        Phone.startToMenu();
        Phone.keys("5");
        Phone.waitFor("LinesCanvas", 3000);
        long started = System.currentTimeMillis();
        Object banner = Phone.waitFor("BannerCanvas", 300000);
        // The banner must arrive after more than 170 s and within the 300 s wait.
        assertTrue(System.currentTimeMillis() - started > 170000);
        assertEquals("the notice", -4, Phone.get(banner, "state"));
        Phone.keys("5");
        Phone.waitUntil("the banner", 20000, () -> (Integer) Phone.get(banner, "state") == -1);
        Image image = (Image) Phone.get(banner, "banner");
        // The fetched image is as wide as the canvas showing it.
        assertEquals(((javax.microedition.lcdui.Canvas) banner).getWidth(), image.getWidth());
        assertEquals("0003", Phone.get(banner, "bannerId"));
        backToTheGame(banner);
    }

    @Test
    public void b_theNextBannerIsShownFromTheStoreWhileViewsRemain() {
        site.destroy();
        // An idleTicks of 1790 brings the next banner within five seconds instead of about three
        // minutes.
        Phone.set(Phone.game(), "idleTicks", 1790);
        Object banner = Phone.waitFor("BannerCanvas", 5000);
        Phone.waitUntil("the banner", 5000, () -> (Integer) Phone.get(banner, "state") == -1);
        assertNotNull(Phone.get(banner, "banner"));
        assertEquals("0001", Phone.get(banner, "bannerId"));
        assertEquals(2, ((int[]) Phone.get(banner, "viewCounts"))[0]);
        backToTheGame(banner);
    }
}
