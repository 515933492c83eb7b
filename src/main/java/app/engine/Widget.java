/*
 * Base for positioned, nestable UI nodes. Each keeps a rectangle relative to a parent container,
 * and the container scrolls its children by its offsets. Screen coordinates add up parent
 * positions minus offsets along the chain. Bounds and visibility changes repaint both the old and
 * new area. A rectangle is recorded only when the top ancestor is the canvas state. Events bubble
 * up to ancestors until a handler returns true. onAction moves position, size, bounds or
 * visibility between the widget and an animation box.
 */
package app.engine;

public abstract class Widget
  extends EventHandler
{
  public short posX;
  public short posY;
  public short width;
  public short height;
  public Container parent;
  public boolean visible = true;
  public Widget cachedNode;

  public void readState(ObjectDecoder box) {
    this.posX = box.readShortValue();
    this.posY = box.readShortValue();
    this.width = box.readShortValue();
    this.height = box.readShortValue();
    // Only bit 0 of the flags byte sets visibility.
    this.visible = ((box.readByteValue() & 0x1) != 0);
  }

  /**
   * With play true, the box's values are applied to the widget. With false, the widget's current
   * values are written into the box. Action 1 is position, 2 size, 3 size kept centred, 4 full
   * bounds and 5 visibility; others go to the base handler.
   */
  public void onAction(int action, boolean play, LayoutBox box) {
    if (play) {
      // Apply the values held by the box
      short hValue = 0;
      short vValue = 0;
      if (action == 1 || action == 2 || action == 3) {
        // A nonzero box mode adds bounds 4 and 5 as an offset. For example, bounds[0] 10 plus
        // bounds[4] 5 gives 15.
        hValue = (box.mode != 0) ? (short)(box.bounds[0] + box.bounds[4]) : (short)box.bounds[0];
        vValue = (box.mode != 0) ? (short)(box.bounds[1] + box.bounds[5]) : (short)box.bounds[1];
      }
      switch (action) {

        default:
          break;

        case 1:
          setPosition(hValue, vValue);
          return;
        case 2:
          setSize(hValue, vValue);
          return;
        case 5:
          updateVisible(box.hasFlag());
          return;
        case 3:
          // Resizes around the current centre. For example, posX 10 and width 40 with a new width
          // of 20 give x 10+20-10 = 20.
          setBounds((short)(this.posX + (this.width >> 1) - (hValue >> 1)), (short)(this.posY + (this.height >> 1) - (vValue >> 1)), hValue, vValue);
          return;
        case 4:
          setBoundsFrom(box.getRect());
          return;
      } 
    } else {
      // Store the current values into the box
      switch (action) {

        default:
          break;

        case 1:
          box.setOffset(this.posX, this.posY);
          return;
        case 5:
          box.setActive(this.visible);
          return;
        case 2:
        case 3:
          box.setOffset(this.width, this.height);
          return;
        case 4:
          box.setOffsetBounds(this.posX, this.posY, this.width, this.height);
          return;
      } 
    } 
    super.onAction(action, play, box);
  }

  /**
   * Walks up to the top ancestor. Only if that ancestor is the canvas state does it repaint and
   * report the focus change, so detached subtrees are skipped.
   */
  private void refreshIfAttached(boolean focused) {
    Widget node_ = this; Widget topNode_;
    while ((node_ = (topNode_ = node_).parent) != null);
    if (topNode_ == MainCanvas.gameController.canvasState) {
      repaintArea();
      onFocusChanged(focused);
    } 
  }

  /**
   * On losing focus, if this widget owns key input, the canvas state is asked to take focus back.
   */
  public void onFocusChanged(boolean focused) {
    if (!focused) {
      KeyHandler kh_ = MainCanvas.gameController.canvasState;
      if (kh_.owner == this) {
        kh_.requestFocus();
      }
    } 
  }

  public void onVisibilityChanged() {}

  public void onBoundsChanged() {}

  public void onUpdate() {}

  /**
   * Records the widget's area on the current sprite. It stops if any ancestor is hidden or the
   * chain does not end at the canvas state.
   */
  public final void repaintArea() {
    Widget node_ = this;
    if (node_.visible) {
      Sprite sprite_ = GameState.current;
      short x_ = node_.posX;
      short y_ = node_.posY;
      short w_ = node_.width;
      short h_ = node_.height;
      if (node_.parent != null) {
        short left_ = 0;
        short top_ = 0;
        Widget root_ = node_;

        Container parent_;
        for (parent_ = node_.parent; parent_ != null; parent_ = parent_.parent) {
          if (!parent_.visible) {
            return;
          }
          // Each ancestor adds its position minus its scroll offset, giving the parent's content
          // origin on screen.
          left_ += parent_.posX;
          left_ = (short)(left_ - parent_.offsetX);
          top_ += parent_.posY;
          top_ = (short)(top_ - parent_.offsetY);
          root_ = parent_;
        } 

        if (MainCanvas.gameController.canvasState == root_) {
          // Clip the area to the visible part of the parent
          short clipX_ = (short)(x_ + left_);
          short clipY_ = (short)(y_ + top_);
          // The parent's visible window starts at its offset. For example, a parent at x 50
          // scrolled by 30 gives left_ 20, so a child at x 10 starts at 30 and is clamped to 50.
          short minX_ = (short)(left_ + (node_.parent).offsetX);
          short minY_ = (short)(top_ + (node_.parent).offsetY);
          int right_ = minX_ + (node_.parent).width;
          int clipRight_ = clipX_ + w_;
          int bottom_ = minY_ + (node_.parent).height;
          int clipBottom_ = clipY_ + h_;
          if (minX_ > clipX_) {
            clipX_ = minX_;
          }
          if (minY_ > clipY_) {
            clipY_ = minY_;
          }
          if (right_ < clipRight_) {
            clipRight_ = right_;
          }
          if (bottom_ < clipBottom_) {
            clipBottom_ = bottom_;
          }
          sprite_.recordRect(clipX_, clipY_, (short)(clipRight_ - clipX_), (short)(clipBottom_ - clipY_));
        } 
      } else if (node_ == MainCanvas.gameController.canvasState) {
        sprite_.recordRect(x_, y_, w_, h_);
      } 
    } 
  }

  /**
   * Detaching repaints and drops focus while still linked. Attaching links first so that the
   * repaint sees the new ancestors.
   */
  public final void setParent(Container parent) {
    if (this.parent != null) {
      refreshIfAttached(false);
      (this.parent).removeChild(this);
    } 
    this.parent = parent;
    if (parent != null) {
      parent.appendChild(this);
      refreshIfAttached(true);
    } 
  }

  /**
   * True when node is this widget or has it as an ancestor; null gives false.
   */
  public final boolean containsWidget(Widget node) {
    while (node != null) {
      if (node == this) {
        return true;
      }
      node = node.parent;
    } 
    return false;
  }

  /**
   * Hands key ownership to getInteractiveTarget() and passes both owners and their depth
   * difference to moveNode. An owner must already exist, since its depth is read.
   */
  public final void requestFocus() {
    KeyHandler kh_ = MainCanvas.gameController.canvasState;
    Widget new_ = getInteractiveTarget();
    Widget old_ = kh_.owner;
    kh_.owner = new_;
    KeyHandler.moveNode(old_, new_, new_.getDepth() - old_.getDepth());
  }

  public final void postSelected(boolean selected) {
    dispatchEvent(this, -128, selected ? 1 : 0);
  }

  public Widget getInteractiveTarget() {
    return this;
  }

  /**
   * Counts this widget and every ancestor, so a root has depth 1 and its child has depth 2.
   */
  public final int getDepth() {
    Widget node_ = this;
    int depth_ = 0;
    do {
      depth_++;
    } while ((node_ = (node_.parent)) != null);
    return depth_;
  }

  public abstract void paint(Sprite target);

  public boolean handleOwnEvent(Widget source, int idx, int num) {
    return false;
  }

  public boolean handleEvent(Widget source, int idx, int num) {
    return false;
  }

  /**
   * Tries handleOwnEvent then handleEvent on this widget and then on each ancestor, stopping at
   * the first that returns true.
   */
  public final void dispatchEvent(Widget source, int idx, int num) {
    Widget node_ = this;
    do {
      if (node_.handleOwnEvent(source, idx, num)) {
        return;
      }
      if (node_.handleEvent(source, idx, num)) {
        return;
      }
    } while ((node_ = (node_.parent)) != null);
  }

  /**
   * repaintArea skips hidden widgets, so whichever of the two calls runs while visible is the one
   * that records the area.
   */
  public final void updateVisible(boolean visible) {
    if (this.visible != visible) {
      repaintArea();
      this.visible = visible;
      onVisibilityChanged();
      repaintArea();
    } 
  }

  /**
   * Moves this widget to the end of its parent's children unless the first and last child are the
   * same, then repaints. A parent is required.
   */
  public final void reorderInParent() {
    Container container_ = this.parent;
    Widget widget_ = this;
    Container container__ = container_;
    Widget option_ = container_.lastChild;
    if (option_ != container__.firstChild)
    {
      container__.removeChild(widget_);
      container__.appendChild(widget_);
    }
    repaintArea();
  }

  /**
   * setBounds, setSize and setPosition all repaint the old area, change the fields, call
   * onBoundsChanged, then repaint the new area.
   */
  public final void setBounds(short x, short y, short w, short h) {
    repaintArea();
    this.posX = x;
    this.posY = y;
    this.width = w;
    this.height = h;
    onBoundsChanged();
    repaintArea();
  }

  public final void setSize(short w, short h) {
    repaintArea();
    this.width = w;
    this.height = h;
    onBoundsChanged();
    repaintArea();
  }

  public final void setPosition(short x, short y) {
    repaintArea();
    this.posX = x;
    this.posY = y;
    onBoundsChanged();
    repaintArea();
  }

  public final void setBoundsFrom(Bounds r) {
    setBounds(r.rect[0], r.rect[1], r.rect[2], r.rect[3]);
  }

  public final Bounds getBounds() {
    return new Bounds(this.posX, this.posY, this.width, this.height);
  }

  public final ShortPair getSize() {
    return new ShortPair(this.width, this.height);
  }

  /**
   * Last row inside the widget; for example, posY 10 and height 5 give 14.
   */
  public final short getBottom() {
    return (short)(this.posY + this.height - 1);
  }

  /**
   * Adds the parent's screen Y and subtracts its scroll offset, recursing up to the root.
   */
  public final short getScreenY() {
    if (this.parent != null) {
      Widget def_ = this;
      short ver_ = def_.posY;
      ver_ = (short)(ver_ + (def_.parent).getScreenY());
      ver_ = (short)(ver_ - (def_.parent).offsetY);
      return ver_;
    } 
    return this.posY;
  }

  /**
   * Same as getScreenY on the x axis.
   */
  public final short getScreenX() {
    if (this.parent != null) {
      Widget def_ = this;
      short hor_ = def_.posX;
      hor_ = (short)(hor_ + (def_.parent).getScreenX());
      hor_ = (short)(hor_ - (def_.parent).offsetX);
      return hor_;
    } 
    return this.posX;
  }
}
