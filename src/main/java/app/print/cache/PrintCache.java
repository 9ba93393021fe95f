/*
 * Extends the shared image cache with a separate path for requests whose purpose is 2: a one-entry
 * memory LruCache plus an optional disk cache. For purpose 2, decodeBitmap builds the bitmap by
 * running a CNMLPrintLayouter over the image, transformBitmap returns it unchanged, and
 * getExtraKey folds the static paperSize, orientation and scaleFactor into the cache key. Every
 * other purpose falls through to the ImageCache behavior. The three static settings are shared by
 * all instances and read at key and layout time, so changing them between calls gives different
 * keys and layouts.
 */
package app.print.cache;

import app.image.ImageUtils;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.LruCache;
import android.util.SparseArray;

import app.cache.DiskImageCache;
import app.cache.MediaFileUtils;
import app.cache.StorageDirs;
import app.log.AppLog;
import app.image.cache.ImageCache;
import app.print.cache.logical.CNMLPrintLayouter;
import print.memory.MemoryReporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import jp.co.fenrovex.android.cnml.print.device.type.setting.CNMLPrintSettingPageSizeType;
import jp.co.fenrovex.android.cnml.print.util.CNMLPrintLayoutInfo;

/**
 * プリント用のイメージキャッシュ。
 */
public class PrintCache extends ImageCache {
    /**
     * プレビュー用メモリキャッシュ。
     */
    public LruCache<String, Bitmap> memoryCache2;

    /**
     * プレビュー用ディスクキャッシュ。
     */
    public DiskImageCache diskCache2;

    /**
     * 用紙サイズ。
     */
    public static String paperSize = CNMLPrintSettingPageSizeType.getDefault();

    /**
     * 印刷方向。
     */
    public static String orientation = "Auto";

    /**
     * 画像変換時の拡縮率。
     */
    public static float scaleFactor = 0.5f;

    /* (非 Javadoc)
     * @see app.image.cache.ImageCache#initCaches()
     */
    @Override
    public void initCaches() {
        // Base caches are set up first; the purpose 2 caches below are created only while still
        // null, so repeated calls keep existing entries.
        super.initCaches();

        if (this.memoryCache2 == null) {
            // With maxSize 1 and sizeOf returning 1 for each entry, putting a second key evicts
            // the first, so memory holds only the latest preview bitmap.
            this.memoryCache2 = new LruCache<String, Bitmap>(1) {
                // キャッシュしたいBitmapのサイズを返す
                @Override
                public int sizeOf(String key, Bitmap bitmap) {
                    return 1;   // 常に1枚キャッシュ
                }
            };
        }

        // The null check lets a later initCaches retry creation after a failed attempt. Without
        // external storage, or after a failure, diskCache2 stays null and purpose 2 bitmaps
        // live only in memory.
        if (this.diskCache2 == null) {
            if (MediaFileUtils.isExternalStorageAvailable(false)) {
                String path = StorageDirs.getDirectory(5);
                try {
                    this.diskCache2 = new DiskImageCache(path, -1);
                } catch (RuntimeException e) {
                    AppLog.logThrowable(e);
                }
            }
        }
    }

    /* (非 Javadoc)
     * @see app.image.cache.ImageCache#clearCaches()
     */
    @Override
    public void clearCaches() {
        // References are dropped rather than entries evicted, so bitmaps are freed only once
        // nothing else holds them; a later initCaches recreates the purpose 2 caches because their
        // creation is guarded by null checks.
        this.memoryCache = null;
        this.diskCache = null;
        this.thumbnailDiskCache = null;
        this.memoryCache2 = null;
        this.diskCache2 = null;
    }

    /**
     * キャッシュにBitmapを保存する。
     * @param key キー。
     * @param bitmap 変換前のBitmap。
     * @param purpose イメージの使い道。
     */
    @Override
    public void cacheBitmap(String key, Bitmap bitmap, int purpose) {
        // A null key or bitmap is ignored for every purpose, before the base class is consulted.
        if (bitmap == null || key == null) {
            return;
        }

        // Purpose 2 bitmaps go only to the preview caches; the base caches never receive them.
        if (purpose == 2) {
            LruCache<String, Bitmap> mem = this.memoryCache2;
            if (mem != null) {
                // An entry already stored under the key is kept, not replaced, and the disk cache
                // below does the same, so a new bitmap for an existing key is dropped.
                if (mem.get(key) == null) {
                    mem.put(key, bitmap);
                }
            }

            DiskImageCache disk = this.diskCache2;
            if (disk != null) {
                if (!disk.contains(key)) {
                    disk.put(key, bitmap);
                }
            }
        } else {
            super.cacheBitmap(key, bitmap, purpose);
        }
    }

