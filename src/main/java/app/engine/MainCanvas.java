/*
 * Runs the game loop on a thread that the first resume starts. Each pass of roughly 10 ms does
 * four things in turn: it drains a small fixed-size event queue, advances the canvas by elapsed
 * time that leaves out paused spans, repaints, and feeds pending decoders from the settings store.
 * Other threads post key, mode, pause and resume events through post and postWithArg. enqueue
 * packs each event into a long, and the loop unpacks and dispatches it while holding the shared
 * lock. A pause event mutes audio and clears the queue, and until the loop handles the resume,
 * only resume events are accepted.
 */
package app.engine;

import game.board.TetrisGame;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;

import shell.BaseScreen;

public final class MainCanvas extends BaseScreen implements Runnable {
   private volatile boolean stopped;
   private boolean starting;
   private volatile boolean suspended;
   public boolean ready;
   public boolean wasShown;
   /**
    * Start of the game clock in milliseconds; resume pushes it forward by each paused span.
    */
   private int elapsedBase;
   /**
    * Time the current pause began, or -1 while running.
    */
   private int pausedAt;
   // each entry: event type in bits 48-63, argument in bits 16-47
   private long[] eventQueue;
   private int queueSize;
   private boolean savedState;
   private boolean exitRequested;
   private String title;
   /**
    * Set when a resume event is handled, and for 3000 ms afterwards the loop keeps repainting.
    */
   private int lastInputTime;
   private Thread thread;
   public static MainCanvas instance;
   private static GameCanvas canvas;
   private boolean dispatching;
   private volatile boolean pausing;
   public static GameContext gameController;
   public static Object lock;
   public static KeyHandler screen;

   public MainCanvas() {
      this.elapsedBase = (int)System.currentTimeMillis();
      this.pausedAt = -1;
      this.eventQueue = new long[8];
      this.exitRequested = false;
      this.title = "";
      this.lastInputTime = (int)System.currentTimeMillis();
      this.dispatching = false;
      this.starting = true;
      instance = this;
      GameCanvas.game = this;
   }

   public final void requestExit(boolean value) {
      this.exitRequested = true;
   }

   public final void setTitle(String title) {
      this.title = title;
   }

   public final boolean platformRequest(String request) throws ConnectionNotFoundException {
      return BaseScreen.midlet.platformRequest(request);
   }

   protected final void tick() {
      this.resume();
   }

   public final void resume() {
      if(this.pausedAt != -1) {
         // A pause at 5000 and a resume at 8000 add 3000 to the base, so the game clock skips
         // those three seconds.
         this.elapsedBase += (int)System.currentTimeMillis() - this.pausedAt;
         this.pausedAt = -1;
      }

      // First call only: this builds the controller, renderer and game screen and starts the loop
      // thread, while starting stays true until run has shown the canvas.
      if(this.thread == null && this.starting) {
         this.thread = new Thread(this);
         (gameController = new GameContext()).display = this;
         Vec3 size = new Vec3(240, 320, 24);
         Renderer renderer = new Renderer(size);
         GameState.current = null;
         GameState.current = renderer;
         screen = new TetrisGame();
         this.thread.start();
         return;
      }

      // Later calls post a resume event only while a pause is pending or in effect.
      if(this.pausing || this.suspended) {
         this.post((short)6);
      }
   }

   protected final void onPause() {
      this.pause();
   }

   public final void pause() {
      int now = (int)System.currentTimeMillis();
      if(this.pausedAt == -1) {
         this.pausedAt = now;
      }

      // A pause is posted only after the loop has started, before shutdown, and when no pause is
      // already pending or active.
      if(!this.pausing && !this.suspended && !this.starting && !this.stopped) {
         this.post((short)5);
      }

   }

   public final void shutdown() {
      // The loop sees this flag at its next check and exits.
      this.stopped = true;
      ResourceManager.getInstance().clearAll();
      System.gc();
      restart();
   }

