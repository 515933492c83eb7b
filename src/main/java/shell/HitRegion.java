/*
 * Constructor stores neither argument; RELATIVE and ABOVE are distinct single-bit int values.
 */
package shell;

public final class HitRegion {
    public static int RELATIVE = 128;
    public static int ABOVE = 256;

    public HitRegion(String type, int config) { }
}
