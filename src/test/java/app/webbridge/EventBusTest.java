/*
 * Exercises the page-to-app bridge through the EventBus object that MainActivity registers on its
 * WebView under WNBridge_JavaApp. Each test passes a JSON string naming a callback to a jsi
 * method. answer() then polls until the last evaluated script calls that callback, and the asserts
 * compare the whole script text. start fills the controller, webView and bridge fields the tests
 * and stopApp share. Input files are written to the app's cache directory. The share tests grant
 * storage permission and start the activity with an ACTION_SEND intent instead of the launcher
 * one.
 */
package app.webbridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.exifinterface.media.ExifInterface;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.runtime.AppState;
import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;
import testhost.AppHost;

/**
 * The page's calls to the bridge, made on the object the top screen registers with its WebView,
 * and the scripts the app evaluates in answer.
 */
@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    /**
     * The Robolectric application, used for the cache directory, the preferences and permission
     * grants.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;
    private WebView webView;
    private EventBus bridge;

    /**
     * start must run before any bridge call, since it sets all three fields the tests use.
     */
    private void start(Intent intent) {
        controller = AppHost.start(intent);
        webView = controller.get().webView;
        bridge = (EventBus) shadowOf(webView).getJavascriptInterface("WNBridge_JavaApp");
    }

    @After
    public void stopApp() {
        // The listener the page registered goes with the page.
        AppState.secondaryConfig = null;
        // Each test calls start, so controller is set by the time this runs.
        AppHost.stop(controller);
    }

    /** The script the app evaluates for the page's callback, once it comes. */
    private String answer(String callback) {
        // String.valueOf turns "nothing evaluated yet" (null) into "null" so the check can run.
        // The trailing "(" keeps one callback name from matching a longer name that starts with
        // it. Only the last script is seen, so each call in a test uses its own callback name.
        AppHost.waitFor(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).startsWith(callback + "("));
        return shadowOf(webView).getLastEvaluatedJavascript();
    }

    private File file(String name, byte[] content) throws IOException {
        // The file sits in the app's cache directory; writing the same name again replaces its
        // content.
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content);
        }
        return file;
    }

    private File image(String name, Bitmap.CompressFormat format) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank 30x20 bitmap. The quality of 90 affects JPEG only, since PNG is lossless.
        Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(format, 90, out);
        return file(name, out.toByteArray());
    }

    private void pressBack() {
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Idling the main looper runs the back handling before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void localDataIsStoredEncryptedAndAnsweredToThePage() {
        start(AppHost.launcherIntent());
        bridge.jsiSaveLocalDataAsync("{\"callback\":\"cbSave\",\"key\":\"user\",\"value\":\"alice\"}");
        assertEquals("cbSave('{\"error\":0,\"key\":\"user\",\"value\":\"alice\"}');", answer("cbSave"));
        // The preferences file UFOMAPREF is opened in private mode (0). The default "" makes a
        // missing entry read as empty.
        String stored = app.getSharedPreferences("UFOMAPREF", 0).getString("user", "");
        // The entry must exist and must not hold the plain value; this is how the test sees that
        // it was stored encrypted.
        assertFalse(stored, stored.isEmpty() || stored.contains("alice"));

        bridge.jsiReadLocalDataAsync("{\"callback\":\"cbRead\",\"key\":\"user\"}");
        assertEquals("cbRead('{\"error\":0,\"key\":\"user\",\"value\":\"alice\"}');", answer("cbRead"));
        bridge.jsiEnumLocalDataKeysAsync("{\"callback\":\"cbEnum\"}");
        String keys = answer("cbEnum");
        // The keys come back as a JSON array inside a string. The quotes around user are therefore
        // escaped twice in the script; the eight-backslash Java literal gives two backslashes
        // before each quote.
        assertTrue(keys, keys.startsWith("cbEnum('{\"error\":0,\"keys\":\"[") && keys.contains("\\\\\"user\\\\\""));
    }

    // A missing key or value answers INVALID_PARAMETER. A key never saved is answered with no
    // error and an empty value: the code has no other answer for it (NOT_LOCALLYSAVED is unused).
    @Test
    public void localDataWithoutKeyOrValueAnswersInvalidParameter() {
        start(AppHost.launcherIntent());
        bridge.jsiSaveLocalDataAsync("{\"callback\":\"cbSave\",\"key\":\"user\"}");
        // With the value missing, the answer does not echo the key: both key and value come back
        // empty.
        assertEquals("cbSave('{\"error\":-5,\"key\":\"\",\"value\":\"\"}');", answer("cbSave"));
        bridge.jsiReadLocalDataAsync("{\"callback\":\"cbRead\"}");
        assertEquals("cbRead('{\"error\":-5,\"key\":\"\",\"value\":\"\"}');", answer("cbRead"));
        bridge.jsiReadLocalDataAsync("{\"callback\":\"cbUnknown\",\"key\":\"never\"}");
        assertEquals("cbUnknown('{\"error\":0,\"key\":\"never\",\"value\":\"\"}');", answer("cbUnknown"));
    }

    @Test
    public void postFileSendsTheFileWithThePageHeadersAndAnswersTheStatus() throws Exception {
        start(AppHost.launcherIntent());
        List<String> received = new ArrayList<>();
        // Port 0 lets the system choose a free port, which is read back through getAddress when
        // building the endpoint.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            // The method, the X-Token header and the body go into one string, so one assert checks
            // all three.
            received.add(exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("X-Token") + " "
                    + new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            // Status 201 with length -1 sends no response body. The answer passes the 201 on as
            // httpsta.
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        server.start();
        try {
            File file = file("scan.txt", "scanned text".getBytes("UTF-8"));
            bridge.jsiPostFileAsync("{\"callback\":\"cbPost\",\"filepath\":\"" + file + "\",\"endpoint\":\"http://127.0.0.1:"
                    + server.getAddress().getPort() + "/upload\",\"header\":{\"X-Token\":\"t-1\"}}");
            assertEquals("cbPost('{\"error\":0,\"httpsta\":201,\"filepath\":\"" + file + "\"}');", answer("cbPost"));
            assertEquals("[POST t-1 scanned text]", received.toString());
        } finally {
            // stop(0) closes the server without waiting for open exchanges.
            server.stop(0);
        }
    }

    // A missing file and missing parameters answer their codes; a host that cannot be reached
    // shows the offline page.
    @Test
    public void postFileFailuresAnswerTheirCodeOrShowTheOfflinePage() throws Exception {
        start(AppHost.launcherIntent());
        // Binding a socket and closing it at once yields a loopback port with nothing listening,
        // so a connection there is refused.
        ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        closed.close();
        String endpoint = "http://127.0.0.1:" + closed.getLocalPort() + "/upload";
        bridge.jsiPostFileAsync("{\"callback\":\"cbMissing\",\"filepath\":\"/no/such.txt\",\"endpoint\":\"" + endpoint
                + "\",\"header\":{}}");
        // A missing file answers -3 with httpsta -1, and the endpoint is never reached.
        assertEquals("cbMissing('{\"error\":-3,\"httpsta\":-1,\"filepath\":\"/no/such.txt\"}');", answer("cbMissing"));
        File file = file("scan.txt", "scanned text".getBytes("UTF-8"));
        bridge.jsiPostFileAsync("{\"callback\":\"cbNoEndpoint\",\"filepath\":\"" + file + "\",\"header\":{}}");
        // Only the prefix is checked, so the rest of this answer is left open.
        assertTrue(answer("cbNoEndpoint").startsWith("cbNoEndpoint('{\"error\":-5,\"httpsta\":-1"));

        // With a real file and a full set of parameters, the refused connection shows the offline
        // page; no callback answer is expected.
        bridge.jsiPostFileAsync("{\"callback\":\"cbOffline\",\"filepath\":\"" + file + "\",\"endpoint\":\"" + endpoint
                + "\",\"header\":{}}");
        String offline = "file:///android_asset/html/offline-page/offline.html";
        // The offline page arrives as a loaded URL rather than an evaluated script, so the wait
        // watches the last loaded URL.
        AppHost.waitFor(() -> offline.equals(shadowOf(webView).getLastLoadedUrl()));
        assertEquals(offline, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void backOnAnInternalPageAnswersEventCodeOneAndEventTwoGoesHome() {
        start(AppHost.launcherIntent());
        // This registers cbEvent as the page's listener for app events; a back press is then
        // reported to it.
        bridge.jsiAddEventListener("{\"callback\":\"cbEvent\"}");
        pressBack();
        assertEquals("cbEvent('{\"error\":0,\"eventcode\":1}');", answer("cbEvent"));
        // The back press is handed to the page and does not finish the activity.
        assertFalse(controller.get().isFinishing());

        // Event 2 sends the user to the home screen, seen as a started MAIN/HOME intent.
        bridge.jsiNotifyEvent("{\"event\":2}");
        Intent home = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    private void startWithShared(File file, String type) {
        // Storage permission is granted before the activity starts and reads the shared file.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent share = new Intent(Intent.ACTION_SEND);
        // An explicit class name makes the intent start MainActivity directly.
        share.setClassName(app, MainActivity.class.getName());
        share.setType(type);
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
        start(share);
    }

    @Test
    public void filePathsAnswerTheFileAShareIntentTookIn() throws Exception {
        startWithShared(image("shared.png", Bitmap.CompressFormat.PNG), "image/png");
        bridge.jsiGetFilePathsFromIntent("{\"callback\":\"cbFiles\"}");
        String answer = answer("cbFiles");
        // The path is matched loosely, since the absolute directory depends on the environment;
        // only the file name is fixed.
        assertTrue(answer, answer.matches(
                "cbFiles\\('\\{\"error\":0,\"files\":\\[\\{\"path\":\"/[^\"]+/shared\\.png\",\"name\":\"shared\\.png\"}]}'\\);"));
    }

    // A password-protected workbook is an OLE2 container under an .xlsx name; Apache POI cannot
    // open it, and the answer carries OPEN_FILE, as for a password-protected PDF.
    @Test
    public void filePathsAnswerOpenFileForProtectedFiles() throws Exception {
        ByteArrayOutputStream ole2 = new ByteArrayOutputStream();
        // This writes an empty OLE2 container, which is enough for the .xlsx to fail to open as a
        // workbook.
        new POIFSFileSystem().writeFilesystem(ole2);
        startWithShared(file("locked.xlsx", ole2.toByteArray()),
                "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        bridge.jsiGetFilePathsFromIntent("{\"callback\":\"cbFiles\"}");
        String answer = answer("cbFiles");
        assertTrue(answer, answer.startsWith("cbFiles('{\"error\":-11,\"files\":[{\"path\":\"/")
                && answer.endsWith("/locked.xlsx\",\"name\":\"locked.xlsx\"}]}');"));
        // The first app is stopped so the PDF share starts a fresh activity. controller then
        // points at the second one, which stopApp stops.
        AppHost.stop(controller);

        // This PDF is made with the password "secret", like the locked file in the preview test.
        startWithShared(AppHost.pdf(new File(app.getCacheDir(), "locked.pdf"), "secret", 200, 100), "application/pdf");
        bridge.jsiGetFilePathsFromIntent("{\"callback\":\"cbPdf\"}");
        assertTrue(answer("cbPdf").startsWith("cbPdf('{\"error\":-11,\"files\":[{\"path\":\"/"));
    }

    private String preview(String callback, File file) {
        // The path is placed into the JSON unescaped, which works for these cache paths.
        bridge.jsiGetPreviewImageAsync("{\"callback\":\"" + callback + "\",\"filepath\":\"" + file + "\"}");
        return answer(callback);
    }

    // An image answers its size and path; a PDF answers its first page drawn into a PNG.
    @Test
    public void previewAnswersAnImageOrTheFirstPdfPageSizeAndPath() throws Exception {
        start(AppHost.launcherIntent());
        File png = image("photo.png", Bitmap.CompressFormat.PNG);
        assertEquals("cbPng('{\"error\":0,\"width\":30,\"height\":20,\"imgdata64\":\"ufmpreview://"
                + URLEncoder.encode(png.getPath(), "UTF-8") + "\"}');", preview("cbPng", png));
        File jpeg = image("turned.jpg", Bitmap.CompressFormat.JPEG);
        ExifInterface exif = new ExifInterface(jpeg.getPath());
        // An EXIF rotation of 90 degrees swaps the answered size: the 30x20 image is answered as
        // 20x30.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        assertTrue(preview("cbJpeg", jpeg).startsWith("cbJpeg('{\"error\":0,\"width\":20,\"height\":30,"));

        // This PDF has no password, unlike the locked ones made with "secret".
        File pdf = AppHost.pdf(new File(app.getCacheDir(), "doc.pdf"), null, 200, 100, 100, 300);
        // The groups capture the answered width, height and encoded path of the rendered page
        // image.
        Matcher answer = Pattern.compile("cbPdf\\('\\{\"error\":0,\"width\":(\\d+),\"height\":(\\d+),"
                + "\"imgdata64\":\"ufmpreview://(.*)\"}'\\);").matcher(preview("cbPdf", pdf));
        assertTrue(answer.matches());
        // The page file is decoded to check that the answered size is the size of the image
        // actually written.
        Bitmap page = BitmapFactory.decodeFile(URLDecoder.decode(answer.group(3), "UTF-8"));
        assertEquals(Integer.parseInt(answer.group(1)), page.getWidth());
        assertEquals(Integer.parseInt(answer.group(2)), page.getHeight());
        // the first page, landscape 2:1, a red box in its middle; the empty part around it stays clear
        assertEquals(page.getWidth() / 2.0, page.getHeight(), 1.0);
        assertEquals(Color.RED, page.getPixel(page.getWidth() / 2, page.getHeight() / 2));
        assertNotEquals(Color.BLACK, page.getPixel(2, 2));
    }

    // Office files have no preview; a missing file and an image that cannot be decoded answer
    // OBJECT_NOT_FOUND; a password-protected PDF answers OPEN_FILE.
    @Test
    public void previewOfOfficeMissingBrokenOrLockedFilesAnswersTheirCodes() throws Exception {
        start(AppHost.launcherIntent());
        // On failure the sizes are answered as the strings "0", unlike the numbers of a successful
        // answer, and the image URL is empty.
        String none = "\"width\":\"0\",\"height\":\"0\",\"imgdata64\":\"\"}');";
        assertEquals("cbDoc('{\"error\":-10," + none, preview("cbDoc", file("letter.docx", new byte[] {1, 2})));
        assertEquals("cbMissing('{\"error\":-3," + none, preview("cbMissing", new File("/no/such.png")));
        // A file with an image name but undecodable bytes answers the same -3 as a missing file.
        assertEquals("cbBroken('{\"error\":-3," + none, preview("cbBroken", file("broken.png", new byte[] {1, 2})));
        File locked = AppHost.pdf(new File(app.getCacheDir(), "locked.pdf"), "secret", 200, 100);
        assertEquals("cbLocked('{\"error\":-11," + none, preview("cbLocked", locked));
    }
}
