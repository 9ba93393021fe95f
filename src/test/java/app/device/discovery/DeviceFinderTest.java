/*
 * Runs a real device search inside a started MainActivity and checks the whole cycle: a printer is
 * found, its name and support bits are filled in, the filter lets it through, and stopping the
 * search ends the worker tasks and empties the list. The finder's own factory, listener and filter
 * are reused, so the search matches the one the activity sets up.
 */
package app.device.discovery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.cache.task.TaskExecutor;
import app.plist.ArrayHolderA;
import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;
import testhost.AppHost;

/** A search with the factory, keys and filter MainActivity hands the finder. */
@RunWith(RobolectricTestRunner.class)
public class DeviceFinderTest {

    @Test
    public void searchFindsUpdatesFiltersAndReportsThePrinterUntilStopped() throws Exception {
        ActivityController<MainActivity> controller = AppHost.start(AppHost.launcherIntent());
        try {
            DeviceFinder finder = DeviceFinder.INSTANCE;
            DeviceFilter filter = finder.filter;
            // The filter read before startSearch is written back afterwards, so found devices are
            // judged by the filter the activity set.
            DeviceFinder.startSearch(finder.factory, finder.listener);
            finder.filter = filter;

            DeviceInfo device;
            // The list is read while holding the finder's monitor; each wait lasts up to 500 ms
            // and the loop gives up after 10 s, and a notify on the finder would end a wait early.
            synchronized (finder) {
                long end = System.currentTimeMillis() + 10000;
                while (finder.devices.isEmpty() && System.currentTimeMillis() < end) {
                    finder.wait(500);
                }
                assertEquals(1, finder.devices.size());
                device = finder.devices.get(0);
            }
            // found (address, MAC), updated (name, support bits), let through by the filter
            assertEquals("127.0.0.1", device.getAddress());
            assertEquals("00:00:5E:00:53:01", device.getMacAddress());
            assertEquals("Loopback Printer", device.getDeviceName());
            assertTrue(device.isPrintSupport() && device.isBDLSupport());
            assertNotNull("unsupported list read from the assets", ArrayHolderA.rootArray);

            DeviceFinder.stopSearch();
            // The "Find" executor is polled every 50 ms for up to 5 s, so shutdown that completes
            // after stopSearch returns still passes the check below.
            long end = System.currentTimeMillis() + 5000;
            while (!TaskExecutor.sServices.get("Find").executor.isTerminated() && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            assertTrue("receive and send tasks ended", TaskExecutor.sServices.get("Find").executor.isTerminated());
            assertTrue(finder.devices.isEmpty());
        } finally {
            // Stopping in finally keeps a failing assert from leaving the activity running.
            AppHost.stop(controller);
        }
    }
}
