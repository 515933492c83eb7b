/*
 * Draws text by cutting each glyph out of one horizontal atlas image, guided by a binary resource
 * listing the characters and their pixel advances. The constructor loads the image, parses the
 * resource into parallel char and advance arrays, builds width and x-offset tables keyed by
 * Character, then crops one Image per glyph. drawString, measure and wrapText all read widths
 * through advanceOf, so unknown characters take the fallback glyph's width ('?' when present, else
 * the first).
 */
package shell;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Bitmap font renderer that cuts glyphs from a character-atlas image. */
final class BitmapFont {
    /**
     * Height of the atlas image; every glyph is cropped at this full height.
     */
    private int imageHeight;
    private char[] chars;
    /**
     * Pixel advance per glyph, parallel to chars; it is also the glyph's width in the atlas.
     */
    private int[] advances;
    private String resourcePath;
    private Hashtable widths;
    /**
     * offsets maps each Character to its glyph's x position in the sheet, the running sum of all
     * earlier advances.
     */
    private Hashtable offsets;
    private Image sheet;
    private Image[] glyphs;
    private boolean wide;
    /**
     * Index into chars used when a character has no width, no offset or no cropped glyph.
     */
    private int fallbackIndex;
    public static int ALIGN_LEFT = 0;
    public static int ALIGN_RIGHT = 1;
    public static int ALIGN_CENTER = 2;


    /**
     * Any failure, including a missing image, is swallowed and leaves the font partly built. Order
     * matters: the tables need the parsed arrays, and glyph cropping needs both the tables and
     * fallbackIndex.
     */
    public BitmapFont(String imagePath, String resourcePath) {
        try {
            this.sheet = Image.createImage(imagePath);
            this.imageHeight = this.sheet.getHeight();
            this.resourcePath = resourcePath;

            try {
                InputStream input = this.getClass().getResourceAsStream(this.resourcePath);
                DataInputStream data = new DataInputStream(input);
                // The buffer is sized from available(), so only the bytes the stream reports as
                // ready are read.
                byte[] bytes = new byte[data.available()];
                data.read(bytes, 0, data.available());
                this.parseFontData(bytes);
            } catch (Exception e) {
            }

            // If the resource was missing or gave zero glyphs, chars is still null here; this
            // throws into the outer catch.
            this.buildTables();
            if (this.widths.containsKey(new Character('?'))) {
                this.fallbackIndex = this.indexOf2('?');
            } else {
                this.fallbackIndex = 0;
            }
            this.buildGlyphs();
        } catch (Exception e) {
        }
    }

    /**
     * Layout: byte 0 is the unsigned glyph count, byte 1 equals 1 for two-byte big-endian
     * characters, then the characters, then one advance byte per glyph. Example: {2, 0, 'A', 'B',
     * 5, 6} gives chars A and B with advances 5 and 6.
     */
    private void parseFontData(byte[] chars) {
        int pos = 0;
        if (chars != null) {
            ++pos;
            int glyphCount = 255 & chars[0];
            if (glyphCount > 0) {
                this.chars = new char[glyphCount];
                this.advances = new int[glyphCount];
                this.glyphs = new Image[glyphCount];
                ++pos;
                this.wide = chars[1] == 1;
                int i;
                if (this.wide) {
                    for (i = 0; i < glyphCount; ++i) {
                        this.chars[i] = (char) ((255 & chars[pos++]) << 8 | 255 & chars[pos++]);
                    }
                } else {
                    for (i = 0; i < glyphCount; ++i) {
                        this.chars[i] = (char) (255 & chars[i + 2]);
                    }
                    // The narrow loop indexed the bytes directly, so pos is moved past the header
                    // and characters here.
                    pos = glyphCount + 2;
                }
                for (i = 0; i < glyphCount; ++i) {
                    this.advances[i] = chars[pos++];
                }

            }
        }
    }

    private void buildGlyphs() {
        for (int index = 0; index < this.chars.length; ++index) {
            this.glyphs[index] = this.renderGlyph(this.chars[index]);
        }
    }

    private void buildTables() {
        this.widths = new Hashtable();
        this.offsets = new Hashtable();
        int pos = 0;
        for (int index = 0; index < this.chars.length; ++index) {
            try {
                this.widths.put(new Character(this.chars[index]), new Integer(this.advances[index]));
                this.offsets.put(new Character(this.chars[index]), new Integer(pos));
                // Offsets accumulate: with advances 5 and 6, 'A' starts at x 0 and 'B' at x 5.
                pos += this.advances[index];
            } catch (Exception e) {
                System.out.println("Exception populating hashtables " + e);
            }
        }
    }

    /** Draw `text` aligned within (left,right). */
    public final void drawString(Graphics gfx, String text, int left, int right, int y, int align) {
        // offset is measured from left: right alignment uses all the free space, centre uses half.
        // For left 0, right 100 and a text width of 40, centre gives an offset of 30.
        int offset = 0;
        char[] chars = text.toCharArray();
        if (align == ALIGN_RIGHT) {
            offset = right - left - this.measureChars(chars);
        } else if (align == ALIGN_CENTER) {
            offset = (right - left - this.measureChars(chars)) / 2;
        }

        for (int index = 0; index < chars.length; ++index) {
            try {
                // indexOf2 returns 0 for characters not in the font, so those draw glyph 0; the
                // fallback glyph only replaces glyphs whose cropping failed.
                Image glyph = this.glyphs[this.indexOf2(chars[index])];
                if (glyph == null) {
                    glyph = this.glyphs[this.fallbackIndex];
                }
                // 20 is Graphics.TOP | Graphics.LEFT, so y is the top edge of the glyph.
                gfx.drawImage(glyph, left + offset, y, 20);
                offset += this.advanceOf(chars[index]);
            } catch (Exception e) {
                // A failing character is skipped without advancing the pen.
                System.out.println("Exception " + e);
            }
        }
    }

