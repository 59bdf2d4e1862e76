/*
 * Builds the account deletion request: a UTF-8 form carrying the stored token, with one listener
 * for both callbacks.
 */
package com.misavan.own.net;

import com.misavan.own.boot.ApiNet;
import com.misavan.own.boot.EmptyListener;
import com.misavan.own.box.Prefs;
import com.misavan.own.md.net.Base;

/**
 * 注销帐号
 * 参数：token
 */
public final class DeleteUserRequest extends ApiNet<Base> {

    public DeleteUserRequest(EmptyListener listener) {
        super("https://account.example/user/delete.html", Base.class, listener, listener);
        this.contentType = "UTF-8";
        paramKeys = new String[]{"token"};
        // With no stored token an empty string is sent, and the request is still built.
        paramValues = new String[]{Prefs.getString3("token", "")};
        prepare();
    }
}
