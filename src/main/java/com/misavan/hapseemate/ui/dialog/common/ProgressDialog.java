/*
 * Shows a non-cancelable progress dialog built in code, with a message line, a horizontal bar and
 * a percent label. It stays hidden until the first setProgress() call and closes only through
 * dismiss().
 */
package com.misavan.hapseemate.ui.dialog.common;

import android.app.Activity;
import android.app.Dialog;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.misavan.hapseemate.R;

/**
 * 进度条对话框
 */
public class ProgressDialog {
    private Dialog dialog;
    private TextView messageText;
    private TextView percentText;
    private ProgressBar progressBar;
    private int maxProgress;

    /**
     * Builds the message, the bar (0 to 100) and the percent text. The dialog appears with the
     * first progress value.
     */
    public ProgressDialog(Activity context) {
        dialog = new Dialog(context, R.style.ThemeDialogCustom1);
        // The views are stacked vertically in this order: message, bar, percent.
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        messageText = new TextView(context);
        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setMax(100);
        percentText = new TextView(context);
        layout.addView(messageText);
        layout.addView(progressBar);
        layout.addView(percentText);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
    }

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * For example, 45 sets the bar to 45 of its 100 steps and the label reads "45%". The label
     * shows the number exactly as given, even outside that range.
     */
    public void setProgress(int progress) {
        // 设置进度条当前进度 （进度百分比）
        if (!dialog.isShowing()) dialog.show();
        progressBar.setProgress(progress);
        percentText.setText(progress + "%");  // 显示百分比
    }

    // 更新状态文本
    public void setMessage(String message) {
        messageText.setText(message);
    }

    public void setMaxProgress(int maxProgress) {
        this.maxProgress = maxProgress;
    }
}
