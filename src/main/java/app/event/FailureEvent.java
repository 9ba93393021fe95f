/*
 * Event object carrying a failure message and its ErrorCode. Unlike ErrorEvent, the constructor
 * takes the message before the error code.
 */
package app.event;

import app.webbridge.ErrorCode;

import java.util.EventObject;

public class FailureEvent extends EventObject {
    public String message = null;
    public ErrorCode error;

    public FailureEvent(Object source, String message, ErrorCode error) {
        super(source);
        this.message = message;
        this.error = error;
    }
}
