import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the falling-block demo's object archive src/main/resources/tetrisrefresh/Tetris.0 in the
 * layout app.core.Glyphs and app.engine.ObjectDecoder read: a table of 38 decoder offsets, then one
 * block of objects per decoder id. The data is placeholder art in its plainest working form: solid
 * colour rectangles, labels in one bitmap font whose glyphs are plain boxes, empty animations, and
 * the menu texts in English. Run from the project root: java tools/TetrisArchive.java
 */
public class TetrisArchive {
    static final int FONT = 1, TITLE = 2, SMALL = 4; // font values of decoders 0 and 1
    static final int[] count = new int[38];
    static final byte[][] block = new byte[38][];

    /** One decoder block: objects written in reading order; tags count the children's values first. */
    static class Dec {
        final int id, base;
        final int[] kids;
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        int refs, values;

        Dec(int id, int... kids) {
            this.id = id;
            this.kids = kids;
            int n = 0;
            for (int k : kids) n += count[k];
            base = n;
        }

        void u8(int v) { b.write(v); }
        void i32(int v) { u8(v >>> 24); u8(v >>> 16); u8(v >>> 8); u8(v); }
        void bool(boolean v) { u8(v ? 1 : 0); }

        /** The compact short: 7 bits a byte, the low bit saying another byte follows. */
        void s(int v) {
            if (v >= -64 && v < 64) { u8(v << 1); return; }
            u8((v & 0x7f) << 1 | 1);
            if (v >= -8192 && v < 8192) { u8(v >> 7 << 1); return; }
            u8((v >> 7 & 0x7f) << 1 | 1);
            u8(v >> 14 << 1);
        }

        /** An inline object (with its type byte when type is not 0); returns its back-reference tag. */
        int open(int type) {
            s(0);
            if (type != 0) u8(type);
            return 2 + base + refs++;
        }

        void ref(int tag) { s(tag); }
        void nul() { s(1); }
        /** The next object is a top-level value. */
        Dec top() { values++; return this; }
        /** Back-reference tag of value i of child decoder k. */
        int kid(int k, int i) {
            int n = 0;
            for (int c : kids) { if (c == k) return 2 + n + i; n += count[c]; }
            throw new IllegalArgumentException("no child " + k);
        }

        void widget(int x, int y, int w, int h) { s(x); s(y); s(w); s(h); u8(1); }

        int str(boolean typed, String text) {
            int t = open(typed ? '#' : 0);
            s(text.length() + 1);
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
            s(0); s(offY); bool(type == 'D' && offY != 0); u8(z); s(n);
            return t;
        }

        void check(int target, boolean active, int order) {
            if (target == 0) nul(); else ref(target);
            bool(active); u8(-1); s(order);
        }

        /** The list fields of a ListMenu or SelectionMenu after its children. */
        void list(int prev, int next, int container, boolean vertical, int[] items) {
            for (int a : new int[] {prev, next}) if (a == 0) nul(); else ref(a);
            ref(container); bool(vertical); bool(false);
            i32(items.length); i32(items.length);
            for (int i : items) ref(i);
        }

        int seq(int type) {
            int t = open(type);
            i32(0); bool(false); i32(1 << 16); i32(0);
            if (type == 'V') s(0);
            return t;
        }

        /** A curve of two keys (0 and 250) of two values each, the segments the menus rewrite. */
        void curve(boolean typed) {
            open(typed ? 'Y' : 0);
            short[] t = {2, 2, 2, 0, 0, 0, -1, 0, 250, 0, 0, 0, 0};
            s(t.length);
            for (short v : t) s(v);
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
            for (int v : new int[] {0, values, refs}) { o.write(v >>> 24); o.write(v >>> 16); o.write(v >>> 8); o.write(v); }
            o.writeBytes(b.toByteArray());
            block[id] = o.toByteArray();
            count[id] = values;
        }
    }

