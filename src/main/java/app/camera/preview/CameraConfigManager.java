package app.camera.preview;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The screen resolution (landscape) and the camera preview size chosen for it.
 */
public final class CameraConfigManager {
    public final Context context;
    /** Landscape: x is the longer side. */
    public Point screenResolution;
    /** The chosen preview size. */
    public Point cameraResolution;

    public CameraConfigManager(final Context context) {
        this.context = context;
    }

    /**
     * Reads the screen resolution and picks the supported preview size no larger than the screen
     * whose aspect ratio comes closest to it.
     */
    public void loadParameters(final Camera camera) {
        final DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        this.screenResolution = new Point(Math.max(metrics.widthPixels, metrics.heightPixels),
            Math.min(metrics.widthPixels, metrics.heightPixels));

        final Camera.Parameters parameters = camera.getParameters();
        final List<Camera.Size> sizes = new ArrayList<Camera.Size>(parameters.getSupportedPreviewSizes());
        Collections.sort(sizes, new CameraSizeComparator());
        final double screenAspect = (double) this.screenResolution.x / this.screenResolution.y;
        Camera.Size best = null;
        double bestDiff = Double.MAX_VALUE;
        for (final Camera.Size size : sizes) {
            if (size.width > this.screenResolution.x || size.height > this.screenResolution.y) {
                continue;
            }
            final double diff = Math.abs((double) size.width / size.height - screenAspect);
            if (diff < bestDiff) {
                best = size;
                bestDiff = diff;
            }
        }
        if (best == null) {
            best = sizes.isEmpty() ? parameters.getPreviewSize() : sizes.get(sizes.size() - 1);
        }
        this.cameraResolution = new Point(best.width, best.height);
    }

    /**
     * Sets the preview size and, unless safeMode, the auto focus mode (AutoFocusTask calls
     * autoFocus).
     */
    public void applyParameters(final Camera camera, final boolean safeMode) {
        final Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(this.cameraResolution.x, this.cameraResolution.y);
        if (!safeMode) {
            final List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
        camera.setParameters(parameters);
    }
}
