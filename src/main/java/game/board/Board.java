/*
 * Keeps a playfield of 40 rows by 10 columns in which row 0 is the top and a column's height is 40
 * minus the row of its highest filled cell, so topRow is the highest occupied row and is 40 when
 * the field is empty. lockRows finds full rows and can drop the rows above into their place.
 * clearRow pushes every row up one and builds a new bottom row. Both keep topRow and heights in
 * step, and row events are reported as masks where bit k stands for row k + 16.
 */
package game.board;

public final class Board {
    public Track[] cells;
    public int[] heights;
    public short pieceX;
    public short pieceY;
    public boolean locked;
    public int topRow;
    public int rowMask;
    public int linesCleared;
    public boolean dirty;
    public int pieceIndex;

    public Board() {
        this.cells = new Track[40];
        this.heights = new int[10];
        this.pieceX = -1;
        this.pieceY = -1;
        this.topRow = 40;
        this.pieceIndex = -1;

        for (int n = 0; n < this.cells.length; n++) {
            this.cells[n] = new Track();
        }

        for (int n = 0; n < this.heights.length; n++) {
            this.heights[n] = 0;
        }
    }

    /**
     * Copies the grid, row mask, cleared-line count, top row and heights. The piece position,
     * piece index and the locked and dirty flags are left unchanged.
     */
    public final void copyFrom(Board board) {
        for (int n = 0; n < this.cells.length; n++) {
            this.cells[n].copyFrom(board.cells[n]);
        }

        this.rowMask = board.rowMask;
        this.linesCleared = board.linesCleared;
        this.topRow = board.topRow;

        for (int n = 0; n < this.heights.length; n++) {
            this.heights[n] = board.heights[n];
        }
    }

    public final boolean isFilled(int x, int y) {
        return this.cells[y].isSet(x);
    }

    /**
     * Tests several neighbouring columns at once because bit is shifted left by x. Bit 7 at x = 2
     * checks columns 2, 3 and 4 of row y, and bit 3 checks columns 2 and 3.
     */
    public final boolean hasBit(int bit, int x, int y) {
        Track track = this.cells[y];
        return (track.filled & bit << x) != 0;
    }

    /**
     * Scans only from topRow down, since rows above it are empty. A full row at index 16 or more
     * sets bit row - 16, so row 39 gives bit 23. Full rows above index 16 can still be dropped but
     * set no bit.
     */
    public final int lockRows(boolean clear) {
        int mask = 0;
        int row = this.topRow;

        while (row < 40) {
            if (this.cells[row].isFull()) {
                if (clear) {
                    // The row above is pulled into this index and the loop moves on, so that row
                    // is not checked a second time. It was already checked when the loop passed
                    // its old index.
                    this.shiftRowsDown(row);
                }

                int bit = row - 16;
                if (bit >= 0) {
                    mask |= 1 << bit;
                }
            }

            ++row;
        }

        this.linesCleared = 0;
        this.rowMask = mask;
        return mask;
    }

    /**
     * True only when order is above 16 and bit order - 16 is set; order 20 tests bit 4.
     */
    public static boolean testBit(int bits, int order) {
        return order > 16 && (bits & 1 << order - 16) != 0;
    }

    /**
     * Returns false and changes nothing if row 0 has any filled cell, because every row moves up
     * by one. Otherwise row 39 is rebuilt from clearMask, where bit n fills column n. For example,
     * 0b1111111011 fills every column except column 2.
     */
    public final boolean clearRow(short clearMask, boolean isCleared) {
        if (this.cells[0].hasAny()) {
            return false;
        } else {
            for (int n = 0; n < 39; n++) {
                this.cells[n].copyFrom(this.cells[n + 1]);
            }

            Track shifted;
            (shifted = this.cells[39]).filled = 0;

            for (int n = 0; n < 10; n++) {
                if ((clearMask & 1 << n) != 0) {
                    shifted.set(n, (byte) 7, (byte) 0);
                }
            }

            if (clearMask == 2047) {
                shifted.filled = clearMask;
            }

            if (isCleared) {
                ++this.linesCleared;
            }

            // The shift moved the highest occupied row up one index, so topRow follows it.
            --this.topRow;
            Board board = this;
            Track scratch = new Track();
            // Each empty row from topRow down is swapped with the nearest non-empty row below it.
            // The non-empty rows end up packed together from topRow downward.
            int stop = board.topRow;

            // move empty rows above the non-empty ones
            while (stop < 40) {
                if (!board.cells[stop].hasAny()) {
                    for (int n = stop + 1; n < 40; n++) {
                        if (board.cells[n].hasAny()) {
                            scratch.copyFrom(board.cells[stop]);
                            board.cells[stop].copyFrom(board.cells[n]);
                            board.cells[n].copyFrom(scratch);
                            break;
                        }
                    }
                }

                ++stop;
            }

            this.refreshHeights();
            return true;
        }
    }

    /**
     * Only raises a column's height. Row 35 gives height 5 when the column was lower, and in that
     * case topRow moves up to 35 if it was below it.
     */
    public final void updateHeight(int col, int row) {
        int height = 40 - row;
        if (height > this.heights[col]) {
            this.heights[col] = height;
            if (row < this.topRow) {
                this.topRow = row;
            }
        }
    }

    public final void setPosition(short x, short y) {
        this.pieceX = x;
        this.pieceY = y;
    }

    /**
     * The constructor sets both coordinates to -1, and only that pair counts as no piece.
     */
    public final boolean hasPiece() {
        return this.pieceX != -1 || this.pieceY != -1;
    }

    public final void shiftRowsDown(int row) {
        for (int n = row; n > 0; n--) {
            this.cells[n].copyFrom(this.cells[n - 1]);
        }

        // After rows shift down the top row is blank and topRow drops by one. The row moved into
        // place loses its down links (2) and the row below it its up links (8).
        this.cells[0].reset();
        ++this.topRow;
        this.refreshHeights();
        this.cells[row].clearLevel((byte) 2);
        if (row < 39) {
            this.cells[row + 1].clearLevel((byte) 8);
        }
    }

    /**
     * Scans down from startRow to the first filled cell in col. A hit at row 32 gives height 8,
     * and no hit leaves the height at 0.
     */
    public final void updateColumnHeight(int col, int startRow) {
        this.heights[col] = 0;
        int row = startRow;

        while (row < 40) {
            if (this.cells[row].isSet(col)) {
                this.heights[col] = 40 - row;
                break;
            }
            ++row;
        }
    }

    private void refreshHeights() {
        for(int n = 0; n < 10; ++n) {
            this.updateColumnHeight(n, this.topRow);
        }
    }

    /**
     * Counts set bits from bit startRow - 16 up to bit 23, which are the bits for rows startRow to
     * 39. For example, startRow 30 counts bits 14 to 23.
     */
    public static int countBits(int bits, int startRow) {
        int start;
        int rows = 40;
        int count = 0;
        start = startRow - 16;

        for(int n = start; n < rows - 16; n++) {
            if ((bits & 1 << n) != 0) {
                count++;
            }
        }

        return count;
    }
}
