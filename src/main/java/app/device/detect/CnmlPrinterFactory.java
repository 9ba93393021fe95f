/*
 * Device factory that turns a discovered property map into a CNMLPrinter device by passing the map
 * straight to its constructor.
 */
package app.device.detect;

import java.util.HashMap;

import app.device.discovery.DeviceFactory;
import app.device.discovery.DeviceInfo;
import jp.co.fenrovex.android.cnml.print.device.CNMLPrinter;

public class CnmlPrinterFactory implements DeviceFactory {
    @Override
    public DeviceInfo createDevice(HashMap<String, String> properties) {
        return new CNMLPrinter(properties);
    }
}
