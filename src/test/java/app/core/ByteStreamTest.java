/*
 * Checks that ByteStream reads back, in order, the int, short and byte it wrote to a named record,
 * and that a record whose leading CRC-32 does not match its data makes a reading stream invalid.
 * Both tests share one phone, started once before them and destroyed after.
 */
package app.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import phone.Phone;

public class ByteStreamTest {
    private static Phone phone;

    @BeforeClass
    public static void boot() {
        // The record stores need a current MIDlet.
        phone = new Phone("phone.BlankMidlet");
    }

    @AfterClass
    public static void shutDown() {
        // Destroying the phone after all tests lets each test class start its own.
        phone.destroy();
    }

    @Test
    public void readsBackWhatItWrote() {
        CString name = CStrings.fromString("s.bin");
        ByteStream out = new ByteStream(name, (byte) 1);
        out.putInt(-123456);
        out.putShort((short) 300);
        out.putByte((byte) 7);
        // The reading stream below relies on reset() having stored what was written.
        out.reset();

        // Mode byte 0 opens the record for reading, against 1 for writing above.
        ByteStream in = new ByteStream(name, (byte) 0);
        assertTrue(in.valid);
        assertEquals(-123456, in.getInt());
        assertEquals(300, in.getShort());
        assertEquals(7, in.getByte());
    }

    @Test
    public void refusesARecordWhoseCrc32DoesNotMatch() {
        CString name = CStrings.fromString("c.bin");
        // 0x55BC801D is the CRC-32 of the bytes 1, 2, 3.
        RecordStoreUtil.writeRecord(name, new byte[] {0x55, (byte) 0xBC, (byte) 0x80, 0x1D, 1, 2, 3}, -1, true);
        assertTrue(new ByteStream(name, (byte) 0).valid);
        // The stored CRC stays that of 1, 2, 3 while the last data byte becomes 4, so the check
        // must fail.
        RecordStoreUtil.writeRecord(name, new byte[] {0x55, (byte) 0xBC, (byte) 0x80, 0x1D, 1, 2, 4}, -1, true);
        assertFalse(new ByteStream(name, (byte) 0).valid);
    }
}
