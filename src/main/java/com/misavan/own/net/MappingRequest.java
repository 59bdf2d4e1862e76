/*
 * Builds the request that registers one camera's push mapping with the notify server. The camera's
 * isMobPush decides between two forms: UTF-8 with all nine fields, or GB2312 with the first eight.
 * The values are built once in key order, and the older form cuts both arrays to the same length.
 */
package com.misavan.own.net;

import android.content.Context;

import com.misavan.own.app.OWN;
import com.misavan.own.boot.ApiNet;
import com.misavan.own.boot.EmptyListener;
import com.misavan.own.box.LocaleUtil;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.PushHelper;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.net.ToMap;

/**
 * 提交单个设备的推送映射，返回 mid
 * 参数：platform, pkgname, imei, token, os, did, devtype, lang [, userId]
 */
public final class MappingRequest extends ApiNet<ToMap> {

    public MappingRequest(Context context, CameraMate mate, EmptyListener listener) {
        super("https://notify.example/icp/mapping.html", ToMap.class, listener, listener);
        // Falls back to -1 when the push preference is unset. A mob-push camera then uses 1: unset
        // with isMobPush gives os "1", unset without it gives "-1".
        int os = Prefs.getInt2("p_push_using", -1);
        if (mate.isMobPush && os == -1) {
            os = 1;
        }
        // A null push key is sent as an empty token.
        String pushKey = PushHelper.getPushKey(os);
        String[] values = {
                "ANDROID",
                context.getPackageName(),
                ViewUtil.getImei(context),
                pushKey == null ? "" : pushKey,
                String.valueOf(os),
                mate.did,
                mate.dev_type == null ? "" : mate.dev_type,
                LocaleUtil.getLanguageTag(),
                String.valueOf(OWN.own().getUserID())
        };
        // Same order as values; userId is ninth, so cutting to eight drops exactly it.
        String[] keys = {"platform", "pkgname", "imei", "token", "os", "did", "devtype", "lang", "userId"};
        //新版带 userId
        if (mate.isMobPush) {
            this.contentType = "UTF-8";
            paramKeys = keys;
            paramValues = values;
        } else {
            this.contentType = "GB2312";
            // copyOf(…, 8) keeps platform through lang and leaves out the userId pair.
            paramKeys = java.util.Arrays.copyOf(keys, 8);
            paramValues = java.util.Arrays.copyOf(values, 8);
        }
        // Runs after contentType and both arrays are set.
        prepare();
    }
}