   public final void run() {
      canvas = new GameCanvas();
      GameCanvas.running = false;
      Display.getDisplay(BaseScreen.midlet).setCurrent(canvas);
      // From here on, pause may post events.
      this.starting = false;

      while(!this.stopped) {
         try {
            Thread.sleep(10L);
         } catch (Exception e) {
            ;
         }

         // The outer lock is held for the whole drain, while the queue lock is held only long
         // enough to pop one entry, so posting threads wait briefly.
         synchronized(lock) {
            while(this.queueSize > 0) {
               short type;
               int arg;
               synchronized(this.eventQueue) {
                  // The count is checked again inside the queue lock because a pause posted in
                  // between may have cleared the queue.
                  if(this.queueSize <= 0) {
                     break;
                  }

                  long[] queue = this.eventQueue;
                  type = (short)((int)(queue[0] >>> 48));
                  arg = (int)((queue[0] & 0xffffffff0000L) >>> 16);
                  // Remaining entries slide one slot forward, and the fixed count of 7 covers the
                  // whole eight-slot array.
                  if(this.queueSize > 1) {
                     for(int i = 0; i < 7; ++i) {
                        queue[i] = queue[i + 1];
                     }
                  }

                  --this.queueSize;
               }

               switch(type) {
               case 1:
                  canvas.pressKey(arg);
                  break;
               case 2:
                  canvas.releaseKey(arg);
                  break;
               case 3:
                  GameCanvas.setMode(arg);
                  break;
               case 4:
                  GameCanvas.setModeForced(arg);
                  break;
               case 5: {
                  // The pause takes effect here: the pending flag turns into the suspended state,
                  // and setActive(true) is called on the canvas state unless it reports paused.
                  this.pausing = false;
                  this.suspended = true;
                  KeyHandler state = gameController.canvasState;
                  if(!state.paused) {
                     state.repaintArea();
                     state.setActive(true);
                  }
                  break;
               }
               case 6:
                  // Resume restores the mute state saved when the pause was posted, then clears
                  // suspended and marks the canvas ready.
                  this.lastInputTime = (int)System.currentTimeMillis();
                  if(this.suspended) {
                     gameController.canvasState.repaintArea();
                     KeyHandler state = gameController.canvasState;
                     if(state.paused) {
                        state.repaintArea();
                        state.setActive(false);
                     }

                     VoiceAllocator.setMuted(this.savedState);

                     try {
                        Thread.sleep(1L);
                     } catch (InterruptedException e) {
                        ;
                     }

                     this.suspended = false;
                     this.ready = true;
                  }
                  break;
               case 7:
                  GameCanvas.running = true;
                  gameController.canvasState.repaintArea();
                  break;
               case 8:
                  KeyHandler.finish();
                  break;
               default:
                  break;
               }
            }

            this.dispatching = false;
         }

         // While suspended, the loop only polls every 100 ms, and it resumes by itself once
         // wasShown is set and the canvas is shown again.
         if(this.suspended) {
            if(this.wasShown && canvas.isShown()) {
               this.wasShown = false;
               this.resume();
            }

            try {
               Thread.sleep(100L);
            } catch (Exception e) {
               ;
            }
            continue;
         }

         int now = (int)System.currentTimeMillis();
         synchronized(lock) {
            // Elapsed time is now minus the base while running, and stays frozen at the pause
            // moment while paused.
            canvas.scrollTo(this.pausedAt == -1 ? (int)System.currentTimeMillis() - this.elapsedBase : this.pausedAt - this.elapsedBase);
         }

         if(this.stopped) {
            return;
         }

         if(now - this.lastInputTime < 3000) {
            GameCanvas.running = true;
            gameController.canvasState.repaintArea();
         }

         // Repaint only while running and the renderer has items, and serviceRepaints blocks until
         // the paint is done.
         if(GameCanvas.running && GameState.current.count > 0) {
            canvas.repaint();

            try {
               canvas.serviceRepaints();
            } catch (Exception e) {
               ;
            }
         }

         synchronized(lock) {
            SettingsHolder settings = gameController.settings;

            // Decoders are fed in order, and each finished one is removed; the first unfinished
            // one stops the pass, so later ones wait for the next loop.
            while(!settings.store.items.isEmpty()) {
               ObjectDecoder decoder = (ObjectDecoder)settings.store.items.elementAt(0);
               decoder.readHeader();
               if(!decoder.isDone()) {
                  break;
               }

               settings.store.remove(decoder);
            }
         }
      }

   }

   public final void post(short type) {
      this.enqueue(type, (short)0, (short)0, (short)0);
   }

   public final void postWithArg(short type, int arg) {
      // The 32-bit argument is split into 16-bit halves, which enqueue stores in bits 32-47 and
      // 16-31.
      this.enqueue(type, (short)(arg >> 16), (short)arg, (short)0);
   }

   private void enqueue(short type, short argHigh, short argLow, short unused) {
      // While a pause is pending or active, every event except resume is dropped.
      if(!this.pausing && !this.suspended || type == 6) {
         switch(type) {
         case 5:
            // Pausing saves the mute state for the later resume, mutes audio, calls vibrate(0) and
            // discards all queued events.
            this.pausing = true;
            this.savedState = VoiceAllocator.isMuted();
            VoiceAllocator.setMuted(true);
            VibrationHelper.getInstance().vibrate(0);
            synchronized(this.eventQueue) {
               this.queueSize = 0;
            }
            break;
         case 6:
            VoiceAllocator.setMuted(false);
            break;
         default:
            break;
         }

         boolean accepted = true;
         synchronized(this.eventQueue) {
            // Limits differ by type: key presses stop at 5 queued and others at 6, while pause and
            // resume may fill all 8 slots, so they still fit after a burst of input.
            switch(type) {
            case 1:
               if(this.queueSize >= 5) {
                  accepted = false;
               }
               break;
            case 5:
            case 6:
               if(this.queueSize >= 8) {
                  accepted = false;
               }
               break;
            default:
               if(this.queueSize >= 6) {
                  accepted = false;
               }
               break;
            }

            if(accepted) {
               // Type 1 with argument 65538 gives argHigh 1 and argLow 2 and is stored as 1<<48 |
               // 1<<32 | 2<<16.
               this.eventQueue[this.queueSize++] = (long)type << 48 | (long)argHigh << 32 & 0xffff00000000L | (long)argLow << 16 & 0xffff0000L;
            }
         }
      }
   }

   public static GameCanvas getCanvas() {
      return canvas;
   }

   static {
      lock = new Object();
   }
}
