package app.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A graphics context with a clip region.
 * This class acts as a wrapper around
 * the javax.microedition.lcdui.Graphics class.
 */
public final class Painter extends RectPainter {
    public Painter(Vector3 offset) {
        super(offset);
    }

    // graphics context
    javax.microedition.lcdui.Graphics graphics;

    /**
     * Sets the clip region for this graphics context.
     *
     * @param x      starting offset.
     * @param y      starting offset.
     * @param width  clip region width.
     * @param height clip region height.
     */

    private void setClipRect(int x, int y, int width, int height) {
        graphics.setClip(x, y, width, height);
    }

    public final void drawRun(Frame frame, int ox, int oy, int x, int y, int cw, int ch) {
        // Acquire image reference
        Image image = frame.createImage();
        // Apply clip region
        setClipRect(ox, oy, cw, ch);
        // Blit to graphics context
        graphics.drawImage(image, ox - x, oy - y,
                javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
    }

    public final void drawLine(short x1, short y1, short x2, short y2, ColorValues color) {
        int fromX = (int) x1 + offsetX,   // starting x
                fromY = (int) y1 + offsetY,   // starting y
                toX = (int) x2 + offsetX,     // ending x
                toY = (int) y2 + offsetY,     // ending y
                color1 = 0;                   // color in XRGB format
        short[] ci = color.components;

        // Resets the clip to the painter's region, since drawRun and fillClipped leave a narrower
        // one behind.
        setClipRect((int) clipX, (int) clipY, (int) clipWidth, (int) clipHeight);

        // build color value
        color1 |= ci[0] << 16;
        color1 |= ci[1] << 8;
        color1 |= ci[2];

        // draw line
        graphics.setColor(color1);
        graphics.drawLine(fromX, fromY, toX, toY);
    }

    public final void drawFrame(
            short x, short y, short width, short height,
            boolean over, int red, int green, int blue) {
        graphics.setColor(red, green, blue);
        short px = (short) (x + offsetX),
                py = (short) (y + offsetY);
        // Outline mode draws each one-pixel edge only when that edge lies inside the clip region.
        if (!over) {
            if (clipY <= py) fillClipped(px, py, width, (short) 1);
            if (clipX <= px) fillClipped(px, py, (short) 1, height);
            if (clipY + clipHeight >= py + height) fillClipped(px, (short) (py + height - 1), width, (short) 1);
            if (clipX + clipWidth >= px + width)
                fillClipped((short) (px + width - 1), py, (short) 1, height);
        } else {
            fillClipped(px, py, width, height);
        }

    }

    private void fillClipped(short x, short y, short width, short height) {
        int fx1 = (int) clipX,                    // Clip region left
                fy1 = (int) clipY,                // Clip region top
                fx2 = fx1 + (int) clipWidth,      // Clip region right
                fy2 = fy1 + (int) clipHeight,     // Clip region bottom
                gx1 = x,                          // Rectangle left
                gy1 = y,                          // Rectangle top
                gx2 = gx1 + width,                // Rectangle right
                gy2 = gy1 + height;               // Rectangle bottom

        // clip rectangle to clip region
        if (fx1 > gx1) gx1 = fx1;
        if (fy1 > gy1) gy1 = fy1;
        if (fx2 < gx2) gx2 = fx2;
        if (fy2 < gy2) gy2 = fy2;

        // A rectangle fully outside the clip gives a zero or negative width or height, which draws
        // nothing.
        width = (short)(gx2 - gx1);
        height = (short)(gy2 - gy1);

        // fill area
        setClipRect(gx1, gy1, width, height);
        graphics.fillRect(gx1, gy1, width, height);
    }
}
