/*
 * Builds the form request asking the update server whether this app must update or is under
 * maintenance. It sends the platform, package name and versionCode, and the parsed Force reply
 * goes to the one listener given for both success and error.
 */
package com.misavan.own.net;

import android.content.Context;

import com.misavan.own.boot.EmptyListener;
import com.misavan.own.boot.FormBase;
import com.misavan.own.md.net.Force;

/**
 * 强制升级/维护检查
 * 参数：platform, pkgname, version
 */
public final class CheckVersionRequest extends FormBase<Force> {

    public CheckVersionRequest(Context context, EmptyListener listener) {
        super("https://update.example/app/force.html?", Force.class, "UTF-8", listener, listener);
        // If the package lookup fails, version stays 0 and is still sent.
        int version = 0;
        try {
            version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        // names and values pair by index, and both are set before prepare.
        names = new String[]{"platform", "pkgname", "version"};
        values = new String[]{"ANDROID", context.getPackageName(), String.valueOf(version)};
        prepare();
    }
}
