/*
 * Checks how the demo and upsell settings change the menus, lock items and send the player to a
 * buy or info link. mainMenu starts each run from the demo descriptor with wiped records,
 * restoring the demoIds the constructor drops and reading any overrides placed in
 * GameDriver.properties beforehand. Each test walks the menus by key presses and ends either at a
 * screen or in state 63, where GameDriver.calls must hold the link followed only by "destroyed".
 * Statics changed by a test, such as demoType and menuLists, are restored in finally blocks
 * because they outlive the canvas.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.HashSet;

import org.junit.Test;

/**
 * The demo and upsell variants, from a run whose app properties (src/test/resources/demo.jad)
 * name ms-demoMode 2 with ms-demoUrl (a demo with a buy link) and ms-upSell 1 with ms-upSellUrl
 * (an upsell info screen), and no Media-Price: the purchase check still ends the MIDlet. Main
 * menu: buy, play, continental cup (locked), upsell, training, records, options, help, exit.
 */
public class DemoTest {
    static final String BUY = "http://shop.example/buy", MORE = "http://shop.example/more";
    /** The items to lock, as a new process has them (the constructor drops them after use). */
    private static int[] demoIds;

    static GameDriver mainMenu() throws Exception {
        if (demoIds == null) {
            // Taken once, from the first start, and a fresh copy is put back before every start.
            demoIds = ((int[]) GameDriver.get("demoIds")).clone();
        }
        GameDriver.set("demoIds", demoIds.clone());
        GameDriver d = GameDriver.start("target/test-classes/demo.jad");
        GameDriver.deleteRecords();
        StartupTest.toMainMenu(d);
        return d;
    }

