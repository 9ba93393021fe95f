/*
 * Parses a small plist with the SAX handler and reads the result from the static PlistParser.root,
 * where the handler leaves the parsed document.
 */
package app.plist;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plist reader the support lists rest on: booleans kept, containers closed after them. */
@RunWith(RobolectricTestRunner.class)
public class PlistParserTest {

    @Test
    public void booleansAreKeptAndAContainerEndingWithOneIsClosed() throws Exception {
        // The array ends with <false/> and the dict with <true/>; if a boolean element failed to
        // close its parent, "n" and "on" would land in the wrong container.
        String xml = "<plist><dict><key>list</key><array><string>a</string><false/></array>"
                + "<key>n</key><integer>7</integer><key>on</key><true/></dict></plist>";
        SAXParserFactory.newInstance().newSAXParser().parse(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), new PlistParser.PlistHandler());

        PlistParser.PlistDict root = (PlistParser.PlistDict) PlistParser.root;
        assertEquals(Arrays.asList("a", false), ((PlistParser.PlistArray) root.get("list")).items);
        assertEquals(7, root.get("n"));
        assertEquals(true, root.get("on"));
    }
}
