/*
 * Runs the match rules without any screens. setUp builds a bare TetrisGame around a fresh Channel,
 * plants the two decoders the rules read and registers the game on MainCanvas. Each test then
 * starts a mode on the Channel, takes a panel's TetrisBoard and shapes its Board directly with
 * fill. It places and locks pieces with place and lock, which tick the board as the match does,
 * and checks scores, levels, results and bestValues against worked numbers.
 */
package game.board;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;

import app.engine.GameContext;
import app.engine.IntBuffer;
import app.engine.KeyHandler;
import app.engine.MainCanvas;
import app.engine.ObjectDecoder;
import app.engine.Sequencer;
import app.tetris.TetrisBoard;

/** The match rules, driven through Channel and TetrisBoard the way the match screen drives them. */
public class MatchTest {
    private Channel match;

    @Before
    public void setUp() throws Exception {
        // TetrisGame's constructor opens the resource archive; the rules need only its match state
        // and decoders 26 (computer weights) and 27 (rotation kicks), which are planted here.
        MainCanvas.gameController = new GameContext();
        MainCanvas.gameController.mode = 123456789; // the random seed, which the game takes from the clock
        Field unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
        unsafe.setAccessible(true);
        Object u = unsafe.get(null);
        // allocateInstance makes the TetrisGame without running any constructor, so every field
        // stays at its default unless this method sets it.
        TetrisGame game = (TetrisGame) u.getClass().getMethod("allocateInstance", Class.class).invoke(u, TetrisGame.class);
        game.timeline = new Sequencer();
        set(TetrisGame.class, game, "gameState", match = new Channel());
        ObjectDecoder[] decoders = new ObjectDecoder[38];
        IntBuffer weights = ints(100, 1, 1, 50, 0, 0, 0);
        decoders[26] = decoder(weights, weights);
        // (x, y) tries per rotation; from rotation 1 to 2 the second try moves one column right.
        IntBuffer kicks = ints(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 1, 1, 0, -2, 1, -2,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0, -1, 1, 0, -2, -1, -2);
        decoders[27] = decoder(kicks, kicks);
        set(TetrisGame.class, game, "decoders", decoders);
        MainCanvas.gameController.canvasState = game;
        MainCanvas.screen = game;
    }

    @Test
    public void clearsScoreByRowsSpinAndBackToBackAndTheLevelRisesEveryTenLines() {
        match.setLevel(1);
        match.resetCounters();
        TetrisBoard board = match.panels[0].getCounter();
        Board grid = board.getGrid();
        for (int i = 0; i < 2; i++) {
            // Rows 36 to 39 are full except column 9, so the piece dropped there in rotation 1
            // completes all four rows.
            for (int row = 36; row < 40; row++) fill(grid, row, 0, 8);
            drop(board, 0, 1, 9, 37);
        }
        // The first four-row clear scores 800 at level 1; the second, straight after another
        // four-row clear, scores 1200.
        assertEquals(800 + 1200, board.getDropScore());
        fill(grid, 39, 0, 5);
        // Row 39 is full from column 0 to 5, and the flat piece at column 7 fills the rest. That
        // single line adds 100 for 2100, making nine lines, so the level stays 1.
        drop(board, 0, 0, 7, 39);
        assertEquals(2100, board.getDropScore());
        assertEquals(1, board.getLevel());
        // A T turned in place into its slot under an overhang: a T-spin double, the 11th line.
        fill(grid, 39, 0, 3);
        fill(grid, 39, 5, 9);
        fill(grid, 38, 0, 2);
        fill(grid, 38, 6, 9);
        fill(grid, 37, 3, 3);
        place(board, 5, 3, 4, 38);
        board.movePiece(3);
        lock(board);
        // The double adds 1200, from 2100 to 3300, and brings the total to 11 lines, so the level
        // is now 2.
        assertEquals(3300, board.getDropScore());
        assertEquals(2, board.getLevel());
        fill(grid, 39, 0, 5);
        drop(board, 0, 0, 7, 39);
        // At level 2 a single adds 200, twice what it gave at level 1.
        assertEquals(3500, board.getDropScore());
        assertEquals(12, board.getLinesCleared());
    }

    @Test
    public void aRotationAgainstTheWallKicksThePieceOff() {
        match.setLevel(1);
        match.resetCounters();
        TetrisBoard board = match.panels[0].getCounter();
        // At column 0 the turn cannot happen in place, so the second kick try is taken and the
        // piece ends at column 1.
        place(board, 5, 1, 0, 20);
        board.movePiece(2);
        assertEquals(2, board.getCurrentPiece().rotation);
        assertEquals(1, board.getCurrentPiece().column);
    }

    @Test
    public void theBagDealsEachPieceOncePerSevenAndTheCacheKeepsTypes() {
        match.setLevel(1);
        match.resetCounters();
        TetrisBoard board = match.panels[0].getCounter();
        for (int bag = 0; bag < 2; bag++) {
            boolean[] seen = new boolean[7];
            for (int i = 0; i < 7; i++) {
                int type = board.takeNextPiece().getIndex();
                assertFalse(seen[type]);
                seen[type] = true;
            }
        }
        for (int type = 0; type < 7; type++) {
            // Each type is recycled and then created again; the created piece must still report
            // that type's index.
            board.recyclePiece(board.createPiece(type));
            assertEquals(type, board.createPiece(type).getIndex());
        }
    }

