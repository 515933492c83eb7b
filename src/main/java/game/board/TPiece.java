/*
 * Defines the T-shaped piece: four cells at offsets (0,0), (1,0), (-1,0) and (1,-1) from its
 * column and row. It adds collision tests against the board's isFilled and hasBit for moving into
 * one of four orientations and for falling one row. The bounds checks imply columns 0 to 9 and
 * rows up to 39. Both sprite and index are 2.
 */
package game.board;

public final class TPiece extends Piece
{

    public TPiece(Board board)
    {
        super(board);
        cellOffsetX[0] = 0;
        cellOffsetY[0] = 0;
        cellOffsetX[1] = 1;
        cellOffsetY[1] = 0;
        cellOffsetX[2] = -1;
        cellOffsetY[2] = 0;
        cellOffsetX[3] = 1;
        cellOffsetY[3] = -1;
    }

    /**
     * Tests the piece at column + dx and row + dy in orientation dir. Each case keeps the cells
     * used by that orientation on the board and checks only the cells it lists. An unknown dir
     * always returns true.
     */
    public final boolean canMove(int dx, int dy, int dir)
    {
        Board board = super.board;
        short s = (short)(super.column + dx);
        short s1 = (short)(super.row + dy);
        switch(dir)
        {
        case 0: // '\0'
            // Cells reach from column s-1 to s+1 here, so s must be 1 to 8.
            return s > 0 && s < 9 && s1 <= 39 && !board.isFilled(s + 1, s1 - 1) && !board.hasBit(7, s - 1, s1);

        case 1: // '\001'
            return s >= 0 && s < 9 && s1 < 39 && !board.isFilled(s, s1 - 1) && !board.isFilled(s, s1) && !board.hasBit(3, s, s1 + 1);

        case 2: // '\002'
            return s > 0 && s < 9 && s1 < 39 && !board.hasBit(7, s - 1, s1) && !board.isFilled(s - 1, s1 + 1);

        case 3: // '\003'
            return s > 0 && s <= 9 && s1 < 39 && !board.hasBit(3, s - 1, s1 - 1) && !board.isFilled(s, s1) && !board.isFilled(s, s1 + 1);
        }
        return true;
    }

    /**
     * Checks the cells just below the current orientation's lowest cells. Orientation 0 only needs
     * row < 39, while the others reach one row lower, so they need row < 38.
     */
    public final boolean canFall()
    {
        Board board = super.board;
        short s = super.column;
        short s1 = super.row;
        switch(super.rotation)
        {
        case 0: // '\0'
            return s1 < 39 && !board.hasBit(7, s - 1, s1 + 1);

        case 1: // '\001'
            return s1 < 38 && !board.hasBit(3, s, s1 + 2);

        case 2: // '\002'
            return s1 < 38 && !board.hasBit(7, s - 1, s1 + 1) && !board.isFilled(s - 1, s1 + 2);

        case 3: // '\003'
            return s1 < 38 && !board.isFilled(s - 1, s1) && !board.isFilled(s, s1 + 2);
        }
        return true;
    }

    public final byte getSprite()
    {
        return 2;
    }

    public final int getIndex()
    {
        return 2;
    }
}
