/*
 * Hosts RegisterFM with the register type and the account taken from the launching intent. It
 * finishes at once when there is no intent. The activity is subscribed to EventBusHolder from
 * onCreate until onDestroy, and a ChangeAccountClose event closes it.
 */
package com.misavan.hapseemate.ac

import android.os.Bundle
import com.misavan.hapseemate.R
import com.misavan.hapseemate.fm.other.RegisterFM
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * 切换账号页面
 */
class ChangeAccountAC : BaseAC() {

    override fun onCreate() {
        setContentView(R.layout.ac_change_account)
        EventBusHolder.of(this).register(this)
    }

    override fun onData(state: Bundle?) {
        if (null == intent) {
            finish()
        } else {
            loadRootFragment(
                R.id.acChangeAccountLayout,
                RegisterFM.newInstance(Bundle().apply {
                    // Falls back to register type 3 when the intent has no such extra.
                    putInt("bundle_default_register_type", intent.getIntExtra("bundle_default_register_type", 3))
                    putString("bundle_default_account", intent.getStringExtra("bundle_default_account"))
                })
            )
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        // Unsubscribes before super.onDestroy, so no ChangeAccountClose event reaches an activity
        // that is being destroyed.
        EventBusHolder.of(this).unregister(this)
        super.onDestroy()
    }

    /**
     * Delivered on the main thread, so finish is called from the UI thread whichever thread posted
     * the event.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onChangeAccount(event: Opera.ChangeAccountClose) {
        finish()
    }

    override fun onData() {}
}
