/*
 * Forwards every logging alias to one debug-level Log call under the fixed "DebugLog" tag.
 */
package com.misavan.own.box;

import android.util.Log;

/**
 * One logger under the names the callers use.
 */
public final class DebugLog {
    private static final String TAG = "DebugLog";

    public static void log(String msg) {
        // String.valueOf turns a null message into the text "null".
        Log.d(TAG, String.valueOf(msg));
    }

    public static void debug(String msg) { log(msg); }

    public static void d(String msg) { log(msg); }

    public static void info(String msg) { log(msg); }

    public static void i(String msg) { log(msg); }

    public static void print(String msg) { log(msg); }

    public static void logInfo(String msg) { log(msg); }

    public static void logDebug(String msg) { log(msg); }

    /**
     * Logs the number as its decimal text.
     */
    public static void logCode(int code) { log(String.valueOf(code)); }
}
