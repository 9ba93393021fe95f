/*
 * Holds lists of documents grouped under string keys in one map.
 */
package app.document;

import java.util.HashMap;
import java.util.List;

public abstract class DocumentCache {
    public final HashMap<String, List<DocumentBase<?>>> documentsByKey;

    public DocumentCache() {
        documentsByKey = new HashMap<>();
    }
}
