/*
 * Widget that fills its own area with one solid colour. readState reads the colour as three
 * unsigned bytes, and paint draws a filled rectangle through the given Sprite. Command 8 with push
 * sets the colour from a LayoutBox; without push it writes the current colour into the LayoutBox.
 * Every other command goes to Widget.
 */
package app.engine;

public final class Collider extends Widget {
    /**
     * Colour components, each kept in the range 0..255 in coords[0..2].
     */
    private ShortTriple tint = new ShortTriple();

    public final void paint(Sprite clip) {
        short clipX = this.posX;
        short clipY = this.posY;
        short clipW = this.width;
        short clipH = this.height;
        clip.paint(clipX, clipY, clipW, clipH, true, this.tint.coords[0], this.tint.coords[1], this.tint.coords[2]);
    }

    public final void readState(ObjectDecoder in) {
        super.readState(in);
        ShortTriple c = this.tint;
        ObjectDecoder objectDecoder = in;
        byte i = objectDecoder.readByteValue();
        // Masking with 255 turns a signed byte into 0..255, so -1 becomes 255.
        c.coords[0] = (short) (i & 255);
        i = objectDecoder.readByteValue();
        c.coords[1] = (short) (i & 255);
        i = objectDecoder.readByteValue();
        c.coords[2] = (short) (i & 255);
    }

    public final void onAction(int cmd, boolean push, LayoutBox pt) {
        switch (cmd) {
            case 8:
                if (push) {
                    int[] bounds = pt.bounds;
                    ShortTriple newColor = new ShortTriple();
                    // With a nonzero mode, each component is base plus offset wrapped to one byte,
                    // so 200 + 100 = 300 becomes 44; with mode 0 only the base in slots 0..2 is
                    // used.
                    if (pt.mode != 0) {
                        newColor.setX(((byte) (bounds[0] + bounds[4])) & 255);
                        newColor.setY(((byte) (bounds[1] + bounds[5])) & 255);
                        newColor.setZ(((byte) (bounds[2] + bounds[6])) & 255);
                    } else {
                        newColor.setX(((byte) bounds[0]) & 255);
                        newColor.setY(((byte) bounds[1]) & 255);
                        newColor.setZ(((byte) bounds[2]) & 255);
                    }
                    ShortTriple c = newColor;
                    Collider r = this;
                    ShortTriple orig = r.tint;
                    boolean changed = true;
                    // An unchanged colour returns without repainting, so setting the same colour
                    // twice costs no redraw.
                    if (orig.coords[0] == c.coords[0] && orig.coords[1] == c.coords[1] && orig.coords[2] == c.coords[2]) {
                        changed = false;
                    }
                    if (!changed) {
                        break;
                    }
                    ShortTriple cc = r.tint;
                    cc.coords[0] = c.coords[0];
                    cc.coords[1] = c.coords[1];
                    cc.coords[2] = c.coords[2];
                    r.repaintArea();
                    return;
                } else {
                    Collider ax = this;
                    ShortTriple cc2 = ax.tint;
                    int[] trans = pt.bounds;
                    ShortTriple c2 = cc2;
                    // Without push, the current colour goes into slots 4..6, the same slots that
                    // are added as offsets when mode is nonzero.
                    trans[4] = cc2.coords[0];
                    trans[5] = cc2.coords[1];
                    trans[6] = cc2.coords[2];
                    return;
                }
            default:
                super.onAction(cmd, push, pt);
                return;
        }
    }
}
