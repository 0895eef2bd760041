/*
 * Plays and forces quick matches to check how the engine ends periods and matches, records scorers
 * and statistics, settles draws by extra time, away goals and shoot-outs, and punishes fouls.
 * quickMatch is the shared setup from the main menu with a fixed random seed. engine, engineInt,
 * setEngine and callEngine read, write and call GameState's static members by reflection.
 * playFrame is a simple key-only player that lets a whole match run, while other tests move the
 * clock straight to a period's end. All of this state is static, so each test starts from
 * quickMatch and sets what it relies on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/**
 * Quick matches played through the real GameCanvas: main menu 4 -> 5 -> 6 (loading) -> 61, keys
 * pressed frame by frame, half time (47), full time (62) and the statistics screen (48).
 */
public class MatchTest {
    /**
     * FIRE's state from the last playFrame; it makes presses alternate across frames and, being
     * static, carries from one test's last frame into the next.
     */
    private static boolean fired;

    /** Main menu to a running quick match: shortest length, easiest level, a fixed seed. */
    static GameDriver quickMatch(long seed) throws Exception {
        GameDriver d = GameDriver.start();
        StartupTest.toMainMenu(d);
        // the first three matches of a new install are turned into the tutorial; this is not one
        GameCanvas.retryCount = 3;
        GameCanvas.counters[0] = 0;
        GameCanvas.counters[2] = 0;
        // The fixed seed makes the match, and so the asserted outcomes, repeat on every run.
        GameMath.setSeed(seed);
        d.press(GameDriver.FIRE);
        assertEquals(5, d.state());
        d.press(GameDriver.FIRE);
        assertEquals(6, d.state());
        // Loading (6) must hand over to play (61) within 100 frames.
        d.until(61, 100);
        assertEquals(0, GameState.mode);
        return d;
    }

    static Object engine(String name) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static int engineInt(String name) throws Exception {
        return ((Number) engine(name)).intValue();
    }

    static void setEngine(String name, Object value) throws Exception {
        Field f = GameState.class.getDeclaredField(name);
        f.setAccessible(true);
        // Field.set unboxes the value, so a primitive field takes its boxed type, e.g. Integer for
        // clock.
        f.set(null, value);
    }

    /** Calls the engine's method of that name with one int (scored(side), book(player)). */
    static void callEngine(String name, int arg) throws Exception {
        // Finds only a method taking exactly one int; the null target calls it as a static method.
        java.lang.reflect.Method m = GameState.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(null, arg);
    }

    /**
     * One frame of a plain human player, by the keys only: run at the ball, tackle (FIRE) next to
     * the opponent who has it, carry it at the goal, shoot (FIRE) near it, play set pieces on.
     */
    static void playFrame(GameDriver d) throws Exception {
        // Releases UP, DOWN, LEFT, RIGHT and FIRE (-1 to -5) every frame, so only this frame's
        // choices stay held.
        for (int k = GameDriver.UP; k >= GameDriver.FIRE; k--) {
            d.canvas.keyReleased(k);
        }
        // ctrl is the user's controlled player, negative when there is none; owner is the player
        // with the ball, side * 11 + n, and negative when the ball is loose.
        int ctrl = engineInt("ctrl");
        int owner = engineInt("owner");
        if (d.state() == 61 && ctrl >= 0) {
            int[] px = (int[]) engine("px");
            int[] py = (int[]) engine("py");
            int user = GameCanvas.playerIndex;
            boolean withBall = owner == ctrl;
            // With the ball the target is x = attack[user] * 3840 on y 0, so attack 1 gives 3840;
            // without it the target is the ball.
            int tx = withBall ? ((int[]) engine("attack"))[user] * 240 * 16 : engineInt("ballX");
            int ty = withBall ? 0 : engineInt("ballY");
            int dx = tx - px[ctrl];
            int dy = ty - py[ctrl];
            // Dead zones of 32 across and 48 up and down keep the player from flicking back and
            // forth over the target.
            if (dx > 32 || dx < -32) {
                d.canvas.keyPressed(dx > 0 ? GameDriver.RIGHT : GameDriver.LEFT);
            }
            if (dy > 48 || dy < -48) {
                d.canvas.keyPressed(dy > 0 ? GameDriver.DOWN : GameDriver.UP);
            }
            // With the ball: shoot within 1600 across and 960 up and down of the target, and
            // always at a set piece. Without it: tackle when an opponent (owner / 11 not the
            // user's side) has it within 160.
            boolean fire = withBall ? Math.abs(dx) < 100 * 16 && Math.abs(dy) < 60 * 16
                    || (Boolean) engine("setPiece")
                    : owner >= 0 && owner / 11 != user && Math.hypot(dx, dy) < 10 * 16;
            // a new press each time: FIRE is read when it goes down
            if (fire && !fired) {
                d.canvas.keyPressed(GameDriver.FIRE);
            }
            // fired is true only on frames that pressed, so a FIRE wanted for three frames gives
            // press, no press, press.
            fired = fire && !fired;
        }
        d.frame();
    }

