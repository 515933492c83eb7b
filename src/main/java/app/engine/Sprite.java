/*
 * Base for drawing onto a surface through a clip rectangle and a translation offset, and for
 * collecting dirty rectangles. clamp shifts a draw request by the offset, intersects it with the
 * clip and passes the visible part to the subclass's drawRegion. paintTiled repeats a tile region
 * over an area, clipping once itself and setting painting so clamp skips a second clip. recordRect
 * merges dirty rectangles into three slots, merging when the extra area stays within threshold,
 * which starts at the surface width.
 */
package app.engine;

public abstract class Sprite {
   public boolean enabled;
   public Bounds region;
   public Vec3 surface;
   public short offsetX;
   public short offsetY;
   // set while paintTiled hands already clipped pieces to clamp
   public boolean painting;
   public short clipX;
   public short clipY;
   public short clipW;
   public short clipH;
   public int frameIndex;
   public short[] xs;
   public short[] ys;
   public short[] widths;
   public short[] heights;
   public int[] errors;
   public int count;
   public int threshold;

   /**
    * Mode 0 gives 0, mode 1 gives half the difference, and any other mode gives the full
    * difference, so value 30 with base 10 gives 10 in mode 1 and 20 in mode 2.
    */
   public static short delta(byte mode, short value, short base) {
      short result = 0;
      if(mode != 0) {
         result = (short)(value - base);
         if(mode == 1) {
            result = (short)(result >> 1);
         }
      }

      return result;
   }

   public abstract void paint(short var1, short var2, short var3, short var4, boolean var5, int var6, int var7, int var8);

   public Sprite(Vec3 size) {
      this.xs = new short[3];
      this.ys = new short[3];
      this.widths = new short[3];
      this.heights = new short[3];
      this.errors = new int[3];
      // -1 marks that no frame is set yet.
      this.frameIndex = -1;
      this.enabled = true;
      this.surface = new Vec3(size);
      this.region = new Bounds((short)0, (short)0, (short)size.values[0], (short)size.values[1]);
      // The dirty-rectangle merge tolerance equals the surface width, so a 240-wide surface allows
      // 240 extra pixels per merge.
      this.threshold = size.values[0];
   }

   public final void clamp(Drawable target, short x, short y, short srcX, short srcY, short width, short height) {
      CallCounter.increment();
      // The offset moves the request into surface coordinates, so x 10 with offsetX 5 gives left
      // 15.
      short left = (short)(x + this.offsetX);
      short top = (short)(y + this.offsetY);
      short clippedLeft = left;
      short clippedTop = top;
      short clippedWidth = width;
      short clippedHeight = height;
      if(!this.painting) {
         short clipX = this.clipX;
         short clipY = this.clipY;
         short clipW = this.clipW;
         short clipH = this.clipH;
         int clipRight = clipX + clipW;
         int right = left + width;
         int clipBottom = clipY + clipH;
         int bottom = top + height;
         // With left 15, width 20 and a clip spanning 0 to 30, right becomes 30 and the width
         // becomes 15.
         if(clipX > left) {
            clippedLeft = clipX;
         }

         if(clipY > top) {
            clippedTop = clipY;
         }

         if(clipRight < right) {
            right = clipRight;
         }

         if(clipBottom < bottom) {
            bottom = clipBottom;
         }

         clippedWidth = (short)(right - clippedLeft);
         clippedHeight = (short)(bottom - clippedTop);
      }

      // Empty or negative intersections draw nothing, and the source origin moves by as much as
      // the left and top were clipped, so clipped pixels are skipped in the source too.
      if(clippedWidth > 0 && clippedHeight > 0) {
         CallCounter.increment();
         this.drawRegion(target, clippedLeft, clippedTop, srcX + (clippedLeft - left), srcY + (clippedTop - top), clippedWidth, clippedHeight);
      }
   }

