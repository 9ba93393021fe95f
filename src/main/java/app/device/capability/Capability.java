/*
 * Declares the device checks the app queries through one object; the API-level subclasses chain
 * from BaseCapability upward, and each level overrides the checks its Android version handles.
 */
package app.device.capability;

import android.app.Activity;

/**
 * Android API の対応状況に応じて変化する機能を定義する抽象クラスです。
 * API レベルごとのサブクラスでオーバーライドします。
 */
public abstract class Capability {

    public abstract boolean isBluetoothEnabled(Activity context);

    public abstract boolean isNfcEnabled(Activity context);

    public abstract boolean isWifiEnabled(Activity context);

    public abstract boolean isLocationEnabled(Activity context);

    public abstract boolean isSensorAvailable(Activity context);

    public abstract int countCameras();
}
