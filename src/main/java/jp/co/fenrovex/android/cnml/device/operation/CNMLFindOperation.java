/*
 * Runs one device discovery pass through the native library. run opens a native handle for each
 * destination type it can reach, starts one receive task per handle and one send task over all of
 * them, then blocks in wait until notified or interrupted. The handles live in an array indexed by
 * AddressType ordinal; the send task shares the whole array and each receive task gets one handle.
 * Received device maps pass from the receive tasks through findReceiveOperationNotify to the
 * listener from setReceiver. Once the try block is entered, every exit cancels the Find tasks,
 * closes each opened handle and sends the finish notice.
 */
package jp.co.fenrovex.android.cnml.device.operation;

import app.core.AppLifecycle;
import app.cache.task.CancelableTask;
import app.cache.task.TaskExecutor;
import app.log.AppLog;
import net.evdelin.IpVersion;
import app.device.discovery.DeviceSettings;

import java.util.HashMap;

import jp.co.fenrovex.android.cnml.common.CNMLNetwork;

/**
 * デバイス探索のUDPを送信し、返信を受信するクラスです。
 * UDP送信のソケットを作成し、返信受信のスレッドと送信スレッドを起動します。
 * 処理の終了時に終了通知を送信します。
 */
public class CNMLFindOperation extends CancelableTask implements
        CNMLFindReceiveOperation.FindReceiveListener,
        CNMLFindSendOperation.FindSendListener {

    /** ブロードキャストアドレス 0.0.0.0はエラー扱い. */
    private static final String BAD_DIRECTED_ADDRESS = "0.0.0.0";

    /** Mprintライブラリのロード. */
    static {
        // Loaded when the class initializes so the native methods below can bind; if loading
        // fails, the class fails to initialize.
        System.loadLibrary("mprint");
    }

    /** 受信通知用のリスナ. */
    private FindOperationListener mReceiver;

    /** Find検索用Native呼び出しへ渡すためのSnmpSettingInfo. */
    private final DeviceSettings mSnmpSettingInfo;

    /** Find送信用アドレス. */
    private final String mAddress;

    /** Constructor. */
    public CNMLFindOperation(String address, DeviceSettings snmpSettingInfo) {
        // A null address selects the broadcast and multicast search in run; a non-null address
        // restricts the search to that address alone.
        mAddress = address;
        mSnmpSettingInfo = snmpSettingInfo;
    }

    /**
     * デバイス探索の送信先アドレス種別を規定するEnumです。
     * 複数の送信先が存在するデバイス探索で、
     * 送信先ごとにこのEnumで種別を記述します。
     */
    public enum AddressType {
        /** ブロードキャストアドレスへの送信用. */
        DIRECTED,
        /** リミテッドブロードキャストアドレスへの送信用. */
        LIMITED,
        /** 指定されたアドレスへの送信用. */
        MANUAL,
        /** マルチキャストアドレスへの送信用. */
        ALLNODE,
        /** Wi-Fi Directブロードキャストアドレスへの送信用. */
        WIFI_DIRECT_DIRECTED,
        /** Wi-Fi Directマルチキャストアドレスへの送信用. */
        WIFI_DIRECT_ALLNODE;

        /** アドレス種別の数. */
        public static final int COUNT = AddressType.values().length;
    }

    /**
     * リスナを設定します。
     *
     * @param receiver FindOperationListener
     */
    public void setReceiver(FindOperationListener receiver) {
        mReceiver = receiver;
    }

    @Override
    public void run() {

        // デバイス探索のソケットを保持する配列を生成します。
        Object[] findObject = new Object[AddressType.COUNT];
        // Each slot is indexed by an AddressType ordinal, and a null slot means no handle for that
        // type; the receive start-up, send and cleanup loops all skip null slots.
        for (int i = 0; i < AddressType.COUNT; i++) {
            findObject[i] = null;
        }

        // 指定アドレスがある場合は指定アドレスへのみ送信
        String check = mAddress;
        // A given address can fill only the MANUAL slot; an address that fails canCheckDevice or
        // yields no network address leaves every slot null.
        if (null != check) {

            // 探索可能なアドレスの場合のみソケットを作成
            if (CNMLNetwork.canCheckDevice(check)) {

                // ネットワークアドレスを作成
                String networkAddress = CNMLNetwork.createNetworkAddress(check);

                // UDP送信宛先を設定
                if (null != networkAddress) {
                    // 探索設定の種別からアドレスファミリを決める
                    IpVersion protocolFamily;
                    // Ordinal 1 maps to IPV4, ordinal 2 to IPV6 and any other ordinal to
                    // UNSPECIFIED, so reordering the filter enum's constants changes the family
                    // chosen here.
                    switch (AppLifecycle.deviceFilter.ordinal()) {
                        case 1:
                            protocolFamily = IpVersion.IPV4;
                            break;
                        case 2:
                            protocolFamily = IpVersion.IPV6;
                            break;
                        default:
                            protocolFamily = IpVersion.UNSPECIFIED;
                            break;
                    }
                    // デバイスを目覚めさせる
                    CNMLNetwork.deviceWakeUp(mAddress, protocolFamily);
                    // Findソケット作成
                    Object socket = findOpen(networkAddress, protocolFamily);
                    // A null socket means findOpen saw a nonzero last result; the slot stays null
                    // and no receive task is started for it.
                    if (null != socket) {
                        findObject[AddressType.MANUAL.ordinal()] = socket;
                        AppLog.logAt(
                                3, this, "run", "手動探索用ソケット：" + socket.hashCode());
                    }
                }
            }
        } else {

            // This branch reads the filter's value as bit flags rather than its ordinal: bit 1
            // enables the IPv4 handles and bit 2 the IPv6 all-node handle, so a value of 3 tries
            // DIRECTED, LIMITED and ALLNODE.
            int protocolFamily = AppLifecycle.deviceFilter.value;
            // デバイスを目覚めさせる
            CNMLNetwork.deviceWakeUp(null, IpVersion.UNSPECIFIED);

            // IPv4設定
            if ((protocolFamily & 1) > 0) {

                // ディレクテッドブロードキャストアドレスをまず設定
                limit: {
                    // ブロードキャストアドレス取得を試行
                    String broadcast = CNMLNetwork.getDirectedAddress();
                    if (broadcast == null || BAD_DIRECTED_ADDRESS.equals(broadcast)) {
                        // 取れなかったらwlan0で取りにいく
                        broadcast = CNMLNetwork.getDirectedAddress("wlan0");

                        // それでもダメなら限定ブロードキャストだけで送信に向かう
                        if (broadcast == null || BAD_DIRECTED_ADDRESS.equals(broadcast)) {
                            break limit;
                        }
                    }

                    // 作成を試行
                    Object socket = findOpen(broadcast, IpVersion.IPV4);
                    if (null != socket) {
                        findObject[AddressType.DIRECTED.ordinal()] = socket;
                        AppLog.logAt(
                                3, this, "run", "Directed用ソケット - " + socket.hashCode());
                    }
                }

                // リミテッドブロードキャストアドレスを設定
                // ブロードキャストアドレスの算出に失敗しても作成を試行
                Object socket = findOpen(null, IpVersion.IPV4);
                // The limited handle is opened with a null destination and is tried whether or not
                // the directed handle was opened.
                if (null != socket) {
                    findObject[AddressType.LIMITED.ordinal()] = socket;
                    AppLog.logAt(
                            3, this, "run", "Limited用ソケット - " + socket.hashCode());
                }
            }

            // IPv6設定
            if ((protocolFamily & 2) > 0) {
                // The all-node address passes through createNetworkAddress before use; a null
                // result skips the IPv6 handle entirely.
                String ipv6Address = CNMLNetwork.getAllNodeAddress();
                ipv6Address = CNMLNetwork.createNetworkAddress(ipv6Address);
                if (null != ipv6Address) {
                    Object socket = findOpen(ipv6Address, IpVersion.IPV6);
                    if (null != socket) {
                        findObject[AddressType.ALLNODE.ordinal()] = socket;
                        AppLog.logAt(
                                3, this, "run", "AllNode用ソケット - " + socket.hashCode());
                    }
                }
            }
        }

        try {
            // A cancel that arrives during setup returns before any task starts, but the finally
            // block still closes the opened handles and sends the finish notice.
            if (isCanceled()) {
                return;
            }

            // 探索できないアドレスは弾く
            if (mAddress != null && !CNMLNetwork.canCheckDevice(mAddress)) {
                return;
            }

            // 設定された数だけソケットがある場合は数だけReceiveスレッドを実行
            for (int i = 0; i < AddressType.COUNT; i++) {
                // One receive task is started per non-null slot, each owning that handle; its
                // listener is set before submit, so results from its first receive already reach
                // this object.
                if (null != findObject[i]) {
                    CNMLFindReceiveOperation operation = new CNMLFindReceiveOperation(findObject[i]);
                    operation.mListener = this;
                    TaskExecutor.submit("Find", operation);
                }

                if (isCanceled()) {
                    return;
                }
            }

            // Send
            CNMLFindSendOperation sender = new CNMLFindSendOperation(findObject);
            // The send task receives the whole array, nulls included, and skips empty slots
            // itself; if every slot is null it runs its timing loop without sending.
            sender.setReceiver(this);
            TaskExecutor.submit("Find", sender);
            if (isCanceled()) {
                return;
            }

            // 呼び出し側でオブジェクトを停止するまで待機
            synchronized (this) {
                try {
                    // Blocks until another thread calls notify on this object or this thread is
                    // interrupted; an interrupt sets the cancel flag, so later receive results are
                    // reported with code 2.
                    wait();
                } catch (InterruptedException exception) {
                    AppLog.logMessage(2, this, "run", "デバイス探索の中断");
                    super.setCancelFlagTrue();
                }
            }
        } finally {
            // 他タスクを停止する
            TaskExecutor.cancel("Find", true);

            // ソケットを解放する
            for (int i = 0; i < AddressType.COUNT; i++) {
                // Each non-null slot is closed once here, after cancellation of the Find tasks has
                // been requested; slots left null by failed opens are skipped.
                if (findObject[i] != null) {
                    nativeCnmlFindClose(findObject[i]);
                }
            }

            // 終了通知を行う
            if (mReceiver != null) {
                // Code 2 here is the same value that findReceiveOperationNotify substitutes once
                // the task is canceled.
                mReceiver.findOperationFinishNotify(this, 2);
            }
        }
    }

    /**
     * UDPを送信し、返信を受信する用のオブジェクトを準備します。
     * 引数に送信アドレスを指定し、Mprintへのクライアント用ソケットを作成します。
     *
     * @param destAddress UDP送信先アドレス
     * @param protocolFamily アドレスファミリ
     * @return 作成したソケット、失敗時はnull
     */
    private Object findOpen(String destAddress, IpVersion protocolFamily) {
        // Mprintに渡し、ソケットを作成する
        Object socket = nativeCnmlFindOpen(destAddress,
                100L,
                mSnmpSettingInfo.key,
                protocolFamily.value,
                0L,
                null,
                2L,
                1L,
                null,
                1L,
                null);
        // The native open reports its status separately; any nonzero last result discards the
        // returned object, so callers only need a null check.
        final int findOpenResult = nativeCnmlFindGetLastResult();
        if (findOpenResult != 0) {
            socket = null;
        }
        return socket;
    }

    /**
     * 受信スレッドの終了通知です。
     */
    @Override
    public void findReceiveOperationFinishNotify(CNMLFindReceiveOperation receiver) {
        // 何も指定なし
    }

    @Override
    public void findReceiveOperationNotify(CNMLFindReceiveOperation receiver,
            HashMap<String, String> findReceiveResult, int findResult) {
        // Once canceled, any late result from a receive task is reported with code 2 in place of
        // its own code, while the map, possibly null, is still passed on.
        if (isCanceled()) {
            findResult = 2;
        }
        // 受け取ったMapを通知
        if (mReceiver != null) {
            mReceiver.findOperationNotify(this, findReceiveResult, findResult);
        }
    }

    @Override
    public void findSendOperationFinishNotify(CNMLFindSendOperation send) {
        // 何も指定なし
    }

    /**
     * デバイス探索の受信をサポートするリスナです。
     */
    public interface FindOperationListener {
        /**
         * デバイス情報を受信したことを通知します。
         *
         * @param mDeviceOperation  CNMLFindOperationインスタンス
         * @param receiveDeviceInfo デバイス情報
         * @param result            結果コード
         */
        void findOperationNotify(
                CNMLFindOperation mDeviceOperation,
                HashMap<String, String> receiveDeviceInfo,
                int result);

        /**
         * デバイス情報の受信終了を通知します。
         *
         * @param mDeviceOperation CNMLFindOperationインスタンス
         * @param result           結果コード
         */
        void findOperationFinishNotify(CNMLFindOperation mDeviceOperation, int result);
    }

    /**
     * デバイス探索のハンドルを解放するnative呼び出しです。
     *
     * @param snmpSettingProfile 解放するハンドル
     */
    private static native void nativeCnmlFindClose(Object snmpSettingProfile);

    /**
     * デバイス探索の設定を内部的に作成するnative呼び出しです。
     * 引数に渡す送信先アドレスを元に、Mprintが各種設定を行います。
     * 戻り値のハンドルは、送信先に対するパラメータを保持しています。
     *
     * @param destAddress UDP送信先アドレス
     * @param timeout     タイムアウト値（ms）
     * @param community   SNMPコミュニティ名
     * @param address     IPアドレス形式
     * @return 送信先アドレスの設定ハンドル
     */
    private static native Object nativeCnmlFindOpen(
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
     * 最後に行ったデバイス探索のエラー番号を取得します。
     *
     * @return エラー番号
     */
    private static native int nativeCnmlFindGetLastResult();
}
