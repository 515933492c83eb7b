/*
 * For sound id 0, sets key mappings 20 and 26 to 0 on the game's KeyHandler, and other ids do
 * nothing.
 */
package game.board;

import app.engine.KeyHandler;

public final class SoundEffects {
    public static void playSound(final int n) {
        final KeyHandler keyHandler = TetrisGame.getInstance();
        switch (n) {
            case 0: {
                keyHandler.setKeyMapping(20, 0);
                keyHandler.setKeyMapping(26, 0);
            }
        }
    }
}
