/*
 * Checks the ways out of the game: exit with its last screen, more games, and quit from the pause
 * menu. menuRow starts with wiped records at the main menu and selects a row; each test then
 * asserts the recorded link and "destroyed" calls, or that none were made.
 */
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Leaving the game: exit (25) and its last screen (86), more games (85), and quit to the menu
 * (50) from the pause menu. The MIDlet's notifyDestroyed and platformRequest calls are seen
 * through GameDriver.calls.
 */
public class ExitTest {
    static final String PORTAL = "http://portal.example/gamecms/go/jpgd";

    /** Main menu, then this row selected. */
    static GameDriver menuRow(int row) throws Exception {
        GameDriver d = GameDriver.start();
        GameDriver.deleteRecords();
        StartupTest.toMainMenu(d);
        for (int i = 0; i < row; i++) {
            d.press(GameDriver.DOWN);
        }
        d.press(GameDriver.FIRE);
        return d;
    }

    /** Exit (row 7): "no" returns to the menu, "yes" shows 86; its soft key ends the game. */
    static GameDriver exitScreen() throws Exception {
        // Exit asks first; FIRE answers no and returns to the menu (4).
        GameDriver d = menuRow(7);
        assertEquals(25, d.state());
        d.press(GameDriver.FIRE);
        assertEquals(4, d.state());
        for (int i = 0; i < 7; i++) {
            d.press(GameDriver.DOWN);
        }
        d.press(GameDriver.FIRE);
        d.press(GameDriver.DOWN);
        // Seven DOWNs and FIRE reach exit again; DOWN, FIRE answers yes.
        d.press(GameDriver.FIRE);
        assertEquals(86, d.state());
        assertEquals(Collections.emptyList(), GameDriver.calls);
        return d;
    }

    @Test
    public void exitLeftSoftOpensThePortalThenEnds() throws Exception {
        exitScreen().press(GameDriver.SOFT_LEFT);
        assertEquals(Arrays.asList(PORTAL, "destroyed"), GameDriver.calls);
    }

    @Test
    public void exitRightSoftEnds() throws Exception {
        exitScreen().press(GameDriver.SOFT_RIGHT);
        assertEquals(Arrays.asList("destroyed"), GameDriver.calls);
    }

    @Test
    public void moreGamesOpensThePortalThenEnds() throws Exception {
        GameDriver d = menuRow(3);
        assertEquals(85, d.state());
        d.press(GameDriver.FIRE);
        assertEquals(Arrays.asList(PORTAL, "destroyed"), GameDriver.calls);
    }

    @Test
    public void quitFromThePauseMenuEndsTheMatchAtTheMainMenu() throws Exception {
        GameDriver d = MatchTest.quickMatch(1);
        d.press(GameDriver.SOFT_RIGHT);
        d.frame();
        assertEquals(60, d.state());
        for (int answer = 0; answer < 2; answer++) {
            // resume, replay, formation, options, help, quit (the taker choice is locked here)
            for (int i = 0; i < 5; i++) {
                d.press(GameDriver.DOWN);
            }
            d.press(GameDriver.FIRE);
            assertEquals(50, d.state());
            if (answer == 0) {
                d.press(GameDriver.FIRE); // no: back to the pause menu
                assertEquals(60, d.state());
            }
        }
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertEquals(4, d.state());
        assertEquals(0, GameCanvas.matchMode); // no match mode left
        assertEquals(Collections.emptyList(), GameDriver.calls);
    }
}
