/*
 * Extends device information with printing behaviour for one printer: it picks a PPD family name
 * from the model, engine, device type and registration attributes, and it submits print,
 * status-observation, user-authentication and pre-print option-update operations to TaskExecutor.
 * It keeps each operation's Future so the operation can be cancelled or checked later, and it
 * receives the operation's completion callbacks and passes them on to registered receivers. The
 * print-progress and print-image receivers are static weak references shared by every instance,
 * and terminate clears them. Other receivers are per-instance fields. The native library loaded at
 * class initialisation backs print cancellation and the pre-print update availability check.
 */
package jp.co.fenrovex.android.cnml.print.device;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.SparseArray;

import app.cache.CharsetLocale;
import app.cache.StorageDirs;
import app.cache.task.TaskExecutor;
import app.core.AppLifecycle;
import app.device.detect.PrefsHolder;
import app.device.detect.PrinterSession;
import app.device.discovery.DeviceInfo;
import app.device.discovery.DeviceSettings;
import app.device.discovery.KeyValueSource;
import app.device.jobattr.AddressAttribute;
import app.device.jobattr.UserInfoAttribute;
import app.device.option.values.NormalMinOptions;
import app.image.cache.BitmapHolder;
import app.image.cache.ImageCache;
import app.image.loader.BitmapLoadTask;
import app.image.request.ImageRequest;
import app.log.AppLog;
import app.plist.ArrayHolderG;
import app.plist.PlistParser;
import app.plist.PpdMatchingReader;
import app.print.cache.PrintCache;
import app.print.cache.image.PrintImageCreator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;

import jp.co.fenrovex.android.cnml.common.CNMLNetwork;
import jp.co.fenrovex.android.cnml.print.device.notify.CNMLPrintNotify;
import jp.co.fenrovex.android.cnml.print.device.operation.CNMLObservePrintableStatusOperation;
import jp.co.fenrovex.android.cnml.print.device.operation.CNMLPrintCheckUserAuthenticationInfoOperation;
import jp.co.fenrovex.android.cnml.print.device.operation.CNMLPrintOperation;
import jp.co.fenrovex.android.cnml.print.device.operation.CNMLPrintUpdateDeviceOptionOperation;

/**
 * プリンタ情報.
 */
