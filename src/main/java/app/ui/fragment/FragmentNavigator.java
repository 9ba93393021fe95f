/*
 * Switches the screen shown in MainActivity's first_fragment_container by screen type, through one
 * shared instance. switchFragment builds or reuses the fragment for a type, attaches an optional
 * Parcelable as its arguments, and runs a fragment transaction on the activity held in
 * activityRef; navigateTo is the same call without arguments. After its first display the top
 * fragment is cached and stays in the container beneath other screens. Those screens are added
 * over it and removed when the next one comes. currentFragment, currentType and previousType
 * change only after a transaction is committed, so activityRef must be set before any switch can
 * take effect.
 */
package app.ui.fragment;

import android.os.Bundle;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import app.runtime.AppState;
import app.ui.base.PermissionAware;
import app.ui.qrcode.reader.QrCodeReaderFragment;
import app.ui.qrcode.reader.QrCodeResultFragment;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.setting.SettingFragment;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.startup.SplashFragment;

import app.log.AppLog;

import com.ntware.mobile.uniFLOWOnline.R;

import java.lang.ref.WeakReference;
import java.util.Objects;

import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture.CEDECaptureTrapezoidReviseFragment;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture.CNDECaptureFragment;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.capture.CNDECaptureReviseFragment;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.document.CNDEDocumentMenuFragment;
import jp.co.fenrovex.oip.android.ufoma.cms.ui.fragment.top.CNDETopFragment;
import jp.co.fenrovex.oip.android.ufoma.opal.ui.activity.MainActivity;

public class FragmentNavigator {

    /**
     * Keys accepted by switchFragment. DUMMY_VIEW is the starting value of both type fields and,
     * like HOM003_SPLASH, opens the splash fragment if requested.
     */
    public enum ScreenType {
        DUMMY_VIEW,
        TOP001_TOP,
        HOM003_SPLASH,
        DOC001_MENU,
        SCN007_PREVIEW_CAMERA,
        SET001_APP_SETTING,
        SET_CAPTURE_TRAPEZOID_REVISE_SETTING,
        SET_CAPTURE_REVISE_SETTING,
        CAMERA_APP,
        QRCODE_GUIDE,
        QRCODE_READING,
        QRCODE_RESULT
    }

    /**
     * Single shared navigator; its fields hold the navigation state for the whole process.
     */
    public static final FragmentNavigator instance = new FragmentNavigator();

    /**
     * Held weakly so a destroyed activity can be collected. While it is null or cleared,
     * switchFragment commits nothing and returns false.
     */
    public WeakReference<MainActivity> activityRef = null;
    /**
     * Fragment from the last committed switch. The next switch removes it, except when it is the
     * top fragment and another screen is being added over it.
     */
    public PermissionAware currentFragment = null;
    /**
     * Cached top screen, reused instead of rebuilt. It is cleared when AppState.enabled is false
     * at switch time, so the next top display replaces the container.
     */
    public CNDETopFragment topFragment = null;
    /**
     * Both start at DUMMY_VIEW; on each committed switch the old currentType moves to
     * previousType.
     */
    public ScreenType currentType = ScreenType.DUMMY_VIEW;
    public ScreenType previousType = ScreenType.DUMMY_VIEW;

