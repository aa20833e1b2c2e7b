/*
 * Thin wrappers over android.util.Log with the "webapp" tag, except log, which takes its own tag.
 */
package com.telvolio.webapp.utils;

import android.util.Log;

public class LogUtils {
    private static final String TAG = "webapp";

    public static void log(String tag, String msg) {
        // String.valueOf turns a null message into "null", since Log throws on a null message.
        Log.d(tag, String.valueOf(msg));
    }

    public static void debug(String msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public static void info(String msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public static void error(String msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
