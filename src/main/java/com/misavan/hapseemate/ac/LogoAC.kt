/*
 * Startup router. It clears push and login-verified state, prepares IpCamManager with the display
 * frame size, then opens the force screen for stored level 2 or 3 or picks the next screen. onNext
 * parses a push from the intent, and a push for a known host device goes straight to RealAC.
 * Otherwise onTurn sends users without a token to LoginAC. Users with a token go to MainAC at
 * once, while LoginResultHandler receives an asynchronous token check when online. Back key-down
 * is swallowed here.
 */
package com.misavan.hapseemate.ac

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.view.KeyEvent
import com.ixrelor.ipcam.lib.control.IpCamManager
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.own.app.OWN
import com.misavan.own.box.ActivityChecker
import com.misavan.own.box.Prefs
import com.misavan.own.box.PushParser
import com.misavan.own.box.ViewUtil
import com.misavan.own.box.log.noOp
import com.misavan.own.md.mate.Push
import com.misavan.own.net2.FormPostTask
import org.jetbrains.anko.startActivity

class LogoAC : BaseAC(){
    private val logoHandler: Handler = LoginResultHandler()

    /**
     * Holds the last parsed push. onNewIntent uses it to decide whether to route again.
     */
    private var push: Push? = null

    override fun onCreate() {
            "有时间要做平板和手机的分类处理".noOp
            ViewUtil.display.setLoginVerified(false)
            ViewUtil.pushDid = ""
            ViewUtil.pushDevName = ""
            ViewUtil.pushUrl = ""
            val manager = IpCamManager.getInstance()
            manager?.setContext(applicationContext)
            manager?.setFrameSize(applicationContext, ViewUtil.display.getFrameSize(this))
            // Stored 2 opens the force screen in update mode (1), and 3 opens it in repair mode
            // (2). Any other value, including the default 0, continues normally.
            when (Prefs.getInt("p_force", 0)) {
                2 -> {
                    ViewUtil.display.startForce(this, 1)
                }
                3 -> {
                    ViewUtil.display.startForce(this, 2)
                }
                else -> {
                    onNext(intent)
                }
            }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        this.intent = intent
        // Routes again only when the last push had no device id, including when onCreate went to
        // the force screen and never parsed one.
        if(this.push?.did == null){
            onNext(intent)
        }

    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        return if(event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK){
            true
        }else {
            super.dispatchKeyEvent(event)
        }
    }
    private fun onLogin(){
        // The first navigation in the process waits 100 ms on the decor view and then sets logo.
        // Later navigations start immediately.
        if (OWN.own().logo) {
            startActivity<LoginAC>()
            finish()
        } else {
            val view = window.decorView
            view.postDelayed({
                startActivity<LoginAC>()
                finish()
            },100)
            OWN.own().logo = true
        }
    }

    private fun onMain(){
        if (OWN.own().logo) {
            startActivity<MainAC>()
            finish()
        } else {
            val view = window.decorView
            view.postDelayed({
                startActivity<MainAC>()
                finish()
            },100)
            OWN.own().logo = true
        }
    }

    private fun onTurn(){
        val token = Prefs.getString("token", "")
        // A null or empty token goes to login.
        if(token == null || "" == token){
            onLogin()
        }else{
            // The check runs in the background and does not hold up navigation. MainAC opens right
            // away with tokenChecked false, and LoginResultHandler sets login verified later if
            // the reply succeeds.
            if(ActivityChecker.isNetAvailable(this)) {
                val data = HashMap<String, String>()
                data["tk"] = token
                val b = HashMap<String, String>()
                b["url"] = "https://account.example/user/checktoken.html"
                FormPostTask(logoHandler, 1).execute(b, data)
            }
            ViewUtil.tokenChecked = false
            onMain()
        }
    }

    private fun onNext(intent: Intent?){
        push = PushParser().parse(this,intent)

        // The parser's result is assumed non-null.
        if(push!!.did != null){

            ViewUtil.display.onPushOpen()
            // A device id that OWN has no host for falls back to normal routing through onTurn.
            val node = OWN.own().getHost(push!!.did)
            if(node != null){
                val bundle = Bundle()
                bundle.putString("did", push!!.did)
                bundle.putString("devName", push!!.dev_name)
                bundle.putBoolean("pushflag",true)
                val real = Intent(this, RealAC::class.java)
                real.putExtras(bundle)
                startActivity(real)
                finish()
            }else{
                onTurn()
            }

        }else{
            onTurn()
        }
    }
}
