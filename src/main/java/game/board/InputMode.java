package game.board;

import app.engine.MainCanvas;

/**
 * The key layout of the screens: 1 in a match, where FIRE reaches the player as its own key (a
 * clockwise turn), and 2 in the menus, where FIRE selects as KeyMapper maps it at start.
 */
public final class InputMode {
    public static void set(int mode) {
        MainCanvas.gameController.canvasState.setKeyMapping(20, mode == 1 ? 20 : 5);
    }
}
