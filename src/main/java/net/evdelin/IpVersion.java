/*
 * Pairs IP version constants with fixed long codes, including UNSPECIFIED.
 */
package net.evdelin;

public enum IpVersion {
    UNSPECIFIED(0L),
    IPV4(1L),
    IPV6(2L);

    public final long value;

    IpVersion(long value) {
        this.value = value;
    }
}
