/*
 * Scrollable list of child widgets seen through an anchor viewport, with two optional Meter
 * toggles acting as scroll arrows. load reads the toggles, the anchor, the orientation flags and
 * the children, then calls updateLayout. updateLayout offsets the anchor and continues through
 * updateToggles to updateArrows, so the toggles' visibility and active state follow each new
 * offset. In onDispatch, key events map to a direction along the layout axis; event -119 then
 * scrolls through moveSelection, which aligns the anchor to the next child lying outside the view.
 * findFirstHit and findLastHit pick the outermost visible children under the anchor.
 */
package app.core;

public class ListLayout extends Widget2 {
  public boolean horizontal = true;
  private boolean fixedSize;
  public Widget[] children;
  public int childCount;
  private int childSlots;
  public Widget2 anchor;
  public Meter firstToggle;
  public Meter secondToggle;

  public void load(ObjectReader reader) {
    super.load(reader);

    Object readObject = reader.readObject((byte) 97, true, false);
    this.firstToggle = (Meter) readObject;

    Object readObject2 = reader.readObject((byte) 97, true, false);
    this.secondToggle = (Meter) readObject2;

    Object readObject3 = reader.readObject((byte) 68, true, false);
    this.anchor = (Widget2) readObject3;

    boolean readBoolean = reader.readBoolean();
    this.horizontal = readBoolean;

    boolean readBoolean2 = reader.readBoolean();
    this.fixedSize = readBoolean2;

    this.childCount = reader.readInt();

    this.childSlots = reader.readInt();

    // Counts are rejected unless 0 <= childCount <= childSlots, so the loop below never writes
    // past the array.
    if (this.childSlots < 0 || this.childCount < 0 || this.childCount > this.childSlots) {
      throw new IllegalArgumentException("invalid child count " + this.childCount + " for " + this.childSlots + " slots");
    }

    // The array has childSlots entries, but only the first childCount are filled; the rest stay
    // null.
    this.children = new Widget[this.childSlots];
    for (int i = 0; i < this.childCount; ++i) {
      Object readObject4 = reader.readObject((byte) 67, true, false);
      Widget widget = (Widget) readObject4;
      this.children[i] = widget;
    }
    this.updateLayout();
  }

  public boolean onDispatch(Widget widget, int event, int param) {
    switch (event) {
      case -114: {
        updateLayout();
        return true;
      }
      // Focus of both toggles follows param, and the second toggle is used whenever the first is
      // set. Returns false without passing the event to the superclass.
      case -128: {
        if (this.firstToggle != null) {
          boolean enabled = param != 0;
          this.firstToggle.setFocused(enabled);
          this.secondToggle.setFocused(enabled);
        }
        return false;
      }
      case -125: {
        boolean firstHit = this.firstToggle != null && this.firstToggle.hasAncestor(widget);
        boolean secondHit = this.secondToggle != null && this.secondToggle.hasAncestor(widget);
        // Params 0 and 3 from a widget inside either toggle emit event -111 with 1; the event then
        // still goes on to the superclass.
        if ((param == 0 || 3 == param) && (firstHit || secondHit)) {
          this.dispatchEvent(this, -111, 1);
        }
        break;
      }
      case -121:
      case -120:
      case -119: {
        // translate the key code into a scroll direction along the layout axis
        int direction = 0;
        // Horizontal lists react to params 1 and 2, vertical ones to 3 and 4, and the first of
        // each pair means backward.
        if (this.horizontal) {
          if (param == 1) {
            direction = -1;
          } else if (param == 2) {
            direction = 1;
          }
        } else if (param == 3) {
          direction = -1;
        } else if (param == 4) {
          direction = 1;
        }
        if (direction != 0) {
          // With no children, a directional key is consumed and has no effect.
          if (this.childCount <= 0) {
            return true;
          }
          if (this.firstToggle != null) {
            // Forward presses the first toggle and backward the second; event -121 releases the
            // toggle instead of pressing it.
            Meter meter = direction == 1 ? this.firstToggle : this.secondToggle;
            meter.setPressed(-121 != event);
          } else if (-121 == event) {
            this.dispatchEvent(this, -111, 1);
          }
          // Only -119 actually scrolls; -120 and -121 only drive the toggle or the -111
          // notification.
          if (event == -119) {
            this.scrollBy(direction);
          }
          return true;
        }
        // Non-directional params go to handleKey, which returns false here, so they fall through
        // to the superclass.
        if (this.handleKey(event, param)) {
          return true;
        }
        break;
      }
      default:
        break;
    }
    return super.onDispatch(widget, event, param);
  }

