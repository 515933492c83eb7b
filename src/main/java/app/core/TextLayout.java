/*
 * Widget that lays out a CString with a Coder and paints it aligned within its bounds. Single-line
 * mode measures the trimmed text in updateFocus into one width; multi-line mode wraps the text in
 * rebuildLines into packed line ranges and per-line widths, and resizes the widget to fit the
 * lines. paint draws only lines that meet the painter's clip, setting the painter's insideClip
 * flag when a line is wholly inside. setText, setSource, load and width changes through
 * onBoundsChanged all rebuild the layout, and the measuring needs a source to be set.
 */
package app.core;

public final class TextLayout extends Widget {

  public Coder source;
  public byte alignment = 0;
  public CString text = new CString();
  private int textLength;
  public boolean keepTrailing;
  private short lineCount = 1;
  public boolean multiLine;
  private short firstLine;
  /**
   * Each entry packs a line's first character index in the low 16 bits and its last index in the
   * high 16 bits.
   */
  public int[] lineRanges;
  /**
   * Pixel width of each line, used as the content width for alignment; single-line mode holds one
   * entry.
   */
  public short[] lineOffsets;
  /**
   * Width the current lines were built for; onBoundsChanged rebuilds when the widget width
   * differs.
   */
  private short cachedWidth;

  public final void onBoundsChanged() {
      if (multiLine && this.cachedWidth != this.width) {
          rebuildLines();
      }
  }

  public final void setText(CString text) {
      this.text = text;
      textLength = CStrings.cstrLength(this.text.data);
      rebuildLines();
      // For any lineCount this expression yields 0, so firstLine is set to 0.
      short startLine = (lineCount <= 0 && lineCount > 0) ? (short)(lineCount - 1) : 0;
      firstLine = startLine;
      repaint();
  }

  public final void setSource(Coder coder) {
      // Setting the same coder is a no-op; a null coder is stored but no layout is built.
      if (this.source == coder) return;
      this.source = coder;
      if (coder == null) return;
      rebuildLines();
      repaint();
  }