    public static void main(String[] args) throws IOException {
        fonts();
        Dec d = new Dec(33); // the loading screen: shown while a screen's data loads
        d.top().box('D', 0, 0, 240, 320, 0, -1, 1);
        d.rect(0, 0, 240, 320, 0x000020);
        d.top().nul();
        d.top().rect(100, 150, 40, 8, 0x8080C0);
        d.end();
        common();
        for (int pack = 34; pack <= 36; pack++) { // backgrounds: plain, after a record, after a best record
            d = new Dec(pack);
            d.top().rect(0, 0, 240, 320, new int[] {0x101830, 0x103018, 0x302010}[pack - 34]);
            d.end();
        }
        d = new Dec(37, 34); // panels: background, the soft-key overlay, the next-piece panel, the HUD timeline
        d.top().box('D', 0, 0, 240, 320, 0, -1, 1);
        d.ref(d.kid(34, 0));
        d.top().box('D', 0, 0, 0, 0, 0, -1, 0);
        d.top().box('D', 0, 0, 0, 0, 0, -1, 0);
        d.top().nul();
        d.top().nul();
        d.top().seq('U');
        d.end();
        d = new Dec(2); // music
        d.top().nul();
        d.end();
        d = new Dec(5); // effects 0..14
        for (int i = 0; i < 15; i++) d.top().nul();
        d.end();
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

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int offset = 8 + 1 + 4 * 38;
        int[] table = new int[38];
        for (int i = 0; i < 38; i++) {
            table[i] = offset;
            if (block[i] == null) block[i] = new byte[0];
            offset += block[i].length;
        }
        for (int v : new int[] {0, offset}) be(out, v);
        out.write(38 << 1);
        for (int v : table) be(out, v);
        for (byte[] blk : block) out.writeBytes(blk);
        File file = new File("src/main/resources/tetrisrefresh/Tetris.0");
        file.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(file)) { f.write(out.toByteArray()); }
    }

    static void be(ByteArrayOutputStream o, int v) { o.write(v >>> 24); o.write(v >>> 16); o.write(v >>> 8); o.write(v); }

    /** Decoder 0: value 1 the normal font, 2 the title font (the same glyphs recoloured), 4 the small font. */
    static void fonts() {
        Dec d = new Dec(0);
        d.top().nul();
        int font = d.top().open('$');
        int layout = d.open('3');
        // glyph frames: source x, y, width, height, offset x, y, advance, character; chars 32..126
        d.open(0);
        d.s(95);
        for (int c = 32; c < 127; c++) for (int v : new int[] {(c - 32) * 7, 0, 7, 12, 0, 0, 7, c}) d.s(v);
        d.i32(97);
        d.u8(0); d.u8(12); d.u8(2);
        d.open('%');
        d.nul();
        int sheet = d.open('[');
        png(d, 95 * 7, 12, 0xFFFFFF);
        d.top().open('$');
        d.ref(layout);
        d.open('%');
        d.nul();
        d.open('+');
        d.ref(sheet);
        palette(d, 0xFFD040);
        d.top().nul();
        d.top().ref(font);
        d.end();
    }

    /** An indexed PNG's chunks as ImageAsset reads them: boxes of colour 1 on transparent colour 0. */
    static void png(Dec d, int w, int h, int rgb) {
        byte[] raw = new byte[h * (w + 1)];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++) {
                int gx = x % 7, c = x / 7;
                boolean edge = (gx == 1 || gx == 5) && y >= 2 && y <= 10 || (y == 2 || y == 10) && gx >= 1 && gx <= 5;
                raw[y * (w + 1) + 1 + x] = (byte) (c > 0 && edge ? 1 : 0);
            }
        Deflater z = new Deflater();
        z.setInput(raw);
        z.finish();
        byte[] buf = new byte[raw.length + 64];
        byte[] idat = java.util.Arrays.copyOf(buf, z.deflate(buf));
        byte[] ihdr = {0, 0, (byte) (w >> 8), (byte) w, 0, 0, (byte) (h >> 8), (byte) h, 8, 3, 0, 0, 0};
        byte[] trns = {0};
        d.i32(17 + trns.length + 4 + 4 + idat.length + 4);
        d.s(2); d.s(trns.length); d.bool(true);
        chunk(d, "IHDR", ihdr);
        chunk(d, "tRNS", trns);
        d.i32(idat.length);
        chunk(d, "IDAT", idat);
        palette(d, rgb);
    }

    static void palette(Dec d, int rgb) {
        d.open(0);
        d.s(2);
        chunk(d, "PLTE", new byte[] {0, 0, 0, (byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
    }

    static void chunk(Dec d, String type, byte[] data) {
        CRC32 c = new CRC32();
        c.update(type.getBytes());
        c.update(data);
        d.b.writeBytes(data);
        d.i32((int) c.getValue());
    }

    /** Decoder 1, shared by the menus: the fonts again, the scramble alphabet and the timing and choice tables. */
    static void common() {
        Dec d = new Dec(1, 33, 0);
        for (int i = 0; i < 10; i++) {
            if (i == FONT || i == TITLE || i == SMALL) d.top().ref(d.kid(0, i)); else d.top().nul();
        }
        d.top().str(true, "ABCDEFGHIJKLMNOPQRSTUVWXYZ012345");
        // per screen type 17..25: how long the menu texts scramble in
        d.top().ints(0, 300, 300, 300, 300, 300, 300, 300, 300);
        d.top().nul();
        d.top().nul();
        d.top().ints(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15); // 14: start levels
        d.top().ints(1, 2, 3, 4, 5, 6, 7, 8, 9, 10);                     // 15: computer levels
        d.top().ints(10, 20, 40, 80);                                     // 16: lines to win a turns match
        d.top().ints(2, 3, 4);                                            // 17: party players
        d.top().ints(10, 20, 50);                                         // 18: pieces a party turn
        d.end();
    }

    static int labelItem(Dec d, int y, String text, int order) {
        int t = d.box('a', 0, y, 240, 19, 0, 0, 1);
        d.label(0, 0, 240, 19, text, FONT, 1, false);
        d.check(0, true, order);
        return t;
    }

    /**
     * The layout the menu screens share: value 0 the page, 1 the list, 2 and 3 the soft keys, 4 the
     * panel holding them, 5 the title, 6 and 7 the intro and exit timelines, 8 an interval set.
     */
    static Dec menu(int id, String title, String[] items, int[] orders, String left, int lcmd, String right, int rcmd) {
        Dec d = new Dec(id, 1, 4);
        int[] t = new int[items.length];
        page(d, 3);
        int titleTag = d.label(0, 20, 240, 19, title, TITLE, 1, false);
        int menuTag = d.box('`', 0, 60, 240, 220, 0, -1, 1);
        int itemsTag = d.box('D', 0, 0, 240, 220, 0, -1, items.length);
        for (int i = 0; i < items.length; i++) t[i] = labelItem(d, i * 24, items[i], orders[i]);
        d.list(0, 0, itemsTag, true, t);
        d.i32(0); d.u8(1);
        int[] soft = softKeys(d, left, lcmd, right, rcmd);
        for (int tag : new int[] {menuTag, soft[0], soft[1], soft[2], titleTag}) d.top().ref(tag);
        d.top().seq('U');
        d.top().seq('U');
        d.top().seq('V');
        lastItems = itemsTag;
        return d;
    }

    static int lastItems;

    /** Value 0 of a menu screen: the page, a plain background and then n children. */
    static void page(Dec d, int n) {
        d.top().box('D', 0, 0, 240, 320, 0, -1, n + 1);
        d.rect(0, 0, 240, 320, 0x182038);
    }

    /** The soft-key panel: slot 0 left, slot 1 right; returns the two slots and the panel. */
    static int[] softKeys(Dec d, String left, int lcmd, String right, int rcmd) {
        int panel = d.box('D', 0, 300, 240, 20, 0, -1, 2);
        int l = d.box('a', 0, 0, 100, 19, 0, 0, 1);
        d.label(2, 0, 98, 19, left, FONT, 0, false);
        d.check(0, lcmd != 0, lcmd);
        int r = d.box('a', 140, 0, 100, 19, 0, 0, 1);
        d.label(0, 0, 98, 19, right, FONT, 2, false);
        d.check(0, rcmd != 0, rcmd);
        return new int[] {l, r, panel};
    }

    /** Values 9..16 of the main, mode and pause menus: the highlight curves, its binding, marker and the item box. */
    static void special(Dec d) {
        for (int i = 9; i <= 13; i++) d.top().curve(true);
        d.top().open('X');
        d.nul(); d.i32(1); d.bool(true);
        d.curve(false);
        d.top().open('Z');
        d.widget(0, 0, 0, 0);
        d.nul(); d.u8(0); d.nul(); d.i32(0);
        d.top().ref(lastItems);
    }

    /** Screen 21: the eleven counters, value 9 + i the number of counter i. */
    static void statistics() {
        String[] names = {"Marathon score", "Marathon lines", "Marathon level", "Time attack score", "Time attack lines",
            "Sprint time", "Versus wins", "Versus losses", "Versus best", "Turns wins", "Turns losses"};
        Dec d = new Dec(21, 1, 4);
        int[] rows = new int[11], numbers = new int[11];
        page(d, 3);
        int title = d.label(0, 20, 240, 19, "STATISTICS", TITLE, 1, false);
        int menu = d.box('`', 0, 60, 240, 220, 0, -1, 1);
        int box = d.box('D', 0, 0, 240, 220, 0, -1, 11);
        for (int i = 0; i < 11; i++) {
            rows[i] = d.box('a', 0, i * 20, 240, 19, 0, 0, 2);
            d.label(8, 0, 150, 19, names[i], FONT, 0, false);
            numbers[i] = d.label(160, 0, 72, 19, "0", FONT, 2, false);
            d.check(0, true, 0);
        }
        d.list(0, 0, box, true, rows);
        d.i32(0); d.u8(1);
        int[] soft = softKeys(d, "Reset", 34, "Back", 1);
        for (int tag : new int[] {menu, soft[0], soft[1], soft[2], title}) d.top().ref(tag);
        d.top().seq('U');
        d.top().seq('U');
        d.top().seq('V');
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
        d.list(0, 0, box, true, new int[] {body});
        int[] soft = softKeys(d, "", 0, "Back", 1);
        for (int tag : new int[] {text, soft[0], soft[1], soft[2], title}) d.top().ref(tag);
        d.top().seq('U');
        d.top().seq('U');
        d.top().seq('V');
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
            d.check(list, true, orders[i]);
        }
        d.list(0, 0, box, true, rows);
        d.i32(0); d.u8(1);
        int[] soft = softKeys(d, "Change", 8, "Back", 23);
        for (int tag : new int[] {menu, soft[0], soft[1], soft[2], title}) d.top().ref(tag);
        d.top().seq('U');
        d.top().seq('U');
        d.top().seq('V');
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
            /* 33 */ "RESET", "Reset all statistics?", "GAME OVER", "Play again?", "", "",
            /* 39 */ "Enable sound?", "Thank you for playing the demo. Buy the full game for every mode.",
            /* 41 */ "This mode is in the full game only.", "", "DEMO"};
        Dec d = new Dec(25, 1, 4);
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
            rows[i] = d.box('a', i * 100, 0, 60, 19, 0, 0, 1);
            labels[i] = d.label(0, 0, 60, 19, "", FONT, 1, false);
            d.check(0, true, 0);
        }
        d.list(0, 0, box, false, rows);
        d.i32(0); d.u8(1);
        int[] soft = softKeys(d, "", 0, "", 0);
        for (int tag : new int[] {menu, soft[0], soft[1], soft[2], title}) d.top().ref(tag);
        d.top().seq('U');
        d.top().seq('U');
        d.top().seq('V');
        for (int tag : new int[] {body, bodyText, rows[0], rows[1], labels[0], labels[1], rows[1], rows[0]}) d.top().ref(tag);
        for (String s : texts) d.top().str(true, s);
        d.end();
    }
}
