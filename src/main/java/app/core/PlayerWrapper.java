/*
 * Wraps a SoundPlayer and drives its MMAPI player through start, stop, rewind, volume and looping.
 * Each of these holds the AudioEngine singleton's lock, so changes to player state are serialized
 * with other audio work. start may create the player and claim mixer channels to prefetch it, and
 * it starts playback only once prefetched and not muted. The stopped flag records an explicit stop
 * and is cleared by start or rewind.
 */
package app.core;

import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;

public final class PlayerWrapper {
   public ResourceHolder selector;
   public SoundPlayer player;

   private short volume = 255;
   public boolean looping;
   private boolean stopped;
   public int flags;

   public final void start() {
      SoundPlayer p;
      // Preparation runs only when the wrapper's state is 200. p.start() is called only when there
      // is no inner player yet, and a false result skips channel claiming.
      if ((p = this.player).getState() == 200) {
         if (p.player != null || p.start()) {
            AudioEngine engine = AudioEngine.getInstance();

            boolean sfxFlag = true;
            boolean err = false;

            // Keep claiming mixer channels until the player is prefetched or none is free
            while (!err) {
               synchronized (engine) {
                  try {
                     int channel;
                     // The loop ends once the inner player reports 300 (MMAPI's PREFETCHED) or
                     // acquire returns -1. Each successful round prefetches and records the player
                     // against its channel.
                     if (p.player.getState() != 300
                        && (channel = engine.pool.acquire(sfxFlag, p.mimeType)) != -1) {
                        p.player.prefetch();
                        engine.pool.put(p, channel);
                     } else {
                        err = true;
                     }
                  } catch (Throwable e) {
                     // Any failure inside the locked block is rethrown as
                     // IllegalMonitorStateException, and the original exception is dropped.
                     throw new IllegalMonitorStateException();
                  }
               }
            }
         }
      }

      synchronized (AudioEngine.getInstance()) {
         try {
            // Volume is applied before start, so playback begins at the current level; nothing
            // plays while the pool is muted.
            if (p.getState() == 300) {
               if (!SoundPool.isMuted()) {
                  applyVolume();
                  if (stopped) {
                     stopped = false;
                  }

                  p.player.start();
               }
            }
         } catch (Throwable e) {
            throw new IllegalMonitorStateException();
         }
      }

   }

   public final void stop() {
      try {
         synchronized (AudioEngine.getInstance()) {
            // If nothing is playing, the method returns without touching stopped.
            if (!isPlaying()) {
               return;
            }

            SoundPlayer p = this.player;
            p.player.stop();
            stopped = true;
         }
      } catch (Throwable e) {
      }

   }

   public final void rewind() {
      SoundPlayer p;
      if ((p = this.player) != null && p.player != null) {
         int mimeType = 0;
         if (mimeType == 1) {
            p.mimeType.equals("audio/x-wav");
            p.mimeType.equals("audio/midi");
            if (p.mimeType.equals("audio/amr")) {
            }
         } else if (mimeType == 0) {
            p.mimeType.equals("audio/x-wav");
            p.mimeType.equals("audio/midi");
            p.mimeType.equals("audio/amr");
         }

         // Stops first, then seeks to the start and clears stopped, so a rewound sound does not
         // read as stopped; exceptions from the seek are discarded.
         stop();

         try {
            synchronized (AudioEngine.getInstance()) {
               stopped = false;
               p.player.setMediaTime(0L);
            }
         } catch (Throwable e) {
         }

      }
   }

   public final boolean isStopped() {
      boolean result;
      synchronized (AudioEngine.getInstance()) {
         result = this.stopped;
      }
      return result;
   }

   public final boolean isPlaying() {
      SoundPlayer p;
      if ((p = this.player) != null && p.player != null) {
         boolean playing;
         synchronized (AudioEngine.getInstance()) {
            // Playing means the wrapper's state is 400.
            playing = p != null && p.getState() == 400;
         }

         return playing;
      } else {
         return false;
      }
   }

   public final void applyVolume() {
      try {
         synchronized (AudioEngine.getInstance()) {
            VolumeControl control;
            // The VolumeControl is looked up by name on every call. A missing player or control
            // does nothing, and any exception is swallowed.
            if (this.player != null
               && (control = (VolumeControl)((Controllable)this.player.player).getControl("VolumeControl")) != null) {
               short v;
               // The level is volume times 100 times the engine's volume, both 0..255, over 65536,
               // e.g. 255 * 100 * 255 >> 16 = 99.
               control.setLevel(
                  (v = this.volume) * 100 * Game.context.board.volumeCopy >> 16
               );
            }
         }
      } catch (Exception e) {
      }

   }

   public final void setLooping(boolean looping) {
      synchronized (AudioEngine.getInstance()) {
         this.looping = looping;
         if (this.player != null && this.player.player != null) {
            try {
               // MMAPI treats -1 as looping indefinitely and 1 as playing once. The flag is stored
               // even when no player exists yet.
               this.player.player.setLoopCount(looping ? -1 : 1);
            } catch (Exception e) {
            }
         }
      }
   }
}
