/*
 * Every accessor here returns EventBus.getDefault(), the library's process-wide instance, whatever
 * activity is passed, null included. Registrations and posts through any of these names meet on
 * that single bus. A subscriber registered from one activity therefore also receives events posted
 * from any other.
 */
package com.misavan.hapseemate.ui.other.fragmentation.event

import android.app.Activity
import org.greenrobot.eventbus.EventBus

/**
 * The app's event bus under the names callers use. One bus for the whole app: screens post events
 * (CameraAdapterRefresh, SaveResult) that fragments of another activity (CameraFM, SaveFM) take.
 */
object EventBusHolder {
    @JvmStatic fun get(activity: Activity?): EventBus = EventBus.getDefault()
    @JvmStatic fun of(activity: Activity?): EventBus = get(activity)
    @JvmStatic fun bus(activity: Activity?): EventBus = get(activity)
    @JvmStatic fun getBus(activity: Activity?): EventBus = get(activity)
    @JvmStatic fun getDefault(activity: Activity?): EventBus = get(activity)
    @JvmStatic fun getInstance(activity: Activity?): EventBus = get(activity)
    @JvmStatic fun getEventBus(activity: Activity?): EventBus = get(activity)
    @JvmStatic fun eventBusOf(activity: Activity?): EventBus = get(activity)
    @JvmStatic fun with(activity: Activity?): EventBus = get(activity)
}
