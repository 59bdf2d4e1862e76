/*
 * Shows a title bar and three HTML-formatted text blocks in a layout that extends behind the
 * status bar. The confirm button opens DeleteAC for a result. Only result code 99 from that
 * request is passed back to this activity's caller, after which this screen closes.
 */
package com.misavan.hapseemate.ac

import android.content.Intent
import android.text.Html
import android.view.View
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.BaseAC
import kotlinx.android.synthetic.main.ac_safe.*
import org.jetbrains.anko.internals.AnkoInternals

class SafeAC : BaseAC() {

    override fun onCreate() {
        this.setContentView(R.layout.ac_safe)

        // Lays content out as if fullscreen, behind the status bar, with stable insets.
        window.decorView.systemUiVisibility =
            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        acSafeTitle.setTitleRes(R.string.ac_safe_title)
        acSafeTitle.setup(R.string.ac_safe_title, true, false)
        acSafeTitle.setBackFinish(this)

        // Each string resource is parsed as HTML so its markup shows as styled text.
        acSafeOne.text = Html.fromHtml(this.getString(R.string.ac_safe_one))

        acSafeTwo.text = Html.fromHtml(this.getString(R.string.ac_safe_two))

        acSafeThree.text = Html.fromHtml(this.getString(R.string.ac_safe_three))

        acSafeSure.setOnClickListener {
            // Request code 1 is the one matched in onActivityResult below.
            AnkoInternals.internalStartActivityForResult(this@SafeAC, DeleteAC::class.java, 1, emptyArray())
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // Any other request or result leaves this screen open; for example, result 0 from a back
        // press in DeleteAC does nothing.
        if (requestCode == 1 && resultCode == 99) {
            this.setResult(resultCode)
            finish()
        }
    }
}
