/*
 * Takes one game in name order through game over, name entry and publishing, then reads the high
 * scores. The HTTP proxy first points at an unused port, so publishing fails until test c starts
 * the site process. Level 0's table is seeded with 100, 50, 30 and 10, and each later test builds
 * on the table the one before left. The static site process is destroyed after the class.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Jobs 8, 9, 10 and 13: game over, name entry, publishing the score and the high scores. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {
    static Process site;

    @BeforeClass
    public static void startWithTheSiteDown() {
        // freePort closes the socket it opened, so nothing listens on that port.
        Phone.proxyTo(Phone.freePort());
        Phone.startToMenu();
        String[] names = {"first", "second", "third", "fourth"};
        String[] scores = {"0100", "0050", "0030", "0010"};
        for (int i = 0; i < 4; i++) {
            Phone.call("SettingsStore", "setSlotName", 0, i, names[i]);
            Phone.call("SettingsStore", "setSlotCode", 0, i, scores[i]);
        }
    }

    @AfterClass
    public static void stopSite() {
        if (site != null) site.destroy();
    }

    static String slot(String what, int rank) {
        // Reads getSlotName or getSlotCode of table 0 at the given rank.
        return (String) Phone.call("SettingsStore", "getSlot" + what, 0, rank);
    }

    static Object publishScreenAfterName(int score, String letters) {
        Phone.keys("5");
        Phone.waitFor("LinesCanvas", 3000);
        Phone.playToGameOver(score);
        Phone.waitFor("NameEntryCanvas", 3000);
        Phone.keys(letters);
        Phone.keys("25"); // up from the top row is OK
        return Phone.waitFor("ScorePublishCanvas", 3000);
    }

    @Test
    public void a_aHighScoreGoesToNameEntryAndTakesItsRankInTheTable() {
        Phone.keys("5");
        Phone.waitFor("LinesCanvas", 3000);
        Phone.playToGameOver(42);
        Object entry = Phone.waitFor("NameEntryCanvas", 3000);
        // 42 lies between 50 and 30, so it takes rank 2, counted from 0.
        assertEquals(2, Phone.field("rank"));
        Phone.keys(-5); // the select key
        Phone.keys("655555555");
        // Nine letter keys after the select key still give only eight letters.
        assertEquals("at most eight letters", "abbbbbbb", Phone.get(entry, "name"));
        Phone.keys("*#****");
        assertEquals("ab", Phone.get(entry, "name"));
        Phone.keys("25");
        Phone.waitFor("ScorePublishCanvas", 3000);
        assertEquals("0100", slot("Code", 0));
        assertEquals("0050", slot("Code", 1));
        assertEquals("ab", slot("Name", 2));
        assertEquals("0042", slot("Code", 2));
        assertEquals("third", slot("Name", 3));
        // "third" and 30 move down to rank 3, and "fourth" falls off the four-slot table.
        assertEquals("0030", slot("Code", 3));
    }

    @Test
    public void b_publishingWithTheSiteDownShowsTheErrorAndKeepsTheGameRunning() {
        // The publish screen left shown by test a.
        Object publish = Phone.display.getCurrent();
        Phone.keys("5");
        Phone.waitUntil("the error screen", 20000, () -> (Integer) Phone.get(publish, "state") == 3);
        Phone.keys("0");
        Object menu = Phone.waitFor("MenuCanvas", 3000);
        assertEquals("Continue is greyed out", 0, ((int[]) Phone.get(menu, "enabled"))[1]);
        // Continue is greyed out after the failure, yet the game's thread is still set.
        assertNotNull(Phone.get(Phone.game(), "thread"));
    }

    @Test
    public void c_publishingSendsTheScoreAndShowsBothRanks() throws Exception {
        site = Phone.startSite();
        HttpURLConnection other = (HttpURLConnection) new URL("http://www.scores.example/m_ban/"
                + "publish.php?gc=1&si=x&gid=0&score=900&uname=x&p0=2&p1=0").openConnection();
        assertEquals(200, other.getResponseCode());
        // 60 beats the stored 50 and takes rank 1 in the local table.
        Object publish = publishScreenAfterName(60, "5");
        Phone.keys("46"); // No, then Yes again
        Phone.keys(-5);
        Phone.waitUntil("the ranks", 20000, () -> (Integer) Phone.get(publish, "state") == 2);
        assertEquals("in the common list", 2, Phone.get(publish, "commonRank"));
        assertEquals("at this level", 1, Phone.get(publish, "levelRank"));
        Phone.keys("0");
        Phone.waitFor("MenuCanvas", 3000);
    }

    @Test
    public void d_noGoesToTheMenuWithoutSending() {
        Object publish = publishScreenAfterName(55, "5");
        Phone.keys("65");
        Phone.waitFor("MenuCanvas", 3000);
        // Choosing No leaves state at 10. 55 goes in under the 60 stored in test c.
        assertEquals(10, Phone.get(publish, "state"));
        assertEquals("0060", slot("Code", 1));
        assertEquals("0055", slot("Code", 2));
    }

    @Test
    public void e_aScoreThatQualifiesForNothingGoesToTheMenuAtAKey() {
        Phone.keys("5");
        Phone.waitFor("LinesCanvas", 3000);
        Phone.playToGameOver(3);
        Phone.pause(500);
        // 3 is below every stored score, so the rank is 4, off the table. The game screen stays
        // until a key is pressed.
        assertEquals(4, Phone.field("rank"));
        assertEquals("LinesCanvas", Phone.current());
        Phone.keys("0");
        Object menu = Phone.waitFor("MenuCanvas", 3000);
        assertEquals("Continue is greyed out", 0, ((int[]) Phone.get(menu, "enabled"))[1]);
    }

    @Test
    public void f_highScoresShowTheTableOfTheCurrentSetting() {
        Phone.keys("8885"); // Options, Register, High scores
        Object table = Phone.waitFor("InfoScreen", 3000);
        String[] items = (String[]) Phone.get(table, "items");
        assertTrue(items[0], items[0].endsWith("1. first: 0100"));
        // The table is 100, 60, 55 and 50 by now, so the 50 seeded as "second" is shown fourth.
        assertTrue(items[3], items[3].endsWith("4. second: 0050"));
        Phone.keys("0");
        Phone.waitFor("MenuCanvas", 3000);
    }
}
