/*
 * Holds three int components in an array, indices 0 to 2 as passed to the x, y, z constructor; the
 * copy constructor duplicates them.
 */
package app.core;

public final class Vector3 {
	public int[] values;

	public Vector3() {
		Vector3 self = this;
		self.values = new int[3];
	}

	public Vector3(Vector3 other) {
		Vector3 self = this;
		self.values = new int[3];
		self.values[0] = other.values[0];
		self.values[1] = other.values[1];
		self.values[2] = other.values[2];
	}

	public Vector3(int x, int y, int z) {
		Vector3 self = this;
		self.values = new int[3];
		self.values[0] = x;
		self.values[1] = y;
		self.values[2] = z;
	}
}
