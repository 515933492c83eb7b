/*
 * Keeps one static count for the whole process that increment raises by one.
 */
package app.core;

public final class Counter {
  private static int count = 0;
  
  public static void increment() {
    count++;
  }
}
