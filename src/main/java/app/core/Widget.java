/*
 * Base of a widget tree: each widget has a Widget2 parent, coordinates relative to it, and a place
 * in its parent's singly linked child list through next. A tree is on screen only when its topmost
 * ancestor is Game.context.state, which holds the focused widget in board. Geometry and visibility
 * changes call repaint before and after, so both the old and new area are queued on the painter.
 * Events bubble from a widget up through its ancestors until one handles them.
 */
package app.core;

public abstract class Widget extends LayoutListener {

	public Widget2 parent;
	public short x;
	public short y;
	public short width;
	public short height;
	/*
	 * Next sibling in the parent's child list
	 */
	public Widget next;
	/*
	 * Flag: visible
	 */
	public boolean visible = true;

	/*
	 * Reparents the widget
	 */
	public void setParent(Widget2 parent) {
		// Detaching calls updateFocus(false) before removeChild, so its repaint still sees the old
		// ancestors; after attaching, updateFocus(true) runs under the new ones.
		Widget2 self = this.parent;
		if (self != null) {
			updateFocus(false);
			self.removeChild(this);
		}

		this.parent = parent;
		if (parent != null) {
			parent.appendChild(this);
			updateFocus(true);
		}
	}

	public final void requestFocus() {
		GameState state = Game.context.state;
		// resolve lets a subclass hand focus to another widget; the old focus must be non-null,
		// since its depth is taken.
		Widget newFocus = this.resolve();
		Widget previousFocus = state.board;

		state.board = newFocus;
		GameState.notifyRange(previousFocus, newFocus, newFocus.getDepth()
				- previousFocus.getDepth());
	}

	public final void notifyFocus(boolean gained) {
		Widget self = this;
		// Sends this widget as the event with code -128 and 1 for gained or 0 for lost, bubbling
		// up from here.
		self.dispatchEvent(self, -128, gained ? 1 : 0);
	}

	public Widget resolve() {
		return this;
	}

	public final boolean hasAncestor(Widget target) {
		// True when target is this widget or lies below it: the walk goes up from target, not from
		// this widget, and ends false past the top.
		Widget self = this;

		do {
			if (target == null) {
				return false;
			}
			if (target == self) {
				return true;
			}
			target = target.parent;
		} while (true);
	}

	/*
	 * Gets the widget's depth
	 */
	public final int getDepth() {
		int depth = 0;
		Widget current = this;

		do {
			depth++;
			current = current.parent;
		} while (current != null);

		return depth;
	}

	/*
	 * Event processing
	 */
	public final void dispatchEvent(Widget event, int param1, int param2) {
		// Each widget gets onEvent, then onDispatch; the first to return true stops the walk, and
		// if none does it ends after the root.
		Widget current = this;

		do {
			if (current.onEvent(event, param1, param2)) {
				return;
			}
			if (current.onDispatch(event, param1, param2)) {
				return;
			}
			current = current.parent;
		} while (current != null);
	}

	public boolean onEvent(Widget widget, int param1, int param2) {
		return false;
	}

	public boolean onDispatch(Widget widget, int param1, int param2) {
		return false;
	}

	/*
	 * Sets the display rect
	 */
	public final void setBounds(short x, short y, short width, short height) {
		Widget self = this;

		self.repaint();
		self.x = x;
		self.y = y;
		self.width = width;
		self.height = height;

		self.onBoundsChanged();
		self.repaint();
	}

	public final void setBounds(Rect rect) {
		Widget self = this;
		self.setBounds(rect.values[0], rect.values[1], rect.values[2],
				rect.values[3]);
	}

	public final Rect getBounds() {
		return new Rect(this.x, this.y, this.width, this.height);
	}

	public final Point getPosition() {
		return new Point(getAbsoluteX(), getAbsoluteY());
	}

	/*
	 * Set position
	 */
	public final void setPosition(short x, short y) {
		repaint();
		this.x = x;
		this.y = y;
		onBoundsChanged();
		repaint();
	}

