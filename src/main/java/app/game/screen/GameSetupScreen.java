/*
 * Builds a setup screen with a title, a subtitle, two meters and an optional two-choice list.
 * start fills both labels from stored text or resource strings. It then reshapes the body when the
 * title wraps or the subtitle overflows, and sets the meter levels. When selectable, start also
 * labels the two options and places the cursor on the initial item; otherwise the list is hidden.
 * onResume binds soft keys 5 and 6 to the two label and value pairs, and attach can clear level
 * flag 27.
 */
package app.game.screen;

import app.core.Widget2;
import app.core.CString;
import app.core.CStrings;
import app.core.ListLayout;
import app.core.Meter;
import app.core.ObjectReader;
import app.core.SelectList;
import app.core.TextLayout;

public final class GameSetupScreen extends GameScreen3 {
	private int titleId;
	private int subtitleId;
	private int firstLabelId;
	private int firstValue;
	private int secondLabelId;
	public int secondValue;
	private boolean selectable;
	private int firstLevel;
	private int secondLevel;
	private int initialSelection;
	/**
	 * Resource slots for the left and right option texts, fixed at 16 and 15 by the constructor.
	 */
	private int leftOptionId;
	private int rightOptionId;
	private boolean notifyOnAttach;
	/**
	 * When non-empty, these replace the resource title or subtitle in start; both begin empty.
	 */
	private CString titleText;
	private CString subtitleText;

	public GameSetupScreen(byte type, int titleId, int subtitleId, int firstLabelId, int firstValue, int secondLabelId, int secondValue, boolean selectable, int firstLevel, int secondLevel, int initialSelection, boolean notifyOnAttach, boolean option) {
		super(type, true);

		this.titleId = titleId;
		this.subtitleId = subtitleId;
		this.firstLabelId = firstLabelId;
		this.firstValue = firstValue;
		this.secondLabelId = secondLabelId;
		this.secondValue = secondValue;
		this.selectable = selectable;
		this.firstLevel = firstLevel;
		this.secondLevel = secondLevel;
		this.initialSelection = initialSelection;
		this.leftOptionId = 16;
		this.rightOptionId = 15;
		this.notifyOnAttach = notifyOnAttach;

		this.titleText = new CString();
		this.subtitleText = new CString();
	}

	public GameSetupScreen(byte type, int titleId, int subtitleId, int firstLabelId, int firstValue, int secondLabelId, int secondValue, boolean selectable, int firstLevel, int secondLevel, int initialSelection) {
		// Builds type 16 from fixed values: title slot 29, subtitle slot 30, label slots 4 and 6
		// with values 0 and 98, not selectable, levels and selection 0, no attach notice.
		this((byte)16, 29, 30, 4, 0, 6, 98, false, 0, 0, 0, false);
	}

	private GameSetupScreen(byte type, int titleId, int subtitleId, int firstLabelId, int firstValue, int secondLabelId, int secondValue, boolean selectable, int firstLevel, int secondLevel, int initialSelection, boolean notifyOnAttach) {
		// Chains to the full constructor with notifyOnAttach false and option true.
		this(type, titleId, subtitleId, firstLabelId, firstValue, secondLabelId, secondValue, selectable, firstLevel, secondLevel, initialSelection, false, true);
	}

