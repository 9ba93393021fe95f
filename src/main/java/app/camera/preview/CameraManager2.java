/*
 * Holds the camera, its configuration and a one-shot preview callback, and computes the square
 * area of the frame that is scanned. getFramingRect builds a centred square in screen coordinates.
 * getFramingRectInPreview scales that square into camera preview coordinates. Both rectangles are
 * computed on first successful call and cached in fields. All three methods synchronize on the
 * manager, so the lazy computation and callback arming do not interleave.
 */
package app.camera.preview;

import android.content.Context;
import android.graphics.Point;
import android.graphics.Rect;
import android.hardware.Camera;
import android.os.Handler;

import java.util.Timer;

/**
 * カメラの管理.
 */
public class CameraManager2 {
    /**
     * カメラ エラー.
     */
    public enum CameraError {
        /**
         * エラーなし.
         */
        NO_ERROR,
        /**
         * バックカメラが見つからない場合エラー.
         */
        NOT_FOUND_BACK_CAMERA,
        /**
         * 無効なカメラの場合エラー.
         */
        INVALID_CAMERA,
    }
    /**
     * プレビューフレームコールバック.
     */
    public final PreviewFrameCallback previewCallback;
    /**
     * カメラ.
     */
    public Camera camera;
    /**
     * カメラ マネージャ.
     */
    public final CameraConfigManager configManager;
    /**
     * プレビュー.
     */
    public boolean previewing = false;
    /**
     * 自動フォーカスタイマ.
     */
    public Timer autoFocusTimer;
    /**
     * フレーミングレクト.
     */
    public Rect framingRect;
    /**
     * フレーミングレクト in プレビュー.
     */
    public Rect framingRectInPreview;
    /**
     * コンストラクタ.
     *
     * @param cxtx コンテクスト
     */
    public CameraManager2(final Context cxtx) {
        // The config manager is created first because the preview callback is built from it.
        this.configManager = new CameraConfigManager(cxtx);
        this.previewCallback = new PreviewFrameCallback(
            this.configManager);

    }
    /**
     * 次のプレビューフレームをハンドラにリクエストする.
     *
     * @param handler ハンドラ
     * @param message メッセジ
     */
    public synchronized void requestPreviewFrame(final Handler handler,
                                                 final int message) {
        final PreviewFrameCallback callback = this.previewCallback;
        final Camera theCamera = this.camera;
        // Without a camera that is previewing, the request is dropped and the handler never
        // receives a message.
        if (callback != null && theCamera != null && this.previewing) {
            callback.handler = handler;
            callback.what = message;
            // A one-shot callback delivers a single frame, so each further frame needs another
            // call to this method.
            theCamera.setOneShotPreviewCallback(callback);
        }
    }
    /**
     * 画面座標のフレーミング矩形を取得する.
     *
     * @return 四角矩形フレーミングすること
     */
    public synchronized Rect getFramingRect() {
        if (this.framingRect == null) {
            if (this.configManager != null) {
                final Point screenResolution = this.configManager
                    .screenResolution;
                if (screenResolution == null) {
                    // Returning null without caching lets a later call retry once the screen
                    // resolution is known.
                    return null;
                }

                // The side is 80% of each screen dimension, clamped to 200..680, then the smaller
                // of the two; e.g. a 1080x1920 screen gives width 864 clamped to 680 and height
                // 1536 clamped to 680, side 680, left (1080-680)/2=200, top (1920-680)/2=620.
                final int re = 680;
                final int tw = 200;
                final int th = 200;
                int width = screenResolution.x * 8 / 10;
                if (width < tw) {
                    width = tw;
                } else if (width > re) {
                    width = re;
                }
                int height = screenResolution.y * 8 / 10;
                if (height < th) {
                    height = th;
                } else if (height > re) {
                    height = re;
                }
                final int hw = 2;
                // Taking the minimum keeps the frame square even when the clamped width and height
                // differ.
                int side = Math.min(width, height);
                int leftOffset = (screenResolution.x - side) / hw;
                int topOffset = (screenResolution.y - side) / hw;
                this.framingRect = new Rect(leftOffset, topOffset, leftOffset
                    + side, topOffset + side);

            }
        }
        return this.framingRect;
    }
    /**
     * プレビュー座標に換算したフレーミング矩形を取得する.
     *
     * @return 四角矩形フレーミング
     */
    public synchronized Rect getFramingRectInPreview() {
        if (this.framingRectInPreview == null) {
            final Rect theFraming = this.getFramingRect();
            if (theFraming == null) {
                return null;
            }

            // Working on a copy keeps the in-place scaling below from altering the cached screen
            // rectangle.
            final Rect rect = new Rect(theFraming);
            if (this.configManager != null) {
                final Point cameraResolution = this.configManager
                    .cameraResolution;
                final Point screenResolution = this.configManager
                    .screenResolution;

                if (cameraResolution == null || screenResolution == null) {
                    // Only the preview rectangle is left uncached here; the screen rectangle from
                    // the call above stays cached.
                    return null;
                }

                // Each edge is scaled by the camera-to-screen ratio of its own axis with
                // truncating integer division; e.g. left 200 with camera width 1920 and screen
                // width 1080 becomes 384000/1080 = 355.
                rect.left = rect.left * cameraResolution.x
                    / screenResolution.x;
                rect.right = rect.right * cameraResolution.x
                    / screenResolution.x;
                rect.top = rect.top * cameraResolution.y / screenResolution.y;
                rect.bottom = rect.bottom * cameraResolution.y
                    / screenResolution.y;
                this.framingRectInPreview = rect;
            }
        }
        return this.framingRectInPreview;
    }
}
