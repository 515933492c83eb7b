/*
 * Drives the second demo's menus through a simulated phone, key by key, and reads screen and state
 * fields back. Each test reaches the menu through start or toMenu from DemoScreens, opens items
 * with open and waits for each expected screen type before it checks anything. Sound, splash
 * timing, navigation, settings that must survive a restart, statistics, the buy address and the
 * exit to the launcher are covered in turn.
 */
package game.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Phone;

/** The second demo's menus, from the sound question to the exit. */
public class MenuJobsTest extends DemoScreens {
    @Test
    public void theSoundQuestionAnsweredYesAndNo() {
        // The first prompt takes FIRE as yes and SOFT_RIGHT as no. Destroying the phone and
        // starting again gives a fresh run for the second answer.
        start(null);
        phone.press(Phone.FIRE);
        waitFor(3);
        assertTrue((Boolean) Phone.get(state(), "soundEnabled"));
        phone.destroy();
        start(null);
        phone.press(Phone.SOFT_RIGHT);
        waitFor(3);
        assertFalse((Boolean) Phone.get(state(), "soundEnabled"));
    }

    @Test
    public void theSplashIsSkippedWithAKeyAfterItsMinimumTime() {
        start(null);
        phone.press(Phone.SOFT_RIGHT);
        waitFor(3);
        phone.press(Phone.FIRE);
        Phone.sleep(300);
        // FIRE pressed 300 ms in leaves the splash, type 3, in place.
        assertEquals(3, (byte) (Byte) Phone.get(screen(), "type"));
        Object splash = Phone.get(screen(), "sequencer");
        // Only once the splash's sequencer reaches 7200 does FIRE move on to the menu, type 20.
        assertTrue(Phone.waitFor(8000, () -> (Integer) Phone.get(splash, "position") >= 7200));
        phone.press(Phone.FIRE);
        waitFor(20);
    }

    @Test
    public void theMainMenuMovesThroughItsItemsAndOpensEach() {
        toMenu(null, Phone.SOFT_RIGHT);
        Object menu = value(1);
        for (int i = 1; i < 7; i++) {
            phone.press(Phone.DOWN);
            // There are six items, so pressing DOWN past the last one keeps the index at 5.
            expect(Math.min(i, 5), menu, "selectedIndex");
        }
        phone.press(Phone.UP);
        expect(4, menu, "selectedIndex");
        // play (the mode list, over the demo notice), settings, statistics, about, exit (its question)
        int[] types = {19, 23, 21, 6, -1, 25};
        for (int item = 0; item < types.length; item++) {
            // The -1 for item 4 skips it, since it opens the buy address rather than a screen.
            if (types[item] < 0) continue;
            open(item, types[item]);
            phone.press(Phone.SOFT_RIGHT);
            if (item == 0) {
                // Leaving the mode list goes through the notice, type 25, before the menu returns.
                waitFor(25);
                phone.press(Phone.SOFT_RIGHT);
            }
            waitFor(20);
        }
    }

    @Test
    public void settingsAreChangedSavedAndShownAgainAfterARestart() {
        toMenu(null, Phone.FIRE);
        open(1, 23);
        // sound: right; vibration: the Change key; hints: left (from "Once" to "Never"); ghost piece: right
        int[] keys = {Phone.RIGHT, Phone.FIRE, Phone.LEFT, Phone.RIGHT};
        Object menu = value(1);
        for (int i = 0; i < keys.length; i++) {
            phone.press(Phone.DOWN);
            expect(i + 1, menu, "selectedIndex");
            phone.press(keys[i]);
        }
        Object settings = state();
        assertTrue(Phone.waitFor(2000, () -> !(Boolean) Phone.get(settings, "ghostEnabled")));
        assertFalse((Boolean) Phone.get(settings, "soundEnabled"));
        assertFalse((Boolean) Phone.get(settings, "vibrationEnabled"));
        assertEquals(1, (byte) (Byte) Phone.get(settings, "progressMode"));
        phone.press(Phone.SOFT_RIGHT);
        waitFor(20);
        toMenu(phone, Phone.SOFT_RIGHT);
        open(1, 23);
        menu = value(1);
        int[] shown = new int[5];
        // Index 0 is never read and stays 0, while items 1 to 4 report the index of their chosen
        // option.
        for (int i = 1; i < 5; i++) {
            Object choices = Phone.call(Phone.call(menu, "getItem", i), "getChild", 1);
            shown[i] = (Integer) Phone.get(choices, "selectedIndex");
        }
        assertEquals("[0, 1, 1, 1, 1]", java.util.Arrays.toString(shown));
    }

    @Test
    public void statisticsAreShownAndResetAfterTheConfirmation() {
        toMenu(null, Phone.SOFT_RIGHT);
        int[] counters = (int[]) Phone.get(state(), "bestValues");
        counters[0] = 4321;
        counters[5] = 75;
        open(2, 21);
        assertEquals("4321", text(value(9)));
        // bestValues[5], set to 75, is shown as minutes and seconds, 01:15.
        assertEquals("01:15", text(value(14)));
        phone.press(Phone.SOFT_LEFT);
        waitFor(25);
        phone.press(Phone.RIGHT);
        // RIGHT moves the question to the choice that resets, and FIRE applies it, zeroing the
        // same array the test holds.
        phone.press(Phone.FIRE);
        waitFor(21);
        assertEquals("0", text(value(9)));
        assertEquals(0, counters[0]);
    }

    @Test
    public void aboutShowsTheVersionAndBuyOpensTheBuyUri() {
        toMenu(null, Phone.SOFT_RIGHT);
        open(3, 6);
        assertEquals("1.0.0", text(value(9)));
        phone.press(Phone.SOFT_RIGHT);
        waitFor(20);
        open(4, 20);
        // The buy item's address is recorded in phone.requests, which holds only that one entry.
        assertTrue(Phone.waitFor(2000, () -> "[http://localhost/buy]".equals(phone.requests.toString())));
    }

    @Test
    public void exitLeadsBackToTheLauncherShowingItsUpsell() {
        toMenu(null, Phone.SOFT_RIGHT);
        open(5, 25);
        phone.press(Phone.FIRE);
        Object canvas = phone.get("shell.DemoShell", "demoCanvas");
        assertTrue(Phone.waitFor(3000, () -> (Integer) Phone.get(canvas, "screenState") == 9));
    }
}
