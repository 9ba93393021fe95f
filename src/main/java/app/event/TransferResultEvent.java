/*
 * Event object reporting a transfer outcome with a message, an ErrorCode and two integer codes,
 * code and subCode. All four values come from the constructor, which overwrites the field
 * defaults.
 */
package app.event;

import app.webbridge.ErrorCode;

import java.util.EventObject;

public class TransferResultEvent extends EventObject {
    public String message = null;
    //: エラーコード
    public ErrorCode error = ErrorCode.NO_ERROR;
    public int code = 0;
    public int subCode = 0;

    public TransferResultEvent(Object source, String message, ErrorCode error, int code,
                               int subCode) {
        super(source);
        this.message = message;
        this.error = error;
        this.code = code;
        this.subCode = subCode;
    }
}
