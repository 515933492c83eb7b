/*
 * Keeps one storage record in memory, with a big-endian checksum from Crc32.crc32 in its first
 * four bytes covering the bytes that follow. In mode 0 the constructor loads the record through
 * Storage, compares the stored and computed checksums and sets valid. In modes 1 and 2 it
 * allocates an empty buffer with four bytes held back for the checksum. Reads and writes share one
 * cursor, and every write goes through decode, which extends the end of the data. flush seals and
 * saves a written record, then drops the buffer, so it must be the last call.
 */
package app.engine;

import app.core.Storage;

public final class DataStream extends Decoder {
    /**
     * Mode: 0 loads an existing record and 1 or 2 build a new one; any other value leaves the
     * buffer unset and valid false.
     */
    private byte type;

    private byte[] buffer;

    private int capacity;

    /**
     * Kept equal to limit by decode, both marking the end of the bytes written or loaded.
     */
    private int length;

    private int limit;

    /**
     * The single cursor for reads and writes; it starts at 4 so that the checksum header is
     * skipped.
     */
    private int readPosition;

    private NullTermString source;

    private static final int DEFAULT_CAPACITY = 1024;

    /**
     * Four-byte staging area the typed write methods fill before handing it to decode.
     */
    private byte[] scratch;

    /**
     * True after a load whose checksum matched, or for any stream in mode 1 or 2.
     */
    public boolean valid;

    public DataStream(NullTermString src, byte mode) {
        this(src, mode, DEFAULT_CAPACITY);
    }

    private DataStream(NullTermString src, byte mode, int cap) {
        this(src, mode, DEFAULT_CAPACITY, (byte) 0);
    }

    private DataStream(NullTermString src, byte mode, int cap, byte reserved) {
        scratch = new byte[4];
        type = mode;
        this.length = -1;
        this.source = new NullTermString(src);
        switch (type) {
            case 0:
                int storedLength;
                // length starts at -1, so the size query always runs; a size of zero or less
                // leaves the buffer null and the stream invalid.
                if (this.length < 0 && (storedLength = Storage.recordSize(this.source)) > 0) {
                    this.length = storedLength;
                }

                this.capacity = this.length;
                if (this.capacity > 0) {
                    this.buffer = new byte[this.capacity];
                }

                boolean ok;
                if (this.buffer != null) {
                    this.buffer = Storage.accessRecord(this.source, (byte[]) null, 0, false);
                    int result;
                    if (this.buffer == null) {
                        result = -1;
                    } else {
                        this.capacity = this.buffer.length;
                        this.length = this.capacity;
                        this.limit = this.capacity;
                        this.readPosition = 4;
                        result = this.capacity;
                    }

                    // the first four bytes hold the checksum of the rest
                    if (result != -1 && this.length > 4) {
                        // For a 10-byte record the sum covers bytes 4 to 9 (6 bytes) and is
                        // compared with the int at bytes 0 to 3; a record of four bytes or fewer
                        // is invalid.
                        int checksum = (int) Crc32.crc32(this.buffer, 4, this.limit - 4);
                        // The cursor moves to 0 to read the stored sum and then returns to 4,
                        // where the payload starts.
                        this.readPosition = 0;
                        int stored = readInt();
                        this.readPosition = 4;
                        ok = checksum == stored;
                    } else {
                        ok = false;
                    }
                } else {
                    ok = false;
                }
                this.valid = ok;
                return;
            case 1:
            case 2:
                // The four extra bytes hold the checksum that flush writes.
                this.capacity = 4 + cap;
                this.buffer = new byte[this.capacity];
                this.length = 4;
                this.readPosition = 4;
                this.limit = 4;
                this.valid = true;
                break;
            default:
                break;
        }
    }

    public final int readBytes(byte[] dst, int nbytes) {
        System.arraycopy(buffer, readPosition, dst, 0, nbytes);
        readPosition += nbytes;
        return nbytes;
    }

    /**
     * Writes n bytes at the cursor; from cursor 4, writing 4 bytes moves it to 8 and raises limit
     * to 8. The buffer never grows, so System.arraycopy throws past capacity.
     */
    public final int decode(byte[] arr, int n) {
        System.arraycopy(arr, 0, buffer, readPosition, n);
        readPosition += n;
        DataStream local = this;
        if (local.readPosition > local.limit) {
            local.limit = local.readPosition;
            local.length = local.readPosition;
        }
        return n;
    }

    public final void flush() {
        // Mode 0 only drops its references, and nothing is saved.
        if (type != 0) {
            int checksum = (int) Crc32.crc32(buffer, 4, limit - 4);
            readPosition = 0;
            // After this write the cursor is 4, which is not past limit, so limit keeps the
            // payload end.
            writeInt(checksum);
            NullTermString str = source;
            byte[] arr = buffer;
            int n = limit;
            // the last argument selects writing the block back
            Storage.accessRecord(str, arr, n, true);
        }

        buffer = (byte[]) null;
        source = (NullTermString) null;
    }

    public final byte readByte() {
        int p = readPosition;
        readPosition = p + 1;
        return buffer[p];
    }

    public final short readShort() {
        int hi = 0xFF & buffer[readPosition];
        int lo = 0xFF & buffer[readPosition + 1];
        readPosition += 2;
        // Big-endian: the bytes 0x12 and 0x34 give 0x1234.
        return (short) (hi << 8 | lo);
    }

    public final int readInt() {
        byte b0 = buffer[readPosition];
        byte b1 = buffer[readPosition + 1];
        byte b2 = buffer[readPosition + 2];
        byte b3 = buffer[readPosition + 3];
        readPosition += 4;
        // Big-endian, with each byte masked so that sign bits don't spread into the higher bytes.
        return ((b0 & 0xFF) << 24) | ((b1 & 0xFF) << 16) | ((b2 & 0xFF) << 8) | (b3 & 0xFF);
    }

    public final void writeByte(byte b) {
        scratch[0] = b;
        decode(scratch, 1);
    }

    public final void writeShort(short s) {
        scratch[0] = (byte) ((s >> 8) & 0xFF);
        scratch[1] = (byte) (s & 0xFF);
        decode(scratch, 2);
    }

    public final void writeInt(int v) {
        scratch[0] = (byte) ((v >> 24) & 0xFF);
        scratch[1] = (byte) ((v >> 16) & 0xFF);
        scratch[2] = (byte) ((v >> 8) & 0xFF);
        scratch[3] = (byte) (v & 0xFF);
        decode(scratch, 4);
    }
}
