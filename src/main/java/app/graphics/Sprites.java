package app.graphics;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.data.PathTable;

/**
 * The sprite bank: frames of images by sprite id and frame index, the palette colours, and
 * recoloured copies of images, one per palette number, that setPalette picks for drawing.
 * <p>
 * The bank is resource 3 of PathTable, read at its exact size; all numbers big-endian:
 * short colour count, then each colour as an int 0xRRGGBB (setColor); short sprite count (ids 0 to
 * count - 1), then for each id a short frame count and for each frame: a byte box count; short
 * image (a PathTable index, -1 for none), x, y, width, height (the frame's rectangle in that image),
 * offsetX, offsetY (its top-left from the drawing point), ticks (milliseconds the frame lasts when
 * the sprite plays as a sequence, see Sequences); then each box as short x, y, width, height from
 * the drawing point (box n's x and y are anchor n). Zero bytes pad the rest of the file.
 */
public final class Sprites {
    private static final int BANK = 3;
    private static int[] colours;
    // [id][frame]: image, x, y, width, height, offsetX, offsetY, ticks, then 4 per box
    private static short[][][] frames;
    /**
     * Indexed by PathTable resource index. Each image is loaded on first draw and then kept.
     */
    private static final Image[] images = new Image[PathTable.sizes.length];
    // [image][palette]: recoloured copies; a missing one draws the image as loaded
    private static final Image[][] recoloured = new Image[PathTable.sizes.length][];
    private static int palette;

    private Sprites() {
    }

    /**
     * Reads exactly the layout in the class comment. The trailing zero padding is never read.
     */
    static final void load(final byte[] data) throws IOException {
        final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        colours = new int[in.readShort()];
        for (int i = 0; i < colours.length; ++i) {
            colours[i] = in.readInt();
        }
        // Each id gets one array of frames, and each frame is a short array of 8 + 4 × its box
        // count.
        frames = new short[in.readShort()][][];
        for (int id = 0; id < frames.length; ++id) {
            frames[id] = new short[in.readShort()][];
            for (int f = 0; f < frames[id].length; ++f) {
                final short[] frame = new short[8 + 4 * in.readByte()];
                for (int i = 0; i < frame.length; ++i) {
                    frame[i] = in.readShort();
                }
                frames[id][f] = frame;
            }
        }
    }

    /**
     * Synchronized so that concurrent first calls read the bank only once. After an IOException,
     * frames stays null and the next call tries again.
     */
    private static synchronized final void loadBank() {
        if (frames == null) {
            try {
                load(new ImageLoader().readBytes(BANK));
            }
            catch (IOException ex) {}
        }
    }

    /**
     * Every accessor goes through here or loadBank, so the bank is read on first use. id and frame
     * must be in range.
     */
    static final short[] frame(final int id, final int frame) {
        loadBank();
        return frames[id][frame];
    }

    /**
     * A copy recoloured for the current palette wins. A palette beyond the copies, or an empty
     * slot, falls back to the image as loaded.
     */
    private static final Image image(final int n) {
        final Image[] copies = recoloured[n];
        if (copies != null && palette < copies.length && copies[palette] != null) {
            return copies[palette];
        }
        if (images[n] == null) {
            images[n] = ImageLoader.loadImage(n);
        }
        return images[n];
    }

    public static final void drawFrame(final Graphics g, final int id, final int frame, final int x, final int y) {
        final short[] f = frame(id, frame);
        // Image -1 draws nothing, but the frame still counts for timing and boxes.
        if (f[0] >= 0) {
            // Transform 0 leaves the region as stored. The top-left lands at the drawing point
            // plus the offset: x = 10 with offsetX = -4 draws at 6.
            g.drawRegion(image(f[0]), f[1], f[2], f[3], f[4], 0, x + f[5], y + f[6], Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Draws count frames of sprite id, from frame first + frame on, one over another at x, y (the
     * layers of one figure); box, when given, receives box 0 of the first of them.
     */
    public static final void drawRegion(final Graphics g, final int id, final int frame, final int x, final int y, final int first, final int count, final int[] box) {
        for (int i = 0; i < count; ++i) {
            // Frames first + frame through first + frame + count - 1 must all exist.
            drawFrame(g, id, first + frame + i, x, y);
        }
        if (box != null) {
            // Only box 0 of the first layer is reported. That frame needs at least one box.
            getFrameBounds(box, id, first + frame, 0);
        }
    }

    public static final int getFrameCount(final int id) {
        loadBank();
        return frames[id].length;
    }

    public static final int getFrameWidth(final int id, final int frame) {
        return frame(id, frame)[3];
    }

    public static final int getFrameHeight(final int id, final int frame) {
        return frame(id, frame)[4];
    }

    public static final int getOffsetX(final int id, final int frame) {
        return frame(id, frame)[5];
    }

    public static final int getOffsetY(final int id, final int frame) {
        return frame(id, frame)[6];
    }

    /**
     * Writes box n of the frame, x, y, width, height from the drawing point, into out[0..3].
     */
    public static final void getFrameBounds(final int[] out, final int id, final int frame, final int n) {
        final short[] f = frame(id, frame);
        for (int i = 0; i < 4; ++i) {
            // Box n starts at short 8 + 4n, so box 1 reads shorts 12 to 15.
            out[i] = f[8 + 4 * n + i];
        }
    }

    public static final void setColor(final Graphics g, final int n) {
        loadBank();
        // n indexes the bank's colour table.
        g.setColor(colours[n]);
    }

    /**
     * Frames drawn from now on use the copies recoloured for palette n, where an image has one.
     */
    public static final void setPalette(final int n) {
        // A single palette is shared by all drawing until it is set again. Callers that change it
        // restore 0 after drawing.
        palette = n;
    }

    /**
     * Makes palette n's copy of image resource image: its palette PNG with each colour of from
     * turned into the colour at the same place in to.
     */
    public static final void setSlotNumber(final ImageLoader loader, final int image, final int[] from, final int[] to, final int n) {
        Image[] copies = recoloured[image];
        // Grows the array to n + 1 and keeps the existing copies. With copies 0 and 1 and n = 4,
        // the length becomes 5 and slots 2 and 3 stay null.
        if (copies == null || copies.length <= n) {
            final Image[] more = new Image[n + 1];
            if (copies != null) {
                System.arraycopy(copies, 0, more, 0, copies.length);
            }
            recoloured[image] = copies = more;
        }
        copies[n] = loader.loadRecoloredImage(image, from, to);
    }

    /**
     * Drops the recoloured copies of image resource image, so it draws as loaded again.
     */
    public static final void resetSlot(final ImageLoader loader, final int image) {
        // With no copies, image() draws the image as loaded whatever the palette.
        recoloured[image] = null;
    }
}
