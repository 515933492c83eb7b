/*
 * Plays the first demo's house by key presses, through the helpers of FirstDemo, and checks the
 * outcome by reflection on three objects: the canvas, the house screen and the campaign model.
 * Every test begins with enterHouse, which starts a new game and closes the opening hint. The
 * private helpers share one pattern: press a key, then assert or poll a state field. cursorTo,
 * choose and option move through the house's cursor, action menu and options list. waitState polls
 * the house's state and subState. The save test restarts the phone with play(phone), so the new
 * run sees the record stores written before quitting.
 */
package games.first;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import org.junit.Test;

import phone.Phone;

/**
 * Life in the first demo's house (app.loop.GameScreen over Campaign and PeopleView), played by
 * keys from the launcher with the data of tools/FirstDemoResources.java: the sim starts at cell
 * 9,20 with a chair (Wait, Study) two cells right, a fridge (Eat, Buy food) below and a door
 * (Shop) at the bottom.
 */
public class FirstDemoLifeTest extends FirstDemo {
    /**
     * Object kinds, compared with the kind field of activeBlock or of moveStack entries, and with
     * entries of the object list. SPOT is the kind the cursor rests on while a bought object waits
     * to be placed.
     */
    private static final int CHAIR = 10, FRIDGE = 11, DOOR = 9, STOVE = 2, SPOT = 12;

    /** New game from the main menu; the house is shown and its first hint closed. */
    private void enterHouse() {
        // play() leaves the main menu showing, so the first FIRE starts the game from its selected
        // row.
        play();
        key(Phone.FIRE);
        waitShown();
        // The house opens with a hint already up, so every test must close it before other keys
        // reach the house.
        assertTrue("the first hint", flag(house(), "chatOpen"));
        key(Phone.FIRE);
        assertFalse(flag(house(), "chatOpen"));
    }

    /** The house loaded and faded in. */
    private void waitShown() {
        // All four conditions must hold together: the canvas shows the house, its state is 5,
        // lastKey is 2 and the fade has stopped. The wait is 60 s because loading the house takes
        // time.
        boolean shown = Phone.waitFor(60000, () -> Phone.get(canvas(), "current") == house() && state() == 5
                && num(house(), "lastKey") == 2 && num(canvas(), "fadeDir") == 0);
        // The failure message prints each condition, so a timeout shows which of them never held.
        assertTrue("house " + (Phone.get(canvas(), "current") == house()) + ", menu " + menu() + ", state " + state()
                + ", step " + num(house(), "lastKey") + ", fade " + num(canvas(), "fadeDir"), shown);
        // Gives a few frames after the fade so the first key is not lost.
        Phone.sleep(200);
    }

    /**
     * The campaign model, holding time, money, needs, skills, counts and score.
     */
    private Object model() {
        return Phone.get(canvas(), "campaign");
    }

    private int model(String field) {
        return num(model(), field);
    }

    private int state() {
        return num(house(), "state");
    }

    private int house(String field) {
        return num(house(), field);
    }

    /**
     * The household's sim; its x, y, state and action are read, with state 0 idle, 1 walking and 2
     * performing.
     */
    private Object sim() {
        return Phone.get(house(), "activeSlot2");
    }

    /**
     * Returns -1 when the cursor rests on no object, so tests can assert that the cursor is on
     * free floor.
     */
    private int selectedKind() {
        Object block = Phone.get(house(), "activeBlock");
        return block == null ? -1 : num(block, "kind");
    }

    /** Steps the cursor in a direction until it rests on an object of the kind. */
    private void cursorTo(int kind, int direction) {
        // Stops after 40 presses at most; if the kind is never reached, the assertEquals below
        // fails and shows the kind the cursor last held.
        for (int i = 0; i < 40 && selectedKind() != kind; i++) {
            key(direction);
        }
        assertEquals(kind, selectedKind());
        // Lets the cursor finish moving onto the object before the next key.
        Phone.sleep(400);
    }

    /** FIRE on the object under the cursor, then the menu row. */
    private void choose(int row) {
        // The first FIRE opens the action menu, shown by the dragging flag; row 0 is the top
        // entry, and each DOWN moves one row.
        key(Phone.FIRE);
        assertTrue("action menu", flag(house(), "dragging"));
        for (int i = 0; i < row; i++) key(Phone.DOWN);
        key(Phone.FIRE);
    }

