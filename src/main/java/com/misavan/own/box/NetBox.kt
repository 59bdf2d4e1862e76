/*
 * Watches connectivity broadcasts through a single receiver bound to one activity. Each broadcast
 * classifies the active network, passes that state to IpCamManager and posts a reduced state on
 * the activity's event bus. register must run before any broadcast, because the receiver reads the
 * lateinit activity. Each register replaces the previous receiver, and unregister removes it.
 */
package com.misavan.own.box

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import com.ixrelor.ipcam.lib.control.IpCamManager
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera

object NetBox {
    private var networkState = -1
    /**
     * Serves as the context for the connectivity service and the event bus, and as the owner used
     * to unregister the previous receiver.
     */
    private lateinit var activity: Activity

    private var receiver: BroadcastReceiver? = null

    class NetChangeReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (intent.action == ConnectivityManager.CONNECTIVITY_ACTION) {
                val connectivityManager =
                    activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val info = connectivityManager.activeNetworkInfo
                // 0 = wifi, 1 = ethernet, 2 = mobile, 3 = none/other
                var netState = 3
                // A missing or unavailable network keeps state 3.
                if (info?.isAvailable == true) {
                    netState = when (info.type) {
                        ConnectivityManager.TYPE_WIFI -> 0
                        ConnectivityManager.TYPE_ETHERNET -> 1
                        ConnectivityManager.TYPE_MOBILE -> 2
                        else -> 3
                    }
                }
               IpCamManager.getInstance()?.onNetworkChanged(netState)
                // Wifi and ethernet both post 1, mobile posts 2, and none or other posts 0.
                EventBusHolder.getBus(activity).post(
                    Opera.NetBox(when (netState) {
                        0 -> 1
                        1 -> 1
                        2 -> 2
                        else -> 0
                    })
                )
            }
        }
    }

    @JvmStatic
    fun register(ac: Activity) {
        // A finishing activity is skipped, so the earlier receiver stays registered.
        if (ac.isFinishing) return
        try {
            // Drops the earlier receiver from the activity that registered it, so only one stays
            // registered.
            receiver?.let { activity.unregisterReceiver(it) }
        } catch (e: Exception) {
        }
        // Set only after the old receiver is removed, so that removal uses the activity that
        // registered it.
        activity = ac
        try {
            receiver = NetChangeReceiver()
            receiver?.let {
                val filter = IntentFilter()
                filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION)
                ac.registerReceiver(it, filter)
            }
        } catch (e: Exception) {
        }
    }

    @JvmStatic
    fun unregister(ac: Activity) {
        try {
            // The receiver is cleared only when unregistration succeeds. If it throws, for example
            // because a different activity registered it, the field stays set and the next
            // register retries with the stored activity.
            receiver?.let {
                ac.unregisterReceiver(it)
                receiver = null
            }
        } catch (e: Exception) {
        }
    }

}
