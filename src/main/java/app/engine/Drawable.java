/*
 * Base for image sources that carry raw pixel bytes and an origin. Subclasses supply getImage and
 * may override readFrom, which does nothing here.
 */
package app.engine;

import javax.microedition.lcdui.Image;

public abstract class Drawable {
    public byte[] pixels = null;
    public short originX;
    public short originY;

    public abstract Image getImage();

    public Drawable() {
        new ShortPair();
    }

    public void readFrom(ObjectDecoder decoder) {
    }
}
