package app.core;

/**
 * Plays an Envelope into one property of its target.
 */
public final class TextLayer extends LayoutNode {
    public Envelope painter;

    /**
     * The first update reads the target's current value as the offset; the value is passed on
     * only when it differs from the last one sent.
     */
    public final void update(int time, int delta) {
        if (this.target == null) {
            return;
        }
        this.painter.evaluate(time, this.bounds);
        if (this.dirty == 0) {
            // false asks the target to read its current value into the offset, once per attach or
            // mode change.
            this.target.handleCommand(this.index, false, this);
            this.dirty = 1;
        }
        // A node that has never sent always sends, even if the compared entries happen to match.
        boolean changed = this.flag == 0;
        for (int i = 0; i < 4 && !changed; i++) {
            // Any difference from the last sent value triggers a send.
            changed = this.bounds[i + 8] != this.bounds[i];
        }
        if (changed) {
            this.target.handleCommand(this.index, true, this);
            for (int i = 0; i < 4; i++) {
                this.bounds[i + 8] = this.bounds[i];
            }
            this.flag = 1;
        }
    }

    public final void load(ObjectReader reader) {
        super.load(reader);
        // The envelope follows the base fields in the stream; the order must match.
        this.painter = Envelope.cast(reader.readObject((byte) 89, false, false));
    }
}
