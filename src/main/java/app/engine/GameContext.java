/*
 * Bundles the shared game subsystems and a mode value. Only the settings holder is created here.
 */
package app.engine;

public final class GameContext {
  public SettingsHolder settings = new SettingsHolder();
  public KeyHandler canvasState;
  public ResourceManager timer;
  public BoundsChecker resources;
  public MainCanvas display;
  public KeyMapper keyMapper;
  public VibrationHelper sound;
  public int mode;
}
