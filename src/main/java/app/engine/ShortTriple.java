/*
 * Holds three shorts; each setter keeps only the low 16 bits of its int.
 */
package app.engine;

public final class ShortTriple {
   public short[] coords = new short[3];

   public final void setX(int value) {
      this.coords[0] = (short)value;
   }

   public final void setY(int value) {
      this.coords[1] = (short)value;
   }

   public final void setZ(int value) {
      this.coords[2] = (short)value;
   }
}
