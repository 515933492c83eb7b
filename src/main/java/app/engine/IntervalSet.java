/*
 * Calls each child handler only while the time step overlaps that child's range. ranges holds a
 * start and a duration for each child, so child i uses ranges[2i] and ranges[2i+1]. readState
 * reads the pairs and sizes the child list to half their count. updateChildren clips each call to
 * the part of the step from time - delta to time that lies inside the range. removeChild leaves a
 * null slot instead of shifting later entries, which keeps each child lined up with its pair. When
 * ranges is empty, updating falls back to Sequencer.
 */
package app.engine;

public final class IntervalSet extends Sequencer {
   public short[] ranges = null;

   public IntervalSet() {
   }

   public IntervalSet(int ignored) {
      this.ranges = new short[4];
      // Two slots match the two pairs that fit in four shorts.
      this.children.resize(2);
   }

   public final void addChild(EventHandler handler) {
   }

   public final void removeChild(EventHandler handler) {
      int index = 0;

      while(index < this.children.items.size()) {
         if (this.children.get(index) == handler) {
            this.children.setAt((EventHandler)null, index);
         }

         ++index;
      }

   }

   public final void readState(ObjectDecoder decoder) {
      super.readState(decoder);
      short count = decoder.readShortValue();
      this.ranges = decoder.readShortArray(count);
      // With an odd count, the last value has no child.
      this.children.resize(count / 2);
   }

   public final void flushRemovals() {
   }

   public final void updateChildren(int time, int delta) {
      if (this.ranges.length == 0) {
         super.updateChildren(time, delta);
      } else {
         for(int index = 0; index < this.children.items.size(); ++index) {
            EventHandler handler;
            if ((handler = this.children.get(index)) != null) {
               short start = this.ranges[index << 1];
               short duration = this.ranges[(index << 1) + 1];
               // 32767 marks an open-ended range
               short end = (short)(duration != 32767 ? start + duration : 32767);
               int from = time - delta;
               int to = time;
               // e.g. start 10 and duration 5 give end 15. With time 12 and delta 4, from is 8; 12
               // >= 10 and 8 <= 15, so the range matches.
               if (time >= start && (from <= end || end == 32767) || from >= start && (time <= end || end == 32767)) {
                  if (start > from) {
                     from = start;
                  }

                  if (end != 32767 && end < time) {
                     to = end;
                  }

                  // In that example from rises to 10 and to stays 12, so the handler gets 2 since
                  // the start and a clipped step of 2.
                  handler.onEvent(to - start, to - from);
               }
            }
         }
      }
   }
}
