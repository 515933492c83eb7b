/*
 * Plays both modes of the third demo through the launcher, with key presses and by setting the
 * model's and screens' fields directly by reflection. Helpers reach the main menu, start or reopen
 * a game, deal a chosen board into the live cell array and swap gems with the cursor, then wait
 * until the gems settle. Tests cover mode choice, swaps, cascades, hints, redealing, level-ups,
 * the Action timer, the tutorial, game over with name entry, saving on exit and on pause, and the
 * play time limit.
 */
package app.game.screen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Phone;

/** Play of the third demo's two modes, from the launcher's Play; each boot plays under the demo's 60 s. */
public class ThirdDemoPlayTest extends ThirdDemo {

    /**
     * The running game model, held by the gem game's controller.
     */
    Object model() {
        return Phone.get(game(), "currentGame");
    }

    /**
     * Fields read this way are either bytes or ints; both come back as an int.
     */
    int get(Object o, String field) {
        Object v = Phone.get(o, field);
        return v instanceof Byte ? (Byte) v : (Integer) v;
    }

    /**
     * The level bar, whose score, maxValue, threshold and outcome fields the tests read and set.
     */
    Object bar() {
        return Phone.get(game(), "saveTable");
    }

    /**
     * The model's own array, so writes to it change the board.
     */
    byte[] cells() {
        return (byte[]) Phone.get(model(), "cells");
    }

    /** Waits until the gems have settled and a gem can be picked. */
    void settled() {
        // State 2 is the state in which a gem can be picked, step 0 means no animation step
        // remains, and the board must also take the cursor.
        assertTrue(Phone.waitFor(8000, () -> get(model(), "state") == 2 && get(model(), "step") == 0
                && (Boolean) Phone.get(Phone.get(top(), "board"), "controllable")));
    }

    /** Main menu, Play, the mode (0 Classic, 1 Action), a new game; a first game's tutorial is left with Play. */
    void newGame(int mode) {
        // Boots and reaches the main menu only when the test has no phone yet.
        if (phone == null) toMenu();
        open(0, 15);
        if (mode == 1) phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        waitScreen(11);
        // On a first game the tutorial is running, and the left soft key leaves it before play.
        if ((Boolean) Phone.get(top(), "tutorialMode")) phone.press(Phone.SOFT_LEFT);
        settled();
    }

    /** A board with no line and no move: kinds 2 to 6 in a cycle, two apart down each column. */
    void deal(int... cellKinds) {
        byte[] cells = cells();
        // Index i is row i / 8 and column i % 8; row 0 reads 2 3 4 5 6 2 3 4, so kinds differ by 1
        // across a row and by 2 down a column, as on row 1 col 0: (2 + 0) % 5 + 2 = 4.
        for (int i = 0; i < 64; i++) cells[i] = (byte) ((2 * (i / 8) + i % 8) % 5 + 2);
        // Changes come in pairs of cell index and kind.
        for (int i = 0; i < cellKinds.length; i += 2) cells[cellKinds[i]] = (byte) cellKinds[i + 1];
        // show() makes the board display the cells just written.
        Phone.call(model(), "show");
    }

    /** Moves the board cursor with the arrow keys. */
    void moveTo(int row, int column) {
        // The board's row and column fields are the cursor's position; each press moves it by one
        // cell.
        Object cursor = Phone.get(top(), "board");
        while (get(cursor, "row") != row) phone.press(get(cursor, "row") < row ? Phone.DOWN : Phone.UP);
        while (get(cursor, "column") != column) phone.press(get(cursor, "column") < column ? Phone.RIGHT : Phone.LEFT);
    }

    /** Picks the gem at row, column and swaps it with the neighbour the arrow key points at. */
    void swap(int row, int column, int key) {
        moveTo(row, column);
        phone.press(Phone.FIRE);
        // State 3 means a gem is picked.
        assertEquals(3, get(model(), "state"));
        phone.press(key);
        // The pause lets the swap begin before settled() waits for the state in which gems can be
        // picked again.
        Phone.sleep(400);
        settled();
    }

    /** Quits to the main menu from play (soft key Menu), then opens the mode and answers its resume prompt. */
    void reopen(int mode, boolean resume) {
        // The right soft key in play leaves for the mode list; choosing the same mode again brings
        // its resume prompt, where FIRE resumes and the right soft key starts afresh.
        phone.press(Phone.SOFT_RIGHT);
        waitScreen(15);
        if (mode == 1) phone.press(Phone.DOWN);
        phone.press(Phone.FIRE);
        waitScreen(16);
        phone.press(resume ? Phone.FIRE : Phone.SOFT_RIGHT);
        waitScreen(11);
        settled();
    }

