/*
 * Runs a native brightness correction on a bitmap and hands the corrected bitmap to the capture
 * revise screen. run copies the source pixels into a byte array and calls nativeCorrectBrightness
 * with the width, height and correction type. It then rebuilds a same-sized bitmap from the output
 * bytes. deliverResult casts the callback and CorrectionService's listener to concrete types,
 * swaps the fragment's displayed bitmap, posts a display, memory-error or correction-error task to
 * the main thread, and then drops the key from CorrectionService.pendingTasks.
 */
package jp.co.fenrovex.android.cnml.gst.operation;

import app.cache.task.CancelableTask;
import app.capture.revise.ReviseCorrectionTask;
import app.capture.revise.ReviseDisplayTask;
import app.capture.revise.ReviseMemoryErrorTask;
import app.image.ImageUtils;
import app.log.AppLog;
import app.scan.correction.CorrectionHolder;
import app.scan.correction.CorrectionService;
import app.scan.types.ContentType;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import java.nio.ByteBuffer;

import jp.co.fenrovex.android.cnml.common.CNMLUtil;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture.CNDECaptureReviseFragment;

public class CNMLGSTCorrectBrightnessOperation extends CancelableTask {
    public final String key;
    public final Bitmap bitmap;
    public final ContentType params;
    /**
     * Must be a CorrectionHolder, because deliverResult casts it. While it is null, no result is
     * delivered and the key stays pending.
     */
    public BrightnessCallback callback = null;

    static {
        System.loadLibrary("gst");
    }
    
    public interface BrightnessCallback {}

    /**
     * Runs on the task's thread; only the screen updates are posted to the main looper.
     */
    public final void deliverResult(int resultCode, Bitmap outputBitmap) {
        BrightnessCallback cb = this.callback;
        if (cb != null) {
            CorrectionHolder.CorrectionCallback listener = ((CorrectionHolder) cb).callback;
            if (listener != null) {
                CorrectionService.Listener brightnessListener = CorrectionService.listener;
                if (brightnessListener != null) {
                    CNDECaptureReviseFragment fragment = (CNDECaptureReviseFragment) brightnessListener;
                    // Success needs code 0 and a bitmap. savedCorrectionMode records the mode that
                    // produced this result.
                    if (resultCode == 0 && outputBitmap != null) {
                        fragment.savedCorrectionMode = fragment.correctionMode;
                        Bitmap previousBitmap = fragment.onBitmap;
                        // The previous bitmap is recycled before it is replaced; an error there is
                        // only logged, and the swap goes on.
                        if (previousBitmap != null && !previousBitmap.isRecycled()) {
                            try {
                                fragment.onBitmap.recycle();
                            } catch (Throwable error) {
                                AppLog.logThrowable(error);
                            }
                        }
                        fragment.onBitmap = outputBitmap;
                        try {
                            new Handler(Looper.getMainLooper()).post(new ReviseDisplayTask(fragment));
                        } catch (OutOfMemoryError error) {
                            AppLog.logThrowable(error);
                            new Handler(Looper.getMainLooper()).post(new ReviseMemoryErrorTask(fragment));
                        }
                    } else {
                        new Handler(Looper.getMainLooper()).post(new ReviseCorrectionTask(fragment, resultCode));
                    }
                }
                // The key is removed whenever the callback and its listener exist, even if no
                // screen listener was set.
                CorrectionService.pendingTasks.remove(key);
            }
        }
    }

    @Override
    public void run() {
        int callbackCode;
        // A missing key or bitmap reports code 1 before any native work.
        if (ImageUtils.isEmptyString(this.key) || this.bitmap == null) {
            this.deliverResult(1, null);
            return;
        }
        Bitmap outputBitmap = null;
        // This value stays -2 when the bitmap has no bytes.
        int libraryCode = -2;
        int bitmapByteCount = this.bitmap.getByteCount();
        if (bitmapByteCount > 0) {
            int[] outputBuffer = new int[2];
            int bitmapWidth = this.bitmap.getWidth();
            int bitmapHeight = this.bitmap.getHeight();
            ByteBuffer byteBuffer = ByteBuffer.allocate(bitmapByteCount);
            this.bitmap.copyPixelsToBuffer(byteBuffer);
            byte[] inputBuffer = byteBuffer.array();
            // The output is sized at 4 bytes per pixel for the input dimensions whatever the input
            // format, e.g. 100 by 50 pixels gives 20000 bytes.
            byte[] byteArray = new byte[bitmapWidth * 4 * bitmapHeight];
            // Passes the width and height into the native call.
            outputBuffer[0] = bitmapWidth;
            outputBuffer[1] = bitmapHeight;
            libraryCode = nativeCorrectBrightness(inputBuffer,
                    bitmapByteCount,
                    outputBuffer,
                    this.params.value,
                    byteArray);
            if (libraryCode == 0) {
                try {
                    ByteBuffer resultBuffer = ByteBuffer.wrap(byteArray);
                    outputBitmap = CNMLUtil.createBlankBitmap(bitmapWidth, bitmapHeight, true);
                    if (outputBitmap != null) {
                        outputBitmap.copyPixelsFromBuffer(resultBuffer);
                        callbackCode = libraryCode;
                    } else {
                        // -1 means the result bitmap could not be created or memory ran out.
                        callbackCode = -1;
                    }
                } catch (OutOfMemoryError error) {
                    AppLog.logThrowable(error);
                    callbackCode = -1;
                }
            } else {
                callbackCode = libraryCode;
            }
        } else {
            callbackCode = -2;
        }
        // The code is passed through ImageUtils.encodeSign before delivery; the bitmap is null
        // unless the native call and the copy both succeeded.
        this.deliverResult(ImageUtils.encodeSign(callbackCode), outputBitmap);
    }

    public final native int nativeCorrectBrightness(byte[] inputBytes, int inputByteCount, int[] outputSize, int correctionType, byte[] outputBytes);

    public CNMLGSTCorrectBrightnessOperation(String str, Bitmap bitmap, ContentType correctionType) {
        this.key = str;
        this.bitmap = bitmap;
        this.params = correctionType;
    }
}
