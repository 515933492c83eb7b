package app.engine;

/**
 * Holds one Settings instance, created with the context.
 */
public final class Context {
    public Settings settings = new Settings();
}
