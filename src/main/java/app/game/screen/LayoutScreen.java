/*
 * Shows a five-row score table in two modes picked by the list selection. slots holds ten text
 * cells, loaded in initialize and dropped in release, so fillTable works only between the two.
 * start picks the list item matching the current game's mode, places the cursor and scrolls the
 * table for a low rank. queueCommand clears the highlighted rank on command 2.
 */
package app.game.screen;

import app.core.Coder;
import app.core.Widget2;
import app.core.CString;
import app.core.ListLayout;
import app.core.Meter;
import app.core.ObjectReader;
import app.core.SelectList;
import app.core.TextLayout;
import app.core.Widget;

public final class LayoutScreen extends GameScreen3 {
	private TextLayout[] slots;

	public LayoutScreen(byte type) {
		// Always builds screen type 17; the argument is not passed on.
		super((byte)17);
	}

	// スコア表の名前と得点を埋め、自分の順位の行を強調する
	private void fillTable() {
		GameScreen2 controller = GameScreen2.getInstance();
		SelectList list = (SelectList)this.rootWidget;
		// List item 0 shows mode 1 scores and any other item shows mode 2.
		int mode = list.selected == 0 ? 1 : 2;
		GemModel game = controller.getCurrentGame();
		int rank = controller.getSelectedRank();

		for(int row = 0; row < 5; ++row) {
			CString name = new CString();
			name.append(controller.getScoreName(row, mode));
			// Names are trimmed to the cell width in the cell's font; slot row + 5 holds the
			// matching score.
			GameScreen2.trimText(name, this.slots[row].width, this.slots[row].source);
			this.slots[row].setText(name);
			this.slots[row + 5].setText(new CString(controller.getScore(row, mode)));
		}

		// Highlighting needs a selected rank, a current game and non-default scores. The style
		// from slot 2 is used when the shown mode matches the game's, otherwise slot 1, and it is
		// set on the first three cells of the rank's row.
		if (rank != -1 && game != null && !controller.isDefaultScores()) {
			boolean sameMode = mode == game.getMode();
			ObjectReader styles = GameScreen2.getInstance().getMenuVisible((byte)3);
			Coder style;
			if (sameMode) {
				style = (Coder)styles.getSlot(2);
			} else {
				style = (Coder)styles.getSlot(1);
			}

			ListLayout table = (ListLayout)this.resources.getSlot(5);
			Widget2 line = (Widget2)table.children[rank];

			for(int column = 0; column < 3; ++column) {
				((TextLayout)line.getChild(column)).setSource(style);
			}
		}
	}

	public final boolean setEnabledFor(int key, boolean released) {
		// A release of key 18 is turned into command 92 instead of reaching the base handler.
		if (released && key == 18) {
			this.queueCommand(92);
			return true;
		} else {
			return super.setEnabledFor(key, released);
		}
	}

	public final boolean onEvent(Widget source, int event, int value) {
		// Event -127 with value 1 refills the table before the base handler sees it.
		if (event == -127 && value == 1) {
			this.fillTable();
		}

		return super.onEvent(source, event, value);
	}

	public final void queueCommand(int command) {
		int rank = GameScreen2.getInstance().getSelectedRank();
		if (rank != -1) {
			// With a rank selected, command 2 clears it to -1; 92 and other commands keep it.
			if (command != 92) {
				if (command == 2) {
					GameScreen2.getInstance().setSelectedRank(-1);
				}
			}
		}

		super.queueCommand(command);
	}

	public final void initialize() {
		// Cells come from resources 7 to 16: indexes 0 to 4 are names and 5 to 9 are scores. They
		// are filled before the base initialize.
		this.slots = new TextLayout[10];

		for(int index = 0; index < 10; ++index) {
			this.slots[index] = (TextLayout)this.resources.getSlot(7 + index);
		}

		super.initialize();
	}

	public final void release() {
		if (this.slots != null) {
			for(int index = 0; index < 10; ++index) {
				this.slots[index] = null;
			}

			this.slots = null;
		}

		super.release();
	}

	public final void start() {
		super.start();
		SelectList list = (SelectList)this.rootWidget;
		// Mode 1, or no game, stays on item 0 and fills the table here; any other mode switches to
		// item 1.
		list.select(0, true);
		GameScreen2 controller = GameScreen2.getInstance();
		GemModel game = controller.getCurrentGame();
		if (game != null && game.getMode() != 1) {
			list.select(1, true);
		} else {
			this.fillTable();
		}

		Meter entry = list.getItem(list.selected);
		int cursorPos = layoutRow(list, measureWidth(list), 206, 0);
		this.ensureCursor();
		this.cursor.placeSprites(list.getItem(list.selected), null, cursorPos, -1, false);
		// The rank is 1-based here, so a controller value of -1 becomes 0 and skips scrolling.
		int rank = controller.getSelectedRank() + 1;
		// 下位の順位ならスコア表をスクロールして見えるようにする
		if (rank > 0) {
			if (!controller.isDefaultScores()) {
				// Only ranks of 6 or more scroll, and then rank + 3 < 5 never holds. The offset
				// becomes rank - 6 + 5 - rank = -1; for example, rank 7 gives 1, then -1, then -19
				// pixels.
				int offset = rank - 6;
				if (offset >= 0) {
					Widget2 table = (Widget2)this.resources.getSlot(4);

					if (rank + 3 < 5) {
						offset += 3;
					} else {
						offset += 5 - rank;
					}

					offset *= 19;

					table.setOffset((short)0, (short)offset);
					((ListLayout)entry.getOwner()).updateLayout();
				}
			}
		}

	}
}
