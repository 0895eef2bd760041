/*
 * Drives the game through GameDriver in menu and match scenarios: each test calls start to reach
 * the main menu with records deleted and fixed counters and seed, then feeds key presses and
 * frames and checks the numeric screen state from d.state() along with GameState and GameCanvas
 * statics. Shared helpers press keys with settling frames, kick until the score sheet shows, cut
 * pixel columns and close the tutorial briefing. Statics are written directly to force situations,
 * such as a late clock, a large score or goals, that would take too long to reach by play.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Score challenge (32) and time challenge (64), played from the main menu. */
public class ChallengeTest {
    private GameDriver d;

    /**
     * Must run before any other helper, since it creates d; the tutorial test overrides retryCount
     * with 0 to get the tutorial (matchMode 16).
     */
    private void start() throws Exception {
        d = GameDriver.start();
        GameDriver.deleteRecords();
        GameState.release();
        StartupTest.toMainMenu(d);
        GameCanvas.retryCount = 3;
        GameCanvas.counters[0] = 0;
        GameCanvas.counters[2] = 1;
        GameMath.setSeed(7);
    }

    /**
     * The 5 frames after each press let the screen react before the next key arrives.
     */
    private void keys(int... keys) throws Exception {
        for (int k : keys) {
            d.press(k);
            d.frames(5);
        }
    }

    static final int D = GameDriver.DOWN, F = GameDriver.FIRE;

    /** Aims at the near post (DOWN held) and shoots (FIRE), until the score sheet shows. */
    private void kickUntilSheet() throws Exception {
        d.frames(2);
        // DOWN is held for 16 frames and then released, before any shot.
        d.canvas.keyPressed(D);
        d.frames(16);
        d.canvas.keyReleased(D);
        // FIRE goes down on every tenth frame and up after each frame, so each shot is a fresh
        // press; after 400 frames without the sheet (67) the assertion below fails.
        for (int i = 0; i < 400 && d.state() != 67; i++) {
            if (i % 10 == 0) {
                d.canvas.keyPressed(F);
            }
            d.frame();
            d.canvas.keyReleased(F);
        }
        assertEquals(67, d.state());
    }

    /**
     * Cuts columns from up to to out of a 176-pixel-wide, 204-row frame; for 105 to 140 each row
     * gives 35 ints starting at y * 176 + 105, 7140 in all.
     */
    static int[] columns(int[] rgb, int from, int to) {
        int[] part = new int[(to - from) * 204];
        for (int y = 0; y < 204; y++) {
            System.arraycopy(rgb, y * 176 + from, part, y * (to - from), to - from);
        }
        return part;
    }

    @Test
    public void scoreChallengeScoresFiveKicksAndEntersTheTable() throws Exception {
        start();
        keys(F, D, D, D, D, D, F); // play menu, challenges
        assertEquals(65, d.state());
        keys(F, F, F); // score challenge, region, team
        assertEquals(66, d.state());
        // the kicker (row 9)
        for (int i = 0; i < 9; i++) {
            // Nine DOWN presses move the cursor from row 0 to row 9.
            keys(D);
        }
        keys(F);
        assertEquals(9, GameState.selectedIndex);
        assertEquals(12, d.state());
        keys(F);
        d.until(61, 300);
        assertEquals(32, GameCanvas.matchMode);
        int total = 0;
        for (int r = 0; r < 5; r++) {
            if (r == 4) {
                // Added to both the game's total and the expected one before the last kick, so the
                // final score beats the table and the record path (69) follows.
                GameState.totalScore += 30000; // the best score of the table
                total += 30000;
            }
            kickUntilSheet();
            assertEquals(r, GameState.roundIndex);
            assertEquals(5, GameState.roundCount);
            // The distance with its low 8 bits dropped is at least 10.
            assertTrue(GameState.shotDistance >> 8 >= 10);
            assertTrue(GameState.shotAngle >= 0 && GameState.shotAngle <= 64);
            assertEquals(GameState.distancePoints + GameState.anglePoints + GameState.timePoints,
                    GameState.subtotal);
            // The running total grows by each round's difficultyPoints, not by subtotal.
            total += GameState.difficultyPoints;
            assertEquals(total, GameState.totalScore);
            assertTrue(GameState.indexData().endsWith(" s"));
            if (r == 0) { // the rank is out of the kicker's side, whatever his place in it
                int[] outOf = HelpTest.pixels(d);
                // Changing rank and redrawing one frame must leave columns 105 to 140 identical;
                // rank is then put back so later rounds are unaffected.
                GameState.rank++;
                d.frame();
                assertArrayEquals(columns(outOf, 105, 140), columns(HelpTest.pixels(d), 105, 140));
                GameState.rank--;
            }
            // SOFT_LEFT leaves the sheet; only rounds 0 to 3 are followed by another kick.
            keys(GameDriver.SOFT_LEFT);
            if (r < 4) {
                d.until(61, 50);
            }
        }
        // a new record (69) goes into the fkc table (71), then the challenge-over menu (70)
        assertEquals(69, d.state());
        assertEquals(0, GameState.phase);
        keys(F);
        d.until(71, 100);
        // Slot 2 of the table must hold exactly the expected total, bonus included.
        assertEquals(total, ((int[]) GameDriver.get("recordTable"))[2]);
        keys(F);
        assertEquals(70, d.state());
        keys(F); // retry
        assertEquals(12, d.state());
    }

