/*
 * Holds a bare array of shorts, null until a caller assigns one.
 */
package app.engine;

public final class ShortTable {
   public short[] values = null;
}
