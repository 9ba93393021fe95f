/*
 * Pairs each cipher algorithm constant with a fixed long code.
 */
package net.evdelin;

public enum CipherAlgorithm {
    DES(0L),
    AES_128(1L);

    public final long value;

    CipherAlgorithm(long value) {
        this.value = value;
    }
}
