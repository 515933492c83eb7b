/*
 * Draws frames of a sprite sheet described by a flat short table with eight entries per frame.
 * Entries 0 to 3 go straight to the painter, entries 4 and 5 offset the draw point, and entries 6
 * and 7 are used only on the flipped path.
 */
package app.engine;

public final class FrameRenderer {
  public Drawable sheet;
  public ShortTable frames;

  public final int getFrameCount() {
    ShortTable disp_ = this.frames;
    // With eight entries per frame, a 40-entry table holds 5 frames, and any remainder below 8 is
    // dropped.
    return disp_.values.length >> 3;
  }

  public final void drawFrame(int index, Sprite painter, short offsetX, short offsetY, short maxWidth, short maxHeight, boolean flipH, boolean flipV) {
    // Each frame takes eight values in the table
    index <<= 3;
    short x_ = (short)(offsetX + this.frames.values[index + 4]);
    short y_ = (short)(offsetY + this.frames.values[index + 5]);

    if (!flipH && !flipV) {
      painter.clamp(this.sheet, x_, y_, this.frames.values[index], this.frames.values[index + 1], this.frames.values[index + 2], this.frames.values[index + 3]);
    }
    else {
      // Subtracting the offsets again recovers the frame's own offset. For example, offsetX 100
      // with entry 7 gives x_ 107 and passes 7.
      painter.paintTiled(this.sheet, this.frames.values[index + 6], this.frames.values[index + 7], (short)(x_ - offsetX), (short)(y_ - offsetY), this.frames.values[index], this.frames.values[index + 1], this.frames.values[index + 2], this.frames.values[index + 3], offsetX, offsetY, maxWidth, maxHeight);
    } 
  }
}
