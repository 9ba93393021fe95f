/*
 * Load target whose onLoaded only requires that a set listener be a PdfDocument, throwing
 * ClassCastException otherwise. DEFAULT is a shared instance with no listener.
 */
package app.image.callback;

import app.document.PdfDocument;
import app.image.request.ImageRequest;

import java.util.Objects;

public class BitmapCallback extends LoadCallback {
    public BitmapListener listener;

    public static final BitmapCallback DEFAULT = new BitmapCallback();

    @Override
    public void onLoaded(ImageRequest request) {
        if (this.listener != null) {
            Objects.requireNonNull((PdfDocument) this.listener);
        }

    }

    public interface BitmapListener {
    }
}
