/*
 * Wraps a media Player built from in-memory bytes and a content type. load creates and realizes
 * the player; release closes it and removes it from the resource cache; getState reports its
 * state. Each of the three holds the ResourceManager instance's lock while it touches the player.
 */
package app.engine;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundClip {
   Player player;
   public ByteHolder2 data;
   public String contentType = new String();

   public SoundClip() {
      this.data = new ByteHolder2();
   }

   public final void release() {
      if(this.player == null) {
         return;
      }

      synchronized(ResourceManager.getInstance()) {
         ResourceManager.getInstance().cache.removeVoice(this);

         try {
            this.player.close();
         } catch (Exception e) {
            ;
         }

         this.player = null;
      }
   }

   public final int getState() {
      // Reports 0 while no player exists.
      int state = 0;
      synchronized(ResourceManager.getInstance()) {
         if(this.player != null) {
            state = this.player.getState();
         }
      }

      return state;
   }

   public final boolean load() {
      try {
         synchronized(ResourceManager.getInstance()) {
            this.player = Manager.createPlayer(new ByteArrayInputStream(this.data.data), this.contentType);
            this.player.realize();
         }
      } catch (Throwable e) {
         if(this.player != null) {
            this.player.close();
         }

         this.player = null;
      }

      return this.player != null;
   }
}
