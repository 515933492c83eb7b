/*
 * Holds a signed 16.16 fixed-point number in one int. fromInts shifts the whole part up 16 bits,
 * toInt16 shifts it back down, and the product of two values is widened to long before the extra
 * 16 bits are dropped. Arithmetic methods return a new instance and leave both operands unchanged.
 * Every member except toInt16 first calls CallCounter.increment.
 */
package app.engine;

public final class FixedPoint {
   public int value;

   public FixedPoint(FixedPoint other) {
      app.engine.CallCounter.increment();
      this.value = other.value;
   }

   public final FixedPoint add(FixedPoint other) {
      app.engine.CallCounter.increment();
      return new FixedPoint(this.value + other.value);
   }

   public final FixedPoint multiply(int factor) {
      app.engine.CallCounter.increment();
      // Scaling by a plain int needs no shift; a result beyond the int range wraps.
      return new FixedPoint(this.value * factor, (byte)0);
   }

   public final FixedPoint multiply(FixedPoint other) {
      app.engine.CallCounter.increment();
      // Widening keeps all 64 bits of the product before the shift; e.g. 1.5 (98304) times 2.0
      // (131072) is 12884901888, and >> 16 gives 196608, which is 3.0.
      return new FixedPoint((int)((long)this.value * other.value >> 16));
   }

   public final FixedPoint subtract(FixedPoint other) {
      app.engine.CallCounter.increment();
      return new FixedPoint(this.value - other.value);
   }

   public final int toInt16() {
      // The arithmetic shift rounds toward negative infinity, so -0.5 (-32768) gives -1.
      return this.value >> 16;
   }

   public final boolean isEqual(FixedPoint other) {
      app.engine.CallCounter.increment();
      return this.value == other.value;
   }

   public static FixedPoint fromInts(int whole, int extra) {
      app.engine.CallCounter.increment();
      // Only whole goes into the result, in the upper 16 bits; e.g. 3 becomes 196608.
      return new FixedPoint(whole << 16, (byte)0);
   }

   public static FixedPoint one(int ignored) {
      app.engine.CallCounter.increment();
      // 65536 is 1 << 16, the same value fromInts(1, x) returns.
      return new FixedPoint(65536, (byte)0);
   }

   public static FixedPoint zero(int ignored) {
      app.engine.CallCounter.increment();
      return new FixedPoint(0, (byte)0);
   }

   public FixedPoint() {
      app.engine.CallCounter.increment();
   }

   /**
    * The byte argument only selects this overload and is not stored.
    */
   public FixedPoint(int value, byte marker) {
      app.engine.CallCounter.increment();
      this.value = value;
   }

   public FixedPoint(int value) {
      app.engine.CallCounter.increment();
      this.value = value;
   }
}
