/*
 * Plays a falling-block board automatically by searching column by column for the cheapest landing
 * of each piece and steering the live piece there. handleCommand with code 2 resets the search and
 * copies the live grid into a private scratch board. On each timer interval, update test-drops the
 * current piece in one more column for every distinct rotation and scores the result with weights
 * from cellTable. It then moves the real piece one step toward the best column and rotation found
 * so far. Once ten columns are tried or the piece has fallen too low, it releases the piece and
 * sets spawnPending, which halts steering until the next reset.
 */
package game.board;

import app.audio.TurnController;
import app.engine.IntBuffer;
import app.engine.MathUtil;
import app.engine.ObjectDecoder;

public final class GameScreen extends TurnController {
    /**
     * Seven weights, indexed 0 to 6: covered-cell penalty, height, extra bumpiness, cleared rows,
     * and bonuses for two, three or four nearly full rows.
     */
    private IntBuffer cellTable;
    /**
     * Bumpiness of the grid when the piece arrived; each candidate's bumpiness is scored relative
     * to it.
     */
    private int heuristicScore;
    /**
     * Lowest score found for this piece, reset to 65535 so that any smaller score replaces it.
     */
    private int bestScore;
    private Piece currentPiece;
    private Board field;
    /**
     * Number of columns already tried for this piece; at 10 the search ends.
     */
    private short placement;
    private short targetColumn;
    private short targetRotation;
    /**
     * Start offset for the column scan, advanced by 7 modulo 10 per piece so that successive
     * pieces begin in different columns.
     */
    private int pieceIndex;
    private int elapsed2;
    private byte speedLevel;
    /**
     * Row mask returned by lockRows for the last trial. Nonzero means rows were cleared, so the
     * scratch board must be recopied before the next trial.
     */
    private int dirty;
    private boolean spawnPending;

