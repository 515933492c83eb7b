package app.engine;

/**
 * Counter text for values shown without their sign, such as the lines a sprint still needs (its
 * count runs from -40 up to 0).
 */
public final class TextUtil {
    public static NullTermString format(int value) {
        // The sign is dropped: -40 and 40 give the same text.
        return new NullTermString(value < 0 ? -value : value);
    }
}
