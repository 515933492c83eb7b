/*
 * Singleton kept in the game context's sound field. vibrate asks the MIDlet's Display to vibrate
 * for the given milliseconds, but only while enabled is true, and enabled starts false.
 */
package app.engine;

import javax.microedition.lcdui.Display;
import shell.BaseScreen;

public final class VibrationHelper {
    public boolean enabled;

    public static VibrationHelper getInstance() {
        if (MainCanvas.gameController.sound == null) {
            MainCanvas.gameController.sound = new VibrationHelper();
        }
        return MainCanvas.gameController.sound;
    }

    public final void vibrate(int duration) {
        if (this.enabled) {
            Display.getDisplay(BaseScreen.midlet).vibrate(duration);
            int currentTime = (int) System.currentTimeMillis();
        }
    }
}
