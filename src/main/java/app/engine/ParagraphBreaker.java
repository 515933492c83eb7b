/*
 * Wraps and paints a zero-terminated byte text with a TextMeasurer: as one trimmed line when
 * laidOut is false, or as lines fitted to the widget width when it is true. computeBreaks scans
 * the bytes once and keeps the strongest break opportunity on the current line, using
 * CharUtil.charClass masks. On a mandatory break or an overflow it records the line's start, end
 * and width in an IntBuffer, then packs them into lineRanges and lineWidths. paint draws only the
 * lines that meet the clip rectangle, each shifted by Sprite.delta for the alignment. Changes to
 * the text, the font or the wrapped width rerun the layout.
 */
package app.engine;

public final class ParagraphBreaker extends Widget {

        /** The font used to display this paragraph. */
        public TextMeasurer run;

        /**
         * Passed to Sprite.delta with the widget width and a line width to get each line's x
         * offset; setAlignment repaints only when the value changes.
         */
        public byte alignment = 0;

        /**
         * The wrapping scan looks one byte ahead and stops at the first 0 byte, so bytes must
         * contain that terminator.
         */
        public NullTermString text;
        /** The length of the whole paragraph. */
        private int length;

        /**
         * Stays 1 for unwrapped text; after wrapping it counts the lines, which equals the length
         * of lineWidths and is one less than the length of lineRanges.
         */
        public short lineCount = 1;
        /** Whether the text is wrapped into several lines. */
        public boolean laidOut;
        /** The first line to be painted. */
        private short indent;
        /** Start (low 16 bits) and end (high 16 bits) of each line. */
        public int[] lineRanges;
        /** The width of each line. */
        private short[] lineWidths;
        /** The width used for the last layout. */
        private short lastWidth;

