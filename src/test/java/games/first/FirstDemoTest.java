package games.first;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import phone.Phone;

/**
 * The first demo's front end and the way into and out of the house, played from the launcher
 * with the resources of tools/FirstDemoResources.java.
 */
public class FirstDemoTest extends FirstDemo {

    /** ImageLoader reads each resource at exactly its PathTable size; SoundPlayer types a sound by its first byte. */
    @Test
    public void everyResourceHasItsSizeAndEverySoundAType() throws Exception {
        for (int n = 0; n < app.data.PathTable.sizes.length; n++) {
            InputStream in = getClass().getResourceAsStream(app.data.PathTable.resourcePaths[n]);
            // One byte more than the size, so a longer resource reads sizes[n] + 1 bytes and fails
            // the check.
            byte[] data = new byte[app.data.PathTable.sizes[n] + 1];
            int length = 0;
            // Reads until end of stream or a full buffer.
            for (int read; (read = in.read(data, length, data.length - length)) > 0; length += read) {
            }
            in.close();
            assertEquals(app.data.PathTable.resourcePaths[n], app.data.PathTable.sizes[n], length);
            boolean sound = false;
            // Resource n is a sound when keyCodes lists it.
            for (int s : app.data.KeyCodeTable.keyCodes) sound |= s == n;
            if (sound) assertTrue(app.data.PathTable.resourcePaths[n], data[0] == 'R' || data[0] == 'M');
        }
    }

    private int selected() {
        return num(menuScreen(), "selected");
    }

    private int shown(int row) {
        // 909 is shown for a switched-off row and 908 for one switched on.
        return ((Number) Phone.call(canvas(), "getMenuLabelState", (short) row)).intValue();
    }

    /** From the main menu, New game, until the house is loaded and shown. */
    private void enterHouse(boolean[] loading) {
        key(Phone.FIRE);
        assertTrue("house", Phone.waitFor(60000, () -> {
            int state = num(house(), "state");
            // Remembers whether loading state 1 was seen at any poll.
            loading[0] |= state == 1;
            return Phone.get(canvas(), "current") == house() && state == 5 && num(house(), "lastKey") == 2;
        }));
        // Lets the house draw some frames before the screen is read.
        Phone.sleep(300);
    }

    @Test
    public void theMainMenuIsShownAndMovedThrough() {
        play();
        // no household saved yet: New game, Options, Awards, Help, About, Quit
        assertEquals(6, num(menuScreen(), "rowCount"));
        assertEquals(904, ((short[]) Phone.get(menuScreen(), "rows"))[0]);
        assertEquals(0, selected());
        int[] before = screen();
        key(Phone.DOWN);
        assertEquals(1, selected());
        // The screen must change, not only the selected index.
        assertFalse("the focus moved on screen", Arrays.equals(before, screen()));
        key(Phone.FIRE);
        assertEquals(6, menu());
        key(Phone.SOFT_RIGHT);
        assertEquals(5, menu());
        // back on the main menu the focus starts again from the top
        assertEquals(0, selected());
        key(Phone.DOWN);
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertEquals("awards", 3, menu());
        key(Phone.SOFT_RIGHT);
        key(Phone.DOWN);
        key(Phone.DOWN);
        key(Phone.DOWN);
        key(Phone.UP);
        key(Phone.DOWN);
        assertEquals(3, selected());
        key(Phone.FIRE);
        assertEquals("help", 1, menu());
        key(Phone.SOFT_RIGHT);
        assertEquals(5, menu());
    }

    @Test
    public void optionsAreSavedAndShownAgainAfterARestart() {
        play();
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertEquals(6, menu());
        // the launcher's prompt was answered with no sound; hints start on
        assertEquals(909, shown(905));
        assertEquals(908, shown(906));
        key(Phone.FIRE);
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertEquals(908, shown(905));
        assertEquals(909, shown(906));
        key(Phone.SOFT_RIGHT);
        assertEquals(5, menu());
        // The same phone restarts, keeping what was saved.
        play(phone);
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertEquals(6, menu());
        assertEquals("sound", 908, shown(905));
        assertEquals("hints", 909, shown(906));
        assertEquals("free will", 908, shown(907));
        // with hints off the house opens without its first hint
        key(Phone.SOFT_RIGHT);
        enterHouse(new boolean[1]);
        assertFalse(flag(house(), "chatOpen"));
    }