   // Repeats a region of a tile across the given area, limited to the clip rectangle.
   public final void paintTiled(Drawable target, short tileWidth, short tileHeight, short regionX, short regionY, short srcX, short srcY, short regionWidth, short regionHeight, short x, short y, short width, short height) {
      short offsetX = this.offsetX;
      short offsetY = this.offsetY;
      short left = (short)(x + offsetX);
      short top = (short)(y + offsetY);
      int clipRight = this.clipX + this.clipW;
      int right = left + width;
      int clipBottom = this.clipY + this.clipH;
      int bottom = top + height;
      if(this.clipX > left) {
         left = this.clipX;
      }

      if(this.clipY > top) {
         top = this.clipY;
      }

      if(clipRight < right) {
         right = clipRight;
      }

      if(clipBottom < bottom) {
         bottom = clipBottom;
      }

      short visibleWidth = (short)(right - left);
      short visibleHeight = (short)(bottom - top);
      // The visible area is converted back to untranslated coordinates and walked in row and
      // column steps, each step ending at a tile edge.
      if(visibleWidth > 0 && visibleHeight > 0) {
         int startX;
         int endX = (startX = left - offsetX) + visibleWidth;
         int rowY;
         int endY = (rowY = top - offsetY) + visibleHeight;

         int stepY;
         for(; rowY < endY; rowY += stepY) {
            // phaseY is how far the row lies inside its tile, so tileHeight 16 with rowY - y of 20
            // gives phase 4 and a step of up to 12 rows.
            int phaseY = (rowY - y) % tileHeight;
            int tileRowHeight;
            stepY = (tileRowHeight = MathUtil.min(tileHeight, endY - rowY + phaseY)) - phaseY;
            // With regionY 2, regionHeight 10 and phase 4, destOffsetY is 0, srcOffsetY is 2 and
            // pieceHeight is 8, covering region rows 4 to 11 of this tile; the piece may be 0 when
            // the region misses the step.
            int destOffsetY = MathUtil.max(0, regionY - phaseY);
            int srcOffsetY = MathUtil.max(0, phaseY - regionY);
            int pieceHeight = MathUtil.max(0, MathUtil.min(regionHeight, tileRowHeight - regionY) - srcOffsetY);

            int stepX;
            for(int columnX = startX; columnX < endX; columnX += stepX) {
               int phaseX = (columnX - x) % tileWidth;
               int tileColumnWidth;
               stepX = (tileColumnWidth = MathUtil.min(tileWidth, endX - columnX + phaseX)) - phaseX;
               // Columns use the same split as rows: leading tile columns before the region are
               // skipped at the destination, region columns before this step are skipped in the
               // source.
               int destOffsetX = MathUtil.max(0, regionX - phaseX);
               int srcOffsetX = MathUtil.max(0, phaseX - regionX);
               int pieceWidth = MathUtil.max(0, MathUtil.min(regionWidth, tileColumnWidth - regionX) - srcOffsetX);
               // The flag tells clamp that the piece already lies within the clip.
               this.painting = true;
               this.clamp(target, (short)(columnX + destOffsetX), (short)(rowY + destOffsetY), (short)(srcX + srcOffsetX), (short)(srcY + srcOffsetY), (short)pieceWidth, (short)pieceHeight);
            }
         }

         // Cleared after the loops so that later clamp calls clip again.
         this.painting = false;
      }
   }

   public abstract void drawRegion(Drawable var1, int var2, int var3, int var4, int var5, int var6, int var7);

   public final void move(short dx, short dy) {
      CallCounter.increment();
      // Offsets accumulate, and a move by the negated amounts restores the previous translation.
      this.offsetX += dx;
      this.offsetY += dy;
   }

   public final short getLeft() {
      // Clip origin in untranslated coordinates.
      return (short)(this.clipX - this.offsetX);
   }

   public final short getTop() {
      return (short)(this.clipY - this.offsetY);
   }

   public final void setPosition(short x, short y, short width, short height) {
      // Takes untranslated coordinates and stores the clip in surface coordinates.
      short left = (short)(x + this.offsetX);
      this.setBounds(left, (short)(y + this.offsetY), width, height);
   }

