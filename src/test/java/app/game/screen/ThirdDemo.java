package app.game.screen;

import static org.junit.Assert.assertTrue;

import org.junit.After;

import phone.Phone;

/**
 * Reaches the third demo (app.core.Game, GameScreen2 and its screens, with the data of
 * its object file) as the launcher starts it, and reads its state by reflection.
 */
abstract class ThirdDemo {
    Phone phone;

    @After
    public void shutDown() {
        if (phone != null) phone.destroy();
    }

    int shell(String field) {
        return ((Integer) Phone.get(phone.get("shell.DemoShell", "demoCanvas"), field)).intValue();
    }

    /** The gem game's controller, GameScreen2. */
    Object game() {
        return Phone.get(phone.get("app.core.Game", "context"), "state");
    }

    Object top() {
        return Phone.get(game(), "cursor");
    }

    int topType() {
        Object context = phone.get("app.core.Game", "context");
        // Before the game's context exists, top() cannot be read, so no screen counts as type 0.
        Object top = context == null ? null : top();
        return top == null ? 0 : ((Byte) Phone.get(top, "screenType")).intValue();
    }

    /** Waits until the screen of the type is on top, built and done with its entry animation. */
    void waitScreen(int type) {
        // The type on top is not enough: its content must be built and exiting cleared. 9 s allows
        // for loading the demo.
        if (!Phone.waitFor(9000, () -> topType() == type && Phone.get(top(), "content") != null
                && !(Boolean) Phone.get(top(), "exiting")))
            throw new AssertionError("screen " + type + ", on top: " + topType());
        Phone.sleep(200);
    }

    /** Boots the launcher and plays the third demo (carousel RIGHT twice, FIRE, FIRE): its sound prompt. */
    void play() {
        // A restart test hands in a Phone already made from the previous one, and it is kept.
        if (phone == null) phone = new Phone("shell.DemoShell");
        assertTrue(Phone.waitFor(3000, () -> shell("screenState") == 1));
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(15000, () -> shell("screenState") == 3
                && !(Boolean) Phone.get(phone.get("shell.DemoShell", "demoCanvas"), "transitionPending")));
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(3000, () -> shell("screenState") == 7));
        phone.press(Phone.FIRE);
        waitScreen(16);
    }

    /** Plays, answers the prompt (FIRE: sound on), skips the first view and waits for the main menu. */
    void toMenu() {
        play();
        phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(3000, () -> topType() == 20 && Phone.get(top(), "content") != null));
        phone.press(Phone.FIRE);
        waitScreen(13);
    }

    Object root() {
        return Phone.get(top(), "rootWidget");
    }

    static int selected(Object list) {
        return ((Integer) Phone.get(list, "selected")).intValue();
    }

    /** From the main menu: moves down to the item and opens it. */
    void open(int item, int type) {
        while (selected(root()) < item) phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        waitScreen(type);
    }

    /** The text of a TextLayout. */
    static String text(Object layout) {
        byte[] data = (byte[]) Phone.get(Phone.get(layout, "text"), "data");
        int n = 0;
        while (data[n] != 0) n++;
        return new String(data, 0, n);
    }

    /** A slot of a loaded item (fields only: a method called often by reflection fails in the MIDlet's class loader). */
    Object slot(int item, int slot) {
        return ((Object[]) Phone.get(((Object[]) Phone.get(game(), "menuCache"))[item], "slots"))[slot];
    }

    /** The on/off list of options row r. */
    Object option(int r) {
        return Phone.call(Phone.call(root(), "getItem", r), "getChild", 1);
    }

    Object newCString(String s) {
        try {
            // Built through phone.type so the CString class is the MIDlet loader's, the one the
            // game's methods take.
            return phone.type("app.core.CString").getConstructor(String.class).newInstance(s);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
