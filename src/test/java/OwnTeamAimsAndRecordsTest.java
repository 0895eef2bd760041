/*
 * Plays the own-team, aim, practice and records paths from the main menu with key presses and
 * checks what each leaves in memory and in the record store. Several tests clear a value in memory
 * and restart the driver, so the value seen afterwards must have been reloaded from saved data.
 * finish() shortens a running match to its last frames with a chosen score, so whole matches need
 * not be played. Engine fields are read and written through MatchTest helpers.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Own team and ladder, aim challenges, practice and records, from the main menu. */
public class OwnTeamAimsAndRecordsTest {
    private GameDriver d;

    /** A fresh start on no records, at the main menu, with the first-loads tutorial behind it. */
    private void start() throws Exception {
        d = GameDriver.start();
        GameDriver.deleteRecords();
        StartupTest.toMainMenu(d);
        // Set after toMainMenu, which may load saved values, so every test begins with the same
        // retry count and option 0.
        GameCanvas.retryCount = 3;
        GameCanvas.counters[0] = 0;
    }

    private void keys(int... keys) throws Exception {
        // Five frames follow every key so each press is handled before the next one arrives.
        for (int k : keys) {
            d.press(k);
            d.frames(5);
        }
    }

    /** Ends the running match in its last seconds, the user one goal up or down. */
    private void finish(boolean won) throws Exception {
        // Waits for the match state, then puts the clock five frames short of halfFrames in period
        // 1, so the match ends a few frames later with the goals written here. Index playerIndex
        // is the user's side and 1 - playerIndex the opponent.
        d.until(61, 200);
        MatchTest.setEngine("period", 1);
        MatchTest.setEngine("clock", MatchTest.engineInt("halfFrames") - 5);
        GameState.goals[GameCanvas.playerIndex] = (byte) (won ? 1 : 0);
        GameState.goals[1 - GameCanvas.playerIndex] = (byte) (won ? 0 : 1);
    }

    /**
     * Short aliases keep the long key sequences readable.
     */
    static final int U = GameDriver.UP, D = GameDriver.DOWN, F = GameDriver.FIRE, SL = GameDriver.SOFT_LEFT;

    @Test
    public void ownTeamIsRatedSavedAndClimbsTheLadder() throws Exception {
        start();
        keys(F, D, D, D, D, F); // play menu, own team
        assertEquals(76, d.state());
        keys(F, F); // first template, its first player's stats
        assertEquals(78, d.state());
        keys(D, D, D, D, D, D, D, F); // the name (79)
        assertEquals(79, d.state());
        keys(D, F); // its first letter one on, OK
        keys(U, F); // save the player (102), back to the roster
        assertEquals(77, d.state());
        String name = GameCanvas.entries[0].name;
        assertEquals('Q', name.charAt(0));
        keys(SL); // save the team
        d.until(76, 200);
        // Tests bit 5 of flags: 40 % 64 = 40 passes, 72 % 64 = 8 fails.
        assertTrue(GameDriver.getInt("flags") % 64 >= 32);
        assertTrue(((int[][]) GameDriver.get("slotData"))[0][3] != 0); // the rating
        keys(D, F, F, F, F); // ladder, first opponent, kits, play
        finish(true);
        d.until(48, 300);
        keys(F, F); // statistics, back to the team
        assertEquals(52, d.state());
        assertEquals(1, GameDriver.getInt("currentRound"));
        assertEquals(5, ((Number) GameDriver.get("teamPoints")).intValue());
        // a fresh start resumes the saved team (27, continue)
        GameDriver.set("currentRound", 0);
        GameDriver.set("teamPoints", (short) 0);
        d = GameDriver.start();
        StartupTest.toMainMenu(d);
        keys(F, D, D, D, D, F);
        assertEquals(27, d.state());
        keys(F); // continue
        assertEquals(76, d.state());
        assertEquals(1, GameDriver.getInt("currentRound"));
        assertEquals(5, ((Number) GameDriver.get("teamPoints")).intValue());
        assertEquals(name, ((String[]) GameDriver.get("extraNames"))[0]);
    }

