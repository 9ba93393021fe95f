/*
 * Runs a native perspective correction that maps a four-corner region of a bitmap to a rectangle
 * sized for a paper type, and hands the result to the trapezoid revise screen. run clamps the
 * corners into the bitmap and asks nativegetRectSize for the output size. It then fills a buffer
 * of that size with nativeCorrectPerspective and builds a bitmap from it. deliverResult writes
 * that bitmap to a unique JPEG file, decodes it back, and posts a ReviseSettingTask carrying the
 * fragment's current state, or posts a ReviseJobErrorTask on failure. The source bitmap is
 * recycled after delivery.
 */
package jp.co.fenrovex.android.cnml.gst.operation;

import app.cache.StorageDirs;
import app.cache.task.CancelableTask;
import app.capture.revise.ReviseCaptureData;
import app.capture.revise.ReviseJobErrorTask;
import app.capture.revise.ReviseSettingTask;
import app.dialog.base.DialogTag;
import app.file.FileUtils;
import app.image.ImageUtils;
import app.log.AppLog;
import app.scan.correction.CorrectionHolder;
import app.scan.correction.CorrectionService;
import app.scan.correction.quad.Quad;
import app.scan.types.PaperSize;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.ntware.mobile.uniFLOWOnline.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import jp.co.fenrovex.android.cnml.common.CNMLUtil;
import jp.co.fenrovex.oip.android.ufoma.cms.capture.CNMLGSTFigureView;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture.CEDECaptureTrapezoidReviseFragment;

public class CNMLGSTCorrectPerspectiveOperation extends CancelableTask {
    public final String key;
    public final Quad corners;
    public final PaperSize params;
    /**
     * Must be a CorrectionHolder, because deliverResult casts it; while it is null, nothing is
     * delivered and the key stays pending.
     */
    public PerspectiveCallback callback = null;
    /**
     * Not final, because run recycles this bitmap after delivering, so the instance cannot be
     * reused afterwards.
     */
    public Bitmap bitmap;

    static {
        System.loadLibrary("gst");
    }
    
    public interface PerspectiveCallback {}

    public final void deliverResult(int resultCode, Bitmap outputBitmap) {
        PerspectiveCallback cb = this.callback;
        if (cb != null) {
            CorrectionHolder.CorrectionCallback listener = ((CorrectionHolder) cb).callback;
            if (listener != null) {
                // The service handler is cast to the trapezoid revise fragment, so it must be one.
                CorrectionService.Handler2 perspectiveListener = CorrectionService.handler;
                if (perspectiveListener != null) {
                    CEDECaptureTrapezoidReviseFragment fragment = (CEDECaptureTrapezoidReviseFragment) perspectiveListener;
                    if (resultCode == 0 && outputBitmap != null) {
                        String separator = File.separator;
                        // The directory name is "CAPTURE" plus CNMLUtil.dateString(), and
                        // createUniqueFilePath keeps an existing file from being overwritten.
                        String captureDir = StorageDirs.getDirectory(8) + separator + "CAPTURE" + CNMLUtil.dateString();
                        StorageDirs.ensureDirectory(captureDir);
                        String filePath = FileUtils.createUniqueFilePath(captureDir + separator + "CAPTURE.dat");
                        boolean saved = false;
                        Bitmap savedBitmap = null;
                        // the corrected image is written as JPEG and read back from the file
                        if (filePath != null) {
                            boolean compressed = false;
                            FileOutputStream stream = null;
                            try {
                                stream = new FileOutputStream(filePath);
                                // JPEG at quality 100; compress reports whether the write
                                // succeeded.
                                compressed = outputBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
                            } catch (Exception e) {
                                AppLog.logThrowable(e);
                            } finally {
                                if (stream != null) {
                                    try {
                                        stream.flush();
                                        stream.close();
                                        // saved is set only when the stream flushes and closes
                                        // without error and compress returned true; if the file
                                        // cannot be opened, saved stays false.
                                        saved = compressed;
                                    } catch (IOException e) {
                                        AppLog.logThrowable(e);
                                    }
                                }
                            }
                        }
                        // Clearing the path makes a failed write skip decoding.
                        if (!saved) {
                            filePath = null;
                        }
                        if (filePath != null) {
                            try {
                                // On out-of-memory an alert is shown and savedBitmap stays null,
                                // so no setting task is posted.
                                savedBitmap = CNMLUtil.decodeImage(filePath, null, true, null);
                            } catch (OutOfMemoryError error) {
                                AppLog.logThrowable(error);
                                fragment.showErrorAlert(DialogTag.CAPTURE_MEMORY_ERROR_TAG.name(),
                                        R.string.ms_Android_FailMemoryAllocate);
                            }
                        }
                        // The native output is recycled in every case; the screen gets only the
                        // copy decoded from the file.
                        outputBitmap.recycle();
                        CNMLGSTFigureView figureView = fragment.trackerView;
                        // If the tracker view is gone or decoding failed, nothing is posted, not
                        // even an error task.
                        if (figureView != null && savedBitmap != null) {
                            ReviseCaptureData captureData = new ReviseCaptureData(fragment.firstPath, savedBitmap,
                                    fragment.paperSize, fragment.selectState, fragment.sourceWidth,
                                    fragment.sourceHeight, fragment.points, fragment.edgeLines,
                                    fragment.cornerLines, fragment.fixedLines, fragment.extraLines,
                                    CEDECaptureTrapezoidReviseFragment.getCornerPoints(figureView.getFigure()),
                                    fragment.secondPath);
                            // Posted through the fragment's view, with the fragment's fields as
                            // they are now plus the corner points read from the figure.
                            fragment.getView().post(new ReviseSettingTask(fragment, captureData));
                        }
                    } else {
                        new Handler(Looper.getMainLooper()).post(new ReviseJobErrorTask(fragment));
                    }
                }
                // The key is removed whenever the callback and its listener exist, whatever the
                // outcome.
                CorrectionService.pendingTasks.remove(key);
            }
        }
    }

