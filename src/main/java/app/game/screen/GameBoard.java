/*
 * Manages a board of 64 actors and a ring of 21 number labels. It drives them through three span
 * tracks (idle, active, pending) and a draw pile. placeCard and updateCards pick an Envelope
 * frame, trigger the actor and attach it to a track, while handleAction, removeCard and resetBoard
 * detach actors and reset tracks. update advances two timers: one stops the active card, the other
 * clears the labels. After each stop or clear, isActive decides whether the container is reset or
 * kept running, so hintIndex, activeCard and cardCount together form the board's busy state.
 */
package app.game.screen;

import app.core.Actor;
import app.core.CString;
import app.core.Container;
import app.core.Envelope;
import app.core.Fixed;
import app.core.LayoutNode;
import app.core.MathUtil;
import app.core.Sprite;
import app.core.SpanList;
import app.core.TextLayer;
import app.core.TextLayout;

public final class GameBoard extends Container {
	private boolean enabled;
	public int hintIndex;
	public int activeCard;
	public int pendingCard;
	public LevelScene scene;
	public TextLayout[] cardSprites;
	public TextLayer[] cards;
	private int cardCount;
	public LayoutNode leftNode;
	public LayoutNode rightNode;
	public SpanList idleTrack;
	public SpanList activeTrack;
	public SpanList pendingTrack;
	public Envelope hoverFrame;
	public Envelope dragFrame;
	public Envelope dropFrame;
	public Envelope[] cardFrames;
	public Envelope[] frames;
	public Envelope[][] gridFrames;
	public Envelope[] rowFrames;
	private int idleTimer;
	private int activeTimer;
	public Envelope slotFrame;
	/**
	 * Grid pixel pitch used by addCard to turn a column and row into label coordinates; -1 until
	 * assigned.
	 */
	public int cellSize;
	public int offsetX;
	public int offsetY;
	public int selectedIndex;
	public Actor[] actors;
	public Sprite marker;
	public SpanList drawPile;
	public TextLayer activeLabel;
	public TextLayer pendingLabel;
	public Container cardArea;
	/**
	 * Largest depth passed to setMaxDepth; it only grows until handleAction or resetBoard sets it
	 * back to zero.
	 */
	public int maxDepth;

	public GameBoard(boolean enabled) {
		this.cards = new TextLayer[21];
		this.cardSprites = new TextLayout[21];
		this.cardCount = 0;
		this.cardFrames = new Envelope[8];
		this.frames = new Envelope[8];
		this.rowFrames = null;
		this.gridFrames = null;
		this.idleTimer = 0;
		this.actors = new Actor[64];
		this.cellSize = -1;
		this.selectedIndex = -1;
		this.offsetX = -1;
		this.offsetY = -1;
		this.activeCard = -1;
		this.pendingCard = -1;
		this.enabled = enabled;
		this.hintIndex = -1;
		this.gridFrames = new Envelope[8][8];
		this.rowFrames = new Envelope[8];
	}

	/**
	 * card must be 0 to 63, the size of the actors array.
	 */
	public final void setCardLevel(int card, int level) {
		this.actors[card].setFrame(level);
	}

	/**
	 * row is 1-based and selects gridFrames[row - 1][column] or rowFrames[row - 1], so it must be
	 * 1 to 8. The delay becomes the actor's limit and the depth feeds maxDepth.
	 */
	public final void placeCard(int card, int column, int row, int slot, boolean inGrid) {
		int depth = row * 150;
		int delay;
		Envelope frame;
		if (inGrid) {
			// Example in the grid: row 1, column 0, slot 0 gives delay 231 and depth 150 + 200 +
			// 68 + 231 + 60 = 709.
			delay = 231 + slot * 67;
			depth += 200 + (column + 1) * 68 + delay + 60;
			frame = this.gridFrames[row - 1][column];
		} else {
			// Example outside the grid: row 1, column 2, slot 1 gives delay 136 + 67 = 203 and
			// depth 150 + 203 = 353.
			delay = column * 68 + slot * 67;
			depth += delay;
			frame = this.rowFrames[row - 1];
		}

		this.actors[card].trigger(8, frame, null);
		this.actors[card].setLimit(delay);
		this.setMaxDepth(depth);
		this.actors[card].attach(this.idleTrack);
	}

	/**
	 * Hint 8 makes isActive report busy, and clearing both finished flags lets the board and the
	 * idle track run again.
	 */
	public final void resetFlags() {
		this.hintIndex = 8;
		this.finished = false;
		this.idleTrack.finished = false;
	}

