/*
 * A spinner-and-message dialog built in code, with an optional self-dismiss timer. The content
 * layout is built in the constructor and installed in onCreate. show starts the timer afresh, and
 * dismiss always cancels it, so a dialog closed early is never dismissed again by a stale timeout.
 */
package com.misavan.hapseemate.ui.dialog.common;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.misavan.hapseemate.ui.dialog.RunningDialog;

/**
 * RunningDialog with a spinner and a message. Orientation 2 (landscape) puts the message beside the
 * spinner, otherwise below it. A timeout above 0 seconds dismisses the dialog that long after show.
 */
public class LoadingDialog extends RunningDialog {
    /**
     * Bound to the main looper, so the timeout runs on the UI thread whichever thread shows the
     * dialog.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One stored Runnable lets removeCallbacks find exactly the posted timeout.
     */
    private final Runnable timeout = this::dismiss;
    private final LinearLayout content;
    private final int timeoutSec;

    public LoadingDialog(Context context, String msg, boolean cancelable) {
        // Orientation 1 and timeout 0 give a vertical layout that never dismisses itself.
        this(context, 1, msg, cancelable, 0);
    }

    public LoadingDialog(Context context, String msg, boolean cancelable, int timeoutSec) {
        this(context, 1, msg, cancelable, timeoutSec);
    }

    public LoadingDialog(Context context, int orientation, String msg, boolean cancelable) {
        this(context, orientation, msg, cancelable, 0);
    }

    public LoadingDialog(Context context, int orientation, String msg, boolean cancelable, int timeoutSec) {
        super(context);
        this.timeoutSec = timeoutSec;
        setCancelable(cancelable);
        content = new LinearLayout(context);
        content.setOrientation(orientation == 2 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        content.addView(new ProgressBar(context));
        TextView text = new TextView(context);
        // White text, shown on the dialog's own background.
        text.setTextColor(Color.WHITE);
        text.setText(msg);
        content.addView(text);
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout built in the constructor is attached here, when the dialog is first created.
        setContentView(content);
    }

    public void show() {
        super.show();
        // Removing any pending timeout first means a repeated show restarts the countdown instead
        // of adding a second one.
        handler.removeCallbacks(timeout);
        if (timeoutSec > 0) {
            // A timeout of 15 becomes 15000 ms; 0 or a negative value posts nothing.
            handler.postDelayed(timeout, timeoutSec * 1000L);
        }
    }

    public void dismiss() {
        // Cancels a pending timeout, so a manual dismiss leaves nothing scheduled.
        handler.removeCallbacks(timeout);
        super.dismiss();
    }
}
