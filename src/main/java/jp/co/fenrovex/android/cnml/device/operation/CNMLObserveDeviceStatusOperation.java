/*
 * Polls one device's status bits through native calls. run checks the address and wakes the
 * device; each round then opens a handle, optionally verifies the device's MAC, reads the status
 * bits, closes the handle and reports them, sleeping mPollingInterval between rounds when
 * repeating. A failing native step or a MAC mismatch ends polling with that result code. The
 * finish notice carries the last status value read, or -1 if none was, and the last result code.
 * setReceiver and the finish notice hold the same lock, so a listener change cannot interleave
 * with that final notice.
 */
package jp.co.fenrovex.android.cnml.device.operation;

import app.cache.task.CancelableTask;
import net.evdelin.IpVersion;
import app.device.discovery.DeviceSettings;

import jp.co.fenrovex.android.cnml.common.CNMLNetwork;

/**
 * このクラスは定期的なデバイスステータス情報の取得を行います。
 */
public class CNMLObserveDeviceStatusOperation extends CancelableTask {

    static {
        System.loadLibrary("mprint");
    }

    /** 通知用リスナ. */
    private ObserveStatusListener mReceiver;

    /** SnmpSettingInfo実装. */
    private final DeviceSettings mSnmpSettingInfo;

    /**
     * クライアント生成のアドレスファミリ
     * */
    private final IpVersion mAddressFamily;

    /** 取得先のアドレス. */
    private final String mAddress;

    /** 対象デバイスのMACアドレス. */
    private final String mMacAddress;

    /** ポーリングの間隔(ms). */
    private final long mPollingInterval;

    /** ポーリングの繰り返し. */
    private final boolean mRepeatFlag;

    /**
     * コンストラクタ.
     *
     * @param address     接続先アドレス
     * @param macAddress  接続先MACアドレス
     * @param interval    ポーリング間隔(ms)
     * @param repeat      繰り返し実行するか
     * @param family      アドレスファミリ
     * @param settingInfo SnmpSettingInfo実装
     */
    public CNMLObserveDeviceStatusOperation(String address, String macAddress, long interval,
            boolean repeat, IpVersion family, DeviceSettings settingInfo) {
        mAddress = address;
        mMacAddress = macAddress;
        mPollingInterval = interval;
        mRepeatFlag = repeat;
        mAddressFamily = family;
        mSnmpSettingInfo = settingInfo;
    }

