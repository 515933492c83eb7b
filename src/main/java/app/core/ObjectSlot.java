/*
 * Holds one player wrapper and switches it to the resource of a given holder while locked on the
 * audio engine instance, so a swap cannot interleave with other code synchronized on that same
 * object. start and rewind pass straight through to the wrapper.
 */
package app.core;

public final class ObjectSlot {

  public PlayerWrapper wrapper = new PlayerWrapper();

  public final void setResource(ResourceHolder holder) {
      PlayerWrapper wrapper = this.wrapper;
      synchronized (AudioEngine.getInstance()) {
          // A player that is playing, or stopped while the game is not paused, is rewound before
          // any replacement.
          if (wrapper.player != null) {
              if (wrapper.isPlaying() || wrapper.isStopped() && !Game.instance.state.paused) {
                  wrapper.rewind();
              }

              // The resource is swapped only when the holder changes or the current resource has
              // no inner player.
              if (wrapper.selector != holder || wrapper.player.player == null) {
                  // Closing is skipped when the inner player is absent or its state equals 300.
                  if (wrapper.player.getState() != 300 && wrapper.player.player != null) {
                      wrapper.player.close();
                  }

                  wrapper.selector = holder;
                  wrapper.flags = 0;
                  if (wrapper.selector != null) {
                      // The slot now refers to the holder's own resource object, and the wrapper's
                      // looping setting is reapplied to it below.
                      wrapper.player = holder.resource;
                      if (wrapper.player.player == null) {
                          wrapper.player.start();
                      }

                      wrapper.setLooping(wrapper.looping);
                  } else {
                      wrapper.player = null;
                  }
              }
          } else {
              // With no current player there is nothing to rewind or close, so the holder is
              // attached directly.
              wrapper.selector = holder;
              wrapper.flags = 0;
              if (wrapper.selector != null) {
                  wrapper.player = holder.resource;
                  if (wrapper.player.player == null) {
                      wrapper.player.start();
                  }

                  wrapper.setLooping(wrapper.looping);
              } else {
                  wrapper.player = null;
              }
          }

      }
  }

  public final void start() {
      this.wrapper.start();
  }

  public final void rewind() {
      this.wrapper.rewind();
  }

  /**
   * Returns a one-element array holding a new slot.
   */
  public static ObjectSlot[] createSlots(int i) {
      ObjectSlot[] itemArr = new ObjectSlot[0 + 1];

      for(int index = 0; index <= 0; ++index) {
          itemArr[index] = new ObjectSlot();
      }

      return itemArr;
  }
}
