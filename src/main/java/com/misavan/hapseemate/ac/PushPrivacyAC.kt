package com.misavan.hapseemate.ac

import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.BaseAC
import kotlinx.android.synthetic.main.ac_text_page.*

/** What the push notification service receives, shown from resources (opened from ProtectDialog). */
class PushPrivacyAC : BaseAC() {

    override fun onCreate() {
        setContentView(R.layout.ac_text_page)
        acTextPageTitle.setTitleRes(R.string.ac_push_privacy_title)
        acTextPageTitle.setBackFinish(this)
        acTextPageText.setText(R.string.ac_push_privacy_text)
    }
}
