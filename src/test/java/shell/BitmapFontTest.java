package shell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertArrayEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import phone.Phone;

public class BitmapFontTest {
    private static Phone phone;
    private static File dir;

    @BeforeClass
    public static void boot() throws Exception {
        phone = new Phone("phone.BlankMidlet");
        // The test classes' root is on the classpath, so files written here load as "/name"
        // resources.
        dir = new File(BitmapFontTest.class.getResource("/").toURI());
    }

    @AfterClass
    public static void shutDown() {
        phone.destroy();
    }

    /** Writes a glyph sheet as wide as the advances and its .fhr metrics; returns the font. */
    private static BitmapFont font(String name, byte[] fhr, int sheetWidth) throws Exception {
        // The sheet is blank and 12 rows high, the height getHeight reports.
        ImageIO.write(new BufferedImage(sheetWidth, 12, BufferedImage.TYPE_INT_ARGB), "png", new File(dir, name + ".png"));
        FileOutputStream out = new FileOutputStream(new File(dir, name + ".fhr"));
        out.write(fhr);
        out.close();
        return new BitmapFont("/" + name + ".png", "/" + name + ".fhr");
    }

    @Test
    public void widthsComeFromTheMetricsAndAnUnknownCharTakesTheQuestionMarksWidth() throws Exception {
        // 3 one-byte chars 'a', '?', 'b' with advances 4, 6, 5
        BitmapFont f = font("narrow", new byte[] {3, 0, 'a', '?', 'b', 4, 6, 5}, 15);
        assertEquals(12, f.getHeight());
        // 'a' 4 + 'b' 5 = 9.
        assertEquals(9, f.measure("ab"));
        // '~' has no metrics, so it takes the 6 of '?': 4 + 6 = 10.
        assertEquals(10, f.measure("a~"));
        // a line breaks before a word that would not fit
        assertArrayEquals(new String[] {"ab", "ab"}, f.wrapText("ab ab", 0, 12));
    }

    @Test
    public void wideMetricsReadTwoBytesAChar() throws Exception {
        // 2 two-byte chars U+0041 and U+0416 with advances 3 and 8
        BitmapFont f = font("wide", new byte[] {2, 1, 0, 0x41, 0x04, 0x16, 3, 8}, 11);
        // 3 + 8 = 11.
        assertEquals(11, f.measure("A\u0416"));
    }
}
