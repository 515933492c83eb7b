/*
 * Defines a four-cell piece, with index and sprite 4, whose cells sit at offsets (0,0), (0,-1),
 * (-1,0) and (1,-1) from its column and row. canMove and canFall test only the board cells each
 * rotation could collide with, plus column and row limits. Some tests use isFilled and others use
 * hasBit with 3.
 */
package game.board;

public final class WalkerPiece extends Piece {
    public WalkerPiece(Board board) {
        super(board);
        this.cellOffsetX[0] = 0;
        this.cellOffsetY[0] = 0;
        this.cellOffsetX[1] = 0;
        this.cellOffsetY[1] = -1;
        this.cellOffsetX[2] = -1;
        this.cellOffsetY[2] = 0;
        this.cellOffsetX[3] = 1;
        this.cellOffsetY[3] = -1;
    }
    public final int getIndex() { return 4; }
    public final byte getSprite() { return 4; }

    /**
     * n and n2 shift the column and row, and n3 is the target rotation. Each case checks the
     * column range (1 to 8, 0 to 8 or 1 to 9), a row limit of 40 or 39, and two or three board
     * cells next to the shifted position.
     */
    public final boolean canMove(final int n, final int n2, final int n3) {
        final Board piece = this.board;
        final short n4 = (short)(this.column + n);
        final short n5 = (short)(this.row + n2);
        boolean b = true;
        switch (n3) {
            case 0: {
                if (n4 > 0 && n4 <= 8 && n5 < 40 && !piece.hasBit(3, n4, n5 - 1) && !piece.hasBit(3, n4 - 1, n5)) {
                    break;
                }
                b = false;
                break;
            }
            case 1: {
                if (n4 >= 0 && n4 <= 8 && n5 < 39 && !piece.isFilled(n4, n5 - 1) && !piece.hasBit(3, n4, n5) && !piece.isFilled(n4 + 1, n5 + 1)) {
                    break;
                }
                b = false;
                break;
            }
            case 2: {
                if (n4 > 0 && n4 <= 8 && n5 < 39 && !piece.hasBit(3, n4, n5) && !piece.hasBit(3, n4 - 1, n5 + 1)) {
                    break;
                }
                b = false;
                break;
            }
            case 3: {
                if (n4 > 0 && n4 <= 9 && n5 < 39 && !piece.isFilled(n4 - 1, n5 - 1) && !piece.hasBit(3, n4 - 1, n5) && !piece.isFilled(n4, n5 + 1)) {
                    break;
                }
                b = false;
                break;
            }
        }
        return b;
    }

    /**
     * Rotation 0 spans rows row-1 to row, so it stops at row 39. The other rotations reach row+1,
     * so they stop at row 38. Each case also checks the cells directly beneath the lowest cells,
     * for example column+1 at row and column-1 at row+1 for rotation 0.
     */
    public final boolean canFall() {
        final Board piece = this.board;
        final short column = this.column;
        final short row = this.row;
        boolean b = true;
        switch (this.rotation) {
            case 0: {
                if (row >= 39 || piece.isFilled(column + 1, row) || piece.hasBit(3, column - 1, row + 1)) {
                    b = false;
                    break;
                }
                break;
            }
            case 1: {
                if (row >= 38 || piece.isFilled(column, row + 1) || piece.isFilled(column + 1, row + 2)) {
                    b = false;
                    break;
                }
                break;
            }
            case 2: {
                if (row >= 38 || piece.isFilled(column + 1, row + 1) || piece.hasBit(3, column - 1, row + 2)) {
                    b = false;
                    break;
                }
                break;
            }
            case 3: {
                if (row >= 38 || piece.isFilled(column - 1, row + 1) || piece.isFilled(column, row + 2)) {
                    b = false;
                    break;
                }
                break;
            }
        }
        return b;
    }
}
