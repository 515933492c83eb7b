/*
 * Holds a 2D point as a two-element short array, x at index 0 and y at 1; the copy constructor
 * duplicates both.
 */
package app.core;

public final class Point {
	public short[] values;

	public Point() {
		Point self = this;
		self.values = new short[2];
	}

	public Point(short x, short y) {
		Point self = this;

		self.values = new short[2];
		self.values[0] = x;
		self.values[1] = y;
	}

	public Point(Point other) {
		Point self = this;

		self.values = new short[2];
		self.values[0] = other.values[0];
		self.values[1] = other.values[1];
	}

}
