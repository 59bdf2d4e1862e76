/*
 * Turns the extras of the intent that opened the app into a Push. Plain extras win when they carry
 * a non-blank did; otherwise the pushData JSON is tried, then the extra JSON, and the first one
 * that parses and names a did is used. A missing intent, missing extras or no usable shape all
 * give an empty Push, so callers must check did rather than null.
 */
package com.misavan.own.box;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSON;
import com.misavan.own.md.mate.Push;

/**
 * Reads the alarm a tapped notification carries in its intent, in the shapes the push services
 * deliver (see App.onPushData): plain "did", "dev_name", ... extras; a "pushData" JSON object with
 * the snake_case keys; or an "extra" JSON object with the camelCase keys. Without any, the Push
 * has a null did.
 */
public final class PushParser {

    public Push parse(Context context, Intent intent) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null) return new Push();
        String did = extras.getString("did");
        if (StrUtils.isBlank(did)) {
            Push push = fromJson(extras.getString("pushData"));
            if (push != null) return push;
            // Reached only when pushData is absent, is not a JSON object or has no did.
            push = fromJson(extras.getString("extra"));
            if (push != null) {
                // This shape uses camelCase names, so name, index and type are copied into the
                // snake_case fields that the plain-extras shape fills; mesg_type and sound are not
                // copied.
                push.dev_name = push.devName;
                push.dsindex = push.dsIndex;
                push.dev_type = push.devType;
                return push;
            }
            return new Push();
        }
        Push push = new Push();
        push.did = did;
        push.dev_name = extras.getString("dev_name");
        push.dsindex = extras.getString("dsindex");
        push.dev_type = extras.getString("dev_type");
        push.mesg_type = extras.getString("mesg_type");
        push.sound = extras.getString("sound");
        return push;
    }

    /** A JSON object naming a did, else null. */
    private static Push fromJson(String text) {
        // Anything that does not begin with "{" after trimming, such as a JSON array or plain
        // text, is rejected before parsing.
        if (StrUtils.isBlank(text) || !text.trim().startsWith("{")) return null;
        try {
            Push push = JSON.parseObject(text.trim(), Push.class);
            return push == null || StrUtils.isBlank(push.did) ? null : push;
        } catch (RuntimeException e) {
            // A parse error counts as an absent shape, so parse goes on to the next one instead of
            // failing.
            return null;
        }
    }
}
