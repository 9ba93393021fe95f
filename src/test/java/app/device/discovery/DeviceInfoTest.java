/*
 * Observes device status through DeviceInfo's receiver and turns each callback into text in a
 * queue, so the test can wait for events in order with a timeout. A device whose MAC matches the
 * printer at that address reports a change and then ends when stopped; a device with another MAC
 * ends its round at once with every status unknown.
 */
package app.device.discovery;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.detect.CnmlPrinterFactory;

/** Device status observation of the stand-in printer (idle) and of a device it is not. */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {

    private final LinkedBlockingQueue<String> events = new LinkedBlockingQueue<>();

    private DeviceInfo observed(String mac) {
        HashMap<String, String> map = new HashMap<>();
        map.put("Address", "127.0.0.1");
        map.put("IPAddress", "127.0.0.1");
        map.put("MACAddress", mac);
        DeviceInfo device = new CnmlPrinterFactory().createDevice(map);
        device.setObserveReceiver(new DeviceInfo.ObserveReceiver() {
            @Override
            public void onObserveStarted(DeviceInfo d, int printer, int scanner, int fax) {
                // Logged as "finished" because, as the asserts show, this callback arrives when
                // observation ends; the three codes are run together, so printer 2, scanner 2, fax
                // 2 reads "222".
                events.add("finished " + printer + scanner + fax);
            }

            @Override
            public void onObserveChanged(DeviceInfo d, int printer, int scanner, int fax) {
                events.add("changed " + printer + scanner + fax);
            }
        });
        return device;
    }

    @Test
    public void statusRoundsUntilStoppedAndUnknownForAnotherDevice() throws Exception {
        DeviceInfo printer = observed("00:00:5E:00:53:01");
        assertEquals(0, printer.startObserveDeviceStatus(100, true));
        assertEquals("changed 000", events.poll(5, TimeUnit.SECONDS));
        printer.stopObserveDeviceStatus();
        assertEquals("finished 000", events.poll(5, TimeUnit.SECONDS));

        // the device at that address has another MAC: the round ends, status unknown
        DeviceInfo other = observed("00:00:5E:00:53:09");
        assertEquals(0, other.startObserveDeviceStatus(100, true));
        assertEquals("finished 222", events.poll(5, TimeUnit.SECONDS));
        // A 300 ms poll that returns null shows that no change event follows the ended round.
        assertEquals(null, events.poll(300, TimeUnit.MILLISECONDS));
    }
}
