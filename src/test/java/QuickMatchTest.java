/*
 * Plays a quick match to its after-match menu (51) through wonQuickMatch, then follows two of its
 * rows: back to the main menu after a first win, with the unlock saved in memory, in cnf and in
 * the menu data, and play again into a fresh match.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The quick match from the main menu to the after-match menu (51) and what it leads to. */
public class QuickMatchTest {

    /** Plays the last seconds of a quick match with the user one goal up and stops on 51. */
    static GameDriver wonQuickMatch() throws Exception {
        // The clock is set five frames before the end of period 1 with the user one goal up, so
        // state 48 follows within 300 frames.
        GameDriver d = MatchTest.quickMatch(7);
        MatchTest.setEngine("period", 1);
        MatchTest.setEngine("clock", MatchTest.engineInt("halfFrames") - 5);
        GameState.goals[GameCanvas.playerIndex] = 1;
        d.until(48, 300);
        d.press(GameDriver.FIRE);
        assertEquals(51, d.state());
        return d;
    }

    @Test
    public void firstWinUnlocksTheTimeChallengeAndReturnsToTheMenu() throws Exception {
        GameDriver d = wonQuickMatch();
        GameDriver.set("flagBits", 0); // nothing won before, whatever ran in this JVM
        // play again, statistics, scorers, main menu
        for (int i = 0; i < 3; i++) {
            d.press(GameDriver.DOWN);
        }
        d.press(GameDriver.FIRE);
        assertEquals(53, d.state());
        // Bit 1 of flagBits must be set both in memory and in cnf byte 9, the unlock bits.
        assertEquals(2, GameDriver.getInt("flagBits") & 2);
        assertEquals(2, OptionsTest.cnf()[9] & 2);
        // items 84 and 88 (the time challenge) are no longer locked
        short[] items = (short[]) GameDriver.get("menuItemData");
        // menuItemData holds three shorts per item, and bit 0x8000 of the third marks the item
        // locked. Item 84 reads index 84 * 3 + 2 = 254.
        assertEquals(0, items[84 * 3 + 2] & 0x8000);
        assertEquals(0, items[88 * 3 + 2] & 0x8000);
        d.press(GameDriver.FIRE);
        d.until(4, 100);
    }

    @Test
    public void playAgainLoadsANewMatch() throws Exception {
        GameDriver d = wonQuickMatch();
        d.press(GameDriver.FIRE);
        if (d.state() == 53) {
            // the unlock notice of a first win comes first
            d.press(GameDriver.FIRE);
        }
        assertTrue(d.state() == 56 || d.state() == 6);
        d.until(61, 200);
        assertEquals(0, GameState.goals[0] + GameState.goals[1]);
    }
}
