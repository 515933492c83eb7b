/*
 * Declares what FrameRenderer calls to draw and step through NullTermString text, handle single
 * bytes, and report line height and spacing. The default readFrom returns null.
 */
package app.engine;

public abstract class Renderable {
   public Renderable readFrom(ObjectDecoder decoder) {
      return null;
   }

   public abstract void draw(FrameRenderer r, Sprite sprite, NullTermString str, short x, short y, int w, int h);

   public abstract int advance(FrameRenderer r, NullTermString str, int start, int dir, boolean flag1, boolean flag2);

   public abstract int handle(FrameRenderer r, byte b, boolean flag1, boolean flag2, boolean flag3);

   public abstract byte lineHeight();

   public abstract byte lineSpacing();
}
