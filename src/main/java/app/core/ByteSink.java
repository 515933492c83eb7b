/*
 * Byte output target: subclasses must implement writeBytes, while the typed get and put methods
 * and reset default to doing nothing or returning zero.
 */
package app.core;

public abstract class ByteSink {
  public abstract int writeBytes(byte[] bytes, int i);

  public byte getByte() { return 0; }
  public short getShort() { return 0; }
  public int getInt() { return 0; }
  public void putByte(byte b) {}
  public void putShort(short s) {}
  public void putInt(int i) {}
  public void reset() {}
}
