package app.game.screen;

import app.core.Animation;
import app.core.GameHolder;
import app.core.LayoutListener;
import app.core.MathUtil;

/**
 * Pool of particles that GameScreen2 paints over every screen. Kind 0 is a small spark and kind 3
 * a star; both fly off, fall and vanish after their delay. Kind 1 is a star that stays in place and
 * twinkles again one delay after each showing. A particle's width and height hold its position and
 * timer its size; state is the frame drawn from sprites[0] (kind 0) or sprites[1].
 */
public final class EffectSystem extends LayoutListener {
    public Animation[] sprites = new Animation[2];
    public ActorConfig[] particles = new ActorConfig[165];
    public boolean paused;
    /** The number of particles in use. */
    public int idleSlots;

    public EffectSystem() {
        for (int i = 0; i < 165; i++) {
            this.particles[i] = new ActorConfig();
        }
    }

    /**
     * Speeds are in pixels per second and target is the fall acceleration; step and pause carry
     * the thousandths of a pixel between updates.
     */
    public final void update(int time, int delta) {
        if (this.paused) {
            return;
        }
        for (int i = 0; i < 165; i++) {
            ActorConfig p = this.particles[i];
            if (p.kind == -1) {
                continue;
            }
            // A waiting particle is not shown until its lifetime has run down.
            if (p.lifetime > 0) {
                p.lifetime -= delta;
                continue;
            }
            // The old box is repainted before moving and the new box after, so both places are
            // drawn.
            repaint(p);
            p.tick += delta;
            if (p.tick >= p.delay) {
                if (p.kind == 1) {
                    p.tick = 0;
                    // A kind 1 particle stays hidden for one delay, then shows again from tick 0.
                    p.lifetime = p.delay;
                } else {
                    // Kind -1 frees the slot for spawnAt.
                    p.configure(-1, 32767, null);
                    // idleSlots counts particles in use, so freeing one lowers it.
                    this.idleSlots--;
                }
                continue;
            }
            // e.g. phaseLength 2 changes frame every 60 ms, wrapping at frameCount.
            p.state = p.tick / (p.phaseLength * 30) % p.frameCount;
            if (p.kind != 1) {
                // Integer division: e.g. target 500 and delta 16 add 8 to speedY.
                p.speedY += p.target * delta / 1000;
                p.step += p.speedX * delta;
                p.pause += p.speedY * delta;
                // e.g. speedX 100 and delta 16 give 1600: 1 pixel moved and 600 carried to the
                // next update.
                p.width += p.step / 1000;
                p.height += p.pause / 1000;
                p.step %= 1000;
                p.pause %= 1000;
            }
            repaint(p);
        }
    }

    public final void reset() {
        for (int i = 0; i < 165; i++) {
            ActorConfig p = this.particles[i];
            if (p.kind != -1) {
                // Only shown particles are repainted; waiting ones were never drawn.
                if (p.lifetime <= 0) {
                    repaint(p);
                }
                p.configure(-1, 32767, null);
            }
        }
        this.idleSlots = 0;
    }

    public final void begin() {
        this.paused = false;
    }

    /**
     * Marks every shown particle for painting again.
     */
    public final void redraw() {
        for (int i = 0; i < 165; i++) {
            ActorConfig p = this.particles[i];
            if (p.kind != -1 && p.lifetime <= 0) {
                repaint(p);
            }
        }
    }

    public final void addTimer(int x, int y) {
        spawnAt(x, y, 1, 1);
    }

    public final void spawnAt(int x, int y) {
        spawnAt(x, y, 3, 6);
    }

    /**
     * Starts count particles of the kind centred on x, y, each thrown in a random direction at up
     * to limit pixels per second.
     */
    public final void spawnAt(int x, int y, int kind, int count) {
        // Free slots are taken in order; when fewer than count are free, only those start.
        for (int i = 0; i < 165 && count > 0; i++) {
            ActorConfig p = this.particles[i];
            if (p.kind == -1) {
                p.configure(kind, 0, this.sprites[kind == 0 ? 0 : 1]);
                // timer is the size, so subtracting half centres the particle: size 8 at x 100
                // gives width 96.
                p.width = (short) (x - (p.timer >> 1));
                p.height = (short) (y - (p.timer >> 1));
                p.speedX = MathUtil.randomBetween((short) -p.limit, (short) p.limit);
                // Negated, so particles start upward at 0 to twice the limit.
                p.speedY = -MathUtil.randomBetween((short) 0, (short) (p.limit * 2));
                this.idleSlots++;
                count--;
            }
        }
    }

    private static void repaint(ActorConfig p) {
        GameHolder.instance.addBox(p.width, p.height, p.timer, p.timer);
    }
}