    @Override
    public void run() {
        int callbackCode;
        // Missing input reports code 1 at once; on this path the bitmap is not recycled.
        if (ImageUtils.isEmptyString(this.key) || this.bitmap == null || this.corners == null || this.params == null) {
            this.deliverResult(1, null);
            return;
        }
        Bitmap outputBitmap = null;
        int libraryCode = -2;
        int bitmapByteCount = this.bitmap.getByteCount();
        int[] inputSize = new int[2];
        int[] outputSize = new int[2];
        if (bitmapByteCount > 0) {
            int bitmapWidth = this.bitmap.getWidth();
            int bitmapHeight = this.bitmap.getHeight();
            ByteBuffer byteBuffer = ByteBuffer.allocate(bitmapByteCount);
            this.bitmap.copyPixelsToBuffer(byteBuffer);
            byte[] inputBitmapData = byteBuffer.array();
            int[] cornerArray = new int[8];
            // Corners are flattened to x,y pairs and clamped into the bitmap, e.g. for width 800
            // an x of 812 becomes 799 and an x of -5 becomes 0.
            for (int cornerIndex = 0; cornerIndex < 4; cornerIndex++) {
                cornerArray[cornerIndex * 2] = (int) this.corners.getCorner(cornerIndex).x;
                cornerArray[(cornerIndex * 2) + 1] = (int) this.corners.getCorner(cornerIndex).y;
                if (bitmapWidth <= cornerArray[cornerIndex * 2]) {
                    cornerArray[cornerIndex * 2] = bitmapWidth - 1;
                } else if (cornerArray[cornerIndex * 2] < 0) {
                    cornerArray[cornerIndex * 2] = 0;
                }
                if (bitmapHeight <= cornerArray[(cornerIndex * 2) + 1]) {
                    cornerArray[(cornerIndex * 2) + 1] = bitmapHeight - 1;
                } else if (cornerArray[(cornerIndex * 2) + 1] < 0) {
                    cornerArray[(cornerIndex * 2) + 1] = 0;
                }
            }
            // Seeded with the input size; nativegetRectSize overwrites it with the rectified size
            // used for the output buffer.
            outputSize[0] = bitmapWidth;
            outputSize[1] = bitmapHeight;
            libraryCode = nativegetRectSize(this.params.value, cornerArray, outputSize);
            if (libraryCode == 0) {
                // 4 bytes per pixel at the rectified size, e.g. 600 by 400 gives 960000 bytes.
                byte[] outputBitmapData = new byte[outputSize[0] * 4 * outputSize[1]];
                inputSize[0] = bitmapWidth;
                inputSize[1] = bitmapHeight;
                libraryCode = nativeCorrectPerspective(inputBitmapData, bitmapByteCount, inputSize, cornerArray, outputSize, outputBitmapData);
                if (libraryCode == 0) {
                    try {
                        ByteBuffer resultBuffer = ByteBuffer.wrap(outputBitmapData);
                        outputBitmap = CNMLUtil.createBlankBitmap(outputSize[0], outputSize[1], true);
                        if (outputBitmap != null) {
                            outputBitmap.copyPixelsFromBuffer(resultBuffer);
                            callbackCode = libraryCode;
                        } else {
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
                callbackCode = libraryCode;
            }
        } else {
            callbackCode = -2;
        }
        // The code goes through ImageUtils.encodeSign; the bitmap is null unless both native calls
        // and the copy succeeded.
        this.deliverResult(ImageUtils.encodeSign(callbackCode), outputBitmap);
        // Every path that passes the input check recycles the source here, native failures
        // included, and only after delivery has finished.
        this.bitmap.recycle();
    }

    public final native int nativeCorrectPerspective(byte[] inputBytes, int inputByteCount, int[] inputSize, int[] cornerPoints, int[] rectSize, byte[] outputBytes);

    public final native int nativegetRectSize(int paperType, int[] cornerPoints, int[] rectSize);

    /**
     * Stores the given references as they are; run later recycles the bitmap.
     */
    public CNMLGSTCorrectPerspectiveOperation(String str, Bitmap bitmap, Quad quad, PaperSize paperType) {
        this.key = str;
        this.bitmap = bitmap;
        this.corners = quad;
        this.params = paperType;
    }
}
