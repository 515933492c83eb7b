import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the falling-block demo's object archive (the one ResourceStreamReader opens) in the
 * layout app.core.Glyphs and app.engine.ObjectDecoder read: a table of 38 decoder offsets, then one
 * block of objects per decoder id. The data is placeholder art in its plainest working form: solid
 * colour rectangles, labels in one bitmap font whose glyphs are plain boxes, empty animations, and
 * the menu texts in English. Run from the project root: java tools/SecondDemoArchive.java
 */
public class SecondDemoArchive {
    /**
     * Each is a value index in decoder 0 and, because common() copies those values to the same
     * indices, also in decoder 1, where label() looks fonts up.
     */
    static final int FONT = 1, TITLE = 2, SMALL = 4; // font values of decoders 0 and 1
    /**
     * Values per decoder, set by Dec.end(). A decoder that lists another as a child reads this
     * count in its constructor, so children must be ended first.
     */
    static final int[] count = new int[38];
    static final byte[][] block = new byte[38][];

    /** One decoder block: objects written in reading order; tags count the children's values first. */
    static class Dec {
        final int id, base;
        final int[] kids;
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        int refs, values;

        /**
         * base is the total value count of the child decoders. Tags 0 and 1 stay reserved, the
         * children's values take tags 2 to base + 1 in the order kids are listed, and this
         * decoder's own objects follow. Example: Dec(37, 34), with decoder 34 holding one value,
         * gives base 1, so kid(34, 0) is 2 and the first open() returns 3.
         */
        Dec(int id, int... kids) {
            this.id = id;
            this.kids = kids;
            int n = 0;
            for (int k : kids) n += count[k];
            base = n;
        }

        void u8(int v) { b.write(v); }
        /**
         * Big-endian. write keeps only the low 8 bits, so the unsigned shifts need no masking.
         */
        void i32(int v) { u8(v >>> 24); u8(v >>> 16); u8(v >>> 8); u8(v); }
        void bool(boolean v) { u8(v ? 1 : 0); }

        /** The compact short: 7 bits a byte, the low bit saying another byte follows. */
        void s(int v) {
            // Example: 5 becomes 0x0A, -1 becomes 0xFE, and 200 becomes 0x91 0x02 (its low seven
            // bits with the flag set, then 1 shifted up). The last byte keeps the sign, so three
            // bytes hold -1048576 to 1048575.
            if (v >= -64 && v < 64) { u8(v << 1); return; }
            u8((v & 0x7f) << 1 | 1);
            if (v >= -8192 && v < 8192) { u8(v >> 7 << 1); return; }
            u8((v >> 7 & 0x7f) << 1 | 1);
            u8(v >> 14 << 1);
        }

        /** An inline object (with its type byte when type is not 0); returns its back-reference tag. */
        int open(int type) {
            // Short 0 marks an inline object and short 1 a null, which is why tags start at 2.
            s(0);
            if (type != 0) u8(type);
            // Every open takes the next tag, typed or not, including inline helpers such as
            // palettes and glyph tables. Adding or removing any object shifts the tags of all
            // later ones in the block.
            return 2 + base + refs++;
        }

        void ref(int tag) { s(tag); }
        void nul() { s(1); }
        /** The next object is a top-level value. */
        Dec top() { values++; return this; }
        /** Back-reference tag of value i of child decoder k. */
        int kid(int k, int i) {
            int n = 0;
            // The first listed child's values start at tag 2. Throws when k was not given to the
            // constructor.
            for (int c : kids) { if (c == k) return 2 + n + i; n += count[c]; }
            throw new IllegalArgumentException("no child " + k);
        }

        /**
         * Visibility byte for the next widget only; widget() resets it to 1 after writing.
         */
        int vis = 1;
        void widget(int x, int y, int w, int h) { s(x); s(y); s(w); s(h); u8(vis); vis = 1; }
        /** The next widget starts hidden. */
        Dec hide() { vis = 0; return this; }

        int str(boolean typed, String text) {
            int t = open(typed ? '#' : 0);
            // The length counts the terminating 0 written after the text.
            s(text.length() + 1);
            // One byte per char, so only characters up to 255 keep their value; every text here is
            // ASCII.
            for (char c : text.toCharArray()) u8(c);
            u8(0);
            return t;
        }

        int rect(int x, int y, int w, int h, int rgb) {
            int t = open('L');
            widget(x, y, w, h);
            u8(rgb >> 16); u8(rgb >> 8); u8(rgb);
            return t;
        }

        /** A label in the font of value font of decoder 1 (align 0 left, 1 centre, 2 right). */
        int label(int x, int y, int w, int h, String text, int font, int align, boolean wrap) {
            int t = open('G');
            widget(x, y, w, h);
            str(false, text);
            // The font is a back-reference into decoder 1, so any decoder that uses label() must
            // list 1 among its children.
            ref(kid(1, font));
            u8(align);
            s(0);
            bool(wrap);
            return t;
        }

        /** Header of a container-based object; its n children follow, then the type's own fields. */
        int box(int type, int x, int y, int w, int h, int offY, int z, int n) {
            int t = open(type);
            widget(x, y, w, h);
            // The flag is set only for a 'D' box scrolled vertically (offY not 0), the kind that
            // clips in choice lists. z of -1 goes out as the byte 0xFF. n must equal the number of
            // inline children written next, or everything after is misread.
            s(0); s(offY); bool(type == 'D' && offY != 0); u8(z); s(n);
            return t;
        }

        void check(int target, boolean active, int order) {
            // A target of 0 is written as null.
            if (target == 0) nul(); else ref(target);
            bool(active); u8(-1); s(order);
        }

        /** The list fields of a ListMenu or SelectionMenu after its children. */
        void list(int prev, int next, int container, boolean vertical, int[] items) {
            // A prev or next of 0 becomes a null; lists without arrows pass 0 for both.
            for (int a : new int[] {prev, next}) if (a == 0) nul(); else ref(a);
            ref(container); bool(vertical); bool(false);
            i32(items.length); i32(items.length);
            // Items are back-references, so one child may be listed more than once.
            for (int i : items) ref(i);
        }

        int seq(int type) {
            int t = open(type);
            i32(0); bool(false); i32(1 << 16); i32(0);
            if (type == 'V') s(0);
            return t;
        }

