/*
 * Hosts the app's four root tab fragments and routes the bottom bar, back presses, keyboard
 * height, window background, network and push events it receives over the event bus. At startup it
 * registers with the bus, attaches keyboard and network watchers, and asks for any runtime
 * permissions not yet granted. Granting phone-state access schedules a first push sync. Switching
 * to the camera tab sends a token check, whose reply arrives on NetHandler; a "-3" status shows a
 * dialog that leads to login. The static alive flag is true from onCreate until onDestroy.
 */
package com.misavan.hapseemate.ac

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.ixrelor.ipcam.lib.control.IpCamManager
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.mob.pushsdk.MobPush
import com.mob.pushsdk.MobPushCallback
import com.tencent.bugly.crashreport.CrashReport
import com.misavan.hapseemate.R
import com.misavan.hapseemate.fm.camera.CameraFM
import com.misavan.hapseemate.fm.me.MeFM
import com.misavan.hapseemate.fm.news.NewsFM
import com.misavan.hapseemate.fm.save.SaveFM
import com.misavan.hapseemate.ui.dialog.common.SingleButtonDialog
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.hapseemate.ui.other.BaseFM
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.OWN
import com.misavan.own.app.Opera
import com.misavan.own.net.request.RequestTask
import com.misavan.own.net.PushSyncNet
import com.misavan.own.box.IoCtrl
import com.misavan.own.box.KeyboardHeightWatcher
import com.misavan.own.box.NetBox
import com.misavan.own.box.DebugLog
import com.misavan.own.box.Prefs
import com.misavan.own.box.CloudAuthManager
import com.misavan.own.box.ViewUtil
import com.misavan.own.md.mate.CameraMate
import com.misavan.own.md.old.GsonResultBean

import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.ac_main.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.backgroundColor

/**
 * KeyboardHeightWatcher reports keyboard show/hide and height to this activity through keyBoard.
 */
class MainAC : BaseAC(), KeyboardHeightWatcher.KeyboardListener {
    /**
     * Time of the last back press that showed the exit hint, used by the 1500 ms double-press
     * check.
     */
    private var time = 0L

    /**
     * Indexed by the tab numbers in Opera.MainSign (num and pre): 0 camera, 1 news, 2 save, 3 me.
     * Entries are nullable because onData may replace them with findFragment results.
     */
    private val fms by lazy {
        arrayOf<BaseFM?>(
            CameraFM.newInstance(),
            NewsFM.create(),
            SaveFM.newInstance(),
            MeFM.newInstance()
        )
    }

    /**
     * First used from main-thread callbacks, so the no-argument Handler binds to the main looper
     * and token replies are handled on the UI thread.
     */
    private val netHandler: NetHandler by lazy {
        NetHandler(this)
    }

    override fun onCreate() {
        setContentView(R.layout.ac_main)
        EventBusHolder.of(this).register(this)
        CloudAuthManager.getInstance().setContext(this)
        alive = true
    }

    override fun onData(savedInstanceState: Bundle?) {
        // An existing CameraFM means the fragment manager restored the tabs, so the array takes
        // the restored instances instead of loading fresh ones. Otherwise all four are loaded,
        // with index 0 shown.
        val fm = findFragment(CameraFM::class.java)
        if (fm == null) {
            loadMultipleRootFragment(R.id.acMainLayout, 0, fms[0], fms[1], fms[2], fms[3])
        } else {
            fms[0] = fm
            fms[1] = findFragment(NewsFM::class.java)
            fms[2] = findFragment(SaveFM::class.java)
            fms[3] = findFragment(MeFM::class.java)
        }
    }

    override fun onData() {
        KeyboardHeightWatcher.attach(this, this)
        NetBox.register(this)

        acMainBar.refreshSigns()
        onPermission()

        // The registration id is only logged, through PushRidCallback.
        MobPush.getRegistrationId(PushRidCallback)
    }

