package game.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import phone.Phone;

/** A round in the second demo's single-player modes, from choosing the mode to its end. */
public class MatchJobsTest extends DemoScreens {
    private Object piece() {
        return Phone.get(board(), "currentPiece");
    }

    private boolean isI(Object piece) {
        // Matched by simple class name, as each piece shape is its own class.
        return piece.getClass().getSimpleName().equals("IPiece");
    }

    @Test
    public void aModeIsChosenWithItsOptionsIntroAndDescription() {
        toMenu(null, Phone.SOFT_RIGHT);
        open(0, 19);
        open(1, 18);
        assertEquals("Time attack", text(value(9)));
        phone.press(Phone.RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        waitFor(22);
        assertEquals("Time attack", text(value(10)));
        phone.press(Phone.SOFT_RIGHT);
        waitFor(16);
        assertEquals("Score all you can in two minutes.", text(value(11)));
        // the description moves on by itself, here to the intro again, as the mode is new
        Phone.sleep(4000);
        waitFor(22);
        phone.press(Phone.FIRE);
        waitFor(17);
        // Level 2 follows the one RIGHT on the options screen; 120000 ms is the two minutes the
        // description gives.
        assertEquals(1, number(state(), "mode"));
        assertEquals(2, number(board(), "level"));
        assertEquals(120000, number(state(), "timeLimit"));
    }

    @Test
    public void marathonPiecesMoveTurnDropHoldAndClearRows() {
        toMenu(null, Phone.SOFT_RIGHT);
        toMatch(0);
        Object match = screen();
        // an O piece turns in place without changing its rotation: start on another one
        while (piece().getClass().getName().endsWith("OPiece")) drop();
        Object first = piece();
        int column = number(first, "column");
        phone.press(Phone.LEFT);
        expect(column - 1, first, "column");
        phone.press(Phone.RIGHT);
        expect(column, first, "column");
        phone.press(Phone.FIRE);
        expect(1, first, "rotation");
        // KEY_1 turns the other way, back to 0, leaving the column alone.
        phone.press(KEY_1);
        expect(0, first, "rotation");
        expect(column, first, "column");
        Object ghost = Phone.get(match, "ghostView");
        // a new piece's ghost shows once the board has stopped animating
        assertTrue(Phone.waitFor(2000, () -> (Boolean) Phone.get(ghost, "visible")));
        Object[] next = (Object[]) ((Object[]) Phone.get(match, "nextViews"))[0];
        // The first next view shows the very queue entry at bagIndex.
        assertSame(((Object[]) Phone.get(board(), "nextQueue"))[number(board(), "bagIndex")], Phone.get(next[0], "mover"));
        // soft drop scores a point a row, hold keeps the piece aside
        phone.hold(Phone.DOWN);
        assertTrue(Phone.waitFor(2000, () -> number(board(), "dropScore") > 0));
        phone.release(Phone.DOWN);
        phone.press(KEY_0);
        // The held piece is the same object that was falling.
        assertTrue(Phone.waitFor(2000, () -> Phone.get(board(), "heldPiece") == first));
        assertNotNull(Phone.get(Phone.get(match, "holdView"), "mover"));
        // hard drops, kept to the left, until the I piece comes (back from the hold if it was held)
        if (isI(first)) {
            drop();
            phone.press(KEY_0);
            assertTrue(Phone.waitFor(2000, () -> isI(piece())));
        }
        while (!isI(piece())) {
            moveTo(1);
            drop();
        }
        // stood up at the right wall, the I piece turns flat by moving a column off the wall
        Object i = piece();
        phone.press(Phone.FIRE);
        expect(1, i, "rotation");
        moveTo(9);
        phone.press(Phone.FIRE);
        expect(2, i, "rotation");
        expect(8, i, "column");
        // it completes the bottom row: one line, the tenth, and the level rises
        fillUnder(i, 1);
        // One line left before the level rises, so this clear levels up.
        Phone.set(board(), "linesToNextLevel", 1);
        int score = number(board(), "dropScore");
        phone.press(Phone.UP);
        assertTrue(Phone.waitFor(3000, () -> number(board(), "linesCleared") == 1));
        assertTrue(Phone.waitFor(1000, () -> "2".equals(text(Phone.get(match, "levelLabel")))));
        assertEquals(2, number(board(), "level"));
        // The line clear adds more than 100 over the drop points.
        assertTrue(number(board(), "dropScore") > score + 100);
    }

    @Test
    public void timeAttackEndsWhenTheTimeIsUpAndSprintAtFortyLinesKeepingTheTime() {
        toMenu(null, Phone.SOFT_RIGHT);
        toMatch(1);
        phone.press(Phone.UP);
        // Here the score field counts elapsed milliseconds: 119500 of the 120000 limit leaves half
        // a second.
        Phone.set(board(), "score", 119500);
        waitForEnd();
        assertTrue(((int[]) Phone.get(state(), "bestValues"))[3] > 0);
        toMenu(phone, Phone.SOFT_RIGHT);
        toMatch(2);
        // the sprint counts up from -40 lines: one short of forty, 61 seconds in
        Phone.set(board(), "linesCleared", -1);
        // 61000 ms elapsed is kept as a best of 61 seconds and shown as "01:01".
        Phone.set(board(), "score", 61000);
        fillUnder(piece(), 1);
        phone.press(Phone.UP);
        waitForEnd();
        assertEquals(61, ((int[]) Phone.get(state(), "bestValues"))[5]);
        toMenu(phone, Phone.SOFT_RIGHT);
        open(2, 21);
        assertEquals("01:01", text(value(14)));
    }

    @Test
    public void thePauseMenuResumesOpensSettingsAndQuitsAndOpensWhenTheMidletPauses() {
        toMenu(null, Phone.SOFT_RIGHT);
        toMatch(0);
        Object first = piece();
        phone.press(Phone.SOFT_RIGHT);
        waitFor(24);
        phone.press(Phone.FIRE);
        waitFor(17);
        assertSame(first, piece());
        // Pausing the MIDlet during a round brings up the pause menu on resume.
        phone.pause();
        phone.resume();
        waitFor(24);
        open(2, 23);
        // Both settings entries are inactive during a round.
        assertTrue(!(Boolean) Phone.get(value(9), "active") && !(Boolean) Phone.get(value(10), "active"));
        phone.press(Phone.SOFT_RIGHT);
        waitFor(24);
        // Quit asks first (25); FIRE confirms and returns to the main menu.
        open(3, 25);
        phone.press(Phone.FIRE);
        waitFor(20);
        // after the round the menus take FIRE as before it
        open(0, 19);
        open(0, 18);
    }

    @Test
    public void restartFromThePauseMenuPlaysAgainWithTheSameOptions() {
        toMenu(null, Phone.SOFT_RIGHT);
        open(0, 19);
        open(0, 18);
        // Two RIGHT presses here, and level 3 after the restart, show the options carried over
        // while the score starts again at 0.
        phone.press(Phone.RIGHT);
        phone.press(Phone.RIGHT);
        phone.press(Phone.SOFT_RIGHT);
        waitFor(22);
        phone.press(Phone.FIRE);
        waitFor(17);
        phone.press(Phone.UP);
        phone.press(Phone.SOFT_RIGHT);
        waitFor(24);
        open(1, 25);
        phone.press(Phone.FIRE);
        waitFor(17);
        assertEquals(3, number(board(), "level"));
        assertEquals(0, number(board(), "dropScore"));
    }

    @Test
    public void theDemoEndsTheRoundAtItsFourteenthPiece() {
        toMenu(null, Phone.SOFT_RIGHT);
        toMatch(0);
        // Capped at 20 pieces in case the round never ends; columns 4, 7 and 1 in turn spread the
        // stack.
        for (int n = 1; number(board(), "pendingResult") == 0 && n < 20; n++) {
            moveTo(1 + 3 * (n % 3));
            drop();
        }
        assertEquals(14, number(board(), "pieceCount"));
        assertEquals(6, number(board(), "pendingResult"));
        // the round ends as that piece comes down
        phone.press(Phone.UP);
        waitForEnd();
        assertEquals("DEMO", text(value(5)));
        phone.press(Phone.SOFT_RIGHT);
        Object canvas = phone.get("shell.DemoShell", "demoCanvas");
        // SOFT_RIGHT on the demo's dialog hands control back to the launcher's canvas.
        assertTrue(Phone.waitFor(3000, () -> (Integer) Phone.get(canvas, "screenState") == 9));
    }

    @Test
    public void aHoldAsTheFourteenthPieceComesStillEndsTheRound() {
        toMenu(null, Phone.SOFT_RIGHT);
        toMatch(0);
        for (int n = 1; number(board(), "pieceCount") < 13; n++) {
            moveTo(1 + 3 * (n % 3));
            drop();
        }
        // the thirteenth piece comes down and hold is pressed until it takes the fourteenth aside
        phone.press(Phone.UP);
        long end = System.currentTimeMillis() + 3000;
        // Hold is tapped until it catches the fourteenth piece, for at most 3 seconds.
        while (Phone.get(board(), "heldPiece") == null && System.currentTimeMillis() < end) {
            phone.hold(KEY_0);
            phone.release(KEY_0);
            Phone.sleep(3);
        }
        // Taking a piece aside draws a further one, so the count passes 14.
        assertTrue(number(board(), "pieceCount") >= 15);
        phone.press(Phone.UP);
        waitForEnd();
        assertEquals("DEMO", text(value(5)));
    }
}
