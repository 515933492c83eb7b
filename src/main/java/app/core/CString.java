/*
 * Holds a byte string in a zero-terminated array, where the logical length is the count of bytes
 * before the first zero and the array may be longer than that. The constructors and setFromInt go
 * through copyFrom, which reallocates to an exact fit, whereas concat and insertByte grow the
 * array in place via cstrEnsureCapacity. Length, comparison and copying rely on CStrings helpers
 * that scan for the terminator, so data must always contain a zero byte.
 */
package app.core;

/** Zero-terminated byte string. */
public final class CString {
  public byte[] data;

  /**
   * Builds the empty string: a one-byte array holding only the terminator.
   */
  public CString() {
    byte[] bytes = new byte[1];
    bytes[0] = 0;
    copyFrom(bytes, 0, 0);
  }

  public CString(CString other) {
    copyFrom(other.data, 0, other.length());
  }

  public CString(CString other, int start, int length) {
    copyFrom(other.data, start, length);
  }

  public CString(byte[] bytes) {
    copyFrom(bytes, 0, CStrings.cstrLength(bytes));
  }

  public CString(String other) {
    append(CStrings.fromString(other));
  }

  public CString(int n) {
    setFromInt(n);
  }

  public static CString ofByte(byte b) {
    byte[] bytes = new byte[2];
    bytes[0] = b;
    bytes[1] = 0;
    return new CString(bytes);
  }

  /** Replaces the content with a copy of the other string. */
  public final CString append(CString other) {
    // Copies only up to the other string's first zero, so spare capacity in other.data is not
    // carried over.
    copyFrom(other.data, 0, CStrings.cstrLength(other.data));
    return this;
  }

  public final CString concat(CString str) {
    return concatRaw(str.data);
  }

  private CString concatRaw(byte[] bytes) {
    // Concatenating a string with its own array returns it unchanged.
    if (data == bytes) {
      return this;
    }
    int length = CStrings.cstrLength(data);
    int otherLength = CStrings.cstrLength(bytes);
    // Makes room for both lengths plus the terminator before writing past the current end.
    cstrEnsureCapacity(length + otherLength);
    // copies the terminator as well
    CStrings.copyCString(data, bytes, length, 0, otherLength + 1);
    return this;
  }

  public final CString concatNew(CString str) {
    byte[] bytes = str.data;
    CString copy = new CString(this.data);
    copy.concatRaw(bytes);
    return copy;
  }

  public final boolean contentEquals(CString str) {
    int length = CStrings.cstrLength(this.data);
    if (CStrings.cstrLength(str.data) != length) {
      return false;
    }
    byte[] other = str.data;
    for (int i = 0; i < length; i++) {
      if (this.data[i] != other[i]) {
        return false;
      }
    }
    return true;
  }

  public final int length() {
    return CStrings.cstrLength(data);
  }

  public final boolean isEmpty() {
    return data[0] == 0;
  }

  /**
   * Reads the whole string as a signed decimal by weighting each byte with a place value that
   * starts at 10^length. For "-42", place starts at 1000, '-' uses up the 100 slot and sets the
   * sign, '4' adds 40 and '2' adds 2, giving -42. The loop stops when place reaches 1, so exactly
   * length bytes are read.
   */
  public final int parseInt() {
    int length = CStrings.cstrLength(data);
    int place = 1;
    int pos = 0;
    int value = 0;
    boolean negative = false;
    // Empty input returns 0 before the loop, which always consumes at least one byte.
    if (length == 0) {
      return 0;
    }
    for (int i = 0; i < length; i++) {
      place *= 10;
    }
    do {
      byte b = data[pos++];
      place /= 10;
      if (b == 45) { // '-'
        negative = true;
      } else {
        value += place * (b - 48);
      }
    } while (place != 1);
    if (negative) {
      value = -value;
    }
    return value;
  }

  public final void setFromInt(int n) {
    byte[] buffer = new byte[16];
    int value = n;
    boolean negative = false;
    if (value < 0) {
      negative = true;
      value = -value;
    }
    // digits are written backwards from the end of the buffer
    int pos = 16;
    // Index 15 holds the terminator. For -305 the digits fill indices 12 to 14 and '-' goes to 11,
    // so copyFrom takes 5 bytes from offset 11.
    pos--;
    buffer[15] = 0;
    do {
      pos--;
      buffer[pos] = (byte) (48 + value % 10);
    } while ((value /= 10) != 0);
    if (negative) {
      pos--;
      buffer[pos] = 45;
    }
    copyFrom(buffer, pos, 16 - pos);
  }

  public final void insertByte(int pos, byte b) {
    int length = CStrings.cstrLength(data);
    // A position past the end is ignored; a position equal to length appends.
    if (pos <= length) {
      cstrEnsureCapacity(length + 1);
      // Shifting starts at length+1, so the terminator moves right together with the tail.
      for (int i = length + 1; i > pos; i--) {
        data[i] = data[i - 1];
      }
      data[pos] = b;
    }
  }

  public final boolean equals(Object obj) {
    if (obj instanceof CString) {
      return contentEquals((CString) obj);
    }
    return false;
  }

  private void cstrEnsureCapacity(int minCapacity) {
    if (minCapacity + 1 > this.data.length) {
      // grow to the next multiple of 16
      int newSize = ((minCapacity + 1 >> 4) + 1) << 4;
      byte[] old = this.data;
      this.data = new byte[newSize];
      // Copies the old content up to and including its terminator; the new array is zero beyond
      // that point.
      for (int i = 0; (this.data[i] = old[i]) != 0; i++) {}
    }
  }

  public final void copyFrom(byte[] src, int offset, int length) {
    // When src is already this string's array nothing changes, even if offset or length select
    // only part of it.
    if (this.data == src) {
      return;
    }
    this.data = null;
    // The array is sized to exactly length+1. The copy stops early at a zero in src, and the last
    // byte is forced to zero so the result is always terminated.
    this.data = new byte[length + 1];
    CStrings.copyCString(this.data, src, 0, offset, length);
    this.data[this.data.length - 1] = 0;
  }

  public final void writeTo(ByteSink sink) {
    int length = CStrings.cstrLength(data);
    // Writes a 16-bit length prefix, then passes the data and its length to writeBytes; an empty
    // string writes only the prefix.
    sink.putShort((short) length);
    if (length != 0) {
      sink.writeBytes(data, length);
    }
  }

  public final void removeAt(int pos) {
    int i = pos;
    // Shifts every byte after pos one place left and stops once the terminator has been moved.
    do {
      data[i] = data[i + 1];
    } while (data[i++] != 0);
  }
}
