package com.misavan.hapseemate.ui.other.fragmentation.event

import android.app.Activity
import android.app.Application
import android.os.Bundle
import org.greenrobot.eventbus.EventBus

/** One EventBus per activity, dropped when the activity is destroyed; no activity: the default bus. */
object EventBusActivityScope {
    private val buses = HashMap<Activity, EventBus>()
    private var app: Application? = null

    @JvmStatic
    @Synchronized
    fun getDefault(activity: Activity?): EventBus {
        if (activity == null) return EventBus.getDefault()
        if (app !== activity.application) {
            app = activity.application
            app!!.registerActivityLifecycleCallbacks(Release)
        }
        return buses.getOrPut(activity) { EventBus() }
    }

    private object Release : Application.ActivityLifecycleCallbacks {
        override fun onActivityDestroyed(activity: Activity) {
            synchronized(EventBusActivityScope) { buses.remove(activity) }
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(activity: Activity) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivityStopped(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    }
}
