// Stand-in for the maker's com.rd.lib.utils.LogUtil library class (a replacement written for
// this project, not the original): logs to android.util.Log only while debug is on.
package com.rd.lib.utils;

import android.util.Log;

public class LogUtil {
    private static boolean debug = false;

    public static void enableDebug(boolean enable) {
        debug = enable;
    }

    public static void e(String tag, String msg) {
        if (debug) {
            Log.e(tag, String.valueOf(msg));
        }
    }

    public static void i(String tag, String msg) {
        if (debug) {
            Log.i(tag, String.valueOf(msg));
        }
    }
}
