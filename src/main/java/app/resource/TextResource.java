/*
 * Loads a text resource as lines split on CRLF and turns each written backslash-n pair into a real
 * newline. Static helpers split strings and fill $0, $1 … placeholders. readAll gathers a stream
 * into one array, sizing each read by available().
 */
package app.resource;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

public class TextResource {

    private String[] lines;

    public TextResource() {
    }

    public TextResource(String path) {
        load(path);
    }

    /**
     * Each params[i] replaces every "$i", handling indexes in increasing order. Scanning resumes
     * after the inserted text, so that text is not expanded again by the same index. A backslash
     * before a placeholder is removed and that occurrence is left in place. Example: "Hi $0" with
     * {"Bo"} gives "Hi Bo".
     */
    public static String replaceParams(String text, String[] params) {
        int i = 0, pos = 0, found = 0;
        String srcStr = null;
        for (i = 0; i < params.length; i++) {
            srcStr = "$" + i;
            pos = 0;
            do {
                found = text.indexOf(srcStr, pos);
                if (found >= 0) {
                    if (found > 0) {
                        char ch = text.charAt(found - 1);
                        System.out.println("prev char = |" + ch + "|");
                    }
                    // a backslash before the placeholder escapes it
                    if (found > 0 && text.charAt(found - 1) == '\\') {
                        text = text.substring(0, found - 1) + text.substring(found);
                    } else {
                        text = text.substring(0, found) + params[i]
                                + text.substring(found + srcStr.length());
                        pos = found + params[i].length();
                        continue;
                    }
                }
                pos = found + srcStr.length();
            } while (found != -1);
        }

        return text;
    }

    public static String replaceParam(String text, String param0) {
        String[] params = {param0};
        return replaceParams(text, params);
    }

    /**
     * Always returns at least one element, and a trailing delimiter gives a final empty string:
     * split("a,b,", ",") gives {"a","b",""}.
     */
    public static String[] split(String text, String delim) {
        Vector result = new Vector();

        String tmp = text;
        int i = tmp.indexOf(delim);

        while (i >= 0) {
            result.addElement(tmp.substring(0, i));
            tmp = tmp.substring(i + delim.length());
            i = tmp.indexOf(delim);
        }

        result.addElement(tmp);

        String[] resultStr = new String[result.size()];
        if (result.size() > 0) {
            for (i = 0; i < result.size(); i++) {
                resultStr[i] = (String) result.elementAt(i);
            }
        }

        return resultStr;
    }

    public void load(String path) {
        // delim is the two characters backslash and n as written in the file, not a newline
        // character.
        String delim = "\\n";
        int i, pos;


        byte[] bbb = readAll(getClass().getResourceAsStream(path));

        // Bytes are decoded with the platform default charset.
        String s = new String(bbb);

        // Lines split only on CRLF, so a file with bare LF endings loads as a single line.
        lines = split(s, "\r\n");

        for (i = 0; i < lines.length; i++) {
            do {
                pos = lines[i].indexOf(delim);
                if (pos != -1) {
                    lines[i] = lines[i].substring(0, pos) + "\n"
                            + lines[i].substring(pos + delim.length());
                }
            } while (pos != -1);
        }
    }

    public String getLine(int index) {
        return lines[index];
    }

    /**
     * Reads in pieces sized by available() and stops when available() reports 0 or read returns
     * -1. Any exception ends reading and keeps what was gathered so far. Returns null when no
     * bytes were read.
     */
    public static byte[] readAll(InputStream in) {
        Vector bytes = new Vector(10);

        int len = 0;
        int n = 0;
        byte[] data = null;
        try {
            DataInputStream motherIn = new DataInputStream(in);

            while (n != -1) {
                int available;
                if ((available = motherIn.available()) > 0) {
                    data = new byte[available];
                    n = motherIn.read(data, 0, available);
                    if (n != -1) {
                        if (n < available) {
                            byte[] part = new byte[n];
                            System.arraycopy(data, 0, part, 0, n);
                            data = part;
                        }
                        bytes.addElement(data);
                        len += n;
                    }
                } else {
                    n = -1;
                }
            }
        } catch (Exception e) {
        }

        data = null;
        if (len > 0) {
            data = new byte[len];
            int offset = 0;

            for (int i = 0; i < bytes.size(); i++) {
                byte[] tmp = (byte[]) bytes.elementAt(i);
                // Copies whole chunks; each chunk holds exactly the bytes its read returned.
                System.arraycopy(tmp, 0, data, offset, tmp.length);
                offset += tmp.length;
            }
        }

        return data;
    }
}