    public final void update(int i) {
        int interval;
        this.elapsed2 += i;
        // Speed levels 0, 1 and 2 give intervals of 120, 100 and 180; at level 0, an elapsed total
        // of 250 runs two steps and leaves 10.
        switch (this.speedLevel) {
            case 0:
                interval = 120;
                break;
            case 1:
                interval = 100;
                break;
            case 2:
                interval = 180;
                break;
            default:
                interval = 0;
        }
        int limit = interval;
        Piece pc = this.counter.getCurrentPiece();

        while (this.elapsed2 >= limit) {
            if (this.spawnPending) {
                break;
            }
            this.elapsed2 -= limit;
            // Scanning stops once the live piece reaches row 28, and from then on it only heads
            // for the best target found so far.
            if (this.placement != 10 && pc.row < 28) {
                // Column tried in this step; for example, pieceIndex 7 and placement 5 give column
                // 2.
                short currentBoardIdx = (short) ((this.placement + this.pieceIndex) % 10);

                int pieceType = this.counter.getCurrentPiece().getIndex();
                // Types 0, 4 and 6 try 2 rotations, type 3 tries 1, and every other type tries 4.
                int rotations = (pieceType == 0 || pieceType == 4 || pieceType == 6) ? 2 :
                        pieceType == 3 ? 1 : 4;

                for (int rot = 0; rot < rotations; rot++) {
                    int resetField;

                    // A trial that cleared rows cannot be undone by the cell removal below, so the
                    // whole scratch board is recopied from the live grid.
                    if (this.dirty != 0) {
                        this.field.copyFrom(this.counter.getGrid());
                        resetField = 0;
                    } else {
                        resetField = this.dirty;
                    }

                    this.dirty = resetField;

                    boolean placed = false;

                    this.currentPiece.copyFrom(this.counter.getCurrentPiece());
                    Piece tempPiece = this.currentPiece;
                    // The trial starts three rows above the scratch board's top row and is dropped
                    // only if the rotation fits there.
                    tempPiece.setPosition(currentBoardIdx, (short) (this.field.topRow - 3));

                    if (tempPiece.canMove(0, 0, rot)) {
                        tempPiece.rotation = rot;

                        while (tempPiece.fall()) {
                            // intentional empty body
                        }

                        int yOffset = 0;

                        while (true) {
                            if (yOffset >= 4) {
                                break;
                            }

                            int x = tempPiece.column + tempPiece.getCellX(yOffset);

                            int blockY = tempPiece.row + tempPiece.getCellY(yOffset);

                            Board fld = tempPiece.board;
                            // Sets the four cells as bits in the row masks of the piece's board
                            // (the one passed to copyPiece) and raises the column heights.
                            fld.cells[blockY].filled |= 1 << x;
                            fld = tempPiece.board;
                            fld.updateHeight(x, blockY);

                            yOffset += 1;
                        }

                        // Cleared rows come back as a bit mask, which the scoring and the undo
                        // step below both read.
                        this.dirty = this.field.lockRows(true);
                        placed = true;
                    }

                    if (placed) {
                        int[] heights = this.field.heights;

                        // a cell of the piece with a gap below it once the full rows are gone
                        boolean covered = false;
                        for (int cell = 0; cell < 4; cell++) {
                            int x = tempPiece.column + tempPiece.getCellX(cell);
                            int y = tempPiece.row + tempPiece.getCellY(cell);
                            int below;
                            if (!Board.testBit(this.dirty, y) && (below = y + Board.countBits(this.dirty, y + 1)) + 1 < 40) {
                                if (!tempPiece.board.cells[below + 1].isSet(x)) {
                                    covered = true;
                                    break;
                                }
                            }
                        }

                        // Lower is better: the covered-cell, height and bumpiness terms are added,
                        // and the cleared-row and well terms are subtracted.
                        int holeScore = covered ? this.cellTable.data[0] : 0;
                        // Rows count from 0 at the top of a 40-row field, so a landing row of 30
                        // costs 10 times weight 1.
                        int heightScore = (40 - this.currentPiece.row) * this.cellTable.data[1];
                        int bumps = bumpiness(heights);
                        // Only bumpiness above the spawn-time value costs; a flatter result gives
                        // a negative term.
                        int bumpScore = (bumps - this.heuristicScore) * this.cellTable.data[2];
                        int lineScore = Board.countBits(this.dirty, 16) * this.cellTable.data[3];

                        int lowest = 0;
                        for (int iy = 1; iy < 10; iy++) {
                            if (heights[iy] < heights[lowest]) {
                                lowest = iy;
                            }
                        }
                        // Starting from the neighbour of lowest ensures the second pick differs
                        // from it even when all heights tie.
                        int second = (lowest + 1) % 10;
                        for (int ix = 0; ix < 10; ix++) {
                            if (ix != lowest && heights[ix] < heights[second]) {
                                second = ix;
                            }
                        }
                        boolean[] wellRows = new boolean[4];
                        for (int ix = 0; ix < 4; ix++) {
                            wellRows[ix] = false;
                        }

                        // wellRows is a ring of the last four rows scanned, so run is the number
                        // of those four with exactly nine filled cells. The scan covers rows from
                        // 40 minus the second-lowest height up to the lowest column's surface:
                        // heights 2 and 6 scan rows 34 to 37.
                        int slot = 0;
                        int run = 0;
                        boolean twoRows = false;
                        boolean threeRows = false;
                        boolean fourRows = false;

                        // count consecutive rows between the two lowest columns that miss only one cell
                        for (int row = 40 - heights[second]; row < 40 - heights[lowest]; row++) {
                            int filled = 0;
                            for (int col = 0; col < 10; col++) {
                                if (this.field.cells[row].isSet(col)) {
                                    filled++;
                                }
                            }

                            if (wellRows[slot]) {
                                run--;
                            }

                            if (filled == 9) {
                                wellRows[slot] = true;
                                run++;
                            } else {
                                wellRows[slot] = false;
                            }

                            if (++slot == 4) {
                                slot = 0;
                            }

                            if (run == 2) {
                                twoRows = true;
                            }
                            if (run == 3) {
                                threeRows = true;
                            }
                            if (run == 4) {
                                fourRows = true;
                            }
                        }

                        // Only the largest window found earns a bonus, using weight 6, 5 or 4 for
                        // four, three or two rows.
                        int wellScore = 0;
                        if (fourRows) {
                            wellScore = this.cellTable.data[6];
                        } else if (threeRows) {
                            wellScore = this.cellTable.data[5];
                        } else if (twoRows) {
                            wellScore = this.cellTable.data[4];
                        }

                        int score = holeScore + heightScore + bumpScore - (lineScore + wellScore);

                        // Ties keep the earlier candidate, because only a strictly lower score
                        // moves the target.
                        if (score < this.bestScore) {
                            this.bestScore = score;
                            this.targetColumn = currentBoardIdx;
                            this.targetRotation = (short) rot;
                        }

                        // take the trial piece back out when no rows were cleared
                        if (this.dirty == 0) {
                            Piece undo = this.currentPiece;
                            for (int cell = 0; cell < 4; cell++) {
                                int x = undo.column + undo.getCellX(cell);
                                int y = undo.row + undo.getCellY(cell);
                                undo.board.cells[y].filled &= ~(1 << x);
                                Board board = undo.board;
                                // If the removed cell was the top of its column, that column's
                                // height is recomputed from the row below it.
                                if (40 - y == board.heights[x]) {
                                    board.updateColumnHeight(x, y + 1);
                                }
                            }
                            // Restores topRow from the live grid, because the trial placement may
                            // have moved it.
                            this.field.topRow = this.counter.getGrid().topRow;
                        }
                    }
                }

                // Each interval tries one column and then moves the live piece one step, so
                // steering toward early results starts before the later columns are tried.
                this.placement++;
                moveToTarget(pc);
                continue;
            }

            // Once the search is finished and the piece matches the target, it is hard-dropped
            // only at speed level 1 when canHold is true and the controls are not reversed.
            // Otherwise soft drop is set to canHold's result.
            if (pc.column == this.targetColumn && pc.rotation == this.targetRotation) {
                if (this.speedLevel == 1 && !this.isReversed() && this.canHold()) {
                    this.counter.hardDrop();
                } else {
                    this.counter.setSoftDrop(this.canHold());
                }
                this.spawnPending = true;
                continue;
            }
            moveToTarget(pc);
        }

        super.update(i);
    }

