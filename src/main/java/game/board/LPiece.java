/*
 * Defines collision tests for a four-cell piece whose rotation-0 cells sit at (-1,-1), (0,-1),
 * (0,0) and (1,0) from the pivot. canMove tests a candidate position and rotation by mixing 2-bit
 * masks (value 3, two side-by-side cells) with single-cell checks. canFall tests only the cells
 * directly beneath the lowest cell in each occupied column.
 */
package game.board;

public final class LPiece extends Piece {
   public LPiece(Board board) {
      super(board);
      this.cellOffsetX[0] = 0;
      this.cellOffsetY[0] = 0;
      this.cellOffsetX[1] = 0;
      this.cellOffsetY[1] = -1;
      this.cellOffsetX[2] = 1;
      this.cellOffsetY[2] = 0;
      this.cellOffsetX[3] = -1;
      this.cellOffsetY[3] = -1;
   }

   public final boolean canMove(int dx, int dy, int rotation) {
      boolean blocked = false;
      Board board = this.board;
      short x = (short)(this.column + dx);
      short y = (short)(this.row + dy);
      switch(rotation) {
      case 0:
         // Example: at column 4, row 20, the mask at (3,19) covers cells (3,19) and (4,19), and
         // the mask at (4,20) covers (4,20) and (5,20), matching the offsets. The x range 1 to 8
         // keeps columns x-1 to x+1 on the board.
         blocked = x <= 0 || x >= 9 || y >= 40 || board.hasBit(3, x - 1, y - 1) || board.hasBit(3, x, y);
         break;
      case 1:
         blocked = x < 0 || x >= 9 || y >= 39 || board.isFilled(x + 1, y - 1) || board.hasBit(3, x, y) || board.isFilled(x, y + 1);
         break;
      case 2:
         blocked = x <= 0 || x >= 9 || y >= 39 || board.hasBit(3, x - 1, y) || board.hasBit(3, x, y + 1);
         break;
      case 3:
         blocked = x <= 0 || x >= 10 || y >= 39 || board.isFilled(x, y - 1) || board.hasBit(3, x - 1, y) || board.isFilled(x - 1, y + 1);
      }

      return !blocked;
   }

   public final boolean canFall() {
      boolean blocked = false;
      Board board = this.board;
      short x = this.column;
      short y = this.row;
      switch(this.rotation) {
      case 0:
         // Column x-1 bottoms out at row y-1, so the cell under it is (x-1, y). Columns x and x+1
         // bottom out at row y, so the mask tests row y+1.
         blocked = y >= 39 || board.isFilled(x - 1, y) || board.hasBit(3, x, y + 1);
         break;
      case 1:
         blocked = y >= 38 || board.isFilled(x + 1, y + 1) || board.isFilled(x, y + 2);
         break;
      case 2:
         blocked = y >= 38 || board.isFilled(x - 1, y + 1) || board.hasBit(3, x, y + 2);
         break;
      case 3:
         blocked = y >= 38 || board.isFilled(x, y + 1) || board.isFilled(x - 1, y + 2);
      }

      return !blocked;
   }

   /**
    * Both the frame index and the sprite id are 6 for this piece.
    */
   public final int getIndex() {
      return 6;
   }

   public final byte getSprite() {
      return 6;
   }
}
