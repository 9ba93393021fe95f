/*
 * Stores and reads string values in the private "UFOMAPREF" shared preferences. Values pass
 * through ImageUtils.encrypt on write and ImageUtils.decrypt on read. Keys are listed as a JSON
 * array string, and reads never return null.
 */
package app.webbridge;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import org.json.JSONArray;

import app.image.ImageUtils;

public class PreferenceStore
{
    public SharedPreferences prefs;

    public PreferenceStore(Context context)
    {
        this.prefs = context.getSharedPreferences("UFOMAPREF", Context.MODE_PRIVATE);
    }

    public String getAllKeys()
    {
        JSONArray keys = new JSONArray();
        Set<String> keySet = this.prefs.getAll().keySet();
        for (String key : keySet)
        {
            keys.put(key);
        }
        // With no stored keys the result is "[]".
        return keys.length() > 0 ? keys.toString() : "[]";
    }

    public String getDecodedValue(String key)
    {
        String ret = "";
        String decrypted = "";

        // A missing key or an empty stored string returns "" without calling decrypt. A null
        // result from decrypt also yields "".
        String encrypted = this.prefs.getString(key, "");
        if (!encrypted.isEmpty())
        {
            decrypted = ImageUtils.decrypt(encrypted);
            if (decrypted != null)
            {
                ret = decrypted;
            }
        }

        return ret;
    }

    public void putEncodedValue(String key, String value)
    {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(key, ImageUtils.encrypt(value));
        // apply() updates the in-memory preferences at once and writes to disk in the background
        // without reporting errors.
        editor.apply();
    }
}