public class CNMLPrinter extends DeviceInfo implements PrintImageCreator.Listener,
        CNMLPrintUpdateDeviceOptionOperation.UpdateDeviceOptionReceiver,
        CNMLPrintCheckUserAuthenticationInfoOperation.CheckUserAuthenticationInfoReceiver,
        CNMLObservePrintableStatusOperation.ObservePrintableStatusReceiver {

    /**
     * プリンタの状態を受信するレシーバー.
     */
    public interface PrintableStatusReceiver {

        /**
         * プリンタの状態が取得された通知.
         * @param printer 変更されたプリンタの情報
         * @param printableStatus プリンタから受信したステータス
         */
        public void onStatusChanged(CNMLPrinter printer, int printableStatus);

        /**
         * ステータス監視が終了したことを通知.
         * @param printer 変更されたプリンタの情報
         * @param printableStatus プリンタから受信したステータス
         */
        public void onStatusFinished(CNMLPrinter printer, int printableStatus);
    }

    /**
     * 印刷処理の状態を受信するレシーバー.
     */
    public static interface PrintReceiver {

        /**
         * 印刷が開始された通知.
         * @param jobId ジョブの識別子
         */
        void onJobStarted(int jobId);

        /**
         * 印刷が完了した通知.
         * @param jobId ジョブの識別子
         */
        void onJobCompleted(int jobId);

        /**
         * 印刷処理中の通知.
         * @param jobId ジョブの識別子
         */
        void onJobProgress(int jobId);

        /**
         * 印刷がポーズした通知.
         * @param jobId ジョブの識別子
         */
        void onJobPaused(int jobId);

        /**
         * 印刷がキャンセルされた通知.
         * @param jobId ジョブの識別子
         */
        void onJobCanceled(int jobId);

        /**
         * 印刷がリジュームされた通知.
         * @param jobId ジョブの識別子
         */
        void onJobResumed(int jobId);

        /**
         * 印刷処理が失敗した通知.
         * @param jobId ジョブの識別子
         * @param errorCode エラーコード
         */
        void onJobError(int jobId, String errorCode);

        /**
         * スプールデータが削除された通知.
         */
        void onSpoolDeleted();
    }

    /**
     * 印刷用イメージ作成リクエストのコールバック.
     */
    public static interface PrintImageRequestReceiver {
        /**
         * 印刷用イメージ作成リクエスト通知.
         * @param printer プリンタ
         * @param jobOption 印刷設定
         * @param pdfDoc 作成されたイメージ
         * @param index イメージインデックス
         */
        void onPrintImageRequest(
                CNMLPrinter printer, SparseArray<Object> jobOption, BitmapHolder pdfDoc, int index);
    }

    /**
     * ステータス監視の監視結果を受信するレシーバー.
     */
    private PrintableStatusReceiver mObservePrintableStatusReceiver = null;

    /**
     * 印刷処理を実行する際に使用するFuture.
     */
    private Future<?> mPrintFuture = null;

    /**
     * 印刷状態受信レシーバー.
     */
    private static WeakReference<PrintReceiver> printReceiver = null;

    /**
     * 印刷用イメージ作成依頼レシーバー.
     */
    private static WeakReference<PrintImageRequestReceiver> printImageRequestReceiver = null;

    /**
     * 印刷前追加更新処理を実行するFuture.
     */
    private Future<?> mUpdateDeviceOptionFuture = null;

    /**
     * ユーザ認証情報チェック完了受信レシーバー.
     */
    private CheckUserAuthenticationReceiver mCheckUserAuthenticationInfoReceiver;

    /**
     * ユーザ認証情報チェック処理を実行するFuture.
     */
    private Future<?> mCheckUserAuthenticationInfoFuture = null;

    /**
     * プリンタ状態監視処理を実行するFuture.
     */
    private Future<?> mObservePrintableStatusFuture = null;

    /**
     * ユーザ認証情報チェック完了受信レシーバー.
     */
    public interface CheckUserAuthenticationReceiver {

        /**
         * ユーザ認証情報チェック処理の完了を通知する.
         *
         * @param device デバイス情報
         * @param result 結果
         */
        void onCheckUserAuthenticationFinished(CNMLPrinter device, int result);
    }

    /**
     * ネイティブライブラリの読み込み.
     */
    static {
        // Runs once when the class is initialised; nativeCnmlPrintCancel and
        // nativeCnopAvailablePrinterInfo depend on it, and if loading fails the class cannot be
        // initialised at all.
        System.loadLibrary("mprint");
    }

    /**
     * プリンタファミリ名を取得するためのキーを作成する.
     * @return 作成したキー
     */
    private String getFamilyNameMatchingKey() {
        // Manual registration is checked first and wins over BDL JPEG support. For example, a
        // manually registered printer gives "ANYPLACE". A BDL JPEG printer with engine "1" or "2"
        // whose model is in the plist list gives "BDLJPEGRESEND". If the model is not in the list,
        // the list could not be loaded or the model is null, it gives "BDLJPEGRESENDBIDI". A BDL
        // JPEG printer with any other engine gives "BDLJPEG". Everything else falls through to the
        // model name, which may be null.
        String modelName = getModelName();
        String key = modelName;
        if (isManuallyRegister()) {
            key = "ANYPLACE";
        } else if (isBDLJpegSupport()) {
            String engine = getEngine();
            if ("1".equals(engine) ||
                    "2".equals(engine)) {
                String resendModelName = getModelName();
                // 機種リストが未読み込みの場合は読み込む
                if (ArrayHolderG.rootArray == null) {
                    PlistParser.PlistNode node = PlistParser.loadPlist("driver/plist/BDLJpegResendUniDiDeviceList.plist");
                    if (node instanceof PlistParser.PlistArray) {
                        ArrayHolderG.rootArray = (PlistParser.PlistArray) node;
                    }
                }
                PlistParser.PlistArray uniDiList = ArrayHolderG.rootArray;
                key = (uniDiList != null && resendModelName != null && uniDiList.indexOf(resendModelName) >= 0) ?
                        "BDLJPEGRESEND" :
                            "BDLJPEGRESENDBIDI";
            } else {
                key = "BDLJPEG";
            }
        }
        return key;
    }

    /**
     * 終了処理.
     */
    public static void terminate() {
        // Clears the static receivers and detaches this class from CNMLPrintNotify and the shared
        // PrintImageCreator, so later notifications find no listener until they are registered
        // again.
        printReceiver = null;
        CNMLPrintNotify.setPrintingDevice(null);
        printImageRequestReceiver = null;
        PrintImageCreator.instance.listener = null;
    }

    /**
     * 印刷前追加更新を行ったタイムスタンプを取得する.
     * @return タイムスタンプ
     */
    @Override
    public long getAdditionalUpdateTimestampForPrint() {
        // The timestamp is stored in shared preferences keyed by the MAC address and is written by
        // updateDeviceOptionOperationFinishNotify after a successful update. Missing preferences,
        // a missing entry or a value stored under another type all give 0.
        SharedPreferences prefs = PrefsHolder.prefs;
        long timestamp = 0L;
        if (prefs != null) {
            try {
                timestamp = prefs.getLong(getMacAddress(), 0L);
            } catch (ClassCastException e) {
                // 保存値の型が異なる場合は0を返す
            }
        }
        return timestamp;
    }

    /**
     * スプールデータを出力する.
     *
     * @return 結果(0: 成功、1: 失敗)
     */
    public int print(PrinterSession startCondition, KeyValueSource setting,
                int queryAttributes, byte[] user, String delay,
                boolean wl) {
        // The spool file is "spool.txt" in cache directory 1; the path is null when that directory
        // is unavailable, and print then fails.
        String cacheDirectory = StorageDirs.getDirectory(1);
        String spoolPath = cacheDirectory != null ? cacheDirectory + "/spool.txt" : null;
        AppLog.logAt(3, this, "print", null);
        String logMsg = null;

        // Arguments are checked in this order: spool path, setting, start condition. Only the
        // first failure is logged, and the method returns 1.
        if (spoolPath == null) {
            logMsg = "spoolPath is null";
        } else if (setting == null) {
            logMsg = "setting is null";
        } else if (startCondition == null) {
            logMsg = "fileProvider is null";
        } else {
            // SNMP settings are built fresh for each job and passed to the operation together with
            // all the caller's arguments.
            DeviceSettings snmpSettings = AppLifecycle.buildSnmpSettings();
            CNMLPrintOperation printOperation = new CNMLPrintOperation(this, setting,
                    queryAttributes, startCondition, spoolPath, user, delay, wl, snmpSettings);
            try {
                // Overwrites any earlier Future, so cancelPrint only reaches the most recent job.
                // The method returns 0 only when a non-null Future comes back; a null result or a
                // rejected submission returns 1.
                mPrintFuture = TaskExecutor.submit("Print", printOperation);
                if (mPrintFuture != null) {
                    return 0;
                }
            } catch (RejectedExecutionException e) {
                mPrintFuture = null;
                AppLog.logThrowable(e);
            }
            return 1;
        }
        // 引数が不正な場合
        AppLog.logMessage(2, this, "print", logMsg);
        return 1;
    }

    /**
     * 印刷処理を終了する.
     */
    private static native void nativeCnmlPrintCancel();

    /**
     * 印刷状態受信通知.
     * @param what 処理名
     * @param objectId 処理対象のオブジェクト
     * @param statusCode 処理結果ステータスコード
     */
    public void firePrintNotify(int what, int objectId, String statusCode) {
        // Maps the numeric event code to a receiver callback: 0 error (the only case that passes
        // statusCode), 1 started, 2 completed, 3 paused, 4 progress, 5 canceled, 6 resumed, 7
        // spool deleted. Other codes are ignored, and nothing happens when no receiver is set or
        // it has been garbage collected.
        if (printReceiver != null) {
            PrintReceiver recv = printReceiver.get();
            if (recv == null) {
                return;
            }
            switch (what) {
                case 0:
                    recv.onJobError(objectId, statusCode);
                    break;
                case 1:
                    recv.onJobStarted(objectId);
                    break;
                case 2:
                    recv.onJobCompleted(objectId);
                    break;
                case 3:
                    recv.onJobPaused(objectId);
                    break;
                case 4:
                    recv.onJobProgress(objectId);
                    break;
                case 5:
                    recv.onJobCanceled(objectId);
                    break;
                case 6:
                    recv.onJobResumed(objectId);
                    break;
                case 7:
                    recv.onSpoolDeleted();
                    break;
            }
        }
    }

    /**
     * 印刷用イメージ作成リクエスト.
     * @param jobOption 印刷設定
     * @param pdfDoc 用紙サイズ等の設定値
     * @return イメージリクエスト結果
     */
    public BitmapHolder requestPrintImage(
            SparseArray<Object> jobOption, KeyValueSource pdfDoc) {
        // Returns a bitmap at once only on a cache hit. On a miss it returns null and starts an
        // asynchronous load whose result arrives through printImageCreatorNotify. A null jobOption
        // also returns null, but no load is started.
        BitmapHolder image = null;
        if (jobOption == null) {
            return image;
        }
        // キャッシュInitialize
        if (ImageCache.instance == null) {
            PrintCache cache = new PrintCache();
            // キャッシュInitialize
            ImageCache.initInstance(cache);
        }
        PrintImageCreator printImageCreator = PrintImageCreator.instance;
        // The creator is a shared singleton, so the printer that called this method most recently
        // receives its completion callbacks.
        printImageCreator.listener = this;
        if (pdfDoc != null) {
            String pgSize = pdfDoc.getValue("PageSize");
            String marginType = pdfDoc.getValue("MarginType");
            ArrayList<String> marginTypes = NormalMinOptions.values;
            // A minimum margin selects the borderless size variant. For example, PageSize "A4"
            // with MarginType "Min" becomes "A4_MAX"; a null page size is left alone.
            if ("Min".equals(marginType) && pgSize != null) {
                pgSize = pgSize + "_MAX";
            }
            String cachedSize = PrintCache.paperSize;
            // Paper size and orientation are kept in static PrintCache fields. They are replaced
            // only by a non-null value that differs from the cached one; a null value keeps the
            // previous setting.
            if (pgSize != null && !pgSize.equals(cachedSize)) {
                // 用紙サイズキャッシュが異なる場合は更新
                PrintCache.paperSize = pgSize;
            }
            String orient = pdfDoc.getValue(
                    "PageOrientation");
            String cachedOrient = PrintCache.orientation;
            if (orient != null && !orient.equals(cachedOrient)) {
                // 印刷紙方向キャッシュが異なる場合は更新
                PrintCache.orientation = orient;
            }
        }
        // キャッシュ確認
        ImageCache cache = ImageCache.getInstance2();
        // Mode 2 is used consistently for the transformability check, the cache key, the cache
        // read and the load task. A hit needs both a non-null key and a cached bitmap.
        if (cache.isTransformable(jobOption, 2)) {
            // キャッシュ読み込み可能な場合
            String key = cache.createCacheKey(jobOption,
                    2);
            Bitmap bmp = null;
            if (key != null) {
                bmp = cache.getCached(key, 2);
            }
            if (key != null && bmp != null) {
                image = new BitmapHolder();
                image.bitmap = bmp;
            }
        }
        // The loader reports to the image creator, which then calls printImageCreatorNotify on
        // whichever printer is its listener.
        if (image == null) {
            // キャッシュなしの場合、処理実行
            BitmapLoadTask loader = new BitmapLoadTask(printImageCreator,
                    jobOption, 2);
            loader.listener = printImageCreator;
            TaskExecutor.submit("PrintImage", loader);
        }
        return image;
    }

    /**
     * 印刷用イメージ作成完了通知.
     * @param creator イメージ作成クラス
     * @param request 印刷リクエスト
     */
    @Override
    public void printImageCreatorNotify(PrintImageCreator creator,
            ImageRequest request) {
        // If the request is null, the receiver still gets called, with null option and image and
        // an index of 2. Otherwise the index comes from the request's sampleSize.
        SparseArray<Object> jobOption = null;
        BitmapHolder pdfDoc = null;
        int index = 2;
        if (request != null) {
            jobOption = request.params;
            pdfDoc = request.bitmapHolder;
            index = request.sampleSize;
        }
        // The static reference is read once into a local, so a concurrent reset to null cannot
        // happen between the null check and get().
        WeakReference<PrintImageRequestReceiver> receiverRef = printImageRequestReceiver;
        if (receiverRef != null) {
            PrintImageRequestReceiver printRequest =
                receiverRef.get();
            if (printRequest != null) {
                printRequest.onPrintImageRequest(this, jobOption, pdfDoc, index);
            }
        }
    }

    /**
     * 印刷状態取得用レシーバーを設定.
     * @param receiver プリンタステータスレシーバー
     */
    public void setPrintReceiver(PrintReceiver receiver) {
        // Only a weak reference is kept, so the caller must hold the receiver strongly or
        // notifications silently stop. The field is static, so the last call from any printer
        // replaces the receiver for all printers. Passing null also detaches the printing device
        // from CNMLPrintNotify.
        if (receiver != null) {
            printReceiver = new WeakReference<PrintReceiver>(receiver);
            CNMLPrintNotify.setPrintingDevice(this);
        } else {
            printReceiver = null;
            CNMLPrintNotify.setPrintingDevice(null);
        }
    }

    /**
     * 印刷用イメージ作成リクエスト用レシーバーを設定.
     * @param receiver 印刷リクエストレシーバー
     */
    public void setPrintImageRequestReceiver(
            PrintImageRequestReceiver receiver) {
        // Held weakly and statically in the same way as the print receiver; null removes it.
        if (receiver != null) {
            printImageRequestReceiver =
                new WeakReference<PrintImageRequestReceiver>(receiver);
        } else {
            printImageRequestReceiver = null;
        }
    }

    /**
     * UserInfo設定用コンストラクタ.
     * @param userInfo プリンタ情報
     */
    public CNMLPrinter(HashMap<String, String> userInfo) {
        super(userInfo);
    }

    /**
     * デフォルトコンストラクタ.
     */
    public CNMLPrinter() {
        super();
    }

    /**
     * ファミリー名を取得する.
     * @return ファミリー名
     */
    public String getFamilyName() {
        // When no PPD matches the key, the fallbacks are tried in this order: deviceType "1" gives
        // VECTORNCAIJ, engine "3" gives VECTORNCA, platform 101 gives VECTORXPT2LITE, and anything
        // else gives VECTOR. For example, deviceType "0" with engine "3" gives VECTORNCA even on
        // platform 101.
        String name = PpdMatchingReader.findPpd(getFamilyNameMatchingKey());
        if (name == null) {
            String deviceType = getDeviceType();
            if ("1".equals(deviceType)) {
                name = PpdMatchingReader.findPpd("VECTORNCAIJ");
            } else if ("3".equals(getEngine())) {
                name = PpdMatchingReader.findPpd("VECTORNCA");
            } else if (getPlatformId() == 101) {
                name = PpdMatchingReader.findPpd("VECTORXPT2LITE");
            } else {
                name = PpdMatchingReader.findPpd("VECTOR");
            }
        }
        return name;
    }

    /**
     * PDFダイレクトモード用ファミリー名を取得する.
     *
     * @return ファミリー名
     */
    public String getPdfDirectFamilyName() {
        // Returns null whenever PDF direct is unsupported. A BDLJPEGRESENDBIDI key selects its own
        // PPD; otherwise the same device type, engine and platform order as getFamilyName applies,
        // with PDFDIRECT names.
        String familyNameMatchingKey = getFamilyNameMatchingKey();
        String name = null;
        if (isPDFDirectSupport()) {
            if ("BDLJPEGRESENDBIDI"
                    .equals(familyNameMatchingKey)) {
                name = PpdMatchingReader.findPpd(
                        "PDFDIRECTBDLJPEGRESEND");
            } else {
                String deviceType = getDeviceType();
                if ("1".equals(deviceType)) {
                    name = PpdMatchingReader.findPpd(
                            "PDFDIRECTNCAIJ");
                } else if ("3".equals(getEngine())) {
                    name = PpdMatchingReader.findPpd(
                            "PDFDIRECTNCA");
                } else if (getPlatformId() == 101) {
                    name = PpdMatchingReader.findPpd(
                            "PDFDIRECTXPT2LITE");
                } else {
                    name = PpdMatchingReader.findPpd("PDFDIRECT");
                }
            }
        }
        return name;
    }

    /**
     * 印刷前追加更新可能か.
     * @return true: 可能、false: 不可能
     */
    @Override
    public boolean isAvailableAdditionalUpdateForPrint() {
        // The native library decides availability from the resolved family name; getFamilyName is
        // evaluated on every call.
        return nativeCnopAvailablePrinterInfo(getFamilyName());
    }

    private static native boolean nativeCnopAvailablePrinterInfo(String familyName);

    /**
     * ステータス監視で取得したプリンタの状態を取得する.
     * @return プリンタの状態
     */
    public int getPrintableStatus() {
        // Holds the value last stored by the observe callbacks; 9 is stored whenever the operation
        // reported a nonzero error code.
        return mObservedPrintableStatus;
    }

    /**
     * プリンタ状態監視開始.
     * @param grainSeparate 監視設定値
     * @param isPrint 印刷有り
     * @return 結果(0: 成功、1: 失敗)
     */
    public int startObservePrintableStatus(
            long grainSeparate, boolean isPrint) {
        // Refuses to start while a non-cancelled Future is held, including one that is still
        // running. The field is cleared only by stopObservePrintableStatus or by the finish
        // notification.
        Future<?> f = mObservePrintableStatusFuture;
        if (f != null) {
            if (!f.isCancelled()) {
                return 1;
            }
        }
        DeviceSettings snmpSettings = AppLifecycle.buildSnmpSettings();
        if (!(CNMLNetwork.isCheckSnmpSetting(
                snmpSettings)))  {
            // Observation also returns 1 without starting when the current SNMP settings fail the
            // network check.
            return 1;
        }
        int rtn = 1;
        CNMLObservePrintableStatusOperation printableStatusOperation
                = new CNMLObservePrintableStatusOperation(
                getAddress(), getMacAddress(), grainSeparate, isPrint,
                getAddressFamily(), snmpSettings);
        // Status changes and the final result come back to this instance, which forwards them to
        // mObservePrintableStatusReceiver.
        printableStatusOperation.setReceiver(this);
        try {
            mObservePrintableStatusFuture =
                    TaskExecutor.submit("PrintableStatus", printableStatusOperation);
            if (mObservePrintableStatusFuture != null) {
                rtn = 0;
            }
        } catch (RejectedExecutionException e) {
            mObservePrintableStatusFuture = null;
            AppLog.logThrowable(e);
        }
        return rtn;
    }

    /**
     * プリンタ状態監視停止.
     */
    public void stopObservePrintableStatus() {
        // Cancels with interruption and always clears the field, so startObservePrintableStatus
        // can run again afterwards.
        Future<?> observePrintableStatusFuture = mObservePrintableStatusFuture;
        if (observePrintableStatusFuture != null) {
            if (!observePrintableStatusFuture.isCancelled()) {
                observePrintableStatusFuture.cancel(true);
            }
        }
        mObservePrintableStatusFuture = null;
    }

    /**
     * ステータス監視状態を変更したことを通知.
     * @param result 印刷待機ステータス
     * @param errorCode 取得できていない場合はエラーコードが設定される
     */
    @Override
    public void observePrintableStatusNotify(
            CNMLObservePrintableStatusOperation observer,
            int result, int errorCode) {
        // Any error code replaces the result with 9. The receiver is notified only when the stored
        // value changes, so repeated identical statuses produce a single callback.
        if (errorCode != 0) {
            result = 9;
        }
        if (mObservedPrintableStatus != result) {
            mObservedPrintableStatus = result;
            // The receiver is read under this object's lock, the same lock
            // setObservePrintableStatusReceiver takes, so a receiver swap cannot interleave with
            // the callback.
            synchronized (this) {
                if (mObservePrintableStatusReceiver != null) {
                    mObservePrintableStatusReceiver
                            .onStatusChanged(this, getPrintableStatus());
                }
            }
        }
    }

    /**
     * プリンタ状態取得用レシーバーを設定.
     * @param receiver プリンタステータスレシーバー
     */
    public void setObservePrintableStatusReceiver(PrintableStatusReceiver receiver) {
        // Guarded by the same lock as the notification callbacks; null stops further status
        // callbacks.
        synchronized (this) {
            mObservePrintableStatusReceiver = receiver;
        }
    }


    /**
     * ステータス監視が終了したことを通知.
     * @param result 印刷待機ステータス
     * @param errorCode 取得できていない場合はエラーコードが設定される
     */
    @Override
    public void observePrintableStatusFinishNotify(
            CNMLObservePrintableStatusOperation observer,
            int result, int errorCode) {
        // Unlike the change notification, this always stores the final value and always calls
        // onStatusFinished. It then clears the Future so observation can be started again.
        int rtn = result;
        if (errorCode != 0) {
            rtn = 9;
        }
        mObservedPrintableStatus = rtn;
        synchronized (this) {
            if (mObservePrintableStatusReceiver != null) {
                mObservePrintableStatusReceiver.onStatusFinished(this, getPrintableStatus());
            }
        }
        mObservePrintableStatusFuture = null;
    }

    /**
     * ユーザー認証情報受信用レシーバーを設定する.
     * @param receiver ユーザ認証情報チェック終了レシーバー
     */
    public void setCheckUserAuthenticationInfoReceiver(
            CheckUserAuthenticationReceiver receiver) {
        // A plain field without locking; the finish callback reads it once into a local.
        mCheckUserAuthenticationInfoReceiver = receiver;
    }

    /**
     * ユーザ認証情報チェックをキャンセルする.
     */
    private void cancelCheckUserAuthenticationInfo() {
        // Cancels only a Future that is neither cancelled nor done. The field is not cleared here;
        // the next submission overwrites it.
        Future<?> localFuture = mCheckUserAuthenticationInfoFuture;
        if (localFuture != null) {
            if (!localFuture.isCancelled()) {
                if (!localFuture.isDone()) {
                    localFuture.cancel(true);
                }
            }
        }
    }

    /**
     * ユーザ認証情報チェック.
     *
     * @param userName ユーザ名
     * @param password パスワード
     * @return 結果(0: 成功、1: 失敗)
     */
    public int checkUserAuthenticationInfo(String userName, String password) {
        // A null user name returns 1 without starting anything, and a null password is sent as an
        // empty string. Any running check is cancelled first. Once the task is submitted the
        // method returns 0, so the real outcome arrives later through
        // checkUserAuthenticationInfoOperationFinishNotify; only a rejected submission returns 1.
        int rtn = 0;
        if (userName == null) {
            rtn = 1;
        } else {
            if (password == null) {
                password = "";
            }
            cancelCheckUserAuthenticationInfo();
            CNMLPrintCheckUserAuthenticationInfoOperation cnmlPrintCheckUserAuthenticationInfoOperation
                    = new CNMLPrintCheckUserAuthenticationInfoOperation(
                    checkUserAuthenticationInfoParams(userName, password));
            cnmlPrintCheckUserAuthenticationInfoOperation.setReceiver(this);
            try {
                mCheckUserAuthenticationInfoFuture = TaskExecutor.submit(
                        "CheckUserAuthenticationInfoOption",
                        cnmlPrintCheckUserAuthenticationInfoOperation);
            } catch (RejectedExecutionException e) {
                mCheckUserAuthenticationInfoFuture = null;
                AppLog.logThrowable(e);
                rtn = 1;
            }
        }
        return rtn;
    }

    /**
     * ユーザ認証情報チェック用引数作成.
     *
     * @param userName ユーザ名
     * @param password パスワード
     * @return 引数
     */
    private HashMap<UserInfoAttribute, Object> checkUserAuthenticationInfoParams(
            String userName, String password) {
        // Uses the same address, queue, family and language entries as getDeviceOptionParams, plus
        // the credentials in plain form.
        HashMap<UserInfoAttribute, Object> map = new HashMap<UserInfoAttribute, Object>();
        map.put(UserInfoAttribute.ADDRESS, getAddress());
        map.put(UserInfoAttribute.CUPS_QUEUE_NAME, getCupsQueueName());
        map.put(UserInfoAttribute.FAMILY_NAME, getFamilyName());
        map.put(UserInfoAttribute.LANGUAGE_CODE, CharsetLocale.getCharsetId());
        map.put(UserInfoAttribute.USER_NAME, userName);
        map.put(UserInfoAttribute.PASSWORD, password);
        return map;
    }

    /**
     * CUPS QUEUE NAME を得る.
     * @return キュー名
     */
    public String getCupsQueueName() {
        // Uses the MAC address without colons, for example "AA:BB:CC:DD:EE:FF" becomes
        // "AABBCCDDEEFF". A null or empty MAC falls back to the network address.
        String macAddress = getMacAddress();
        if (macAddress == null || macAddress.length() <= 0) {
            return getAddress();
        }
        macAddress = macAddress.replaceAll(":", "");
        return macAddress;
    }

    /**
     * 印刷時の各種パラメータを取得する.
     */
    public HashMap<AddressAttribute, Object> getDeviceOptionParams() {
        // The address family is included here, unlike in the authentication parameters.
        HashMap<AddressAttribute, Object> map = new HashMap<AddressAttribute, Object>();
        map.put(AddressAttribute.ADDRESS, getAddress());
        map.put(AddressAttribute.CUPS_QUEUE_NAME, getCupsQueueName());
        map.put(AddressAttribute.FAMILY_NAME, getFamilyName());
        map.put(AddressAttribute.LANGUAGE_CODE, CharsetLocale.getCharsetId());
        map.put(AddressAttribute.ADDRESS_FAMILY, getAddressFamily());
        return map;
    }

    /**
     * 印刷前追加更新.
     * @return 結果(0: 成功、1: 失敗)
     */
    @Override
    public int additionalUpdateForPrint() {
        // Any previous update is cancelled first, so only one update is tracked at a time. The
        // method returns 0 once the task is submitted and 1 only when submission is rejected.
        cancelAdditionalUpdateForPrint();
        int rtn = 0;
        CNMLPrintUpdateDeviceOptionOperation cnmlUpdateDeviceOpertion = new CNMLPrintUpdateDeviceOptionOperation(
                getDeviceOptionParams());
        cnmlUpdateDeviceOpertion.setReceiver(this);
        try {
            mUpdateDeviceOptionFuture = TaskExecutor.submit("DeviceAdditionalUpdate", cnmlUpdateDeviceOpertion);
        } catch (RejectedExecutionException e) {
            mUpdateDeviceOptionFuture = null;
            AppLog.logThrowable(e);
            rtn = 1;
        }
        return rtn;
    }

    /**
     * 印刷前追加更新をキャンセルする.
     */
    @Override
    public void cancelAdditionalUpdateForPrint() {
        // Cancellation is skipped for finished or already cancelled tasks, and the field keeps the
        // old Future.
        Future<?> localFuture = mUpdateDeviceOptionFuture;
        if (localFuture != null) {
            if (!localFuture.isCancelled()) {
                if (!localFuture.isDone()) {
                    localFuture.cancel(true);
                }
            }
        }
    }

    /**
     * 印刷中止指示.
     */
    public void cancelPrint() {
        // The native cancel always runs first, even when no print Future exists, and only then is
        // the background task interrupted.
        nativeCnmlPrintCancel();
        Future<?> localFuture = mPrintFuture;
        if (localFuture != null) {
            if (!localFuture.isCancelled()) {
                if (!localFuture.isDone()) {
                    localFuture.cancel(true);
                }
            }
        }
    }

    /**
     * 印刷前追加更新完了通知.
     */
    @Override
    public void updateDeviceOptionOperationFinishNotify(
            CNMLPrintUpdateDeviceOptionOperation printOperation,
            HashMap<String, String> result, int deviceInfoUpdateResult) {
        // Every returned key and value is merged into the device data with dataUpdate, so result
        // must not be null. The update time is saved only when the result code is 0, and
        // getAdditionalUpdateTimestampForPrint reads it back. The receiver is notified whatever
        // the result code.
        AppLog.logMessage(2, this,
                "updateDeviceOptionOperationFinishNotify", "resultCode = "
                        + deviceInfoUpdateResult);
        for (String key : result.keySet()) {
            dataUpdate(key, result.get(key));
        }
        if (deviceInfoUpdateResult == 0) {
            // 更新日時を保存する
            SharedPreferences prefs = PrefsHolder.prefs;
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putLong(getMacAddress(), System.currentTimeMillis());
                    editor.apply();
                }
            }
        }
        AdditionalPrintReceiver receiver = mAdditionalUpdateForPrintReceiver;
        if (receiver != null) {
            receiver.onAdditionalUpdateForPrintFinished(this, deviceInfoUpdateResult);
        }
    }

    /**
     * ユーザ認証情報チェック終了通知.
     *
     * @param resultCode 結果
     */
    @Override
    public void checkUserAuthenticationInfoOperationFinishNotify(CNMLPrintCheckUserAuthenticationInfoOperation operator,
                                                                 int resultCode) {
        AppLog.logMessage(2, this, "checkUserAuthenticationInfoOperationFinishNotify",
                "resultCode = " + resultCode);
        // Read once into a local so the receiver cannot change between the null check and the
        // call.
        CheckUserAuthenticationReceiver receiver = mCheckUserAuthenticationInfoReceiver;
        if (receiver != null) {
            receiver.onCheckUserAuthenticationFinished(this, resultCode);
        }
    }

    /**
     * ユーザ認証情報チェック可能.
     * @return true: 可能、false: 不可能
     */
    public boolean isAvailableCheckUserAuthenticationInfo() {
        // Only support type "2" allows the check; every other value, including null, gives false.
        boolean rtn = false;
        if ("2".equals(
                getUserAuthenticationSupportType())) {
            rtn = true;
        }
        return rtn;
    }

    /**
     * PDFダイレクト印刷が対応かを返す.
     * @return true: 可能、false: 不可能
     */
    @Override
    public boolean isPDFDirectSupport() {
        // Needs base PDF direct support plus either BDL support or the BDLJPEGRESENDBIDI key. The
        // key lookup can load the plist list the first time it runs.
        return super.isPDFDirectSupport()
                && (isBDLSupport()
                || "BDLJPEGRESENDBIDI"
                        .equals(getFamilyNameMatchingKey()));
    }

    /**
     * 印刷ジョブにバイト数を設定するかを返す.
     * @return true: 印刷ジョブにバイト数を設定する
     * 		, false: 印刷ジョブにバイト数を設定しない
     */
    @Override
    public boolean isUseByteCount() {
        // When the device data has no "UseByteCountType" entry, a manually registered printer
        // defaults to "1" (true) and a discovered printer to "0" (false). Only the exact value "1"
        // gives true.
        String type = mMap.get("UseByteCountType");
        if (type == null) {
            // 手動登録の場合はバイト数を設定する
            type = isManuallyRegister() ? "1" : "0";
        }
        return "1".equals(type);
    }
}
