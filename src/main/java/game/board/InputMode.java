package game.board;

import app.engine.MainCanvas;

/**
 * The key layout of the screens: 1 in a match, where FIRE reaches the player as its own key (a
 * clockwise turn), and 2 in the menus, where FIRE stays unmapped as the game leaves it at start
 * (SoundEffects.playSound(0)), so that it presses the left soft key.
 */
public final class InputMode {
    /**
     * Any mode other than 1 maps key 20 to 0, the same as mode 2.
     */
    public static void set(int mode) {
        MainCanvas.gameController.canvasState.setKeyMapping(20, mode == 1 ? 20 : 0);
    }
}
