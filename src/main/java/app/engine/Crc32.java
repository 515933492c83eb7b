/*
 * Computes a reflected CRC-32 over length bytes starting at offset and returns the 32-bit result
 * in the low bits of a long. The 256-entry table is rebuilt on every call.
 */
package app.engine;

public final class Crc32 {
    public static long crc32(byte[] buffer, int offset, int length) {
        long c;
        long[] tab = new long[256];
        for (int n = 0; n < 256; n++) {
            c = (long) n;
            for (int k = 0; k < 8; k++) {
                if ((1 & c) != 0) {
                    c = (c >> 1) ^ 3988292384L;
                } else {
                    c >>= 1;
                }
            }
            tab[n] = c;
        }
        c = 4294967295L;
        for (int n2 = offset; n2 < offset + length; n2++) {
            // Sign extension of a negative byte only sets bits that the & 255 mask drops, so the
            // table index stays within 0..255.
            c = tab[(int) (c ^ ((long) buffer[n2])) & 255] ^ (c >> 8);
        }
        return c ^ 4294967295L;
    }
}
