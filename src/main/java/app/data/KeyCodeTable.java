/*
 * Holds sixteen int values as the interface constant KeyCodeTable.keyCodes.
 */
package app.data;

public interface KeyCodeTable {
    int[] keyCodes = new int[]{105, 109, 103, 107, 96, 97, 98, 99, 100,
            101, 102, 111, 92, 94, 88, 90};
}
