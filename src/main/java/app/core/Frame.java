/*
 * Base for images: pixel bytes and a size, with subclasses that read data and build a platform
 * Image.
 */
package app.core;

import javax.microedition.lcdui.Image;

public abstract class Frame {

    public byte[] pixels;
    public short width;
    public short height;

    public Frame() {
        pixels = null;
        new Point();
    }

    public void readImage(ObjectReader reader) {
    }

    public abstract Image createImage();
}
