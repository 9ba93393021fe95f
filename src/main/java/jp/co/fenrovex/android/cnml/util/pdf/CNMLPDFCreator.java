/*
 * Drives a native JPEG-to-PDF library: openDocument obtains a native handle and queues a begin
 * operation, addPage checks each PageSettings and queues an add-page operation, and closeDocument,
 * or cancel after cancelling pending futures, queues an end operation. Every operation goes to
 * TaskExecutor under the key "PDFCreatorOperation", whose concurrency openDocument sets to 1 when
 * that table exists. The operations report back through the listener methods here, which store
 * each result in mPdfOperationResult and forward it to the PDFCreatorListener. Synchronous calls
 * wait on the Future and return that stored value. A non-null mNativeObject marks the document as
 * open.
 */
package jp.co.fenrovex.android.cnml.util.pdf;

import app.cache.task.TaskExecutor;
import app.log.AppLog;
import app.service.model.PageSettings;
import app.service.model.ServiceInfo;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import jp.co.fenrovex.android.cnml.util.pdf.operation.CNMLAddPDFPageOperation;
import jp.co.fenrovex.android.cnml.util.pdf.operation.CNMLBeginPDFDocumentOperation;
import jp.co.fenrovex.android.cnml.util.pdf.operation.CNMLEndPDFDocumentOperation;

/**
 * JpegをPDFに変換するAPIをラップする.
 */
