package game.board;

import static org.junit.Assert.assertTrue;

import org.junit.After;

import phone.Phone;

/**
 * Reaches the second demo's screens as the program starts it: launcher, the second demo, Play, then
 * SecondDemoGame with its data archive /tetrisrefresh/Tetris.0. Screens are told by their type.
 */
abstract class DemoScreens {
    static final int KEY_0 = 48, KEY_1 = 49;
    Phone phone;

    @After
    public void shutDown() {
        if (phone != null) phone.destroy();
    }

    Object game() {
        return phone.get("app.engine.MainCanvas", "screen");
    }

    Object screen() {
        return Phone.get(game(), "scene");
    }

    Object state() {
        return Phone.get(game(), "gameState");
    }

    Object value(int n) {
        return Phone.call(Phone.get(screen(), "store"), "getValue", n);
    }

    /** A label's text, read from its bytes (up to the terminating 0). */
    String text(Object label) {
        byte[] bytes = (byte[]) Phone.get(Phone.get(label, "text"), "bytes");
        int n = 0;
        while (n < bytes.length && bytes[n] != 0) n++;
        return new String(bytes, 0, n);
    }

    int selected(Object menu) {
        return (Integer) Phone.get(menu, "selectedIndex");
    }

    /** Waits until the screen of this type is on top and takes keys. */
    void waitFor(int type) {
        assertTrue("screen " + type, Phone.waitFor(10000, () -> ((Byte) Phone.get(screen(), "type")) == type
                && ((Byte) Phone.get(screen(), "state")) == 5));
    }

    /** The launcher with sound off: carousel, the second demo, its details, Play; the demo asks about sound. */
    void start(Phone previous) {
        phone = new Phone("shell.DemoShell", previous);
        Object canvas = phone.get("shell.DemoShell", "demoCanvas");
        assertTrue(Phone.waitFor(3000, () -> (Integer) Phone.get(canvas, "screenState") == 1));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(15000, () -> (Integer) Phone.get(canvas, "screenState") == 3
                && !(Boolean) Phone.get(canvas, "transitionPending")));
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(3000, () -> (Integer) Phone.get(canvas, "screenState") == 7));
        phone.press(Phone.FIRE);
        waitFor(25);
    }

    /** Answers the sound question (FIRE yes, SOFT_RIGHT no) and skips the splash at its minimum time. */
    void toMenu(Phone previous, int sound) {
        start(previous);
        phone.press(sound);
        waitFor(3);
        Phone.set(Phone.get(screen(), "sequencer"), "position", 7200);
        phone.press(Phone.FIRE);
        waitFor(20);
    }

    /** Moves the highlight of the menu on top to the item and opens it. */
    void open(int item, int type) {
        Object menu = value(1);
        int at;
        while ((at = selected(menu)) != item) phone.press(at < item ? Phone.DOWN : Phone.UP);
        phone.press(Phone.FIRE);
        waitFor(type);
    }

    /** From the main menu: Play, the mode, its options as they stand, Start (through its intro) and the countdown. */
    void toMatch(int mode) {
        open(0, 19);
        open(mode, 18);
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(10000, () -> ((Byte) Phone.get(screen(), "type")) == 22
                && ((Byte) Phone.get(screen(), "state")) == 5 || ((Byte) Phone.get(screen(), "type")) == 17));
        if ((Byte) Phone.get(screen(), "type") == 22) phone.press(Phone.FIRE);
        waitFor(17);
        assertTrue(Phone.waitFor(3000, () -> (Byte) Phone.get(screen(), "phase") == 3));
    }

    /** The falling-block rules of player 0. */
    Object board() {
        return Phone.get(((Object[]) Phone.get(state(), "panels"))[0], "counter");
    }

    int number(Object target, String field) {
        return ((Number) Phone.get(target, field)).intValue();
    }
}
