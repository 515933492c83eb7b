/*
 * Builds an object graph of screens, widgets, texts, timelines and placeholder images in memory,
 * encodes it as up to 25 numbered items and writes them into one file behind an offset table.
 * build() fills SLOTS, the top-level objects of each item, and sets the three shared text styles.
 * main then encodes each item with item(), whose Out remembers what has been written, so an object
 * met again becomes a back-reference. An item may refer to objects in the slots of the items
 * CHILDREN lists for it, and to anything it has already written itself. The first item to write an
 * object owns it, so build() must run before encoding, and the encoding order decides ownership.
 */
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the third demo's object file in the
 * layout app.core.ChunkedStream, RecordStorage and ObjectReader read: one chunk, a table of 25 item
 * offsets, then each item's objects (widgets, texts, timelines, images) as ObjectReader's class ids
 * define them. Images are blank one-colour placeholders, the font is one box glyph per character,
 * timelines are short and sounds are null. Run from the project root: java tools/ThirdResources.java
 */
public class ThirdResources {

    // ---- the objects, each writing its fields in the order its class reads them ----

    abstract static class Obj {
        /**
         * Class id. obj() writes it as one byte after the new-object marker, but only for named
         * writes.
         */
        final int cls;
        /**
         * Id of the item that first wrote this object, or null until then; obj() uses it to stop a
         * second item from writing the same object as new.
         */
        Integer owner;
        Obj(int cls) { this.cls = cls; }
        /**
         * Writes the fields in the order the class reads them, calling obj() for nested objects.
         */
        abstract void body(Out o);
    }

    static class Str extends Obj {
        final byte[] text;
        /**
         * Class 35. A NUL is appended and ISO-8859-1 gives one byte per character, so the length
         * prefix counts the terminator: "OK" is written as 3 then 3 bytes.
         */
        Str(String s) { super(35); text = (s + "\0").getBytes(java.nio.charset.StandardCharsets.ISO_8859_1); }
        void body(Out o) { o.sh(text.length); o.raw(text); }
    }

    /** A one-colour palette PNG, its framing left out as EncodedImage rebuilds it. */
    static class Img extends Obj {
        /**
         * Three complete PNG chunks, each with length, type, data and CRC; body() copies only
         * chosen byte ranges out of them.
         */
        final byte[] ihdr, idat, plte;
        Img(int w, int h, int rgb) {
            super(21);
            ByteArrayOutputStream head = new ByteArrayOutputStream();
            i32(head, w); i32(head, h);
            // Bit depth 8 and colour type 3 (indexed), followed by compression, filter and
            // interlace methods 0, per the PNG standard.
            head.write(8); head.write(3); head.write(0); head.write(0); head.write(0);
            ihdr = chunk("IHDR", head.toByteArray());
            // Each row is one filter byte plus w index bytes, all zero, so no filter is applied
            // and every pixel uses palette entry 0, the single colour; a 3x3 image gives 12 bytes.
            byte[] rows = new byte[h * (w + 1)];
            Deflater d = new Deflater(9);
            d.setInput(rows); d.finish();
            // The whole zero buffer is deflated in one call into a buffer 64 bytes longer than the
            // input, and only the n bytes produced are kept.
            byte[] buf = new byte[rows.length + 64];
            int n = d.deflate(buf);
            idat = chunk("IDAT", java.util.Arrays.copyOf(buf, n));
            // A single RGB palette entry; casting each shift to byte keeps red, green and blue in
            // turn.
            plte = chunk("PLTE", new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
        }
        void body(Out o) {
            // A chunk is 4 length bytes, 4 type bytes, the data and a 4-byte CRC, so subtracting
            // 12 gives the IDAT data length.
            int idatLen = idat.length - 12;
            // Counts exactly the raw bytes written below: 17 from IHDR (13 data bytes plus CRC), 4
            // for the IDAT length and idatLen + 4 for the IDAT data and CRC; for idatLen 10 it
            // writes 35.
            o.i32(idatLen + 25);
            o.sh(1);
            o.sh(0);
            o.bool(false);
            // Skips IHDR's length and type and keeps its data and CRC.
            o.raw(ihdr, 8, 17);
            // The IDAT length field comes next; the copy after it jumps over the type bytes to the
            // data and CRC.
            o.raw(idat, 0, 4);
            o.raw(idat, 8, idatLen + 4);
            o.sh(0);                       // the palette Buffer (class 33), always new
            // The palette object is written inline rather than through obj(), so a throwaway
            // object is registered in own to take the next index; objects written after it then
            // get numbers that count it.
            o.own.put(new Colour(0), o.own.size());
            o.sh(1);
            // The three palette bytes followed by the PLTE chunk's CRC.
            o.raw(plte, 8, 7);
        }
        static byte[] chunk(String type, byte[] data) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            // Length, type, data, then a CRC32 over type and data, as PNG requires for every
            // chunk.
            i32(b, data.length);
            byte[] t = type.getBytes();
            b.write(t, 0, 4);
            b.write(data, 0, data.length);
            CRC32 crc = new CRC32();
            crc.update(t); crc.update(data);
            i32(b, (int) crc.getValue());
            return b.toByteArray();
        }
    }

    static class FData extends Obj {
        final int[] coords;
        FData(int... coords) { super(52); this.coords = coords; }
        /**
         * Values come in groups of eight, so the count is coords.length / 8; 16 coordinates give a
         * count of 2.
         */
        void body(Out o) { o.sh(coords.length / 8); for (int c : coords) o.sh(c); }
    }

    static class Anim extends Obj {
        final FData data; final Img frame;
        Anim(FData data, Img frame) { super(37); this.data = data; this.frame = frame; }
        /**
         * The data is unnamed and the frame named; a null data object writes just the null marker.
         */
        void body(Out o) { o.obj(data, false); o.obj(frame, true); }
    }

