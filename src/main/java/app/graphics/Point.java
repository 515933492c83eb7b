package app.graphics;

/**
 * Two ints: a position, or a size in cells (x columns by y rows).
 */
public final class Point {
    private final int x;
    private final int y;

    /**
     * Both values are fixed here; there are no setters.
     */
    public Point(final int x, final int y) {
        this.x = x;
        this.y = y;
    }

    public final int getX() {
        return this.x;
    }

    public final int getY() {
        return this.y;
    }
}