    @Override
    public void onReset() {
        // Clears only the purpose 2 caches; unlike evictAll, the base caches are left as they are.
        AppLog.logAt(3, this, "evictPrintCache", null);

        LruCache<String, Bitmap> memory = this.memoryCache2;
        if (memory != null) {
            memory.evictAll();
        }
        DiskImageCache disk = this.diskCache2;
        if (disk != null) {
            disk.trimToSize(-1);
        }

        AppLog.logAt(3, this, "evictPrintCache", "end");
    }

    @Override
    public void evictAll() {
        AppLog.logAt(3, this, "evictAllCache", null);

        // Base caches are emptied first, then both purpose 2 caches, the same steps onReset
        // performs.
        super.evictAll();
        LruCache<String, Bitmap> memory = this.memoryCache2;
        if (memory != null) {
            memory.evictAll();
        }
        DiskImageCache disk = this.diskCache2;
        if (disk != null) {
            disk.trimToSize(-1);
        }

        AppLog.logAt(3, this, "evictAllCache", "end");
    }

    /* (非 Javadoc)
     * @see app.image.cache.ImageCache#evictAllOnTrim()
     */
    @Override
    public void evictAllOnTrim() {
        AppLog.logAt(3, this, "evictThumbnailAndPreviewCache", null);

        // Nothing specific to purpose 2 is evicted here; only the base behavior runs between the
        // two log lines.
        super.evictAllOnTrim();

        AppLog.logAt(3, this, "evictThumbnailAndPreviewCache", "end");
    }

    /* (非 Javadoc)
     * @see app.image.cache.ImageCache#evictMemory()
     */
    @Override
    public void evictMemory() {
        AppLog.logAt(3, this, "evictMemoryCache", null);

        androidx.collection.LruCache<String, Bitmap> memory = this.memoryCache;
        if (memory != null) {
            // For the androidx LruCache, trimToSize(-1) removes every entry, the same as evictAll;
            // disk caches are not touched by this method.
            memory.trimToSize(-1);
        }
        LruCache<String, Bitmap> memory2 = this.memoryCache2;
        if (memory2 != null) {
            memory2.evictAll();
        }

        AppLog.logAt(3, this, "evictMemoryCache", "end");
    }

    /**
     * キャッシュに保存しているBitmapを取得する。
     * @param key キー。
     * @param purpose イメージの使い道。
     * @return キャッシュしたBitmap、又はnullを返す。
     */
    @Override
    public Bitmap getCached(String key, int purpose) {
        // Memory is checked first, then disk; a disk hit is returned without being copied back
        // into memoryCache2.
        if (purpose == 2) {
            Bitmap bmp = null;

            LruCache<String, Bitmap> mem = this.memoryCache2;
            if (mem != null) {
                // android.util.LruCache.get throws NullPointerException for a null key, so purpose
                // 2 lookups need a non-null key.
                bmp = mem.get(key);
            }
            if (bmp == null) {
                DiskImageCache disk = this.diskCache2;
                if (disk != null) {
                    bmp = disk.get(key);
                }
            }

            return bmp;
        } else {
            return super.getCached(key, purpose);
        }
    }

    /*
     * 読み込み対象範囲を取得する。
     * @param info イメージ情報。
     * @param purpose イメージの使い道。
     * @return 対象範囲。
     * @see app.image.cache.ImageCache#getTargetRect(android.util.SparseArray, int)
     */
    @Override
    public Rect getTargetRect(SparseArray<Object> info, int purpose) {
        if (purpose == 2) {
            // Purpose 2 gets an empty Rect with all edges zero instead of the base class's
            // computation.
            return new Rect();
        } else {
            return super.getTargetRect(info, purpose);
        }
    }

    /**
     * キャッシュ用拡張キーを取得する。
     * @param info イメージ情報。
     * @param purpose イメージの使い道。
     * @return 拡張キー、又はnullを返す。
     */
    @Override
    public String getExtraKey(SparseArray<Object> info, int purpose) {
        if (purpose == 2) {
            // The suffix is paper size, orientation and scale factor joined without separators;
            // with paperSize null, orientation Auto and scaleFactor 0.5 it is "A4Auto0.5". The
            // null fallbacks match those used in layoutToThumbinail, so the key describes the
            // layout actually produced.
            StringBuilder builder = new StringBuilder();
            builder.append(paperSize != null ? paperSize : "A4");
            builder.append(orientation != null ? orientation : "Auto");
            builder.append(scaleFactor);
            return builder.toString();
        } else {
            // Other purposes add no extra key part.
            return null;
        }
    }

