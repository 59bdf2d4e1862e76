/*
 * Base class for click handlers that drop rapid repeat taps. Subclasses implement onViewClick for
 * accepted clicks and onOtherClick for clicks inside the window, and onClick is final so every
 * click passes the timing check.
 */
package com.misavan.own.box;

import android.view.View;

/**
 * A click listener that takes one click per second: a click that comes sooner goes to
 * onOtherClick instead.
 */
public abstract class ViewClickListener implements View.OnClickListener {
    private long lastClick = 0;

    @Override
    public final void onClick(View v) {
        long now = System.currentTimeMillis();
        // The window counts only from the last accepted click: after one at time T, a click at
        // T+600 ms goes to onOtherClick without moving the window, and one at T+1000 ms is
        // accepted. Because lastClick starts at 0, the first click always passes.
        if (now - lastClick >= 1000) {
            lastClick = now;
            onViewClick(v);
        } else {
            onOtherClick();
        }
    }

    protected abstract void onViewClick(View v);

    protected abstract void onOtherClick();
}
