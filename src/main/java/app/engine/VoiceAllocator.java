/*
 * Tracks sound clips in a fixed table of voiceCount slots, stamping each store with an increasing
 * counter so that a lower stamp means an older voice. findVoice picks a slot for a new sound and
 * may evict an existing clip to do so. The static methods toggle the resource manager's mute flag.
 */
package app.engine;

public final class VoiceAllocator {
    private static short voiceCount = (short)MathUtil.max(MathUtil.max(MathUtil.max(16, 16), 16), 1);
    private SoundClip[] voices;
    private int[] voiceStamps;
    private int nextStamp;

    public VoiceAllocator() {
        this.voices = new SoundClip[VoiceAllocator.voiceCount];
        this.voiceStamps = new int[VoiceAllocator.voiceCount];
    }

    /**
     * Overwrites the slot without releasing a clip already there, and locks on this allocator
     * rather than on the resource manager that findVoice locks.
     */
    public final void storeVoice(SoundClip clip, int index) {
        synchronized (this) {
            this.voices[index] = clip;
            this.voiceStamps[index] = this.nextStamp++;
        }
    }

    /**
     * Clears only the first slot holding clip; nothing happens when the clip is absent.
     */
    public final void removeVoice(SoundClip clip) {
        synchronized (this) {
            int i = 0;
            while (i < VoiceAllocator.voiceCount) {
                if (this.voices[i] == clip) {
                    this.voices[i] = null;
                    break;
                }
                ++i;
            }
        }
    }

    // Returns a free slot, or evicts the oldest voice (of the same type once that type is at its limit).
    public final int findVoice(boolean freeOnly, String contentType) {
        int lowestStamp = Integer.MAX_VALUE;
        int victim = -1;
        boolean atLimit = false;
        SoundClip[] voices = this.voices;
        int oldest = Integer.MAX_VALUE;
        int oldestIndex = -1;
        short typeCount = 0;
        synchronized (ResourceManager.getInstance()) {
            int voiceIndex = 0;
            while (voiceIndex < VoiceAllocator.voiceCount) {
                SoundClip clip;
                if (voices[voiceIndex] == null) {
                    // A free slot is returned only when freeOnly is set and the same-type count
                    // seen so far is under its cap; when freeOnly is false, empty slots are passed
                    // over.
                    if (freeOnly && !atLimit) {
                        return voiceIndex;
                    }
                } else {
                    clip = voices[voiceIndex];
                    // Counting compares contentType by reference, while the cap test uses equals.
                    // Each of the three listed types is capped at 16 clips, and any other type
                    // never reaches the cap.
                    if (clip.contentType == contentType) {
                        ++typeCount;
                    }
                }
                if (contentType.equals("audio/midi") ? typeCount >= 16 : (contentType.equals("audio/x-wav") ? typeCount >= 16 : (contentType.equals("audio/amr") && typeCount >= 16))) {
                    atLimit = true;
                }
                if (voices[voiceIndex] != null && voices[voiceIndex].contentType == contentType && this.voiceStamps[voiceIndex] < oldest) {
                    oldest = this.voiceStamps[voiceIndex];
                    oldestIndex = voiceIndex;
                }
                if (this.voiceStamps[voiceIndex] < lowestStamp && !atLimit && voices[voiceIndex] != null) {
                    lowestStamp = this.voiceStamps[voiceIndex];
                    victim = voiceIndex;
                }
                ++voiceIndex;
            }
            // Once the cap is reached, later slots no longer update victim, and victim becomes the
            // oldest clip of the same type.
            if (atLimit) {
                victim = oldestIndex;
            }
            if (victim != -1) {
                SoundClip clip = voices[victim];
                int slot = 0;
                // The loop visits pool 0 only. If that pool's player holds the victim, the clip is
                // removed from the cache and deallocated, errors are ignored, and the slot is
                // returned without calling release.
                while (slot <= 0) {
                    ScreenHolder holder = ResourceManager.getInstance().pools[slot];
                    SoundPlayer player = holder.manager;
                    if (player.sound.clip == clip) {
                        try {
                            synchronized (ResourceManager.getInstance()) {
                                ResourceManager.getInstance().cache.removeVoice(clip);
                                clip.player.deallocate();
                            }
                        } catch (Throwable t) {
                        }
                        return victim;
                    }
                    ++slot;
                }
                clip.release();
            }
            return victim;
        }
    }

    public static void setMuted(boolean muted) {
        ResourceManager.getInstance().muted = muted;
        if (muted) {
            // Muting stops every sound.
            ResourceManager.getInstance().clearAll();
        }
    }

    public static boolean isMuted() {
        return ResourceManager.getInstance().muted;
    }
}
