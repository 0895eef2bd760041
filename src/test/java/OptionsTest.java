/*
 * Drives the game from the main menu into state 13 and checks two things there: option rows cycle
 * their values and are packed into the cnf record when the screen is left, and the reset row wipes
 * saved progress and competitions. Each test starts the driver, deletes all records and reaches
 * the main menu first, so nothing depends on stores left by other tests. The helpers read back
 * record 1 of a store after the game has written it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {

    static byte[] cnf() throws Exception {
        return record("cnf");
    }

    /**
     * Opens without creating, so a missing store throws instead of yielding an empty result. The
     * finally block closes the store even when reading record 1 fails.
     */
    static byte[] record(String name) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            return rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    @Test
    public void rowsChangeTheirOptionAndAreSavedOnLeaving() throws Exception {
        GameDriver d = GameDriver.start();
        GameDriver.deleteRecords();
        StartupTest.toMainMenu(d);
        for (int i = 0; i < 5; i++) {
            d.press(GameDriver.DOWN);
        }
        d.press(GameDriver.FIRE);
        assertEquals(13, d.state());
        int[] counters = (int[]) GameDriver.get("counters");
        int[] before = counters.clone();
        // rows 0..4 hold options 0, 2, 4 (sound), 6 and 8
        for (int row = 0; row < 5; row++) {
            d.press(GameDriver.RIGHT);
            // RIGHT advances the option by one and wraps at the count held in counters[row * 2 +
            // 1]: with a count of 3, a value of 2 becomes 0.
            assertEquals("row " + row, (before[row * 2] + 1) % counters[row * 2 + 1], counters[row * 2]);
            d.press(GameDriver.DOWN);
        }
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(4, d.state());
        // Sound (option 4) is not in this byte. Options 8 and 6 sit in the low bits, option 2 is
        // shifted by 2 and option 0 by 4. With values 1, 0, 1 and 2 the byte is 1 + 0 + 4 + 32 =
        // 37.
        int packed = counters[8] + (counters[6] << 1) + (counters[2] << 2) + (counters[0] << 4);
        assertEquals(packed, cnf()[6]);
    }

    @Test
    public void resetFromOptionsWipesAllSavedData() throws Exception {
        GameDriver d = GameDriver.start();
        GameDriver.deleteRecords();
        StartupTest.toMainMenu(d);
        // won trophies, unlocks, tutorial count, aim level, saved competitions and own team
        GameDriver.set("trophyBits", (short) 0x1234);
        GameDriver.set("flagBits", 7);
        GameDriver.set("retryCount", (byte) 3);
        GameDriver.set("level", (byte) 5);
        byte[] junk = new byte[25];
        Arrays.fill(junk, (byte) 9);
        for (String name : new String[] {"fgc", "fkc", "lg", "cup", "sc", "uefa", "et"}) {
            StartupTest.putRecord(name, junk);
        }
        for (int i = 0; i < 5; i++) {
            d.press(GameDriver.DOWN);
        }
        d.press(GameDriver.FIRE);
        assertEquals(13, d.state());
        // the last row: reset; then "yes" (the second row)
        for (int i = 0; i < 5; i++) {
            d.press(GameDriver.DOWN);
        }
        d.press(GameDriver.FIRE);
        assertEquals(58, d.state());
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertEquals(59, d.state());
        // Confirming passes through state 59, which must return to 13 within 40 frames before the
        // stores are inspected.
        d.until(13, 40);

        List<String> stores = Arrays.asList(RecordStore.listRecordStores());
        for (String name : new String[] {"lg", "cup", "sc", "uefa", "et"}) {
            assertFalse(name, stores.contains(name));
        }
        // fgc and fkc are rewritten, not deleted: fgc keeps its 25-byte length but no longer holds
        // the junk.
        assertTrue(record("fgc").length == 25 && !Arrays.equals(junk, record("fgc")));
        assertFalse(Arrays.equals(junk, record("fkc")));
        byte[] cnf = cnf();
        // retry count, aim level, unlock bits, trophy bits
        assertArrayEquals(new byte[5], new byte[] {cnf[7], cnf[8], cnf[9], cnf[19], cnf[20]});
    }
}