    /**
     * A negative subState means any subState will do. The wait lasts 20 s, long enough for walks
     * and actions to finish.
     */
    private void waitState(int state, int subState) {
        assertTrue("state " + state + "/" + subState + ", is " + state() + "/" + house("subState"), Phone.waitFor(20000,
                () -> state() == state && (subState < 0 || house("subState") == subState)));
    }

    /**
     * SOFT_LEFT opens the options list, which is open while animating2 is set.
     */
    private short[] options() {
        key(Phone.SOFT_LEFT);
        assertTrue("options list", flag(house(), "animating2"));
        return (short[]) Phone.get(house(), "optionFlags");
    }

    /**
     * Lists read this way keep their entry count in rows[0] and their entries from rows[5] on. For
     * example, with rows[0] == 9, the entries are rows[5] to rows[13].
     */
    private static boolean offers(short[] rows, int command) {
        for (int i = 0; i < rows[0]; i++) {
            if (rows[5 + i] == command) return true;
        }
        return false;
    }

    /** Opens the options list and runs its entry with that command. */
    private void option(int command) {
        // The command must be in the list, because the scan below has no bound of its own.
        short[] rows = options();
        int i = 0;
        while (rows[5 + i] != command) i++;
        // Counts DOWN presses from the top row, so the list is expected to open there.
        for (int k = 0; k < i; k++) key(Phone.DOWN);
        key(Phone.FIRE);
    }

    /** FIRE puts the object being moved down on the spot under the cursor, away from x, y. */
    private void placeMoved(Object item, int x, int y) {
        // The pause lets the cursor settle on a free spot before FIRE drops the object; afterwards
        // the house is back at subState 1.
        Phone.sleep(500);
        key(Phone.FIRE);
        assertEquals(1, house("subState"));
        // x * 1000 + y packs both coordinates into one int, so one comparison covers both; x 168
        // and y 40 give 168040. This works while y stays below 1000.
        assertNotEquals(x * 1000 + y, num(item, "x") * 1000 + num(item, "y"));
    }

    /**
     * Proves the game is running rather than paused: the model's time must change within 10 s.
     */
    private void clockRuns() {
        int time = model("time");
        assertTrue("the clock runs", Phone.waitFor(10000, () -> model("time") != time));
    }

    @Test
    public void theCursorMovesSnapsToAnObjectAndFireWalksTheSimToTheTile() {
        enterHouse();
        // cursorX is fixed point with 16 fraction bits, so shifting right by 16 gives the pixel.
        int x = house("cursorX") >> 16;
        key(Phone.RIGHT);
        // One RIGHT on free floor moves the cursor by less than 22 pixels.
        int step = (house("cursorX") >> 16) - x;
        assertTrue("a free step: " + step, step > 0 && step < 22);
        assertEquals(-1, selectedKind());
        // The second RIGHT lands the cursor on the chair. 11 * 16 + 8 = 184 is the middle of cell
        // 11, two cells right of the sim's cell 9, with cells 16 pixels wide.
        key(Phone.RIGHT);
        Phone.sleep(400);
        assertEquals("snapped to the chair", CHAIR, selectedKind());
        assertEquals(11 * 16 + 8, house("cursorX") >> 16);
        key(Phone.UP);
        key(Phone.UP);
        assertEquals(-1, selectedKind());
        // Rows are 8 pixels tall, so dividing the pixel y by 8 gives the tile row that the walk
        // must reach.
        int row = (house("cursorY") >> 16) / 8;
        key(Phone.FIRE);
        // FIRE on free floor queues action 106, the walk.
        assertEquals("walk", 106, num(sim(), "action"));
        assertTrue(Phone.waitFor(10000, () -> num(sim(), "y") / 8 == row && num(sim(), "state") == 0));
        // Both sides are shifted to 16-pixel columns, so the sim must stand in the cursor's
        // column.
        assertEquals(house("cursorX") >> 16 >> 4, num(sim(), "x") >> 4);
    }

