// Stand-in for the name org.jetbrains.anko.a.a_2 the app calls: b(...) starts an activity (AnkoInternals).
package org.jetbrains.anko.a

import android.app.Activity
import android.content.Context
import org.jetbrains.anko.internals.AnkoInternals

object a_2 {
    @JvmStatic
    fun b(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) =
        AnkoInternals.internalStartActivity(ctx, activity, params)
}
