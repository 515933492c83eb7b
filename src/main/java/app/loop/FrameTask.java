/*
 * Timer task that drives one frame of a SimsCanvas per tick. It calls platform.onDestroy once the
 * canvas stops running. While the canvas is paused or a paint is pending, the tick is skipped.
 * Otherwise it marks painting, passes the milliseconds since the last handled tick to updateInput
 * and requests a repaint. The painting flag blocks further ticks until it is cleared. Skipped
 * ticks leave lastTime alone, so the next delta covers them.
 */
package app.loop;

import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

final class FrameTask extends TimerTask
{
    private final SimsCanvas owner;
    private long lastTime;

    FrameTask(final SimsCanvas owner) {
        this.owner = owner;
        // The first delta is measured from construction.
        this.lastTime = System.currentTimeMillis();
    }

    public final synchronized void run() {
        if (!SimsCanvas.isRunning(this.owner)) {
            this.owner.platform.onDestroy();
            return;
        }
        if (SimsCanvas.isPausedStatic(this.owner) || SimsCanvas.isPaintingStatic(this.owner)) {
            return;
        }
        SimsCanvas.setPaintingStatic(this.owner, true);
        final long currentTimeMillis = System.currentTimeMillis();
        this.owner.updateInput((int)(currentTimeMillis - this.lastTime));
        this.lastTime = currentTimeMillis;
        ((Canvas)this.owner).repaint();
    }
}
