package com.misavan.hapseemate.ui.dialog.common;

import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * 进度条对话框
 */
public class ProgressDialog {
    private Dialog dialog;
    private TextView messageText;
    private TextView percentText;
    private ProgressBar progressBar;
    private int maxProgress;

    public void dismiss() {
        dialog.dismiss();
    }

    /**
     * The value is shown as is, followed by "%", so 42 displays "42%". The bar's fill depends on
     * its own max, not on the maxProgress field.
     */
    public void setProgress(int progress) {
        // 设置进度条当前进度 （进度百分比）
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