	/**
	 * Each actor with a nonzero offset gets one of eight frames. Frames 0 to 2 cover negative Y, 5
	 * to 7 cover positive Y, and 3 and 4 cover negative and positive X; a diagonal needs equal
	 * absolute X and Y. Example: offset (-2, -2) gives 0, (0, 3) gives 6, and (5, -1) falls
	 * through to 4.
	 */
	public final void updateCards() {
		for(int index = 0; index < 64; ++index) {
			int moveX = this.actors[index].getOffsetX();
			int moveY = this.actors[index].getOffsetY();
			if (moveX != 0 || moveY != 0) {
				// 移動方向から向きのフレームを選ぶ
				int frame = -1;
				int absY;
				if (moveY < 0) {
					absY = MathUtil.abs(moveY);
					int absX = MathUtil.abs(moveX);
					if (absY > absX) {
						frame = 1;
					} else if (MathUtil.abs(moveY) == MathUtil.abs(moveX)) {
						if (moveX < 0) {
							frame = 0;
						} else {
							frame = 2;
						}
					}
				} else if (moveY > 0) {
					absY = MathUtil.abs(moveY);
					if (absY > MathUtil.abs(moveX)) {
						frame = 6;
					} else if (MathUtil.abs(moveY) == MathUtil.abs(moveX)) {
						if (moveX < 0) {
							frame = 5;
						} else {
							frame = 7;
						}
					}
				}

				// Reached when Y is zero or X dominates; X cannot be zero here, because a nonzero
				// Y would then dominate.
				if (frame == -1) {
					if (moveX < 0) {
						frame = 3;
					} else {
						frame = 4;
					}
				}

				if (this.actors[index].trigger(7, this.frames[frame], null)) {
					this.actors[index].attach(this.activeTrack);
				}
			}
		}

		// Cleared once after the loop, so activeTrack runs again even when no actor was attached.
		this.activeTrack.finished = false;
	}

	/**
	 * Zeroing activeTimer gives the next active card the full 3132 before update stops it.
	 * ensureIdle resets the board only when no hint or labels remain.
	 */
	public final void stopActiveCard() {
		if (this.activeCard != -1) {
			this.activeTimer = 0;
			this.marker.setVisible(false);
			this.actors[this.activeCard].detach();
			this.activeCard = -1;
			this.cardArea.reset();
			this.ensureIdle();
		}
	}

	/**
	 * Does nothing unless the current game is running. Labels are reused round-robin: when
	 * cardCount reaches 21 it wraps to 0, and the oldest label is taken out of drawPile before
	 * reuse.
	 */
	public final void addCard(int column, int row, int value) {
		if (GameScreen2.getInstance().getCurrentGame().isRunning()) {
			if (this.cardCount >= 21) {
				this.cardCount = 0;
			}

			if (this.drawPile.hasChild(this.cards[this.cardCount])) {
				this.drawPile.removeChild(this.cards[this.cardCount]);
			}

			this.cardSprites[this.cardCount].setText(new CString(value));
			// Example: with cellSize 20 and both offsets 4, column 3 and row 2 land at (64, 44),
			// narrowed to short.
			this.cardSprites[this.cardCount].setPosition((short)(column * this.cellSize + this.offsetX), (short)(row * this.cellSize + this.offsetY));
			this.cards[this.cardCount].setEnabled(true);
			this.cards[this.cardCount].setEnabled(false);
			// The entry starts at drawPile's current time, clamped to 32767, the short maximum.
			int position = this.drawPile.time;
			if (position > 32767) {
				position = 32767;
			}

			this.drawPile.addEntry(this.cards[this.cardCount], position, 999);
			this.drawPile.finished = false;
			this.finished = false;
			this.cardSprites[this.cardCount].setVisible(true);
			++this.cardCount;
			// Each new card pushes back the auto-clear by 999 time units, which update counts
			// down.
			this.idleTimer = 999;
		}
	}

	/**
	 * Only labels still in drawPile have their sprites hidden before the pile is reset.
	 */
	public final void clearCards() {
		this.cardCount = 0;

		for(int index = 0; index < 21; ++index) {
			if (this.drawPile.hasChild(this.cards[index])) {
				this.drawPile.removeChild(this.cards[index]);
				this.cardSprites[index].setVisible(false);
			}
		}

		this.drawPile.reset();
		this.ensureIdle();
	}

	public final void setMaxDepth(int depth) {
		if (depth > this.maxDepth) {
			this.maxDepth = depth;
		}

	}

