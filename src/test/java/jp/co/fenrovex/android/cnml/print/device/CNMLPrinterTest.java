/*
 * Drives CNMLPrinter against the printer at the loopback address, which writes what it receives
 * into the folder named by the system property mprint.printer.dir. setUp starts the app, builds
 * the printer and a CNMLPrintSetting for it, and writes a red 400x300 JPEG described by the photo
 * SparseArray. pages(n) hands out that same page n times. Receiver callbacks append to events.
 * Completion, cancel and error count down jobEnd, and spool deletion counts down firstSheet. Tests
 * block on those latches and then compare the event text and the files received. tearDown clears
 * both properties and terminates the setting and the printer class before stopping the app.
 */
package jp.co.fenrovex.android.cnml.print.device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.util.SparseArray;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.device.detect.CnmlPrinterFactory;
import app.device.detect.PrinterSession;
import app.image.cache.BitmapHolder;
import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;
import testhost.AppHost;

/** Preview and printing on the stand-in printer at 127.0.0.1 (stubs/native/mprint). */
@RunWith(RobolectricTestRunner.class)
public class CNMLPrinterTest {
    @Rule
    public final TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MainActivity> app;
    private CNMLPrinter printer;
    private CNMLPrintSetting setting;
    private File printerDir;
    private SparseArray<Object> photo;
    /**
     * StringBuffer's synchronized appends let the job's callbacks, which arrive while the test
     * thread waits on a latch, write safely.
     */
    private final StringBuffer events = new StringBuffer();
    /**
     * A count of one means the first ending event releases the wait; later events only append.
     */
    private final CountDownLatch jobEnd = new CountDownLatch(1);
    private final CountDownLatch firstSheet = new CountDownLatch(1);

    private final CNMLPrinter.PrintReceiver receiver = new CNMLPrinter.PrintReceiver() {
        public void onJobStarted(int id) { events.append("started "); }
        public void onJobCompleted(int id) { events.append("completed "); jobEnd.countDown(); }
        public void onJobProgress(int id) { events.append("progress "); }
        public void onJobPaused(int id) { events.append("paused "); }
        public void onJobCanceled(int id) { events.append("canceled "); jobEnd.countDown(); }
        public void onJobResumed(int id) { events.append("resumed "); }
        public void onJobError(int id, String code) { events.append("error" + code + " "); jobEnd.countDown(); }
        public void onSpoolDeleted() { events.append("spool "); firstSheet.countDown(); }
    };

