/*
 * Stores text as bytes followed by a 0 terminator; the array may be longer than the content.
 * ByteUtil.length gives the content length. setBytes makes a fresh copy sized exactly to the
 * content plus the terminator, and most constructors use it. concat grows the array in steps of 16
 * and appends in place. copyAppend leaves this string as it is and returns a new one. writeTo
 * writes the length as a short and then hands the bytes to decode without the terminator.
 */
package app.engine;

public final class NullTermString {
   public byte[] bytes;

   public NullTermString() {
      byte[] empty = new byte[1];
      empty[0] = 0;
      // setBytes allocates its own 1-byte array, so empty is not kept.
      this.setBytes(empty, 0, 0);
   }

   public NullTermString(NullTermString other) {
      this.setBytes(other.bytes, 0, other.length());
   }

   public NullTermString(NullTermString other, int offset, int count) {
      this.setBytes(other.bytes, offset, count);
   }

   public NullTermString(byte[] raw) {
      this.setBytes(raw, 0, ByteUtil.length(raw));
   }

   public NullTermString(int value) {
      byte[] digits = new byte[16];
      int start = ByteUtil.formatInt(digits, value);
      // The copy runs from the returned start to the end of the 16-byte buffer.
      this.setBytes(digits, start, digits.length - start);
   }

   public static NullTermString fromByte(byte b) {
      byte[] raw = new byte[]{b, 0};
      return new NullTermString(raw);
   }

   public final NullTermString append(NullTermString other) {
      // Replaces this content with a fresh copy of other's bytes; the old array is dropped.
      this.setBytes(other.bytes, 0, ByteUtil.length(other.bytes));
      return this;
   }

   public final NullTermString concat(NullTermString other) {
      return this.appendRaw(other.bytes);
   }

   private NullTermString appendRaw(byte[] bytes) {
      // When both strings share one array, nothing is appended and this is returned as it was.
      if (this.bytes == bytes) {
         return this;
      } else {
         int oldLength = ByteUtil.length(this.bytes);
         int addLength = ByteUtil.length(bytes);
         // e.g. lengths 10 and 8 in a 12-byte array need 19 bytes, so capacity becomes 16 * (1 +
         // 1) = 32.
         if (oldLength + addLength + 1 > this.bytes.length) {
            // grow to the next multiple of 16 and keep the current content
            int capacity = 16 * ((oldLength + addLength + 1 >> 4) + 1);
            byte[] old = this.bytes;
            this.bytes = new byte[capacity];
            byte[] grown = this.bytes;

            // Copies up to and including the old terminator.
            for (int k = 0; (grown[k] = old[k]) != 0; ++k) {
               ;
            }
         }

         // Copying addLength + 1 bytes brings in the source's terminator. Writing starts at
         // oldLength, over the old terminator.
         ByteUtil.copy(this.bytes, bytes, oldLength, 0, addLength + 1);
         return this;
      }
   }

   public final NullTermString copyAppend(NullTermString other) {
      // The copy fits this content exactly, so appendRaw grows it whenever other is non-empty.
      NullTermString result = new NullTermString(this.bytes);
      return result.appendRaw(other.bytes);
   }

   public final boolean contentEquals(NullTermString other) {
      int count = ByteUtil.length(this.bytes);
      // Lengths are compared first, so bytes past the terminator never affect equality.
      if (ByteUtil.length(other.bytes) != count) {
         return false;
      } else {
         byte[] otherBytes = other.bytes;

         for (int k = 0; k < count; ++k) {
            if (this.bytes[k] != otherBytes[k]) {
               return false;
            }
         }

         return true;
      }
   }

   public final int length() {
      return ByteUtil.length(this.bytes);
   }

   public final boolean isEmpty() {
      // Needs an array of at least one byte; true when the first byte is the terminator.
      return this.bytes[0] == 0;
   }

   public final boolean equals(Object other) {
      return other instanceof NullTermString ? this.contentEquals((NullTermString)other) : false;
   }

   public final void setBytes(byte[] source, int offset, int count) {
      // If source is already this array, nothing changes, even when offset or count would trim it.
      if (this.bytes != source) {
         this.bytes = null;
         this.bytes = new byte[count + 1];
         ByteUtil.copy(this.bytes, source, 0, offset, count);
         this.bytes[this.bytes.length - 1] = 0;
      }
   }

   public final void writeTo(Decoder decoder) {
      int count = ByteUtil.length(this.bytes);
      decoder.writeShort((short)count);
      if (count != 0) {
         decoder.decode(this.bytes, count);
      }

   }

   public final void removeAt(int index) {
      int pos = index;
      do {
         // Each later byte moves one place left, stopping once the terminator has moved; e.g.
         // removing index 1 from "abc" gives "ac".
         this.bytes[pos] = this.bytes[pos + 1];
      } while(this.bytes[pos++] != 0);

   }
}
