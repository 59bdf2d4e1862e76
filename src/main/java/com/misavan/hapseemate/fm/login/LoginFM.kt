/*
 * Drives a login screen: it restores a saved account and password from Prefs into two EditTexts,
 * mirrors typing into the fragment's account and key strings through AccountWatcher and
 * KeyWatcher, checks both on submit, and sends a form post whose reply comes back to loginHandler.
 * onSure checks and sends those two strings, not the EditText contents. A successful reply saves
 * the returned user fields to Prefs and posts Opera.LoginSure on the activity's event bus.
 * Keyboard events from the same bus move a Guideline that sets how far the bottom of the layout is
 * lifted.
 */
package com.misavan.hapseemate.fm.login

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.Guideline
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.misavan.hapseemate.R
import com.misavan.hapseemate.fm.other.RegisterFM
import com.misavan.hapseemate.ui.dialog.GuideLoginDialog
import com.misavan.hapseemate.ui.other.BaseFM
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.OWN
import com.misavan.own.app.Opera
import com.misavan.own.box.ActivityChecker
import com.misavan.own.box.DialogHelper
import com.misavan.own.box.Display
import com.misavan.own.box.IoCtrl
import com.misavan.own.box.KeyboardHelper
import com.misavan.own.box.Prefs
import com.misavan.own.box.StrUtils
import com.misavan.own.box.ViewAnimator
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeInvisible
import com.misavan.own.box.log.makeVisible
import com.misavan.own.md.old.GsonResultBean
import com.misavan.own.md.old.UserInfo
import com.misavan.own.net2.AesCipher
import com.misavan.own.net2.FormPostTask
import java.util.HashMap
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.dimen
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textResource

/**
 * Login fragment whose event-bus subscription runs from onCreate to onDestroyView, so both
 * onLoginFM handlers can fire only in that span.
 */
class LoginFM : BaseFM() {
    companion object {
        /**
         * Creates the fragment with the given arguments; with no argument an empty Bundle is
         * attached, so arguments is never null after this.
         */
        fun newInstance(args: Bundle = Bundle()): LoginFM {
            val fm = LoginFM()
            fm.arguments = args
            return fm
        }
    }

    /**
     * 动态调整底部整体位移
     */
    private var nowLength = 0
    /**
     * Account text used for validation and the request; onCreate restores it from Prefs and
     * AccountWatcher overwrites it on every edit.
     */
    private var account = ""
    /**
     * Password text used for validation and the request; onCreate restores it from the saved
     * "user_pwd" value and KeyWatcher then overwrites it with whatever the key field holds.
     */
    private var key = ""
    /**
     * Lazy so the watcher is built only when onViewCreated first touches it; it gets this fragment
     * so it can write account and key.
     */
    private val accountWatcher by lazy {
        AccountWatcher(this)
    }
    private val keyWatcher by lazy {
        KeyWatcher(this)
    }

