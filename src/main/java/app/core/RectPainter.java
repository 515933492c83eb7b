/*
 * Abstract painter that keeps a translation offset and an absolute clip rectangle, and turns
 * clipped copy requests into calls to the subclass's drawRun. drawBounded adds the offset and
 * trims a source-to-destination copy to the clip; drawTiled repeats a source cell over an area by
 * calling drawBounded per tile. The insideClip flag is shared with callers: drawTiled and
 * TextLayout set it when they have already checked the clip, and reset it afterwards. addBox keeps
 * up to three dirty rectangles in parallel arrays, merging boxes so the count never exceeds three.
 */
package app.core;

public abstract class RectPainter {
    /**
     * Parallel arrays of dirty rectangles; only slots below rectCount are live, and rectAreas
     * caches each slot's width times height.
     */
    public short[] rectX = new short[3];
    public short[] rectY = new short[3];
    public short[] rectWidth = new short[3];
    public short[] rectHeight = new short[3];
    public int[] rectAreas = new int[3];
    public int rectCount;

    /**
     * Trims the destination to the clip and shifts the source start by the same amount. Example:
     * offsetX 0, clipX 10, clip end 100, destX 4, width 20, srcX 0 gives destX2 10, width2 14 and
     * source start 6.
     */
    public final void drawBounded(Frame frame, short destX, short destY, short srcX, short srcY, short width, short height) {
        destX = (short) (destX + offsetX);
        destY = (short) (destY + offsetY);
        short destX2 = destX;
        short destY2 = destY;
        short width2 = width;
        short height2 = height;
        // When insideClip is set the caller has already ensured the area lies in the clip, so
        // trimming is skipped.
        if (!insideClip) {
            short currentClipX = clipX;
            short currentClipY = clipY;
            short currentClipWidth = clipWidth;
            short currentClipHeight = clipHeight;
            int endX = currentClipX + currentClipWidth;
            int cx = destX + width;
            int endY = currentClipY + currentClipHeight;
            int cy = destY + height;
            if (currentClipX > destX) {
                destX2 = currentClipX;
            }
            if (currentClipY > destY) {
                destY2 = currentClipY;
            }
            if (endX < cx) {
                cx = endX;
            }
            if (endY < cy) {
                cy = endY;
            }
            width2 = (short) (cx - destX2);
            height2 = (short) (cy - destY2);
        }
        // A copy lying wholly outside the clip ends with zero or negative size and draws nothing.
        if (width2 > 0 && height2 > 0) {
            Counter.increment();
            drawRun(frame, destX2, destY2, (destX2 - destX) + srcX, (destY2 - destY) + srcY, width2, height2);
        }
    }

    public int selectedIndex;

    // Repeats the source image with period tileWidth x tileHeight over the destination area, clipped.
    public final void drawTiled(Frame frame, short tileWidth, short tileHeight, short insetX, short insetY, short srcX, short srcY, short srcW, short srcH, short destX, short destY, short destW, short destH) {
        // The area is clipped in absolute coordinates, then converted back to local ones because
        // drawBounded adds the offset again.
        short offX = this.offsetX;
        short offY = this.offsetY;
        short left = (short) (destX + offX);
        short top = (short) (destY + offY);
        int clipX2 = this.clipX + this.clipWidth;
        int right = left + destW;
        int clipY2 = this.clipY + this.clipHeight;
        int bottom = top + destH;
        if (this.clipX > left) left = this.clipX;
        if (this.clipY > top) top = this.clipY;
        if (clipX2 < right) right = clipX2;
        if (clipY2 < bottom) bottom = clipY2;
        short width = (short) (right - left);
        short height = (short) (bottom - top);
        if (width > 0 && height > 0) {
            int startX = left - offX;
            int endX = startX + width;
            int y = top - offY;
            int endY = y + height;
            int stepY;
            for (; y < endY; y += stepY) {
                // phaseY is the row's position inside its tile, so the first row may start
                // mid-tile. Example: tileHeight 16, insetY 2, srcH 10, phase 5 and a full span:
                // stepY 11 reaches the next tile, skipY 3 and drawH 7, so source rows 3 to 9 are
                // drawn.
                int phaseY = (y - destY) % tileHeight;
                int spanY = MathUtil.min(tileHeight, endY - y + phaseY);
                stepY = spanY - phaseY;
                int padY = MathUtil.max(0, insetY - phaseY);
                int skipY = MathUtil.max(0, phaseY - insetY);
                int drawH = MathUtil.max(0, MathUtil.min(srcH, spanY - insetY) - skipY);
                int stepX;
                for (int x = startX; x < endX; x += stepX) {
                    int phaseX = (x - destX) % tileWidth;
                    int spanX = MathUtil.min(tileWidth, endX - x + phaseX);
                    stepX = spanX - phaseX;
                    // padX pushes drawing right while still inside the inset; skipX drops source
                    // columns already passed; drawW can reach 0 past the source, and drawBounded
                    // then draws nothing.
                    int padX = MathUtil.max(0, insetX - phaseX);
                    int skipX = MathUtil.max(0, phaseX - insetX);
                    int drawW = MathUtil.max(0, MathUtil.min(srcW, spanX - insetX) - skipX);
                    // Every tile already lies inside the clip computed above, so drawBounded is
                    // told to skip its own trimming.
                    insideClip = true;
                    drawBounded(frame, (short) (x + padX), (short) (y + padY), (short) (srcX + skipX), (short) (srcY + skipY), (short) drawW, (short) drawH);
                }
            }
            // Reset so later direct drawBounded calls clip again.
            insideClip = false;
        }
    }