    @Test
    public void quickMatchIsPlayedToFullTimeAndItsGoalsAndStatisticsAreShown() throws Exception {
        GameDriver d = quickMatch(1);
        // the pause key opens the pause menu; back returns to the match
        d.press(GameDriver.SOFT_RIGHT);
        d.frame();
        assertEquals(60, d.state());
        d.press(GameDriver.SOFT_RIGHT);
        d.frame();
        assertEquals(61, d.state());

        boolean halfTime = false;
        boolean finalWhistle = false;
        // At most 5000 rounds, ending on the statistics screen (48); a half-time round runs two
        // frames, a playFrame round one.
        for (int i = 0; i < 5000 && d.state() != 48; i++) {
            if (d.state() == 47) {
                // half time: the menu over the match, "continue" starts the second half
                halfTime = true;
                assertEquals(0, GameState.period);
                d.press(GameDriver.FIRE);
            } else {
                // Records that full time (62) was passed through on the way to 48.
                finalWhistle |= d.state() == 62;
                playFrame(d);
            }
        }
        assertTrue(halfTime);
        assertTrue(finalWhistle);
        assertEquals(48, d.state());
        assertEquals(-1, GameState.mode);
        assertEquals(1, GameState.period);
        assertEquals(90, GameState.time);

        int user = GameCanvas.playerIndex;
        int other = 1 - user;
        // Holds for seed 1 with this key-only player.
        assertTrue("the user scored", GameState.goals[user] >= 1);
        int winner = GameState.goals[0] > GameState.goals[1] ? 0 : 1;
        if (GameState.goals[0] != GameState.goals[1]) {
            // Bits 0-1 of resultFlags hold the winning side when the score is not level; 2-1 gives
            // 0.
            assertEquals(winner, GameState.resultFlags & 3);
        }
        // one scorer row per goal, the user's goals by the user's players
        int rows = GameState.scorerCounts[0] + GameState.scorerCounts[1];
        assertEquals(GameState.goals[0] + GameState.goals[1], rows);
        assertEquals(GameState.goals[user], GameState.scorerCounts[user]);
        int userRows = 0;
        for (int row = 0; row < rows; row++) {
            Slot scorer = GameState.scorers[row];
            assertNotNull(scorer);
            assertNotNull(scorer.name);
            // scorerCodes has two ints per row: the minute, then the side credited.
            int minute = GameState.scorerCodes[row * 2];
            assertTrue(minute >= 1 && minute <= 90);
            // A row counts as the user's when both the credited side and the scorer's team are the
            // user's.
            if (GameState.scorerCodes[row * 2 + 1] == user && scorer.team == user) {
                userRows++;
                boolean ownPlayer = false;
                // The user's side owns entries user * 16 to user * 16 + 15.
                for (int k = 0; k < 16; k++) {
                    ownPlayer |= GameCanvas.entries[user * 16 + k] == scorer;
                }
                assertTrue(ownPlayer);
            }
        }
        assertTrue(userRows >= 1);

        // the statistics are the counts of the match: possession, shots, on target, passes,
        // tackles, corners; GameCanvas shows them on screen 48
        int[] counts = (int[]) engine("counts");
        // stats is in rows of three, {side 0, side 1, label id 401 + r}, and counts holds the same
        // values two per row.
        for (int r = 0; r < 6; r++) {
            assertEquals(counts[r * 2], GameState.stats[r * 3]);
            assertEquals(counts[r * 2 + 1], GameState.stats[r * 3 + 1]);
            assertEquals(401 + r, GameState.stats[r * 3 + 2]);
        }
        // Row 0's two values together exceed 1000.
        assertTrue(GameState.stats[0] + GameState.stats[1] > 1000);
        // Row 1 (shots) gives the user at least one, and row 2 (on target) never exceeds row 1 for
        // either side.
        assertTrue(GameState.stats[3 + user] >= 1);
        assertTrue(GameState.stats[6 + user] <= GameState.stats[3 + user]);
        assertTrue(GameState.stats[6 + other] <= GameState.stats[3 + other]);
        d.frames(3);

        // OK leads to the after-match menu; its scorers item (third) lists the goals
        d.press(GameDriver.FIRE);
        d.frame();
        assertEquals(51, d.state());
        // Two DOWNs reach the third item, scorers (49).
        d.press(GameDriver.DOWN);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        d.frames(2);
        assertEquals(49, d.state());
        d.press(GameDriver.SOFT_RIGHT);
        d.frame();
        assertEquals(51, d.state());
    }

