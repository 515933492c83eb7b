/*
 * Rebuilds a PNG file in memory from a stream that holds only part of its bytes, then decodes it
 * into an Image. readImage writes the fixed chunk headers itself, copies the rest from the reader
 * in file order and leaves a gap for the palette chunk, which decodeImage fills from a separately
 * read object before decoding. The Image is cached for createImage, and the raw buffer is kept in
 * pixels only when the stream's flag is set.
 */
package app.core;

import javax.microedition.lcdui.Image;

public class EncodedImage extends Frame {
    @Override
    public void readImage(final ObjectReader reader) {
        int fileSize = reader.readInt();
        final short paletteEntries = reader.readShort();
        final short chunkSize = reader.readShort();

        boolean unpack = reader.readBoolean();

        /*
         * Compute the size of the rebuilt image data
         */
        int headerSize = 33;
        // 33 bytes cover the signature and the whole IHDR chunk; each palette entry adds three
        // bytes, plus 12 for length, type and CRC, so 16 entries make 60 and a header of 93.
        int paletteSize = paletteEntries * 3;
        if (paletteEntries > 0) {
            paletteSize += 12;
            headerSize = paletteSize + 33;
        }
        int transparencySize = chunkSize;
        if (chunkSize > 0) {
            transparencySize += 12;
            headerSize += transparencySize;
            // The transparency data and its CRC are copied separately, so they come out of the
            // count left for the image data.
            fileSize -= chunkSize + 4;
        }

        // After the header come the IDAT length and type (8 bytes), its fileSize - 21 data bytes
        // and 10 bytes of IEND, fileSize - 3 in all.
        byte[] buffer = new byte[headerSize + (fileSize + 4 - 21 + 10 + 4)];

        // PNG signature, then the IHDR length (13) and type; its data and CRC follow from the
        // reader.
        int position = readInto(reader, 17, buffer,
                CStrings.encodeChars("\u8950\u4E47\u0D0A\u1A0A\0\r\u4948\u4452", buffer, 0));
        // Skips the bytes reserved for the palette chunk, which decodeImage writes at offset 33.
        position += paletteSize;

        if (chunkSize > 0) {
            buffer[position++] = 0;
            buffer[position++] = 0;
            buffer[position++] = (byte) (chunkSize >>> 8);
            buffer[position++] = (byte) chunkSize;
            // tRNS
            position = readInto(reader, chunkSize + 4, buffer,
                    CStrings.encodeChars("\u7452\u4E53", buffer, position));
        }

        // IDAT (length, type, data and CRC), then IEND as far as the buffer holds it: its length,
        // type and the first two bytes of its CRC.
        CStrings.encodeChars("\0\0\u4945\u4E44\uAE42", buffer, readInto(reader, fileSize - 21, buffer,
                CStrings.encodeChars("\u4944\u4154", buffer, readInto(reader, 4, buffer, position))));

        Buffer chunk = (Buffer) reader.readObject((byte) 0x21, false, false);
        decodeImage(buffer, chunk.data);
        if (!unpack) {
            buffer = null;
        }
        this.pixels = buffer;
    }

    @Override
    public final Image createImage() {
        return this.image;
    }

    /*
     * Fills the buffer
     */
    private static int readInto(final ObjectReader reader, int readSize,
            final byte[] data, int position) {
        reader.readInto(data, position, readSize);

        return position + readSize;
    }

    /**
     * Writes the palette chunk at offset 33: a big-endian length of data0.length - 4 with its two
     * high bytes zero, the type, then all of data0, whose last four bytes land where the CRC goes.
     */
    public final void decodeImage(final byte[] buffer, final byte[] data0) {
        final int length = data0.length - 4;
        buffer[33] = 0;
        buffer[34] = 0;
        buffer[35] = (byte) (length >>> 8);
        buffer[36] = (byte) length;

        // PLTE
        CStrings.encodeChars("\u504C\u5445", buffer, 37);

        System.arraycopy(data0, 0, buffer, 33 + 4 + 4, data0.length);

        final Image image = Image.createImage(buffer, 0, buffer.length);
        this.width = (short) image.getWidth();
        this.height = (short) image.getHeight();

        this.image = image;
    }

    private Image image;
}
