/*
 * Account deletion screen: the confirm button builds a SureRedDialog whose message names the
 * account, and the dialog's listener sends a DeleteUserRequest when the network is available.
 * DeleteResponseListener handles the reply: status "0" sets result code 99, posts a
 * CameraDisConnect event and clears the task through ViewUtil, while any other status or a Volley
 * error shows the same network toast.
 */
package com.misavan.hapseemate.ac

import android.app.Activity
import android.view.View
import android.widget.Button
import com.android.volley.VolleyError
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.dialog.SureRedDialog
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.hapseemate.ui.other.TitleView
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera
import com.misavan.own.box.ActivityChecker
import com.misavan.own.box.IoCtrl
import com.misavan.own.box.PreferBox
import com.misavan.own.box.ViewUtil
import com.misavan.own.md.net.Base
import com.misavan.own.net.DeleteUserRequest
import com.misavan.own.boot.EmptyListener

/** 注销账户 */
class DeleteAC : BaseAC() {
    override fun onCreate() {
        setContentView(R.layout.ac_delete)
        window.decorView.systemUiVisibility = 0x00000400 or View.SYSTEM_UI_FLAG_LAYOUT_STABLE

        findViewById<TitleView>(R.id.acDeleteTitle).setTitleRes(R.string.ac_delete_title)
        findViewById<TitleView>(R.id.acDeleteTitle).setLineVisible()
        findViewById<TitleView>(R.id.acDeleteTitle).setBackFinish(this)

        findViewById<Button>(R.id.acDeleteSure).setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // The hint is formatted with the first stored identifier from onCount, such as the
                // saved phone number.
                val str = getString(R.string.ac_delete_sure_hint).format(onCount())
                val activity: Activity = this@DeleteAC
                SureRedDialog(
                    activity,
                    0,
                    -1,
                    str,
                    0,
                    0,
                    null,
                    null,
                    View.OnClickListener {
                        // The listener passed last to the dialog starts the deletion.
                        onDelete()
                    })
            }
        })
    }

    /**
     * Falls back from phone to email to user id, and uses the placeholder string only when none of
     * the three is stored.
     */
    private fun onCount(): String {
        return PreferBox.getStringOrNull("user_phone")
            ?: PreferBox.getStringOrNull("user_email")
            ?: PreferBox.getString("user_id", getString(R.string.ac_delete_empty))
    }

    private fun onDelete() {
        // When offline, no request is made and a toast is shown instead.
        if (ActivityChecker.isNetworkAvailable(this))
            DeleteUserRequest(DeleteResponseListener(this))
        else
            IoCtrl.showToast(this, getString(R.string.ac_delete_net))
    }

    /**
     * Keeps a strong reference to the activity until the request completes; each callback checks
     * isDestroyed first, so a reply that arrives after the screen has closed is dropped.
     */
    private class DeleteResponseListener(private val activity: DeleteAC) : EmptyListener<Any?>() {
        override fun onResponse(response: Any?) {
            handleResult(response as Base)
        }

        fun handleResult(response: Base) {
            if (!activity.isDestroyed) {
                when (response.status) {
                    "0" -> {
                        activity.setResult(99)
                        EventBusHolder.getDefault(activity).post(Opera.CameraDisConnect())

                        ViewUtil.instance.clearTaskRoot(activity)
                    }
                    else -> IoCtrl.showToast(activity, activity.getString(R.string.ac_delete_net))
                }
            }
        }

        override fun onErrorResponse(error: VolleyError?) {
            if (!activity.isDestroyed) {
                IoCtrl.showToast(activity, activity.getString(R.string.ac_delete_net))
            }
        }
    }
}