    public abstract void drawRun(Frame frame, int destX, int destY, int srcX, int srcY, int width, int height);

    /**
     * Offsets accumulate, so callers undo a translation by passing the negated amounts.
     */
    public final void translate(short dx, short dy) {
        Counter.increment();
        offsetX += dx;
        offsetY += dy;
    }

    /**
     * Converts a local rectangle to absolute clip coordinates by adding the current offset.
     */
    public final void setClipRelative(short x, short y, short width, short height) {
        setClip((short) (x + offsetX), (short) (y + offsetY), width, height);
    }

    public final void setClip(short x, short y, short width, short height) {
        clipX = x;
        clipY = y;
        clipWidth = width;
        clipHeight = height;
    }

    /**
     * Passes the rectangle's four values unchanged to drawLine as its coordinate arguments.
     */
    public final void paintRect(short x, short y, short width, short height, ColorValues color) {
        drawLine(x, y, width, height, color);
    }

    public abstract void drawLine(short x1, short y1, short x2, short y2, ColorValues color);

    public abstract void drawFrame(short x, short y, short width, short height, boolean filled, int red, int green, int blue);

    /**
     * Alignment 0 gives 0, 1 gives half the slack and any other value gives all of it. Example:
     * width 100, content 40 gives 30 for 1 and 60 for 2.
     */
    public static short alignOffset(byte alignment, short width, short contentWidth) {
        short offset = 0;
        if (alignment != 0) {
            offset = (short) (width - contentWidth);
            if (alignment == 1) offset = (short) (offset >> 1);
        }
        return offset;
    }

    /**
     * Clip rectangle in absolute coordinates, that is, with offsetX and offsetY already applied.
     */
    public short clipX;
    public short clipY;
    public short clipWidth;
    public short clipHeight;
    public short offsetX;
    public short offsetY;
    public Vector3 config;
    /**
     * True while the caller guarantees the drawn area lies inside the clip; drawBounded then skips
     * trimming.
     */
    public boolean insideClip;
    public Rect clipRegion;
    public boolean selectedIndex1;

    /**
     * Copies the vector, takes its first two values as the clip region's width and height, and
     * sets the merge allowance maxWaste to its first value.
     */
    public RectPainter(Vector3 color) {
        selectedIndex = -1;
        this.selectedIndex1 = true;
        this.config = new Vector3(color);
        this.clipRegion = new Rect((short)0, (short) 0, (short)color.values[0], (short) color.values[1]);
        this.maxWaste = color.values[0];
    }

    public int maxWaste;

