/*
 * Starts MainActivity under Robolectric with the intents other apps send and checks where each
 * ends: shared files are copied into app storage and open the print route, shortcuts open their
 * own route on a cold start or while running, bad shares raise alerts, and a cooperation request
 * returns to its caller with a status. Helpers build the share intent, wait for the web view's
 * loaded URL and look up dialogs by tag. Each test stores its activity in controller, so the
 * @After method stops whichever one is left.
 */
package app.print.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
import app.document.DocumentBase;
import app.runtime.AppState;
import app.ui.fragment.FragmentNavigator.ScreenType;
import app.webbridge.EventBus;
import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;
import testhost.AppHost;

/**
 * Files, shortcuts and cooperation requests that other apps hand to MainActivity.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalUriHandlerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Set by each test; earlier activities in a test are stopped by the test itself, and the last
     * one by stop().
     */
    private ActivityController<MainActivity> controller;

    @After
    public void stop() {
        AppHost.stop(controller);
    }

    /**
     * Writes the text as UTF-8 into a new file in the temporary folder and returns its file URI,
     * so sizes follow from the content: "%PDF-1.4\n" gives 9 bytes.
     */
    private Uri file(String name, String content) throws Exception {
        File file = tmp.newFile(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(content.getBytes("UTF-8"));
        }
        return Uri.fromFile(file);
    }

    private Intent share(List<Uri> uris) {
        // Write storage permission is granted before every share intent is built, so each sharing
        // test starts with it in place.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE).setClass(app, MainActivity.class);
        intent.setType("application/pdf");
        // A null list leaves EXTRA_STREAM out entirely, which is the case that raises the
        // not-supported document alert.
        if (uris != null) {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(uris));
        }
        return intent;
    }

    /** Lets the worker threads and the main looper run until the page is loaded at the route. */
    private boolean opens(MainActivity activity, String route) {
        // Up to 50 rounds of settle(1); only the end of the loaded URL is compared, so the route
        // after "#" is what must match.
        for (int i = 0; i < 50; i++) {
            AppHost.settle(1);
            if (shadowOf(activity.webView).getLastLoadedUrl().endsWith(route)) {
                return true;
            }
        }
        return false;
    }

    /** Whether the alert with this tag is on screen. */
    private boolean shows(MainActivity activity, DialogTag tag) {
        // Alerts are looked up by their enum name as the fragment tag, so a non-null result means
        // that alert is showing.
        return activity.getSupportFragmentManager().findFragmentByTag(tag.name()) != null;
    }

    @Test
    public void sharedFilesAreCopiedAndThePrintRouteOpened() throws Exception {
        // the manifest offers MainActivity for these intents
        for (Intent offered : new Intent[] {
                new Intent(Intent.ACTION_SEND).setType("image/jpeg"),
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("application/pdf"),
                new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://x/y"),
                        "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
                new Intent(app.getPackageName() + ".UFOMA_SHORTCUT_UpLoad")}) {
            // queryIntentActivities resolves against the manifest, so exactly one match naming
            // MainActivity shows that each intent's filter is declared there.
            List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(offered, 0);
            assertEquals(offered.toString(), 1, found.size());
            assertEquals(MainActivity.class.getName(), found.get(0).activityInfo.name);
        }

        List<Uri> uris = new ArrayList<>();
        uris.add(file("report.pdf", "%PDF-1.4\n"));
        uris.add(file("note.docx", "PK"));
        controller = AppHost.start(share(uris));
        MainActivity activity = controller.get();
        assertTrue(opens(activity, "#/print/intent"));
        List<DocumentBase<?>> copied = AppState.pendingTasks;
        assertEquals(2, copied.size());
        assertEquals("report.pdf", copied.get(0).getName());
        assertEquals("note.docx", copied.get(1).getName());
        // getType of a copied document gives the path of its copy here; the copy must sit in
        // storage directory 8 and keep the 9 bytes written to report.pdf.
        File copy = new File(copied.get(0).getType());
        assertEquals(new File(StorageDirs.getDirectory(8)).getCanonicalPath(), copy.getParent());
        assertEquals(9, copy.length());

        // a launcher shortcut, while the app runs, opens its own route (the system pauses the
        // activity around onNewIntent)
        controller.pause().newIntent(new Intent(app.getPackageName() + ".UFOMA_SHORTCUT_Capture")).resume();
        assertTrue(opens(activity, "#/print/capture"));
    }

    @Test
    public void coldShortcutStartOpensItsRouteWithoutAlert() {
        controller = AppHost.start(new Intent(app.getPackageName() + ".UFOMA_SHORTCUT_Capture")
                .setClass(app, MainActivity.class));
        MainActivity activity = controller.get();
        assertTrue(opens(activity, "#/print/capture"));
        // A cold start from a shortcut must not be taken for an unsupported intent, and the
        // activity must keep running.
        assertFalse(shows(activity, DialogTag.TOP_INTENT_NOT_SUPPORT_ALERT_TAG));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void overTwentyFilesAndNoUsableFileShowTheirAlerts() throws Exception {
        Uri one = file("page.pdf", "%PDF-1.4\n");
        List<Uri> uris = new ArrayList<>();
        // The same URI 21 times exceeds the file limit, which is what the over-target alert
        // checked below reports.
        for (int i = 0; i < 21; i++) {
            uris.add(one);
        }
        controller = AppHost.start(share(uris));
        assertTrue(shows(controller.get(), DialogTag.TOP_INTENT_TARGET_OVER_ALERT_TAG));
        AppHost.stop(controller);

        // A share with no EXTRA_STREAM at all raises the document alert instead of the over-limit
        // one.
        controller = AppHost.start(share(null));
        assertTrue(shows(controller.get(), DialogTag.DOCUMENT_INTENT_NOT_SUPPORT_ALERT_TAG));
        AppHost.stop(controller);

        // a file of a type the app does not take is refused by the splash's check
        controller = AppHost.start(share(Collections.singletonList(file("notes.txt", "text"))));
        assertTrue(shows(controller.get(), DialogTag.TOP_INTENT_NOT_SUPPORT_ALERT_TAG));
    }

    @Test
    public void cooperatingCallerIsReturnedTo() throws Exception {
        PackageInfo caller = new PackageInfo();
        caller.packageName = "org.example.caller";
        // Registers the caller package with the shadow package manager so that the package named
        // in the request exists as an installed app.
        shadowOf(app.getPackageManager()).installPackage(caller);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The request URI carries the command, the package and class to return to, and the
        // document path; the return intent checked below is built from these fields.
        Intent request = new Intent(app, MainActivity.class).putExtra("CanonPBusiness",
                "canonpb://x?Version=1.0&Command=CaptureImage&SourcePackage=org.example.caller"
                        + "&SourceClass=org.example.caller.Back&DocumentPath=" + tmp.getRoot() + "/scan.pdf");
        controller = AppHost.start(request);
        MainActivity activity = controller.get();

        // the page opens the camera; no photo is taken (no camera here), so the caller gets status 2
        EventBus bridge = (EventBus) shadowOf(activity.webView).getJavascriptInterface("WNBridge_JavaApp");
        bridge.jsiOpenImageAsync("{\"callback\":\"onImage\"}");
        AppHost.settle(2);
        assertEquals(ScreenType.CAMERA_APP, AppHost.screen());
        Intent back = shadowOf(app).getNextStartedActivity();
        assertNotNull(back);
        assertEquals("org.example.caller.Back", back.getComponent().getClassName());
        // Status 2 is what the caller receives when no image was taken; the return intent also
        // names this app as SourcePackage, and the activity finishes after handing control back.
        assertEquals(2, back.getIntExtra("status", 0));
        assertEquals(app.getPackageName(), back.getStringExtra("SourcePackage"));
        assertTrue(activity.isFinishing());
    }
}
