/*
 * Sends debug and error messages to the Android log under one fixed tag, through a single eagerly
 * created instance.
 */
package com.ixrelor.ipcam.lib.util;

import android.util.Log;

public class LogUtil {
    private static final String TAG = "IpCam";
    private static final LogUtil instance = new LogUtil();

    public static LogUtil getInstance() {
        return instance;
    }

    public void d(String msg) {
        Log.d(TAG, msg);
    }

    public void e(String msg) {
        Log.e(TAG, msg);
    }
}
