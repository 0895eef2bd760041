/*
 * Drives the game through its competitions with simulated key presses, each test starting from
 * wiped records at the main menu. start and fromCompetitionMenu reach the competition's first
 * screen (26). play then steps through states, pressing FIRE or advancing frames. At each running
 * match (61) it logs the round, runs the clock to its end and adds goals for the user's side as
 * lead asks. checkTable checks the league table's arithmetic after a given number of matches. The
 * fields d, lead, matches and log are shared by the helpers and the tests, so a test sets lead
 * before calling play, and matches keeps counting across calls.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The competitions, played from the main menu with the keys, saved and resumed. */
public class CompetitionTest {
    /**
     * Driver of the current run; start and toResumeScreen replace it, and every helper acts on
     * whichever is current.
     */
    private GameDriver d;
    /** Goals the user's side gets just before the final whistle (0: the match as it stands). */
    private int lead;
    /**
     * Matches played through play in this test; it is never reset, so play's targets are counted
     * from its running value.
     */
    private int matches;
    /** For each match: round, competitionFlags, the engine's first-leg goals (-1 when none), the extra-time row. */
    private final StringBuilder log = new StringBuilder();

    /** Fresh records, main menu, then the keys; returns in the given state. */
    private void start(int state, int... keys) throws Exception {
        d = GameDriver.start();
        // Records are wiped before the flags are zeroed, so no competition saved by an earlier
        // test can be resumed.
        GameDriver.deleteRecords();
        GameDriver.set("flags", (byte) 0); // the saved competitions, as a fresh install has them
        StartupTest.toMainMenu(d);
        GameCanvas.retryCount = 3; // not the tutorial
        for (int k : keys) {
            d.press(k);
        }
        d.until(state, 100);
    }

    /** Play menu, competitions (8), this row. */
    private void fromCompetitionMenu(int row) throws Exception {
        // Four fixed keys reach the competitions list, then one DOWN per row and a closing FIRE:
        // row 1 gives FIRE, DOWN, DOWN, FIRE, DOWN, FIRE.
        int[] keys = new int[5 + row];
        keys[0] = GameDriver.FIRE;
        keys[1] = GameDriver.DOWN;
        keys[2] = GameDriver.DOWN;
        keys[3] = GameDriver.FIRE;
        for (int i = 0; i < row; i++) {
            keys[4 + i] = GameDriver.DOWN;
        }
        keys[4 + row] = GameDriver.FIRE;
        start(26, keys);
    }

    private static int getInt(String name) throws Exception {
        return GameDriver.getInt(name);
    }

    /**
     * Plays with FIRE through the hub, fixtures, kits, the match and the results: returns at 61
     * after this many more matches, or in a state of stop once they are played (52 and 54 at
     * once).
     */
    private int play(int more, int... stop) throws Exception {
        // The target is absolute: with matches at 3, play(2, ...) stops after the fifth match.
        int maxMatches = matches + more;
        // The bound only keeps a game stuck in one state from looping forever; running out throws
        // with that state.
        for (int i = 0; i < 100000; i++) {
            int s = d.state();
            for (int t : stop) {
                // A stop state ends the call once enough matches are played, but 52 and 54 end it
                // at once, whatever the count.
                if (s == t && (matches >= maxMatches || s == 52 || s == 54)) {
                    return s;
                }
            }
            if (s == 61) {
                // With the count reached, the call returns before touching the match, so the
                // caller starts inside it.
                if (matches == maxMatches) {
                    return s;
                }
                int[] carried = (int[]) MatchTest.engine("carried");
                // One log entry per match, in the form round:flags:firstLegGoals:extraTime, as the
                // tests' suffix checks read it.
                log.append(getInt("currentRound")).append(':').append(getInt("competitionFlags")).append(':')
                        .append(carried == null ? -1 : carried[0] + carried[1]).append(':')
                        .append(GameCanvas.counters[10]).append(' ');
                // Period 1 with the clock five frames short of halfFrames, so the match runs only
                // a few more frames.
                MatchTest.setEngine("period", 1);
                MatchTest.setEngine("clock", MatchTest.engineInt("halfFrames") - 5);
                for (int g = 0; g < lead; g++) {
                    // a goal of the user's player 9, as the engine scores it
                    MatchTest.setEngine("lastTouch", GameCanvas.playerIndex * 11 + 9);
                    MatchTest.callEngine("scored", GameCanvas.playerIndex);
                }
                // Counted before the match ends, so the entry just logged and the count describe
                // the same match.
                matches++;
                // FIRE only at the 47 menu, single frames otherwise, until the results state 48.
                while (d.state() != 48) {
                    if (d.state() == 47) {
                        d.press(GameDriver.FIRE);
                    } else {
                        d.frame();
                    }
                }
            } else if (s == 6 || s == 29 || s == 34 || s == 56 || s == 62) {
                d.frame();
            } else {
                d.press(GameDriver.FIRE);
            }
        }
        throw new AssertionError("still in " + d.state());
    }

