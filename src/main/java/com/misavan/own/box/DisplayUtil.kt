/*
 * Reads the screen metrics of an activity's window, and a nested object exposes the same call as a
 * Java static.
 */
package com.misavan.own.box

import android.app.Activity
import android.util.DisplayMetrics

object DisplayUtil {

    /** Metrics of the activity's screen. */
    fun getDisplayMetrics(activity: Activity): DisplayMetrics {
        val metrics = DisplayMetrics()
        // Fills a fresh DisplayMetrics from the window's default display.
        activity.windowManager.defaultDisplay.getMetrics(metrics)
        return metrics
    }

    object Screen {
        /**
         * JvmStatic lets Java call DisplayUtil.Screen.getMetrics without going through INSTANCE.
         */
        @JvmStatic
        fun getMetrics(activity: Activity) = getDisplayMetrics(activity)
    }
}