    @Test
    public void levelFriendlyEndsLevelAtFullTime() throws Exception {
        GameDriver d = quickMatch(2);
        GameCanvas.counters[10] = 0; // the match settings' extra-time row off
        // straight to the end of a goalless second half
        GameState.setPeriod(1);
        for (int i = 0; i < 300 && d.state() != 48; i++) {
            // Only in open play (flow 0) is the clock pushed to the period's end, so stoppages run
            // as normal.
            if (engineInt("flow") == 0) {
                setEngine("clock", Integer.valueOf(engineInt("periodFrames")));
            }
            d.frame();
        }
        assertEquals(48, d.state());
        assertEquals(0, GameState.goals[0]);
        assertEquals(0, GameState.goals[1]);
        assertEquals(1, GameState.period);
        // a draw: bit 1, and bit 0 is not the user's side; no extra time or penalties
        assertEquals(2, GameState.resultFlags & 2);
        assertEquals(1 - GameCanvas.playerIndex, GameState.resultFlags & 1);
        assertEquals(0, GameState.resultFlags & 0x30);
    }

    @Test
    public void levelKnockoutGoesToExtraTimeAndPenalties() throws Exception {
        GameDriver d = quickMatch(3);
        // the extra-time row on, as the competition code sets it for a one-match knockout round
        GameCanvas.counters[10] = 1;
        GameState.setPeriod(1);
        boolean extraTime = false;
        for (int i = 0; i < 3000 && d.state() != 48; i++) {
            // every period of open play ends at once, goalless
            if (engineInt("flow") == 0) {
                setEngine("clock", Integer.valueOf(engineInt("periodFrames")));
            }
            // Period 3 is seen only if the tie went to extra time.
            extraTime |= GameState.period == 3;
            playFrame(d);
        }
        assertTrue(extraTime);
        assertEquals(48, d.state());
        assertEquals(0, GameState.goals[0]);
        assertEquals(0, GameState.goals[1]);
        assertTrue(GameState.period >= 4);
        assertEquals(0x10, GameState.resultFlags & 0x30); // decided by a shoot-out
        // Side 0's total is goals[2] read unsigned plus goals[4], side 1's is goals[3] plus
        // goals[5]; the larger total sets bits 0-1, so 4 against 3 gives 0.
        int a = (GameState.goals[2] & 0xff) + GameState.goals[4];
        int b = (GameState.goals[3] & 0xff) + GameState.goals[5];
        assertTrue(a != b);
        assertEquals(a > b ? 0 : 1, GameState.resultFlags & 3);
        int[] kicks = (int[]) engine("kicks");
        if (GameState.period == 4) {
            // decided within the first five kicks each, as soon as one side could not catch up
            assertTrue(kicks[0] <= 5 && kicks[1] <= 5);
            assertTrue(GameState.goals[4] == 0 && GameState.goals[5] == 0);
        } else {
            // sudden death: level after five each, then decided after a pair of kicks
            assertEquals(kicks[0], kicks[1]);
            assertEquals(GameState.goals[2], GameState.goals[3]);
        }
    }

    /** A second leg: the aggregate, then away goals (0x20), then a shoot-out with no extra time. */
    @Test
    public void secondLegIsDecidedOnAggregateThenAwayGoalsThenPenalties() throws Exception {
        quickMatch(3);
        GameCanvas.counters[10] = 0; // as for two-legged ties
        setEngine("carried", new int[] {1, 0, 1, 0}); // side 0 won the first leg 1-0 away
        java.lang.reflect.Method endPeriod = GameState.class.getDeclaredMethod("endPeriod");
        endPeriod.setAccessible(true);
        // Each case is {this leg's goals for side 0, for side 1, expected resultFlags}. With 1-0
        // carried: 0-2 makes 1-2 and gives 1; 1-2 makes 2-2 and gives 1 with 0x20; 1-0 makes 2-0
        // and gives 0.
        int[][] cases = {{0, 2, 1}, {1, 2, 1 | 0x20}, {1, 0, 0}}; // goals, then the result
        for (int[] c : cases) {
            // period is put back to 1 before each call, since endPeriod may move it on.
            GameState.period = 1;
            GameState.goals[0] = (byte) c[0];
            GameState.goals[1] = (byte) c[1];
            endPeriod.invoke(null);
            assertEquals(c[2], GameState.resultFlags);
        }
        // 1-1 on aggregate and 1-1 on away goals: straight to the shoot-out
        GameState.period = 1;
        GameState.goals[0] = 0;
        GameState.goals[1] = 1;
        // -1 shows whether endPeriod writes a result; here it must not, and afterBreak 4 is
        // checked instead.
        GameState.resultFlags = -1;
        endPeriod.invoke(null);
        assertEquals(-1, GameState.resultFlags);
        assertEquals(4, engineInt("afterBreak"));
    }

