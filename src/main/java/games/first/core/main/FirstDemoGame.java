package games.first.core.main;

import app.loop.SimsCanvas;
import app.ui.GameScreen;
import shell.DemoGame;
import shell.DemoShell;

/**
 * The household life simulation, as the launcher starts it: its screen becomes the shell's current
 * screen, with the sound choice made in the launcher.
 */
public class FirstDemoGame implements DemoGame {
    public void start() {
        GameScreen screen = new GameScreen();
        DemoShell.currentScreen = screen;
        SimsCanvas.getInstance().getSoundPlayer().setEnabled(DemoShell.sound.isEnabled());
        screen.tick();
    }
}
