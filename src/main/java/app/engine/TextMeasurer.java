/*
 * Pairs a renderer with a Renderable and forwards drawing and measuring to it, passing the
 * renderer on every call.
 */
package app.engine;

public final class TextMeasurer {
    public FrameRenderer context;
    public Renderable codec;

    public final int measure(NullTermString text) {
        int len = ByteUtil.length(text.bytes);
        int result = this.measureRange(text, 0, len, true);
        return result;
    }

    public final void draw(Sprite sprite, NullTermString text, short x, short y, int offset, int limit) {
        this.codec.draw(this.context, sprite, text, x, y, offset, limit);
    }

    /**
     * isLast goes in as the last-byte flag and true as the end flag, so a last byte is measured
     * with its end width.
     */
    public final int measureCharAt(byte charCode, boolean isFirst, boolean isLast) {
        int result = this.codec.handle(this.context, charCode, isFirst, isLast, true);
        return result;
    }

    /**
     * A zero limit returns 0 without calling advance, while a negative limit is passed on.
     */
    public final int measureRange(NullTermString text, int offset, int limit, boolean startBefore) {
        int result = limit == 0 ? 0 : this.codec.advance(this.context, text, offset, limit, startBefore, true);
        return result;
    }
}
