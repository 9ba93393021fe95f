/*
 * Turns a PDF render request into a single native call and relays the native library's
 * notifications back to the caller. The constructors require non-null arguments and store them.
 * After that, startRender sends PDF targets to renderPDF, which reads the settings objects and
 * flattens them into primitives, filling in defaults where optional parts such as PrintSize,
 * Finishing, NupLayout or TrimmingBox are null. Enum settings become integer codes through the
 * nested EnumMap classes and GenieDefine.OutputFormatUtil. During the call, the native side
 * invokes renderNotifyCallback, which forwards to the caller's NotifyCallback. The returned int
 * array is kept so getErrorCodes can read it after startRender.
 */
package jp.co.fenrovex.android.genie;

import android.content.Context;
import android.content.res.AssetManager;

import java.nio.ByteBuffer;
import java.util.EnumMap;

/**
 * nativeレンダリングライブラリ(genie)を呼び出すためのクラス.
 * <p>
 * 現在は、PDFタイプのレンダリング対象のみ処理する.
 */
public class GenieRender {
    /**
     * Null until renderPDF runs. It is then set to a three-element placeholder, and on success it
     * is replaced by the array the native call returns. Element 0 is the result code that
     * renderPDF returns.
     */
    private int[] errorCodes_;

    private Context appContext_;

    /**
     * Never null once the constructor finishes, so renderNotifyCallback can dereference it without
     * a check.
     */
    private NotifyCallback notifyCallback_;

    private RenderTarget renderTarget_;
    private RenderSettings renderSettings_;
    private ResourceInAssets resourceInAssets_;
    private UserSettings userSettings_;

    static {
        // Runs once when the class is initialised, before any instance can call a native method.
        // If the library cannot be loaded, class initialisation fails with UnsatisfiedLinkError.
        System.loadLibrary("genie");
    }

    /**
     * The argument order and types must match the native function exactly. Each enum argument is
     * sent as its integer index from the maps below or from OutputFormatUtil, not as the enum
     * itself.
     */
    private native int[] jniStartRenderPDF(String inputFile,
                                           java.lang.String password,
                                           int outputFormat,
                                           int mediaShortEdge,
                                           int mediaLongEdge,
                                           int outputOrientation,
                                           boolean autoRotate,
                                           boolean paperFitting,
                                           int dpiOfPrintSize,
                                           String pageRange,
                                           int horizontalBand,
                                           int rollPaperWidthPixel,
                                           boolean paperSaving,
                                           int rotation180,
                                           boolean isReverse,
                                           int mNumPages,
                                           String[] fontFileName,
                                           AssetManager tempAssetManager,
                                           int memoryUpperLimit,
                                           String iccRgbFileName,
                                           String iccCmykFileName,
                                           int updateProgressStep,
                                           int nup,
                                           int outputNupOrder,
                                           double centerMarginValueForA,
                                           double centerMarginValueForB,
                                           int offsetTopDrawingArea,
                                           int offsetBottomDrawingArea,
                                           int offsetLeftDrawingArea,
                                           int offsetRightDrawingArea,
                                           int jpegQuality);

    /**
     * Nativeから呼び出されるコールバック.
     * <p>
     * プラグイン側で設定したNotifyCallback::renderNotifyCallback()へそのまま渡す.
     * @param result コールバックの種類を区別する値
     * @param arg コールバック呼び出し時の引数(int型)
     * @param option 追加のオプションデータ
     * @param ostream 追加のストリームデータ
     * @param userdata コールバック引数
     * @return NotifyCallbackの戻り値
     */
    private boolean renderNotifyCallback(int result, int arg, int option, ByteBuffer ostream, Object userdata) {
        // All five arguments go through unchanged, and the callback's boolean goes back to the
        // native caller as this method's return value.
        boolean result2 = notifyCallback_.renderNotifyCallback(result, arg, option, ostream, userdata);
        return result2;
    }