        /** A curve of n keys (0, 250, 500, ...) of two values each, all 0: the segments code rewrites. */
        void curve(boolean typed, int n) {
            open(typed ? 'Y' : 0);
            // Number of shorts that follow: 7 header values, n keys and 2n values. For the default
            // n = 2 that is 13.
            s(7 + 3 * n);
            for (int v : new int[] {n, 2, 2, 0, 0, 0, -1}) s(v);
            for (int i = 0; i < n; i++) s(i * 250);
            for (int i = 0; i < 2 * n; i++) s(0);
        }

        void curve(boolean typed) { curve(typed, 2); }

        /** An animated frame bound to nothing yet, with a still curve. */
        int frame() {
            int t = open('X');
            nul(); i32(1); bool(true);
            curve(false, 1);
            return t;
        }

        /** An animated sprite with no frames yet (or a frame element when type is '5'). */
        int sprite(int type, int x, int y, int w, int h) {
            int t = open(type);
            widget(x, y, w, h);
            nul(); u8(0);
            // Only type 'Z' carries the extra null and int; '5' elements stop after the first null
            // and byte.
            if (type == 'Z') { nul(); i32(0); }
            return t;
        }

        /** A frame renderer's frames, rows of (source x, y, w, h, offset x, y, width, height); its sheet follows. */
        int renderer(int[][] rows) {
            int t = open('%');
            // The rows sit in an untyped inline object, which also takes a tag. The caller must
            // write the sheet, inline or as a reference, right after.
            open(0);
            s(rows.length);
            for (int[] r : rows) for (int v : r) s(v);
            return t;
        }

        int ints(int... v) {
            int t = open(']');
            i32(v.length);
            for (int i : v) i32(i);
            return t;
        }

        void end() {
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(0);
            // Block header: a 0 byte, then the ints 0, the number of top-level values and the
            // number of objects opened. Setting count here is what later decoders naming this one
            // as a child rely on.
            for (int v : new int[] {0, values, refs}) { o.write(v >>> 24); o.write(v >>> 16); o.write(v >>> 8); o.write(v); }
            o.writeBytes(b.toByteArray());
            block[id] = o.toByteArray();
            count[id] = values;
        }
    }

    public static void main(String[] args) throws IOException {
        // First, because decoder 1 lists decoder 0 as a child.
        fonts();
        Dec d = new Dec(33); // the loading screen: shown while a screen's data loads
        d.top().box('D', 0, 0, 240, 320, 0, -1, 1);
        d.rect(0, 0, 240, 320, 0x000020);
        d.top().nul();
        d.top().rect(100, 150, 40, 8, 0x8080C0);
        // Ended before common(), which lists decoder 33 as a child.
        d.end();
        // Every screen below lists decoder 1, so this must come before them.
        common();
        for (int pack = 34; pack <= 36; pack++) { // backgrounds: plain, after a record, after a best record
            d = new Dec(pack);
            d.top().rect(0, 0, 240, 320, new int[] {0x101830, 0x103018, 0x302010}[pack - 34]);
            d.end();
        }
        d = new Dec(37, 34); // panels: background, the soft-key overlay, the next-piece panel, the HUD timeline
        d.top().box('D', 0, 0, 240, 320, 0, -1, 1);
        // The box's single child is decoder 34's value 0, shared by back-reference rather than
        // written again.
        d.ref(d.kid(34, 0));
        d.top().box('D', 0, 0, 0, 0, 0, -1, 0);
        d.top().box('D', 0, 0, 0, 0, 0, -1, 0);
        d.top().nul();
        d.top().nul();
        d.top().seq('U');
        d.end();
        d = new Dec(2); // music: a short tune
        sound(d, 64, 67, 72, 67, 65, 69, 72, 69, 64, 67, 72, 76);
        d.end();
        d = new Dec(5); // effects 0..14: a note each
        for (int i = 0; i < 15; i++) sound(d, 60 + 2 * i);
        d.end();
        // Ending it gives decoder 4 a 13-byte header block with no values; the screens list it as
        // a child.
        new Dec(4).end(); // shared menu art: none

        d = new Dec(3, 1); // the splash
        d.top().box('D', 0, 0, 240, 320, 0, -1, 2);
        d.label(0, 120, 240, 19, "FALLING BLOCKS", TITLE, 1, false);
        d.label(0, 250, 240, 19, "Press any key", FONT, 1, false);
        d.top().seq('U');
        d.end();

        d = menu(20, "MAIN MENU", new String[] {"Play", "Settings", "Statistics", "About", "Buy full game", "Exit"},
                new int[] {32, 20, 19, 21, 73, 28}, "Select", 7, "Exit", 28);
        special(d);
        d.end();

        d = menu(19, "CHOOSE MODE", new String[] {"Marathon", "Time attack", "Sprint", "Versus", "Turns", "Party"},
                new int[] {61, 62, 63, 64, 65, 66}, "Select", 57, "Back", 56);
        special(d);
        d.end();

        statistics();
        about();
        settings();
        dialog();
        play();

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Two ints (8 bytes), the count 38 as one compact short (1 byte) and 38 offset ints (152
        // bytes): the first block starts at 161.
        int offset = 8 + 1 + 4 * 38;
        int[] table = new int[38];
        for (int i = 0; i < 38; i++) {
            table[i] = offset;
            // Ids never ended, 7 to 15 among them, get an empty block, so their offset equals the
            // next one.
            if (block[i] == null) block[i] = new byte[0];
            offset += block[i].length;
        }
        // After the loop, offset points past the last block, so the second int is the total file
        // length.
        for (int v : new int[] {0, offset}) be(out, v);
        // 38 is below 64, so as a compact short it is the single byte 38 << 1.
        out.write(38 << 1);
        for (int v : table) be(out, v);
        for (byte[] blk : block) out.writeBytes(blk);
        File file = new File("src/main/resources/tetrisrefresh/Tetris.0");
        file.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(file)) { f.write(out.toByteArray()); }
    }

    /** A sound value: format 1 (MIDI), then a format 0 standard MIDI file playing the notes, an eighth each. */
    static void sound(Dec d, int... notes) {
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        // Per note: delta 0, note-on on channel 1 at velocity 100, delta 48, note-off. At 96 ticks
        // a quarter note, 48 ticks is an eighth.
        for (int n : notes) track.writeBytes(new byte[] {0, (byte) 0x90, (byte) n, 100, 48, (byte) 0x80, (byte) n, 0});
        // End-of-track meta event, which closes a MIDI track.
        track.writeBytes(new byte[] {0, (byte) 0xFF, 0x2F, 0});
        d.top().open('S');
        d.i32(1);
        // The 14 header bytes plus "MTrk" and its 4-byte length make 22. Example: 12 notes give a
        // track of 12 * 8 + 4 = 100 bytes and a length of 122.
        d.i32(22 + track.size());
        // MThd of length 6: format 0, one track, 96 ticks a quarter note. The track length follows
        // as an int.
        d.b.writeBytes(new byte[] {'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'});
        d.i32(track.size());
        d.b.writeBytes(track.toByteArray());
    }

