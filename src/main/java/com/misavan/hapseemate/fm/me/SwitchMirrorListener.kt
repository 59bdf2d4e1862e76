/*
 * Stores the mirror switch's checked state in Prefs as appismirror, writing 1 when checked and 0
 * otherwise.
 */
package com.misavan.hapseemate.fm.me

import android.widget.CompoundButton
import com.misavan.own.box.Prefs

internal object SwitchMirrorListener : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(buttonView: CompoundButton?, isChecked: Boolean) {
        Prefs.putInt("appismirror", if(isChecked) 1 else 0)
    }
}