        /**
         * Rebuilds lineWidths from text, run and width; for wrapped text it also rebuilds
         * lineRanges, lineCount, lastWidth and the widget size. setRun and setText repaint
         * afterwards.
         */
        private void computeBreaks() {
                if (!laidOut) {
                        // Unwrapped path: a single line whose width is measured once, with
                        // trailing 32 and 29 bytes left out.
                        lineCount = 1;

                        NullTermString rope = this.text;
                        int numChars = this.length;
                        TextMeasurer run;
                        // A null font leaves the previous lineWidths in place; a null text also
                        // sets length to 0.
                        if (rope == null || (run = this.run) == null) {
                                if (rope == null) {
                                        this.length = 0;
                                }
                                return;
                        }

                        // Example: for "hi" followed by two 32 bytes, length drops from 4 to 2, so
                        // only two bytes are measured and drawn.
                        while (numChars > 0) {
                                byte cf = rope.bytes[numChars - 1];
                                if (cf != 32 && cf != 29) {
                                        break;
                                }
                                numChars--;
                        }
                        this.length = numChars;

                        short[] lines = new short[1];
                        lines[0] = (short) run.measureRange(rope, 0, numChars, true);
                        this.lineWidths = lines;
                        return;
                }
                int width = this.width;
                TextMeasurer run;
                // Wrapping needs a nonzero width and a font; otherwise the previous layout arrays
                // are left as they are.
                if (width == 0 || (run = this.run) == null) {
                        return;
                }

                // three ints per line: start, end, width
                IntBuffer lines = new IntBuffer(192, 192);

                short maxWidth = (short) width;
                TextMeasurer font = run;
                NullTermString rope = this.text;

                short r = 1;
                // Lower values are stronger break opportunities; 4 means none found yet.
                int breakKind = 4;
                // breakPos is the column of the byte that gave the chosen opportunity, before
                // trimming; -1 means none has been chosen yet.
                short breakPos = -1;
                // currentWidth is the line width up to and including the current byte; breakWidth
                // holds that width as it was at breakPos.
                int currentWidth = 0;
                int breakWidth = 0;
                // Set when a CR byte is followed by LF, so the break taken at the LF also trims
                // the CR.
                boolean newline = false;
                // number of characters at the break that are not part of the line
                short trailing = 0;

                // Entry 0 starts at column 0; ensureCapacity is called before any slot beyond the
                // current count is written.
                ensureCapacity(lines, 2);
                setEntry(lines, 0, 0);

                short column = 0;
                byte next = rope.bytes[0];
                int nextClass = CharUtil.charClass(next);

                // Empty text: entry 0 gets end 0 and the next entry starts at 1, which gives
                // lineCount 1 without entering the loop.
                if (next == 0) {
                        setAux(lines, 0, 0);
                        setEntry(lines, 1, 1);
                        r = 2;
                }
                while (next != 0) {
                        byte ch = next;
                        int type = nextClass;
                        // The lookahead class decides both exact fits and kind 2 breaks.
                        next = rope.bytes[column + 1];
                        nextClass = CharUtil.charClass(next);

                        boolean fits = true;
                        int additional;
                        // A byte fits if its width measured with the true flag keeps the line
                        // within maxWidth. At exactly maxWidth it fits only if the next byte has
                        // bit 8 (bytes 0, 32, 29, -83, 9, CR and LF), so the line can end right
                        // after it.
                        if ((additional = currentWidth + font.measureCharAt(ch, currentWidth == 0, true)) > maxWidth) {
                                fits = false;
                        } else if (additional == maxWidth) {
                                fits = CharUtil.hasBit(nextClass, 8);
                        }
                        // The running width uses the false-flag measure; the true-flag measure is
                        // used only for the fit test and for the final byte of a line.
                        currentWidth += font.measureCharAt(ch, currentWidth == 0, false);

                        boolean found = false;
                        // A CR that precedes an LF is not classified itself; the LF that follows
                        // handles both.
                        if (ch == 13 && next == 10) {
                                newline = true;
                        } else {
                                classify: {
                                        // Bit 16 (CR and LF) forces a kind 0 break. Kind 1 breaks
                                        // that run right up to it add to trailing, so "ab  \n"
                                        // keeps only "ab".
                                        if (CharUtil.hasBit(type, 16)) {
                                                // a CR LF pair counts as two characters
                                                short skip = (short) (1 + (newline ? 1 : 0));
                                                if (breakKind == 1 && breakPos == column - skip) {
                                                        trailing += skip;
                                                } else {
                                                        trailing = skip;
                                                }
                                                breakKind = 0;
                                                found = true;
                                        } else {
                                                // Bit 8 bytes give kind 1, which replaces any weaker
                                                // break or an earlier kind 1. Consecutive ones add
                                                // up in trailing, so all of them are trimmed at the
                                                // break.
                                                if (breakKind > 0 && CharUtil.hasBit(type, 8)) {
                                                        // Byte -83 is a break opportunity that stays on the
                                                        // line (skip 0), but it is not taken when it does
                                                        // not fit itself.
                                                        if (ch == -83 && !fits) {
                                                                break classify;
                                                        }
                                                        int skip = 1;
                                                        if (ch == -83) {
                                                                skip = 0;
                                                        }
                                                        if (breakKind == 1 && breakPos == column - 1) {
                                                                trailing += skip;
                                                        } else {
                                                                trailing = (short) skip;
                                                        }
                                                        breakKind = 1;
                                                        found = true;
                                                        break classify;
                                                }
                                                // Bit 32 (only byte 31, per charClass) gives kind 3
                                                // with that byte trimmed; it never replaces a
                                                // stronger break.
                                                if (breakKind >= 3 && CharUtil.hasBit(type, 32)) {
                                                        breakKind = 3;
                                                        trailing = 1;
                                                        found = true;
                                                }
                                        }
                                }
                                // Kind 2 falls after a byte with bit 4 when the next byte has bit
                                // 2, for example a letter before a 32 byte. Trailing is 0, so the
                                // current byte ends the line.
                                if (fits) {
                                        if (breakKind >= 2 && CharUtil.hasBit(type, 4) && CharUtil.hasBit(nextClass, 2)) {
                                                breakKind = 2;
                                                trailing = 0;
                                                found = true;
                                        }
                                        // Reaching the last byte while it still fits forces a kind
                                        // 0 break there, which closes the final line.
                                        if (breakKind != 0 && next == 0) {
                                                breakKind = 0;
                                                if (!found) {
                                                        trailing = 0;
                                                }
                                                found = true;
                                        }
                                } else if (breakKind == 4) {
                                        if (column == getValue(lines, r - 1)) {
                                                // a first character wider than the line stays on its own line
                                                breakPos = column;
                                                breakWidth = currentWidth;
                                        } else {
                                                // no opportunity found: break before the current character
                                                breakPos = (short) (column - 1);
                                                breakWidth = currentWidth - font.measureCharAt(ch, currentWidth == 0, false);
                                        }
                                }
                                if (found) {
                                        breakPos = column;
                                        breakWidth = currentWidth;
                                }
                                // A kind 0 break or an overflow ends the line at breakPos. column
                                // rewinds to it, so any bytes after the break are scanned again
                                // for the next line.
                                if (breakKind == 0 || !fits) {
                                        column = breakPos;
                                        byte currentByte = rope.bytes[breakPos];
                                        // Moves breakPos back over the trailing bytes and
                                        // subtracts their widths from breakWidth. For "ab  \n",
                                        // with trailing 3 and the break at column 4, it stops at
                                        // column 1, so the line ends after b.
                                        while (column - trailing < breakPos) {
                                                breakWidth -= font.measureCharAt(currentByte, breakWidth == 0, false);
                                                if (--breakPos >= 0) {
                                                        currentByte = rope.bytes[breakPos];
                                                }
                                        }

                                        // When the line keeps more than one byte, its last byte's
                                        // false-flag width is replaced by its true-flag width, the
                                        // measure used in the fit test.
                                        if (breakPos > getValue(lines, r - 1)) {
                                                int k;
                                                breakWidth = (k = breakWidth - font.measureCharAt(currentByte, breakWidth == 0, false))
                                                        + font.measureCharAt(currentByte, k == 0, true);
                                        }
                                        // Writes slot 2 (width) and slot 1 (end) of the closing
                                        // entry, then starts the next entry one byte past the
                                        // break column; for a CR LF pair that is after the LF.
                                        ensureCapacity(lines, r + 1);
                                        int i14 = 2;
                                        int i15 = r - 1;
                                        i15 *= 3;
                                        int i16 = i15 + i14;
                                        lines.data[i16] = breakWidth;
                                        setAux(lines, r - 1, breakPos);
                                        setEntry(lines, r, column + 1);
                                        r++;
                                        next = rope.bytes[column + 1];
                                        nextClass = CharUtil.charClass(next);
                                        breakPos = -1;
                                        currentWidth = 0;
                                        newline = false;
                                        breakKind = 4;
                                        trailing = 0;
                                }
                        }
                        column++;
                }

                ensureCapacity(lines, r + 1);
                setEntry(lines, r, column);
                setAux(lines, r, -1);

                // Entry r-1 is the empty entry started after the final break, so lineCount is r-1
                // while lineRanges keeps r entries.
                int lastLine = r - 1;
                int[] ranges = new int[lastLine + 1];

                for (int i = 0; i <= lastLine; ++i) {
                        // Start goes in the low 16 bits and end in the high 16 bits: start 5 and
                        // end 9 give 9 << 16 | 5 = 589829, and paint then draws 9 - 5 + 1 = 5
                        // bytes.
                        ranges[i] = ranges[i] & ~0xffff | (short) getValue(lines, i);
                        int start = ranges[i] & 0xffff;
                        int i14 = 1;
                        int i15 = i;
                        i15 *= 3;
                        int i16 = i15 + i14;
                        ranges[i] = start | lines.data[i16] << 16;
                }
                short[] widths = new short[lastLine];
                for (int i = 0; i < lastLine; ++i) {
                        int i14 = 2;
                        int i15 = i;
                        i15 *= 3;
                        int i16 = i15 + i14;
                        widths[i] = (short) lines.data[i16];
                }
                this.lineRanges = ranges;
                this.lineWidths = widths;
                this.lastWidth = (short) width;
                this.lineCount = (short) lastLine;

                // Height is the line count times the line height, less one line spacing; 3 lines
                // at line height 12 with spacing 2 give 34.
                int height = lastLine * this.getBaseWidth();
                this.setSize((short) width, (short) (height - this.run.codec.lineSpacing()));
        }

