/*
 * MIDlet entry point that keeps its instance, sound player and active screen in static fields for
 * screens to reach. startApp either resumes the active screen or, on first start, shows a
 * DemoCanvas and runs it on its own thread.
 */
package shell;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Top-level MIDlet. Owns the sound player and the active screen.
 */
public class DemoShell extends MIDlet {
    public static DemoShell instance;
    public static SoundPlayer sound;
    public static BaseScreen currentScreen;
    public static DemoGame game;

    private static DemoCanvas demoCanvas;

    public DemoShell() {
        // Sets BaseScreen.midlet, which GameScreen needs to obtain its Display.
        instance = this;
        BaseScreen.midlet = this;
        sound = new SoundPlayer();
    }

    public void startApp() {
        if (currentScreen != null) {
            currentScreen.tick();
        } else if (demoCanvas == null) {
            demoCanvas = new DemoCanvas();
            Display.getDisplay(this).setCurrent(demoCanvas);
            new Thread(demoCanvas).start();
        }
    }

    public void pauseApp() {
        if (currentScreen != null) currentScreen.onPause();
    }

    public void destroyApp(boolean unconditional) {
        instance.notifyDestroyed();
    }

    public static void returnToMenu() {
        // Clearing currentScreen makes later startApp calls skip ticking it; demoCanvas must
        // already exist from an earlier startApp.
        currentScreen = null;
        System.gc();
        demoCanvas.loadCatalog(false);
        demoCanvas.setScreen(9);
        Display.getDisplay(instance).setCurrent(demoCanvas);
    }
}
