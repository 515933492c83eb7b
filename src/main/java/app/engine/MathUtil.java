/*
 * Random numbers drawn from a seed kept in the game context's mode field, plus min, max and abs
 * helpers.
 */
package app.engine;

public final class MathUtil {
    // Linear congruential generator seeded from the game context
    public static int nextRandom(boolean falseRandom) {
        int s = MainCanvas.gameController.mode;
        // Both branches store the same new 32-bit seed. False returns bits from 32 up of the
        // 64-bit value, masked to 31 bits; true returns the 15 bits from 16 to 30.
        if (!falseRandom) {
            long a = (214013 * ((long) s)) + 2531011;
            MainCanvas.gameController.mode = (int) a;
            return ((int) (a >> 32)) & Integer.MAX_VALUE;
        }
        int s2 = (214013 * s) + 2531011;
        MainCanvas.gameController.mode = s2;
        return (s2 >> 16) & 32767;
    }

    /**
     * Integer.MIN_VALUE stays negative because negating it overflows.
     */
    public static int abs(int a) {
        return a < 0 ? -a : a;
    }

    public static short min(short a, short b) {
        return a < b ? a : b;
    }

    public static int min(int a, int b) {
        return a < b ? a : b;
    }

    public static short max(short a, short b) {
        return a > b ? a : b;
    }

    public static int max(int a, int b) {
        return a > b ? a : b;
    }
}
