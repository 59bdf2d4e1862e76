/*
 * Shows a non-cancelable consent dialog whose text links to the user agreement, the privacy policy
 * and, if present, a push-privacy page. The constructor wraps a ProtectView in an AlertDialog and
 * shows it, and buildProtectText supplies the spanned text. Agree saves true under p_protect and
 * posts a sticky PrivacyAgree event, while decline saves false and posts PrivacyUnAgree. Both
 * buttons close the dialog through dismiss.
 */
package com.misavan.hapseemate.ui.dialog

import android.content.DialogInterface
import android.graphics.Color
import android.text.SpannableString
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ForegroundColorSpan
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Window
import android.widget.FrameLayout
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.core.content.ContextCompat

import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera
import com.misavan.own.box.Prefs

import org.jetbrains.anko.backgroundColor

class ProtectDialog(private val activity: BaseAC) : DialogInterface.OnKeyListener {

    private val dialog: AlertDialog

    init {
        val builder = AlertDialog.Builder(activity, R.style.ThemeOverlay_MaterialComponents_Dialog)
        // Together with setCancelable(false), this listener keeps Back from closing the dialog.
        builder.setOnKeyListener(this)
        builder.setCancelable(false)
        builder.setView(ProtectView(activity))
        dialog = builder.create()
        // Requests no title bar and clears the window background, so only the inflated layout's
        // own shape shows.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.window?.decorView?.setBackgroundColor(Color.TRANSPARENT)
        show()
    }


    /**
     * Returns true for Back's down event, consuming it so that only the buttons close the dialog.
     */
    override fun onKey(dialog: DialogInterface, keyCode: Int, event: KeyEvent): Boolean {
        return event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK
    }

    inner class ProtectView(ac: BaseAC) : FrameLayout(ac) {
        init {
            LayoutInflater.from(context).inflate(R.layout.dl_protect, this)
            layoutParams = LayoutParams(-2, -2)
            backgroundColor = Color.TRANSPARENT
            findViewById<TextView>(R.id.dlProtectText).text = buildProtectText(ac)
            // A transparent highlight hides the tap flash on link spans, and LinkMovementMethod is
            // what routes taps to the ClickableSpan onClick handlers.
            findViewById<TextView>(R.id.dlProtectText).highlightColor = Color.TRANSPARENT
            findViewById<TextView>(R.id.dlProtectText).movementMethod = LinkMovementMethod.getInstance()
            findViewById<TextView>(R.id.dlProtectSure).setOnClickListener {
                // On agree, the choice is saved before the sticky event is posted, and the dialog
                // closes last.
                Prefs.putBoolean("p_protect", true)
                EventBusHolder.of(ac).postSticky(Opera.PrivacyAgree())
                dismiss()
            }
            findViewById<TextView>(R.id.dlProtectNo).setOnClickListener {
                // On decline, the dialog closes first, then false is saved and the sticky
                // PrivacyUnAgree event is posted.
                dismiss()
                Prefs.putBoolean("p_protect", false)
                EventBusHolder.of(ac).postSticky(Opera.PrivacyUnAgree())
            }
        }
    }

    /**
     * Returns the full consent string with each recognised phrase styled and made clickable, and
     * returns null only if building it throws.
     */
    private fun buildProtectText(ac: BaseAC): SpannableString? {
        try {
            val value = ac.getString(R.string.dl_protect_all)
            val sub1 = ac.getString(R.string.dl_protect_user)
            val sub2 = ac.getString(R.string.dl_protect_secret)
            // indexOf gives -1 when a phrase is missing. For example, a phrase found at index 10
            // with length 4 covers 10 to 14, end exclusive.
            val start1 = value.indexOf(sub1)
            val end1 = start1 + sub1.length
            val start2 = value.indexOf(sub2)
            val end2 = start2 + sub2.length
            val start3: Int
            val end3: Int
            // Ranges for the push-privacy link are computed only when the string contains that
            // link; otherwise they stay 0 and are never applied.
            if (value.contains("http://www.mob.com/about/policy")) {
                val sub3 = "http://www.mob.com/about/policy"
                start3 = value.indexOf(sub3)
                end3 = start3 + sub3.length
            } else {
                start3 = 0
                end3 = 0
            }
            return SpannableString(value).apply {
                // No span at all is added unless both phrases are found at an index above 0;
                // otherwise the plain text is returned unstyled.
                if (start1 > 0 && start2 > 0) {
                    setSpan(BackgroundColorSpan(ContextCompat.getColor(ac, R.color.white)), start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(ForegroundColorSpan(ContextCompat.getColor(ac, R.color.default_text_choose)), start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(UserAgreementSpan(ac), start1, end1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(BackgroundColorSpan(ContextCompat.getColor(ac, R.color.white)), start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(ForegroundColorSpan(ContextCompat.getColor(ac, R.color.default_text_choose)), start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    setSpan(PrivacyPolicySpan(ac), start2, end2, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    if (value.contains("http://www.mob.com/about/policy")) {
                        setSpan(BackgroundColorSpan(ContextCompat.getColor(ac, R.color.white)), start3, end3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        setSpan(ForegroundColorSpan(ContextCompat.getColor(ac, R.color.default_text_choose)), start3, end3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                        setSpan(PushPrivacySpan(ac), start3, end3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * If showing throws, the dialog is hidden instead, and if hiding also throws, it is made
     * cancelable.
     */
    fun show() {
        try {
            dialog.show()
        } catch (e: Exception) {
            try {
                dialog.hide()
            } catch (e: Exception) {
                dialog.setCancelable(true)
            }
        }
    }

    /**
     * Uses the same fallback chain as show.
     */
    fun dismiss() {
        try {
            dialog.dismiss()
        } catch (e: Exception) {
            try {
                dialog.hide()
            } catch (e: Exception) {
                dialog.setCancelable(true)
            }
        }


    }

}
