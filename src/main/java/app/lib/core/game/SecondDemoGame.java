package app.lib.core.game;

import app.engine.MainCanvas;
import shell.DemoGame;
import shell.DemoShell;

/**
 * The falling-block puzzle as the launcher starts it: its canvas becomes the shell's current
 * screen, which the MIDlet's start and pause then drive.
 */
public class SecondDemoGame implements DemoGame {
    public void start() {
        MainCanvas canvas = new MainCanvas();
        // The shell's current screen is set before resume, so start and pause reach this canvas.
        DemoShell.currentScreen = canvas;
        canvas.resume();
    }
}
