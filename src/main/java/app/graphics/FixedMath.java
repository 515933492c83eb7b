/*
 * Fixed-point arithmetic in 16.16 format, where 65536 is 1.0. Angles are radians in the same
 * scale: 102944 is about pi/2, 205887 is about pi and 411775 is about 2*pi. sin evaluates a cosine
 * series on the angle folded into one quadrant, and cos is sin shifted by pi/2. atan2 combines
 * hypot, div and a private arc-cosine routine, and that routine in turn uses sqrt. sqrt reads a
 * small table for tiny inputs and bisects for larger ones.
 */
package app.graphics;

public abstract class FixedMath
{
    private static final int[] halfCircleTable;
    private static final int[] smallAngleTable;
    private static final int[] sineTable;
    private static final int sineTableSize;
    private static final int sineTableMax;

    private FixedMath() {
    }

    public static final int sign(final int n) {
        if (n > 0) return 1;
        if (n < 0) return -1;
        return 0;
    }

    public static final int clamp(final int value, final int min, final int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * The product is formed in 64 bits before the shift, so 1.5*2.0 (98304*131072) gives 196608
     * without overflow.
     */
    public static final int mul(final int a, final int b) {
        return (int)((long)a * (long)b >> 16);
    }

    /**
     * The dividend is widened before the shift. A zero b makes the long division throw
     * ArithmeticException.
     */
    public static final int div(final int a, final int b) {
        return (int)(((long)a << 16) / (long)b);
    }

    public static final int hypot(final int x, final int y) {
        // The 32.32 sum of squares is shifted back to 16.16 before taking the root, so x = y = 1.0
        // gives sqrt(131072), about 92682 (1.414).
        return sqrt((int)((long)x * (long)x + (long)y * (long)y >> 16));
    }

    /**
     * Subtracts whole turns only when the angle leaves [-pi, pi]; at least one turn is removed.
     * Example: 300000 gives 300000 - 411775 = -111775.
     */
    public static final int wrapAngle(int angle) {
        if (angle > 205887) {
            angle -= Math.max(1, angle / 411775) * 411775;
        }
        else if (angle < -205887) {
            angle += Math.max(1, -angle / 411775) * 411775;
        }
        return angle;
    }

    public static final int sin(final int n) {
        int direction;
        if (n >= 0) {
            direction = 1;
        }
        else {
            direction = -1;
        }
        // angle in quarter turns: integer part selects the quadrant
        final int turns = mul(direction * n << 1, 20861) & 0x3FFFF;
        final int quadrant = turns >> 16 & 0x3;
        int fraction = turns & 0xFFFF;
        int resultSign = direction;
        // In even quadrants the fraction is mirrored, so the cosine series below yields the sine.
        // Example: n = 102944 gives turns 65536, quadrant 1, fraction 0, and the result is 262144
        // >> 2 = 65536, which is 1.0.
        if ((quadrant & 0x1) == 0x0) {
            fraction = 65536 - fraction;
        }
        if ((quadrant & 0x2) != 0x0) {
            resultSign = -resultSign;
        }
        // series evaluated at four times the scale, reduced by >> 2 at the end
        final int x = mul(fraction, 205887) >> 1;
        final int squared = mul(x, x);
        final int term2 = squared << 1;
        final int sum = 262144 - term2;
        final int term4 = mul(mul(squared, term2), 5461);
        final int sum2 = sum + term4;
        final int term6 = mul(mul(squared, term4), 2185);
        final int result;
        return ((result = sum2 - term6 + mul(mul(squared, term6), 1170)) * resultSign >> 2);
    }

    /**
     * Returns the arc cosine of a 16.16 value in [0, pi]: pi at or below -1.0 and 0 at or above
     * 1.0. The five inputs nearest each end come from the tables.
     */
    private static int lookupCos(final int n) {
        if (n <= -65536) return 205887;
        if (n + 65535 < FixedMath.halfCircleTable.length) return FixedMath.halfCircleTable[n + 65535];
        if (n >= 65536) return 0;
        if (65535 - n < FixedMath.smallAngleTable.length) return FixedMath.smallAngleTable[65535 - n];
        final long squared = (long)n * (long)n;
        // Above about 0.712 the arcsine series converges slowly, so the code uses acos(n) = pi/2 -
        // acos(sqrt(1 - n^2)). 4294967296 is 1.0 squared in 32.32, and the +32768 rounds the
        // shift.
        if (n > 46661) {
            return 102944 - lookupCos(sqrt((int)(4294967296L - squared + 32768L >> 16)));
        }
        if (n < -46661) {
            return 102944 + lookupCos(sqrt((int)(4294967296L - squared + 32768L >> 16)));
        }
        final int squaredFixed = (int)(squared + 32768L >> 16);
        // pi/2 minus the arcsine series n + n^3/6 + 3n^5/40 + 5n^7/112, with 10923, 4915 and 2926
        // being those coefficients in 16.16.
        return -n - mul(10923, mul(n, squaredFixed)) - mul(4915, mul(mul(n, squaredFixed), squaredFixed)) - mul(2926, mul(mul(mul(n, squaredFixed), squaredFixed), squaredFixed)) + 102944;
    }

    public static final int cos(final int n) {
        return sin(n + 102944);
    }

    /**
     * Takes the arc cosine of |x|/hypot, which lies in [0, pi/2], and maps it to the quadrant of
     * (y, x). Example: y = x = 65536 gives div(65536, 92682) = 46341, about pi/4. The axes are
     * handled directly: pi for negative x, and plus or minus pi/2 for x = 0.
     */
    public static final int atan2(final int y, final int x) {
        if (y == 0) {
            if (x < 0) {
                return 205887;
            }
            return 0;
        }
        else {
            if (x != 0) {
                final int hypot = hypot(y, x);
                final int angle = lookupCos((hypot > 0) ? div((x < 0) ? (-x) : x, hypot) : ((x < 0) ? (-x) : x));
                int result;
                if (y < 0 && x < 0) {
                    result = angle - 205887;
                }
                else if (y < 0 && x > 0) {
                    result = -angle;
                }
                else {
                    result = angle;
                    if (y > 0) {
                        result = angle;
                        if (x < 0) {
                            result = 205887 - angle;
                        }
                    }
                }
                return result;
            }
            if (y < 0) {
                return -102944;
            }
            return 102944;
        }
    }

    /**
     * Square root of a 16.16 value. A negative input gives 0. Inputs below the table length read
     * the table directly; the table holds about 256*sqrt(n).
     */
    private static int sqrt(final int n) {
        if (n < 0) {
            return 0;
        }
        if (n < FixedMath.sineTableSize) {
            return FixedMath.sineTable[n];
        }
        int scaled = n;
        // Small inputs are multiplied by 4 and large ones (above 64.0) divided by 4, so the
        // bisection works in a narrower range. The result is then halved or doubled to match.
        if (n < FixedMath.sineTableMax) {
            scaled = n << 2;
        }
        else if (n > 4194304) {
            scaled = n >> 2;
        }
        int i;
        // Near 1.0, (x + 1)/2 is close enough to the root and skips the bisection.
        if (scaled > 65200 && scaled < 65800) {
            i = scaled + 65536 >> 1;
        }
        else {
            // Bisects for 13 steps between the last table value and x/8 + 2.0, with the upper
            // bound capped at 128.0.
            int high = (scaled >> 3) + 131072;
            if (high > 8388608) {
                high = 8388608;
            }
            int low = FixedMath.sineTableMax;
            i = high + low >> 1;
            int step = 0;
            while (step < 13) {
                if (mul(i, i) > scaled) {
                    high = i;
                }
                else {
                    low = i;
                }
                i = high + low >> 1;
                ++step;
            }
        }
        if (n < FixedMath.sineTableMax) {
            return i >> 1;
        }
        if (n > 4194304) {
            return i << 1;
        }
        return i;
    }

    /**
     * Returns 3t^2 - 2t^3 for t = (x - edge0)/(edge1 - edge0), clamped to 0 and 1.0. Example: t =
     * 32768 gives 3*16384 - 2*8192 = 32768, which is 0.5.
     */
    public static final int smoothStep(final int edge0, final int edge1, final int x) {
        if (x < edge0) {
            return 0;
        }
        if (x >= edge1) {
            return 65536;
        }
        final int t = div(x - edge0, edge1 - edge0);
        final int squared;
        return 3 * (squared = mul(t, t)) - 2 * mul(squared, t);
    }

    static {
        sineTable = new int[] { 0, 256, 362, 443, 512, 572, 627, 677, 724, 768, 810, 849, 887, 923, 958, 991, 1024, 1056, 1086, 1116, 1145, 1173, 1201, 1227, 1254, 1280, 1305, 1330, 1355, 1378, 1402, 1425, 1448, 1471, 1493, 1515, 1536, 1557, 1578, 1599, 1619, 1639, 1659, 1679, 1698, 1717, 1736, 1755 };
        sineTableSize = FixedMath.sineTable.length;
        sineTableMax = FixedMath.sineTable[FixedMath.sineTableSize - 1];
        halfCircleTable = new int[] { 205525, 205375, 205260, 205163, 205077 };
        smallAngleTable = new int[] { 270, 512, 627, 724, 809 };
    }
}
