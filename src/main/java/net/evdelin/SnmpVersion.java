/*
 * Pairs each supported SNMP version with a fixed long code.
 */
package net.evdelin;

public enum SnmpVersion {
    SNMP_V1(0L),
    SNMP_V3(1L);

    public final long value;

    SnmpVersion(long value) {
        this.value = value;
    }
}
