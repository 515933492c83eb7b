/*
 * Base handler whose three hooks do nothing until a subclass overrides them.
 */
package app.engine;

public class EventHandler {
  public void readState(ObjectDecoder stream) {}

  public void onEvent(int eventType, int number) {}

  public void onAction(int action, boolean play, LayoutBox box) {}
}