    @Test
    public void fireOnTheOwnSimListsTheLotsObjectsAndOnePickedOpensItsMenuAndTheHouseIsBack() {
        enterHouse();
        // The cursor goes to the chair and then back left to the sim, whose kind reads as 0.
        cursorTo(CHAIR, Phone.RIGHT);
        cursorTo(0, Phone.LEFT);
        key(Phone.FIRE);
        assertTrue("the list", flag(house(), "detailOpen"));
        short[] rows = (short[]) Phone.get(house(), "offsets");
        // The object list uses the same layout as the options list. It must hold the chair, the
        // fridge and the door, but not the sim's own kind 0.
        assertTrue(offers(rows, CHAIR) && offers(rows, FRIDGE) && offers(rows, DOOR) && !offers(rows, 0));
        // the chair's row: the list closes on its menu, and Study sends the sim there
        cursorTo(CHAIR, Phone.RIGHT);
        // While the list is open, the cursor moves over the objects; animating marks it resting on
        // one.
        assertTrue("the cursor at the chair", Phone.waitFor(5000, () -> flag(house(), "animating")));
        key(Phone.FIRE);
        assertTrue("its action menu", flag(house(), "dragging"));
        assertFalse(flag(house(), "detailOpen"));
        // DOWN then FIRE picks the second row, Study, and its finishing notice brings state 9.
        key(Phone.DOWN);
        key(Phone.FIRE);
        waitState(9, -1);
        key(Phone.FIRE);
        assertEquals(5, state());
        clockRuns();
    }

    @Test
    public void anObjectsActionIsChosenAndTheSimWalksThereAndPerformsIt() {
        enterHouse();
        int time = model("time");
        // Cloned so the baseline stays fixed even if the returned array is the model's own.
        int[] needs = ((int[]) Phone.get(model(), "needs")).clone();
        cursorTo(CHAIR, Phone.RIGHT);
        key(Phone.FIRE);
        short[] codes = (short[]) Phone.get(house(), "flagsMain");
        // The action menu uses the header layout too: codes[0] holds the count 3, and the entries
        // 9, 11 and 15 sit at indices 5 to 7.
        assertArrayEquals("Wait, Study, Job", new short[] {3, 9, 11, 15}, new short[] {codes[0], codes[5], codes[6], codes[7]});
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertFalse("menu closed", flag(house(), "dragging"));
        assertTrue("walks", Phone.waitFor(3000, () -> num(sim(), "state") == 1));
        assertTrue("performs", Phone.waitFor(5000, () -> num(sim(), "state") == 2));
        assertEquals(11, num(sim(), "action"));
        // 10 * 16 + 8 = 168 is the middle of cell 10, the cell left of the chair in cell 11.
        assertEquals("beside the chair", 10 * 16 + 8, num(sim(), "x"));
        // done: the skill notice, and time has passed and the needs have dropped
        waitState(9, -1);
        // Skills are fixed point with 16 fraction bits, so 32768 is half a level; 1 << 16 is one
        // full level.
        assertEquals(32768, ((int[]) Phone.get(model(), "skills"))[0]);
        assertTrue(model("time") >= time + 3);
        assertTrue(((int[]) Phone.get(model(), "needs"))[0] < needs[0]);
        key(Phone.FIRE);
        assertEquals(5, state());
    }

    @Test
    public void threeActionsQueueAndTheOptionsListCancelsTheLast() {
        enterHouse();
        cursorTo(CHAIR, Phone.RIGHT);
        choose(1);
        // Study is the first action queued.
        assertTrue(Phone.waitFor(3000, () -> house("queueSize") == 1));
        // two walks behind the study; a third replaces the last
        for (int i = 0; i < 3; i++) {
            key(Phone.UP);
            key(Phone.FIRE);
        }
        // The queue holds three actions at most: the third walk replaces the second, and the size
        // stays 3.
        assertEquals(3, house("queueSize"));
        assertArrayEquals(new int[] {11, 106, 106}, (int[]) Phone.get(house(), "queueKinds"));
        // The options list opens with 113 as its top entry; FIRE runs it and removes the last
        // queued action.
        assertEquals(113, options()[5]);
        key(Phone.FIRE);
        assertEquals(2, house("queueSize"));
        // Slot 2, the cancelled action's slot, is left empty.
        assertNull(((Object[]) Phone.get(house(), "blockedSprites"))[2]);
    }

