package app.core;

public final class MathUtil {
    public static int abs(int a) {
        // Integer.MIN_VALUE stays negative.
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

    /**
     * Remainder that keeps the sign of the divisor: mod(-1, 10) is 9.
     */
    public static int mod(int a, int b) {
        // Java's % keeps the dividend's sign, hence the correction; it holds for positive b, and b
        // of 0 throws ArithmeticException.
        a %= b;
        return a < 0 ? a + b : a;
    }

    /**
     * The generator state lives in the game context.
     */
    public static void seed(int seed) {
        Game.context.screenWidth = seed;
    }

    /**
     * Linear congruential step as in PseudoRandom; returns a value in low..high.
     */
    public static short randomBetween(short low, short high) {
        // The state is shared with seed(), so both must use the same field.
        int s = Game.context.screenWidth * 214013 + 2531011;
        Game.context.screenWidth = s;
        // Bits 16 to 30 of the state give 0..32767; the remainder maps them into low..high, e.g.
        // low -3 and high 3 give seven values.
        return (short) (low + ((s >> 16) & 0x7FFF) % (high - low + 1));
    }
}
