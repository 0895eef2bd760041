// Effects: the game's sounds (MIDI files /s<id>.mid played through MMAPI).
import java.io.InputStream;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays the game's sounds one at a time through a single MMAPI Player; starting any sound first
 * closes the one before it. current and looping record what is playing. When stop cuts off a
 * looping sound, its id is kept in resumeId, so resume can start it again after the canvas is
 * shown. Nothing is loaded while the sound option is off.
 */
public class Effects {
    // the sound now playing, -1 if none
    private static int current = -1;
    private static boolean looping;
    private static Player player;
    // a looping sound cut off by stop(), restarted by resume()
    private static int resumeId = -1;

    public static void init() {
        // before the match graphics load: drop the player and its memory
        stop();
        // Clearing resumeId after stop means a loop that was playing before init is not restarted
        // by a later resume.
        resumeId = -1;
    }

    public static void play(int id) {
        play(id, false);
    }

    public static void playEffect(int id) {
        play(id, false);
    }

    // loop: repeat until stop()
    public static void play(int id, boolean loop) {
        stop();
        // stop may have just saved the old loop in resumeId; clearing it lets the new sound
        // replace that loop instead of being followed by it on resume.
        resumeId = -1;
        // counters[4] is the sound option; 0 = off
        if (GameCanvas.counters[4] == 0) {
            // With sound off, the call still stops whatever was playing and leaves current at -1.
            return;
        }
        try {
            // StringBuffer, not +: CLDC has no StringBuilder
            String name = new StringBuffer().append("/s").append(id).append(".mid").toString();
            InputStream in = GameMidlet.instance.getClass().getResourceAsStream(name);
            // A missing resource plays nothing, and current stays -1.
            if (in == null) {
                return;
            }
            player = Manager.createPlayer(in, "audio/midi");
            // realize and prefetch acquire the player's resources before start, so any failure
            // happens here and falls into the catch.
            player.realize();
            player.prefetch();
            if (loop) {
                // A loop count of -1 repeats the sound until the player is stopped.
                player.setLoopCount(-1);
            }
            player.start();
            current = id;
            looping = loop;
        } catch (Throwable e) {
            // Any failure, such as an unsupported format, leaves no player and current at -1, as
            // if nothing had been asked for.
            close();
        }
    }

    public static void stop() {
        // Only a looping sound is remembered; a one-shot sound that is cut off is not replayed by
        // resume.
        if (current != -1 && looping) {
            resumeId = current;
        }
        close();
    }

    // after showNotify: restart the looping sound that stop() cut off
    public static void resume() {
        int id = resumeId;
        if (id != -1) {
            play(id, true);
        }
    }

    // the id of the sound now playing, -1 if none
    public static int getState() {
        return current;
    }

    private static void close() {
        if (player != null) {
            try {
                // stop and close sit in separate try blocks, so the player is still closed when
                // stop throws.
                player.stop();
            } catch (Throwable e) {}
            try {
                player.close();
            } catch (Throwable e) {}
        }
        player = null;
        current = -1;
        looping = false;
    }
}
