/*
 * SoundPool keeps up to channelCount sound players in fixed slots, each with a stamp from an
 * increasing counter. put and remove lock on the pool itself. acquire picks a slot for a new sound
 * while holding the AudioEngine's lock, and frees the player that was in that slot. setMuted and
 * isMuted read and write the AudioEngine's muted flag.
 */
package app.core;

public final class SoundPool {

    private SoundPlayer[] players;
    private int[] lastUsed;
    private int useCounter;
    /**
     * Evaluates to 16 channels.
     */
    private static short channelCount = (short) MathUtil.max(MathUtil.max(MathUtil.max(16, 16), 16), 1);

    public SoundPool() {
        players = new SoundPlayer[channelCount];
        lastUsed = new int[channelCount];
    }

    public final void put(SoundPlayer player, int index) {
        synchronized (this) {
            players[index] = player;
            // useCounter only grows, so a lower lastUsed value means the slot was filled earlier.
            lastUsed[index] = useCounter++;
        }
    }

    /**
     * Clears only the first slot holding this exact player; a player not in the pool leaves it
     * unchanged.
     */
    public final void remove(SoundPlayer player) {
        synchronized (this) {
            for (int i = 0; i < channelCount; i++) {
                if (players[i] == player) {
                    players[i] = null;
                    break;
                }
            }
        }
    }

    /**
     * With antiOverlap, the first empty slot is returned, as long as the type cap has not been
     * reached before it. Otherwise it picks the occupied slot with the lowest stamp. Once 16
     * players share the requested type, it picks the oldest player of that type instead. With no
     * occupied slot and no antiOverlap, it returns -1.
     */
    public final int acquire(boolean antiOverlap, String mime) {
        SoundPlayer[] myPlayers = players;
        short mimeCount = 0;
        int maxMimes = 0;
        int oldestSameType = Integer.MAX_VALUE;
        int oldestSameTypeIndex = -1;
        int me = -1;
        int oldestFree = Integer.MAX_VALUE;

        synchronized (AudioEngine.getInstance()) {
            for (int i = 0; i < channelCount; i++) {
                if (myPlayers[i] == null) {
                    if (antiOverlap && maxMimes == 0) {
                        return i;
                    }
                } else {
                    // This compares String references, so a match needs the very same String
                    // instance; the cap checks below use equals.
                    if (myPlayers[i].mimeType == mime) {
                        mimeCount++;
                    }
                    // The three listed types share the same cap of 16. For any other MIME string,
                    // maxMimes stays 0 and no cap applies.
                    if (mime.equals("audio/midi")) {
                        if (mimeCount == 16) {
                            maxMimes = 1;
                        }
                    } else if (mime.equals("audio/x-wav")) {
                        if (mimeCount == 16) {
                            maxMimes = 1;
                        }
                    } else if (mime.equals("audio/amr")) {
                        if (mimeCount == 16) {
                            maxMimes = 1;
                        }
                    }
                }
                if (myPlayers[i] != null && myPlayers[i].mimeType == mime) {
                    if (lastUsed[i] < oldestSameType) {
                        oldestSameType = lastUsed[i];
                        oldestSameTypeIndex = i;
                    }
                }

                if (lastUsed[i] < oldestFree && maxMimes == 0 && myPlayers[i] != null) {
                    oldestFree = lastUsed[i];
                    me = i;
                }
            }
            if (maxMimes != 0) {
                me = oldestSameTypeIndex;
            }
            // The chosen player is freed before reuse. If it is the resource of engine player slot
            // 0 (the only index the loop covers), it is removed from the engine pool and
            // deallocated, ignoring errors, and is not closed. Otherwise it is closed.
            if (me != -1) {
                SoundPlayer m = myPlayers[me];
                for (int i = 0; i <= 0; i++) {
                    ObjectSlot s = AudioEngine.getInstance().players[i];
                    PlayerWrapper wrapper = s.wrapper;

                    if (wrapper.selector.resource == m) {
                        try {
                            synchronized (AudioEngine.getInstance()) {
                                AudioEngine.getInstance().pool.remove(m);
                                m.player.deallocate();

                            }
                        } catch (Throwable tr) {
                        }
                        return me;
                    }
                }
                m.close();
            }
        }
        return me;
    }

    /**
     * Muting also stops all sound; unmuting only clears the flag.
     */
    public static void setMuted(boolean muted) {
        AudioEngine.getInstance().muted = muted;
        if (muted) {
            AudioEngine.getInstance().stopAll();
        }
    }

    public static boolean isMuted() {
        return AudioEngine.getInstance().muted;
    }
}
