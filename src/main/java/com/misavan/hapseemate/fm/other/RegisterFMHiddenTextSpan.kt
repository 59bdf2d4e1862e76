/*
 * Clickable text span that draws like plain text and shows a fixed toast message when tapped.
 */
package com.misavan.hapseemate.fm.other

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import com.misavan.own.box.log.showToast

class RegisterFMHiddenTextSpan : ClickableSpan() {
    /**
     * Skips the base call, so neither underline nor link color is applied.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }

    override fun onClick(widget: View) {
        "为了屏蔽过长的点击范围设置的隐藏文字".showToast()
    }
}
