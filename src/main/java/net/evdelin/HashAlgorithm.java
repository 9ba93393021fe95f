/*
 * Pairs each hash algorithm constant with a fixed long code.
 */
package net.evdelin;

public enum HashAlgorithm {
    MD5(0L),
    SHA_1(1L);

    public final long value;

    HashAlgorithm(long value) {
        this.value = value;
    }
}
