package app.mobile.print.lib.core.util.cache.handler.file;

/**
 * Handler registered under the "file" key of CacheHolder.cache.
 */
public class FileCacheHandler {
}