    /**
     * PDFのレンダリングを実行する.
     * @return 0:正常終了<br>
     *         0以外の値: エラーコード
     */
    private int renderPDF() {

        int[] returnValue = null;
        try {
            // These placeholder codes are set before any setting is read. If an exception occurs
            // before the native result is assigned, the catch block returns errorCodes_[0],
            // GENIE_ERROR_RENDERING_FAILED (0x08000000), and the same array stays visible through
            // getErrorCodes.
            errorCodes_ = new int[3];
            errorCodes_[0] = GenieDefine.GENIE_ERROR_RENDERING_FAILED;
            errorCodes_[1] = 1;
            errorCodes_[2] = GenieDefine.GENIE_ERROR_EXCEPTION_OCCURED;

            PrintSize printSize = renderSettings_.getPrintSize();
            Finishing finishing = renderSettings_.getFinishing();

            // A null PrintSize is allowed. Each value derived from it then uses its default: both
            // media edges 0, orientation SAME_AS_INPUT, autoRotate true, paperFitting true, roll
            // width 0, paperSaving false, and no N-up layout or trimming box.
            NupLayout nupLayout = null;
            if (printSize != null) {
                nupLayout = printSize.getNupLayout();
            }
            TrimmingBox trimmingBox = null;
            if (printSize != null) {
                trimmingBox = printSize.getTrimmingBox();
            }

            String inputFilePath = renderTarget_.getPdfDocument().getFile().getAbsolutePath();
            String password = renderTarget_.getPdfDocument().getPassword();
            // The unboxed OutputFormat index runs from 0 to 4. If getOutputFormat returns null,
            // the map lookup yields null and unboxing throws NullPointerException. The catch block
            // turns this into GENIE_ERROR_RENDERING_FAILED.
            int outputFormat = GenieDefine.OutputFormatUtil.get(renderSettings_.getOutputFormat());
            int mediaShortEdge = 0;
            if (printSize != null) {
                mediaShortEdge = printSize.getMediaShortEdge();
            }
            int mediaLongEdge = 0;
            if (printSize != null) {
                mediaLongEdge = printSize.getMediaLongEdge();
            }

            /* 出力向き */
            GenieDefine.OutputOrientation outputOrientation;
            if (printSize != null) {
                outputOrientation = printSize.getOrientation();
            } else {
                outputOrientation = GenieDefine.OutputOrientation.ORIENTATION_SAME_AS_INPUT;
            }
            // Sends the orientation as an index, for example LANDSCAPE becomes 1. A null
            // orientation from PrintSize makes the lookup return null, so unboxing throws and the
            // render ends with the placeholder failure code.
            int OutputOrientationIndex = OutputOrientationIndexMap.indexByOrientation.get(outputOrientation);

            boolean autoRotate = true;
            if (printSize != null) {
                autoRotate = printSize.isAutoRotate();
            }
            boolean paperFitting = true;
            if (printSize != null) {
                paperFitting = printSize.isPaperFitting();
            }
            int dpiOfPrintSize = renderSettings_.getDpiOfPrintSize();
            String pageRange = renderSettings_.getPageRange();
            int horizontalBand = renderSettings_.getBandWidth();
            int rollPaperWidthPixel = 0;
            if (printSize != null) {
                rollPaperWidthPixel = printSize.getRollPaperWidthPixel();
            }
            boolean paperSaving = false;
            if (printSize != null) {
                paperSaving =  printSize.isPaperSaving();
            }
            GenieDefine.OutputRotation180 rotation180;
            if (finishing != null) {
                rotation180 = finishing.getOutputRotation180();
            } else {
                rotation180 = GenieDefine.OutputRotation180.ROTATION_180_NONE;
            }
            // A missing Finishing gives ROTATION_180_NONE, which is code 0; the other rotations
            // map to 1 to 3.
            int outputRotate180 = OutputRotation180IndexMap.indexByRotation.get(rotation180);
            boolean isReverse = false;
            if (finishing != null) {
                isReverse = finishing.isReverse();
            }
            int mNumPages = renderTarget_.getPdfDocument().getNumPages();
            String[] fontFileName = null;
            if (resourceInAssets_ != null) {
                fontFileName = resourceInAssets_.getFontFileNames();
            }
            AssetManager tempAssetManager = null;
            if (resourceInAssets_ != null) {
                tempAssetManager = resourceInAssets_.getAssetManager();
            }
            // The five-argument constructor supplies new UserSettings(0), so userSettings_ is
            // never null here.
            int memoryUpperLimit = userSettings_.getMemoryLimit();
            String iccRgbFileName = resourceInAssets_.getIccRgb();
            String iccCmykFileName = resourceInAssets_.getIccCmyk();
            int updateProgressStep = userSettings_.getIntervalOfUpdateProgress();
            // With no N-up layout, nup is 1 and the order is -1. The value -1 lies outside the 0
            // to 7 range that NupOrderIndexMap produces, so it serves as the no-order case.
            int nup = 1;
            if (nupLayout != null) {
                nup = nupLayout.getNup();
            }
            int outputNupOrder = -1;
            if (nupLayout != null) {
                GenieDefine.NupOrder nupOrder = nupLayout.getOrder();
                outputNupOrder = NupOrderIndexMap.indexByOrder.get(nupOrder);
            }
            // The X margin goes to the native parameter centerMarginValueForA and the Y margin to
            // centerMarginValueForB. getCenterMargin is dereferenced without a null check whenever
            // a layout exists.
            double centerMarginValueForV = 0;
            if (nupLayout != null) {
                centerMarginValueForV = nupLayout.getCenterMargin().getCenterMarginX();
            }
            double centerMarginValueForH = 0;
            if (nupLayout != null) {
                centerMarginValueForH = nupLayout.getCenterMargin().getCenterMarginY();
            }
            // Each of the four drawing-area offsets is 0 when no trimming box was given.
            int offsetTopDrawingArea = 0;
            if (trimmingBox != null) {
                offsetTopDrawingArea = trimmingBox.getOffsetTop();
            }
            int offsetBottomDrawingArea = 0;
            if (trimmingBox != null) {
                offsetBottomDrawingArea = trimmingBox.getOffsetBottom();
            }
            int offsetLeftDrawingArea = 0;
            if (trimmingBox != null) {
                offsetLeftDrawingArea = trimmingBox.getOffsetLeft();
            }
            int offsetRightDrawingArea = 0;
            if (trimmingBox != null) {
                offsetRightDrawingArea = trimmingBox.getOffsetRight();
            }
            int jpegQuality = renderSettings_.getJpegQuality();
            returnValue = this.jniStartRenderPDF(
                    inputFilePath,
                    password,
                    outputFormat,
                    mediaShortEdge,
                    mediaLongEdge,
                    OutputOrientationIndex,
                    autoRotate,
                    paperFitting,
                    dpiOfPrintSize,
                    pageRange,
                    horizontalBand,
                    rollPaperWidthPixel,
                    paperSaving,
                    outputRotate180,
                    isReverse,
                    mNumPages,
                    fontFileName,
                    tempAssetManager,
                    memoryUpperLimit,
                    iccRgbFileName,
                    iccCmykFileName,
                    updateProgressStep,
                    nup,
                    outputNupOrder,
                    centerMarginValueForV,
                    centerMarginValueForH,
                    offsetTopDrawingArea,
                    offsetBottomDrawingArea,
                    offsetLeftDrawingArea,
                    offsetRightDrawingArea,
                    jpegQuality);
            // This line runs only after the native call has returned. The native array therefore
            // replaces the placeholder only when no exception occurred.
            errorCodes_ = returnValue;
        } catch (Exception e) {
            // An exception can reach this point only after the placeholder array exists, so this
            // returns errorCodes_[0] (RENDERING_FAILED). The NO_MEMORY branch covers the case
            // where the placeholder itself was never created.
            if (errorCodes_ == null || errorCodes_.length == 0) {
                return GenieDefine.GENIE_ERROR_NO_MEMORY;
            } else {
                return errorCodes_[0];
            }
        }
        // A null or empty native result counts as GENIE_ERROR_NO_MEMORY (0x05000000). In that case
        // errorCodes_ has already been set to that null or empty array. Otherwise element 0 is
        // returned, and 0 means GENIE_SUCCESS.
        if (returnValue == null || returnValue.length == 0) {
            return GenieDefine.GENIE_ERROR_NO_MEMORY;
        }
        return returnValue[0];

    }
    /**
     * 本クラスのコンストラクタ.
     * <p>
     * 各パラメーターを取得する.
     * @param context アプリケーションコンテキスト
     * @param callback プラグインが実装するコールバック
     * @param target 処理対象のファイル情報
     * @param settings 出力設定
     * @param resource アセット内のリソース(NULLは非許容).
     * @exception IllegalArgumentException パラメーターInvalidの場合に発生する.
     */
    public GenieRender(final Context context,
                       final NotifyCallback callback,
                       final RenderTarget target,
                       final RenderSettings settings,
                       final ResourceInAssets resource) {
        // Delegates to the six-argument constructor, so all the same null checks apply.
        this(context, callback, target, settings, resource, new UserSettings(0));
    }


