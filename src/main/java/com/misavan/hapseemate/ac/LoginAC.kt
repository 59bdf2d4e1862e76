/*
 * Login host. It loads LoginFM into its container, shows a guide pager until the
 * "isfirstopenloginsplash" flag is "1", and receives event-bus events for login, guide playback,
 * network and privacy. A PrivacyAgree event reports consent to MobSDK and requests missing runtime
 * permissions, while PrivacyUnAgree ends the whole process. LoginSure restarts push and replaces
 * this screen with MainAC. It also keeps the smallest keyboard height seen, schedules
 * ClearMappingTask when online, and needs a second Back within 1.5 s to close.
 */
package com.misavan.hapseemate.ac

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.READ_PHONE_STATE
import android.Manifest.permission.RECORD_AUDIO
import android.Manifest.permission.SYSTEM_ALERT_WINDOW
import android.Manifest.permission.WRITE_EXTERNAL_STORAGE
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.widget.Toast
import androidx.core.app.ActivityCompat
import com.mob.MobSDK
import com.mob.pushsdk.MobPush
import com.misavan.hapseemate.R
import com.misavan.hapseemate.fm.login.LoginFM
import com.misavan.hapseemate.ui.dialog.ProtectDialog
import com.misavan.hapseemate.ui.function.login.GuidePagerView
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.OWN
import com.misavan.own.app.Opera
import com.misavan.own.box.ActivityChecker
import com.misavan.own.box.DebugLog
import com.misavan.own.box.KeyboardHeightWatcher
import com.misavan.own.box.NetBox
import com.misavan.own.box.Prefs
import com.misavan.own.box.ViewUtil
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity
import kotlin.system.exitProcess

class LoginAC : BaseAC(),KeyboardHeightWatcher.KeyboardListener{
    /**
     * Time in ms of the last Back press that showed the exit hint. It starts at 0, so the first
     * press always shows the hint.
     */
    private var time: Long = 0
    /**
     * Set from LoginPlaying events. While true, a quick second Back press does nothing.
     */
    private var isViewPage: Boolean = false

    override fun onCreate() {
        setContentView(R.layout.ac_login)
        // Registration lets the @Subscribe methods below receive events posted for this activity.
        EventBusHolder.get(this).register(this)
    }

    override fun onData() {
        val p = Prefs.getString("isfirstopenloginsplash")
        loadRootFragment(R.id.acLoginLayout,LoginFM.newInstance())

        // A missing flag counts as not "1", so the pager shows. On a new app install the four
        // other first-open flags are reset to "0" first.
        if ("1" != p) {
            if(OWN.own().isNewApp){
                Prefs.putString("isfirstopenaddtype","0")
                Prefs.putString("isfirstopenhost","0")
                Prefs.putString("isfirstopenlive","0")
                Prefs.putString("isfirstopentimeruler","0")
            }
            val pager = findViewById<GuidePagerView>(R.id.acLoginPager)
            pager.initPages(this)
        }

        // The watcher reports keyboard show and hide through keyBoard below.
        KeyboardHeightWatcher.attach(this,this)
        NetBox.register(this)
        onProtect()
        val bundle = intent
        if(bundle != null){
            // A true "delete" extra opens DeleteResultAC on top of the login screen.
            val del = bundle.getBooleanExtra("delete", false)
            if(del){
                startActivity<DeleteResultAC>()
            }
        }
        onPushTask()

        MobPush.deleteAlias()
    }

