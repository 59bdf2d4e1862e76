// Stand-in for Android-PickerView's base picker view (the name com.bigkoo.pickerview.e.a_2 the app
// extends): holds the dialog a picker shows in; f() shows it at the bottom of the screen.
package com.bigkoo.pickerview.e;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

public class a_2 {
    protected final Context context;
    protected Dialog dialog;

    public a_2(Context context) {
        this.context = context;
    }

    protected void setContentView(View view) {
        // Always a plain Dialog, whereas the real base view by default slides in over the
        // activity's decor view.
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    /** Shows the picker. */
    public void f() {
        if (dialog != null) {
            dialog.show();
        }
    }

    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
