/*
 * Sets the layout in onCreate, then in onData loads a new SettingFM into the acSettingLayout
 * container.
 */
package com.misavan.hapseemate.ac

import com.misavan.hapseemate.R
import com.misavan.hapseemate.fm.me.SettingFM
import com.misavan.hapseemate.ui.other.BaseAC

class SettingAC : BaseAC() {

    override fun onCreate() {
        this.setContentView(R.layout.ac_setting)
    }

    override fun onData() {
        loadRootFragment(R.id.acSettingLayout, SettingFM.newInstance())
    }
}