	public final short getAbsoluteY() {
		Widget2 widget2 = this.parent;

		if (widget2 == null) {
			return this.y;
		}

		// The parent's offset shifts its children: a parent at absolute y 50 with offsetY 20 puts
		// a child at y 30 on 60.
		return (short) (this.y + widget2.getAbsoluteY() - widget2.offsetY);
	}

	public final short getAbsoluteX() {
		Widget2 widget2 = this.parent;

		if (widget2 == null) {
			return this.x;
		}

		return (short) (this.x + widget2.getAbsoluteX() - widget2.offsetX);
	}

	public final void setSize(short width, short height) {
		Widget self = this;
		self.repaint();
		self.width = width;
		self.height = height;
		self.onBoundsChanged();
		self.repaint();
	}

	public final void setVisible(boolean visible) {
		Widget self = this;
		// repaint does nothing while hidden, so the repaint before the change covers hiding and
		// the one after covers showing.
		if (self.visible != visible) {
			self.repaint();
			self.visible = visible;
			self.onStateChanged();
			self.repaint();
		}
	}

	/*
	 * Moves to the last widget of the parents
	 */
	public final void moveToBack() {
		Widget self = this;
		Widget2 parent = self.parent;
		// With one child there is nothing to reorder; the widget must have a parent.
		if (parent.lastChild != parent.firstChild) {
			parent.removeChild(self);
			parent.appendChild(self);
		}
		self.repaint();
	}

	/*
	 * Moves to the first widget of the parent
	 */
	public final void moveToFront() {
		Widget self = this;
		Widget2 parent = self.parent;
		if (parent.lastChild != parent.firstChild) {
			parent.removeChild(self);
			self.next = parent.firstChild;
			parent.firstChild = self;
		}
		self.repaint();
	}

	/*
	 * Moves this widget directly in front of the given sibling in the list
	 */
	public final void moveAfter(Widget widget) {
		Widget self = this;
		Widget2 parent = self.parent;

		// Skipped for an only child or when given itself; if widget was first, this widget becomes
		// firstChild.
		if (parent.lastChild != parent.firstChild && self != widget) {
			parent.removeChild(self);

			Widget prev = parent.findPrevious(widget);
			self.next = widget;
			if (prev != null) {
				prev.next = self;
			} else {
				parent.firstChild = self;
			}
		}

		self.repaint();
	}

	public void onFocusChanged(boolean focused) {
		if (!focused) {
			GameState state = Game.context.state;
			// Losing focus while holding it makes the state choose a new focus.
			if (state.board == this) {
				state.requestFocus();
			}
		}
	}

	public final void repaint() {
		Widget self = this;

		if (self.visible) {
			RectPainter painter = GameHolder.instance;

			short left = self.x;
			short top = self.y;
			short width = self.width;
			short height = self.height;

			Widget2 parent;
			if ((parent = self.parent) != null) {
				Widget root = self;
				short offsetX = 0;
				short offsetY = 0;

				// Sum up the offsets of all ancestors and find the root
				for (; parent != null; parent = parent.parent) {
					// A hidden ancestor hides this widget too, so nothing is queued.
					if (!parent.visible) {
						return;
					}

					offsetX = (short) (offsetX + parent.x - parent.offsetX);
					offsetY = (short) (offsetY + parent.y - parent.offsetY);
					root = parent;
				}

				// Only the current state's tree is on screen; the sums give this widget's absolute
				// origin, and parentLeft and parentTop the parent's absolute corner.
				if (Game.context.state == root) {
					short clipLeft = (short) (left + offsetX);
					short clipTop = (short) (top + offsetY);
					short parentLeft = (short) (offsetX + self.parent.offsetX);
					short parentTop = (short) (offsetY + self.parent.offsetY);
					short parentWidth = self.parent.width;
					short parentHeight = self.parent.height;

					int parentRight = parentLeft + parentWidth;
					int right = clipLeft + width;
					int parentBottom = parentTop + parentHeight;
					int bottom = clipTop + height;

					// Clip against the direct parent's visible area
					if (parentLeft > clipLeft) {
						clipLeft = parentLeft;
					}
					if (parentTop > clipTop) {
						clipTop = parentTop;
					}
					if (parentRight < right) {
						right = parentRight;
					}
					if (parentBottom < bottom) {
						bottom = parentBottom;
					}

					// A parent at (10, 10) sized 50 by 50 and a child box at (40, 40) sized 30 by
					// 30 queue a 20 by 20 box at (40, 40).
					painter.addBox(clipLeft, clipTop, (short) (right - clipLeft),
							(short) (bottom - clipTop));
				}
				return;
			}

			// A widget without a parent is drawn only when it is the state itself.
			if (self == Game.context.state) {
				painter.addBox(left, top, width, height);
			}
		}
	}

