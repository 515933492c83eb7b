/*
 * Tests sprite frame timing and palette recolouring against a sprite table built in memory and a
 * PNG written where the image resource is looked up. boot() loads the table into Sprites and
 * writes the image under the classpath root, and shutDown deletes it. The first test steps a
 * SequencePlayer through sprite 0's frame durations, and the second draws frame 0 through Sprites
 * with palette slots set and then reset.
 */
package app.graphics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import app.data.PathTable;
import phone.Phone;

public class SpritesTest {
    /**
     * Resource index used both as each frame's image reference and to pick the file path and size
     * from PathTable.
     */
    private static final int IMAGE = 38;
    private static Phone phone;
    private static File png;

    @BeforeClass
    public static void boot() throws Exception {
        // Created once for the class and destroyed in shutDown after the PNG is removed.
        phone = new Phone("phone.BlankMidlet");
        // Sprite 0 plays 100, 50 and 100 ms frames of the 2x1 image; frame 1 carries box 0.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(0);
        out.writeShort(1);
        out.writeShort(3);
        for (int f = 0; f < 3; f++) {
            // The leading byte is set only for frame 1, the only frame followed by the four extra
            // shorts below.
            out.writeByte(f == 1 ? 1 : 0);
            for (int v : new int[] {IMAGE, 0, 0, 2, 1, 0, 0, f == 1 ? 50 : 100}) {
                out.writeShort(v);
            }
            if (f == 1) {
                // The first two values come back through hitTest as point[0] and point[1] in the
                // first test.
                for (int v : new int[] {7, -3, 2, 2}) {
                    out.writeShort(v);
                }
            }
        }
        // Loaded once before any test, so both tests see sprite 0.
        Sprites.load(bytes.toByteArray());
        // the image: a red and a green pixel over an 8-bit palette, padded to the resource's size
        IndexColorModel palette = new IndexColorModel(8, 2, new byte[] {-1, 0}, new byte[] {0, -1}, new byte[] {0, 0});
        BufferedImage image = new BufferedImage(2, 1, BufferedImage.TYPE_BYTE_INDEXED, palette);
        image.getRaster().setSample(1, 0, 0, 1);
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        ImageIO.write(image, "png", data);
        // Written under the classpath root at the resource's own path so the image loads from
        // there.
        png = new File(new File(SpritesTest.class.getResource("/").toURI()), PathTable.resourcePaths[IMAGE]);
        png.getParentFile().mkdirs();
        FileOutputStream file = new FileOutputStream(png);
        file.write(data.toByteArray());
        // Zero padding brings the file to exactly PathTable.sizes[IMAGE] bytes; a PNG larger than
        // that size makes the array length negative and throws.
        file.write(new byte[PathTable.sizes[IMAGE] - data.size()]);
        file.close();
    }

    @AfterClass
    public static void shutDown() {
        png.delete();
        phone.destroy();
    }

    @Test
    public void aSequenceStepsItsFramesByTheirTicksAndLoops() {
        SequencePlayer player = new SequencePlayer();
        int[] point = new int[4];
        player.setSequence(0, 4);
        // 100 ms only reaches frame 0's 100 ms length, so no frame change is reported; the next 1
        // ms goes past it, moving to frame 1 with 1 ms carried.
        assertFalse(player.advance(100));
        assertTrue(player.advance(1));
        assertEquals(1, player.getFrame());
        // hitTest fills point from box 0 of the current frame and returns false on frames that
        // have none.
        assertTrue(player.hitTest(point, 0));
        assertEquals(7, point[0]);
        assertEquals(-3, point[1]);
        // 1 ms was left over from frame 0; 60 more end the 50 ms frame and 11 carry to the next
        assertTrue(player.advance(60));
        assertFalse(player.hitTest(point, 0));
        // Frame 2 already holds 11 ms, so 89 more make exactly 100 with no change; one more wraps
        // to frame 0 because mode 4 loops.
        assertFalse(player.advance(89));
        assertTrue(player.advance(1));
        assertEquals(0, player.getFrame());
        assertTrue(player.isPlaying());
        // without the loop bit it stops on the last frame
        player.setSequence(0, 16);
        // Carry trace: 101 gives frame 1 with 1 left, 1 + 51 = 52 > 50 gives frame 2 with 2 left,
        // and 2 + 101 passes the last frame, which it holds.
        player.advance(101);
        player.advance(51);
        player.advance(101);
        assertEquals(2, player.getFrame());
        assertFalse(player.isPlaying());
    }

    @Test
    public void aRecolouredCopyDrawsWithItsPaletteAndTheImageAsLoadedWithoutIt() {
        // Palette slot 1 of IMAGE maps red to blue.
        Sprites.setSlotNumber(new ImageLoader(), IMAGE, new int[] {0xFF0000}, new int[] {0x0000FF}, 1);
        // Pixel 0 was red and comes out blue with full alpha; green is not in the list and is left
        // as it is.
        assertEquals(0xFF0000FF, pixels(1)[0]);
        assertEquals(0xFF00FF00, pixels(1)[1]);
        assertEquals(0xFFFF0000, pixels(0)[0]);
        // After the reset, palette 1 draws the image as loaded.
        Sprites.resetSlot(null, IMAGE);
        assertEquals(0xFFFF0000, pixels(1)[0]);
    }

    private static int[] pixels(int palette) {
        Image target = Image.createImage(2, 1);
        // Restored to 0 after drawing so that later draws do not use the recolouring.
        Sprites.setPalette(palette);
        Sprites.drawFrame(target.getGraphics(), 0, 0, 0, 0);
        Sprites.setPalette(0);
        int[] rgb = new int[2];
        target.getRGB(rgb, 0, 2, 0, 0, 2, 1);
        return rgb;
    }
}
