/*
 * Dismisses the MessageDialog it was built with on any click; PicAC uses it as the cancel action
 * of its delete prompt.
 */
package com.misavan.hapseemate.ac

import android.view.View
import com.misavan.hapseemate.ui.dialog.common.MessageDialog

internal class DialogDismissListener(private val cancelDialog: MessageDialog) : View.OnClickListener {
    override fun onClick(v: View) {
        cancelDialog.dismiss()
    }
    
}
