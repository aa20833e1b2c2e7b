/*
 * Reads and writes values of mixed types in the app's "config" shared preferences file.
 */
package com.telvolio.webapp.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefUtils {
    static final String NAME = "config";

    static SharedPreferences prefs(Context context) {
        // Going through the application context makes every caller share one preferences instance.
        return context.getApplicationContext().getSharedPreferences(NAME, Context.MODE_PRIVATE);
    }

    /** The stored value of any type, or def when the key is absent. */
    public static Object get(Context context, String key, Object def) {
        // getAll returns each value in the type it was stored with, so the caller must cast.
        Object value = prefs(context).getAll().get(key);
        return value == null ? def : value;
    }

    public static void put(Context context, String key, Object value) {
        SharedPreferences.Editor editor = prefs(context).edit();
        if (value instanceof Integer) {
            editor.putInt(key, (Integer) value);
        } else if (value instanceof Boolean) {
            editor.putBoolean(key, (Boolean) value);
        } else if (value instanceof Long) {
            editor.putLong(key, (Long) value);
        } else if (value instanceof Float) {
            editor.putFloat(key, (Float) value);
        } else {
            // Any other type is stored as its toString, so get later returns a String. A null
            // value goes to putString, which the platform treats as a removal.
            editor.putString(key, value == null ? null : value.toString());
        }
        editor.apply();
    }

    public static void remove(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }
}
