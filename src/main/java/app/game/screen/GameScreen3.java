/*
 * Drives one menu screen whose widgets come from an ObjectReader chosen by screenType. update
 * polls until that reader is ready, then runs initialize, start and onResume in that order. Entry
 * and exit animations use the shared timeline and a fade on a private Container, and update checks
 * the exiting and dismissing flags each tick to follow them. onEvent restyles Meter items and
 * routes key and select events to handleKey, where a command either changes GameScreen2 settings
 * or is queued. A queued command waits in pendingCommand until the exit animation ends, or runs at
 * once if no content was built; leave then releases the screen and passes the command to
 * GameScreen2.handleCommand.
 */
package app.game.screen;

import app.core.Focus;
import app.core.Container;
import app.core.ObjectReader;
import app.core.TextLayout;
import app.core.LayoutListener;
import app.core.CString;
import app.core.CStrings;
import app.core.Coder;
import app.core.Envelope;
import app.core.Widget;
import app.core.SelectList;
import app.core.Meter;
import app.core.TextLayer;
import app.core.Fixed;
import app.core.GameState;
import app.core.ListLayout;
import app.core.FrameWidget;
import app.core.GameScreen;
import app.core.Widget2;

/**
 * Most widget fields are null until initialize and start run, and release sets them to null again.
 */
public class GameScreen3 extends Focus {
	public Widget rootWidget;
	public ObjectReader resources;
	public byte screenType;
	public Widget2 content;
	/**
	 * Caret sprite. ensureCursor creates it on first use and release frees it; the closing state
	 * waits on its isFinished.
	 */
	public LevelScene cursor;
	public Meter leftItem;
	public Meter rightItem;
	public TextLayout leftIcon;
	public TextLayout rightIcon;
	public boolean ready;
	public boolean active;
	/**
	 * Set by showOverlay once a command is queued; update then waits for the timeline and the fade
	 * to finish before calling leave.
	 */
	public boolean dismissing;
	private boolean animated;
	public MenuController timeline;
	private Container layout;
	private TextLayer leftPanel;
	private TextLayer rightPanel;
	/**
	 * Counts delta time since startFade; advanceFade clears fading once the count reaches 200.
	 */
	private int fadeTicks;
	private boolean fading;
	public boolean paused;
	/**
	 * Set by handleKey(4) after the cursor reset. When the cursor finishes, update calls
	 * handleKey(4) again, and because closing is still true that second call runs the selected
	 * item's command.
	 */
	private boolean closing;
	/**
	 * Command to pass to GameScreen2.handleCommand when leaving. queueCommand starts the exit only
	 * while this is 0; later calls just overwrite it.
	 */
	private int pendingCommand = 0;
	/**
	 * True while start's type-13 intro runs with the widgets hidden; update's exiting branch
	 * restores them and clears it.
	 */
	private boolean busy;
	/**
	 * Set while the entry animation runs; update clears it and then calls refresh.
	 */
	private boolean exiting;
	/**
	 * Set by handleKey(6); update then adds delta to repeatTicks and calls GameState.advance once
	 * the total is not negative.
	 */
	private boolean repeating;
	private int repeatTicks;

	public GameScreen3(byte type) {
		this(type, true);
	}

	/**
	 * active records whether GameScreen2 was ready at construction; handleNavigation forwards a
	 * value-0 event only when it is set.
	 */
	public GameScreen3(byte type, boolean animate) {
		this.animated = animate;
		this.screenType = type;
		this.setActive(GameScreen2.getInstance().isReady());
	}

