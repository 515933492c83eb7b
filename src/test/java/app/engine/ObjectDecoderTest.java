package app.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.core.Glyphs;
import phone.Phone;

public class ObjectDecoderTest {
    private static Phone phone;

    @BeforeClass
    public static void boot() {
        phone = new Phone("phone.BlankMidlet");
    }

    @AfterClass
    public static void shutDown() {
        phone.destroy();
    }

    /**
     * Writes name.0 in the archive folder, holding one decoder block, and loads it. The reader opens
     * resources through System.out's class, so a PrintStream of the test's own stands in meanwhile.
     */
    private static ObjectDecoder load(String name, int objects, int refs, byte[] body) throws Exception {
        File dir = new File(new File(ObjectDecoderTest.class.getResource("/").toURI()), "tetrisrefresh");
        dir.mkdirs();
        DataOutputStream out = new DataOutputStream(new FileOutputStream(new File(dir, name + ".0")));
        // chunk size 0 (one chunk), total length, then one table entry: decoder 0 at offset 13
        out.writeInt(0);
        // The length counts everything written: 13 bytes of header and table, 13 of block header,
        // then the body, so 26 plus body.length.
        out.writeInt(26 + body.length);
        out.writeByte(1 << 1);
        // 13 is 4 + 4 + 1 + 4, so the block starts right after the one-entry table.
        out.writeInt(13);
        // flag 0, no skipped shorts, the object and reference counts, the objects
        out.writeByte(0);
        out.writeInt(0);
        out.writeInt(objects);
        out.writeInt(refs);
        out.write(body);
        out.close();
        PrintStream console = System.out;
        // The empty subclass gives System.out a class of the test's own, so resources resolve
        // against the test classes folder the file was written to.
        System.setOut(new PrintStream(console) {});
        try {
            ObjectDecoder decoder = new Glyphs(ByteUtil.fromString(name)).createRef(0);
            decoder.release(false);
            return decoder;
        } finally {
            // Restored in finally so a failed load does not leave the replacement console in
            // place.
            System.setOut(console);
        }
    }

    @Test
    public void anInlineValueANullAndABackReferenceToTheInlineValue() throws Exception {
        // tag 0 + '#' + length 3 "ab\0"; tag 1 (null); tag 2 (reference 0)
        ObjectDecoder decoder = load("table", 3, 1, new byte[] {0, '#', 3 << 1, 'a', 'b', 0, 1 << 1, 2 << 1});
        assertEquals("ab", ByteUtil.toJavaString((NullTermString) decoder.getValue(0)));
        assertNull(decoder.getValue(1));
        // The back reference yields the very instance decoded as value 0, not an equal copy.
        assertSame(decoder.getValue(0), decoder.getValue(2));
    }

    private static byte[] crc(String type, byte[] data) throws Exception {
        CRC32 c = new CRC32();
        // The PNG CRC covers the chunk type and data but not the length.
        c.update(type.getBytes("US-ASCII"));
        c.update(data);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new DataOutputStream(b).writeInt((int) c.getValue());
        return b.toByteArray();
    }

    @Test
    public void storedImageDataBecomesAnImageOfItsSize() throws Exception {
        // a 3x2 indexed PNG without its framing: IHDR data, tRNS data, IDAT length and data, each
        // with its CRC; the palette follows as a byte blob
        byte[] ihdr = {0, 0, 0, 3, 0, 0, 0, 2, 8, 3, 0, 0, 0};
        byte[] trns = {(byte) 128};
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream deflater = new DeflaterOutputStream(z);
        // Two rows of a filter byte and three index bytes, all zero: no filter, every pixel
        // palette index 0.
        deflater.write(new byte[2 * (1 + 3)]);
        deflater.close();
        byte[] idat = z.toByteArray();
        byte[] plte = {(byte) 255, 0, 0};

        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(b);
        out.write(new byte[] {0, '['});
        // 17 is the 13 IHDR bytes and their CRC; then tRNS and its CRC, the IDAT length, data and
        // CRC. The palette written after is not counted.
        out.writeInt(17 + (trns.length + 4) + 4 + idat.length + 4);
        out.write(new byte[] {1 << 1, (byte) (trns.length << 1), 0});
        out.write(ihdr);
        out.write(crc("IHDR", ihdr));
        out.write(trns);
        out.write(crc("tRNS", trns));
        out.writeInt(idat.length);
        out.write(idat);
        out.write(crc("IDAT", idat));
        out.write(new byte[] {0, 1 << 1});
        out.write(plte);
        out.write(crc("PLTE", plte));

        ImageAsset image = (ImageAsset) load("image", 1, 2, b.toByteArray()).getValue(0);
        assertEquals(3, image.getImage().getWidth());
        assertEquals(2, image.getImage().getHeight());
    }
}
