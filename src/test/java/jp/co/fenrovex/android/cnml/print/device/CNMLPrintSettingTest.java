package jp.co.fenrovex.android.cnml.print.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.device.detect.CnmlPrinterFactory;
import app.device.discovery.SearchParams;
import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;
import testhost.AppHost;

/** The print settings of the stand-in printer at 127.0.0.1, listed and changed. */
@RunWith(RobolectricTestRunner.class)
public class CNMLPrintSettingTest {
    private ActivityController<MainActivity> app;
    private CNMLPrintSetting setting;

    /** The printer as the project's factory makes it from what discovery reports. */
    static CNMLPrinter loopbackPrinter() {
        HashMap<String, String> map = new HashMap<>();
        map.put("Address", "127.0.0.1");
        map.put("IPAddress", "127.0.0.1");
        map.put("MACAddress", "00:00:5E:00:53:01");
        map.put("ModelName", "Loopback Printer LP100");
        return (CNMLPrinter) new CnmlPrinterFactory().createDevice(map);
    }

    @Before
    public void setUp() {
        app = AppHost.start(AppHost.launcherIntent());
        setting = new CNMLPrintSetting(loopbackPrinter(), 0);
    }

    @After
    public void tearDown() {
        setting.terminate();
        AppHost.stop(app);
    }

    private List<String> options(String key) {
        List<String> out = new ArrayList<>();
        for (SearchParams item : setting.getContents(key)) {
            out.add(item.address);
        }
        return out;
    }

    @Test
    public void settingsAreListedAndChanged() {
        assertEquals("VECTOR", setting.getFamilyName());
        // The default paper of the locale (US), among the printer's sizes.
        assertEquals("Letter", setting.getValue("PageSize"));
        assertTrue(options("PageSize").contains("A4"));
        assertEquals("[DuplexNone, DuplexLongEdge, DuplexShortEdge]", options("Duplex").toString());
        assertEquals("[1UP, 2UP, 4UP]", options("NumberUpInDocument").toString());

        setting.setValue("PageSize", "A4");
        setting.setValue("Duplex", "DuplexLongEdge");
        setting.setValue("Copies", "3");
        setting.setValue("NumberUpInDocument", "2UP");
        assertEquals("A4", setting.getValue("PageSize"));
        assertEquals("DuplexLongEdge", setting.getValue("Duplex"));
        assertEquals("3", setting.getValue("Copies"));
        assertEquals("2UP", setting.getValue("NumberUpInDocument"));

        setting.terminate();
        assertFalse(setting.isEnableSettingKey("Duplex"));
    }

    @Test
    public void settingRules() {
        // Out of range and unchanged values are refused and the value stays.
        assertFalse(setting.setValue("Copies", "100"));
        assertFalse(setting.setValue("Duplex", "DuplexNone"));
        assertEquals("1", setting.getValue("Copies"));

        // A size the printer does not offer: Ledger becomes 11x17, any other the default.
        setting.setValue("PageSize", "Ledger");
        assertEquals("11x17", setting.getValue("PageSize"));
        setting.setValue("PageSize", "B6");
        assertEquals("Letter", setting.getValue("PageSize"));

        // The page range start may not pass its end.
        setting.setValue("PrintRangeFrom", "3");
        assertEquals("1", setting.getValue("PrintRangeFrom"));
        setting.setValue("PrintRangeTo", "10");
        setting.setValue("PrintRangeFrom", "3");
        assertEquals("3", setting.getValue("PrintRangeFrom"));
    }
}
