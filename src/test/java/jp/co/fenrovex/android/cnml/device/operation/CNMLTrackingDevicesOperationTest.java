/*
 * Checks that tracking a registered device by its MAC rewrites its saved address. The test
 * registers a device under an address it no longer answers at. It then runs
 * CNMLTrackingDevicesOperation on the test thread with the app's SNMP settings and DeviceManager
 * as receiver. Finally it reads the address saved in DevicePreferences for the first registered
 * entry.
 */
package jp.co.fenrovex.android.cnml.device.operation;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.core.AppLifecycle;
import app.device.discovery.DeviceFinder;
import app.device.discovery.DeviceManager;
import app.device.discovery.DevicePreferences;
import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;
import testhost.AppHost;

/** A saved printer that moved is found again by its MAC, and its new address is saved. */
@RunWith(RobolectricTestRunner.class)
public class CNMLTrackingDevicesOperationTest {

    @Test
    public void trackedAddressChangeIsSaved() {
        ActivityController<MainActivity> controller = AppHost.start(AppHost.launcherIntent());
        try {
            // the stand-in printer's MAC, saved under an address it no longer answers at
            HashMap<String, String> map = new HashMap<>();
            map.put("Address", "127.0.0.2");
            map.put("IPAddress", "127.0.0.2");
            map.put("MACAddress", "00:00:5E:00:53:01");
            // The device is built by the discovery factory from the map and becomes the default
            // entry the tracking starts from.
            DeviceManager.registerDefaultDevice(DeviceFinder.INSTANCE.factory.createDevice(map));

            CNMLTrackingDevicesOperation tracking =
                    new CNMLTrackingDevicesOperation(DeviceManager.devices, AppLifecycle.buildSnmpSettings());
            // DeviceManager.instance receives the tracking result; the assertions read what ends
            // up in the preferences.
            tracking.setReceiver(DeviceManager.instance);
            // run() is called directly, so tracking has finished when it returns.
            tracking.run();

            // Both the Address and IPAddress entries of registered device 0000 must now hold the
            // address the device answered at.
            assertEquals("127.0.0.1", DevicePreferences.prefs.getString("RegisteredDevices0000Address", null));
            assertEquals("127.0.0.1", DevicePreferences.prefs.getString("RegisteredDevices0000IPAddress", null));
        } finally {
            AppHost.stop(controller);
        }
    }
}