    @Test
    public void modeIsChosenAndANewGameOrTheOneInProgressPlayed() {
        newGame(1);
        // Action, the second entry of the mode list, is mode 2 in the model.
        assertEquals(2, get(model(), "mode"));
        byte[] saved = cells().clone();
        reopen(1, false);
        assertEquals(2, get(model(), "mode"));
        // Declining the resume deals a new board; accepting it then keeps the board as it was.
        assertFalse(java.util.Arrays.equals(saved, cells()));
        saved = cells().clone();
        reopen(1, true);
        assertArrayEquals(saved, cells());
    }

    @Test
    public void swapsClearLinesScoreAndCascadeOrAreUndone() {
        newGame(0);
        // (6,2) swapped down makes 0 0 0 on row 7; row 6's 1 1 then fall beside (7,3)'s 1: a cascade
        deal(56, 0, 57, 0, 58, 1, 59, 1, 49, 1, 50, 0);
        moveTo(3, 5);
        assertEquals(3, get(Phone.get(top(), "board"), "row"));
        swap(6, 2, Phone.DOWN);
        assertEquals(1, get(model(), "moves"));
        // Three gems at 10 points, then three in the cascade at 20 each, make at least 90.
        assertTrue(get(model(), "score") >= 3 * 10 + 3 * 20);
        // The cleared cells are refilled, so the board holds all 64 gems again.
        assertEquals(64, ((Integer) Phone.call(model(), "size")).intValue());
        int score = get(model(), "score");
        // The plain deal has no line to make, so swapping (0,0) with its right neighbour is undone
        // and neither the move count nor the score changes.
        deal();
        byte[] before = cells().clone();
        swap(0, 0, Phone.RIGHT);
        assertArrayEquals(before, cells());
        assertEquals(1, get(model(), "moves"));
        assertEquals(score, get(model(), "score"));
    }

    @Test
    public void hintShowsAMoveAndABoardWithoutMovesIsDealtAgain() {
        newGame(0);
        // Row 0 becomes 0 0 4 0, so swapping the 4 at index 2 with the 0 to its right makes 0 0 0;
        // the '3' key asks for a hint, which points at index 2.
        deal(0, 0, 1, 0, 3, 0);
        phone.press('3');
        assertTrue(Phone.waitFor(1000, () -> get(model(), "hint") == 2));
        assertEquals(2, get(Phone.get(model(), "board"), "hintIndex"));
        deal();
        assertEquals(-1, ((Integer) Phone.call(model(), "findMove")).intValue());
        byte[] stuck = cells().clone();
        // Setting the idle count makes the screen act as if long idle; the board without a move is
        // expected to be dealt again within two seconds.
        Phone.set(top(), "idleTicks", 14500);
        assertTrue(Phone.waitFor(2000, () -> !java.util.Arrays.equals(stuck, cells())));
        assertNotEquals(-1, ((Integer) Phone.call(model(), "findMove")).intValue());
    }

    @Test
    public void levelBarFillsToTheNextLevel() {
        newGame(0);
        Object bar = bar();
        Object first = top();
        // One point short of the bar's maximum, the line made below fills it and raises the level
        // to 2.
        Phone.set(bar, "score", get(bar, "maxValue") - 1);
        deal(0, 0, 1, 0, 3, 0);
        swap(0, 2, Phone.RIGHT);
        assertEquals(2, get(model(), "level"));
        assertEquals("LEVEL 02", text(Phone.get(top(), "messageText")));
        assertTrue(Phone.waitFor(8000, () -> top() != first && get(top(), "screenType") == 11
                && Phone.get(top(), "content") != null));
        settled();
        // On the new play screen the bar starts empty again, with 300 as its new maximum.
        assertEquals(0, get(bar, "score"));
        assertEquals(300, get(bar, "maxValue"));
    }

    @Test
    public void timerRunsOutInActionMode() {
        newGame(1);
        Object bar = bar();
        // With the bar's score set to 2, the test waits up to twice the threshold, in
        // milliseconds, plus a second for the timer to run out with outcome 2, then for GAME OVER
        // and the results screen.
        Phone.set(bar, "score", 2);
        int time = get(bar, "threshold");
        assertTrue(Phone.waitFor(2 * time + 1000, () -> get(bar, "outcome") == 2 && (Boolean) Phone.get(model(), "over")));
        assertEquals("GAME OVER", text(Phone.get(top(), "messageText")));
        waitScreen(19);
    }

