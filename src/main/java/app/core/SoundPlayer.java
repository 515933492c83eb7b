package app.core;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * A facade to the JSR-135 player.
 * This class also holds the sound data
 * and its mime type.
 */
public final class SoundPlayer {
    public String mimeType = new String();

    /**
     * The backend player.
     */
    Player player;
    public ByteHolder data;

    public SoundPlayer() {
        data = new ByteHolder();
    }

    public final void close() {
        if (player == null) {
            return;
        }

        // Uses the audio engine as the single lock for every player operation.
        synchronized (AudioEngine.getInstance()) {
            AudioEngine manager = AudioEngine.getInstance();
            manager.pool.remove(this);
            try {
                player.close();
            }
            catch (Exception exc) {}
            player = null;
        }
    }

    /**
     * Returns the state of the player.
     */
    public final int getState() {
        // Returns 0 when no player exists.
        int state = 0;
        synchronized (AudioEngine.getInstance()) {
            if (player != null) {
                state = player.getState();
            }
        }
        return state;
    }

    /**
     * Creates and realizes the player for the sound data.
     */
    public final boolean start() {
        try {
            synchronized (AudioEngine.getInstance()) {
                ByteHolder array = data;
                player = Manager.createPlayer(
                        new ByteArrayInputStream(array.bytes),
                        mimeType);
                player.realize();
            }
        } catch (Throwable e) {
            if (player != null) {
                player.close();
            }
            player = null;
        }
        return (player != null);
    }
}
