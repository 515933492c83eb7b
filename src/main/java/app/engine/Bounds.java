/*
 * Holds a rectangle as x, y, width and height in one short array. The copy constructor copies the
 * four values rather than sharing the array.
 */
package app.engine;

public final class Bounds {
    public short[] rect = new short[4];

    public Bounds() {
    }

    public Bounds(Bounds r) {
        this.rect[0] = r.rect[0];
        this.rect[1] = r.rect[1];
        this.rect[2] = r.rect[2];
        this.rect[3] = r.rect[3];
    }

    public Bounds(short x, short y, short w, short h) {
        this.rect[0] = x;
        this.rect[1] = y;
        this.rect[2] = w;
        this.rect[3] = h;
    }

    /**
     * Inclusive right edge: x 10 with width 5 gives 14.
     */
    public final short right() {
        return (short) ((this.rect[0] + this.rect[2]) - 1);
    }
}
