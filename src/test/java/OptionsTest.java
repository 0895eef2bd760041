import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class OptionsTest {

    static byte[] cnf() throws Exception {
        RecordStore rs = RecordStore.openRecordStore("cnf", false);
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
            assertEquals("row " + row, (before[row * 2] + 1) % counters[row * 2 + 1], counters[row * 2]);
            d.press(GameDriver.DOWN);
        }
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(4, d.state());
        int packed = counters[8] + (counters[6] << 1) + (counters[2] << 2) + (counters[0] << 4);
        assertEquals(packed, cnf()[6]);
    }
}
