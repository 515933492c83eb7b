package game.board;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import phone.Phone;

/**
 * Reaches the second demo's screens as the program starts it: launcher, the second demo, Play, then
 * SecondDemoGame with its data archive. Screens are told by their type.
 */
abstract class DemoScreens {
    static final int KEY_0 = 48, KEY_1 = 49;
    Phone phone;

    @After
    public void shutDown() {
        // Null when a test failed before the launcher was started.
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
        // The text is zero-terminated; without a 0 the whole array is used.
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
        // The type alone does not mean the screen takes keys; state 5 must hold as well.
        assertTrue("screen " + type, Phone.waitFor(10000, () -> ((Byte) Phone.get(screen(), "type")) == type
                && ((Byte) Phone.get(screen(), "state")) == 5));
    }

    /** The launcher with sound off: carousel, the second demo, its details, Play; the demo asks about sound. */
    void start(Phone previous) {
        phone = new Phone("shell.DemoShell", previous);
        Object canvas = phone.get("shell.DemoShell", "demoCanvas");
        assertTrue(Phone.waitFor(3000, () -> (Integer) Phone.get(canvas, "screenState") == 1));
        phone.press(Phone.SOFT_RIGHT);
        // Waits out the transition too, so RIGHT acts on a settled carousel.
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
        // Moves the splash on to its minimum time so the FIRE after it is taken.
        Phone.set(Phone.get(screen(), "sequencer"), "position", 7200);
        phone.press(Phone.FIRE);
        waitFor(20);
    }

    /** Moves the highlight of the menu on top to the item (a key at a time, each taken) and opens it. */
    void open(int item, int type) {
        Object menu = value(1);
        // Each press is waited on before the next, so presses never outrun the menu.
        for (int at; (at = selected(menu)) != item; ) {
            // at is reassigned, so the lambda needs this effectively final copy.
            int from = at;
            phone.press(at < item ? Phone.DOWN : Phone.UP);
            assertTrue(Phone.waitFor(2000, () -> selected(menu) != from));
        }
        phone.press(Phone.FIRE);
        waitFor(type);
    }

    /** Waits for a number field of a MIDlet object to reach the value (keys are taken on the MIDlet's own thread). */
    void expect(int value, Object target, String field) {
        assertTrue(field + " " + value, Phone.waitFor(2000, () -> number(target, field) == value));
    }

    /** Moves the falling piece to the column, a key at a time. */
    void moveTo(int column) {
        Object piece = Phone.get(board(), "currentPiece");
        int at;
        while ((at = number(piece, "column")) != column) {
            phone.press(at < column ? Phone.RIGHT : Phone.LEFT);
            // The new column is awaited before the next press, as keys are handled on the MIDlet's
            // thread.
            expect(at < column ? at + 1 : at - 1, piece, "column");
        }
    }

    /** From the main menu: Play, the mode, its options as they stand, Start (through its intro) and the countdown. */
    void toMatch(int mode) {
        open(0, 19);
        open(mode, 18);
        phone.press(Phone.SOFT_RIGHT);
        // && binds before ||: either the intro is ready for FIRE, or it was skipped and the match
        // screen (17) is already up.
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

    /** Fills the board's bottom rows, as locked blocks, but for the way the piece's lowest rows fall into them. */
    void fillUnder(Object piece, int rows) {
        int[] x = new int[4], y = new int[4];
        // Starts below any cell offset, so low ends as the piece's largest cell y, its bottom row.
        int low = -9;
        for (int k = 0; k < 4; k++) {
            x[k] = (Integer) Phone.call(piece, "getCellX", k);
            low = Math.max(low, y[k] = (Integer) Phone.call(piece, "getCellY", k));
        }
        for (int r = 0; r < rows; r++) {
            int gap = 0;
            for (int k = 0; k < 4; k++) if (y[k] >= low - r) gap |= 1 << (number(piece, "column") + x[k]);
            // Ten columns (0x3FF); row 39 is the bottom of a 40-row board.
            fillRow(Phone.get(board(), "grid"), 39 - r, 0x3FF & ~gap);
        }
    }

    /** Sets a board row to the blocks in mask (bit n for column n). */
    void fillRow(Object grid, int row, int mask) {
        Object track = ((Object[]) Phone.get(grid, "cells"))[row];
        int[] heights = (int[]) Phone.get(grid, "heights");
        Phone.set(track, "filled", (short) mask);
        for (int c = 0; c < 10; c++) {
            ((byte[]) Phone.get(track, "kinds"))[c] = 7;
            // Heights count up from the bottom: row 39 gives 1, row 38 gives 2.
            if ((mask & 1 << c) != 0) heights[c] = Math.max(heights[c], 40 - row);
        }
        // topRow keeps the smallest row index that holds blocks.
        if (row < number(grid, "topRow")) Phone.set(grid, "topRow", row);
    }

    /** Hard-drops the falling piece and waits for the next one (or the round's end). */
    void drop() {
        // Counted before the press, so the wait sees the next piece and not the old state.
        int pieces = number(board(), "pieceCount");
        phone.press(Phone.UP);
        // A drop that ends the round brings no new piece; pendingResult covers that case.
        assertTrue(Phone.waitFor(3000, () -> number(board(), "pieceCount") > pieces && number(board(), "state") == 2
                || number(board(), "pendingResult") != 0));
    }

    /** Waits for the round's end and the demo's dialog after it. */
    void waitForEnd() {
        assertTrue(Phone.waitFor(3000, () -> (Byte) Phone.get(screen(), "phase") == 6));
        waitFor(25);
    }

    /** The lengths the phone is asked to vibrate for from now on (MicroEmulator's device only answers no). */
    List<Integer> vibrations() {
        // Synchronized, as the MIDlet's thread adds while the test reads.
        List<Integer> asked = Collections.synchronizedList(new ArrayList<Integer>());
        Device device = DeviceFactory.getDevice();
        // Every Device call still goes to the real device; vibrate is only recorded first.
        Object recorder = Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class}, (p, m, a) -> {
            if (m.getName().equals("vibrate")) asked.add((Integer) a[0]);
            return m.invoke(device, a);
        });
        try {
            Field current = DeviceFactory.class.getDeclaredField("device");
            current.setAccessible(true);
            // A static field, hence the null target; only calls made after this swap are recorded.
            current.set(null, recorder);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        return asked;
    }
}
