/*
 * Turns a string from the native mscan library into a SecretKeySpec: the string's bytes are the
 * key material, and KeyAlgorithm.NAME_BYTES, decoded as UTF-8, gives the algorithm name.
 */
package jp.co.fenrovex.android.cnml.util.param;

import app.service.crypto.KeyAlgorithm;

import java.nio.charset.StandardCharsets;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * スキャン用ネイティブライブラリの設定値を渡すJNI用クラス.
 */
public class CNMLNativeParam {

    /**
     * ネイティブライブラリから設定値を取得し、鍵を生成する.
     * @return 暗号化鍵
     */
    public static SecretKey generateParam() {
        SecretKey secretKey = null;
        String algorithm;
        byte[] bParam;
        String param = nativeGetParam();
        if (param != null) {
            try {
                algorithm = new String(KeyAlgorithm.NAME_BYTES, StandardCharsets.UTF_8);
                bParam = param.getBytes();
                secretKey = new SecretKeySpec(bParam, algorithm);
            } catch (IllegalArgumentException e) {
                // 例外処理なし
            }
        }
        // Stays null when the native string is null or when SecretKeySpec rejects the bytes or the
        // name with IllegalArgumentException, so callers must check for null.
        return secretKey;
    }

    /**
     * JNI処理: ネイティブライブラリから設定値を取得する.
     * @return 設定値の文字列
     */
    private static native String nativeGetParam();

    static {
        System.loadLibrary("mscan");
    }
}
