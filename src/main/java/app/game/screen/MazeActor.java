/*
 * Moves a selection frame over an 8 by 8 board and animates it stretching toward a neighbouring
 * cell. handleKey either steps row and column with wraparound or, for action 3, checks the
 * neighbour through GemModel.cellAt, sets an envelope target and puts state to 0. update cycles
 * the corner images on a timer and, while state is not 2, lets the superclass change the size. It
 * watches width and height to end the stretch or the shrink back. Screen position is always
 * rebuilt from row, column and the offsets in updatePosition. The constructor registers the actor
 * as a sprite, and hasCells undoes this.
 */
package app.game.screen;

import app.core.Widget2;
import app.core.Animation;
import app.core.Container;
import app.core.Envelope;
import app.core.Fixed;
import app.core.GameHolder;
import app.core.LayoutListener;
import app.core.ObjectReader;
import app.core.Point;

public final class MazeActor extends BoardLayout {
   private int originX;
   private int originY;
   /**
    * Grid coordinates; handleKey keeps them in 0 to 7, but setCell takes any value.
    */
   public int row;
   public int column;
   private int cellSize;
   private int moveDelay;
   private int elapsed;
   private boolean forward = true;
   private int animFrame = 0;
   /**
    * 2 is idle and 0 is stretching out; any other value shrinks back to minX by minY and then
    * gives control back.
    */
   public int state;
   public int lastDirection;
   public boolean controllable;
   /**
    * Set when stretching toward a lower row or column, so the frame has to shift left or up as it
    * grows.
    */
   public boolean wrapping;
   private int offsetX;
   private int offsetY;
   public Container sprite;
   private Envelope sound;
   private int minX;
   private int maxX;
   private int minY;
   private int maxY;

   public MazeActor(Widget2 group, Animation animation, int originX, int originY, int cellSize, int margin) {
      super(group, animation, 5);
      this.originX = originX;
      this.originY = originY;
      this.row = this.column = 3;
      this.cellSize = cellSize;
      this.moveDelay = 100;
      this.state = 2;
      this.lastDirection = 0;
      // Each pair of bounds differs by exactly cellSize, so a full stretch covers one more cell.
      // Example: cellSize 20 and margin 4 give minX 24 and maxX 44.
      this.minX = cellSize - margin + 8;
      this.maxX = cellSize * 2 - margin + 8;
      this.minY = cellSize - margin + 8;
      this.maxY = cellSize * 2 - margin + 8;
      this.useOffsets = false;
      this.extended = false;
      // Entries 0, 2, 6 and 8 get bases 4, 12, 20 and 28, which update shifts by animFrame.
      // Entries 1, 3, 5 and 7 keep fixed values, and entry 4 is not set here.
      this.cellOrder[0] = 4;
      this.cellOrder[1] = 0;
      this.cellOrder[2] = 12;
      this.cellOrder[3] = 3;
      this.cellOrder[5] = 1;
      this.cellOrder[6] = 20;
      this.cellOrder[7] = 2;
      this.cellOrder[8] = 28;
      ObjectReader reader = GameScreen2.getInstance().getMenuVisible((byte)10);
      this.sprite = (Container)reader.getSlot(45);
      this.sprite.reset();
      this.sound = Envelope.cast(reader.getSlot(46));
      // Envelope point 0 at time 0 is the resting size; handleKey later sets point 1 as the
      // target.
      int[] target = new int[]{this.minX, this.minY};
      this.sound.setPoint(0, (short)0, target);
      GameScreen2.getInstance().addSprite((LayoutListener)this, true);
      this.layoutCells();
   }

   public final void update(int time, int delta) {
      this.elapsed += delta;
      if (this.elapsed >= this.moveDelay) {
         // the animation frame runs back and forth between 0 and 7
         if (this.forward) {
            // The sequence is 0, 1, …, 7, 6, …, 0, 1, …. Reaching 8 jumps to 6 and reaching -1
            // jumps to 1, so neither end is shown twice in a row.
            ++this.animFrame;
            if (this.animFrame >= 8) {
               this.animFrame = 6;
               this.forward = false;
            }
         } else {
            --this.animFrame;
            if (this.animFrame < 0) {
               this.animFrame = 1;
               this.forward = true;
            }
         }

         this.cellOrder[0] = 4 + this.animFrame;
         this.cellOrder[2] = 12 + this.animFrame;
         this.cellOrder[6] = 20 + this.animFrame;
         this.cellOrder[8] = 28 + this.animFrame;
         // Marks the actor's area for redraw. elapsed is zeroed rather than reduced, so any time
         // past moveDelay is dropped.
         GameHolder.instance.addBox(this.getAbsoluteX(), this.getAbsoluteY(), this.width, this.height);
         this.elapsed = 0;
      }

      if (this.state != 2) {
         this.sprite.update(time, delta);
         super.update(time, delta);
         short currentWidth = this.width;
         short currentHeight = this.height;
         // offset is minus the growth, so the edge facing away from the neighbour stays put.
         // Example: minX 24 and width 34 give offsetX -10.
         if (this.wrapping) {
            this.offsetX = this.minX - currentWidth;
            this.offsetY = this.minY - currentHeight;
            this.updatePosition();
         }

         if (this.state == 0) {
            // Exact equality: the stretch ends only when width or height lands on its maximum, and
            // control stays off afterwards.
            if (currentWidth == this.maxX || currentHeight == this.maxY) {
               this.sprite.reset();
               this.offsetX = this.offsetY = 0;
               this.state = 2;
               return;
            }
         } else if (currentWidth == this.minX && currentHeight == this.minY) {
            this.sprite.reset();
            this.offsetX = this.offsetY = 0;
            this.state = 2;
            this.setSpeed(2);
            this.controllable = true;
         }

      }
   }

