/*
 * Passes messages to android.util.Log at info, debug or error level. Each level has one variant
 * with a given tag and one that uses the fixed app tag.
 */
package com.fb.antiloss.util;

import android.util.Log;

/**
 * The app's log, under the tag "antiloss" unless one is given.
 */
public class MyLog {
    private static final String TAG = "antiloss";

    public static void i(String msg) {
        Log.i(TAG, msg);
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void d(String msg) {
        Log.d(TAG, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String msg) {
        Log.e(TAG, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }
}
