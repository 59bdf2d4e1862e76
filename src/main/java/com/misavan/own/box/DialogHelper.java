/*
 * Holds the current LoadingDialog in a static field so one screen can close what another opened.
 * show and dismiss are the only writers, and dismiss clears the field so neither the dialog nor
 * its context is kept.
 */
package com.misavan.own.box;

import android.app.Activity;
import android.content.Context;

import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;

/**
 * One loading dialog for the whole app: showing it again replaces the one on screen, and every
 * hide closes whichever is showing.
 */
public final class DialogHelper {
    private static LoadingDialog dialog;

    public static void show(Context context) {
        // The old dialog goes first even when the new one is then skipped, so a finishing activity
        // ends up with no dialog at all.
        dismiss();
        if (context instanceof Activity && ((Activity) context).isFinishing()) return;
        dialog = new LoadingDialog(context, context.getString(R.string.dialog_loading), false);
        dialog.show();
    }

    public static void showLoading(Context context) { show(context); }

    public static void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        // Cleared even if the dialog was already hidden, so the static field never holds an old
        // context.
        dialog = null;
    }

    public static void dismissLoading() { dismiss(); }

    public static void hideLoading() { dismiss(); }
}
