/*
 * Drives the game on its own thread. The first show() creates the thread, context, renderer and
 * first screen, and later calls post a resume. run() wakes about every 10 ms and drains a queue of
 * events packed into longs, holding the shared lock. When not paused, it ticks the canvas with
 * elapsed time that excludes paused time, repaints, and works through the scheduler's readers.
 * enqueue caps the queue per event type, and its suspend (5) and resume (6) events also mute and
 * unmute the sound.
 */
package app.core;

import app.game.screen.GameScreen2;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import shell.BaseScreen;

public final class Game extends BaseScreen implements Runnable {
	private int						startTime;
	private int						pauseStart;
	private boolean					busy;
	private boolean					muted;
	private volatile boolean		isSuspended;
	private long[]					eventQueue;
	private int						queueSize;
	private volatile boolean		stop;
	private boolean					running;
	private Thread					thread;
	private volatile boolean		paused;
	private boolean 				hidden;
	public boolean					wasShown;
	public boolean		 			ready;
	public static GameContext context;
	public static Object lock = new Object();
	public static Game	instance;
	private	String		title;
	public  static GameState	state;
	private static GameCanvas	canvas;
	private	int			lastInputTime;

	public Game() {
		this.startTime	= (int) System.currentTimeMillis();
		// A pauseStart of -1 means no pause is in progress.
		this.pauseStart	= -1;
		// Eight slots, which matches the largest cap of 8 in enqueue.
		this.eventQueue	= new long[8];
		this.busy		= false;
		this.hidden		= false;
		this.title		= "";
		this.lastInputTime	= (int) System.currentTimeMillis();
		this.running	= true;
		instance		= this;
		GameCanvas.game	= this;
	}
	
	public final void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	public final void setTitle(String title) {
		this.title = title;
	}

	public final boolean isLoaded(String resource) {
		return true;
	}
	
	protected final void tick() {
		show();
	}

	public final void show() {
		if (pauseStart != -1) {
			// Time spent hidden is added to startTime. For example, hidden at 5000 and shown at
			// 8000 moves startTime on by 3000, so the elapsed time skips the gap.
			startTime	+= (int) System.currentTimeMillis() - pauseStart;
			pauseStart	= -1;
		}
		// Only the first call takes this branch, because running is true from the constructor and
		// run() clears it.
		if (thread == null && running) {
			thread = new Thread(this);
			context = new GameContext();
			context.game = this;
			Vector3 framebuffer = new Vector3(240, 320,24);
			Painter renderer = new Painter(framebuffer);
			GameHolder.instance = null;
			GameHolder.instance = renderer;
			Game.state = new GameScreen2();
			thread.start();
			return;
		}
		if (isSuspended || paused) {
			postEvent((short) 6); // EVT_RESUME
		}
	}

	protected final void onPause() { hide(); }

	public final void hide() {
		long time = System.currentTimeMillis();
		if (pauseStart == -1) {
			pauseStart = (int) time;
		}
		// A suspend is posted only after run() has started and while the game is not already
		// suspended, paused or stopping.
		if (!isSuspended && !paused && !running && !stop) {
			postEvent((short) 5);
		}
	}

	public final void destroy() {
		// Setting stop ends the run loop at its next check.
		stop = true;
		Game.state.onShow();
		AudioEngine.getInstance().stopAll();
		System.gc();
		restart();
	}
	
	public static GameCanvas getCanvas() {
		return canvas;
	}
	
