/*
 * Error outcomes reported by the bridge classes, each with a fixed integer code: zero for success
 * and negative values for failures.
 */
package app.webbridge;

public enum ErrorCode
{
    // Common error code
    NO_ERROR(0),
    UNKNOWN_FAILURE(-1),
    NETWORK_FAILURE(-2),
    OBJECT_NOT_FOUND(-3),
    CAMERA_NOT_AVAILABLE(-4),
    INVALID_PARAMETER(-5),
    NOT_LOCALLYSAVED(-6),
    NOT_IMPLEMENTED(-7),
    TOO_LARGE_FILE_SIZE(-8),
    CANCEL(-9),
    NOT_PREVIEW_AVAILABLE(-10),
    OPEN_FILE(-11);


    public final int code;
    private ErrorCode(int code)
    {
        this.code = code;
    }
}
