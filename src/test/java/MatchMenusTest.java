import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu (60) and the half-time menu (47) over a running quick match. */
public class MatchMenusTest {

    static void pick(GameDriver d, int row, int expected) throws Exception {
        for (int i = 0; i < row; i++) {
            d.press(GameDriver.DOWN);
        }
        d.press(GameDriver.FIRE);
        d.frames(2);
        assertEquals(expected, d.state());
    }

    static void back(GameDriver d, int expected) throws Exception {
        d.press(GameDriver.SOFT_RIGHT);
        d.frames(2);
        assertEquals(expected, d.state());
    }

    /** A quick match under way, with its pause menu (60) open. */
    static GameDriver pausedQuickMatch() throws Exception {
        GameDriver d = MatchTest.quickMatch(3);
        d.frames(30);
        d.press(GameDriver.SOFT_LEFT);
        d.frames(2);
        assertEquals(60, d.state());
        return d;
    }

    @Test
    public void pauseMenuOpensTacticsOptionsAndHelpAndResumesTheMatch() throws Exception {
        GameDriver d = pausedQuickMatch();
        pick(d, 1, 46); // tactics
        back(d, 60);
        pick(d, 2, 13); // options
        back(d, 60);
        pick(d, 3, 15); // help
        back(d, 60);
        int clock = MatchTest.engineInt("clock");
        pick(d, 0, 61); // resume
        d.frames(200);
        assertEquals(61, d.state());
        assertTrue(MatchTest.engineInt("clock") > clock);
    }

    @Test
    public void halfTimeMenuShowsTheStatisticsAndStartsTheSecondHalf() throws Exception {
        GameDriver d = MatchTest.quickMatch(3);
        MatchTest.setEngine("clock", MatchTest.engineInt("halfFrames") - 3);
        d.until(47, 300);
        assertEquals(0, MatchTest.engineInt("period"));
        pick(d, 2, 48); // statistics
        back(d, 47);
        pick(d, 0, 61); // continue
        assertEquals(1, MatchTest.engineInt("period"));
    }
}
