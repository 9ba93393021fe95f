/*
 * Supplies the fixed list of twenty device property keys that discovery reads for each printer.
 */
package app.device.detect;

import java.util.ArrayList;
import java.util.List;

import app.device.discovery.KeyListProvider;

public class PrinterPropertyNames implements KeyListProvider {
    /**
     * Public and mutable, so any code may change it, and getKeys reflects those changes in later
     * copies.
     */
    public static final List<String> NAMES = new ArrayList<>();

    static {
        NAMES.add("MACAddress");
        NAMES.add("ModelName");
        NAMES.add("DeviceName");
        NAMES.add("IPAddress");
        NAMES.add("IPv6Address");
        NAMES.add("FunctionType");
        NAMES.add("PrintFeedDirection");
        NAMES.add("PrintSupportType");
        NAMES.add("BDLSupportType");
        NAMES.add("BDLImageSupportType");
        NAMES.add("BDLJPEGSupportType");
        NAMES.add("PDFDirectSupportType");
        NAMES.add("IsEFI");
        NAMES.add("IsColor");
        NAMES.add("MFPStatusCode");
        NAMES.add("LocalizationCharacterSet");
        NAMES.add("Engine");
        NAMES.add("DeviceType");
        NAMES.add("PlatformId");
        NAMES.add("PlatformIdVersion");
    }

    @Override
    public List<String> getKeys() {
        // Returns a fresh copy on each call, so a caller that edits the result leaves NAMES
        // untouched.
        return new ArrayList<>(NAMES);
    }
}
