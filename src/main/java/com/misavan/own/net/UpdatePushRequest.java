/*
 * Builds the request that turns push on or off for one camera mapping on the notify server.
 * isMobPush picks UTF-8 with userId added, or GB2312 with only platform, mid, did and state.
 */
package com.misavan.own.net;

import com.misavan.own.app.OWN;
import com.misavan.own.boot.ApiNet;
import com.misavan.own.boot.EmptyListener;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.net.Base;

/**
 * 打开/关闭推送
 * 参数：platform, mid, did, state(0 开 1 关) [, userId]
 */
public final class UpdatePushRequest extends ApiNet<Base> {

    public UpdatePushRequest(CameraMate mate, String mid, int state, EmptyListener listener) {
        super("https://notify.example/icp/update.html", Base.class, listener, listener);
        //新版带 userId
        if (mate.isMobPush) {
            this.contentType = "UTF-8";
            paramKeys = new String[]{"platform", "mid", "did", "state", "userId"};
            // userId is read from the app state when the request is built.
            paramValues = new String[]{"ANDROID", mid, mate.did, String.valueOf(state), String.valueOf(OWN.own().getUserID())};
        } else {
            this.contentType = "GB2312";
            paramKeys = new String[]{"platform", "mid", "did", "state"};
            paramValues = new String[]{"ANDROID", mid, mate.did, String.valueOf(state)};
        }
        // Runs only after the charset and the key/value arrays are set.
        prepare();
    }
}
