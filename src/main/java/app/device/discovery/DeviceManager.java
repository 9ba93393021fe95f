/*
 * Keeps the registered devices and the default device in static fields, merges a re-registered
 * device with its stored entry, and persists both through DevicePreferences. registerDefaultDevice
 * updates the list and the default. saveRegisteredDevices then writes a copy of the list plus the
 * default's position in it. The tracking callback only triggers another save.
 */
package app.device.discovery;

import android.util.Log;

import app.image.ImageUtils;
import app.log.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import jp.co.fenrovex.android.cnml.device.operation.CNMLTrackingDevicesOperation;

public class DeviceManager
    implements CNMLTrackingDevicesOperation.TrackingReceiver {

    /**
     * Shared mutable list; lookups use DeviceInfo.equals, so entries match by cached hash rather
     * than object identity.
     */
    public static final List<DeviceInfo> devices =
            new ArrayList<>();

    public static DeviceManager instance;

    public static DeviceInfo defaultDevice = null;

    /**
     * デバイスを登録済み一覧に格納し、デフォルト端末とします。
     *
     * @param device 対象のデバイス
     */
    public static void registerDefaultDevice(final DeviceInfo device) {

        AppLog.logClassCall(Log.DEBUG, DeviceManager.class, "setDefaultDevice",
                device != null ? device.mMap.toString() : "device = null");

        // nullを指定されたら一覧には格納しない
        if (device == null) {
            AppLog.logClassCall(Log.DEBUG, DeviceManager.class, "registerDevice",
                    "error : device is null");
        } else {

            // indexOf finds an entry with the same hash even when it is a different object, which
            // leads into the merge branch.
            final int index = DeviceManager.devices.indexOf(device);
            if (index < 0) {
                // 格納されていないなら追加
                DeviceManager.devices.add(device);
            } else {
                // 現在の情報と新規の情報を保持

                final DeviceInfo current = DeviceManager.devices.get(index);
                if (current != null && current.equals(device)) {
                    final HashMap<String, String> mapCurrent = current.getMap();
                    final HashMap<String, String> mapNew = device.getMap();
                    final Set<String> currentKeys = mapCurrent.keySet();
                    if (currentKeys != null) {
                        final Iterator<String> ite = currentKeys.iterator();
                        if (ite != null) {
                            while (ite.hasNext()) {
                                final String key = ite.next();
                                // IPアドレス以外で、新規の値が空なら現在の値を引き継ぐ
                                if (!"IPAddress".equals(key)
                                        && !"IPv6Address".equals(key)) {
                                    final String value = mapCurrent.get(key);

                                    if (!ImageUtils.isEmptyString(value)) {
                                        if (ImageUtils.isEmptyString(mapNew.get(key))) {
                                            mapNew.put(key, value);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // 新規の情報をセット
                DeviceManager.devices.set(index, device);
            }

            // 直列化して保存
            DeviceManager.saveRegisteredDevices();
        }
        // The default is assigned even when null, which clears it; the list is then saved again,
        // which records index -1 for a null default.
        DeviceManager.defaultDevice = device;

        DeviceManager.saveRegisteredDevices();
    }

    /**
     * 現在のアプリケーションにおいて有効となっている登録済みデバイスを保存、永続化します。
     */
    public static void saveRegisteredDevices() {

        // Works on a copy, so the list written and the index search use one fixed snapshot.
        final ArrayList<DeviceInfo> dummy = new ArrayList<>(DeviceManager.devices);
        final DeviceInfo defaultDeviceInstance = DeviceManager.defaultDevice;

        DevicePreferences.saveDeviceList("RegisteredDevices", dummy);

        boolean found = false;
        if (defaultDeviceInstance != null) {
            final int count = dummy.size();

            for (int index = 0; index < count; ++index) {
                if (defaultDeviceInstance.equals(dummy.get(index))) {
                    DevicePreferences.saveDefaultDeviceIndex(index);
                    found = true;
                    break;
                }
            }
        }
        // -1 is stored when there is no default or it is no longer in the list.
        if (!found) {
            DevicePreferences.saveDefaultDeviceIndex(-1);
        }
    }

    @Override
    public void trackingDevicesNotify(final CNMLTrackingDevicesOperation operation, final int result,
                   final List<DeviceInfo> devices) {

        // Ignores the reported devices and result and only re-saves, locking this instance rather
        // than the static list.
        synchronized (this) {
            DeviceManager.saveRegisteredDevices();
        }
    }
}
