/*
 * Scrolls a container's children to the left, like a marquee, when together they are wider than
 * the container. setTarget saves each child's bounds, moves the group so its leftmost child sits
 * at x 0, and adds this handler to the canvas timeline. It removes the handler instead when the
 * children fit. Timeline events first wait delayMs and then shift the children one pixel per 30
 * ms, wrapping them back to the right once all of them have left. Switching to another container,
 * or to null, first restores the saved bounds.
 */
package game.board;

import app.engine.Bounds;
import app.engine.Container;
import app.engine.EventHandler;
import app.engine.MainCanvas;
import app.engine.Sequencer;
import app.engine.Widget;

public final class ShiftHandler extends EventHandler
{
    private Container target;
    /**
     * One copy per child of the current target, taken when it was set. Restoring assumes the child
     * count has not changed since.
     */
    private Bounds[] savedBounds;
    private boolean armed;
    private int elapsed;
    private int delayMs;

    public ShiftHandler(int unused)
    {
        super();
        savedBounds = null;
        delayMs = 2000;
    }

    /**
     * Arming and elapsed time are reset on every call, even when the same container is passed
     * again and nothing else happens.
     */
    public final void setTarget(Container container)
    {
        armed = false;
        elapsed = 0;

        if (this.target == null)
        {
            if (container == null)
            {
                return;
            }
        } else
        {

            if (container == this.target)
            {
                return;
            }

            // restore the bounds of the previous target's children
            for (int i = 0; i < this.target.countChildren(); i++)
            {
                Widget w = this.target.getChild(i);
                w.setBoundsFrom(this.savedBounds[i]);
            }
            this.savedBounds = null;
            this.target = null;

            if (container == null)
            {
                final Sequencer ticker = MainCanvas.gameController.canvasState.timeline;
                ticker.removeChild(this);
                return;
            }
        }

        // Fresh Bounds objects are filled coordinate by coordinate, so the saved copies do not
        // share arrays with the live widgets.
        short count = container.countChildren();
        Bounds[] copies = new Bounds[count];
        for (int i = 0; i < count; i++)
        {
            copies[i] = new Bounds();
        }

        this.savedBounds = copies;

        short minX = 0;
        for (int i = 0; i < count; i++)
        {
            Widget w = container.getChild(i);
            Bounds bounds1 = w.getBounds();
            Bounds bounds2 = this.savedBounds[i];
            bounds2.rect[0] = bounds1.rect[0];
            bounds2.rect[1] = bounds1.rect[1];
            bounds2.rect[2] = bounds1.rect[2];
            bounds2.rect[3] = bounds1.rect[3];
            short left = bounds1.rect[0];
            if (i == 0 || left < minX)
            {
                minX = left;
            }
        }

        // only scroll when the children do not fit into the container
        short span = spanOf(container);
        if (span > container.width)
        {
            // Shifting by -minX moves the leftmost child to x 0. For example, children starting at
            // 12 all move 12 to the left.
            shiftAll(container, (short) -minX, (short) 0);
            final Sequencer ticker = MainCanvas.gameController.canvasState.timeline;
            ticker.addChild(this);
        } else
        {
            final Sequencer ticker = MainCanvas.gameController.canvasState.timeline;
            ticker.removeChild(this);
        }
        this.target = container;
    }

    public final void onEvent(int key, int delta)
    {
        elapsed += delta;
        if (!armed)
        {
            // On the event that reaches the delay, elapsed restarts at 0 and nothing moves, so
            // scrolling begins on the next event.
            if (elapsed >= delayMs)
            {
                elapsed = 0;
                armed = true;
                return;
            }
        } else
        {
            short shift = 0;
            // One pixel for each whole 30 ms, and the remainder is kept. For example, elapsed 70
            // gives a shift of -2 and leaves 10.
            for (; elapsed >= 30; elapsed -= 30)
            {
                shift--;
            }

            shiftAll(target, shift, (short) 0);
            short maxRight = -1;
            for (int i = 0; i < target.countChildren(); i++)
            {
                Widget w = target.getChild(i);
                Bounds b = new Bounds(w.getBounds());
                short right = b.right();
                if (right > maxRight)
                {
                    maxRight = right;
                }
            }

            // everything scrolled out on the left: start again from the right
            if (maxRight < 0)
            {
                short extra = (short) (target.width + 5);
                // Moving by the span plus the width plus 5 puts the group just past the right
                // edge, so it scrolls in again from there.
                shiftAll(target, (short) (spanOf(target) + extra), (short) 0);
            }
        }
    }

    private static void shiftAll(Container container, short dx, short dy)
    {
        short count = container.countChildren();
        for (int i = 0; i < count; i++)
        {
            Widget w = container.getChild(i);
            Bounds b = new Bounds(w.getBounds());
            short x = b.rect[0];
            b.rect[0] = (short) (x + dx);
            short y = b.rect[1];
            b.rect[1] = (short) (y + 0);
            w.setBoundsFrom(b);
        }
    }

    /**
     * Distance from the smallest left edge to the largest right edge. For example, children at 10
     * to 40 and 50 to 90 give 80. With no children it returns 0.
     */
    private static short spanOf(Container container)
    {
        short count = container.countChildren();
        short minLeft = 0;
        short maxRight = 0;
        for (int i = 0; i < count; i++)
        {
            Widget w = container.getChild(i);
            Bounds bounds = new Bounds(w.getBounds());
            short left = bounds.rect[0];
            short right = bounds.right();
            if (i == 0 || left < minLeft)
            {
                minLeft = left;
            }
            if (i == 0 || right > maxRight)
            {
                maxRight = right;
            }
        }
        return (short) (maxRight - minLeft);
    }
}
