/*
 * Pairs IP family constants with int codes, ALL being -1.
 */
package net.evdelin;

public enum IpFamily {
    ALL(-1),
    IPV4(1),
    IPV6(2);

    public final int value;

    IpFamily(int value) {
        this.value = value;
    }
}