    /** Bitmap font (TextMeasurer, 51): every glyph from 32 to 126 a 5x9 box, 7 px apart. */
    static class Font extends Obj {
        Font() { super(51); }
        void body(Out o) {
            // 95 glyphs for codes 32 to 126, eight values each.
            int[] c = new int[95 * 8];
            for (int i = 0; i < 95; i++) {
                // The space (i = 0) gets a zero-size box and 4 where the other glyphs have 7. Each
                // box starts at y 2, and the last value is the character code 32 + i.
                int[] g = {0, 0, i == 0 ? 0 : 5, i == 0 ? 0 : 9, 0, 2, i == 0 ? 4 : 7, 32 + i};
                System.arraycopy(g, 0, c, i * 8, 8);
            }
            // A fresh FData is made on every call, so its glyph table is always written as a new
            // object.
            o.obj(new FData(c), false);
            o.i32(97);
            o.raw(new byte[] {11, 13, 2});
        }
    }

    static class Coder extends Obj {
        final Font font; final Img sheet;
        Coder(Font font, Img sheet) { super(36); this.font = font; this.sheet = sheet; }
        /**
         * A new unnamed-data Anim wraps the sheet on every call; its null data writes the null
         * marker.
         */
        void body(Out o) { o.obj(font, true); o.obj(new Anim(null, sheet), true); }
    }

    static class Colour extends Obj {
        final int rgb;
        Colour(int rgb) { super(20); this.rgb = rgb; }
        /**
         * u8 keeps only the low byte, so the three shifts write red, green and blue.
         */
        void body(Out o) { o.u8(rgb >> 16); o.u8(rgb >> 8); o.u8(rgb); }
    }

    /** Envelope (89): points at the given times, each with the given channel values. */
    static class Env extends Obj {
        final int channels; final int[] times; final int[][] values;
        Env(int channels, int[] times, int[]... values) { super(89); this.channels = channels; this.times = times; this.values = values; }
        void body(Out o) {
            int n = times.length;
            // Length prefix in shorts: 7 header values, n times and n × channels values; times {0,
            // 300, 500} with 2 channels give 16.
            o.sh(7 + n + n * channels);
            o.sh(n); o.sh(channels); o.sh(2); o.sh(0); o.sh(1); o.sh(0); o.sh(-1);
            for (int t : times) o.sh(t);
            // Points that have no row in values are written as zeros, so Env(2, {0, 300, 500})
            // with no values writes six zeros.
            for (int i = 0; i < n; i++) for (int c = 0; c < channels; c++) o.sh(values.length > i ? values[i][c] : 0);
        }
    }

    /** Container (85): a timeline, stopped, at rate 1, with its listeners. */
    static class Cont extends Obj {
        final Obj[] kids;
        Cont(Obj... kids) { super(85); this.kids = kids; }
        /**
         * 0x10000 is 1.0 in 16.16 fixed point, the rate; the kid count follows, then every kid as
         * a named object.
         */
        void body(Out o) { o.i32(0); o.bool(true); o.i32(0x10000); o.i32(kids.length); for (Obj k : kids) o.obj(k, true); }
    }

    /** TextLayer (68): plays an envelope into property index of its target. */
    static class Layer extends Obj {
        final Obj target; final int index; final Env env;
        Layer(Obj target, int index, Env env) { super(68); this.target = target; this.index = index; this.env = env; }
        /**
         * The target is named and the envelope unnamed, with the property index as a 4-byte int
         * between them.
         */
        void body(Out o) { o.obj(target, true); o.i32(index); o.bool(true); o.obj(env, false); }
    }

    static class Widget extends Obj {
        int x, y, w, h; boolean visible = true;
        Widget(int cls, int x, int y, int w, int h) { super(cls); this.x = x; this.y = y; this.w = w; this.h = h; }
        /**
         * Position and size as compact shorts, then visibility as one byte.
         */
        void body(Out o) { o.sh(x); o.sh(y); o.sh(w); o.sh(h); o.u8(visible ? 1 : 0); }
        /**
         * Sets visible to false and returns the receiver as the caller's type, so it chains on a
         * constructor: new Sprite(...).hidden() can be stored as a Sprite.
         */
        @SuppressWarnings("unchecked") <T extends Widget> T hidden() { visible = false; return (T) this; }
    }

    static class Sprite extends Widget {
        final Img frame;
        Sprite(int x, int y, int w, int h, Img frame) { super(91, x, y, w, h); this.frame = frame; }
        /**
         * The frame is written named and followed by a zero byte.
         */
        void body(Out o) { super.body(o); o.obj(frame, true); o.u8(0); }
    }

    static class Text extends Widget {
        final Str text; final Coder coder; final int align; final boolean multi;
        Text(int x, int y, int w, int h, String text, Coder coder, int align, boolean multi) {
            super(53, x, y, w, h); this.text = new Str(text); this.coder = coder; this.align = align; this.multi = multi;
        }
        /**
         * Text and style are unnamed, followed by the alignment byte (the callers pass 0, 1 or 2),
         * a zero short and the multi-line flag.
         */
        void body(Out o) { super.body(o); o.obj(text, false); o.obj(coder, false); o.u8(align); o.sh(0); o.bool(multi); }
    }

    static class Panel extends Widget {
        /**
         * Kids are written in list order; clip is set only through clip().
         */
        final List<Obj> kids = new ArrayList<>(); boolean clip;
        Panel(int x, int y, int w, int h, Obj... kids) { this(90, x, y, w, h, kids); }
        /**
         * List.of rejects null elements, so every kid passed here must be non-null.
         */
        Panel(int cls, int x, int y, int w, int h, Obj... kids) { super(cls, x, y, w, h); this.kids.addAll(List.of(kids)); }
        Panel clip() { clip = true; return this; }
        void body(Out o) {
            // After the widget fields come two zero shorts, the clip flag, byte 0xFF and the kid
            // count; each kid is then written named.
            super.body(o); o.sh(0); o.sh(0); o.bool(clip); o.u8(-1); o.sh(kids.size());
            for (Obj k : kids) o.obj(k, true);
        }
    }