    /** A match of more than 20 goals grows the scorer list; the next match still starts at 0-0. */
    @Test
    public void nextMatchStartsGoallessAfterTheScorerListGrew() throws Exception {
        GameDriver d = quickMatch(7);
        int user = GameCanvas.playerIndex;
        // Credits every goal below to the user's player 9.
        setEngine("lastTouch", user * 11 + 9);
        // 23 goals, past the 20 that make the scorer list grow.
        for (int i = 0; i < 23; i++) {
            callEngine("scored", user);
        }
        setEngine("period", 1);
        setEngine("clock", engineInt("halfFrames") - 5);
        d.until(48, 300);
        assertEquals(23, GameState.scorerCounts[user]);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE); // 51: play again
        // Screen 53 may come after play again; one FIRE passes it.
        if (d.state() == 53) {
            d.press(GameDriver.FIRE);
        }
        d.until(61, 200);
        assertEquals(0, GameState.goals[0] + GameState.goals[1]);
        // No scorer rows survive into the new match.
        assertEquals(0, GameState.scorerCounts[0] + GameState.scorerCounts[1]);
    }

    /** A tackle from behind is a foul and a free kick; every third is booked, the second booking sends off. */
    @Test
    public void tacklesFromBehindAreFoulsBookedThenSentOff() throws Exception {
        GameDriver d = quickMatch(3);
        d.frames(40);
        int user = GameCanvas.playerIndex;
        int me = user * 11 + 9;
        // The opponent's player with the same number on the other side.
        int other = (1 - user) * 11 + 9;
        int[] fouls = (int[]) engine("fouls");
        Slot player = ((Slot[]) engine("squad"))[me];
        // Runs until the player has 6 fouls, at most 1000 rounds; rounds outside open play (flow
        // not 0) just run a frame.
        for (int n = 0; n < 1000 && fouls[me] < 6; n++) {
            if (engineInt("flow") != 0) {
                d.frame();
                continue;
            }
            // the opponent with the ball faces away from the user's player just behind him
            int[][] xy = {(int[]) engine("px"), (int[]) engine("py"), (int[]) engine("faceX"), (int[]) engine("faceY")};
            // Per array: px, py, faceX, faceY. The opponent stands at (0, 0) facing (16, 0); the
            // user's player faces the same way at x = -64, right behind him.
            int[] values = {0, 0, 16, 0};
            for (int k = 0; k < 4; k++) {
                xy[k][other] = values[k];
                xy[k][me] = k == 0 ? -4 * 16 : values[k];
            }
            setEngine("owner", other);
            setEngine("ballX", 0);
            setEngine("ballY", 0);
            setEngine("ctrl", me);
            // stealGuard 0 and no set piece, so the tackle is tried at once.
            setEngine("stealGuard", 0);
            setEngine("setPiece", false);
            int before = fouls[me];
            // FIRE is held for exactly one frame.
            d.canvas.keyPressed(GameDriver.FIRE);
            d.frame();
            d.canvas.keyReleased(GameDriver.FIRE);
            if (fouls[me] > before) {
                assertEquals(1 - user, engineInt("restartSide"));
                assertEquals(1, engineInt("flow")); // the free kick, not the ball won
                // The third foul brings the yellow card: status 1, the yellow highlight, banner
                // type 5.
                if (fouls[me] == 3) {
                    assertEquals(1, player.status);
                    assertEquals(GameState.YELLOW, GameState.highlightColor);
                    assertEquals(5, GameDriver.getInt("bannerType"));
                }
            }
        }
        // After the sixth foul the status is 0x11, the second booking, and the highlight is red.
        assertEquals(0x11, player.status);
        assertEquals(GameState.RED, GameState.highlightColor);
        d.frames(100);
        // Within the next 100 frames the sent-off player's y drops below -16000.
        assertTrue(((int[]) engine("py"))[me] < -1000 * 16);
    }
}
