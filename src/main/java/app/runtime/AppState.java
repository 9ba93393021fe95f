/*
 * Holds process-wide static state shared across the app: the application context, flags, pending
 * task and URI lists, per-screen attributes, the current screen and two configs. The version and
 * package-info helpers depend on appContext being set first, and isFeatureReady combines the
 * network flag with the text-check switch.
 */
package app.runtime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

import app.webbridge.AppConfig;
import app.document.DocumentBase;
import app.log.AppLog;
import app.logcat.time.TextChecker;
import app.ui.fragment.FragmentNavigator.ScreenType;

import java.util.List;
import java.util.Map;

public class AppState {

    public static String versionText = "";

    @SuppressLint("StaticFieldLeak")
    static public Context appContext = null;

    public static boolean initialized = false;

    static public boolean debugMode = false;

    static public boolean networkReady = false;

    static public List<DocumentBase<?>> pendingTasks = null;

    static public boolean enabled = true;

    static public List<Uri> grantedUris = null;

    static public Map<ScreenType, Object> attributes = null;

    static public ScreenType level = ScreenType.TOP001_TOP;

    static public boolean locked = false;

    static public boolean migrated = false;

    static public boolean cameraActive = false;

    public static String getVersionCode() {
        PackageInfo reserved = getPackageInfo();

        // With no package info, either because appContext is null or because the lookup failed,
        // the version code is an empty string.
        if (reserved == null) {
            return "";
        }
        String str;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From API 28 the long version code is narrowed to int; older versions read the
            // deprecated int field directly.
            str = Integer.toString((int) reserved.getLongVersionCode());
        } else {
            str = Integer.toString(reserved.versionCode);
        }

        return str;
    }

    static public AppConfig primaryConfig;

    static public AppConfig secondaryConfig;

    public static boolean isFeatureReady() {
        // True only when both networkReady and TextChecker.textCheckEnabled are set; ToastHelper
        // uses this to decide whether to register text checks.
        return networkReady && TextChecker.textCheckEnabled;
    }

    static public PackageInfo getPackageInfo() {
        Context context = AppState.appContext;

        if (context != null) {
            PackageManager pm = context.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(appContext.getPackageName(),
                        PackageManager.GET_META_DATA);
            } catch (PackageManager.NameNotFoundException e) {
                AppLog.logThrowable(e);
            }
            return packageInfo;
        } else {
            return null;
        }
    }
}
