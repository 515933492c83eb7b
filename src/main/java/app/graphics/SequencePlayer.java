/*
 * Tracks the playback position within one animation sequence. Frame counts, frame durations,
 * drawing and hit tests all come from Sequences. setSequence starts or resumes a sequence and
 * resets the flags. advance adds elapsed ticks and steps at most one frame per call, forwards or
 * backwards, then either wraps or stops at the end. paint and hitTest work on the current sequence
 * and frame.
 */
package app.graphics;

import javax.microedition.lcdui.Graphics;

public final class SequencePlayer {
    private int sequence;
    private int frame;
    private int elapsed;
    // 0x2 playing, 0x4 looping, 0x8 backwards
    private int flags;

    public SequencePlayer() {
        this.sequence = -1;
        this.frame = 0;
        this.elapsed = 0;
        this.flags = 0;
    }

    /**
     * A frame changes only once elapsed exceeds the current frame's duration, and the excess
     * carries over. Example: duration 100, elapsed 90 and n 30 gives 120, then elapsed 20 and the
     * next frame. Returns true only when the frame changed.
     */
    public final boolean advance(final int n) {
        if ((this.flags & 0x2) == 0x0) {
            return false;
        }
        this.elapsed += n;
        if (this.elapsed > Sequences.frameTicks(this.sequence, this.frame)) {
            if ((this.flags & 0x8) != 0x0) {
                this.elapsed -= Sequences.frameTicks(this.sequence, this.frame);
                if (this.elapsed < 0) {
                    this.elapsed = 0;
                }
                --this.frame;
                // Going backwards, reaching 0 or below jumps to the last frame when looping.
                // Otherwise the frame stays at 0 and the playing bit is cleared.
                if (this.frame <= 0) {
                    if ((this.flags & 0x4) != 0x0) {
                        this.frame = Sequences.frameCount(this.sequence) - 1;
                    }
                    else {
                        this.frame = 0;
                        this.flags &= 0xFFFFFFFD;
                    }
                }
            }
            else {
                this.elapsed -= Sequences.frameTicks(this.sequence, this.frame);
                if (this.elapsed < 0) {
                    this.elapsed = 0;
                }
                ++this.frame;
                // Going forwards past the last frame wraps to 0 when looping. Otherwise the frame
                // stays on the last frame and the playing bit is cleared.
                if (this.frame >= Sequences.frameCount(this.sequence)) {
                    if ((this.flags & 0x4) != 0x0) {
                        this.frame = 0;
                    }
                    else {
                        this.frame = Sequences.frameCount(this.sequence) - 1;
                        this.flags &= 0xFFFFFFFD;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Bit 0x10 of n forces a restart even for the same sequence, and bit 0x4 sets looping.
     * Re-selecting the same sequence keeps frame and elapsed, only pulling an out-of-range frame
     * back into range.
     */
    public final void setSequence(final int sequence, final int n) {
        final boolean forceRestart = (n & 0x10) != 0x0;
        if (!forceRestart && this.sequence == sequence) {
            if (this.frame >= Sequences.frameCount(this.sequence)) {
                this.frame = 0;
            }
            else if (this.frame < 0) {
                this.frame = Sequences.frameCount(this.sequence) - 1;
            }
        }
        else {
            this.sequence = sequence;
            // This tests the backwards bit left by the previous call, because the flag assignment
            // below replaces all flags.
            if ((this.flags & 0x8) != 0x0) {
                this.frame = Sequences.frameCount(this.sequence) - 1;
            }
            else {
                this.frame = 0;
            }
            this.elapsed = 0;
        }
        // Playing is always switched on, the looping bit is copied from n, and every other bit is
        // cleared.
        this.flags = (0x3 | (n & 0x4));
    }

    public final void paint(final Graphics graphics, final int x, final int y) {
        if (this.sequence >= 0) {
            Sequences.draw(graphics, this.sequence, this.frame, x, y);
        }
    }

    public final int getSequence() {
        return this.sequence;
    }

    public final int getFrame() {
        return this.frame;
    }

    public final int getFrameDuration() {
        return Sequences.frameTicks(this.sequence, this.frame);
    }

    public final boolean hitTest(final int[] array, final int n) {
        return Sequences.hit(array, this.sequence, this.frame, n);
    }

    public final boolean isPlaying() {
        return (this.flags & 0x2) != 0x0;
    }

    public final boolean isLooping() {
        return (this.flags & 0x4) != 0x0;
    }

    public final void deactivate(final boolean b) {
        this.flags &= 0xFFFFFFFD;
    }

    public final void resetFrame(final int frame) {
        this.frame = frame;
    }

    public final void seekToEnd() {
        // Moves to the last frame, or to 0 when no sequence is set or it has no frames. Playback
        // stops unless looping.
        this.frame = Math.max(0, ((this.sequence == -1) ? 0 : Sequences.frameCount(this.sequence)) - 1);
        if (!this.isLooping()) {
            this.deactivate(false);
        }
    }
}
