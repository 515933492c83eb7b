package app.engine;

/**
 * Holds one SoundClip, created with the context.
 */
public final class Context {
    public SoundClip clip = new SoundClip();
}
