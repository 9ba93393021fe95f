/*
 * Runs on the decode thread's looper and turns each decode message into a QR decoding attempt. The
 * frame is cropped to the manager's preview-space framing rectangle, binarized and passed to the
 * multi-format reader. The outcome goes to the handler of the listener, which is cast to
 * QrCodeReaderFragment: decode_succeeded with the decoded text, or decode_failed. A quit message
 * clears the running flag and stops this thread's looper. After that, every message is ignored.
 */
package app.camera.preview;

import app.log.AppLog;
import app.ui.qrcode.reader.QrCodeReaderFragment;

import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.ntware.mobile.uniFLOWOnline.R;

import java.util.Map;

/**
 * デコードハンドラー.
 *
 */
public final class DecodeHandler extends Handler {

    /***
     * multi format reader.
     */
    public final MultiFormatReader reader;

    /***
     * camera manager.
     */
    public final CameraManager2 cameraManager;

    /***
     * capture activity.
     */
    public final PreviewListener captureActivity;

    /***
     * running flag.
     */
    public boolean running = true;

    /***
     * constructor.
     *
     * @param act a
     * @param hints h
     * @param reader2 r2
     */
    public DecodeHandler(final PreviewListener act,
                  final Map<DecodeHintType, Object> hints,
                  final CameraManager2 reader2) {
        AppLog.logCall(3, this, null);
        this.reader = new MultiFormatReader();
        // The hints are set once here and reused for every frame this handler decodes.
        this.reader.setHints(hints);
        this.cameraManager = reader2;
        this.captureActivity = act;

    }
    @Override
    public void handleMessage(final Message message) {

        if (!running) {
            return;
        }

        if (message != null) {
            if (R.id.decode == message.what) {
                // The message carries the raw YUV frame bytes in obj, with the frame width in arg1
                // and the height in arg2.
                final byte[] data = (byte[]) message.obj;
                final int width = message.arg1;
                final int height = message.arg2;
                final CameraManager2 manager = this.cameraManager;
                if (manager != null) {
                    final Rect rect = manager.getFramingRectInPreview();
                    PlanarYUVLuminanceSource source = null;
                    Result rawResult = null;

                    // Without a framing rectangle no source is built, and the code goes on to
                    // report decode_failed.
                    if (rect == null) {
                        source = null;
                    } else {
                        source = new PlanarYUVLuminanceSource(data, width,
                            height, rect.left, rect.top, rect.width(),
                            rect.height(), false);
                    }

                    if (source != null) {

                        final com.google.zxing.BinaryBitmap bitmap
                            = new com.google.zxing.BinaryBitmap(
                            new HybridBinarizer(source));
                        try {
                            // decodeWithState uses the hints set in the constructor instead of
                            // applying hints again for each frame.
                            rawResult = this.reader.decodeWithState(bitmap);

                        } catch (ReaderException re) {
                            AppLog.logThrowable(re);
                            // continue

                        } finally {
                            // Resetting in finally clears reader state after both success and
                            // failure, so nothing carries over to the next frame.
                            this.reader.reset();
                        }
                    }

                    Message m = null;
                    final PreviewListener pveiewListener = this.captureActivity;
                    final QrCodeReaderFragment fragment
                        = (QrCodeReaderFragment) pveiewListener;
                    final Handler handler = fragment.handler;

                    if (rawResult != null) {

                        if (handler != null) {

                            m = Message.obtain(handler, R.id.decode_succeeded,
                                rawResult.getText());
                        } else {
                            // With no fragment handler, the result is dropped and no message is
                            // sent.
                            return;
                        }

                    } else {
                        if (handler != null) {
                            m = Message.obtain(handler, R.id.decode_failed);
                        } else {
                            return;
                        }
                    }
                    m.sendToTarget();
                }
            }
            if (R.id.quit == message.what) {
                this.running = false;
                // The handler runs on the thread that owns this looper, so quitting it ends
                // Looper.loop in DecodeThread.run and lets that thread finish.
                Looper.myLooper().quit();
            }
        }

    }
}
