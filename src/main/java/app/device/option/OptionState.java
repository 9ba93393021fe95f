/*
 * Three option states, each holding the int code 0, 1 or 2.
 */
package app.device.option;

public enum OptionState {
    OFF(0),
    SEND(1),
    NO_SEND(2);
    
    public final int value;

    private OptionState(int value) {
        this.value = value;
    }
}
