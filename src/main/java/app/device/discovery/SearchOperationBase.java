package app.device.discovery;

import java.util.ArrayList;
import java.util.List;

/**
 * デバイス検索処理の基底クラスです。
 */
public abstract class SearchOperationBase {

    // 探索結果を格納するリスト
    public final List<DeviceInfo> devices = new ArrayList<>();

    // デバイスのファクトリ
    public DeviceFactory factory = null;

    // リスナ
    public KeyListProvider listener = null;

    // デバイスの受理条件式
    public DeviceFilter filter = null;
}
