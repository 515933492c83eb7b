/*
 * Defines a 2x2 block with cells at the pivot, to its right, and on the row above. Rotation has no
 * effect: canMove ignores its rotation argument, and rotate returns true without changing any
 * state.
 */
package game.board;

public final class OPiece extends Piece {
   public OPiece(Board board) {
      super(board);
      this.cellOffsetX[0] = 0;
      this.cellOffsetY[0] = 0;
      this.cellOffsetX[1] = 1;
      this.cellOffsetY[1] = 0;
      this.cellOffsetX[2] = 0;
      this.cellOffsetY[2] = -1;
      this.cellOffsetX[3] = 1;
      this.cellOffsetY[3] = -1;
   }

   public final boolean canMove(int dx, int dy, int rotation) {
      boolean blocked = true;
      short x = (short)(this.column + dx);
      short y = (short)(this.row + dy);
      // x from 0 to 8 keeps the right column at most 9. The two 2-bit masks cover rows y-1 and y
      // across columns x and x+1.
      if (!(x < 0 || x > 8 || y > 39 || this.board.hasBit(3, x, y - 1) || this.board.hasBit(3, x, y))) {
         blocked = false;
      }

      return !blocked;
   }

   public final boolean canFall() {
      boolean blocked = true;
      // Only the row under the bottom pair can block a fall; row 40 is off the board.
      short below = (short)(this.row + 1);
      if (!(below >= 40 || this.board.hasBit(3, this.column, below))) {
         blocked = false;
      }

      return !blocked;
   }

   public final int getIndex() {
      return 3;
   }

   public final byte getSprite() {
      return 3;
   }

   public final boolean rotate(int newRotation) {
      return true;
   }
}
