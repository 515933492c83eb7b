/*
 * Holds two tables as interface constants: 112 integers written in hexadecimal and 112 resource
 * paths under /sims3. Interface fields are implicitly public static final, but only the array
 * references are final, not their contents. Any code can still overwrite individual elements, so
 * both tables act as shared mutable state for every class that reads them.
 */
package app.data;

public interface PathTable {
    /**
     * The 112 entries match resourcePaths in count; some values repeat, such as 0x326, 0x19D and
     * 0xE6, which each appear twice.
     */
    int[] sizes = new int[]{0x11EF, 0xF31, 0xCA5, 0x15F0D, 0x129, 0xF1C, 0x732, 0x511, 0x1A4, 0x44E,
            0x302, 0x7CF, 0x3CB, 0x31E, 0x1122, 0x632, 0xB5D, 0x67A, 0x3B4, 0x20EB, 0x23A2, 0x227B,
            0x182A, 0x1A2, 0x239, 0x137, 0x203, 0x269, 0x16B7, 0x964, 0x3F1, 0x31C8, 0x8C7, 0x325,
            0x17A, 0x130, 0x368D, 0x39C, 0xEF, 0x559, 0xB0B, 0x433, 0x263, 0x100F, 0xF4A, 0xFFD,
            0xB8E, 0xA38, 0x68D, 0x22, 0x714, 0x8E8, 0x3F, 0x66D, 0x937, 0x1E3, 0x40A, 0x2ED, 0x1DD,
            0x32F, 0x2A9, 0x1F94, 0xE9F, 0x4ED, 0x1BE7, 0x149, 0x780, 0x1DD4, 0x333, 0x3257, 0x35D,
            0x31B, 0x2F9, 0x2B0, 0x6F3, 0x2059, 0x2C3, 0x3514, 0x1CB, 0x206, 0x2A8, 0x290, 0x4B32,
            0x160F, 0x175D, 0x444, 0x15D9, 0xDEF, 0x4F3, 0x62, 0x32C, 0x76, 0x819, 0x267, 0x8DC, 0x26F,
            0xD86, 0x1586, 0xA06, 0x946, 0x13E6, 0x18A6, 0x20E2, 0x326, 0x19D, 0xE6, 0xB7, 0x326, 0x19D,
            0xE6, 0xE1, 0x9CF};
    /**
     * Paths run through single letters a to z, then two-letter names aa through dh in alphabetical
     * order, 112 in all; the leading slash makes Class.getResourceAsStream resolve them from the
     * classpath root rather than relative to a package.
     */
    String[] resourcePaths = new String[]{"/sims3/a", "/sims3/b", "/sims3/c", "/sims3/d", "/sims3/e",
            "/sims3/f", "/sims3/g", "/sims3/h", "/sims3/i", "/sims3/j",
            "/sims3/k", "/sims3/l", "/sims3/m", "/sims3/n", "/sims3/o",
            "/sims3/p", "/sims3/q", "/sims3/r", "/sims3/s", "/sims3/t",
            "/sims3/u", "/sims3/v", "/sims3/w", "/sims3/x", "/sims3/y",
            "/sims3/z", "/sims3/aa", "/sims3/ab", "/sims3/ac", "/sims3/ad",
            "/sims3/ae", "/sims3/af", "/sims3/ag", "/sims3/ah", "/sims3/ai",
            "/sims3/aj", "/sims3/ak", "/sims3/al", "/sims3/am", "/sims3/an",
            "/sims3/ao", "/sims3/ap", "/sims3/aq", "/sims3/ar", "/sims3/as",
            "/sims3/at", "/sims3/au", "/sims3/av", "/sims3/aw", "/sims3/ax",
            "/sims3/ay", "/sims3/az", "/sims3/ba", "/sims3/bb", "/sims3/bc",
            "/sims3/bd", "/sims3/be", "/sims3/bf", "/sims3/bg", "/sims3/bh",
            "/sims3/bi", "/sims3/bj", "/sims3/bk", "/sims3/bl", "/sims3/bm",
            "/sims3/bn", "/sims3/bo", "/sims3/bp", "/sims3/bq", "/sims3/br",
            "/sims3/bs", "/sims3/bt", "/sims3/bu", "/sims3/bv", "/sims3/bw",
            "/sims3/bx", "/sims3/by", "/sims3/bz", "/sims3/ca", "/sims3/cb",
            "/sims3/cc", "/sims3/cd", "/sims3/ce", "/sims3/cf", "/sims3/cg",
            "/sims3/ch", "/sims3/ci", "/sims3/cj", "/sims3/ck", "/sims3/cl",
            "/sims3/cm", "/sims3/cn", "/sims3/co", "/sims3/cp", "/sims3/cq",
            "/sims3/cr", "/sims3/cs", "/sims3/ct", "/sims3/cu", "/sims3/cv",
            "/sims3/cw", "/sims3/cx", "/sims3/cy", "/sims3/cz", "/sims3/da",
            "/sims3/db", "/sims3/dc", "/sims3/dd", "/sims3/de", "/sims3/df",
            "/sims3/dg", "/sims3/dh"};
}
