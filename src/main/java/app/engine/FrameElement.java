/*
 * Shows one Drawable inside the widget's bounds. With no flip flag set, clamp draws it at the
 * widget's position and size. With either flag set, it goes through paintTiled, using the frame's
 * origin values as the source size. setFrame sizes the widget from those origin values only when
 * the frame is unflipped.
 */
package app.engine;

public class FrameElement extends Widget {

        /** The {@link Drawable} displayed by this FrameElement. */
        public Drawable frame;
        public boolean flipH;
        public boolean flipV;

        public final void setFrame(Drawable s) {
                this.frame = s;
                if (this.frame != null && !this.flipH && !this.flipV) {
                        this.setSize(this.frame.originX, this.frame.originY);
                }
        }

        public void paint(Sprite g) {
                Drawable sprite = this.frame;
                if (sprite == null) {
                        return;
                }
                if (this.flipH || this.flipV) {
                        g.paintTiled(sprite, sprite.originX, sprite.originY,
                                (short) 0, (short) 0, (short) 0, (short) 0, sprite.originX, sprite.originY,
                                this.posX, this.posY, this.width, this.height);
                        return;
                }
                g.clamp(sprite, this.posX, this.posY,
                        (short) 0, (short) 0, this.width, this.height);
        }

        public void readState(ObjectDecoder decoder) {
                super.readState(decoder);
                // Unlike setFrame, restoring the frame here does not resize the widget.
                this.frame = (Drawable) decoder.readObject((byte) 21, true, false);
                // Bit 0 sets flipH and bit 1 sets flipV, so a flags value of 3 sets both.
                byte flags = decoder.readByteValue();
                this.flipH = (flags & 1) != 0;
                this.flipV = (flags & 2) != 0;
        }
}
