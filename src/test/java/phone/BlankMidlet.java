package phone;

import javax.microedition.midlet.MIDlet;

/** Test helper: a MIDlet that does nothing, so that lcdui calls have a current MIDlet. */
public class BlankMidlet extends MIDlet {
    /**
     * Empty: this MIDlet has nothing to show or free.
     */
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
