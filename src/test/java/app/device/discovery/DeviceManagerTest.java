/*
 * Checks that DeviceManager keeps its registered printers across activity runs: two printers are
 * registered as default in one run, which is then stopped, and the next run must restore both in
 * order with the second as default. The in-memory list is empty after the first stop, which proves
 * the second run read its list back from storage.
 */
package app.device.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;
import testhost.AppHost;

/** Printers saved to "CNMLDevice" in one run are restored, with the default, by the next. */
@RunWith(RobolectricTestRunner.class)
public class DeviceManagerTest {

    /**
     * Builds a device from an attribute map as discovery would, using the same value for address
     * and IP address.
     */
    static DeviceInfo device(DeviceFactory factory, String ip, String mac, String name) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Address", ip);
        map.put("IPAddress", ip);
        map.put("MACAddress", mac);
        map.put("DeviceName", name);
        return factory.createDevice(map);
    }

    @Test
    public void savedPrintersAndDefaultAreRestoredByTheNextStart() {
        ActivityController<MainActivity> first = AppHost.start(AppHost.launcherIntent());
        DeviceFactory factory = DeviceFinder.INSTANCE.factory;
        DeviceManager.registerDefaultDevice(device(factory, "127.0.0.2", "00:00:5E:00:53:02", "First"));
        DeviceManager.registerDefaultDevice(device(factory, "127.0.0.3", "00:00:5E:00:53:03", "Second"));
        AppHost.stop(first);
        assertEquals(0, DeviceManager.devices.size());

        ActivityController<MainActivity> second = AppHost.start(AppHost.launcherIntent());
        try {
            assertEquals(2, DeviceManager.devices.size());
            assertEquals("First", DeviceManager.devices.get(0).getDeviceName());
            assertEquals("127.0.0.3", DeviceManager.devices.get(1).getAddress());
            // assertSame rather than assertEquals: the default must be the restored list entry
            // itself, not an equal copy.
            assertSame(DeviceManager.devices.get(1), DeviceManager.defaultDevice);
        } finally {
            AppHost.stop(second);
        }
    }
}
