/*
 * Drives a list of child handlers from an accumulated position, scaling each incoming step by a
 * fixed-point phase. Removed children are nulled in place and compacted later, so indices stay
 * stable while updateChildren iterates. A finished flag or a zero phase stops the position from
 * advancing, but pending removals are still flushed.
 */
package app.engine;

public class Sequencer extends EventHandler {
    private FixedPoint phase = new FixedPoint(FixedPoint.one(16));
    public int position;
    public ObjectList children;
    public boolean finished;
    private boolean dirty;
    private FixedPoint delta = new FixedPoint(FixedPoint.zero(16));

    public Sequencer() {
        this.children = new ObjectList();
    }

    public final void onEvent(int time, int step) {
        if (!this.isFinished()) {
            // Scale the step by the phase and carry the fractional remainder in delta.
            if (!this.phase.isEqual(FixedPoint.one(16))) {
                FixedPoint stepFixed = FixedPoint.fromInts(step, 16);
                FixedPoint product = stepFixed.multiply(this.phase);
                FixedPoint sum = product.add(this.delta);
                step = sum.toInt16();
                FixedPoint stepCopy = FixedPoint.fromInts(step, 16);
                // Carrying the leftover keeps the total exact. For example, with phase 0.5 and
                // steps of 3 each product is 1.5; whatever integer the first call takes, the
                // carried difference makes the two calls add up to 3.
                FixedPoint diff = sum.subtract(stepCopy);
                this.delta = diff;
            }
            this.position += step;
            this.updateChildren(this.position, step);
        }
        this.flushRemovals();
    }

    /**
     * Sets the finished flag, which isFinished reports, and rewinds position to zero.
     */
    public final void reset() {
        this.finished = true;
        this.position = 0;
    }

    /**
     * A child that is already present is not added again.
     */
    public void addChild(EventHandler child) {
        if (!this.containsChild(child)) {
            ObjectList list = this.children;
            list.add(child);
        }
    }

    /**
     * Only nulls the slot and marks dirty, so a running updateChildren loop keeps its indices.
     */
    public void removeChild(EventHandler child) {
        int index = this.children.indexOf(child);
        if (index >= 0) {
            this.children.setAt(null, index);
            this.dirty = true;
        }
    }

    public final boolean containsChild(EventHandler child) {
        int index = this.children.indexOf(child);
        boolean result = index >= 0;
        return result;
    }

    public final FixedPoint getPhase() {
        FixedPoint phaseCopy = new FixedPoint(this.phase);
        return phaseCopy;
    }

    public final void setPhase(FixedPoint value) {
        FixedPoint valueCopy = new FixedPoint(value);
        this.phase = valueCopy;
    }

    public final boolean isFinished() {
        boolean result = this.finished || this.phase.isEqual(FixedPoint.zero(16));
        return result;
    }

    /**
     * The stream order is position, finished, phase, child count, then the children; the list is
     * refilled and dirty is cleared.
     */
    public void readState(ObjectDecoder reader) {
        this.position = reader.readIntValue();
        this.finished = reader.readBoolean();
        FixedPoint phaseRead = reader.readInputStream();
        this.phase = phaseRead;
        int count = reader.readIntValue();
        this.children.items.removeAllElements();
        this.children.items.ensureCapacity(count);
        int i = 0;
        for (; i < count; ++i) {
            EventHandler child = (EventHandler) reader.readObject((byte)0, true, false);
            this.children.add(child);
        }
        this.dirty = false;
    }

    /**
     * Each null slot is filled with the last element and the last slot is dropped, so the order of
     * children is not kept.
     */
    public void flushRemovals() {
        if (this.dirty) {
            int index;
            while ((index = this.children.indexOf(null)) != -1) {
                EventHandler last = this.children.get(this.children.items.size() - 1);
                this.children.setAt(last, index);
                this.children.items.removeElementAt(this.children.items.size() - 1);
            }
            this.dirty = false;
        }
    }

    /**
     * Children appended during the loop still run in this pass, but with step 0; null slots are
     * skipped.
     */
    public void updateChildren(int time, int step) {
        int activeCount = this.children.items.size();
        int i = 0;
        for (; i < this.children.items.size(); ++i) {
            EventHandler child = this.children.get(i);
            if (child == null) continue;
            if (i >= activeCount) {
                step = 0;
            }
            child.onEvent(time, step);
        }
    }
}
