/*
 * Stores the flip switch's checked state in Prefs as appisflp, writing 1 when checked and 0
 * otherwise.
 */
package com.misavan.hapseemate.fm.me

import android.widget.CompoundButton
import com.misavan.own.box.Prefs

internal object SwitchFlipListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        Prefs.putInt("appisflp", if(isChecked) 1 else 0)
    }
}