  public final void updateLayout() {
    if (this.childCount > 0) {
      Widget widget = findFirstHit();
      Widget widget2 = findLastHit();
      Widget2 a = anchor;
      boolean clip;
      if (horizontal) {
        Widget last = findLastHit();
        // A horizontal list measures its extent on the y axis, from the first hit child's top to
        // the last one's bottom, and clips when that exceeds the anchor height.
        short total = (short) (last.getAbsoluteY() + last.height - findFirstHit().getAbsoluteY());
        clip = total > a.height;
      } else {
        Widget last = findLastHit();
        short total = (short) (last.getAbsoluteX() + last.width - findFirstHit().getAbsoluteX());
        clip = total > a.width;
      }

      short offX = a.offsetX;
      short offY = a.offsetY;

      // Content that fits in a fixed-size list is centred. For example, anchor height 100, first
      // child at y 10 and last child at y 50 with height 20 give -(100+10-69)/2 = -20. Otherwise
      // the offset snaps to the first hit child's coordinate.
      if (fixedSize && !clip) {
        // center the content inside the anchor
        if (horizontal) {
          offY = (short) (-(a.height + widget.y - (short) (widget2.y + widget2.height - 1)) / 2);
        } else {
          offX = (short) (-(a.width + widget.x - (short) (widget2.x + widget2.width - 1)) / 2);
        }
      } else {
        if (horizontal) {
          offY = widget.y;
        } else {
          offX = widget.x;
        }
      }

      a.setOffset(offX, offY);
    }
    updateToggles();
  }

  public final void updateToggles() {
    if (this.firstToggle != null) {
      boolean clipped = false;
      if (childCount > 0) {
        Point point = new Point();
        anchor.computeAlignOffset(point, findFirstHit(), false);
        boolean firstX = point.values[0] == 0;
        boolean firstY = point.values[1] == 0;

        anchor.computeAlignOffset(point, findLastHit(), true);
        boolean lastX = point.values[0] == 0;
        boolean lastY = point.values[1] == 0;

        // The arrows are shown when either end child needs a nonzero alignment offset, meaning it
        // is not fully inside the anchor.
        clipped = !firstX || !firstY || !lastX || !lastY;
      }
      firstToggle.setVisible(clipped);
      secondToggle.setVisible(clipped);
    }
    updateArrows();
  }

  public void updateArrows() {
    if (this.firstToggle != null && this.childCount > 0) {
      Point point = new Point();
      anchor.computeAlignOffset(point, findFirstHit(), false);

      Meter toggle = secondToggle;
      // The second toggle is active when the first child lies before the view on the layout axis,
      // and the first toggle when the last child lies beyond it.
      toggle.setActive(point.values[horizontal ? 1 : 0] < 0);

      anchor.computeAlignOffset(point, findLastHit(), true);

      toggle = firstToggle;
      toggle.setActive(point.values[horizontal ? 1 : 0] > 0);
    }
  }

  public void moveSelection(int direction, boolean notify) {
    int index = -1;
    Point p = new Point();

    Widget[] items = children;

    // Forward searches from the start for the first visible child with a positive offset on the
    // axis, and backward searches from the end for a negative one. If none is found, nothing moves
    // and no event is sent.
    if (direction == 1) {
      for (int i = 0; i < childCount; ++i) {
        anchor.computeAlignOffset(p, items[i], true);

        if (horizontal == true && p.values[1] <= 0) continue;
        if (horizontal == false && p.values[0] <= 0) continue;

        if (items[i].visible) {
          index = i;
          break;
        }
      }
    } else {
      for (int i = childCount - 1; i >= 0; i--) {
        anchor.computeAlignOffset(p, items[i], false);

        if (horizontal == true && p.values[1] >= 0) continue;
        if (horizontal == false && p.values[0] >= 0) continue;

        if (items[i].visible) {
          index = i;
          break;
        }
      }
    }

    if (index >= 0) {
      if (items[index] instanceof TextLayout) {
        // A TextLayout child moves the anchor along y by its line width instead of aligning to the
        // child.
        short widthOfTextLayout = ((TextLayout) items[index]).getLineWidth();

        anchor.offsetBy((short) 0, (short) (direction * widthOfTextLayout));
      } else {
        anchor.alignTo(items[index], direction == 1);
      }
      updateArrows();
      dispatchEvent(this, -111, 0);
    }
  }

  public boolean handleKey(int event, int param) {
    return false;
  }

  private Widget findFirstHit() {
    Widget[] items = this.children;
    for (int i = 0; i < childCount; ++i) {
      if (items[i].visible && anchor.hasAncestor(items[i].parent)) {
        return items[i];
      }
    }
    // If no child qualifies, the first slot is returned.
    return items[0];
  }

  private Widget findLastHit() {
    Widget[] items = this.children;
    for (int i = childCount - 1; i >= 0; --i) {
      if (items[i].visible && anchor.hasAncestor(items[i].parent)) {
        return items[i];
      }
    }
    return this.children[childCount - 1];
  }

  public void scrollBy(int direction) {
    // A scroll step is a single selection move in the given direction.
    this.moveSelection(direction, true);
  }
}
