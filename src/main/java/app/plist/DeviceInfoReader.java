/*
 * Answers lookups against the DeviceStaticInfo.plist asset, loaded lazily into the shared
 * deviceInfo dictionary. If the load fails or the top level is not a dictionary, the lookups
 * return false or null and the next call tries again.
 */
package app.plist;

public final class DeviceInfoReader {
    public static PlistParser.PlistDict deviceInfo;

    public static boolean containsKey(String entry) {
        if (deviceInfo == null) {
            PlistParser.PlistNode root = PlistParser.loadPlist("driver/plist/DeviceStaticInfo.plist");
            if (root instanceof PlistParser.PlistDict) {
                deviceInfo = (PlistParser.PlistDict) root;
            }
        }

        // True only when a non-null value is stored under entry.
        return deviceInfo != null && entry != null && deviceInfo.get(entry) != null;
    }

    public static String getIntegerAsString(String section, String key) {
        if (deviceInfo == null) {
            PlistParser.PlistNode root = PlistParser.loadPlist("driver/plist/DeviceStaticInfo.plist");
            if (root instanceof PlistParser.PlistDict) {
                deviceInfo = (PlistParser.PlistDict) root;
            }
        }

        if (deviceInfo == null || section == null) {
            return null;
        }

        Object sectionValue = deviceInfo.get(section);
        if (sectionValue instanceof PlistParser.PlistDict) {
            Object value = ((PlistParser.PlistDict) sectionValue).get(key);
            // Only Integer values in a section dictionary are converted, so 42 becomes "42"; any
            // other case gives null.
            if (value instanceof Integer) {
                return String.valueOf(value);
            }
        }

        return null;
    }
}
