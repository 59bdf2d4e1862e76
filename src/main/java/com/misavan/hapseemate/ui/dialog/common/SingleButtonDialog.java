/*
 * Shows non-cancelable message dialogs through one shared instance from getInstance(). show() adds
 * a single button wired to the caller's listener, while showMessage() uses a layout with only the
 * message text. Both replace the stored dialog, so dismiss() closes the latest one and needs a
 * prior show call.
 */
package com.misavan.hapseemate.ui.dialog.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.misavan.hapseemate.R;

/**
 * 按钮只有一个的对话框
 */
public class SingleButtonDialog {
    private Dialog dialog;
    private static SingleButtonDialog instance = null;

    public static SingleButtonDialog getInstance() {
        if (instance == null) {
            instance = new SingleButtonDialog();
        }
        return instance;
    }

    public void show(Activity context, String title, String mesg, String btn,
            View.OnClickListener listener) {
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_mesg_single_button);
        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        TextView tv_mesg = (TextView) dialog.findViewById(R.id.tv_mesg);
        TextView okBtn = (TextView) dialog.findViewById(R.id.tv_ok);

        tv_title.setText(title);
        tv_mesg.setText(mesg);
        okBtn.setText(btn);

        dialog.setCancelable(false);
        okBtn.setOnClickListener(listener);
        // The dialog is only displayed while the activity is not finishing, but it is stored
        // either way.
        if (context != null && !context.isFinishing()) {
            dialog.show();
        }
    }

    /**
     * This dialog has no button and ignores the back key, so it stays until the caller calls
     * dismiss().
     */
    public void showMessage(Activity context, String mesg) {
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_mesg_single_button2);
        TextView tv_mesg = (TextView) dialog.findViewById(R.id.tv_mesg);

        tv_mesg.setText(mesg);

        dialog.setCancelable(false);
        if (context != null && !context.isFinishing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }
}
