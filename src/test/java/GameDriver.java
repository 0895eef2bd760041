import java.lang.reflect.Field;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet under MicroEmulator (headless, RMS in memory, the project's
 * manifest), lets the constructor's purchase check run and destroy the MIDlet, and then drives
 * the same GameCanvas: one paint() per frame into a 176x204 image, keys through
 * keyPressed/keyReleased.
 */
final class GameDriver {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private static boolean started;
    final GameCanvas canvas;
    final Image screen = Image.createImage(176, 204);
    private final Graphics g = screen.getGraphics();

    private GameDriver(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** The first call starts the MIDlet in the emulator; each call returns a fresh canvas start. */
    static synchronized GameDriver start() throws Exception {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                            "--propertiesjad", "target/classes/META-INF/MANIFEST.MF", "GameMidlet"});
                }
            });
            host.setDaemon(true);
            host.start();
            Field f = GameMidlet.class.getDeclaredField("canvas");
            f.setAccessible(true);
            for (int i = 0; i < 200 && (GameMidlet.instance == null || f.get(GameMidlet.instance) == null); i++) {
                Thread.sleep(50);
            }
            // the constructor has run its check; wait until the emulator has dropped the MIDlet
            for (int i = 0; i < 200 && MIDletBridge.getMIDletContext(GameMidlet.instance) != null; i++) {
                Thread.sleep(50);
            }
            started = true;
            return attach((GameCanvas) f.get(GameMidlet.instance));
        }
        return attach(new GameCanvas(GameMidlet.instance));
    }

    /** The destroyed MIDlet stays the context of the driving thread, so resources still load. */
    private static GameDriver attach(GameCanvas canvas) {
        MIDletBridge.setThreadMIDletContext(new MIDletContext() {
            public javax.microedition.midlet.MIDlet getMIDlet() {
                return GameMidlet.instance;
            }
        });
        return new GameDriver(canvas);
    }

    static void deleteRecords() throws Exception {
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
    }

    /** One frame: paint, then the time that run() would wait. */
    void frame() throws Exception {
        canvas.paint(g);
        Field clock = GameCanvas.class.getDeclaredField("clockBase");
        clock.setAccessible(true);
        clock.setLong(null, clock.getLong(null) + 1000 / getInt("frameDelay"));
    }

    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses and releases a key, one frame each. */
    void press(int key) throws Exception {
        canvas.keyPressed(key);
        frame();
        canvas.keyReleased(key);
        frame();
    }

    int state() throws Exception {
        return GameCanvas.currentScreen;
    }

    /** Runs frames until the state is reached; fails after max frames. */
    void until(int state, int max) throws Exception {
        for (int i = 0; i < max; i++) {
            if (state() == state) {
                return;
            }
            frame();
        }
        throw new AssertionError("state " + state + " not reached, still in " + state());
    }

    static Object get(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }
}
