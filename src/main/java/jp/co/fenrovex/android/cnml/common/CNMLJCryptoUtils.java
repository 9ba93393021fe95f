/*
 * Wraps the JCA Cipher and MessageDigest services. Each method checks its arguments, logs any
 * failure and returns null instead of throwing.
 */
package jp.co.fenrovex.android.cnml.common;

import app.log.AppLog;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

@SuppressWarnings("unused")
public final class CNMLJCryptoUtils {
    /**
     * 暗号／復号を行います。
     *
     * @param isEncrypt  暗号化に使用する場合TRUE
     * @param transform  変換文字列
     * @param inBuff     入力データ
     * @param keyBuff    鍵データ
     * @param algorithm  暗号アルゴリズム(REF javax.crypto.Cipher)
     * @param ivBuff     IV
     * @return 暗号／復号データ
     */
    public static byte[] crypt(boolean isEncrypt,
                               String transform, byte[] inBuff,
                               byte[] keyBuff, String algorithm, byte[] ivBuff) {

        // transform is the full Cipher transformation, such as "AES/CBC/PKCS5Padding", while
        // algorithm names the key type, such as "AES". Decrypting a mode that needs an IV without
        // passing ivBuff makes init fail, and the call returns null.
        byte[] out = null;

        if (null == transform || null == inBuff || null == keyBuff
            || null == algorithm) {
            AppLog.logClassCall(0, CNMLJCryptoUtils.class, "crypt()", "parameter error");
            return null;
        }

        try {
            SecretKeySpec key = new SecretKeySpec(keyBuff, algorithm);
            Cipher cipher = Cipher.getInstance(transform);
            int mode = (isEncrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE);
            if (null == ivBuff) {
                cipher.init(mode, key);
            } else {
                IvParameterSpec ivSpecObj = new IvParameterSpec(ivBuff);
                cipher.init(mode, key, ivSpecObj);
            }
            // The whole buffer is processed in one doFinal call. Bad keys, padding errors and
            // unknown transformations all end in the catch below, which leaves the result null.
            out = cipher.doFinal(inBuff);

        } catch (Exception e) {
            AppLog.logThrowable(e);
        }

        return out;
    }

    /**
     * MessageDigestからダイジェスト値を取得します
     *
     * @param algorithm  アルゴリズム名
     * @param inBuff     入力データ
     * @return 生成したダイジェスト
     */
    public static byte[] generateMessageDigest(String algorithm, byte[] inBuff) {
        // An empty inBuff is accepted and yields the digest of zero bytes. An unknown algorithm is
        // logged and yields null.
        byte[] result = null;

        if (null == algorithm || null == inBuff) {
            AppLog.logClassCall(0, CNMLJCryptoUtils.class, "generateMessageDigest()", "parameter error");
            return null;
        }

        try {

            MessageDigest md = MessageDigest.getInstance(algorithm);
            if (null != md) {
                md.update(inBuff);
                result = md.digest();
            }

        } catch (NoSuchAlgorithmException e) {
            AppLog.logThrowable(e);
        }

        return result;
    }

    /**
     * The private constructor prevents instances, since every method is static.
     */
    private CNMLJCryptoUtils() {
        // インスタンス化しない（隠蔽コンストラクタ）
    }
}
