/*
 * Drives the launcher MIDlet shell.DemoShell in an emulated phone with key codes and checks it by
 * reading fields of the canvas kept in DemoShell's static demoCanvas. Every test boots its own
 * Phone, and most start from bootToCarousel, which answers the first prompt with the right soft
 * key and waits for the carousel. Progress is asserted through screenState numbers, selection
 * indexes, the sound object's isEnabled result and the URLs the MIDlet hands to platformRequest,
 * which Phone records in requests.
 */
package shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import phone.Phone;

/** The launcher's jobs, driven with key codes through DemoShell and DemoCanvas in MicroEmulator. */
public class LauncherTest {
    private Phone phone;

    /**
     * Runs after every test, failed ones included; destroy does nothing once the MIDlet has ended
     * itself, so tests that finish by ending it are covered too.
     */
    @After
    public void shutDown() {
        if (phone != null) phone.destroy();
    }

    private Object canvas() {
        return phone.get("shell.DemoShell", "demoCanvas");
    }

    /**
     * A null or non-Integer field throws here, which waitFor treats as not yet rather than as a
     * failure.
     */
    private int state(String field) {
        return ((Integer) Phone.get(canvas(), field)).intValue();
    }

    private boolean soundOn() {
        return ((Boolean) Phone.call(phone.get("shell.DemoShell", "sound"), "isEnabled")).booleanValue();
    }

    private void boot() {
        phone = new Phone("shell.DemoShell");
        // A fresh Phone starts with empty in-memory record stores, so state 1 is reached on every
        // boot.
        assertTrue(Phone.waitFor(3000, () -> state("screenState") == 1));
    }

    /** Boots, answers the sound prompt with no, and waits through the O2 and splash screens. */
    private void bootToCarousel() {
        boot();
        phone.press(Phone.SOFT_RIGHT);
        // The long wait covers the intermediate screens; the transition flag must also clear
        // before the tests send keys.
        assertTrue(Phone.waitFor(15000, () -> state("screenState") == 3 && !(Boolean) Phone.get(canvas(), "transitionPending")));
    }

    private void waitForScreen(int screen) {
        assertTrue("screen " + screen, Phone.waitFor(3000, () -> state("screenState") == screen));
    }

    @Test
    public void soundPromptTurnsSoundOnOrOff() {
        boot();
        phone.press(Phone.FIRE);
        waitForScreen(13);
        assertTrue(soundOn());
        // Destroyed and booted again so the second answer meets the prompt from a clean start.
        phone.destroy();
        boot();
        phone.press(Phone.SOFT_RIGHT);
        waitForScreen(13);
        assertFalse(soundOn());
    }

