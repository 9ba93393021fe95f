package app.device.discovery;

import java.util.List;

/**
 * デバイス情報の更新に使うキーリストを
 * 外部から指定するためのインタフェース
 *
 */
public interface KeyListProvider {
    /**
     * 登録するキーリストを返す
     * @return キーリスト
     */
    List<String> getKeys();
}
