/*
 * Drives one side of a game on a Channel, with 19 event flags, a phase with a time limit, and a
 * TetrisBoard it builds from itself and the given board. update adds delta to the elapsed time,
 * adds it to the board's score while no result is pending, and ticks the board, skipping
 * everything when the board's state is 0 or, in mode four, when it is not this side's turn.
 * handleCommand maps numbered commands to flag sets and to changes in the board and in Channel
 * state shared by both sides: pending state, turn bracket, rows pending, results and recorded
 * bests.
 */
package app.audio;

import app.tetris.TetrisBoard;
import game.board.Board;
import game.board.Channel;
import game.board.Piece;

public class TurnController {
	public TetrisBoard counter;
	/**
	 * Indexed 0 to 18 by handleCommand and setPhase; only clearFlags resets them.
	 */
	public boolean[] flags;
	public Channel channel;
	public byte side;
	public int phase;
	public int elapsed;
	public int limit;

	public TurnController(Channel channel, byte side, Board board)  {
		this.flags = new boolean[19];
		this.channel = channel;
		this.side = side;
		// Phase 5 is the one advance never times out of.
		this.phase = 5;

		for (int i = 0; i < 19; i++) {
			this.flags[i] = false;
		}

		// Built last, after the other fields are set, because TetrisBoard is given this.
		this.counter = new TetrisBoard(this, board);
	}

	public void setFlag(int flag) {
		this.flags[flag] = true;
	}

	public void clearFlags() {
		for (int i = 0; i < 19; i++) {
			this.flags[i] = false;
		}
	}

	public boolean isFlagSet(int flag) {
		return this.flags[flag];
	}

	public Piece getListener() {
		return null;
	}

	/**
	 * Each phase change restarts the timer with a limit of 15000 in the same units as delta and
	 * raises flag 9.
	 */
	public void setPhase(int phase) {
		this.phase = phase;
		this.elapsed = 0;
		this.limit = 15000;
		this.setFlag(9);
	}

	public int getPhase() {
		return this.phase;
	}

	public void update(int delta) {
		if (this.counter.getState() == 0) {
			return;
		}

		// While turns alternate, only the side whose turn it is advances.
		if (this.channel.isModeFour() && this.channel.current != this.side) {
			return;
		}

		this.advance(delta);
		this.extendDuration(delta);
		this.recordEvent(delta);
	}

	public void advance(int delta) {
		this.elapsed += delta;
		// After setPhase, fifteen updates of 1000 reach the limit and drop back to phase 5; in
		// phase 5 elapsed keeps growing unchecked.
		if (this.phase != 5 && this.elapsed >= this.limit) {
			this.setPhase(5);
		}
	}

	public boolean isReversed() {
		return this.channel.mode == 4 && this.side == 1;
	}

	public void recordEvent(int duration) {
		this.counter.tick(duration);
	}

	public void extendDuration(int delta) {
		if (this.counter.getPendingResult() != 0) {
			return;
		}

		// delta is added to the board's score only while no result is pending.
		this.counter.setScore(this.counter.getScore() + delta);
	}

	public TetrisBoard getCounter() {
		return this.counter;
	}

	public void handleCommandSimple(int cmd, int arg) {
		// Passing -1 as arg2 makes command 1 keep the current level.
		this.handleCommand(cmd, arg, -1);
	}

