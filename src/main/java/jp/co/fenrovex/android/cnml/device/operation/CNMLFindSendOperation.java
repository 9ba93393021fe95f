/*
 * Sends a discovery request on each non-null handle in the shared array, then waits for the next
 * 4000 ms tick, and repeats until canceled. The wait is made of 50 ms sleeps with a cancel check
 * between them, so cancellation is noticed within about one sleep rather than a full send period.
 * When the loop ends, the listener from setReceiver gets the finish notice.
 */
package jp.co.fenrovex.android.cnml.device.operation;

import app.cache.task.CancelableTask;
import app.log.AppLog;

/**
 * UDPを送信します。
 * キャンセルされるまで、一定間隔でデバイス情報の要求送信を繰り返します。
 */
public class CNMLFindSendOperation extends CancelableTask {

    /** ネイティブメソッドのロード. */
    static {
        System.loadLibrary("mprint");
    }

    /** 送信を行うnative呼び出し用のオブジェクトは、このField配列で持ってもらいます. */
    private final Object[] mNativeObjectArray;

    /** 送信処理の終了通知を行うための、リスナです. */
    private FindSendListener mReceiver = null;

    /** Find送信の間隔(ms). */
    private static final long SEND_INTERVAL = 4000;

    /** キャンセル確認の間隔(ms). */
    private static final long INTERVAL = 50;

    /** デバイス探索のUDP送信を行うnative呼び出し. */
    private static native int nativeCnmlFindSendDiscovery(Object discoverySettingProfile);

    /**
     * Constructor.
     * 送信を行うデータを受け取ります。
     *
     * @param nativeObjectArray 送信用のハンドル配列
     */
    public CNMLFindSendOperation(Object[] nativeObjectArray) {
        mNativeObjectArray = nativeObjectArray;
    }

    /**
     * デバイス探索のUDPを一定間隔で送信します。
     */
    public void run() {

        long loopStartTime = System.currentTimeMillis();
        // The tick base advances by exactly SEND_INTERVAL each round rather than resetting to the
        // current time, which keeps sends on a fixed schedule near 0, 4000 and 8000 ms; if a round
        // runs past its tick, the wait is skipped and the next send follows at once.
        do {
            // 送信先がなければ終了
            if (null == mNativeObjectArray) {
                // A null array leaves the loop on its first check without sending; the finish
                // notice is still sent.
                break;
            }

            // 各ソケットで送信
            for (Object nativeObject : mNativeObjectArray) {

                // 未作成のソケットはnullなので判定必要
                if (null != nativeObject) {
                    AppLog.logAt(3, this, "run", "探索送信 - 実行");
                    // 送信を実行
                    nativeCnmlFindSendDiscovery(nativeObject);
                }
            }

            // 送信間隔が過ぎるか、キャンセルされるまでループ
            while (!super.isCanceled()
                    && System.currentTimeMillis() - loopStartTime < SEND_INTERVAL) {
                try {
                    Thread.sleep(INTERVAL);
                } catch (InterruptedException e) {
                    // An interrupt sets the cancel flag, which ends both the wait loop and the
                    // outer do-while.
                    super.setCancelFlagTrue();
                }
            }

            // 送信間隔分、基準値を更新
            loopStartTime += SEND_INTERVAL;
        } while (!super.isCanceled());

        // キャンセルされてループが終わるので、終了する
        AppLog.logAt(3, this, "run", "探索送信 - 終了");

        // 送信スレッドが終了したので終了通知を送信
        if (mReceiver != null) {
            mReceiver.findSendOperationFinishNotify(this);
        }
    }

    /**
     * 送信処理の終了を通知するリスナを設定します。
     */
    public void setReceiver(FindSendListener receiver) {
        mReceiver = receiver;
    }

    /**
     * 送信スレッドの終了を通知するリスナです。
     */
    public interface FindSendListener {
        /**
         * 送信処理を終了したことを通知します。
         *
         * @param send CNMLFindSendOperationインスタンス
         */
        void findSendOperationFinishNotify(CNMLFindSendOperation send);
    }
}
