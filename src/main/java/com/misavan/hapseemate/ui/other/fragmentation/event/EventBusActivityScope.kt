/*
 * Returns the same bus as EventBusHolder.get, so the activity argument, null included, has no
 * effect on which bus is used.
 */
package com.misavan.hapseemate.ui.other.fragmentation.event

import android.app.Activity
import org.greenrobot.eventbus.EventBus

/**
 * The app's one bus (EventBusHolder) under the name RegisterFM uses: it takes events that dialogs
 * post there (RegisterExist, RegisterLogout) and posts ones other activities take (MeRefresh,
 * AccountRefresh, ChangeAccountClose).
 */
object EventBusActivityScope {
    @JvmStatic fun getDefault(activity: Activity?): EventBus = EventBusHolder.get(activity)
}
