/*
 * Draws one frame of an Animation at the sprite's position and keeps the sprite's size matched to
 * that frame. setFrame wraps the index by the frame count and passes entries 6 and 7 of the
 * frame's coordinate data to setSize, but a flipped or mirrored sprite keeps its current width or
 * height. setSequence and load both go through setFrame, so the size is refreshed whenever the
 * animation or the index changes. Command 7 either stores the current frame index in a LayoutNode
 * or restores it from one.
 */
package app.core;

public final class FrameWidget extends Sprite {
   private int[] frameBuffer = new int[1];
   private Animation sequence;
   private int frameIndex;

   public final void paint(RectPainter painterclass) {
      if (this.sequence == null) {
         return;
      }
      this.sequence.draw(this.frameIndex, painterclass, this.x, this.y, this.width, this.height, this.flipped, this.mirrored);
   }

   public final void setSequence(Animation sequence) {
      this.sequence = sequence;
      this.setFrame(this.frameIndex);
   }

   public final void setFrame(int frame) {
      Animation sequence;
      if ((sequence = this.sequence) != null) {
         // Wraps the index into range, e.g. frame 10 of a 4-frame animation becomes 2; a negative
         // index stays negative under Java's %.
         frame %= sequence.frameCount();
         this.frameIndex = frame;

         // Each frame has 8 entries; entries 6 and 7 hold the anchor point
         short anchorX = sequence.frameData.coords[(frame << 3) + 6];
         short anchorY = sequence.frameData.coords[(frame << 3) + 7];
         if (this.flipped) {
            anchorX = this.width;
         }

         if (this.mirrored) {
            anchorY = this.height;
         }

         this.setSize(anchorX, anchorY);
      }

   }

   public final void handleCommand(int command, boolean restore, LayoutNode record) {
      // With restore, bounds[0] is the base frame, and the index saved in bounds[4] is added when
      // hiddenFlag is nonzero. Without restore, the current index is written to bounds[4]. Any
      // other command goes to the superclass.
      if (command == 7) {
         if (restore) {
            int[] buffer = this.frameBuffer;
            for (int i = 0; i <= 0; ++i) {
               buffer[0] = record.bounds[0];
               if (record.hiddenFlag != 0) {
                  buffer[0] += record.bounds[4];
               }
            }

            this.setFrame(buffer[0]);
            return;
         }

         int[] saved = new int[1];
         saved[0] = this.frameIndex;
         for (int i = 0; i <= 0; ++i) {
            record.bounds[4] = saved[0];
         }
         return;
      }

      super.handleCommand(command, restore, record);
   }

   public final void load(ObjectReader reader) {
      // After the superclass reads its fields, the animation and index are read and reapplied
      // through setFrame, so the size matches the loaded frame.
      this.frame = null;
      super.load(reader);
      this.sequence = (Animation) reader.readObject((byte)37, true, false);
      this.frameIndex = reader.readInt();
      this.setFrame(this.frameIndex);
   }
}
