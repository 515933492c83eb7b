/*
 * Writes a byte and an int through DataStream, reads them back from the same named record, then
 * corrupts the stored record to show that the reader's CRC check rejects it.
 */
package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.core.Storage;
import phone.Phone;

public class DataStreamTest {
    private static Phone phone;

    @BeforeClass
    public static void boot() {
        phone = new Phone("phone.BlankMidlet");
    }

    @AfterClass
    public static void shutDown() {
        phone.destroy();
    }

    @Test
    public void aSavedBlockReadsBackAndOneChangedByteFailsItsCrc() {
        NullTermString name = ByteUtil.fromString("test.bin");
        DataStream out = new DataStream(name, (byte) 1);
        out.writeByte((byte) 40);
        out.writeInt(123456);
        out.flush();

        DataStream in = new DataStream(name, (byte) 0);
        assertTrue(in.valid);
        assertEquals(40, in.readByte());
        assertEquals(123456, in.readInt());

        byte[] record = Storage.accessRecord(name, null, 0, false);
        // One flipped bit in the stored bytes, written back whole by the next call, must make a
        // fresh reading stream fail its CRC check.
        record[6] ^= 1;
        Storage.accessRecord(name, record, -1, true);
        assertFalse(new DataStream(name, (byte) 0).valid);
    }
}
