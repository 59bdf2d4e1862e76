/*
 * Consumes back-key presses through its key listener and declares an empty nested RelativeLayout.
 */
package com.misavan.hapseemate.ui.dialog

import android.content.DialogInterface
import android.view.KeyEvent
import android.widget.RelativeLayout

class GuideAddDialog : DialogInterface.OnKeyListener {
    override fun onKey(dialog: DialogInterface?, keyCode: Int, event: KeyEvent?): Boolean {
        // A null event throws on the non-null assertion; back key-down returns true.
        if (event!!.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return false
    }

    inner class GuideAddView protected constructor() : RelativeLayout(null)
}
