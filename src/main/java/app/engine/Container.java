/*
 * Keeps child widgets in a singly linked list threaded through each child's cachedNode, from
 * firstChild to lastChild. It paints them shifted by its own position minus its scroll offset,
 * optionally clipped to its bounds. The scroll offset can be set, moved or computed so that a
 * descendant comes into view, and focus changes reach every child before the container reports its
 * own.
 */
package app.engine;

public class Container
extends Widget {
    /**
     * This is the scroll offset: children are drawn shifted left and up by these amounts.
     */
    public short offsetX;
    public short offsetY;
    public boolean clip;
    public byte zOrder = -1;
    public Widget lastChild;
    public Widget firstChild;

    public Container() {
    }

    public Container(Container parent) {
        this.setParent(parent);
    }

    @Override
    public void onUpdate() {
    }

    /**
     * The sprite is translated for the children and moved back by the same amount at the end, so
     * the caller's origin is unchanged.
     */
    @Override
    public final void paint(Sprite spr) {
        short tx = (short)(this.posX - this.offsetX);
        short ty = (short)(this.posY - this.offsetY);
        spr.move(tx, ty);
        if (this.clip) {
            short oldX = spr.getLeft();
            short oldY = spr.getTop();
            short oldW = spr.clipW;
            short oldH = spr.clipH;
            short newX = this.offsetX;
            short newY = this.offsetY;
            short width = this.width;
            short height = this.height;
            // In the translated space the visible area starts at the scroll offset. For example,
            // an old clip of 0..50 with an offset of 20 and a width of 40 gives a clip of 20..50,
            // so w is 30.
            int right1 = oldX + oldW;
            int right2 = newX + width;
            int bottom1 = oldY + oldH;
            int bottom2 = newY + height;
            // Intersect the current clip with this container's visible area.
            if (oldX > newX) {
                newX = oldX;
            }
            if (oldY > newY) {
                newY = oldY;
            }
            if (right1 < right2) {
                right2 = right1;
            }
            if (bottom1 < bottom2) {
                bottom2 = bottom1;
            }
            short w = (short)(right2 - newX);
            short h = (short)(bottom2 - newY);
            // When the intersection is empty the children are not painted at all; otherwise the
            // old clip is restored right after they are painted.
            if (w > 0 && h > 0) {
                spr.setPosition(newX, newY, w, h);
                this.paintChildren(spr);
                spr.setPosition(oldX, oldY, oldW, oldH);
            }
        } else {
            this.paintChildren(spr);
        }
        spr.move((short)(-tx), (short)(-ty));
    }

    public final void setPosition2(short x, short y) {
        this.offsetX = x;
        this.offsetY = y;
        this.repaintArea();
    }

    public final void move(short dx, short dy) {
        this.offsetX = (short)(this.offsetX + dx);
        this.offsetY = (short)(this.offsetY + dy);
        this.repaintArea();
    }

    // Computes the scroll needed to bring the widget into view; zero if it is not a descendant.
    public final void computeOffset(ShortPair out, Widget obj, boolean center) {
        int totalX = 0;
        int totalY = 0;
        Container node = obj.parent;
        // Adds up each intermediate ancestor's position minus its scroll, giving obj's position
        // inside this container; reaching null means this container is not an ancestor.
        while (node != null && node != this) {
            totalX += node.posX - node.offsetX;
            totalY += node.posY - node.offsetY;
            node = node.parent;
        }
        if (node == null) {
            out.coords[0] = 0;
            out.coords[1] = 0;
            return;
        }
        totalX += obj.posX - this.offsetX;
        totalY += obj.posY - this.offsetY;
        // A positive overflow means obj sticks out past the right or bottom edge, and a negative
        // total means it starts before the left or top edge. For example, with a width of 100 and
        // obj at 120 with width 30, overflowX is 50, and moving by 50 shows obj at 70..100.
        int overflowX = totalX + obj.width - this.width;
        int overflowY = totalY + obj.height - this.height;
        boolean tooWide = obj.width > this.width;
        boolean tooTall = obj.height > this.height;
        int px = 0;
        int py = 0;
        // When obj is wider than the container only one edge can show: center picks its right edge
        // (overflowX) and otherwise its left edge (totalX).
        if (tooWide) {
            px = center ? overflowX : totalX;
        } else {
            if (totalX < 0) {
                px = totalX;
            }
            if (overflowX > 0) {
                px = overflowX;
            }
        }
        if (tooTall) {
            py = center ? overflowY : totalY;
        } else {
            if (totalY < 0) {
                py = totalY;
            }
            if (overflowY > 0) {
                py = overflowY;
            }
        }
        out.coords[0] = (short)px;
        out.coords[1] = (short)py;
    }

    /**
     * The computed amount is added to the current offset through move, which also repaints.
     */
    public final void alignTo(Widget widget, boolean center) {
        ShortPair offset = new ShortPair();
        this.computeOffset(offset, widget, center);
        this.move(offset.coords[0], offset.coords[1]);
    }

    @Override
    public final void onFocusChanged(boolean value) {
        Widget child = this.firstChild;
        while (child != null) {
            child.onFocusChanged(value);
            child = child.cachedNode;
        }
        super.onFocusChanged(value);
        this.dispatchEvent(this, -122, value ? 1 : 0);
    }

    /**
     * The read order must match the stream: widget state, then offsets, clip and zOrder, then a
     * child count followed by that many children, each given this container as its parent.
     */
    public void readState(ObjectDecoder reader) {
        super.readState(reader);
        this.offsetX = reader.readShortValue();
        this.offsetY = reader.readShortValue();
        this.clip = reader.readBoolean();
        this.zOrder = reader.readByteValue();
        short childCount = reader.readShortValue();
        int i = 0;
        while (i < childCount) {
            Widget child = (Widget)reader.readObject((byte)67, true, false);
            child.setParent(this);
            ++i;
        }
    }

    private void paintChildren(Sprite spr) {
        Widget child = this.firstChild;
        while (child != null) {
            if (child.visible) {
                child.paint(spr);
            }
            child = child.cachedNode;
        }
    }

    public final short countChildren() {
        short count = 0;
        Widget child = this.firstChild;
        while (child != null) {
            ++count;
            child = child.cachedNode;
        }
        return count;
    }

    /**
     * Nothing checks the range: an index equal to the child count returns null, and a larger index
     * throws NullPointerException.
     */
    public final Widget getChild(int index) {
        Widget child = this.firstChild;
        int i = 0;
        while (i < index) {
            child = child.cachedNode;
            ++i;
        }
        return child;
    }

    /**
     * Appends at the tail in constant time. Only the list links change here, not the widget's
     * parent field.
     */
    public final void appendChild(Widget widget) {
        Widget tail = this.lastChild;
        widget.cachedNode = null;
        if (tail != null) {
            tail.cachedNode = widget;
        } else {
            this.firstChild = widget;
        }
        this.lastChild = widget;
        widget.repaintArea();
    }

    /**
     * The widget must be a child of this container. When it is the first child, prev is null and
     * firstChild moves to the next one.
     */
    public final void removeChild(Widget widget) {
        Widget next = widget.cachedNode;
        Widget prev = this.findPreviousChild(widget);
        if (next == null) {
            this.lastChild = prev;
        }
        if (prev != null) {
            prev.cachedNode = next;
        } else {
            this.firstChild = next;
        }
        widget.cachedNode = null;
        widget.repaintArea();
    }

    /**
     * Returns null for the first child; a widget that is not in the list yields the last child.
     */
    public final Widget findPreviousChild(Widget widget) {
        Widget prev = null;
        Widget child = this.firstChild;
        while (child != null && widget != child) {
            prev = child;
            child = child.cachedNode;
        }
        return prev;
    }
}
