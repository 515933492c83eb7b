/*
 * Thin front end that forwards text encoding and rendering to its codec, passing its target
 * Animation to every call and true as the final flag of each encoding call.
 */
package app.core;

public final class Coder {
  public Encoder codec;
  public Animation target;

  public final int encode(CString text) {
    return encodeRange(text, 0, CStrings.cstrLength(text.data), true);
  }

  public final void render(RectPainter painter, CString content, short x, short y, int len, int easing) {
    this.codec.render(this.target, painter, content, x, y, len, easing);
  }

  public final int encodeRange(CString str, int end, int ease, boolean easeMode) {
    // An empty range returns 0 without reaching the codec, so encoding an empty string yields 0.
    if (ease == 0) {
      return 0;
    }
    return this.codec.encodeBody(this.target, str, end, ease, easeMode, true);
  }

  public final int encodeByte(byte b, boolean animation, boolean easing) {
    return this.codec.encodeByte(this.target, b, animation, easing, true);
  }
}
