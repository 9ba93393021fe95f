/*
 * Decides per feature whether it is restricted on this device. It combines a cached level derived
 * from the app version code with checks from a lazily created CameraCapabilityMr1. Both statics
 * are filled on the first call with a non-null activity and reused afterwards. Five cases also
 * require a level of at least 400. USER_INFO and PROVIDE_ADDRESS_USE_BLE recurse into other types.
 * A null activity always yields false.
 */
package app.feature.permission;

import app.device.capability.Capability;
import app.device.capability.CameraCapabilityMr1;
import app.feature.permission.type.PermissionType;
import app.runtime.AppState;

import android.app.Activity;

/**
 * PermissionChecker 機能別のパーミッションチェッククラス。
 */
public class PermissionChecker {

    /**
     * 端末機能の判定クラス
     */
    public static Capability cameraCapabilityMr1 = null;

    /** バージョンコードを 10000 で割った値（未取得時は -1） */
    public static int SDK_LEVEL = -1;

    /**
     * 対象の機能が制限されているか否かを判定する。
     *
     * @param permissionType 判定する機能
     * @param activity アクティビティ
     * @return true ... the feature is restricted on this device (CAPTURE: no camera), false ... usable
     */
    public static boolean isRestricted(final PermissionType permissionType,
                                    final Activity activity) {

        boolean ret = false;
        if (activity != null) {
            if (SDK_LEVEL == -1) {
                String currentVersion = AppState.getVersionCode();
                int targetApiLevel = -1;
                try {
                    // Integer division drops the low four digits, e.g. 4051234 gives 405; a null
                    // or non-numeric code leaves -1, so parsing is retried on every call.
                    targetApiLevel = Integer.parseInt(currentVersion) / 10000;
                } catch (NumberFormatException e) {
                    targetApiLevel = -1;
                }
                SDK_LEVEL = targetApiLevel;
            }

            if (cameraCapabilityMr1 == null) {
                cameraCapabilityMr1 = new CameraCapabilityMr1();
            }

            boolean isOverMarshmallow = true;
            // A level of -1 from a failed parse also counts as below 400.
            if (SDK_LEVEL < 400) {
                isOverMarshmallow = false;
            }

            switch (permissionType) {
                case CAPTURE:
                    // CAPTURE depends only on the camera count, not on the level.
                    ret = (cameraCapabilityMr1.countCameras() <= 0);
                    break;
                case QR_CODE:
                    // QR_CODE needs both a level of 400 or more and at least one camera; failing
                    // either restricts it.
                    ret = !(isOverMarshmallow
                            && cameraCapabilityMr1.countCameras() > 0);
                    break;
                case CONNECTION_TYPE:
                    ret = !isOverMarshmallow;
                    break;
                case PROVIDE_ADDRESS:
                    ret = !(isOverMarshmallow
                            && cameraCapabilityMr1.isSensorAvailable(activity));
                    break;
                case PRINT_RELEASE:
                    ret = !(isOverMarshmallow
                            && cameraCapabilityMr1.isNfcEnabled(activity));
                    break;
                case OTHER_FUNCTIONS:
                    ret = !(isOverMarshmallow
                            && cameraCapabilityMr1.isLocationEnabled(activity));
                    break;
                case USER_INFO:
                    // USER_INFO is restricted only when both PROVIDE_ADDRESS and PRINT_RELEASE are
                    // restricted.
                    ret = (isRestricted(PermissionType.PROVIDE_ADDRESS, activity)
                            && isRestricted(PermissionType.PRINT_RELEASE,
                            activity));
                    break;
                case CHECK_PRINT_SERVICE:
                    // This depends only on Wi-Fi state, not on the level.
                    ret = !cameraCapabilityMr1.isWifiEnabled(activity);
                    break;
                case PROVIDE_ADDRESS_USE_BLE:
                    // BLE reaches the default case and yields false, so this is restricted exactly
                    // when Bluetooth is not enabled.
                    ret = (!(!isRestricted(PermissionType.BLE, activity)
                            && cameraCapabilityMr1
                            .isBluetoothEnabled(activity)));
                    break;
                default:
                    // デフォルト
                    ret = false;
                    break;
            }
        }
        return ret;
    }
}