    /** League rules on the table: 3/1/0 points, played, goals, and the order by points. */
    private static void checkTable(int played) throws Exception {
        // Seven shorts per team: points, won, drawn, lost, goals for, goals against, goal
        // difference, as the checks below read them.
        short[] t = (short[]) GameDriver.get("teamStats");
        byte[] order = (byte[]) GameDriver.get("teamOrder");
        int teams = getInt("activeTeamCount");
        int goalsFor = 0;
        int goalsAgainst = 0;
        for (int i = 0; i < teams; i++) {
            int r = i * 7;
            assertEquals(played, t[r + 1] + t[r + 2] + t[r + 3]);
            // Three points a win and one a draw: 4 wins and 2 draws make 14.
            assertEquals(3 * t[r + 1] + t[r + 2], t[r]);
            assertEquals(t[r + 4] - t[r + 5], t[r + 6]);
            goalsFor += t[r + 4];
            goalsAgainst += t[r + 5];
        }
        // Every goal scored is conceded by another team, so the totals over all teams agree.
        assertEquals(goalsFor, goalsAgainst);
        for (int i = 1; i < teams; i++) {
            // teamOrder holds team indexes by position; points never rise going down the table.
            assertTrue(t[order[i - 1] * 7] >= t[order[i] * 7]);
        }
    }