    /**
     * Handler() with no looper binds to the looper of the thread that builds the fragment; it
     * receives the FormPostTask result under the what value 3 that onSure passes.
     */
    private val loginHandler: Handler = object : Handler(){
        override fun handleMessage(msg: Message) {
            when(msg.what) {
                3 -> {
                    // A null obj means the request produced no body, reported as an HTTP failure
                    // in the last else branch.
                    if(msg.obj != null) {
                        val entityBean: GsonResultBean<UserInfo>? = try {
                            // The reply is parsed through ResultTypeToken to keep the generic
                            // UserInfo type; malformed JSON becomes null and is reported as a
                            // system error.
                            Gson().fromJson(msg.obj.toString(), ResultTypeToken().type)
                        } catch (e: JsonParseException) {
                            null
                        }
                        if(entityBean != null) {
                            // Status "0" is success, "-2" is a wrong name or password, and any
                            // other status is a generic login failure.
                            when(entityBean.status) {
                                "0" -> {
                                    // 登录成功
                                    OWN.own().userID = entityBean.data.id
                                    // The id is kept both in memory on OWN and as a string in
                                    // Prefs.
                                    Prefs.putString("user_id", entityBean.data.id.toString())
                                    // Each optional field is written only when the reply carries
                                    // it, so a null field leaves the value saved earlier
                                    // untouched.
                                    if(entityBean.data.phone != null) {
                                        Prefs.putString("user_phone", entityBean.data.phone)
                                    }
                                    if(entityBean.data.email != null) {
                                        Prefs.putString("user_email", entityBean.data.email)
                                    }
                                    if(entityBean.data.pwd != null) {
                                        Prefs.putString("user_pwd", entityBean.data.pwd)
                                    }
                                    if(entityBean.data.token != null) {
                                        Prefs.putString("token", entityBean.data.token)
                                    }
                                    Display.setLoggedIn(true)
                                    Display.loginFlag = true

                                    // UI work in every branch runs only while the activity exists
                                    // and is not finishing.
                                    if ( _mActivity != null && !_mActivity!!.isFinishing) {
                                        DialogHelper.dismissLoading()
                                        // LoginSure goes to the bus of this activity, so
                                        // subscribers registered on that bus react to the
                                        // completed login.
                                        EventBusHolder.eventBusOf(_mActivity!!).post(Opera.LoginSure())
                                    }
                                }
                                "-2" -> {
                                    // 用户名或密码错误
                                    if ( _mActivity != null && !_mActivity!!.isFinishing) {
                                        DialogHelper.dismissLoading()
                                        IoCtrl.showToast(_mActivity, getString(R.string.user_name_or_password_invalid))
                                        // The server does not say which input is wrong, so both
                                        // warnings show the same message.
                                        view?.findViewById<TextView>(R.id.fmLoginAccountWarn)?.textResource = R.string.user_name_or_password_invalid
                                        view?.findViewById<TextView>(R.id.fmLoginAccountWarn)?.makeVisible()
                                        view?.findViewById<TextView>(R.id.fmLoginKeyWarn)?.textResource = R.string.user_name_or_password_invalid
                                        view?.findViewById<TextView>(R.id.fmLoginKeyWarn)?.makeVisible()
                                    }
                                }
                                else -> {
                                    // 登录失败
                                    if ( _mActivity != null && !_mActivity!!.isFinishing) {
                                        DialogHelper.dismissLoading()
                                        IoCtrl.showToast(_mActivity, getString(R.string.login_failed))
                                    }
                                }
                            }
                        }else{
                            if ( _mActivity != null && !_mActivity!!.isFinishing) {
                                DialogHelper.dismissLoading()
                                IoCtrl.showToast(_mActivity, getString(R.string.sys_err))
                            }
                        }
                    }else {
                        if ( _mActivity != null && !_mActivity!!.isFinishing) {
                            DialogHelper.dismissLoading()
                            IoCtrl.showToast(_mActivity, getString(R.string.http_request_failed))
                        }
                    }
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBusHolder.eventBusOf(_mActivity!!).register(this)

        // The phone number is preferred; the saved email is used only when no phone was stored.
        account = Prefs.getString3("user_phone", "")

        if(StrUtils.isBlank(account)) {
            account = Prefs.getString3("user_email", "")
        }

        // The stored password as saved from the login reply; onViewCreated decrypts it before
        // putting it into the key field.
        key = Prefs.getString3("user_pwd", "")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fm_login, container, false)
        // 设置键盘弹出时XY位移
        nowLength = view.context.dimen(R.dimen.fm_login_keyboard)

        // onKeyBoard() returning -1 takes the plain default; otherwise screens taller than 1920 px
        // use the larger of keyboard height and default and others the smaller, e.g. keyboard 700
        // and default 500 gives 700 on a tall screen and 500 otherwise.
        if(OWN.own().onKeyBoard() == -1) {
            view.findViewById<Guideline>(R.id.fmLoginLine).setGuidelineEnd(nowLength)
        } else {
            // resources throws if the fragment is not attached, so the height check runs only when
            // isAdded.
            if(isAdded) {
                if (resources.displayMetrics.heightPixels > 1920) {
                    view.findViewById<Guideline>(R.id.fmLoginLine).setGuidelineEnd(Math.max(OWN.own().onKeyBoard(), nowLength))
                } else {
                    view.findViewById<Guideline>(R.id.fmLoginLine).setGuidelineEnd(Math.min(OWN.own().onKeyBoard(), nowLength))
                }
            }
        }
        return view

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The title starts transparent and is faded in by onEnterAnimationEnd.
        view.findViewById<LinearLayout>(R.id.fmLoginTitleLayout).alpha = 0f
        KeyboardHelper.instance.setHideKeyboardOnClick(_mActivity, view)
        onDebug(view)
        // 输入框监听
        accountWatcher.run {
            // setView must run before the listeners are added, because the watchers read a
            // lateinit view as soon as any text is set.
            setView(view)
        }
        keyWatcher.run {
            setView(view)
        }
        view.findViewById<EditText>(R.id.fmLoginAccount).addTextChangedListener(accountWatcher)
        // On Done, focus moves to the key field only when an account is present; the listener
        // returns true either way, so the Done action is always consumed.
        view.findViewById<EditText>(R.id.fmLoginAccount).setOnEditorActionListener { _, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                if(!StrUtils.isBlank(account)) {
                    view.findViewById<EditText>(R.id.fmLoginKey).requestFocus()
                    StrUtils.moveCursorToEnd(view.findViewById<EditText>(R.id.fmLoginKey))
                }
            }
            true
        }
        view.findViewById<EditText>(R.id.fmLoginKey).addTextChangedListener(keyWatcher)
        view.findViewById<EditText>(R.id.fmLoginKey).setOnEditorActionListener { _, actionId, _ ->
            if(actionId == EditorInfo.IME_ACTION_DONE) {
                // Done on the key field only hides the keyboard; it does not submit the login.
                if(!StrUtils.isBlank(key)) {
                    KeyboardHelper.instance.hideKeyboard(_mActivity, view)
                }
            }
            true
        }

        if(StrUtils.isBlank(account)) {
            view.findViewById<ImageView>(R.id.fmLoginAccountDelete).makeGone()
        } else {
            // The watcher is already attached, so this setText runs AccountWatcher, which sets
            // account again and enables the button when key is not blank.
            view.findViewById<EditText>(R.id.fmLoginAccount).setText(account)
            view.findViewById<ImageView>(R.id.fmLoginAccountDelete).makeVisible()
        }
        // The remember flag decides below whether the saved password is shown; each toggle is
        // written back to Prefs at once.
        view.findViewById<CheckBox>(R.id.fmLoginCheck).isChecked = Prefs.getBoolean2("p_remenber")
        view.findViewById<CheckBox>(R.id.fmLoginCheck).setOnCheckedChangeListener { _, b ->
            Prefs.putBoolean("p_remenber", b)
        }
        if(StrUtils.isBlank(key)) {
            view.findViewById<ImageView>(R.id.fmLoginKeyEye).makeGone()
            view.findViewById<ImageView>(R.id.fmLoginKeyDelete).makeGone()
        } else {
            if(view.findViewById<CheckBox>(R.id.fmLoginCheck).isChecked) {
                // Because KeyWatcher is attached, setting the decrypted text replaces key with it
                // and starts the five-second keyboard hide timer.
                view.findViewById<EditText>(R.id.fmLoginKey).setText(AesCipher.decryptSecondary(key))
            }
            // Eye and delete icons show whenever a password was saved, even when the remember box
            // leaves the field empty.
            view.findViewById<ImageView>(R.id.fmLoginKeyEye).makeVisible()
            view.findViewById<ImageView>(R.id.fmLoginKeyDelete).makeVisible()
        }
        view.findViewById<ImageView>(R.id.fmLoginAccountDelete).setOnClickListener {
            view.findViewById<EditText>(R.id.fmLoginAccount).setText("")
        }
        view.findViewById<ImageView>(R.id.fmLoginKeyDelete).setOnClickListener {
            view.findViewById<EditText>(R.id.fmLoginKey).setText("")
        }
        // Toggles password masking and keeps the cursor at the end; cancelCheck drops any pending
        // keyboard hide so the keyboard stays up after the tap.
        view.findViewById<ImageView>(R.id.fmLoginKeyEye).setOnClickListener {
            // Any input type other than 0x91 counts as hidden, so the first tap always reveals.
            // 0x91 is the text class with the platform's visible-password variation and 0x81 is
            // the text class with the password variation.
            if(view.findViewById<EditText>(R.id.fmLoginKey).inputType != 0x91) {
                view.findViewById<ImageView>(R.id.fmLoginKeyEye).imageResource = R.mipmap.default_visible
                view.findViewById<EditText>(R.id.fmLoginKey).inputType = 0x91
            } else {
                view.findViewById<ImageView>(R.id.fmLoginKeyEye).imageResource = R.mipmap.default_gone
                view.findViewById<EditText>(R.id.fmLoginKey).inputType = 0x81
            }
            StrUtils.moveCursorToEnd(view.findViewById<EditText>(R.id.fmLoginKey))
            keyWatcher.cancelCheck()
        }

        // Opens registration in mode 1 for a reset; the account is passed on only when it equals
        // the saved phone or email, otherwise an empty string is sent.
        view.findViewById<TextView>(R.id.fmLoginForget).setOnClickListener {
            var args = Bundle()
            args.putInt("bundle_default_register_type", 1)
            args.putString("bundle_default_account", if(Prefs.getString3("user_phone", "") == account ||
                    Prefs.getString3("user_email", "") == account) account else "")
            startWithPop(RegisterFM.newInstance(args))
        }

        // Opens registration in mode 0 with no account preset.
        view.findViewById<TextView>(R.id.fmLoginRegister).setOnClickListener {
            var args = Bundle()
            args.putInt("bundle_default_register_type", 0)
            startWithPop(RegisterFM.newInstance(args))
        }

        // show tips when the saved account or key is not blank but invalid
        if (!StrUtils.isBlank(account)) {
            // An account passes when it is already known to ActivityChecker or has phone or email
            // form; makeInvisible keeps the warning's space in the layout so nothing shifts.
            if (ActivityChecker.isAccountKnown(_mActivity, account) || ActivityChecker.isPhoneOrEmail(account)) {
                view.findViewById<TextView>(R.id.fmLoginAccountWarn).makeInvisible()
            } else {
                view.findViewById<TextView>(R.id.fmLoginAccountWarn).textResource = R.string.fm_login_account_warn
                view.findViewById<TextView>(R.id.fmLoginAccountWarn).makeVisible()
            }
        } else {
            view.findViewById<TextView>(R.id.fmLoginAccountWarn).makeInvisible()
        }
        if (!StrUtils.isBlank(key)) {
            if (ActivityChecker.isKeyValid(key)) {
                view.findViewById<TextView>(R.id.fmLoginKeyWarn).makeInvisible()
            } else {
                view.findViewById<TextView>(R.id.fmLoginKeyWarn).textResource = R.string.fm_login_key_warn_format
                view.findViewById<TextView>(R.id.fmLoginKeyWarn).makeVisible()
            }
        } else {
            view.findViewById<TextView>(R.id.fmLoginKeyWarn).makeInvisible()
        }

        // Only the first state of the button applies the full validity checks; afterwards the
        // watchers enable it on non-blank input alone and onSure repeats the checks.
        view.findViewById<Button>(R.id.fmLoginSure).isEnabled = !StrUtils.isBlank(account) && !StrUtils.isBlank(key)
                && (ActivityChecker.isAccountKnown(_mActivity, account) || ActivityChecker.isPhoneOrEmail(account)) && ActivityChecker.isKeyValid(key)

        view.findViewById<Button>(R.id.fmLoginSure).setOnClickListener {
            onSure()
        }

    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        // Hiding the keyboard after the enter animation stops the restored focus from raising it
        // while the screen slides in.
        KeyboardHelper.instance.hideKeyboard(_mActivity, view)
        view?.let { ViewAnimator.fadeSlideIn(it.findViewById<LinearLayout>(R.id.fmLoginTitleLayout)) }
    }

    override fun onSupportVisible() {
        super.onSupportVisible()
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
    }

    override fun onDestroyView() {
        // Detaching the watchers here stops later text events from reaching a view that is being
        // torn down.
        view?.findViewById<EditText>(R.id.fmLoginAccount)?.removeTextChangedListener(accountWatcher)
        view?.findViewById<EditText>(R.id.fmLoginKey)?.removeTextChangedListener(keyWatcher)
        EventBusHolder.eventBusOf(_mActivity!!).unregister(this)
        super.onDestroyView()
    }

    /**
     * EventBus
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLoginFM(event: Opera.LoginKeyBoard) {
        // Only a shown keyboard moves the guideline, using the same max or min rule as
        // onCreateView; a hide event leaves the last position in place.
        if (event.show) {
            if(isAdded) {
                if (resources.displayMetrics.heightPixels > 1920) {
                    view?.findViewById<Guideline>(R.id.fmLoginLine)?.setGuidelineEnd(Math.max(OWN.own().onKeyBoard(), nowLength))
                } else {
                    view?.findViewById<Guideline>(R.id.fmLoginLine)?.setGuidelineEnd(Math.min(OWN.own().onKeyBoard(), nowLength))
                }
            }
        }
    }

    /**
     * Shows the login guide dialog unless the "isfirstopenlogin" preference holds "1"; the dialog
     * is only constructed here.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    /**
     * 指引页内容板块
     */
    fun onLoginFM(event: Opera.LoginGuide) {
        if ("1" != Prefs.getString5("isfirstopenlogin")) {
            GuideLoginDialog(_mActivity)
        }
    }

    /**
     * 登录
     */
    private fun onSure() {
        // Without a network only a toast appears; no field is checked and no request is sent.
        if (ActivityChecker.isNetworkAvailable(_mActivity)) {
            if(!ActivityChecker.isAccountKnown(_mActivity, account)) {
                // A bad account shows the account warning, clears the key warning and returns
                // before the password is looked at.
                if(!ActivityChecker.isPhoneOrEmail(account)) {
                    view?.findViewById<TextView>(R.id.fmLoginAccountWarn)?.textResource = R.string.fm_login_account_warn
                    view?.findViewById<TextView>(R.id.fmLoginAccountWarn)?.makeVisible()
                    view?.findViewById<TextView>(R.id.fmLoginKeyWarn)?.makeInvisible()
                    return
                } else {
                    view?.findViewById<TextView>(R.id.fmLoginAccountWarn)?.makeInvisible()
                }
            } else {
                view?.findViewById<TextView>(R.id.fmLoginAccountWarn)?.makeInvisible()
            }
            // Reaching this check means the account passed; a bad password shows its warning and
            // stops the request.
            if(!ActivityChecker.isKeyValid(key)) {
                view?.findViewById<TextView>(R.id.fmLoginKeyWarn)?.textResource = R.string.fm_login_key_warn_format
                view?.findViewById<TextView>(R.id.fmLoginKeyWarn)?.makeVisible()
                return
            } else {
                view?.findViewById<TextView>(R.id.fmLoginKeyWarn)?.makeInvisible()
            }

            KeyboardHelper.instance.hideKeyboard(_mActivity, view)
            Prefs.putString("loignUse", "ic")

            // The loading dialog stays up until loginHandler dismisses it in one of its result
            // branches.
            DialogHelper.showLoading(_mActivity)
            var MQtask = HashMap<String,String>()
            // Form fields: app key from the package name, the app secret, the account as typed and
            // the password passed through encryptSecondary.
            MQtask.put("appkey",_mActivity!!.packageName)
            MQtask.put("secret","YOUR_APP_SECRET")
            MQtask.put("name",account)
            MQtask.put("pwd", AesCipher.encryptSecondary(key))
            var MQconfig = HashMap<String,String>()
            MQconfig.put("url","https://account.example/user/login.html")
            // The 3 here is the what value that loginHandler matches for the reply.
            FormPostTask(loginHandler,3).execute(MQconfig,MQtask)
        } else {
            IoCtrl.showToast(_mActivity, getString(R.string.net_work_err))
        }
    }

    private fun onDebug(view: View) {
    }

    /**
     * device back pressed will be called
     */
    override fun onBackPressedSupport(): Boolean {
        // Returning false does not consume the back press, so it falls through to default
        // handling.
        return false
    }

    /**
     * Keeps LoginFM.account in step with the account field and clears the password whenever the
     * account is emptied.
     */
    class AccountWatcher(private val loginFm: LoginFM) : TextWatcher {
        private lateinit var view: View

        fun setView(view: View) {
            this@AccountWatcher.view = view
        }

        /**
         * Every edit hides the account warning; a blank value also clears key and the key field,
         * which runs KeyWatcher and disables the button.
         */
        override fun afterTextChanged(s: Editable?) {
            val str = s.toString()
            view.findViewById<TextView>(R.id.fmLoginAccountWarn).makeInvisible()
            if (StrUtils.isBlank(str)) {
                loginFm.account = ""
                loginFm.key = ""
                view.findViewById<ImageView>(R.id.fmLoginAccountDelete).makeGone()
                view.findViewById<EditText>(R.id.fmLoginKey).setText(Editable.Factory.getInstance().newEditable(""))
                view.findViewById<Button>(R.id.fmLoginSure).isEnabled = false
            } else {
                view.findViewById<ImageView>(R.id.fmLoginAccountDelete).makeVisible()
                loginFm.account = str
                // A non-blank account enables the button only when key is also non-blank; format
                // checks wait for onSure.
                view.findViewById<Button>(R.id.fmLoginSure).isEnabled = !StrUtils.isBlank(loginFm.key)
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }

    /**
     * Keeps LoginFM.key in step with the key field and hides the keyboard five seconds after the
     * last non-blank edit.
     */
    class KeyWatcher(val loginFm: LoginFM) : TextWatcher {
        private lateinit var view: View
        /**
         * Both are lazy so the same Handler and Runnable are used for posting and removing;
         * removeCallbacks matches only that same Runnable object.
         */
        private val handlerLazy by lazy {
            Handler()
        }
        private val runnableLazy by lazy {
            Runnable {
                KeyboardHelper.instance.hideKeyboard(loginFm._mActivity, view)
            }
        }

        fun setView(view: View) {
            this@KeyWatcher.view = view
        }

        /**
         * Called from the eye toggle to drop a pending keyboard hide.
         */
        fun cancelCheck() {
            handlerLazy.removeCallbacks(runnableLazy)
        }

        override fun afterTextChanged(s: Editable?) {
            val str = s.toString()
            view.findViewById<TextView>(R.id.fmLoginKeyWarn).makeInvisible()
            // A blank key hides the eye and delete icons, disables the button and cancels any
            // pending hide.
            if (StrUtils.isBlank(str)) {
                loginFm.key = ""
                view.findViewById<ImageView>(R.id.fmLoginKeyEye).makeGone()
                view.findViewById<ImageView>(R.id.fmLoginKeyDelete).makeGone()
                view.findViewById<Button>(R.id.fmLoginSure).isEnabled = false
                handlerLazy.removeCallbacks(runnableLazy)
            } else {
                view.findViewById<ImageView>(R.id.fmLoginKeyEye).makeVisible()
                view.findViewById<ImageView>(R.id.fmLoginKeyDelete).makeVisible()
                loginFm.key = str
                // hide the keyboard 5 s after the last key input
                handlerLazy.removeCallbacks(runnableLazy)
                handlerLazy.postDelayed(runnableLazy, 5000)

                view.findViewById<Button>(R.id.fmLoginSure).isEnabled = !StrUtils.isBlank(loginFm.account)
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
        }
    }

    /**
     * Subclassing TypeToken keeps the full generic type GsonResultBean<UserInfo> at runtime so
     * Gson can fill data with a UserInfo.
     */
    private class ResultTypeToken : TypeToken<GsonResultBean<UserInfo>>()
}
