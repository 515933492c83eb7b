package app.lib.ui.sprite;

import app.core.Game;
import shell.DemoShell;

/**
 * The third demo, the gem game, as the launcher starts it: its canvas becomes the shell's current
 * screen, so the MIDlet's pause and resume reach it.
 */
public class ThirdDemoGame implements shell.DemoGame {
    public void start() {
        Game game = new Game();
        // Set before show, so the MIDlet's pause and resume reach this game.
        DemoShell.currentScreen = game;
        game.show();
    }
}
