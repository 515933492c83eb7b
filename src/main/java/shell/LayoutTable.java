package shell;

public final class LayoutTable {
    /** Rectangles as {x,y,w,h} packed int[4] arrays. */
    public static final int[][] rects = {{0, 0, 142, 0x1B}, {0x8E, 0, 142, 0x1B}};
}
