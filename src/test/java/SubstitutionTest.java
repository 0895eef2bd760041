/*
 * Opens the pause menu of a quick match, goes through tactics (46) to the line-up (44) and picks
 * rows to pair or swap players. After resuming, it checks the engine's squad, the sentOff flags
 * and the py positions. The entries array holds 16 slots per side, while engine indices use 11 per
 * side. Substitutions are counted in partnerCount, and a pairing that is refused leaves it
 * unchanged.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A substitution from the pause menu: tactics (46) → line-up (44) pairs a starter and a sub. */
public class SubstitutionTest {

    @Test
    public void substituteMadeInTheLineupIsOnThePitchBackInTheMatch() throws Exception {
        GameDriver d = MatchMenusTest.pausedQuickMatch();
        MatchMenusTest.pick(d, 2, 46); // tactics (after the replay)
        MatchMenusTest.pick(d, 0, 44); // line-up
        // Slot 5 is a starter and slot 12 a substitute of the first side. The picks of rows 5 and
        // 7 below are expected to pair them.
        Slot off = GameCanvas.entries[5];
        Slot on = GameCanvas.entries[12];
        MatchMenusTest.pick(d, 5, 44); // the starter in row 5
        MatchMenusTest.pick(d, 7, 44); // the substitute in row 12
        assertSame(on, off.partner);
        assertEquals(1, GameCanvas.partnerCount);
        MatchMenusTest.back(d, 46);
        MatchMenusTest.back(d, 60);
        MatchMenusTest.pick(d, 0, 61); // resume
        d.frames(20);
        Slot[] squad = (Slot[]) MatchTest.engine("squad");
        // After resume, the substitute holds the starter's squad index and the two entries have
        // traded places, so off appears nowhere in squad indices 0 to 21.
        assertSame(on, squad[5]);
        assertSame(on, GameCanvas.entries[5]);
        assertSame(off, GameCanvas.entries[12]);
        for (int i = 0; i < 22; i++) {
            assertTrue(squad[i] != off);
        }
        assertEquals(2, off.state); // cannot come back on
        assertEquals(1, GameCanvas.partnerCount);
    }

    /** A player sent off cannot be paired: the substitution is refused and not counted. */
    @Test
    public void playerSentOffIsNotSubstituted() throws Exception {
        GameDriver d = MatchMenusTest.pausedQuickMatch();
        // For playerIndex 1, the red-carded slot is entries[21] and engine player 16.
        Slot red = GameCanvas.entries[16 * GameCanvas.playerIndex + 5];
        MatchTest.callEngine("book", 11 * GameCanvas.playerIndex + 5);
        MatchTest.callEngine("book", 11 * GameCanvas.playerIndex + 5); // the second yellow: off
        MatchMenusTest.pick(d, 2, 46);
        MatchMenusTest.pick(d, 0, 44);
        MatchMenusTest.pick(d, 5, 44);
        MatchMenusTest.pick(d, 7, 44);
        assertNull(red.partner);
        assertEquals(0, GameCanvas.partnerCount);
    }

    /** A player sent off stays off wherever the line-up moves him; who takes his place plays. */
    @Test
    public void playerSentOffStaysOffWhenMovedInTheLineup() throws Exception {
        GameDriver d = MatchMenusTest.pausedQuickMatch();
        int at = 11 * GameCanvas.playerIndex + 5;
        Slot red = GameCanvas.entries[16 * GameCanvas.playerIndex + 5];
        Slot mate = GameCanvas.entries[16 * GameCanvas.playerIndex + 6];
        MatchTest.callEngine("book", at);
        MatchTest.callEngine("book", at);
        MatchMenusTest.pick(d, 2, 46);
        MatchMenusTest.pick(d, 0, 44);
        MatchMenusTest.pick(d, 5, 44);
        MatchMenusTest.pick(d, 1, 44); // swapped with the starter in row 6
        MatchMenusTest.back(d, 46);
        MatchMenusTest.back(d, 60);
        MatchMenusTest.pick(d, 0, 61);
        d.frames(20);
        Slot[] squad = (Slot[]) MatchTest.engine("squad");
        boolean[] sentOff = (boolean[]) MatchTest.engine("sentOff");
        int[] py = (int[]) MatchTest.engine("py");
        assertSame(red, squad[at + 1]);
        assertTrue(sentOff[at + 1]);
        // A sent-off player's py lies below -16000, off the pitch; the mate moved into index at
        // stays above it and plays.
        assertTrue(py[at + 1] < -1000 * 16);
        assertSame(mate, squad[at]);
        assertFalse(sentOff[at]);
        assertTrue(py[at] > -1000 * 16);
    }
}