    @Test
    public void thePauseMenuAndTheOptionsListRunTheirCommands() {
        enterHouse();
        key(Phone.SOFT_RIGHT);
        // dirtyLayout is set while the pause menu is open.
        assertTrue("pause menu", flag(house(), "dirtyLayout"));
        // Options (67) and Help (60) open the front end's pages over the game; back closes them
        key(Phone.FIRE);
        // Menu 6 is the front end's options page; -1 after back means no front-end page is shown.
        assertEquals(6, menu());
        key(Phone.SOFT_RIGHT);
        assertEquals(-1, menu());
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertEquals(1, menu());
        key(Phone.SOFT_RIGHT);
        assertEquals(-1, menu());
        // Quit (42), answered no, returns to the pause menu
        for (int i = 0; i < 5; i++) key(Phone.DOWN);
        key(Phone.FIRE);
        assertEquals(6, house("primaryMode"));
        key(Phone.SOFT_RIGHT);
        assertEquals(0, house("primaryMode"));
        key(Phone.SOFT_RIGHT);
        assertFalse(flag(house(), "dirtyLayout"));
        // the options list: re-enter the house (328) asks first, no stays
        short[] rows = options();
        assertArrayEquals(new short[] {328, 114, 116, 115, 117, 118, 119, 120, 122},
                java.util.Arrays.copyOfRange(rows, 5, 5 + rows[0]));
        key(Phone.FIRE);
        // The re-entry asks first, with state 3. SOFT_RIGHT answers, and FIRE returns the house to
        // state 5.
        assertEquals(3, state());
        key(Phone.SOFT_RIGHT);
        key(Phone.FIRE);
        waitState(5, -1);
        key(Phone.SOFT_LEFT);
        key(Phone.SOFT_RIGHT);
        assertFalse(flag(house(), "animating2"));
    }

    @Test
    public void theInfoScreensAreShownAndLeftAndRightGoThroughThem() {
        enterHouse();
        option(116);
        assertEquals(8, state());
        // household, job, stats, request, needs, skills, inventory, and round again
        int[] counts = {3, -1, -1, 4, 6, 5, 2};
        // Eight RIGHTs pass the seven pages and wrap, so page 7 is index 0 again and the loop ends
        // at index 1.
        for (int page = 0; page < 8; page++) {
            assertEquals(page % 7, house("menuIndex"));
            if (counts[page % 7] >= 0) assertEquals("page " + page, counts[page % 7], house("itemCount"));
            key(Phone.RIGHT);
        }
        // LEFT also wraps: from index 1, two presses go to 0 and then to 6.
        key(Phone.LEFT);
        key(Phone.LEFT);
        assertEquals(6, house("menuIndex"));
        // the inventory's last row, the meal, opens its recipe (food); back returns to it
        key(Phone.DOWN);
        key(Phone.FIRE);
        assertEquals(10, house("menuIndex"));
        assertEquals(1, house("itemCount"));
        key(Phone.SOFT_RIGHT);
        assertEquals(6, house("menuIndex"));
        // Back from the recipe keeps the inventory's selection on row 1, the meal.
        assertEquals(1, ((Number) Phone.call(house(), "getSelected")).intValue());
        // back: the house, with the options list on the inventory's entry
        key(Phone.SOFT_RIGHT);
        assertEquals(5, state());
        short[] rows = (short[]) Phone.get(house(), "optionFlags");
        // rows[2] holds the options list's selected row, so the list reopens on entry 122.
        assertEquals(122, rows[5 + rows[2]]);
        key(Phone.SOFT_RIGHT);
        // # and * open the needs and the request pages, and close them again
        key('#');
        assertEquals(8, state());
        assertEquals(4, house("menuIndex"));
        key('*');
        assertEquals(5, state());
        key('*');
        assertEquals(3, house("menuIndex"));
    }