  public final void paint(RectPainter painter) {
      CString text = this.text;
      Coder coder = this.source;
      if (text.isEmpty() || coder == null) return;

      if (multiLine && lineCount > 1) {
          int[] ranges = lineRanges;
          short lineCount = this.lineCount;
          short x = this.x;
          short y = this.y;
          short width = this.width;
          short height = this.height;
          short firstLine = this.firstLine;
          byte alignment = this.alignment;
          short[] offsets = lineOffsets;
          
          Coder c = coder;
          if (c == null) return;
          
          // The codec's type is the per-line advance, and subtracting its subtype gives the first
          // line's visible height, matching the height rebuildLines sets.
          byte lineAdvance = c.codec.type();
          // visible height of the first drawn line
          int firstLineHeight = lineAdvance - c.codec.subtype();
          
          CString s = text;
          RectPainter p = painter;
          short rx = (short) (x + p.offsetX);
          short offsetY = p.offsetY;
          short ry = (short) (y + offsetY);
          
          // clipOk holds only when the whole widget width lies inside the clip horizontally.
          boolean clipOk = rx >= p.clipX && (short) (rx + width - 1) <= (short) (p.clipX + p.clipWidth - 1);
          
          short clipY = p.clipY;
          short yEnd = (short) (p.clipY + p.clipHeight - 1);
          short lineEnd = (short) (ry + height - 1);
          int startY = ry;
          int roundedTopClip = clipY - ry;
          int startLine = firstLine;
          // skip lines hidden above the clip area
          if (roundedTopClip > 0) {
              startY = ry + roundedTopClip;
              if (roundedTopClip > firstLineHeight) {
                  startLine++;
                  startLine += (roundedTopClip - firstLineHeight) / lineAdvance;
                  firstLineHeight = lineAdvance;
              }
          }
          
          // When every line lies above the clip nothing is drawn.
          if (startLine <= lineCount - 1) {
              short drawEnd = lineEnd;
              if (lineEnd > yEnd) drawEnd = yEnd;
              
              // sy and ey are the current line's top and bottom in local coordinates, compared
              // with the clip band converted to local coordinates.
              int lineDelta = (startLine - firstLine) * lineAdvance;
              short currentLineY = (short) (ry - p.offsetY + lineDelta);
              
              int startYRel = startY - offsetY;
              int dyRel = drawEnd - offsetY;
              int sy = y + lineDelta;
              int ey = sy + firstLineHeight;
              
              int i = startLine;
              do {
                  // The flag is set per line, only when the line fits horizontally and vertically
                  // inside the clip.
                  p.insideClip = clipOk && sy >= startYRel && ey - 1 <= dyRel;
                  
                  int start = ranges[i] & 0xFFFF;
                  // Example: a packed start of 5 and end of 12 gives a length of 8.
                  int len = (ranges[i] >> 16) - start + 1;
                  
                  c.render(p, s, (short) (x + RectPainter.alignOffset(alignment, width, offsets[i])), currentLineY, start, len);
                  
                  currentLineY += lineAdvance;
                  i++;
                  sy = ey;
                  ey += lineAdvance;
              } while (i < lineCount && sy <= dyRel);
              
              p.insideClip = false;
              return;
          }
          
      } else {
          short x = this.x;
          short y = this.y;
          short width = this.width;
          short height = this.height;
          byte alignment = this.alignment;
          
          int len = textLength;
          short lineW = lineOffsets[0];
          
          CString s = text;
          RectPainter p = painter;
          
          // The widget is drawn with insideClip set when wholly inside the clip, skipped when it
          // misses the clip, and otherwise drawn without the flag.
          if (s.data[0] != 0) {
             short drawnX = (short)(x + p.offsetX);
             short drawnY = (short)(y + p.offsetY);
             
             // Clip check
             if (drawnX >= p.clipX && drawnY >= p.clipY && (short) (drawnX + width - 1) <= (short) (p.clipX + p.clipWidth - 1) && (short) (drawnY + height - 1) <= (short) (p.clipY + p.clipHeight - 1)) {
                 p.insideClip = true;
             } else {
                 if (!Rect.intersects(p.clipX, p.clipY, p.clipWidth, p.clipHeight, drawnX, drawnY, width, height)) return;
             }
             
             // Render
             coder.render(p, s, (short) (x + RectPainter.alignOffset(alignment, width, lineW)), y, 0, len);
             
             p.insideClip = false;
          }
      }
  }

  /**
   * Reports the laid-out line count, not the multiLine setting.
   */
  public final boolean isMultiLine() {
      return lineCount > 1;
  }

  /**
   * Returns the codec's per-line advance, used for the widget height.
   */
  public final short getLineWidth() {
      return (short)this.source.codec.type();
  }

  public final void onStateChanged() {
      if (visible && multiLine) {
          repaint();
      }
      super.onStateChanged();
  }

  /**
   * Reads fields in a fixed order: text as tag 35, coder as tag 36, alignment byte, a short that
   * is read and discarded, then the multiLine flag.
   */
  public final void load(ObjectReader reader) {
      super.load(reader);

      text = null;

      this.text = (CString)reader.readObject((byte)35, false, false);
      textLength = CStrings.cstrLength(this.text.data);

      this.source = (Coder)reader.readObject((byte)36, false, false);
      this.alignment = reader.readByte();

      reader.readShort();

      this.multiLine = reader.readBoolean();
      
      rebuildLines();
  }

  public final Point offsetToPosition(int charPos) {
      if (!multiLine) return new Point((short)charPos, (short) 0);
      
      short line = 0;
      while (line + 1 < lineCount && charPos >= (lineRanges[line + 1] & 0xFFFF)) line++;
      if (line == lineCount) line--;
      return new Point((short)(charPos - (lineRanges[line] & 0xFFFF)), line);
  }

  /**
   * Measures the text as one line; a null text resets the length to 0 and a null source leaves the
   * measurement unchanged.
   */
  public final void updateFocus(boolean focus) {
      CString text = this.text;
      int len = textLength;
      
      if (text == null || source == null) {
          if (text == null) textLength = 0;
          return;
      }
      
      // Unless keepTrailing is set, trailing spaces and bytes of value 29 are trimmed and the
      // shorter length is kept.
      if (!keepTrailing) {
          while (len > 0 && (text.data[len - 1] == 0x20 || text.data[len - 1] == 29)) len--;
          textLength = len;
      }
      
      short[] r = new short[1];
      r[0] = (short) source.encodeRange(text, 0, len, focus);
      lineOffsets = r;
  }