    @Test
    public void carouselMovesBetweenDemosAndRows() {
        bootToCarousel();
        phone.press(Phone.RIGHT);
        assertEquals(1, state("selectedDemo"));
        phone.press(Phone.LEFT);
        phone.press(Phone.LEFT);
        // From demo 1, two LEFT presses go 1, 0, then wrap to 2.
        assertEquals(2, state("selectedDemo"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        // Three DOWN presses from row 0 stop at 2 rather than wrapping.
        assertEquals(2, state("selectedIndex"));
        phone.press(Phone.UP);
        assertEquals(1, state("selectedIndex"));
    }

    @Test
    public void catalogMovesThroughItemsAndOpensDetails() {
        bootToCarousel();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        waitForScreen(6);
        phone.press(Phone.UP);
        // In the catalog the list wraps: UP from 0 gives 2, then DOWN twice gives 0 and then 1.
        assertEquals(2, state("selectedIndex"));
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        assertEquals(1, state("selectedIndex"));
        phone.press(Phone.FIRE);
        waitForScreen(7);
        assertEquals(1, state("selectedCatalogItem"));
    }

    @Test
    public void detailsCyclePicturesBrowseAndBuy() {
        bootToCarousel();
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        waitForScreen(7);
        assertEquals(1, state("selectedCatalogItem"));
        phone.press(Phone.SOFT_LEFT);
        phone.press(Phone.SOFT_LEFT);
        // SOFT_LEFT cycles the sub-mode 1, 2, then back to 0.
        assertEquals(2, state("catalogSubMode"));
        phone.press(Phone.SOFT_LEFT);
        assertEquals(0, state("catalogSubMode"));
        phone.press(Phone.DOWN);
        assertEquals(1, state("selectedIndex"));
        phone.press(Phone.LEFT);
        // Changing item with LEFT also resets the row to 0.
        assertEquals(0, state("selectedCatalogItem"));
        assertEquals(0, state("selectedIndex"));
        phone.press(Phone.RIGHT);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        // Buying takes three FIRE presses: the prompt, confirmStep 2, then the request and the
        // MIDlet's exit.
        assertTrue(((String) Phone.get(canvas(), "errorMessage")).startsWith("Fallende Bloecke kaufen?"));
        phone.press(Phone.FIRE);
        assertEquals(2, state("confirmStep"));
        phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(2000, phone::destroyed));
        assertEquals("http://localhost/buy/catalog/2", phone.requests.get(0));
    }

    @Test
    public void optionsToggleSoundAndAboutScrolls() {
        bootToCarousel();
        phone.press(Phone.DOWN);
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        waitForScreen(10);
        phone.press(Phone.FIRE);
        // The prompt was answered with no, so the first toggle turns sound on.
        assertTrue(soundOn());
        phone.press(Phone.FIRE);
        assertFalse(soundOn());
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        waitForScreen(11);
        assertTrue(((String[]) Phone.get(canvas(), "aboutLines"))[1].endsWith("1.0.0"));
        phone.screen();
        phone.press(Phone.DOWN);
        // One DOWN moves the About text by one line.
        assertEquals(1, state("aboutScrollOffset"));
        phone.press(Phone.SOFT_RIGHT);
        waitForScreen(10);
    }

    @Test
    public void exitPromptCancelsOrEnds() {
        bootToCarousel();
        phone.press(Phone.SOFT_RIGHT);
        assertNotNull(Phone.get(canvas(), "errorMessage"));
        phone.press(Phone.SOFT_RIGHT);
        // A second SOFT_RIGHT dismisses the exit prompt without ending the MIDlet; SOFT_RIGHT then
        // FIRE ends it.
        assertEquals(null, Phone.get(canvas(), "errorMessage"));
        assertFalse(phone.destroyed());
        phone.press(Phone.SOFT_RIGHT);
        phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(2000, phone::destroyed));
    }

    @Test
    public void playHandsEachDemoToItsStart() {
        String[] starts = {"games.first.core.main.FirstDemoGame", "app.lib.core.game.SecondDemoGame",
                "app.lib.ui.sprite.ThirdDemoGame"};
        for (int demo = 0; demo < 3; demo++) {
            // The field is replaced on each boot, so the previous round's phone is destroyed
            // first.
            if (demo > 0) phone.destroy();
            bootToCarousel();
            for (int i = 0; i < demo; i++) phone.press(Phone.RIGHT);
            phone.press(Phone.FIRE);
            waitForScreen(7);
            phone.press(Phone.FIRE);
            final int d = demo;
            // A non-null currentScreen shows that the game has taken over from the launcher.
            assertTrue(starts[d], Phone.waitFor(5000, () -> phone.get("shell.DemoShell", "currentScreen") != null));
            assertEquals(starts[demo], phone.get("shell.DemoShell", "game").getClass().getName());
            // A key that still reaches the launcher, whose data is released, changes nothing.
            Phone.call(canvas(), "keyPressed", Phone.RIGHT);
            // Sent straight to the canvas, the key leaves screenState at 8.
            assertEquals(8, state("screenState"));
        }
    }

    @Test
    public void wayBackShowsTheUpsellWhoseExploreAndBuyWork() {
        bootToCarousel();
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.FIRE);
        waitForScreen(7);
        // Item 2 is set by reflection and the static restart returns to the launcher, which shows
        // screen 9.
        Phone.set(canvas(), "selectedCatalogItem", 2);
        Phone.call(phone.type("shell.BaseScreen"), "restart");
        waitForScreen(9);
        phone.screen();
        phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        waitForScreen(6);
        // DOWN then FIRE on screen 9 opens the catalog at row 2.
        assertEquals(2, state("selectedIndex"));
        Phone.call(phone.type("shell.BaseScreen"), "restart");
        waitForScreen(9);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        phone.press(Phone.FIRE);
        assertTrue(Phone.waitFor(2000, phone::destroyed));
        assertEquals("http://localhost/buy/demo/3", phone.requests.get(0));
    }
}
