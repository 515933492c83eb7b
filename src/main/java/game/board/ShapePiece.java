/*
 * Models a four-cell T piece whose rotation 0 is a centre cell with neighbours above, left and
 * right. For each of four orientations it checks the board cells the piece would occupy after a
 * move and the cells just under it for falling. getSprite and getIndex both return 5.
 */
package game.board;

public final class ShapePiece extends Piece {
    public ShapePiece(Board board) {
        super(board);
        this.cellOffsetX[0] = 0;
        this.cellOffsetY[0] = 0;
        this.cellOffsetX[1] = 0;
        this.cellOffsetY[1] = -1;
        this.cellOffsetX[2] = -1;
        this.cellOffsetY[2] = 0;
        this.cellOffsetX[3] = 1;
        this.cellOffsetY[3] = 0;
    }

    /**
     * Tests the piece at column + dirX, row + dirY in targetOri. Orientation 1 has cells above,
     * centre, right and below; 2 has left, centre, right and below; 3 has above, left, centre and
     * below. A left cell needs x above 0, a right cell needs x below 9, and a cell below needs y
     * under 39.
     */
    public final boolean canMove(int dirX, int dirY, int targetOri) {
        Board board = this.board;
        short newX = (short) (this.column + dirX);
        short newY = (short) (this.row + dirY);
        boolean valid = true;
        switch (targetOri) {
            case 0:
                if (newX <= 0 || newX >= 9 || newY >= 40 || board.isFilled(newX, newY - 1) || board.hasBit(7, newX - 1, newY)) {
                    valid = false;
                }
                break;
            case 1:
                if (newX < 0 || newX >= 9 || newY >= 39 || board.isFilled(newX, newY - 1) || board.hasBit(3, newX, newY) || board.isFilled(newX, newY + 1)) {
                    valid = false;
                }
                break;
            case 2:
                if (newX <= 0 || newX >= 9 || newY >= 39 || board.hasBit(7, newX - 1, newY) || board.isFilled(newX, newY + 1)) {
                    valid = false;
                }
                break;
            case 3:
                if (newX <= 0 || newX >= 10 || newY >= 39 || board.isFilled(newX, newY - 1) || board.hasBit(3, newX - 1, newY) || board.isFilled(newX, newY + 1)) {
                    valid = false;
                }
        }

        return valid;
    }

    /**
     * Checks the cells one row under each lowest cell of the current rotation. Rotation 0 is
     * blocked at row 39, and the others, which reach row + 1, are blocked at row 38.
     */
    public final boolean canFall() {
        Board board = this.board;
        int currentX = this.column;
        int currentY = this.row;
        boolean blocked = false;
        switch (this.rotation) {
            case 0:
                if (currentY >= 39 || board.hasBit(7, currentX - 1, currentY + 1)) {
                    blocked = true;
                }
                break;
            case 1:
                if (currentY >= 38 || board.isFilled(currentX + 1, currentY + 1) || board.isFilled(currentX, currentY + 2)) {
                    blocked = true;
                }
                break;
            case 2:
                if (currentY >= 38 || board.hasBit(7, currentX - 1, currentY + 1) || board.isFilled(currentX, currentY + 2)) {
                    blocked = true;
                }
                break;
            case 3:
                if (currentY >= 38 || board.isFilled(currentX - 1, currentY + 1) || board.isFilled(currentX, currentY + 2)) {
                    blocked = true;
                }
        }

        return !blocked;
    }

    public final byte getSprite() {
        return 5;
    }

    public final int getIndex() {
        return 5;
    }
}
