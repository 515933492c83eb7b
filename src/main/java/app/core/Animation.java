/*
 * Animation draws one frame of a shared source image through a RectPainter. Each frame is a record
 * of eight shorts in a flat array. Slots 0–3 go to the painter as source values, and slots 4–5 are
 * an offset added to the draw position. Slots 6–7 are used only by the tiled draw chosen for
 * flipped or mirrored frames.
 */
package app.core;

public final class Animation {

    public Frame frame;
    public FrameData frameData;

    public final short getX(int index) {
        return frameData.coords[(index << 3) + 2];
    }

    public final short getY(int index) {
        return frameData.coords[(index << 3) + 3];
    }

    /**
     * Each frame takes eight shorts, so a 40-short array holds 5 frames.
     */
    public final int frameCount() {
        return frameData.coords.length >> 3;
    }

    public final void draw(int n, RectPainter p, short x, short y, short w,
            short h, boolean flipped, boolean mirrored) {
        int frameIndex = n << 3;
        short drawX = (short) (x + frameData.coords[frameIndex + 4]);
        short drawY = (short) (y + frameData.coords[frameIndex + 5]);

        if (flipped || mirrored) {
            p.drawTiled(frame, frameData.coords[frameIndex + 6], frameData.coords[frameIndex + 7],
                    (short) (drawX - x), (short) (drawY - y), frameData.coords[frameIndex], frameData.coords[frameIndex + 1],
                    frameData.coords[frameIndex + 2], frameData.coords[frameIndex + 3], x, y, w, h);
            return;
        }
        p.drawBounded(frame, drawX, drawY, frameData.coords[frameIndex], frameData.coords[frameIndex + 1],
                frameData.coords[frameIndex + 2], frameData.coords[frameIndex + 3]);
    }
}