	public final void run() {
		short	evt;
		int		arg;
		canvas = new GameCanvas();
		GameCanvas.needsRepaint = false;
		Display.getDisplay(midlet).setCurrent(canvas);
		// Clearing running stops show() from starting a second thread and lets hide() post
		// suspends.
		running = false;
		while (!stop) {
			long tick = System.currentTimeMillis();
			try {
				Thread.sleep(10);
			} catch (Exception e) { }

			// The same lock guards the canvas tick and the scheduler pass, so event handling never
			// overlaps them.
			synchronized (lock) {
				while (queueSize > 0) {
					synchronized (eventQueue) {
						// queueSize is checked again inside the queue lock, because a suspend in
						// enqueue may have cleared the queue meanwhile.
						if (queueSize <= 0)
							break;
						evt = (short) (eventQueue[0] >>> 48);
						// arg is bits 16-47, which is flag << 16 | a. With fullArg 0x00020003 this
						// gives hi 2 and lo 3, which rebuild to 0x00020003.
						arg = (int) ((eventQueue[0] & 0xFFFFFFFF0000L) >>> 16);
						if (queueSize > 1) {
							// The queue shifts down by one and always copies all seven slots,
							// whatever its size.
							for (int j = 0; j < 7; j++)
								eventQueue[j] = eventQueue[j + 1];
						}
						queueSize--;
					}
					switch (evt) {
					case 1:
						canvas.selectScreenForKey(arg);
						break;
					case 2:
						canvas.forceScreenForKey(arg);
						break;
					case 3:
						GameCanvas.selectScreen(arg);
						break;
					case 4:
						GameCanvas.forceScreen(arg);
						break;
					case 5:
						// Suspend marks the game paused and pauses the current state once.
						isSuspended	= false;
						paused		= true;
						GameState st = context.state;
						if (!st.paused) {
							st.repaint();
							st.setPaused(true);
						}
						break;
					case 6:
						lastInputTime	= (int)System.currentTimeMillis();
						if (paused) {
							context.state.repaint();
							st = context.state;
							if (st.paused) {
								long now = System.currentTimeMillis();
								st.repaint();
								st.setPaused(false);
							}
							// Resume restores the mute setting that enqueue saved at suspend, then
							// clears paused.
							SoundPool.setMuted(muted);
							try {
								Thread.sleep(1);
							} catch (InterruptedException e1) { }
							paused	= false;
							ready		= true;
						}
						break;
					case 7:
						GameCanvas.needsRepaint	= true;
						context.state.repaint();
						break;
					case 8:
						GameState.advance();
						break;
					}
				}
				busy = false;
			}
			if (paused) {
				// While paused, the loop polls every 100 ms and calls show() again once wasShown
				// is set and the canvas is visible.
				if (wasShown && ((Displayable) canvas).isShown()) {
					wasShown = false;
					show();
				}
				try {
					Thread.sleep(100);
				} catch (Exception e) { }
			} else {
				int now = (int) tick;
				synchronized (lock) {
					GameCanvas view = canvas;
					// While a pause is pending, the elapsed time freezes at pauseStart -
					// startTime.
					view.tick(pauseStart == -1 ? (int)System.currentTimeMillis() - startTime : pauseStart - startTime);
				}
				if (stop)
					break;
				// A repaint is forced for 2 seconds after the last resume or after construction.
				if (now - lastInputTime < 2000) {
					GameCanvas.needsRepaint = true;
					context.state.repaint();
				}
				// The canvas is repainted only when it is flagged and the renderer holds at least
				// one rect.
				if (GameCanvas.needsRepaint && GameHolder.instance.rectCount > 0) {
					((Canvas) canvas).repaint();
					try {
						((Canvas) canvas).serviceRepaints();
					} catch (Exception e) { }
				}
				synchronized (lock) {
					Scheduler rq = context.random;
					// Readers run in order from the head. The first one that is not ready stops
					// the pass and stays queued for the next loop.
					while (!rq.items.items.isEmpty()) {
						int empty = 0;
						ItemStore items = rq.items;
						ObjectReader cmd = (ObjectReader) items.items.elementAt(empty);
						cmd.loadState();
						boolean ready = cmd.isReady();
						if (!ready)
							break;
						rq.items.remove(cmd);
					}
				}
				System.currentTimeMillis();
			}
		}
	}
	
	public final void postEvent(short type) {
		enqueue(type, (short) 0, (short) 0, (short) 0);
	}
	
	public final void postEventWithArg(short type, int fullArg) {
		// The argument is split into two 16-bit halves, so 0x00020003 gives hi 2 and lo 3.
		short hi = (short) (fullArg >> 16);
		short lo = (short) (fullArg);
		enqueue(type, hi, lo, (short) 0);
	}

	private void enqueue(short type, short flag, short a, short b) {
		// While suspended or paused, only resume events get through.
		if (isSuspended || paused) {
			if (type != 6)
				return;
		}

		switch (type) {
		case 5:
			// The current mute state is saved, sound is muted, and pending events are dropped
			// before the suspend is queued.
			isSuspended = true;
			this.muted = SoundPool.isMuted();
			SoundPool.setMuted(true);
			Vibrator.getInstance().vibrate3(0);
			synchronized (eventQueue) {
				queueSize = 0;
			}
			break;
		case 6:
			SoundPool.setMuted(false);

			break;
		}
		boolean accepted = true;
		synchronized (eventQueue) {
			// Caps: type 1 is queued only below 5 entries, types 5 and 6 below 8, and others below
			// 6, which keeps room for suspend and resume. Events over the cap are dropped without
			// notice.
			switch (type) {
			case 1:
				if (queueSize >= 5)
					accepted = false;
				break;
			case 5:
			case 6:
				if (queueSize >= 8)
					accepted = false;
				break;
			default:
				if (queueSize >= 6)
					accepted = false;
				break;
			}
			if (accepted) {
				// b is not packed, so bits 0-15 are always zero.
				long packed = ((long) type << 48)
						| (((long) flag << 32) & 0x0000FFFF00000000L)
						| (((long) a << 16) & 0x00000000FFFF0000L);
				eventQueue[queueSize++] = packed;
			}
		}
	}
}
