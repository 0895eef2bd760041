import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class StartupTest {

    /** Runs from a fresh canvas start to the main menu, answering each screen; returns the states seen. */
    static List<Integer> toMainMenu(GameDriver d) throws Exception {
        List<Integer> seen = new ArrayList<Integer>();
        d.frame(); // a fresh canvas enters its first state (64) in its first frame
        for (int i = 0; i < 2000 && d.state() != 4; i++) {
            int s = d.state();
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
                seen.add(s);
            }
            if (s == 84 || s == 1) {
                // the sound question and the control scheme: take the offered answer
                d.press(GameDriver.SOFT_LEFT);
            } else if (s == 3) {
                d.press(GameDriver.FIRE);
            } else {
                d.frame();
            }
        }
        seen.add(d.state());
        return seen;
    }

    @Test
    public void firstRunReachesMainMenuAndSecondRunSkipsControlScheme() throws Exception {
        GameDriver d = GameDriver.start();
        GameDriver.deleteRecords();
        assertEquals(Arrays.asList(64, 84, 2, 1, 0, 3, 4), toMainMenu(d));
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("cnf"));

        // only the record may carry the answer into the next start
        GameDriver.set("gameType", (byte) 0);
        List<Integer> again = toMainMenu(GameDriver.start());
        assertFalse(again.toString(), again.contains(1));
        assertEquals(4, (int) again.get(again.size() - 1));
    }
}