   public final void hasCells() {
      this.setParent((Widget2)null);
      GameScreen2.getInstance().removeSprite(this, true);
      this.sprite.reset();
      this.sprite = null;
      this.sound = null;
   }

   public final void updateFocus(boolean focused) {
      // While help is shown, gaining focus is ignored, but losing focus always hides the parent
      // and blocks control.
      if (!GameScreen2.getInstance().isHelpShown() || !focused) {
         this.parent.setVisible(focused);
         this.controllable = focused;
      }
   }

   public final void setSpeed(int speed) {
      ObjectReader reader = GameScreen2.getInstance().getMenuVisible((byte)10);
      Animation animation;
      // Speed 3 halves the step delay and uses animation slot 2; any other value uses 100 ms and
      // slot 1.
      if (speed == 3) {
         this.moveDelay = 50;
         animation = (Animation)reader.getSlot(2);
      } else {
         this.moveDelay = 100;
         animation = (Animation)reader.getSlot(1);
      }

      this.renderer = animation;
      this.repaint();
   }

   // directions: 3 / -3 step along columns, 1 / -1 along rows
   public final void handleKey(int action, int direction) {
      if (this.controllable) {
         // Actions 1 and 2 move the cursor, action 3 starts a stretch, and other actions do
         // nothing.
         if (action != 2 && action != 1) {
            if (action == 3) {
               GemModel game = GameScreen2.getInstance().getCurrentGame();
               // Each clause applies only to its own direction: the neighbour must lie inside the
               // board, and cellAt must not return -1 for it.
               if ((direction != 3 || this.column != 0 && game.cellAt(this.row, this.column - 1) != -1) && (direction != -3 || this.column != 7 && game.cellAt(this.row, this.column + 1) != -1) && (direction != 1 || this.row != 0 && game.cellAt(this.row - 1, this.column) != -1) && (direction != -1 || this.row != 7 && game.cellAt(this.row + 1, this.column) != -1)) {
                  this.wrapping = false;
                  int[] target = new int[2];
                  switch(direction) {
                  // Cases 3 and 1 set wrapping and fall through: horizontal stretches target maxX
                  // by minY, vertical ones minX by maxY.
                  case 3:
                     this.wrapping = true;
                  case -3:
                     target[0] = this.maxX;
                     target[1] = this.minY;
                     break;
                  case 1:
                     this.wrapping = true;
                  case -1:
                     target[0] = this.minX;
                     target[1] = this.maxY;
                  }

                  // The envelope reaches the target at time 300. Control stays off until a later
                  // shrink completes in update.
                  this.sound.setPoint(1, (short)300, target);
                  this.sprite.setAccumulator(Fixed.fromParts(1, 16));
                  this.sprite.finished = false;
                  this.controllable = false;
                  this.lastDirection = direction;
                  this.state = 0;
               }
            }

         } else {
            // Wraparound example: column 7 with direction -3 becomes 8 and is reset to 0.
            switch(direction) {
            case -3:
               ++this.column;
               if (this.column == 8) {
                  this.column = 0;
               }
               break;
            case -1:
               ++this.row;
               if (this.row == 8) {
                  this.row = 0;
               }
               break;
            case 1:
               --this.row;
               if (this.row == -1) {
                  this.row = 7;
               }
               break;
            case 3:
               --this.column;
               if (this.column == -1) {
                  this.column = 7;
               }
            }

            this.updatePosition();
         }
      }
   }

   public final void updatePosition() {
      // Example: originX 10, cellSize 20, column 3 and offsetX -10 give x = 10 + 60 - 10 = 60;
      // each sum is cut to a short.
      Point position = new Point((short)(this.originX + this.column * this.cellSize + this.offsetX), (short)(this.originY + this.row * this.cellSize + this.offsetY));
      this.parent.setPosition(position.values[0], position.values[1]);
   }

   /**
    * Performs no bounds check, unlike the wraparound in handleKey.
    */
   public final void setCell(int row, int column) {
      this.row = row;
      this.column = column;
      this.updatePosition();
   }
}
