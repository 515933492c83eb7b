package shell;

public final class GameView {
    /**
     * Public mutable statics, so any class can change them.
     */
    public static int TEXTURE_SIZE = 128;
    public static int BUFFER_SIZE = 256;

    /**
     * Takes a type and config but stores nothing.
     */
    public GameView(String type, int config) { }
}