    @Test
    public void eachPageDrawsTheHouseholdsOwnDataOverTheWholeScreenAndNoTextOfTheLastMessage() {
        enterHouse();
        // A score of 25 is set so that the Needs page can be checked for the text "25".
        Phone.set(model(), "score", 25);
        option(116);
        // the seven pages, then the household's first member
        String[][] pages = {{"Household", "Sam", "Robin", "Kim"}, {"Job"}, {"Stats", "Favourites", "Pond"},
            {"Request", "Nobody has asked you for anything"}, {"Needs", "Level 2", "3", "25", "Hunger"},
            {"Skills", "Alex", "Cooking", "Gardening", "Novice"}, {"Inventory", "Food", "Meal"},
            {"Household", "Sam", "Resident", "Favourites"}};
        int[] before = null;
        for (int page = 0; page < 8; page++) {
            // The eighth page is reached by FIRE on the household page, which opens its first
            // member.
            if (page == 7) key(Phone.FIRE);
            // the canvas's own frames paint beside these drawings and can take some of their
            // strokes, so each is drawn again until it holds
            List<String> shows = Arrays.asList(pages[page]);
            assertTrue(page + ": " + phone.texts(), Phone.waitFor(2000, () -> phone.texts().containsAll(shows)));
            for (String text : phone.texts()) {
                // None of these texts, left from the hint or from messages, may show through a
                // page.
                assertFalse(page + ": " + text, text.equals("Welcome home") || text.startsWith("The arrows")
                        || text.matches("T\\d+") || text.equals("Person"));
            }
            int[] under = before;
            // Compares the current screen with what phone.screen gives when drawn from the
            // previous page's pixels. Both must match, so the page covers the whole screen.
            assertTrue("page " + page + " drawn over the one before",
                    under == null || Phone.waitFor(2000, () -> Arrays.equals(screen(), phone.screen(under))));
            before = screen();
            key(Phone.RIGHT);
        }
    }

    @Test
    public void buildModeBuysPlacesMovesAndSellsAnObjectAndRefusesWhenMoneyIsShort() {
        enterHouse();
        // Row 0 of the door's menu opens the build list, state 7 with subState 2.
        cursorTo(DOOR, Phone.DOWN);
        choose(0);
        waitState(7, 2);
        assertEquals("the build list", 5, house("itemCount"));
        // the stove costs 200
        Phone.call(model(), "addMoney", 150 - model("money"));
        key(Phone.FIRE);
        assertEquals("refused", 7, house("subState"));
        key(Phone.FIRE);
        assertEquals(2, house("subState"));
        // 150 + 1000 = 1150.
        Phone.call(model(), "addMoney", 1000);
        key(Phone.FIRE);
        // SubState 4 is placing and 5 is the confirmation; the last FIRE pays 1150 - 200 = 950 and
        // adds the stove to moveStack.
        assertEquals("placing", 4, house("subState"));
        Phone.sleep(500);
        assertEquals(SPOT, selectedKind());
        key(Phone.FIRE);
        assertEquals(5, house("subState"));
        int objects = ((Vector<?>) Phone.get(house(), "moveStack")).size();
        key(Phone.FIRE);
        assertEquals("paid", 950, model("money"));
        assertEquals(objects + 1, ((Vector<?>) Phone.get(house(), "moveStack")).size());
        assertEquals(STOVE, selectedKind());
        waitState(7, 2);
        key(Phone.SOFT_RIGHT);
        // the build mode of the options list: the new stove is chosen, moved to another spot and sold
        option(114);
        waitState(7, 1);
        Object stove = Phone.get(house(), "activeBlock");
        int x = num(stove, "x"), y = num(stove, "y");
        choose(0);
        assertEquals("moving", 11, house("subState"));
        placeMoved(stove, x, y);
        choose(1);
        assertEquals(9, house("subState"));
        key(Phone.FIRE);
        // The sale gives back 100: 950 + 100 = 1050.
        assertEquals("refund", 1050, model("money"));
        assertFalse(((Vector<?>) Phone.get(house(), "moveStack")).contains(stove));
    }

    @Test
    public void aMoveCancelledWithBackLeavesTheObjectStandingAndASecondMovePlacesIt() {
        enterHouse();
        option(114);
        waitState(7, 1);
        cursorTo(FRIDGE, Phone.DOWN);
        Object fridge = Phone.get(house(), "activeBlock");
        int x = num(fridge, "x"), y = num(fridge, "y");
        choose(0);
        assertEquals("moving", 11, house("subState"));
        // Back during a move returns to subState 1, and the fridge stays active where it stood.
        key(Phone.SOFT_RIGHT);
        assertEquals(1, house("subState"));
        assertTrue(flag(fridge, "active"));
        for (int i = 0; i < 4; i++) key(Phone.RIGHT);
        cursorTo(FRIDGE, Phone.DOWN);
        choose(0);
        assertEquals("moving again", 11, house("subState"));
        placeMoved(fridge, x, y);
        // the catalog has the fridge at the new cell: it blocks there and no longer where it stood
        Object people = Phone.get(canvas(), "people");
        // isWalkable takes a column (x >> 4) and a row (y >> 3), the same 16 by 8 pixel cells the
        // cursor uses.
        assertEquals(false, Phone.call(people, "isWalkable", num(fridge, "x") >> 4, num(fridge, "y") >> 3));
        assertEquals(true, Phone.call(people, "isWalkable", x >> 4, y >> 3));
        key(Phone.SOFT_RIGHT);
        assertEquals(5, state());
        clockRuns();
        assertTrue("Build is offered", offers(options(), 114));
    }

