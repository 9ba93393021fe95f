/*
 * Keeps decoded bitmaps in three places: a byte-sized in-memory LRU and two disk caches, one for
 * main images and one for thumbnails, plus one shared instance in a static field. createThumbnail
 * drives the pipeline: getTargetRect picks a square size, decodeBitmap decodes the source with
 * subsampling, transformBitmap applies EXIF orientation with scaling or cropping, and cacheBitmap
 * stores the result under a key built by createCacheKey. Every cache field stays null until
 * initCaches runs, and each method skips null caches. Until then thumbnailSize is 0, so a type 1
 * request gets a 0x0 rect and decodes nothing. Type 0 uses memory plus the main disk cache, and
 * type 1 uses only the thumbnail disk cache.
 */
package app.image.cache;

import app.image.ImageUtils;

import androidx.collection.LruCache;

import app.core.AppLifecycle;
import app.cache.DiskImageCache;
import app.cache.MediaFileUtils;
import app.cache.StorageDirs;
import app.log.AppLog;
import app.file.FileUtils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.SparseArray;

import app.util.StringUtil;


import jp.co.fenrovex.android.cnml.common.CNMLUtil;

public class ImageCache {
    /**
     * Main-image disk cache with a 2048 entry limit; stays null if storage was unavailable or
     * construction threw.
     */
    public DiskImageCache diskCache;
    /**
     * Thumbnail disk cache with a 20 entry limit, read and written only for type 1.
     */
    public DiskImageCache thumbnailDiskCache;
    /**
     * Shorter screen side in pixels, set by initCaches; getTargetRect uses 67% of it for type 1.
     */
    public int thumbnailSize;
    /**
     * Memory LRU whose budget and entry sizes are both counted in bytes.
     */
    public LruCache<String, Bitmap> memoryCache;

    /**
     * Reads the source path from params key 8, the image size from keys 5 and 6, and the input
     * type from key 7 (default 0). Returns null when params is null, the target is not positive,
     * the source or its size is missing, or decoding runs out of memory.
     */
    public Bitmap decodeBitmap(SparseArray<Object> params, int width, int height, int mode) {
        if (params == null || width <= 0 || height <= 0) {
            return null;
        }

        String source = ImageUtils.getStringOrNull(params, 8);
        int imageWidth = ImageUtils.loadImageSizeDefault(params, 5);
        int imageHeight = ImageUtils.loadImageSizeDefault(params, 6);
        int inputType = ImageUtils.loadImageSize(params, 7, 0);
        Bitmap result = null;

        if (source != null && imageWidth > 0 && imageHeight > 0) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            // BitmapFactory treats inSampleSize as a subsampling factor, so the full-size image is
            // not decoded when the target is smaller.
            options.inSampleSize = CNMLUtil.calcInSampleSize(imageWidth, imageHeight, width, height);

            try {
                String uri = null;

                // Only input types 100 and 201 pass an extra URI string, taken from keys 3 and 2;
                // every other type passes null.
                if (inputType == 100) {
                    uri = ImageUtils.getStringOrNull(params, 3);
                } else if (inputType == 201) {
                    uri = ImageUtils.getStringOrNull(params, 2);
                }

                boolean swapChannels = true;
                result = CNMLUtil.decodeImage(source, options, swapChannels, uri);
            } catch (OutOfMemoryError error) {
                AppLog.logThrowable(error);
            }
        }

