/*
 * Holds the flat coordinate array that Animation reads eight shorts per frame.
 */
package app.core;

public final class FrameData {

    public short[] coords;

    public FrameData() {
        coords = null;
    }
}