    @Override
    public void run() {

        // 終了通知で渡す結果コード
        int resultCode = 0;

        // -1 marks that no status has been read; the finish notice reports it when polling fails
        // or is canceled before a read.
        long observeFlag = -1L;
        Object object = null;
        try {
            // An address that fails canCheckDevice gets one progress notice with status -1 and
            // code 1; the return still passes through finally, so the finish notice follows with
            // -1 and code 1.
            if (CNMLNetwork.canCheckDevice(mAddress)) {
                // デバイスを目覚めさせる
                CNMLNetwork.deviceWakeUp(mAddress, mAddressFamily);
            } else {
                resultCode = 1;
                if (null != mReceiver) {
                    mReceiver.observeOperationNotify(this,
                            -1L,
                            1);
                }
                return;
            }

            // 既に中断されたなら何もしない
            if (!super.isCanceled()) {
                while (!super.isCanceled()) {
                    object = null;

                    // SNMP Open
                    object = nativeCnmlObserveOpen(mAddress,
                            100L,
                            mSnmpSettingInfo.key,
                            mAddressFamily.value,
                            0L,
                            null,
                            2L,
                            1L,
                            null,
                            1L,
                            null);
                    // After an open failure, object is cleared so finally does not close it; the
                    // finish notice carries the native code.
                    resultCode = nativeCnmlDeviceObserveGetLastResult();
                    if (resultCode != 0) {
                        // オープン失敗時はクローズせずに終了
                        object = null;
                        break;
                    }

                    // MACをここで取得し、対象のMACと異なれば中止する
                    if (mMacAddress != null) {
                        // The MAC check runs only when a MAC was given; a null or different MAC,
                        // or a nonzero read result, becomes code 1 and leaves the open handle for
                        // finally to close.
                        String nativeMac = nativeCnmlObserveGetMacAddress(object);
                        resultCode = nativeCnmlDeviceObserveGetLastResult();
                        if (null != nativeMac
                                && nativeMac.equals(mMacAddress)
                                && resultCode == 0) {
                            // OK
                        } else {
                            resultCode = 1;
                            break;
                        }
                    }
                    // observeFlag is assigned before the result is checked, so on a failed read
                    // the finish notice reports whatever this call returned, together with the
                    // native code.
                    observeFlag = nativeCnmlObserveGetStatusBits(object);
                    resultCode = nativeCnmlDeviceObserveGetLastResult();
                    if (resultCode != 0) {
                        break;
                    }

                    // SNMP Close
                    if (null != object) {
                        // Each round opens a fresh handle and closes it here; clearing object
                        // keeps finally from closing it a second time.
                        nativeCnmlObserveClose(object);
                        object = null;
                    }

                    // 結果通知
                    if (null != mReceiver) {
                        // Progress notices from the loop always carry code 0, because every
                        // failing path breaks before reaching this point.
                        mReceiver.observeOperationNotify(this, observeFlag, resultCode);
                    }

                    // 繰り返しフラグOFF
                    if (!mRepeatFlag) {
                        // ループを抜ける
                        break;
                    }

                    // インターバル
                    try {
                        // An interrupt during the sleep sets the cancel flag; the while condition
                        // then ends polling with code 0.
                        Thread.sleep(mPollingInterval);
                    } catch (InterruptedException exception) {
                        // キャンセル扱いにする
                        super.setCancelFlagTrue();
                    }
                }
            }
        } finally {
            // 後始末
            if (null != object) {
                // Only paths that broke after a successful open still hold a handle here: a MAC
                // mismatch or a failed status read.
                nativeCnmlObserveClose(object);
            }

            // 通知先nullは許可する
            synchronized (this) {
                if (null != mReceiver) {
                    mReceiver.observeOperationFinishNotify(this, observeFlag, resultCode);
                }
            }
        }
    }

    /**
     * 通知先を設定します。
     *
     * @param receiver ObserveStatusListener実装
     */
    public void setReceiver(ObserveStatusListener receiver) {
        synchronized (this) {
            mReceiver = receiver;
        }
    }

    /**
     * 最後に実行されたSNMPの結果を取得します。
     *
     * @return 結果コード
     */
    private static native int nativeCnmlDeviceObserveGetLastResult();

    /**
     * ステータスビット値を取得します.
     *
     * @return ステータスビット値
     */
    private static native long nativeCnmlObserveGetStatusBits(Object snmpSettingProfile);

    /**
     * 監視用のハンドルを作成します.
     */
    private static native Object nativeCnmlObserveOpen(
            String destAddress,
            long timeout,
            String community,
            long address,
            long version,
            String auth,
            long signature,
            long priv,
            String context,
            long encoding,
            String sym);

    /**
     * MACアドレス取得のネイティブ呼び出し.
     *
     * @param snmpSettingProfile プロファイル
     * @return MAC Address
     */
    private static native String nativeCnmlObserveGetMacAddress(Object snmpSettingProfile);

    /**
     * 監視用のハンドルを解放します.
     *
     * @param snmpSettingInfo プロファイル
     */
    private static native void nativeCnmlObserveClose(Object snmpSettingInfo);

    /**
     * ポーリング通知用のリスナです.
     */
    public interface ObserveStatusListener {
        /**
         * ポーリング処理で通知です。
         *
         * @param observe 自身のオブジェクト
         * @param status  取得したステータス
         * @param result  結果コード
         */
        void observeOperationNotify(
                CNMLObserveDeviceStatusOperation observe, long status, int result);

        /**
         * ポーリング処理終了時に通知です。
         *
         * @param observe 自身のオブジェクト
         * @param status  最後に取得したステータス
         * @param result  結果コード
         */
        void observeOperationFinishNotify(
                CNMLObserveDeviceStatusOperation observe, long status, int result);
    }
}