        return result;
    }

    /**
     * LruCache.trimToSize(-1) removes every entry, because any size exceeds -1; the disk caches
     * get the same call. TrimThread reaches this through levels 0 and 99.
     */
    public void evictAll() {
        if (memoryCache != null)
            memoryCache.trimToSize(-1);

        if (diskCache != null)
            diskCache.trimToSize(-1);

        if (thumbnailDiskCache != null)
            thumbnailDiskCache.trimToSize(-1);
    }

    /**
     * Only memory is emptied, so a later type 0 getCached can still return the same key from
     * diskCache.
     */
    public void evictMemory() {
        if (memoryCache != null)
            memoryCache.trimToSize(-1);
    }

    /**
     * Same steps as evictAll; TrimThread calls it for level 3.
     */
    public void evictAllOnTrim() {
        if (memoryCache != null)
            memoryCache.trimToSize(-1);

        if (diskCache != null)
            diskCache.trimToSize(-1);

        if (thumbnailDiskCache != null)
            thumbnailDiskCache.trimToSize(-1);
    }

    public void initCaches() {
        if (memoryCache == null) {
            // Matches sizeOf below. For example, a 1000x1000 ARGB_8888 bitmap has 4000 row bytes
            // times 1000 rows, which is 4,000,000 bytes, so about one such image fits.
            int maxSize = 4 * 1024 * 1024; // 4MB
            memoryCache = new LruCache<String, Bitmap>(maxSize) {
                @Override
                public int sizeOf(String key, Bitmap value) {
                    // Row bytes times height gives the pixel buffer size in the same unit as
                    // maxSize.
                    int bytesPerRow = value.getRowBytes();
                    int height = value.getHeight();
                    return bytesPerRow * height;
                }
            };
        }

        // Without usable external storage the field stays null, and lookups and stores skip the
        // disk tier.
        if (diskCache == null && MediaFileUtils.isExternalStorageAvailable(false)) {
            int type = 5;
            // Both disk caches ask StorageDirs for directory type 5 and differ only in their entry
            // limits.
            String dir = StorageDirs.getDirectory(type);

            try {
                int maxCount = 2048;
                diskCache = new DiskImageCache(dir, maxCount);
            } catch (RuntimeException e) {
                AppLog.logThrowable(e);
            }
        }

        if (thumbnailDiskCache == null && MediaFileUtils.isExternalStorageAvailable(false)) {
            int type = 5;
            String dir = StorageDirs.getDirectory(type);

            try {
                int maxCount = 20;
                thumbnailDiskCache = new DiskImageCache(dir, maxCount);
            } catch (RuntimeException e) {
                AppLog.logThrowable(e);
            }
        }

        int screenWidth = MediaFileUtils.getScreenWidth(AppLifecycle.context);
        int screenHeight = MediaFileUtils.getScreenHeight(AppLifecycle.context);
        // Recomputed on every call. For example, a 1080x1920 screen gives 1080.
        thumbnailSize = Math.min(screenWidth, screenHeight);
    }

    /**
     * Returns null for a null bitmap or a non-positive target, and returns the input unchanged
     * when it has zero width or height. Otherwise it starts from the EXIF orientation matrix and
     * may add a scale and a centered crop.
     */
    public Bitmap transformBitmap(Bitmap bitmap, int orientation, int targetWidth, int targetHeight, int scaleMode) {
        if (bitmap == null || targetWidth <= 0 || targetHeight <= 0) {
            return null;
        }

        if (bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return bitmap;
        }

        Bitmap result = bitmap;
        int cropX = 0;
        int cropY = 0;
        int cropWidth = bitmap.getWidth();
        int cropHeight = bitmap.getHeight();
        Matrix matrix = MediaFileUtils.getExifMatrix(orientation);

        boolean needTransform = false;

        // A transform is needed when either dimension differs from the target, or when the EXIF
        // orientation is 2 to 8 (anything but 1, normal).
        if (targetWidth > 0 && bitmap.getWidth() != targetWidth) {
            needTransform = true;
        } else if (targetHeight > 0 && bitmap.getHeight() != targetHeight) {
            needTransform = true;
        } else if (orientation >= 2 && orientation <= 8) {
            needTransform = true;
        }

        if (needTransform) {
            float scaleX = targetWidth / (float) bitmap.getWidth();
            float scaleY = targetHeight / (float) bitmap.getHeight();

            // Cover takes the larger ratio so the target is filled, and it acts only when
            // shrinking. For example, a 400x200 bitmap and a 100x100 target give scales 0.25 and
            // 0.5, so scale is 0.5. The crop is 200x200 at x=100, y=0, which is then scaled to
            // 100x100.
            if (scaleMode == 0) { // Cover
                float scale = Math.max(scaleX, scaleY);
                if (scale > 0.0f && scale < 1.0f) {
                    cropWidth = Math.round(targetWidth / scale);
                    cropHeight = Math.round(targetHeight / scale);
                    cropX = (bitmap.getWidth() - cropWidth) / 2;
                    cropY = (bitmap.getHeight() - cropHeight) / 2;
                    matrix.postScale(scale, scale);
                }
            } else if (scaleMode == 1) { // Fit
                float scale = Math.min(scaleX, scaleY);
                matrix.postScale(scale, scale);
            }
        }

        // An identity matrix means no rotation or scaling, so the original bitmap is returned.
        // After an out-of-memory error, result also stays the original.
        if (!matrix.isIdentity()) {
            try {
                boolean filter = true;
                boolean recycleSrc = true;
                result = CNMLUtil.createAffineBitmap(bitmap, cropX, cropY, cropWidth, cropHeight, matrix, filter, recycleSrc);
            } catch (OutOfMemoryError error) {
                AppLog.logThrowable(error);
            }
        }

        return result;
    }

    /**
     * Hook that TrimThread calls for level 2.
     */
    public void onReset() {
        // Base implementation does nothing; can be overridden
    }

    /**
     * The decision rests only on the input type in params key 7.
     */
    public boolean isTransformable(SparseArray<Object> params, int type) {
        int inputType = ImageUtils.loadImageSize(params, 7, 0);
        return FileUtils.isOfficeFormat(inputType);
    }

    /**
     * Shared cache read by TrimThread; set by getInstance2 or initInstance, whichever runs first.
     */
    public static ImageCache instance = null;

    /**
     * Creates a plain ImageCache on first use and stores it as the shared instance.
     */
    public static ImageCache getInstance2() {
        ImageCache sharedInstance = instance;
        if (sharedInstance == null) {
            sharedInstance = new ImageCache();
            instance = sharedInstance;
        }
        return sharedInstance;
    }

    /**
     * Logs the current and default class names, then installs defaultInstance only when no
     * instance is set. An existing instance wins. defaultInstance must be non-null, because the
     * log line calls getClass on it.
     */
    public static ImageCache initInstance(ImageCache defaultInstance) {
        StringBuilder message = StringUtil.newBuilder("instance = ");

        ImageCache currentInstance = instance;
        String currentName = (currentInstance != null)
                ? currentInstance.getClass().getSimpleName()
                : "null";

        message.append(currentName)
                .append(", defaultInstance = ")
                .append(defaultInstance.getClass().getSimpleName());

        AppLog.logClassCall(0, ImageCache.class, "getInstance()", message.toString());

        ImageCache target = instance;

        if (target == null) {
            target = defaultInstance;
            instance = target;
        }
        return target;
    }

    /**
     * Drops the references without evicting anything. Afterwards every lookup returns null until
     * initCaches runs again.
     */
    public void clearCaches() {
        memoryCache = null;
        diskCache = null;
        thumbnailDiskCache = null;
    }


    // getExtraKey may be overridden by subclasses, default returns null
    public String getExtraKey(SparseArray<Object> params, int type) {
        // A non-null value here becomes a fourth segment of the key built by createCacheKey.
        return null;
    }

    /**
     * Builds "type_primary_secondary", with "_extra" added when present, from params keys 1 and 9.
     * For example, type 1, id 12, secondary 3 and no extra give "1_12_3". Returns null when params
     * is null or either id is negative; a missing key 1 defaults to -1. The leading type keeps
     * main and thumbnail entries apart.
     */
    public final String createCacheKey(SparseArray<Object> params, int type) {
        if (params == null) {
            return null;
        }

        int primaryId = ImageUtils.loadImageSize(params, 1, -1);
        int secondaryId = ImageUtils.loadImageSizeDefault(params, 9);
        String extraKey = getExtraKey(params, type);

        if (primaryId >= 0 && secondaryId >= 0) {

            StringBuilder key = new StringBuilder();
            key.append(type);
            key.append("_");

            key.append(primaryId);

            key.append("_");
            key.append(secondaryId);

            if (extraKey != null) {
                key.append("_");
                key.append(extraKey);
            }

            return key.toString();
        } else {
            return null;
        }
    }

    /**
     * Type 0 checks memory and then the main disk cache, and a disk hit is not copied back into
     * memory. Type 1 checks only the thumbnail disk cache, and any other type returns null.
     */
    public Bitmap getCached(String cacheKey, int type) {
        if (cacheKey == null) {
            return null;
        }

        if (type == 0) { // Main memory cache
            Bitmap result = null;
            LruCache<String, Bitmap> memCache = memoryCache;

            if (memCache != null) {
                result = memCache.get(cacheKey);
            }

            if (result != null) {
                return result;
            }

            DiskImageCache disk = diskCache;
            if (disk != null) {
                result = disk.get(cacheKey);
            }
            return result;

        } else if (type == 1) { // Thumbnail disk cache
            DiskImageCache thumbDisk = thumbnailDiskCache;
            if (thumbDisk != null) {
                return thumbDisk.get(cacheKey);
            }
        }
        return null;
    }

    /**
     * Writes only when the key is absent, so existing entries are never replaced. Type 0 writes to
     * memory and the main disk cache, type 1 to the thumbnail disk cache only.
     */
    public void cacheBitmap(String cacheKey, Bitmap bitmap, int type) {
        if (bitmap == null) {
            return;
        }

        if (cacheKey == null) {
            return;
        }

        if (type == 0) { // Main memory cache
            if (memoryCache != null && memoryCache.get(cacheKey) == null) {
                memoryCache.put(cacheKey, bitmap);
            }

            if (diskCache != null && !diskCache.contains(cacheKey)) {
                diskCache.put(cacheKey, bitmap);
            }
        } else if (type == 1) { // Thumbnail disk cache
            if (thumbnailDiskCache != null && !thumbnailDiskCache.contains(cacheKey)) {
                thumbnailDiskCache.put(cacheKey, bitmap);
            }
        }
    }

    /**
     * Type 1 gets a square of 67% of thumbnailSize: 1080 gives 723.6, truncated to 723. Type 0
     * gets 96x96. Other types get an empty rect, which makes decodeBitmap return null.
     */
    public Rect getTargetRect(SparseArray<Object> params, int type) {
        Rect rect = new Rect();

        if (type == 0 || type == 1) {
            int size;
            if (type == 1) {
                size = (int) (thumbnailSize * 0.67f);
            } else {
                size = 96;
            }

            rect.set(0, 0, size, size);
        }

        return rect;
    }

    /**
     * The background path works on ImageCache.instance rather than on this object, and does
     * nothing if no instance is set.
     */
    public void trim(boolean immediate) {
        if (immediate) {
            evictAll();
        } else {
            new TrimThread(0).start();
        }
    }

    /**
     * Never reads the caches; it always decodes. A null from any step flows through, so nothing is
     * cached and null is returned.
     */
    public Bitmap createThumbnail(SparseArray<Object> params, String cacheKey, int type) {
        Rect rect = getTargetRect(params, type);

        int width = 0;
        int height = 0;
        if (rect != null) {
            width = rect.width();
            height = rect.height();
        }

        Bitmap decoded = decodeBitmap(params, width, height, type);
        Bitmap transformed = null;

        // Orientation 1 (no rotation) is used when params is null.
        int orientation = 1;
        if (params != null) {
            String path = ImageUtils.getStringOrNull(params, 8);
            orientation = MediaFileUtils.getExifOrientation(path);
        }

        // The cache type doubles as the scale mode: type 0 uses Cover cropping, type 1 uses Fit.
        transformed = transformBitmap(decoded, orientation, width, height, type);
        cacheBitmap(cacheKey, transformed, type);

        return transformed;
    }
}
