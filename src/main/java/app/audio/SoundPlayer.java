/*
 * Plays one sound clip at a time through an MMAPI Player and can vibrate the device. Clip bytes
 * come from the AudioDataSource passed to setSource, which must be set before the first play. play
 * first releases the current player, then builds a new one from the loaded bytes, applies the loop
 * count and volume, and records the clip index. release stops the player and closes it.
 * currentIndex, player and enabled are shared by every method and gate each other.
 * setEnabled(false) releases the player and blocks later play calls.
 */
package app.audio;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import shell.BaseScreen;

public final class SoundPlayer {
    private static int volumeBase;
    private int volume;
    private boolean wavFormat;
    private int currentIndex;
    private int loopCount;
    private int playMode;
    private boolean enabled;
    private Player player;
    private AudioDataSource source;
    private Display display;

    public SoundPlayer() {
        // New players start at volumeBase, which the static block sets to 100.
        this.volume = volumeBase;
        this.wavFormat = false;
        this.currentIndex = -1;
        this.loopCount = 1;
        this.playMode = 0;
        this.enabled = true;
        this.source = null;
        // This overrides the false above, so RIFF data is given the audio/x-wav content type.
        this.wavFormat = true;
    }

    public final void setPlayMode(int n) {
        this.playMode = n;
    }

    public final void setLoopCount(int n) {
        this.loopCount = n;
    }

    /**
     * Builds a player only when n differs from currentIndex. The old player is not closed here, so
     * play calls release first; when release succeeds it resets currentIndex to -1, and the clip
     * is then always reloaded.
     */
    public final void selectTrack(int n) {
        if (this.currentIndex != n) {
            this.player = this.createPlayer(this.source.loadResource(n));
        }
    }

    public final void reset() {
        this.release();
    }

    public final void play(int n) {
        // 400 is Player.STARTED. The call is ignored only when a clip is recorded, its player is
        // still started and playMode is 1; in every other case the clip restarts.
        if (this.enabled && (this.currentIndex == -1 || this.player.getState() != 400 || this.playMode != 1)) {
            this.release();
            this.selectTrack(n);
            // A null player means the source gave no data, or the first byte matched no known
            // format, or the Player could not be created.
            if (this.player == null) {
                return;
            }
            // A failure to set the loop count or rewind is ignored, so start is still attempted.
            try {
                this.player.setLoopCount(this.loopCount);
                this.player.setMediaTime(0L);
            } catch (Exception ex) {}
            try {
                this.player.start();
                // With volumeBase 100, both steps leave the value unchanged: 100*100/100 = 100,
                // then 100*100/100 = 100.
                this.volume = this.volume * 100 / SoundPlayer.volumeBase;
                this.volume = SoundPlayer.volumeBase * this.volume / 100;
                if (this.currentIndex != -1 && this.player != null) {
                    final VolumeControl volumeControl = (VolumeControl)((Controllable)this.player).getControl("VolumeControl");
                    if (volumeControl != null) {
                        volumeControl.setLevel(this.volume);
                    }
                }
                // The index is recorded only after start returns without an exception.
                this.currentIndex = n;
            }
            catch (Exception ex) {}
        }
    }

    public final void stop() {
        this.release();
    }

    /**
     * Does nothing while no clip is recorded. A started player is stopped and polled every 100 ms
     * until it leaves STARTED. An exception returns early and leaves currentIndex as it was.
     */
    public final void release() {
        if (this.currentIndex != -1 && this.player != null) {
            try {
                if (this.player.getState() == 400) {
                    while (this.player.getState() == 400) {
                        this.player.stop();
                        Thread.sleep(100L);
                    }
                }
                // 300 is Player.PREFETCHED, the state a stopped player falls back to. Only a
                // player in that state is deallocated, closed and dropped.
                if (this.player.getState() == 300) {
                    this.player.deallocate();
                    this.player.close();
                    this.player = null;
                }
            }
            catch (Exception ex) {
                return;
            }
            this.currentIndex = -1;
        }
    }

    public final void vibrate(final int n) {
        // The Display is looked up from BaseScreen.midlet on every call.
        this.display = Display.getDisplay(BaseScreen.midlet);
        this.display.vibrate(n);
    }

    public final void setEnabled(final boolean enabled) {
        this.enabled = enabled;
        if (!this.enabled) {
            this.release();
        }
    }

    public final boolean isEnabled() {
        return this.enabled;
    }

    public final void setSource(final AudioDataSource source) {
        this.source = source;
    }

    /**
     * The first byte picks the content type: 82 'R', 77 'M' and 35 '#' start WAV, MIDI and AMR
     * data; anything else, or no data, yields null.
     */
    private Player createPlayer(final byte[] array) {
        String s = null;
        // A null array is switched on as 0, which matches no case.
        switch (array == null ? 0 : array[0]) {
            case 82: {
                if (this.wavFormat) {
                    s = "audio/x-wav";
                    break;
                }
                s = "audio/wav";
                break;
            }
            case 77: {
                s = "audio/midi";
                break;
            }
            case 35: {
                s = "audio/amr";
                break;
            }
        }
        if (s == null) {
            return null;
        }
        Player player = null;
        try {
            final ByteArrayInputStream byteArrayInputStream;
            // The stream is closed as soon as the Player is created. Any exception leaves player
            // null, so the caller gets null.
            player = Manager.createPlayer(byteArrayInputStream = new ByteArrayInputStream(array), s);
            byteArrayInputStream.close();
        }
        catch (Exception ex) {}
        return player;
    }

    static {
        SoundPlayer.volumeBase = 100;
    }
}
