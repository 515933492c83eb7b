package app.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Object tables read from a chunked file, as the game reads its object file. */
public class ObjectTableTest {
    private PrintStream console;

    /** The reader opens resources through System.out's class, so a PrintStream of the test's own stands in. */
    @Before
    public void lookUpResourcesOnTheClassPath() {
        console = System.out;
        // The empty subclass wraps the real console, so output still reaches it.
        System.setOut(new PrintStream(console) {});
    }

    @After
    public void restoreTheConsole() {
        // The original stream is restored so later tests see the real System.out.
        System.setOut(console);
    }

    /** Writes name.0 of the game's folder on the class path and opens it. */
    private static RecordStorage table(String name, byte[] bytes) throws Exception {
        // The folder sits under the class path root, and mkdirs creates it on a first run.
        File dir = new File(new File(ObjectTableTest.class.getResource("/").toURI()), "bejeweledrefresh");
        dir.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".0"));
        out.write(bytes);
        out.close();
        // The name is passed without the ".0" suffix.
        return new RecordStorage(CStrings.fromString(name));
    }

    @Test
    public void readsInlineValuesANullAndBackReferences() throws Exception {
        RecordStorage file = table("T", new byte[] {
            0, 0, 0, 0, 0, 0, 0, 58, // one chunk of 58 bytes
            4, 0, 0, 0, 17, 0, 0, 0, 36, // 2 items, at 17 and 36
            // item 0: flag, no values, 1 slot, 1 object: the string "hi"
            0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 1, 0, 35, 6, 'h', 'i', 0,
            // item 1, with item 0 as its child: an Integer 1234, null, item 0's slot 0, its own
            // first object
            0, 0, 0, 0, 0, 0, 0, 0, 4, 0, 0, 0, 1, 0, 5, 0, 0, 4, (byte) 0xD2, 2, 4, 6});
        ObjectReader child = file.newCommand(0);
        ObjectReader item = file.newCommand(1);
        // The child is linked before either item is released, because item 1's slot 2 refers to
        // item 0's slot 0.
        item.setChildCount(1);
        item.setChild(0, child);
        child.release(false);
        item.release(false);

        assertTrue(item.isReady());
        assertEquals(new Integer(1234), item.getSlot(0));
        assertNull(item.getSlot(1));
        // The back-reference gives the same object, not an equal copy.
        assertSame(child.getSlot(0), item.getSlot(2));
        assertEquals("hi", CStrings.toJavaString((CString) item.getSlot(2)));
        // Slot 3 refers to the item's own first object, which is the Integer in slot 0.
        assertSame(item.getSlot(0), item.getSlot(3));
    }

    @Test
    public void wrapsTextIntoLinesAtTheWidthWithTheFontsMetrics() throws Exception {
        RecordStorage file = table("F", new byte[] {
            0, 0, 0, 0, 0, 0, 0, 89, 2, 0, 0, 0, 13, // one chunk of 89 bytes, 1 item at 13
            0, 0, 0, 0, 0, 0, 0, 0, 1, 0, 0, 0, 6,
            // a multi-line TextLayout 12 wide, hidden, of "ab ab ab"
            0, 53, 0, 0, 24, 0, 0, 0, 18, 'a', 'b', ' ', 'a', 'b', ' ', 'a', 'b', 0,
            // its Coder: a font of 3 glyphs (ink width, advance and code at 2, 6 and 7): ' '
            // 0, 3; 'a' and 'b' 4, 5 (codes above 63 take two bytes)
            0, 0, 51, 0, 6,
            0, 0, 0, 20, 0, 0, 6, 64,
            0, 0, 8, 20, 0, 0, 10, (byte) 0xC3, 0,
            0, 0, 8, 20, 0, 0, 10, (byte) 0xC5, 0,
            // a lookup of 69 entries, line advance 10, spacing 2, then the glyph Animation
            0, 0, 0, 69, 0, 10, 2, 0, 37, 2, 2,
            // left aligned, multi-line
            0, 0, 1});
        ObjectReader item = file.newCommand(0);
        item.release(false);
        // Slot 0 holds the layout. Each lineRanges entry keeps a line's last character index in
        // the high half and its first in the low half, so 4 << 16 | 3 covers characters 3 to 4.
        TextLayout text = (TextLayout) item.getSlot(0);

        // "ab " is 13 wide, so every line ends before its space and measures 9 (4 + 5).
        assertArrayEquals(new int[] {1 << 16, 4 << 16 | 3, 7 << 16 | 6},
                new int[] {text.lineRanges[0], text.lineRanges[1], text.lineRanges[2]});
        assertArrayEquals(new short[] {9, 9, 9}, text.lineOffsets);
        // three lines of 10, less the spacing under the last
        assertEquals(28, text.height);
    }
}