    /**
     * <p>
     * 各パラメーター項目を取得する.
     * @param context アプリケーションコンテキスト
     * @param callback プラグインが実装するコールバック
     * @param target 処理対象のファイル情報
     * @param settings 出力設定
     * @param resource アセット内のリソース(NULLは非許容).
     * @param userSettings ユーザーにより指定される情報.
     * @exception IllegalArgumentException Invalid parameterの場合に発生する.
     */
    public GenieRender(final Context context,
                       final NotifyCallback callback,
                       final RenderTarget target,
                       final RenderSettings settings,
                       final ResourceInAssets resource,
                       final UserSettings userSettings) {

        // The checks run in parameter order, so the first null argument determines the exception
        // message. No field is assigned until every check passes.
        if (context == null) {
            throw new IllegalArgumentException("Invalid application context");
        }
        if (callback == null) {
            throw new IllegalArgumentException("Invalid notify callback");
        }
        if (target == null) {
            throw new IllegalArgumentException("Invalid render target");
        }
        if (settings == null) {
            throw new IllegalArgumentException("Invalid render settings");
        }
        if (resource == null) {
            throw new IllegalArgumentException("Invalid resource in assets");
        }
        if (userSettings == null) {
            throw new IllegalArgumentException("Invalid User settings");
        }

        appContext_ = context;
        notifyCallback_ = callback;
        renderTarget_ = target;
        renderSettings_ = settings;
        resourceInAssets_ = resource;
        userSettings_ = userSettings;

    }

