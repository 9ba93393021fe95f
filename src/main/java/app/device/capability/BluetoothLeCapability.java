/*
 * Reports Bluetooth as enabled only when the device declares the Bluetooth LE feature and the
 * Bluetooth service yields an adapter that is switched on; every other case gives false.
 */
package app.device.capability;

import android.annotation.TargetApi;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Android API 18 以降で対応が必要となるクラスです。
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public abstract class BluetoothLeCapability extends JellyBeanCapability {

    @Override
    public boolean isBluetoothEnabled(Activity context) {
        boolean isEnabled = false;
        PackageManager pm = context.getPackageManager();
        // Without the LE feature the result is false even when classic Bluetooth is on.
        if ((pm != null) && pm.hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter adapter = manager.getAdapter();
            if (null != adapter) {
                isEnabled = adapter.isEnabled();
            }
        }
        return isEnabled;
    }
}
