/*
 * Maps printer event names to int codes: Find maps to 0, and the other five share one boxed
 * Integer of 5.
 */
package app.device.status;

import java.util.HashMap;

public final class PrinterEvents {
    public static final HashMap<String, Integer> codes = new HashMap<>();

    static {
        Integer integer = 5;
        codes.put("Image", integer);
        codes.put("Find", 0);
        codes.put("DeviceUpdate", integer);
        codes.put("DeviceReverseName", integer);
        codes.put("DeviceObserve", integer);
        codes.put("PrintableStatus", integer);
    }
}
