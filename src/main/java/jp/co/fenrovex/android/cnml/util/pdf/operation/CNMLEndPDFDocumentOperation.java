/*
 * Ends a PDF document through the native creator as a cancelable task. run ends the document,
 * closes it only if that step succeeded and the task is still not canceled, then sends one result
 * code to the receiver. The receiver must be set before run ends.
 */
package jp.co.fenrovex.android.cnml.util.pdf.operation;

import app.cache.task.CancelableTask;
import app.log.AppLog;

import jp.co.fenrovex.android.cnml.util.pdf.CNMLPDFCreator;

/**
 * PDF作成終了Operation
 */
public class CNMLEndPDFDocumentOperation extends CancelableTask {
    
    /**
     * この処理のノティファイ受信先
     */
    private EndDocumentListener mReceiver = null;
    
    /**
     * 引数で受け取るnativeObject.
     * <p>
     * PDFクリエーターインターフェイス
     * </p>
     */
    private final Object mNativeObject;
    
    
    /**
     * ネイティブライブラリの読み込み.
     */
    static {

        // Runs when the class loads, so the native methods below are linked before run calls them.
        System.loadLibrary("mscan");
    }
    
    /**
     * コンストラクタ.
     * @param aNativeObject PDF作成ライブラリのオブジェクト
     */
    public CNMLEndPDFDocumentOperation(Object aNativeObject) {
        super();
        mNativeObject = aNativeObject;
    }
    
    /**
     * PDF作成結果を通知するコールバック
     */
    public interface EndDocumentListener {
        /**
         * 終了結果通知.
         * @param invoker Operation
         * @param resultCode Result code
         */
        public void endPDFDocumentOperationFinishNotify(CNMLEndPDFDocumentOperation invoker, int resultCode);
    }
    
    @Override
    public void run() {
        // Never reaches the receiver as is: it is overwritten by the native result or by the
        // cancel code.
        int resultCode = 0;
        if (!super.isCanceled()) {
            // ドキュメント終了処理の実施
            int nativeError = nativeCnmlPDFEndDoc(mNativeObject);
            // The check below treats 0 from this conversion as success.
            resultCode = CNMLPDFCreator.convertResultFromJpeg2PdfResult(nativeError);
            
            // Operationがキャンセルされていない場合
            if (!super.isCanceled()) {
                // If ending the document fails, the close call is skipped and the error code is
                // returned.
                if (resultCode == 0) {
                    // PDFをクローズする
                    nativeCnmlPDFClose(mNativeObject);
                }
            }
            AppLog.logError(this, "run", "native error errorCode:" + resultCode);
        }

        // Checked again after the native calls, so a cancel during them replaces even a success
        // code with 2.
        if (super.isCanceled()) {
            // キャンセル
            resultCode = 2;
        }
        // With no receiver set, the result is dropped.
        if (mReceiver != null) {
            mReceiver.endPDFDocumentOperationFinishNotify(this, resultCode);
        }
    }

    /**
     * PDFを閉じる.
     * 
     * @param pdfCreatorNativeObject PDF creator interface.
     */
    public native void nativeCnmlPDFClose(Object pdfCreatorNativeObject);


    /**
     * PDFドキュメント作成終了.
     * 
     * @param pdfCreatorNativeObject PDF creator interface.
     * @return native result code
     */
    public native int nativeCnmlPDFEndDoc(Object pdfCreatorNativeObject);
    
    /**
     * PDF作成結果の通知先を設定する.
     * @param aEndDocumentListener PDF作成終了結果の通知先
     */
    public void setReceiver(EndDocumentListener aEndDocumentListener) {
        // Replaces any earlier receiver.
        mReceiver = aEndDocumentListener;
    }

}
