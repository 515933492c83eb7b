package shell;

/**
 * A demo that the launcher starts: DemoCanvas assigns one to DemoShell.game and calls start().
 */
public interface DemoGame {
    /**
     * In FirstDemoGame this makes a new screen current and ticks it once.
     */
    void start();
}