	/**
	 * Actions 1 and 0 only stop the pending or active card. Any other value is matched against
	 * actor states: actors in that state are detached. Actions 8 and 9 also detach state-7 actors
	 * and reset the idle and active tracks. Actions 2, 3, 4 and 6 drop the pending track's scene
	 * and its two nodes.
	 */
	public final void handleAction(int action) {
		if (action == 1) {
			this.stopPendingCard();
		} else if (action == 0) {
			this.stopActiveCard();
		} else {
			if (action == 8 || action == 9) {
				this.idleTrack.reset();
				this.activeTrack.reset();
			}

			if (action == 6 || action == 3 || action == 4 || action == 2) {
				this.pendingTrack.reset();
				// The nodes leave the track before the scene is released, and all three references
				// are nulled so a later call skips this block.
				if (this.scene != null) {
					this.pendingTrack.removeChild(this.leftNode);
					this.pendingTrack.removeChild(this.rightNode);
					this.scene.release();
					this.scene = null;
					this.leftNode = null;
					this.rightNode = null;
				}
			}

			this.reset();

			for(int index = 0; index < 64; ++index) {
				if (this.actors[index].getState() == action) {
					this.actors[index].detach();
				}

				if ((action == 8 || action == 9) && this.actors[index].getState() == 7) {
					this.actors[index].detach();
				}
			}

			// Hint and depth are cleared before refreshIdle, so only an active card or shown
			// labels keep the board running.
			this.hintIndex = -1;
			this.maxDepth = 0;
			this.refreshIdle();
		}
	}

	/**
	 * Positive values go straight into Fixed.fromParts(value, 16). Negative values divide
	 * fromParts(1, 16) by -value, so -4 gives a quarter of what 1 gives.
	 */
	public final void pushValue(int value) {
		if (value > 0) {
			this.setAccumulator(Fixed.fromParts(value, 16));
		} else {
			this.setAccumulator(Fixed.fromParts(1, 16).divide(-value));
		}

	}

	/**
	 * The base update runs first. activeTimer stops the active card once it reaches 3132.
	 * idleTimer, refilled to 999 by each addCard, counts down only while labels exist and clears
	 * them at zero or below.
	 */
	public final void update(int time, int elapsed) {
		super.update(time, elapsed);
		if (this.activeCard != -1) {
			this.activeTimer += elapsed;
			if (this.activeTimer >= 3132) {
				this.stopActiveCard();
			}
		}

		if (this.cardCount > 0) {
			this.idleTimer -= elapsed;
			if (this.idleTimer <= 0) {
				this.clearCards();
			}
		}

	}

	public final void stopPendingCard() {
		if (this.pendingCard != -1) {
			this.actors[this.pendingCard].detach();
			this.pendingCard = -1;
			this.hintIndex = -1;
			this.reset();
			this.refreshIdle();
		}
	}

	/**
	 * When this card is the active or pending one, it is stopped first so the index, timer and
	 * marker are cleared; it is then detached in every case.
	 */
	public final void removeCard(int card) {
		if (this.activeCard == card) {
			this.stopActiveCard();
		}

		if (this.pendingCard == card) {
			this.stopPendingCard();
		}

		this.actors[card].detach();
	}

	/**
	 * Tears down in order: the active and pending cards, all three tracks, the pending scene, then
	 * every actor, and finally resets the container unconditionally.
	 */
	public final void resetBoard() {
		this.stopActiveCard();
		this.stopPendingCard();
		this.idleTrack.reset();
		this.activeTrack.reset();
		this.pendingTrack.reset();
		if (this.scene != null) {
			this.pendingTrack.removeChild(this.leftNode);
			this.pendingTrack.removeChild(this.rightNode);
			this.scene.release();
			this.scene = null;
			this.leftNode = null;
			this.rightNode = null;
		}

		for(int index = 0; index < 64; ++index) {
			this.actors[index].detach();
		}

		this.hintIndex = -1;
		this.maxDepth = 0;
		this.reset();
	}

	/**
	 * Clearing finished keeps a busy board running; ensureIdle is the counterpart that resets an
	 * idle one.
	 */
	private void refreshIdle() {
		if (this.isActive()) {
			this.finished = false;
		}

	}

	private void ensureIdle() {
		if (!this.isActive()) {
			this.reset();
		}

	}

	/**
	 * Busy means a hint is set, a card is active, or labels are in play; a pending card alone does
	 * not count.
	 */
	private boolean isActive() {
		if (this.hintIndex == -1 && this.activeCard == -1 && this.cardCount == 0) {
			return false;
		} else {
			return true;
		}
	}
}
