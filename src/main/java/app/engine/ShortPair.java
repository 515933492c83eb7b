/*
 * Pair of short coordinates. copyFrom copies the values in place and returns this, so calls can be
 * chained.
 */
package app.engine;

public final class ShortPair {
    public short[] coords = new short[2];

    public ShortPair() {
    }

    public ShortPair(short x, short y) {
        this.coords[0] = x;
        this.coords[1] = y;
    }

    public final ShortPair copyFrom(ShortPair o) {
        this.coords[0] = o.coords[0];
        this.coords[1] = o.coords[1];
        return this;
    }
}
