/*
 * Lazily creates one Vibrator stored in Game.context.dataSource. It vibrates the MIDlet display
 * for the given milliseconds only once enabled is set, since enabled starts false.
 */
package app.core;

import javax.microedition.lcdui.Display;
import shell.BaseScreen;

public final class Vibrator {
	public boolean enabled;
	
	public static Vibrator getInstance() {
		if(Game.context.dataSource == null) Game.context.dataSource = new Vibrator();
		return Game.context.dataSource;
	}

	public final void vibrate3(final int duration) {
		if (enabled) {
			Display.getDisplay(BaseScreen.midlet).vibrate(duration);
			int now = (int)System.currentTimeMillis();
		}
	}
}
