/*
 * Sets the options, plays with the timer on, exits and restarts the MIDlet. The restart checks
 * that options, codes and score slots were kept in file-based record stores under a fresh home
 * directory. It then checks each of SettingsStore's score slots separately. The tests run in name
 * order on one MIDlet until c exits and starts a new one with the same stores. gameCode, read at
 * the first start, is compared after the restart and with the stored player name.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 11, 5, 14 and 18: options, the timer, exit and the state kept over a restart, with the
 * record stores in files as on a phone; then the rules of SettingsStore.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OptionsTest {
    static String gameCode;

    @BeforeClass
    public static void startWithStoresInFiles() throws Exception {
        // A new temporary home directory means the file stores start empty for this class.
        System.setProperty("user.home", Files.createTempDirectory("nmslines").toString());
        Phone.startToMenu("--rms", "file");
        gameCode = (String) Phone.get(Phone.midlet, "gameCode");
    }

    static int option(String getter) {
        return (Integer) Phone.call("SettingsStore", getter);
    }

    @Test
    public void a_optionsChangeWrapAndAreStored() {
        Phone.keys("85"); // Options
        Object options = Phone.waitFor("OptionsCanvas", 3000);
        // The live values array of the options screen, read again after each key.
        int[] values = (int[]) Phone.get(options, "values");
        Phone.keys("55");
        Phone.keys(-5);
        assertEquals("level 3 wraps to 1", 1, values[0]);
        Phone.keys(Canvas.FIRE);
        Phone.keys(-2, -4, -2, -3); // time on, sound on
        assertEquals(2, values[0]);
        assertEquals(1, values[1]);
        assertEquals(1, values[2]);
        Phone.keys(-1, -1, -1); // up from the first row is the last row
        Phone.keys("6");
        Phone.waitFor("MenuCanvas", 3000);
        assertEquals(1, option("getLevelOption"));
        assertEquals(1, option("getTimerOption"));
        assertEquals(1, option("getSoundOption"));
    }

    @Test
    public void b_theTimerDropsThreeBallsWhenItsBarIsFull() {
        Phone.keys("5");
        Phone.waitFor("LinesCanvas", 3000);
        long started = System.currentTimeMillis();
        // With the timer on and no move made, three balls drop when the bar fills, taking the
        // board from 3 to 6 balls.
        Phone.waitUntil("the timer", 20000, () -> Phone.balls() > 3);
        long took = System.currentTimeMillis() - started;
        assertEquals(6, Phone.balls());
        // The drop must come between 8 s and 16 s after the game screen shows.
        assertTrue("about 10 s: " + took, took > 8000 && took < 16000);
    }

    @Test
    public void c_exitEndsTheMidletAndTheStateSurvivesARestart() {
        // A slot in table 3 and a player code are written before exit, so the restart can show
        // they were kept.
        Phone.call("SettingsStore", "setSlotName", 3, 1, "kept");
        Phone.call("SettingsStore", "setPlayerCode", "12345678901234");
        Object game = Phone.game();
        Phone.keys("3");
        Phone.waitFor("MenuCanvas", 3000);
        Phone.keys("25"); // Exit
        Phone.waitUntil("the end", 5000, () -> Phone.get(game, "thread") == null);
        Phone.pause(500);
        assertEquals("the emulator's launcher is back", "org.microemu.app.launcher.Launcher",
                org.microemu.MIDletBridge.getCurrentMIDlet().getClass().getName());

        // The same home directory and file stores are used, so the second start reads what the
        // first one wrote.
        Phone.startToMenu("--rms", "file");
        Object again = Phone.game();
        // Level, timer and sound match the options stored in test a.
        assertEquals(1, Phone.get(again, "difficulty"));
        assertEquals(1, Phone.get(again, "timerOn"));
        assertEquals(1, Phone.get(again, "soundOn"));
        assertEquals(gameCode, Phone.get(Phone.midlet, "gameCode"));
        // gameKey is loaded from the player code written before exit.
        assertEquals("12345678901234", Phone.get(Phone.midlet, "gameKey"));
        assertEquals("kept", Phone.call("SettingsStore", "getSlotName", 3, 1));
    }

    @Test
    public void d_eachScoreSlotReadsBackWhatWasWrittenThereAndNowhereElse() {
        for (int i = 0; i < 6; i++)
            for (int j = 0; j < 4; j++) {
                Phone.call("SettingsStore", "setSlotName", i, j, "name" + i + j);
                Phone.call("SettingsStore", "setSlotCode", i, j, "00" + i + j);
            }
        for (int i = 0; i < 6; i++)
            for (int j = 0; j < 4; j++) {
                assertEquals("name" + i + j, Phone.call("SettingsStore", "getSlotName", i, j));
                assertEquals("00" + i + j, Phone.call("SettingsStore", "getSlotCode", i, j));
            }
        // Table 6 and rank 4 are out of range and read back eight spaces and "0000".
        assertEquals("        ", Phone.call("SettingsStore", "getSlotName", 6, 0));
        assertEquals("0000", Phone.call("SettingsStore", "getSlotCode", 0, 4));
        assertEquals(1, option("getLevelOption"));
        // The stored player name is the game code.
        assertEquals(gameCode, Phone.call("SettingsStore", "getPlayerName"));
    }
}
