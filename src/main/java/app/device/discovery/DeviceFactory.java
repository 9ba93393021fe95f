package app.device.discovery;

import java.util.HashMap;

/**
 * Builds a DeviceInfo subclass from a discovered key/value map.
 */
public interface DeviceFactory {
    /**
     * デバイスオブジェクトのファクトリメソッドです。
     *
     * @param hashMap 作成に適用されるデータ
     * @return デバイスオブジェクト
     */
    DeviceInfo createDevice(HashMap<String, String> hashMap);
}
