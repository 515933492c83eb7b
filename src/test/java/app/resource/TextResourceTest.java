/*
 * Tests TextResource's line splitting and its $n placeholder substitution. write() puts an ASCII
 * file under the classpath root and returns the absolute resource path that TextResource is given.
 */
package app.resource;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

public class TextResourceTest {

    private static String write(String name, String text) throws Exception {
        File dir = new File(TextResourceTest.class.getResource("/").toURI());
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(text.getBytes("US-ASCII"));
        out.close();
        // The leading slash makes the path absolute from the classpath root.
        return "/" + name;
    }

    @Test
    public void linesSplitOnCrlfOnlyAndBackslashNBecomesANewline() throws Exception {
        TextResource text = new TextResource(write("lines.txt", "Exit\r\nAbout\nstill line one\r\nfirst\\nsecond"));
        assertEquals("Exit", text.getLine(0));
        assertEquals("About\nstill line one", text.getLine(1));
        assertEquals("first\nsecond", text.getLine(2));
    }

    @Test
    public void parametersReplaceTheirPlaceholdersAndAnEscapedOneStays() {
        assertEquals("Buy Tetra for 3?", TextResource.replaceParams("Buy $0 for $1?", new String[] {"Tetra", "3"}));
        assertEquals("Version 1.0.0", TextResource.replaceParam("Version $0", "1.0.0"));
        // A backslash before $0 keeps the placeholder as literal text, and the backslash itself is
        // dropped.
        assertEquals("cost $0", TextResource.replaceParam("cost \\$0", "5"));
    }
}
