/*
 * Cancelable job that turns a bitmap into a rotated JPEG file and reports the outcome to a
 * listener. run writes the source at full quality to a unique temporary file and decodes it back.
 * It then rotates the image by the angle derived from the rotation value and overwrites the same
 * file with the rotated image at the chosen quality. Cancellation is checked after rotation and
 * again after writing. The listener receives a result code, the file path and the final width and
 * height, but only if the listener field is set before run.
 */
package app.capture.revise.save;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import app.cache.MediaFileUtils;
import app.cache.StorageDirs;
import app.cache.task.CancelableTask;
import app.file.FileUtils;
import app.log.AppLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import jp.co.fenrovex.android.cnml.common.CNMLUtil;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture.CNDECaptureReviseFragment;

public class ReviseImageSaveTask extends CancelableTask {

    // member values
    public final Bitmap source;
    public final int rotation;
    public final int quality;

    public ImageSaveListener listener;

    public ReviseImageSaveTask(Bitmap bitmap, int rotation, int quality) {
        this.source = bitmap;
        this.rotation = rotation;
        this.quality = quality;
    }

    @Override
    public void run() {

        // start log.
        AppLog.logAt(3, this, "run", null);

        // local variable
        String tmpFile = null;
        // Result codes: 0 success, 1 out of memory, 2 canceled, 4 storing error.
        int finish = 4;
        // result holds the outcome of the decode-and-rotate stage. It stays 1, the out-of-memory
        // code, if an OutOfMemoryError cuts that stage short.
        int result = 1;
        Bitmap affine = null;

        try {
            // Store information.
            tmpFile = saveBitmap(source);

            Bitmap bitmap = null;
            // Read temporary recording.
            if (null != tmpFile) {
                try {
                    // Out-of-memory errors are logged and rethrown at each level until the outer
                    // catch stops them, so result stays 1.
                    try {
                        bitmap = CNMLUtil.decodeImage(tmpFile,
                                null, true, null);
                    } catch (OutOfMemoryError e) {
                        AppLog.logThrowable(e);
                        throw e;
                    }
                } catch (OutOfMemoryError e) {
                    AppLog.logThrowable(e);
                    throw e;
                }
            }

            if (null != bitmap) {
                // The rotation value is mapped to an angle by the EXIF helper before it goes into
                // the matrix.
                int orientation = MediaFileUtils.getExifRotation(rotation);
                // Rotate the image.
                Matrix matrix = new Matrix();
                matrix.postRotate(orientation);
                try {
                    affine = CNMLUtil.createAffineBitmap(bitmap, 0, 0, bitmap.getWidth(),
                            bitmap.getHeight(), matrix, true, true);

                    result = 0;
                } catch (OutOfMemoryError e) {
                    AppLog.logThrowable(e);
                    throw e;
                }
            } else {
                // A null bitmap means the first write or the decode produced nothing, and this is
                // reported as the storing error 4.
                result = 4;
            }
        } catch (OutOfMemoryError e) {
            AppLog.logThrowable(e);
        }

        // Stop here if canceled.
        if (isCanceled()) {
            // On cancel the listener gets code 2 with a null path and zero size. Any temporary
            // path already written is not passed on.
            if (listener != null) {
                ((CNDECaptureReviseFragment) listener).onStoringFinished(
                        this, 2, null, 0, 0);
            }
            if (affine != null) {
                affine.recycle();
            }
            return;
        }

        int width;
        int height;

        // If compressToFile fails here, finish stays 4 even though rotation succeeded. The rotated
        // image's width and height are still reported.
        if (result == 0 && affine != null && tmpFile != null) {
            boolean ret = compressToFile(tmpFile, affine, quality);
            width = affine.getWidth();
            height = affine.getHeight();

            affine.recycle();
            if (ret) {
                finish = result;
            }
        } else {
            // Out of memory (1) or the storing error (4) ends here with zero size. tmpFile may
            // still hold a path, for example when the decode ran out of memory after the first
            // write succeeded.
            finish = result;
            width = 0;
            height = 0;
        }

        // Report a cancel that came in meanwhile.
        if (isCanceled()) {
            // A cancel that arrives after writing overrides every other code, including success,
            // but the path and size are still sent.
            finish = 2;
        }

        // The listener must be a CNDECaptureReviseFragment or null, because of the cast below.
        if (listener != null) {
            ((CNDECaptureReviseFragment) listener).onStoringFinished(
                    this,
                    finish,
                    tmpFile,
                    width,
                    height);
        }
    }

    public final String saveBitmap(Bitmap bitmap) {
        // Local value
        String returnPath = null;
        if (null != bitmap) {
            // Each call writes into a directory under a storage directory, named CAPTURE plus a
            // date string. The unique-path helper keeps an existing CAPTURE.dat from being
            // overwritten.
            String dirPath = StorageDirs.getDirectory(8) +
                    File.separator +
                    "CAPTURE" + CNMLUtil.dateString();
            // Folder creation
            StorageDirs.ensureDirectory(dirPath);

            String capturePath = dirPath
                    + File.separator + "CAPTURE.dat";
            String saveFileName = FileUtils.createUniqueFilePath(capturePath);
            // This first copy is written at quality 100; the requested quality is applied only by
            // the later rewrite in run. The method returns null when the bitmap is null or
            // compression fails.
            if (compressToFile(saveFileName, bitmap, 100)) {
                returnPath = saveFileName;
            }
        }


        return returnPath;
    }

    public static boolean compressToFile(String filePath, Bitmap bitmap, int quality) {
        boolean ret = false;

        // A null path or null bitmap returns false without opening a file.
        if (null != filePath && null != bitmap) {
            FileOutputStream fos = null;
            try {
                fos = new FileOutputStream(filePath);

                // JPEG with the given quality (0-100).
                ret = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);

            } catch (Exception ce) {
                AppLog.logThrowable(ce);

            } finally {
                // Flush and close run even after a compress exception. An IOException here turns a
                // successful compress into false.
                if (null != fos) {
                    try {
                        fos.flush();
                        fos.close();
                    } catch (IOException ioException) {
                        AppLog.logThrowable(ioException);
                        ret = false;
                    }
                }
            }
        }
        return ret;
    }

    public interface ImageSaveListener {
        void onStoringFinished(ReviseImageSaveTask task, int result, String tempPath, int width, int height);
    }

}
