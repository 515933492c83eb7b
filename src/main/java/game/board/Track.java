/*
 * Records up to ten slots, each with a kind and a level byte, and keeps a bit mask in filled of
 * which slots have been set. A slot counts as set only through set(), and reset clears both the
 * bits and the arrays.
 */
package game.board;

public final class Track {
    public short filled;
    public byte[] kinds;
    public byte[] levels;

    public Track() {
        kinds = new byte[10];
        levels = new byte[10];
        reset();
    }

    public final void reset() {
        filled = 0;
        for (int i = 0; i < 10; ++i) {
            kinds[i] = 0;
            levels[i] = 0;
        }
    }

    public final void copyFrom(final Track other) {
        filled = other.filled;
        for (int i = 0; i < 10; ++i) {
            kinds[i] = other.kinds[i];
            levels[i] = other.levels[i];
        }
    }

    public final boolean isSet(final int index) {
        return (filled & (1 << index)) != 0;
    }

    public final boolean isFull() {
        // 1023 has the low ten bits set, so this is true only when every slot 0 to 9 has been set.
        return filled == 1023;
    }

    public final void set(final int index, final byte kind, final byte level) {
        kinds[index] = kind;
        // index must be 0 to 9 to fit the arrays. Setting a slot again overwrites its kind and
        // level, and the mask stays the same.
        filled |= (short) (1 << index);
        levels[index] = level;
    }

    public final boolean hasAny() {
        return filled != 0;
    }

    /**
     * Clears the mask's bits from each slot's level. For example, level 0b0110 with mask 0b0010
     * becomes 0b0100.
     */
    public final void clearLevel(final byte mask) {
        final byte inv = (byte) ~mask;
        for (int i = 0; i < 10; ++i) {
            levels[i] &= inv;
        }
    }

    public final boolean isComplete() {
        return filled == 2047;
    }
}