    @Test
    public void leagueIsPlayedRoundByRoundToItsEnd() throws Exception {
        fromCompetitionMenu(1);
        assertEquals(256, GameCanvas.matchMode);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE); // 28: the other variants
        assertEquals(33, d.state());
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(28, d.state());
        d.press(GameDriver.FIRE); // 28: the first variant, 16 teams
        assertEquals(41, d.state());
        d.press(GameDriver.FIRE);
        // With no more matches to play, this stops at the first table (36) without playing.
        assertEquals(36, play(0, 36));
        // Fifteen rounds for the 16 teams: each pair meets once.
        assertEquals(15, getInt("roundLimit"));
        assertEquals(38, play(2, 38));
        checkTable(2);
        assertNotNull(((String[]) GameDriver.get("entryNames"))[0]);
        // Plays to the season's end, which is 52 or 54.
        int end = play(99, 52, 54);
        assertEquals(15, matches);
        assertEquals(15, getInt("currentRound"));
        checkTable(15);
        byte[] order = (byte[]) GameDriver.get("teamOrder");
        // 52 when the user's team heads the order, 54 otherwise.
        assertEquals(order[0] == getInt("currentIndex") ? 52 : 54, end);
    }

    /** The 20-team league (33, second variant): 38 rounds in which every pair meets once at each home. */
    @Test
    public void twentyTeamLeagueMeetsEveryPairHomeAndAway() throws Exception {
        fromCompetitionMenu(1);
        // FIRE, DOWN, FIRE opens the other variants (33); DOWN, FIRE picks the second.
        for (int k : new int[] {GameDriver.FIRE, GameDriver.DOWN, GameDriver.FIRE, GameDriver.DOWN, GameDriver.FIRE}) {
            d.press(k);
        }
        assertEquals(41, d.state());
        d.press(GameDriver.FIRE);
        assertEquals(36, play(0, 36));
        assertEquals(38, getInt("roundLimit"));
        assertEquals(20, getInt("activeTeamCount"));
        // createPairs is called directly with 10, and the first 20 bytes of its result are read as
        // 10 home/away pairs.
        java.lang.reflect.Method pairs = GameCanvas.class.getDeclaredMethod("createPairs", int.class);
        pairs.setAccessible(true);
        // met[home*20+away] counts each ordered pairing.
        int[] met = new int[400];
        int[] homeGames = new int[20];
        int flags = getInt("competitionFlags");
        for (int round = 0; round < 38; round++) {
            // as the league's round ends: the next round, and flag 8 (home and away swapped) toggles
            GameDriver.set("currentRound", round);
            // Round 1 flips bit 3 of the starting flags and round 2 restores it, so the swap
            // alternates.
            GameDriver.set("competitionFlags", (byte) (flags ^ (round & 1) << 3));
            byte[] p = (byte[]) pairs.invoke(null, 10);
            for (int i = 0; i < 20; i += 2) {
                met[p[i] * 20 + p[i + 1]]++;
                homeGames[p[i]]++;
            }
        }
        for (int a = 0; a < 20; a++) {
            // 19 home games each and every ordered pair exactly once: a full double round-robin
            // over the 38 rounds.
            assertEquals(19, homeGames[a]);
            for (int b = 0; b < 20; b++) {
                assertEquals(a == b ? 0 : 1, met[a * 20 + b]);
            }
        }
    }

    /** Back from the first table, right after the draw: the play menu, from which a league starts again. */
    @Test
    public void backFromTheFirstTableLeadsToThePlayMenu() throws Exception {
        fromCompetitionMenu(1);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        assertEquals(36, play(0, 36));
        // SOFT_RIGHT on the first table leads to the play menu (5).
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(5, d.state());
        // DOWN, DOWN, FIRE reaches the competitions list; DOWN, FIRE picks the league row again.
        for (int k : new int[] {GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE, GameDriver.DOWN, GameDriver.FIRE}) {
            d.press(k);
        }
        assertEquals(26, d.state());
    }

    /** The league's first variant, the first team picked: returns in its first match. */
    private void toFirstLeagueMatch() throws Exception {
        fromCompetitionMenu(1);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        // With no stop states, play returns at the first running match.
        assertEquals(61, play(0));
    }

    /** A league left in a match (quit): its pairings do not pass to the next competition. */
    @Test
    public void competitionQuitInAMatchLeavesNoPairingsBehind() throws Exception {
        toFirstLeagueMatch();
        assertNotNull(GameDriver.get("displayOrder"));
        // SOFT_LEFT opens the in-match menu; the two frames let it appear before the picks.
        d.press(GameDriver.SOFT_LEFT);
        d.frames(2);
        MatchMenusTest.pick(d, 5, 50); // quit
        MatchMenusTest.pick(d, 1, 4); // yes
        assertNull(GameDriver.get("displayOrder"));
        assertNull(GameDriver.get("teamStats"));
    }

    /** A player sent off in a league match misses the next one (Slot.status into the suspensions). */
    @Test
    public void playerSentOffIsSuspendedForTheNextMatch() throws Exception {
        toFirstLeagueMatch();
        int me = GameCanvas.playerIndex * 11 + 9;
        Slot off = ((Slot[]) MatchTest.engine("squad"))[me];
        MatchTest.callEngine("book", me);
        MatchTest.callEngine("book", me); // the second yellow
        // 0x11 after the second booking is the status the suspension is taken from.
        assertEquals(0x11, off.status);
        assertEquals(61, play(1));
        // entries holds 16 per side; rows 11 to 15 are the bench.
        int base = 16 * GameCanvas.playerIndex;
        for (int r = 0; r < 16; r++) {
            Slot p = GameCanvas.entries[base + r];
            if (p.id == off.id) {
                assertTrue(p.marked);
                assertTrue(r >= 11); // on the bench
            }
        }
    }

    /** Fewer than 7 fit starters: the pre-match menu offers the forfeit (76), lost 0-3. */
    @Test
    public void matchWithoutSevenFitStartersIsForfeited() throws Exception {
        fromCompetitionMenu(1);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE); // the team
        // Up to 300 steps to the kits (42), letting the frame-driven states run.
        for (int i = 0; i < 300 && d.state() != 42; i++) {
            if (d.state() == 34 || d.state() == 29 || d.state() == 56) {
                d.frame();
            } else {
                d.press(GameDriver.FIRE);
            }
        }
        d.press(GameDriver.FIRE);
        assertEquals(20, ((short[]) GameDriver.get("menuItems"))[0]); // play
        // Rows 1 to 5 marked leave 6 of the 11 starters fit, one short of seven.
        for (int r = 1; r <= 5; r++) {
            GameCanvas.entries[16 * GameCanvas.playerIndex + r].marked = true; // suspended
        }
        // Back and FIRE again rebuild the pre-match menu with the suspensions in effect.
        d.press(GameDriver.SOFT_RIGHT);
        d.press(GameDriver.FIRE);
        assertEquals(43, d.state());
        assertEquals(76, ((short[]) GameDriver.get("menuItems"))[0]);
        d.press(GameDriver.FIRE);
        assertEquals(51, d.state());
        assertEquals(3, GameState.goals[1 - GameCanvas.playerIndex]);
        assertEquals(0, GameState.goals[GameCanvas.playerIndex]);
        d.press(GameDriver.FIRE); // the round's results
        // Column 3 of the team's row is losses: the forfeit counts as one.
        assertEquals(1, ((short[]) GameDriver.get("teamStats"))[getInt("currentIndex") * 7 + 3]);
    }

    @Test
    public void savedLeagueResumesAfterAFreshStartWithItsTableAndRound() throws Exception {
        fromCompetitionMenu(1);
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        // Two matches to the results (38); FIRE then goes on to the table (36).
        play(2, 38);
        d.press(GameDriver.FIRE);
        assertEquals(36, d.state());
        int round = getInt("currentRound");
        assertEquals(2, round);
        short[] table = ((short[]) GameDriver.get("teamStats")).clone();
        byte[] order = ((byte[]) GameDriver.get("teamOrder")).clone();
        int[] teams = ((int[]) GameDriver.get("teamInfo")).clone();
        // With the in-memory league and round cleared, everything compared below must come back
        // from the saved records.
        for (String f : new String[] {"teamStats", "teamOrder", "teamInfo", "entryNames"}) {
            GameDriver.set(f, null);
        }
        GameDriver.set("currentRound", 0);

        toResumeScreen();
        d.press(GameDriver.FIRE); // Continue, where the cursor starts
        assertEquals(36, d.state());
        assertEquals(round, getInt("currentRound"));
        assertArrayEquals(table, (short[]) GameDriver.get("teamStats"));
        assertArrayEquals(order, (byte[]) GameDriver.get("teamOrder"));
        assertArrayEquals(teams, (int[]) GameDriver.get("teamInfo"));
        // One more match continues from round 2, so three are played.
        assertEquals(38, play(1, 38));
        checkTable(3);
        // New: the saved league is deleted, and a new one starts with the match settings
        toResumeScreen();
        // UP moves from Continue to New.
        d.press(GameDriver.UP);
        d.press(GameDriver.FIRE);
        assertEquals(26, d.state());
        assertEquals(0, getInt("flags") & 1);
        assertTrue(!java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).contains("lg"));
    }

    /** A fresh start, then the league from the competitions menu: the resume-or-new screen (27). */
    private void toResumeScreen() throws Exception {
        // No deleteRecords here: the saved league must survive the restart.
        d = GameDriver.start();
        StartupTest.toMainMenu(d);
        for (int k : new int[] {GameDriver.FIRE, GameDriver.DOWN, GameDriver.DOWN, GameDriver.FIRE, GameDriver.DOWN,
                GameDriver.FIRE}) {
            d.press(k);
        }
        assertEquals(27, d.state());
    }

    @Test
    public void cupGroupsThenKnockoutToTheTrophy() throws Exception {
        fromCompetitionMenu(0);
        assertEquals(512, GameCanvas.matchMode);
        // Each match gets two late goals for the user's side.
        lead = 2;
        d.press(GameDriver.FIRE); // 28 -> 32: groups and knockout
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        assertEquals(37, play(0, 37));
        // Seven rounds: three in the groups, then the knockout.
        assertEquals(7, getInt("roundLimit"));
        assertEquals(37, play(1, 37));
        // the group table opens on the user's group (four rows from firstVisible)
        int group = getInt("firstVisible");
        // firstVisible is a multiple of 4, the top of one group's four rows.
        assertEquals(0, group & 3);
        boolean own = false;
        for (int row = group; row < group + 4; row++) {
            own |= ((byte[]) GameDriver.get("teamOrder"))[row] == getInt("currentIndex");
        }
        assertTrue(own);
        assertEquals(35, play(2, 35)); // three group rounds, then the bracket
        assertEquals(3, matches);
        // After the group rounds the group order is cleared.
        assertNull(GameDriver.get("teamOrder"));
        assertEquals(52, play(99, 52, 54));
        assertEquals(7, matches);
        assertEquals(2, getInt("screenMode")); // item 39: the trophy of bit 1
        assertEquals(1, getInt("trophyBits") & 1);
        // the group matches may end level; the knockout matches go to extra time: no first leg
        assertTrue(log.toString(), log.toString().endsWith("2:1:-1:0 3:0:-1:1 4:0:-1:1 5:0:-1:1 6:0:-1:1 "));
        // the top scorers (31): the user's player 9 with his 14 goals
        for (int i = 0; i < 300 && d.state() != 54; i++) {
            if (d.state() == 52) {
                d.press(GameDriver.FIRE);
            }
            d.frame();
        }
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertEquals(31, d.state());
        int[] scorers = (int[]) GameDriver.get("playerStats");
        // Goals sit above bit 23 of each entry: 7 matches at 2 goals each make 14.
        assertEquals(14, scorers[0] >>> 23);
    }

    @Test
    public void twoTierSeasonWinnerMovesUpIntoTheNextSeason() throws Exception {
        fromCompetitionMenu(2);
        assertEquals(1024, GameCanvas.matchMode);
        // Three late goals a match.
        lead = 3;
        int trophies = getInt("trophyBits");
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        assertEquals(false, GameDriver.get("inTopTier")); // the lower tier
        assertEquals(52, play(99, 52));
        assertEquals(15, matches);
        assertEquals(true, GameDriver.get("tierChanged"));
        assertEquals(trophies, getInt("trophyBits")); // a promotion: no trophy
        assertEquals(54, play(99, 54));
        // teamInfo holds three ints per team; the first must carry into the next season.
        int own = ((int[]) GameDriver.get("teamInfo"))[getInt("currentIndex") * 3];
        d.press(GameDriver.FIRE); // 74: next season
        assertEquals(36, d.state());
        assertEquals(0, getInt("currentRound"));
        assertEquals(true, GameDriver.get("inTopTier")); // now the top tier
        assertEquals(own, ((int[]) GameDriver.get("teamInfo"))[getInt("currentIndex") * 3]);
        assertEquals(38, play(1, 38));
        // One match into the new season, the table holds one game each.
        checkTable(1);
    }

    @Test
    public void continentalCupTwoLeggedTiesToTheFinal() throws Exception {
        // Main menu row 1 leads straight to the competition's first screen (26).
        start(26, GameDriver.DOWN, GameDriver.FIRE);
        assertEquals(2048, GameCanvas.matchMode);
        lead = 2;
        d.press(GameDriver.FIRE);
        assertEquals(28, d.state());
        d.press(GameDriver.FIRE);
        assertEquals(40, d.state());
        Field current = Effects.class.getDeclaredField("current");
        current.setAccessible(true);
        assertEquals(7, current.getInt(null)); // the anthem
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        assertEquals(52, play(99, 52, 54));
        assertEquals(10, getInt("roundLimit"));
        // six group matches, three two-legged ties, the final
        assertEquals(13, matches);
        String[] m = log.toString().split(" ");
        // Entries 6 to 11 are the three ties; with lead 2 every first leg ends 2-0, so each second
        // leg carries 2.
        for (int i = 6; i < 12; i += 2) {
            assertTrue(log.toString(), m[i].endsWith(":-1:0")); // first leg: may end level
            assertTrue(log.toString(), m[i + 1].endsWith(":2:0")); // second leg: the first leg's 2-0
        }
        assertTrue(log.toString(), m[12].endsWith(":-1:1")); // the final: extra time

    }
}
