/*
 * Thread that empties the shared ImageCache according to a level. Levels 0 and 99 evict all
 * caches, and 99 also drops them. Level 1 evicts memory only, 2 calls onReset, and 3 calls
 * evictAllOnTrim.
 */
package app.image.cache;

public class TrimThread extends Thread {
    public int level = -1;

    public TrimThread(int level) {
        this.level = level;
    }

    @Override
    public void run() {
        super.run();

        ImageCache cache = ImageCache.instance;
        // With no shared instance or level -1, there is nothing to do; unknown levels also do
        // nothing.
        if (cache == null || level == -1) {
            return;
        }

        switch (level) {
            case 0:
                cache.evictAll();
                break;

            case 1:
                cache.evictMemory();
                break;

            case 2:
                cache.onReset();
                break;

            case 3:
                cache.evictAllOnTrim();
                break;

            case 99:
                cache.evictAll();
                ImageCache.instance.clearCaches();
                break;

            default:
                break;
        }
    }
}
