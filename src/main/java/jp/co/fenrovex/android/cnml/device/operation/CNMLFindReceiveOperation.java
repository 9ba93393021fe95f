/*
 * Repeats a native receive on one discovery handle until canceled, turning each successful reply
 * into a map of up to four device attributes for the listener. A failed receive is reported with a
 * null map and the native result code, and the loop goes on. A successful reply with required
 * fields missing ends the loop, and the finish notice is sent on every loop exit.
 */
package jp.co.fenrovex.android.cnml.device.operation;

import app.cache.task.CancelableTask;
import app.log.AppLog;

import java.util.HashMap;

/**
 * UDPの返信を受信します。
 * キャンセルされるまで受信を繰り返し、受信結果をリスナに通知します。
 */
public class CNMLFindReceiveOperation extends CancelableTask {

    /** UDP受信を行うネイティブ呼び出し（デバイス探索用）. */
    public static native int nativeCnmlFindReceiveDiscovery(
            Object discoverySettingProfile, String[] outPrinterInfo);

    static {
        System.loadLibrary("mprint");
    }

    /** 受信したデバイスの通知用のリスナ. */
    public FindReceiveListener mListener = null;

    /** 返信受信で用いるオブジェクト. */
    public final Object mNativeObject;

    /**
     * Constructor.
     * 送信・受信の両方で用いるハンドルを渡します。
     *
     * @param object 受信に用いるオブジェクト
     */
    public CNMLFindReceiveOperation(Object object) {
        // In the discovery flow, this same handle is also in the array used by the send task.
        mNativeObject = object;
    }

    /**
     * デバイス探索の返信を受信します。
     */
    public void run() {
        // Cancellation is checked only between receives, so a native receive that blocks delays
        // the exit until it returns.
        while (!super.isCanceled()) {

            // 受信処理実行中
            if (null != mNativeObject) {
                AppLog.logAt(3, this, "run",
                        "探索受信 - 実行（" + mNativeObject.hashCode() + "）");
            }

            // 取得用バッファ
            String[] bufferForIdentify = new String[5];
            // 受信を実行
            int result = nativeCnmlFindReceiveDiscovery(mNativeObject, bufferForIdentify);

            // 通知する変数が受信結果のMapです
            HashMap<String, String> deviceAttributes = null;

            // キャンセル、受信結果内部にnullがあり成功扱いの場合 は、何もせずに終わる
            if (super.isCanceled()
                    || (result == 0
                    && (bufferForIdentify[0] == null
                    || ((bufferForIdentify[1] == null && bufferForIdentify[4] == null)
                    || bufferForIdentify[2] == null || bufferForIdentify[3] == null)))) {
                // A successful result needs slots 0, 2 and 3 plus at least one of slots 1 or 4; if
                // any is missing the whole receive loop stops, not just this reply, so result 0
                // with slots 1 and 4 both null ends the task.
                break;
            }

            // 成功時はバッファから各種を受け取る
            if (result == 0) {
                deviceAttributes = new HashMap<>(5);
                deviceAttributes.put("Address",
                        bufferForIdentify[0]);

                // Slot 1 takes precedence over slot 4: when both are present only IPAddress is
                // stored, so the map never holds both IPAddress and IPv6Address.
                if (null != bufferForIdentify[1]) {
                    deviceAttributes.put("IPAddress",
                            bufferForIdentify[1]);
                } else if (null != bufferForIdentify[4]) {
                    deviceAttributes.put("IPv6Address",
                            bufferForIdentify[4]);
                }

                deviceAttributes.put("ModelName",
                        bufferForIdentify[2]);
                deviceAttributes.put("MACAddress",
                        bufferForIdentify[3]);
            }

            // 受信した最新の情報を通知
            if (mListener != null) {
                // On a nonzero result deviceAttributes is still null, so the listener receives a
                // null map together with that code.
                mListener.findReceiveOperationNotify(this, deviceAttributes, result);
            }
        }

        // スレッド終了時のログ出力
        AppLog.logAt(3, this, "run", "探索受信 - 終了");

        // 受信スレッドが終了したので終了通知を送信
        if (mListener != null) {
            // Sent once after the loop, for both the cancel exit and the incomplete-reply exit.
            mListener.findReceiveOperationFinishNotify(this);
        }
    }

    /**
     * デバイス情報の発見を通知するリスナです。
     */
    public interface FindReceiveListener {
        /**
         * デバイス情報を受信したことを通知します。
         *
         * @param receive           CNMLFindReceiveOperationインスタンス
         * @param receiveDeviceInfo 受信したデバイス情報
         * @param result            結果コード
         */
        void findReceiveOperationNotify(
                CNMLFindReceiveOperation receive, HashMap<String, String> receiveDeviceInfo,
                int result);

        /**
         * デバイス情報の受信終了を通知します。
         *
         * @param receive CNMLFindReceiveOperationインスタンス
         */
        void findReceiveOperationFinishNotify(CNMLFindReceiveOperation receive);
    }
}
