package app.service.crypto;

import java.nio.charset.StandardCharsets;

/**
 * Key algorithm of the key built from CNMLNativeParam.nativeGetParam(); fits CipherConstants.TRANSFORMATION
 * (the native key material is 16, 24 or 32 bytes).
 */
public final class KeyAlgorithm {
    public static final byte[] NAME_BYTES = "AES".getBytes(StandardCharsets.UTF_8);

    private KeyAlgorithm() {
    }
}
