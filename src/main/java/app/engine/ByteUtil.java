package app.engine;

public final class ByteUtil {
  public static int length(byte[] str) {
    int len = 0;
    // Needs a 0 byte in the array; without one the index runs past the end and throws.
    while (str[len] != 0) {
      len++;
    }
    return len;
  }

  /**
   * Copies up to length bytes and stops after copying a terminator.
   */
  public static void copy(byte[] dst, byte[] src, int dstOffset, int srcOffset, int length) {
    for (int i = 0; i < length; i++) {
      dst[dstOffset + i] = src[srcOffset + i];
      if (src[srcOffset + i] == 0) {
        break;
      }
    }
  }

  /**
   * Writes the decimal digits backwards from the end of the 16-byte buffer, the last slot holding
   * the terminator, and returns the index of the first written byte.
   */
  public static int formatInt(byte[] buffer, int value) {
    boolean negative = value < 0;
    if (negative) {
      value = -value;
    }
    int pos = 15;
    // The buffer must hold at least 16 bytes; e.g. -2147483647 fills slots 4 to 14 and returns 4.
    buffer[15] = 0;
    do {
      buffer[--pos] = (byte) (48 + value % 10);
    } while ((value /= 10) != 0);
    if (negative) {
      buffer[--pos] = 45;
    }
    return pos;
  }

  public static NullTermString fromString(String str) {
    byte[] c = new byte[str.length()];
    for (int i = 0; i < c.length; i++) {
      // Keeps only the low byte of each char, so chars above 255 lose their high byte.
      c[i] = (byte) str.charAt(i);
    }
    NullTermString s = new NullTermString();
    s.setBytes(c, 0, c.length);
    return s;
  }

  public static String toJavaString(NullTermString s) {
    int len = length(s.bytes);
    char[] chars = new char[len];
    for (int i = 0; i < len; i++) {
      // Bytes are read unsigned, so byte -1 becomes char 255.
      chars[i] = (char) (s.bytes[i] & 0xFF);
    }
    return new String(chars);
  }

  /**
   * Writes each char as two bytes, high byte first, and returns the offset after them.
   */
  public static int putString(String str, byte[] dest, int offset) {
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      // e.g. 'A' (0x0041) writes 0x00 and then 0x41.
      dest[offset++] = (byte) (c >>> 8);
      dest[offset++] = (byte) c;
    }
    return offset;
  }
}
