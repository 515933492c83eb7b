/*
 * Reads one logical stream stored across numbered resource files, presenting it as a Decoder that
 * can seek. The constructor builds a path of slash, name and dot, then opens chunk 0. The first
 * two ints there give a chunk size and a total length, and every chunk but the last holds
 * chunkSize bytes. position counts the bytes used in the current chunk. Reads move to the next
 * chunk, and seek reopens one, when needed. Multi-byte values are big-endian.
 */
package app.engine;

import java.io.IOException;
import java.io.InputStream;

public final class ResourceStreamReader extends Decoder {
   private NullTermString path;
   private InputStream stream;
   private int chunkIndex;
   private int chunkSize;
   private int chunkEnd;
   private int length;
   private int position;
   private byte[] buf = new byte[4];

   public ResourceStreamReader(NullTermString path) {
      this.path = new NullTermString();
      this.path.append(NullTermString.fromByte((byte)47).copyAppend(path).copyAppend(NullTermString.fromByte((byte)46)));
      this.openChunk(0);
      if (this.stream != null) {
         // A provisional 4096-byte limit lets the two header ints be read before the real sizes
         // are known.
         this.length = 4096;
         this.chunkEnd = this.length;
         int count = this.readInt();
         int total = this.readInt();
         this.position += 8;
         int size = count;
         // A zero chunk size, or one larger than the total, puts the whole stream in a single
         // chunk.
         if (count == 0 || total < count) {
            size = total;
         }

         this.chunkEnd = size;
         this.length = total;
         this.chunkSize = size;
         // seek(0) reopens chunk 0, so reading starts again at its first byte, header included.
         this.seek(0);
      }

   }

   public final int readBytes(byte[] dst, int offset, int length) {
      int remaining = length;
      // end - remaining is where the next copy starts in dst.
      int end = offset + length;

      int n;
      do {
         int available = this.chunkEnd - this.position;
         // openChunk sets chunkEnd to the new chunk's size and position to 0.
         if (available <= 0) {
            this.closeStream();
            ++this.chunkIndex;
            this.openChunk(this.chunkIndex);
            available = this.chunkEnd;
         }

         n = MathUtil.min(remaining, available);

         try {
            int read = 0;

            // InputStream.read may return fewer bytes than asked, so this loops until the n bytes
            // of this step are in.
            while((read += this.stream.read(dst, end - remaining + read, n - read)) != n) {
               if (read < 0) {
                  throw new IOException();
               }
            }
         } catch (Exception e) {
         }

         this.position += n;
      } while((remaining -= n) > 0);

      return length;
   }

   public final int decode(byte[] data, int length) {
      return 0;
   }

   public final int readInt() {
      byte[] buf = this.buf;
      this.readBytes(buf, 0, 4);
      // e.g. bytes 00 01 02 03 give 66051.
      return ((buf[0] & 255) << 8 | buf[1] & 255) << 16 | ((buf[2] & 255) << 8 | buf[3] & 255);
   }

   public final short readShort() {
      byte[] buf = this.buf;
      this.readBytes(buf, 0, 2);
      // The high byte stays signed; e.g. bytes FF FE give -2.
      return (short)((buf[0] << 8) + (buf[1] & 255));
   }

   public final byte readByte() {
      // Switches chunks the same way readBytes does, before the single read.
      if (this.position >= this.chunkEnd) {
         this.closeStream();
         ++this.chunkIndex;
         this.openChunk(this.chunkIndex);
      }

      byte[] buf = this.buf;

      readLoop: {
         try {
            int read;
            do {
               // Retries while read returns 0 bytes.
               if ((read = this.stream.read(buf, 0, 1)) > 0) {
                  break readLoop;
               }
            } while(read >= 0);

            throw new IOException();
         } catch (Exception e) {
         }
      }

      ++this.position;
      return buf[0];
   }

   /**
    * Maps an absolute offset to a chunk and an offset inside it; e.g. chunk size 1000 and target
    * 2300 give chunk 2, offset 300.
    */
   public final void seek(int target) {
      int total = this.length;
      int size = this.chunkSize;
      int chunk;
      int offset;
      // A target at or past the end goes to the end of the last chunk; e.g. total 2500 gives chunk
      // 2, offset 500.
      if (target >= total) {
         chunk = (total - 1) / size;
         offset = total - chunk * size;
      } else {
         chunk = target / size;
         offset = target % size;
      }

      // Moving forward inside the open chunk only skips the gap. Going back, or to another chunk,
      // reopens that chunk from its start, because a stream can only skip forward.
      if (chunk == this.chunkIndex && offset >= this.position) {
         offset -= this.position;
      } else {
         this.chunkIndex = chunk;
         this.closeStream();
         this.openChunk(this.chunkIndex);
      }

      int skippedTotal = 0;
      int skipped = -1;

      try {
         // skip may move fewer bytes than asked, so it repeats until the offset is reached or a
         // call skips nothing.
         while(skippedTotal < offset && skipped != 0) {
            skipped = (int)this.stream.skip((long)(offset - skippedTotal));
            skippedTotal += skipped;
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.position += skippedTotal;
   }

   public final void flush() {
      this.closeStream();
   }

   private void closeStream() {
      try {
         this.stream.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      this.stream = null;
   }

   private void openChunk(int chunk) {
      int size = this.chunkSize;
      // chunkSize is 0 only during construction, before the header is read, and chunkEnd then
      // keeps the value the constructor sets.
      if (size > 0) {
         int total = this.length / size;
         // e.g. size 1000 and length 2500 give chunks of 1000, 1000 and 500 bytes.
         this.chunkEnd = chunk < total ? size : this.length - total * size;
      }

      this.position = 0;
      // The chunk number is formatted by NullTermString(int) and appended to the stored prefix.
      String path = ByteUtil.toJavaString(this.path.copyAppend(new NullTermString(chunk)));
      // A leading slash makes getResourceAsStream resolve from the classpath root; a missing
      // resource leaves stream null.
      InputStream in = System.out.getClass().getResourceAsStream("/tetrisrefresh" + path);
      if (in == null) {
         this.stream = null;
      } else {
         this.stream = in;
      }

   }
}