    @Before
    public void setUp() throws Exception {
        app = AppHost.start(AppHost.launcherIntent());
        printerDir = new File(tmp.getRoot(), "received");
        // The property is set before any print, so each job is written under this test's temporary
        // folder.
        System.setProperty("mprint.printer.dir", printerDir.getPath());
        printer = CNMLPrintSettingTest.loopbackPrinter();
        setting = new CNMLPrintSetting(printer, 0);

        // A red 400x300 photo (input type 100) as the document screens hand over.
        File jpeg = tmp.newFile("photo.jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(jpeg)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Cache ids (1, 9), image size (5, 6), input type (7) and path (8).
        photo = new SparseArray<>();
        photo.put(1, 7);
        photo.put(9, 1);
        photo.put(5, 400);
        photo.put(6, 300);
        photo.put(7, 100);
        photo.put(8, jpeg.getPath());
    }

    @After
    public void tearDown() {
        System.clearProperty("mprint.printer.dir");
        System.clearProperty("mprint.printer.accounts");
        setting.terminate();
        CNMLPrinter.terminate();
        AppHost.stop(app);
    }

    private PrinterSession pages(final int count) {
        return new PrinterSession() {
            // Every index returns the same photo description, so each page of the job is the same
            // image.
            public SparseArray<Object> getPage(int i) { return photo; }
            public String getPassword() { return ""; }
            public int getPageCount() { return count; }
            public String getUserName() { return "user"; }
        };
    }

    private String received(String name) throws Exception {
        // The file "latest" holds the path of the most recent job folder; trim drops its trailing
        // line break.
        File job = new File(new String(Files.readAllBytes(new File(printerDir, "latest").toPath())).trim());
        return new String(Files.readAllBytes(new File(job, name).toPath()));
    }

    @Test
    public void previewOfTheLaidOutPage() {
        final BitmapHolder[] preview = new BitmapHolder[1];
        final SparseArray<?>[] request = new SparseArray<?>[1];
        // The receiver keeps the options and image of the last callback; the test polls for the
        // image below.
        CNMLPrinter.PrintImageRequestReceiver imageReceiver = (p, options, image, index) -> {
            request[0] = options;
            preview[0] = image;
        };
        printer.setPrintImageRequestReceiver(imageReceiver);

        // The first request returns null and delivers the image later through the receiver, so the
        // test settles up to 100 times waiting for it.
        assertNull(printer.requestPrintImage(photo, setting));
        for (int i = 0; i < 100 && preview[0] == null; i++) {
            AppHost.settle(1);
        }
        assertSame(photo, request[0]);
        Bitmap page = preview[0].bitmap;
        // Letter (8.5x11 in) at half of the layout's resolution, the photo inside the margins.
        assertEquals(1275, page.getWidth());
        assertEquals(1650, page.getHeight());
        assertEquals(Color.WHITE, page.getPixel(2, 2));
        int centre = page.getPixel(page.getWidth() / 2, page.getHeight() / 2);
        // JPEG does not keep pure red exactly, so the centre is checked against thresholds.
        assertTrue(Color.red(centre) > 240 && Color.green(centre) < 16);

        // The second request finds the page in the cache.
        assertNotNull(printer.requestPrintImage(photo, setting));
    }

    @Test
    public void onePagePrintReachesThePrinter() throws Exception {
        printer.setPrintReceiver(receiver);
        setting.setValue("Copies", "2");
        // print returns 0 as soon as the job is accepted. The job bytes {1, 2, 3} show up as
        // JobId=010203 in job.txt.
        assertEquals(0, printer.print(pages(1), setting, 0, new byte[] {1, 2, 3}, "Photo", true));
        assertTrue(jobEnd.await(30, TimeUnit.SECONDS));
        // Only the completion callback fired for this job; no start or progress events were
        // reported.
        assertEquals("completed ", events.toString());

        assertEquals("completed\nsheets=1\n", received("result.txt"));
        String job = received("job.txt");
        assertTrue(job, job.contains("Address=127.0.0.1\n") && job.contains("JobId=010203\n")
                && job.contains("PageSize=Letter\n") && job.contains("Copies=2\n"));
        // The sheet's spool names its logical page, which names the band of the photo.
        String spool = received("sheet-0001/spool.txt");
        // 2550|3300 is Letter at 300 dpi: 8.5*300 and 11*300.
        assertTrue(spool, spool.startsWith("3.00\n2550|3300|1|1\n"));
        String logical = received("sheet-0001/spool_logical_0_0");
        assertTrue(logical, logical.contains("/logical_0_50\n"));
        assertTrue(received("sheet-0001/logical_0_50").length() > 0);
    }

    @Test
    public void printWhereNoPrinterAnswersEndsInError() throws Exception {
        HashMap<String, String> map = new HashMap<>();
        map.put("Address", "192.0.2.1");
        map.put("IPAddress", "192.0.2.1");
        map.put("ModelName", "Loopback Printer LP100");
        CNMLPrinter absent = (CNMLPrinter) new CnmlPrinterFactory().createDevice(map);
        absent.setPrintReceiver(receiver);
        // print still returns 0 here; the failure arrives later through onJobError.
        assertEquals(0, absent.print(pages(1), setting, 0, new byte[] {4}, "Photo", true));
        assertTrue(jobEnd.await(30, TimeUnit.SECONDS));
        assertEquals("error4 ", events.toString());
    }

    @Test
    public void cancelledPrint() throws Exception {
        printer.setPrintReceiver(receiver);
        // PrintRangeTo 2 makes both pages of pages(2) part of the job.
        setting.setValue("PrintRangeTo", "2");
        assertEquals(0, printer.print(pages(2), setting, 0, new byte[] {9}, "Photos", false));
        // The first sheet is sent; the job waits out its minimum time before the second.
        assertTrue(firstSheet.await(30, TimeUnit.SECONDS));
        // The cancel comes after the first sheet's spool is deleted and before the second sheet is
        // sent.
        printer.cancelPrint();
        assertTrue(jobEnd.await(30, TimeUnit.SECONDS));
        assertEquals("spool canceled ", events.toString());
        // The printer records the job as canceled after receiving only the first sheet.
        assertEquals("canceled\nsheets=1\n", received("result.txt"));
    }

    @Test
    public void additionalUpdateUserCheckAndPrintableStatus() throws Exception {
        // Accounts are given as user:password; the checks below use this user with its password
        // and with a wrong one.
        System.setProperty("mprint.printer.accounts", "alice:secret");
        final StringBuffer got = new StringBuffer();
        // Five results are awaited: the update, two user checks, one status change and the end of
        // observation.
        final CountDownLatch done = new CountDownLatch(5);
        printer.setAdditionalUpdateForPrintReceiver((device, result) -> {
            got.append("update" + result + " ");
            done.countDown();
        });
        printer.setCheckUserAuthenticationInfoReceiver((device, result) -> {
            got.append("user" + result + " ");
            done.countDown();
        });
        printer.setObservePrintableStatusReceiver(new CNMLPrinter.PrintableStatusReceiver() {
            public void onStatusChanged(CNMLPrinter p, int status) { got.append("status" + status + " "); done.countDown(); }
            public void onStatusFinished(CNMLPrinter p, int status) { got.append("end" + status + " "); done.countDown(); }
        });

        // The call returns 0 at once; its result comes through the receiver.
        assertEquals(0, printer.additionalUpdateForPrint());
        for (int i = 0; i < 100 && !got.toString().contains("update"); i++) {
            AppHost.settle(1);
        }
        // The printer has user accounts, so it now checks users.
        assertEquals("update0 ", got.toString());
        assertTrue(printer.isAvailableCheckUserAuthenticationInfo());
        assertTrue(printer.getAdditionalUpdateTimestampForPrint() > 0);

        assertEquals(0, printer.checkUserAuthenticationInfo("alice", "secret"));
        for (int i = 0; i < 100 && !got.toString().contains("user"); i++) {
            AppHost.settle(1);
        }
        // A wrong password is also accepted by the call itself; the receiver later reports result
        // 1 rather than 0.
        assertEquals(0, printer.checkUserAuthenticationInfo("alice", "wrong"));
        assertEquals(0, printer.startObservePrintableStatus(500, false));
        // The remaining callbacks arrive asynchronously, so the test settles until all five have
        // come or 100 rounds pass.
        for (int i = 0; i < 100 && done.getCount() > 0; i++) {
            AppHost.settle(1);
        }
        String all = got.toString();
        assertTrue(all, all.startsWith("update0 user0 ") && all.contains("user1 ") && all.contains("status0 ")
                && all.contains("end0 "));
        assertEquals(0, printer.getPrintableStatus());
    }
}
