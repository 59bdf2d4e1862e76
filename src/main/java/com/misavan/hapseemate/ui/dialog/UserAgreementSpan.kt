/*
 * Clickable span that launches UserAgreementActivity from the stored activity when its text is
 * tapped, with no underline drawn.
 */
package com.misavan.hapseemate.ui.dialog

import android.text.TextPaint
import android.text.style.ClickableSpan
import android.view.View

import com.misavan.hapseemate.ac.UserAgreementActivity
import com.misavan.hapseemate.ui.other.BaseAC

import org.jetbrains.anko.internals.AnkoInternals

class UserAgreementSpan(private val activity: BaseAC) : ClickableSpan() {

    /**
     * Only the underline is removed, so the text colour is left to any colour span on the same
     * range.
     */
    override fun updateDrawState(ds: TextPaint) {
        ds.isUnderlineText = false
    }

    override fun onClick(widget: View) {
        AnkoInternals.internalStartActivity(activity, UserAgreementActivity::class.java, arrayOf())
    }
}
