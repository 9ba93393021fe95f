/*
 * Stores app settings as strings in a private SharedPreferences file held in
 * SharedPrefs.preferences. The constructor opens that file once per process and writes defaults
 * for missing keys. getPreference and setPreference send every read and write through isSecureKey.
 * Values under a secure key pass through ImageUtils.decrypt on read and ImageUtils.encrypt on
 * write.
 */
package app.prefs;

import app.image.ImageUtils;
import app.runtime.AppState;

import android.content.Context;

import java.util.ArrayList;

/**
 * プリファレンスを処理するクラスです。
 *
 */
public class PreferenceStore {

    /**
     * プリファレンスにアクセスするための情報を取得します。
     * MODE_PRIVATEで共有することにより、通常は同一アプリからの利用しか想定していません。
     * 機密性が求められる情報を保持する場合は処理を取り替えてください。
     */
    public PreferenceStore() {

        Context context = AppState.appContext;
        // The file is opened only by the first construction, and later instances reuse the static
        // field. AppState.appContext must already be set at that point.
        if (SharedPrefs.preferences == null) {
            SharedPrefs.preferences = context.getSharedPreferences(
                "Opal", Context.MODE_PRIVATE);
        }

        // バージョン初回起動での初期化
        if (getPreference("appversion") == null) {
            setPreference("appversion", AppState.getVersionCode());
        }

        // ユーザ情報パスワード
        if (ImageUtils.isEmptyString(getPreference(
                "UserInfoPassword"))) {
            // The password default goes through setPreference like any secure value, so it is
            // passed to encrypt before it is stored.
            setPreference("UserInfoPassword", "");
        }
        // QR Code Guideの状態
        if (getPreference("QrCodeGuide") == null) {
            setPreference("QrCodeGuide", "0");
        }

        // ドキュメントリストの並び順
        if (getPreference("DocumentSortRule") == null) {
            setPreference("DocumentSortRule", "0");
        }
        if (getPreference("DocumentSortOrder") == null) {
            setPreference("DocumentSortOrder", "0");
        }
    }

    /**
     * プリファレンスにセキュリティを必要とする項目がある場合に、セキュリティを必要か否かを取得します。
     * 必要な場合はsecureListに追加してください。
     *
     * @param key プリファレンスキー
     * @return セキュリティが必要な場合はtrue、不要な場合はfalse
     */
    public static boolean isSecureKey(final String key) {
        // プリファレンスのキーのうちセキュリティを必要とする項目を列挙する
        ArrayList<String> secureList = new ArrayList<String>();
        // Only UserInfoPassword counts as secure. The list is rebuilt on every call.
        secureList.add("UserInfoPassword");

        for (String secure : secureList) {
            if (secure.equals(key)) {
                return true;
            }
        }

        return false;
    }

    /**
     * プリファレンスからデータを取得します。
     * セキュリティを必要とする項目の場合は、セキュリティに対する処理を行います。
     *
     * @param key プリファレンスキー
     * @return プリファレンスに格納されている値
     */
    public String getPreference(final String key) {
        String value = SharedPrefs.getString(key, null);

        if (isSecureKey(key)) {
            // 復号化
            value = ImageUtils.decrypt(value);
        }

        return value;
    }

    /**
     * プリファレンスへデータを保存します。
     * セキュリティを必要とする項目の場合は、セキュリティに対する処理を行います。
     *
     * @param key プリファレンスキー
     * @param value 格納する値
     * @return true:処理成功
     */
    public boolean setPreference(final String key, final String value) {
        String ret = value;

        if (isSecureKey(key)) {
            // 暗号化
            ret = ImageUtils.encrypt(value);
            // If encryption yields null, nothing is written and the caller gets false.
            if (null == ret) {
                return false;
            }
        }

        // Returns the result of the synchronous commit made in SharedPrefs.putString.
        return SharedPrefs.putString(key, ret);
    }
}
