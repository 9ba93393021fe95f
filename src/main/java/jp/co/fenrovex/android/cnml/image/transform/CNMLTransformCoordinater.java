/*
 * Static helpers validate page-layout parameters and pass N-up layout calculations to native
 * routines, turning the raw results into an android Matrix, a row or column count, or an
 * orientation code. Every method except getInputOrientation checks its arguments before calling
 * native code: objects must be non-null, and ints must be in the allowed-value lists of
 * CNMLTransformOutputPageInfo or within fixed ranges. When a check fails or a native result has
 * the wrong shape, the method returns null, 0 or PAGE_ORIENTATION_PORTRAIT instead. getNupRow and
 * getNupColumn share one native call. The orientation helpers classify the image with
 * getInputOrientation and map EXIF 0 to 1.
 */
package jp.co.fenrovex.android.cnml.image.transform;

import android.graphics.Matrix;

import app.log.AppLog;

/**
 * Holds no instance state; every member is static, and the private native methods are reached only
 * through the public wrappers.
 */
public class CNMLTransformCoordinater {

    /** matrixの要素数. */
    public static final int MATRIX_SIZE = 9;

    /** NUP情報の要素数. */
    private static final int NUP_INFO_LENGTH = 2;
    /** 行数のインデックス. */
    private static final int ROW_INDEX = 0;
    /** 列数のインデックス. */
    private static final int COLUMN_INDEX = 1;

    /**
     * ライブラリの読み込み.
     */
    static {
        // Loaded at class initialisation so the private native methods are bound before any
        // wrapper runs.
        System.loadLibrary("mprint");
    }

    /**
     * native API: 入力画像と可変する入力画像の変換行列を返却する.
     * @param inputPageInfo  入力画像の変換に必要な情報を入力.
     * @param outputPageInfo 出力画像の変換に必要な情報を入力.
     * @return renderTransform 入力画像の変換用の変換行列.
     */
    private static native float[] nativeCnmlTransformGetNUpRenderTransform(
            CNMLTransformInputPageInfo inputPageInfo,
            CNMLTransformOutputPageInfo outputPageInfo);

    /**
     * NUPレイアウトに則った画像方向を返す.
     * @param inputOrientation type of orientation of input image(landscape = 0, portrait = 1).
     * @param exifOrientation orientation of exif.
     * @return type of orientation of layout after nUp transformation.
     */
    private static native int nativeCnmlTransformGetNupOrientation(
            int inputOrientation,
            int exifOrientation);

    /**
     * native API: 出力画像の画像方向を取得する.
     * @param inputOrientation 入力画像の画像方向.
     * @param exifOrientation Exifからの入力画像の画像方向.
     * @param outputNupNum 出力画像の面付け数.
     * @param pageOrientation 出力画像の面付け時の給紙方向.
     * @return 出力画像の画像方向.
     */
    private static native int nativeCnmlTransformGetOutputPageInfoOrientation(
            int inputOrientation, int exifOrientation, int outputNupNum, int pageOrientation);

    /**
     * 面付け数、排紙方向に即した、行数と列数を返す.
     * @param  outputOrientation 出力画像の画像方向.
     * @param  outputNupNum nup数.
     * @param  feedDirection 搬送方向.
     * @param  nupOrientation 面付け時の給紙方向.
     * @return numProperty[0]=行数, numProperty[1]=列数.
     */
    private static native int[] nativeCnmlTransformGetOutputPageNupInfoWithFeedDir(
            int outputNupNum,
            int outputOrientation,
            int feedDirection,
            int nupOrientation);

    /**
     * 入力画像と可変する入力画像の変換行列を返却する.
     * @param inputPageInfo  入力画像の変換に必要な情報を入力.
     * @param outputPageInfo 出力画像の変換に必要な情報を入力.
     * @return 入力画像の変換用の変換行列.
     */
    public static Matrix getNUpRenderTransform(
            CNMLTransformInputPageInfo inputPageInfo,
            CNMLTransformOutputPageInfo outputPageInfo) {
        AppLog.logClassCall(2,
                    CNMLTransformCoordinater.class, "getNUpRenderTransform",
                    "inputPageInfo = " + inputPageInfo + ", outputPageInfo = " + outputPageInfo);

        // The result stays null when either info object is null, or when the native side returns
        // null or an array whose length is not 9, so callers must handle a null Matrix.
        Matrix matrix = null;
        if (inputPageInfo != null && outputPageInfo != null) {
            final float[] renderTransform = nativeCnmlTransformGetNUpRenderTransform(
                    inputPageInfo, outputPageInfo);
            // Matrix.setValues reads nine floats as a row-major 3x3 matrix, which is why only a
            // result of exactly MATRIX_SIZE elements is accepted.
            if (renderTransform != null && renderTransform.length == MATRIX_SIZE) {
                matrix = new Matrix();
                matrix.setValues(renderTransform);
            }
            // The result is logged only when both inputs were non-null.
            AppLog.logClassCall(2,
                        CNMLTransformCoordinater.class, "getNUpRenderTransform",
                        "matrix = " + matrix);
        }
        return matrix;
    }

