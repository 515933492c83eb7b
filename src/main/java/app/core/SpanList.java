/*
 * Container whose children each own a span, stored as a start and a length in a parallel short
 * array with two entries per slot. notifyChildren informs each child whose span overlaps the range
 * that ends at position and reaches advance back. It passes the overlap's end relative to the span
 * start and the overlap's width. removeChild nulls a slot so addEntry can reuse it, and readState
 * restores the span array and sizes the child list to half its length.
 */
package app.core;

public final class SpanList extends Container {
  private short[] spans = null;

  public SpanList() {}

  public SpanList(int newSize) {
    // Two shorts per slot: the start at index*2 and the length at index*2+1.
    spans = new short[newSize << 1];
    children.resize(newSize);
  }

  public final void addChild(LayoutListener child) {}

  public final void removeChild(LayoutListener child) {
    for (int i = 0; i < children.items.size(); ++i) {
      if (children.get(i) == child) {
        // The slot is emptied but kept, so the spans at other indices still line up.
        children.set(null, i);
      }
    }
  }

  public final void addEntry(LayoutListener entry, int start, int end) {
    int index = 0;
    // The new entry takes the first empty slot.
    while (index < children.items.size() && children.get(index) != null) {
      index++;
    }
    children.set(entry, index);
    spans[index << 1] = (short) start;
    spans[(index << 1) + 1] = (short) end;
  }

  public final void readState(ObjectReader reader) {
    super.readState(reader);
    short totalSpanLength = reader.readShort();
    spans = reader.readShorts(totalSpanLength);
    int newSize = totalSpanLength / 2;
    this.children.resize(newSize);
  }

  public final void flushRemovals() {}

  public final void notifyChildren(int position, int advance) {
    // Without spans, the base container's notification is used.
    if (this.spans.length == 0) {
      super.notifyChildren(position, advance);
      return;
    }

    for (int index = 0; index < this.children.items.size(); index++) {
      LayoutListener child = this.children.get(index);
      if (child != null) {
        short span_start = this.spans[index << 1];
        short span_end = this.spans[(index << 1) + 1];
        // 32767 marks a span without an end
        if (span_end != 32767) {
          // The stored value is a length and becomes an absolute end here.
          span_end += span_start;
        }

        int new_start = position - advance;
        int new_end = position;

        // For example, span start 10 with length 5 (end 15), position 12 and advance 4: the range
        // 8..12 overlaps, new_start is clamped to 10 and new_end stays 12, so the child gets
        // update(2, 2).
        if ((position >= span_start && (new_start <= span_end || span_end == 32767)) ||
            (new_start >= span_start && (position <= span_end || span_end == 32767))) {

          if (span_start > new_start) {
            new_start = span_start;
          }
          if (span_end != 32767 && span_end < position) {
            new_end = span_end;
          }
          int offset = new_end - span_start;
          int extent = new_end - new_start;
          child.update(offset, extent);
        }
      }
    }
  }
}
