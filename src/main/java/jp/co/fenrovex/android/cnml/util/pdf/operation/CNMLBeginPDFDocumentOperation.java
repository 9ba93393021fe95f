package jp.co.fenrovex.android.cnml.util.pdf.operation;

import app.cache.task.CancelableTask;
import app.service.model.ServiceInfo;

import jp.co.fenrovex.android.cnml.util.pdf.CNMLPDFCreator;

/**
 * PDF作成開始Operation
 */
public class CNMLBeginPDFDocumentOperation extends CancelableTask {
    
    /**
     * 必要なドキュメント設定
     */
    private final ServiceInfo mDocumentSetting;

    /**
     * この処理のノティファイ受信先
     */
    private BeginDocumentListener mReceiver = null;
    
    /**
     * nativeObject.
     * <p>
     * PDFクリエーターインターフェイス
     * </p>
     */
    private final Object mNativeObject;
    
    /**
     * ネイティブライブラリの読み込み.
     */
    static {

        System.loadLibrary("mscan");
    }
    /**
     * コンストラクタ.
     * @param aNativeObject PDF作成ライブラリのオブジェクト
     * @param aDocumentSetting PDF作成開始に必要なドキュメント設定
     */
    public CNMLBeginPDFDocumentOperation(Object aNativeObject, ServiceInfo aDocumentSetting) {
        super();
        mNativeObject = aNativeObject;
         mDocumentSetting = aDocumentSetting;
    }
    
    /**
     * PDF作成結果を通知するコールバック
     */
    public interface BeginDocumentListener {
        /**
         * 開始結果通知.
         * @param invoker Operation
         * @param resultCode Result code
         * @param documentSetting document setting
         */
        public void beginPDFDocumentOperationFinishNotify(
            CNMLBeginPDFDocumentOperation invoker, int resultCode, ServiceInfo documentSetting);
    }

    
    @Override
    public void run() {
        int resultCode = -1;
        if (!super.isCanceled()) {
            // ドキュメントが開始する際に必要(システムのタイトルなど)な情報をセットする
            String systemName = mDocumentSetting.serviceLabel;
            String resultUrl = mDocumentSetting.serviceUrl;
    
            resultCode =
                CNMLPDFCreator.convertResultFromJpeg2PdfResult(nativeCnmlPDFStartDoc(mNativeObject,
                        systemName, resultUrl));
        }

        if (super.isCanceled()) {
            // キャンセル
            resultCode = 2;
        }
        // コールバック
        if (mReceiver != null) {
            mReceiver.beginPDFDocumentOperationFinishNotify(this, resultCode, mDocumentSetting);
        }
    }

    /**
     * PDFドキュメント作成開始.
     *
     * @param pdfCreatorNativeObject PDF creator interface.
     * @param systemName Title parameter for output document.
     * @param resultUrl result url
     * @return native result code
     */
    public native int nativeCnmlPDFStartDoc(Object pdfCreatorNativeObject, String systemName, String resultUrl);


    /**
     * PDF作成結果の通知先を設定する.
     * @param aBeginDocumentListener PDF作成開始結果の通知先
     */
    public void setReceiver(BeginDocumentListener aBeginDocumentListener) {
        mReceiver = aBeginDocumentListener;
    }
}
