// Stand-in for the Xiaomi update SDK (com.xiaomi.market.sdk.XiaomiUpdateAgent): no app store is
// asked, every check answers "no update" (status 1) to the listener on the main thread.
package com.xiaomi.market.sdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class XiaomiUpdateAgent {
    public static final int STATUS_NO_UPDATE = 1;
    private static XiaomiUpdateListener listener;

    public static void setUpdateAutoPopup(boolean autoPopup) {
    }

    public static void setCheckUpdateOnlyWifi(boolean onlyWifi) {
    }

    public static void setUseInternationalHost(boolean international) {
    }

    public static void setUpdateListener(XiaomiUpdateListener l) {
        listener = l;
    }

    public static void update(Context context, boolean onlyWifi) {
        final XiaomiUpdateListener l = listener;
        if (l == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                l.onUpdateReturned(STATUS_NO_UPDATE, null);
            }
        });
    }

    /** Starts the download of a found update; there never is one here. */
    public static void arrange() {
    }
}
