/*
 * Wraps a Vector of EventHandler entries that grows 32 slots at a time, with typed access by
 * index. resize pads with nulls or drops trailing entries, as Vector.setSize does. Out-of-range
 * indexes throw.
 */
package app.engine;

import java.util.Vector;

public final class ObjectList {
   public Vector items = new Vector(0, 32);

   private ObjectList(int capacity, int growthStep) {
   }

   public ObjectList() {
      this(0, 32);
   }

   public final int indexOf(EventHandler node) {
      return this.items.indexOf(node);
   }

   public final void setAt(EventHandler node, int index) {
      this.items.setElementAt(node, index);
   }

   public final EventHandler get(int index) {
      return (EventHandler)this.items.elementAt(index);
   }

   public final void add(EventHandler element) {
      this.items.addElement(element);
   }

   public final void resize(int size) {
      this.items.setSize(size);
   }
}
