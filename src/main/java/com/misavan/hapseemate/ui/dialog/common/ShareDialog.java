/*
 * Collects an input text and one of two access levels, leaving Cancel and OK to caller listeners.
 * After OK, the caller reads getInput() and getAccessType() and calls dismiss().
 */
package com.misavan.hapseemate.ui.dialog.common;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.misavan.hapseemate.R;

public class ShareDialog {
    private Dialog dialog = null;
    private EditText inputEdit = null;
    private RadioButton accessRadio1;
    private RadioButton accessRadio2;

    /**
     * Starts at 2 and changes only through the radio listeners, which write 1 or 2 when a button
     * becomes checked. show() does not reset it, so a reused instance keeps the last choice.
     */
    private int accessType = 2;

    public void show(Context context, String title,  String btn1, String btn2,
                     View.OnClickListener listener1, View.OnClickListener listener2) {
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_device_share_mesg);
        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        TextView btnCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        TextView btnOk = (TextView) dialog.findViewById(R.id.tv_ok);
        inputEdit = (EditText) dialog.findViewById(R.id.et_input);
        accessRadio1 = (RadioButton) dialog.findViewById(R.id.rbtn_access_1);
        accessRadio2 = (RadioButton) dialog.findViewById(R.id.rbtn_access_2);

        // Unchecked events are ignored, because the partner button's checked event sets the new
        // value.
        accessRadio1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    accessType = 1;
                }
            }
        });

        accessRadio2.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    accessType = 2;
                }
            }
        });

        tv_title.setText(title);
        btnCancel.setText(btn1);
        btnOk.setText(btn2);

        btnCancel.setOnClickListener(listener1);
        btnOk.setOnClickListener(listener2);

        // Tapping outside does not close the dialog, but the back key still can, without calling
        // listener1.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * Surrounding whitespace is removed, so "  abc " gives "abc". Before any show() it returns "".
     */
    public String getInput() {
        if (inputEdit != null) {
            return inputEdit.getText().toString().trim();
        }
        return "";
    }

    public int getAccessType(){
        return accessType;
    }
}
