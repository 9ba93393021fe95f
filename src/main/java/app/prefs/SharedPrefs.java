package app.prefs;

import android.content.SharedPreferences;

import java.text.DecimalFormat;

/**
 * SharedPreferencesを管理するクラスです。
 *
 */
public final class SharedPrefs {

    static {
        // 2桁の数値書式を生成します
        new DecimalFormat("00");
    }

    /** 格納先のSharedPreferencesのインスタンス */
    public static SharedPreferences preferences;

    /**
     * コンストラクタです。
     */
    public SharedPrefs() {

    }

    /**
     * SharedPreferencesから設定済みの値を取得します。
     *
     * @param key 取得する設定のキー
     * @param defaultValue デフォルト値
     * @return 取得した値(無いとき null)
     */
    public static String getString(final String key,
            final String defaultValue) {
        // Requires preferences to be set beforehand, otherwise this throws NullPointerException; a
        // missing key gives null.
        String item = preferences.getString(key, null);

        return item;
    }
    /**
     * SharedPreferencesへ値を保存します。
     *
     * @param key 保存するキー
     * @param value 保存する値
     * @return 保存に成功した場合true
     */
    public static boolean putString(final String key, final String value) {

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString(key, value);
        // commit writes synchronously and reports whether the value reached storage, which is what
        // the caller receives.
        boolean result = editor.commit();

        if (!result) {
            return false;
        } else {
            return true;
        }
    }
}
