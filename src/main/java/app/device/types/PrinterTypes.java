/*
 * Six printer type codes, running 0 through 6 without 5.
 */
package app.device.types;

public final class PrinterTypes {
    public static final Integer[] types = new Integer[]{0, 1, 2, 3, 4, 6};
}
