/*
 * A container widget that keeps its children in a singly linked list through firstChild, lastChild
 * and each child's next, and paints them shifted by a scroll offset. paint translates the painter
 * by position minus offset, and it can clip to the widget's own box intersected with the current
 * clip. It then paints the visible children in list order and undoes the translation.
 * computeAlignOffset and alignTo scroll the view so a descendant's box comes into view. Focus
 * changes and command 6 reach every child before the superclass.
 */
package app.core;

public class Widget2 extends Widget {
   public boolean clipChildren;
   public Widget firstChild;
   public Widget lastChild;
   public short offsetX;
   public short offsetY;
   public byte layer = -1;

   public void paint(RectPainter painterclass) {
      // Children are drawn in content space, which is the position minus the scroll offset.
      // Example: x 100 and offsetX 30 give tx 70.
      short tx = (short)(this.x - this.offsetX);
      short ty = (short)(this.y - this.offsetY);
      painterclass.translate(tx, ty);
      if (this.clipChildren) {
         // The current clip is converted to translated coordinates by subtracting the painter
         // offset, then intersected with the content box at (offsetX, offsetY, width, height).
         // Example: a clip spanning 0..50 in x and a box spanning 30..130 give left 30 and right
         // 50, so the width is 20.
         short clipX = (short)(painterclass.clipX - painterclass.offsetX);
         short clipY = (short)(painterclass.clipY - painterclass.offsetY);
         short clipWidth = painterclass.clipWidth;
         short clipHeight = painterclass.clipHeight;
         short left = this.offsetX;
         short top = this.offsetY;
         short width = this.width;
         short height = this.height;
         int clipRight = clipX + clipWidth;
         int right = left + width;
         int clipBottom = clipY + clipHeight;
         int bottom = top + height;
         if (clipX > left) {
            left = clipX;
         }

         if (clipY > top) {
            top = clipY;
         }

         if (clipRight < right) {
            right = clipRight;
         }

         if (clipBottom < bottom) {
            bottom = clipBottom;
         }

         short visibleWidth = (short)(right - left);
         short visibleHeight = (short)(bottom - top);
         // An empty intersection skips every child, and the clip is left untouched.
         if (visibleWidth > 0 && visibleHeight > 0) {
            // Clip children to this widget's visible area, then restore the previous clip
            painterclass.setClipRelative(left, top, visibleWidth, visibleHeight);
            this.renderChildren(painterclass);
            painterclass.setClipRelative(clipX, clipY, clipWidth, clipHeight);
         }
      } else {
         this.renderChildren(painterclass);
      }

      // Reversing the translation gives siblings and the parent their original coordinates back.
      painterclass.translate((short)(-tx), (short)(-ty));
   }

   public final void setOffset(short offsetX, short offsetY) {
      this.offsetX = offsetX;
      this.offsetY = offsetY;
      super.repaint();
   }

   public final void offsetBy(short dx, short dy) {
      this.offsetX += dx;
      this.offsetY += dy;
      super.repaint();
   }

   public final void computeAlignOffset(Point out, Widget target, boolean alignEnd) {
      int dx = 0;
      int dy = 0;
      int offsetX = 0;
      int offsetY = 0;

      Widget2 ancestor;
      // Sums position minus offset for each ancestor between target and this widget. If this
      // widget is not an ancestor, the walk reaches null and the result is (0,0).
      for (ancestor = target.parent; ancestor != null && ancestor != this; ancestor = ancestor.parent) {
         offsetX += ancestor.x - ancestor.offsetX;
         offsetY += ancestor.y - ancestor.offsetY;
      }

      if (ancestor == null) {
         out.values[0] = (short)0;
         out.values[1] = (short)0;
         return;
      }

      // startX is the target's left edge relative to the visible area, and endX is how far its
      // right edge overhangs. Example: this width 100, target at x 120 with width 30 and all
      // offsets 0 gives startX 120 and endX 50. The target is not wider, so dx is 50, which moves
      // the target to 70..100.
      int startX = offsetX + target.x - this.offsetX;
      int startY = offsetY + target.y - this.offsetY;
      int endX = startX + target.width - this.width;
      int endY = startY + target.height - this.height;
      boolean wider = target.width > this.width;
      boolean taller = target.height > this.height;
      // A target larger than the viewport cannot fit, so alignEnd chooses between showing its end
      // and showing its start. Otherwise the smallest shift that brings it inside is used, and 0
      // when it already fits.
      if (wider) {
         dx = alignEnd ? endX : startX;
      } else {
         if (startX < 0) {
            dx = startX;
         }

         if (endX > 0) {
            dx = endX;
         }
      }

      if (taller) {
         dy = alignEnd ? endY : startY;
      } else {
         if (startY < 0) {
            dy = startY;
         }

         if (endY > 0) {
            dy = endY;
         }
      }

      out.values[0] = (short)dx;
      out.values[1] = (short)dy;
   }

