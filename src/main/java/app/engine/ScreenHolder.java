/*
 * Wraps a sound player and switches it to a context's clip under the resource manager's lock. It
 * stops current playback and keeps an already loaded clip for the same context. Otherwise it may
 * release the previous clip, then loads the new one and reapplies looping.
 */
package app.engine;

public final class ScreenHolder {
  public SoundPlayer manager;

  public ScreenHolder() {
    this.manager = new SoundPlayer();
  }

  public final void setScreen(Context next) {
    SoundPlayer sp = this.manager;
    SoundPlayer sp_ = sp;
    synchronized (ResourceManager.getInstance()) {
      if (sp_.player != null) {
        // Stops when playing, or when paused while the game itself is not paused.
        if (sp_.isPlaying() || (
          sp_.isPaused() && !MainCanvas.gameController.canvasState.paused)) {
          sp_.stop();
        }
        // For the same context with a loaded clip, position and looping stay as they were.
        if (sp_.sound == next) {
          SoundClip current_ = sp_.player;
          if (current_.player != null) {
            return;
          }
        } 
        if (sp_.player.getState() != 300) {
          SoundClip stale_ = sp_.player;
          if (stale_.player != null) {
            sp_.player.release();
          }
        } 
      } 

      sp_.sound = next;
      // Switching restarts from position 0.
      sp_.position = 0;
      if (sp_.sound != null) {
        SoundClip clip_ = next.clip;
        sp_.player = clip_;
        SoundClip clip__ = clip_;
        if (clip_.player == null) {
          clip__.load();
        }
        sp_.setLooping(sp_.looping);
      } else {
        sp_.player = null;
      } 
    } 
  }

  public final void update() {
    SoundPlayer manager_ = this.manager;
    manager_.play();
  }

  public final void refresh() {
    SoundPlayer manager_ = this.manager;
    manager_.stop();
  }

  /**
   * Builds an array holding a single new holder.
   */
  public static ScreenHolder[] createArray(int size) {
    ScreenHolder[] secondArray = new ScreenHolder[1];
    for (int i = 0; i <= 0; i++)
      secondArray[i] = new ScreenHolder(); 
    return secondArray;
  }
}