    @Test
    public void versusSendsGarbageToTheOtherSideAndTheTimeLimitDecides() {
        match.mode = 3;
        match.startDual(1, (byte) 0, 0, false);
        match.resetCounters();
        TetrisBoard human = match.panels[0].getCounter();
        TetrisBoard computer = match.panels[1].getCounter();
        for (int i = 0; i < 7; i++) assertEquals(human.peekNext(i).getIndex(), computer.peekNext(i).getIndex());
        fill(human.getGrid(), 38, 0, 7);
        fill(human.getGrid(), 39, 0, 7);
        // Columns 8 and 9 are all that is missing from rows 38 and 39, so the human's piece clears
        // two lines and sends them across.
        drop(human, 3, 0, 8, 39);
        drop(computer, 3, 0, 0, 39);
        // The computer's piece lands on top of two garbage rows. Row 39 has nine of its ten cells
        // filled, and the piece's lower row sits at row 37 in columns 0 and 1, the mask 0x3.
        assertEquals(9, Integer.bitCount(computer.getGrid().cells[39].filled));
        assertEquals(0x3, computer.getGrid().cells[37].filled);
        // 120000 ms on the human's panel reaches the time limit, and the result is counted in
        // bestValues[7].
        match.panels[0].update(120000);
        assertEquals(2, computer.getRowsPending());
        assertEquals(1, match.bestValues[7]);
    }

    @Test
    public void eachModeEndsOnItsGoal() {
        match.setLevel(1);
        match.resetCounters();
        TetrisBoard board = match.panels[0].getCounter();
        // 149 lines plus one single makes 150, which ends the round with result 4; bestValues[0]
        // keeps the 100 points scored.
        board.setLinesCleared(149);
        fill(board.getGrid(), 39, 0, 5);
        drop(board, 0, 0, 7, 39);
        assertEquals(4, board.getPendingResult());
        assertEquals(100, match.bestValues[0]);

        match.mode = 1;
        match.setLevelTimed(1);
        match.resetCounters();
        board = match.panels[0].getCounter();
        // 119999 ms gives no result yet; one more millisecond reaches 120000 and sets result 6.
        match.panels[0].update(119999);
        assertEquals(0, board.getPendingResult());
        match.panels[0].update(1);
        assertEquals(6, board.getPendingResult());

        match.mode = 2;
        match.setLevelPaused(1);
        match.resetCounters();
        board = match.panels[0].getCounter();
        match.panels[0].update(30000);
        // Sprint lines count up to zero; from -1 one single ends the round with result 4, and
        // bestValues[5] stores the 30000 ms played as 30.
        board.setLinesCleared(-1);
        fill(board.getGrid(), 39, 0, 5);
        drop(board, 0, 0, 7, 39);
        assertEquals(4, board.getPendingResult());
        assertEquals(30, match.bestValues[5]);
    }

    @Test
    public void theComputerTakesThePlacementThatClearsALine() {
        match.mode = 3;
        match.startDual(1, (byte) 0, 1, false);
        match.resetCounters();
        TetrisBoard computer = match.panels[1].getCounter();
        fill(computer.getGrid(), 39, 0, 8);
        computer.nextQueue[computer.bagIndex] = computer.createPiece(0);
        // Each pass fires a timeline event and gives the computer's panel 50 ms. The loop stops at
        // 100 passes or once the step count leaves zero.
        for (int i = 0; i < 100 && computer.getStepCount() == 0; i++) {
            KeyHandler.getTimeline().onEvent(0, 0);
            match.panels[1].update(50);
        }
        assertEquals(1, computer.getLinesCleared());
    }

    private static void fill(Board grid, int row, int from, int to) {
        for (int column = from; column <= to; column++) {
            grid.cells[row].set(column, (byte) 7, (byte) 0);
            grid.updateHeight(column, row);
        }
    }

    /** Makes a piece the falling one; a timeline tick hands it the kick table, as in the match. */
    private static void place(TetrisBoard board, int type, int rotation, int column, int row) {
        Piece piece = board.createPiece(type);
        piece.rotation = rotation;
        piece.setPosition((short) column, (short) row);
        board.currentPiece = piece;
        KeyHandler.getTimeline().onEvent(0, 0);
    }

    /** Hard-drops the falling piece and runs the lock, the line clear and the end checks. */
    private static void lock(TetrisBoard board) {
        board.hardDrop();
        // There are up to eight ticks of 125 ms, 1000 ms in all, stopping early once the board
        // reports state 1.
        for (int i = 0; i < 8 && board.getState() != 1; i++) board.tick(125);
    }

    private static void drop(TetrisBoard board, int type, int rotation, int column, int row) {
        place(board, type, rotation, column, row);
        lock(board);
    }

    private static IntBuffer ints(int... values) {
        IntBuffer buffer = new IntBuffer();
        // The buffer keeps the given array itself and counts all of its values.
        buffer.data = values;
        buffer.count = values.length;
        return buffer;
    }

    private static ObjectDecoder decoder(Object... values) throws Exception {
        ObjectDecoder decoder = new ObjectDecoder();
        set(ObjectDecoder.class, decoder, "values", values);
        set(ObjectDecoder.class, decoder, "state", (byte) 6);
        return decoder;
    }

    private static void set(Class<?> type, Object target, String name, Object value) throws Exception {
        // getDeclaredField finds only fields declared on the given class, so the declaring class
        // must be passed.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(target, value);
    }
}
