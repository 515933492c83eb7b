import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the launcher's binary resources into src/main/resources: blank placeholder images at the
 * sizes shell.DemoCanvas lays out (strips hold their frames side by side), the bitmap font (a glyph
 * sheet of plain boxes and its .fhr metrics for the printable ASCII range) and two short MIDI
 * clicks. Run from the project root: java tools/ShellResources.java
 */
public class ShellResources {
    /**
     * Paths handed to blank and strip start with "/"; file() drops that slash so each one lands
     * under this folder.
     */
    static final File OUT = new File("src/main/resources");

    public static void main(String[] args) throws IOException {
        blank("/mp-skbar.png", 240, 24, 0x303030);
        blank("/vanitybar.png", 240, 30, 0x202040);
        blank("/mp-ea.png", 30, 30, 0x808080);
        blank("/EA_shadow.png", 100, 10, 0x101010);
        blank("/iconShadow.png", 60, 8, 0x101010);
        blank("/o2.png", 240, 320, 0x000040);
        blank("/cp-carousel-holder.png", 240, 70, 0x202020);
        blank("/mp-settings-sel.png", 50, 50, 0xA0A0A0);
        blank("/mp-settings-unsel.png", 50, 50, 0x505050);
        blank("/mp-cat-sel.png", 124, 45, 0xA0A0A0);
        blank("/mp-cat-unsel.png", 124, 45, 0x505050);
        strip("/pp-button-tandem.png", 284, 27, 0x505050, 0xA0A0A0);
        strip("/arrowu.png", 40, 12, 0x808080, 0xFFFFFF);
        strip("/arrowd.png", 40, 12, 0x808080, 0xFFFFFF);
        strip("/arrowl.png", 24, 20, 0x808080, 0xFFFFFF);
        strip("/arrowr.png", 24, 20, 0x808080, 0xFFFFFF);
        strip("/largePulse.png", 360, 120, 0x303030, 0x404040, 0x505050);
        strip("/ea_shrink_animation.png", 500, 100, 0x808080, 0x707070, 0x606060, 0x505050, 0x404040);
        for (String icon : new String[] {"sound-on", "sound-off", "about"}) {
            blank("/op-" + icon + "-sel.png", 60, 60, 0xA0A0A0);
            blank("/op-" + icon + "-unsel.png", 60, 60, 0x505050);
        }
        for (int n = 1; n <= 3; n++) {
            // Only the blue byte changes: 0x404050, 0x404060 and 0x404070 for n from 1 to 3.
            blank("/catalogImages/game" + n + "/banner_small.png", 200, 30, 0x404040 + n * 0x10);
            blank("/catalogImages/game" + n + "/banner_large.png", 220, 60, 0x404040 + n * 0x10);
            blank("/catalogImages/game" + n + "/screen.png", 160, 150, 0x304030);
            blank("/catalogImages/game" + n + "/splash.png", 160, 150, 0x303040);
            blank("/demo" + n + "/sel.png", 90, 95, 0xA0A0A0);
            blank("/demo" + n + "/unsel.png", 90, 95, 0x505050);
        }
        font();
        // note on (middle C for select, G below for back), a quarter later note off
        midi("/select.mid", 60);
        midi("/back.mid", 55);
    }

    /**
     * A blank is a strip with a single frame.
     */
    static void blank(String path, int w, int h, int rgb) throws IOException {
        strip(path, w, h, rgb);
    }

    /** An image of colours.length frames side by side, each frame one flat colour. */
    static void strip(String path, int w, int h, int... colours) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // Integer division. For pp-button-tandem, 284 / 2 gives two frames of 142 px. When w is
        // not a multiple of the frame count, the leftover columns on the right keep the image's
        // initial black.
        int frame = w / colours.length;
        for (int i = 0; i < colours.length; i++) {
            g.setColor(new Color(colours[i]));
            g.fillRect(i * frame, 0, frame, h);
        }
        g.dispose();
        File file = file(path);
        ImageIO.write(image, "png", file);
    }

    /** Chars 32..126, each 7 px wide on a 12 px high sheet; every glyph but the space is a box. */
    static void font() throws IOException {
        int count = 95;
        BufferedImage sheet = new BufferedImage(count * 7, 12, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = sheet.createGraphics();
        g.setColor(Color.WHITE);
        // Starting at 1 leaves the space, the first glyph, empty. drawRect with 4 by 8 outlines a
        // 5 by 9 px box, 1 px into the 7 px cell and 2 px from the top.
        for (int i = 1; i < count; i++) g.drawRect(i * 7 + 1, 2, 4, 8);
        g.dispose();
        ImageIO.write(sheet, "png", file("/Calibri_Bold_12_white.png"));
        // Metrics layout: the glyph count, a zero byte, the codes 32 to 126, then 95 widths of 7,
        // for 192 bytes.
        byte[] fhr = new byte[2 + 2 * count];
        fhr[0] = (byte) count;
        fhr[1] = 0;
        for (int i = 0; i < count; i++) {
            fhr[2 + i] = (byte) (32 + i);
            fhr[2 + count + i] = 7;
        }
        write("/Calibri_Bold_12.fhr", fhr);
    }

    /** A format 0 standard MIDI file of one note, 96 ticks a quarter. */
    static void midi(String path, int note) throws IOException {
        // Delta 0 note on, first channel, velocity 100; delta 96 note off; delta 0 end-of-track
        // meta event. 12 bytes in all.
        byte[] track = {0, (byte) 0x90, (byte) note, 100, 96, (byte) 0x80, (byte) note, 0, 0, (byte) 0xFF, 0x2F, 0};
        // Header chunk of length 6: format 0, one track, 96 ticks a quarter. Only the low byte of
        // the MTrk length is set, which holds while the track stays under 256 bytes.
        byte[] head = {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, (byte) track.length};
        byte[] all = new byte[head.length + track.length];
        System.arraycopy(head, 0, all, 0, head.length);
        System.arraycopy(track, 0, all, head.length, track.length);
        write(path, all);
    }

    static File file(String path) {
        // Dropping the leading slash resolves the path under OUT, not the filesystem root.
        File file = new File(OUT, path.substring(1));
        // Creates subfolders such as catalogImages/game1 the first time they are needed.
        file.getParentFile().mkdirs();
        return file;
    }

    static void write(String path, byte[] data) throws IOException {
        FileOutputStream out = new FileOutputStream(file(path));
        out.write(data);
        out.close();
    }
}