	public abstract void paint(RectPainter board);

	public void load(ObjectReader stream) {
		Widget self = this;

		self.x = stream.readShort();
		self.y = stream.readShort();
		self.width = stream.readShort();
		self.height = stream.readShort();

		int flags = stream.readByte();
		self.visible = (flags & 1) != 0;
	}

	public void handleCommand(int id, boolean originalValue, LayoutNode node) {
		Widget self = this;

		// true applies values from node to this widget, false copies this widget's values into
		// node; ids 1 to 5 cover position, size, centred size, bounds and visibility, and other
		// ids go to LayoutListener.handleCommand.
		if (originalValue) {
			short newX = 0;
			short newY = 0;
			if (id == 1 || id == 2 || id == 3) {
				int[] _values = node.bounds;
				// When hiddenFlag is nonzero each value is bounds[i] plus bounds[i + 4].
				newX = ((node).hiddenFlag != 0) ? (short) (_values[0] + _values[4]) : (short) _values[0];
				newY = ((node).hiddenFlag != 0) ? (short) (_values[1] + _values[5]) : (short) _values[1];
			}

			switch (id) {
			case 1:
				self.setPosition(newX, newY);
				return;
			case 2:
				self.setSize(newX, newY);
				return;
			case 3:
				// Keeps the centre: x 10 and width 20 resized to width 10 moves x to 15.
				self.setBounds((short) (self.x + (self.width >> 1) - (newX >> 1)),
						(short) (self.y + (self.height >> 1) - (newY >> 1)),
						newX,
						newY);
				return;
			case 4: {
				int[] _values = node.bounds;
				self.setBounds(
						(node.hiddenFlag != 0) ? (short) (_values[0] + _values[4]) : (short) _values[0],
						(node.hiddenFlag != 0) ? (short) (_values[1] + _values[5]) : (short) _values[1],
						(node.hiddenFlag != 0) ? (short) (_values[2] + _values[6]) : (short) _values[2],
						(node.hiddenFlag != 0) ? (short) (_values[3] + _values[7]) : (short) _values[3]
						);
				return;
			}
			case 5: {
				int[] _values = node.bounds;
				self.setVisible((((node.hiddenFlag != 0) ? _values[0] + _values[4] : _values[0]) & 1) != 0);
				return;
			}
			default:
				break;
			}
		} else {
			switch (id) {
			case 1:
				node.setOffset(self.x, self.y);
				return;
			case 2:
			case 3:
				node.setOffset(self.width, self.height);
				return;
			case 4: {
				int[] _values = node.bounds;
				_values[4] = self.x;
				_values[5] = self.y;
				_values[6] = self.width;
				_values[7] = self.height;
				return;
			}
			case 5:
				node.bounds[4] = self.visible ? 1 : 0;
				return;
			default:
				break;
			}
		}

		super.handleCommand(id, originalValue, node);

	}

	public void onStateChanged() {

	}

	public void onBoundsChanged() {

	}

	private void updateFocus(boolean focused) {
		Widget self = this;
		Widget current = self;
		Widget parent;

		// Walks to the topmost ancestor; only a tree rooted at the current state is repainted and
		// told of the focus change.
		do {
			parent = current;
		} while ((current = current.parent) != null);

		if (parent == Game.context.state) {
			self.repaint();
			self.onFocusChanged(focused);
		}
	}
}
