/*
 * Sets up process-wide services when the application starts and keeps the running instance
 * reachable through a static accessor. attachBaseContext runs first: it gives processes other than
 * the main one their own WebView data directory suffix, then installs MultiDex. onCreate then
 * stores the instance and registers the MobPush receiver only when the name in /proc shows the
 * main process. It then configures fragmentation and the request queue, and finally picks a
 * database start-up path. That path depends on two preference keys and may carry cameras over from
 * an older database into LitePal.
 */
package com.misavan.own.app

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.webkit.WebView
import androidx.multidex.MultiDex
import com.alibaba.fastjson.JSON
import com.mob.MobSDK
import com.mob.pushsdk.MobPush
import com.mob.pushsdk.MobPushCustomMessage
import com.mob.pushsdk.MobPushNotifyMessage
import com.mob.pushsdk.MobPushReceiver
import com.misavan.hapseemate.ui.other.fragmentation.FragmentationConfig
import com.misavan.own.boot.RequestQueueHolder
import com.misavan.own.box.DebugLog
import com.misavan.own.box.Prefs
import com.misavan.own.box.StrUtils
import com.misavan.own.box.log.noOp
import com.misavan.own.camera.DeviceDbHelper
import com.misavan.own.md.db.Device
import com.misavan.own.md.mate.Push
import org.litepal.LitePal
import java.io.BufferedReader
import java.io.FileReader
import java.io.IOException

