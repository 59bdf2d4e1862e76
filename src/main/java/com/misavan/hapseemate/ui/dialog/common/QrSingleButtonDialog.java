/*
 * Shows a single-button, non-cancelable message dialog with the QR layout, through one shared
 * instance from getInstance(). Each show() replaces the stored dialog, so dismiss() closes only
 * the latest one and needs a prior show() call.
 */
package com.misavan.hapseemate.ui.dialog.common;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.misavan.hapseemate.R;

/**
 * 二维码-按钮只有一个的对话框
 */
public class QrSingleButtonDialog {
    private Dialog dialog;
    private static QrSingleButtonDialog instance = null;

    public static QrSingleButtonDialog getInstance() {
        if (instance == null) {
            instance = new QrSingleButtonDialog();
        }
        return instance;
    }

    public void show(Activity context, String title, String mesg, String btn,
            View.OnClickListener listener) {
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_qr_mesg_single_button);
        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        TextView tv_mesg = (TextView) dialog.findViewById(R.id.tv_mesg);
        TextView okBtn = (TextView) dialog.findViewById(R.id.tv_ok);

        tv_title.setText(title);
        tv_mesg.setText(mesg);
        okBtn.setText(btn);

        dialog.setCancelable(false);
        okBtn.setOnClickListener(listener);
        // The dialog is built and wired either way, but it only appears while the activity is not
        // finishing.
        if (context != null && !context.isFinishing()) {
            dialog.show();
        }
    }

    public void dismiss() {
        dialog.dismiss();
    }

}
