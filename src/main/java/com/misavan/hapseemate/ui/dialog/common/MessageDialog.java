/*
 * Builds two kinds of dialog on demand. showMessage shows a two-button confirmation with
 * caller-supplied title, text and button labels. showGuide shows one of five full-screen guide
 * panels chosen by index, picks locale-specific artwork, and shifts parts of the panel by padding
 * measured from a given view. Both replace the single dialog field, so dismiss() closes only the
 * most recent one and needs a prior show call. Neither dialog can be closed with the back key.
 */
package com.misavan.hapseemate.ui.dialog.common;

import android.app.Dialog;
import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.misavan.hapseemate.R;
import com.misavan.own.box.LocaleUtil;

public class MessageDialog {
    private MessageDialog instance = null;
    private Dialog dialog;

    /**
     * btn1 and listener1 belong to the Cancel view, btn2 and listener2 to OK. The listeners must
     * close the dialog themselves, since back is disabled below and nothing here dismisses it.
     */
    public void showMessage(Context context, String title, String mesg, String btn1, String btn2,
                            View.OnClickListener listener1, View.OnClickListener listener2) {
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_mesg);
        TextView tv_title = (TextView) dialog.findViewById(R.id.tv_title);
        TextView tv_mesg = (TextView) dialog.findViewById(R.id.tv_mesg);
        TextView btnCancel = (TextView) dialog.findViewById(R.id.tv_cancel);
        TextView btnOk = (TextView) dialog.findViewById(R.id.tv_ok);

        tv_title.setText(title);
        tv_mesg.setText(mesg);
        btnCancel.setText(btn1);
        btnOk.setText(btn2);
        btnCancel.setOnClickListener(listener1);
        btnOk.setOnClickListener(listener2);

