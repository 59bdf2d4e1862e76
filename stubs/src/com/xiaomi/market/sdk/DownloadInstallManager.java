// Stand-in for the Xiaomi update SDK's download manager (com.xiaomi.market.sdk.DownloadInstallManager):
// the stand-in downloads nothing, so nothing is ever downloading.
package com.xiaomi.market.sdk;

import android.content.Context;

public class DownloadInstallManager {
    private static final DownloadInstallManager manager = new DownloadInstallManager();

    public static DownloadInstallManager getManager(Context context) {
        return manager;
    }

    public boolean isDownloading(LocalAppInfo info) {
        return false;
    }
}
