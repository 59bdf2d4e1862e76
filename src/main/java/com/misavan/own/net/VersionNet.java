/*
 * Fetches the upgrade change log for a given version string, preparing the request at construction
 * time.
 */
package com.misavan.own.net;

import com.misavan.own.md.net.Version;
import com.misavan.own.boot.EmptyListener;
import com.misavan.own.boot.FormBase;

/**
 * 参数：无
 */
public final class VersionNet extends FormBase<Version> {

    public VersionNet(String version, EmptyListener<Version> listener) {
        // Replacing VERSION keeps the leading V, so version "2.1" yields
        // .../UpgChangeLog/V2.1.html. The one listener fills both listener slots.
        super("https://update.example/UpgChangeLog/VVERSION.html".replace("VERSION", version),
                Version.class,
                "UTF-8",
                listener,
                listener);
        prepare();
    }
}