    /** The pause menu saves a score challenge (fkcp), which 27 resumes; restart begins again. */
    @Test
    public void scoreChallengeIsSavedResumedAndRestarted() throws Exception {
        start();
        // Same route as the first test, ending with the score challenge, region and team, which
        // reaches 66.
        keys(F, D, D, D, D, D, F, F, F, F);
        assertEquals(66, d.state());
        // FIRE twice keeps the kicker at row 0 and starts the match.
        keys(F, F);
        d.until(61, 300);
        kickUntilSheet();
        int total = GameState.totalScore;
        keys(GameDriver.SOFT_LEFT);
        d.until(61, 50);
        d.frames(10);
        keys(GameDriver.SOFT_LEFT, D, D, F); // pause, save
        d.frames(20);
        // Bit 16 of flags is set once the save has run.
        assertEquals(16, GameDriver.getInt("flags") & 16);
        keys(D, D, D, D, D, F, D, F); // quit, yes
        assertEquals(4, d.state());
        // the record, not the engine, brings the round back
        GameState.phase = GameState.score = 0;
        // With a saved challenge the same route now stops at 27.
        keys(F, D, D, D, D, D, F, F);
        assertEquals(27, d.state());
        keys(F); // continue, where the cursor starts
        d.until(61, 300);
        // Round 1 is the second round, since round 0 was finished before saving.
        assertEquals(1, GameState.roundIndex);
        assertEquals(total, GameState.totalScore);
        d.frames(10);
        keys(GameDriver.SOFT_LEFT, D, D, D, D, D, D, F); // pause, restart
        assertEquals(73, d.state());
        // After restart the state is 73; DOWN and two FIREs start over, so round and total return
        // to 0.
        keys(D, F, F);
        d.until(61, 300);
        assertEquals(0, GameState.roundIndex);
        assertEquals(0, GameState.totalScore);
    }

    /** Challenge C (128): two chosen teams and kits, the match, then retry or new teams. */
    @Test
    public void challengeCPlaysTheChosenTeamsThenOffersRetryAndNewTeams() throws Exception {
        start();
        keys(F, D, D, D, D, D, F, D, F);
        assertEquals(40, d.state());
        keys(F, D, F, D, F, F); // region, team, region, opponent, kits
        assertEquals(42, d.state());
        assertEquals(128, GameCanvas.matchMode);
        // Element 0 of each side's slotData row identifies the chosen team, checked again after
        // each match.
        int[] teams = {GameCanvas.slotData[0][0], GameCanvas.slotData[1][0]};
        for (int n = 0; n < 2; n++) {
            keys(F, F); // 12, match
            d.until(61, 300);
            assertEquals(teams[0], GameCanvas.slotData[0][0]);
            assertEquals(teams[1], GameCanvas.slotData[1][0]);
            // Jumps to the second period with 5 frames left, so full time (48) comes quickly.
            MatchTest.setEngine("period", 1);
            MatchTest.setEngine("clock", MatchTest.engineInt("halfFrames") - 5);
            GameState.goals[1 - GameCanvas.playerIndex] = 1; // a winner: no extra time
            d.until(48, 400);
            keys(F);
            assertEquals(51, d.state());
            if (n == 0) {
                keys(F); // retry
                assertEquals(12, d.state());
                keys(GameDriver.SOFT_RIGHT, F); // the kits again
            }
        }
        keys(D, F); // new teams
        assertEquals(40, d.state());
    }

    @Test
    public void scoreSheetRules() throws Exception {
        // 134 seconds = 2 * 60 + 14 gives 2:14; 715 = 11 * 60 + 55 gives 11:55.
        assertEquals("2:14", GameState.formatTime(134));
        assertEquals("11:55", GameState.formatTime(715));
    }

