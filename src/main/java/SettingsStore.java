import java.util.Random;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static storage for persistent game state and menu options, kept in an RMS
 * record store.
 */
public class SettingsStore {
    private static RecordStore recordStore = null;
    
    private SettingsStore() {
    }
    
    /**
     * Initializes the record store if necessary, and fills in required 
     * default values into the new record if it hasn't existed before.
     */
    private static void initStore() throws RecordStoreException {
        if (recordStore == null) {
            recordStore = RecordStore.openRecordStore("Settings", true);
        }
        // Record IDs are assigned 1, 2, 3 and so on in insertion order on a fresh store, so the
        // order of addRecord calls below fixes every index used by the getters and setters. Moving
        // or inserting a record here shifts all later indices.
        if (recordStore.getNumRecords() == 0) {
            // create new RMS records
            byte[] record = new byte[14];
            // Only this first byte is written for each of the three options, so each option record
            // starts as a single zero byte and getByte reads it as 0.
            record[0] = 0;
            // timer option
            recordStore.addRecord(record, 0, 1);
            // sound option
            recordStore.addRecord(record, 0, 1);
            // level option
            recordStore.addRecord(record, 0, 1);
            // player name, 14 random digits
            Random random = new Random(System.currentTimeMillis());
            // Math.abs keeps the value non-negative except for Integer.MIN_VALUE, whose absolute
            // value stays negative. In that case % 10 can give a negative digit, and the string
            // then gains a minus sign.
            int code = Math.abs(random.nextInt()) % 10;
            String symbols = "";
            for (int i = 0; i < 14; i++) {
                // Each step mixes the previous digit, the position and a fresh random value, so
                // the result is 14 characters when no digit comes out negative.
                code = (code + i + Math.abs(random.nextInt())) % 10;
                symbols = symbols + code;
            }
            record = symbols.getBytes();
            recordStore.addRecord(record, 0, record.length);
            // player code, all "0"
            String statistic = "";
            for (int j = 0; j < 14; j++) {
                statistic = statistic + "0";
            }
            record = statistic.getBytes();
            recordStore.addRecord(record, 0, record.length);
            // 24 slots (6 x 4), starting from index 6 in RMS
            for (int i = 0; i < 24; i += 1) {                
                String name = "";
                for (int j = 0; j < 8; j++) {
                    name = name + "-";
                }
                record = name.getBytes();
                // The length is fixed at 8 bytes because that is the size of the dash string.
                // getSlotName returns eight spaces only when the read fails, not this value.
                recordStore.addRecord(record, 0, 8);
                // and their associated code
                String password = "";
                for (int k = 0; k < 4; k++) {
                    password = password + "0";
                }
                record = password.getBytes();
                recordStore.addRecord(record, 0, 4);
            }
        }
    }
    
    /**
     * Closes RMS record store.
     */
    private static void closeStore() throws RecordStoreException {
        // The store is opened and closed around every single access, so no handle stays open
        // between calls, and a later access reopens it through initStore.
        if (recordStore != null) {
            recordStore.closeRecordStore();
            recordStore = null;
        }
    }
    
    /**
     * Obtains and returns timer option.
     * @return timerOption as a byte from RMS, or <b>0</b> if error.
     */
    public static int getTimerOption() {
        int timerOption;
        try {
            // Record 1 holds the timer option.
            timerOption = SettingsStore.getByte(1);
        } catch (Exception e) {
            timerOption = 0;
        }
        return timerOption;
    }
    
    /**
     * Obtains and returns last player's name.
     * @return playerName as a 14 characters from RMS, or <b>00000000000000</b> 
     * if error.
     */
    public static String getPlayerName() {
        String playerName;
        try {
            // Record 4 holds the generated 14-digit name. Nothing in this class writes it after
            // creation.
            playerName = SettingsStore.getString(4);
        } catch (Exception e) {
            playerName = "00000000000000";
        }
        return playerName;
    }
    
    /**
     * Obtains and returns last player's code.
     * @return playerCode as a 14 characters from RMS, or <b>00000000000000</b> 
     * if error.
     */
    public static String getPlayerCode() {
        String playerCode;
        try {
            playerCode = SettingsStore.getString(5);
        } catch (Exception e) {
            playerCode = "00000000000000";
        }
        return playerCode;
    }

    /**
     * Obtains and returns sound option.
     * @return soundOption as a byte from RMS, or <b>0</b> if error.
     */
    public static int getSoundOption() {
        int soundOption;
        try {
            soundOption = SettingsStore.getByte(2);
        } catch (Exception e) {
            soundOption = 0;
        }
        return soundOption;
    }
    
    /**
     * Obtains and returns level option.
     * @return levelOption as a byte from RMS, or <b>0</b> if error.
     */
    public static int getLevelOption() {
        int levelOption;
        try {
            levelOption = SettingsStore.getByte(3);
        } catch (Exception e) {
            levelOption = 0;
        }
        return levelOption;
    }

    /**
     * Sets timer option.
     * @param newTimerOption to store.
     */
    public static void setTimerOption(int newTimerOption) {
        try {
            SettingsStore.setByte(1, newTimerOption);
        } catch (Exception e) {
            // set operation may fail
        }
    }
    
