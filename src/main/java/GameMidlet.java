// GameMidlet: the MIDlet; creates the one GameCanvas and shows it.
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet entry point. It publishes itself and the Display in statics for the other classes,
 * creates the single GameCanvas the first time startApp runs, and shows that same canvas again on
 * every later resume. Pausing or destroying the MIDlet only stops the sound.
 */
public class GameMidlet extends MIDlet {
    // used by GameCanvas for getClass().getResourceAsStream(..)
    public static GameMidlet instance;
    // GameCanvas.paint ends with display.callSerially(..)
    public static Display display;
    private GameCanvas canvas;

    public GameMidlet() {
        // instance is set here and again in startApp, so resource loading through it works as soon
        // as the MIDlet exists.
        instance = this;
    }

    protected void startApp() {
        instance = this;
        display = Display.getDisplay(this);
        // the frame loop is driven by paint / callSerially, there is no thread here
        if (canvas == null) {
            // startApp runs again after every pauseApp; the existing canvas, with its state, is
            // reused instead of being rebuilt.
            canvas = new GameCanvas(this);
        }
        display.setCurrent(canvas);
    }

    protected void pauseApp() {
        // Effects.stop remembers a looping sound, so it can be restarted after the canvas is shown
        // again.
        Effects.stop();
    }

    protected void destroyApp(boolean unconditional) {
        Effects.stop();
    }
}
