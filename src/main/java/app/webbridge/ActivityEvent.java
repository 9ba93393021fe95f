/*
 * Activity events, each carrying a fixed integer code for callers.
 */
package app.webbridge;

public enum ActivityEvent
{
    NO_EVENT(0),
    BACK_BUTTON_PRESSED(1),
    BACK_TO_HOME(2);


    public final int code;
    private ActivityEvent(int code)
    {
        this.code = code;
    }
}
