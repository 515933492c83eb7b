/*
 * Drives the third demo's menus with key presses, from the sound prompt through the first view to
 * the main menu and each screen it opens, and checks the game's state by reflection. Each test
 * boots the launcher through play() or toMenu(), and the phone is destroyed after it. The screen
 * types waited for name the screens: 16 prompts, 20 the first view, 13 the main menu, 15 the mode
 * list, 17 high scores, 14 options, 12 help and 9 about.
 */
package app.game.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Phone;

/** The third demo's menus, from the launcher's Play. */
public class ThirdDemoMenuTest extends ThirdDemo {
    @Test
    public void soundPromptTurnsSoundOff() {
        play();
        assertEquals(16, topType());
        // The right soft key answers the sound prompt with no, which leads on to the first view
        // with sound off.
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(3000, () -> topType() == 20));
        assertFalse((Boolean) Phone.get(game(), "soundOn"));
    }

    @Test
    public void introIsSkippedWithAKey() {
        play();
        phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(3000, () -> topType() == 20 && Phone.get(top(), "content") != null));
        assertTrue((Boolean) Phone.get(game(), "soundOn"));
        // The first view stands in phase 1 until a key moves it to phase 2 and on to the main
        // menu.
        assertEquals((byte) 1, Phone.get(top(), "phase"));
        phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(1000, () -> ((Byte) Phone.get(top(), "phase")).intValue() == 2));
        waitScreen(13);
    }

    @Test
    public void mainMenuMovesAndOpensEachItem() {
        toMenu();
        Object menu = root();
        // item 6 (the full version) is hidden, so Quit moves up to 6; the list wraps
        phone.press(Phone.UP);
        assertEquals(6, selected(menu));
        assertEquals("Quit", text(Phone.call(Phone.call(menu, "getItem", 6), "getChild", 0)));
        phone.press(Phone.DOWN);
        assertEquals(0, selected(menu));
        // Each pair is a main menu item and the screen type it opens; the right soft key returns
        // from each to the main menu. Quit, now at 6, opens a prompt.
        int[][] items = {{1, 17}, {2, 12}, {3, 14}, {4, 9}, {5, 16}, {6, 16}};
        for (int[] item : items) {
            open(item[0], item[1]);
            phone.press(Phone.SOFT_RIGHT);
            waitScreen(13);
        }
        open(0, 15);
        // The mode list holds the two modes, Classic and Action.
        assertEquals(2, ((Integer) Phone.get(root(), "childCount")).intValue());
        phone.press(Phone.SOFT_RIGHT);
        waitScreen(13);
    }

    @Test
    public void optionsAreSavedAndShownAfterRestart() {
        toMenu();
        open(3, 14);
        assertEquals(0, selected(option(0)));
        assertEquals(0, selected(option(1)));
        // FIRE on options row 0 switches sound off, so its on/off list moves to entry 1; row 1
        // does the same for vibration.
        phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get(game(), "soundOn"));
        assertEquals(1, selected(option(0)));
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        assertFalse((Boolean) Phone.get(game(), "vibrateOn"));
        phone.press(Phone.SOFT_RIGHT);
        waitScreen(13);
        // The new phone is built from the old one; the test expects the saved options to survive
        // the restart.
        phone = new Phone("shell.DemoShell", phone);
        toMenu();
        assertFalse((Boolean) Phone.get(game(), "vibrateOn"));
        open(3, 14);
        // The restart's sound prompt is answered with FIRE, turning sound back on, so row 0 shows
        // 0 again while vibration stays off as saved.
        assertEquals(0, selected(option(0)));
        assertEquals(1, selected(option(1)));
    }

    @Test
    public void helpTopicsOpenAndAboutShowsVersion() {
        toMenu();
        open(2, 12);
        // DOWN then FIRE opens the second help topic, titled MOVING; the topic piece is a slot of
        // loaded item 12.
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        Object piece = slot(12, 16);
        assertTrue(Phone.waitFor(3000, () -> (Boolean) Phone.get(piece, "visible") && (Integer) Phone.get(top(), "phase") == 4));
        assertEquals("MOVING", text(Phone.call(Phone.get(top(), "content"), "getChild", 1)));
        assertTrue(text(piece).startsWith("Move the cursor"));
        phone.press(Phone.SOFT_RIGHT);
        // The first right soft key closes the topic back to phase 0 and hides the piece; the
        // second leaves help.
        assertTrue(Phone.waitFor(3000, () -> (Integer) Phone.get(top(), "phase") == 0 && !(Boolean) Phone.get(piece, "visible")));
        phone.press(Phone.SOFT_RIGHT);
        waitScreen(13);
        open(4, 9);
        assertTrue(text(slot(9, 4)).contains("VERSION 1.0.0"));
    }

    @Test
    public void highScoresShownAndReset() {
        toMenu();
        Object name = newCString("TESTER");
        // A score of 20000 is inserted before the table is opened; on the page RIGHT selects, it
        // heads the list and pushes FELIX one row down.
        Phone.call(game(), "tryInsertScore", name, 20000, 2);
        open(1, 17);
        assertEquals("ANNA", text(slot(17, 7)));
        phone.press(Phone.RIGHT);
        assertTrue(Phone.waitFor(2000, () -> selected(root()) == 1 && "TESTER".equals(text(slot(17, 7)))));
        assertEquals("20000", text(slot(17, 12)));
        assertEquals("FELIX", text(slot(17, 8)));
        // The '#' key asks to reset the table through a prompt; FIRE confirms it, and afterwards
        // FELIX heads that page with 10000 and the game reports default scores.
        phone.press('#');
        waitScreen(16);
        phone.press(Phone.FIRE);
        waitScreen(17);
        phone.press(Phone.RIGHT);
        assertTrue(Phone.waitFor(2000, () -> selected(root()) == 1));
        assertEquals("FELIX", text(slot(17, 7)));
        assertEquals("10000", text(slot(17, 12)));
        assertTrue((Boolean) Phone.get(game(), "defaultScores"));
    }

    @Test
    public void quitReturnsToLauncherUpsell() {
        toMenu();
        phone.press(Phone.SOFT_RIGHT);
        waitScreen(16);
        phone.press(Phone.FIRE);
        // Confirming Quit returns control to the launcher, in state 9, and clears the shell's
        // current screen.
        assertTrue(Phone.waitFor(3000, () -> shell("screenState") == 9));
        assertEquals(null, phone.get("shell.DemoShell", "currentScreen"));
    }
}