    @Test
    public void tutorialRunsOnAFirstGameOnly() {
        toMenu();
        open(0, 15);
        phone.press(Phone.FIRE);
        waitScreen(11);
        assertTrue((Boolean) Phone.get(top(), "tutorialMode"));
        // Item 6 is the tutorial: slot 0 its panel, slot 3 the tip and slot 25 the step counter.
        Object panel = slot(6, 0);
        Object tip = slot(6, 3);
        assertTrue(Phone.waitFor(3000, () -> (Boolean) Phone.get(panel, "visible")
                && text(tip).startsWith("Line up three gems")));
        // the counter may change a frame after the tip
        Phone.waitFor(2000, () -> text(slot(6, 25)).equals("(1/6)"));
        assertEquals("(1/6)", text(slot(6, 25)));
        assertTrue(Phone.waitFor(5000, () -> text(tip).startsWith("Move the cursor")));
        Phone.waitFor(2000, () -> text(slot(6, 25)).equals("(2/6)"));
        assertEquals("(2/6)", text(slot(6, 25)));
        phone.press(Phone.SOFT_LEFT);
        assertTrue(Phone.waitFor(2000, () -> !(Boolean) Phone.get(top(), "tutorialMode")));
        // Leaving the tutorial turns off the model's channel 1, and a later new game starts
        // without the tutorial.
        assertFalse((Boolean) Phone.call(game(), "isChannelOn", 1));
        reopen(0, false);
        assertFalse((Boolean) Phone.get(top(), "tutorialMode"));
    }

    @Test
    public void gameEndsWithResultsNameEntryAndTheScoreInItsTable() {
        newGame(0);
        Phone.set(model(), "score", 600);
        // With the score set to 600, the '0' key ends the game and the results screen shows that
        // score.
        phone.press('0');
        assertTrue(Phone.waitFor(1000, () -> (Boolean) Phone.get(model(), "over")));
        waitScreen(19);
        assertEquals("600", text(slot(19, 5)));
        phone.press(Phone.FIRE);
        waitScreen(18);
        phone.press('2');
        // With a second between the presses, '2' and '3' give the name "AD" checked below.
        Phone.sleep(1000);
        phone.press('3');
        // The caret stands after the name typed, inside the field.
        int caret = (Short) Phone.get(Phone.get(slot(18, 1), "linked"), "x");
        assertTrue("caret at " + caret, caret > 0 && caret < 150);
        phone.press(Phone.SOFT_LEFT);
        waitScreen(17);
        assertEquals("AD", text(slot(17, 11)));
        assertEquals("600", text(slot(17, 16)));
        // The 600 entry lands at rank 4 of the table, which is selected when it opens.
        assertEquals(4, ((Integer) Phone.call(game(), "getSelectedRank")).intValue());
    }

    @Test
    public void gameInProgressIsSavedOnExitAndResumed() {
        newGame(0);
        deal(0, 0, 1, 0, 3, 0);
        swap(0, 2, Phone.RIGHT);
        int score = get(model(), "score");
        byte[] saved = cells().clone();
        phone.press(Phone.SOFT_RIGHT);
        waitScreen(15);
        // The new phone is built from the old one; the game saved on leaving play is offered again
        // through the resume prompt.
        phone = new Phone("shell.DemoShell", phone);
        toMenu();
        open(0, 15);
        phone.press(Phone.FIRE);
        waitScreen(16);
        phone.press(Phone.FIRE);
        waitScreen(11);
        settled();
        assertEquals(score, get(model(), "score"));
        assertArrayEquals(saved, cells());
    }

    @Test
    public void pauseSavesTheGameAndResumeGoesOn() {
        newGame(0);
        Phone.set(model(), "score", 120);
        byte[] saved = cells().clone();
        // Pausing the phone pauses the game; on resume the game comes back at the mode list, and
        // resuming from there restores the score and board set before the pause.
        phone.pause();
        assertTrue(Phone.waitFor(2000, () -> (Boolean) Phone.get(game(), "paused")));
        phone.resume();
        assertTrue(Phone.waitFor(2000, () -> !(Boolean) Phone.get(game(), "paused")));
        waitScreen(15);
        phone.press(Phone.FIRE);
        waitScreen(16);
        phone.press(Phone.FIRE);
        waitScreen(11);
        settled();
        assertEquals(120, get(model(), "score"));
        assertArrayEquals(saved, cells());
    }

    @Test
    public void playTimeLimitLeadsToTheUpsell() {
        newGame(0);
        // A tick count just under the demo's 60 s ends play with the upsell prompt, title 36.
        Phone.set(game(), "tickCount", 59000);
        waitScreen(16);
        assertEquals(36, get(top(), "titleId"));
        phone.press(Phone.FIRE);
        // Neither FIRE nor the left soft key leaves the prompt; the right soft key returns to the
        // launcher.
        phone.press(Phone.SOFT_LEFT);
        assertEquals(16, topType());
        phone.press(Phone.SOFT_RIGHT);
        assertTrue(Phone.waitFor(3000, () -> shell("screenState") == 9));
        assertEquals(null, phone.get("shell.DemoShell", "currentScreen"));
    }
}
