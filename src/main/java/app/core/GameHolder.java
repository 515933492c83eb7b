package app.core;

/**
 * Holds the active painter and gives access to its clip region.
 */
public final class GameHolder {
    public final static Rect getContext() {
        // Fails when no painter has been set.
        RectPainter restricted = instance;
        return restricted.clipRegion;
    }

    public static RectPainter instance;
}
