/*
 * Wraps a Vector of LayoutListener items with typed get, set, index lookup, append and resize. The
 * constructor arguments are not used: the Vector is always created with capacity 0 and growth 32.
 */
package app.core;

import java.util.Vector;

public final class ObjectList {
   public Vector items = new Vector(0, 32);

   public ObjectList() {
      this(0, 32);
   }

   private ObjectList(int capacity, int growth) {
   }

   public final int indexOf(LayoutListener item) {
      return this.items.indexOf(item);
   }

   public final void set(LayoutListener item, int index) {
      this.items.setElementAt(item, index);
   }

   public final LayoutListener get(int index) {
      // The cast assumes every stored element is a LayoutListener.
      return (LayoutListener)this.items.elementAt(index);
   }

   public final int size() {
      return this.items.size();
   }

   public final void add(LayoutListener item) {
      this.items.addElement(item);
   }

   /**
    * Growing pads the list with null entries and shrinking drops entries from the end, so get can
    * return null after a grow.
    */
   public final void resize(int size) {
      this.items.setSize(size);
   }
}
