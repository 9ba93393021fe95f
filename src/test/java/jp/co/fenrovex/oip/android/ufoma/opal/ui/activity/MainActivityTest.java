/*
 * Covers MainActivity's life from a launcher start: the page the web view loads online and
 * offline, the menu and back keys on the top screen, a second instance while one runs, the
 * multi-window warning, and teardown. Tests start the app through AppHost.start into the
 * controller field. The After method stops it unless a test already did and set the field to null.
 * Much of what is checked is static app state, such as ServiceConnectionHolder, AppState,
 * TaskExecutor, StorageDirs and MainActivity.isAppRunning, which outlives any single activity
 * object.
 */
package jp.co.fenrovex.oip.android.ufoma.opal.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.view.KeyEvent;
import android.webkit.WebView;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;

import com.ntware.mobile.uniFLOWOnline.R;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import app.cache.StorageDirs;
import app.cache.task.CancelableTask;
import app.cache.task.TaskExecutor;
import app.dialog.base.DialogTag;
import app.runtime.AppState;
import app.service.CndeServiceConnection;
import app.service.ServiceConnectionHolder;
import app.ui.fragment.FragmentNavigator.ScreenType;
import app.webbridge.PreferenceStore;
import testhost.AppHost;

/** The app's start, keys and teardown, from the launcher intent. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * The Robolectric application the app runs in; system services and their shadows are taken
     * from it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<MainActivity> controller;

    @After
    public void stopApp() {
        if (controller != null) AppHost.stop(controller);
    }

    private MainActivity start() {
        controller = AppHost.start(AppHost.launcherIntent());
        return controller.get();
    }

    @Test
    public void launcherStartShowsTopScreenWithTenantUrl() {
        // Stored before start so the launcher start finds it; the web view then loads exactly this
        // URL.
        new PreferenceStore(app).putEncodedValue("WEBAPP_URL", "https://tenant.example/mobile/");
        MainActivity activity = start();

        assertEquals(ScreenType.TOP001_TOP, AppHost.screen());
        assertEquals("https://tenant.example/mobile/", shadowOf(activity.webView).getLastLoadedUrl());
        // The bind goes to the service AppHost registered, so the shared connection ends up
        // holding a service object.
        assertNotNull(ServiceConnectionHolder.connection.service);
        // The save-logs notification stays off.
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
    }

    @Test
    public void offlineStartShowsOfflinePage() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, the start loads the bundled offline page instead of the tenant
        // URL.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = start();

        assertEquals("file:///android_asset/html/offline-page/offline.html",
                shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void menuKeyOnTopOpensPopupMenu() {
        MainActivity activity = start();
        // Only the ACTION_UP event is sent, and it alone opens the menu.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));

        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        assertTrue(shadowOf(popup).isShowing());
        assertNotNull(popup.getMenu().findItem(R.id.menu_appSetting));
    }

    @Test
    public void backKeyOnTopGoesBackInWebViewThenLeaves() {
        MainActivity activity = start();
        WebView webView = activity.webView;
        // Two history entries let the web view go back, so the first back key is spent there.
        shadowOf(webView).pushEntryToHistory(webView.getUrl());
        shadowOf(webView).pushEntryToHistory("https://outside.example/help");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);

        activity.dispatchKeyEvent(back);
        // The first back calls goBack once and leaves the activity running.
        assertEquals(1, shadowOf(webView).getGoBackInvocations());
        assertFalse(activity.isFinishing());

        // Back on the web app's own page, which has not asked for events, leaves the app.
        AppState.secondaryConfig = null;
        activity.dispatchKeyEvent(back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void secondStartShowsKillProcessDialog() {
        start();
        // A second MainActivity is built while the first still runs, which brings up the
        // kill-process dialog.
        ActivityController<MainActivity> secondController =
                Robolectric.buildActivity(MainActivity.class, AppHost.launcherIntent()).setup();
        MainActivity second = secondController.get();
        AppHost.settle(1);

        DialogFragment dialog = (DialogFragment) second.getSupportFragmentManager()
                .findFragmentByTag(DialogTag.KILL_PROCESS_TAG.name());
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        assertEquals(second.getString(R.string.ms_Android_KillProcess),
                shadowOf(alert).getMessage().toString());
        // The positive button kills the process; Robolectric only records the kill for this pid.
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.settle(1);
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));

        // The second instance set up nothing shared, so its end leaves the running app as it was.
        CndeServiceConnection connection = ServiceConnectionHolder.connection;
        // Only the second instance is ended; the first keeps running until the After method stops
        // it.
        secondController.pause().stop().destroy();
        assertTrue(MainActivity.isAppRunning);
        assertNotNull(connection);
        assertEquals(connection, ServiceConnectionHolder.connection);
        assertEquals(app, AppState.appContext);
    }

    @Test
    public void multiWindowModeShowsWarningToast() {
        MainActivity activity = start();
        // A copy of the current configuration is passed; only the true flag drives the toast.
        activity.onMultiWindowModeChanged(true, new Configuration(activity.getResources().getConfiguration()));

        assertEquals(activity.getString(R.string.ms_Android_MultiWindowNotSupport), ShadowToast.getTextOfLatestToast());
        // No text check follows the toast.
        assertTrue(TaskExecutor.sServices == null || !TaskExecutor.sServices.containsKey("text_check"));
    }

    @Test
    public void destroyStopsQueuesUnbindsServiceAndClearsTempDirs() throws Exception {
        start();
        CndeServiceConnection connection = ServiceConnectionHolder.connection;
        // A stray file in the temp directory shows whether teardown empties it.
        File temp = new File(StorageDirs.getDirectory(8), "left.tmp");
        assertTrue(temp.createNewFile());
        CountDownLatch running = new CountDownLatch(1);
        // This task on the DeviceObserve queue spins until canceled, so it ends only if teardown
        // cancels it.
        Future<?> task = TaskExecutor.submit("DeviceObserve", new CancelableTask() {
            @Override
            public void run() {
                running.countDown();
                while (!isCanceled()) Thread.onSpinWait();
            }
        });
        // Waits until the worker is really running, so the teardown meets a running task rather
        // than a queued one.
        assertTrue(running.await(5, TimeUnit.SECONDS));

        AppHost.stop(controller);
        // Set to null so the After method does not stop the app a second time.
        controller = null;

        // isDone holds once the Future is canceled or its run has returned.
        assertTrue(task.isDone());
        // Teardown drops the executor's service map, unbinds the connection, deletes the temp file
        // and resets the created flag.
        assertNull(TaskExecutor.sServices);
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(connection));
        assertFalse(temp.exists());
        assertFalse(StorageDirs.sCreated);
    }
}
