package app.device.detect;

import android.util.SparseArray;

/**
 * Supplies credentials, the request mode and an option set per index for a printer session.
 */
public interface PrinterSession {
    SparseArray<Object> getOptions(int i);

    String getPassword();

    int getRequestMode();

    String getUserName();
}