   public final void setBounds(short clipX, short clipY, short clipW, short clipH) {
      this.clipX = clipX;
      this.clipY = clipY;
      this.clipW = clipW;
      this.clipH = clipH;
   }

   // Adds a dirty rectangle, merging it into one of at most three stored rectangles.
   public final void recordRect(short x, short y, short width, short height) {
      // Rectangles with no area are ignored.
      if(width > 0 && height > 0) {
         boolean mergePair = false;
         short bestX = 0;
         short bestY = 0;
         short bestWidth = 0;
         short bestHeight = 0;
         int bestArea = 2000000;
         int first = 0;
         int second = 1;
         int area = width * height;
         // errors holds the area recorded for each stored slot.
         int[] areas = this.errors;
         int count = this.count;

         for(int i = 0; i < count; ++i) {
            short rectX = this.xs[i];
            short rectY = this.ys[i];
            short rectWidth = this.widths[i];
            short rectHeight = this.heights[i];
            short unionX = MathUtil.min(rectX, x);
            short unionY = MathUtil.min(rectY, y);
            short unionWidth = (short)(MathUtil.max((short)(rectX + rectWidth), (short)(x + width)) - unionX);
            short unionHeight = (short)(MathUtil.max((short)(rectY + rectHeight), (short)(y + height)) - unionY);
            int unionArea;
            // The rectangle joins slot i when the union adds at most threshold pixels beyond both
            // areas; a 10x10 slot and a touching 10x10 rectangle form a 20x10 union of 200, which
            // adds nothing.
            if((unionArea = unionWidth * unionHeight) - (this.errors[i] + area) <= this.threshold) {
               this.xs[i] = unionX;
               this.ys[i] = unionY;
               this.widths[i] = unionWidth;
               this.heights[i] = unionHeight;
               areas[i] = unionArea;
               return;
            }

            // Otherwise the slot whose union with the new rectangle is smallest is kept as the
            // best candidate.
            if(unionArea < bestArea) {
               bestArea = unionArea;
               bestX = unionX;
               bestY = unionY;
               bestWidth = unionWidth;
               bestHeight = unionHeight;
               first = i;
            }
         }

         // A free slot takes the rectangle as it is.
         if(count < 3) {
            this.xs[count] = x;
            this.ys[count] = y;
            this.widths[count] = width;
            this.heights[count] = height;
            areas[count] = area;
            ++this.count;
            return;
         }

         // With all three slots full, each stored pair is also tried: if a pair's union is smaller
         // than the best union with the new rectangle, the pair merges into the first slot and the
         // new rectangle takes the second; otherwise the best slot grows to cover the new
         // rectangle.
         for(int i = 0; i < 2; ++i) {
            for(int j = i + 1; j < 3; ++j) {
               short x1 = this.xs[i];
               short y1 = this.ys[i];
               short w1 = this.widths[i];
               short h1 = this.heights[i];
               short x2 = this.xs[j];
               short y2 = this.ys[j];
               short w2 = this.widths[j];
               short h2 = this.heights[j];
               short unionX = MathUtil.min(x1, x2);
               short unionY = MathUtil.min(y1, y2);
               short unionWidth = (short)(MathUtil.max((short)(x1 + w1), (short)(x2 + w2)) - unionX);
               short unionHeight = (short)(MathUtil.max((short)(y1 + h1), (short)(y2 + h2)) - unionY);
               int unionArea;
               if((unionArea = unionWidth * unionHeight) < bestArea) {
                  mergePair = true;
                  bestArea = unionArea;
                  bestX = unionX;
                  bestY = unionY;
                  bestWidth = unionWidth;
                  bestHeight = unionHeight;
                  first = i;
                  second = j;
               }
            }
         }

         this.xs[first] = bestX;
         this.ys[first] = bestY;
         this.widths[first] = bestWidth;
         this.heights[first] = bestHeight;
         areas[first] = bestArea;
         if(mergePair) {
            this.xs[second] = x;
            this.ys[second] = y;
            this.widths[second] = width;
            this.heights[second] = height;
            areas[second] = area;
         }
      }
   }
}