	public final void start() {
		super.start();
		SelectList list = (SelectList)this.rootWidget;
		list.select(this.initialSelection, false);
		Widget2 body = (Widget2)this.resources.getSlot(13);
		ListLayout layout = (ListLayout)this.resources.getSlot(4);
		TextLayout label = (TextLayout)this.resources.getSlot(5);
		CString title;
		// Stored text is copied and uppercased; otherwise a copy of the resource string is shown
		// as is.
		if (CStrings.cstrLength(this.titleText.data) > 0) {
			title = new CString();
			title.append(this.titleText);
			GameScreen2.toUpperCase(title);
			label.setText(title);
		} else {
			title = (CString)this.resources.getSlot(this.titleId);
			CString copy = new CString(title);
			label.setText(copy);
		}

		boolean singleLine = !label.isMultiLine();
		// Read now, before label is reused for the subtitle.
		short titleHeight = label.height;
		// 見出しが複数行なら一行分ずつ位置と高さをずらす
		if (!singleLine) {
			// Each piece moves by the same 19 pixels. The layout rises 19 and grows 19 so its
			// bottom stays put, while the anchor bar and the list drop 19 and the body gains 19.
			layout.setPosition(layout.x, (short)(layout.y - 19));
			layout.setSize(layout.width, (short)(layout.height + 19));
			Widget2 bar = layout.anchor;
			bar.setPosition(bar.x, (short)(bar.y + 19));
			list.setPosition(list.x, (short)(list.y + 19));
			body.setSize(body.width, (short)(body.height + 19));
		}

		label = (TextLayout)this.resources.getSlot(6);
		CString subtitle;
		if (CStrings.cstrLength(this.subtitleText.data) > 0) {
			subtitle = new CString();
			subtitle.append(this.subtitleText);
			GameScreen2.toUpperCase(subtitle);
			label.setText(subtitle);
		} else {
			subtitle = new CString();
			subtitle.append((CString)this.resources.getSlot(this.subtitleId));
			label.setText(subtitle);
		}

		// Without a choice, both meters show the first value.
		if (!this.selectable) {
			this.firstLevel = this.firstValue;
			this.secondLevel = this.firstValue;
		}

		Meter meter = (Meter)this.resources.getSlot(7);
		meter.flags = (byte)this.firstLevel;
		meter = (Meter)this.resources.getSlot(8);
		meter.flags = (byte)this.secondLevel;
		// Example: a wrapped title of height 38 gives 187, so a 160-high subtitle in a 120-high
		// body grows it to 187. With a single-line title, 149 is too small and the body keeps its
		// size.
		int bodyHeight = 149;
		if (!singleLine) {
			bodyHeight = 149 + titleHeight;
		}

		if (label.height > body.height && bodyHeight >= label.height) {
			body.setSize(body.width, (short)bodyHeight);
			if (this.selectable) {
				// Pins the list to the bottom of the layout.
				list.setPosition(list.x, (short)(layout.height - list.height));
			}
		}

		if (this.selectable) {
			label = (TextLayout)this.resources.getSlot(9);
			title = (CString)this.resources.getSlot(this.leftOptionId);
			CString left = new CString(title);
			label.setText(left);
			label = (TextLayout)this.resources.getSlot(10);
			subtitle = (CString)this.resources.getSlot(this.rightOptionId);
			CString right = new CString(subtitle);
			label.setText(right);
			// The cursor is created and the screen marked ready before the cursor is placed on the
			// selected item, with the row measured against a width of 206.
			this.ensureCursor();
			super.ready = true;
			int cursorPos = layoutRow(list, measureWidth(list), 206, 0);
			this.cursor.placeSprites(list.getItem(list.selected), null, cursorPos, -1, false);
			layout.updateLayout();
			list.setVisible(this.selectable);
		} else {
			// Without the option list, the body gains another 19 pixels and the list stays hidden.
			body.setSize(body.width, (short)(body.height + 19));
			layout.updateLayout();
			list.setVisible(this.selectable);
		}
	}

	/**
	 * Both labels come from menu resource 7: key 5 gets the first label and value, key 6 the
	 * second.
	 */
	public final void onResume() {
		ObjectReader labels = GameScreen2.getInstance().getMenuVisible((byte)7);
		CString text = (CString)labels.getSlot(this.firstLabelId);
		this.setSoftKey(5, text, this.firstValue);
		text = (CString)labels.getSlot(this.secondLabelId);
		this.setSoftKey(6, text, this.secondValue);
	}

	public final void attach() {
		super.attach();
		// Runs after the base attach, and only for screens built with notifyOnAttach.
		if (this.notifyOnAttach) {
			GameScreen2.getInstance().setLevelFlag(27, 0);
		}

	}
}