    /**
     * レンダリング結果のエラーコード配列を返す.
     * @return エラーコード配列(先頭要素が結果コード)
     */
    public int[] getErrorCodes() {
        // Returns the stored array itself, which is null if no PDF render has run yet.
        return errorCodes_;
    }

    /**
     * レンダリングを開始する. PDFターゲット以外は何もしない.
     * @return 0:正常終了<br>
     *         0以外の値: エラーコード
     */
    public int startRender() {
        // A target that is not a PDF returns 0, the same value as GENIE_SUCCESS, and leaves
        // errorCodes_ unchanged. The caller cannot tell this case from a successful render by the
        // return value alone.
        if (renderTarget_.isPDFTarget()) {
            return renderPDF();
        }
        return 0;
    }

    /**
     * Fixes the integer code that the native call receives for each NupOrder. The codes follow the
     * enum's declaration order from 0 to 7, but they are stated explicitly, so reordering the enum
     * does not change what is sent.
     */
    public static class NupOrderIndexMap {
        private static final int IDX_ORDER_2UP_TOP_TO_BOTTOM = 0 ;
        private static final int IDX_ORDER_2UP_BOTTOM_TO_TOP = 1;
        private static final int IDX_ORDER_2UP_RIGHT_TO_LEFT = 2;
        private static final int IDX_ORDER_2UP_LEFT_TO_RIGHT = 3;
        private static final int IDX_ORDER_NUP_LEFTTOP_TO_RIGHT = 4;
        private static final int IDX_ORDER_NUP_LEFTTOP_TO_BOTTOM = 5;
        private static final int IDX_ORDER_NUP_RIGHTTOP_TO_LEFT = 6;
        private static final int IDX_ORDER_NUP_RIGHTTOP_TO_BOTTOM = 7;
        public static EnumMap<GenieDefine.NupOrder, Integer> indexByOrder;
        static {
            indexByOrder = new EnumMap<>(GenieDefine.NupOrder.class);
            indexByOrder.put(GenieDefine.NupOrder.ORDER_2UP_TOP_TO_BOTTOM, IDX_ORDER_2UP_TOP_TO_BOTTOM);
            indexByOrder.put(GenieDefine.NupOrder.ORDER_2UP_BOTTOM_TO_TOP, IDX_ORDER_2UP_BOTTOM_TO_TOP);
            indexByOrder.put(GenieDefine.NupOrder.ORDER_2UP_RIGHT_TO_LEFT, IDX_ORDER_2UP_RIGHT_TO_LEFT);
            indexByOrder.put(GenieDefine.NupOrder.ORDER_2UP_LEFT_TO_RIGHT, IDX_ORDER_2UP_LEFT_TO_RIGHT);
            indexByOrder.put(GenieDefine.NupOrder.ORDER_NUP_LEFTTOP_TO_RIGHT, IDX_ORDER_NUP_LEFTTOP_TO_RIGHT);
            indexByOrder.put(GenieDefine.NupOrder.ORDER_NUP_LEFTTOP_TO_BOTTOM, IDX_ORDER_NUP_LEFTTOP_TO_BOTTOM);
            indexByOrder.put(GenieDefine.NupOrder.ORDER_NUP_RIGHTTOP_TO_LEFT, IDX_ORDER_NUP_RIGHTTOP_TO_LEFT);
            indexByOrder.put(GenieDefine.NupOrder.ORDER_NUP_RIGHTTOP_TO_BOTTOM, IDX_ORDER_NUP_RIGHTTOP_TO_BOTTOM);
        }
    }
    /**
     * Maps each OutputRotation180 value to the native code from 0 (none) to 3 (all pages).
     * renderPDF unboxes the result, so every enum constant must have an entry here.
     */
    public static class OutputRotation180IndexMap {
        private static final int IDX_ROTATION_180_NONE = 0;
        private static final int IDX_ROTATION_180_EVEN_PAGE = 1;
        private static final int IDX_ROTATION_180_ODD_PAGE = 2;
        private static final int IDX_ROTATION_180_ALL_PAGE = 3;
        public static EnumMap<GenieDefine.OutputRotation180, Integer> indexByRotation;
        static {
            indexByRotation = new EnumMap<>(GenieDefine.OutputRotation180.class);
            indexByRotation.put(GenieDefine.OutputRotation180.ROTATION_180_NONE, IDX_ROTATION_180_NONE);
            indexByRotation.put(GenieDefine.OutputRotation180.ROTATION_180_EVEN_PAGE, IDX_ROTATION_180_EVEN_PAGE);
            indexByRotation.put(GenieDefine.OutputRotation180.ROTATION_180_ODD_PAGE, IDX_ROTATION_180_ODD_PAGE);
            indexByRotation.put(GenieDefine.OutputRotation180.ROTATION_180_ALL_PAGE, IDX_ROTATION_180_ALL_PAGE);
        }
    }
    /**
     * Maps each OutputOrientation value to the native code from 0 to 2. SAME_AS_INPUT is 2, which
     * is also what renderPDF sends when there is no PrintSize.
     */
    public static class OutputOrientationIndexMap {
        private static final int IDX_ORIENTATION_PORTRAIT = 0;
        private static final int IDX_ORIENTATION_LANDSCAPE = 1;
        private static final int IDX_ORIENTATION_SAME_AS_INPUT = 2;
        public static EnumMap<GenieDefine.OutputOrientation, Integer> indexByOrientation;
        static {
            indexByOrientation = new EnumMap<>(GenieDefine.OutputOrientation.class);
            indexByOrientation.put(GenieDefine.OutputOrientation.ORIENTATION_PORTRAIT, IDX_ORIENTATION_PORTRAIT);
            indexByOrientation.put(GenieDefine.OutputOrientation.ORIENTATION_LANDSCAPE, IDX_ORIENTATION_LANDSCAPE);
            indexByOrientation.put(GenieDefine.OutputOrientation.ORIENTATION_SAME_AS_INPUT, IDX_ORIENTATION_SAME_AS_INPUT);
        }
    }
}
