/*
 * Abstract codec where only decode has to be implemented. Unless overridden, the read methods
 * return zero and the write and flush methods do nothing.
 */
package app.engine;

public abstract class Decoder {
    public abstract int decode(byte[] bArr, int i);

    public byte readByte() {
        return (byte) 0;
    }

    public short readShort() {
        return (short) 0;
    }

    public int readInt() {
        return 0;
    }

    public void writeByte(byte b) {
    }

    public void writeShort(short i) {
    }

    public void writeInt(int i) {
    }

    public void flush() {
    }
}