   public final void alignTo(Widget target, boolean alignEnd) {
      Point offset = new Point();
      this.computeAlignOffset(offset, target, alignEnd);
      // The offset is applied as a relative scroll through offsetBy, which also repaints.
      this.offsetBy(offset.values[0], offset.values[1]);
   }

   public final void onFocusChanged(boolean focused) {
      for (Widget child = this.firstChild; child != null; child = child.next) {
         child.onFocusChanged(focused);
      }

      super.onFocusChanged(focused);
      // After the children and the superclass update, event -122 is sent with 1 for gaining focus
      // and 0 for losing it.
      this.dispatchEvent(this, -122, focused ? 1 : 0);
   }

   public final void handleCommand(int command, boolean restore, LayoutNode record) {
      // Command 6 reaches every child before the superclass; other commands go only to the
      // superclass.
      if (command == 6) {
         for (Widget child = this.firstChild; child != null; child = child.next) {
            child.handleCommand(command, restore, record);
         }
      }

      super.handleCommand(command, restore, record);
   }

   public void load(ObjectReader reader) {
      super.load(reader);
      this.offsetX = reader.readShort();
      this.offsetY = reader.readShort();
      this.clipChildren = reader.readBoolean();
      this.layer = reader.readByte();
      // A short count is read, followed by that many child objects, each attached through
      // setParent.
      short count = reader.readShort();
      for (int i = 0; i < count; i++) {
         Widget child = (Widget) reader.readObject((byte) 67, true, false);
         child.setParent(this);
      }
   }

   private void renderChildren(RectPainter painterclass) {
      for (Widget child = this.firstChild; child != null; child = child.next) {
         if (child.visible) {
            child.paint(painterclass);
         }
      }

   }

   public final Widget getChild(int index) {
      Widget child = this.firstChild;

      // The walk follows next index times, so index 0 on an empty list returns null and an index
      // past the end throws NullPointerException.
      for (int i = 0; i < index; ++i) {
         child = child.next;
      }

      return child;
   }

   public final void appendChild(Widget newChild) {
      Widget tail = this.lastChild;
      // next is cleared so the new child always ends the list.
      newChild.next = null;
      if (tail != null) {
         tail.next = newChild;
      } else {
         this.firstChild = newChild;
      }

      this.lastChild = newChild;
      newChild.repaint();
   }

   public final void removeChild(Widget child) {
      Widget nextChild = child.next;
      Widget prevChild = this.findPrevious(child);
      // Removing the tail moves lastChild back to its predecessor, and removing the head moves
      // firstChild forward.
      if (nextChild == null) {
         this.lastChild = prevChild;
      }

      if (prevChild != null) {
         prevChild.next = nextChild;
      } else {
         this.firstChild = nextChild;
      }

      child.next = null;
      child.repaint();
   }

   public final Widget findPrevious(Widget child) {
      Widget prev = null;

      // Returns null when child is the head or the list is empty.
      for (Widget current = this.firstChild; current != null && child != current; current = current.next) {
         prev = current;
      }

      return prev;
   }
}
