package app.game.screen;

import app.core.Panel;
import app.core.Point;
import app.core.SelectList;

public class MenuScreen extends BaseScreen {
	private boolean repeatOnEnd;

	public MenuScreen(byte type, boolean repeatOnEnd) {
		super(type);
		this.repeatOnEnd = repeatOnEnd;
	}

	public final void flushInput() {
	}

	public void start() {
		// Screen 13 removes item 6 from the list and moves later items up one slot, each 19 pixels
		// tall.
		if (this.screenType == 13) {
			GameController controller = GameController.getInstance();
			controller.width = 0;
			int index = 6;
			SelectList list = (SelectList)this.content;
			list.children[index].setVisible(false);
			--list.childCount;

			// 隠した項目の後ろを詰めて並べ直す
			for(index = 6; index < list.childCount; ++index) {
				list.children[index] = list.children[index + 1];
				list.children[index].setPosition((short)0, (short)(index * 19));
			}

			list.relayout();
		}

		if (this.repeatOnEnd) {
			this.ensureCursor();
			this.ready = true;
		}

		SelectList menu = (SelectList)this.content;
		menu.select(0, false);
		Panel first = (Panel)menu.getChild(0);
		Point extent = new Point();
		first.measure(extent, menu.getEntry(menu.childCount - 1), true);
		short height = (short)(first.height + extent.coords[1]);
		// The first entry grows only if the measured extra is positive and still fits within the
		// menu height.
		if (extent.coords[1] > 0 && height <= menu.height) {
			first.setSize(first.width, height);
		}

		menu.relayout();
		super.start();
	}

	public void release() {
		super.release();
	}
}
