/*
 * Supplies loading, update and command hooks whose bodies all do nothing.
 */
package app.core;

public class LayoutListener {

  public void load(ObjectReader in) {
  }

  public void update(int time, int delta) {
  }

  public void handleCommand(int cmd, boolean flags, LayoutNode node) {
  }
}
