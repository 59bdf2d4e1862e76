/*
 * Hosts AccountFM in acAccountLayout. It passes on the intent's bundle_default_id extra, or an
 * empty string when there is no intent. The activity closes itself when a child screen started
 * with request code 1 returns result code 99.
 */
package com.misavan.hapseemate.ac

import android.content.Intent
import android.os.Bundle
import com.misavan.hapseemate.R
import com.misavan.hapseemate.fm.me.AccountFM
import com.misavan.hapseemate.ui.other.BaseAC

/**
 * 账号页面
 */
class AccountAC : BaseAC() {

    override fun onCreate() {
        setContentView(R.layout.ac_account)
    }

    override fun onData(state: Bundle?) {
        loadRootFragment(
            R.id.acAccountLayout,
            AccountFM.newInstance(Bundle().apply {
                putString("bundle_default_id", if (null == intent) "" else intent.getStringExtra("bundle_default_id"))
            })
        )
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Both codes must match, for example request 1 with result 99. Any other pair leaves the
        // account screen open.
        if (1 == requestCode && 99 == resultCode) {
            finish()
        }
    }
}
