/*
 * Event object describing a response: a message, an ErrorCode and an integer status code. The
 * field defaults of NO_ERROR and 200 are overwritten by every constructor call.
 */
package app.event;

import app.webbridge.ErrorCode;

import java.util.EventObject;

public class ResponseEvent extends EventObject {
    public String message = null;
    //: エラーコード
    public ErrorCode error = ErrorCode.NO_ERROR;
    public int statusCode = 200;

    public ResponseEvent(Object source, String message, ErrorCode error, int statusCode) {
        super(source);
        this.message = message;
        this.error = error;
        this.statusCode = statusCode;
    }
}
