/*
 * Draws a square block from a decoded sprite sheet, layering up to seven frames chosen by the bits
 * of the public rotation field. The constructor sizes the widget from the sheet's first entry and
 * selects the first renderer, so paint can run right after construction. Changing rotation or
 * calling selectDrawer later only alters what the next paint draws.
 */
package game.board;

import app.engine.FrameRenderer;
import app.engine.ObjectDecoder;
import app.engine.Sprite;
import app.engine.Widget;

public final class BlockSprite extends Widget {
    private ObjectDecoder sheet;

    public byte rotation;
    private FrameRenderer drawer;

    // selects one of the resources
    public final void selectDrawer(final byte drawerId) {
        // Entry 0 of the sheet is read as the size in the constructor, so renderer ids are offset
        // by one and id 0 maps to entry 1.
        this.drawer = (FrameRenderer) this.sheet.getValue(drawerId + 1);
    }

    // re-paints this component
    public final void paint(final Sprite sprite) {
        int combinedVal;
        if (!TetrisGame.rectsIntersect(sprite, this.posX, this.posY, this.width, this.height)) {
            return;
        }

        final FrameRenderer renderer = this.drawer;
        final byte rot = this.rotation;
        final short x = this.posX;
        final short y = this.posY;
        final short w = this.width;
        final short h = this.height;
        final short widthCopy = w;
        final short yCopy = y;
        final short xCopy = x;
        final byte rotCopy = rot;
        final FrameRenderer renderer2 = renderer;
        final Sprite canvas = sprite;
        // Frame 0 is always drawn, and frames 4, 3, 2 and 1 are added when rotation bits 0, 1, 2
        // and 3 are clear. Frame 5 is added when exactly one of bits 0 and 3 is set, and frame 6
        // when exactly one of bits 1 and 2 is set. For rotation 1 this gives 1|8|4|2 = 15, plus 32
        // for the outer pair, so frames 0, 1, 2, 3 and 5 are drawn.
        combinedVal = 1;
        if ((rotCopy & 1) == 0) {
            combinedVal = 17;
        }
        if ((rotCopy & 2) == 0) {
            combinedVal |= 8;
        }
        if ((rotCopy & 4) == 0) {
            combinedVal |= 4;
        }
        if ((rotCopy & 8) == 0) {
            combinedVal |= 2;
        }
        int outerPair = rotCopy & 9;
        int innerPair = rotCopy & 6;
        if (outerPair != 0 && outerPair != 9) {
            combinedVal |= 32;
        }
        if (innerPair != 0 && innerPair != 6) {
            combinedVal |= 64;
        }
        // Frames are drawn in increasing index order, all at the widget's own position and size.
        for (int i = 0; i < 7; ++i) {
            if ((combinedVal & 1 << i) != 0) {
                renderer2.drawFrame(i, canvas, xCopy, yCopy, widthCopy, h, false, false);
            }
        }
    }

    public BlockSprite(final ObjectDecoder sprite) {
        this.sheet = sprite;
        final int size = this.sheet.getInt(0);
        this.setSize((short) size, (short) size);
        this.selectDrawer((byte) 0);
    }
}