	public void handleCommand(int cmd, int arg1, int arg2) {
		switch (cmd) {
			case 1:
				if (arg2 != -1) {
					this.counter.setLevel(arg2);
				}
				this.counter.start();
				this.setFlag(0);
				return;
			case 2:
				this.setFlag(1);
				return;
			case 3:
				this.setFlag(2);
				return;
			case 4:
				this.setFlag(13);
				return;
			case 5:
				this.setFlag(3);
				return;
			case 6:
				this.setFlag(4);
				return;
			case 7:
				// Pending state 1 belongs to side 0 and 2 to side 1.
				this.channel.pendingState = this.side == 0 ? 1 : 2;
				this.channel.setPanel(this.side, 8, arg2);
				this.setFlag(5);
				return;
			case 8:
				this.counter.addPendingBonus(arg2);
				return;
			case 9:
				this.channel.pendingState = 0;
				// Positive arg2 adds garbage rows, negative shows panel 8 with its magnitude and
				// marks this side pending, and zero only signals.
				if (arg2 > 0) {
					this.counter.addGarbageRows(arg2);
					this.setFlag(6);
					return;
				}
				if (arg2 < 0) {
					this.channel.setPanel(this.side, 8, -arg2);
					if (this.channel.signalEnabled) {
						this.channel.setPanel(this.side, 10);
					}
					this.channel.pendingState = this.side == 0 ? 1 : 2;
					this.setFlag(7);
					return;
				}
				if (this.channel.signalEnabled) {
					this.channel.setPanel(this.side, 10);
				}
				this.setFlag(8);
				return;
			case 10:
				this.setPhase(this.counter.randomRotation());
				return;
			case 11:
				this.setFlag(10);
				break;
			case 12:
				this.setFlag(11);
				return;
			case 13:
				this.setFlag(12);
				return;
			case 14:
				// Count down the moves of the current turn and hand over when they run out.
				if (this.channel.isModeFour() && this.counter.getPendingResult() == 0) {
					// Each move uses up the bracket; at zero it is refilled from speedBracket of
					// the incremented tick count and the turn flips between sides 0 and 1.
					if (--this.channel.bracket <= 0) {
						this.channel.bracket = Channel.speedBracket(++this.channel.ticks);
						this.channel.current = this.channel.current == 0 ? 1 : 0;
					}
				}
				if (this.counter.getSeed() > 0) {
					this.setPhase(5);
				}
				this.setFlag(15);
				return;
			case 15:
				this.setFlag(16);
				if (this.channel.isDualMode()) {
					int firstResult;
					int secondResult;
					if (this.channel.mode == 4) {
						byte target;
						// In mode 4, arg2 8 targets this side, otherwise the opposite one; the
						// target panel gets 2 rows pending and the other 1, so side 0 with arg2 8
						// gives 2 then 1.
						if (arg2 == 8) {
							target = this.side;
						} else {
							target = Channel.opposite(this.side);
						}
						firstResult = target == 0 ? 2 : 1;
						secondResult = target == 1 ? 2 : 1;
					} else {
						byte target = Channel.opposite(this.side);
						firstResult = target == 0 ? 2 : 1;
						secondResult = target == 1 ? 2 : 1;
					}
					this.channel.panels[0].getCounter().setRowsPending(firstResult);
					this.channel.panels[1].getCounter().setRowsPending(secondResult);
					return;
				}
				break;
			case 16: {
				this.setFlag(17);
				Channel channel = this.channel;
				// Store this run's total and move on to the next participant.
				if (channel.isModeFive()) {
					channel.results[channel.current] = channel.panels[0].getCounter().getDropScore();
					// Using <= lets a later participant with an equal result take the best slot.
					if (channel.results[channel.bestIndex] <= channel.results[channel.current]) {
						channel.bestIndex = channel.current;
					}
					// At lastIndex current stays put, so a further run overwrites the last result.
					if (channel.current < channel.lastIndex) {
						channel.current++;
						channel.pendingState = 2;
					}
				}
				boolean succeeded = true;
				// Fails when a dual-mode game leaves panel 0 without 2 rows pending, or a mode-two
				// game ends with lines cleared.
				if (channel.isDualMode() && channel.panels[0].getCounter().getRowsPending() != 2
						|| channel.isModeTwo() && channel.panels[0].getCounter().getLinesCleared() != 0) {
					succeeded = false;
				}
				// Scores always come from panel 0, whichever side sent the command.
				TetrisBoard board = channel.panels[0].getCounter();
				switch (channel.mode) {
					case 0:
						channel.recordScore((byte) 0, board.getDropScore(), true);
						channel.recordBest((byte) 1, board.getLinesCleared(), true, channel.panelDone[0]);
						channel.recordBest((byte) 2, board.getLevel(), true, channel.panelDone[0]);
						break;
					case 1:
						channel.recordScore((byte) 3, board.getDropScore(), true);
						channel.recordBest((byte) 4, board.getLevel(), true, channel.panelDone[3]);
						break;
					case 2:
						if (succeeded) {
							// Score is stored in whole thousands, e.g. 25999 records 25.
							channel.recordScore((byte) 5, board.getScore() / 1000, false);
						}
						break;
					case 3:
						if (succeeded) {
							// Mode 3 counts successes in slot 6 and failures in slot 7; mode 4
							// uses slots 9 and 10.
							channel.bestValues[6]++;
						} else {
							channel.bestValues[7]++;
						}
						channel.recordScore((byte) 8, board.getDropScore(), true);
						break;
					case 4:
						if (succeeded) {
							channel.bestValues[9]++;
						} else {
							channel.bestValues[10]++;
						}
						break;
					default:
						break;
				}
				return;
			}
			default:
				break;
		}
	}

	public boolean isBlocked(int duration) {
		return false;
	}

	public boolean hasPending(int duration) {
		return false;
	}

	public void onEvent(int delta) {
	}

	public TurnController() {
	}

	public TurnController(Channel channel, byte side) {
		// The board passed to TetrisBoard is null here.
		this(channel, side, null);
	}
}
