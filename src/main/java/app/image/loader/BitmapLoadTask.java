/*
 * Loads a bitmap for an image request as a cancelable task and hands the result back on the main
 * thread. run asks ImageCache for a cached bitmap under a key built from the params and mode, and
 * creates a thumbnail on a miss. It records the outcome in the request: sampleSize is 1 while
 * working, 0 with a bitmapHolder on success and 2 on failure. The callback is held through a
 * WeakReference, so delivery is skipped if it has been collected.
 */
package app.image.loader;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;

import java.lang.ref.WeakReference;

import app.cache.task.CancelableTask;
import app.image.cache.BitmapHolder;
import app.image.cache.ImageCache;
import app.image.callback.LoadCallback;
import app.image.request.ImageRequest;
import app.log.AppLog;

public class BitmapLoadTask extends CancelableTask {
    /**
     * Bound to the main looper, so notifications run on the UI thread whichever thread calls run.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final int mode;
    public final ImageRequest request = new ImageRequest(0, 0);
    public LoadTarget listener;

    public interface LoadTarget {
    }

    public BitmapLoadTask(LoadCallback target, SparseArray<Object> params, int mode) {
        this.request.target = null;
        this.request.target = new WeakReference<>(target);
        this.request.params = params;
        this.mode = mode;
    }

    @Override
    public void run() {
        // This return sits outside the try, so a task canceled before starting never notifies its
        // listener; the later returns still do.
        if (super.isCanceled()) {
            return;
        }
        try {
            this.request.sampleSize = 1;
            if (super.isCanceled()) {
                return;
            }
            ImageCache ic = ImageCache.getInstance2();
            SparseArray<Object> params = this.request.params;
            BitmapHolder holder = null;
            // Params that are not transformable, or that yield no key or bitmap, leave holder null
            // and end as a failure with sampleSize 2.
            if (ic.isTransformable(params, this.mode)) {
                String key = ic.createCacheKey(params, this.mode);
                Bitmap bitmap = null;
                if (key != null) {
                    bitmap = ic.getCached(key, this.mode);
                    if (bitmap == null) {
                        bitmap = ic.createThumbnail(params, key, this.mode);
                    }
                }
                if (bitmap != null) {
                    holder = new BitmapHolder();
                    holder.bitmap = bitmap;
                }
            }
            if (super.isCanceled()) {
                return;
            }
            if (holder != null) {
                this.request.bitmapHolder = holder;
                this.request.sampleSize = 0;
            } else {
                AppLog.logError(BitmapLoadTask.class, "run", "findOrCreateBitmap() = null");
                this.request.sampleSize = 2;
            }
        } finally {
            // The listener is notified even when the task was canceled or failed
            if (this.listener != null) {
                notifyListener(this.listener, this.request);
            }
        }
    }

    /**
     * loadTarget must also implement LoadCallback, because the posted runnable casts it. The weak
     * target is read on the main thread at delivery time.
     */
    public final void notifyListener(final LoadTarget loadTarget, final ImageRequest loadRequest) {
        this.handler.post(new Runnable() {
            @Override
            public void run() {
                LoadCallback callback = loadRequest.target != null ? loadRequest.target.get() : null;
                if (callback != null) {
                    ((LoadCallback) loadTarget).onLoaded(loadRequest);
                }
            }
        });
    }
}