    static void be(ByteArrayOutputStream o, int v) { o.write(v >>> 24); o.write(v >>> 16); o.write(v >>> 8); o.write(v); }

    /** Decoder 0: value 1 the normal font, 2 the title font (the same glyphs recoloured), 4 the small font. */
    static void fonts() {
        Dec d = new Dec(0);
        d.top().nul();
        // Value 1, the normal font. Its layout and sheet are tagged so that value 2 can share
        // them.
        int font = d.top().open('$');
        int layout = d.open('3');
        // glyph frames: source x, y, width, height, offset x, y, advance, character; chars 32..126
        d.open(0);
        d.s(95);
        // Glyph c starts at x (c - 32) * 7; 'A' (65) is at x 231.
        for (int c = 32; c < 127; c++) for (int v : new int[] {(c - 32) * 7, 0, 7, 12, 0, 0, 7, c}) d.s(v);
        d.i32(97);
        d.u8(0); d.u8(12); d.u8(2);
        d.open('%');
        d.nul();
        int sheet = d.open('[');
        png(d, 95 * 7, 12, 0xFFFFFF);
        // Value 2 shares the layout and sheet by reference and replaces only the palette, giving
        // the same glyphs in 0xFFD040.
        d.top().open('$');
        d.ref(layout);
        d.open('%');
        d.nul();
        d.open('+');
        d.ref(sheet);
        palette(d, 0, 0xFFD040);
        // Value 3 is null. Value 4, the small font, is the same object as value 1.
        d.top().nul();
        d.top().ref(font);
        d.end();
    }