    /** Meter (76): a list item or soft key; flags is the command it runs, kind its look. */
    static class Meter extends Panel {
        /**
         * enabled and key have defaults; key -1 is written as byte 0xFF.
         */
        final int flags, kind; boolean enabled = true; int key = -1;
        Meter(int x, int y, int w, int h, int flags, int kind, Obj... kids) { super(76, x, y, w, h, kids); this.flags = flags; this.kind = kind; }
        /**
         * obj(null) writes the null marker before enabled, key, flags and kind.
         */
        void body(Out o) { super.body(o); o.obj(null, true); o.bool(enabled); o.u8(key); o.sh(flags); o.u8(kind); }
    }

    /** FrameControl (98): a box filled with one colour. */
    static class Box extends Widget {
        final int rgb;
        Box(int x, int y, int w, int h, int rgb) { super(98, x, y, w, h); this.rgb = rgb; }
        void body(Out o) { super.body(o); o.u8(rgb >> 16); o.u8(rgb >> 8); o.u8(rgb); }
    }

    /** The text field (97): its caret and text, then at most max upper-case characters. */
    static class Field extends Panel {
        final Widget caret; final Text text; final int max;
        /**
         * No kids are passed to Panel here, so the panel part writes a kid count of 0, and caret
         * and text follow as named objects.
         */
        Field(int x, int y, int w, int h, Widget caret, Text text, int max) { super(97, x, y, w, h); this.caret = caret; this.text = text; this.max = max; }
        /**
         * The maximum length is a short, followed by fixed flags.
         */
        void body(Out o) { super.body(o); o.obj(caret, true); o.obj(text, true); o.sh(max); o.bool(true); o.bool(false); o.bool(false); o.u8(-1); }
    }

    /** ListLayout (88), or SelectList (71) when select >= -1: items laid out in an anchor panel. */
    static class Lst extends Panel {
        final Meter next, prev; final Panel anchor; final boolean vertical; final Widget[] items; final int select, listFlags;
        Lst(int x, int y, int w, int h, Panel anchor, boolean vertical, Meter next, Meter prev, int select, int listFlags, Widget... items) {
            // select >= -1 picks class 71. Menus and choices pass 0, while the scrolling lists
            // pass -2 and get 88.
            super(select >= -1 ? 71 : 88, x, y, w, h);
            this.anchor = anchor; this.vertical = vertical; this.next = next; this.prev = prev; this.items = items;
            this.select = select; this.listFlags = listFlags;
            // next, prev and anchor become panel kids, so Panel.body writes them as new objects
            // first; the obj() calls in body() then only emit back-references to them.
            if (next != null) kids.add(next);
            if (prev != null) kids.add(prev);
            kids.add(anchor);
        }
        void body(Out o) {
            super.body(o);
            o.obj(next, true); o.obj(prev, true); o.obj(anchor, true);
            // Orientation, a false flag, then the item count written twice.
            o.bool(vertical); o.bool(false); o.i32(items.length); o.i32(items.length);
            // Items usually sit inside the anchor that was just written, so they come out as
            // back-references.
            for (Widget w : items) o.obj(w, true);
            // Only class 71 carries the selected index and the list flags.
            if (cls == 71) { o.sh(select); o.u8(listFlags); }
        }
    }

    // ---- writing ----

    static class Out {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        /**
         * Objects in the slots of this item's child items, mapped to their position in all those
         * slots taken together.
         */
        final Map<Obj, Integer> childRef = new IdentityHashMap<>();
        /**
         * Objects this item has written as new, numbered in writing order.
         */
        final Map<Obj, Integer> own = new IdentityHashMap<>();
        /**
         * Item id used for ownership checks; the header writer in main uses -1.
         */
        final int item;
        /**
         * Total slot count of the child items; own indexes are numbered after it.
         */
        int childTotal;
        Out(int item) { this.item = item; }
        /**
         * ByteArrayOutputStream.write keeps the low 8 bits, so u8(-1) writes 0xFF.
         */
        void u8(int v) { b.write(v); }
        void bool(boolean v) { b.write(v ? 1 : 0); }
        void i32(int v) { ThirdResources.i32(b, v); }
        void raw(byte[] v) { b.write(v, 0, v.length); }
        void raw(byte[] v, int off, int len) { b.write(v, off, len); }
        /**
         * Encodes v in 1, 2 or 3 bytes, taking the first candidate that compact() decodes back to
         * (short) v. For 5, one byte 0x0A works. For 100 the one-byte form decodes to -28, so two
         * bytes 0xC9 0x00 are used.
         */
        void sh(int v) {
            for (byte[] c : new byte[][] {{(byte) (v << 1)},
                    {(byte) (v << 1 | 1), (byte) (v >> 7 << 1)},
                    {(byte) (v << 1 | 1), (byte) (v >> 7 << 1 | 1), (byte) (v >> 14 << 1)}}) {
                if (compact(c) == (short) v) { raw(c); return; }
            }
            // Reached only when no candidate of any length decodes back to v.
            throw new IllegalStateException("short " + v);
        }
        /** ObjectReader.readCompactInt. */
        static short compact(byte[] c) {
            // Bit 0 of each byte says another byte follows, and the remaining bits carry the
            // value; the arithmetic shift keeps the first byte's sign.
            int b = c[0];
            short value = (short) (b >> 1);
            if ((b & 1) != 0) {
                // A candidate whose length does not match what its continuation bits ask for
                // returns Short.MIN_VALUE, so sh() passes over it.
                if (c.length < 2) return Short.MIN_VALUE;
                // Keeps the first byte's 7 value bits and puts the second byte's bits 1 to 7 at
                // bits 7 to 13, with its sign filling bits 14 and 15.
                b = c[1]; value &= 0x7F; value |= (b << 6) & 0xFF80;
                if ((b & 1) != 0) {
                    if (c.length < 3) return Short.MIN_VALUE;
                    // The third byte supplies only bits 14 and 15.
                    b = c[2]; value &= 0x3FFF; value |= (b << 13) & 0xC000;
                }
            } else if (c.length > 1) return Short.MIN_VALUE;
            return value;
        }
        /**
         * Reference codes: 0 introduces a new object, 1 is null, 2 + i is child slot i, and 2 +
         * childTotal + i is this item's own object i; in item 9 (childTotal 67) its third own
         * object is 71.
         */
        void obj(Obj o, boolean named) {
            if (o == null) { sh(1); return; }
            Integer ref = childRef.get(o);
            if (ref != null) { sh(2 + ref); return; }
            ref = own.get(o);
            if (ref != null) { sh(2 + childTotal + ref); return; }
            // An object owned by another item can be reached only through childRef; reaching it
            // any other way throws and names its class.
            if (o.owner != null && o.owner != item) throw new IllegalStateException("item " + item + " reaches an object of item " + o.owner + " outside its child items' slots: " + o.getClass().getSimpleName());
            o.owner = item;
            sh(0);
            if (named) u8(o.cls);
            // The index is taken before body() runs, so objects inside the body that point back to
            // this one already find it.
            own.put(o, own.size());
            o.body(this);
        }
    }

