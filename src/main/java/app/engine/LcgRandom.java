/*
 * Produces pseudo-random shorts from a linear congruential step over a seed that starts at zero.
 */
package app.engine;

public final class LcgRandom {
    public int seed = 0;

    private LcgRandom(int value) {
    }

    /**
     * Equal bounds return min without advancing the seed. For example, with min 1 and max 6, seed
     * bits of 100 give 100 % 6 + 1 = 5.
     */
    public final short nextRandom(short min, short max) {
        if (max == min) {
            return min;
        }
        this.seed = this.seed * 214013 + 2531011;
        int bits = this.seed >> 16 & 0x7FFF;
        int range = max - min + 1;
        int result = bits % range;
        result += min;
        return (short)result;
    }

    public LcgRandom() {
        this(0);
    }

    public static LcgRandom[] createGenerators(int count) {
        LcgRandom[] generators = new LcgRandom[3];
        int i = 0;
        while (i < 3) {
            generators[i] = new LcgRandom();
            ++i;
        }
        return generators;
    }
}