        /**
         * Raises the buffer's count to at least clAcc * 3 ints, reallocating when the array is too
         * short. The new array grows by l.capacity ints when the shortfall is smaller than that,
         * and the first count ints are copied over.
         */
        private static void ensureCapacity(IntBuffer l, int clAcc) {
                int capacity = l.getLength();
                int a = clAcc * 3;
                int size = capacity > a ? capacity : a;
                int newLength = size;
                int prevData;
                if ((prevData = l.getLength()) < newLength) {
                        int growth = newLength - prevData;
                        if (growth < l.capacity) {
                                // Grow a little faster than otherwise
                                newLength = prevData + l.capacity;
                        }
                        int[] newArr = new int[newLength];
                        for (int j = 0; j < l.count; j++) {
                                newArr[j] = l.data[j];
                        }

                        l.data = newArr;
                }
                l.count = size;
        }

        /**
         * Reads slot 0, the line start, of entry clAcc; for example, entry 2 begins at data[6].
         */
        private static int getValue(IntBuffer l, int clAcc) {
                int write = 0;
                int a = clAcc;
                a *= 3;
                int i = a + write;
                return l.data[i];
        }

        private static void setEntry(IntBuffer l, int clAcc, int value) {
                int index = 0;
                int a = clAcc;
                a *= 3;
                int i = a + index;
                l.data[i] = value;
        }

