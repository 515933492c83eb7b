/*
 * Keeps two prefetched MIDI players, select.mid at index 0 and back.mid at index 1, and lets only
 * one of them play at a time. currentIndex marks the playing track: play refuses while it is set,
 * and playerUpdate clears it once the player reports that it ended or stopped. Sound stays off
 * until setEnabled(true) is called.
 */
package shell;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays MIDI sound effects (select / back) via {@link Manager}.
 * Prefetches two MIDIs.
 */
public final class SoundPlayer implements PlayerListener {
    private static final String[] MIME_TYPES = {
            "audio/amr",
            "audio/mpeg",
            "audio/vnd.qcelp",
            "audio/midi",
            "audio/x-wav"
    };

    private boolean enabled = false;
    private int volume = 0;
    private Player[] players = new Player[2];
    private int currentIndex = -1;

    public SoundPlayer() {
        try {
            // If creating the first player fails, the second is never created, and play then
            // reports error 8 for it.
            players[0] = Manager.createPlayer(getClass().getResourceAsStream("/select.mid"), MIME_TYPES[3]);
            players[0].addPlayerListener(this);
            players[0].prefetch();
            players[0].realize();

            players[1] = Manager.createPlayer(getClass().getResourceAsStream("/back.mid"), MIME_TYPES[3]);
            players[1].addPlayerListener(this);
            players[1].prefetch();
            players[1].realize();
        } catch (Exception e) {
            System.out.println("except: " + e);
        }
    }

    /**
     * Synchronized with play, so clearing currentIndex cannot interleave with its busy check.
     */
    public final synchronized void playerUpdate(Player p, String event, Object eventData) {
        if (event.equals("endOfMedia") || event.equals("stopped") || event.equals("stoppedAtTime")) {
            currentIndex = -1;
        }
    }

    /** Play the track at `index` (0=select.mid, 1=back.mid). */
    public final synchronized void play(int index) {
        // Error bits: 4 for an index out of range, 8 for a player that failed to load, 0x10 while
        // another track is still marked as playing.
        int errors = 0;
        if (!enabled) return;

        if (index >= 0 && index < players.length) {
            errors |= players[index] == null ? 8 : 0;
        } else {
            errors |= 4;
        }

        if (currentIndex != -1) errors |= 0x10;
        if (errors != 0) {
            System.out.println("I had errors: " + errors);
            return;
        }

        try {
            currentIndex = index;
            VolumeControl vol = (VolumeControl) ((Controllable) players[index]).getControl("VolumeControl");
            // VolumeControl levels run from 0 to 100, so this sets full volume.
            if (vol != null) vol.setLevel(100);
            players[index].start();
        } catch (Throwable t) {
            System.out.println("I got an exception while playing: " + t);
            // Clearing the mark after a failed start keeps later calls from being refused.
            currentIndex = -1;
        }
    }

    private synchronized void stopTrack(int index) {
        if (index < 0 || index >= players.length || players[index] == null) return;
        try {
            players[index].stop();
        } catch (Throwable t) {
        }
        if (index == currentIndex) currentIndex = -1;
    }

    private synchronized void stopAll() {
        // Calling stopTrack here works because both methods lock the same object and Java monitors
        // are reentrant.
        for (int i = 0; i < players.length; i++) stopTrack(i);
        currentIndex = -1;
    }

    public final void setEnabled(boolean enabled) {
        if (!enabled) stopAll();
        else play(0);
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }
}
