/*
 * Mutable holder for one byte array, null until assigned.
 */
package app.engine;

public final class ByteHolder {
    public byte[] data = null;
}
