package app.core;

/**
 * Holds a list of LayoutListener objects.
 * The listeners are notified when update() is called
 * and the container is not finished.
 */
public class Container extends LayoutListener {
    public int time;
    public ObjectList children;
    public boolean finished;
    private boolean dirty;
    private Fixed accumulator = new Fixed(Fixed.one(16));
    private Fixed remainder = new Fixed(Fixed.zero(16));

    public Container() {
        children = new ObjectList();
    }

    /**
     * Advances this container's clock by delta and passes the same step to every child, then
     * compacts out any children removed during the pass.
     */
    public void update(int x, int delta) {
        if (!isFinished()) {
            // Skips scaling when the rate is exactly 1.0 in 16:16, so delta passes through
            // unchanged.
            if (!accumulator.isSameAs(Fixed.one(16))) {
                // Scale the delta by the rate and carry the fraction over to the next call
                Fixed step = Fixed.fromParts(delta, 16);
                Counter.increment();
                // Multiplies in 64 bits before shifting back by 16, so the 16:16 product cannot
                // overflow; a delta of 3 at rate 0.5 gives 1.5.
                Fixed product = new Fixed((int) (((long) step.value * accumulator.value) >> 16), (byte) 0);
                Counter.increment();
                // Adds the fraction left over from the previous call, so fractional steps are not
                // lost over many calls.
                Fixed sum = new Fixed(new Fixed(product.value + remainder.value));
                Counter.increment();
                // Keeps only the whole part as the delta for this step; with 1.5 plus a carried
                // 0.5 this is 2.
                delta = sum.value >> 16;
                Fixed whole = Fixed.fromParts(delta, 16);
                Counter.increment();
                // Carries the fractional part of the sum into the next update.
                remainder = new Fixed(sum.value - whole.value);
            }
            time += delta;
            notifyChildren(time, delta);
        }
        // Runs even when finished, so slots nulled by removeChild are always compacted afterwards.
        flushRemovals();
    }

    /**
     * Resets the time and marks the container as finished.
     */
    public final void reset() {
        time = 0;
        finished = true;
    }

    /**
     * Adds a listener to the container.
     *
     * @param listener the listener to add.
     */
    public void addChild(LayoutListener listener) {
        // A listener is stored at most once; adding a duplicate does nothing.
        if (!hasChild(listener)) {
            children.add(listener);
        }
    }

    /**
     * Removes a listener from the container.
     *
     * @param listener the listener to remove.
     */
    public void removeChild(LayoutListener listener) {
        int index = children.indexOf(listener);
        if (index >= 0) {
            // Nulls the slot instead of shrinking the list, so an index loop in notifyChildren
            // stays valid while children remove themselves; flushRemovals compacts later.
            children.set(null, index);
            dirty = true;
        }
    }

    /**
     * Removes all listeners from the container.
     */
    public final void removeAllChildren() {
        for (int i = 0; i < children.size(); i++) {
            // Slots already nulled by an earlier removal are skipped.
            if (children.get(i) != null) {
                removeChild(children.get(i));
            }
        }
    }

    /**
     * Checks whether a the container has a particular listener.
     *
     * @param listener the listener to look for.
     * @return true if the listener has been added.
     */
    public final boolean hasChild(LayoutListener listener) {
        if (children.indexOf(listener) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Sets the child advance rate in 16:16 format.
     *
     * @param value the new rate.
     */
    public final void setAccumulator(Fixed value) {
        Counter.increment();
        Fixed copy = new Fixed(value);
        copy.value = value.value;
        accumulator = copy;
    }

    public final boolean isFinished() {
        // A rate of zero counts as finished, so update makes no progress.
        if (finished || accumulator.isSameAs(Fixed.zero(16))) {
            return true;
        }
        return false;
    }

    /**
     * Loads data from a resource.
     */
    public void readState(ObjectReader reader) {
        time = reader.readInt();
        finished = reader.readBoolean();
        accumulator = reader.readNumber();
        ObjectList list = children;
        int size = reader.readInt();
        // Replaces the children entirely with those stored in the data.
        list.items.removeAllElements();
        list.items.ensureCapacity(size);
        for (int i = 0; i < size; i++) {
            list.add((LayoutListener) reader.readObject((byte) 0, true, false));
        }
        // The list just read holds no null slots, so there is nothing to compact.
        dirty = false;
    }

    public void flushRemovals() {
        if (dirty) {
            int i;
            ObjectList list = children;
            // Fills each null slot with the last element and drops the tail, so compaction does
            // not keep the children in their order.
            while ((i = list.indexOf(null)) != -1) {
                list.set(list.get(list.size() - 1), i);
                list.items.removeElementAt(list.size() - 1);
            }
            dirty = false;
        }
    }

    public void notifyChildren(int x, int delta) {
        // Records the size before the loop so that children appended during notification can be
        // told apart by index.
        int hi = children.size();
        // Children added while notifying are advanced with a zero delta
        for (int i = 0; i < children.size(); i++) {
            LayoutListener item = children.get(i);
            if (item != null) {
                item.update(x, i >= hi ? 0 : delta);
            }
        }
    }
}