    /**
     * Obtains and returns name of a particular player slot.
     * @param i    player slot index, 0-5.
     * @param j    player slot level, 0-3.
     * @return name as 8 characters on success, or <b>        </b> if error.
     */
    public static String getSlotName(int i, int j) {
        String name = "        ";
        // Negative i or j are not rejected here. They yield an index below 6, and an index below 1
        // makes getRecord throw, which returns the blank fallback.
        if (i < 6 && j < 4) {
            try {
                name = SettingsStore.getString(6 + (i * 4 + j) * 2);
            } catch (Exception e) {
                name = "        ";
            }
        }
        return name;
    }
    
    /**
     * Sets name of a particular player slot.
     * @param i       player slot index, 0-5.
     * @param j       player slot level, 0-3.
     * @param name to store.
     */
    public static void setSlotName(int i, int j, String name) {
        try {
            // Unlike the getter, the indices are not range-checked here. Out-of-range values fail
            // inside setRecord and are swallowed.
            SettingsStore.setString(6 + (i * 4 + j) * 2, name);
        } catch (Exception e) {
            // set operation may fail
        }
    }
    
    /**
     * Obtains and returns code of a particular player slot.
     * @param i    player slot index, 0-5.
     * @param j    player slot level, 0-3.
     * @return code as 4 characters on success, or <b>0000</b> if error.
     */
    public static String getSlotCode(int i, int j) {
        String code = "0000";
        if (i < 6 && j < 4) {
            try {
                code = SettingsStore.getString(6 + (i * 4 + j) * 2 + 1);
            } catch (Exception e) {
                code = "0000";
            }
        }
        return code;
    }
    
    /**
     * Sets code of a particular player slot.
     * @param i       player slot index, 0-5.
     * @param j       player slot level, 0-3.
     * @param code to store.
     */
    public static void setSlotCode(int i, int j, String code) {
        try {
            SettingsStore.setString(6 + (i * 4 + j) * 2 + 1, code);
        } catch (Exception e) {
            // set operation may fail
        }
    }
    
    /**
     * Sets level option.
     * @param newLevelOption to store.
     */
    public static void setLevelOption(int newLevelOption) {
        try {
            SettingsStore.setByte(3, newLevelOption);
        } catch (Exception e) {
            // set operation may fail
        }
    }

    /**
     * Sets sound option.
     * @param newSoundOption to store.
     */    
    public static void setSoundOption(int newSoundOption) {
        try {
            SettingsStore.setByte(2, newSoundOption);
        } catch (Exception e) {
            // set operation may fail
        }
    }
    
    /**
     * Sets code of the current player.
     * @param playerCode to store.
     */    
    public static void setPlayerCode(String playerCode) {
        try {
            SettingsStore.setString(5, playerCode);
        } catch (Exception e) {
            // set operation may fail
        }
    }

    /**
     * Stores new integer value in RMS at the given index.
     * @param index where to store the value, 1-3.
     * @param value to store in RMS as a single byte.
     */    
    private static void setByte(int index, int value)
            throws RecordStoreException {
        SettingsStore.initStore();
        byte[] record = new byte[1];
        // Only the low 8 bits are kept, so values outside -128..127 wrap; for example, 200 is read
        // back as -56.
        record[0] = (byte) value;
        recordStore.setRecord(index, record, 0, 1);
        SettingsStore.closeStore();
    }
    
    /**
     * Loads a specific byte record from RMS and returns it as an integer.
     * @param index where to read the value from, 1-3.
     * @return read byte as integer or 1 if the record is not a single byte.
     */    
    private static int getByte(int index) throws RecordStoreException {
        SettingsStore.initStore();
        // This fallback of 1, unlike the callers' fallback of 0, applies when the record exists
        // but is empty or longer than one byte.
        int value = 1;
        byte[] record = recordStore.getRecord(index);
        if (record != null && record.length == 1) {
            value = record[0];
        }
        SettingsStore.closeStore();
        return value;
    }

    /**
     * Loads a specific string record from the record store.
     * @param index where to read the string from, 4-53.
     * @return read string or all "0" if the record is empty.
     */    
    private static String getString(int index) throws RecordStoreException {
        SettingsStore.initStore();
        String string = "00000000000000";
        byte[] record = recordStore.getRecord(index);
        // A record stored with zero length can come back as null from getRecord, and then the
        // 14-zero default is returned instead.
        if (record != null) {
            // This uses the platform default encoding, the same one used by getBytes in setString
            // and initStore.
            string = new String(record);
        }
        SettingsStore.closeStore();
        return string;
    }
    
    /**
     * Stores new string value in RMS at the given index.
     * @param index where to store the string, 4-53.
     * @param string to store in RMS
     */    
    private static void setString(int index, String string)
            throws RecordStoreException {
        SettingsStore.initStore();
        byte[] record = string.getBytes();
        recordStore.setRecord(index, record, 0, record.length);
        SettingsStore.closeStore();
    }
}
