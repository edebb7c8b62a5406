/*
 * Reads typed values from the app's default SharedPreferences, returning the given default when
 * the key is absent.
 */
package quavedor.printer.util;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrefUtils {

    public static String getStringValue(Context c, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(c).getString(key, defaultValue);
    }

    public static Boolean getBooleanValue(Context c, String key, Boolean defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(c).getBoolean(key, defaultValue);
    }

    /**
     * Passing a null defaultValue fails when it is unboxed to int.
     */
    public static Integer getIntegerValue(Context c, String key, Integer defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(c).getInt(key, defaultValue);
    }

}
