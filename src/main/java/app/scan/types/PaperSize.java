/*
 * Paper size choices, each with a fixed int code from 0 to 2.
 */
package app.scan.types;

public enum PaperSize {
    AUTO(0),
    AB(1),
    LETTER(2);

    public final int value;

    PaperSize(int value) {
        this.value = value;
    }
}
