/*
 * Holds pending ObjectDecoder items in a Vector that grows 32 slots at a time, and remove drops a
 * given decoder.
 */
package app.engine;

import java.util.Vector;

public final class EventQueue {
   public Vector items;

   private EventQueue(int capacity, int increment) {
      this.items = new Vector(0, 32);
   }

   public EventQueue() {
      this(0, 32);
   }

   public final void remove(ObjectDecoder decoder) {
      this.items.removeElement(decoder);
   }
}