    /**
     * イメージを変更可能かを取得する。
     * @param info イメージ情報。
     * @param purpose イメージの使い道。
     * @return 変更可能かを返す。
     */
    @Override
    public boolean isTransformable(SparseArray<Object> info, int purpose) {
        boolean ret = super.isTransformable(info, purpose);

        // The .dat check runs only when the base class says no and purpose is 2; a true result
        // from the base is never overridden.
        if (!ret && purpose == 2) {
            String path = ImageUtils.getStringOrNull(info, 8);

            if (path != null) {
                // Locale.ENGLISH keeps lowercasing independent of the device locale, so a name
                // such as IMAGE.DAT matches on any locale.
                String lc = path.toLowerCase(Locale.ENGLISH);
                ret = lc != null && lc.endsWith(".dat");
            }
        }

        return ret;
    }

    /* (非 Javadoc)
     * @see app.image.cache.ImageCache#decodeBitmap(android.util.SparseArray, int, int, int)
     */
    @Override
    public Bitmap decodeBitmap(SparseArray<Object> info, int imageWidth, int imageHeight, int purpose) {
        Bitmap bmp = null;

        if (purpose == 2) {
            // imageWidth and imageHeight are ignored for purpose 2; the layout reads image sizes
            // from info instead.
            bmp = layoutToThumbinail(info);
        } else {
            bmp = super.decodeBitmap(info, imageWidth, imageHeight, purpose);
        }

        return bmp;
    }

    /**
     * イメージを変換する。
     * @param bmp イメージデータ。
     * @param imageWidth 画像の幅。
     * @param imageHeight 画像の高さ。
     * @param orientation 画像の方向。
     * @param purpose イメージの使い道。
     * @return 変換後のイメージ。
     */
    @Override
    public Bitmap transformBitmap(Bitmap bmp, int imageWidth, int imageHeight,
            int orientation, int purpose) {
        if (purpose == 2) {
            // Purpose 2 bitmaps are returned as produced by the layout; the orientation argument
            // is not applied.
            return bmp;
        } else {
            return super.transformBitmap(bmp, imageWidth, imageHeight, orientation, purpose);
        }
    }