    /**
     * Set true on every resume and cleared by Opera.MainChangeBg, so a MainChangeBg event disables
     * background changes until the next onResume.
     */
    private var changBg = true

    override fun onResume() {
        super.onResume()
        changBg = true
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onDestroy() {
        DebugLog.debug("----------主界面onDestroy")
        alive = false
        NetBox.unregister(this)
        super.onDestroy()
    }

    /**
     * -1 means no height is stored yet, so the first report stores height minus 76. After that,
     * only a positive height below the stored value replaces it, so the stored value only shrinks.
     * Example: a first report of 900 stores 824, then 800 stores 800, then 850 leaves 800.
     */
    override fun keyBoard(isShow: Boolean, height: Int) {
        if (OWN.own().onKeyBoard() == -1) {
            val keyboardHeight = height - 76
            OWN.own().onKeyBoard(keyboardHeight)
            Prefs.putInt("p_keyboard", keyboardHeight)
        } else if (1 <= height && OWN.own().onKeyBoard() > height) {
            OWN.own().onKeyBoard(height)
            Prefs.putInt("p_keyboard", height)
        }
        // The show/hide state is posted on every call, whether or not the stored height changed.
        EventBusHolder.of(this).post(Opera.MainKeyBoard(isShow))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMain(event: Opera.MainBottom) {
        acMainBar.visibility = if (event.show) View.VISIBLE else View.GONE
    }

    /**
     * On any tab other than camera, back switches to the camera tab. On camera, a press within
     * 1500 ms of the hinted one closes the app. Otherwise the time is recorded and the hint shown.
     * Example: presses at 0 and 1200 ms close the app, but a second press at 2000 ms only shows
     * the hint again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMain(event: Opera.MainBack) {
        if (acMainBar.num != 0) {
            acMainBar.onCameraClick()
        } else if (System.currentTimeMillis() - time < 1500) {
            onMain(Opera.MainClose())
        } else {
            time = System.currentTimeMillis()
            Toast.makeText(this, R.string.hint_2out, Toast.LENGTH_LONG).show()
        }
    }

    /**
     * 关闭背景变换
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMain(event: Opera.MainChangeBg) {
        changBg = false
    }

    /**
     * 改变窗口背景色
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMainMe(event: Opera.MainBg) {
        if (changBg) {
            // The special flag picks the me-tab background color; otherwise white.
            window.decorView.backgroundColor = ContextCompat.getColor(
                this, if (event.special)
                    R.color.fm_me_bg
                else R.color.white
            )
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMain(event: Opera.MainSign) {
        // num equal to pre means the selected tab was tapped again. A child back stack deeper than
        // one entry is popped to the tab's root fragment, and a per-tab event is posted only when
        // already at the root. The count is read before popping, so one tap never does both.
        if (event.num == event.pre) {
            fms[event.num]?.run {
                val fm = childFragmentManager
                val backStackEntryCount = fm.backStackEntryCount
                when (event.num) {
                    1 -> {
                        if (backStackEntryCount > 1) {
                            popToChild(NewsFM::class.java, false)
                        }
                        if (backStackEntryCount == 1) {
                            EventBusHolder.of(this@MainAC).post(Opera.MainNews())
                        }
                    }
                    2 -> {
                        if (backStackEntryCount > 1) {
                            popToChild(SaveFM::class.java, false)
                        }
                        if (backStackEntryCount == 1) {
                            EventBusHolder.of(this@MainAC).post(Opera.MainSave())
                        }
                    }
                    3 -> {
                        if (backStackEntryCount > 1) {
                            popToChild(MeFM::class.java, false)
                        }
                        if (backStackEntryCount == 1) {
                            EventBusHolder.of(this@MainAC).post(Opera.MainMe())
                        }
                    }
                    else -> {
                        if (backStackEntryCount > 1) {
                            popToChild(CameraFM::class.java, false)
                        }
                        if (backStackEntryCount == 1) {
                            EventBusHolder.of(this@MainAC).post(Opera.MainCamera())
                        }
                    }
                }
            }
        } else {
            // Shows the new tab and hides the previous one. Camera triggers a token check, news
            // and save post their refresh events, and the me tab (3) posts nothing.
            showHideFragment(fms[event.num], fms[event.pre])
            when (event.num) {
                0 -> {
                    val token = Prefs.getString("token", "")
                    if (token != null) {
                        val params = HashMap<String, String>()
                        params["tk"] = token

                        val apiParams = HashMap<String, String>()
                        apiParams["url"] = "https://account.example/user/checktoken.html"
                        // The token goes under "tk" and the address under "url". The reply reaches
                        // netHandler with what set to CHECK_TOKEN.
                        RequestTask(netHandler, CHECK_TOKEN).execute(apiParams, params)
                    }
                }
                1 -> EventBusHolder.of(this).post(Opera.MainNews())
                2 -> EventBusHolder.of(this).post(Opera.MainSave())
            }
        }
    }

    /**
     * 关闭应用
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMain(event: Opera.MainClose) {
        // Camera connections are told to disconnect before the camera SDK is shut down and the
        // camera list cleared. finishAffinity then finishes this activity and those below it in
        // the task, with a fade transition.
        EventBusHolder.of(this@MainAC).post(Opera.CameraDisConnect())
        IpCamManager.getInstance().unInitsdk()

        OWN.own().cameras.clear()
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        ActivityCompat.finishAffinity(this)
    }

    /**
     * NetBox事件
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMain(event: Opera.NetBox) {
        // Only types 1 and 2 show the network tip; other types are ignored.
        when (event.type) {
            1,
            2 -> ViewUtil.Display.showNetworkTip(this)
        }
    }

    /**
     * 推送设备首次同步
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMain(event: Opera.MainSync) {
        onPushFirstSync()
    }

    /**
     * Collects only permissions not yet granted. SYSTEM_ALERT_WINDOW is checked only on API 23 and
     * later. No request is made when everything is already granted, and the request uses code 200.
     */
    private fun onPermission() {
        val permissions = ArrayList<String>()
        val permissionsList = ArrayList<String>()
        if (addPermission(permissionsList, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            permissions.add("write External Storage")
        }
        if (addPermission(permissionsList, Manifest.permission.ACCESS_FINE_LOCATION)) {
            permissions.add("Fine Location")
        }
        if (addPermission(permissionsList, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            permissions.add("Coarse Location")
        }
        if (addPermission(permissionsList, Manifest.permission.READ_PHONE_STATE)) {
            permissions.add("Read Phone State")
        }
        if (addPermission(permissionsList, Manifest.permission.RECORD_AUDIO)) {
            permissions.add("Wifi Audio")
        }
        if (addPermission(permissionsList, Manifest.permission.READ_PRECISE_PHONE_STATE)) {
            permissions.add("Read Phone precise state")
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (addPermission(permissionsList, Manifest.permission.SYSTEM_ALERT_WINDOW)) {
                permissions.add("System Alert Window")
            }
        }

        if (permissionsList.isNotEmpty()) {
            ActivityCompat.requestPermissions(this,
                permissionsList.toTypedArray<String>(), 200)
        }
    }

    /**
     * Appends the permission and returns true only when it is not currently granted.
     */
    private fun addPermission(permissionsList: MutableList<String>, permission: String): Boolean {
        return if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission)
            true
        } else false
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Results are walked by index, so grantResults[permission] is the result for
        // permissions[permission].
        for (permission in permissions.indices) {
            val per = permissions[permission]
            if ("android.permission.READ_PHONE_STATE" == per) {
                if (grantResults.isNotEmpty() && grantResults[permission] == PackageManager.PERMISSION_GRANTED) {
                    // A granted phone-state permission schedules the first push sync 10 seconds
                    // later on netHandler.
                    netHandler.postDelayed({
                        onPushFirstSync()
                    }, 10000)
                } else {
                    Log.i("Contoso", "拒绝访问手机状态信息")
                }
            }

            // The code-40 check sits inside the per-permission loop and tests only
            // grantResults[0]. When it passes, the result is forwarded to every top-level
            // fragment.
            if (requestCode == 40) {
                if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    val fragmentManager = supportFragmentManager
                    val fragments = fragmentManager.fragments
                    for (fm in fragments) {
                        fm?.onRequestPermissionsResult(requestCode, permissions, grantResults)
                    }
                } else {
                    IoCtrl.toast(this, "您拒绝了应用请求摄像头的权限")
                }
            }
        }
    }

    private fun onPushFirstSync() {
        // The flag is set before syncing, so the sync runs at most once, and only once some
        // cameras exist. One PushSyncNet is started for each push kind present among the
        // cameras.
        if (OWN.own().cameras.size > 0 && !Prefs.getBoolean("p_mapping_ok")) {
            Prefs.putBoolean("p_mapping_ok", true)
            // The two lists serve only as presence checks for each push kind, split by
            // CameraMate.isMobPush.
            val himCameras = ArrayList<CameraMate>()
            val rdpCameras = ArrayList<CameraMate>()
            for (camera in OWN.own().cameras) {
                if (camera.isMobPush) {
                    himCameras.add(camera)
                } else {
                    rdpCameras.add(camera)
                }
            }
            if (himCameras.isNotEmpty()) {
                // true is passed for the isMobPush cameras, false for the rest.
                PushSyncNet(this, true)
            }
            if (rdpCameras.isNotEmpty()) {
                PushSyncNet(this, false)
            }
        }
    }

    /**
     * The TypeToken subclass keeps the nested generic type for Gson, which erasure would otherwise
     * lose at runtime.
     */
    private class GsonResultType : TypeToken<GsonResultBean<Map<String, String>>>()
    /**
     * A nested, non-inner class that holds the activity only through owner.
     */
    private class NetHandler(val owner: MainAC) : Handler() {

        override fun handleMessage(msg: Message) {
            if (msg.what == CHECK_TOKEN && msg.obj != null) {
                val gson = Gson()
                // Malformed JSON becomes null, so the when below matches nothing and the message
                // is ignored.
                val resultBean: GsonResultBean<Map<String, String>>? = try {
                    gson.fromJson(msg.obj.toString(), GsonResultType().type)
                } catch (e: JsonParseException) {
                    null
                }
                // Only status "-3" is acted on; every other status, or a null result, does
                // nothing.
                when (resultBean?.status) {
                    "-3" -> {
                        EventBusHolder.of(owner).post(Opera.CameraDisConnect())

                        // The single-button dialog dismisses itself and opens login when tapped.
                        // The token error is also reported to Bugly as a caught exception.
                        val single_l = SingleButtonDialog.getInstance()
                        single_l.show(
                            owner,
                            owner.getText(R.string.dialog_hint).toString(),
                            owner.getString(R.string.the_token_overdue_invalid),
                            owner.getString(R.string.recode_setting_off),
                            View.OnClickListener {
                                single_l.dismiss()
                                ViewUtil.Display.toLogin(owner)
                            })

                        CrashReport.postCatchedException(Throwable("Token error:"))
                    }
                }
            }
            super.handleMessage(msg)
        }
    }

    /**
     * Singleton callback that receives the push registration id.
     */
    private object PushRidCallback : MobPushCallback<String> {
        override fun onCallback(rid: String?) {
            logRid(rid)
        }

        private fun logRid(rid: String?) {
            DebugLog.info("---mob rid:$rid")
        }
    }

    companion object {
        @JvmStatic
        var alive = false
        /**
         * Message what used to tag token check replies for NetHandler.
         */
        private const val CHECK_TOKEN = 1
    }
}