    /**
     * 面付け数、排紙方向に即した、列数を返す.
     * @param outputOrientation 出力画像の画像方向.
     * @param outputNupNum 出力画像の面付け数.
     * @param feedDirection 出力画像の面付け時の給紙方向.
     * @param nupOrientation 出力画像の面付け時の画像方向.
     * @return 列数.
     */
    public static int getNupColumn(
            int outputOrientation,
            int outputNupNum,
            int feedDirection,
            int nupOrientation) {
        AppLog.logClassCall(2,
                    CNMLTransformCoordinater.class, "getNupColumn",
                    "outputOrientation = " + outputOrientation
                            + ", nupNum = " + outputNupNum
                            + ", feedDirection = " + feedDirection
                            + ", nupOrientation = " + nupOrientation);

        // 0 is the fallback when any argument is outside its allowed list, or when the native
        // result is not a two-element array.
        int column = 0;
        // OutputOrientations accepts -1 (auto) as well as 0 and 1, so an auto orientation still
        // reaches the native call.
        if (CNMLTransformOutputPageInfo.OutputOrientations.isValidOrientation(
                   outputOrientation)
            && CNMLTransformOutputPageInfo.NupNums.isValidNupNum(outputNupNum)
            && CNMLTransformOutputPageInfo.FeedDirections.isValidFeedDirection(feedDirection)
            && CNMLTransformOutputPageInfo.NupOrientations.isValidNupOrientation(nupOrientation)) {
            // Arguments go in the native signature's order, nup count before orientation, which is
            // the reverse of this method's first two parameters.
            final int[] nupProperty = nativeCnmlTransformGetOutputPageNupInfoWithFeedDir(
                    outputNupNum,
                    outputOrientation,
                    feedDirection,
                    nupOrientation);
            if (nupProperty != null && nupProperty.length == NUP_INFO_LENGTH) {
                // Index 1 (COLUMN_INDEX) of the two-element result is the column count; getNupRow
                // reads index 0 of the same call.
                column = nupProperty[COLUMN_INDEX];
            }
            AppLog.logClassCall(2,
                        CNMLTransformCoordinater.class, "getNupColumn",
                        "column = " + column);
        }
        return column;
    }

    /**
     * 入力画像のEXIFから変換後の画像方向判断.
     * @param width 入力画像のwidth.
     * @param height 入力画像のheight.
     * @param exifOrientation 入力画像のEXIFから判断した画像方向.
     * @return NUP変換後の画像方向.
     */
    public static int getNupOrientation(final int width, final int height, final int exifOrientation) {
        // Log entries for this method carry the name getImageOrientation.
        AppLog.logClassCall(2,
                    CNMLTransformCoordinater.class, "getImageOrientation",
                    "width = " + width
                            + ", height = " + height
                            + ", exifOrientation = " + exifOrientation);

        // 0 is returned when width or height is not positive or the EXIF value is outside 0..8.
        int nupOrientation = 0;
        if (width > 0 && height > 0
              && exifOrientation >= 0 && exifOrientation <= 8) {
            // EXIF 0 is passed as 1, so 0 and 1 give the same answer. Example: a 1920x1080 image
            // with EXIF 0 calls the native routine with (0 = LANDSCAPE, 1).
            nupOrientation = nativeCnmlTransformGetNupOrientation(getInputOrientation(width, height),
                                                                  exifOrientation == 0 ? 1 : exifOrientation);
            AppLog.logClassCall(2,
                        CNMLTransformCoordinater.class, "getImageOrientation",
                        "nupOrientation = " + nupOrientation);
        }
        return nupOrientation;
    }