  // Splits the text into lines that fit the widget width; each line takes three slots: start, end, width.
  private void rebuildLines() {
      if (!multiLine) {
          lineCount = 1;
          updateFocus(true);
          return;
      }

      final short width = this.width;
      final Coder enc = source;
      // With zero width or no coder the previous layout is kept.
      if (width == 0 || enc == null) return;

      IntList ranges = new IntList(192, 192);
      short lines = 1;
      CString cstr = text;
      int runType = 4;
      short lastBreaker = -1;
      int textWidth = 0;
      int lastWidth = 0;
      boolean skipNext = false;
      short indent = 0;
      
      ensureCapacity(ranges, 2);
      setLineStart(ranges, 0, 0);
      
      short stringChar = 0;
      byte nextChar = cstr.data[0];
      int charType = Glyphs.getCharClass(nextChar);
      
      // Empty text still yields one line running from 0 to 0.
      if (nextChar == 0) {
          setLineEnd(ranges, 0, 0);
          setLineStart(ranges, 1, 1);
          lines = 2;
      }

      while (nextChar != 0) {
          byte prevChar = nextChar;
          int prevType = charType;
          nextChar = cstr.data[stringChar + 1];
          charType = Glyphs.getCharClass(nextChar);
          
          boolean fitsWidth = true;
          
          // endWidth measures the character in its end-of-line form; it fits if within the width,
          // and if exactly equal, only when the next character's class has flag 8.
          int endWidth = textWidth + enc.encodeByte(prevChar, textWidth == 0, true);
          
          if (endWidth > width) {
              fitsWidth = false;
          } else if (endWidth == width) {
              fitsWidth = Glyphs.hasFlag(charType, 8);
          }
          
          textWidth += enc.encodeByte(prevChar, textWidth == 0, false);

          boolean foundBreaker = false;

          // A byte 13 followed by 10 sets skipNext, so a following flag-16 break counts two
          // characters in its indent.
          if (prevChar == 13 && nextChar == 10) {
              skipNext = true;
          } else {
              breakCheck: {
                  if (Glyphs.hasFlag(prevType, 16)) {
                      short breakPos = (short)(1 + (skipNext ? 1 : 0));
                      // Consecutive flag-16 characters add to one indent rather than restarting
                      // it.
                      if (runType == 1 && lastBreaker == stringChar - breakPos) {
                          indent += breakPos;
                      } else {
                          indent = breakPos;
                      }
                      runType = 0;
                      foundBreaker = true;
                  } else {
                      if (runType > 0 && Glyphs.hasFlag(prevType, 8)) {
                          // Byte -83 is a candidate only if it fits and adds nothing to the
                          // indent, so it stays on the line.
                          if (prevChar == -83 && !fitsWidth) {
                              break breakCheck;
                          }
                          int breakPos = 1;
                          if (prevChar == -83) {
                              breakPos = 0;
                          }
                          if (runType == 1 && lastBreaker == stringChar - 1) {
                              indent += breakPos;
                          } else {
                              indent = (short) breakPos;
                          }
                          runType = 1;
                          foundBreaker = true;
                          break breakCheck;
                      }
                      if (runType >= 3 && Glyphs.hasFlag(prevType, 32)) {
                          runType = 3;
                          indent = 1;
                          foundBreaker = true;
                      }
                  }
              }

              if (fitsWidth) {
                  if (runType >= 2 && Glyphs.hasFlag(prevType, 4) && Glyphs.hasFlag(charType, 2)) {
                      runType = 2;
                      indent = 0;
                      foundBreaker = true;
                  }
                  // The end of the text forces the last line to be committed.
                  if (runType != 0 && nextChar == 0) {
                      runType = 0;
                      if (!foundBreaker) indent = 0;
                      foundBreaker = true;
                  }
              } else if (runType == 4) {
                  if (stringChar == readLineStart(ranges, lines - 1)) {
                      // a first character wider than the line stays on its own line
                      lastBreaker = stringChar;
                      lastWidth = textWidth;
                  } else {
                      // With no candidate and an overflow, the line ends before the current
                      // character.
                      lastBreaker = (short)(stringChar - 1);
                      lastWidth = textWidth - enc.encodeByte(prevChar, textWidth == 0, false);
                  }
              }

              if (foundBreaker) {
                  lastBreaker = stringChar;
                  lastWidth = textWidth;
              }

              if (runType == 0 || !fitsWidth) {
                  // Scanning resumes after the break. Example: for "ab " with the space at index 2
                  // and an indent of 1, the loop below removes the space's width and the line ends
                  // at index 1.
                  stringChar = lastBreaker;
                  byte lastChar = cstr.data[lastBreaker];
                  
                  // drop the trailing break characters from the line's width
                  while (stringChar - indent < lastBreaker) {
                      lastWidth -= enc.encodeByte(lastChar, lastWidth == 0, false);
                      if (--lastBreaker >= 0) {
                          lastChar = cstr.data[lastBreaker];
                      }
                  }
                  
                  int lineStart = readLineStart(ranges, lines - 1);
                  // The last kept character is re-measured in its end-of-line form, replacing its
                  // normal width.
                  if (lastBreaker > lineStart) {
                      int reduced = lastWidth - enc.encodeByte(lastChar, lastWidth == 0, false);
                      lastWidth = reduced + enc.encodeByte(lastChar, reduced == 0, true);
                  }
                  
                  // The third slot of the line's triple stores its pixel width.
                  ensureCapacity(ranges, lines + 1);
                  ranges.data[2 + ((lines - 1) * 3)] = lastWidth;
                  
                  setLineEnd(ranges, lines - 1, lastBreaker);
                  setLineStart(ranges, lines, stringChar + 1);
                  
                  lines++;
                  
                  nextChar = cstr.data[stringChar + 1];
                  charType = Glyphs.getCharClass(nextChar);
                  
                  lastBreaker = -1;
                  textWidth = 0;
                  skipNext = false;
                  runType = 4;
                  indent = 0;
              }
          }
          
          stringChar++;
      }

      // A closing triple holds the start index after the last line with an end of -1; lines counts
      // triples, so count is the number of real lines.
      ensureCapacity(ranges, lines + 1);
      setLineStart(ranges, lines, stringChar);
      setLineEnd(ranges, lines, -1);

      int count = lines - 1;
      int[] rangesData = new int[count + 1];
      for (int i = 0; i <= count; i++) {
          // Packs each start into the low 16 bits and each end into the high 16 bits; the array
          // keeps one entry past the last line.
          rangesData[i] = rangesData[i] & ~0xFFFF | (short) readLineStart(ranges, i);
          
          int end = ranges.data[1 + (i * 3)];
          rangesData[i] = (rangesData[i] & 0xFFFF) | (end << 16);
      }

      short[] offsetData = new short[count];
      for (int i = 0; i < count; i++) {
          offsetData[i] = (short)ranges.data[2 + (i * 3)];
      }

      lineRanges = rangesData;
      lineOffsets = offsetData;
      cachedWidth = width;
      lineCount = (short) count;
      
      // Height is lines times advance minus the subtype. Example: 3 lines, advance 12, subtype 2
      // gives 34.
      int lineSize = count * this.getLineWidth();
      this.setSize(width, (short)(lineSize - this.source.codec.subtype()));
  }

  /**
   * Grows the list to three slots per line and sets its size to the capacity, so the triple
   * indexes used here stay in range.
   */
  private static void ensureCapacity(IntList list, int minCapacity) {
      int capacity = list.capacity();
      int target = minCapacity * 3;
      capacity = (capacity > target) ? capacity : target;
      list.ensureCapacity(capacity);
      list.size = capacity;
  }

  /**
   * Triples are laid out as start, end and width at index times 3 plus 0, 1 and 2.
   */
  private static int readLineStart(IntList list, int index) {
      return (list.data[0 + (index * 3)]);
  }

  private static void setLineStart(IntList list, int index, int start) {
      list.data[0 + (index * 3)] = start;
  }

  private static void setLineEnd(IntList list, int index, int end) {
      list.data[1 + (index * 3)] = end;
  }
}
