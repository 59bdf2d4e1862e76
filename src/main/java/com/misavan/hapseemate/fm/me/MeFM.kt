/*
 * Builds the "me" screen: a header with the stored account and a padded user ID, plus a list of
 * entries that each post MainChangeBg on the event bus before opening another activity or sending
 * a subscribe request. The fragment registers on the activity's bus in onCreate and unregisters in
 * onDestroyView. While registered, MainMe pops a child fragment and MeRefresh reruns onCountInfo.
 * It posts MainBg(true) when it becomes visible and MainBg(false) when it is hidden. onCountInfo
 * also caches the padded ID in a field, and the header click later passes that ID to AccountAC.
 */
package com.misavan.hapseemate.fm.me

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ac.AboutAC
import com.misavan.hapseemate.ac.AccountAC
import com.misavan.hapseemate.ac.HelpAndFeedback
import com.misavan.hapseemate.ac.Product_Introduction
import com.misavan.hapseemate.ac.SettingAC
import com.misavan.hapseemate.ui.dialog.SureDialog
import com.misavan.hapseemate.ui.other.BaseFM
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.OWN
import com.misavan.own.app.Opera
import com.misavan.own.box.ActivityChecker
import com.misavan.own.box.IoCtrl
import com.misavan.own.box.Prefs
import com.misavan.own.box.StringBox
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivity

class MeFM : BaseFM() {

    /**
     * Sets the arguments before the fragment is attached; the default empty Bundle means a
     * fragment built here never has null arguments.
     */
    companion object MeFragmentFactory {
        fun newInstance(bundle: Bundle = Bundle()) : MeFM {
            val fm = MeFM()
            fm.arguments = bundle
            return fm
        }
    }

    /**
     * Keeps its initial value until onCountInfo first runs in onResume; the header click sends
     * whatever value is cached when it is tapped.
     */
    private var ID: String = "00000000"
    private var accountype = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Must come before any post meant for this fragment, or the @Subscribe handlers below
        // receive nothing; the same EventBusHolder lookup is used for unregistering.
        EventBusHolder.get(_mActivity).register(this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fm_me, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        // Passes the cached ID under "bundle_default_id"; like every entry below, MainChangeBg is
        // posted before the next screen starts.
        view.findViewById<ImageView>(R.id.fmMeBg).setOnClickListener{
            EventBusHolder.get(_mActivity).post(Opera.MainChangeBg())
            val intent = Intent(_mActivity, AccountAC::class.java)
            intent.putExtra("bundle_default_id", this.ID)
            _mActivity.startActivity(intent)
        }

        view.findViewById<TextView>(R.id.fmMeSetting).setOnClickListener{
            EventBusHolder.get(_mActivity).post(Opera.MainChangeBg())
            _mActivity.startActivity<SettingAC>()
        }

        view.findViewById<TextView>(R.id.fmMeTool).setOnClickListener{
            EventBusHolder.get(_mActivity).post(Opera.MainChangeBg())
            _mActivity.startActivity<Product_Introduction>()
        }

        view.findViewById<TextView>(R.id.fmMeHelp).setOnClickListener{
            EventBusHolder.get(_mActivity).post(Opera.MainChangeBg())
            _mActivity.startActivity<HelpAndFeedback>()
        }

        // The only entry that starts no activity; onWechat decides between sending a request,
        // showing an error and showing a hint.
        view.findViewById<TextView>(R.id.fmMeWechat).setOnClickListener{
            EventBusHolder.get(_mActivity).post(Opera.MainChangeBg())
            onWechat()
        }

        view.findViewById<TextView>(R.id.fmMeAbout).setOnClickListener{
            EventBusHolder.get(_mActivity).post(Opera.MainChangeBg())
            _mActivity.startActivity<AboutAC>()
        }
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        EventBusHolder.get(_mActivity).post(Opera.MainBg(true))
    }

    override fun onSupportInvisible() {
        super.onSupportInvisible()
        EventBusHolder.get(_mActivity).post(Opera.MainBg(false))
    }

    override fun onResume() {
        super.onResume()
        // The view may be null here; onCountInfo then skips the text updates but still refreshes
        // ID.
        this.onCountInfo(view)
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroyView() {
        EventBusHolder.get(_mActivity).unregister(this)
        super.onDestroyView()
    }

    /**
     * Pops one child fragment if the child back stack has any; otherwise posts MainBack so the
     * host handles it. It always returns true, so the back press never passes beyond this
     * fragment.
     */
    override fun onBackPressedSupport(): Boolean {

        val fm = childFragmentManager
        if (fm.backStackEntryCount > 0) {
            this.popChild()
        } else {
            EventBusHolder.get(_mActivity).post(Opera.MainBack())
        }

        return true
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMeFM(me: Opera.MainMe) {
        this.popChild()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMeFM(me: Opera.MeRefresh) {
        // The fragment registers in onCreate, before a view exists, so a refresh can arrive while
        // view is still null.
        if (view != null) {
            onCountInfo(view)
        }
    }

    // Shows the phone number, or the converted e-mail when no phone is stored, and the padded user ID.
    private fun onCountInfo(lay: View?) {
        // The phone takes precedence. If no phone is stored but an e-mail is, the masked e-mail is
        // shown. If both are empty, fmMeAccount keeps its previous text.
        var text = Prefs.getString3("user_phone", "")

        if (text.isEmpty()) {
            text = Prefs.getString3("user_email", "")
            if (text.isNotEmpty()) {
                // The masked result is null-checked; when it is null, the account text is left as
                // it was.
                text = ActivityChecker.maskEmail(text)
                if (text != null && lay != null) {
                    val fmMeAccount = lay.findViewById<TextView>(R.id.fmMeAccount)
                    if (fmMeAccount != null) {
                        fmMeAccount.text = text
                    }
                }
            }
        } else {
            if (lay != null) {
                val fmMeAccount = lay.findViewById<TextView>(R.id.fmMeAccount)
                if (fmMeAccount != null) {
                    fmMeAccount.text = text
                }
            }
        }

        // Recomputed on every call, whether or not lay is null, so the header click sends the
        // current user's value.
        ID = StringBox.patchID(OWN.own().userID.toString())
        if (lay != null) {
            val fmMeID = lay.findViewById<TextView>(R.id.fmMeID)
            if (fmMeID != null) {
                // fm_me_id is a format string whose placeholder receives the padded ID.
                var string = getString(R.string.fm_me_id)
                string = String.format(string, ID)
                fmMeID.text = string
            }
        }
    }

    /**
     * Creates and registers a new API object on each tap. If the app is missing, a SureDialog
     * shows the fm_me_wechat_hint text. If ActivityChecker.isAvailable returns false, the
     * net_work_err message is shown. Only when both checks pass is a subscribe message request
     * sent.
     */
    private fun onWechat() {
        val app_id = "YOUR_WECHAT_APP_ID"
        val api = WXAPIFactory.createWXAPI(_mActivity, app_id, false)
        api.registerApp(app_id)
        if (api.isWXAppInstalled) {
            if (ActivityChecker.isAvailable(_mActivity)) {
                val req = SubscribeMessage.Req()
                req.scene = 1000
                req.templateID = "YOUR_SUBSCRIBE_TEMPLATE_ID"
                req.reserved = ""  //用于保持请求和回调的状态，授权请求后原样带回给第三方。
                api.sendReq(req)
            } else {
                IoCtrl.showMessage(_mActivity, getString(R.string.net_work_err))
            }
        } else {
            SureDialog(_mActivity, 0, R.string.fm_me_wechat_hint, 0, -1)
        }
    }
}
