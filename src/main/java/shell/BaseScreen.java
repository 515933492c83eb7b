/*
 * Base for shell-driven screens; midlet is set by DemoShell, and restart hands control back to its
 * menu.
 */
package shell;

import javax.microedition.midlet.MIDlet;

public abstract class BaseScreen {
    public static MIDlet midlet;

    protected abstract void tick();

    protected abstract void onPause();

    public static void restart() {
        System.out.println("called!");
        DemoShell.returnToMenu();
    }
}