    @Test
    public void timeChallengeEndsWithTheThirdGoal() throws Exception {
        start();
        // the time challenge is unlocked (flagBits & 2, as the startup does from the cnf record)
        java.lang.reflect.Method lock = GameCanvas.class.getDeclaredMethod("setSlotLocked", int.class, boolean.class);
        lock.setAccessible(true);
        lock.invoke(null, 84, false);
        lock.invoke(null, 88, false);
        keys(F, D, D, D, D, D, F, D, D, F); // play menu, challenges, time challenge
        // Up to 12 FIRE presses, each with 20 more frames, pass the setup screens until the match
        // (61) starts.
        for (int i = 0; i < 12 && d.state() != 61; i++) {
            keys(F);
            d.frames(20);
        }
        d.until(61, 300);
        assertEquals(64, GameCanvas.matchMode);
        d.frames(40);
        assertTrue(GameState.totalTime > 0);
        // playerIndex & 1 gives side 0 or 1; three goals for that side end the challenge (68).
        GameState.goals[GameCanvas.playerIndex & 1] = 3;
        d.until(68, 300);
        assertEquals(1, GameState.finished[GameCanvas.playerIndex & 1]);
        keys(F);
        assertEquals(69, d.state()); // a new record: the fgc table (72), then 70
        keys(F);
        d.until(72, 100);
        // Here slot 2 of the table holds the time, not a score.
        assertEquals(GameState.totalTime, ((int[]) GameDriver.get("recordTable"))[2]);
        keys(F);
        assertEquals(70, d.state());
        keys(F); // retry
        // Retry leads to 43 here, where the score challenge retry leads to 12.
        assertEquals(43, d.state());
    }

    /** The briefing (banner type 4) of stages 0 and 7 holds the drill until a key closes it. */
    private void closeBriefing() throws Exception {
        // Waits up to 100 frames for banner type 4.
        for (int i = 0; i < 100 && GameDriver.getInt("bannerType") != 4; i++) {
            d.frame(); // the teams banner comes first
        }
        d.frames(20);
        // An unchanged clock over 20 frames shows that the briefing holds the drill.
        int clock = MatchTest.engineInt("clock");
        d.frames(20);
        assertEquals(clock, MatchTest.engineInt("clock"));
        keys(F);
        d.frames(40);
        // After FIRE the banner timer is 0 and the clock moves on again.
        assertEquals(0, GameCanvas.bannerTimer);
        assertTrue(MatchTest.engineInt("clock") > clock);
    }

    @Test
    public void tutorialStagesAdvanceOnTheirTasksUpToTheEnding() throws Exception {
        start();
        GameCanvas.retryCount = 0; // one of the first matches: the tutorial
        keys(F, F);
        d.until(61, 200);
        assertEquals(16, GameCanvas.matchMode);
        assertEquals(0, GameState.stage);
        closeBriefing();
        int user = GameCanvas.playerIndex & 1;
        // stage 0: the user's side wins the ball in open play
        for (int n = 0; n < 400 && GameState.stage == 0; n++) {
            // Set on every frame until the stage changes: open play, with the ball owned by player
            // 9 of the user's side (index 20 for side 1, as rows start at 0 or 11).
            MatchTest.setEngine("setPiece", false);
            MatchTest.setEngine("owner", user * 11 + 9);
            d.frame();
        }
        assertEquals(1, GameState.stage);
        assertEquals(1, GameState.savedStage);
        assertEquals(1, GameDriver.getInt("bannerType")); // the stage's picture
        // stage 2 (shoot): the shot goes in; the goal's banner does not hold the stage back
        d.frames(100);
        GameState.stage = 2;
        // Forces a shot last touched by the user's player until banner text 400 appears, then
        // scores for the user's side.
        for (int n = 0; n < 100 && GameDriver.getInt("bannerTextId") != 400; n++) {
            MatchTest.setEngine("shot", true);
            MatchTest.setEngine("lastTouch", user * 11 + 9);
            d.frame();
        }
        MatchTest.callEngine("scored", user);
        // Stage 2 must move to 3 within 400 frames even though the goal banner is up.
        for (int n = 0; n < 400 && GameState.stage == 2; n++) {
            d.frame();
        }
        assertEquals(3, GameState.stage);
        // the last stage (7, score): a goal ends the training
        GameState.stage = 7;
        closeBriefing();
        // One more goal for the user's side completes stage 7.
        GameState.goals[user]++;
        for (int n = 0; n < 200 && !GameState.ended; n++) {
            d.frame();
        }
        assertEquals(8, GameState.stage);
        assertTrue(GameState.ended);
        assertEquals(61, d.state());
        // the ending banner stays up while the match plays on; full time leads on to 48
        int frames = GameCanvas.bannerTimer;
        d.frames(30);
        assertEquals(frames, GameCanvas.bannerTimer);
        MatchTest.setEngine("period", 1);
        MatchTest.setEngine("clock", MatchTest.engineInt("halfFrames") - 5);
        d.until(48, 300);
        // A few frames at full time before FIRE leads to 51.
        d.frames(3);
        keys(F);
        assertEquals(51, d.state());
    }
}
