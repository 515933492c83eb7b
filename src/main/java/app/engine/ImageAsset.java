/*
 * Rebuilds an encoded image in one byte array and turns it into a platform Image. readFrom reads
 * three lengths and a keep flag, then sizes the array to hold everything. It writes fixed framing
 * bytes around raw bytes read from the decoder and leaves a gap at offset 33. It then reads a
 * separate chunk object and passes both arrays to setImageData. setImageData fills the gap,
 * creates the Image and stores its width and height in the inherited originX and originY.
 */
package app.engine;

import javax.microedition.lcdui.Image;

public class ImageAsset extends Drawable {
   private Image image;

   public void readFrom(ObjectDecoder decoder) {
      int dataLength = decoder.readIntValue();
      short paletteCount = decoder.readShortValue();
      short alphaLength = decoder.readShortValue();
      boolean keepData = decoder.readBoolean();
      // 33 bytes cover the 16 fixed header bytes and the 17 bytes read after them.
      int size = 33;
      int paletteSize = paletteCount * 3;
      if (paletteCount > 0) {
         // The 12 extra bytes are a 4-byte length, a 4-byte tag and 4 trailing bytes; e.g. 16
         // entries need 48 + 12 = 60 bytes.
         paletteSize += 12;
         size = paletteSize + 33;
      }

      int alphaSize = alphaLength;
      if (alphaLength > 0) {
         alphaSize += 12;
         size += alphaSize;
         // The alpha bytes and their 4 trailing bytes are part of dataLength, so they are taken
         // off what the final chunk reads.
         dataLength -= alphaLength + 4;
      }

      // The tail holds 4 read bytes, a 4-byte tag, dataLength - 21 read bytes and 10 closing
      // bytes, and that sum is exactly the added term.
      byte[] data = new byte[size + (dataLength + 4 - 21 + 10 + 4)];
      // PNG framing, two bytes a char: signature, IHDR length and type; then tRNS, IDAT and the
      // IEND chunk, which gets the 10 bytes left at the end (its CRC's last two bytes are cut).
      int offset = readInto(decoder, 17, data, ByteUtil.putString("\u8950\u4e47\u0d0a\u1a0a\0\r\u4948\u4452", data, 0)) + paletteSize;
      if (alphaLength > 0) {
         data[offset++] = 0;
         data[offset++] = 0;
         // The length is written big-endian in 4 bytes; only the low two can be nonzero.
         data[offset++] = (byte)(alphaLength >>> 8);
         data[offset++] = (byte)alphaLength;
         offset = readInto(decoder, alphaLength + 4, data, ByteUtil.putString("\u7452\u4e53", data, offset));
      }

      // The innermost call runs first: 4 bytes are read, then the tag, then dataLength - 21 data
      // bytes, then the closing bytes.
      ByteUtil.putString("\0\0\u4945\u4e44\uae42", data, readInto(decoder, dataLength - 21, data, ByteUtil.putString("\u4944\u4154", data, readInto(decoder, 4, data, offset))));
      // The chunk object follows all image bytes in the stream, so this read must come after the
      // reads above.
      ByteHolder holder = (ByteHolder)(Object)decoder.readObject((byte)33, false, false);
      this.setImageData(data, holder.data);
      if (!keepData) {
         data = null;
      }

      this.pixels = data;
   }

   public final Image getImage() {
      return this.image;
   }

   private static int readInto(ObjectDecoder decoder, int count, byte[] data, int offset) {
      decoder.read(data, offset, count);
      // Returning the new offset lets calls nest.
      return offset + count;
   }

   public final void setImageData(byte[] data, byte[] chunk) {
      // The last 4 bytes of chunk are copied but not counted in the written length.
      int chunkLength = chunk.length - 4;
      data[33] = 0;
      data[34] = 0;
      data[35] = (byte)(chunkLength >>> 8);
      data[36] = (byte)chunkLength;
      ByteUtil.putString("\u504c\u5445", data, 37);
      // chunk.length must equal paletteSize - 8 from readFrom, or it overruns the bytes that
      // follow the gap.
      System.arraycopy(chunk, 0, data, 41, chunk.length);
      Image created = Image.createImage(data, 0, data.length);
      // Width and height are truncated to short.
      this.originX = (short)created.getWidth();
      this.originY = (short)created.getHeight();
      this.image = created;
   }
}
