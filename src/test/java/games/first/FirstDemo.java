package games.first;

import static org.junit.Assert.assertTrue;

import org.junit.After;

import phone.Phone;

/**
 * Reaches the first demo (app.loop.SimsCanvas with its front-end menu, MenuScreen, and the house,
 * app.loop.GameScreen) as the launcher starts it, and reads its state by reflection.
 */
public abstract class FirstDemo {
    protected Phone phone;

    @After
    public void shutDown() {
        if (phone != null) phone.destroy();
    }

    protected int shell(String field) {
        return ((Integer) Phone.get(phone.get("shell.DemoShell", "demoCanvas"), field)).intValue();
    }

    protected Object canvas() {
        return phone.get("app.loop.SimsCanvas", "instance");
    }

    protected Object menuScreen() {
        return Phone.get(canvas(), "menuScreen");
    }

    /** The in-game screen, app.loop.GameScreen. */
    protected Object house() {
        return Phone.get(canvas(), "listScreen");
    }

    protected int menu() {
        return num(menuScreen(), "menu");
    }

    protected static int num(Object target, String field) {
        return ((Number) Phone.get(target, field)).intValue();
    }

    protected static boolean flag(Object target, String field) {
        return ((Boolean) Phone.get(target, field)).booleanValue();
    }

    /** Boots the launcher (sound off), plays the first demo (FIRE, FIRE) and waits for its main menu. */
    protected void play() {
        play(null);
    }

    /** As play, on a phone restarted with the record stores of previous. */
    protected void play(Phone previous) {
        phone = new Phone("shell.DemoShell", previous);
        // screenState 1 is the launcher's sound question, and SOFT_RIGHT answers it with sound
        // off.
        assertTrue(Phone.waitFor(3000, () -> shell("screenState") == 1));
        phone.press(Phone.SOFT_RIGHT);
        // FIRE is pressed only once state 3 is reached and no transition is pending.
        assertTrue(Phone.waitFor(15000, () -> shell("screenState") == 3
                && !(Boolean) Phone.get(phone.get("shell.DemoShell", "demoCanvas"), "transitionPending")));
        phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(3000, () -> shell("screenState") == 7));
        phone.press(Phone.FIRE);
        // Menu 5 on the shown canvas is the main menu.
        assertTrue("main menu", Phone.waitFor(9000, () -> Phone.get(canvas(), "current") == menuScreen() && menu() == 5
                && phone.current() == canvas() && (Boolean) Phone.call(canvas(), "isShown")));
        Phone.sleep(200);
    }

    /**
     * The screen as phone.screen draws it; drawn beside the canvas's own paint, the two can meet
     * in the one Graphics3D of the fades, so a failed drawing is taken again.
     */
    protected int[] screen() {
        for (int i = 0;; i++) {
            try {
                return phone.screen();
            } catch (RuntimeException e) {
                // There are six tries at most, 50 apart, and the sixth failure is thrown.
                if (i == 5) throw e;
                Phone.sleep(50);
            }
        }
    }

    /** Presses a key, waits until the canvas has taken it and lets a few frames follow. */
    protected void key(int code) {
        phone.press(code);
        // keyPresses and softKey back at 0 mean the key was taken. The wait's result is ignored,
        // so a key that is never taken only costs the 3000.
        Phone.waitFor(3000, () -> num(canvas(), "keyPresses") == 0 && num(canvas(), "softKey") == 0);
        Phone.sleep(150);
    }
}
