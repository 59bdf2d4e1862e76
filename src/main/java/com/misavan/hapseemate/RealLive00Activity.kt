/*
 * Takes a launch from a push notification and sends the user to the right screen for the pushed
 * device. Both onCreate and onNewIntent first call handleIntent, which fills pushInfo with the
 * device id and name from the intent extras or from PushParser, and then call dispatchRoute. That
 * choice ends in one of three ways: open MainAC, open RealAC for the device, or finish when that
 * device is already the current camera. Every path ends by finishing this activity.
 */
package com.misavan.hapseemate

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import com.ixrelor.ipcam.lib.control.IpCamManager
import com.misavan.hapseemate.ac.MainAC
import com.misavan.hapseemate.ac.RealAC
import com.misavan.own.app.OWN.Companion.own
import com.misavan.own.box.PushParser
import com.misavan.own.box.ViewUtil
import com.misavan.own.box.log.noOp
import com.misavan.own.md.mate.Push

/**
 * @description 推送处理界面
 */
class RealLive00Activity : Activity() {
    /**
     * Device id and name read from the launching intent. It is kept across onNewIntent calls, so
     * once it holds a device id, later pushes do not replace it.
     */
    private var pushInfo: Push? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        //透明状态栏
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)

        noOp("")
        // IpCamManager is given the application context and the screen frame size before any
        // routing. If getInstance returns null, both setup steps are skipped.
        val instance = IpCamManager.getInstance()
        instance?.run {
            setContext(applicationContext) //  设置播控机制需要的Context
        }
        instance?.setFrameSize(
            applicationContext,
            ViewUtil.frameSize(this)
        )

        // handleIntent must run before dispatchRoute, because the routing code dereferences
        // pushInfo with !!.
        handleIntent(intent)
        dispatchRoute()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Stores the new intent so that later calls to getIntent return this one rather than the
        // first launch intent.
        this.setIntent(intent)
        if (intent != null) {
            handleIntent(intent)
            dispatchRoute()
        } else {
            openMain()
        }
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Back key presses are consumed here so that back does not close this routing screen.
        // Key-up events still go to super.
        if (event.action == KeyEvent.ACTION_DOWN && event.keyCode == KeyEvent.KEYCODE_BACK) {
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    /**
     * 读取推送的设备信息
     */
    private fun handleIntent(intent: Intent) {
        //检验一下DID是否存在
        if (pushInfo != null) {
            // Returns early when a device id was already captured, so the earlier push wins over
            // this intent.
            if (pushInfo!!.did != null) {
                return
            }
        }
        pushInfo = Push()
        pushInfo!!.did = intent.getStringExtra("did")
        pushInfo!!.dev_name = intent.getStringExtra("devName")
        // When there is no "did" extra, the whole intent is handed to PushParser, and its result
        // replaces the Push object built above.
        if (pushInfo!!.did == null) {
            pushInfo = PushParser().parse(this,
                intent
            )
        }
    }

    private fun dispatchRoute() {
        if (pushInfo!!.did == null) {
            openMain()
        } else {
            // Both branches call routeWithCamera. The only difference is that an empty camera list
            // first calls ViewUtil.reset.
            if (own().cameras.isEmpty()) {
                ViewUtil.reset()
                routeWithCamera()
            } else {
                routeWithCamera()
            }
        }
    }

    private fun routeWithCamera() {
        if (own().getHost(pushInfo!!.did) == null) {
            //没有主设备 正常打开
            openMain()
        } else {
            if (own().camera == null) {
                openRealView()
            } else {
                // If the pushed device is already the current camera, this activity just finishes
                // and leaves the screen that is already open.
                if (own().camera!!.did == pushInfo!!.did) {
                    finish()
                } else {
                    openRealView()
                }
            }
        }
    }

    private fun openMain() {
        this.startActivity(Intent(this, MainAC::class.java))
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        this.finish()
    }

    private fun openRealView() {
        val intent = Intent(this, RealAC::class.java)
        val bundle = Bundle()
        // RealAC gets the device id and name, plus pushflag = true, to mark a launch from a push.
        bundle.putString("did", pushInfo!!.did)
        bundle.putString("devName", pushInfo!!.dev_name)
        bundle.putBoolean("pushflag", true)
        intent.putExtras(bundle)
        this.startActivity(intent)
        this.finish()
    }
}
