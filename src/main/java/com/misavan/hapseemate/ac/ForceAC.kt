/*
 * Blocking screen shown while a stored force level stops normal startup. forceType, taken from the
 * launching intent, picks one of two layouts: an update screen whose button starts the
 * XiaomiUpdateAgent check, or a repair screen with no button and an optional stored message. Every
 * onResume with network access asks the server for the current level through CheckVersionRequest.
 * ForceResponseHandler saves the new level to Prefs, then either redraws this screen in the other
 * mode or leaves for LogoAC. findViewCached remembers view lookups by id.
 */
package com.misavan.hapseemate.ac

import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.xiaomi.market.sdk.UpdateResponse
import com.xiaomi.market.sdk.XiaomiUpdateAgent
import com.xiaomi.market.sdk.XiaomiUpdateListener
import com.misavan.hapseemate.R
import com.misavan.own.box.ActivityChecker
import com.misavan.own.box.DialogHelper
import com.misavan.own.box.IoCtrl
import com.misavan.own.box.Prefs
import com.misavan.own.box.StrUtils
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeVisible
import com.misavan.own.md.net.Force
import com.misavan.own.net.CheckVersionRequest
import com.misavan.own.boot.EmptyListener
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textResource

class ForceAC : AppCompatActivity() {
    /**
     * Created lazily by findViewCached and maps a view id to the view it found.
     */
    private var viewCache: HashMap<Int, View?>? = null
    /**
     * 2 selects the repair layout and any other value selects the update layout.
     * ForceResponseHandler can change it at runtime before calling setupViews again.
     */
    private var forceType = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.ac_force)

        // Falls back to 1, the update layout, when the launcher sent no extra.
        forceType = intent.getIntExtra("bundle_default_force_type",1)
        setupViews()
    }

    override fun onResume() {
        super.onResume()
        if(ActivityChecker.isNetAvailable(this)){
            // Runs on every resume, so coming back from the update flow checks the level again.
            // The reply reaches ForceResponseHandler.onResult.
            CheckVersionRequest(this,ForceResponseHandler(this))
        }
    }

    private fun setupViews(){
        // Any forceType other than 2, including unexpected values, gets the update layout.
        if(forceType != 2){

            (findViewCached(R.id.acForcePic) as ImageView).imageResource = R.mipmap.ac_force_fly
            (findViewCached(R.id.acForceTitle) as TextView).textResource = R.string.ac_force_title_update
            (findViewCached(R.id.acForceHint) as TextView).textResource = R.string.ac_force_hint_update
            // The update screen hides the message area and gives the user the button that starts
            // the update.
            findViewCached(R.id.acForceTipLayout)!!.makeGone()
            findViewCached(R.id.acForceSure)!!.makeVisible()
            findViewCached(R.id.acForceSure)!!.setOnClickListener { startXiaomiUpdate() }
        }else{

            (findViewCached(R.id.acForcePic) as ImageView).imageResource = R.mipmap.ac_force_tool
            (findViewCached(R.id.acForceTitle) as TextView).textResource = R.string.ac_force_title_fix
            (findViewCached(R.id.acForceHint) as TextView).textResource = R.string.ac_force_hint_fix


            // The repair screen has no button, so the only way out is a later server reply.
            findViewCached(R.id.acForceSure)!!.makeGone()
            val p = Prefs.getString("p_force_msg")
            // The tip stays hidden when nothing is stored or the stored text is exactly "message"
            // or "massage". onResult overwrites p_force_msg only with non-blank text, so an older
            // message stays until a new one arrives.
            if(p == null || p == "message" || p == "massage"){
                findViewCached(R.id.acForceTipLayout)!!.makeGone()
            }else{
                findViewCached(R.id.acForceTipLayout)!!.makeVisible()
                val msg = findViewCached(R.id.acForceTip) as TextView
                msg.text = p
            }
        }
    }

    private fun startXiaomiUpdate(){
        // The loading dialog opens before the check, and every branch of the listener below
        // dismisses it.
        DialogHelper.showLoading(this)
        // Auto popup is off so the listener decides what happens, and the check may run on any
        // network, not only Wi-Fi.
        XiaomiUpdateAgent.setUpdateAutoPopup(false);
        XiaomiUpdateAgent.setCheckUpdateOnlyWifi(false);
        XiaomiUpdateAgent.setUseInternationalHost(false);
        XiaomiUpdateAgent.setUpdateListener(object : XiaomiUpdateListener{
            override fun onUpdateReturned(status: Int, response: UpdateResponse?) {
                @Suppress("NON_EXHAUSTIVE_WHEN")
                when (status) {
                    // Status 0 hands control to XiaomiUpdateAgent.arrange(). Status 1 shows
                    // sys_info_new. Every other status, listed or not, shows the request-failed
                    // toast.
                    0 -> {
                        DialogHelper.dismissLoading()
                        XiaomiUpdateAgent.arrange()
                    }
                    1 -> {
                        DialogHelper.dismissLoading()
                        IoCtrl.showToast(this@ForceAC,getString(R.string.sys_info_new))
                    }
                    3, 4, 5 -> {
                        DialogHelper.dismissLoading()
                        IoCtrl.showToast(this@ForceAC,getString(R.string.http_request_failed))
                    }
                    else -> {
                        DialogHelper.dismissLoading()
                        IoCtrl.showToast(this@ForceAC,getString(R.string.http_request_failed))
                    }
                }
            }

        });
        // Starts the check. The result comes back asynchronously through the listener registered
        // above.
        XiaomiUpdateAgent.update(this,false);
    }

    /**
     * Moves on to LogoAC with a fade and finishes, so Back cannot return to this gate.
     */
    private fun openLogoActivity(){
        startActivity<LogoAC>()
        overridePendingTransition(android.R.anim.fade_in,android.R.anim.fade_out)
        finish()
    }


    /**
     * Keeps a direct reference to the activity, so each branch checks isDestroyed before it
     * touches views or navigates.
     */
    class ForceResponseHandler(private val ac: ForceAC) : EmptyListener<Any?>(){
        override fun onResponse(o: Any?) {
            // Expects a Force object; any other type makes the cast throw.
            onResult(o as Force)
        }

        fun onResult(result: Force) {
            // Only status "200" changes anything. Any other reply leaves Prefs and the screen as
            // they are.
            if("200" == result.status){
                // ver 3 stores level 3 and shows the repair screen. ver 2 stores 2 and shows the
                // update screen. ver 1 stores 1, and any other ver stores 0; both leave for
                // LogoAC. LogoAC turns stored 2 into startForce type 1 and stored 3 into type 2.
                if (result.ver == 3){
                    Prefs.putInt("p_force",3)
                    if(!StrUtils.isBlank(result.massage)){
                        Prefs.putString("p_force_msg",result.massage)
                    }

                    if(!ac.isDestroyed){
                        ac.forceType = 2
                        ac.setupViews()
                    }
                }else if (result.ver == 2){
                    Prefs.putInt("p_force",2)

                    if(!ac.isDestroyed){
                        ac.forceType = 1
                        ac.setupViews()
                    }
                }else if (result.ver == 1){
                    Prefs.putInt("p_force",1)

                    if(!ac.isDestroyed){
                        ac.openLogoActivity()
                    }
                }else{
                    Prefs.putInt("p_force",0)

                    if(!ac.isDestroyed){
                        ac.openLogoActivity()
                    }
                }
            }
        }
    }

    /**
     * Creates the map on first use, returns a cached view on a hit, and otherwise calls
     * findViewById and stores the result. A null result is stored as null, so the next call for
     * that id looks it up again; for example, a missing id triggers findViewById on every call.
     */
    fun findViewCached(i: Int): View? {
        var ref: HashMap<Int, View?>? = this.viewCache
        if (ref == null) {
            ref = HashMap()
            this.viewCache = ref
        }
        val map = ref
        var view: View? = ref[i]
        if (view == null) {
            view = this.findViewById(i)
            map[i] = view
        }
        return view
    }

}