    public final void handleCommand(int i, int i1, int i2) {
        switch (i) {
            // New piece: resets the search, snapshots the live grid into the scratch board, binds
            // the trial piece to that board, and records the baseline bumpiness.
            case 0x00000002: {
                this.pieceIndex = (this.pieceIndex + 7) % 10;
                this.placement = 0;
                this.bestScore = 65535;
                this.counter.setSoftDrop(false);
                this.spawnPending = false;
                this.field.copyFrom(this.counter.getGrid());
                final Piece temp = this.counter.copyPiece(this.currentPiece, this.counter.getCurrentPiece(), this.field);
                this.currentPiece = temp;
                this.heuristicScore = bumpiness(this.field.heights);
            }
            break;
            case 0x0000000F:
            case 0x00000005:
                // Codes 15 and 5 stop steering until the next code 2.
                this.spawnPending = true;
                break;
        }

        super.handleCommand(i, i1, i2);
    }

    private void moveToTarget(final Piece piece) {
        // Moves one column per call: direction 0 when the piece's column is greater than the
        // target, 1 when it is smaller. The rotation advances one step with direction 2 and sets
        // flag 14.
        if (this.targetColumn != piece.column) {
            this.counter.movePiece(piece.column > this.targetColumn ? 0 : 1);
        }
        if (this.targetRotation != piece.rotation) {
            this.counter.movePiece(2);
            super.setFlag(14);
        }
    }

    /**
     * Sums the absolute height differences of the nine adjacent column pairs; heights 3, 5, 5, 2
     * followed by six columns of 2 give 2 + 0 + 3 = 5.
     */
    private static int bumpiness(final int[] heights) {
        int total = 0;
        for (int i = 0; i < 9; i++) {
            total += MathUtil.abs(heights[i] - heights[i + 1]);
        }
        return total;
    }

    public GameScreen(Channel channel, byte title, byte speed, Board counter) {
        super(channel, (byte) 1, counter);
        this.speedLevel = speed;
        this.spawnPending = true;
        ObjectDecoder setup = TetrisGame.getInstance().getScreen((byte) 26, false);
        Channel ch = super.channel;
        // Channel mode 4 uses weight table 1 of screen 26, and every other mode uses table 0.
        byte b = (ch.mode == 4) ? (byte) 1 : 0;
        this.cellTable = (IntBuffer) setup.getValue(b);
        this.field = new Board();
    }

    private boolean canHold() {
        // True only in phase 5 below level 10.
        return (this.getPhase() == 5 && this.counter.getLevel() < 10);
    }

    // executes a game command
    public final void handleCommandSimple(int index, int dir) {
        this.handleCommand(index, dir, -1);
    }
}
