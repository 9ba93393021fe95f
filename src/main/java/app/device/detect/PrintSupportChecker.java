package app.device.detect;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import app.device.discovery.DeviceFilter;
import app.device.discovery.DeviceInfo;
import app.plist.PlistParser;
import app.plist.PlistParser.PlistArray;
import app.plist.PlistParser.PlistNode;
import app.plist.SupportedDeviceListHolder;
import app.plist.SupportedPrefixListHolder;
import app.plist.UnsupportedDeviceListHolder;

/**
 * Checks run in this order. Print support is required. The unsupported list overrides the support
 * list, and the support list overrides the BDL check. A prefix match or platform version then
 * decides.
 */
public class PrintSupportChecker implements DeviceFilter {
    @Override
    public boolean isSupported(DeviceInfo device) {
        boolean matched = false;
        if (!device.isPrintSupport()) {
            return false;
        }
        String modelName = device.getModelName();
        // Each list is parsed once and cached in a static holder. A missing or non-array plist
        // leaves it null, so it is retried on the next call.
        if (UnsupportedDeviceListHolder.unsupportedList == null) {
            PlistNode plistNode = PlistParser.loadPlist("driver/plist/UnSupportDeviceList.plist");
            if (plistNode instanceof PlistArray) {
                UnsupportedDeviceListHolder.unsupportedList = (PlistArray) plistNode;
            }
        }
        // A null model name skips every list check.
        if (UnsupportedDeviceListHolder.unsupportedList != null && modelName != null && UnsupportedDeviceListHolder.unsupportedList.indexOf(modelName) >= 0) {
            matched = true;
        }
        if (matched) {
            return false;
        }
        if (SupportedDeviceListHolder.supportList == null) {
            PlistNode plistNode = PlistParser.loadPlist("driver/plist/SupportDeviceList.plist");
            if (plistNode instanceof PlistArray) {
                SupportedDeviceListHolder.supportList = (PlistArray) plistNode;
            }
        }
        if (SupportedDeviceListHolder.supportList != null && modelName != null && SupportedDeviceListHolder.supportList.indexOf(modelName) >= 0) {
            return true;
        }
        // Devices not on the support list need BDL or BDL JPEG support to go further.
        if (!device.isBDLSupport() && !device.isBDLJpegSupport()) {
            return false;
        }
        if (SupportedPrefixListHolder.supportPrefixList == null) {
            PlistNode plistNode = PlistParser.loadPlist("driver/plist/SupportPrefixList.plist");
            if (plistNode instanceof PlistArray) {
                SupportedPrefixListHolder.supportPrefixList = (PlistArray) plistNode;
            }
        }
        if (SupportedPrefixListHolder.supportPrefixList != null && modelName != null) {
            Iterator<Object> it = SupportedPrefixListHolder.supportPrefixList.items.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Object next = it.next();
                // Entries may be non-strings. A Date is formatted as yyyy-MM-dd'T'HH:mm:ss'Z' and
                // anything else via String.valueOf, so the number 12 matches names starting with
                // "12".
                String prefix = next instanceof String ? (String) next : next instanceof Date ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).format(next) : String.valueOf(next);
                if (modelName.startsWith(prefix)) {
                    matched = true;
                    break;
                }
            }
        }
        // A platform ID version of 771 or higher is enough even without a prefix match.
        return matched || device.getPlatformIdVersion() >= 771;
    }
}