        dialog.setCancelable(false);
        // Any exception from show() is dropped, so a failed call simply displays nothing.
        try {
            dialog.show();
        } catch (Exception ex) {

        }
    }

    /**
     * index picks the visible panel: 0 rl_guide_host_list, 1 rl_guide_add_type, 2 rl_guide_live, 3
     * rl_guide_timeruler, 4 rl_login_reg. Any other value leaves the panels as the layout defines
     * them but still shows the dialog. The listener goes only on the chosen panel's close image,
     * and a null view skips all repositioning.
     */
    public void showGuide(Context context, View view, final int index, View.OnClickListener listener) {
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        dialog.setContentView(R.layout.dialog_guide);
        RelativeLayout rl_host_list = (RelativeLayout) dialog.findViewById(R.id.rl_guide_host_list);
        RelativeLayout rl_add_type = (RelativeLayout) dialog.findViewById(R.id.rl_guide_add_type);
        RelativeLayout rl_host_live = (RelativeLayout) dialog.findViewById(R.id.rl_guide_live);
        RelativeLayout rl_guide_timeruler = (RelativeLayout) dialog.findViewById(R.id.rl_guide_timeruler);
        RelativeLayout rl_reg = (RelativeLayout) dialog.findViewById(R.id.rl_login_reg);
        LinearLayout iv_live_line = (LinearLayout) dialog.findViewById(R.id.iv_live_line);
        RelativeLayout re_live_line = (RelativeLayout) dialog.findViewById(R.id.rl_reg);

        ImageView iv_add_icon = (ImageView) dialog.findViewById(R.id.iv_add_icon);
        ImageView iv_add_close = (ImageView) dialog.findViewById(R.id.iv_add_close);

        ImageView iv_type_icon = (ImageView) dialog.findViewById(R.id.iv_addtype_icon);
        ImageView iv_type_close = (ImageView) dialog.findViewById(R.id.iv_addtype_close);

        ImageView iv_live_icon = (ImageView) dialog.findViewById(R.id.iv_live_icon);
        ImageView iv_live_close = (ImageView) dialog.findViewById(R.id.iv_live_close);

        ImageView iv_timeruler_icon = (ImageView) dialog.findViewById(R.id.iv_timeruler_icon);
        ImageView iv_timeruler_close = (ImageView) dialog.findViewById(R.id.iv_timeruler_close);

        ImageView iv_reg_icon = (ImageView) dialog.findViewById(R.id.iv_reg_icon);
        ImageView iv_reg_close = (ImageView) dialog.findViewById(R.id.iv_reg_close);

        switch (index) {
            case 0:
                rl_host_list.setVisibility(View.VISIBLE);
                // 根据不同的语言设置不同的图片
                if (LocaleUtil.isChineseLocale()) {
                    iv_add_icon.setImageDrawable(context.getResources().getDrawable(
                            R.mipmap.guideadd2cn));
                } else {
                    iv_add_icon.setImageDrawable(context.getResources().getDrawable(
                            R.mipmap.guideadd2));
                }
                iv_add_close.setOnClickListener(listener);
                break;
            case 1:
                rl_add_type.setVisibility(View.VISIBLE);
                // 根据不同的语言设置不同的图片
                if (LocaleUtil.isChineseLocale()) {
                    iv_type_icon.setImageDrawable(context.getResources().getDrawable(
                            R.mipmap.guideaddtypeiconcn));
                } else {
                    iv_type_icon.setImageDrawable(context.getResources().getDrawable(
                            R.mipmap.guideaddtypeicon));
                }
                iv_type_close.setOnClickListener(listener);
                break;
            case 2:
                rl_host_live.setVisibility(View.VISIBLE);
                // 根据不同的语言设置不同的图片
                if (LocaleUtil.isChineseLocale()) {
                    iv_live_icon.setImageDrawable(context.getResources().getDrawable(
                            R.mipmap.guideliveiconcn));
                } else {
                    iv_live_icon.setImageDrawable(context.getResources().getDrawable(
                            R.mipmap.guideliveicon));
                }
                iv_live_close.setOnClickListener(listener);
                if (view != null) {
                    // 10 dp is converted to pixels for the current density, and the line
                    // container's top padding becomes the view's bottom edge in its parent plus
                    // that gap. For example, bottom 300 px at density 2.0 gives 300 + 20 = 320 px.
                    int px_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10,
                            context.getResources().getDisplayMetrics());
                    int top = view.getBottom() + px_top;
                    iv_live_line.setPadding(0, top, 0, 0);
                }
                break;
            case 3:
                rl_guide_timeruler.setVisibility(View.VISIBLE);
                iv_timeruler_close.setOnClickListener(listener);
                if (view != null) {
                    // The close image is padded down to the view's vertical center less 35 dp. For
                    // example, top 400, height 100 and density 2.0 give 400 + 50 - 70 = 380 px.
                    int px_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35, context.getResources()
                            .getDisplayMetrics());
                    iv_timeruler_close.setPadding(0, view.getTop() + view.getHeight() / 2 - px_top, 0, 0);
                }
                break;
            case 4:
                rl_reg.setVisibility(View.VISIBLE);
                // 根据不同的语言设置不同的图片
                if (LocaleUtil.isChineseLocale()) {
                    iv_reg_icon.setImageDrawable(context.getResources().getDrawable(
                            R.mipmap.dl_guide_login_cn));
                } else {
                    iv_reg_icon.setImageDrawable(context.getResources().getDrawable(
                            R.mipmap.dl_guide_login_en));
                }
                iv_reg_close.setOnClickListener(listener);
                if (view != null) {
                    int px_top = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                            context.getResources().getDisplayMetrics());

                    // Here the on-screen position is used instead of the parent-relative
                    // getBottom(), because the bottom padding is measured up from the display's
                    // bottom edge.
                    DisplayMetrics dm = new DisplayMetrics();
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
                    int bottom = 0;
                    int[] location = new int[2];
                    view.getLocationOnScreen(location);
                    Log.i("Northwind", "view.getBottom():" + view.getBottom() + "--" + view.getTop() + "--" + view.getY() + "-" + location[0] + "-" + location[1] + "-" + dm.heightPixels);
                    // Bottom padding is the distance from the view's top on screen to the display
                    // bottom, less 40 dp. For example, height 1920, view top at 1500 and density
                    // 2.0 give 1920 - 1500 - 80 = 340 px. A view closer than 40 dp to the bottom
                    // yields a negative value.
                    bottom = dm.heightPixels - location[1] - px_top;
                    re_live_line.setPadding(0, 0, 0, bottom);
                }
                break;
        }

        dialog.setCancelable(false);
        dialog.show();
        // After show(), the window is stretched to the full screen so the guide overlay covers
        // everything behind it.
        Window window = dialog.getWindow();
        window.getDecorView().setPadding(0, 0, 0, 0); // 可以消除边框
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        window.setAttributes(lp);
    }

    /**
     * Closes only the dialog from the latest show call, and throws if none was ever shown.
     */
    public void dismiss() {
        dialog.dismiss();
    }
}
