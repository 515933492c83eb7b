package app.audio;

/**
 * Serves the bytes of a sound by its index; ImageLoader answers from its resource tables.
 */
public interface AudioDataSource {
    /**
     * Called with a sound's index; returns that sound's whole data.
     */
    byte[] loadResource(int n);
}
