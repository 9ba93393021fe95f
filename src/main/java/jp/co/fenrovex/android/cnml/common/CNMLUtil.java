/*
 * Holds shared bitmap helpers and native-library entry points. Bitmap creation and decoding can
 * retry after OutOfMemoryError: each retry logs the error, calls System.gc and, when decoding,
 * raises inSampleSize, and RETRY_COUNT limits the number of attempts. When a key is given, files
 * are read through ImageUtils.decryptStream; otherwise they go through a BufferedInputStream.
 * getDecodeSampleSizeOptions decodes bounds only through decodeImage and then fills inSampleSize
 * from calcInSampleSize, so a later decode can run at reduced size. The native calls report build
 * information, pass data directories and run cleanup, and some of them catch and log link
 * failures.
 */
package jp.co.fenrovex.android.cnml.common;

import app.image.ImageUtils;
import app.log.AppLog;
import app.cache.StorageDirs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 画像処理とネイティブライブラリ関連の共通ユーティリティ
 */
public final class CNMLUtil {

    /** ネイティブライブラリ */
    public static final String LIBRARY_NAME = "mprint";

    private static final String DATE_FORMAT = "yyyyMMddHHmmss";

    /**
     * With a budget of 2, the counter goes 2, 1, 0, -1 across caught errors, so a retrying call
     * makes up to four attempts and the fourth OutOfMemoryError is rethrown.
     */
    private static final int RETRY_COUNT = 2;

    private CNMLUtil() {

    }

    // ネイティブライブラリ読み込み
    static {

        // Runs when the class is initialised, so the first use of a static method here loads the
        // library before any native call.
        System.loadLibrary(LIBRARY_NAME);

    }

    /**
     * inSampleSize 算出
     * @param width     画像の幅
     * @param height    画像の高さ
     * @param reqWidth  要求する幅
     * @param reqHeight 要求する高さ
     * @return inSampleSize
     */
    public static int calcInSampleSize(final int width, final int height, final int reqWidth, final int reqHeight) {
        // Stays 1 when the image already fits or when either requested size is not positive.
        // Otherwise the ratio on the shorter side is truncated: 4000x3000 toward 1000x1000 gives
        // 3000/1000 = 3. A wide but short image such as 4000x500 gives 500/1000, truncated to 0,
        // which BitmapFactory treats like 1.
        int inSampleSize = 1;

        if ((width > reqWidth || height > reqHeight ) && reqWidth > 0 && reqHeight > 0) {

            if (width > height) {

                inSampleSize = (int)((float)height / (float)reqHeight);

            } else {

                inSampleSize = (int)((float)width / (float)reqWidth);

            }

        }

        return inSampleSize;

    }

    /**
     *  いわゆるcreateBitmap.
     *  OutOfMemoryError時はretry指定があれば再試行する。
     */
    public static Bitmap createAffineBitmap(final Bitmap source, final int x, final int y, final int width, final int height, final Matrix m, final boolean filter,
            final boolean retry) {

        if (source == null) {


            return null;

        }

        // A count of -1 turns retrying off, so the first OutOfMemoryError is rethrown. Otherwise
        // RETRY_COUNT sets how many errors are logged and retried before one is rethrown.
        int tryCount = retry ? RETRY_COUNT : -1;

        while (true) {

            Bitmap newBitmap = null;

            try {

                newBitmap = Bitmap.createBitmap(source, x, y, width, height, m, filter);

            } catch (OutOfMemoryError e) {

                if (tryCount < 0) {

                    throw e;

                } else {

                    AppLog.logThrowable(e);

                }

                // The retry uses the same arguments, so it succeeds only if collection freed
                // enough memory.
                System.gc();

                if (tryCount >= 0) {

                    tryCount--;

                }

            }

            // Without retry, only a successful call reaches this point, because every error was
            // rethrown.
            if (!retry || newBitmap != null) {

                return newBitmap;

            }

        }

    }