    /**
     * Top-level objects of each item, indexed by item id; a null array means the item is not
     * written.
     */
    static final Obj[][] SLOTS = new Obj[25][];
    /**
     * For each item, the items whose slots it may refer to. Their order fixes the numbering, since
     * each list's slots are numbered after those of the lists before it.
     */
    static final int[][] CHILDREN = {{}, {}, {}, {}, {}, {2, 3, 4, 0, 1}, {3}, {5}, {}, {5, 7}, {5}, {5, 10, 6}, {5, 7}, {5, 7},
            {5, 7}, {5, 7}, {5, 7}, {5, 7}, {5, 7}, {5, 7}, {5, 0}, {5, 0}, {}, {}, {}};

    static byte[] item(int id) {
        Out o = new Out(id);
        // For item 9 with {5, 7}, item 5's 46 slots take 0 to 45 and item 7's 21 slots take 46 to
        // 66, giving childTotal 67.
        for (int c : CHILDREN[id]) {
            Obj[] slots = SLOTS[c];
            // putIfAbsent keeps the first number when one object sits in two child items' slots,
            // and null slots get no entry.
            for (int i = 0; i < slots.length; i++) if (slots[i] != null) o.childRef.putIfAbsent(slots[i], o.childTotal + i);
            o.childTotal += slots.length;
        }
        // Each slot is written named; an empty slot writes the null marker.
        for (Obj s : SLOTS[id]) o.obj(s, true);
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        // Item head: a zero byte, a zero int, the slot count and the count of own objects; the
        // last is known only after the body is encoded, so the head is built afterwards.
        head.write(0);
        i32(head, 0);
        i32(head, SLOTS[id].length);
        i32(head, o.own.size());
        byte[] body = o.b.toByteArray();
        head.write(body, 0, body.length);
        return head.toByteArray();
    }

    /**
     * Big-endian: most significant byte first.
     */
    static void i32(ByteArrayOutputStream b, int v) { b.write(v >>> 24); b.write(v >>> 16); b.write(v >>> 8); b.write(v); }

    /**
     * pairs alternate slot index and object, so slots(4, 1, a, 2, b) gives [null, a, b, null]; a
     * wrong type in pairs throws ClassCastException.
     */
    static Obj[] slots(int n, Object... pairs) {
        Obj[] s = new Obj[n];
        for (int i = 0; i < pairs.length; i += 2) s[(Integer) pairs[i]] = (Obj) pairs[i + 1];
        return s;
    }

    // ---- the items ----

    static Coder normal, selected, dim;

    /**
     * Uses the normal style, which build() sets only in its item 3 section; any call before that
     * would store a null style.
     */
    static Text text(int x, int y, int w, int h, String s) { return new Text(x, y, w, h, s, normal, 1, false); }

    /**
     * A left-aligned multi-line text 13 px high.
     */
    static Text para(int x, int y, int w, String s) { return new Text(x, y, w, 13, s, normal, 0, true); }

    static Meter softKey(boolean left, String label, int flags) {
        // The left key sits at x 2 and is aligned left, the right key at x 138 aligned right, both
        // 100 × 16 at y 302.
        Meter m = new Meter(left ? 2 : 138, 302, 100, 16, flags, 1, new Text(0, 0, 100, 14, label, normal, left ? 0 : 2, false));
        // An empty label disables the key.
        m.enabled = !label.isEmpty();
        return m;
    }

    /** A menu item: its command, a centred label; kind 6 moves the selection bar to it. */
    static Meter entry(int i, int w, String label, int flags) {
        // Rows are 19 px high, so entry i sits at y = 19 × i.
        return new Meter(0, i * 19, w, 19, flags, 6, new Text(0, 2, w, 14, label, normal, 1, false));
    }

    /** A vertical menu list at y, its items in a clipped anchor. */
    static Lst menu(int y, Meter... items) {
        // The anchor is 19 px per item, 152 px for the eight main-menu entries; the items are both
        // its kids and the list's items.
        Panel anchor = new Panel(0, 0, 200, items.length * 19, (Obj[]) items).clip();
        // Passing select 0 makes this a class 71 list with list flags 3.
        return new Lst(20, y, 200, items.length * 19, anchor, true, null, null, 0, 3, items);
    }

    /** Slots 0 to 3 of a screen item: its content, focus list and soft keys; more content widgets after. */
    static Obj[] screen(int n, String title, Widget root, Meter left, Meter right, Object... more) {
        // Content kids go in this order: title, root, extra widgets, then the left and right soft
        // keys; extras that are not Widgets are skipped.
        Panel content = new Panel(0, 0, 240, 320);
        if (title != null) content.kids.add(text(0, 30, 240, 14, title));
        content.kids.add(root);
        for (Object m : more) if (m instanceof Widget) content.kids.add((Obj) m);
        content.kids.add(left);
        content.kids.add(right);
        // n must be at least 4; the caller fills the slots after 3.
        Obj[] s = new Obj[n];
        s[0] = content; s[1] = root; s[2] = left; s[3] = right;
        return s;
    }

