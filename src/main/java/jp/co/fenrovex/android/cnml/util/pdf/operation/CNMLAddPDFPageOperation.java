package jp.co.fenrovex.android.cnml.util.pdf.operation;

import android.graphics.BitmapFactory;

import app.cache.task.CancelableTask;
import app.log.AppLog;
import app.service.model.PageSettings;

import jp.co.fenrovex.android.cnml.common.CNMLUtil;
import jp.co.fenrovex.android.cnml.util.pdf.CNMLPDFCreator;

/**
 * PDF페이지추가Operation
 */
public class CNMLAddPDFPageOperation extends CancelableTask {
    
    /** JPEG type (jpeg) */
    public static final int JPEGTOPDF_JPEGTYPE_JPEG = 0;
    
    /** Color type: COLOR */
    public static final int JPEGTOPDF_COLORTYPE_COLOR = 0;
    /** Color type: GRAY */
    public static final int JPEGTOPDF_COLORTYPE_GRAY = 1;

    /** Rotation type: 0° */
    public static final int JPEGTOPDF_ROTATE_0 = 0;
    /** Rotation type: 90° */
    public static final int JPEGTOPDF_ROTATE_90 = 1;
    /** Rotation type: 180° */
    public static final int JPEGTOPDF_ROTATE_180 = 2;
    /** Rotation type: 270° */
    public static final int JPEGTOPDF_ROTATE_270 = 3;
    
    /** Bit per component 8bit */
    public static final int BIT_PER_COMPONENT_8 = 8;
    
    /** DPI 72 */
    public static final double DPI_72 = 72;
    
    /**
     * 印刷ページ設定
     */
    private final PageSettings mPageSetting;
    
    /**
     * この処理のノティファイ受信先
     */
    private PageOperationListener mReceiver = null;

    /**
     * PDF作成Nativeのクラスのオブジェクト
     */
    private final Object mNativeObject;

    /**
     * ネイティブライブラリの読み込み.
     */
    static {

        System.loadLibrary("mscan");
    }

    /**
     * PDF-Page add process.<br>
     *  Convert imagefile to PDFPage.
     * 
     * @param aNativeObject PDF creater class object
     * @param aPageSetting page file path and page setting.
     */
    public CNMLAddPDFPageOperation(Object aNativeObject, PageSettings aPageSetting) {
        mNativeObject = aNativeObject;
        mPageSetting = aPageSetting;
    }
    
    /**
     * PDF作成結果を通知するコールバック
     */
    public interface PageOperationListener {
        /**
         * PDF-Start Page Result.
         * 
         * @param invoker Operation
         * @param resultCode Result code
         * @param pageSetting external info
         */
        public void addPDFPageOperationStartNotify(
            CNMLAddPDFPageOperation invoker, int resultCode, PageSettings pageSetting);

        /**
         * PDF-Finish Page Result.
         * 
         * @param invoker Operation
         * @param resultCode Result code
         * @param pageSetting external info
         */
        public void addPDFPageOperationFinishNotify(
            CNMLAddPDFPageOperation invoker, int resultCode, PageSettings pageSetting);
    }

    /**
     * Get color type for JNI.
     * 
     * @return color type
     */
    private int getJNIColorType() {
        int jpegPDFColorType;
        switch (mPageSetting.colorType) {
            case 0:
                jpegPDFColorType = JPEGTOPDF_COLORTYPE_COLOR;
                break;
            case 1:
                jpegPDFColorType = JPEGTOPDF_COLORTYPE_GRAY;
                break;
            default:
                jpegPDFColorType = JPEGTOPDF_COLORTYPE_COLOR;
                break;
        }
        return jpegPDFColorType;
    }

    /**
     *  Get JPEG type for JNI.
     * 
     * @return JPEG type
     */
    private int getJNIJpegType() {
        int jpegPDFJpegType;
        switch (mPageSetting.jpegType) {
            case 0:
                jpegPDFJpegType = JPEGTOPDF_JPEGTYPE_JPEG;
                break;
                
            default:
                jpegPDFJpegType = JPEGTOPDF_JPEGTYPE_JPEG;
                break;
        }
        return jpegPDFJpegType;
    }

    /**
     * Get rotation type for JNI.
     * 
     * @return rotation type
     */
    private int getJNIRotateType() {
        int jpegPDFRotateType;
        switch (mPageSetting.rotation) {
            case 0:
                jpegPDFRotateType = JPEGTOPDF_ROTATE_0;
                break;
            case 1:
                jpegPDFRotateType = JPEGTOPDF_ROTATE_90;
                break;
            case 2:
                jpegPDFRotateType = JPEGTOPDF_ROTATE_180;
                break;
            case 3:
                jpegPDFRotateType = JPEGTOPDF_ROTATE_270;
                break;
            default:
                jpegPDFRotateType = JPEGTOPDF_ROTATE_0;
                break;
        }
        return jpegPDFRotateType;
    }