    /**
     * サムネイル変換を実行する。
     * @param info イメージ情報。
     * @return 変換後のイメージ。
     */
    private Bitmap layoutToThumbinail(SparseArray<Object> info) {
        CNMLPrintLayouter layouter = null;
        Bitmap bmp = null;

        // A null info yields null without creating a layouter.
        if (info == null) {
            return bmp;
        }

        // The destination size comes from the library's default page size, not paperSize, while
        // the source below uses the current paperSize with A4 as fallback.
        CNMLPrintLayoutInfo.Item dstPaperInfo = CNMLPrintLayoutInfo.createPaperInfo(CNMLPrintSettingPageSizeType.valueToNative(CNMLPrintSettingPageSizeType.getDefault()));
        CNMLPrintLayoutInfo.Item srcPaperInfo = CNMLPrintLayoutInfo.createPaperInfo(CNMLPrintSettingPageSizeType.valueToNative(paperSize != null ? paperSize : "A4"));
        String requestOrientation = (orientation != null ? orientation : "Auto");
        // rotation stays -1 for Auto or any unrecognized value; both comparisons are
        // case-sensitive.
        int rotation = -1;

        // 0:縦向き、1:横向き、-1:指定なし
        if ("Portrait".equals(requestOrientation)) {
            rotation = 0;
        } else if ("Landscape".equals(requestOrientation)) {
            rotation = 1;
        }


        if (dstPaperInfo != null && srcPaperInfo != null) {
            int dstPaperWidth = dstPaperInfo.getRenderingSizeWidth();
            int dstPaperHeight = dstPaperInfo.getRenderingSizeHeight();
            int serPaperWidth = srcPaperInfo.getRenderingSizeWidth();
            int serPaperHeight = srcPaperInfo.getRenderingSizeHeight();
            int rnderingsizeWidth = 0;
            int rnderingsizeHeight = 0;
            int serMergintop = 0;

            // Any non-positive rendering dimension leaves layouter null, so the method returns
            // null.
            if (dstPaperWidth > 0 && dstPaperHeight > 0 && serPaperWidth > 0 && serPaperHeight > 0) {
                // 用紙の余白を取得
                serMergintop = srcPaperInfo.getMargin();

                float factor = scaleFactor;
                // With a positive scaleFactor this reduces to the source being wider or taller
                // than the destination. factor then becomes the smaller fit ratio: scaleFactor
                // 0.5, destination 1000x1400 and source 1200x1700 give 500/1200 ≈ 0.417 and
                // 700/1700 ≈ 0.412, so factor is 0.412.
                if ((serPaperWidth * factor) > (dstPaperWidth * factor)
                    || (serPaperHeight * factor) > (dstPaperHeight * factor)) {
                    float factorWidth = ((dstPaperWidth * factor) / serPaperWidth);
                    float factoreHeight = ((dstPaperHeight * factor) / serPaperHeight);
                    factor = (factorWidth < factoreHeight) ? factorWidth : factoreHeight;
                }

                // Landscape swaps source width and height for the layout area; Portrait and Auto
                // keep the source dimensions.
                if (rotation == 1) {
                    rnderingsizeWidth = serPaperHeight;
                    rnderingsizeHeight = serPaperWidth;
                } else {
                    rnderingsizeWidth = serPaperWidth;
                    rnderingsizeHeight = serPaperHeight;
                }

                layouter = new CNMLPrintLayouter(rnderingsizeWidth, rnderingsizeHeight,
                        serMergintop, false, (rotation == 1) ? 1 : 0, 1, rotation,
                        info, factor, null);
            }
        }

        if (layouter != null) {
            ArrayList<SparseArray<Object>> list = new ArrayList<SparseArray<Object>>();
            // Only this one image is laid out, so the list size check below passes whenever the
            // grid has at least one cell.
            list.add(info);

            AppLog.logMessage(3, layouter, "layoutToThumbnail", "[layout to PreviewImage]");

            // レイアウト実行
            String errMsg;

            // A zero or negative value in any of these layouter fields ends the attempt with a log
            // entry and a null result.
            if (layouter.nupRow > 0 && layouter.nupColumn > 0 && layouter.width > 0 && layouter.height > 0 && layouter.thumbnailScale > 0) {
                if (list.size() <= (layouter.nupRow * layouter.nupColumn)) {
                    int ret = 0;
                    // A garbage collection is requested and memory state reported before the large
                    // thumbnail allocation.
                    System.gc();
                    MemoryReporter.reportMemory();
                    ArrayList<Matrix> matrixes = new ArrayList<Matrix>();
                    int pageIndex = 0;
                    for (SparseArray<Object> targetInfo : list) {
                        // pageIndex is incremented before use, so the first image is page 1.
                        pageIndex++;
                        if (targetInfo != null) {
                            String imagePath = ImageUtils.getStringValue(targetInfo, 8, null);
                            if (imagePath != null) {
                                File file = new File(imagePath);
                                // A missing, unreadable or non-regular file, an absent path or a
                                // null matrix all fall through to ret = 2 and stop the loop; only
                                // a complete matrix list reaches bitmap creation.
                                if (file.isFile() && file.canRead()) {
                                    int imageWidth = ImageUtils.loadImageSize(targetInfo, 5, 0);
                                    int imageHeight = ImageUtils.loadImageSize(targetInfo, 6, 0);
                                    int orientation = MediaFileUtils.getExifOrientation(imagePath);

                                    Matrix matrix = layouter.getTransformMatrix(imageWidth, imageHeight, orientation, pageIndex, true);
                                    if (matrix != null) {
                                        matrixes.add(matrix);
                                        continue;
                                    }
                                }
                            }
                        }
                        ret = 2;
                        break;
                    }
                    if (ret == 0) {
                        // メモリ不足で生成できなかった場合は5のまま
                        ret = 5;
                        // ret is preset to 5, so an OutOfMemoryError, which is caught and logged,
                        // leaves 5 in the log message and bmp null.
                        try {
                            bmp = layouter.createThumbnailBitmap(list, matrixes);
                            // A null bitmap without an exception is reported as 2.
                            ret = (bmp != null) ? 0 : 2;
                        } catch (OutOfMemoryError e) {
                            AppLog.logThrowable(e);
                        }
                    }
                    // The outcome code is only logged; callers see success solely as a non-null
                    // return.
                    errMsg = "ret = " + ret;
                } else {
                    errMsg = "argument error!";
                }
            } else {
                errMsg = "private member error!";
            }
            AppLog.logMessage(3, layouter, "layoutToThumbnail", errMsg);
        }

        return bmp;
    }
}