    static void build() {
        // 0: shared: the backdrop behind every screen
        Img splash = new Img(240, 320, 0x102040);
        SLOTS[0] = slots(1, 0, splash);

        // 1: the selection bar (LevelScene): end caps, the timeline sliding the markers to the bar
        Img cap = new Img(7, 7, 0xE0C040), end = new Img(9, 9, 0xC0A030);
        Env[] slide = new Env[4];
        Sprite[] markers = new Sprite[4];
        Layer[] moves = new Layer[4];
        for (int i = 0; i < 4; i++) {
            // Three points and no values, so both channels are zero at every time.
            slide[i] = new Env(2, new int[] {0, 300, 500});
            markers[i] = new Sprite(0, 0, 7, 7, cap).hidden();
            // Each layer plays its envelope into property 1 of one hidden marker.
            moves[i] = new Layer(markers[i], 1, slide[i]);
        }
        // Slot 3's container writes the layers, markers and envelopes first, so slots 4 to 15 come
        // out as back-references; end fills slots 1 and 2 as one object.
        SLOTS[1] = slots(16, 0, cap, 1, end, 2, end, 3, new Cont((Obj[]) moves),
                4, slide[0], 5, slide[1], 6, slide[2], 7, slide[3], 8, moves[0], 9, moves[1], 10, moves[2], 11, moves[3],
                12, markers[0], 13, markers[1], 14, markers[2], 15, markers[3]);

        // 2: the logo bar over the title and the main menu
        SLOTS[2] = slots(1, 0, new Sprite(0, 0, 240, 22, new Img(240, 22, 0x3050A0)));

        // 3: text styles: 1 normal, 2 selected, 3 dimmed
        Font font = new Font();
        // The three styles share one Font, so only the first style to be written writes the font
        // as new and the others refer to it.
        normal = new Coder(font, new Img(5, 9, 0xFFFFFF));
        selected = new Coder(font, new Img(5, 9, 0xFFE040));
        dim = new Coder(font, new Img(5, 9, 0x808080));
        // Slot 0 stays empty.
        SLOTS[3] = slots(4, 1, normal, 2, selected, 3, dim);

        // 4: particles: sparks (3x3) and stars (7x7), two frames each
        SLOTS[4] = slots(2, 0, new Anim(new FData(0, 0, 3, 3, 0, 0, 3, 3, 0, 0, 3, 3, 0, 0, 3, 3), new Img(3, 3, 0xFFFFFF)),
                1, new Anim(new FData(0, 0, 7, 7, 0, 0, 7, 7, 0, 0, 7, 7, 0, 0, 7, 7), new Img(7, 7, 0xFFFF80)));

        // 5: screen frame shared by every screen (MenuController): the backdrop and window panel,
        // the fade overlay, the soft keys' slide, the styles again for the screens, and the colours
        Panel window = new Panel(8, 24, 224, 272);
        // The full-screen sprite reuses the backdrop from item 0.
        Panel frame = new Panel(0, 0, 240, 320, new Sprite(0, 0, 240, 320, splash), window);
        Panel overlay = new Panel(0, 0, 240, 300);
        Env still = new Env(2, new int[] {0});
        // still fills slots 13 and 14, so the second write is a back-reference; slots 16 to 18
        // refer to item 3's styles, since item 3 is a child of item 5.
        Obj[] s5 = slots(46, 8, window, 9, overlay, 10, frame, 12, new Cont(), 13, still, 14, still, 15, new Cont(),
                16, normal, 17, selected, 18, dim);
        int[] colours = {0x203060, 0x304070, 0x405080, 0x506090, 0x101828, 0x283858, 0x3848A0, 0x202840, 0x303860, 0x404880,
                0x5058A0, 0x10182C, 0x0C1220, 0x080C18, 0x040810};
        // The 15 colours fill slots 22 to 36.
        for (int i = 0; i < 15; i++) s5[22 + i] = new Colour(colours[i]);
        // Nine greens step by 0x101000 from 0x40A040; slot 40 gets 0x40A040 + 3 × 0x101000 =
        // 0x70D040.
        for (int i = 37; i < 46; i++) s5[i] = new Colour(0x40A040 + (i - 37) * 0x101000);
        SLOTS[5] = s5;

        // 7: soft key labels
        SLOTS[7] = slots(21, 4, new Str(""), 6, new Str("OK"), 7, new Str("Quit"), 9, new Str("Enter"),
                10, new Str("Clear"), 19, new Str("Yes"), 20, new Str("No"));

        // 9: about: the text scrolls in a list; slots 5 and 6 frame its line and the version
        Text about = para(0, 0, 200, "Version ");
        Panel aboutAnchor = new Panel(0, 0, 200, 230, about).clip();
        // select -2 makes this a class 88 list whose only item is the paragraph.
        Lst aboutList = new Lst(20, 50, 200, 230, aboutAnchor, true, null, null, -2, 0, about);
        Obj[] s9 = screen(7, "ABOUT", aboutList, softKey(true, "", 0), softKey(false, "Back", 2));
        // Storing the paragraph in slot 4 lets other items refer to it.
        s9[4] = about;
        s9[5] = new Str("Gem puzzle\n\nA match-3 demo of the MIDP demo pack.\n\n");
        s9[6] = new Str("\n\nSwap neighbouring gems to line up three or more of a kind.");
        SLOTS[9] = s9;

        // 12: help: seven topics, each opening its text in a scrolling board
        String[] topics = {"Goal", "Moving", "Swapping", "Scoring", "Hints", "Classic", "Action"};
        String[] pages = {"Line up three or more gems of one kind across or down to clear them.",
                "Move the cursor with the arrow keys or 2, 4, 6 and 8.",
                "Press 5 or fire to pick a gem, then a direction to swap it with its neighbour. A swap that makes no line is undone.",
                "Each cleared line scores; gems fall and new ones drop in, and cascades score again.",
                "Press 3 for a hint. When no move is left the board is reshuffled.",
                "Classic: fill the level bar with matches to reach the next level. The game ends when no move is left.",
                "Action: matches keep the timer bar up; the game ends when the timer runs out."};
        Meter[] topicItems = new Meter[7];
        Text[] pieces = new Text[7];
        for (int i = 0; i < 7; i++) {
            // Every topic entry runs command 4.
            topicItems[i] = entry(i, 200, topics[i], 4);
            pieces[i] = para(0, 0, 200, pages[i]).hidden();
        }
        Panel pageAnchor = new Panel(0, 0, 200, 230, (Obj[]) pieces).clip();
        // The board starts hidden and lists only the first page as its item.
        Lst board = new Lst(20, 50, 200, 230, pageAnchor, true, null, null, -2, 0, pieces[0]).hidden();
        // The board is passed as an extra content widget, so it is drawn after the menu and before
        // the soft keys.
        Obj[] s12 = screen(22, "HELP", menu(60, topicItems), softKey(true, "Select", 4), softKey(false, "Back", 1), board);
        s12[4] = board;
        s12[6] = new Str("HELP");
        s12[7] = new Str("Select");
        for (int i = 0; i < 7; i++) {
            // Slots 8 to 14 hold the upper-case topic names and slots 15 to 21 the pages.
            s12[8 + i] = new Str(topics[i].toUpperCase());
            s12[15 + i] = pieces[i];
        }
        SLOTS[12] = s12;

        // 13: main menu; item 6 is hidden by MenuScreen
        SLOTS[13] = screen(4, "MAIN MENU", menu(60, entry(0, 200, "Play", 18), entry(1, 200, "High scores", 86),
                entry(2, 200, "Help", 16), entry(3, 200, "Options", 14), entry(4, 200, "About", 15),
                entry(5, 200, "Reset tutorials", 10), entry(6, 200, "Full version", -83), entry(7, 200, "Quit", 21)),
                softKey(true, "Select", 4), softKey(false, "Quit", 21));

        // 14: options: sound and vibration, each a row with an on/off list behind arrows
        Meter[] rows = new Meter[2];
        String[] names = {"Sound", "Vibration"};
        for (int r = 0; r < 2; r++) {
            // On and off sit side by side at x 0 and 60 inside an anchor clipped to 60 px, so only
            // one of them shows at a time.
            Meter on = new Meter(0, 0, 60, 24, 5, 1, new Text(0, 5, 60, 14, "On", normal, 1, false));
            Meter off = new Meter(60, 0, 60, 24, 5, 1, new Text(0, 5, 60, 14, "Off", normal, 1, false));
            // The arrows run command 11 for sound and 12 for vibration.
            Meter next = new Meter(84, 0, 16, 24, 11 + r, 2, new Text(0, 5, 16, 14, ">", normal, 1, false));
            Meter prev = new Meter(0, 0, 16, 24, 11 + r, 2, new Text(0, 5, 16, 14, "<", normal, 1, false));
            // A horizontal list 100 px wide at x 120 of its row, with the next arrow at x 84 and
            // the previous arrow at x 0.
            Lst choice = new Lst(120, 0, 100, 24, new Panel(20, 0, 60, 24, on, off).clip(), false, next, prev, 0, 3, on, off);
            // Rows are 30 px apart; each row meter holds the label and its choice list.
            rows[r] = new Meter(0, r * 30, 220, 24, 5, 13, new Text(0, 5, 110, 14, names[r], normal, 0, false), choice);
        }
        // 54 px covers two 24 px rows at y 0 and y 30.
        Panel rowAnchor = new Panel(0, 0, 220, 54, (Obj[]) rows).clip();
        SLOTS[14] = screen(4, "OPTIONS", new Lst(10, 80, 220, 54, rowAnchor, true, null, null, 0, 1, rows),
                softKey(true, "Select", 4), softKey(false, "Back", 17));

        // 15: mode menu
        SLOTS[15] = screen(4, "PLAY", menu(100, entry(0, 200, "Classic", 83), entry(1, 200, "Action", 80)),
                softKey(true, "Select", 4), softKey(false, "Back", 2));

        // 16: the prompt: a title, a text in a scrolling body, and two hidden yes/no items
        Text title16 = text(0, 40, 240, 14, "");
        Text body16 = para(0, 0, 200, "");
        // A 149 px scroll list for the prompt body, placed inside the body panel.
        Lst layout16 = new Lst(0, 0, 200, 149, new Panel(0, 0, 200, 149, body16).clip(), true, null, null, -2, 0, body16);
        Text yes = text(0, 0, 100, 14, ""), no = text(0, 0, 100, 14, "");
        Meter first = new Meter(0, 0, 100, 19, 0, 1, yes), second = new Meter(100, 0, 100, 19, 0, 1, no);
        // Two 100 px yes/no meters side by side with command 0.
        Lst choice16 = new Lst(20, 240, 200, 19, new Panel(0, 0, 200, 19, first, second), false, null, null, 0, 1, first, second);
        Panel body = new Panel(20, 70, 200, 149, layout16);
        // With a null title no title text is added; title16 and body are added as extra content
        // widgets.
        Obj[] s16 = screen(37, null, choice16, softKey(true, "", 0), softKey(false, "", 0), title16, body);
        s16[4] = layout16; s16[5] = title16; s16[6] = body16; s16[7] = first; s16[8] = second; s16[9] = yes; s16[10] = no; s16[13] = body;
        String[] prompts = {"SOUND", "Yes", "No", null, "QUIT", "Quit the game?", null, null, "RESUME", "Resume the game in progress?",
                null, null, "Play with sound?", "RESET SCORES", "Reset both high score tables?", "RESET TUTORIALS",
                "Show the tutorial again in both modes?", "HIGH SCORE", "Enter your name for the high score table?",
                "FULL VERSION", "The full version has more levels and modes.", "Buy the full version to play on.", "DEMO OVER"};
        // Prompts fill slots 14 to 36; the null entries leave their slots empty.
        for (int i = 0; i < prompts.length; i++) if (prompts[i] != null) s16[14 + i] = new Str(prompts[i]);
        SLOTS[16] = s16;

        // 17: high scores: a tab per mode, and a table of five rows (rank, name, score)
        Meter classic = new Meter(0, 0, 100, 19, 0, 6, new Text(0, 2, 100, 14, "Classic", normal, 1, false));
        Meter action = new Meter(100, 0, 100, 19, 0, 6, new Text(0, 2, 100, 14, "Action", normal, 1, false));
        Meter right = new Meter(0, 0, 16, 19, 0, 2, new Text(0, 2, 16, 14, ">", normal, 1, false));
        Meter left = new Meter(0, 0, 16, 19, 0, 2, new Text(0, 2, 16, 14, "<", normal, 1, false));
        // The clipped anchor is 100 px wide at x 50, so one 100 px tab shows at a time.
        Lst tabs = new Lst(20, 60, 200, 19, new Panel(50, 0, 100, 19, classic, action).clip(), false, right, left, 0, 3, classic, action);
        Panel[] lines = new Panel[5];
        Text[] cells = new Text[10];
        for (int r = 0; r < 5; r++) {
            // Names start at x 30, left-aligned; scores are right-aligned at x 140, and each line
            // begins with its rank such as "1.".
            cells[r] = new Text(30, 0, 110, 14, "", normal, 0, false);
            cells[r + 5] = new Text(140, 0, 60, 14, "", normal, 2, false);
            lines[r] = new Panel(0, r * 19, 200, 19, new Text(0, 0, 24, 14, (r + 1) + ".", normal, 2, false), cells[r], cells[r + 5]);
        }
        Panel tableAnchor = new Panel(0, 0, 200, 95, (Obj[]) lines).clip();
        Lst table = new Lst(20, 100, 200, 95, tableAnchor, true, null, null, -2, 0, lines);
        Obj[] s17 = screen(17, "HIGH SCORES", tabs, softKey(true, "", 0), softKey(false, "Back", 2), table,
                text(0, 220, 240, 14, "Press # to reset"));
        s17[4] = tableAnchor; s17[5] = table;
        // Slots 7 to 11 hold the name cells and slots 12 to 16 the score cells.
        for (int i = 0; i < 10; i++) s17[7 + i] = cells[i];
        SLOTS[17] = s17;

        // 6: the tutorial's panel over the board, its texts and soft key labels
        Text info = new Text(3, 4, 196, 19, "", normal, 1, false);
        Text tip = para(0, 19, 196, "");
        Panel tipArea = new Panel(3, 19, 196, 105, tip);
        Panel inner = new Panel(3, 3, 202, 124, info, tipArea);
        Panel status = new Panel(0, 0, 208, 130, inner);
        // Three nested panels inside an outer panel at (16, 61), the same origin as the gem panel
        // in item 11.
        Obj[] s6 = slots(26, 0, new Panel(16, 61, 208, 130, status), 1, status, 2, inner, 3, tip, 4, tipArea, 25, info);
        String[] tips = {"Line up three gems of one kind, across or down, to clear them.", "Move the cursor with the arrow keys.",
                "Press fire to pick the gem under the cursor,", "then an arrow key to swap it with its neighbour.",
                "Fill the level bar to reach the next level.", "Press 3 for a hint. Good luck!", null,
                "Cleared gems score, and new gems fall in.", "Gems that line up as they fall score again.",
                "In Action mode the timer bar runs down.", "Every line you clear fills it up again."};
        // Tips fill slots 5 to 15; the null entry leaves slot 11 empty.
        for (int i = 0; i < tips.length; i++) if (tips[i] != null) s6[5 + i] = new Str(tips[i]);
        s6[16] = new Str("Menu"); s6[17] = new Str("Menu"); s6[18] = new Str(""); s6[19] = new Str("Play");
        s6[20] = new Str("Play"); s6[21] = new Str("("); s6[22] = new Str("/");
        SLOTS[6] = s6;

        // 10: the board: the cursor box and its two looks (36 frames each), the seven gems, the
        // message and its texts, and the cursor's stretch when it swaps
        int[] boxFrames = new int[36 * 8];
        // 36 identical 3x3 frames, 288 values.
        for (int i = 0; i < 36; i++) System.arraycopy(new int[] {0, 0, 3, 3, 0, 0, 3, 3}, 0, boxFrames, i * 8, 8);
        Panel cursorBox = new Panel(0, 0, 26, 26);
        // The first channel goes from 26 to 52 over 300 time units, and the second stays at 26.
        Env stretch = new Env(2, new int[] {0, 300}, new int[] {26, 26}, new int[] {52, 26});
        // Slot 0 writes cursorBox before slot 45's container reaches it through its layer, so the
        // container refers to it; slot 46 then refers to the envelope the layer wrote.
        Obj[] s10 = slots(47, 0, cursorBox, 1, new Anim(new FData(boxFrames), new Img(3, 3, 0xFFFFFF)),
                2, new Anim(new FData(boxFrames), new Img(3, 3, 0xFFE040)), 45, new Cont(new Layer(cursorBox, 2, stretch)), 46, stretch);
        int[] gems = {0xE02020, 0x20C020, 0x2040E0, 0xE0E020, 0xE020E0, 0xE08020, 0xE0E0E0};
        // Slots 7 to 13 each hold a gem of two 22 × 22 frames in its own colour.
        for (int i = 0; i < 7; i++) s10[7 + i] = new Anim(new FData(0, 0, 22, 22, 0, 0, 22, 22), new Img(22, 22, gems[i]));
        Text message = new Text(0, 0, 200, 14, "", normal, 1, false).hidden();
        // With no target, the layer writes the null marker in place of one.
        Layer fade = new Layer(null, 1, new Env(2, new int[] {0}));
        // Slot 29 holds the hidden message, slot 37 the container and slot 38 the fade layer.
        s10[0x1d] = message; s10[0x25] = new Cont(fade); s10[0x26] = fade;
        String[] messages = {"GOOD", "GREAT", "SUPER", "EXCELLENT", "AMAZING", "INCREDIBLE", "LEVEL 88", null, null,
                "HINT", "NO MORE MOVES", "GAME OVER"};
        // Messages fill slots 30 to 41; the two nulls leave slots 37 and 38 as set above.
        for (int i = 0; i < messages.length; i++) if (messages[i] != null) s10[0x1e + i] = new Str(messages[i]);
        SLOTS[10] = s10;

        // 11: the play screen: score and level boxes, the bar (7 to 13), the gems' panel
        Text score = new Text(6, 7, 100, 14, "0", normal, 2, false), level = new Text(6, 7, 96, 14, "1", normal, 1, false);
        Panel scoreBox = new Panel(8, 26, 112, 28, score), levelBox = new Panel(124, 26, 108, 28, level);
        // Fills and shine start 0 px wide inside the 148 × 15 bar panel.
        Box back = new Box(1, 2, 144, 7, 0x202020), fill = new Box(2, 1, 0, 7, 0x40C040), shine = new Box(2, 4, 0, 5, 0x80E080);
        Box tip2 = new Box(2, 2, 3, 7, 0xFFFFFF), fill2 = new Box(2, 1, 0, 7, 0xC04040).hidden(), fill3 = new Box(2, 1, 0, 7, 0xC0C040).hidden();
        Box mark = new Box(0, 0, 1, 1, 0xFFFFFF).hidden();
        Panel barBox = new Panel(46, 274, 148, 15, back, fill, shine, tip2, fill2, fill3, mark);
        Panel hud = new Panel(0, 0, 240, 320, scoreBox, levelBox, barBox);
        Panel gemPanel = new Panel(16, 61, 208, 208, new Sprite(0, 0, 208, 208, new Img(208, 208, 0x101828)));
        Panel banner = new Panel(0, 0, 240, 208), frameBits = new Panel(0, 0, 26, 26);
        // The gem panel is the root; hud, banner and frameBits come after it as extra content
        // widgets.
        Obj[] s11 = screen(28, null, gemPanel, softKey(true, "", 0), softKey(false, "Menu", 18), hud, banner, frameBits);
        s11[4] = banner; s11[5] = score; s11[6] = frameBits; s11[7] = fill; s11[8] = fill2; s11[9] = shine; s11[10] = mark;
        s11[11] = fill3; s11[12] = tip2; s11[13] = back; s11[23] = scoreBox; s11[24] = levelBox; s11[25] = barBox;
        // Slot 26 is an empty container.
        s11[26] = new Cont(); s11[27] = level;
        SLOTS[11] = s11;

        // 18: name entry for a high score; the text is narrower than the field less its caret, so
        // a short name is neither scrolled nor wrapped
        Field name = new Field(40, 130, 160, 20, new Sprite(0, 0, 2, 14, new Img(2, 14, 0xFFFFFF)), new Text(0, 3, 150, 14, "", normal, 0, true), 8);
        Obj[] s18 = screen(7, "HIGH SCORE", name, softKey(true, "OK", 13), softKey(false, "Back", 2), text(0, 100, 240, 14, "Enter your name"));
        s18[4] = new Str("Back"); s18[5] = new Str("OK"); s18[6] = new Str("Delete");
        SLOTS[18] = s18;

        // 19: results: a header and four figures
        Text header = text(0, 60, 240, 14, "");
        Text[] figures = new Text[4];
        String[] labels = {"Score", "Time", "Moves", "Level"};
        Panel table19 = new Panel(30, 100, 180, 80);
        for (int i = 0; i < 4; i++) {
            // Each figure is right-aligned at x 100 beside its left-aligned label, with rows 19 px
            // apart.
            figures[i] = new Text(100, i * 19, 80, 14, "", normal, 2, false);
            table19.kids.add(new Text(0, i * 19, 100, 14, labels[i], normal, 0, false));
            table19.kids.add(figures[i]);
        }
        // The result table is the root, and the header is an extra widget.
        Obj[] s19 = screen(10, null, table19, softKey(true, "", 0), softKey(false, "Menu", 2), header);
        s19[4] = header; s19[5] = figures[0]; s19[6] = figures[1]; s19[7] = figures[2]; s19[8] = figures[3];
        s19[9] = new Str("RESULTS");
        SLOTS[19] = s19;

        // 20: two splash views; 21: the title view and its two timelines
        SLOTS[20] = slots(2, 0, new Panel(0, 0, 240, 320, new Sprite(0, 0, 240, 320, splash), text(0, 150, 240, 14, "MIDP DEMO PACK")),
                1, new Panel(0, 0, 240, 320, new Sprite(0, 0, 240, 320, splash), text(0, 150, 240, 14, "PRESENTS")));
        // Slot 1 stays empty; slots 2 and 3 are empty containers.
        SLOTS[21] = slots(4, 0, new Panel(0, 0, 240, 320, new Sprite(0, 0, 240, 320, splash), text(0, 150, 240, 14, "GEM PUZZLE")),
                2, new Cont(), 3, new Cont());

        // 22, 23: sounds, none (null sounds are skipped)
        SLOTS[22] = new Obj[11];
        SLOTS[23] = new Obj[1];
    }

