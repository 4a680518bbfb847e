/*
 * Forwards debug, error and info messages to android.util.Log with the caller's tag. A null
 * message is turned into the text "null" by text().
 */
package com.taldalin.hybrid.util;

import android.util.Log;

/**
 * android.util.Log that accepts a null message.
 */
public class LogUtil {

    public static void d(String tag, String msg) {
        Log.d(tag, text(msg));
    }

    public static void e(String tag, String msg) {
        Log.e(tag, text(msg));
    }

    public static void i(String tag, String msg) {
        Log.i(tag, text(msg));
    }

    private static String text(String msg) {
        return msg == null ? "null" : msg;
    }
}
