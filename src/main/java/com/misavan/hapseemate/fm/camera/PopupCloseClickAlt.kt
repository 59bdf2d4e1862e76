/*
 * Behaves the same as PopupCloseClick: any click dismisses the SingleButtonDialog it holds.
 */
package com.misavan.hapseemate.fm.camera

import android.view.View
import com.misavan.hapseemate.ui.dialog.common.SingleButtonDialog

/**
 * 弹窗关闭
 * */
internal class PopupCloseClickAlt(private val dialog: SingleButtonDialog) : View.OnClickListener {

    override fun onClick(v: View) {
        this.dialog.dismiss()
    }
}
