/*
 * Holds one byte array in a public field and has no behaviour.
 */
package app.engine;

public final class ByteHolder2 {
  public byte[] data;
}
