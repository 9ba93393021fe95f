/*
 * Background thread that owns its own looper and the DecodeHandler that decodes frames on it. The
 * constructor restricts decoding hints to QR codes and registers the result-point callback. run
 * prepares the looper, creates the handler, releases the latch and then loops. Callers must start
 * the thread before relying on getHandler, which blocks until the handler exists.
 */
package app.camera.preview;

import app.log.AppLog;

import android.os.Handler;
import android.os.Looper;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.DecodeHintType;
import com.google.zxing.ResultPointCallback;

import java.util.Collection;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

/**
 * デコードスレッド.
 */
public class DecodeThread extends Thread {
    /**
     * カメラマネージャ.
     */
    public CameraManager2 cameraManager;
    /**
     * ハンドラー.
     */
    public Handler handler;
    /**
     * ハンドラ Ready.
     */
    public final CountDownLatch handlerReady;
    /**
     * カメラ確認.
     */
    public final PreviewListener activity;
    /**
     * デコード 形式.
     */
    public final Collection<BarcodeFormat> decodeFormats;
    /**
     * ヒント.
     */
    public final Map<DecodeHintType, Object> hints;

    /**
     * @param prevListener r
     * @param resultPoint r1
     * @param manager m
     */
    public DecodeThread(final PreviewListener prevListener,
                        final ResultPointCallback resultPoint,
                        final CameraManager2 manager
    ) {
        AppLog.logCall(3, this, null);

        this.activity = prevListener;
        this.handlerReady = new CountDownLatch(1);
        this.hints = new EnumMap<DecodeHintType, Object>(
            DecodeHintType.class);

        // Starting from an empty set and adding only QR_CODE makes POSSIBLE_FORMATS limit decoding
        // to QR codes.
        this.decodeFormats = EnumSet.noneOf(BarcodeFormat.class);
        this.decodeFormats.addAll(EnumSet.of(BarcodeFormat.QR_CODE));

        this.hints
            .put(DecodeHintType.POSSIBLE_FORMATS, this.decodeFormats);

        this.hints.put(DecodeHintType.NEED_RESULT_POINT_CALLBACK,
            resultPoint);

        this.cameraManager = manager;
    }

    /**
     * @return ハンドラ
     */
    public Handler getHandler() {
        try {
            // Blocks until run has created the handler; if interrupted, the wait ends early and
            // the returned handler can still be null.
            this.handlerReady.await();

        } catch (InterruptedException e1) {
            AppLog.logThrowable(e1);
            // Continue
        }
        return this.handler;
    }

    /**
     * まずlooper を初期化する必要がある; ハンドラはこのスレッドに束縛される.
     */
    @Override
    public void run() {
        // The looper must exist first, because DecodeHandler uses the implicit Handler
        // constructor, which binds to the current thread's looper.
        Looper.prepare();
        this.handler = new DecodeHandler(this.activity, this.hints,
            this.cameraManager);
        // Counting down before loop is required, since loop does not return until the looper
        // quits.
        this.handlerReady.countDown();
        Looper.loop();
    }

}