        /**
         * Writes slot 1, the end column, of entry clAcc; slot 2, the width, is written inline by
         * computeBreaks.
         */
        private static void setAux(IntBuffer l, int clAcc, int value) {
                int index = 1;
                int a = clAcc;
                a *= 3;
                int i = a + index;
                l.data[i] = value;
        }

        /**
         * Wrapped text with more than one line is drawn line by line from indent; otherwise the
         * single line is drawn using its trimmed length. Nothing is drawn for empty text or when
         * there is no font.
         */
        public final void paint(Sprite dc) {
                NullTermString rope = this.text;
                TextMeasurer font = this.run;
                if (rope.isEmpty() || font == null) {
                        return;
                }
                byte mode = this.alignment;
                if (this.laidOut && this.lineCount > 1) {
                        if (font == null) {
                                return;
                        }

                        // The first line is lineSpacing shorter than the others, which matches the
                        // height computeBreaks sets.
                        int lineHeight = font.codec.lineHeight();
                        int firstHeight = lineHeight - font.codec.lineSpacing();

                        short offsetY = dc.offsetY;
                        short dx2 = (short) (this.posX + dc.offsetX);
                        short dy2 = (short) (this.posY + offsetY);
                        // hClip holds when the widget lies horizontally inside the clip rectangle;
                        // each line must also lie inside it vertically for painting to be set.
                        boolean hClip = dx2 >= dc.clipX && (short) (dx2 + this.width - 1) <= (short) (dc.clipX + dc.clipW - 1);
                        short vClipMin = dc.clipY;
                        short vClipMax = (short) (dc.clipY + dc.clipH - 1);

                        short y2Bottom = (short) (dy2 + this.height - 1);
                        // Lines above the clip top are skipped. With line height 12 and spacing 2
                        // the first line is 10 high, so a clip 25 pixels below the top skips 1 +
                        // 15 / 12 = 2 lines.
                        int dyLines = vClipMin - dy2;
                        int firstLine = this.indent;
                        int visibleTop = dy2;
                        if (dyLines > 0) {
                                visibleTop = dy2 + dyLines;
                                // skip the lines above the clip rect
                                if (dyLines > firstHeight) {
                                        firstLine++;
                                        firstLine += (dyLines - firstHeight) / lineHeight;
                                        firstHeight = lineHeight;
                                }
                        }

                        if (firstLine > this.lineCount - 1) {
                                return;
                        }
                        short dyLimit = y2Bottom;
                        if (y2Bottom > vClipMax) {
                                dyLimit = vClipMax;
                        }

                        // y and lineTop are in the same coordinates as posY, so the clip limits
                        // are shifted back by the sprite's offsetY.
                        int skipped = (firstLine - this.indent) * lineHeight;
                        short y = (short) (dy2 - dc.offsetY + skipped);
                        int clipTop = visibleTop - offsetY;
                        int clipBottom = dyLimit - offsetY;

                        int line = firstLine;
                        int lineTop = this.posY + skipped;
                        int lineBottom = lineTop + firstHeight;
                        do {
                                // painting is true only for lines lying wholly inside the clip and
                                // is cleared after the loop. Drawing stops at the last line or
                                // once a line starts below the clip.
                                dc.painting = hClip && lineTop >= clipTop && lineBottom - 1 <= clipBottom;

                                int start = this.lineRanges[line] & 0xffff;
                                int count = (this.lineRanges[line] >> 16) - start + 1;
                                font.draw(dc, rope, (short) (this.posX + Sprite.delta(mode, this.width, this.lineWidths[line])), y,
                                        start, count);

                                y += lineHeight;
                                line++;
                                lineTop = lineBottom;
                                lineBottom += lineHeight;
                        } while (line < this.lineCount && lineTop <= clipBottom);
                        dc.painting = false;
                        return;
                }

                // The single line aligns by lineWidths[0] and draws length bytes, both of which
                // exclude trailing 32 and 29 bytes.
                short textWidth = this.lineWidths[0];
                int count = this.length;
                if (rope.bytes[0] != 0) {
                        short dx2 = (short) (this.posX + dc.offsetX);
                        short dy2 = (short) (this.posY + dc.offsetY);
                        short clipX = dc.clipX;
                        short clipY = dc.clipY;
                        short clipW = dc.clipW;
                        short clipH = dc.clipH;
                        // If the widget lies fully inside the clip, painting is set; if there is
                        // no overlap, it returns without drawing; a partial overlap draws with
                        // painting left false.
                        if (dx2 >= clipX && dy2 >= clipY && (short) (dx2 + this.width - 1) <= (short) (clipX + clipW - 1)
                                && (short) (dy2 + this.height - 1) <= (short) (clipY + clipH - 1)) {
                                dc.painting = true;
                        } else if (!(dx2 + this.width > clipX && dy2 + this.height > clipY && clipX + clipW > dx2
                                && clipY + clipH > dy2)) {
                                return;
                        }
                        font.draw(dc, rope, (short) (this.posX + Sprite.delta(mode, this.width, textWidth)), this.posY, 0, count);
                        dc.painting = false;
                }
        }

