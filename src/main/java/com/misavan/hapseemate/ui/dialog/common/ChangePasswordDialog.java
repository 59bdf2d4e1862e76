/*
 * Shows a three-field password form and leaves the Cancel and OK actions to the caller's
 * listeners. After OK, the caller reads the fields through the getters and calls dismiss() itself.
 * Each show() builds a new Dialog and replaces the stored field references, so the getters read
 * the latest form and return "" before any show().
 */
package com.misavan.hapseemate.ui.dialog.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.misavan.hapseemate.R;

import java.util.Timer;
import java.util.TimerTask;

public class ChangePasswordDialog {
    private Dialog dialog;

    private EditText oldPasswordEdit = null;
    private EditText newPasswordEdit = null;
    private EditText confirmPasswordEdit = null;

    /**
     * listener1 goes to Cancel and listener2 to OK, and neither closes the dialog on its own.
     */
    public void show(final Context context, View.OnClickListener listener1,
            View.OnClickListener listener2) {
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_chang_pw_mesg);
        oldPasswordEdit = (EditText) dialog.findViewById(R.id.et_old_mesg);
        newPasswordEdit = (EditText) dialog.findViewById(R.id.et_new_mesg);
        confirmPasswordEdit = (EditText) dialog.findViewById(R.id.et_new_mesg2);
        TextView tv_cancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        TextView tv_ok = (TextView) dialog.findViewById(R.id.tv_ok);

        tv_cancel.setOnClickListener(listener1);
        tv_ok.setOnClickListener(listener2);

        oldPasswordEdit.setFocusable(true);
        oldPasswordEdit.setFocusableInTouchMode(true);
        oldPasswordEdit.requestFocus();
        // The keyboard request runs on a Timer thread 200 ms later, after dialog.show() below has
        // put the window up. It targets the old-password field focused just above.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager inputMethodManager = (InputMethodManager) context.getSystemService(
                        Context.INPUT_METHOD_SERVICE);
                inputMethodManager.showSoftInput(oldPasswordEdit, 2);
            }
        }, 200);

        dialog.show();
    }

    /**
     * Must follow show(), because before it dialog is null.
     */
    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * The text is returned untrimmed, spaces included.
     */
    public String getOldPassword() {
        if (oldPasswordEdit != null) {
            return oldPasswordEdit.getText().toString();
        }
        return "";
    }

    public String getNewPassword() {
        if (newPasswordEdit != null) {
            return newPasswordEdit.getText().toString();
        }
        return "";
    }

    public String getConfirmPassword() {
        if (confirmPasswordEdit != null) {
            return confirmPasswordEdit.getText().toString();
        }
        return "";
    }
}
