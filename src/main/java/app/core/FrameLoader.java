/*
 * Builds an image from a shared frame's size and pixels plus a separate data buffer, then drops
 * its own pixel reference.
 */
package app.core;

public final class FrameLoader extends EncodedImage {

    public final void readImage(ObjectReader reader) {
        Frame f = (Frame) reader.readObject((byte) 21, true, false);
        width = f.width;
        height = f.height;
        Buffer buf = (Buffer) reader.readObject((byte) 33, false, false);
        decodeImage(f.pixels, buf.data);
        pixels = null;
    }

}