class App : Application() {
    /**
     * Holds the instance assigned in onCreate; now() reads it under a double-checked lock on the
     * class, and the field is volatile so other threads see the assignment.
     */
    companion object {
        @Volatile
        private var now: App? = null

        @JvmStatic
        fun now(): App {
            if (now == null) {
                synchronized(App::class.java) { if (now == null) now = App() }
            }
            return now!!
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Assigned before the calls below so anything they trigger can already reach the
        // application through now().
        now = this
        noOp("-------------------------App-------------------------")
        // In processes other than the main one, onCheckProcessName returns false and the push SDK
        // is neither initialised nor given a receiver.
        onMobPush(onCheckProcessName())
        FragmentationConfig.builder().setDebug(false).install()
        RequestQueueHolder.initQueue(this)
        onDataBase()
    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // The WebView suffix has to be set before any WebView is created in this process, so it is
        // done here, ahead of onCreate.
        setWebDataSuffixPath(this)
        MultiDex.install(this)
    }

    private fun onMobPush(mainThread: Boolean) {
        if (mainThread) {
            MobSDK.init(this)
            MobPush.addPushReceiver(object : MobPushReceiver {
                override fun onCustomMessageReceive(context: Context?, message: MobPushCustomMessage) {
                    DebugLog.logDebug("-----mob onCustomMessageReceive>$message")
                }

                override fun onAliasCallback(context: Context?, alias: String, operation: Int, errorCode: Int) {
                }

                override fun onTagsCallback(context: Context?, tags: Array<String>?, operation: Int, errorCode: Int) {
                }

                override fun onNotifyMessageOpenedReceive(context: Context?, message: MobPushNotifyMessage) {
                }

                override fun onNotifyMessageReceive(context: Context?, message: MobPushNotifyMessage) {
                    noOp("App - MobPush onNotifyMessageReceive:$message")
                }
            })
        }
    }

    /**
     * Chooses one of three start-up paths, and each of them calls LitePal.initialize exactly once.
     */
    private fun onDataBase() {
        // A blank "isfirstopenhost" value counts as a fresh install, so OWN.isNewApp is raised for
        // the rest of the session.
        if (StrUtils.isBlank(Prefs.getString("isfirstopenhost"))) {
            LitePal.initialize(this)
            OWN.own().isNewApp = true
            DebugLog.log("后面有时间重新安排好所有引导的记录")
        } else if (Prefs.getBoolean("p_database")) {
            LitePal.initialize(this)
            deleteDatabase("siteEnforcementRecorder.db")
        } else {
            // Cameras are read from the old database before LitePal takes over, then re-added.
            val cameras = DeviceDbHelper(this).loadCameras()
            LitePal.initialize(this)
            for (camera in cameras) {
                try {
                    // A failure on one camera is printed and the loop continues, so one bad record
                    // does not stop the others from being added.
                    Device.onAdd(camera.did, camera.pw, camera.isMobPush, "03", camera.name, 0, camera.isShareDevice)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    // Tells whether this is the main process; true also when the process name can't be read.
    private fun onCheckProcessName(): Boolean {
        val pid = Process.myPid()
        var processName: String? = ""
        var reader: BufferedReader? = null
        try {
            // The cmdline file holds the process name padded with NUL bytes; the trim below drops
            // every char at or below a space, so "com.x:push\0\0" becomes "com.x:push".
            reader = BufferedReader(FileReader("/proc/$pid/cmdline"))
            processName = reader.readLine()
            if (!TextUtils.isEmpty(processName)) {
                processName = processName!!.trim { it <= ' ' }
            }
            // Secondary processes carry a suffix such as ":push" after the package name, so only
            // an exact match counts as the main process.
            return processName == applicationContext.packageName
        } catch (throwable: Throwable) {
            throwable.printStackTrace()
            return true
        } finally {
            try {
                if (reader != null) {
                    reader.close()
                }
            } catch (exception: IOException) {
                exception.printStackTrace()
            }
        }
    }

    /**
     * A non-blank "did" extra means the fields arrive flat in the map. Otherwise "pushData" and
     * then "extra" are tried as JSON. Each one is accepted only if it starts with '{', its first
     * '}' is its last character, and it contains "did".
     */
    private fun onPushData(message: MobPushNotifyMessage): Push {
        var push = message.extrasMap["did"]
        var esPush: Push?
        if (StrUtils.isBlank(push)) {
            push = message.extrasMap["pushData"]
            if (!StrUtils.isBlank(push) && push!!.indexOf("{") == 0 && push.indexOf("}") == push.length - 1 && push.contains("did")) {
                esPush = JSON.parseObject(push.trim(), Push::class.java)
                return esPush
            }
            push = message.extrasMap["extra"]
            if (!StrUtils.isBlank(push) && push!!.indexOf("{") == 0 && push.indexOf("}") == push.length - 1 && push.contains("did")) {
                esPush = JSON.parseObject(push.trim(), Push::class.java)
                // The "extra" JSON uses camelCase names, which are copied into the underscore
                // fields so callers read the same fields whichever format arrived.
                esPush!!.dev_name = esPush.devName
                esPush.dsindex = esPush.dsIndex
                esPush.dev_type = esPush.devType
                return esPush
            }
            // When nothing matches, an empty Push is returned rather than null.
            esPush = Push()
            return esPush
        }
        val map = message.extrasMap
        esPush = Push()
        esPush.did = push
        esPush.dev_name = map["dev_name"]
        esPush.dsindex = map["dsindex"]
        esPush.dev_type = map["dev_type"]
        esPush.mesg_type = map["mesg_type"]
        esPush.sound = map["sound"]
        return esPush
    }

    // Each process other than the main one needs its own WebView data directory.
    private fun setWebDataSuffixPath(context: Context) {
        // WebView.setDataDirectorySuffix exists only from API 28, so older versions skip the
        // suffix.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            val processName = getProcessName(context)
            if (processName != null && processName != "com.misavan.hapseemate") {
                WebView.setDataDirectorySuffix(processName)
            }
        }
    }

    private fun getProcessName(context: Context?): String? {
        if (context == null) {
            return null
        }
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Matches the entry whose pid equals this process's pid, and returns null when the list
        // has no such entry.
        for (processInfo in manager.runningAppProcesses) {
            if (processInfo.pid == Process.myPid()) {
                return processInfo.processName
            }
        }
        return null
    }
}
