/*
 * Holds the event queue, created along with the holder.
 */
package app.engine;

public final class SettingsHolder {
  public EventQueue store = new EventQueue();
}
