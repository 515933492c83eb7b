/*
 * Three ints in one array, with an element-wise copy constructor so that copies do not share the
 * array.
 */
package app.engine;

public final class Vec3 {
    public int[] values = new int[3];

    public Vec3() {
    }

    public Vec3(Vec3 o) {
        this.values[0] = o.values[0];
        this.values[1] = o.values[1];
        this.values[2] = o.values[2];
    }

    public Vec3(int x, int y, int z) {
        this.values[0] = x;
        this.values[1] = y;
        this.values[2] = z;
    }
}
