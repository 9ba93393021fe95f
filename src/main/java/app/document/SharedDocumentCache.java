/*
 * Lazily created single shared DocumentCache. clear empties its map while holding the instance's
 * monitor.
 */
package app.document;

import android.os.Environment;

import java.io.File;
import java.net.URI;

public class SharedDocumentCache extends DocumentCache {
    public static SharedDocumentCache instance;

    public SharedDocumentCache(URI offset) {
        super();
    }

    public static SharedDocumentCache getInstance() {
        if (instance == null) {
            String defPath = Environment.getExternalStorageDirectory().getPath();
            instance = new SharedDocumentCache((new File(defPath)).toURI());
        }
        return instance;
    }

    /**
     * Clears the documents of the shared instance.
     */
    public static void clear() {
        SharedDocumentCache cache = getInstance();
        // This excludes other code only if that code locks the same instance, since the HashMap
        // itself is not synchronized.
        synchronized (cache) {
            cache.documentsByKey.clear();
        }
    }
}
