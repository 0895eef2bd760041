/*
 * Hosts the game under a headless MicroEmulator and steps it frame by frame for the tests. The
 * first start launches the MIDlet on a daemon thread and waits for its canvas and for the emulator
 * to drop it. It then puts a recording proxy in front of the emulator; later starts build a new
 * GameCanvas on the same MIDlet. Time moves only through frame(), which paints once and advances
 * the canvas's clockBase by one frame, so press, frames and until decide how far the game runs.
 * get, set, getInt and setStatic reach static fields by reflection, and pixel reads back the
 * painted screen.
 */
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.app.Headless;

/**
 * Starts the real GameMidlet under MicroEmulator (headless, RMS in memory, the project's
 * manifest or another properties file), lets the constructor's purchase check run and destroy the
 * MIDlet, and then drives the same GameCanvas: one paint() per frame into a 176x204 image, keys
 * through keyPressed/keyReleased. Later notifyDestroyed/platformRequest calls are kept in calls.
 */
final class GameDriver {
    /**
     * Negative key codes passed straight to keyPressed and keyReleased; MatchTest.playFrame loops
     * from UP down to FIRE, so these five must stay consecutive.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    /**
     * Set under the class lock by the first start and never cleared, so the emulator and the proxy
     * are installed once per JVM.
     */
    private static boolean started;
    /** What the game asked of the MIDlet since the last start: "destroyed" or a platformRequest URL. */
    static final List<String> calls = new ArrayList<String>();
    /** App properties that a test sets in place of the properties file's (read by a new canvas). */
    static final Map<String, String> properties = new HashMap<String, String>();
    final GameCanvas canvas;
    /**
     * HelpTest.count and HelpTest.pixels hard-code the same 176x204 size.
     */
    final Image screen = Image.createImage(176, 204);
    private final Graphics g = screen.getGraphics();

    private GameDriver(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /** The first call starts the MIDlet in the emulator; each call returns a fresh canvas start. */
    static GameDriver start() throws Exception {
        return start("target/classes/META-INF/MANIFEST.MF");
    }

    /** As start(), with the app properties of this file (only the first start of a JVM reads it). */
    static synchronized GameDriver start(final String propertiesFile) throws Exception {
        if (!started) {
            System.setProperty("java.awt.headless", "true");
            Thread host = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
                            "--propertiesjad", propertiesFile, "GameMidlet"});
                }
            });
            // A daemon thread, so the JVM can exit after the tests while the emulator thread still
            // runs.
            host.setDaemon(true);
            host.start();
            Field f = GameMidlet.class.getDeclaredField("canvas");
            f.setAccessible(true);
            // Polls every 50 ms for at most 200 rounds (10 s) until the MIDlet exists and its
            // canvas field is set; neither wait fails on timeout, both just stop waiting.
            for (int i = 0; i < 200 && (GameMidlet.instance == null || f.get(GameMidlet.instance) == null); i++) {
                Thread.sleep(50);
            }
            // the constructor has run its check; wait until the emulator has dropped the MIDlet
            for (int i = 0; i < 200 && MIDletBridge.getMIDletContext(GameMidlet.instance) != null; i++) {
                Thread.sleep(50);
            }
            // The proxy goes in before started is set, so whatever the first test's game asks of
            // the MIDlet is already recorded.
            record();
            started = true;
            return attach((GameCanvas) f.get(GameMidlet.instance));
        }
        GameCanvas.currentScreen = -1; // a fresh start has shown no screen yet
        // Each later start is a new canvas on the same destroyed MIDlet; static GameCanvas state
        // carries over from the previous test unless the constructor resets it.
        GameDriver d = attach(new GameCanvas(GameMidlet.instance));
        calls.clear(); // the constructor's purchase check
        return d;
    }

    /** The destroyed MIDlet stays the context of the driving thread, so resources still load. */
    private static GameDriver attach(GameCanvas canvas) {
        // Replaces the calling thread's context on every attach; the context returns
        // GameMidlet.instance as it stands at each call.
        MIDletBridge.setThreadMIDletContext(new MIDletContext() {
            public javax.microedition.midlet.MIDlet getMIDlet() {
                return GameMidlet.instance;
            }
        });
        return new GameDriver(canvas);
    }

    /**
     * The destroyed MIDlet's later notifyDestroyed() and platformRequest(url) reach the emulator
     * through MIDletBridge: from now on they are kept in calls instead of restarting the launcher
     * or opening a browser; everything else goes on to the emulator.
     */
    private static void record() {
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // Wraps the current emulator in a dynamic proxy whose handler matches methods by name
        // only, so every overload of these names is caught.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(GameDriver.class.getClassLoader(),
                new Class<?>[] {MicroEmulator.class}, new InvocationHandler() {
                    public Object invoke(Object proxy, Method m, Object[] args) throws Throwable {
                        String name = m.getName();
                        if (name.equals("notifyDestroyed")) {
                            calls.add("destroyed");
                            return null;
                        }
                        if (name.equals("platformRequest")) {
                            calls.add((String) args[0]);
                            // FALSE tells the MIDlet, as MIDP's platformRequest defines it, that
                            // it need not exit before the request is served.
                            return Boolean.FALSE;
                        }
                        // The map is read on every call, so a test can put or remove a key between
                        // frames and the next getAppProperty sees it; keys absent from the map go
                        // on to the emulator.
                        if (name.equals("getAppProperty") && properties.containsKey(args[0])) {
                            return properties.get(args[0]);
                        }
                        try {
                            return m.invoke(emulator, args);
                        } catch (InvocationTargetException e) {
                            // Unwraps the reflective wrapper so the caller sees the emulator's own
                            // exception.
                            throw e.getCause();
                        }
                    }
                }));
    }

    static void deleteRecords() throws Exception {
        // MIDP returns null when no record store exists, hence the null check in the loop
        // condition.
        String[] names = RecordStore.listRecordStores();
        for (int i = 0; names != null && i < names.length; i++) {
            RecordStore.deleteRecordStore(names[i]);
        }
    }

    /** One frame: paint, then the time that run() would wait. */
    void frame() throws Exception {
        canvas.paint(g);
        // clockBase is a static long; adding one frame's milliseconds makes the canvas count that
        // much time as passed. The division is integral: at 30 frames per second each frame adds
        // 33 ms, not 33.3.
        Field clock = GameCanvas.class.getDeclaredField("clockBase");
        clock.setAccessible(true);
        clock.setLong(null, clock.getLong(null) + 1000 / getInt("framesPerSecond"));
    }

    void frames(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            frame();
        }
    }

    /** Presses and releases a key, one frame each. */
    void press(int key) throws Exception {
        // Down and up fall in separate frames, so code that reads keys once per frame sees both
        // the press and the release.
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
        // The check comes before each frame, so a screen already reached costs no frame; at most
        // max frames run before the failure.
        for (int i = 0; i < max; i++) {
            if (state() == state) {
                return;
            }
            frame();
        }
        throw new AssertionError("state " + state + " not reached, still in " + state());
    }

    static Object get(String name) throws Exception {
        // Static fields only: the value is read with a null target.
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(String name, Object value) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    int pixel(int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // The alpha is masked off so results compare with plain 0xRRGGBB constants.
        return rgb[0] & 0xffffff;
    }
}
