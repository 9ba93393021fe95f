/*
 * Counts cameras through the camera2 CameraManager, taking the length of its camera ID list and
 * reaching the service through the application context held in AppState.
 */
package app.device.capability;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import app.log.AppLog;
import app.runtime.AppState;

/**
 * Android API 21 以降で対応が必要となるクラスです。
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class CameraCapability extends KitKatCapability {

    @Override
    public int countCameras() {
        // Stays 0 when the context, the manager or the ID list is missing, or when the list call
        // throws CameraAccessException, which is logged and not passed on.
        int resultCount = 0;
        Context context = AppState.appContext;
        if (null != context) {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            if (null != manager) {
                try {
                    String[] idList = manager.getCameraIdList();
                    if (null != idList) {
                        resultCount = idList.length;
                    }
                } catch (CameraAccessException e) {
                    AppLog.logThrowable(e);
                }
            }
        }
        return resultCount;
    }
}
