/*
 * Click listener that stores "1" under the isfirstopenhost preference key, then dismisses its
 * MessageDialog.
 */
package com.misavan.hapseemate.fm.camera

import android.view.View
import com.misavan.hapseemate.ui.dialog.common.MessageDialog
import com.misavan.own.box.Prefs

/**
 * 首次打开提醒弹窗关闭，并记录已提醒
 * */
internal class FirstOpenHintClick(private val dialog: MessageDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        Prefs.putString("isfirstopenhost", "1")
        this.dialog.dismiss()
    }
}
