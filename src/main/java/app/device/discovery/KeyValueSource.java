package app.device.discovery;

/**
 * キーに対応する文字列値を
 * 外部から指定するためのインタフェース
 *
 */
public interface KeyValueSource {
    /**
     * 指定したキーに対応する文字列値を返す
     * @param key 文字列値を取り出すためのキー
     * @return キーに対応する文字列
     */
    String getValue(String key);
}
