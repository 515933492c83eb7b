/*
 * Implements a scrollable list of widgets placed in an inner container. It reads its arrows,
 * container, layout flags and items from a decoder. It then keeps the container's scroll offsets
 * and the two arrow widgets in step with the items. Direction events either move focus between the
 * arrows or scroll by one item or one paragraph step. Each scroll is followed by an arrow update
 * and a -111 event dispatched upward.
 */
package app.engine;

public class ListMenu
  extends Container
{
  /**
   * Array size read from the stream. Only the first itemCount slots are filled.
   */
  private int capacity;
  public int itemCount;
  public Widget[] items;
  public Checkbox prevArrow;
  public Checkbox nextArrow;
  public Container container;
  public boolean vertical = true;
  /**
   * When set and the items fit, alignScroll centres them instead of aligning the first item to the
   * leading edge.
   */
  private boolean centered;

  public void readState(ObjectDecoder menu) {
    super.readState(menu);
    this.prevArrow = (Checkbox)menu.readObject((byte)97, true, false);
    this.nextArrow = (Checkbox)menu.readObject((byte)97, true, false);
    this.container = (Container)menu.readObject((byte)68, true, false);
    this.vertical = menu.readBoolean();
    this.centered = menu.readBoolean();
    this.itemCount = menu.readIntValue();
    this.capacity = menu.readIntValue();
    // itemCount must be at most capacity, or the loop below indexes past the array.
    this.items = new Widget[this.capacity];
    int i;
    for (i = 0; i < this.itemCount; i++) {
      Widget item_ = (Widget)menu.readObject((byte)67, true, false);
      this.items[i] = item_;
    } 
    // The scroll position is computed only once every item is known.
    alignScroll();
  }

  /**
   * -114 realigns and -128 enables or disables both arrows without consuming the event. -125 from
   * inside an arrow with num 0 or 3 reports -111, and -121, -120 and -119 are direction events.
   * Anything else falls through to the container's handler.
   */
  public boolean handleEvent(Widget source, int idx, int num) {
    if (idx == -114) {
      alignScroll();
      return true;
    } 
    if (idx == -128) {
      boolean enabled_ = (num != 0);
      if (this.prevArrow != null) {
        this.prevArrow.setSelected(enabled_);
        this.nextArrow.setSelected(enabled_);
      } 
      return false;
    } 
    if (idx == -125) {
      boolean prev_ = (this.prevArrow != null && this.prevArrow.containsWidget(source));
      boolean next_ = (this.nextArrow != null && this.nextArrow.containsWidget(source));
      if ((0 == num || 3 == num) && (prev_ || next_)) {
        dispatchEvent(this, -111, 1);
      }
    } else if (idx == -121 || idx == -120 || idx == -119) {
      int dir;
      if (this.vertical) {
        // Vertical lists react to num 1 and 2, horizontal ones to 3 and 4. Any other value gives
        // dir 0.
        dir = (num == 1) ? -1 : ((num == 2) ? 1 : 0);
      } else {
        dir = (num == 3) ? -1 : ((num == 4) ? 1 : 0);
      } 
      if (dir != 0) {
        // An empty list consumes direction events and does nothing.
        if (this.itemCount <= 0) {
          return true;
        }
        // With arrows, dir 1 focuses prevArrow and dir -1 focuses nextArrow, passing false only
        // for -121. Without arrows, -121 reports -111 instead.
        if (this.prevArrow != null) {
          (dir == 1 ? this.prevArrow : this.nextArrow).setFocused((-121 != idx));
        } else if (-121 == idx) {
          dispatchEvent(this, -111, 1);
        } 

        // Only -119 actually scrolls.
        if (idx == -119)
        {
          moveFocus(dir);
        }

        return true;
      } 
      // Direction events with dir 0 reach the subclass hook before the container's handler.
      if (handleCustomEvent(idx, num))
      {
        return true;
      }
    } 
    return super.handleEvent(source, idx, num);
  }

  /**
   * Subclass hook; returning true consumes the event.
   */
  public boolean handleCustomEvent(int eventType, int idx) {
    return false;
  }

  /**
   * Returns the first visible item inside the container, falling back to item 0. Callers check
   * itemCount above zero first.
   */
  private Widget findFirstVisible() {
    Widget[] list_ = this.items;
    for (int i = 0; i < this.itemCount; i++) {
      if (list_[i].visible && this.container.containsWidget(list_[i].parent)) {
        return list_[i];
      }
    } 
    return list_[0];
  }

  /**
   * Mirror of findFirstVisible from the end, falling back to the last item.
   */
  private Widget findLastVisible() {
    Widget[] list_ = this.items;
    for (int i = this.itemCount - 1; i >= 0; i--) {
      if (list_[i].visible && this.container.containsWidget(list_[i].parent)) {
        return list_[i];
      }
    } 
    return list_[this.itemCount - 1];
  }

  public final void alignScroll() {
    if (this.itemCount > 0) {
      Widget first = findFirstVisible();
      Widget last = findLastVisible();

      Container grid = this.container;

      // Whether the visible items span more than the container
      int coder_ = this.vertical ? ((((short)(findLastVisible().getScreenY() + (findLastVisible()).height - findFirstVisible().getScreenY())) > this.container.height) ? 1 : 0) : ((((short)(findLastVisible().getScreenX() + (findLastVisible()).width - findFirstVisible().getScreenX()) > this.container.width) ? 1 : 0));

      // Starts from the container's current offsets; only the list's own axis is changed below.
      short previousSize_ = this.container.offsetX;
      short mask_ = this.container.offsetY;

      if (this.centered && coder_ == 0) {
        if (this.vertical) {
          // Centring example: height 100, first.posY 0 and last bottom 59 give -(41)/2 = -20,
          // which shifts the content down 20 and leaves 20 free at each end.
          mask_ = (short)(-(this.container.height + first.posY - last.getBottom()) / 2);
        } else {
          previousSize_ = (short)(-(this.container.width + first.posX - (short)(last.posX + last.width - 1)) / 2);
        }
      }
      else if (this.vertical) {
        // Otherwise the first item is scrolled to the container's leading edge.
        mask_ = first.posY;
      } else {
        previousSize_ = first.posX;
      } 
      grid.setPosition2(previousSize_, mask_);
    } 
    // Arrow state is refreshed even for an empty list.
    refreshScrollState();
  }

  /**
   * Shows both arrows when computeOffset gives a nonzero value on either axis for the first or
   * last visible item, and hides them otherwise. It then updates which arrow is active.
   */
  public final void refreshScrollState() {
    ListMenu menu_ = this;
    if (menu_.prevArrow != null) {
      boolean active_ = false;
      if (menu_.itemCount > 0) {
        // One pair serves both calls, so each result is read into booleans before the second call
        // overwrites it.
        ShortPair offsets_ = new ShortPair();
        menu_.container.computeOffset(offsets_, menu_.findFirstVisible(), false);
        boolean filtered_ = (offsets_.coords[0] == 0);
        boolean maxValue_ = (offsets_.coords[1] == 0);
        menu_.container.computeOffset(offsets_, menu_.findLastVisible(), true);
        boolean foregroundColor_ = (offsets_.coords[0] == 0);
        boolean backgroundColor_ = (offsets_.coords[1] == 0);
        active_ = (!filtered_ || !maxValue_ || !foregroundColor_ || !backgroundColor_);
      } 

      menu_.prevArrow.updateVisible(active_);
      menu_.nextArrow.updateVisible(active_);
    } 
    updateScrollArrows();
  }

  /**
   * nextArrow is active when the first visible item's second coordinate is negative. prevArrow is
   * active when the last item's is positive. Both checks use the second coordinate whatever the
   * orientation.
   */
  public void updateScrollArrows() {
    if (this.prevArrow != null && this.itemCount > 0) {
      ShortPair arrow = new ShortPair();

      this.container.computeOffset(arrow, findFirstVisible(), false);
      this.nextArrow.setActive((arrow.coords[1] < 0));

      this.container.computeOffset(arrow, findLastVisible(), true);
      this.prevArrow.setActive((arrow.coords[1] > 0));
    } 
  }

  /**
   * Subclasses may override this to change how -119 scrolls.
   */
  public void moveFocus(int dir) {
    moveSelection(dir, true);
  }

  /**
   * Going forward picks the first visible item with a positive offset on the list's axis; going
   * back picks the last with a negative one. The container then moves by a paragraph's base width
   * or aligns to that item. Nothing happens if no item qualifies.
   */
  public void moveSelection(int dir, boolean shift) {
    int i;
    int v_ = -1;
    ShortPair coord_ = new ShortPair();
    Widget[] nodes_ = this.items;

    if (dir == 1) {
      for (i = 0; i < this.itemCount; i++) {
        this.container.computeOffset(coord_, nodes_[i], true);
        if ((!this.vertical || coord_.coords[1] > 0) && (
          this.vertical || coord_.coords[0] > 0)) {
          Widget option_ = nodes_[i];
          if (option_.visible) {
            v_ = i;
            break;
          } 
        } 
      } 
    } else {
      for (i = this.itemCount - 1; i >= 0; i--) {
        this.container.computeOffset(coord_, nodes_[i], false);
        if ((!this.vertical || coord_.coords[1] < 0) && (
          this.vertical || coord_.coords[0] < 0)) {
          Widget option_ = nodes_[i];
          if (option_.visible) {
            v_ = i;
            break;
          } 
        } 
      } 
    } 

    if (v_ >= 0) {
      // For example, a paragraph breaker with base width 12 and dir -1 moves the container by (0,
      // -12) instead of aligning.
      if (nodes_[v_] instanceof ParagraphBreaker) {
        short size_ = ((ParagraphBreaker)nodes_[v_]).getBaseWidth();
        this.container.move((short)0, (short)(dir * size_));
      } else {
        this.container.alignTo(nodes_[v_], (dir == 1));
      } 

      updateScrollArrows();
      dispatchEvent(this, -111, 0);
    } 
  }
}
