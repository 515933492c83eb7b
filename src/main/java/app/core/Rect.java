package app.core;

/**
 * values holds x, y, width, height in that order. Its callers name the sides the other way
 * round: setWidth sets values[3] and setHeight values[2].
 */
public final class Rect {
    public short[] values = new short[4];

    public Rect() {
    }

    /**
     * Copies the four values, so later changes to one Rect don't reach the other.
     */
    public Rect(Rect r) {
        this.values[0] = r.values[0];
        this.values[1] = r.values[1];
        this.values[2] = r.values[2];
        this.values[3] = r.values[3];
    }

    public Rect(short x, short y, short w, short h) {
        this.values[0] = x;
        this.values[1] = y;
        this.values[2] = w;
        this.values[3] = h;
    }

    public final short get(int i) {
        return this.values[i];
    }

    public final void setX(int x) {
        // The int is cast to short, so values outside -32768..32767 wrap.
        this.values[0] = (short) x;
    }

    public final void setY(int y) {
        this.values[1] = (short) y;
    }

    public final void setWidth(int w) {
        this.values[3] = (short) w;
    }

    public final void setHeight(int h) {
        this.values[2] = (short) h;
    }

    public final void setPosition(Point p) {
        this.values[0] = p.values[0];
        this.values[1] = p.values[1];
    }

    public final boolean isEmpty() {
        // Empty when values[2] or values[3] is zero or negative, whichever setter filled it.
        return this.values[2] <= 0 || this.values[3] <= 0;
    }

    /**
     * True when the two rectangles, each given as x, y, width, height, share at least one pixel.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        // Rectangles whose edges only touch do not count: x1 0, w1 10 and x2 10 give false.
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }
}
