/*
 * Provides two public static slots, a string-keyed map and an instance, both starting null.
 */
package app.file.cache;

import java.util.Map;

public class CacheHolder
{
    public static Map<String, Object> cache = null;

    public static CacheHolder instance = null;
}
