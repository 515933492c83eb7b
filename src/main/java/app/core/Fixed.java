package app.core;

/**
 * The raw value is read as 16.16 fixed point. Every constructor and helper counts itself through
 * Counter.
 */
public final class Fixed {

	public int value;

	public Fixed() {
		Counter.increment();
	}

	public Fixed(int rawValue) {
		Counter.increment();
		this.value = rawValue;
	}

	public Fixed(int rawValue, byte marker) {
		Counter.increment();
		this.value = rawValue;
	}

	public Fixed(Fixed other) {
		Counter.increment();
		this.value = other.value;
	}

	// divides the raw value, returns new Fixed
	public final Fixed divide(int divisor) {
		Counter.increment();
		// Integer division truncates toward zero; a divisor of 0 throws ArithmeticException.
		return new Fixed(this.value / divisor, (byte) 0);
	}

	// returns true if this.value == other.value
	public final boolean isSameAs(Fixed other) {
		Counter.increment();
		return this.value == other.value;
	}

	// construct from the whole part (raw << 16), the fraction is ignored
	public static Fixed fromParts(int whole, int fraction) {
		Counter.increment();
		// For example, 3 becomes 0x30000. Wholes outside -32768..32767 overflow the shift.
		return new Fixed(whole << 16, (byte) 0);
	}

	// the argument is ignored
	public static Fixed one(int x) {
		Counter.increment();
		return new Fixed(0x10000, (byte) 0); // 1.0 in 16.16
	}

	public static Fixed zero(int x) {
		Counter.increment();
		return new Fixed(0, (byte) 0);
	}
}