    @Test
    public void enteringTheHouseLoadsAndShowsTheLotItsObjectsAndTheHousehold() {
        play();
        boolean[] loading = new boolean[1];
        enterHouse(loading);
        assertTrue("the loading steps ran", loading[0]);
        Object lot = Phone.get(house(), "catalog");
        assertEquals(20, num(lot, "cols"));
        assertEquals(44, num(lot, "rows"));
        // the lot's eight objects, three spots to place at and the player's sim, at its start cell
        Vector<?> sprites = (Vector<?>) Phone.get(house(), "moveStack");
        Integer[] kinds = new Integer[sprites.size()];
        Object sim = null;
        for (int i = 0; i < kinds.length; i++) {
            kinds[i] = num(sprites.get(i), "kind");
            if (kinds[i] == 0) sim = sprites.get(i);
        }
        Arrays.sort(kinds);
        // Sorted: the sim (0), eight objects, and three place spots (12).
        assertEquals(Arrays.asList(0, 2, 3, 4, 5, 6, 9, 10, 11, 12, 12, 12), Arrays.asList(kinds));
        assertEquals("app.loop.BattleUnit", sim.getClass().getName());
        // 9 * 16 + 8 = 152.
        assertEquals(9 * 16 + 8, num(sim, "x"));
        // the household's sim by name, and the lot drawn: floor, the sim and the objects in colours of their own
        Object household = Phone.call(canvas(), "getCampaign");
        assertEquals("Alex", Phone.call(canvas(), "textFor", Phone.call(household, "getMemberName", 0)).toString());
        List<Integer> colours = new java.util.ArrayList<Integer>();
        for (int p : screen()) {
            if (!colours.contains(p)) colours.add(p);
        }
        // More than eight distinct pixel values on screen.
        assertTrue(colours.toString(), colours.size() > 8);
    }

    @Test
    public void thePauseMenuOpensAndClosesAndQuitEndsAtTheLaunchersUpsell() {
        play();
        enterHouse(new boolean[1]);
        // the first hint is up; closing it brings up the pause menu, which back closes
        assertTrue(flag(house(), "chatOpen"));
        key(Phone.SOFT_LEFT);
        // Closing the hint can leave the pause menu up; it is closed so the next steps start from
        // none.
        if (flag(house(), "dirtyLayout")) key(Phone.SOFT_RIGHT);
        assertFalse(flag(house(), "dirtyLayout"));
        key(Phone.SOFT_RIGHT);
        assertTrue("pause menu open", flag(house(), "dirtyLayout"));
        short[] rows = (short[]) Phone.get(house(), "commandFlags");
        // rows[0] holds the count and rows begin at index 5: with 4 rows the last is rows[8].
        assertEquals("its last row quits", 42, rows[5 + rows[0] - 1]);
        key(Phone.SOFT_RIGHT);
        assertFalse("pause menu closed", flag(house(), "dirtyLayout"));
        key(Phone.SOFT_RIGHT);
        // count - 1 presses of DOWN select the last row.
        for (int i = 1; i < rows[0]; i++) key(Phone.DOWN);
        key(Phone.FIRE);
        assertEquals("quit prompt", 6, num(house(), "primaryMode"));
        key(Phone.SOFT_LEFT);
        assertEquals("end page", 21, menu());
        key(Phone.FIRE);
        // The launcher reaches screenState 9 with no screen of its own left.
        assertTrue(Phone.waitFor(5000, () -> shell("screenState") == 9));
        assertNull(phone.get("shell.DemoShell", "currentScreen"));
    }
}
