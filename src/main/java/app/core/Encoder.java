/*
 * Abstract codec that Coder delegates to. Subclasses supply rendering, body encoding and
 * single-byte encoding against an Animation, plus type and subtype codes; readFrom defaults to
 * returning null.
 */
package app.core;

public abstract class Encoder {
  public abstract void render(Animation anim, RectPainter painter, CString text, short x, short y, int startChar, int count);

  public abstract int encodeBody(Animation anim, CString text, int startIndex, int endIndex, boolean shiftMode, boolean reversed);
  public abstract int encodeByte(Animation anim, byte b, boolean lower, boolean shiftMode, boolean reversed);
  public abstract byte type();
  public abstract byte subtype();

  public Encoder readFrom(ObjectReader r) { return null; }
}