    /** The glyph sheet: boxes of colour 1 on transparent colour 0, seven pixels a character. */
    static void png(Dec d, int w, int h, int rgb) {
        byte[] pixels = new byte[w * h];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int gx = x % 7;
                // A box outline from x 1 to 5 and y 2 to 10 within each 7 by 12 cell.
                boolean edge = (gx == 1 || gx == 5) && y >= 2 && y <= 10 || (y == 2 || y == 10) && gx >= 1 && gx <= 5;
                // x >= 7 leaves the first cell, the space, blank.
                pixels[y * w + x] = (byte) (x >= 7 && edge ? 1 : 0);
            }
        png(d, w, h, pixels, 0, rgb);
    }

    /** An indexed PNG's chunks as ImageAsset reads them (colour 0 transparent), then its palette. */
    static void png(Dec d, int w, int h, byte[] pixels, int... palette) {
        byte[] raw = new byte[h * (w + 1)];
        // Each PNG scanline starts with filter byte 0 (none), so a row takes w + 1 bytes.
        for (int y = 0; y < h; y++) System.arraycopy(pixels, y * w, raw, y * (w + 1) + 1, w);
        // Deflater's default output is zlib-wrapped, the form IDAT data takes.
        Deflater z = new Deflater();
        z.setInput(raw);
        z.finish();
        byte[] buf = new byte[raw.length + 64];
        // deflate returns the number of bytes written; the copy keeps just those.
        byte[] idat = java.util.Arrays.copyOf(buf, z.deflate(buf));
        // Width and height as 32-bit fields with only the low 16 bits filled, then bit depth 8,
        // colour type 3 (indexed), and standard compression, filter and no interlace.
        byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0};
        // Alpha 0 for palette entry 0 only; the other entries stay opaque.
        byte[] trns = {0};
        // Bytes of chunk data after the two counts and the flag: IHDR's 13 bytes plus CRC (17),
        // tRNS plus CRC, IDAT's length int, and IDAT's data plus CRC. The palette object written
        // afterwards is not counted.
        d.i32(17 + trns.length + 4 + 4 + idat.length + 4);
        d.s(palette.length); d.s(trns.length); d.bool(true);
        chunk(d, "IHDR", ihdr);
        chunk(d, "tRNS", trns);
        d.i32(idat.length);
        chunk(d, "IDAT", idat);
        palette(d, palette);
    }

    static void palette(Dec d, int... rgb) {
        // An untyped inline object, so it takes a tag.
        d.open(0);
        d.s(rgb.length);
        byte[] p = new byte[rgb.length * 3];
        for (int i = 0; i < rgb.length; i++) { p[3 * i] = (byte) (rgb[i] >> 16); p[3 * i + 1] = (byte) (rgb[i] >> 8); p[3 * i + 2] = (byte) rgb[i]; }
        chunk(d, "PLTE", p);
    }

    static void chunk(Dec d, String type, byte[] data) {
        CRC32 c = new CRC32();
        // Only the data and CRC are written. The CRC still covers the type name first, as PNG
        // defines it.
        c.update(type.getBytes());
        c.update(data);
        d.b.writeBytes(data);
        d.i32((int) c.getValue());
    }

    /** Decoder 1, shared by the menus: the fonts again, the scramble alphabet and the timing and choice tables. */
    static void common() {
        // Children 33 then 0, so kid(0, i) comes after decoder 33's three values.
        Dec d = new Dec(1, 33, 0);
        for (int i = 0; i < 10; i++) {
            // Values 0 to 9: the fonts at the indices they have in decoder 0 (1, 2 and 4), and
            // nulls elsewhere.
            if (i == FONT || i == TITLE || i == SMALL) d.top().ref(d.kid(0, i)); else d.top().nul();
        }
        // Value 10, 32 characters.
        d.top().str(true, "ABCDEFGHIJKLMNOPQRSTUVWXYZ012345");
        // per screen type 17..25: how long the menu texts scramble in
        d.top().ints(0, 300, 300, 300, 300, 300, 300, 300, 300);
        // Values 12 and 13 are null.
        d.top().nul();
        d.top().nul();
        d.top().ints(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15); // 14: start levels
        d.top().ints(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);                     // 15: computer levels
        d.top().ints(1000, 2000, 5000, 10000);                            // 16: points that win a turns match
        d.top().ints(10, 20, 50);                                         // 17: pieces a party turn
        d.top().ints(2, 3, 4);                                            // 18: players in a party
        d.end();
    }

    static int labelItem(Dec d, int y, String text, int order) {
        int t = d.box('a', 0, y, 240, 19, 0, 0, 1);
        d.label(0, 0, 240, 19, text, FONT, 1, false);
        // No target; the item sends its order as the command.
        d.check(0, true, order);
        return t;
    }

    /**
     * The layout the menu screens share: value 0 the page, 1 the list, 2 and 3 the soft keys, 4 the
     * panel holding them, 5 the title, 6 and 7 the intro and exit timelines, 8 an interval set.
     */
    static Dec menu(int id, String title, String[] items, int[] orders, String left, int lcmd, String right, int rcmd) {
        // Fonts come from decoder 1. Decoder 4 holds no values but is still listed.
        Dec d = new Dec(id, 1, 4);
        int[] t = new int[items.length];
        // The 3 covers the title, the menu box and the soft-key panel, written below in that
        // order.
        page(d, 3);
        int titleTag = d.label(0, 20, 240, 19, title, TITLE, 1, false);
        int menuTag = d.box('`', 0, 60, 240, 220, 0, -1, 1);
        int itemsTag = d.box('D', 0, 0, 240, 220, 0, -1, items.length);
        // Items 24 pixels apart inside the item box.
        for (int i = 0; i < items.length; i++) t[i] = labelItem(d, i * 24, items[i], orders[i]);
        d.list(0, 0, itemsTag, true, t);
        d.i32(0); d.u8(1);
        int[] soft = softKeys(d, left, lcmd, right, rcmd);
        values(d, menuTag, soft, titleTag);
        // special() reads this, so it must be called for this decoder before the next menu() call.
        lastItems = itemsTag;
        return d;
    }

    static int lastItems;

    /** Values 1..8 of a menu screen: its target, the soft keys and their panel, the title, two timelines and an interval set. */
    static void values(Dec d, int target, int[] soft, int title) {
        for (int tag : new int[] {target, soft[0], soft[1], soft[2], title}) d.top().ref(tag);
        d.top().seq('U');
        d.top().seq('U');
        d.top().seq('V');
    }

    /** Value 0 of a menu screen: the page, a plain background and then n children. */
    static void page(Dec d, int n) {
        // n + 1 children, since the background rect counts as one.
        d.top().box('D', 0, 0, 240, 320, 0, -1, n + 1);
        d.rect(0, 0, 240, 320, 0x182038);
    }

    /** The soft-key panel: slot 0 left, slot 1 right; returns the two slots and the panel. */
    static int[] softKeys(Dec d, String left, int lcmd, String right, int rcmd) {
        int panel = d.box('D', 0, 300, 240, 20, 0, -1, 2);
        int l = d.box('a', 0, 0, 100, 19, 0, 0, 1);
        d.label(2, 0, 98, 19, left, FONT, 0, false);
        // A key with command 0 is written inactive.
        d.check(0, lcmd != 0, lcmd);
        int r = d.box('a', 140, 0, 100, 19, 0, 0, 1);
        d.label(0, 0, 98, 19, right, FONT, 2, false);
        d.check(0, rcmd != 0, rcmd);
        return new int[] {l, r, panel};
    }

    /** Values 9..16 of the main, mode and pause menus: the highlight curves, its binding, marker and the item box. */
    static void special(Dec d) {
        // Values 9 to 13.
        for (int i = 9; i <= 13; i++) d.top().curve(true);
        // Value 14, written like frame() but with a two-key curve.
        d.top().open('X');
        d.nul(); d.i32(1); d.bool(true);
        d.curve(false);
        // Value 15, a zero-size 'Z' sprite.
        d.top().open('Z');
        d.widget(0, 0, 0, 0);
        d.nul(); d.u8(0); d.nul(); d.i32(0);
        // Value 16: the item box from the menu() call just made.
        d.top().ref(lastItems);
    }

    static final String[] MODES = {"Marathon", "Time attack", "Sprint", "Versus", "Turns", "Party"};
    // pieces I, J, L, O, S, T, Z (by piece index), garbage, ghost
    static final int[] COLOURS = {0x00C0E0, 0x3050E0, 0xE08020, 0xE0D020, 0x30C040, 0xA040C0, 0xE03030, 0x808080, 0xC0C0C0};

    /** The decoders a round needs: options, intro, description, pause menu, the match and its parts. */
    static void play() {
        Dec d = menu(24, "PAUSE", new String[] {"Resume", "Restart", "Settings", "Quit"}, new int[] {18, 50, 47, 27},
                "Select", 7, "Resume", 18);
        special(d);
        d.end();

        d = new Dec(26); // the computer player's weights: holes, height, bumps, lines, wells of 2, 3, 4 rows
        d.top().ints(100, 2, 2, 40, 10, 20, 40);
        d.top().ints(100, 2, 2, 60, 0, 0, 0);
        d.end();
        d = new Dec(27); // rotation offsets per rotation, five tries of (x, y): other pieces, then I
        d.top().ints(0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  0, 0, 1, 0, 1, 1, 0, -2, 1, -2,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0,  0, 0, -1, 0, -1, 1, 0, -2, -1, -2);
        d.top().ints(0, 0, -1, 0, 2, 0, -1, 0, 2, 0,  -1, 0, 0, 0, 0, 0, 0, -1, 0, 2,
                -1, -1, 1, -1, -2, -1, 1, 0, -2, 0,  0, -1, 0, -1, 0, -1, 0, 1, 0, -2);
        d.end();

        d = new Dec(28); // the block sheet the pieces and the board share
        d.top();
        // Value 0 is the '[' image opened by blocks().
        blocks(d, 12);
        d.end();
        d = new Dec(29, 28); // pieces: the blocks, then markers for the smaller previews
        // Values 0 to 9 refer to decoder 28's image instead of writing a copy.
        sheet(d, 12, d.kid(28, 0));
        for (int i = 10; i <= 16; i++) d.top().nul();
        int[][] marks = new int[24][];
        // Three marker sizes (10, 8, 6) for each of the 8 colours before the ghost, cut from 1
        // pixel inside the 12-pixel cell. Example m = 1, c = 2: source x 25, size 8.
        for (int m = 0; m < 3; m++) for (int c = 0; c < 8; c++) {
            int n = 10 - 2 * m;
            marks[m * 8 + c] = new int[] {c * 12 + 1, 1, n, n, 0, 0, n, n};
        }
        // Value 17; its sheet follows as a back-reference.
        d.top().renderer(marks);
        d.ref(d.kid(28, 0));
        // Values 18 to 20.
        for (int i = 0; i < 3; i++) d.top().ints(0, 0, 0);
        d.end();
        d = new Dec(32, 28); // the board
        sheet(d, 12, d.kid(28, 0));
        d.end();
        d = new Dec(30); // the second, smaller board
        // With image 0, sheet() writes its own 6-pixel image.
        sheet(d, 6, 0);
        d.end();
        d = new Dec(31); // the drop effect
        sheet(d, 12, 0);
        d.end();

        options();
        intro();
        description();
        match();
    }

    /** A cell image n pixels square per colour: the colour inside a darker rim; the ghost a rim only. */
    static int blocks(Dec d, int n) {
        int t = d.open('[');
        byte[] px = new byte[9 * n * n];
        // 19 entries: 0 transparent (the tRNS entry), then a fill and a rim colour for each of the
        // 9 colours.
        int[] palette = new int[19];
        for (int c = 0; c < 9; c++) {
            palette[1 + 2 * c] = COLOURS[c];
            // The rim halves each channel, and the mask drops the bit shifted down from the
            // channel above. Example: 0xE08020 becomes 0x704010.
            palette[2 + 2 * c] = COLOURS[c] >> 1 & 0x7F7F7F;
            for (int y = 0; y < n; y++)
                for (int x = 0; x < n; x++) {
                    boolean rim = x == 0 || y == 0 || x == n - 1 || y == n - 1;
                    // The ghost (c == 8) draws its rim in its fill entry and leaves the inside
                    // transparent; the other cells take the darker entry for the rim.
                    px[y * 9 * n + c * n + x] = (byte) (c == 8 ? (rim ? 1 + 2 * c : 0) : rim ? 2 + 2 * c : 1 + 2 * c);
                }
        }
        // Cells side by side, so n = 12 gives an image 108 by 12.
        png(d, 9 * n, n, px, palette);
        return t;
    }

    /** Value 0 the cell size, values 1..9 the renderers of drawers 0..8: frame 0 the cell, frames 1..6 empty. */
    static void sheet(Dec d, int n, int image) {
        // Type byte 5, not '5'. Value 0 holds the cell size.
        d.top().open(5);
        d.i32(n);
        for (int k = 0; k < 9; k++) {
            int[][] rows = new int[7][8];
            // Row 0 cuts drawer k's cell; rows 1 to 6 stay all zeros.
            rows[0] = new int[] {k * n, 0, n, n, 0, 0, n, n};
            d.top().renderer(rows);
            // When no image is given, the first renderer writes one inline and the later eight
            // back-reference it.
            if (image == 0) image = blocks(d, n); else d.ref(image);
        }
    }

    /** Screen 18: a round's options; rows 10..22, each a label and a choice list. */
    static void options() {
        // row: label, choice selector (13..16 filled from decoder 1) or the choices themselves
        String[] names = {"Level", "Timed", "Computer", "Goal", "Level", "Computer", "Pieces", "Level", "Garbage", "Players",
            "Level", "Level", "Level"};
        int[] selector = {13, 0, 0, 15, 14, 0, 16, 13, 0, 0, 13, 13, 13};
        String[][] choices = {null, {"Off", "On"}, {"Slow", "Normal", "Fast"}, null, null, {"Slow", "Normal", "Fast"}, null,
            null, {"Off", "On"}, {"2", "3", "4"}, null, null, null};
        Dec d = new Dec(18, 1, 4);
        int[] rows = new int[13];
        // 4: the title, phase label, menu box and soft-key panel.
        page(d, 4);
        int title = d.label(0, 20, 240, 19, "", TITLE, 1, false);
        int phase = d.label(0, 40, 240, 19, "", FONT, 1, false);
        int menu = d.box('`', 0, 70, 240, 200, 0, -1, 1);
        int box = d.box('D', 0, 0, 240, 200, 0, -1, 13);
        for (int i = 0; i < 13; i++) {
            // the rows of a mode share their places; the others are hidden
            int y = new int[] {0, 24, 48, 0, 24, 48, 0, 24, 48, 72, 0, 0, 0}[i];
            String[] c = choices[i] != null ? choices[i] : new String[] {""};
            // Rows without their own choices list n entries, all repeating the blank first one.
            int n = choices[i] != null ? c.length : new int[] {15, 0, 0, 4, 10, 0, 3, 15, 0, 0, 15, 15, 15}[i];
            rows[i] = d.box('a', 0, y, 240, 19, 0, 0, 2);
            d.label(8, 0, 110, 19, names[i], FONT, 0, false);
            // The row's check targets its choice list and sends command 33.
            d.check(choiceList(d, c, n, 79, 41, selector[i]), true, 33);
        }
        d.list(0, 0, box, true, rows);
        d.i32(0); d.u8(1);
        int[] soft = softKeys(d, "", 0, "Start", 33);
        values(d, menu, soft, title);
        // Value 9 is the phase label, 10 to 22 the rows, and the texts follow from 23.
        d.top().ref(phase);
        for (int r : rows) d.top().ref(r);
        for (String t : new String[] {"ONE PLAYER", "Against the computer", "Turns with the computer", "Party",
            "Marathon", "Time attack", "Sprint", "", "VERSUS", "PARTY", "-", "Settings"}) d.top().str(true, t);
        d.end();
    }

    /**
     * A row's choice list: its two arrows (sending command when a side key is let go), then a box
     * showing one choice at a time (16 high and scrolled by 1, so both arrows count as able to move;
     * a scrolled box clips). n items are listed; past the given choices they repeat the first.
     */
    static int choiceList(Dec d, String[] choices, int n, int w, int command, int selector) {
        // selector goes into the z byte.
        int list = d.box('`', 120, 0, w + 40, 19, 0, selector, 3);
        // prev sits at x w + 26 and next at x 0 inside the list box.
        int prev = d.box('a', w + 26, 2, 12, 15, 0, 2, 1);
        d.rect(0, 0, 12, 15, 0x8080C0);
        d.check(0, true, command);
        int next = d.box('a', 0, 2, 12, 15, 0, 2, 1);
        d.rect(0, 0, 12, 15, 0x8080C0);
        d.check(0, true, command);
        // The child count covers only the distinct choices. List entries past them are
        // back-references and add no children.
        int inner = d.box('D', 14, 0, w, 16, 1, -1, choices.length);
        int[] c = new int[n];
        for (int j = 0; j < n; j++) {
            if (j < choices.length) {
                c[j] = d.box('a', j * w, 0, w, 19, 0, 0, 1);
                d.label(0, 0, w, 19, choices[j], FONT, 1, false);
                d.check(0, true, 0);
            } else c[j] = c[0];
        }
        d.list(prev, next, inner, false, c);
        d.i32(-1); d.u8(3);
        return list;
    }

    /** Screen 22: the mode's intro, value 10 the mode's name picked from 11..16. */
    static void intro() {
        Dec d = new Dec(22, 1, 4);
        // 4: the title, name label, menu box and soft-key panel.
        page(d, 4);
        int title = d.label(0, 20, 240, 19, "HOW TO PLAY", TITLE, 1, false);
        int name = d.label(0, 45, 240, 19, "", FONT, 1, false);
        int menu = d.box('`', 0, 70, 240, 200, 0, -1, 1);
        int box = d.box('D', 0, 0, 240, 200, 0, -1, 1);
        int item = d.box('a', 0, 0, 240, 200, 0, 0, 2);
        d.label(0, 0, 240, 19, "", FONT, 1, false);
        int text = d.box('b', 10, 20, 220, 160, 0, -1, 1);
        int inner = d.box('D', 0, 0, 220, 160, 0, -1, 1);
        int body = d.label(0, 0, 220, 100, "Move with left and right, turn with 5 or FIRE (1 turns back), drop with up, faster with down, hold with 0. Fill rows to clear them.",
                FONT, 1, true);
        // These list fields belong to the 'b' box; the check after them belongs to the item.
        d.list(0, 0, inner, true, new int[] {body});
        d.check(0, true, 0);
        d.list(0, 0, box, true, new int[] {item});
        d.i32(0); d.u8(1);
        int[] soft = softKeys(d, "Start", 43, "Info", 54);
        values(d, menu, soft, title);
        // Value 9 is null, 10 the name label, and 11 to 16 the mode names in MODES order.
        d.top().nul();
        d.top().ref(name);
        for (String m : MODES) d.top().str(true, m);
        d.end();
    }

    /** Screen 16: the mode's description for a while, then the round starts; 14..19 the texts. */
    static void description() {
        Dec d = new Dec(16, 1, 4);
        // 5: the title, text, below, ticker and soft-key panel.
        page(d, 5);
        int title = d.label(0, 20, 240, 19, "THE MODE", TITLE, 1, false);
        int text = d.label(10, 60, 220, 100, "", FONT, 1, true);
        int below = d.box('D', 10, 160, 220, 40, 0, -1, 0);
        int ticker = d.box('D', 0, 270, 240, 19, 0, -1, 1);
        d.label(0, 0, 240, 19, "Get ready", FONT, 1, false);
        int[] soft = softKeys(d, "Play", 33, "Back", 1);
        values(d, text, soft, title);
        // Value 9; then 10 below, 11 text, 12 ticker, 13 null, and 14 to 19 the texts.
        d.top().seq('U');
        d.top().ref(below);
        d.top().ref(text);
        d.top().ref(ticker);
        d.top().nul();
        for (String t : new String[] {"Clear rows; every ten lines the level rises.", "Score all you can in two minutes.",
            "Clear forty lines as fast as you can.", "Beat the computer: cleared rows are sent to its side.",
            "Take turns with the computer on one board.", "Players take turns; the best total wins."}) d.top().str(true, t);
        d.end();
    }

    /**
     * Screen 17, the match: value 0 the page holding every view, 1 the first board's stage, then
     * labels, texts, effect timelines and bindings at the numbers ResultScreen and GameBoard read.
     * Timelines are empty (they run by the clock), bindings drive nothing, images are left out.
     */
    static void match() {
        // kid() numbers the children's values in this order.
        Dec d = new Dec(17, 1, 34, 37, 29, 30, 31, 32);
        // Indexed by value number. An entry of 0 means no widget, so the loop below writes another
        // kind of value.
        int[] t = new int[263];
        // 28 children: every box, label and sprite written directly under the page below, the six
        // versus rows and the soft-key panel included.
        d.top().box('D', 0, 0, 240, 320, 0, -1, 28);
        // the first board's stage, holding the effect targets the board moves about
        t[1] = d.box('D', 54, 34, 132, 252, 0, -1, 7);
        d.rect(6, 6, 120, 240, 0x080810);
        for (int v : new int[] {214, 221, 229, 235}) {
            // 221 holds two rows of ten sprites (24 high); the others hold one row.
            int n = v == 221 ? 20 : 10;
            t[v] = d.hide().box('D', 6, 6, 120, v == 221 ? 24 : 12, 0, -1, n);
            for (int i = 0; i < n; i++) d.sprite('Z', i % 10 * 12, i / 10 * 12, 12, 12);
        }
        t[234] = d.hide().box('D', 6, 6, 120, 12, 0, -1, 0);
        t[252] = d.hide().box('D', 6, 6, 120, 240, 0, -1, 0);
        t[6] = d.box('D', 188, 170, 52, 120, 0, -1, 0);
        t[5] = d.hide().box('D', 0, 0, 240, 320, 0, -1, 0);
        t[7] = d.box('D', 188, 34, 52, 170, 0, -1, 0);
        t[8] = d.box('D', 2, 130, 52, 170, 0, -1, 0);
        t[9] = d.box('D', 0, 34, 52, 55, 0, -1, 0);
        t[39] = d.box('D', 188, 20, 52, 14, 0, -1, 1);
        d.label(0, 0, 52, 14, "NEXT", FONT, 1, false);
        t[40] = d.box('D', 0, 20, 52, 14, 0, -1, 1);
        d.label(0, 0, 52, 14, "HOLD", FONT, 1, false);
        t[4] = d.label(0, 2, 240, 16, "", TITLE, 1, false);
        t[10] = d.hide().label(188, 150, 52, 19, "CPU", FONT, 1, false);
        for (int i = 0; i < 3; i++) { // side panels: score, time, lines and the like
            t[55 + i] = d.hide().box('D', 0, 100 + 44 * i, 52, 40, 0, -1, 2);
            t[58 + 2 * i] = d.label(0, 0, 52, 19, "", SMALL, 1, false);
            t[59 + 2 * i] = d.label(0, 19, 52, 19, "", FONT, 1, false);
        }
        d.box('D', 0, 236, 52, 40, 0, -1, 2);
        d.label(0, 0, 52, 19, "LEVEL", SMALL, 1, false);
        t[54] = d.label(0, 19, 52, 19, "", FONT, 1, false);
        // Holds 70 to 73, 96 and 100.
        d.box('D', 0, 0, 240, 320, 0, -1, 6);
        for (int v : new int[] {70, 71, 72, 73, 96}) t[v] = d.hide().label(0, 0, 52, 19, "", FONT, 1, false);
        t[100] = d.hide().label(60, 120, 120, 60, "", FONT, 1, true);
        for (int i = 0; i < 6; i++) { // the versus score rows, shown in one mode only
            t[89 + i] = d.hide().box('D', 0, 0, 52, 19, 0, -1, 1);
            int v = new int[] {88, 0, 0, 86, 87, 0}[i];
            // Rows without a label get a zero-size rect, so each of the six boxes still has its
            // one child.
            if (v != 0) t[v] = d.label(0, 0, 52, 19, "", FONT, 1, false); else d.rect(0, 0, 0, 0, 0);
        }
        t[50] = d.box('D', 0, 0, 240, 320, 0, -1, 3);
        t[51] = d.hide().rect(0, 0, 0, 0, 0);
        t[52] = d.box('D', 0, 0, 0, 0, 0, -1, 0);
        t[53] = d.box('D', 0, 0, 0, 0, 0, -1, 0);
        t[97] = d.sprite('Z', 0, 0, 0, 0);
        t[111] = d.box('D', 0, 0, 240, 320, 0, -1, 1);
        t[112] = d.sprite('Z', 0, 0, 0, 0);
        // Children 114 to 119, then 137 to 142.
        d.box('D', 0, 0, 240, 320, 0, -1, 12); // frames of the board, swapped for danger
        for (int v = 114; v < 120; v++) t[v] = d.sprite('5', 0, 0, 0, 0);
        for (int v = 137; v < 143; v++) t[v] = d.sprite('5', 0, 0, 0, 0);
        d.box('D', 0, 0, 240, 320, 0, -1, 14);
        for (int v : new int[] {147, 148, 149, 150, 158, 159, 160, 161, 204, 205, 206, 207, 208, 209})
            t[v] = (v <= 150 || v >= 204 ? d.hide() : d).rect(0, 0, 0, 0, 0);
        t[186] = d.box('D', 60, 140, 120, 19, 0, -1, 2);
        t[195] = d.hide().label(0, 0, 120, 19, "", FONT, 1, false);
        t[196] = d.label(0, 0, 120, 19, "", TITLE, 1, true);
        int[] soft = softKeys(d, "", 0, "Pause", 24);
        t[2] = soft[0];
        t[3] = soft[1];
        String[] texts = new String[263];
        String[] messages = {"GAME OVER", "PLAYER 1", "PLAYER 2", "PLAYER 3", "PLAYER 4", "PLAYER 5", "YOUR TURN", "",
            "TIME UP", "x2", "x3", "x4", "x5"};
        for (int i = 0; i < messages.length; i++) texts[11 + i] = messages[i];
        String[] titles = {"LINES", "GOAL", "SCORE", "TIME", "TIME", "NEXT"};
        for (int i = 0; i < titles.length; i++) texts[64 + i] = titles[i];
        texts[102] = "OK";
        texts[103] = "Press OK";
        String[] clears = {"SINGLE", "DOUBLE", "TRIPLE", "FOUR", "SPIN", "SPIN DOUBLE", "SPIN TRIPLE", "GOAL"};
        for (int i = 0; i < clears.length; i++) texts[187 + i] = clears[i];
        // Values 1 to 262 in order. A widget tag wins over a text, then the listed kinds follow,
        // and anything left is an empty 'U' timeline.
        for (int v = 1; v < 263; v++) {
            // Counts the value before the one object written for it.
            d.top();
            if (t[v] != 0) d.ref(t[v]);
            else if (texts[v] != null) d.str(true, texts[v]);
            else if (v == 24 || v == 25 || v == 167 || v == 168 || v == 236) d.seq('V');
            else if (v >= 247 && v <= 256 && v != 251 && v != 252 && v != 255) d.curve(true, 6);
            else if (v >= 170 && v < 174) d.sprite('5', 0, 0, 12, 12);
            else if (in(v, 26, 29) || v == 31 || in(v, 33, 38) || v == 46 || v == 47 || v == 49 || in(v, 74, 81)
                    || in(v, 107, 110) || in(v, 131, 136) || in(v, 154, 157) || v == 166 || in(v, 174, 177) || v == 199
                    || v == 200 || in(v, 216, 220) || in(v, 223, 228) || in(v, 231, 233) || in(v, 238, 246) && v != 242
                    || v == 255 || v == 257 || in(v, 258, 261)) d.frame();
            else if (in(v, 120, 127) || in(v, 143, 146) || in(v, 178, 184) || v == 212 || v == 213 || v == 99
                    || v == 197 || v == 198 || v == 210 || v == 211) d.nul();
            else d.seq('U');
        }
        d.end();
    }

    /**
     * Both bounds inclusive.
     */
    static boolean in(int v, int from, int to) { return v >= from && v <= to; }

    /** Screen 21: the eleven counters, value 9 + i the number of counter i. */
    static void statistics() {
        String[] names = {"Marathon score", "Marathon lines", "Marathon level", "Time attack score", "Time attack level",
            "Sprint time", "Versus wins", "Versus losses", "Versus score", "Turns wins", "Turns losses"};
        Dec d = new Dec(21, 1, 4);
        int[] rows = new int[11], numbers = new int[11];
        page(d, 3);
        int title = d.label(0, 20, 240, 19, "STATISTICS", TITLE, 1, false);
        int menu = d.box('`', 0, 60, 240, 220, 0, -1, 1);
        int box = d.box('D', 0, 0, 240, 220, 0, -1, 11);
        for (int i = 0; i < 11; i++) {
            // Rows 20 pixels apart.
            rows[i] = d.box('a', 0, i * 20, 240, 19, 0, 0, 2);
            d.label(8, 0, 150, 19, names[i], FONT, 0, false);
            numbers[i] = d.label(160, 0, 72, 19, "0", FONT, 2, false);
            d.check(0, true, 0);
        }
        d.list(0, 0, box, true, rows);
        d.i32(0); d.u8(1);
        int[] soft = softKeys(d, "Reset", 34, "Back", 1);
        values(d, menu, soft, title);
        // Values 9 to 19.
        for (int n : numbers) d.top().ref(n);
        d.end();
    }

    /** Screen 6: about, value 9 the version label. */
    static void about() {
        Dec d = new Dec(6, 1, 4);
        page(d, 3);
        int title = d.label(0, 20, 240, 19, "ABOUT", TITLE, 1, false);
        int text = d.box('b', 0, 60, 240, 220, 0, -1, 1);
        int box = d.box('D', 0, 0, 240, 220, 0, -1, 3);
        int body = d.label(10, 0, 220, 60, "Falling Blocks demo. Clear rows of blocks.", FONT, 1, true);
        d.label(0, 70, 240, 19, "Version", FONT, 1, false);
        int version = d.label(0, 90, 240, 19, "", FONT, 1, false);
        // Only the body is listed, though the box holds three children.
        d.list(0, 0, box, true, new int[] {body});
        int[] soft = softKeys(d, "", 0, "Back", 1);
        values(d, text, soft, title);
        d.top().ref(version);
        d.end();
    }

    /**
     * Screen 23: item 0 the language, 1 sound, 2 vibration, 3 mode hints, 4 ghost piece. Each item
     * holds a choice list whose arrows send the item's command when a left or right key is let go.
     */
    static void settings() {
        String[] names = {"Language", "Sound", "Vibration", "Mode hints", "Ghost piece"};
        String[][] choices = {{"English"}, {"On", "Off"}, {"On", "Off"}, {"Always", "Never", "Once"}, {"On", "Off"}};
        int[] orders = {0, 13, 15, 16, 17};
        // Decoder 5's 15 effect values raise the tag base, so decoder 5 must be ended before this
        // runs.
        Dec d = new Dec(23, 1, 4, 5);
        int[] rows = new int[5];
        page(d, 3);
        int title = d.label(0, 20, 240, 19, "SETTINGS", TITLE, 1, false);
        int menu = d.box('`', 0, 60, 240, 220, 0, -1, 1);
        int box = d.box('D', 0, 0, 240, 220, 0, -1, 5);
        for (int i = 0; i < 5; i++) {
            rows[i] = d.box('a', 0, i * 24, 240, 19, 0, 0, 2);
            d.label(8, 0, 110, 19, names[i], FONT, 0, false);
            // the choice list: arrows, then its box showing one choice at a time (16 high and scrolled
            // by 1, so both arrows count as able to move; a scrolled box clips)
            int list = d.box('`', 120, 0, 120, 19, 0, -1, 3);
            int prev = d.box('a', 104, 2, 12, 15, 0, 2, 1);
            d.rect(0, 0, 12, 15, 0x8080C0);
            d.check(0, true, orders[i]);
            int next = d.box('a', 0, 2, 12, 15, 0, 2, 1);
            d.rect(0, 0, 12, 15, 0x8080C0);
            d.check(0, true, orders[i]);
            int inner = d.box('D', 14, 0, 88, 16, 1, -1, choices[i].length);
            int[] c = new int[choices[i].length];
            for (int j = 0; j < c.length; j++) {
                c[j] = d.box('a', j * 88, 0, 88, 19, 0, 0, 1);
                d.label(0, 0, 88, 19, choices[i][j], FONT, 1, false);
                d.check(0, true, 0);
            }
            d.list(prev, next, inner, false, c);
            d.i32(-1); d.u8(3);
            // The row's check targets its choice list and sends the item's command.
            d.check(list, true, orders[i]);
        }
        d.list(0, 0, box, true, rows);
        d.i32(0); d.u8(1);
        int[] soft = softKeys(d, "Change", 8, "Back", 23);
        values(d, menu, soft, title);
        // Values 9 and 10: the language row and the mode-hints row.
        d.top().ref(rows[0]);
        d.top().ref(rows[3]);
        d.end();
    }

    /**
     * Screen 25, the two-button dialog: 5 title, 9 the body's list and 10 the body, 11 and 12 the
     * option rows (also 16 and 15), 13 and 14 their labels, then the texts 17..43 it picks by number.
     */
    static void dialog() {
        String[] texts = {
            /* 17 */ "", "Back", "Select", "Exit", "SOUND", "", "No", "Yes",
            /* 25 */ "", "MENU", "Quit to the main menu?", "QUIT", "Quit the game?", "Quit the game? This round is lost.",
            /* 31 */ "DEMO", "The demo has ended.",
            /* 33 */ "RESET", "Reset all statistics?", "RESTART", "Play this round again?", "", "",
            /* 39 */ "Enable sound?", "Thank you for playing the demo. Buy the full game for every mode.",
            /* 41 */ "This mode is in the full game only.", "", "DEMO"};
        Dec d = new Dec(25, 1, 4);
        // 5 children: the rect, title, body, menu and soft-key panel.
        d.top().box('D', 0, 0, 240, 320, 0, -1, 5);
        d.rect(10, 10, 220, 260, 0x283050);
        int title = d.label(0, 20, 240, 19, "", TITLE, 1, false);
        int body = d.box('b', 10, 60, 220, 150, 0, -1, 1);
        int bodyBox = d.box('D', 0, 0, 220, 150, 0, -1, 1);
        int bodyText = d.label(0, 0, 220, 19, "", FONT, 1, true);
        d.list(0, 0, bodyBox, true, new int[] {bodyText});
        int menu = d.box('`', 20, 230, 200, 19, 0, -1, 1);
        int box = d.box('D', 0, 0, 200, 19, 0, -1, 2);
        int[] rows = new int[2], labels = new int[2];
        for (int i = 0; i < 2; i++) {
            // Rows 100 pixels apart.
            rows[i] = d.box('a', i * 100, 0, 60, 19, 0, 0, 1);
            labels[i] = d.label(0, 0, 60, 19, "", FONT, 1, false);
            d.check(0, true, 0);
        }
        d.list(0, 0, box, false, rows);
        d.i32(0); d.u8(1);
        int[] soft = softKeys(d, "", 0, "", 0);
        values(d, menu, soft, title);
        // Values 9 to 16. Values 15 and 16 are the same row objects in reverse order.
        for (int tag : new int[] {body, bodyText, rows[0], rows[1], labels[0], labels[1], rows[1], rows[0]}) d.top().ref(tag);
        // Values 17 to 43, 27 texts.
        for (String s : texts) d.top().str(true, s);
        d.end();
    }
}