    /**
     * Returns true only when a transaction was committed. A null type, or the type already shown,
     * does nothing: calling with TOP001_TOP twice returns false the second time.
     */
    public boolean switchFragment(ScreenType fragmentType, String name, Parcelable data) {
        AppLog.logMessage(2, this, "switchFragment", "fragmentType:" + fragmentType);
        boolean navigationPerformed = false;

        if (fragmentType != null && fragmentType != currentType) {
            // Create target fragment instance and optional data/bundle
            Fragment fragmentInstance = null;
            PermissionAware permissionAwareHolder = null;

            // TOP001_TOP with a cached top fragment skips creation and reuses that fragment in the
            // else branch.
            if (fragmentType != ScreenType.TOP001_TOP || topFragment == null) {
                switch (fragmentType) {
                    case TOP001_TOP:
                        CNDETopFragment topFrag = new CNDETopFragment();
                        fragmentInstance = topFrag;
                        permissionAwareHolder = topFrag;
                        break;
                    case HOM003_SPLASH:
                    // Any type without its own case, including DUMMY_VIEW, falls through to the
                    // splash fragment.
                    default:
                        SplashFragment splash = new SplashFragment();
                        fragmentInstance = splash;
                        permissionAwareHolder = splash;
                        break;
                    case DOC001_MENU:
                        CNDEDocumentMenuFragment docMenu = new CNDEDocumentMenuFragment();
                        fragmentInstance = docMenu;
                        permissionAwareHolder = docMenu;
                        break;
                    case SCN007_PREVIEW_CAMERA:
                        // No fragment exists for this type, so no transaction runs and the call
                        // returns false, yet AppState.enabled is still set below.
                        fragmentInstance = null;
                        permissionAwareHolder = null;
                        break;
                    case SET001_APP_SETTING:
                        SettingFragment settings = new SettingFragment();
                        fragmentInstance = settings;
                        permissionAwareHolder = settings;
                        break;
                    case SET_CAPTURE_TRAPEZOID_REVISE_SETTING:
                        CEDECaptureTrapezoidReviseFragment trapReviseFrag = new CEDECaptureTrapezoidReviseFragment();
                        fragmentInstance = trapReviseFrag;
                        permissionAwareHolder = trapReviseFrag;
                        break;
                    case SET_CAPTURE_REVISE_SETTING:
                        CNDECaptureReviseFragment reviseFrag = new CNDECaptureReviseFragment();
                        fragmentInstance = reviseFrag;
                        permissionAwareHolder = reviseFrag;
                        break;
                    case CAMERA_APP:
                        CNDECaptureFragment camFrag = new CNDECaptureFragment();
                        fragmentInstance = camFrag;
                        permissionAwareHolder = camFrag;
                        break;
                    case QRCODE_GUIDE:
                        QrCodeReaderFragment qrGuide = new QrCodeReaderFragment();
                        fragmentInstance = qrGuide;
                        permissionAwareHolder = qrGuide;
                        break;
                    case QRCODE_READING:
                        // Same fragment class as QRCODE_GUIDE; after the switch, only currentType
                        // tells the two apart.
                        QrCodeReaderFragment qrReading = new QrCodeReaderFragment();
                        fragmentInstance = qrReading;
                        permissionAwareHolder = qrReading;
                        break;
                    case QRCODE_RESULT:
                        QrCodeResultFragment qrResult = new QrCodeResultFragment();
                        fragmentInstance = qrResult;
                        permissionAwareHolder = qrResult;
                        break;
                }
            } else {
                fragmentInstance = topFragment;
                permissionAwareHolder = topFragment;
            }

            // The Parcelable is stored under the key name. A missing name or missing data leaves
            // existing arguments untouched, which matters for the reused top fragment.
            if (data != null && name != null && fragmentInstance != null) {
                Bundle bundle = new Bundle();
                bundle.putParcelable(name, data);
                fragmentInstance.setArguments(bundle);
            }

            // The cache is cleared after fragmentInstance was chosen, so even a reused top
            // fragment takes the replace path below. AppState.enabled is set true afterwards, so
            // this only happens while it is still false.
            if (!AppState.enabled) {
                topFragment = null;
            }

            MainActivity activity = getActivity();
            if (fragmentInstance != null && activity != null) {
                FragmentManager fm = getFragmentManager();
                Objects.requireNonNull(fm);
                FragmentTransaction tx = fm.beginTransaction();
                // First appearance of the top fragment: it is cached here and replaces the
                // container's content, where other screens are added over it.
                if (topFragment == null && fragmentInstance instanceof CNDETopFragment) {
                    topFragment = (CNDETopFragment) fragmentInstance;
                    tx.replace(R.id.first_fragment_container, fragmentInstance);
                } else if (fragmentInstance instanceof CNDETopFragment) {
                    PermissionAware current = currentFragment;
                    if (current != null) {
                        tx.remove((Fragment) current);
                    }
                } else {
                    // Any other screen: the previous non-top screen is removed, and the new one is
                    // added over whatever top fragment remains.
                    PermissionAware current = currentFragment;
                    if (current != null && !(current instanceof CNDETopFragment)) {
                        tx.remove((Fragment) current);
                    }
                    tx.add(R.id.first_fragment_container, fragmentInstance);
                }
                // Commits even after the activity has saved its state; such a change can be lost
                // if the activity is later restored.
                tx.commitAllowingStateLoss();
                navigationPerformed = true;
            }

            // Set whether or not a transaction ran, so the cache-clearing check above applies at
            // most until the first switch attempt that passes the type check.
            AppState.enabled = true;
            if (navigationPerformed) {
                currentFragment = permissionAwareHolder;
                previousType = currentType;
                currentType = fragmentType;
            }
        }
        return navigationPerformed;
    }

    /**
     * Null when no activity was registered or it has been garbage-collected.
     */
    public final MainActivity getActivity() {
        if (activityRef != null) {
            return activityRef.get();
        }
        return null;
    }

    public FragmentManager getFragmentManager() {
        FragmentActivity activity = getActivity();
        // Null whenever getActivity returns null.
        return activity != null ? activity.getSupportFragmentManager() : null;
    }

    /**
     * Shortcut for a switch that attaches no arguments.
     */
    public boolean navigateTo(ScreenType fragmentType) {
        return switchFragment(fragmentType, null, null);
    }
}
