/*
 * Starts the MIDlet and enters a fourteen-digit key that is not valid on the register screen. The
 * key is stored, but the game stays unregistered and keeps counting idleTicks toward banners. The
 * test then calls CheckCodeKey by reflection with keys of the wrong length and with ten keys that
 * differ only in the first digit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 12: the game code, the key entry, and the key check. No valid key is made here. */
public class RegisterTest {
    /**
     * CheckCodeKey returns an int, which the loop below adds up, taking 1 as accepted.
     */
    static int check(String code, String key) {
        return (Integer) Phone.call(Phone.midlet, "CheckCodeKey", code, key);
    }

    @Test
    public void aWrongKeyIsStoredAndTheGameStaysUnregistered() {
        Phone.startToMenu();
        String code = (String) Phone.get(Phone.midlet, "gameCode");
        assertTrue(code, code.matches("[0-9]{14}"));
        Phone.keys("885"); // Options, Register
        Object entry = Phone.waitFor("CodeEntryCanvas", 3000);
        assertEquals(code, Phone.get(entry, "gameCode"));
        Phone.keys("123*#9");
        assertEquals("19", Phone.get(entry, "enteredKey"));
        Phone.keys("000000000000");
        // Fourteen digits fill the key, so a fifteenth key press adds nothing and the screen
        // returns to the menu.
        assertEquals(14, Phone.get(entry, "keyCount"));
        Phone.keys("7");
        assertEquals("no 15th digit", "19000000000000", Phone.get(entry, "enteredKey"));
        Phone.waitFor("MenuCanvas", 3000);
        assertEquals("19000000000000", Phone.call("SettingsStore", "getPlayerCode"));
        assertEquals(0, Phone.get(Phone.midlet, "keyValid"));

        Phone.keys("5");
        Phone.waitFor("LinesCanvas", 3000);
        int ticks = (Integer) Phone.get(Phone.game(), "idleTicks");
        Phone.pause(1000);
        // idleTicks must grow by more than 5 in a second while the game is unregistered.
        assertTrue("still counting to the banners",
                (Integer) Phone.get(Phone.game(), "idleTicks") > ticks + 5);

        assertEquals("13 digits", 0, check(code, "0000000000000"));
        assertEquals("15 digits", 0, check(code, "000000000000000"));
        int accepted = 0;
        // Of the ten keys that differ only in the first digit, at most one may be accepted.
        for (int digit = 0; digit < 10; digit++) accepted += check(code, digit + "0000000000000");
        assertTrue("keys that differ in one digit are not all accepted", accepted <= 1);
    }
}