    public static void main(String[] args) throws IOException {
        // build() must run first: it fills SLOTS and the style fields that encoding reads.
        build();
        // Items are encoded in this order, which decides the owning item of any object several
        // items reach; ids 8 and 24 are left out.
        int[] order = {0, 1, 2, 3, 4, 5, 6, 7, 10, 11, 9, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23};
        byte[][] items = new byte[25][];
        // Ids with no slots array are skipped, so their entry stays null.
        for (int id : order) if (SLOTS[id] != null) items[id] = item(id);
        // 109 bytes: two ints, one byte for the count 25 (encoded as 50) and 25 four-byte offsets.
        int header = 8 + 1 + 25 * 4;
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        int total = header;
        // The total includes the header.
        for (byte[] it : items) if (it != null) total += it.length;
        i32(file, 0);
        i32(file, total);
        // An anonymous Out is used only to reuse sh(); its initializer block copies the encoded
        // count into the file.
        new Out(-1) { { sh(25); file.write(b.toByteArray(), 0, b.size()); } };
        int at = header;
        // Absent items get offset 0; the first present item starts at 109 and each next one after
        // the previous item's length.
        for (byte[] it : items) { i32(file, it == null ? 0 : at); if (it != null) at += it.length; }
        // Bodies go out in id order, not encoding order, so they match the offsets just written.
        for (byte[] it : items) if (it != null) file.write(it, 0, it.length);
        File out = new File("src/main/resources/bejeweledrefresh/Bejeweled.0");
        out.getParentFile().mkdirs();
        // try-with-resources closes the stream even if the write fails.
        try (FileOutputStream f = new FileOutputStream(out)) { file.writeTo(f); }
        System.out.println(out + ": " + file.size() + " bytes");
    }
}
