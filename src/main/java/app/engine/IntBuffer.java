/*
 * Holds an int array with a count and a capacity; only the two-argument constructor allocates the
 * array, and getLength returns zero while it is absent.
 */
package app.engine;

public final class IntBuffer {
    public int[] data = null;
    public int count;
    public int capacity;

    public IntBuffer() {
        this.capacity = 32;
    }

    public IntBuffer(int initialCapacity, int growByCount) {
        this.capacity = 192;
        this.data = new int[this.capacity];
    }

    public final int getLength() {
        int length = this.data == null ? 0 : this.data.length;
        return length;
    }
}
