package jp.co.fenrovex.android.cnml.print.device.notify;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.device.detect.CnmlPrinterFactory;
import jp.co.fenrovex.android.cnml.print.device.CNMLPrinter;

/** A print job that ends with an error code reaches onJobError with that code. */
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
    public void jobErrorReachesOnJobError() {
        HashMap<String, String> map = new HashMap<>();
        map.put("IPAddress", "127.0.0.1");
        CNMLPrinter printer = (CNMLPrinter) new CnmlPrinterFactory().createDevice(map);
        printer.setPrintReceiver(receiver);

        // The print operation's code 6 with the job's result 4 (no printer answers).
        CNMLPrintNotify.firePrintNotify(6, 4, null);
        assertEquals("error4 ", events.toString());
    }
}
