/*
 * Paints one target widget several times, once per stored cell offset, relative to this group's
 * position. Cell slots are preallocated, four by default, and filled in order by addCell; count
 * marks how many are in use, and paint walks only those. setTarget relinks the scene nodes so the
 * target hangs under this group.
 */
package game.board;

import app.engine.ShortPair;
import app.engine.Sprite;
import app.engine.Widget;

public final class CellGroup extends Widget {
   private ShortPair[] cells = null;
   public Widget target;
   public int count;
   private int capacity;

   public CellGroup() {
      this(4);
   }

   public CellGroup(int capacity) {
      this.capacity = capacity;
      ShortPair[] created = new ShortPair[this.capacity];

      for(int i = 0; i < created.length; ++i) {
         created[i] = new ShortPair();
      }

      this.cells = created;
   }

   /**
    * Each copy is moved to the group position plus the cell offset and painted, then the opposite
    * move takes the offset off again before the next cell.
    */
   public final void paint(Sprite sprite) {
      for(int i = 0; i < this.count; ++i) {
         short x = (short)(this.posX + this.cells[i].coords[0]);
         short y = (short)(this.posY + this.cells[i].coords[1]);
         sprite.move(x, y);
         this.target.paint(sprite);
         sprite.move((short)(-x), (short)(-y));
      }

   }

   public final void setTarget(Widget widget) {
      if (this.target != null) {
         TetrisGame.relinkNode(this, this.target);
      }

      if (widget != null) {
         TetrisGame.relinkNode(widget, this);
      }

      this.target = widget;
   }

   /**
    * Precondition: count must be below the capacity given at construction. The cell's value is
    * copied into an existing slot, so the caller keeps its own object.
    */
   public final void addCell(ShortPair cell) {
      this.cells[this.count].copyFrom(cell);
      ++this.count;
   }
}
