/*
 * Specialises the print cache's thumbnail handling for mode 1. There the target is a square of up
 * to 1.5 times thumbnailSize, reduced to the image's longer side when that is smaller. Type 201
 * entries also count as transformable in mode 1. createThumbnail takes its size from getTargetRect
 * and decodes a bitmap, except for type 201 in mode 1. It applies the Exif orientation for type
 * 100, then transforms the bitmap and caches it under the given name.
 */
package app.image.thumb;

import app.cache.MediaFileUtils;
import app.image.ImageUtils;
import app.print.cache.PrintCache;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.SparseArray;

public class ThumbnailDecoder extends PrintCache {
    public static final int DEFAULT_MODE = 0;

    @Override
    public Rect getTargetRect(SparseArray<Object> job_info, int mode) {
        Rect result;
        if (mode == 1) {
            // e.g. thumbnailSize 200 gives 300; a 1000x400 image keeps 300, while a 250x180 image
            // uses its longer side 250, so small images are not enlarged.
            int size = (int)(thumbnailSize * 1.5f);
            if (job_info != null) {
                int width = ImageUtils.loadImageSize(job_info, 5, 0);
                int height = ImageUtils.loadImageSize(job_info, 6, 0);
                // A missing or zero dimension, read with default 0, leaves the maximum size in
                // place.
                if (width > 0 && height > 0) {
                    if (width >= height) {
                        if (width <= size) {
                            size = width;
                        }
                    } else {
                        if (height <= size) {
                            size = height;
                        }
                    }
                }
            }
            result = new Rect(0, 0, size, size);
        } else {
            result = super.getTargetRect(job_info, mode);
        }
        return result;
    }

    @Override
    public boolean isTransformable(SparseArray<Object> job_info, int mode) {
        boolean result = super.isTransformable(job_info, mode);
        if (!result && mode == 1) {
            // In mode 1, a type of 201 under key 7 is accepted even when the parent class rejects
            // the entry.
            int type = ImageUtils.loadImageSize(job_info, 7, 0);
            if (type == 201) {
                result = true;
            }
        }
        return result;
    }

    @Override
    public Bitmap createThumbnail(SparseArray<Object> job_info, String name,
            int mode) {
        // イメージの向き (Exif の Orientation)
        int rotate = 1;
        int type = 0;
        if (job_info != null) {
            type = ImageUtils.loadImageSize(job_info, 7, 0);
        }
        final Rect target_rect = getTargetRect(job_info, mode);
        final int width = target_rect.width();
        final int height = target_rect.height();
        Bitmap bitmap = null;
        // Type 201 in mode 1 never calls decodeBitmap, so bitmap is still null when it reaches the
        // transform and cache steps.
        if (mode == 1 && type == 201) {
            if (width > 0 && height > 0) {
                ImageUtils.getStringValue(job_info, 8, "");
                ImageUtils.getStringValue(job_info, 2, null);
                ImageUtils.loadImageSizeDefault(job_info, 9);
            }
        } else {
            bitmap = decodeBitmap(job_info, width, height, mode);
        }
        if (job_info != null) {
            // Only type 100 reads the Exif orientation from the URI under key 8; every other type
            // keeps rotate at 1.
            if (type == 100) {
                String uri = ImageUtils.getStringOrNull(job_info, 8);
                int orientation = MediaFileUtils.getExifOrientation(uri);
                rotate = orientation;
            }
        }
        bitmap = transformBitmap(bitmap, rotate, width, height, mode);
        cacheBitmap(name, bitmap, mode);
        return bitmap;
    }

}
