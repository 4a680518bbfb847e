/*
 * Gives scripts a logger object whose four level methods write any value to the Android log under
 * the single tag ExpLog. String.valueOf turns a null value into the text "null".
 */
package com.taldalin.hybrid.util;

import android.util.Log;

/**
 * The "log" service of the logic scripts.
 */
public class ExpLog {

    public static final String TAG = "ExpLog";

    public ExpLog() {
    }

    public void debug(Object msg) {
        Log.d(TAG, String.valueOf(msg));
    }

    public void info(Object msg) {
        Log.i(TAG, String.valueOf(msg));
    }

    public void warn(Object msg) {
        Log.w(TAG, String.valueOf(msg));
    }

    public void error(Object msg) {
        Log.e(TAG, String.valueOf(msg));
    }
}
