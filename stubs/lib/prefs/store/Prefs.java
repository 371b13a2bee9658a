package lib.prefs.store;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Replacement for the preference store library: build() makes the named SharedPreferences file
 * the static store that the static getters and putters use. Unset keys read as false, 0 or the
 * given default.
 */
public class Prefs {
    private static SharedPreferences preferences;

    private final Context context;
    private String name;

    public Prefs(Context context) {
        this.context = context;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void build() {
        preferences = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    public static boolean getBoolean(String key) {
        return preferences.getBoolean(key, false);
    }

    public static int getInt(String key) {
        return preferences.getInt(key, 0);
    }

    public static String getString(String key, String defaultValue) {
        return preferences.getString(key, defaultValue);
    }

    public static void putBoolean(String key, boolean value) {
        preferences.edit().putBoolean(key, value).apply();
    }

    public static void putInt(String key, int value) {
        preferences.edit().putInt(key, value).apply();
    }

    public static void putString(String key, String value) {
        preferences.edit().putString(key, value).apply();
    }
}
