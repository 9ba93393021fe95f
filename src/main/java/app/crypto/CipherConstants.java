package app.crypto;

import java.nio.charset.StandardCharsets;

/**
 * Cipher transformation of the stored encrypted values (ImageUtils.encrypt / decrypt). It takes an IV,
 * which encrypt stores in front of the data. Must never change once data is stored.
 */
public final class CipherConstants {
    public static final byte[] TRANSFORMATION = "AES/CBC/PKCS5Padding".getBytes(StandardCharsets.UTF_8);

    private CipherConstants() {
    }
}
