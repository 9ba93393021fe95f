/*
 * Base for BitmapLoadTask targets; each subclass implements onLoaded, which receives the
 * ImageRequest.
 */
package app.image.callback;

import app.image.loader.BitmapLoadTask;
import app.image.request.ImageRequest;

public abstract class LoadCallback implements BitmapLoadTask.LoadTarget {
    public abstract void onLoaded(ImageRequest request);
}
