package jp.co.fenrovex.android.cnml.print.device.notify;

import jp.co.fenrovex.android.cnml.print.device.CNMLPrinter;

/**
 * Passes the notifications of a running print job on to the printing device.
 * <p>
 * The print operation fires 6 with its result (0 OK, 1 cancel, other error) when the job ends and 7
 * when the spool has been sent; the device's codes are 0 error, 2 completed, 5 canceled and 7
 * spool deleted.
 */
public final class CNMLPrintNotify {
    private static volatile CNMLPrinter sPrintingDevice = null;

    /** null unregisters. */
    public static void setPrintingDevice(CNMLPrinter device) {
        sPrintingDevice = device;
    }

    /** objectId is the job's result for code 6. */
    public static void firePrintNotify(int what, int objectId, String statusCode) {
        CNMLPrinter device = sPrintingDevice;
        if (device == null) {
            return;
        }
        if (what == 6) {
            if (objectId == 0) {
                device.firePrintNotify(2, 0, statusCode);
            } else if (objectId == 1) {
                device.firePrintNotify(5, 0, statusCode);
            } else {
                device.firePrintNotify(0, 0, String.valueOf(objectId));
            }
        } else {
            device.firePrintNotify(what, objectId, statusCode);
        }
    }
}