    /**
     * 面付け数、排紙方向に即した、行数を返す.
     * @param  outputOrientation 出力画像の画像方向.
     * @param  outputNupNum nup数.
     * @param  feedDirection 搬送方向.
     * @param  nupOrientation 面付け時の給紙方向.
     * @return 行数.
     */
    public static int getNupRow(
            int outputOrientation,
            int outputNupNum,
            int feedDirection,
            int nupOrientation) {
        AppLog.logClassCall(2,
                    CNMLTransformCoordinater.class, "getNupRow",
                    "outputOrientation = " + outputOrientation
                    + ", nupNum = " + outputNupNum
                    + ", feedDirection = " + feedDirection
                    + ", nupOrientation = " + nupOrientation);
        // Same checks and native call as getNupColumn; 0 is returned when any check fails or the
        // result is not two elements long.
        int row = 0;
        if (CNMLTransformOutputPageInfo.OutputOrientations.isValidOrientation(
                    outputOrientation)
            && CNMLTransformOutputPageInfo.NupNums.isValidNupNum(outputNupNum)
            && CNMLTransformOutputPageInfo.FeedDirections.isValidFeedDirection(feedDirection)
            && CNMLTransformOutputPageInfo.NupOrientations.isValidNupOrientation(nupOrientation)) {
            final int[] nupProperty = nativeCnmlTransformGetOutputPageNupInfoWithFeedDir(
                    outputNupNum,
                    outputOrientation,
                    feedDirection,
                    nupOrientation);
            if (nupProperty != null && nupProperty.length == NUP_INFO_LENGTH) {
                // Index 0 (ROW_INDEX) is the row count.
                row = nupProperty[ROW_INDEX];
            }
            AppLog.logClassCall(2,
                    CNMLTransformCoordinater.class, "getNupRow",
                    "row = " + row);
        }
        return row;
    }

    /**
     * 入力画像の幅と高さから画像方向判断.
     * @param width 入力画像のwidth.
     * @param height 入力画像のheight.
     * @return 入力画像の画像方向.
     */
    public static int getInputOrientation(final int width, final int height) {
        // input image props
        final int inputOrientation = width >= height
                ? CNMLTransformInputPageInfo.InputOrientations.LANDSCAPE
                : CNMLTransformInputPageInfo.InputOrientations.PORTRAIT;
        // width >= height counts as landscape, so a 1000x1000 square gives LANDSCAPE (0) and
        // 800x1200 gives PORTRAIT (1). The sizes are not range-checked here; the other callers in
        // this class check that both are positive first.
        AppLog.logClassCall(2,
                    CNMLTransformCoordinater.class, "getInputOrientation",
                    "width = " + width
                        + ", height = " + height
                        + ", inputOrientation = " + inputOrientation);
        return inputOrientation;
    }

    /**
     * 入力画像のEXIFから変換後の画像方向判断.
     * @param width 入力画像のwidth.
     * @param height 入力画像のheight.
     * @param exifOrientation 入力画像のEXIFから判断した画像方向.
     * @param outputNupNum 面付け数.
     * @param outputPageOrientation 出力画像の給紙方向.
     * @return 出力画像の画像方向.
     */
    public static int getOutputPageInfoOrientation(
            final int width,
            final int height,
            final int exifOrientation,
            final int outputNupNum,
            final int outputPageOrientation) {
        AppLog.logClassCall(2,
                    CNMLTransformCoordinater.class, "getOutputPageInfoOrientation",
                    "width = " + width + ", height = " + height
                        + ", exifOrientation = " + exifOrientation
                            + ", nupNum = " + outputNupNum
                            + " pageOrientation = " + outputPageOrientation);
        // PAGE_ORIENTATION_PORTRAIT (0) is the fallback when any check fails.
        int orientation =
          CNMLTransformOutputPageInfo.OutputOrientations.PAGE_ORIENTATION_PORTRAIT;
        // outputPageOrientation is tested against PageOrientations.values (-1, 0, 1) directly,
        // since that class has no isValid helper. The size and EXIF range checks are the same as
        // in getNupOrientation.
        if (width > 0 && height > 0
              && exifOrientation >= 0 && exifOrientation <= 8
              && CNMLTransformOutputPageInfo.NupNums.isValidNupNum(outputNupNum)
              && CNMLTransformOutputPageInfo.PageOrientations.values.contains(outputPageOrientation)) {
            // Example: an 800x1200 image with EXIF 6, a 4-up layout and page orientation 0 calls
            // the native routine with (1 = PORTRAIT, 6, 4, 0).
            orientation = nativeCnmlTransformGetOutputPageInfoOrientation(getInputOrientation(width, height),
                                                                          exifOrientation == 0 ? 1 : exifOrientation,
                                                                          outputNupNum,
                                                                          outputPageOrientation);
            AppLog.logClassCall(2,
                        CNMLTransformCoordinater.class, "getOutputPageInfoOrientation",
                        "outputOrientation = " + orientation);
        }
        return orientation;
    }
}
