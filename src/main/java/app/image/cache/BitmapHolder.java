/*
 * Mutable box around one Bitmap reference, so holders such as ImageRequest can have the bitmap set
 * or replaced later.
 */
package app.image.cache;

import android.graphics.Bitmap;

public class BitmapHolder {
    public Bitmap bitmap;
}
