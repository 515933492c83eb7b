/*
 * Maps a byte to a bit mask that ParagraphBreaker tests with hasBit to pick line breaks. Bytes 0,
 * 32, 29, -83 and 9 share one mask, CR and LF get that mask plus bit 16, byte 31 gets only bit 32,
 * and other bytes get masks carrying bits 4 and 128.
 */
package app.engine;

public final class CharUtil {

        public static boolean hasBit(int i, int bit) {
                return (i & bit) != 0;
        }

        /** Returns the line breaking class bits of a character. */
        public static int charClass(byte b) {
                // Unsigned copy for the range checks, so byte -64 becomes 192.
                int b2 = b & 255;
                if (b == 0) {
                        return 14;
                }
                if (b == ' ' || b == 29 || b == -83 || b == '\t') {
                        return 14;
                }
                if (b == '\r' || b == '\n' || b == '\r') {
                        return 30;
                }
                if (b == 31) {
                        return 32;
                }
                if (b == '\r') {
                        return 30;
                }
                if (b2 > 47 && b2 <= 57) {
                        return 1156;
                }
                if (b2 > 64 && b2 <= 90 || b2 > 96 && b2 <= 122 || b2 > 191 && b2 <= 255) {
                        return 644;
                }
                return 2180;
        }

}
