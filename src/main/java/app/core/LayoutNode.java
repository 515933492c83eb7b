package app.core;

/**
 * A value set that drives one property of a target (its index names the property, see
 * Widget.handleCommand). Entries 0 to 3 of bounds hold the value; entries 4 to 7 hold an offset,
 * added only while hiddenFlag is set.
 */
public abstract class LayoutNode extends LayoutListener {
    public LayoutListener target;
    public int index;
    /**
     * Entries 8 to 11 hold the value last passed to the target, which TextLayer.update compares
     * against.
     */
    public int[] bounds = new int[12];
    public byte hiddenFlag;
    /** Set once the value has been passed to the target. */
    public byte flag;
    /** Reset when the node is attached or its mode changes. */
    public byte dirty;

    public final void setTarget(LayoutListener target, int index) {
        this.target = target;
        this.index = index;
        this.dirty = 0;
        this.flag = 0;
    }

    /**
     * Sets only the first two offset entries; entries 6 and 7 keep their values.
     */
    public final void setOffset(short dx, short dy) {
        this.bounds[4] = dx;
        this.bounds[5] = dy;
    }

    /**
     * true uses the values as they are; false adds the offset, read from the target on the next
     * update.
     */
    public final void setEnabled(boolean absolute) {
        // Only a real change of mode resets dirty, so the offset is not read again for the same
        // mode.
        if (absolute != (this.hiddenFlag == 0)) {
            this.hiddenFlag = absolute ? (byte) 0 : (byte) 1;
            this.dirty = 0;
        }
    }

    public void load(ObjectReader reader) {
        // The stream order is target, index, then the absolute flag.
        this.target = (LayoutListener) reader.readObject((byte) 0, true, false);
        this.index = reader.readInt();
        this.setEnabled(reader.readBoolean());
    }
}