public class CNMLPDFCreator implements
    CNMLBeginPDFDocumentOperation.BeginDocumentListener,
    CNMLAddPDFPageOperation.PageOperationListener,
    CNMLEndPDFDocumentOperation.EndDocumentListener {
    /**
     * PDF生成の経過を通知する.
     */
    public interface PDFCreatorListener {
        /**
         * ドキュメントを開始する操作の終了を通知する.
         * @param creator ドキュメントを開始した CNMLPDFCreator
         * @param errorCode 処理に失敗した場合のエラーコード
         */
        void onDocumentOpened(CNMLPDFCreator creator, int errorCode);
        /**
         * ドキュメントに1ページ分を追加する操作の開始を通知する.
         * @param creator 操作を開始した CNMLPDFCreator
         * @param pageNumber 追加するページ番号
         * @param callResult 処理結果
         */
        void onPageStarted(CNMLPDFCreator creator, int pageNumber, int callResult);
        /**
         * ドキュメントに1ページ分を追加する操作の終了を通知する.
         * @param creator ページを追加した CNMLPDFCreator
         * @param pageNumber 追加ページ番号
         * @param errorCode 処理に失敗した場合のエラーコード
         * @param setting 処理に使用した変換設定
         */
        void onPageFinished(CNMLPDFCreator creator, int pageNumber, int errorCode, PageSettings setting);
        /**
         * ドキュメントを閉じる操作の終了を通知する.
         * @param creator ドキュメントを閉じた CNMLPDFCreator
         * @param errorCode 処理に失敗した場合のエラーコード
         */
        void onDocumentClosed(CNMLPDFCreator creator, int errorCode);
    }

    /** JPEG to PDF でエラーが発生した場合の戻り値: 正常終了の場合. */
    public static final int JPEG2PDF_CNMS_NO_ERR = 0;
    /** JPEG to PDF でエラーが発生した場合の戻り値: 正常終了の場合(2). */
    public static final int JPEG2PDF_CNMS_NO_ERR_2 = 1;
    /** JPEG to PDF でエラーが発生した場合の戻り値: 汎用エラー発生. */
    public static final int JPEG2PDF_CNMS_ERR = -128;
    /** JPEG to PDF でエラーが発生した場合の戻り値: メモリ不足エラー発生(メモリフル). */
    public static final int JPEG2PDF_CNMS_MEMORYFULL_ERROR = -1;
    /** JPEG to PDF でエラーが発生した場合の戻り値: PDF作成時のエリア不足エラー発生(空き容量なし). */
    public static final int JPEG2PDF_CNMS_NOSPACE_ERR = -2;

    /**
     * May be null. Each callback copies it into a local and checks that local, so a
     * setReceiver(null) between the check and the call cannot cause a null dereference.
     */
    private PDFCreatorListener mReceiver = null;
    /**
     * Handle returned by nativeCnmlPDFOpen and passed to every operation. Non-null means open, and
     * the end-document callback resets it to null.
     */
    private Object mNativeObject = null;
    /**
     * Pages started since the last open or close. The start callback increments it before
     * notifying, so reported page numbers begin at 1.
     */
    private int mPageNumber = 0;

    /**
     * Futures of the operations queued since the last open, kept so cancel can cancel those still
     * pending. The list is cleared on a successful open and after cancel.
     */
    private ArrayList<Future<?>> mFutureList = new ArrayList<>();

    // PDF生成中の処理結果を記録する.
    private int mPdfOperationResult = 0;

    /**
     * 通知受信アダプタを設定する.
     * <li>このインスタンスの操作の進捗は、このインターフェイスによって通知されます。</li>
     * @param receiver 通知受信アダプタ
     */
    public void setReceiver(PDFCreatorListener receiver) {
        this.mReceiver = receiver;
    }

    /**
     * 1ページ分の情報を使ってPDFを作成する.
     * @param pageSetting PDF生成設定
     * @param isSynchronous 同期通信を行うか<br>
     * true  : 終了(失敗/タイムアウト/キャンセル)を待つ<br>
     * false : 待たない 。
     * @return 通信結果を返す。<br>
     * 他の値：エラーコード <br>
     * このインスタンスは既にクローズされている<br>
     * ファイル取得に失敗、指定ファイルがディレクトリ<br>
     * orientationに不正な値<br>
     * colorModeに不正な値<br>
     * copiesに不正な値<br>
     * scaleX又はscaleYに不正な値<br>
     * flagsに不正な値
     */
    public synchronized int addPage(PageSettings pageSetting, boolean isSynchronous) {
        // Starts as the argument-error code 33952000, which is returned for a null pageSetting and
        // for each invalid field checked below.
        int errorCode = 33952000;
        int checkResult = 0;

        // 引数エラーチェック
        if (pageSetting == null) {
            errorCode = 33952000;
            AppLog.logError(this, "addPage", "pageSetting == null");
        } else {
            // 状態エラーチェック(オープンしているかチェック)
            checkResult = this.isOpen() ? 0 : 33960197;
            // Pages can only be added between a successful openDocument and the end-document
            // callback; otherwise 33960197 is returned and nothing is queued.
            if (checkResult != 0) {
                errorCode = checkResult;
                AppLog.logError(this, "addPage", "this.isOpen() is false");
            } else {
                // 引数のエラーチェック
                checkResult = 0;

                // ファイル有無チェック
                if (pageSetting.filePath == null) {
                    // A null path counts as an argument error, unlike the file codes below:
                    // 33960194 for a missing path or a directory, and 33960200 for an unreadable
                    // file.
                    checkResult = 33952000;
                } else {
                    File pageFile = new File(pageSetting.filePath);
                    boolean isDir = pageFile.isDirectory();
                    boolean isExist = pageFile.exists();
                    boolean isCanRead = pageFile.canRead();

                    if (isDir || !isExist) {
                        checkResult = 33960194;
                    } else if (!isCanRead) {
                        checkResult = 33960200;
                    }
                }

                // flagsに不正な値が設定されている場合、エラーとする
                if ((checkResult == 0) && (pageSetting.flags != 0)) {
                    // Each later check runs only while checkResult is still 0, so the first
                    // failing check decides the returned code.
                    checkResult = 33952000;
                }

                // colorModeに不正な値が設定されている場合、エラーとする
                if (checkResult == 0) {
                    // colorMode must be 0 to 3, and orientation below must be 0 or 1. Any other
                    // value is an argument error.
                    if ((pageSetting.colorMode == 0) ||
                        (pageSetting.colorMode == 1) ||
                        (pageSetting.colorMode == 2) ||
                        (pageSetting.colorMode == 3)) {
                        // 処理なし
                    } else {
                        checkResult = 33952000;
                    }
                }

                // copieに不正な値が設定されている場合、エラーとする
                if ((checkResult == 0) && (pageSetting.copies <= 0)) {
                    // copies must be at least 1; 0 or a negative count fails.
                    checkResult = 33952000;
                }

                // orientationに不正な値が設定されている場合、エラーとする
                // (0または1のみ有効)
                if (checkResult == 0) {
                    if ((pageSetting.orientation == 0) ||
                        (pageSetting.orientation == 1)) {
                        // 処理なし
                    } else {
                        checkResult = 33952000;
                    }
                }

                // scaleX,scaleYに不正な値が設定されている場合、エラーとする
                if (checkResult == 0) {
                    // scaleX and scaleY must both be positive or both be non-positive. A mixed
                    // pair such as scaleX 2 with scaleY 0 fails, while both 0 passes.
                    if ((pageSetting.scaleX <= 0) && (pageSetting.scaleY > 0)) {
                        checkResult = 33952000;
                    } else if ((pageSetting.scaleX > 0) && (pageSetting.scaleY <= 0)) {
                        checkResult = 33952000;
                    } else {
                        // 処理なし
                    }
                }

                if (checkResult != 0) {
                    errorCode = checkResult;
                } else {
                    errorCode = 0;
                    // Reset before queuing so a synchronous caller reads what this page's
                    // callbacks store rather than a result left by an earlier operation.
                    this.mPdfOperationResult = 0;
                    CNMLAddPDFPageOperation pdfPageOperation = new CNMLAddPDFPageOperation(
                        this.mNativeObject, pageSetting
                    );
                    pdfPageOperation.setReceiver(this);
                    // Runs the add-page operation off this thread. Its start and finish callbacks
                    // update mPdfOperationResult and mPageNumber.
                    Future<?> future = TaskExecutor.submit("PDFCreatorOperation", pdfPageOperation);

                    // A null Future means the task was not queued: 33960198 is returned and also
                    // stored as the last result.
                    if (future == null) {
                        errorCode = 33960198;
                        this.mPdfOperationResult = errorCode;
                    } else {
                        // Recorded even for synchronous calls, so cancel can reach it.
                        this.mFutureList.add(future);
                        if (isSynchronous) {
                            try {
                                // After a failed wait, the result is whatever the callbacks stored
                                // so far, which may still be the 0 set above. An interrupted wait
                                // gives 33960198. Without waiting, 0 only means the page was queued.
                                future.get();
                            } catch (InterruptedException e) {
                                // 割り込み状態を復元する
                                Thread.currentThread().interrupt();
                                this.mPdfOperationResult = 33960198;
                            } catch (ExecutionException e) {
                                AppLog.logThrowable(e);
                            }

                            errorCode = this.mPdfOperationResult;
                        }
                    }
                }
            }
        }

        return errorCode;
    }

    /**
     * PDF作成処理(初期化)を行う.
     * @param docSetting PDFファイルの設定
     * @param isSynchronous 同期通信を行うか<br>
     * true  : 終了(失敗/タイムアウト/キャンセル)を待つ<br>
     * false : 待たない
     * @return 通信結果を返す。<br>
     * 他の値：エラーコード<br>
     * 指定ファイルのパス名が null<br>
     * 既にオープンしている<br>
     * ドキュメント作成ディレクトリが存在しない<br>
     * ドキュメント作成ディレクトリを使用できない
     */
    public synchronized int openDocument(final ServiceInfo docSetting, boolean isSynchronous) {
        // Starts as the argument-error code, which is returned for a null docSetting or for a null
        // serviceKey, serviceLabel or serviceUrl.
        int errorCode = 33952000;

        // 引数エラーチェック
        if (docSetting == null) {
            errorCode = 33952000;
            AppLog.logError(this, "openDocument", "documentSetting == null errorCode:" + errorCode);
        } else {
            // 状態エラーチェック(オープンしているかチェック)
            int checkResult = this.isOpen() ? 33960196 : 0;
            // Opening twice fails with 33960196. The cleanup at the end of this method skips that
            // code, so the document that is already open is not closed.
            if (checkResult != 0) {
                errorCode = checkResult;
                AppLog.logError(this, "openDocument", "this.isOpen() == true errorCode:" + errorCode);
            } else {
                // 引数のエラーチェック
                checkResult = 0;

                // ディレクトリの存在チェック
                if (docSetting.serviceKey == null) {
                    checkResult = 33952000;
                } else {
                    // serviceKey is the PDF file path. Its parent directory, resolved against the
                    // working directory when the path is relative, is created if needed and must
                    // then be a writable, searchable directory.
                    File directory = (new File(docSetting.serviceKey)).getAbsoluteFile().getParentFile();

                    // ディレクトリを作成
                    try {
                        // The return value of mkdirs is ignored, and the checks below decide
                        // instead: 33960192 when no directory exists, 33960193 when it lacks write
                        // or execute permission.
                        directory.mkdirs();
                    } catch (SecurityException e) {
                        // 例外処理は行わない
                        AppLog.logThrowable(e);
                    }

                    boolean isDir = directory.isDirectory();
                    boolean isExist = directory.exists();
                    boolean isCanWrite = directory.canWrite();
                    boolean isCanExecute = directory.canExecute();

                    if (!isDir || !isExist) {
                        checkResult = 33960192;
                    } else if (!isCanWrite || !isCanExecute) {
                        checkResult = 33960193;
                    }
                }

                // このサービスの表示名を指定しているかチェック
                if (checkResult == 0) {
                    if (docSetting.serviceLabel == null) {
                        checkResult = 33952000;
                    }
                }

                // このサービスのURLを指定しているかチェック
                if (checkResult == 0) {
                    if (docSetting.serviceUrl == null) {
                        checkResult = 33952000;
                    }
                }

                if (checkResult != 0) {
                    errorCode = checkResult;
                } else {
                    errorCode = 0;
                }
            }

            if (errorCode == 0) {
                // ネイティブ呼び出し cnmlPDFOpen
                this.mNativeObject = nativeCnmlPDFOpen(docSetting.serviceKey);
                // The native open reports its status separately. convertResultFromJpeg2PdfResult
                // maps it, so -2 becomes 33960199 and 0 stays 0.
                int intExError = this.nativeCnmlJPEGToPDFGetLastResult();
                errorCode = convertResultFromJpeg2PdfResult(intExError);
                AppLog.logError(this, "openDocument", "nativeCnmlPDFOpen error errorCode:" + intExError);
            }

            if (errorCode == 0) {
                // A new document restarts page numbering and drops futures left from any earlier
                // document before the begin operation is queued.
                this.mPageNumber = 0;
                this.mFutureList.clear();
                this.mPdfOperationResult = 0;
                // Sets the concurrency entry for the key used by every operation in this class to
                // 1, when TaskExecutor exposes that table after initialize.
                TaskExecutor.initialize();
                if (TaskExecutor.sConcurrencies != null) {
                    TaskExecutor.sConcurrencies.put("PDFCreatorOperation", 1);
                }

                CNMLBeginPDFDocumentOperation pdfDocumentOperation = new CNMLBeginPDFDocumentOperation(
                    this.mNativeObject, docSetting
                );
                pdfDocumentOperation.setReceiver(this);
                // With isSynchronous false, 0 is returned once the begin operation is queued, and
                // its outcome arrives through onDocumentOpened.
                Future<?> future = TaskExecutor.submit("PDFCreatorOperation", pdfDocumentOperation);

                if (future == null) {
                    errorCode = 33960198;
                    this.mPdfOperationResult = errorCode;
                } else {
                    this.mFutureList.add(future);
                    if (isSynchronous) {
                        try {
                            future.get();
                        } catch (InterruptedException e) {
                            // 割り込み状態を復元する
                            Thread.currentThread().interrupt();
                            this.mPdfOperationResult = 33960198;
                        } catch (ExecutionException e) {
                            AppLog.logThrowable(e);
                        }

                        errorCode = this.mPdfOperationResult;
                    }
                }
            }
        }

        // 失敗した場合は、既にオープンしていたケースを除きドキュメントを閉じる
        if ((errorCode != 0) && (errorCode != 33960196) && this.isOpen()) {
            // Any failure after a handle was created releases it by queuing an end operation,
            // whether the failure came from the native open, from queuing or from a synchronous
            // begin. With isSynchronous false, the handle stays set until the end callback runs.
            this.closeDocument(isSynchronous);
        }

        return errorCode;
    }

    /**
     * JPEG to PDF時のエラーコードを変換する.
     * @param errorCode 変換対象のエラーコード
     * @return 戻り値を返す。<br>
     * 0 : 正常動作<br>
     * 33956096 : メモリ不足<br>
     * 33960199 : PDF作成時のエリア不足<br>
     * 33960198 : その他のエラー
     */
    public static int convertResultFromJpeg2PdfResult(final int errorCode) {
        // Maps library statuses to this class's codes: 0 to 0, -2 to 33960199 and -1 to 33956096.
        // Every other value becomes 33960198, including JPEG2PDF_CNMS_NO_ERR_2 (1) and -128.
        int cnmlError;
        switch (errorCode) {
        case JPEG2PDF_CNMS_NO_ERR:
            cnmlError = 0;
            break;
        case JPEG2PDF_CNMS_NOSPACE_ERR:
            cnmlError = 33960199;
            break;
        case JPEG2PDF_CNMS_MEMORYFULL_ERROR:
            cnmlError = 33956096;
            break;
        default:
            cnmlError = 33960198;
            break;
        }

        return cnmlError;
    }

    /**
     * ドキュメントがオープンしているかを返す.
     * @return 結果を返す。<br>
     * true : オープンしている<br>
     * false : オープンしていない
     */
    private boolean isOpen() {
        // A null handle from nativeCnmlPDFOpen leaves the document not open.
        return this.mNativeObject != null;
    }

    /**
     * Called when an add-page operation begins. It increments the page counter before notifying,
     * so the first page added after opening is reported as page 1.
     */
    @Override
    public void addPDFPageOperationStartNotify(CNMLAddPDFPageOperation operation,
        int errorCode, PageSettings pageSetting) {
        this.mPdfOperationResult = errorCode;
        PDFCreatorListener receiver = this.mReceiver;
        this.mPageNumber = this.mPageNumber + 1;
        if (receiver != null) {
            receiver.onPageStarted(this, this.mPageNumber, errorCode);
        }
    }

    /**
     * Reports the current counter, which is the number given to onPageStarted when each start is
     * followed by its own finish.
     */
    @Override
    public void addPDFPageOperationFinishNotify(CNMLAddPDFPageOperation operation,
        int errorCode, PageSettings pageSetting) {
        this.mPdfOperationResult = errorCode;
        PDFCreatorListener receiver = this.mReceiver;
        if (receiver != null) {
            receiver.onPageFinished(this, this.mPageNumber, errorCode, pageSetting);
        }
    }

    /**
     * Stores the begin result that a synchronous openDocument returns, then forwards it to the
     * listener.
     */
    @Override
    public void beginPDFDocumentOperationFinishNotify(CNMLBeginPDFDocumentOperation operation,
        int errorCode, ServiceInfo docSetting) {
        this.mPdfOperationResult = errorCode;
        PDFCreatorListener receiver = this.mReceiver;
        if (receiver != null) {
            receiver.onDocumentOpened(this, errorCode);
        }
    }

    /**
     * 未処理の処理を取り消してJPEG to PDF ライブラリを初期化する.
     * @param isSynchronous 同期通信を行うか<br>
     * true  : 終了(失敗/タイムアウト/キャンセル)を待つ<br>
     * false : 待たない
     * @return 通信結果を返す。<br>
     * 他の値：エラーコード ファイルのクローズに失敗
     */
    public synchronized int cancel(boolean isSynchronous) {
        // cancel acts only on an open document; otherwise it returns 33960197 without touching the
        // queued futures.
        int errorCode = 0;

        // 状態エラーチェック(オープンしているかチェック)
        if (!this.isOpen()) {
            errorCode = 33960197;
            AppLog.logError(this, "closeDocument", "this.isOpen() is false");
        }

        if (errorCode == 0) {
            // cancel(true) interrupts a running operation and stops queued ones, and it has no
            // effect on futures already done. The end operation is queued afterwards to release
            // the handle, and clearing the list then also drops that end operation's Future.
            Iterator<Future<?>> iterator = this.mFutureList.iterator();
            if (iterator != null) {
                while (iterator.hasNext()) {
                    // キャンセルされていないものをキャンセルする
                    Future<?> future = iterator.next();
                    if (!future.isCancelled()) {
                        future.cancel(true);
                    }
                }
            }

            // JPEG to PDF を終了する
            errorCode = this.closeDocument(isSynchronous);
            
            // リストを消す
            this.mFutureList.clear();
        }

        // Result of closeDocument, or 33960197 when no document was open.
        return errorCode;
    }

    /**
     * 排他制御を行いCloseDocument完了通知を行う.
     * @param isSynchronous 同期通信を行うか<br>
     * true  : 終了(失敗/タイムアウト/キャンセル)を待つ<br>
     * false : 待たない
     * @return 結果を返す。<br>
     * 他の値 : エラーコード ファイルのクローズに失敗
     */
    public synchronized int closeDocument(boolean isSynchronous) {
        // Returns 33960197 when no document is open. Otherwise it queues the end operation, whose
        // callback clears the handle and the page counter.
        int errorCode = 0;

        // 状態エラーチェック(オープンしているかチェック)
        if (!this.isOpen()) {
            errorCode = 33960197;
            AppLog.logError(this, "closeDocument", "this.isOpen() is false");
        }

        if (errorCode == 0) {
            // Reset so a synchronous caller returns the end operation's own result.
            this.mPdfOperationResult = 0;
            CNMLEndPDFDocumentOperation pdfDocumentOperation = new CNMLEndPDFDocumentOperation(this.mNativeObject);
            pdfDocumentOperation.setReceiver(this);
            Future<?> future = TaskExecutor.submit("PDFCreatorOperation", pdfDocumentOperation);

            if (future == null) {
                errorCode = 33960198;
                this.mPdfOperationResult = errorCode;
            } else {
                this.mFutureList.add(future);
                if (isSynchronous) {
                    try {
                        future.get();
                    } catch (InterruptedException e) {
                        // 割り込み状態を復元する
                        Thread.currentThread().interrupt();
                        this.mPdfOperationResult = 33960198;
                    } catch (ExecutionException e) {
                        AppLog.logThrowable(e);
                    }

                    errorCode = this.mPdfOperationResult;
                }
            }
        }

        return errorCode;
    }

    /**
     * Marks the document closed by dropping the native handle. After this, addPage fails and
     * openDocument can succeed again.
     */
    @Override
    public void endPDFDocumentOperationFinishNotify(CNMLEndPDFDocumentOperation operation, int errorCode) {
        this.mPdfOperationResult = errorCode;
        this.mNativeObject = null;
        this.mPageNumber = 0;
        PDFCreatorListener receiver = this.mReceiver;
        if (receiver != null) {
            receiver.onDocumentClosed(this, errorCode);
        }
    }

    // JPEG to PDF ライブラリのラッパ群
    /*
     * jpeg to pdfにおける、最後のエラーコードを取得する
     * @return jpeg to pdfのエラーコード
     */
    public native int nativeCnmlJPEGToPDFGetLastResult();

    /**
     * PDF文書を生成するためのオブジェクトを作成する.
     * @param filePath PDFファイルのフルパス
     * @return 戻り値を返す。<br>
     * 文書作成のためのインスタンス <br>
     * 戻り値が null の場合、エラー発生.
     */
    public native Object nativeCnmlPDFOpen(String filePath);

    static {
        // Loaded during class initialization, before any native method here can run.
        System.loadLibrary("mscan");
    }
}
