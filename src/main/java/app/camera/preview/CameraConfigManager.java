package app.camera.preview;

import android.content.Context;
import android.graphics.Point;
import android.hardware.Camera;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * カメラ設定の管理.
 * 画面解像度（横向き）と、それに近い縦横比のプレビューサイズ（カメラ解像度）を保持する.
 */
public final class CameraConfigManager {
    /**
     * コンテクスト.
     */
    public final Context context;
    /**
     * 画面解像度（横向き: x が長辺）.
     */
    public Point screenResolution;
    /**
     * カメラ解像度（選んだプレビューサイズ）.
     */
    public Point cameraResolution;

    /**
     * コンストラクタ.
     *
     * @param context コンテクスト
     */
    public CameraConfigManager(final Context context) {
        this.context = context;
    }

    /**
     * 画面解像度を取得し、プレビューサイズを選ぶ.
     *
     * @param camera カメラ
     */
    public void loadParameters(final Camera camera) {
        // 読取画面は横向き固定のため、長辺を x とする
        final DisplayMetrics metrics = this.context.getResources().getDisplayMetrics();
        this.screenResolution = new Point(Math.max(metrics.widthPixels, metrics.heightPixels),
            Math.min(metrics.widthPixels, metrics.heightPixels));

        final Camera.Parameters parameters = camera.getParameters();
        final List<Camera.Size> sizes = new ArrayList<Camera.Size>(parameters.getSupportedPreviewSizes());
        // 画素数の大きい順に並べ、画面以下のサイズから縦横比の最も近いものを選ぶ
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
     * プレビューサイズとフォーカスモードをカメラに設定する.
     *
     * @param camera   カメラ
     * @param safeMode true の場合プレビューサイズのみ設定する
     */
    public void applyParameters(final Camera camera, final boolean safeMode) {
        final Camera.Parameters parameters = camera.getParameters();
        parameters.setPreviewSize(this.cameraResolution.x, this.cameraResolution.y);
        if (!safeMode) {
            // AutoFocusTask が定期的に autoFocus を呼ぶため、オートフォーカスにする
            final List<String> focusModes = parameters.getSupportedFocusModes();
            if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
            }
        }
        camera.setParameters(parameters);
    }
}
