/*
 * Shared holder reached as Game.context. Only the Scheduler is made here; GameState and
 * SoundManager.instance set their own fields.
 */
package app.core;

public final class GameContext {

    public GameState state;
    public KeyMapper menuState;
    public Vibrator dataSource;
    public int screenWidth;
    public Scheduler random;
    public Game game;
    public AudioEngine board;
    public SoundManager sound;

    public GameContext() {
        random = new Scheduler();
    }
}
