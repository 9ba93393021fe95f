package app.device.capability;

import android.annotation.TargetApi;
import android.os.Build;

/**
 * Android API 16 以降で対応が必要となるクラスです。
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
public abstract class JellyBeanCapability extends BaseCapability {
}
