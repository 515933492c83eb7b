/*
 * Holds 72 short values, in a set order, as the interface constant CodeTable.keyOrder, reachable
 * from any class without implementing the interface.
 */
package app.data;

public interface CodeTable {
    short[] keyOrder = new short[]{5, 55, 29, 65, 54, 22, 21, 14, 28, 50,
            6, 13, 7, 8, 9, 10, 11, 12, 75, 69, 77, 15, 16, 17, 32, 33,
            34, 36, 37, 35, 38, 48, 47, 44, 46, 43, 45, 19, 20, 27, 23,
            24, 25, 26, 57, 53, 56, 59, 67, 58, 18, 70, 71, 72, 73, 78,
            79, 80, 81, 83, 84, 82, 85, 87, 30, 68, 76, 51, 86, 42, 66, 74};
}
