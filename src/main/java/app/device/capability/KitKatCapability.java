/*
 * Supplies the NFC, Wi-Fi, location and sensor checks for this level of the chain; each returns
 * true for any Activity, including null, without querying the device.
 */
package app.device.capability;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Build;

/**
 * Android API 19 以降で対応が必要となるクラスです。
 */
@TargetApi(Build.VERSION_CODES.KITKAT)
public abstract class KitKatCapability extends BluetoothLeCapability {

    @Override
    public boolean isNfcEnabled(Activity context) {
        return true;
    }

    @Override
    public boolean isWifiEnabled(Activity context) {
        return true;
    }

    @Override
    public boolean isLocationEnabled(Activity context) {
        return true;
    }

    @Override
    public boolean isSensorAvailable(Activity context) {
        return true;
    }
}
