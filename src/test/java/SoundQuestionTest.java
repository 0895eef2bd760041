/*
 * Answers the intro's sound question with the right soft key and checks that the sound option,
 * preset to 1, ends at 0.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The intro's sound question (84), in a JVM of its own: the game asks it once per process (the
 * intro's tables are released after it). Left soft turns the sound on (StartupTest answers that).
 */
public class SoundQuestionTest {

    @Test
    public void rightSoftTurnsTheSoundOff() throws Exception {
        GameDriver d = GameDriver.start();
        GameDriver.deleteRecords();
        GameCanvas.counters[4] = 1;
        // The returned state list must include 84, which shows that the question was actually
        // asked.
        assertTrue(StartupTest.toMainMenu(d, GameDriver.SOFT_RIGHT).contains(84));
        assertEquals(0, GameCanvas.counters[4]);
    }
}
