/*
 * Checks the help screens reached from the main menu: topic navigation, the icons drawn on the
 * screen topic, and that the about page's credits change with the MIDlet-Build property. helpRow
 * walks down the main menu into help and picks a row. count and pixels read the painted frame
 * back, and solid builds opaque single-colour images so that drawn icons can be counted by their
 * colour.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.Arrays;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Help (15) and its topics 16/17/18 with their pages 19/20/21, and about (22), from the main menu. */
public class HelpTest {

    /** Main menu, help (row 6), then this help row; returns the state it opens. */
    static int helpRow(GameDriver d, int row) throws Exception {
        // Counts from the top row, so the main menu cursor must be on row 0; the sixth DOWN lands
        // on help.
        for (int i = 0; i < 6; i++) {
            d.press(GameDriver.DOWN);
        }
        d.press(GameDriver.FIRE);
        assertEquals(15, d.state());
        for (int i = 0; i < row; i++) {
            d.press(GameDriver.DOWN);
        }
        d.press(GameDriver.FIRE);
        return d.state();
    }

    static GameDriver mainMenu() throws Exception {
        GameDriver d = GameDriver.start();
        // The record stores are emptied after the emulator is up and before the main menu is
        // reached, so each test starts with no saved data.
        GameDriver.deleteRecords();
        StartupTest.toMainMenu(d);
        return d;
    }

    static int count(GameDriver d, int rgb) {
        int n = 0;
        // Scans every pixel of the 176x204 screen, 35904 single-pixel reads.
        for (int y = 0; y < 204; y++) {
            for (int x = 0; x < 176; x++) {
                n += d.pixel(x, y) == rgb ? 1 : 0;
            }
        }
        return n;
    }

    static Image solid(int rgb, int w, int h) {
        int[] px = new int[w * h];
        // The alpha is forced to 0xff so the image draws opaque and its drawn pixels equal rgb
        // exactly.
        Arrays.fill(px, 0xff000000 | rgb);
        return Image.createRGBImage(px, w, h, true);
    }

    @Test
    public void topicsOpenTheirPagesAndBackReturns() throws Exception {
        GameDriver d = mainMenu();
        // rules: 16 -> 19, controls: 18 -> 21; right turns the page, back goes up a level
        int[][] rows = {{0, 16, 19}, {1, 18, 21}};
        for (int[] r : rows) {
            assertEquals(r[1], helpRow(d, r[0]));
            d.press(GameDriver.FIRE);
            assertEquals(r[2], d.state());
            d.press(GameDriver.RIGHT);
            // RIGHT moved to page index 1 of the topic.
            assertEquals(1, GameDriver.getInt("cursorIndex"));
            d.press(GameDriver.SOFT_RIGHT);
            assertEquals(r[1], d.state());
            d.press(GameDriver.SOFT_RIGHT);
            assertEquals(15, d.state());
            // Three backs climb from page to topic to help and land on the main menu (4), so the
            // next row's helpRow starts from there.
            d.press(GameDriver.SOFT_RIGHT);
            assertEquals(4, d.state());
        }
    }

    @Test
    public void screenTopicShowsItsIcons() throws Exception {
        GameDriver d = mainMenu();
        // opaque stand-ins for the (blank) icon strip and help icons
        GameState.iconStrip = solid(0xff0000, 8, 40);
        GameDriver.setStatic(GameState.class, "helpIcons", new Image[] {solid(0x00ff00, 6, 6), solid(0x0000ff, 6, 6)});
        assertEquals(17, helpRow(d, 2));
        d.press(GameDriver.FIRE);
        assertEquals(20, d.state());
        // The first page draws no part of the strip.
        assertEquals(0, count(d, 0xff0000));
        d.press(GameDriver.RIGHT);
        // page 2: three lines, each after its 8x5 piece of the strip
        assertEquals(3 * 8 * 5, count(d, 0xff0000));
        d.press(GameDriver.RIGHT);
        d.press(GameDriver.RIGHT);
        // page 4: the second and third lines after the small and the framed icon
        assertEquals(36, count(d, 0x00ff00));
        assertEquals(36, count(d, 0x0000ff));
    }

    /**
     * About is row 3 only when the help strings (/x, /y) are loaded; GameCanvas loads them into
     * stringTableX/Y but the help menu and the credits read labels/hints (a GameCanvas change is
     * requested: loadCommonResources to fill labels and hints). Passes with that change.
     */
    @Test
    public void aboutShowsTheVersionAndTheBuildFromTheAppProperties() throws Exception {
        GameDriver d = mainMenu();
        assertEquals(22, helpRow(d, 3));
        // first the contact page, then (right) the credits with the version line
        d.press(GameDriver.RIGHT);
        int[] plain = pixels(d);
        // Served through the emulator proxy's getAppProperty override.
        GameDriver.properties.put("MIDlet-Build", "4711");
        // LEFT then RIGHT paints the credits page again, so the new property is read.
        d.press(GameDriver.LEFT);
        d.press(GameDriver.RIGHT);
        int[] built = pixels(d);
        // The property map is static and shared by all tests, so the value is taken out again.
        GameDriver.properties.remove("MIDlet-Build");
        assertFalse(Arrays.equals(plain, built));
        d.press(GameDriver.SOFT_RIGHT);
        assertEquals(15, d.state());
    }

    static int[] pixels(GameDriver d) {
        int[] rgb = new int[176 * 204];
        // Scan length 176: each run of 176 entries is one screen row.
        d.screen.getRGB(rgb, 0, 176, 0, 0, 176, 204);
        return rgb;
    }
}
