/*
 * Static shared-preferences slot that must be assigned before anyone reads it.
 */
package app.device.detect;

import android.content.SharedPreferences;

public final class PrefsHolder {
    public static SharedPreferences prefs;
}
