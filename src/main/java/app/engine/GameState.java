/*
 * Static holder of the current Sprite; getBounds returns the region object itself, not a copy.
 */
package app.engine;

public final class GameState {
    public static Sprite current;

    public static Bounds getBounds() {
        return current.region;
    }
}
