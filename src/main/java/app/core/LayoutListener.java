package app.core;

/**
 * Listener with no-op defaults. Subclasses override only the callbacks they need.
 */
public class LayoutListener {

  public void load(ObjectReader in) {
  }

  public void onSizeChanged(int w, int h) {
  }

  public void handleCommand(int cmd, boolean flags, LayoutNode node) {
  }
}
