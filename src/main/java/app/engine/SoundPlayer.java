/*
 * Drives one SoundClip and its javax.microedition.media Player: play, pause, stop, looping and
 * volume. play loads the clip if needed, prefetches it while the ResourceManager cache still has a
 * voice slot for its content type, then starts it unless sound is muted. Every access to shared
 * player state happens inside a lock on the ResourceManager singleton, so calls from different
 * threads are serialized. The paused flag records a pause made through pause, and play and stop
 * clear it.
 */
package app.engine;

import javax.microedition.media.Controllable;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    public SoundClip player;
    /**
     * Set only when pause actually stopped a started clip.
     */
    private boolean paused;
    /**
     * Scale starts at 255; applyVolume converts it to a VolumeControl level.
     */
    private short volume = 255;
    public boolean looping;
    public int position;
    public Context sound;

    public final void play() {
        SoundClip sound_clip = this.player;

        // Loading is tried only when there is no player yet or the clip reports state 200.
        if (sound_clip.player == null || sound_clip.getState() == 200) {
            SoundClip sound2 = sound_clip;
            if (sound2.player != null || sound2.load()) {
                ResourceManager resource_manager = ResourceManager.getInstance();
                boolean flag2 = false;

                // prefetch as long as the player is not prefetched and the cache has a free slot
                while (!flag2) {
                    synchronized (resource_manager) {
                        SoundClip sound3 = sound_clip;
                        // 300 is Player.PREFETCHED, so a successful prefetch ends the loop on its
                        // next pass.
                        if (sound3.player.getState() == 300) {
                            flag2 = true;
                        } else {
                            ResourceManager resource_manager2 = resource_manager;
                            // -1 means no free voice slot for this content type, which ends the
                            // loop without prefetching.
                            int i = resource_manager2.cache.findVoice(true, sound_clip.contentType);
                            if (i == -1) {
                                flag2 = true;
                            } else {
                                SoundClip sound5 = sound_clip;
                                try {
                                    sound5.player.prefetch();
                                } catch (Exception ignored) {
                                    // a clip that cannot be prefetched ends the loop
                                    flag2 = true;
                                }
                                // Runs after the try, so the slot is recorded even when prefetch
                                // threw.
                                resource_manager2.cache.storeVoice(sound_clip, i);
                            }
                        }
                    }
                }
            }
        }

        ResourceManager resource_manager = ResourceManager.getInstance();

        synchronized (resource_manager) {
            SoundClip sound6 = sound_clip;
            // Only a clip in state 300 can start; otherwise play does nothing more.
            if (sound6.getState() == 300) {
                // The player starts only while sound is not muted.
                if (!VoiceAllocator.isMuted()) {
                    // The volume is set before start, so that playback begins at the current
                    // level.
                    applyVolume();
                    if (paused) {
                        SoundPlayer sound7 = this;
                        sound7.paused = false;
                    }
                    SoundClip sound8 = sound_clip;
                    try {
                        sound8.player.start();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }

    public final void pause() {
        try {
            ResourceManager resource_manager = ResourceManager.getInstance();

            synchronized (resource_manager) {
                // Only a started clip is stopped, so pausing an idle clip leaves paused false.
                boolean flag = isPlaying();
                if (!flag) {
                    return;
                }

                SoundPlayer sound2 = this;
                SoundClip sound3 = sound2.player;
                sound3.player.stop();
                sound2.paused = true;
            }
        } catch (Throwable ignored) {
        }
    }

    public final void stop() {
        SoundClip sound_clip = this.player;
        if (sound_clip == null) {
            return;
        }

        SoundClip sound2 = sound_clip;
        if (sound2.player != null) {
            boolean flag = false;
            SoundClip sound3 = sound_clip;

            if (flag) {
                SoundClip sound4 = sound3;
                flag = sound3.contentType.equals("audio/x-wav");
                SoundClip sound5 = sound_clip;
                flag = sound_clip.contentType.equals("audio/midi");
                SoundClip sound6 = sound_clip;
                flag = sound_clip.contentType.equals("audio/amr");
            } else if (!false) {
                SoundClip sound4 = sound3;
                flag = sound3.contentType.equals("audio/x-wav");
                SoundClip sound5 = sound_clip;
                flag = sound_clip.contentType.equals("audio/midi");
                SoundClip sound6 = sound_clip;
                flag = sound_clip.contentType.equals("audio/amr");
            }

            // Pausing and then rewinding to 0 makes the next play start from the beginning; paused
            // is cleared because a stop is not a pause.
            pause();

            try {
                ResourceManager resource_manager = ResourceManager.getInstance();

                synchronized (resource_manager) {
                    paused = false;
                    SoundClip sound7 = sound_clip;
                    sound7.player.setMediaTime(0L);
                }
            } catch (Throwable ignored) {
            }
        }
    }

    public final boolean isPaused() {
        ResourceManager resource_manager = ResourceManager.getInstance();

        synchronized (resource_manager) {
            boolean flag = paused;
            return flag;
        }
    }

    public final boolean isPlaying() {
        SoundClip sound_clip = this.player;
        if (sound_clip != null) {
            SoundClip sound2 = sound_clip;
            if (sound2.player != null) {
                ResourceManager resource_manager = ResourceManager.getInstance();

                synchronized (resource_manager) {
                    if (sound_clip != null) {
                        SoundClip sound3 = sound_clip;
                        // Only state 400 counts as playing; a missing clip or a missing player
                        // gives false before the lock is taken.
                        if (sound_clip.getState() == 400) {
                            return true;
                        }
                    }

                    return false;
                }
            }
        }

        return false;
    }

    public final void applyVolume() {
        try {
            ResourceManager resource_manager = ResourceManager.getInstance();

            synchronized (resource_manager) {
                if (player == null) {
                    return;
                }

                SoundClip sound_clip = player;
                Controllable controllable = sound_clip.player;
                // Players without a volume control are left at their default level.
                VolumeControl volume_control = (VolumeControl) controllable.getControl("VolumeControl");
                if (volume_control == null) {
                    return;
                }

                resource_manager = ResourceManager.getInstance();
                SoundPlayer sound2 = this;
                int i = sound2.volume;
                ResourceManager manager = MainCanvas.gameController.timer;
                i *= 100;
                i *= manager.limit;
                // Scales volume by 100 and by the timer's limit, then divides by 65536: volume 255
                // with limit 256 gives 25500 * 256 >> 16 = 99.
                i >>= 16;
                volume_control.setLevel(i);
            }
        } catch (Exception ignored) {
        }
    }

    public final void setLooping(boolean flag) {
        ResourceManager resource_manager = ResourceManager.getInstance();

        synchronized (resource_manager) {
            SoundPlayer sound = this;
            sound.looping = flag;
            SoundClip sound_clip = this.player;
            if (sound_clip != null) {
                SoundClip sound2 = sound_clip;
                if (sound2.player != null) {
                    try {
                        sound_clip = this.player;
                        // -1 loops without end and 1 plays once; an exception here leaves the loop
                        // count unchanged, but the looping field is still updated.
                        sound_clip.player.setLoopCount(flag ? -1 : 1);
                    } catch (Exception ignored) {
                    }
                }
            }
        }
    }
}
