package app.core;

/**
 * Linear congruential pseudo-random number generator.
 */
public final class PseudoRandom {
    public int state;

    private PseudoRandom(int seed) {
    }

    public final short nextValue(short low, short high) {
        // Advance internal state and adjust to 15 bits
        state = state * 214013 + 2531011;
        // Keeps bits 16 to 30 of the state, giving a value in 0..32767.
        int value = (state >> 16) & 0x7FFF;

        // The bounds are not used; the result is always in 0..6
        return (short) (value % 7);
    }

    public PseudoRandom() {
        this(0);
    }
}
