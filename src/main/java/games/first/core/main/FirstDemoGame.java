package games.first.core.main;

import app.ui.GameScreen;
import shell.DemoGame;
import shell.DemoShell;

/**
 * The household life simulation, as the launcher starts it: its screen becomes the shell's current
 * screen (the canvas takes the launcher's sound choice itself).
 */
public class FirstDemoGame implements DemoGame {
    public void start() {
        GameScreen screen = new GameScreen();
        DemoShell.currentScreen = screen;
        // The first tick runs right after the screen becomes current.
        screen.tick();
    }
}
