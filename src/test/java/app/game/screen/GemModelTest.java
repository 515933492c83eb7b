package app.game.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import phone.Phone;

/** The gem game driven as PlayScreen drives it: pick, swap, and a frame's advance. */
public class GemModelTest {
    private static Phone phone;

    /** Rows of kinds (r + 2c) % 7: no line and no move. */
    private static final String[] STUCK = {
        "02461350", "13502461", "24613502", "35024613", "46135024", "50246135", "61350246", "02461350"};

    @BeforeClass
    public static void boot() {
        // The saves go to the phone's record stores.
        phone = new Phone("phone.BlankMidlet");
    }

    @AfterClass
    public static void shutDown() {
        phone.destroy();
    }

    /** A game in the given mode, in play on the given rows, with the cells changed as "row col kind". */
    private static GemModel game(int mode, String[] rows, int... changes) {
        GemModel game = new GemModel((byte) mode, false, false);
        // Fills the 64 cells row by row from the digits: cell i is row i / 8, column i % 8.
        for (int i = 0; i < 64; i++) game.applyMove(i, rows[i / 8].charAt(i % 8) - '0');
        for (int i = 0; i < changes.length; i += 3)
            game.applyMove(changes[i] * 8 + changes[i + 1], changes[i + 2]);
        // The phase is set only after all cells are written.
        game.setPhase(GemModel.READY);
        return game;
    }

    /** Frames until the board is settled. */
    private static void settle(GemModel game) {
        // 200 frames of 50 ms cap the wait at 10 s, so a board that never settles ends the loop
        // instead of hanging, and the asserts then fail.
        for (int i = 0; i < 200 && game.getState() != GemModel.READY; i++) game.advance(50);
    }

    @Test
    public void aSwapThatMakesALineClearsItScoresAndRefillsOneThatMakesNoneIsUndone() {
        // Row 7 reads 0 0 4 with a 0 above the 4: swapping the 0 down makes 0 0 0.
        GemModel game = game(1, STUCK, 7, 1, 0, 6, 2, 0);
        game.select(0, 1);
        // A swap that makes no line returns false; once settled, both cells hold their kinds again
        // and nothing is scored.
        assertFalse(game.moveCard(3, 0, 1));
        settle(game);
        assertEquals(0, game.cellAt(0, 0));
        assertEquals(2, game.cellAt(0, 1));
        assertEquals(0, game.getScore());

        game.select(6, 2);
        assertEquals(GemModel.PICKED, game.getState());
        assertTrue(game.moveCard(-1, 6, 2));
        settle(game);
        // At least 3 gems at 10 points; refills may add more.
        assertTrue(game.getScore() >= 30);
        assertEquals(1, game.getMoves());
        // Cleared cells are refilled, keeping all 64.
        assertEquals(64, game.size());
        assertTrue(game.hasMoves());
    }

    @Test
    public void aLineMadeByFallingGemsScoresAgainAsACombo() {
        // Column 0 gets 1 1 1 at the bottom; the 4 above it then falls into row 7's 4 4.
        GemModel game = game(1, STUCK, 4, 0, 4, 5, 0, 1, 6, 0, 1, 7, 0, 4, 7, 1, 1);
        game.select(7, 0);
        assertTrue(game.moveCard(-3, 7, 0));
        settle(game);
        // 3 gems at 10 points, then 3 more at twice that.
        assertTrue(game.getScore() >= 90);
    }

    @Test
    public void aBoardWithNoMoveLeftIsDealtAgain() {
        GemModel game = game(2, STUCK);
        // STUCK has no move, so committing deals a new board.
        assertFalse(game.hasMoves());
        game.commit();
        settle(game);
        assertTrue(game.hasMoves());
    }

    @Test
    public void aSavedGameResumesWithTheSameBoardAndScoreAndAnEndedOneDoesNot() {
        GemModel game = game(2, STUCK, 7, 1, 0, 6, 2, 0);
        game.select(6, 2);
        game.moveCard(-1, 6, 2);
        settle(game);
        // The 13 given to setCell comes back as the resumed game's start level.
        game.setCell(13);
        game.next();

        // The third argument resumes from the save the first game left in the record store.
        GemModel resumed = new GemModel((byte) 2, false, true);
        for (int i = 0; i < 64; i++) assertEquals(game.cellAt(i / 8, i % 8), resumed.cellAt(i / 8, i % 8));
        assertEquals(game.getScore(), resumed.getScore());
        assertEquals(1, resumed.getMoves());
        assertEquals(13, resumed.getStartLevel());

        // After stop the save is gone, so the next resumed game starts at score 0.
        resumed.stop();
        assertTrue(resumed.isDone());
        assertEquals(0, new GemModel((byte) 2, false, true).getScore());
    }
}
