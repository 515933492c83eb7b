package app.core;

public final class SelectList extends ListLayout {
  /**
   * Index of the selected item, -1 when nothing is selected.
   **/
  public int selected = -1;
  /**
   * Index stored by the last selection.
   **/
  private int lastSelected = -1;
  /**
   * Flags: 0x01 skip unselectable items, 0x02 wrap around at the ends,
   * 0x04 give focus to the item hit by the pointer.
   **/
  private byte flags = 1;
	 
  public SelectList() {
    horizontal = false;
  }
	
  /**
   * Propagate the event - on a hit notification check the target
   * against each child and select the first hit item.
   */
  public final boolean onDispatch(Widget widget, int command, int param) {
    // On command -124 the first child that passes the hit test is selected and -111 is sent; the
    // event is always passed on to the base class afterwards.
    if (-124 == command) {
      for (int i = 0;i < childCount;i++)
        if (getItem(i).hasAncestor(widget)) {
          /* Flag 0x04 decides whether the hit item also receives focus.
          */
          select(i, (flags & 4) != 0);
          dispatchEvent(this, -111, param);
          break;
        }
     }

     return super.onDispatch(widget, command, param);
   }
	
	/**
	 * The items are always meters..
	 */
	final public Meter getItem(int item) { return ((Meter)super.children[item]);}

	/**
	 * @return <code>true</code> when flag 0x02 is set, the selection then wraps around.
	 */
	final public boolean isMultiSelect() { return (flags & 0x02) != 0;}

	/**
	 * @return <code>true</code> when flag 0x01 is set, unselectable items are then skipped.
	 */
	final private boolean findFirstHit() { return (flags & 0x01) != 0;}

	/**
	 * Reads the initial selection and the flags; a negative index selects nothing.
	 */
	public final void load(final ObjectReader in) {
		super.load(in);
		final int item = in.readShort();
		flags = in.readByte();
		// Flags are read before selecting, since the initial selection is not given focus and does
		// not depend on them.
		if (item >= 0) select(item, false);
	}

	/**
	 * @return the resolved selected item, or this list when nothing is selected.
	 */
	public final Widget resolve() {
          return (selected == -1)?this:super.children[selected].resolve();
	}

	/*========================================================================================*/

	/**
	 * Update the visiblity of the scrolling buttons
	 */
	public final void updateArrows() {
          // Without the first toggle nothing is updated; when it exists the second toggle is
          // assumed to exist too.
          if (firstToggle != null)
          if (!isMultiSelect()) {
            final int last = selected;
            final int size = childCount;
            int lower = -1;
            int higher = -1;
            for (int i=0;i<size;i++) {
              if ((lower == -1) && ((Meter) super.children[i]).selected)
                lower = i;
              if ((higher == -1) && ((Meter) super.children[size-i-1]).selected)
                higher = size-i-1;
              // The scan stops once either end has been found, not necessarily both.
              if((lower|higher) != -1) break;
            }
            // The forward toggle shows while a selectable item lies after the selection, the
            // backward one while one lies before it.
            firstToggle.setVisible(last < higher);
            secondToggle.setVisible(last > lower);
          }
          else {
            firstToggle.setVisible(true);
            secondToggle.setVisible(true);
          }
	}

	/*========================================================================================*/

	/**
	 * Move the selection from the current seleted item - scroll to the new one
	 */
	public final void moveSelection(final int delta, final boolean hit) {
		final int old = selected;
		final int size = childCount;
		final boolean multi = isMultiSelect();
		final boolean hitable = findFirstHit();
		int move = selected;
		do {
          // next keeps the unclamped index so the non-wrapping branch can tell that the move ran
          // past an end.
          int next = (move += delta);
          if (move < 0) move = size-1;
          if (move >= size) move = 0;
          // With wrapping, a full circle back to the start item stops the search, so a list with
          // no selectable item cannot loop forever.
          if (multi) { if (move == old) break; }
          else
            if (move != next) {
              // Undo the step that left the range, e.g. size 5, selected 4, delta 1 gives next 5
              // and move back to 4.
              move = next-delta;
              if (move < 0) return;
              /* Without wrapping the move stops at the end; an unselectable
               * end item keeps the current selection.
               */
              if (hitable)
                if (!((Meter)super.children[move]).selected) move = selected;
              break;
            }
		} while (hitable && !((Meter)super.children[move]).selected);
		// A selected value written directly since the last setSelectedIndex call is discarded, so
		// the move starts from a known state.
		if (lastSelected != selected) selected = lastSelected;
		setSelectedIndex(move, true, true, false);
	}

	/*========================================================================================*/

	/**
	 * The list can be navigated with keys:
	 */
	public final boolean handleKey(final int scanCode, final int keyCode) {
		final boolean hitable = findFirstHit();
		for (int i = 0;i < childCount;i++) {
			Meter meter;
			// Without flag 0x01 unselectable items also answer their key.
			if ((meter = getItem(i)).selected || !hitable)
				if (keyCode == meter.alignment) {
					setSelectedIndex(i, true, true, true);
					// Scan code -121 selects and releases the item's press.
					meter.setPressed(scanCode != -121);
					return true;
				}
		}
		return false;
	}

	/*========================================================================================*/

	/**
	 * The base method that actually selects new items, the item will
	 * optionally receive keyboard focus and be activated; the index is
	 * remembered as the last selection.
	 */
	private void setSelectedIndex(final int index, final boolean focus,
		final boolean activate, final boolean force) {

		final int last = selected;
		selected = index;
		if ((last >= 0) && (last != index) && (last < childCount))
			((Meter)super.children[last]).setFocused(false);
		final Meter panel = (Meter)super.children[index];
		anchor.alignTo(panel, false);
		panel.updateHighlight(true, activate, force);
		updateArrows();
		if(focus) panel.requestFocus();
		// Recording the index here lets moveSelection detect a selected field changed from outside
		// and restore the last index set through this method.
		lastSelected = selected;
	}

	/*========================================================================================*/

	/**
	 * Select an item without activating it.
	 * @param item The item to select.
	 * @param activate Whether the item receives focus.
	 */
	final public void select(final int item, final boolean activate) {
		setSelectedIndex(item, activate, false, true);
	}

	/*========================================================================================*/

	/**
	 * @see Widget#scrollBy(int)
	 */
	final public void scrollBy(final int delta) { moveSelection(delta, true);}
}
