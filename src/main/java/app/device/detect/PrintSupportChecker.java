/*
 * Decides whether a discovered device can be printed to by checking its model name against three
 * bundled plist lists. Each list is loaded on first need into a static holder and reused by later
 * calls. A load that does not yield an array leaves the holder null, so it is retried next time.
 * The checks run in a fixed order: a hit on the unsupported list rejects, a hit on the supported
 * list accepts, and a device with neither kind of BDL support is rejected. Any other device passes
 * on a prefix match or a platform id version of at least 771.
 */
package app.device.detect;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;

import app.device.discovery.DeviceFilter;
import app.device.discovery.DeviceInfo;
import app.plist.ArrayHolderA;
import app.plist.ArrayHolderE;
import app.plist.ArrayHolderF;
import app.plist.PlistParser;
import app.plist.PlistParser.PlistArray;
import app.plist.PlistParser.PlistNode;

public class PrintSupportChecker implements DeviceFilter {
    @Override
    public boolean accept(DeviceInfo device) {
        boolean matched = false;
        if (!device.isPrintSupport()) {
            return false;
        }
        String modelName = device.getModelName();
        if (ArrayHolderA.rootArray == null) {
            PlistNode plistNode = PlistParser.loadPlist("driver/plist/UnSupportDeviceList.plist");
            if (plistNode instanceof PlistArray) {
                ArrayHolderA.rootArray = (PlistArray) plistNode;
            }
        }
        // A null model name skips every list lookup, so such a device can only pass through the
        // platform id version test.
        if (ArrayHolderA.rootArray != null && modelName != null && ArrayHolderA.rootArray.indexOf(modelName) >= 0) {
            matched = true;
        }
        if (matched) {
            return false;
        }
        if (ArrayHolderE.rootArray == null) {
            PlistNode plistNode = PlistParser.loadPlist("driver/plist/SupportDeviceList.plist");
            if (plistNode instanceof PlistArray) {
                ArrayHolderE.rootArray = (PlistArray) plistNode;
            }
        }
        if (ArrayHolderE.rootArray != null && modelName != null && ArrayHolderE.rootArray.indexOf(modelName) >= 0) {
            return true;
        }
        if (!device.isBDLSupport() && !device.isBDLJpegSupport()) {
            return false;
        }
        if (ArrayHolderF.rootArray == null) {
            PlistNode plistNode = PlistParser.loadPlist("driver/plist/SupportPrefixList.plist");
            if (plistNode instanceof PlistArray) {
                ArrayHolderF.rootArray = (PlistArray) plistNode;
            }
        }
        if (ArrayHolderF.rootArray != null && modelName != null) {
            Iterator<Object> it = ArrayHolderF.rootArray.items.iterator();
            while (true) {
                if (!it.hasNext()) {
                    break;
                }
                Object next = it.next();
                // Non-string entries are turned into text before the prefix test: dates in the
                // shown pattern, anything else through String.valueOf.
                String prefix = next instanceof String ? (String) next : next instanceof Date ? new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US).format(next) : String.valueOf(next);
                if (modelName.startsWith(prefix)) {
                    matched = true;
                    break;
                }
            }
        }
        return matched || device.getPlatformIdVersion() >= 771;
    }
}
