/*
 * Drives the document-pick flow through MainActivity's web view. A bridge call from the page opens
 * the document menu screen, which starts a content picker for a result. The test then hands a
 * result back and reads the JavaScript answer the page receives. openDocument must run before
 * pick, since pick feeds its result to the intent openDocument returned and expects the app to be
 * back on the top screen. Each test starts the app with storage write permission granted, and the
 * After method stops it through the shared controller field.
 */
package jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.document;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.cache.StorageDirs;
import app.dialog.base.DialogTag;
import app.ui.fragment.FragmentNavigator.ScreenType;
import app.webbridge.EventBus;
import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;
import testhost.AppHost;

/**
 * The page asks for a document, the system picker's result comes back, the file is checked,
 * copied into the temp dir and the page is answered.
 */
@RunWith(RobolectricTestRunner.class)
public class CNDEDocumentMenuFragmentTest {

    /**
     * Gives each test a fresh directory for the source files it picks, removed after the test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ActivityController<MainActivity> controller;

    @After
    public void stop() {
        AppHost.stop(controller);
    }

    /** The page calls jsiOpenDocumentAsync; returns the picker intent the document menu started. */
    private Intent openDocument(MainActivity activity) {
        // The bridge is the object registered on the web view under the page's interface name, so
        // calling it here acts like a call from page script.
        EventBus bridge = (EventBus) shadowOf(activity.webView).getJavascriptInterface("WNBridge_JavaApp");
        // Only a callback name is passed; pick later expects the answer script to start with this
        // name.
        bridge.jsiOpenDocumentAsync("{\"callback\":\"onDoc\"}");
        // One second on the main looper lets the navigation to the menu screen and its picker
        // start run.
        AppHost.settle(1);
        assertEquals(ScreenType.DOC001_MENU, AppHost.screen());
        // Robolectric records the started intent instead of showing a picker; taking it here gives
        // pick the request that receiveResult must match.
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    /** Feeds the picker's result back and returns what the page was answered. */
    private JSONObject pick(MainActivity activity, Intent picker, int resultCode, Uri uri) throws Exception {
        // The script evaluated before the result is kept as the "no answer yet" marker.
        String before = shadowOf(activity.webView).getLastEvaluatedJavascript();
        // A cancel carries no data intent; otherwise the chosen Uri rides as the data, as a picker
        // returns it.
        shadowOf(activity).receiveResult(picker, resultCode, uri == null ? null : new Intent().setData(uri));
        String script = before;
        // the check and the copy run on worker threads: wait for a new answer (a new string, even
        // when its text repeats the last one)
        for (int i = 0; i < 50 && script == before; i++) {
            // If no answer arrives within the 50 rounds, script keeps the old value and the
            // assertions below fail.
            AppHost.settle(1);
            script = shadowOf(activity.webView).getLastEvaluatedJavascript();
        }
        // Once the page is answered, the app has left the menu screen for the top screen.
        assertEquals(ScreenType.TOP001_TOP, AppHost.screen());
        assertTrue(script, script.startsWith("onDoc('"));
        // Strips the wrapper: for onDoc('{"error":0}'); the text between onDoc(' and '); is parsed
        // as JSON.
        return new JSONObject(script.substring("onDoc('".length(), script.length() - "');".length()));
    }

    private MainActivity start() {
        // Granted before the activity is built, so the permission already holds when MainActivity
        // is created.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        controller = AppHost.start(AppHost.launcherIntent());
        return controller.get();
    }

    @Test
    public void pickedPdfIsCopiedAndAnswered() throws Exception {
        MainActivity activity = start();
        // A one-page PDF of 595 by 842 points with no password, since the password argument is
        // null.
        File pdf = AppHost.pdf(tmp.newFile("report.pdf"), null, 595, 842);

        Intent picker = openDocument(activity);
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));

        JSONObject answer = pick(activity, picker, Activity.RESULT_OK, Uri.fromFile(pdf));
        // Error 0 marks a file that was accepted and copied.
        assertEquals(0, answer.getInt("error"));
        assertEquals("report.pdf", answer.getString("filename"));
        File copy = new File(answer.getString("filepath"));
        // Canonical paths make the compare independent of symlinks or relative parts in either
        // path.
        assertEquals(new File(StorageDirs.getDirectory(8)).getCanonicalPath(), copy.getParentFile().getCanonicalPath());
        // Equal length shows the whole file was copied.
        assertEquals(pdf.length(), copy.length());
    }

    @Test
    public void cancelAndUnsupportedFileAnswerNoFile() throws Exception {
        MainActivity activity = start();
        // A cancel answers -9 without any file fields being read.
        assertEquals(-9, pick(activity, openDocument(activity), Activity.RESULT_CANCELED, null).getInt("error"));

        // A plain text file, which the document check refuses.
        File text = tmp.newFile("notes.txt");
        try (FileOutputStream out = new FileOutputStream(text)) {
            out.write("plain text".getBytes("UTF-8"));
        }
        // A refused file also answers -9, and the not-supported alert stays shown, found by its
        // tag name.
        assertEquals(-9, pick(activity, openDocument(activity), Activity.RESULT_OK, Uri.fromFile(text)).getInt("error"));
        assertNotNull(activity.getSupportFragmentManager()
                .findFragmentByTag(DialogTag.DOCUMENT_INTENT_NOT_SUPPORT_ALERT_TAG.name()));
    }
}
