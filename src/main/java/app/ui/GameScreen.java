/*
 * Game screen that shows the singleton SimsCanvas full-screen and forwards MIDlet lifecycle calls
 * to it; destroying it resets the game and hands control back to the shell menu.
 */
package app.ui;

import app.loop.SimsCanvas;

import javax.microedition.lcdui.Display;

import shell.BaseScreen;

/**
 * Main game screen — hosts {@link SimsCanvas}.
 */
public final class GameScreen extends BaseScreen {
    private SimsCanvas canvas;
    private Display display;
    private boolean initialized = false;

    /**
     * BaseScreen.midlet must already be set; SimsCanvas.init receives this screen before
     * getInstance is read.
     */
    public GameScreen() {
        super();
        initialized = false;
        display = Display.getDisplay(BaseScreen.midlet);
        SimsCanvas.init(this);
        canvas = SimsCanvas.getInstance();
    }

    public final void tick() {
        canvas.setFullScreenMode(true);
        display.setCurrent(canvas);
        canvas.setFullScreenMode(true);
        // Menus and the timer start on the first tick only; later ticks just resume a paused game.
        if (!initialized) {
            canvas.initMenus();
            initialized = true;
            canvas.startTimer();
        }
        if (canvas.isPaused()) canvas.resumeGame();
    }

    public final void onPause() {
        if (canvas != null) canvas.pauseGame();
    }

    public final void onDestroy() {
        if (canvas != null) canvas.resetGame();
        BaseScreen.restart();
    }
}
