/*
 * Pairs SNMP security levels with long codes from 2 down to 0.
 */
package net.evdelin;

public enum SnmpSecurityLevel {
    AUTH_PRIV(2L),
    AUTH_NOPRIV(1L),
    NOAUTH_NOPRIV(0L);

    public final long value;

    SnmpSecurityLevel(long value) {
        this.value = value;
    }
}
