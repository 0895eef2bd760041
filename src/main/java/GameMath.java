// GameMath: the game's random numbers and small integer helpers.
import java.util.Random;

/**
 * Keeps one shared java.util.Random for all of the game's random draws, so setSeed repeats the
 * whole sequence, and adds small integer helpers.
 */
public class GameMath {
    private static final Random rng = new Random();

    // uniform in [0,n); 0 when n < 1
    public static int random(int n) {
        // n of 0 or 1 returns 0 without drawing a number. This also keeps nextInt from being
        // called with 0 or a negative bound, which it rejects.
        if (n <= 1) {
            return 0;
        }
        return rng.nextInt(n);
    }

    // the numbers drawn after this call are the same for the same seed
    public static void setSeed(long seed) {
        rng.setSeed(seed);
    }

    public static int abs(int v) {
        return v < 0 ? -v : v;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }
}
