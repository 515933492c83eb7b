package app.audio;

/**
 * Maps the one-byte codes above 127 that CompactString keeps to chars and back: each code stands
 * for the char of the same value.
 */
public final class CharCodec {
	private CharCodec() {
	}

	/**
	 * Returns the code unchanged, so 200 decodes to char 200.
	 */
	public static short decode(short code) {
		return code;
	}

	public static short encode(short ch) {
		return ch;
	}
}
