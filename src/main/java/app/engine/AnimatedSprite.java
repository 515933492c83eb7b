/*
 * Shows one frame of a FrameRenderer strip at the element's position and keeps the element's size
 * matched to that frame. setFrames and setFrame pick the frame, storing the index reduced by the
 * frame count, and resize the element. paint draws that frame with the flip flags. onAction with
 * action 7 either loads a frame index from a LayoutBox or writes the current one back into it.
 * readState restores the strip and index from a decoder and then re-applies the frame.
 */
package app.engine;

public final class AnimatedSprite extends FrameElement {
   private FrameRenderer frames;
   private int frameIndex;
   private int[] tempBuffer;

   public AnimatedSprite() {
      this.tempBuffer = new int[1];
   }

   public final void paint(Sprite target) {
      if(this.frames == null) {
         return;
      }

      this.frames.drawFrame(this.frameIndex, target, this.posX, this.posY, this.width, this.height, this.flipH, this.flipV);
   }

   public final void setFrames(FrameRenderer frames) {
      this.frames = frames;
      // Re-applying the stored index makes a new strip resize the element at once.
      this.setFrame(this.frameIndex);
   }

   public final void setFrame(int index) {
      FrameRenderer frames;
      if((frames = this.frames) != null) {
         // With 4 frames, index 6 selects frame 2.
         int frame = index % frames.getFrameCount();
         this.frameIndex = frame;
         // Each frame takes eight values, and entries 6 and 7 give its size, so frame 2 reads
         // values 22 and 23.
         short frameWidth = frames.frames.values[(frame << 3) + 6];
         short frameHeight = frames.frames.values[(frame << 3) + 7];
         // While flipped on an axis, the element keeps its current size on that axis instead of
         // the frame's.
         if(this.flipH) {
            frameWidth = this.width;
         }

         if(this.flipV) {
            frameHeight = this.height;
         }

         this.setSize(frameWidth, frameHeight);
      }
   }

   public final void onAction(int action, boolean load, LayoutBox handler) {
      if(action == 7) {
         if(load) {
            int[] buffer = this.tempBuffer;

            for(int i = 0; i <= 0; ++i) {
               buffer[0] = handler.bounds[0];
               // A nonzero mode adds the offset in bounds[4] to the base index in bounds[0].
               if(handler.mode != 0) {
                  buffer[0] += handler.bounds[4];
               }
            }

            this.setFrame(buffer[0]);
            return;
         }

         int[] values = new int[1];
         values[0] = this.frameIndex;

         for(int i = 0; i <= 0; ++i) {
            handler.bounds[4] = values[0];
         }

         return;
      }

      super.onAction(action, load, handler);
   }

   public final void readState(ObjectDecoder decoder) {
      super.frame = null;
      super.readState(decoder);
      this.frames = (FrameRenderer)decoder.readObject((byte)37, true, false);
      this.frameIndex = decoder.readIntValue();
      this.setFrame(this.frameIndex);
   }
}
