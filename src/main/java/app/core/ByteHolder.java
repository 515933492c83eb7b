/*
 * Holds one byte array in a public field that callers read and replace directly.
 */
package app.core;

public final class ByteHolder {
	public byte[] bytes;
}