    @Test
    public void theFridgeSellsAQuantityOfFoodAndBuysItBack() {
        enterHouse();
        cursorTo(FRIDGE, Phone.DOWN);
        // The fridge's row 1 opens the food shop, state 17; counts[13] is the food owned.
        choose(1);
        waitState(17, -1);
        short[] counts = (short[]) Phone.get(model(), "counts");
        assertEquals(2, counts[13]);
        int money = model("money");
        for (int i = 0; i < 3; i++) key(Phone.RIGHT);
        assertEquals(3, house("buyQuantity"));
        key(Phone.FIRE);
        assertEquals(5, ((short[]) Phone.get(model(), "counts"))[13]);
        // Buying three at 10 each costs 30.
        assertEquals("3 at 10", money - 30, model("money"));
        // down to all five owned, sold at 5 each
        for (int i = 0; i < 6; i++) key(Phone.LEFT);
        // After six LEFTs the quantity rests at -5, the five owned.
        assertEquals(-5, house("buyQuantity"));
        key(Phone.SOFT_LEFT);
        assertEquals(0, ((short[]) Phone.get(model(), "counts"))[13]);
        // Selling five at 5 each gives back 25, so money - 30 + 25 = money - 5.
        assertEquals(money - 5, model("money"));
        key(Phone.SOFT_RIGHT);
        assertEquals(5, state());
    }

    @Test
    public void theHouseholdIsSavedAndContinuedAfterQuitting() {
        enterHouse();
        cursorTo(CHAIR, Phone.RIGHT);
        choose(1);
        waitState(9, -1);
        key(Phone.FIRE);
        // the options list's re-entry asks to save first: yes
        option(328);
        assertEquals(3, state());
        key(Phone.FIRE);
        Phone.sleep(1000);
        key(Phone.FIRE);
        waitShown();
        int time = model("time"), money = model("money");
        int[] skills = (int[]) Phone.get(model(), "skills");
        assertEquals(32768, skills[0]);
        // quit from the pause menu to the launcher, then play again and continue
        key(Phone.FIRE);
        key(Phone.SOFT_RIGHT);
        for (int i = 0; i < 6; i++) key(Phone.DOWN);
        key(Phone.FIRE);
        key(Phone.SOFT_LEFT);
        key(Phone.FIRE);
        assertTrue(Phone.waitFor(5000, () -> shell("screenState") == 9));
        // The restarted phone carries the previous phone's record stores, so the saved household
        // can be loaded.
        play(phone);
        assertEquals(903, ((short[]) Phone.get(menuScreen(), "rows"))[0]);
        key(Phone.FIRE);
        waitShown();
        assertArrayEquals(skills, (int[]) Phone.get(model(), "skills"));
        assertEquals(money, model("money"));
        // Time may differ by one unit between the save and the load.
        assertEquals(time, model("time"), 1);
    }

    @Test
    public void hintsMessagesAndNoticesAreShownAndDismissed() {
        enterHouse();
        // closing the hint left the house playing, not paused
        assertFalse(flag(house(), "dirtyLayout"));
        // The left soft key reads 1024 once the hint is closed.
        assertEquals(1024, num(canvas(), "leftSoftKey"));
        // hunger falling under 15 posts its message
        ((int[]) Phone.get(model(), "needs"))[0] = (15 << 16) + 100;
        waitState(9, -1);
        assertEquals("Hungry!", message());
        key(Phone.FIRE);
        assertEquals(5, state());
    }