    /**
     * ファイルからBitmapRegionDecoderを生成する。
     * keyが指定された場合は復号ストリーム経由で読み込む。
     */
    public static BitmapRegionDecoder createBitmapRegionDecoder(final String path, final boolean isShareable, final String key) {
        // Returns null for an empty path, a missing file or any IOException, and each failure is
        // logged.
        BitmapRegionDecoder ret = null;
        if (ImageUtils.isEmptyString(path)) {
            return ret;
        }
        FileInputStream fileInputStream = null;
        FilterInputStream filterInputStream = null;
        try {
            final File inputFile = new File(path);
            fileInputStream = new FileInputStream(inputFile);
            if (key != null) {
                filterInputStream = ImageUtils.decryptStream(fileInputStream, key);
            } else {
                filterInputStream = new BufferedInputStream(fileInputStream);
            }
            ret = BitmapRegionDecoder.newInstance(filterInputStream, isShareable);
        } catch (FileNotFoundException e) {
            AppLog.logThrowable(e);
        } catch(IOException e) {
            AppLog.logThrowable(e);
        } finally {
            if (filterInputStream != null) {
                try {
                    filterInputStream.close();
                } catch(IOException e) {
                    AppLog.logThrowable(e);
                }
            }
            // The file stream is also closed on its own, so it is released even when wrapping
            // threw before a wrapper existed.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch(IOException e) {
                    AppLog.logThrowable(e);
                }
            }
        }

        return ret;
    }

    public static Bitmap createBlankBitmap(final int width, final int height, final boolean retry) {
        Bitmap bitmap = null;

        int retryCount = -1;
        if (retry) {
            retryCount = RETRY_COUNT;
        }

        while(true) {
            try {
                // ARGB_8888 uses four bytes per pixel, so 1000x1000 needs about 4,000,000 bytes.
                // The retry budget and the rethrow rule match createAffineBitmap.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                if (retryCount < 0) {
                    throw e;
                }

                AppLog.logThrowable(e);
                System.gc();
                bitmap = null;

                if (retryCount >= 0) {
                    retryCount--;
                }
            }

            if (retry == false || bitmap != null) {
                break;
            }
        }

        return bitmap;
    }

    public static String dateString() {

        // A new formatter per call means no instance of the stateful SimpleDateFormat is shared
        // between threads. Locale.US keeps the digits ASCII, giving a 14-digit local time stamp
        // from year to second.
        final SimpleDateFormat dateFormat = new SimpleDateFormat(DATE_FORMAT, Locale.US);
        return dateFormat.format(new Date());

    }

    /**
     * 画像のデコード
     * @param input   入力ストリーム
     * @param options BitmapFactory.Optionsオブジェクト
     * @return デコードされた BIMAP
     */
    public static Bitmap decodeImage(final InputStream input, final BitmapFactory.Options options, final boolean retry, final String key) {

        // Null input returns null. The caller keeps ownership of input; neither input nor the
        // wrappers are closed here.
        if (input == null) {

            return null;

        }

        int tryCount = retry ? RETRY_COUNT : -1;

        FilterInputStream stream = null;

        if (key != null) {
            stream = ImageUtils.decryptStream(input, key);
        } else {
            stream = new BufferedInputStream(input);
        }

        // A retry has to replay bytes that were already read, so the stream is marked with an
        // unlimited read limit, and the buffer may then hold the whole encoded image.
        if (retry) {
            if (!stream.markSupported()) {
                stream = new BufferedInputStream(stream);
            }
            stream.mark(Integer.MAX_VALUE);
        }

        Bitmap bitmap = null;

        while (true) {

            try {
                // When options.inJustDecodeBounds is set, this returns null and only fills
                // outWidth and outHeight, which is what getDecodeSampleSizeOptions relies on.
                bitmap = BitmapFactory.decodeStream(stream, null, options);
            } catch (OutOfMemoryError e) {

                if (tryCount < 0) {

                    throw e;

                } else {

                    AppLog.logThrowable(e);

                }

                System.gc();

                if (tryCount >= 0) {

                    if (options != null) {

                        // The caller's options are changed in place, so across three retries
                        // inSampleSize goes from 1 to 2, 3 and then 4, and each attempt produces a
                        // smaller bitmap.
                        options.inSampleSize++;

                    }

                    tryCount--;

                }

                if (retry) {

                    try {
                        // Rewinds to the mark so the next attempt decodes from the start; if the
                        // rewind fails, the method returns null.
                        stream.reset();
                    } catch (IOException ioe) {
                        AppLog.logThrowable(ioe);
                        return null;
                    }

                    continue;

                }

            } catch (Throwable e) {
                // Any failure other than OutOfMemoryError is logged and yields null instead of
                // propagating.
                AppLog.logThrowable(e);
                bitmap = null;
            }

            return bitmap;

        }

    }

    /**
     * 画像のデコード
     * @param path    ファイルパス
     * @param options BitmapFactory.Optionsオブジェクト
     * @return デコードされた BIMAP
     */
    public static Bitmap decodeImage(final String path, final BitmapFactory.Options options, final boolean retry, final String key) {
        // Opens the file for the stream overload and closes it afterwards; an empty path or a
        // missing file returns null.
        Bitmap bitmap = null;
        if (ImageUtils.isEmptyString(path)) {
            return bitmap;
        }
        FileInputStream fileInputStream = null;
        try {
            final File inputFile = new File(path);
            fileInputStream = new FileInputStream(inputFile);
            bitmap = CNMLUtil.decodeImage(fileInputStream, options, retry, key);
        } catch (FileNotFoundException e) {
            AppLog.logThrowable(e);
        } finally {
            try {
                if (fileInputStream != null) {
                    fileInputStream.close();
                }
            } catch (IOException e) {
                AppLog.logThrowable(e);
            }
        }
        return bitmap;
    }

    /**
     * メイクしたABI名を返却する。
     *
     * @return ABI名
     */
    public static String getAbiName() {

        // A Throwable, such as a link failure of the native method, is logged and reported as
        // NATIVE_METHOD_LINKED_ERROR.
        String abiName = null;

        try {
            abiName = nativeGetABIName();

        } catch (Throwable e) {
            AppLog.logThrowable(e);
            abiName = NATIVE_METHOD_LINKED_ERROR;

        }

        return abiName;

    }

    /**
     * decode sampleSize Options を取得します。
     *
     * @param in        入力ストリーム
     * @param reqWidth  要求する幅
     * @param reqHeight 要求する高さ
     * @return Options
     */
    public static BitmapFactory.Options getDecodeSampleSizeOptions(final InputStream in, final int reqWidth, final int reqHeight) {

        BitmapFactory.Options options = null;

        // A null stream or non-positive sizes give null. The bounds pass reads the stream without
        // rewinding it, so the real decode needs a fresh stream.
        if (in != null && reqWidth > 0 && reqHeight > 0) {

            options = new BitmapFactory.Options();

            options.inJustDecodeBounds = true;

            // bounds計測の為デコード
            CNMLUtil.decodeImage(in, options, false, null);

            final int width = options.outWidth;
            final int height = options.outHeight;

            // If the bounds pass failed, outWidth and outHeight are not positive and the options
            // are dropped. Example: a 4000x3000 image with 1000x1000 requested returns
            // inSampleSize 3, with inJustDecodeBounds cleared for decoding.
            if (width > 0 && height > 0) {

                // inSampleSize 算出
                options.inSampleSize = CNMLUtil.calcInSampleSize(width, height, reqWidth, reqHeight);

                // セット
                options.inJustDecodeBounds = false;

            } else {

                options = null;

            }

        }

        return options;

    }

    /**
     * decode sampleSize Options を取得します。
     * @param filePath  ファイルパス
     * @param reqWidth  要求する幅
     * @param reqHeight 要求する高さ
     * @return Options
     */
    public static BitmapFactory.Options getDecodeSampleSizeOptions(final String filePath, final int reqWidth, final int reqHeight) {

        BitmapFactory.Options options = null;

        // A null path, a non-positive size or a missing file gives null; the file is open only
        // during the bounds pass.
        if (filePath != null && reqWidth > 0 && reqHeight > 0) {

            final File file = new File(filePath);

            FileInputStream stream = null;

            try {

                stream = new FileInputStream(file);
                options = CNMLUtil.getDecodeSampleSizeOptions(stream, reqWidth, reqHeight);

            } catch (FileNotFoundException e) {

                AppLog.logThrowable(e);

            } finally {

                try {

                    if (stream != null) {

                        stream.close();

                    }

                } catch (IOException e) {

                    AppLog.logThrowable(e);

                }

            }

        }

        return options;

    }

    /**
     * ネイティブに設定された実行モードの取得を行います。
     * @return 実行モード
     */
    public static int getNativeExecMode() {

        // Unlike getAbiName, this method does not catch link failures.
        return nativeCnmlCommonGetExecMode();

    }

    /**
     * Native情報を取得します。
     *
     * @return Native情報
     */
    public static String getNativeInfo() {

        // Builds text shaped like LIBRARY_NAME(APP_ABI = abi , APP_PLATFORM = Android-level , bit
        // mode). A failure in any of the three native calls replaces the whole string, including
        // any partial text, with NATIVE_METHOD_LINKED_ERROR.
        String info = "";

        try {

            // Native ABI名の取得
            info += LIBRARY_NAME + "(";
            info += "APP_ABI = " + nativeGetABIName();

            // API Levelの取得
            info += " , APP_PLATFORM = Android-" + nativeGetBuildAPILevel();

            // bit モードの取得
            info += " , " + nativeGetBitMode() + ")";

        } catch (Throwable e) {

            AppLog.logThrowable(e);

            info = NATIVE_METHOD_LINKED_ERROR;

        }

        return info;

    }

    /**
     * NativeのデータパスをAndroid側から設定する。
     *
     */
    public static void setDataPathToNative() {

        // Directories 0, 3 and 4 from StorageDirs are passed as the data, caches and temp paths.
        // Each null becomes an empty string, so the native call never gets null.
        String driverResource = StorageDirs.getDirectory(0);

        if (driverResource == null) {

            driverResource = "";

        }

        String caches = StorageDirs.getDirectory(3);

        if (caches == null) {

            caches = "";

        }

        String temp = StorageDirs.getDirectory(4);

        if (temp == null) {

            temp = "";

        }

        AppLog.logClassMessage(3, CNMLUtil.class, "setDataPathToNative()", "driverResource = " + driverResource + ", caches = " + caches + ", temp = " + temp);

        nativeCnmlCommonSetDataPath(driverResource, caches, temp);

    }

    /**
     * ネイティブのクリーンアップ処理を呼び出す
     */
    public static void terminate() {

        try {

            // Cleanup errors, including link failures, are logged and not rethrown, so terminate
            // itself never throws.
            nativeCnmlCommonTerminate();

        } catch (Throwable e) {

            AppLog.logThrowable(e);

        }

    }

    /*
     * Native Method..
     */

    // ネイティブ呼び出しエラー/例外時に使用される
    public static final String NATIVE_METHOD_LINKED_ERROR = "native method linked error";

    private static native int nativeCnmlCommonGetExecMode();

    private static native int nativeGetBuildAPILevel();

    private static native String nativeGetABIName();

    public static final long C_NETWORK_TIMEOUT = 100;

    private static native String nativeGetBitMode();

    private static native void nativeCnmlCommonSetDataPath(String dataDir, String cachesDir, String tempDir);

    private static native void nativeCnmlCommonTerminate();


}
