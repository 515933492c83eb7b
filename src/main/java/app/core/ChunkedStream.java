/*
 * ChunkedStream reads one logical byte stream stored as several numbered resource files, opening
 * the next file when the current one runs out. The constructor builds a name prefix from the path
 * and opens chunk 0. It reads two big-endian ints there as chunk size and total length, then seeks
 * back to logical offset 0, so those header bytes stay part of the data. readInto, getByte, getInt
 * and getShort all advance pos inside the current chunk. seek maps a logical offset to a chunk
 * number and an offset within it. chunk, pos and chunkLength must stay in step with the open
 * input.
 */
package app.core;

import java.io.IOException;
import java.io.InputStream;

public final class ChunkedStream extends ByteSink {

    private InputStream input;
    private CString header;
    private int chunkSize;
    private int total;
    private int chunk;
    private int pos;
    private int chunkLength;
    private byte[] scratch;

    public ChunkedStream(CString path) {
        // The scratch buffer for getInt and getShort needs four bytes, the size of the larger of
        // the two.
        scratch = new byte[4];
        header = new CString();
        header.append(CString.ofByte((byte) 47).concatNew(path).concatNew(CString.ofByte((byte) 46)));
        openChunk(0);
        boolean result = input != null;
        if (result) {
            // Before the header is read, total and chunkLength are set to 0x1000 so readInto does
            // not roll over to a new chunk while it reads the eight header bytes. chunkSize is
            // still 0 here, so openChunk left chunkLength alone.
            total = 0x1000;
            chunkLength = total;
            int p1 = getInt();
            int p2 = getInt();
            pos += 8;
            // A zero chunk size, or one larger than the total, means a single chunk: p1=0 with
            // p2=5000 gives chunkSize and chunkLength of 5000.
            if (p1 == 0 || p2 < p1) {
                p1 = p2;
            }
            chunkLength = p1;
            total = p2;
            chunkSize = p1;
            seek(0);
        }
    }

    /**
     * Each pass copies at most what is left in the current chunk; when nothing is left it closes
     * the input and opens the next numbered chunk. Exceptions from read are caught, and pos and
     * the remaining count still advance by n. The method returns the requested length.
     */
    public final int readInto(byte[] data, int offset, int length) {
        int i = length;
        int i1 = offset + length;

        do {
            int l = chunkLength - pos;
            if (l <= 0) {
                closeInput();
                openChunk(++chunk);
                l = chunkLength;
            }
            int n = MathUtil.min(i, l);
            try {
                int count = 0;
                // The loop repeats until exactly n bytes have arrived. A negative total means end
                // of stream and throws into the empty catch.
                while ((count += input.read(data, (i1 - i) + count, n - count)) != n) {
                    if (count < 0) {
                        throw new IOException();
                    }
                }
            } catch (Exception e) {
            }
            pos += n;
            i -= n;
        } while (i > 0);
        return length;
    }

    public final int writeBytes(byte[] buf, int offset) {
        return 0;
    }

    public final int getInt() {
        byte[] bytes = scratch;
        readInto(bytes, 0, 4);
        // Big-endian: bytes 00 00 10 00 give 4096.
        return (bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | bytes[3] & 0xff;
    }

    public final short getShort() {
        byte[] bytes = scratch;
        readInto(bytes, 0, 2);
        // The high byte keeps its sign, so bytes FF 80 give -128.
        return (short) (bytes[0] << 8 | bytes[1] & 0xff);
    }

    public final byte getByte() {
        if (pos >= chunkLength) {
            closeInput();
            openChunk(++chunk);
        }
        byte[] b = scratch;
        try {
            while (true) {
                int n = input.read(b, 0, 1);
                if (n > 0) {
                    break;
                }
                if (n < 0) {
                    throw new IOException();
                }
            }
        } catch (Exception e) {
        }
        pos++;
        return b[0];
    }

    /**
     * Offsets at or past total clamp to the end of the last chunk: with total 10000 and chunkSize
     * 4096, any p ≥ 10000 gives chunk 2, offset 1808. A move to another chunk, or a move
     * backwards, reopens the chunk and skips from its start. A forward move within the current
     * chunk skips only the difference.
     */
    public final void seek(int p) {
        int k;
        int j;
        if (p >= total) {
            int n = (total - 1) / chunkSize;
            k = n;
            j = total - n * chunkSize;
        } else {
            k = p / chunkSize;
            j = p % chunkSize;
        }

        if (k != chunk || j < pos) {
            chunk = k;
            closeInput();
            openChunk(k);
        } else {
            j -= pos;
        }
        int n = -1;
        int i = 0;
        try {
            // skip may move fewer bytes than asked, so the loop repeats until j bytes are skipped
            // or skip returns 0.
            for (; i < j && n != 0; i += n) {
                n = (int) input.skip(j - i);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        pos += i;
    }

    public final void reset() {
        closeInput();
    }

    private void closeInput() {
        try {
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        input = null;
    }

    /**
     * The last chunk gets the remainder: with total 10000 and chunkSize 4096, chunks 0 and 1 are
     * 4096 bytes long and chunk 2 is 1808.
     */
    private void openChunk(int k) {
        if (chunkSize > 0) {
            int n = total / chunkSize;
            chunkLength = k < n ? chunkSize : total - n * chunkSize;
        }
        pos = 0;
        // The resource name is the header prefix followed by the chunk number, under a fixed root
        // folder. A missing resource leaves input null.
        String path = CStrings.toJavaString(header.concatNew(new CString(k)));
        InputStream in = System.out.getClass().getResourceAsStream(new StringBuffer().append("/bejeweledrefresh").append(path).toString());
        if (in == null) {
            input = null;
            return;
        }
        input = in;
        return;
    }
}
