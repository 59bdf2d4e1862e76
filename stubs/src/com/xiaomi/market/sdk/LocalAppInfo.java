// Stand-in for the Xiaomi update SDK's installed-app record (com.xiaomi.market.sdk.LocalAppInfo).
package com.xiaomi.market.sdk;

public class LocalAppInfo {
    public final String packageName;

    private LocalAppInfo(String packageName) {
        this.packageName = packageName;
    }

    public static LocalAppInfo get(String packageName) {
        return new LocalAppInfo(packageName);
    }
}