    /**
     * Splits the text into paragraphs on newlines and words on spaces, then greedily fills lines
     * up to right - left pixels; lineWidth counts a trailing space after each word. Example with
     * every advance 5 and width 20: "ab cd efgh" gives "ab", "cd", "efgh".
     */
    public final String[] wrapText(String text, int left, int right) {
        int maxWidth = right - left;
        Vector lines = new Vector(10);
        String curLine = null;
        String[] paras = split(text, "\n");

        for (int p = 0; p < paras.length; ++p) {
            String[] words = split(paras[p], " ");
            int lineWidth = 0;

            for (int w = 0; w < words.length; ++w) {
                int wordWidth = this.measure(words[w]);
                if (wordWidth + lineWidth > maxWidth) {
                    if (lineWidth == 0) {
                        // Word wider than a whole line: break it character by character
                        char[] wordChars = words[w].toCharArray();
                        int charWidth = 0;
                        StringBuffer word = new StringBuffer();

                        for (int ch = 0; ch < wordChars.length; ++ch) {
                            charWidth = this.advanceOf(wordChars[ch]);
                            // A chunk is flushed when the next character would overflow; if even
                            // the first character is wider than the line, an empty chunk is
                            // emitted first.
                            if (charWidth + lineWidth > maxWidth) {
                                lines.addElement(word.toString());
                                word = new StringBuffer();
                                word.append(wordChars[ch]);
                                lineWidth = charWidth;
                            } else {
                                word.append(wordChars[ch]);
                                lineWidth += charWidth;
                            }
                        }

                        // The last partial chunk stays open so that following words can join it.
                        curLine = word.toString();
                        lineWidth += this.advanceOf(' ');
                    } else {
                        // Flush the current line and retry the same word on an empty line.
                        --w;
                        lineWidth = 0;
                        lines.addElement(curLine);
                        curLine = null;
                    }
                } else if (curLine == null) {
                    curLine = words[w];
                    lineWidth += wordWidth + this.advanceOf(' ');
                } else {
                    curLine = curLine + " " + words[w];
                    lineWidth += wordWidth + this.advanceOf(' ');
                }
            }

            // An empty paragraph still yields a one-space line, so blank lines survive in the
            // output.
            if (curLine == null) {
                curLine = " ";
            }
            lines.addElement(curLine);
            curLine = null;
        }

        String[] result = new String[lines.size()];
        for (int index = 0; index < lines.size(); ++index) {
            result[index] = (String) lines.elementAt(index);
        }

        return result;
    }

    /**
     * Linear search that returns 0, not fallbackIndex, when the character is absent.
     */
    private int indexOf2(char value) {
        for (int i = 0; i < this.chars.length; ++i) {
            if (this.chars[i] == value) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Characters missing from the table take the fallback glyph's advance.
     */
    private int advanceOf(char ch) {
        Integer adv = (Integer) this.widths.get(new Character(ch));
        return adv != null ? adv : (Integer) this.widths.get(new Character(this.chars[this.fallbackIndex]));
    }

    /**
     * Crops advanceOf(ch) pixels wide at the character's offset, with transform 0 meaning none; it
     * returns null on failure so that drawString substitutes the fallback glyph.
     */
    private Image renderGlyph(char ch) {
        try {
            Integer off = (Integer) this.offsets.get(new Character(ch));
            return Image.createImage(this.sheet,
                    off != null ? off : (Integer) this.offsets.get(new Character(this.chars[this.fallbackIndex])),
                    0, this.advanceOf(ch), this.imageHeight, 0);
        } catch (Exception e) {
            return null;
        }
    }

    public final int measure(String text) {
        return this.measureChars(text.toCharArray());
    }

    private int measureChars(char[] chars) {
        int total = 0;
        for (int index = 0; index < chars.length; ++index) {
            total += this.advanceOf(chars[index]);
        }
        return total;
    }

    public final int getHeight() {
        return this.imageHeight;
    }

    /**
     * Splits on every occurrence of delim, keeping empty pieces, and always returns at least one
     * element. Example: split("a,,b", ",") gives "a", "", "b", while a string without delim comes
     * back alone.
     */
    public static String[] split(String str, String delim) {
        Vector vec = new Vector();

        for (int pos = str.indexOf(delim); pos >= 0; pos = str.indexOf(delim)) {
            vec.addElement(str.substring(0, pos));
            str = str.substring(pos + delim.length());
        }

        vec.addElement(str);

        String[] result = new String[vec.size()];
        if (vec.size() > 0) {
            for (int index = 0; index < vec.size(); ++index) {
                result[index] = (String) vec.elementAt(index);
            }
        }
        return result;
    }
}
