/*
 * Explains how to turn on push notifications and opens the system notification settings for this
 * app. onCreate picks one of two instruction sets by the stored int "p_push_using": -1 or 3 keep
 * the second hint and picture, and any other value hides them and uses alternate text. The next
 * button calls onPushSet, which raises isGoPushSet before leaving. On return, onResume restarts
 * MobPush once notifications are found enabled and clears the flag. Above API level Q the button
 * only shows an error toast.
 */
package com.misavan.hapseemate.ac

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.text.Html
import android.view.View
import androidx.core.app.NotificationManagerCompat
import com.mob.pushsdk.MobPush
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.own.box.IoCtrl
import com.misavan.own.box.Prefs
import com.misavan.own.box.log.makeGone
import kotlinx.android.synthetic.main.ac_push_tip.*
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textResource

class PushTipAC : BaseAC() {
    /**
     * True from the moment settings are opened until the first onResume that restarts push, so a
     * plain resume never calls restartPush.
     */
    private var isGoPushSet = false //进入系统消息
    
    override fun onCreate() {
        setContentView(R.layout.ac_push_tip)
        acPushTipTitle.setTitleRes(R.string.ac_push_tip_title)
        acPushTipTitle.setBackFinish(this)
        
        acPushTipTextZero.setText(Html.fromHtml(getString(R.string.ac_push_tip_text_zero)))
        
        acPushTipNext.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                onPushSet()
            }
        })
        
        val b = Prefs.getInt4("p_push_using")
        if (b == -1 || b == 3) {
            acPushTipTextFour.setText(Html.fromHtml(getString(R.string.ac_push_tip_text_four)))
            acPushTipTextFive.setText(Html.fromHtml(getString(R.string.ac_push_tip_text_five)))
        } else {
            acPushTipTextOne.textResource = R.string.ac_push_tip_text_one_other
            acPushTipTextFour.setText(Html.fromHtml(getString(R.string.ac_push_tip_text_four_other)))
            acPushTipPicOne.imageResource = R.mipmap.ac_push_tip_two
            acPushTipHintTitleTwo.makeGone()
            acPushTipTextFive.makeGone()
            acPushTipPicTwo.makeGone()
        }
    }
    
    override fun onResume() {
        super.onResume()
        // areNotificationsEnabled is used from API 24. Levels 19 to 23 check through
        // isNotificationEnable, and older levels restart on any return from settings without a
        // check.
        if (Build.VERSION.SDK_INT < 24) {
            if (Build.VERSION.SDK_INT >= 19) {
                if (isNotificationEnable(this) && isGoPushSet) {
                    isGoPushSet = false
                    MobPush.restartPush()
                }
            } else {
                if (isGoPushSet) {
                    isGoPushSet = false
                    MobPush.restartPush()
                }
            }
        } else {
            val enabled = NotificationManagerCompat.from(this).areNotificationsEnabled()
            if (enabled && isGoPushSet) {
                isGoPushSet = false
                MobPush.restartPush()
            }
        }
    }
    
    /**
     * Looks up the hidden checkOpNoThrow method and OP_POST_NOTIFICATION field of AppOpsManager by
     * name through reflection. Notifications count as enabled only when the result equals
     * MODE_ALLOWED. Any reflection failure is printed and treated as enabled.
     */
    private fun isNotificationEnable(context: Context): Boolean {
        val CHECK_OP_NO_THROW = "checkOpNoThrow"
        val OP_POST_NOTIFICATION = "OP_POST_NOTIFICATION"
        
        val mAppOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val appInfo = context.getApplicationInfo()
        val pkg = context.getApplicationContext().getPackageName()
        val uid = appInfo.uid
        var appOpsClass: Class<*>? = null
        try {
            appOpsClass = Class.forName(AppOpsManager::class.java.name)
            val checkOpNoThrowMethod = appOpsClass!!.getMethod(CHECK_OP_NO_THROW, Integer.TYPE, Integer.TYPE, String::class.java)
            val opPostNotificationValue = appOpsClass.getDeclaredField(OP_POST_NOTIFICATION)
            // The field is static, so the object passed to get is ignored.
            val value = opPostNotificationValue.get(Int::class.java) as Int
            return checkOpNoThrowMethod.invoke(mAppOps, value, uid, pkg) as Int == AppOpsManager.MODE_ALLOWED
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        return true
    }
    
    private fun onPushSet() {
        // Above Q (API 29) no settings screen is opened and isGoPushSet stays false.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q) {
            IoCtrl.toast(this, getString(R.string.ac_push_tip_error))
        } else {
            // Raised before the intent starts, so it stays set even when the fallback below is
            // used or both attempts fail.
            isGoPushSet = true
            try {
                val localIntent = Intent()
                
                //直接跳转到应用通知设置的代码
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    localIntent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    localIntent.putExtra(Settings.EXTRA_APP_PACKAGE, packageName)
                }
                
                if (Build.VERSION.SDK_INT in 21..25) {
                    localIntent.action = Settings.ACTION_APP_NOTIFICATION_SETTINGS
                    localIntent.putExtra("app_package", packageName)
                    localIntent.putExtra("app_uid", applicationInfo.uid)
                }
                
                if (Build.VERSION.SDK_INT < 21) {
                    localIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    localIntent.data = Uri.fromParts("package", packageName, null)
                }
                startActivity(localIntent)
            } catch (e: Exception) {
                // If the first settings screen cannot be started, the app details page is tried;
                // if that also fails, a hint toast is shown.
                try {
                    val localIntent = Intent()
                    localIntent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
                    localIntent.data = Uri.fromParts("package", packageName, null)
                    startActivity(localIntent)
                } catch (e: Exception) {
                    IoCtrl.toast(this, getString(R.string.hint))
                }
            }
        }
    }
}
