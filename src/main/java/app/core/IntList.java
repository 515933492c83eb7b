package app.core;

/**
 * Growable int array; data and size are used directly by callers.
 */
public final class IntList {
    /**
     * Null until the first add or ensureCapacity; capacity() reports 0 for it.
     */
    public int[] data = null;
    public int size;

    public IntList() {
    }

    /**
     * The growth step is not kept; add grows by 32.
     */
    public IntList(int initialCapacity, int growBy) {
        this.data = new int[initialCapacity];
    }

    public final int capacity() {
        return this.data == null ? 0 : this.data.length;
    }

    public final void ensureCapacity(int minCapacity) {
        if (minCapacity > capacity()) {
            // Never shrinks; the new array is exactly minCapacity long and old entries keep their
            // places.
            int[] grown = new int[minCapacity];
            if (this.data != null) {
                System.arraycopy(this.data, 0, grown, 0, this.data.length);
            }
            this.data = grown;
        }
    }

    public final void add(int value) {
        if (this.size == capacity()) {
            // From empty, the first add makes room for 32 ints.
            ensureCapacity(this.size + 32);
        }
        this.data[this.size++] = value;
    }
}
