/*
 * A plain WebView subclass with the two constructors used for creation in code and from XML
 * layouts.
 */
package com.misavan.hapseemate.ui.old;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/**
 * WebView of the help and cloud-shop pages; the screens configure it themselves.
 */
public class CustomWebView extends WebView {

    public CustomWebView(Context context) {
        super(context);
    }

    public CustomWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
