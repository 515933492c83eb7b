/*
 * Holds one SoundPlayer, created as soon as the holder is built.
 */
package app.core;

public final class ResourceHolder {

    public SoundPlayer resource = new SoundPlayer();
}
