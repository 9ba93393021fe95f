/*
 * Load request carrying decode params in a SparseArray, a weakly held callback so the request does
 * not keep it alive, a sample size starting at 1, and a BitmapHolder.
 */
package app.image.request;

import app.image.cache.BitmapHolder;
import app.image.callback.LoadCallback;

import android.util.SparseArray;

import java.lang.ref.WeakReference;

public class ImageRequest {
    public WeakReference<LoadCallback> target;
    public SparseArray<Object> params;
    public int sampleSize = 1;
    public BitmapHolder bitmapHolder;

    public ImageRequest(int width, int height) {
    }
}