    override fun onBackPressedSupport() {
        // Example: presses at 10000 and 11000 ms are 1000 apart, below 1500, so the second press
        // falls through to finish. Presses 2000 apart just show the hint again and reset time.
        if (System.currentTimeMillis() - time >= 1500) {
            time = System.currentTimeMillis()
            val toast = Toast.makeText(this, R.string.hint_2out, Toast.LENGTH_LONG)
            toast.show()
            return
        }

        if (!isViewPage) {
            finish()
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
    }

    override fun onDestroy() {
        NetBox.unregister(this)
        super.onDestroy()
    }

    // 计算键盘高度
    override fun keyBoard(isShow: Boolean, height: Int) {
        // -1 means no height stored yet, so the first report saves height minus 76; for example,
        // 800 becomes 724. After that, only a report of at least 1 that is smaller than the stored
        // value replaces it, without the offset: 700 replaces 724, but 0 or 750 is ignored. The
        // event is posted in every case.
        if(OWN.own().onKeyBoard() == -1){
            OWN.own().onKeyBoard(height - 76)
            Prefs.putInt("p_keyboard", height - 76)
        }else if(1 <= height && OWN.own().onKeyBoard() > height){
            OWN.own().onKeyBoard(height)
            Prefs.putInt("p_keyboard", height)
        }
        EventBusHolder.get(this).post(Opera.LoginKeyBoard(isShow))
    }

    private fun onProtect(){
        val p = Prefs.getBoolean("p_protect")
        // ProtectDialog is built whenever p_protect is not true.
        if(!p){
            ProtectDialog(this)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogin(sure: Opera.LoginSure) {
        onMain()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogin(playing: Opera.LoginPlaying) {
        isViewPage = playing.playing
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLogin(netBox: Opera.NetBox) {
        @Suppress("NON_EXHAUSTIVE_WHEN")
        when (netBox.type) {
            // Only network types 1 and 2 show the hint; other types are ignored.
            1, 2
            -> {
                ViewUtil.display.showNetHint(this)
            }

        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAgree(privacy: Opera.PrivacyAgree) {
        DebugLog.log("-----已同意隐私协议")
        // Consent goes to MobSDK before any permission request is made.
        MobSDK.submitPolicyGrantResult(true, null)
        onPermission()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUnAgree(privacy: Opera.PrivacyUnAgree) {
        DebugLog.log("-----不同意隐私协议")

        finish()
        // Finishing alone would leave the process running, so exitProcess(0) ends it entirely.
        exitProcess(0)
    }

    private fun onMain(){
        MobPush.restartPush()
        startActivity<MainAC>()
        // Finishing keeps Back in MainAC from returning to the login screen.
        finish()
    }

    private fun onPermission(){
        // permissionsList collects only the permissions not yet granted. They are requested
        // together under request code 200.
        val permissionsList = ArrayList<String>()
        val permissionsNeeded = ArrayList<String>()

        // storage
        if (addPermission(permissionsList, WRITE_EXTERNAL_STORAGE))
            permissionsNeeded.add("write External Storage")

        // loc
        if (addPermission(permissionsList, ACCESS_FINE_LOCATION))
            permissionsNeeded.add("Fine Location")
        if (addPermission(permissionsList, ACCESS_COARSE_LOCATION))
            permissionsNeeded.add("Coarse Location")

        //phone
        if (addPermission(permissionsList, READ_PHONE_STATE))
            permissionsNeeded.add("Read Phone State")

        //audio
        if (addPermission(permissionsList, RECORD_AUDIO))
            permissionsNeeded.add("Wifi Audio")

        // SYSTEM_ALERT_WINDOW is checked only from API 23 on.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if (addPermission(permissionsList, SYSTEM_ALERT_WINDOW))
                permissionsNeeded.add("System Alert Window")
        }

        // No request is made when everything is already granted.
        if(!permissionsList.isEmpty()){
            ActivityCompat.requestPermissions(this, permissionsList.toTypedArray(), 200)
        }
    }

    /**
     * Returns true and appends the permission only when it is not granted.
     */
    private fun addPermission(permissionsList: MutableList<String>, permission: String): Boolean {
        return if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(permission)
            true
        } else {
            false
        }
    }

    private fun onPushTask(){
        if(ActivityChecker.isNetAvailable(this)){
            // Runs ClearMappingTask once, 10 s later, on this thread's Looper. It is scheduled
            // only if the network is up at this moment.
            Handler().postDelayed(ClearMappingTask.instance, 10 * 1000L)
        }

    }
}
