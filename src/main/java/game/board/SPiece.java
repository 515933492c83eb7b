/*
 * Defines collision tests for a piece with three cells in a row through the pivot plus one cell
 * above the left end; the rotation-0 offsets are (-1,0), (0,0), (1,0) and (-1,-1). The 3-bit mask
 * 7 covers the row of three in flat poses, and the 2-bit mask 3 covers a side-by-side pair in
 * upright poses. canFall tests only the cells under each column's lowest cell.
 */
package game.board;

public final class SPiece extends Piece {
   public SPiece(Board board) {
      super(board);
      this.cellOffsetX[0] = 0;
      this.cellOffsetY[0] = 0;
      this.cellOffsetX[1] = -1;
      this.cellOffsetY[1] = 0;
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
         // Rotation 0 uses y >= 40, so it rejects row 40 and anything below it.
         blocked = x <= 0 || x >= 9 || y >= 40 || board.isFilled(x - 1, y - 1) || board.hasBit(7, x - 1, y);
         break;
      case 1:
         // At rotation 1 the cells turn to (0,-1), (1,-1), (0,0) and (0,1). So the pair mask
         // covers row y-1, and single checks cover (x,y) and (x,y+1).
         blocked = x < 0 || x >= 9 || y >= 39 || board.hasBit(3, x, y - 1) || board.isFilled(x, y) || board.isFilled(x, y + 1);
         break;
      case 2:
         blocked = x <= 0 || x >= 9 || y >= 39 || board.hasBit(7, x - 1, y) || board.isFilled(x + 1, y + 1);
         break;
      case 3:
         blocked = x <= 0 || x > 9 || y >= 39 || board.isFilled(x, y - 1) || board.isFilled(x, y) || board.hasBit(3, x - 1, y + 1);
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
         // The row of three is the bottom at row y, so one mask on row y+1 covers it. The extra
         // cell sits above (x-1, y) and needs no test.
         blocked = y >= 39 || board.hasBit(7, x - 1, y + 1);
         break;
      case 1:
         // Under the cell at (x+1, y-1) is (x+1, y), and under the bottom cell (x, y+1) is (x,
         // y+2).
         blocked = y >= 38 || board.isFilled(x + 1, y) || board.isFilled(x, y + 2);
         break;
      case 2:
         blocked = y >= 38 || board.hasBit(7, x - 1, y + 1) || board.isFilled(x + 1, y + 2);
         break;
      case 3:
         blocked = y >= 38 || board.hasBit(3, x - 1, y + 2);
      }

      return !blocked;
   }

   public final int getIndex() {
      return 1;
   }

   public final byte getSprite() {
      return 1;
   }
}
