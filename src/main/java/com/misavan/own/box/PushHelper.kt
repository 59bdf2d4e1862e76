/*
 * Sets the MobPush notification icons, then picks a vendor push channel from the ROM detector
 * result and the phone brand. For vivo and OPPO it asks MobPush for a device token, and a callback
 * passes the token on to be stored in Prefs under that vendor's key. The callback also records the
 * vendor code in use. The numeric codes 3 to 8 are shared by getPushType, the Prefs channel marker
 * and getPushKey, which reads the stored tokens back. A MainSync event is posted on the activity's
 * event bus only when a stored token changes. The Meizu, Xiaomi, Huawei and fallback branches only
 * write logs.
 */
package com.misavan.own.box

import android.app.Activity
import android.os.Build
import android.text.TextUtils
import android.util.Log
import com.mob.pushsdk.MobPush
import com.mob.pushsdk.MobPushCallback
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera
import java.io.IOException
import java.util.Locale

object PushHelper {
    /**
     * The activity is not used here; it is handed down to the token callbacks, which need it to
     * reach the event bus.
     */
    fun initPush(ac: Activity) {
        MobPush.setNotifyLargeIcon(R.mipmap.ic_logo)
        MobPush.setNotifyIcon(R.mipmap.default_push)
        registerPush(ac)
    }

    @JvmStatic
    fun getPushKey(i: Int): String? {
        return when (i) {
            3 -> Prefs.getString5("p_push_baidu")
            4 -> Prefs.getString5("p_push_mi")
            5 -> Prefs.getString5("p_push_meizu")
            6 -> Prefs.getString5("p_push_hua")
            7 -> Prefs.getString5("p_push_vivo")
            8 -> Prefs.getString5("p_push_oppo")
            else -> null
        }
    }

    private fun registerPush(activity: Activity) {
        val type = getPushType()
        DebugLog.log("-----类型type:$type")
        val brand = android.os.Build.BRAND //获取手机品牌
        // Meizu is tested first, so a Flyme type or a brand containing "meizu" in any letter case
        // wins over every later branch.
        if (5 == type || (brand != null && brand.toLowerCase(Locale.ROOT).contains("meizu"))) { //魅族
            DebugLog.log("-------------------------魅族推送-------------------------")
            Log.i("ExampleTag","-------------------------魅族推送-------------------------")
            DebugLog.log("魅族这里的ID和KEY要改")
        } else if (4 == type || brand == "Xiaomi" || brand.contains("xiaomi")) { //小米
            DebugLog.log("-------------------------小米推送-------------------------")
            Log.i("ExampleTag","-------------------------小米推送-------------------------")
        } else {
            // Huawei is detected from the EMUI system property rather than from type 6, and it is
            // tested before the vivo and OPPO types.
            if (getEmuiVersion().isNotEmpty()) { //华为
                DebugLog.log("-------------------------华为推送-------------------------")
                Log.i("ExampleTag","-------------------------华为推送-------------------------")
            } else if (7 == type) { //vivo
                DebugLog.log("-------------------------VIVO推送-------------------------")
                Log.i("ExampleTag","-------------------------VIVO推送-------------------------")
                // The token arrives later through VivoCallback, so nothing is stored when
                // registerPush returns.
                MobPush.getDeviceToken(VivoCallback(activity))
            } else if (8 == type) { //oppo
                DebugLog.log("-------------------------OPPO推送-------------------------")
                Log.i("ExampleTag","-------------------------OPPO推送-------------------------")
                MobPush.getDeviceToken(OppoCallback(activity))
            } else {
                // Reached for type 3 and for any type that no earlier branch matched.
                DebugLog.log("-------------------------百度推送--已弃用-----------------------")
                Log.i("ExampleTag","-------------------------百度推送--已弃用----------------------")
            }
        }
    }

    /**
     * @return 3baidu 4mi 5meizu 6huawei 7vivo 8oppo
     */
    private fun getPushType(): Int {
        // Stays 3 when no detector matches, or when a detector throws IOException.
        var type = 3 //3百度 4小米 5魅族 6华为 7vivo 8oppo
        try {
            // The first match wins; a device that both isVivo and isMiui report on gets 7.
            if (RomDetector.isVivo()) {
                type = 7
            } else if (RomDetector.isMiui()) {
                type = 4
            } else if (RomDetector.isEmui()) {
                type = 6
            } else if (RomDetector.isFlyme()) {
                type = 5
            } else if (RomDetector.isOppo()) {
                type = 8
            }
            return type
        } catch (e: IOException) {
            e.printStackTrace()
            return type
        }
    }

    /**
     * Calls the hidden SystemProperties.get through reflection. A missing class or method, a null
     * result or any other exception leaves the empty string.
     */
    private fun getEmuiVersion(): String {
        var emui = ""
        try {
            val c = Class.forName("android.os.SystemProperties")
            val get = c.getDeclaredMethod("get", String::class.java)
            emui = get.invoke(c, "ro.build.version.emui") as String
            if (TextUtils.isEmpty(emui)) {
                emui = ""
            }
        } catch (ignored: Exception) {
        }
        return emui
    }

    private fun handleVivoToken(activity: Activity, token: String) {
        Log.i("ExampleTag", "vivo TOKEN - $token")
        // 3 百度 4小米 5魅族 6华为 7vivo 8oppo
        Prefs.putInt("p_push_using", 7)
        saveVivoToken(activity, token)
    }

    private fun saveVivoToken(activity: Activity, token: String) {
        val cacheToken: String? = Prefs.getString5("p_push_vivo")
        // The token is written and the sync event posted only on a new or different token, so a
        // repeated identical token causes no event.
        if (cacheToken == null || cacheToken != token) {
            Prefs.putString("p_push_vivo", token)
            // 发送给自己
            EventBusHolder.get(activity).post(Opera.MainSync())
        }
    }

    private fun handleOppoToken(activity: Activity, token: String) {
        Log.i("ExampleTag", "oppo TOKEN - $token")
        // 3 百度 4小米 5魅族 6华为 7vivo 8oppo
        Prefs.putInt("p_push_using", 8)
        // Records 8 as the channel in use before comparing the token with the cached one.
        saveOppoToken(activity, token)
    }

    private fun saveOppoToken(activity: Activity, token: String) {
        val cacheToken: String? = Prefs.getString5("p_push_oppo")
        if (cacheToken == null || cacheToken != token) {
            Prefs.putString("p_push_oppo", token)
            // 发送给自己
            EventBusHolder.get(activity).post(Opera.MainSync())
        }
    }

    private class VivoCallback(private val activity: Activity) : MobPushCallback<String> {
        override fun onCallback(vivoTk: String?) {
            handleToken(vivoTk)
        }

        fun handleToken(vivoToken: String?) {
            // Null or empty tokens are dropped, so Prefs and the channel marker stay unchanged.
            if (vivoToken == null || vivoToken == "") {
                return
            }
            PushHelper.handleVivoToken(activity, vivoToken)
        }
    }

    private class OppoCallback(val activity: Activity) : MobPushCallback<String> {
        override fun onCallback(oppoTk: String?) {
            handleToken(oppoTk)
        }

        fun handleToken(oppoToken: String?) {
            // Same guard as the vivo callback: an empty OPPO token never reaches Prefs.
            if (oppoToken == null || oppoToken == "") {
                return
            }
            PushHelper.handleOppoToken(activity, oppoToken)
        }
    }
}
