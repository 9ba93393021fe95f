/*
 * Walks from MainActivity's top menu to the settings screen, opens the tenant URL dialog and
 * checks what entering a URL does to the value stored under WEBAPP_URL. openTenantDialog starts
 * the app into the controller field, and the After method stops it when that field is set. One
 * test stores a good URL and restarts the app to see the web view load it. The other enters an
 * empty URL, gets an alert, cancels back to top and finds the stored value unchanged.
 */
package jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.PopupMenu;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import com.ntware.mobile.uniFLOWOnline.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;

import app.ui.fragment.FragmentNavigator;
import app.ui.fragment.FragmentNavigator.ScreenType;
import app.webbridge.PreferenceStore;
import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;
import testhost.AppHost;

/** The settings screen from the top menu and its tenant URL dialog. */
@RunWith(RobolectricTestRunner.class)
public class SettingFragmentTest {

    /**
     * Stays null until openTenantDialog starts the app; the first test replaces it with a second
     * start.
     */
    private ActivityController<MainActivity> controller;

    @After
    public void stopApp() {
        if (controller != null) AppHost.stop(controller);
    }

    private static String storedUrl() {
        // Read through PreferenceStore's decoding, so the compare is against the plain text that
        // was entered.
        return new PreferenceStore(RuntimeEnvironment.getApplication()).getDecodedValue("WEBAPP_URL");
    }

    /** Starts the app, opens the settings screen from the top menu and taps the tenant URL row. */
    private AlertDialog openTenantDialog() {
        controller = AppHost.start(AppHost.launcherIntent());
        controller.get().findViewById(R.id.top01_frame_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // The popup's listener is called directly with the settings item, as a tap on that item
        // would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_appSetting));
        popup.dismiss();
        AppHost.settle(1);
        assertEquals(ScreenType.SET001_APP_SETTING, AppHost.screen());
        // The navigator's current fragment is now the settings screen, and the first list row
        // opens the tenant dialog.
        SettingFragment settings = (SettingFragment) FragmentNavigator.instance.currentFragment;
        settings.getListView().getChildAt(0).performClick();
        AppHost.settle(1);
        FragmentManager fm = controller.get().getSupportFragmentManager();
        // Found by its fragment tag; the cast assumes that fragment's dialog is an AlertDialog.
        return (AlertDialog) ((DialogFragment) fm.findFragmentByTag("SET011_UFOMA_TENANT_TAG")).getDialog();
    }

    private static void enter(AlertDialog dialog, String url) {
        ((EditText) dialog.findViewById(R.id.set011_edit_tenant)).setText(url);
        // The positive button submits the text, and the settle lets its handling and any alert
        // run.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.settle(1);
    }

    @Test
    public void goodUrlIsStoredAndLoadedByTheNextTopScreen() {
        // Nothing needs to answer at this loopback address, since only the loaded URL is compared
        // later.
        String url = "http://127.0.0.1:8080/tenant/";
        enter(openTenantDialog(), url);
        assertEquals(url, storedUrl());
        // Tapping the title row leaves settings for the top screen.
        controller.get().findViewById(R.id.set001_linear_title).performClick();
        AppHost.settle(1);
        assertEquals(ScreenType.TOP001_TOP, AppHost.screen());
        // The app is stopped and started again so the launcher start reads the stored URL afresh.
        AppHost.stop(controller);
        controller = AppHost.start(AppHost.launcherIntent());
        assertEquals(url, shadowOf(controller.get().webView).getLastLoadedUrl());
    }

    @Test
    public void emptyUrlIsRefusedAndBackReturnsToTop() {
        AlertDialog dialog = openTenantDialog();
        // Whatever the start left stored is kept, so the test can show that the refusal and the
        // cancel leave it unchanged.
        String before = storedUrl();
        enter(dialog, "");
        FragmentManager fm = controller.get().getSupportFragmentManager();
        // An empty URL brings up this alert, while the tenant dialog stays open behind it.
        DialogFragment message = (DialogFragment) fm.findFragmentByTag("SET011_UFOMA_TENANT_ALERT001_TAG");
        assertNotNull(message);
        assertTrue(dialog.isShowing());
        assertEquals(before, storedUrl());
        ((AlertDialog) message.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.settle(1);
        controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        AppHost.settle(1);
        assertEquals(ScreenType.TOP001_TOP, AppHost.screen());
        assertEquals(before, storedUrl());
    }
}
