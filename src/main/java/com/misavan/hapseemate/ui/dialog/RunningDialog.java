/*
 * A modal, title-less busy indicator that shows the dl_running layout centered over the current
 * screen. It does not dim what lies behind it, and the back key cannot close it, so only dismiss()
 * removes it.
 */
package com.misavan.hapseemate.ui.dialog;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialog;

import com.misavan.hapseemate.R;

public class RunningDialog extends AppCompatDialog {

    public RunningDialog(Context ctx) {
        super(ctx);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = getWindow();
        if(window != null) {
            window.getDecorView().setBackgroundColor(Color.TRANSPARENT);
            WindowManager.LayoutParams params = window.getAttributes();
            // A dim amount of zero keeps the screen behind fully visible, and the transparent
            // decor above leaves only the layout's own drawing.
            params.dimAmount = 0.0F;
            window.setAttributes(params);
            window.setGravity(Gravity.CENTER);
        }
        setCancelable(false);
    }
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dl_running);
    }
    public void show() {
        // If the framework throws while showing, hide() is tried instead and any second failure is
        // dropped, so callers never get an exception from show() or dismiss().
        try{
            super.show();
        }catch(Exception ex) {
            try {
                super.hide();
            } catch (Exception e) {
            }
        }
    }
    public void dismiss() {
        try{
            super.dismiss();
        }catch(Exception ex) {
            try {
                super.hide();
            } catch (Exception e) {
            }
        }
    }

}
