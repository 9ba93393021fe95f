/*
 * Scan content kinds, each with a fixed int code from 0 to 2.
 */
package app.scan.types;

public enum ContentType {
    DOCUMENT(0),
    WHITE_BOARD_1(1),
    WHITE_BOARD_2(2);

    public final int value;

    ContentType(int value) {
        this.value = value;
    }
}