    static void press(GameDriver d, int key, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            d.press(key);
        }
    }

    /** 63 after a platform request: the MIDlet is ended (every frame until the host does). */
    static void assertLinkThenEnd(GameDriver d, String url) throws Exception {
        assertEquals(63, d.state());
        assertEquals(url, GameDriver.calls.get(0));
        // First the link, then only "destroyed" entries, however many frames repeat it.
        assertEquals(Collections.singleton("destroyed"), new HashSet<String>(GameDriver.calls.subList(1, GameDriver.calls.size())));
    }

    @Test
    public void buyItemOpensTheBuyLinkAndEnds() throws Exception {
        GameDriver d = mainMenu();
        d.press(GameDriver.FIRE);
        assertLinkThenEnd(d, BUY);
    }

    @Test
    public void upsellItemShowsItsScreenAndLockedItemsAreSkipped() throws Exception {
        GameDriver d = mainMenu();
        press(d, GameDriver.DOWN, 2); // play, then past the locked continental cup
        // Two DOWNs give cursor 3: the locked item 2 is skipped.
        assertEquals(3, GameDriver.getInt("cursorIndex"));
        press(d, GameDriver.FIRE, 2); // an info screen: no OK
        assertEquals(24, d.state());
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(4, d.state());
        // options: match length (row 0) and reset (row 5) are locked
        press(d, GameDriver.DOWN, 5);
        d.press(GameDriver.FIRE);
        assertEquals(13, d.state());
        assertEquals(1, GameDriver.getInt("cursorIndex"));
        press(d, GameDriver.DOWN, 4);
        assertEquals(1, GameDriver.getInt("cursorIndex"));
        assertEquals(Collections.emptyList(), GameDriver.calls);
    }

    @Test
    public void withoutTheBuyLinkTheBuyScreenShowsAndTheUpsellLinkOpens() throws Exception {
        // Set before mainMenu and cleared right after, so only this start reads them.
        GameDriver.properties.put("ms-demoMode", "1"); // demo, buy link dropped
        GameDriver.properties.put("ms-upSell", "2"); // upsell link kept
        GameDriver d = mainMenu();
        GameDriver.properties.clear();
        press(d, GameDriver.FIRE, 2); // the buy screen, back only
        assertEquals(23, d.state());
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(4, d.state());
        press(d, GameDriver.DOWN, 2);
        d.press(GameDriver.FIRE);
        assertLinkThenEnd(d, MORE);
    }

    @Test
    public void friendlyIsTheDemoMatchAndQuittingItOffersTheBuyLink() throws Exception {
        GameDriver d = mainMenu();
        d.press(GameDriver.DOWN);
        d.press(GameDriver.FIRE);
        assertEquals(5, d.state());
        // quick match is locked: the friendly is selected, through the demo notice 75
        assertEquals(1, GameDriver.getInt("cursorIndex"));
        // notice, match settings, region (one only: right stays), own team and opponent
        // (region, team each), kits, pre-match menu: play
        int[] path = {75, 26, 40, 41, 40, 41, 42, 43, 6};
        for (int state : path) {
            d.press(GameDriver.FIRE);
            assertEquals(state, d.state());
            // With one region, RIGHT leaves the cursor at 0.
            if (state == 40) {
                d.press(GameDriver.RIGHT);
                assertEquals(0, GameDriver.getInt("cursorIndex"));
            }
        }
        assertEquals("a demo match is the tutorial", 16, GameCanvas.matchMode);
        d.until(61, 100);
        d.press(GameDriver.SOFT_RIGHT);
        d.frame();
        assertEquals(60, d.state());
        // Three DOWNs reach quit.
        press(d, GameDriver.DOWN, 3); // resume, abandon, options, quit
        d.press(GameDriver.FIRE);
        assertEquals(50, d.state());
        d.press(GameDriver.DOWN);
        // DOWN moves to yes in the quit question (50).
        d.press(GameDriver.FIRE);
        // not the main menu: the buy screen, whose OK opens the link
        assertEquals(23, d.state());
        assertTrue(GameDriver.calls.isEmpty());
        d.press(GameDriver.FIRE);
        assertLinkThenEnd(d, BUY);
    }

    /** From the main menu, the friendly (the demo match) up to the running match 61. */
    static void toDemoMatch(GameDriver d) throws Exception {
        d.press(GameDriver.DOWN);
        // FIREs, at most 20, until the match starts (6).
        for (int i = 0; i < 20 && d.state() != 6; i++) {
            d.press(GameDriver.FIRE);
        }
        d.until(61, 200);
        // the tutorial's briefing, after the teams banner, waits for a key
        d.frames(80);
        d.press(GameDriver.FIRE);
    }

    @Test
    public void demoType1OffersTheBuyLinkAfterTheMatch() throws Exception {
        // Saved so the finally block can put the item back.
        short first = ((short[][]) GameDriver.get("menuLists"))[28][0];
        mainMenu(); // the first start of a JVM reads only the file
        GameDriver.properties.put("Glu-Demo-Type", "1");
        try {
            GameDriver d = mainMenu();
            GameDriver.properties.clear();
            assertEquals(1, GameDriver.getInt("demoType"));
            toDemoMatch(d);
            d.press(GameDriver.SOFT_RIGHT);
            d.frame();
            press(d, GameDriver.DOWN, 1); // resume, skip: the demo match (a tutorial) ends
            d.press(GameDriver.FIRE);
            d.until(48, 300);
            d.press(GameDriver.FIRE);
            assertEquals(51, d.state());
            // the first item, play again (70) in the full game, is the buy item (0) here
            assertEquals(0, ((short[]) GameDriver.get("menuItems"))[GameDriver.getInt("cursorIndex")]);
            assertTrue(GameDriver.calls.isEmpty());
            d.press(GameDriver.FIRE);
            assertLinkThenEnd(d, BUY);
        } finally {
            GameDriver.properties.clear();
            // Restored here so later tests run as the full game.
            GameDriver.set("demoType", Byte.valueOf((byte) 0)); // statics outlive the canvas
            ((short[][]) GameDriver.get("menuLists"))[28][0] = first;
        }
    }

    @Test
    public void demoType0StopsTheMatchAtHalfTime() throws Exception {
        GameDriver d = mainMenu();
        toDemoMatch(d);
        // Three frames before halfFrames, so the half-time menu (47) follows shortly.
        MatchTest.setEngine("clock", MatchTest.engineInt("halfFrames") - 3);
        d.until(47, 300);
        // half-time menu: buy, continue (locked), tactics, statistics, scorers, quit, exit
        short[] items = (short[]) GameDriver.get("menuItems");
        assertEquals(0, items[0]);
        assertEquals(62, items[1]);
        assertEquals(0, GameDriver.getInt("cursorIndex"));
        d.press(GameDriver.DOWN); // continue is skipped: no second half
        // DOWN from 0 lands on 2, skipping the locked continue.
        assertEquals(2, GameDriver.getInt("cursorIndex"));
        d.press(GameDriver.UP);
        assertEquals(0, GameDriver.getInt("cursorIndex"));
        d.press(GameDriver.FIRE);
        assertLinkThenEnd(d, BUY);
    }
}
