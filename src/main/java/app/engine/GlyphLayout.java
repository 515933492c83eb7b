/*
 * Draws and measures single-byte text using per-glyph data that sit in the renderer's frame table,
 * eight shorts per glyph. A lookup table, built once, maps a byte to a glyph index. draw and
 * handle use the same widths, and the first glyph drops its slot-4 value in both. normalize remaps
 * or zeroes some bytes before the lookup.
 */
package app.engine;

public final class GlyphLayout extends Renderable {
    public ShortTable font;
    private short[] table = null;
    private byte[] metrics = null;

    /**
     * The lookup table is allocated at the size read from the stream but left zero-filled until
     * buildLookup fills it.
     */
    @Override
    public final Renderable readFrom(ObjectDecoder reader) {
        this.font = (ShortTable)reader.readObject((byte)52, false, false);
        int count = reader.readIntValue();
        this.table = new short[count];
        this.metrics = reader.readBytesValue(3);
        return this;
    }

    public final byte lineHeight() {
        return this.metrics[1];
    }

    public final byte lineSpacing() {
        return this.metrics[2];
    }

    /**
     * Runs only while table[1] is still zero, so the table is built once. The glyphs must be
     * ordered by the low byte of slot 7, because the first and last entries set the range. For
     * example, codes 65 and 67 give table[0]=65, table[1]=3 and entries 0, -1, 1.
     */
    public final void buildLookup(short[] glyphs, int count) {
        if (this.table[1] == 0) {
            int baseChar = glyphs[7] & 0xFF;
            int maxChar = glyphs[(count - 1 << 3) + 7] & 0xFF;
            short[] lookup = this.table;
            for (int c = baseChar; c <= maxChar; ++c) {
                lookup[c + 2 - baseChar] = -1;
            }
            for (int i = 0; i < count; ++i) {
                lookup[(glyphs[(i << 3) + 7] & 0xFF) + 2 - baseChar] = (short)i;
            }
            lookup[0] = (short)baseChar;
            lookup[1] = (short)(maxChar - baseChar + 1);
        }
    }

    /**
     * A negative limit means reading up to the terminator. Bytes that normalize to zero or have no
     * glyph use up limit but draw nothing.
     */
    @Override
    public final void draw(FrameRenderer renderer, Sprite sprite, NullTermString text, short x, short y, int offset, int limit) {
        byte ch;
        if (limit < 0) {
            limit = ByteUtil.length(text.bytes) - offset;
        }
        if (limit <= 0) {
            return;
        }
        boolean isFirst = true;
        while (true) {
            int idx;
            if ((ch = GlyphLayout.normalize(text.bytes[offset++], limit == 1)) == 0 || (idx = this.charIndex(ch)) == 255) {
                --limit;
                if (limit == 0) break;
                continue;
            }
            // Slot 6 is the step and slot 4 the left value. For example, a first glyph at x 10
            // with left 2 and step 5 is drawn at 8 and moves x to 15.
            short step = renderer.frames.values[(idx << 3) + 6];
            short left = renderer.frames.values[(idx << 3) + 4];
            short adjustedX = x;
            if (isFirst) {
                adjustedX = (short)(adjustedX - left);
            }
            renderer.drawFrame(idx, sprite, adjustedX, y, step, renderer.frames.values[(idx << 3) + 7], false, false);
            adjustedX = x = (short)(adjustedX + step + left);
            isFirst = false;
            --limit;
            if (limit == 0) break;
        }
    }

    @Override
    public final int advance(FrameRenderer renderer, NullTermString text, int offset, int limit, boolean atEnd, boolean atStart) {
        int advance = 0;
        if (limit < 0) {
            limit = ByteUtil.length(text.bytes) - offset;
        }
        if (limit > 0) {
            byte ch;
            // Skip trailing characters that have no glyph.
            do {
            } while (((ch = text.bytes[offset + limit - 1]) == -1 || ch == 10 || this.charIndex(ch) == 255) && --limit > 0);
            boolean isFirst = atStart;
            while (limit-- > 0) {
                advance += this.handle(renderer, text.bytes[offset++], isFirst, limit <= 0, atEnd);
                isFirst = false;
            }
        }
        return advance;
    }

    /**
     * Uses slot 2 when both last flags are set and slot 6 otherwise, then adds slot 4 unless
     * before is set; a byte without a glyph counts as zero.
     */
    public final int handle(FrameRenderer renderer, byte ch, boolean before, boolean lastChar, boolean isLast) {
        short[] frames = renderer.frames.values;
        int ci = this.charIndex(GlyphLayout.normalize(ch, lastChar));
        int result;
        if (ci == 255) {
            result = 0;
        } else {
            int base = ci << 3;
            if (lastChar && isLast) {
                result = frames[base + 2];
            } else {
                result = frames[base + 6];
            }
            if (!before) {
                result += frames[base + 4];
            }
        }
        return result;
    }

    /**
     * Returns 255 when the byte falls outside the table's range or maps to -1, because -1 masked
     * with 0xFF is 255.
     */
    private int charIndex(byte ch) {
        int c = ch & 0xFF;
        short baseChar = this.table[0];
        short count = this.table[1];
        short idx = (short)(c - (baseChar & 0xFF));
        if (idx < 0 || idx >= (count & 0xFF)) {
            return 255;
        }
        int result = this.table[idx + 2] & 0xFF;
        return result;
    }

    /**
     * Byte 173 becomes 45 only when it is the last byte; the zero returned for the listed codes is
     * skipped by draw.
     */
    private static byte normalize(byte ch, boolean isLast) {
        switch (ch & 0xFF) {
            case 160: 
            case 30: {
                return 32;
            }
            case 173: {
                return isLast ? (byte)45 : 0;
            }
            case 255: 
            case 10: 
            case 13: 
            case 29: 
            case 31: {
                return 0;
            }
        }
        return ch;
    }
}