	/**
	 * Works in two passes. The first restyles a Meter source for the five state events; the second
	 * routes the event by code and returns whether it was consumed.
	 */
	public boolean onEvent(Widget source, int event, int value) {
		if (event == (byte) -127 || event == (byte) -126 || event == (byte) -128 || event == (byte) -125 || event == (byte) -122) {
			if (source instanceof SelectList) {
				;
			} else if (source instanceof Meter) {
				Meter m = (Meter) source;
				// The local names differ from the Meter fields they read: highlighted goes to
				// checked, selected to enabled, and pressed to highlighted.
				boolean checked = m.highlighted;
				boolean enabled = m.selected;
				boolean highlighted = m.pressed;
				switch (m.kind) {
				case 13:
				case 5:
					// Kinds 13 and 5 hold a nested list whose child 2 groups sub-items; each
					// sub-item is restyled with the parent's state and its own kind.
					SelectList md = (SelectList) m.getChild(1);
					Widget2 group = (Widget2) md.getChild(2);
					this.updateItem(m, enabled, checked, m.kind);

					for (int index = 0; ; ++index) {
						// the child count is re-read on every pass
						short count = 0;
						for (Widget child = group.firstChild; child != null; child = child.next) {
							count++;
						}
						// With an empty group the count is 0, so the loop ends before any getChild
						// call.
						if (index >= count) {
							break;
						}
						Meter item = (Meter) group.getChild(index);
						this.updateItem(item, enabled, checked, item.kind);
					}
					break;
				case 0:
				case 1:
				case 6:
				case 7:
				case 8:
				case 9:
				case 10:
				case 16:
				case 18:
				case 19:
				case 22:
					this.updateItem(m, enabled, checked, m.kind);
					break;
				case 2:
					((TextLayout) m.getChild(0)).setVisible(enabled);
					break;
				case 4:
					// Kind 4 shows frame 1 when pressed and 0 when not; a disabled item always
					// shows frame 2, whatever its pressed state.
					FrameWidget frame = (FrameWidget) m.getChild(0);
					if (enabled) {
						frame.setFrame(highlighted ? 1 : 0);
					} else {
						frame.setFrame(2);
					}
					break;
				}
			}
		}

		// Codes -128, -127 and -126 are styling events only and are never consumed; unlisted codes
		// fall through to the final return false.
		switch (event) {
		case -128:
			return false;
		case -127:
			return false;
		case -126:
			return false;
		case -125:
			return handleSelect(source, value);
		default:
			break;
		case -122:
			// A -122 with value 0 is consumed from any source, but the screen flushes and releases
			// itself only when the event came from itself.
			if (value == 0x00) {
				if (source == this) {
					this.flushInput();
					this.release();
				}
				return true;
			}
			return false;
		case -121:
			// setEnabledFor negates its flag, so -121 clears the soft key's pressed state and -120
			// sets it.
			return this.setEnabledFor(value, true);
		case -120:
			return this.setEnabledFor(value, false);
		case -119:
			return canScroll(value);
		case -117:
			return this.handleNavigation(source, event, value);
		case -115:
			// Unlike -122, -115 flushes and releases for any source and is not consumed.
			this.flushInput();
			this.release();
			return false;
		case -110:
			// The cast requires the source to be a GameScreen text field.
			return handleAction((GameScreen) source);
		case -109:
			GameState.advance();
			return false;
		}

		return false;
	}

	/**
	 * Each tick either builds the screen once its resources load, or advances the close, repeat,
	 * entry and exit states in that order; a repeat or a finished dismissal returns early.
	 */
	public void update(int time, int delta) {
		if (this.content == null) {
			// Nothing happens until the resources report ready; the first ready tick builds and
			// starts the screen and skips the rest.
			if (this.resources.isReady()) {
				this.initialize();
				this.start();
				this.onResume();
				return;
			}
		} else {
			if (this.closing) {
				if (this.cursor.isFinished()) {
					this.handleKey(4);
					this.closing = false;
				}
			}

			if (this.repeating) {
				this.repeatTicks += delta;
				// handleKey(6) sets repeatTicks to 0, so the first tick with a non-negative delta
				// already reaches this branch.
				if (this.repeatTicks >= 0) {
					GameState.advance();
					return;
				}
			}

			if (this.exiting) {
				// The entry animation is over when the timeline is idle and the fade has run its
				// 200 units.
				if (!this.timeline.isBusy() && !this.fading) {
					// busy marks the type-13 intro. The timeline goes back to mode 0, a fade-in
					// starts and the hidden widgets return; exiting stays set, so this check
					// repeats after that fade.
					if (this.busy) {
						this.timeline.setMode(0, -1);
						this.startFade(false);
						this.rootWidget.setVisible(true);
						this.cursor.setVisible(true);
						this.leftItem.setActive(true);
						this.rightItem.setActive(true);
						this.busy = false;
					} else {
						// Entry is done: the layout is settled, and refresh either focuses the
						// root widget or, if a command was queued meanwhile, starts the exit.
						this.layout.update(0, 32767);
						this.layout.reset();
						this.exiting = false;
						this.refresh();
					}
				} else {
					this.advanceFade(delta);
				}
			}

			if (this.dismissing) {
				// Dismissal ends only after the exit timeline and fade-out are done. leave then
				// releases this screen, so nothing after it may touch its fields.
				if (!this.timeline.isBusy() && !this.fading) {
					this.layout.update(0, 32767);
					this.layout.reset();
					this.dismissing = false;
					this.leave();
					return;
				}
				this.advanceFade(delta);
			}
		}
	}

