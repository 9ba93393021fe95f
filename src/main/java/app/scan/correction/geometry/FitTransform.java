/*
 * Builds the uniform scale-and-center mapping from image pixels to a parent view, plus its
 * inverse, so points and lengths can be converted either way. The constructor computes both
 * matrices and the fitted rectangle once, and the mapping methods only read them.
 */
package app.scan.correction.geometry;

import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;

/* Scales and centers an image of the given size to fit within the parent area. */
public class FitTransform {
    public final Matrix toView;
    public final Matrix toImage;
    public final RectF fittedRect;

    public FitTransform(int parentW, int parentH, int width, int height) {
        /* Compute the scaling factor. */
        float scale;
        if (width != 0 && height != 0) {
            float scaleX = parentW / (float) width;
            float scaleY = parentH / (float) height;
            // The smaller ratio keeps the whole image inside the parent: a 2000x1000 image in a
            // 1000x800 parent gives min(0.5, 0.8) = 0.5.
            scale = Math.min(scaleX, scaleY);
        } else {
            // A zero image dimension would divide by zero, so the image is left unscaled.
            scale = 1.0f;
        }
        /* Compute the offset. */
        float offX = (parentW - scale * width) / 2f;
        // Continuing the example, offX = (1000 - 1000) / 2 = 0 and offY = (800 - 500) / 2 = 150,
        // which splits the leftover space evenly on both sides.
        float offY = (parentH - scale * height) / 2f;

        /* Compute the transform from image to view. */
        toView = new Matrix();
        toView.postScale(scale, scale);
        // Scale is applied before translation, so the offsets stay in view units and are not
        // scaled again.
        toView.postTranslate(offX, offY);

        /* Compute the inverse transform. */
        toImage = new Matrix(toView);
        toView.invert(toImage);

        /* Compute the fitted box. */
        fittedRect = new RectF(offX, offY, parentW - offX, parentH - offY);
    }

    /**
     * Maps the segment from the origin to (length, 0), so the translation cancels in the
     * difference. The result is |length| times the scale with the sign of length restored: 10 at
     * scale 0.5 gives 5, and -10 gives -5.
     */
    public float mapLengthToView(float length) {
        float[] point = { length, 0f, 0f, 0f };
        toView.mapPoints(point);
        float dx = point[0] - point[2];
        float dy = point[1] - point[3];
        float ret = (float) Math.sqrt(dx * dx + dy * dy);
        if (length < 0) {
            ret *= -1.0f;
        }
        return ret;
    }

    /**
     * Same approach through the inverse matrix, so 5 at scale 0.5 gives 10.
     */
    public float mapLengthToImage(float length) {
        float[] point = { length, 0f, 0f, 0f };
        toImage.mapPoints(point);
        float dx = point[0] - point[2];
        float dy = point[1] - point[3];
        float ret = (float) Math.sqrt(dx * dx + dy * dy);
        if (length < 0) {
            ret *= -1.0f;
        }
        return ret;
    }

    public PointF mapPointToView(PointF pointInImage) {
        if (pointInImage == null)
            return null;
        float[] point = {pointInImage.x, pointInImage.y};
        toView.mapPoints(point);
        return new PointF(point[0], point[1]);
    }

    public PointF mapPointToImage(PointF pointInView) {
        float[] point = {pointInView.x, pointInView.y};
        toImage.mapPoints(point);
        return new PointF(point[0], point[1]);
    }
} /* FitTransform */