        /**
         * Returns the font's line height, the per-line step for the wrapped height; run must not
         * be null.
         */
        public final short getBaseWidth() {
                TextMeasurer fb = this.run;
                return (short) fb.codec.lineHeight();
        }

        /**
         * Only wrapped text reflows, and only when the width differs from the one used for the
         * last wrap.
         */
        public final void onBoundsChanged() {
                if (this.laidOut && this.lastWidth != this.width) {
                        computeBreaks();
                }
        }

        public final void onVisibilityChanged() {
                // Repaints wrapped text when visible is set, before the superclass handles the
                // change.
                if (this.visible && this.laidOut) {
                        repaintArea();
                }
                super.onVisibilityChanged();
        }

        /**
         * Reads follow the stream order: text, font, alignment, a short that is read and dropped,
         * then the wrap flag. The layout runs last, once all of them are set.
         */
        public final void readState(ObjectDecoder decoder) {
                super.readState(decoder);
                this.text = null;
                this.text = (NullTermString) decoder.readObject((byte) 35, false, false);
                NullTermString rope = this.text;
                this.length = ByteUtil.length(rope.bytes);
                this.run = (TextMeasurer) decoder.readObject((byte) 36, false, false);
                this.alignment = decoder.readByteValue();
                decoder.readShortValue();
                this.laidOut = decoder.readBoolean();
                computeBreaks();
        }

        /**
         * Only a changed, non-null font triggers layout and repaint; a null font is stored without
         * either.
         */
        public final void setRun(TextMeasurer font) {
                if (this.run != font) {
                        this.run = font;
                        if (font != null) {
                                computeBreaks();
                                repaintArea();
                        }
                }
        }

        public final void setAlignment(byte mode) {
                if (this.alignment != mode) {
                        this.alignment = mode;
                        repaintArea();
                }
        }

        /**
         * length is taken from the new bytes before layout, and indent, the first painted line,
         * ends up as 0.
         */
        public final void setText(NullTermString rope) {
                this.text = rope;
                this.length = ByteUtil.length(this.text.bytes);
                computeBreaks();

                short numLine = 0;
                if (lineCount <= 0 && lineCount > 0) {
                        numLine = (short) (lineCount - 1);
                }
                indent = numLine;

                repaintArea();
        }

        /**
         * The font is set before the text so the layout inside setText can measure. The layout run
         * by setRun still sees a null text and only sets length to 0.
         */
        public ParagraphBreaker(Container owner, TextMeasurer font, NullTermString paragraphText, short x, short y, short w, short h, byte style) {
                this.lineCount = 1;
                setParent(owner);
                this.setBounds((short) 0, (short) 0, (short) (79), (short) (19));
                this.setRun(font);
                this.setText(paragraphText);
                this.setAlignment((byte) 1);
        }

        /**
         * text starts as an empty object, since paint calls isEmpty on it without a null check.
         */
        public ParagraphBreaker() {
                this.alignment = 0;
                this.text = new NullTermString();
                this.lineCount = 1;
        }
}