	public void onIdle() {
	}

	/**
	 * Called when the game is paused while this screen is on top.
	 */
	public void onShow() {
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Key 5 is the left soft key and any other key the right. A zero command leaves the label
	 * empty and the item inactive. The command is stored as a byte in flags, which handleSelect
	 * and handleKey read back; for example, 300 is stored as 44.
	 */
	public final void setSoftKey(int key, CString text, int command) {
		CString label = new CString();
		boolean enabled;

		if (enabled = command != 0) {
			label.append(text);
		}

		this.setSoftKeyItem(key, label);
		if (key == 5) {
			this.leftItem.setActive(enabled);
			this.leftItem.flags = (byte) command;
		} else {
			this.rightItem.setActive(enabled);
			this.rightItem.flags = (byte) command;
		}
	}

	/**
	 * Only the first call while nothing is pending starts the exit; later calls just replace the
	 * command that leave will run.
	 */
	public void queueCommand(int command) {
		if (this.pendingCommand == 0) {
			GameScreen2.getInstance().flush();
			this.pendingCommand = command;

			// With no content built there is nothing to animate, so the screen leaves at once.
			if (this.content == null) {
				this.finish();
				GameScreen2.getInstance().flush();
				this.leave();
				return;
			}
			this.showOverlay();
		}

		this.pendingCommand = command;
	}

	/**
	 * Returns the widest label width among the list's items, measured by each label's Coder
	 * encode; an empty list gives 0.
	 */
	public static int measureWidth(SelectList list) {
		int widest = 0;
		for (int index = 0; index < list.childCount; ++index) {
			TextLayout label = (TextLayout) list.getItem(index).getChild(0);
			int width;
			if ((width = label.source.encode(label.text)) > widest) {
				widest = width;
			}
		}

		return widest;
	}

	/**
	 * Places the two toggles around the middle of the span. With left 0 and right 100, first is
	 * 50-13 = 37 and second is 37+0+16 = 53; secondToggle goes to first and firstToggle to second,
	 * each keeping its y. The return value is left plus 26.
	 */
	public static int layoutRow(SelectList list, int left, int right, int reserved) {
		int span;
		int first = ((span = right - left) / 2) - 10 - 3;
		int second = first + left + 10 + 6;
		Widget toggle = list.secondToggle;
		toggle.setPosition((short) first, toggle.y);
		toggle = list.firstToggle;
		toggle.setPosition((short) second, toggle.y);
		return left + 26;
	}

	public final void setSoftKeyItem(int key, CString text) {
		// Key 6 sets the right icon and any other key the left icon.
		if (key == 6) {
			this.rightIcon.setText(text);
		} else {
			this.leftIcon.setText(text);
		}

	}

	public void attach() {
		// update builds the widgets once this reader reports ready.
		this.resources = GameScreen2.getInstance().getMenuVisible(this.screenType);
		GameScreen2.getInstance().addSprite((LayoutListener) this, false);
	}

	public void initialize() {
		this.finish();
		GameScreen2.getInstance().flush();
		// resetCounter(0) comes before the four getSlot(-1) reads, whose results are assigned in a
		// fixed order: content, root widget, left soft key, right soft key.
		this.resources.resetCounter(0);
		this.content = (Widget2) this.resources.getSlot(-1);
		this.rootWidget = (Widget) this.resources.getSlot(-1);
		this.leftItem = (Meter) this.resources.getSlot(-1);
		this.rightItem = (Meter) this.resources.getSlot(-1);
		// Both soft-key panels come from menu 5, slots 13 and 14, and start disabled. They live in
		// a new layout Container added to the game menu, which startFade later drives.
		ObjectReader panels = GameScreen2.getInstance().getMenuVisible((byte) 5);
		Envelope leftEnvelope = Envelope.cast(panels.getSlot(13));
		Envelope rightEnvelope = Envelope.cast(panels.getSlot(14));
		this.leftPanel = new TextLayer();
		this.leftPanel.setTarget(this.leftItem, 1);
		this.leftPanel.painter = leftEnvelope;
		this.leftPanel.setEnabled(false);
		this.rightPanel = new TextLayer();
		this.rightPanel.setTarget(this.rightItem, 1);
		this.rightPanel.painter = rightEnvelope;
		this.rightPanel.setEnabled(false);
		this.layout = new Container();
		GameState.menuOf().addChild(this.layout);
		this.layout.reset();
		this.layout.addChild(this.leftPanel);
		this.layout.addChild(this.rightPanel);
		Widget2 owner = this.content;
		// The shared timeline's two fields move into this screen's content, playField in front and
		// rightField behind; ensureCursor later inserts the cursor right after rightField.
		this.timeline = GameScreen2.getInstance().getHighScoreTable();
		Widget field = this.timeline.playField;
		field.setParent(owner);
		field.moveToFront();
		field = this.timeline.rightField;
		field.setParent(owner);
		field.moveToBack();
		this.content.setParent(this);
	}

	public void release() {
		GameScreen2 h = GameScreen2.getInstance();
		h.flush();
		h.removeSprite(this, false);
		// This block runs only if initialize built content, so it is skipped for a screen that
		// never loaded; the soft-key fields and the timeline are set to null in every case.
		if (this.content != null) {
			this.content.setParent((Widget2) null);
			this.content = null;
			if (this.cursor != null) {
				this.cursor.release();
				this.cursor = null;
			}

			if (this.layout != null) {
				this.layout.removeChild(this.leftPanel);
				this.leftPanel = null;
				this.layout.removeChild(this.rightPanel);
				this.rightPanel = null;
				// The layout is settled and reset before it is detached from the game menu.
				this.layout.update(0, 32767);
				this.layout.reset();
				GameState.menuOf().removeChild(this.layout);
				this.layout = null;
			}
		}

		// When the tick flag is set (the next screen has this type), the sound stops and this
		// screen's menu is kept for it.
		if (h.isTickFlag()) {
			h.resetHint();
		} else {
			h.releaseMenu(this.screenType);
		}

		this.rootWidget = null;
		this.leftItem = null;
		this.rightItem = null;
		this.leftIcon = null;
		this.rightIcon = null;
		this.timeline = null;
	}

	/**
	 * Runs once after initialize. It caches the soft-key labels, fills in per-type content, then
	 * starts the entry animation.
	 */
	public void start() {
		this.leftIcon = (TextLayout) this.leftItem.getChild(0);
		this.rightIcon = (TextLayout) this.rightItem.getChild(0);
		GameScreen2 h = GameScreen2.getInstance();
		h.setInteractive(false);
		// Type 9 joins slot 5, the title text, the MIDlet-Version application property and slot 6,
		// then uppercases the result.
		if (this.screenType == 9) {
			TextLayout title = (TextLayout) this.resources.getSlot(4);
			CString label = new CString();
			label.concat((CString) this.resources.getSlot(5));
			label.concat(title.text);
			label.concat(new CString(GameState.getProperty(CStrings.fromString("MIDlet-Version"))));
			label.concat((CString) this.resources.getSlot(6));
			GameScreen2.toUpperCase(label);
			title.setText(label);
			((ListLayout) this.rootWidget).updateLayout();
		} else if (this.screenType == 13) {
			h.showHelp(true);
		} else if (this.screenType == 14) {
			// The option rows show the settings as handleKey 11 and 12 read them: item 0 on, 1 off.
			SelectList rows = (SelectList) this.rootWidget;
			((SelectList) rows.getItem(0).getChild(1)).select(h.isSoundOn() ? 0 : 1, false);
			((SelectList) rows.getItem(1).getChild(1)).select(h.isVibrateOn() ? 0 : 1, false);
		}

		if (this.animated) {
			// exiting stays set until update sees the timeline idle and the fade done.
			this.exiting = true;

			if (this.screenType == 11) {
				int level = GameScreen2.getInstance().getCurrentGame().getMode();
				// Game mode 3 selects timeline mode 4; any other mode selects 2.
				int mode = level == 3 ? 4 : 2;
				this.timeline.setMode(mode, 0);
				this.startFade(false);
			} else if (this.screenType == 13 && GameScreen2.getInstance().getHighScoreTable().enabled) {
				this.timeline.setMode(9, 1);
				this.rootWidget.setVisible(false);
				this.cursor.setVisible(false);
				this.leftItem.setActive(false);
				this.rightItem.setActive(false);
				GameScreen2.getInstance().getGrid().begin();
				this.busy = true;
			} else {
				this.timeline.setMode(0, -1);
				this.startFade(false);
			}
		} else {
			// Without animation the fade starts with time 200 preset, and focus goes to the root
			// widget at once.
			this.startFade(false);
			this.refresh();
		}

		// Type 18 runs handleAction on its root text field so the soft keys and caret match the
		// field's starting text.
		if (this.screenType == 18) {
			GameScreen2.getInstance().tryPlaceTile(19, true);
			this.ensureCursor();
			this.handleAction((GameScreen) this.rootWidget);
		}

	}

	public void onResume() {
	}

	/**
	 * Called when the entry animation ends, or at once when the screen is not animated. A command
	 * queued during the entry starts the exit here.
	 */
	public void refresh() {
		if (this.dismissing) {
			this.showOverlay();
			return;
		}
		this.rootWidget.requestFocus();
	}

	private void leave() {
		GameScreen2.getInstance().getGrid().reset();
		GameScreen2.getInstance().getGrid().begin();
		// pendingCommand is read and cleared before release, and handleCommand runs last, after
		// this screen is fully released.
		int command = this.pendingCommand;
		this.pendingCommand = 0;
		this.release();
		GameScreen2.getInstance().handleCommand(command);
	}

	/**
	 * Mirrors soft-key press state. Keys 6 and 27 press the right item if it is selected, and key
	 * 6 falls back to the left item; keys 5 and 26 press only the left item. Returns true for
	 * these keys even when nothing changed.
	 */
	public boolean setEnabledFor(int key, boolean released) {
		switch (key) {
		case 6:
		case 27:
			if (this.rightItem != null && this.rightItem.selected) {
				this.rightItem.setPressed(!released);
			} else if (key == 6 && this.leftItem != null && this.leftItem.selected) {
				this.leftItem.setPressed(!released);
			}

			return true;
		case 5:
		case 26:
			if (this.leftItem != null && this.leftItem.selected) {
				this.leftItem.setPressed(!released);
			}

			return true;
		default:
			return false;
		}
	}

	public boolean canScroll(int key) {
		// -119 events are never consumed here.
		return false;
	}

	/**
	 * Runs a command code. The long list of codes is queued for GameScreen2; the rest act here,
	 * and several of them end by queuing another command. Returns false for unknown codes.
	 */
	public boolean handleKey(int input) {
		GameScreen2 h = GameScreen2.getInstance();
		GemModel j;
		int score;
		boolean lastSlot;

		switch (input) {
		case 2:
		case 21:
		case 92:
		case 126:
		case 127:
		case -87:
		case -86:
		case -85:
		case -84:
		case -83:
		case -82:
		case -78:
		case -4:
		case -3:
		case -2:
		case 10:
		case 14:
		case 15:
		case 16:
		case 18:
		case 19:
		case 30:
		case 79:
		case 80:
		case 82:
		case 83:
		case 84:
		case 85:
		case 86:
		case 87:
		case 89:
		case 91:
		case 112:
		case 102:
		case 103:
		case 81:
		case 1:
		case 77:
		case 104:
		case 114:
		case 93:
		case 111:
		case 25:
		case 90:
			this.queueCommand(input);
			break;
		case 4:
			// The first press with ready set resets the cursor and waits for it through closing;
			// otherwise the selected row's command runs.
			if (this.ready && !this.closing && !this.paused) {
				this.cursor.reset();
				h.flush();
				this.closing = true;
				this.paused = false;
				break;
			}

			SelectList selection = (SelectList) this.rootWidget;
			Meter chosen = selection.getItem(selection.selected);
			this.handleKey(chosen.flags);
			break;
		case 5:
			SelectList outer = (SelectList) this.rootWidget;
			SelectList inner = (SelectList) outer.getItem(outer.selected).getChild(1);
			// Sends the selected row's inner list a -119 event and then a -121 event, both with
			// value 4.
			inner.onDispatch(inner, -119, 4);
			inner.onDispatch(inner, -121, 4);
			break;
		case 6:
			// resetHint and tryPlaceTile(20) are called only while sound is on; in either case the
			// repeat that update turns into GameState.advance starts.
			h.flush();
			if (h.isSoundOn()) {
				h.resetHint();
				h.tryPlaceTile(20, true);
			}

			this.repeatTicks = 0;
			this.repeating = true;
			break;
		case 11:
			// Sound is on when row 0's option index is 0; turning it on calls tryPlaceTile(0), and
			// turning it off calls resetHint.
			h.setSoundOn(((SelectList) ((SelectList) this.rootWidget).getItem(0).getChild(1)).selected == 0);

			if (h.isSoundOn()) {
				h.tryPlaceTile(0, true);
			} else {
				h.resetHint();
			}
			break;
		case 12:
			// Vibration follows row 1's option; turning it on calls onGameOver(500, true).
			h.setVibrateOn(((SelectList) ((SelectList) this.rootWidget).getItem(1).getChild(1)).selected == 0);

			if (h.isVibrateOn()) {
				h.onGameOver(0x01f4, true);
			} else {
				GameScreen2.resetSound();
			}
			break;
		case 13:
			j = h.getCurrentGame();
			GameScreen f = (GameScreen) this.rootWidget;
			TextLayout tile = f.tile;
			// Inserts the score under the name typed in the root text field. In game mode 2 the
			// returned value is lowered by 5 before it is stored (7 becomes 2), then command 86 is
			// queued.
			score = h.tryInsertScore(tile.text, j.getScore(), j.getMode());
			lastSlot = j.getMode() == 2;

			if (lastSlot) {
				score -= 5;
			}

			h.setSelectedRank(score);
			h.setSaveDirty(true);
			this.handleKey(86);
			break;
		case 17:
			// Codes 17, 88 and 98 queue command 1 after marking the save dirty; 88 marks it only
			// when the scores are not already the defaults.
			h.setSaveDirty(true);
			this.handleKey(1);
			break;
		case 88:
			if (!h.isDefaultScores()) {
				h.setSaveDirty(true);
				h.loadDefaultScores();
			}

			this.handleKey(1);
			break;
		case 100:
			this.handleKey(2);
			break;
		case 99:
			// This case casts this to PlayScreen, so it applies only to that subclass.
			PlayScreen screen = (PlayScreen) this;
			GameScreen2 game = GameScreen2.getInstance();
			j = game.getCurrentGame();
			game.setChannelOn(j.getMode() - 1, false);

			screen.panelSprite.setSize(screen.panelSprite.width, screen.bannerSprite.height);
			screen.panelSprite.setPosition((short) screen.panelX, (short) screen.panelY);
			screen.bannerSprite.setPosition((short) 0, (short) 0);
			j.clear();

			// The board is rebuilt only when the game still has content. The soft keys then become
			// command 0 on the left and 18 on the right, with labels from menu 6.
			if (!j.isEmpty() && j.size() != 0) {
				j.rewind();
				screen.tutorialMode = false;
				j.commit();
				screen.backdrop.setParent((Widget2) null);
				game.getSaveTable().paused = false;
				game.getSaveTable().reset(j.getMode(), 1);
				game.getSaveTable().paused = true;
				j.setCell(0);
				screen.refreshScore(true);
				screen.board.updateFocus(false);
				screen.board.setCell(4, 3);
				j.pause();
				j.next();
				ObjectReader labels = GameScreen2.getInstance().getMenuVisible((byte) 6);
				this.leftItem.flags = 0;
				this.setSoftKeyItem(5, (CString) labels.getSlot(18));
				this.rightItem.flags = 18;
				this.setSoftKeyItem(6, (CString) labels.getSlot(17));
			}
			break;
		case 98:
			// Turns on both channels, 0 and 1.
			for (int i = 0; i < 2; ++i) {
				h.setChannelOn(i, true);
			}

			h.setSaveDirty(true);
			this.handleKey(1);
			break;
		default:
			return false;
		}

		return true;
	}

	/**
	 * Handles -117. Unless value is -2, it records in the tick flag whether the current sprite set
	 * has this screen type; release uses that flag to keep or free the menu.
	 */
	public boolean handleNavigation(Widget source, int type, int value) {
		if (value != -2) {
			GameScreen3 other = (GameScreen3) GameScreen2.getInstance().getSpriteSet();
			if (other != null) {
				GameScreen2.getInstance().setTickFlag(this.screenType == other.screenType);
			}

		}

		// Value 24, or a type below -1, ends the screen; a negative type is flipped positive, so
		// -5 becomes 5.
		if (value == 0x18 || this.screenType < -1) {
			this.finish();
			GameScreen2.getInstance().flush();
			if (this.screenType < -1) {
				this.screenType = (byte) -this.screenType;
			}

			return true;
		} else {
			// Value 0 on an active screen is forwarded; otherwise GameScreen2 is made interactive
			// and the resources are attached.
			if (this.active && value == 0) {
				this.forwardEvent(source, type, value);
			} else {
				GameScreen2.getInstance().setInteractive(true);
				this.attach();
			}

			return true;
		}
	}

	public boolean handleSelect(Widget source, int value) {
		// Only value 0 counts as a selection, and the Meter's flags give the command.
		if (value == 0) {
			Meter item = (Meter) source;
			this.handleKey(item.flags);
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Refreshes the soft keys and caret for a text field. It returns false in every path, so -110
	 * is never reported as consumed.
	 */
	private boolean handleAction(GameScreen screen) {
		int caret;
		CString str;
		if (this.screenType == 18) {
			TextLayout tile = screen.tile;
			str = tile.text;

			// An empty name disables the left soft key and blanks its label, and the right key
			// shows slot 4 instead of slot 6.
			if (str.isEmpty()) {
				CString label = (CString) this.resources.getSlot(4);
				this.leftItem.setActive(false);
				this.setSoftKeyItem(6, new CString(label));
				this.setSoftKeyItem(5, new CString());
			} else {
				CString label = (CString) this.resources.getSlot(6);
				this.leftItem.setActive(true);
				this.setSoftKeyItem(6, new CString(label));
				this.setSoftKeyItem(5, new CString((CString) this.resources.getSlot(5)));
			}

			// The caret is the encoded width of the whole text, taken from the field's Coder.
			caret = tile.source.encodeRange(str, 0, CStrings.cstrLength(str.data), false);
			this.cursor.placeSprites(this.rootWidget, null, caret, -1, true);
		} else if ((screen.parent instanceof Meter)) {
			Meter meter = (Meter) screen.parent;
			// Inside a Meter, only kinds 8, 18 and 19 take this path.
			if (meter.kind != 8 && meter.kind != 18 && meter.kind != 19) {
				return false;
			}

			TextLayout tile = screen.tile;
			str = tile.text;
			this.updateBackLabel(!str.isEmpty());
			caret = tile.source.encodeRange(str, 0, CStrings.cstrLength(str.data), false);

			// The caret is clamped to the field width; text 130 wide in a 120-wide field gives
			// 120.
			if (caret > screen.width) {
				caret = screen.width;
			}

			this.cursor.placeSprites(screen, null, caret, -1, true);
		}

		return false;
	}

	/**
	 * Restyles one item using menu 3's Coders: slot 1 normal, 2 selected, 3 dimmed. Kinds 5, 6, 13
	 * and 14 stay visible and dim when disabled; every other kind is hidden instead.
	 */
	private void updateItem(Meter meter, boolean enabled, boolean highlight, int kind) {
		ObjectReader labels = GameScreen2.getInstance().getMenuVisible((byte) 3);
		Coder normal = (Coder) labels.getSlot(1);
		if (kind != 6 && kind != 5 && kind != 13 && kind != 14) {
			meter.setVisible(enabled);
		} else {
			Coder dimmed = (Coder) labels.getSlot(3);
			TextLayout icon = (TextLayout) meter.getChild(0);
			icon.setSource(enabled ? normal : dimmed);

			if (kind == 13) {
				SelectList list = (SelectList) meter.getChild(1);
				ListLayout listLayout = list;
				if (list.isMultiSelect() && (listLayout instanceof SelectList)) {
					listLayout.firstToggle.setActive(enabled);
					listLayout.secondToggle.setActive(enabled);
				}
			}
		}

		// The rest applies only to enabled items; highlight picks the selected Coder and shows the
		// kind's extra parts.
		if (enabled) {
			Coder selected = (Coder) labels.getSlot(2);

			if (kind == 1 || kind == 5 || kind == 0 || kind == 8 || kind == 6 || kind == 13
					|| kind == 14 || kind == 15 || kind == 10) {
				TextLayout icon = (TextLayout) meter.getChild(0);
				icon.setSource(highlight ? selected : normal);
			}

			// When highlighted, kind 9 shows frame 1 and resets its owning list to entry 0; its
			// owner is shown only while highlighted.
			if (kind == 9) {
				FrameWidget frame = (FrameWidget) meter.getChild(0);
				if (highlight) {
					frame.setFrame(1);
					if (meter.getOwner() instanceof SelectList) {
						SelectList target = (SelectList) meter.getOwner();
						target.select(0, false);
					}
				} else {
					frame.setFrame(0);
				}

				meter.getOwner().setVisible(highlight);
			}

			if (kind == 0) {
				FrameWidget frame = (FrameWidget) meter.getChild(1);
				frame.setVisible(highlight);
			}

			if (kind == 7) {
				meter.getOwner().setVisible(highlight);
			}

			// A highlighted kind 6 or 13 gets the cursor at its label's width, centered except on
			// screen 14. There a kind 13 row uses an offset of the widest option plus 26 (a widest
			// option of 40 gives 66), anchored at secondToggle.
			if ((kind == 6 || kind == 13) && highlight) {
				this.ensureCursor();
				TextLayout label = (TextLayout) meter.getChild(0);
				Meter anchor = null;
				int width = label.source.encode(label.text);
				int offset = -1;
				boolean centered = true;
				if (this.screenType == 14) {
					if (meter.kind == 13) {
						SelectList list = (SelectList) meter.getChild(1);
						offset = measureWidth(list) + 0x1a;
						centered = false;
						anchor = list.secondToggle;
					} else {
						centered = false;
					}
				}

				this.cursor.placeSprites(label, anchor, width, offset, centered);
			}

			if (kind == 8) {
				GameScreen field = (GameScreen) meter.getChild(1);
				TextLayout tile = field.tile;
				tile.setSource(highlight ? selected : normal);
				CString text = field.tile.text;
				if (highlight) {
					this.updateBackLabel(!text.isEmpty());
					this.ensureCursor();
					int caret;
					// "..." is the empty placeholder. Highlighting clears it and sets caret 1;
					// unhighlighting an empty field restores it.
					if (text.contentEquals(CStrings.fromString("..."))) {
						tile.setText(CStrings.fromString(""));
						caret = 1;
					} else {
						caret = tile.source.encodeRange(text, 0, CStrings.cstrLength(text.data), false);

						if (caret > field.width) {
							caret = field.width;
						}
					}

					Widget child = meter.getChild(1);
					this.cursor.placeSprites(child, null, caret, -1, true);
				} else if (text.isEmpty()) {
					tile.setText(CStrings.fromString("..."));
				}

				// The tile text is appended to the field's menu text and the position set to the
				// new length, before the layout and cursor are refreshed.
				field.menu.append(field.tile.text);
				field.position = CStrings.cstrLength(field.menu.data);
				field.refreshLayout();
				field.moveCursor(0);
			}
		}

	}

	/**
	 * Saves state if the save is dirty and progress if the game is active, clearing each flag;
	 * called before release on -122 and -115.
	 */
	public void flushInput() {
		GameScreen2 h = GameScreen2.getInstance();
		if (h.isSaveDirty()) {
			h.saveState();
			h.setSaveDirty(false);
		}

		if (h.isActive()) {
			h.saveProgress();
			h.setActive(false);
		}

	}

	/**
	 * Starts the exit. If the entry animation is still running it only sets dismissing, and
	 * refresh calls this again once the entry ends.
	 */
	private void showOverlay() {
		this.dismissing = true;
		if (this.exiting) {
			return;
		}

		GameScreen2 h = GameScreen2.getInstance();
		if (this.screenType == 11) {
			int level = h.getCurrentGame().getMode();
			// For screen type 11, game mode 3 selects mode 5 and any other mode 3. This mirrors
			// the 4/2 split used in start.
			int mode = level == 3 ? 5 : 3;
			this.timeline.setMode(1, mode);
		} else {
			this.timeline.setMode(1, -1);
		}

		this.startFade(true);
	}

	/**
	 * A fade-out presets layout time 200 with a negative accumulator step. A fade-in uses a
	 * positive step and presets the time only when the screen is not animated. Either way
	 * advanceFade ends the fade after 200 units of delta.
	 */
	public final void startFade(boolean out) {
		if (out) {
			this.layout.setAccumulator(Fixed.fromParts(-1, 0x10));
			this.layout.time = 0xc8;
		} else {
			this.layout.setAccumulator(Fixed.fromParts(1, 0x10));
			if (!this.animated) {
				this.layout.time = 0xc8;
			}
		}

		this.fadeTicks = 0;
		this.layout.finished = false;
		this.fading = true;
	}

	/**
	 * With deltas of 50 the fade ends on the fourth call.
	 */
	private void advanceFade(int delta) {
		if (this.fading) {
			this.fadeTicks += delta;
			if (this.fadeTicks >= 0xc8) {
				this.fading = false;
			}
		}

	}

	/**
	 * The right soft key shows menu 7 slot 10 when the field has text and slot 6 otherwise;
	 * nothing happens while rightIcon is null, before start or after release.
	 */
	private void updateBackLabel(boolean hasText) {
		if (this.rightIcon != null) {
			ObjectReader labels = GameScreen2.getInstance().getMenuVisible((byte) 7);

			if (hasText) {
				this.setSoftKeyItem(6, new CString((CString) labels.getSlot(10)));
				return;
			}
			this.setSoftKeyItem(6, new CString((CString) labels.getSlot(6)));
		}

	}

	/**
	 * Creates the cursor once per content and places it just after the timeline's rightField.
	 */
	public final void ensureCursor() {
		if (this.cursor == null) {
			this.cursor = new LevelScene(-1);
			this.cursor.setParent(this.content);
			Widget anchor = GameScreen2.getInstance().getHighScoreTable().rightField;
			this.cursor.moveAfter(anchor);
		}

	}
}
