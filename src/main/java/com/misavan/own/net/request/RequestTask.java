/*
 * A FormPostTask under another name and package, with no added behaviour.
 */
package com.misavan.own.net.request;

import android.os.Handler;

import com.misavan.own.net2.FormPostTask;

/**
 * 同 FormPostTask
 */
public class RequestTask extends FormPostTask {

    public RequestTask(Handler handler, int what) {
        super(handler, what);
    }
}
