/*
 * Event object pairing an ErrorCode with a message. The error field defaults to
 * ErrorCode.NO_ERROR, but the constructor overwrites it with whatever is passed, including null.
 */
package app.event;

import app.webbridge.ErrorCode;

import java.util.EventObject;

public class ErrorEvent extends EventObject {
    public String message = null;
    //: エラー種別
    public ErrorCode error = ErrorCode.NO_ERROR;

    public ErrorEvent(Object source, ErrorCode error, String message) {
        super(source);
        this.error = error;
        this.message = message;
    }
}
