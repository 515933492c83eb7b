/*
 * Maps character codes to glyph frames and uses each frame's eight shorts (ink width at 2, left
 * bearing at 4, advance at 6, code at 7) to draw and measure text. readFrom sizes the lookup table
 * and reads three metric bytes. buildWidthTable must fill the table before render, encodeBody or
 * encodeByte look up any character. Every character passes through normalize, and a code with no
 * glyph resolves to 255 and is skipped.
 */
package app.core;

/**
 * Bitmap font: each glyph is a frame of the Coder's Animation, found by its character code.
 */
public final class TextMeasurer extends Encoder {
    public FrameData font;
    private short[] table = null;
    private byte[] metrics = null;

    public final Encoder readFrom(ObjectReader reader) {
        this.font = (FrameData) reader.readObject((byte) 52, false, false);
        int count = reader.readInt();
        // After buildWidthTable the table holds the lowest code at 0, the code span at 1, and one
        // frame index per code from 2 on, so count must cover the span plus two.
        this.table = new short[count];
        this.metrics = reader.readBytes(3);
        return this;
    }

    /** Line advance. */
    public final byte type() {
        return this.metrics[1];
    }

    /** Spacing below a line, not counted after the last one. */
    public final byte subtype() {
        return this.metrics[2];
    }

    public final void buildWidthTable(short[] glyphs, int count) {
        // A nonzero span marks the table as built, so later calls do nothing. The first and last
        // frames give the lowest and highest codes, so frames are expected in ascending code
        // order.
        if (this.table[1] == 0) {
            int baseChar = glyphs[7] & 0xFF;
            int maxChar = glyphs[((count - 1) << 3) + 7] & 0xFF;
            short[] lookup = this.table;
            for (int c = baseChar; c <= maxChar; ++c) {
                // Codes with no frame get -1, which charIndex reads through & 0xFF as 255, meaning
                // no glyph. For example, base 32 and max 126 fill slots 2 to 96.
                lookup[c + 2 - baseChar] = -1;
            }
            for (int i = 0; i < count; ++i) {
                lookup[(glyphs[(i << 3) + 7] & 0xFF) + 2 - baseChar] = (short) i;
            }
            lookup[0] = (short) baseChar;
            lookup[1] = (short) (maxChar - baseChar + 1);
        }
    }

    public final void render(Animation anim, RectPainter painter, CString text, short x, short y, int offset, int limit) {
        byte ch;
        // A negative limit means everything up to the terminator.
        if (limit < 0) {
            limit = CStrings.cstrLength(text.data) - offset;
        }
        if (limit <= 0) {
            return;
        }
        short[] frames = anim.frameData.coords;
        boolean isFirst = true;
        while (true) {
            int idx;
            // Skipped characters still use up limit, and a soft hyphen draws as '-' only when it
            // is the last one.
            if ((ch = normalize(text.data[offset++], limit == 1)) != 0 && (idx = charIndex(ch)) != 255) {
                short step = frames[(idx << 3) + 6];
                short left = frames[(idx << 3) + 4];
                if (isFirst) {
                    // The first glyph drawn is shifted left by its bearing so its ink starts at x.
                    x = (short) (x - left);
                }
                anim.draw(idx, painter, x, y, step, frames[(idx << 3) + 7], false, false);
                x = (short) (x + step + left);
                isFirst = false;
            }
            if (--limit == 0) {
                break;
            }
        }
    }

    public final int encodeBody(Animation anim, CString text, int offset, int limit, boolean atEnd, boolean atStart) {
        int advance = 0;
        if (limit < 0) {
            limit = CStrings.cstrLength(text.data) - offset;
        }
        if (limit > 0) {
            byte ch;
            // Trailing characters that have no glyph are not measured.
            while (((ch = text.data[offset + limit - 1]) == -1 || ch == 10 || charIndex(ch) == 255) && --limit > 0) {
            }
            boolean isFirst = atStart;
            while (limit-- > 0) {
                // limit has already been decremented, so limit <= 0 flags the final character.
                advance += encodeByte(anim, text.data[offset++], isFirst, limit <= 0, atEnd);
                isFirst = false;
            }
        }
        return advance;
    }

    /**
     * The last character of a line measures its ink width (offset 2) instead of its advance
     * (offset 6); a character that does not start the line adds its left bearing (offset 4).
     */
    public final int encodeByte(Animation anim, byte ch, boolean first, boolean lastChar, boolean atEnd) {
        int ci = charIndex(normalize(ch, lastChar));
        if (ci == 255) {
            return 0;
        }
        short[] frames = anim.frameData.coords;
        int base = ci << 3;
        int result = lastChar && atEnd ? frames[base + 2] : frames[base + 6];
        if (!first) {
            result += frames[base + 4];
        }
        return result;
    }

    private int charIndex(byte ch) {
        // With base 32, for example, 'A' (65) gives slot 33, which is read at table[35]. Codes
        // below the base or past the span give 255.
        int idx = (ch & 0xFF) - (this.table[0] & 0xFF);
        if (idx < 0 || idx >= (this.table[1] & 0xFF)) {
            return 255;
        }
        return this.table[idx + 2] & 0xFF;
    }

    private static byte normalize(byte ch, boolean isLast) {
        // No-break space and 30 become a space, and the soft hyphen 173 becomes a hyphen only at
        // line end. 255, line feed, carriage return, 29 and 31 become 0.
        switch (ch & 0xFF) {
            case 160:
            case 30:
                return 32;
            case 173:
                return isLast ? (byte) 45 : 0;
            case 255:
            case 10:
            case 13:
            case 29:
            case 31:
                return 0;
        }
        return ch;
    }
}
