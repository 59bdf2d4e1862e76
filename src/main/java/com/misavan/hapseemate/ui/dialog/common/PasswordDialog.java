/*
 * Shows a single-input password dialog, either plain or with an eye icon whose clicks go to a
 * caller listener. The caller reads the entry with getPassword() and closes with dismiss(). Each
 * show builds a new Dialog and rebinds the field and icon references that
 * togglePasswordVisibility() and getPassword() use.
 */
package com.misavan.hapseemate.ui.dialog.common;

import android.app.Dialog;
import android.content.Context;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.misavan.hapseemate.R;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.StrUtils;

public class PasswordDialog {
    private Dialog dialog = null;
    private EditText passwordEdit = null;
    /**
     * Only showWithEyeButton resets this flag; show() leaves whatever value an earlier call set.
     */
    private boolean passwordHidden = true;
    private ImageView eyeIcon = null;

    /**
     * The eye icon is hidden here, so no button triggers togglePasswordVisibility(). Tapping
     * outside does not close the dialog, but the back key still can.
     */
    public void show(Context context, String title, String btn1, String btn2,
            View.OnClickListener listener1, View.OnClickListener listener2) {
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_input_something_mesg);
        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        TextView btnCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        TextView btnOk = (TextView) dialog.findViewById(R.id.tv_ok);
        passwordEdit = (EditText) dialog.findViewById(R.id.et_input);
        eyeIcon = (ImageView) dialog.findViewById(R.id.iv_hidepwd);
        eyeIcon.setVisibility(View.GONE);

        tv_title.setText(title);
        btnCancel.setText(btn1);
        btnOk.setText(btn2);

        btnCancel.setOnClickListener(listener1);
        btnOk.setOnClickListener(listener2);

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * listener3 receives eye-icon clicks. Starting with the flag false means the first
     * togglePasswordVisibility() call switches the text to its plain form.
     */
    public void showWithEyeButton(Context context, String title, String btn1, String btn2,
            View.OnClickListener listener1, View.OnClickListener listener2,
            View.OnClickListener listener3) {
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_input_something_mesg);
        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        TextView btnCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        TextView btnOk = (TextView) dialog.findViewById(R.id.tv_ok);
        passwordEdit = (EditText) dialog.findViewById(R.id.et_input);
        eyeIcon = (ImageView) dialog.findViewById(R.id.iv_hidepwd);
        eyeIcon.setVisibility(View.VISIBLE);
        passwordHidden = false;

        tv_title.setText(title);
        btnCancel.setText(btn1);
        btnOk.setText(btn2);

        btnCancel.setOnClickListener(listener1);
        btnOk.setOnClickListener(listener2);
        eyeIcon.setOnClickListener(listener3);

        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * With empty text it only shows the login_pwd_empt message. Otherwise the flag picks the
     * branch. When false, it becomes true, add_hidepwd_icon is shown and the text is displayed
     * unmasked. When true, it becomes false, add_showpwd_icon is shown and the text is masked.
     * Each branch then calls StrUtils.moveCursorToEnd. A prior show call is required, since
     * passwordEdit is null before it.
     */
    public void togglePasswordVisibility(Context context) {
        if (passwordEdit.getText().length() > 0) {
            if (!passwordHidden) {
                passwordHidden = true;
                eyeIcon.setImageDrawable(context.getResources().getDrawable(
                        R.mipmap.add_hidepwd_icon));
                passwordEdit.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                StrUtils.moveCursorToEnd(passwordEdit);
            } else {
                passwordHidden = false;
                eyeIcon.setImageDrawable(context.getResources().getDrawable(
                        R.mipmap.add_showpwd_icon));
                passwordEdit
                        .setTransformationMethod(PasswordTransformationMethod.getInstance());
                StrUtils.moveCursorToEnd(passwordEdit);
            }
        } else {
            IoCtrl.showMessage(context, context.getString(R.string.login_pwd_empt));
        }
    }

    /**
     * Returns the text untrimmed, or "" before any show call.
     */
    public String getPassword() {
        if (passwordEdit != null) {
            return passwordEdit.getText().toString();
        }
        return "";
    }
}
