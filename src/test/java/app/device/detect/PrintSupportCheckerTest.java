/*
 * Checks the order in which PrintSupportChecker.accept applies its rules, by filling the three
 * plist holders with small lists and building devices from attribute maps. Each case varies the
 * attributes so that a single rule decides it, and the holders are cleared after each test so no
 * list stays in the shared static fields.
 */
package app.device.detect;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.discovery.DeviceInfo;
import app.plist.ArrayHolderA;
import app.plist.ArrayHolderE;
import app.plist.ArrayHolderF;
import app.plist.PlistParser.PlistArray;

/** The search filter's rules: print support, unsupported list, support list, BDL, prefix list, platform. */
@RunWith(RobolectricTestRunner.class)
public class PrintSupportCheckerTest {

    /**
     * Items keep their own types, so the prefix list can mix text such as "Pre" with a number such
     * as 12.
     */
    private static PlistArray list(Object... items) {
        PlistArray array = new PlistArray(null);
        for (Object item : items) {
            array.items.add(item);
        }
        return array;
    }

    /**
     * Each argument becomes one device attribute, passed as text the way the factory reads it from
     * a map.
     */
    private static boolean accepts(String model, String print, String bdl, String platformVersion) {
        HashMap<String, String> map = new HashMap<>();
        map.put("ModelName", model);
        map.put("PrintSupportType", print);
        map.put("BDLSupportType", bdl);
        map.put("PlatformIdVersion", platformVersion);
        DeviceInfo device = new CnmlPrinterFactory().createDevice(map);
        return new PrintSupportChecker().accept(device);
    }

    @After
    public void reloadListsFromAssets() {
        // Clears the lists this test put into the static holders so none of them reaches another
        // test.
        ArrayHolderA.rootArray = null;
        ArrayHolderE.rootArray = null;
        ArrayHolderF.rootArray = null;
    }

    @Test
    public void listsDecideBeforeBdlAndPlatform() {
        // As the cases below show, A holds the unsupported models, E the supported ones and F the
        // name prefixes.
        ArrayHolderA.rootArray = list("Banned 1");
        ArrayHolderE.rootArray = list("Listed 1");
        ArrayHolderF.rootArray = list("Pre", 12);

        assertFalse(accepts("Listed 1", "0", "1", "771"));   // no print support
        assertFalse(accepts("Banned 1", "1", "1", "771"));   // unsupported list wins
        assertTrue(accepts("Listed 1", "1", "0", "0"));      // support list, no BDL needed
        assertFalse(accepts("Pre 9", "1", "0", "771"));      // not listed and no BDL
        assertTrue(accepts("Pre 9", "1", "1", "0"));         // prefix
        assertTrue(accepts("12X", "1", "1", "0"));           // number prefix
        // With no list match and no prefix, platform version 770 is refused and 771 accepted, so
        // the limit lies between the two.
        assertFalse(accepts("Other", "1", "1", "770"));      // no prefix, old platform
        assertTrue(accepts("Other", "1", "1", "771"));       // no prefix, new platform
    }
}
