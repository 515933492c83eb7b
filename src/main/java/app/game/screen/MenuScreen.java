/*
 * Prepares a vertical select menu: type 13 drops item 6, a cursor is set up when repeatOnEnd is
 * true, the first item is stretched toward the menu height, and the base start runs last.
 */
package app.game.screen;

import app.core.Widget2;
import app.core.Point;
import app.core.SelectList;

public class MenuScreen extends GameScreen3 {
	private boolean repeatOnEnd;

	public MenuScreen(byte type, boolean repeatOnEnd) {
		super(type);
		this.repeatOnEnd = repeatOnEnd;
	}

	public final void flushInput() {
	}

	public void start() {
		if (this.screenType == 13) {
			int index = 6;
			SelectList list = (SelectList)this.rootWidget;
			list.children[index].setVisible(false);
			--list.childCount;

			// 隠した項目の後ろを詰めて並べ直す
			for(index = 6; index < list.childCount; ++index) {
				list.children[index] = list.children[index + 1];
				list.children[index].setPosition((short)0, (short)(index * 19));
			}

			list.updateLayout();
		}

		if (this.repeatOnEnd) {
			this.ensureCursor();
			this.ready = true;
		}

		SelectList menu = (SelectList)this.rootWidget;
		menu.select(0, false);
		Widget2 first = (Widget2)menu.getChild(0);
		Point extent = new Point();
		// values[1] is the vertical align offset up to the last item; the first item grows by it
		// only when it is positive and the result fits the menu height.
		first.computeAlignOffset(extent, menu.getItem(menu.childCount - 1), true);
		short height = (short)(first.height + extent.values[1]);
		if (extent.values[1] > 0 && height <= menu.height) {
			first.setSize(first.width, height);
		}

		menu.updateLayout();
		super.start();
	}

	public void release() {
		super.release();
	}
}
