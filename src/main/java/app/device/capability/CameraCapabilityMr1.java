package app.device.capability;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * Android API 22 以降で対応が必要となるクラスです。
 */
@TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
public class CameraCapabilityMr1 extends CameraCapability {
}
