/*
 * Loads packaged resources by index, using the path and size arrays from PathTable. It serves as
 * an AudioDataSource by mapping a clip index through KeyCodeTable.keyCodes to a resource index.
 * loadRecoloredImage reads a palette PNG's bytes, replaces matching palette colours and rewrites
 * the palette chunk's CRC-32. The CRC uses the lookup table built in the constructor, and the
 * patched bytes are then decoded as an Image.
 */
package app.graphics;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import app.audio.AudioDataSource;
import app.data.CodeTable;
import app.data.KeyCodeTable;
import app.data.PathTable;

public final class ImageLoader implements AudioDataSource, CodeTable, KeyCodeTable, PathTable {

    private int[] crcTable;

    public ImageLoader() {
        this.initCrcTable();
    }

    /**
     * Any Throwable, including a bad index or a missing resource, gives null.
     */
    public static Image loadImage(final int n) {
        Image image;
        try {
            image = Image.createImage(PathTable.resourcePaths[n]);
        }
        catch (Throwable t) {
            image = null;
        }
        return image;
    }

    public final InputStream openStream(final int n) {
        return this.getClass().getResourceAsStream(PathTable.resourcePaths[n]);
    }

    public final byte[] loadResource(final int n) {
        return this.readBytes(KeyCodeTable.keyCodes[n]);
    }

    /**
     * The buffer length comes from PathTable.sizes. readFully fails on a shorter stream and a
     * missing resource gives a null stream; in either case the exception path returns null.
     */
    final byte[] readBytes(final int n) {
        final byte[] buf = new byte[PathTable.sizes[n]];
        try {
            new DataInputStream(this.openStream(n)).readFully(buf);
            return buf;
        }
        catch (Exception ex) {
            return null;
        }
    }

    /**
     * Reads four bytes as a big-endian int, the byte order PNG uses for chunk lengths and types.
     */
    private static final int readInt(final byte[] array, final int n) {
        return (array[n] & 0xFF) << 24 | (array[n + 1] & 0xFF) << 16 | (array[n + 2] & 0xFF) << 8 | (array[n + 3] & 0xFF);
    }

    /**
     * Builds the byte table for the reflected CRC-32 polynomial 0xEDB88320, the CRC that PNG
     * chunks carry.
     */
    private final void initCrcTable() {
        this.crcTable = new int[256];
        for (int i = 0; i <= 255; ++i) {
            int value;
            int j;
            for (value = i, j = 8; j > 0; --j) {
                if ((value & 0x1) == 0x1) {
                    value = (value >>> 1 ^ 0xEDB88320);
                }
                else {
                    value >>>= 1;
                }
            }
            this.crcTable[i] = value;
        }
    }

    public final Image loadRecoloredImage(final int n, final int[] sourceColors, final int[] targetColors) {
        final byte[] data = this.readBytes(n);
        // Checks the eight-byte PNG signature; a missing or short resource gives null too.
        if (data == null || (data[0] & 0xFF) != 0x89 || (data[1] & 0xFF) != 0x50 || (data[2] & 0xFF) != 0x4E || (data[3] & 0xFF) != 0x47 || (data[4] & 0xFF) != 0xD || (data[5] & 0xFF) != 0xA || (data[6] & 0xFF) != 0x1A || (data[7] & 0xFF) != 0xA) {
            return null;
        }
        // The first chunk starts right after the signature; its length is at 8 and its type at 12.
        // IHDR data begins at 16, which puts bit depth at 24 and colour type at 25.
        final int headerLength = readInt(data, 8);
        final int headerType = readInt(data, 12);
        byte bitDepth = 0;
        byte colorType = 0;
        // IHDR chunk
        if (headerLength > 0 && headerType == 1229472850) {
            bitDepth = data[24];
            colorType = data[25];
        }
        // only 4- or 8-bit palette images are recolored
        if ((bitDepth == 4 || bitDepth == 8) && colorType == 3) {
            int paletteOffset = 0;
            int paletteLength = 0;
            int offset = 8;
            int chunkLength;
            // Each chunk spans its length plus 12 bytes: length, type and CRC. If no PLTE chunk is
            // found, paletteOffset and paletteLength stay 0, so no colour is replaced and the CRC
            // step is skipped.
            do {
                chunkLength = readInt(data, offset);
                // PLTE chunk
                if (readInt(data, offset + 4) == 1347179589) {
                    paletteOffset = offset;
                    paletteLength = chunkLength;
                    break;
                }
            } while ((offset += chunkLength + 12) < data.length);
            final int paletteStart = paletteOffset + 4 + 4;
            // sourceColors[i] maps to targetColors[i]. Every palette entry equal to the source RGB
            // is replaced, and the top byte of each colour is ignored. Example: a 48-byte PLTE is
            // scanned as 16 entries.
            for (int length = sourceColors.length, i = 0; i < length; ++i) {
                // 0xFF00FF entries are left unchanged
                if (sourceColors[i] != 16711935) {
                    final int color = sourceColors[i];
                    final int red = color >> 16 & 0xFF;
                    final int green = color >> 8 & 0xFF;
                    final int blue = color & 0xFF;
                    int position = paletteStart;
                    for (int j = 0; j < paletteLength / 3; ++j) {
                        final int entryRed = data[position] & 0xFF;
                        final int entryGreen = data[position + 1] & 0xFF;
                        final int entryBlue = data[position + 2] & 0xFF;
                        if (entryRed == red && entryGreen == green && entryBlue == blue) {
                            final int newRed = targetColors[i] >> 16 & 0xFF;
                            final int newGreen = targetColors[i] >> 8 & 0xFF;
                            final int newBlue = targetColors[i] & 0xFF;
                            data[position] = (byte)newRed;
                            data[position + 1] = (byte)newGreen;
                            data[position + 2] = (byte)newBlue;
                        }
                        position += 3;
                    }
                }
            }
            if (paletteOffset > 0) {
                // recompute the CRC-32 over the chunk type and palette data
                final int crcLength = paletteLength + 4;
                final int crcStart = paletteOffset + 4;
                int crc = -1;
                for (int k = crcStart; k < crcStart + crcLength; ++k) {
                    final int index = 0xFF & data[k] ^ crc & 0xFF;
                    crc = crc >>> 8 ^ this.crcTable[index];
                }
                final int checksum = ~crc;
                // The CRC is stored big-endian right after the palette data. The cast keeps only
                // the low eight bits of each shifted value.
                final int crcOffset = paletteOffset + 4 + 4 + paletteLength;
                data[crcOffset] = (byte)((checksum & 0xFF000000) >> 24);
                data[crcOffset + 1] = (byte)(checksum >>> 16 & 0xFF);
                data[crcOffset + 2] = (byte)(checksum >>> 8 & 0xFF);
                data[crcOffset + 3] = (byte)checksum;
            }
            try {
                final Image image;
                if ((image = Image.createImage(data, 0, data.length)) == null) {
                    return null;
                }
                return image;
            }
            catch (Exception ex) {
                return null;
            }
        }
        return null;
    }
}
