/*
 * Each time the timer fires, this task asks the held camera to start an autofocus pass, logging
 * any exception instead of letting it escape.
 */
package app.camera.preview;

import app.log.AppLog;

import android.hardware.Camera;

import java.util.TimerTask;

/**
 * 自動フォーカスタスク.
 */
public class AutoFocusTask extends TimerTask {
    /**
     * カメラ.
     */
    public final Camera camera;
    /**
     * コンストラクタ.
     *
     * @param ucam カメラマネージャ
     * @param cam  カメラ
     */
    public AutoFocusTask(final CameraManager2 ucam, final Camera cam) {
        this.camera = cam;

    }

    @Override
    public void run() {
        try {
            // The null callback means no focus result comes back; the task only triggers focusing.
            camera.autoFocus(null);
        } catch (Exception e) {
            AppLog.logThrowable(e);
        }
    }

}
