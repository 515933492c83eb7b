/*
 * Restores an image asset from a decoder: copies a decoded Drawable's origin, passes its pixels
 * and a decoded byte holder's data to setImageData, then clears pixels.
 */
package app.engine;

public final class ByteElement extends ImageAsset {

        public final void readFrom(ObjectDecoder decoder) {
                Drawable source = (Drawable) decoder.readObject((byte) 21, true, false);
                this.originX = source.originX;
                this.originY = source.originY;
                ByteHolder holder = (ByteHolder) decoder.readObject((byte) 33, false, false);
                this.setImageData(source.pixels, holder.data);
                this.pixels = null;
        }
}
