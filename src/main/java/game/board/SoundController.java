/*
 * Holds fifteen effect clips and one music clip, and plays them through a shared pooled player
 * only while sound is enabled. The constructor clears the effects and loads music from screen 2.
 * loadSounds replaces that music with the fifteen clips from screen 5, but only while slot 0 is
 * empty, and it releases screen 2. stop clears the effects and releases screen 5 again.
 */
package game.board;

import app.engine.Context;
import app.engine.ObjectDecoder;
import app.engine.ResourceManager;
import app.engine.ScreenHolder;
import app.engine.VibrationHelper;

public final class SoundController {
   public ScreenHolder player;
   private Context[] sounds;
   private Context music;

   public SoundController() {
      this.sounds = new Context[15];
      this.player = ResourceManager.getInstance().pools[0];
      this.stop();
      if (this.music == null) {
         ObjectDecoder decoder = TetrisGame.getInstance().getScreen((byte)2, false);
         this.music = (Context)decoder.getValue(0);
      }

   }

   /**
    * Ids below 15 pick an effect, and id 16 plays the music; other ids do nothing. After
    * loadSounds the music is null, so id 16 is then silent. Precondition: id must not be negative,
    * since negative ids pass the first test and index the array.
    */
   public final void playSound(byte id) {
      if (id < 15) {
         this.playClip(this.sounds[id]);
      } else if (id == 16) {
         this.playClip(this.music);
      }

   }

   /**
    * true plays clip 11, and false plays clip 10.
    */
   public final void playState(boolean flag) {
      this.playSound((byte)(flag ? 11 : 10));
   }

   /**
    * The empty slot 0 guards against reloading. Music is dropped and screen 2 released before
    * screen 5 is fetched.
    */
   public final void loadSounds() {
      if (this.sounds[0] == null) {
         this.stopPlayer();
         this.music = null;
         TetrisGame.getInstance().releaseScreen((byte)2);
         ObjectDecoder decoder = TetrisGame.getInstance().getScreen((byte)5, false);

         for(int i = 0; i < 15; ++i) {
            this.sounds[i] = (Context)decoder.getValue(i);
         }
      }

   }

   /**
    * Vibrates for 750 only when vibration is enabled in the game state.
    */
   public static void playEffect(int effect) {
      if (TetrisGame.getInstance().getGameState().vibrationEnabled) {
         VibrationHelper.getInstance().vibrate(750);
      }
   }

   /**
    * Refreshes the player and detaches its clip before dropping all effect references, so the next
    * loadSounds call fetches screen 5 again.
    */
   public final void stop() {
      this.player.refresh();
      this.stopPlayer();

      for(int i = 0; i < 15; ++i) {
         this.sounds[i] = null;
      }

      TetrisGame.getInstance().releaseScreen((byte)5);
   }

   private void stopPlayer() {
      this.player.setScreen(null);
   }

   /**
    * Null clips are skipped, which is how missing effects and dropped music stay silent.
    */
   private void playClip(Context clip) {
      Channel state;
      if (clip != null) {
         if ((state = TetrisGame.getInstance().getGameState()).soundEnabled) {
            this.player.setScreen(clip);
            this.player.update();
         }
      }

   }
}