    // Adds a dirty rectangle, merging it into at most three tracked rectangles.
    public final void addBox(short inX, short inY, short inWidth, short inHeight) {
        // Empty or negative boxes are ignored.
        if (inWidth <= 0 || inHeight <= 0) return;

        short bestX = 0;
        short bestY = 0;
        short bestWidth = 0;
        short bestHeight = 0;
        // Sentinel larger than any union area expected here, so the first union always becomes the
        // best candidate.
        int bestArea = 2000000;
        int bestIdx = 0;
        int secBestIdx = 1;
        boolean mergedAny = false;

        int inArea = inWidth * inHeight;
        int[] areas = this.rectAreas;
        int count = this.rectCount;

        // For each tracked box the union's waste is its area minus both areas; overlap is counted
        // twice, so waste can be negative. Example: boxes (0,0,10,10) and (5,0,10,10) give union
        // 150 and waste 150 minus 200, which is -50, so they merge. The first box within maxWaste
        // is widened in place and the method returns; otherwise the smallest union is remembered.
        for (int i = 0; i < count; i++) {
            short rx = this.rectX[i];
            short ry = this.rectY[i];
            short rw = this.rectWidth[i];
            short rh = this.rectHeight[i];

            short ux = MathUtil.min(rx, inX);
            short uy = MathUtil.min(ry, inY);
            short uw = (short)(MathUtil.max((short)(rx + rw), (short)(inX + inWidth)) - ux);
            short uh = (short)(MathUtil.max((short)(ry + rh), (short)(inY + inHeight)) - uy);
            int uArea = uw * uh;
            int waste = uArea - (this.rectAreas[i] + inArea);

            if (waste <= maxWaste) {
                this.rectX[i] = ux;
                this.rectY[i] = uy;
                this.rectWidth[i] = uw;
                this.rectHeight[i] = uh;
                areas[i] = uArea;
                return;
            } else if (uArea < bestArea) {
                bestX = ux;
                bestY = uy;
                bestWidth = uw;
                bestHeight = uh;
                bestArea = uArea;
                bestIdx = i;
            }
        }

        // A free slot simply stores the new box unmerged.
        if (count < 3) {
            this.rectX[count] = inX;
            this.rectY[count] = inY;
            this.rectWidth[count] = inWidth;
            this.rectHeight[count] = inHeight;
            areas[count] = inArea;
            this.rectCount++;
        } else {
            // Checks the pairs (0,1), (0,2) and (1,2) for a union smaller than the best union with
            // the new box.
            for (int i = 0; i < 2; i++) {
                for (int j = i + 1; j < 3; j++) {
                    short r1x = this.rectX[i];
                    short r1y = this.rectY[i];
                    short r1w = this.rectWidth[i];
                    short r1h = this.rectHeight[i];

                    short r2x = this.rectX[j];
                    short r2y = this.rectY[j];
                    short r2w = this.rectWidth[j];
                    short r2h = this.rectHeight[j];

                    short ux = MathUtil.min(r1x, r2x);
                    short uy = MathUtil.min(r1y, r2y);
                    short uw = (short)(MathUtil.max((short)(r1x + r1w), (short)(r2x + r2w)) - ux);
                    short uh = (short)(MathUtil.max((short)(r1y + r1h), (short)(r2y + r2h)) - uy);
                    int uArea = uw * uh;

                    if (uArea < bestArea) {
                        mergedAny = true;
                        bestIdx = i;
                        secBestIdx = j;
                        bestX = ux;
                        bestY = uy;
                        bestWidth = uw;
                        bestHeight = uh;
                        bestArea = uArea;
                    }
                }
            }

            // Slot bestIdx receives whichever union was smallest: a pair's union, or the new box
            // merged into its cheapest partner from the first loop.
            this.rectX[bestIdx] = bestX;
            this.rectY[bestIdx] = bestY;
            this.rectWidth[bestIdx] = bestWidth;
            this.rectHeight[bestIdx] = bestHeight;
            areas[bestIdx] = bestArea;

            // When a pair merged, the slot it freed takes the new box, so three boxes remain
            // tracked.
            if (mergedAny) {
                this.rectX[secBestIdx] = inX;
                this.rectY[secBestIdx] = inY;
                this.rectWidth[secBestIdx] = inWidth;
                this.rectHeight[secBestIdx] = inHeight;
                areas[secBestIdx] = inArea;
            }
        }
    }
}
