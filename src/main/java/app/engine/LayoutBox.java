package app.engine;

public abstract class LayoutBox extends EventHandler {

        public EventHandler parent;
        public int index;
        /** The bounds of this element; entries 4 to 7 hold an offset. */
        public int[] bounds = new int[12];
        public byte mode;
        /** Reset when the element is attached to a parent. */
        public byte flag;
        /** Reset when the element is attached or its mode changes. */
        public byte dirty;

        /** Returns true if the lowest bit of the left position is set. */
        public final boolean hasFlag() {
                // Reads the parity of the left edge, offset included when mode is set.
                return (this.getLeft() & 1) != 0;
        }

        /** Returns the left position, including the offset if the mode is set. */
        public final int getLeft() {
                int[] rb = this.bounds;
                int left = rb[0];
                if (this.mode != 0) {
                        left += rb[4];
                }
                return left;
        }

        public final void attach(EventHandler newParent, int p) {
                this.parent = newParent;
                this.index = p;
                this.dirty = 0;
                this.flag = 0;
        }

        public final void setActive(boolean newState) {
                // Writes the left-offset slot, which getLeft adds only when mode is nonzero.
                this.bounds[4] = newState ? 1 : 0;
        }

        public final void setOffsetBounds(short l, short t, short w, short h) {
                int[] rb;
                (rb = this.bounds)[4] = (int) l;
                rb[5] = (int) t;
                rb[6] = (int) w;
                rb[7] = (int) h;
        }

        public final Bounds getRect() {
                int left = (short) this.bounds[0];
                int top = (short) this.bounds[1];
                int right = (short) this.bounds[2];
                int bottom = (short) this.bounds[3];

                // The offsets in entries 4 to 7 apply only when mode is nonzero. Each sum is cut
                // to 16 bits.
                if (this.mode != 0) {
                        left = (short) (this.bounds[0] + this.bounds[4]);
                        top = (short) (this.bounds[1] + this.bounds[5]);
                        right = (short) (this.bounds[2] + this.bounds[6]);
                        bottom = (short) (this.bounds[3] + this.bounds[7]);
                }
                return new Bounds((short) left, (short) top, (short) right, (short) bottom);
        }

        public final void setOffset(short dx, short dy) {
                this.bounds[4] = (int) dx;
                this.bounds[5] = (int) dy;
        }

        public final void setMirrored(boolean toMirror) {
                // Mirrored means mode 0. The dirty flag is reset only on a real change.
                if (toMirror != (this.mode == 0)) {
                        this.mode = toMirror ? (byte) 0 : (byte) 1;
                        this.dirty = 0;
                }
        }

        public void readState(ObjectDecoder decoder) {
                this.parent = (EventHandler) decoder.readObject((byte) 0, true, false);
                this.index = decoder.readIntValue();
                this.setMirrored(decoder.readBoolean());
        }
}
