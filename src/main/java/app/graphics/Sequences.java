package app.graphics;

import javax.microedition.lcdui.Graphics;

/**
 * Sequence s plays the frames of sprite s of the bank in order, frame f lasting the ticks
 * (milliseconds) the bank gives it; the format is in Sprites.
 */
public final class Sequences {
    private Sequences() {
    }

    public static final int frameCount(final int sequence) {
        return Sprites.getFrameCount(sequence);
    }

    public static final int frameTicks(final int sequence, final int frame) {
        // Index 7 of a frame record is its ticks, per the layout in Sprites.
        return Sprites.frame(sequence, frame)[7];
    }

    public static final void draw(final Graphics g, final int sequence, final int frame, final int x, final int y) {
        Sprites.drawFrame(g, sequence, frame, x, y);
    }

    /**
     * Frames that carry box n mark a point of the sequence: its x, y go to out[0..1] (with width
     * and height to out[2..3]) and the answer is true.
     */
    public static final boolean hit(final int[] out, final int sequence, final int frame, final int n) {
        // A frame with k boxes holds 8 + 4k shorts, so box n exists only if the length exceeds 8 +
        // 4n. One box gives 12 shorts: n = 0 passes, n = 1 returns false.
        if (Sprites.frame(sequence, frame).length <= 8 + 4 * n) {
            return false;
        }
        Sprites.getFrameBounds(out, sequence, frame, n);
        return true;
    }
}
