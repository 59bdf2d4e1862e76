/*
 * Click listener that dismisses the MessageDialog it was built with, whichever view was clicked.
 */
package com.misavan.hapseemate.fm.camera

import android.view.View
import com.misavan.hapseemate.ui.dialog.common.MessageDialog

/**
 * 弹窗隐藏
 * */
internal class DialogDismissClick(private val dialog: MessageDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        this.dialog.dismiss()
    }
}