    @Test
    public void theCheatMenuOpensFromTheOptionsListWhenCheatsAreOn() {
        enterHouse();
        // The cheat command is absent until cheatOn is set on the canvas.
        assertFalse(offers(options(), 123));
        key(Phone.SOFT_RIGHT);
        Phone.set(canvas(), "cheatOn", true);
        option(123);
        assertEquals(5, house("primaryMode"));
        int money = model("money"), time = model("time");
        // The cheat menu's top row adds 1000 money; the next row opens a skill list, where row 10
        // is cooking.
        key(Phone.FIRE);
        assertEquals(money + 1000, model("money"));
        key(Phone.DOWN);
        key(Phone.FIRE);
        // cooking, one level up with left
        for (int i = 0; i < 10; i++) key(Phone.DOWN);
        key(Phone.LEFT);
        assertEquals(1, ((Number) Phone.call(model(), "getSkillLevel", 0)).intValue());
        key(Phone.SOFT_RIGHT);
        assertFalse(flag(house(), "dirtyLayout"));
        // With cheats on, 60 units of time, an hour, pass within 15 s.
        assertTrue("an hour passes fast", Phone.waitFor(15000, () -> model("time") >= time + 60));
    }

    private String message() {
        // The message text is read as the first wrapped line.
        return ((Vector<?>) Phone.get(canvas(), "wrapped")).get(0).toString();
    }

    private int career() {
        // Career choice 0, where -1 means no job and 0 the job taken.
        return ((Number) Phone.call(model(), "getChoice", 0)).intValue();
    }

    @Test
    public void storedObjectsArePutBackAtTheDoorWhichSaysWhenNoneAreOrTheHouseholdIsAway() {
        enterHouse();
        cursorTo(DOOR, Phone.DOWN);
        // Row 1 of the door's menu puts stored objects back; with none stored, it only shows a
        // message.
        choose(1);
        waitState(9, -1);
        assertEquals("Nothing is stored.", message());
        key(Phone.FIRE);
        // the fridge is stored in build mode, then put back from the door for its price
        option(114);
        waitState(7, 1);
        cursorTo(FRIDGE, Phone.UP);
        Object fridge = Phone.get(house(), "activeBlock");
        // Row 2 of an object's menu in build mode stores it, leaving it inactive.
        choose(2);
        assertFalse(flag(fridge, "active"));
        key(Phone.SOFT_RIGHT);
        cursorTo(DOOR, Phone.DOWN);
        int money = model("money");
        // totalValue is read before the door's menu, because putting back costs exactly that much.
        int value = (Integer) Phone.call(Phone.get(canvas(), "people"), "totalValue");
        choose(1);
        waitState(7, 10);
        assertEquals("Put the stored objects back?", message());
        key(Phone.FIRE);
        assertEquals(money - value, model("money"));
        assertTrue(((Vector<?>) Phone.get(house(), "moveStack")).stream().anyMatch(o -> num(o, "kind") == FRIDGE && flag(o, "active")));
        // on the door's lot, after the house's cutscene, there is no storage
        assertTrue(Phone.waitFor(10000, () -> house("detailOffset") == 0));
        choose(2);
        waitState(3, -1);
        key(Phone.FIRE);
        Phone.sleep(1000);
        key(Phone.FIRE);
        waitShown();
        assertEquals(1, num(Phone.get(canvas(), "people"), "lot"));
        cursorTo(DOOR, Phone.DOWN);
        choose(1);
        waitState(9, -1);
        assertEquals("Storage is at home.", message());
    }

    @Test
    public void storedObjectsAreNotPutBackWithoutTheMoneyForTheirWorth() {
        enterHouse();
        option(114);
        waitState(7, 1);
        cursorTo(FRIDGE, Phone.DOWN);
        choose(2);
        key(Phone.SOFT_RIGHT);
        Object people = Phone.get(canvas(), "people");
        int value = (Integer) Phone.call(people, "totalValue");
        // Money is set 25 below the stored objects' worth.
        Phone.call(model(), "addMoney", value - 25 - model("money"));
        cursorTo(DOOR, Phone.DOWN);
        choose(1);
        waitState(7, 10);
        assertEquals("Not enough money to put them", message());
        // only the cancel key is offered: it leaves, and nothing is paid or put back
        Object canvas = canvas();
        // Bit 256 is clear on both soft keys, so no key confirms the question; FIRE only leaves
        // it.
        assertEquals(0, 256 & ((Integer) Phone.call(canvas, "getLeftSoftKey") | (Integer) Phone.call(canvas, "getRightSoftKey")));
        key(Phone.FIRE);
        assertEquals(5, state());
        assertEquals(value - 25, model("money"));
        assertEquals(1, Phone.call(people, "getStorageCount"));
        // Now the money equals the worth exactly, so the put-back leaves 0.
        Phone.call(model(), "addMoney", 25);
        cursorTo(DOOR, Phone.DOWN);
        choose(1);
        waitState(7, 10);
        key(Phone.FIRE);
        assertEquals(0, model("money"));
        assertEquals(0, Phone.call(people, "getStorageCount"));
    }

