/*
 * Base class for falling pieces. It holds the pivot column and row, a rotation from 0 to 3, and
 * four cell offsets stored for rotation 0 and turned on demand by getCellX and getCellY.
 * Subclasses supply the shape-specific collision tests, and fall, move and rotate apply a step
 * only when those tests pass. A new piece registers on the timeline. onEvent waits until screen 27
 * is loaded, then unregisters and caches the kick table. frame stays null until then, and rotate
 * reads it.
 */
package game.board;

import app.engine.EventHandler;
import app.engine.IntBuffer;
import app.engine.MainCanvas;

public abstract class Piece extends EventHandler {
   public short column;
   public short row;
   public int rotation;
   public boolean landed;
   public boolean hidden;
   public Piece next;
   public byte[] cellData = new byte[4];
   public int[] cellOffsetX = new int[4];
   public int[] cellOffsetY = new int[4];
   private IntBuffer frame;
   public Board board;

   /**
    * Requests screen 27 ahead of time so onEvent can later find it loaded. reset then puts the
    * pivot at column 4, row 19.
    */
   public Piece(Board board) {
      this.board = board;
      this.rotation = 0;
      MainCanvas.gameController.canvasState.timeline.addChild(this);
      TetrisGame.getInstance().getScreen((byte)27, false);
      this.reset();
      this.rotation = 0;
   }

   /**
    * Unregisters this piece and releases the whole chain of next pieces recursively, clearing each
    * link along the way.
    */
   public final void release() {
      MainCanvas.gameController.canvasState.timeline.removeChild(this);
      if (this.next != null) {
         this.next.release();
         this.next = null;
      }

   }

   public static boolean inBounds(int x, int y) {
      return x >= 0 && x < 4 && y >= 0 && y < 4;
   }

   /**
    * Copies pose and cell data only; board, next, flags and the cached frame table stay as they
    * are.
    */
   public final void copyFrom(Piece other) {
      this.rotation = other.rotation;
      this.column = other.column;
      this.row = other.row;

      for(int i = 0; i < 4; ++i) {
         this.cellOffsetX[i] = other.cellOffsetX[i];
         this.cellOffsetY[i] = other.cellOffsetY[i];
         this.cellData[i] = other.cellData[i];
      }

   }

   public abstract boolean canMove(int dx, int dy, int rotation);

   public abstract boolean canFall();

   public abstract int getIndex();

   public abstract byte getSprite();

   public final boolean fall() {
      if (this.canFall()) {
         ++this.row;
         return true;
      } else {
         return false;
      }
   }

   public final void setPosition(short column, short row) {
      this.column = column;
      this.row = row;
   }

   /**
    * Rotations 1 to 3 map (x, y) to (-y, x), (-x, -y) and (y, -x). For example, offset (1, 0)
    * becomes (0, 1) at rotation 1 and (0, -1) at rotation 3. Any other rotation value gives 0.
    */
   public final int getCellX(int cell) {
      switch(this.rotation) {
      case 0:
         return this.cellOffsetX[cell];
      case 1:
         return -this.cellOffsetY[cell];
      case 2:
         return -this.cellOffsetX[cell];
      case 3:
         return this.cellOffsetY[cell];
      default:
         return 0;
      }
   }

   public final int getCellY(int cell) {
      switch(this.rotation) {
      case 0:
         return this.cellOffsetY[cell];
      case 1:
         return this.cellOffsetX[cell];
      case 2:
         return -this.cellOffsetY[cell];
      case 3:
         return -this.cellOffsetX[cell];
      default:
         return 0;
      }
   }

   /**
    * Extracts a 4-bit field. For example, cellData 0x5A with shift 4 gives 5, and with shift 0
    * gives 10.
    */
   public final byte getNibble(int cell, int shift) {
      return (byte)(this.cellData[cell] >> shift & 15);
   }

   /**
    * Shifts one column left or right only if the subclass accepts the new position in the current
    * rotation.
    */
   public final boolean move(boolean left) {
      int step = left ? -1 : 1;
      if (this.canMove(step, 0, this.rotation)) {
         this.column = (short)(this.column + step);
         return true;
      } else {
         return false;
      }
   }

   public final void reset() {
      this.column = (short)4;
      this.row = (short)19;
      this.hidden = false;
      this.landed = false;
   }

   public final void onEvent(int time, int delta) {
      if (TetrisGame.getInstance().isScreenLoaded((byte)27)) {
         MainCanvas.gameController.canvasState.timeline.removeChild(this);
         // The piece with index 0 takes value 1 from the screen; every other piece takes value 0.
         int frameIndex = this.getIndex() == 0 ? 1 : 0;
         this.frame = (IntBuffer)TetrisGame.getInstance().getScreen((byte)27, false).getValue(frameIndex);
      }
   }

   /**
    * Tries five kick entries in order. For each, the shift is the current rotation's table entry
    * minus the new rotation's entry; for example, (1,0) minus (0,0) gives dx 1. The first shift
    * that canMove accepts is applied together with the new rotation. If none fits, the pose is
    * unchanged and false is returned.
    */
   public boolean rotate(int newRotation) {
      for(int i = 0; i < 5; ++i) {
         int oldX = this.getFrameX(i, this.rotation);
         int oldY = this.getFrameY(i, this.rotation);
         int newX = this.getFrameX(i, newRotation);
         int newY = this.getFrameY(i, newRotation);
         int dx = oldX - newX;
         int dy = oldY - newY;
         if (this.canMove(dx, dy, newRotation)) {
            this.rotation = newRotation;
            this.column = (short)(this.column + dx);
            this.row = (short)(this.row + dy);
            return true;
         }
      }

      return false;
   }

   // The frame table holds five (x, y) pairs per rotation.
   private int getFrameX(int index, int rot) {
      // Because << binds looser than +, the index is (rot*5+index)*2. For example, rotation 2,
      // entry 3 gives 26 for x and 27 for y.
      return this.frame.data[(rot * 5 + index << 1) + 0];
   }

   private int getFrameY(int index, int rot) {
      return this.frame.data[(rot * 5 + index << 1) + 1];
   }
}
