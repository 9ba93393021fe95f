/*
 * Orders camera sizes by pixel count, largest first, so a list sorted with it starts with the
 * highest-resolution size; equal areas compare as equal.
 */
package app.camera.preview;

import android.hardware.Camera;

import java.util.Comparator;

/**
 * カメラサイズ比較（画素数の降順）.
 */
public final class CameraSizeComparator implements Comparator<Camera.Size> {
    @Override
    public int compare(final Camera.Size a, final Camera.Size b) {
        int aPixels = a.height * a.width;
        int bPixels = b.height * b.width;
        if (bPixels < aPixels) {
            return -1;
        }
        if (bPixels > aPixels) {
            return 1;
        }
        return 0;

    }
}
