package jp.co.fenrovex.android.cnml.print.device.notify;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.detect.CnmlPrinterFactory;
import jp.co.fenrovex.android.cnml.print.device.CNMLPrinter;

/** The print job's notifications reach the receiver method each code stands for. */
@RunWith(RobolectricTestRunner.class)
public class CNMLPrintNotifyTest {
    private final StringBuilder events = new StringBuilder();

    private final CNMLPrinter.PrintReceiver receiver = new CNMLPrinter.PrintReceiver() {
        public void onJobStarted(int id) { events.append("started "); }
        public void onJobCompleted(int id) { events.append("completed "); }
        public void onJobProgress(int id) { events.append("progress "); }
        public void onJobPaused(int id) { events.append("paused "); }
        public void onJobCanceled(int id) { events.append("canceled "); }
        public void onJobResumed(int id) { events.append("resumed "); }
        public void onJobError(int id, String code) { events.append("error" + code + " "); }
        public void onSpoolDeleted() { events.append("spool "); }
    };

    @Test
    public void notifyCodesReachTheirReceiverMethods() {
        HashMap<String, String> map = new HashMap<>();
        map.put("IPAddress", "127.0.0.1");
        CNMLPrinter printer = (CNMLPrinter) new CnmlPrinterFactory().createDevice(map);
        printer.setPrintReceiver(receiver);

        // The print operation's codes: 6 with the job's result, 7 when a sheet's spool is sent.
        CNMLPrintNotify.firePrintNotify(6, 0, null);
        CNMLPrintNotify.firePrintNotify(6, 1, null);
        CNMLPrintNotify.firePrintNotify(6, 4, null);
        CNMLPrintNotify.firePrintNotify(7, -1, null);
        // The device's own codes pass through.
        CNMLPrintNotify.firePrintNotify(1, 5, null);
        CNMLPrintNotify.firePrintNotify(4, 5, null);
        assertEquals("completed canceled error4 spool started progress ", events.toString());

        printer.setPrintReceiver(null);
        CNMLPrintNotify.firePrintNotify(6, 0, null);
        assertEquals("completed canceled error4 spool started progress ", events.toString());
    }
}