    @Test
    public void wonAimOpensTheNextOneForGood() throws Exception {
        start();
        keys(F, D, D, D, F); // play menu, aims
        assertEquals(82, d.state());
        // Leftover scorer counts, so the test can see that the aim's first goal restarts the list
        // at a total of 1.
        GameState.scorerCounts[0] = 6; // the last match ended 6-4
        GameState.scorerCounts[1] = 4;
        keys(F, F); // aim 1, its briefing
        d.until(61, 200);
        assertEquals(8, GameCanvas.matchMode);
        // a goal of the user's player 9: the scorer list starts again with the aim's
        int goals = GameState.goals[GameCanvas.playerIndex];
        // Engine players are numbered 11 per side, so the user's player 9 is playerIndex * 11 + 9,
        // which is 20 when playerIndex is 1.
        MatchTest.setEngine("lastTouch", GameCanvas.playerIndex * 11 + 9);
        MatchTest.callEngine("scored", GameCanvas.playerIndex);
        d.frames(10);
        assertEquals(goals + 1, GameState.goals[GameCanvas.playerIndex]);
        assertEquals(1, GameState.scorerCounts[0] + GameState.scorerCounts[1]);
        finish(true);
        d.until(83, 300);
        assertEquals(1, ((Number) GameDriver.get("level")).intValue());
        // Cleared in memory only, so the value 1 seen after the restart must come from the record
        // written on winning the aim.
        GameDriver.set("level", (byte) 0);
        d = GameDriver.start();
        StartupTest.toMainMenu(d);
        assertEquals(1, ((Number) GameDriver.get("level")).intValue());
    }

    /** An aim level after extra time goes to a shoot-out, whose score counts the kicks scored. */
    @Test
    public void aimShootOutCountsTheKicksScored() throws Exception {
        start();
        keys(F, D, D, D, F, F, F); // play menu, aims, aim 1, its briefing
        d.until(61, 200);
        // A 1-1 score at the end of period 3 sends play into period 4. The shoot-out tallies in
        // goals 2 to 5 must start at zero.
        GameCanvas.counters[10] = 1;
        GameState.goals[0] = GameState.goals[1] = 1;
        MatchTest.setEngine("period", 3);
        MatchTest.setEngine("clock", MatchTest.engineInt("periodFrames") - 5);
        for (int i = 0; i < 300 && GameState.period < 4; i++) {
            d.frame();
        }
        assertEquals(4, GameState.period);
        for (int k = 2; k < 6; k++) {
            assertEquals(0, GameState.goals[k]);
        }
        // The 3000-frame cap ends the loop even if the shoot-out never leaves state 61.
        for (int i = 0; i < 3000 && d.state() == 61; i++) {
            MatchTest.playFrame(d);
        }
        int[] kicks = (int[]) MatchTest.engine("kicks");
        // & 0xff reads the byte as unsigned, so a count above 127 does not turn negative before it
        // is compared with the kicks taken by that side.
        assertTrue((GameState.goals[2] & 0xff) + GameState.goals[4] <= kicks[0]);
        assertTrue((GameState.goals[3] & 0xff) + GameState.goals[5] <= kicks[1]);
    }

    @Test
    public void practiceIsPlayedWithOneTeamOnBothSides() throws Exception {
        start();
        keys(D, D, F); // training
        assertEquals(81, d.state());
        keys(F, F, F, F); // practice: region, team, options, play
        d.until(61, 200);
        assertEquals(4, GameCanvas.matchMode);
        assertEquals(0, GameState.mode);
    }

    @Test
    public void recordsShowTheTrophiesAndTablesKeptInTheRecordStore() throws Exception {
        start();
        // Saved with saveConfig and then cleared in memory, so the 1 read after the restart can
        // only come from the cnf record.
        GameDriver.set("trophyBits", (short) 1); // one cup won
        GameCanvas.saveConfig();
        GameDriver.set("trophyBits", (short) 0);
        d = GameDriver.start();
        StartupTest.toMainMenu(d);
        assertEquals(1, ((Number) GameDriver.get("trophyBits")).intValue());
        keys(D, D, D, D, F);
        assertEquals(57, d.state());
        keys(F);
        assertEquals(74, d.state());
        keys(GameDriver.SOFT_RIGHT, D, F);
        assertEquals(71, d.state());
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("cnf"));
    }
}
