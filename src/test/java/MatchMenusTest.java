/*
 * Tests the menus shown over a running quick match: the pause menu's screens, the choice of
 * set-piece taker, the replay, and the half-time menu with team changes that must hold after the
 * break. pick and back each press one key and then run two frames before checking the screen. pick
 * moves the cursor from wherever it stands, so its row numbers are relative to that position.
 * Match state is read and forced through MatchTest's reflective engine helpers.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The pause menu (60) and the half-time menu (47) over a running quick match. */
public class MatchMenusTest {

    static void pick(GameDriver d, int row, int expected) throws Exception {
        // Moves down from the current cursor, not from the top: in
        // halfTimeTeamChangesHoldInTheSecondHalf, row 5 and then 7 more reach entry 12.
        for (int i = 0; i < row; i++) {
            d.press(GameDriver.DOWN);
        }
        d.press(GameDriver.FIRE);
        // The extra frames let the new screen take over before the check.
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
        // Seed 3 plays the same match on every run.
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
        // Each pick counts from the top, which needs the pause menu to come back with its cursor
        // on row 0 after back.
        pick(d, 2, 46); // tactics (the replay is row 1)
        back(d, 60);
        pick(d, 3, 13); // options
        back(d, 60);
        pick(d, 4, 15); // help
        back(d, 60);
        // The clock before resuming; after 200 frames it must have moved on, which shows that play
        // restarted.
        int clock = MatchTest.engineInt("clock");
        pick(d, 0, 61); // resume
        d.frames(200);
        assertEquals(61, d.state());
        assertTrue(MatchTest.engineInt("clock") > clock);
    }

    @Test
    public void setPieceTakerIsChosenFromThePauseMenu() throws Exception {
        GameDriver d = MatchTest.quickMatch(3);
        int user = GameCanvas.playerIndex;
        // the opponent plays the ball over the touchline: a throw-in for the user's side
        for (int i = 0; i < 100 && GameState.mode <= 0; i++) {
            if (MatchTest.engineInt("flow") == 0) {
                MatchTest.setEngine("owner", -1);
                MatchTest.setEngine("lastTouch", 11 * (1 - user) + 5);
                MatchTest.setEngine("ballY", 200 * 16);
            }
            d.frame();
        }
        assertEquals(14, GameState.mode);
        Slot old = GameState.selectedSlot;
        // selectionIndex 8 marks the current taker; the new taker gets 8 and the old one drops to
        // 0.
        assertEquals(8, old.selectionIndex);
        d.frames(16); // the taker has the ball on the line
        d.press(GameDriver.SOFT_LEFT);
        d.frames(2);
        pick(d, 3, 66); // resume, replay, tactics, taker
        // Any row other than the current taker's: 2, or 3 if he already plays at 2; from position
        // 5 the loop presses UP three times.
        int row = old.position == 2 ? 3 : 2;
        // The taker list opens with its cursor on the current taker's position, so one key per
        // step reaches row.
        for (int i = old.position; i != row; i += i < row ? 1 : -1) {
            d.press(i < row ? GameDriver.DOWN : GameDriver.UP);
        }
        pick(d, 0, 60);
        Slot taker = GameState.selectedSlot;
        assertEquals(row, taker.position);
        assertEquals(8, taker.selectionIndex);
        assertEquals(0, old.selectionIndex);
        pick(d, 0, 61);
        // The ball is given to the chosen player, index user * 11 + row.
        assertEquals(MatchTest.engineInt("owner"), user * 11 + row);
        // once the ball is played, the option is gone
        d.press(GameDriver.FIRE);
        d.frames(5);
        assertEquals(0, GameState.mode);
        assertEquals(0, taker.selectionIndex);
    }

    @Test
    public void replayShowsTheLastFramesThenThePauseMenu() throws Exception {
        GameDriver d = pausedQuickMatch();
        // itemCount frames were recorded during the 30 frames of play.
        int recorded = GameState.itemCount;
        assertTrue(recorded > 20);
        int clock = MatchTest.engineInt("clock");
        pick(d, 1, 62);
        // one recorded frame a frame, while the match stands still
        int n = 0;
        // Counts frames until the replay screen closes, capped at 100.
        for (; d.state() == 62 && n < 100; n++) {
            d.frame();
        }
        // Two frames either way allow for the frames run inside pick and the switch back to 60.
        assertTrue(n >= recorded - 2 && n <= recorded + 2);
        assertEquals(60, d.state());
        assertEquals(clock, MatchTest.engineInt("clock"));
        pick(d, 0, 61);
    }

    @Test
    public void halfTimeMenuOpensItsScreensAndStartsTheSecondHalf() throws Exception {
        GameDriver d = MatchTest.quickMatch(3);
        // Three frames before the end of the first half.
        MatchTest.setEngine("clock", MatchTest.engineInt("halfFrames") - 3);
        d.until(47, 300);
        assertEquals(0, MatchTest.engineInt("period"));
        assertEquals(371, GameCanvas.halfTimeTitleId); // the title: half time
        // menuItemData holds three shorts per item, so index 186 is the first of item 62.
        assertEquals(333, ((short[]) GameDriver.get("menuItemData"))[62 * 3]); // continue
        pick(d, 1, 46); // tactics
        back(d, 47);
        pick(d, 2, 48); // statistics
        back(d, 47);
        pick(d, 3, 49); // scorers
        back(d, 47);
        pick(d, 4, 50); // quit?
        back(d, 47);
        pick(d, 5, 25); // exit?
        back(d, 47);
        pick(d, 0, 61); // continue
        assertEquals(1, MatchTest.engineInt("period"));
    }

    /** Half time: a substitution (44) and a formation change (45) are in force in the second half. */
    @Test
    public void halfTimeTeamChangesHoldInTheSecondHalf() throws Exception {
        GameDriver d = MatchTest.quickMatch(3);
        MatchTest.setEngine("clock", MatchTest.engineInt("halfFrames") - 3);
        d.until(47, 300);
        int[] firstHalf = ((int[]) MatchTest.engine("placeX")).clone();
        pick(d, 1, 46); // tactics
        pick(d, 0, 44); // line-up
        // Entry 5 is in the starting eleven and entry 12 is outside it; picking both on the
        // line-up screen swaps them.
        Slot off = GameCanvas.entries[5];
        Slot on = GameCanvas.entries[12];
        pick(d, 5, 44);
        pick(d, 7, 44);
        back(d, 46);
        pick(d, 1, 45); // formation
        int before = GameCanvas.slotData[0][2];
        // DOWN changes slotData[0][2] at once, before the screen is left.
        d.press(GameDriver.DOWN);
        int formation = GameCanvas.slotData[0][2];
        assertTrue(formation != before);
        back(d, 46);
        back(d, 47);
        pick(d, 0, 61); // continue
        d.frames(20);
        Slot[] squad = (Slot[]) MatchTest.engine("squad");
        assertSame(on, squad[5]);
        assertSame(off, GameCanvas.entries[12]);
        assertEquals(formation, GameCanvas.slotData[0][2]);
        int[] placeX = (int[]) MatchTest.engine("placeX");
        // The places differ from the first half's, and running setPlaces again leaves them as they
        // are, so they already follow the new formation.
        assertTrue(!java.util.Arrays.equals(firstHalf, placeX));
        int[] expected = placeX.clone();
        java.lang.reflect.Method places = GameState.class.getDeclaredMethod("setPlaces");
        places.setAccessible(true);
        places.invoke(null);
        assertArrayEquals(expected, placeX);
    }
}
