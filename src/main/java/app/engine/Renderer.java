/*
 * Sprite backed by a MIDP Graphics that GameCanvas sets before each paint. paint fills a coloured
 * rectangle limited to the Sprite's clip, and drawRegion draws part of a Drawable's image through
 * a clip window.
 */
package app.engine;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer extends Sprite {
    Graphics graphics;

    public Renderer(Vec3 size) {
        super(size);
    }

    private void setClipRect(int x, int y, int w, int h) {
        this.graphics.setClip(x, y, w, h);
    }

    public final void drawRegion(Drawable data, int h1, int h2, int w1, int w2, int w3, int w4) {
        Drawable gd = data;
        Image image = gd.getImage();
        int imageX = h1;
        setClipRect(h1, h2, w3, w4);
        // The image is shifted by w1 and w2 so that source point lands at h1,h2; only the w3 by w4
        // window set as the clip is visible.
        this.graphics.drawImage(image, imageX - w1, h2 - w2, 20);
    }

    public final void paint(short x, short y, short w, short h, boolean p, int r, int g, int b) {
        CallCounter.increment();
        this.graphics.setColor(r, g, b);
        // The offsets turn local coordinates into surface coordinates before clipping, so x 5 with
        // offsetX 20 fills from 25.
        short px = (short) (x + this.offsetX);
        short py = (short) (y + this.offsetY);
        int rx2 = this.clipX + this.clipW;
        int rx1 = px + w;
        int ry2 = this.clipY + this.clipH;
        int ry1 = py + h;
        if (this.clipX > px) {
            px = this.clipX;
        }
        if (this.clipY > py) {
            py = this.clipY;
        }
        // Takes the smaller right and bottom edges; a rectangle entirely outside the clip ends up
        // with a width or height of zero or less.
        if (rx2 >= rx1) {
            rx2 = rx1;
        }
        if (ry2 >= ry1) {
            ry2 = ry1;
        }
        short cw = (short) (rx2 - px);
        short ch = (short) (ry2 - py);
        setClipRect(px, py, cw, ch);
        this.graphics.fillRect(px, py, cw, ch);
    }
}