    /** Takes the job at the chair: the offer, FIRE takes it, No leaves the offer. */
    private void takeJob() {
        cursorTo(CHAIR, Phone.RIGHT);
        // Row 2 of the chair's menu is Job. State 10 holds the offer, and FIRE takes it.
        choose(2);
        waitState(10, -1);
        assertEquals("Take this job?", message());
        key(Phone.FIRE);
        assertEquals(0, career());
        key(Phone.SOFT_RIGHT);
        assertEquals(5, state());
    }

    @Test
    public void aJobIsTakenAtTheChairAndQuitThere() {
        enterHouse();
        takeJob();
        // The sim must be idle at the chair before row 2 offers to quit, with state 13.
        assertTrue(Phone.waitFor(10000, () -> num(sim(), "state") == 0));
        choose(2);
        waitState(13, -1);
        assertEquals("Quit this job?", message());
        key(Phone.SOFT_LEFT);
        assertEquals(-1, career());
        assertEquals("You quit the job.", message());
        key(Phone.FIRE);
        assertEquals(5, state());
    }

    @Test
    public void theShiftIsWorkedFromTheOptionsListAndPaidAndTheDemoReportsIt() {
        enterHouse();
        takeJob();
        // the hour before the shift (15:00) going to work is offered: the sim waits at the chair
        int money = model("money");
        // 327 sends the sim to work. Action 159 is the sim waiting at the chair, and the pay is
        // 100.
        option(327);
        assertTrue(Phone.waitFor(10000, () -> num(sim(), "action") == 159 && num(sim(), "state") == 2));
        assertTrue(Phone.waitFor(10000, () -> model("money") == money + 100));
        waitState(19, -1);
        assertEquals(0, house("actionIndex"));
        // Once phase2 reaches 3, FIRE ends the demo and returns to the main menu.
        assertTrue(Phone.waitFor(10000, () -> house("phase2") == 3));
        key(Phone.FIRE);
        assertTrue(Phone.waitFor(5000, () -> Phone.get(canvas(), "current") == menuScreen() && menu() == 5));
    }

    @Test
    public void atHouseholdLevelFiveAShiftWithFullStandingOffersThePromotion() {
        enterHouse();
        // A score of 40, cooking at level 1 and performance 66 are set so that the shift brings
        // the promotion.
        Phone.set(model(), "score", 40);
        ((int[]) Phone.get(model(), "skills"))[0] = 1 << 16;
        takeJob();
        Phone.set(model(), "performance", 66);
        option(327);
        waitState(11, -1);
        assertEquals("Your boss has news.", message());
        key(Phone.FIRE);
        waitState(10, -1);
        assertEquals("Move up in your job?", message());
        key(Phone.FIRE);
        assertEquals(1, ((Number) Phone.call(model(), "getChoiceDetail", 0)).intValue());
        key(Phone.SOFT_RIGHT);
        assertEquals(5, state());
    }

    @Test
    public void aShiftNotStartedWithinItsFirstHourIsMissed() {
        enterHouse();
        takeJob();
        // With time in minutes, as the hour check of the cheat test reads it, 959 is 15 * 60 + 59,
        // the last minute of the shift's first hour.
        Phone.set(model(), "time", 959);
        waitState(9, -1);
        assertEquals("You missed a shift.", message());
        // The missed shift is counted, the job is kept, and the work command is no longer offered.
        assertEquals(1, model("missed"));
        assertEquals(0, career());
        key(Phone.FIRE);
        assertEquals(5, state());
        assertFalse(offers(options(), 327));
    }
}
