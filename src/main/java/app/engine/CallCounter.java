/*
 * Keeps one static tally that FixedPoint's constructors and methods bump.
 */
package app.engine;

public final class CallCounter {
   private static int calls = 0;

   public static void increment() {
      ++calls;
   }
}
