/*
 * Defines the four-in-a-row piece, with cells at x offsets -1 to 2 from the pivot. Rotations 0 and
 * 2 lie flat and test one board row with the 4-bit mask 15. Rotations 1 and 3 stand upright and
 * test four single cells. canMove checks a shifted pose for a given rotation, and canFall checks
 * the cells just under the current pose.
 */
package game.board;

public final class IPiece extends Piece {
   public IPiece(Board board) {
      super(board);
      this.cellOffsetX[0] = 0;
      this.cellOffsetY[0] = 0;
      this.cellOffsetX[1] = 1;
      this.cellOffsetY[1] = 0;
      this.cellOffsetX[2] = 2;
      this.cellOffsetY[2] = 0;
      this.cellOffsetX[3] = -1;
      this.cellOffsetY[3] = 0;
   }

   /**
    * Flat bounds keep the four columns within 0 to 9. In rotation 0, x must be 1 to 7, so the mask
    * from x-1 to x+2 spans at most columns 0 to 9. In rotation 2, x must be 2 to 8, so the mask
    * runs from x-2 to x+1.
    */
   public final boolean canMove(int dx, int dy, int rotation) {
      boolean blocked = false;
      Board board = this.board;
      short x = (short)(this.column + dx);
      short y = (short)(this.row + dy);
      switch(rotation) {
      case 0:
         blocked = x <= 0 || x >= 8 || y >= 40 || board.hasBit(15, x - 1, y);
         break;
      case 1:
         // Rotation 1 covers rows y-1 to y+2, so y must be below 38 to keep y+2 at most 39.
         blocked = x < 0 || x >= 10 || y >= 38 || board.isFilled(x, y - 1) || board.isFilled(x, y) || board.isFilled(x, y + 1) || board.isFilled(x, y + 2);
         break;
      case 2:
         blocked = x < 2 || x >= 9 || y >= 40 || board.hasBit(15, x - 2, y);
         break;
      case 3:
         blocked = x < 0 || x >= 10 || y >= 39 || board.isFilled(x, y - 2) || board.isFilled(x, y - 1) || board.isFilled(x, y) || board.isFilled(x, y + 1);
      }

      return !blocked;
   }

   /**
    * Only the cells under the lowest part matter: the whole row below for flat poses, or the
    * single cell under the bottom end (y+3 for rotation 1, y+2 for rotation 3).
    */
   public final boolean canFall() {
      boolean blocked = false;
      Board board = this.board;
      short x = this.column;
      short y = this.row;
      switch(this.rotation) {
      case 0:
         blocked = y >= 39 || board.hasBit(15, x - 1, y + 1);
         break;
      case 1:
         blocked = y >= 37 || board.isFilled(x, y + 3);
         break;
      case 2:
         blocked = y >= 39 || board.hasBit(15, x - 2, y + 1);
         break;
      case 3:
         blocked = y >= 38 || board.isFilled(x, y + 2);
      }

      return !blocked;
   }

   /**
    * Index 0 makes Piece.onEvent read frame slot 1; every other piece reads slot 0.
    */
   public final int getIndex() {
      return 0;
   }

   public final byte getSprite() {
      return 0;
   }
}
