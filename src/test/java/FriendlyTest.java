/*
 * Drives a friendly from the main menu through team and kit selection into a match played on the
 * real canvas. toPreMatch is the shared setup: it walks a fixed key path to the pre-match menu
 * (43) and checks every screen on the way. The first test cuts the second half short with a
 * one-goal lead to reach the after-match menu (51) twice, once for a rematch and once for new
 * teams. The second test checks the colour the match uses against the kit table read from the
 * resource "/v".
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The friendly: settings, both teams, kits, the pre-match menu, the match and what follows. */
public class FriendlyTest {

    /** Main menu to the pre-match menu (43) with the second team of the first region against the first of the second. */
    static GameDriver toPreMatch() throws Exception {
        GameDriver d = GameDriver.start();
        StartupTest.toMainMenu(d);
        GameCanvas.retryCount = 3; // not one of the first matches, which are the tutorial
        // FIRE on the main menu opens screen 5, as in MatchTest.quickMatch, and its second row
        // leads to 26.
        d.press(GameDriver.FIRE);
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertEquals(26, d.state());
        // Pairs of a key and the screen expected after it; the loop steps by two, so a failure
        // names the pair, e.g. "after step 2" for the DOWN that should leave 41.
        int[] path = {GameDriver.FIRE, 40, GameDriver.FIRE, 41, GameDriver.DOWN, 41, GameDriver.FIRE, 40,
                GameDriver.DOWN, 40, GameDriver.FIRE, 41, GameDriver.FIRE, 42, GameDriver.FIRE, 43};
        for (int i = 0; i < path.length; i += 2) {
            d.press(path[i]);
            assertEquals("after step " + i / 2, path[i + 1], d.state());
        }
        return d;
    }

    @Test
    public void chosenTeamsPlayAndTheMatchLeadsToRematchOrNewTeams() throws Exception {
        GameDriver d = toPreMatch();
        // slotData[side][1] holds the team number that the label table shows as "TEAM n" for that
        // side.
        int home = GameCanvas.slotData[0][1];
        int away = GameCanvas.slotData[1][1];
        String[] names = (String[]) GameDriver.get("labelTable");
        assertEquals("TEAM " + home, names[0]);
        assertEquals("TEAM " + away, names[2]);
        d.press(GameDriver.FIRE);
        // FIRE on the pre-match menu goes to loading (6), and the match (61) follows within 200
        // frames.
        assertEquals(6, d.state());
        d.until(61, 200);
        // the match plays the squads of the chosen teams
        assertEquals(GameCanvas.entries[0], ((Slot[]) MatchTest.engine("squad"))[0]);
        // Each side has 16 entries, so entry 16 is the first of the away side's squad.
        assertNotNull(GameCanvas.entries[16]);
        MatchTest.setEngine("period", 1);
        MatchTest.setEngine("clock", MatchTest.engineInt("halfFrames") - 5);
        GameState.goals[1 - GameCanvas.playerIndex] = 1; // a winner: no extra time
        // With the opponent one goal up and five frames left, full time comes without extra time
        // and the statistics screen (48) follows.
        d.until(48, 300);
        d.press(GameDriver.FIRE);
        assertEquals(51, d.state());
        d.press(GameDriver.FIRE); // rematch
        // The rematch returns to the pre-match menu with both teams still in slotData.
        assertEquals(43, d.state());
        assertEquals(home, GameCanvas.slotData[0][1]);
        assertEquals(away, GameCanvas.slotData[1][1]);
        d.press(GameDriver.FIRE);
        d.until(61, 200);
        MatchTest.setEngine("period", 1);
        MatchTest.setEngine("clock", MatchTest.engineInt("halfFrames") - 5);
        GameState.goals[1 - GameCanvas.playerIndex] = 1; // a winner: no extra time
        d.until(48, 300);
        d.press(GameDriver.FIRE);
        // The second row of the after-match menu leads back to team selection (40).
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE); // new teams
        assertEquals(40, d.state());
    }

    /** The other kit picked on the kit screen (42) is the one the match colours the home side in. */
    @Test
    public void kitChosenBeforeTheMatchIsWorn() throws Exception {
        GameDriver d = toPreMatch();
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(42, d.state());
        d.press(GameDriver.LEFT); // home: the second kit
        d.press(GameDriver.FIRE);
        d.press(GameDriver.FIRE);
        d.until(61, 200);
        // slotData[0][4] packs two kit numbers, in bits 0-2 and 4-6; the two must differ, and the
        // colour checked is the one in bits 4-6.
        int kits = GameCanvas.slotData[0][4];
        assertTrue((kits & 7) != (kits >> 4 & 7));
        java.io.InputStream in = FriendlyTest.class.getResourceAsStream("/v");
        // Only the table up to 15239 plus eight six-byte kits is read, so readFully throws if the
        // resource is shorter.
        byte[] v = new byte[15239 + 48];
        new java.io.DataInputStream(in).readFully(v);
        // Each kit takes six bytes from offset 15239, and its first three are packed as 0xRRGGBB;
        // kit 2 reads bytes 15251 to 15253.
        int at = 15239 + (kits >> 4 & 7) * 6;
        assertEquals((v[at] & 0xff) << 16 | (v[at + 1] & 0xff) << 8 | v[at + 2] & 0xff, GameState.kitColors[0]);
    }
}
