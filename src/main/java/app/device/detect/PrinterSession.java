package app.device.detect;

import android.util.SparseArray;

/**
 * Supplies credentials, the page count and the page set (1-based index) for a printer session.
 */
public interface PrinterSession {
    SparseArray<Object> getPage(int i);

    String getPassword();

    int getPageCount();

    String getUserName();
}
