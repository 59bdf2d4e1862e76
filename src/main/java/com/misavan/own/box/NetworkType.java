/*
 * Maps the system's active network onto small numbers that other code switches on, reading
 * ConnectivityManager through the application context from App.now().
 */
package com.misavan.own.box;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.misavan.own.app.App;

public final class NetworkType {

    /** The network in use, numbered as NetBox does: 0 Wi-Fi, 1 ethernet, 2 mobile, 3 none or other. */
    public static int currentNetworkType() {
        ConnectivityManager manager = (ConnectivityManager) App.now().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // A missing ConnectivityManager, no active network, or one the system reports as
        // unavailable all give 3, the same as an unknown type.
        if (info == null || !info.isAvailable()) return 3;
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI: return 0;
            case ConnectivityManager.TYPE_ETHERNET: return 1;
            case ConnectivityManager.TYPE_MOBILE: return 2;
            default: return 3;
        }
    }
}
