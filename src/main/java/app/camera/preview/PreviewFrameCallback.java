/*
 * Passes camera preview frames to a Handler one at a time. A caller sets handler and what, then
 * registers this callback with the camera. onPreviewFrame sends one message that carries the frame
 * bytes, with the resolution's width and height as its two int arguments. It then clears handler,
 * so later frames are ignored until handler is set again.
 */
package app.camera.preview;

import android.graphics.Point;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Message;

/**
 * プレビューフレームコールバック処理クラスです。<br />
 * コールバックハンドラにフレームイメージを送信します。
 *
 */
public final class PreviewFrameCallback implements Camera.PreviewCallback {
    /** フレーム情報管理クラスです。 */
    public final CameraConfigManager frameInfo;
    /** フレームイメージの送信先ハンドラです。 */
    public Handler handler;
    /** メッセージ種別です。 */
    public int what;

    /**
     * コンストラクタです。
     *
     * @param frameInfo フレーム情報
     */
    public PreviewFrameCallback(final CameraConfigManager frameInfo) {
        super();
        this.frameInfo = frameInfo;
    }

    /**
     * プレビューフレームコールバック要求に対する処理を行います。<br />
     *
     * @param preview プレビューフレームのデータ
     * @see android.hardware.Camera.PreviewCallback#onPreviewFrame(byte[], Camera)
     */
    @Override
    public void onPreviewFrame(final byte[] preview, final Camera camera) {
        if (null == this.frameInfo) {
            return;
        }

        final Point size = this.frameInfo.cameraResolution;
        final Handler handlerLocal = this.handler;
        // A frame is dropped silently while no resolution is known or no handler is waiting.
        if (null != size && null != handlerLocal) {
            final Message msg =
                handlerLocal.obtainMessage(this.what, size.x, size.y, preview);
            msg.sendToTarget();
            // 一度送信したらハンドラを解除します
            this.handler = null;
        }
    }
}
