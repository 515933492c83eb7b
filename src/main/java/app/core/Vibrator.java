package app.core;

import javax.microedition.lcdui.Display;
import shell.BaseScreen;

public final class Vibrator {
	public boolean enabled;
	
	public static Vibrator getInstance() {
		if(Game.instance.vibrator == null) Game.instance.vibrator = new Vibrator();
		return Game.instance.vibrator;
	}

	public final void vibrate3(final int duration) {
		// Does nothing unless enabled is set.
		if (enabled) {
			Display.getDisplay(BaseScreen.midlet).vibrate(duration);
			int now = (int)System.currentTimeMillis();
		}
	}
}
