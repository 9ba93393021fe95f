/*
 * Static holder for shared preferences, set to null by AppLifecycle.terminate.
 */
package app.core;

import android.content.SharedPreferences;

public final class PrefsHolder {
    /** Application-wide SharedPreferences. */
    public static SharedPreferences prefs;
}
