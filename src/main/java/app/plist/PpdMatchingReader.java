/*
 * Maps a model identifier to a string from the PPDMatchingList.plist asset. It loads and caches
 * the top-level dictionary on first use and retries the load while it keeps failing.
 */
package app.plist;

public final class PpdMatchingReader {
    public static PlistParser.PlistDict cache;

    public static String findPpd(String modelId) {
        if (cache == null) {
            PlistParser.PlistNode root = PlistParser.loadPlist("driver/plist/PPDMatchingList.plist");
            if (root instanceof PlistParser.PlistDict)
                cache = (PlistParser.PlistDict) root;
        }

        if (cache == null || modelId == null) {
            return null;
        }

        Object matching = cache.get(modelId);
        // A non-string entry counts as no match.
        return matching instanceof String ? (String) matching : null;
    }
}
