package app.core;

public final class CStrings {
  public static CString fromString(String str) {
    byte[] c = new byte[str.length()];
    for (int i = 0; i < str.length(); ++i) {
      char ch = str.charAt(i);
      c[i] = (byte) ch;
    }
    CString cstr = new CString();
    cstr.copyFrom(c, 0, c.length);
    return cstr;
  }

  public static int cstrLength(byte[] str) {
    int len = 0;
    while (str[len] != '\u0000') {
      len++;
    }
    return len;
  }

  public static void copyCString(byte[] dst, byte[] src, int dstOffset, int srcOffset, int length) {
    for (int i = 0; i < length; i++) {
      dst[dstOffset + i] = src[srcOffset + i];
      if (src[srcOffset + i] == '\u0000') {
        break;
      }
    }
  }

  public static String toJavaString(CString cstr) {
    int len = cstrLength(cstr.data);
    char[] chars = new char[len];
    byte[] data = cstr.data;
    int index = 0;
    for (int i = 0; i < len; i++) {
      chars[i] = (char) (data[index++] & 0xFF);
    }
    return new String(chars);
  }

  public static int encodeChars(String str, byte[] dest, int offset) {
    int pos = offset;
    int len = str.length();
    for (int i = 0; i < len; i++) {
      char c = str.charAt(i);
      dest[pos++] = (byte) (c >>> 8);
      dest[pos++] = (byte) c;
    }
    return pos;
  }
}
