/*
 * Clickable text span that opens UserAgreementActivity from the held activity when tapped.
 */
package com.misavan.hapseemate.fm.other

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import com.misavan.hapseemate.ac.UserAgreementActivity
import com.misavan.hapseemate.ui.other.BaseAC

import org.jetbrains.anko.internals.AnkoInternals

class RegisterFMUserAgreementSpan(private val activity: BaseAC) : ClickableSpan() {
    /**
     * Skips the base call, so the span gets no underline and no link color and matches the
     * surrounding text.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }

    override fun onClick(widget: View) {
        // The launch passes an empty array, so the activity starts with no extras.
        AnkoInternals.internalStartActivity(activity, UserAgreementActivity::class.java, emptyArray())
    }
}
