/*
 * Holds the shared walk from a fresh start to the main menu, used by the other tests, together
 * with a helper that writes record 1 of a store. It checks the first-run screen order, that a
 * saved record skips the control-scheme screen, and that a cnf carrying a different version hash
 * deletes saved challenges and competitions on start.
 */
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
        return toMainMenu(d, GameDriver.SOFT_LEFT);
    }

    /** As toMainMenu(d), answering the sound question (84) with this soft key. */
    static List<Integer> toMainMenu(GameDriver d, int soundKey) throws Exception {
        List<Integer> seen = new ArrayList<Integer>();
        d.frame(); // a fresh canvas enters its first state (64) in its first frame
        // The 2000-iteration cap stops the walk if state 4 is never reached. The last entry is
        // then whatever state was current.
        for (int i = 0; i < 2000 && d.state() != 4; i++) {
            int s = d.state();
            // Adds a state only when it differs from the previous entry, so a screen held for many
            // frames is listed once.
            if (seen.isEmpty() || seen.get(seen.size() - 1) != s) {
                seen.add(s);
            }
            if (s == 84) {
                d.press(soundKey);
            } else if (s == 1) {
                // the control scheme: take the offered answer
                d.press(GameDriver.SOFT_LEFT);
            } else if (s == 3) {
                d.press(GameDriver.FIRE);
            } else {
                d.frame();
            }
        }
        // The loop stops as soon as state 4 appears, so the main menu is appended here exactly
        // once.
        seen.add(d.state());
        return seen;
    }

    @Test
    public void firstRunReachesMainMenuAndSecondRunSkipsControlScheme() throws Exception {
        GameDriver d = GameDriver.start();
        GameDriver.deleteRecords();
        GameDriver.set("gameType", (byte) 0); // nothing left from an earlier start in this JVM
        assertEquals(Arrays.asList(64, 84, 2, 1, 0, 3, 4), toMainMenu(d));
        assertEquals("left soft at the sound question: sound on", 1, GameCanvas.counters[4]);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("cnf"));

        // only the record may carry the answer into the next start
        GameDriver.set("gameType", (byte) 0);
        List<Integer> again = toMainMenu(GameDriver.start());
        // State 1 is the control-scheme screen: it must be skipped once cnf holds the earlier
        // answer.
        assertFalse(again.toString(), again.contains(1));
        assertEquals(4, (int) again.get(again.size() - 1));
    }

    static void putRecord(String name, byte[] data) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(name, true);
        // Overwrites record 1 when the store has one. Otherwise it adds the store's first record,
        // which RMS numbers 1, so record() always reads what was written here.
        if (rs.getNumRecords() > 0) {
            rs.setRecord(1, data, 0, data.length);
        } else {
            rs.addRecord(data, 0, data.length);
        }
        rs.closeRecordStore();
    }

    /** Starts with a cnf of this version hash and saved challenges and competitions; returns the stores left. */
    static List<String> storesAfterStart(int versionHash) throws Exception {
        GameDriver d = GameDriver.start();
        GameDriver.deleteRecords();
        byte[] cnf = new byte[21];
        for (int i = 0; i < 4; i++) {
            // Big-endian: hash 0x01020304 gives bytes 1, 2, 3, 4 in cnf[0..3].
            cnf[i] = (byte) (versionHash >> (24 - 8 * i));
        }
        cnf[4] = 1;
        putRecord("cnf", cnf);
        for (String name : new String[] {"fgc", "fkc", "lg", "cup", "sc", "uefa"}) {
            putRecord(name, new byte[] {1, 2, 3});
        }
        toMainMenu(d);
        return Arrays.asList(RecordStore.listRecordStores());
    }

    @Test
    public void recordOfAnotherVersionWipesSavedChallengesAndCompetitions() throws Exception {
        int hash = "1.0.0".hashCode(); // the project's MIDlet-Version
        assertTrue(storesAfterStart(hash).containsAll(Arrays.asList("fgc", "fkc", "lg", "cup", "sc", "uefa")));
        // A hash one higher than the matching one must delete every saved store listed, while the
        // matching hash keeps them all.
        List<String> left = storesAfterStart(hash + 1);
        for (String name : new String[] {"fgc", "fkc", "lg", "cup", "sc", "uefa"}) {
            assertFalse(name, left.contains(name));
        }
    }
}