    /**
     * 画像ファイルからページを追加する.
     *  
     */
    @Override
    public void run() {
        int errorCode = 0;

        if (!super.isCanceled()) {
            // 開始コールバック
            if (mReceiver != null) {
                mReceiver.addPDFPageOperationStartNotify(this, errorCode, mPageSetting);
            }
        }

        if (!super.isCanceled()) {
            double pageWidth = mPageSetting.pageWidth;
            double pageHeight = mPageSetting.pageHeight;
            double drawingOffsetX = 0;
            double drawingXOffsetY = 0;
            double drawingWidth = 0;
            double drawingHeight = 0;

            // ネイティブに画像ファイルをセットする PageSettingに保持しているJPEGファイルの
            // DPIなどの情報を設定する
            int pageDpi = mPageSetting.dpi;
            int colorType = getJNIColorType();
            int rotationType = getJNIRotateType();
            // １画素のビット数
            int bitPerComponent = BIT_PER_COMPONENT_8;
            // ファイルタイプ
            int jpegType = getJNIJpegType();
            // 画像ヘッダ情報の取得
            int imageWidth = 0;
            int imageHeight = 0;

            try {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                CNMLUtil.decodeImage(mPageSetting.filePath, options, false, null);
                imageWidth = options.outWidth;
                imageHeight = options.outHeight;
                
                if (imageWidth <= 0 || imageHeight <= 0 || pageDpi <= 0) {
                    // 画像情報の取得エラー
                    errorCode = 1;
                }
            } catch (OutOfMemoryError e) {
                // メモリ不足エラー
                errorCode = 33956096;
                AppLog.logError(this, "run", "BitmapFactory.Options decodeImage Memory full error errorCode:"
                    + errorCode);
            }

            if (!super.isCanceled()) {
                if (errorCode == 0) {
                    if ((pageWidth <= 0) || (pageHeight <= 0)) {
                        // pageWidth/Heightが未設定の場合は画像の解像度で計算
                        drawingWidth = imageWidth;
                        drawingHeight = imageHeight;
                    } else {
                        // pageWidth/Heightが設定されている場合はPDFを書き込むドロー位置とサイズを計算する
                        // PDFの座標系は物理座標なので1インチ(72px)基準
                        // 1インチ=DPI(72)
                        // x[px],dpiとするとx*72/dpi[PDF座標]
                        drawingWidth = imageWidth / (double) pageDpi * DPI_72;
                        drawingHeight = imageHeight / (double) pageDpi * DPI_72;

                        if ((pageWidth < drawingWidth) || (pageHeight < drawingHeight)) {
                            // 画像が大きい場合はページに収まるようにする(アスペクト比は保つ)
                            // 幅方向がページに収まるようにするスケール
                            double whRatio = pageWidth / drawingWidth;
                            // 高さ方向がページに収まるようにするスケール
                            double hhRatio = pageHeight / drawingHeight;
                            // スケールが調整された幅と高さ
                            double adjHw = drawingWidth * Math.min(whRatio, hhRatio);
                            double adjHh = drawingHeight * Math.min(whRatio, hhRatio);

                            drawingWidth = adjHw;
                            drawingHeight = adjHh;
                        }

                        // 画像をページ中心に配置する用にオフセット指定をする
                        drawingXOffsetY = (pageHeight - drawingHeight) / 2;
                        drawingOffsetX = (pageWidth - drawingWidth) / 2;
                    }

                    errorCode =
                        CNMLPDFCreator.convertResultFromJpeg2PdfResult(nativeCnmlPDFStartPage(mNativeObject,
                                imageWidth, imageHeight, drawingWidth, drawingHeight, drawingOffsetX,
                                drawingXOffsetY, pageWidth, pageHeight, pageDpi, colorType, bitPerComponent,
                                rotationType, jpegType));
                }
            }
            
            if (!super.isCanceled()) {
                if (errorCode == 0) {
                    // ファイル書き込み
                    int nativeError = nativeCnmlWriteJpegData(mNativeObject, mPageSetting.filePath);
                    errorCode = CNMLPDFCreator.convertResultFromJpeg2PdfResult(nativeError);
                    
                    if (!super.isCanceled()) {
                        if (errorCode == 0) {
                            // ページの終了処理
                            errorCode = CNMLPDFCreator.convertResultFromJpeg2PdfResult(
                                nativeCnmlPDFEndPage(mNativeObject));
                        }
                    }
                    AppLog.logError(this, "run", "native error errorCode:" + nativeError);
                }
            }
        } // endif
        
        if (super.isCanceled()) {
            // キャンセル
            errorCode = 33948416;
        }
        
        // 終了コールバック
        if (mReceiver != null) {
            mReceiver.addPDFPageOperationFinishNotify(this, errorCode, mPageSetting);
        }
    }

    /**
     * PDFページ作成開始.
     *
     * @param pdfCreatorNativeObject PDF creator interface.
     * @param imageWidth image width
     * @param imageHeight image height
     * @param drawingWidth drawing width
     * @param drawingHeight drawing height
     * @param drawingXOffset draw x position
     * @param drawingYOffset draw y position
     * @param pageWidth drawing area width
     * @param pageHeight drawing area height
     * @param imageDpi image dpi
     * @param colorType color type
     * @param bitPerComponent bit per component
     * @param rotationType rotation type
     * @param jpegType image file type
     * @return native result code
     */
    public native int nativeCnmlPDFStartPage(Object pdfCreatorNativeObject, int imageWidth, int imageHeight,
        double drawingWidth, double drawingHeight, double drawingXOffset, double drawingYOffset, double pageWidth,
        double pageHeight, int imageDpi, int colorType, int bitPerComponent, int rotationType, int jpegType);

    /**
     * PDFにイメージデータを書き込み
     * 
     * @param pdfCreatorNativeObject PDF creator interface.
     * @param imagePath JPEG data path.
     * @return native result code
     */
    public native int nativeCnmlWriteJpegData(Object pdfCreatorNativeObject, String imagePath);

    /**
     * PDFにページの終了処理
     * 
     * @param pdfCreatorNativeObject PDF creator interface.
     * @return native result code
     */
    public native int nativeCnmlPDFEndPage(Object pdfCreatorNativeObject);
    
    /**
     * このPDF作成処理のノティファイ受信先を設定する
     * 
     * @param aPageOperationListener このPDF作成処理のノティファイ受信先
     */
    public void setReceiver(PageOperationListener aPageOperationListener) {
        mReceiver = aPageOperationListener;
    }
}
