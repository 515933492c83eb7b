/*
 * Sprite is a widget that paints one Frame at its position. It uses a bounded draw normally and a
 * tiled draw when flipped or mirrored is set.
 */
package app.core;

public class Sprite extends Widget {

    public Frame frame;
    public boolean flipped;
    public boolean mirrored;

    public void paint(RectPainter p) {
        Frame f = frame;
        if (f == null) {
            return;
        }

        if (!flipped && !mirrored) {
            p.drawBounded(f, x, y, (short) 0, (short) 0,
                    width, height);
            return;
        }

        short tx = f.width;
        short ty = f.height;
        p.drawTiled(f, f.width, f.height, (short) 0, (short) 0,
                (short) 0, (short) 0, tx, ty,
                x, y, width, height);
    }

    public void load(ObjectReader reader) {
        super.load(reader);
        frame = (Frame) reader.readObject((byte) 21, true, false);
        // Bit 0 sets flipped and bit 1 sets mirrored, so a value of 3 sets both.
        byte flags = reader.readByte();
        flipped = (flags & 1) != 0;
        mirrored = (flags & 2) != 0;
    }
}
