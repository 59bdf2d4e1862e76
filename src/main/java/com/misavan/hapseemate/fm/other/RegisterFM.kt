/*
 * Drives a verification-code screen for six modes held in `type`: registering, recovering a
 * password, confirming the current phone or email, and binding a new phone or email. The user
 * types an account and a six-digit code, and the two TextWatchers copy them into `account` and
 * `code` while switching the send and confirm buttons. Pressing send runs onCheckTime, then
 * onTimeCount, then onSend. Each request is a FormPostTask given registerHandler and one of four
 * request ids, and the handler's branch for that id picks the next step: request a code, start the
 * 60-second CodeCountdownTimer, open KeyFM, reopen this screen in a bind mode, or submit the
 * account change. The fragment registers on the activity-scoped EventBus in onCreate and
 * unregisters in onDestroyView.
 */
package com.misavan.hapseemate.fm.other

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextPaint
import android.text.TextWatcher
import android.text.method.LinkMovementMethod
import android.text.style.BackgroundColorSpan
import android.text.style.ClickableSpan
import android.text.style.ForegroundColorSpan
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
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import androidx.core.content.ContextCompat
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONException
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ac.CountryCodeActivity
import com.misavan.hapseemate.fm.login.LoginFM
import com.misavan.hapseemate.ui.dialog.SureDialog
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.hapseemate.ui.other.BaseFM
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusActivityScope
import com.misavan.own.app.OWN
import com.misavan.own.app.Opera
import com.misavan.own.box.ActivityChecker
import com.misavan.own.box.DialogHelper
import com.misavan.own.box.IoCtrl
import com.misavan.own.box.KeyboardHelper
import com.misavan.own.box.LocaleUtil
import com.misavan.own.box.Prefs
import com.misavan.own.box.StrUtils
import com.misavan.own.box.ViewAnimator
import com.misavan.own.box.ViewUtil
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeInvisible
import com.misavan.own.box.log.makeVisible
import com.misavan.own.net2.FormPostTask
import com.misavan.own.md.net.Base
import com.misavan.own.md.net.Code
import com.misavan.own.md.old.Friends
import java.util.HashMap
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.dimen
import org.jetbrains.anko.hintResource
import org.jetbrains.anko.textResource

class RegisterFM : BaseFM() {
    /**
     * Set to true after a CHECK_CODE reply with status "0", whatever the mode. Only modes 5 and 6
     * read it: onCheckSure then skips a second code check and calls onChangeAccount directly.
     * Nothing in this class sets it back to false.
     */
    private var isCheck = false
    // 0 register, 1 forgot password, 3/4 verify the current phone/email, 5/6 bind a new phone/email
    private var type = 0
    /**
     * True from the moment onTimeCount starts a send until onNetTimeCount(false) or the timer's
     * onFinish clears it. AccountWatcher reads it so that editing the account during a countdown
     * doesn't re-enable the send button.
     */
    private var isCounting = false
    /**
     * Region used for phone numbers. onLanguage fills it from the device locale, and a
     * CountryCodeActivity result replaces it. Its servercode goes out as the countryCode form
     * field in onCode and is forwarded to KeyFM as bundle_default_place.
     */
    private var countryCode: Friends? = null
    /**
     * The four request ids are passed to FormPostTask and come back as msg.what, so
     * registerHandler can route each reply. They must stay distinct from one another.
     */
    private val CHECK_ACCOUNT = 1
    private val GET_CODE = 2
    private val CHECK_CODE = 3
    private val CHANGE_ACCOUNT = 4
    /**
     * `account` and `code` mirror the two text fields through the watchers, and they outlive the
     * view, so onViewCreated can put them back into a recreated layout.
     */
    private var account = ""
    private var code = ""
    /**
     * Filled from KeyFM's result in onFragmentResult and passed back to KeyFM the next time it is
     * opened.
     */
    private var key = ""
    /**
     * Pixel offset of the fmRegisterLine guideline from the bottom, read from a per-mode dimen in
     * onCreateView. setGuidelineEnd later combines it with the keyboard height.
     */
    private var nowLength = 0

    /**
     * The countdown currently running. onTimeCount cancels it before starting another send, and
     * onDestroyView cancels it when the view goes away.
     */
    private var counter: CodeCountdownTimer? = null

    /**
     * Both watchers are created once per fragment and reused. Each new view re-points them with
     * setView, and onDestroyView removes them from the old fields, so a recreated field gets one
     * live listener.
     */
    private val accountWatcher: AccountWatcher by lazy { AccountWatcher(this) }
    private val codeWatcher: CodeWatcher by lazy { CodeWatcher(this) }

    /**
     * A Handler built with no Looper argument binds to the thread that creates the fragment.
     * msg.obj carries the response text, and a null obj is treated as a failed request in every
     * branch.
     */
    private val registerHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            // A reply can arrive after the fragment has left its activity. In that state getString
            // and the view lookups below could not work, so the message is dropped.
            if (!isAdded) return
            when (msg.what) {
                // Code request. A parse failure or a null body resets the send button. Status "0"
                // starts the 60-second countdown and stores code.data with the account. The other
                // listed statuses each reset the button and show their own toast.
                GET_CODE -> {
                    if (msg.obj != null) {
                        val code = try {
                            JSON.parseObject(msg.obj.toString(), Code::class.java)
                        } catch (e: JSONException) {
                            onNetTimeCount(false)
                            IoCtrl.showToast(_mActivity, getString(R.string.net_work_err))
                            return
                        }
                        when (code.status) {
                            "0" -> {
                                // code.data goes to Code.onAdd together with the account, the code
                                // and the mode. onCheckCode later asks Code.onVerify for its sid
                                // header using the same account and mode.
                                onNetTimeCount(true, code.data)
                                IoCtrl.showToast(_mActivity, getString(R.string.vf_send_ok))
                            }

                            "-2" -> {
                                //手机号错误
                                onNetTimeCount(false)
                                IoCtrl.showToast(_mActivity, getString(R.string.phone_number_wrong))
                            }

                            "-3" -> {
                                //获取过于频繁
                                onNetTimeCount(false)
                                IoCtrl.showToast(_mActivity, getString(R.string.get_verify_code_too_frequent))
                            }

                            "-4" -> {
                                //参数错误
                                onNetTimeCount(false)
                                IoCtrl.showToast(_mActivity, getString(R.string.email_or_phone_invalid))
                            }

                            "-6" -> {
                                //手机号规则
                                onNetTimeCount(false)
                                IoCtrl.showToast(_mActivity, getString(R.string.phone_rule))
                            }
                        }
                    } else {
                        onNetTimeCount(false)
                        IoCtrl.showToast(_mActivity, getString(R.string.net_work_err))
                    }
                }
                // The account check decides whether a code may be requested. The meaning of "-3"
                // and "-4" depends on the mode: register (0) proceeds on "-3" and refuses on "-4",
                // while forgot-password (1) proceeds on "-4" and refuses on "-3". For example, in
                // mode 1 a "-3" reply falls to the else branch and shows forget_no_account.
                CHECK_ACCOUNT -> {
                    if (msg.obj != null) {
                        try {
                            val base = JSON.parseObject(msg.obj.toString(), Base::class.java)
                            when (base.status) {
                                "-1" -> {
                                    onNetTimeCount(false)
                                    IoCtrl.showToast(_mActivity, getString(R.string.platform_error))
                                }

                                "-2" -> {
                                    onNetTimeCount(false)
                                    IoCtrl.showToast(_mActivity, getString(R.string.email_or_phone_invalid))
                                }

                                "-3" -> {
                                    // The number passed to onCode is the code purpose sent as the
                                    // "type" form field, not the screen mode. Mode 0 sends 0, mode
                                    // 5 sends 2 and mode 6 sends 4. Modes 3 and 4 send the same
                                    // values 2 and 4 from onSend.
                                    when (type) {
                                        0 -> {
                                            onCode(0)
                                        }

                                        5 -> {
                                            onCode(2)
                                        }

                                        6 -> {
                                            onCode(4)
                                        }

                                        else -> {
                                            onNetTimeCount(false)
                                            IoCtrl.showToast(_mActivity, getString(R.string.forget_no_account))
                                        }
                                    }
                                }

                                "-4" -> {
                                    when (type) {
                                        0 -> {
                                            onNetTimeCount(false)
                                            // The dialog carries an Opera.RegisterExist event.
                                            // This class's onRegisterFM handler for that event
                                            // replaces this screen with LoginFM.
                                            SureDialog(_mActivity, 0, R.string.fm_register_time_hint, 0, 0, Opera.RegisterExist())
                                        }

                                        1 -> {
                                            onCode(1)
                                        }

                                        else -> {
                                            onNetTimeCount(false)
                                            IoCtrl.showToast(_mActivity, getString(R.string.the_user_has_been_existed))
                                        }
                                    }
                                }

                                "-5" -> {
                                    onNetTimeCount(false)
                                    IoCtrl.showToast(_mActivity, getString(R.string.email_or_phone_invalid))
                                }
                            }
                        } catch (e: JSONException) {
                            onNetTimeCount(false)
                            IoCtrl.showToast(_mActivity, getString(R.string.http_request_failed))
                        }
                    } else {
                        onNetTimeCount(false)
                        IoCtrl.showToast(_mActivity, getString(R.string.http_request_failed))
                    }
                }
                // Code check. onCheckCode showed a progress dialog, and every path here dismisses
                // it except success in modes 5 and 6. Those paths continue into onChangeAccount,
                // whose CHANGE_ACCOUNT reply dismisses it instead.
                CHECK_CODE -> {
                    if (msg.obj != null) {
                        val base = try {
                            JSON.parseObject(msg.obj.toString(), Base::class.java)
                        } catch (e: JSONException) {
                            DialogHelper.dismiss()
                            IoCtrl.showToast(_mActivity, getString(R.string.http_request_failed))
                            return
                        }
                        when (base.status) {
                            "0" -> {
                                when (type) {
                                    0 -> {
                                        DialogHelper.dismiss()
                                        // Copies this fragment's arguments and adds the account,
                                        // code, key and region. Request code 3 is the one
                                        // onFragmentResult handles when KeyFM returns.
                                        startForResult(KeyFM.create(Bundle(arguments).apply {
                                            putInt("bundle_default_key_type", 0)
                                            putString("bundle_default_account", account)
                                            putString("bundle_default_code", code)
                                            putString("bundle_default_key", key)
                                            // An empty string stands in when no region has been
                                            // set, which is the case in modes that never call
                                            // onLanguage and had no picker result.
                                            putString("bundle_default_place", if (countryCode == null) "" else countryCode!!.servercode)
                                        }), 3)
                                    }
                                    1 -> {
                                        DialogHelper.dismiss()
                                        startForResult(KeyFM.create(Bundle(arguments).apply {
                                            putInt("bundle_default_key_type", 1)
                                            putString("bundle_default_account", account)
                                            putString("bundle_default_code", code)
                                            putString("bundle_default_key", key)
                                            putString("bundle_default_place", if (countryCode == null) "" else countryCode!!.servercode)
                                        }), 3)
                                    }
                                    // After the current phone has been verified, this screen is
                                    // replaced by a fresh instance in mode 5 to bind a new phone.
                                    // That instance gets no account argument, so its account field
                                    // starts blank.
                                    3 -> {
                                        DialogHelper.dismiss()
                                        startWithPop(newInstance(Bundle().apply {
                                            putInt("bundle_default_register_type", 5)
                                        }))
                                    }
                                    // The email counterpart: mode 4 is replaced by a new instance
                                    // in mode 6.
                                    4 -> {
                                        DialogHelper.dismiss()
                                        startWithPop(newInstance(Bundle().apply {
                                            putInt("bundle_default_register_type", 6)
                                        }))
                                    }
                                    // The progress dialog stays up here, because the
                                    // CHANGE_ACCOUNT reply dismisses it.
                                    5 -> {
                                        onChangeAccount()
                                    }
                                    6 -> {
                                        onChangeAccount()
                                    }
                                }
                                // Set for every successful check, including modes 0 and 1, where
                                // nothing reads it.
                                isCheck = true
                            }

                            "-1" -> {
                                DialogHelper.dismiss()
                                IoCtrl.showToast(_mActivity, getString(R.string.system_error_please_connect_system_managers))
                            }

                            "-2" -> {
                                DialogHelper.dismiss()
                                IoCtrl.showToast(_mActivity, getString(R.string.verification_code_overdue))
                            }

                            "-3" -> {
                                DialogHelper.dismiss()
                                IoCtrl.showToast(_mActivity, getString(R.string.verification_code_overdue))
                            }

                            "-4" -> {
                                DialogHelper.dismiss()
                                IoCtrl.showToast(_mActivity, getString(R.string.verification_code_error))
                            }

                            else -> {
                                DialogHelper.dismiss()
                                IoCtrl.showToast(_mActivity, getString(R.string.system_error_please_connect_system_managers))
                            }
                        }
                    } else {
                        DialogHelper.dismiss()
                        IoCtrl.showToast(_mActivity, getString(R.string.http_request_failed))
                    }
                }

                CHANGE_ACCOUNT -> {
                    // Dismissed first, since every outcome below ends this request.
                    DialogHelper.dismiss()
                    if (msg.obj != null) {
                        val base = try {
                            JSON.parseObject(msg.obj.toString(), Base::class.java)
                        } catch (e: JSONException) {
                            IoCtrl.showToast(_mActivity, getString(R.string.http_request_failed))
                            return
                        }
                        when (base.status) {
                            "0" -> {
                                IoCtrl.showToast(_mActivity, getString(R.string.host_setting_success))
                                // Mode 5 saved a phone, so it is stored as user_phone with
                                // MeRefresh(1). Any other mode reaching here stores the account as
                                // user_email with MeRefresh(2). A blank account skips the save and
                                // the refresh.
                                when (type) {
                                    5 -> {
                                        if (!StrUtils.isBlank(account)) {
                                            Prefs.putString("user_phone", account)
                                            EventBusActivityScope.getDefault(_mActivity)
                                                    .post(Opera.MeRefresh(1))
                                        }
                                    }
                                    else -> {
                                        if (!StrUtils.isBlank(account)) {
                                            Prefs.putString("user_email", account)
                                            EventBusActivityScope.getDefault(_mActivity)
                                                    .post(Opera.MeRefresh(2))
                                        }
                                    }
                                }
                                // Both events go out before pop(), while _mActivity is still
                                // reachable from this fragment.
                                EventBusActivityScope.getDefault(_mActivity)
                                        .post(Opera.AccountRefresh())
                                EventBusActivityScope.getDefault(_mActivity)
                                        .post(Opera.ChangeAccountClose())
                                pop()
                            }
                            "-2" -> {
                                IoCtrl.showToast(_mActivity, getString(R.string.system_error_please_connect_system_managers))
                            }
                            "-3" -> {
                                // The dialog carries Opera.RegisterLogout. This class's handler
                                // for that event calls ViewUtil.Display.logout.
                                EventBusActivityScope.getDefault(_mActivity)
                                        .post(Opera.CameraDisConnect())
                                SureDialog(_mActivity, R.string.dialog_hint, R.string.message, 0, 0, Opera.RegisterLogout())
                            }
                        }
                    } else {
                        IoCtrl.showToast(_mActivity, getString(R.string.http_request_failed))
                    }
                }
            }
            super.handleMessage(msg)
        }
    }

    /**
     * EventBus registration happens before the arguments are read. The arguments bundle must
     * exist, because `!!` throws on null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBusActivityScope.getDefault(_mActivity).register(this)
        // A missing key reads as 0, so a bundle without a mode opens the register screen.
        type = arguments!!.getInt("bundle_default_register_type")
        when (type) {
            3, 4 -> {
                // Modes 3 and 4 have no account input, so they require the account in the
                // arguments, and `!!` throws if it is absent. The other modes take it only when it
                // is non-blank.
                this.account = arguments!!.getString("bundle_default_account")!!
            }
            else -> {
                val account = arguments!!.getString("bundle_default_account")
                if (!StrUtils.isBlank(account)) {
                    this.account = account!!
                }
            }
        }
    }

    /**
     * Places the fmRegisterLine guideline, measured from the bottom. Each mode picks a tall-screen
     * dimen when the display is over 1920 pixels high, otherwise its _old dimen. If onKeyBoard()
     * returns -1, that length is used as is. Otherwise it is combined with the keyboard value by
     * min (modes 0, 1, 5, and 6 on short screens) or by max (modes 3, 4, and 6 on tall screens).
     * Example: a length of 600 with a keyboard value of 800 gives 600 under min and 800 under max.
     * onRegisterFM(LoginKeyBoard) repeats the same choices, so the two must change together.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fm_register, container, false)
                .apply {
                    when (type) {
                        0 -> {
                            // Reading resources and dimens needs an attached fragment, so each
                            // branch is guarded.
                            if (isAdded) {
                                nowLength = if (resources.displayMetrics.heightPixels > 1920) {
                                    context.dimen(R.dimen.fm_register_keyboard_register)
                                } else {
                                    context.dimen(R.dimen.fm_register_keyboard_register_old)
                                }
                                if (OWN.own().onKeyBoard() == -1) {
                                    findViewById<Guideline>(R.id.fmRegisterLine).setGuidelineEnd(nowLength)
                                } else {
                                    findViewById<Guideline>(R.id.fmRegisterLine).setGuidelineEnd(Math.min(OWN.own().onKeyBoard(), nowLength))
                                }
                            }
                        }
                        1 -> {
                            if (isAdded) {
                                nowLength = if (resources.displayMetrics.heightPixels > 1920) {
                                    context.dimen(R.dimen.fm_register_keyboard_forget)
                                } else {
                                    context.dimen(R.dimen.fm_register_keyboard_forget_old)
                                }
                                if (OWN.own().onKeyBoard() == -1) {
                                    findViewById<Guideline>(R.id.fmRegisterLine).setGuidelineEnd(nowLength)
                                } else {
                                    findViewById<Guideline>(R.id.fmRegisterLine).setGuidelineEnd(Math.min(OWN.own().onKeyBoard(), nowLength))
                                }
                            }
                        }
                        4 -> {
                            if (isAdded) {
                                nowLength = if (resources.displayMetrics.heightPixels > 1920) {
                                    context.dimen(R.dimen.fm_register_keyboard_change_email)
                                } else {
                                    context.dimen(R.dimen.fm_register_keyboard_change_email_old)
                                }
                                if (OWN.own().onKeyBoard() == -1) {
                                    findViewById<Guideline>(R.id.fmRegisterLine).setGuidelineEnd(nowLength)
                                } else {
                                    findViewById<Guideline>(R.id.fmRegisterLine)
                                            .setGuidelineEnd(Math.max(OWN.own().onKeyBoard(), nowLength))
                                }
                            }
                        }
                        // Mode 6 is the only mode that switches between max and min by screen
                        // height. The keyboard event handler checks the same height to match it.
                        6 -> {
                            if (isAdded) {
                                if (resources.displayMetrics.heightPixels > 1920) {
                                    nowLength = context.dimen(R.dimen.fm_register_keyboard_new_email)
                                    if (OWN.own().onKeyBoard() == -1) {
                                        findViewById<Guideline>(R.id.fmRegisterLine).setGuidelineEnd(nowLength)
                                    } else {
                                        findViewById<Guideline>(R.id.fmRegisterLine)
                                                .setGuidelineEnd(Math.max(OWN.own().onKeyBoard(), nowLength))
                                    }
                                } else {
                                    nowLength = context.dimen(R.dimen.fm_register_keyboard_new_email_old)
                                    if (OWN.own().onKeyBoard() == -1) {
                                        findViewById<Guideline>(R.id.fmRegisterLine).setGuidelineEnd(nowLength)
                                    } else {
                                        findViewById<Guideline>(R.id.fmRegisterLine)
                                                .setGuidelineEnd(Math.min(OWN.own().onKeyBoard(), nowLength))
                                    }
                                }
                            }
                        }
                        3 -> {
                            if (isAdded) {
                                nowLength = if (resources.displayMetrics.heightPixels > 1920) {
                                    context.dimen(R.dimen.fm_register_keyboard_change_phone)
                                } else {
                                    context.dimen(R.dimen.fm_register_keyboard_change_phone_old)
                                }
                                if (OWN.own().onKeyBoard() == -1) {
                                    findViewById<Guideline>(R.id.fmRegisterLine).setGuidelineEnd(nowLength)
                                } else {
                                    findViewById<Guideline>(R.id.fmRegisterLine)
                                            .setGuidelineEnd(Math.max(OWN.own().onKeyBoard(), nowLength))
                                }
                            }
                        }
                        5 -> {
                            if (isAdded) {
                                nowLength = if (resources.displayMetrics.heightPixels > 1920) {
                                    context.dimen(R.dimen.fm_register_keyboard_new_phone)
                                } else {
                                    context.dimen(R.dimen.fm_register_keyboard_new_phone_old)
                                }
                                if (OWN.own().onKeyBoard() == -1) {
                                    findViewById<Guideline>(R.id.fmRegisterLine).setGuidelineEnd(nowLength)
                                } else {
                                    findViewById<Guideline>(R.id.fmRegisterLine).setGuidelineEnd(Math.min(OWN.own().onKeyBoard(), nowLength))
                                }
                            }
                        }
                    }
                }
    }

    /**
     * Sets up the shared code field first, then the per-mode fields. The fragment's own fields
     * survive view recreation, so restored account and code values are written back into the new
     * widgets here.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Starts the title hidden so that onEnterAnimationEnd can fade it in.
        view.findViewById<ConstraintLayout>(R.id.fmRegisterTitleLayout).alpha = 0f

        KeyboardHelper.instance.setHideKeyboardOnClick(_mActivity, view)
        // Matches onBackPressedSupport. Register and recovery return to LoginFM, and the
        // account-change modes pop and post ChangeAccountClose.
        view.findViewById<ImageView>(R.id.fmRegisterBack)
                .setOnClickListener {
                    when (type) {
                        0, 1 -> {
                            startWithPop(LoginFM.newInstance())
                        }
                        3, 4, 5, 6 -> {
                            pop()
                            EventBusActivityScope.getDefault(_mActivity)
                                    .post(Opera.ChangeAccountClose())
                        }
                    }
                }
        // The watcher's lateinit view must be set before the listener is attached. The
        // setText(code) below already fires afterTextChanged.
        codeWatcher.setView(view)
        view.findViewById<EditText>(R.id.fmRegisterCode)
                .addTextChangedListener(codeWatcher)
        // Returning true consumes every editor action. DONE only closes the keyboard once a code
        // has been entered.
        view.findViewById<EditText>(R.id.fmRegisterCode)
                .setOnEditorActionListener(
                        TextView.OnEditorActionListener { _, actionId, _ ->
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                if (!StrUtils.isBlank(code)) {
                                    KeyboardHelper.instance.hideKeyboard(_mActivity, view)
                                }
                            }
                            true
                        }
                )
        if (StrUtils.isBlank(code)) {
            view.findViewById<ImageView>(R.id.fmRegisterCodeDelete)
                    .makeGone()
        } else {
            // Restoring the text fires CodeWatcher, which shows the delete icon and schedules its
            // 5-second keyboard hide.
            view.findViewById<EditText>(R.id.fmRegisterCode)
                    .setText(code)
            view.findViewById<ImageView>(R.id.fmRegisterCodeDelete)
                    .makeVisible()
        }
        view.findViewById<ImageView>(R.id.fmRegisterCodeDelete)
                .setOnClickListener {
                    view.findViewById<EditText>(R.id.fmRegisterCode).setText("")
                }
        view.findViewById<TextView>(R.id.fmRegisterTime)
                .setOnClickListener {
                    onCheckTime(view)
                }
        when (type) {
            0 -> {
                // Sets the default region label before the account is restored.
                onLanguage(view)
                view.findViewById<TextView>(R.id.fmRegisterPlace)
                        .setOnClickListener {
                            // Request code 100 is the one onActivityResult reads the chosen region
                            // from.
                            startActivityForResult(Intent(_mActivity, CountryCodeActivity::class.java), 100)
                        }
                // The watcher's view must be set before setText(account) below fires
                // afterTextChanged. That callback applies looser rules than the explicit state set
                // after it, so the later lines decide the final button state.
                accountWatcher.setView(view)
                view.findViewById<EditText>(R.id.fmRegisterAccount)
                        .addTextChangedListener(accountWatcher)
                // DONE moves focus to the code field and puts the cursor at its end. If the
                // account is blank, the keyboard stays on the account field.
                view.findViewById<EditText>(R.id.fmRegisterAccount)
                        .setOnEditorActionListener(
                                TextView.OnEditorActionListener { _, actionId, _ ->
                                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                                        if (!StrUtils.isBlank(account)) {
                                            view.findViewById<EditText>(R.id.fmRegisterCode).requestFocus()
                                            StrUtils.moveCursorToEnd(view.findViewById<EditText>(R.id.fmRegisterCode))
                                        }
                                    }
                                    true
                                }
                        )
                if (StrUtils.isBlank(account)) {
                    view.findViewById<ImageView>(R.id.fmRegisterAccountDelete)
                            .makeGone()
                } else {
                    view.findViewById<EditText>(R.id.fmRegisterAccount).setText(account)
                    view.findViewById<ImageView>(R.id.fmRegisterAccountDelete)
                            .makeVisible()
                }
                view.findViewById<ImageView>(R.id.fmRegisterAccountDelete)
                        .setOnClickListener {
                            view.findViewById<EditText>(R.id.fmRegisterAccount).setText("")
                        }
                if (StrUtils.isBlank(account)) {
                    view.findViewById<TextView>(R.id.fmRegisterTime).isEnabled =
                            false
                } else {
                    // Code.onCheck is asked for a time for this account and mode. A positive value
                    // resumes the countdown through onTimeCount. Otherwise the send button is
                    // enabled only for a valid phone or email. A returned value of exactly 60000
                    // takes onTimeCount's fresh-send path instead of resuming.
                    val time = com.misavan.own.md.db.Code.onCheck(account, type)
                    if (time > 0L) {
                        onTimeCount(time)
                    } else {
                        view.findViewById<TextView>(R.id.fmRegisterTime).isEnabled =
                                ActivityChecker.isPhone(_mActivity, account) || ActivityChecker.isEmail(account)
                    }
                }
                // The warning shows only for a non-blank account that is neither a phone number
                // nor an email.
                if (StrUtils.isBlank(account)
                        || ActivityChecker.isPhone(_mActivity, account) || ActivityChecker.isEmail(account)) {
                    view.findViewById<TextView>(R.id.fmRegisterAccountWarn)
                            .makeInvisible()
                } else {
                    view.findViewById<TextView>(R.id.fmRegisterAccountWarn)
                            .makeVisible()
                }
                // The code warning shows only for a non-blank code whose length is not 6.
                if (StrUtils.isBlank(code) || code.length == 6) {
                    view.findViewById<TextView>(R.id.fmRegisterCodeWarn)
                            .makeInvisible()
                } else {
                    view.findViewById<TextView>(R.id.fmRegisterCodeWarn)
                            .makeVisible()
                }
                // onLinkSetting needs this view's checkbox for its clickable prefix.
                // LinkMovementMethod is what makes the spans receive taps.
                view.findViewById<TextView>(R.id.fmRegisterCheckText)
                        .setText(onLinkSetting(_mActivity))
                // A fully transparent highlight stops tapped link spans from flashing a selection
                // color.
                view.findViewById<TextView>(R.id.fmRegisterCheckText).highlightColor = 0X00000000
                view.findViewById<TextView>(R.id.fmRegisterCheckText)
                        .movementMethod = LinkMovementMethod.getInstance()
                // Recomputes the confirm button each time the box changes, using all five
                // conditions. Example: a valid email with code "12345" stays disabled when the box
                // is checked, because the length is 5.
                view.findViewById<CheckBox>(R.id.fmRegisterCheck)
                        .setOnCheckedChangeListener { _, isChecked ->
                            view.findViewById<Button>(R.id.fmRegisterSure).isEnabled =
                                    !StrUtils.isBlank(account) && !StrUtils.isBlank(code)
                                            && (ActivityChecker.isPhone(_mActivity, account)
                                            || ActivityChecker.isEmail(account))
                                            && code.length == 6 && isChecked
                        }

                // Initial confirm state, using the same rule as the checkbox listener but reading
                // the box's current state.
                view.findViewById<Button>(R.id.fmRegisterSure).isEnabled =
                        !StrUtils.isBlank(account) && !StrUtils.isBlank(code)
                                && (ActivityChecker.isPhone(_mActivity, account)
                                || ActivityChecker.isEmail(account))
                                && code.length == 6
                                && view.findViewById<CheckBox>(R.id.fmRegisterCheck).isChecked
                view.findViewById<Button>(R.id.fmRegisterSure)
                        .setOnClickListener {
                            onCheckSure(view)
                        }
            }

            // Password recovery uses the same inputs as register but hides the agreement row. Its
            // confirm rule therefore leaves out the checkbox.
            1 -> {
                view.findViewById<TextView>(R.id.fmRegisterTitle).textResource = R.string.fm_register_forget_title
                view.findViewById<TextView>(R.id.fmRegisterTitleHint).textResource = R.string.fm_register_forget_title_hint
                onLanguage(view)
                view.findViewById<TextView>(R.id.fmRegisterPlace).setOnClickListener {
                    startActivityForResult(Intent(_mActivity, CountryCodeActivity::class.java), 100)
                }
                accountWatcher.setView(view)
                view.findViewById<EditText>(R.id.fmRegisterAccount).addTextChangedListener(accountWatcher)
                view.findViewById<EditText>(R.id.fmRegisterAccount).setOnEditorActionListener(
                        TextView.OnEditorActionListener { _, actionId, _ ->
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                if (!StrUtils.isBlank(account)) {
                                    view.findViewById<EditText>(R.id.fmRegisterCode).requestFocus()
                                    StrUtils.moveCursorToEnd(view.findViewById<EditText>(R.id.fmRegisterCode))
                                }
                            }
                            true
                        }
                )
                if (StrUtils.isBlank(account)) {
                    view.findViewById<ImageView>(R.id.fmRegisterAccountDelete).makeGone()
                } else {
                    view.findViewById<EditText>(R.id.fmRegisterAccount).setText(account)
                    view.findViewById<ImageView>(R.id.fmRegisterAccountDelete).makeVisible()
                }
                view.findViewById<ImageView>(R.id.fmRegisterAccountDelete).setOnClickListener {
                    view.findViewById<EditText>(R.id.fmRegisterAccount).setText("")
                }
                // With the agreement row gone, onCheckSure's mode 1 branch never consults the
                // checkbox.
                view.findViewById<LinearLayout>(R.id.fmRegisterOtherLayout).makeGone()
                if (StrUtils.isBlank(account)) {
                    view.findViewById<TextView>(R.id.fmRegisterTime).isEnabled = false
                } else {
                    val time = com.misavan.own.md.db.Code.onCheck(account, type)
                    if (time > 0) {
                        onTimeCount(time)
                    } else {
                        view.findViewById<TextView>(R.id.fmRegisterTime).isEnabled = ActivityChecker.isPhone(_mActivity, account) || ActivityChecker.isEmail(account)
                    }
                }
                if (StrUtils.isBlank(account) || ActivityChecker.isPhone(_mActivity, account) || ActivityChecker.isEmail(account)) {
                    view.findViewById<TextView>(R.id.fmRegisterAccountWarn).makeInvisible()
                } else {
                    view.findViewById<TextView>(R.id.fmRegisterAccountWarn).makeVisible()
                }
                if (StrUtils.isBlank(code) || code.length == 6) {
                    view.findViewById<TextView>(R.id.fmRegisterCodeWarn).makeInvisible()
                } else {
                    view.findViewById<TextView>(R.id.fmRegisterCodeWarn).makeVisible()
                }
                view.findViewById<Button>(R.id.fmRegisterSure).isEnabled = !StrUtils.isBlank(account) && !StrUtils.isBlank(code) && (ActivityChecker.isPhone(_mActivity, account) || ActivityChecker.isEmail(account)) && code.length == 6
                view.findViewById<Button>(R.id.fmRegisterSure).setOnClickListener {
                    onCheckSure(view)
                }
            }

            // Verifying the current email. The account comes fixed from the arguments, its inputs
            // are hidden, and the title shows it through maskEmail. The send button is enabled
            // unless a countdown resumes.
            4 -> {
                view.findViewById<TextView>(R.id.fmRegisterTitle).textResource = R.string.fm_register_email_change_title
                view.findViewById<TextView>(R.id.fmRegisterTitleHint).textResource = R.string.fm_register_email_change_hint
                view.findViewById<TextView>(R.id.fmRegisterTitleEnd).text = ActivityChecker.maskEmail(account)
                view.findViewById<TextView>(R.id.fmRegisterTitleEnd).makeVisible()
                view.findViewById<TextView>(R.id.fmRegisterPlaceTitle).makeGone()
                view.findViewById<ConstraintLayout>(R.id.fmRegisterPlaceLayout).makeGone()
                view.findViewById<TextView>(R.id.fmRegisterAccountTitle).makeGone()
                view.findViewById<ConstraintLayout>(R.id.fmRegisterAccountLayout).makeGone()
                view.findViewById<TextView>(R.id.fmRegisterAccountWarn).makeGone()
                view.findViewById<LinearLayout>(R.id.fmRegisterOtherLayout).makeGone()
                // Any mode can resume a countdown. Here the account always exists, so no blank
                // check comes first.
                val time = com.misavan.own.md.db.Code.onCheck(account, type)
                if (time > 0) {
                    onTimeCount(time)
                } else {
                    view.findViewById<TextView>(R.id.fmRegisterTime).isEnabled = true
                }
                if (StrUtils.isBlank(code) || code.length == 6) {
                    view.findViewById<TextView>(R.id.fmRegisterCodeWarn).makeInvisible()
                } else {
                    view.findViewById<TextView>(R.id.fmRegisterCodeWarn).makeVisible()
                }
                // With no editable account, only the code length decides whether confirm is
                // enabled.
                view.findViewById<Button>(R.id.fmRegisterSure).isEnabled = !StrUtils.isBlank(code) && code.length == 6
                view.findViewById<Button>(R.id.fmRegisterSure).setOnClickListener {
                    onCheckSure(view)
                }
            }

            // Binding a new email. The region row and agreement row are hidden, and only the email
            // format counts as a valid account.
            6 -> {
                view.findViewById<TextView>(R.id.fmRegisterTitle).textResource = R.string.fm_register_email_title
                view.findViewById<TextView>(R.id.fmRegisterTitleHint).textResource = R.string.fm_register_email_title_hint
                view.findViewById<TextView>(R.id.fmRegisterAccountTitle).textResource = R.string.fm_register_email_account_title
                view.findViewById<EditText>(R.id.fmRegisterAccount).hintResource = R.string.fm_register_email_account_hint
                view.findViewById<TextView>(R.id.fmRegisterAccountWarn).textResource = R.string.fm_register_email_account_warn
                view.findViewById<Button>(R.id.fmRegisterSure).textResource = R.string.fm_register_new_sure
                view.findViewById<TextView>(R.id.fmRegisterPlaceTitle).makeGone()
                view.findViewById<ConstraintLayout>(R.id.fmRegisterPlaceLayout).makeGone()
                view.findViewById<LinearLayout>(R.id.fmRegisterOtherLayout).makeGone()
                accountWatcher.setView(view)
                view.findViewById<EditText>(R.id.fmRegisterAccount).addTextChangedListener(accountWatcher)
                view.findViewById<EditText>(R.id.fmRegisterAccount).setOnEditorActionListener(
                        TextView.OnEditorActionListener { _, actionId, _ ->
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                if (!StrUtils.isBlank(account)) {
                                    view.findViewById<EditText>(R.id.fmRegisterCode).requestFocus()
                                    StrUtils.moveCursorToEnd(view.findViewById<EditText>(R.id.fmRegisterCode))
                                }
                            }
                            true
                        }
                )
                if (StrUtils.isBlank(account)) {
                    view.findViewById<ImageView>(R.id.fmRegisterAccountDelete).makeGone()
                } else {
                    view.findViewById<EditText>(R.id.fmRegisterAccount).setText(account)
                    view.findViewById<ImageView>(R.id.fmRegisterAccountDelete).makeVisible()
                }
                view.findViewById<ImageView>(R.id.fmRegisterAccountDelete).setOnClickListener {
                    view.findViewById<EditText>(R.id.fmRegisterAccount).setText("")
                }

                if (StrUtils.isBlank(account)) {
                    view.findViewById<TextView>(R.id.fmRegisterTime).isEnabled = false
                } else {
                    val time = com.misavan.own.md.db.Code.onCheck(account, type)
                    if (time > 0L) {
                        onTimeCount(time)
                    } else {
                        // A phone number does not enable sending in this mode. Only an email
                        // passes.
                        view.findViewById<TextView>(R.id.fmRegisterTime).isEnabled = ActivityChecker.isEmail(account)
                    }
                }
                if (StrUtils.isBlank(account) || ActivityChecker.isEmail(account)) {
                    view.findViewById<TextView>(R.id.fmRegisterAccountWarn).makeInvisible()
                } else {
                    view.findViewById<TextView>(R.id.fmRegisterAccountWarn).makeVisible()
                }
                if (StrUtils.isBlank(code) || code.length == 6) {
                    view.findViewById<TextView>(R.id.fmRegisterCodeWarn).makeInvisible()
                } else {
                    view.findViewById<TextView>(R.id.fmRegisterCodeWarn).makeVisible()
                }
                view.findViewById<Button>(R.id.fmRegisterSure).isEnabled = !StrUtils.isBlank(account) && !StrUtils.isBlank(code) && ActivityChecker.isEmail(account) && code.length == 6
                view.findViewById<Button>(R.id.fmRegisterSure).setOnClickListener {
                    onCheckSure(view)
                }
            }

            // Verifying the current phone. This is the same as mode 4, except the title shows the
            // number without masking.
            3 -> {
                view.findViewById<TextView>(R.id.fmRegisterTitle).textResource = R.string.fm_register_phone_change_title
                view.findViewById<TextView>(R.id.fmRegisterTitleHint).textResource = R.string.fm_register_phone_change_hint
                view.findViewById<TextView>(R.id.fmRegisterTitleEnd).text = account
                view.findViewById<TextView>(R.id.fmRegisterTitleEnd).makeVisible()
                view.findViewById<TextView>(R.id.fmRegisterPlaceTitle).makeGone()
                view.findViewById<ConstraintLayout>(R.id.fmRegisterPlaceLayout).makeGone()
                view.findViewById<TextView>(R.id.fmRegisterAccountTitle).makeGone()
                view.findViewById<ConstraintLayout>(R.id.fmRegisterAccountLayout).makeGone()
                view.findViewById<TextView>(R.id.fmRegisterAccountWarn).makeGone()
                view.findViewById<LinearLayout>(R.id.fmRegisterOtherLayout).makeGone()
                val time = com.misavan.own.md.db.Code.onCheck(account, type)
                if (time > 0) {
                    onTimeCount(time)
                } else {
                    view.findViewById<TextView>(R.id.fmRegisterTime).isEnabled = true
                }
                if (StrUtils.isBlank(code) || code.length == 6) {
                    view.findViewById<TextView>(R.id.fmRegisterCodeWarn).makeInvisible()
                } else {
                    view.findViewById<TextView>(R.id.fmRegisterCodeWarn).makeVisible()
                }
                view.findViewById<Button>(R.id.fmRegisterSure).isEnabled = !StrUtils.isBlank(code) && code.length == 6
                view.findViewById<Button>(R.id.fmRegisterSure).setOnClickListener {
                    onCheckSure(view)
                }
            }

            // Binding a new phone. The region picker stays, and only a phone number counts as a
            // valid account.
            5 -> {
                onLanguage(view)
                view.findViewById<TextView>(R.id.fmRegisterPlace).setOnClickListener {
                    startActivityForResult(Intent(_mActivity, CountryCodeActivity::class.java), 100)
                }
                view.findViewById<TextView>(R.id.fmRegisterTitle).textResource = R.string.fm_register_phone_title
                view.findViewById<TextView>(R.id.fmRegisterTitleHint).textResource = R.string.fm_register_phone_title_hint
                view.findViewById<TextView>(R.id.fmRegisterAccountTitle).textResource = R.string.fm_register_phone_account_title
                view.findViewById<EditText>(R.id.fmRegisterAccount).hintResource = R.string.fm_register_phone_account_hint
                view.findViewById<TextView>(R.id.fmRegisterAccountWarn).textResource = R.string.fm_register_phone_account_warn
                view.findViewById<Button>(R.id.fmRegisterSure).textResource = R.string.fm_register_new_sure
                view.findViewById<LinearLayout>(R.id.fmRegisterOtherLayout).makeGone()
                accountWatcher.setView(view)
                view.findViewById<EditText>(R.id.fmRegisterAccount).addTextChangedListener(accountWatcher)
                view.findViewById<EditText>(R.id.fmRegisterAccount).setOnEditorActionListener(
                        TextView.OnEditorActionListener { _, actionId, _ ->
                            if (actionId == EditorInfo.IME_ACTION_DONE) {
                                if (!StrUtils.isBlank(account)) {
                                    view.findViewById<EditText>(R.id.fmRegisterCode).requestFocus()
                                    StrUtils.moveCursorToEnd(view.findViewById<EditText>(R.id.fmRegisterCode))
                                }
                            }
                            true
                        }
                )
                if (StrUtils.isBlank(account)) {
                    view.findViewById<ImageView>(R.id.fmRegisterAccountDelete).makeGone()
                } else {
                    view.findViewById<EditText>(R.id.fmRegisterAccount).setText(account)
                    view.findViewById<ImageView>(R.id.fmRegisterAccountDelete).makeVisible()
                }
                view.findViewById<ImageView>(R.id.fmRegisterAccountDelete).setOnClickListener {
                    view.findViewById<EditText>(R.id.fmRegisterAccount).setText("")
                }

                if (StrUtils.isBlank(account)) {
                    view.findViewById<TextView>(R.id.fmRegisterTime).isEnabled = false
                } else {
                    val time = com.misavan.own.md.db.Code.onCheck(account, type)
                    if (time > 0L) {
                        onTimeCount(time)
                    } else {
                        // An email does not enable sending in this mode. Only a phone number
                        // passes.
                        view.findViewById<TextView>(R.id.fmRegisterTime).isEnabled = ActivityChecker.isPhone(_mActivity, account)
                    }
                }
                if (StrUtils.isBlank(account) || ActivityChecker.isPhone(_mActivity, account)) {
                    view.findViewById<TextView>(R.id.fmRegisterAccountWarn).makeInvisible()
                } else {
                    view.findViewById<TextView>(R.id.fmRegisterAccountWarn).makeVisible()
                }
                if (StrUtils.isBlank(code) || code.length == 6) {
                    view.findViewById<TextView>(R.id.fmRegisterCodeWarn).makeInvisible()
                } else {
                    view.findViewById<TextView>(R.id.fmRegisterCodeWarn).makeVisible()
                }
                view.findViewById<Button>(R.id.fmRegisterSure).isEnabled = !StrUtils.isBlank(account) && !StrUtils.isBlank(code) && ActivityChecker.isPhone(_mActivity, account) && code.length == 6
                view.findViewById<Button>(R.id.fmRegisterSure).setOnClickListener {
                    onCheckSure(view)
                }
            }
        }
    }

    /**
     * Runs after the enter transition. It closes any keyboard carried over from the previous
     * screen, then fades in the title that onViewCreated made transparent.
     */
    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)
        KeyboardHelper.instance.hideKeyboard(_mActivity, view)
        view?.findViewById<ConstraintLayout>(R.id.fmRegisterTitleLayout)?.also {
            ViewAnimator.fadeSlideIn(it)
        }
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

    /**
     * Returning true marks the press as handled after replacing this screen with LoginFM. The
     * account-change modes post ChangeAccountClose and return false, which leaves the back press
     * to the default handling.
     */
    override fun onBackPressedSupport(): Boolean {
        when (type) {
            0, 1 -> startWithPop(LoginFM.newInstance())
            else -> {
                EventBusActivityScope.getDefault(_mActivity)
                        .post(Opera.ChangeAccountClose())
                return false
            }
        }
        return true
    }

    /**
     * KeyFM reports back under request code 3. On RESULT_OK the key is kept in both the field and
     * the arguments. Because the KeyFM launch copies the arguments, a later launch carries the key
     * either way. Any other result code returns to the login screen.
     */
    override fun onFragmentResult(requestCode: Int, resultCode: Int, data: Bundle) {
        super.onFragmentResult(requestCode, resultCode, data)
        when (requestCode) {
            3 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        val result = data.getString("bundle_default_key")
                        // A blank or missing key is stored as an empty string, so `key` holds a
                        // non-null value.
                        key = if (StrUtils.isBlank(result)) "" else result!!
                        arguments?.putString("bundle_default_key", key)
                    }
                    else -> {
                        startWithPop(LoginFM.newInstance())
                    }
                }
            }
        }
    }

    /**
     * The region picker returns a "country" parcelable. If it is absent, the previous region is
     * kept. The label is updated only while a view exists, but the field is set regardless.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            100 -> {
                when (resultCode) {
                    Activity.RESULT_OK -> {
                        data?.apply {
                            countryCode = getParcelableExtra<Friends>("country")
                            if (countryCode != null) {
                                view?.apply {
                                    findViewById<TextView>(R.id.fmRegisterPlace)
                                            ?.apply {
                                                text = countryCode!!.countryname
                                            }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Cancels the countdown so its callbacks stop with the view; a later view resumes it through
     * Code.onCheck. The watchers are detached because the lazy instances are reused by the next
     * view. Only modes 0, 1, 5 and 6 attached the account watcher. The EventBus unregistration
     * pairs with the registration in onCreate.
     */
    override fun onDestroyView() {
        counter?.cancel()
        when (type) {
            0, 1, 5, 6 -> {
                view?.findViewById<EditText>(R.id.fmRegisterAccount)?.removeTextChangedListener(accountWatcher)
            }
        }
        view?.findViewById<EditText>(R.id.fmRegisterCode)?.removeTextChangedListener(codeWatcher)
        EventBusActivityScope.getDefault(_mActivity)
                .unregister(this)
        super.onDestroyView()
    }

    /**
     * Reacts only when the keyboard is shown. It re-applies the guideline using the same min or
     * max choice per mode that onCreateView made.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRegisterFM(event: Opera.LoginKeyBoard) {
        if (event.show) {
            when (type) {
                0, 1, 5 -> {
                    setGuidelineEnd(false)
                }
                3, 4 -> {
                    setGuidelineEnd(true)
                }
                6 -> {
                    if (isAdded) {
                        // Mode 6 uses max on screens taller than 1920 pixels and min otherwise,
                        // matching its onCreateView branch.
                        setGuidelineEnd(resources.displayMetrics.heightPixels > 1920)
                    }
                }
            }
        }
    }

    /**
     * isMax keeps the guideline at least as far from the bottom as the larger of the keyboard
     * value and nowLength. Otherwise it takes the smaller. Example: a keyboard value of 700 and
     * nowLength of 500 give 700 with max and 500 with min.
     */
    private fun setGuidelineEnd(isMax: Boolean) {
        view?.findViewById<Guideline>(R.id.fmRegisterLine)
                ?.apply {
                    if (isMax) setGuidelineEnd(Math.max(OWN.own().onKeyBoard(), nowLength)) else setGuidelineEnd(Math.min(OWN.own().onKeyBoard(), nowLength))
                }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRegisterFM(event: Opera.RegisterLogout) {
        ViewUtil.Display.logout(_mActivity)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onRegisterFM(event: Opera.RegisterExist) {
        startWithPop(LoginFM.newInstance())
    }

    companion object Companion {
        /**
         * The bundle should carry bundle_default_register_type, which defaults to 0. Modes 3 and 4
         * also need bundle_default_account, or onCreate throws.
         */
        fun newInstance(bundle: Bundle): RegisterFM {
            return RegisterFM().apply {
                arguments = bundle
            }
        }
    }

    /**
     * Locates the user-agreement and privacy substrings inside the agreement sentence and styles
     * four ranges. Nothing is styled unless both are found past index 0. Example: with the user
     * term at 10 of length 6 and the privacy term at 20 of length 4, the prefix spans 0 to 9, the
     * terms span 10–16 and 20–24, and the single character 24–25 gets white text and the hidden
     * span. prefixEnd stops one character before the user term, so that character stays unstyled.
     */
    private fun onLinkSetting(ac: BaseAC): SpannableString {
        val text = ac.getString(R.string.fm_register_choose)
        val user = ac.getString(R.string.fm_register_user)
        val secret = ac.getString(R.string.fm_register_secret)
        val userIndex = text.indexOf(user)
        val userEndIndex = userIndex + user.length
        val secretIndex = text.indexOf(secret)
        val secretEndIndex = secretIndex + secret.length
        val prefixEnd = userIndex - 1
        val tailEnd = secretEndIndex + 1
        val spannableString = SpannableString(text)
        if (userIndex > 0 && secretIndex > 0) {
            spannableString.apply {
                setSpan(BackgroundColorSpan(ContextCompat.getColor(ac, R.color.white)), 0, prefixEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                // tapping the leading text toggles the agreement check box
                setSpan(object : ClickableSpan() {
                    // Toggling the box also fires its change listener, which recomputes the
                    // confirm button.
                    override fun onClick(widget: View) {
                        view?.findViewById<CheckBox>(R.id.fmRegisterCheck)
                                ?.apply {
                                    setChecked(!(view?.findViewById<CheckBox>(R.id.fmRegisterCheck)?.isChecked!!))
                                }
                    }

                    // Leaving the underline off keeps the tappable prefix looking like plain text.
                    override fun updateDrawState(ds: TextPaint) {
                        ds.isUnderlineText = false
                    }
                }, 0, prefixEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(BackgroundColorSpan(ContextCompat.getColor(ac, R.color.white)), userIndex, userEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(ContextCompat.getColor(ac, R.color.default_text_choose)), userIndex, userEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(RegisterFMUserAgreementSpan(ac), userIndex, userEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(BackgroundColorSpan(ContextCompat.getColor(ac, R.color.white)), secretIndex, secretEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(ContextCompat.getColor(ac, R.color.default_text_choose)), secretIndex, secretEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(RegisterFMPrivacyPolicySpan(ac), secretIndex, secretEndIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(BackgroundColorSpan(ContextCompat.getColor(ac, R.color.white)), secretEndIndex, tailEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(ForegroundColorSpan(ContextCompat.getColor(ac, R.color.white)), secretEndIndex, tailEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                setSpan(RegisterFMHiddenTextSpan(), secretEndIndex, tailEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
            }
        }
        return spannableString
    }

    /**
     * Keeps the fragment's `account` in sync and updates the buttons on each edit, for modes 0, 1,
     * 5 and 6 only. Each edit hides the account warning. A blank account disables both send and
     * confirm. Otherwise send follows isCounting, and confirm only needs a non-blank code. The
     * format and length checks wait for onCheckSure, so "abc" with code "1" enables confirm, and
     * pressing it in mode 0 shows the account warning and disables the button.
     */
    class AccountWatcher(private val fm: RegisterFM) : TextWatcher {
        private lateinit var view: View

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable?) {
            // Modes 3 and 4 never attach this watcher. The guard keeps the fragment's account
            // unchanged if one is attached anyway.
            when (fm.type) {
                0, 1, 5, 6 -> {
                    val account = s.toString()
                    view.findViewById<TextView>(R.id.fmRegisterAccountWarn).makeInvisible()
                    when {
                        StrUtils.isBlank(account) -> {
                            fm.account = ""
                            view.findViewById<ImageView>(R.id.fmRegisterAccountDelete).makeGone()
                            view.findViewById<TextView>(R.id.fmRegisterTime).isEnabled = false
                            view.findViewById<Button>(R.id.fmRegisterSure).isEnabled = false
                        }
                        else -> {
                            view.findViewById<ImageView>(R.id.fmRegisterAccountDelete).makeVisible()
                            fm.account = account
                            when (fm.type) {
                                0, 1, 5, 6 -> {
                                    view.findViewById<TextView>(R.id.fmRegisterTime).isEnabled = !fm.isCounting
                                    view.findViewById<Button>(R.id.fmRegisterSure).isEnabled =
                                            !StrUtils.isBlank(fm.code)
                                }
                            }
                        }
                    }
                }
            }
        }

        /**
         * Must be called before the watcher is added to a field, since afterTextChanged reads the
         * lateinit view.
         */
        fun setView(view: View) {
            this.view = view
        }
    }

    /**
     * Keeps the fragment's `code` in sync on each edit. A non-blank edit restarts a 5-second delay
     * after which the keyboard closes, and clearing the field cancels that delay. Confirm needs a
     * non-blank account in modes 0, 1, 5 and 6, and only a non-blank code in modes 3 and 4.
     * Example: typing six digits one second apart closes the keyboard 5 seconds after the last
     * digit.
     */
    class CodeWatcher(val fm: RegisterFM) : TextWatcher {
        private lateinit var view: View
        /**
         * Created on first use from afterTextChanged, so it binds to the thread delivering text
         * changes.
         */
        private val handler: Handler by lazy { Handler() }
        private val checkRunnable by lazy {
            Runnable {
                KeyboardHelper.instance.hideKeyboard(fm._mActivity, view)
            }
        }

        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

        }

        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {

        }

        override fun afterTextChanged(s: Editable?) {
            val code = s.toString()
            view.findViewById<TextView>(R.id.fmRegisterCodeWarn).makeInvisible()
            when {
                StrUtils.isBlank(code) -> {
                    fm.code = ""
                    view.findViewById<ImageView>(R.id.fmRegisterCodeDelete).makeGone()
                    view.findViewById<Button>(R.id.fmRegisterSure).isEnabled = false
                    // Removing the pending hide keeps a cleared field from closing the keyboard
                    // while the user starts over.
                    handler.removeCallbacks(checkRunnable)
                }
                else -> {
                    view.findViewById<ImageView>(R.id.fmRegisterCodeDelete).makeVisible()
                    fm.code = code
                    // Removing before posting means only the most recent edit's 5-second delay is
                    // pending.
                    handler.removeCallbacks(checkRunnable)
                    handler.postDelayed(checkRunnable, 5000L)
                    when (fm.type) {
                        0, 1, 5, 6 -> {
                            view.findViewById<Button>(R.id.fmRegisterSure).isEnabled = !StrUtils.isBlank(fm.account)
                        }
                        3, 4 -> {
                            view.findViewById<Button>(R.id.fmRegisterSure).isEnabled = true
                        }
                    }
                }
            }
        }

        fun setView(view: View) {
            this.view = view
        }
    }

    /**
     * Ticks once per second from the given duration. onTick shows the whole seconds left, and
     * onFinish clears isCounting, restores the send label and re-enables send under the same
     * per-mode rules as onNetTimeCount(false). It reaches the fragment's view through view?, so a
     * detached fragment skips the widget updates.
     */
    private class CodeCountdownTimer(private val fragment: RegisterFM, lastTime: Long) : CountDownTimer(lastTime, 1000L) {
        override fun onFinish() {
            fragment.isCounting = false
            fragment.view?.findViewById<TextView>(R.id.fmRegisterTime)
                    ?.apply {
                        text = fragment.getString(R.string.fm_register_send)
                    }
            when (fragment.type) {
                0, 1 -> {
                    fragment.view?.findViewById<TextView>(R.id.fmRegisterTime)
                            ?.apply {
                                isEnabled = !StrUtils.isBlank(fragment.account)
                                        && (ActivityChecker.isPhone(fragment._mActivity, fragment.account) || ActivityChecker.isEmail(fragment.account))
                            }
                }
                6 -> {
                    fragment.view?.findViewById<TextView>(R.id.fmRegisterTime)
                            ?.apply {
                                isEnabled = !StrUtils.isBlank(fragment.account)
                                        && (ActivityChecker.isEmail(fragment.account))
                            }
                }
                5 -> {
                    fragment.view?.findViewById<TextView>(R.id.fmRegisterTime)
                            ?.apply {
                                isEnabled = !StrUtils.isBlank(fragment.account)
                                        && (ActivityChecker.isPhone(fragment._mActivity, fragment.account))
                            }
                }
                3, 4 -> {
                    fragment.view?.findViewById<TextView>(R.id.fmRegisterTime)
                            ?.apply {
                                isEnabled = true
                            }
                }
            }
        }

        override fun onTick(millisUntilFinished: Long) {
            fragment.view?.findViewById<TextView>(R.id.fmRegisterTime)
                    ?.apply {
                        // Integer division drops the remainder: 59,500 ms left shows as "59", and
                        // 999 ms shows as "0".
                        text = String.format(fragment.getString(R.string.fm_register_time), (millisUntilFinished / 1000).toInt().toString())
                    }
        }
    }

    /**
     * Cancels any earlier timer, marks a send in progress and disables the button. onCheckTime
     * passes exactly 60000 for a user's press, which starts the network chain in onSend; the
     * 60-second timer only starts once GET_CODE returns "0". Any other value is treated as time
     * left from Code.onCheck and starts the timer at once. For example, 42000 shows "42" and runs
     * for 42 seconds.
     */
    private fun onTimeCount(time: Long) {
        counter?.cancel()
        isCounting = true
        view?.findViewById<TextView>(R.id.fmRegisterTime)
                ?.apply {
                    isEnabled = false
                }
        if (time == 60000L) {
            onSend()
        } else {
            view?.findViewById<TextView>(R.id.fmRegisterTime)
                    ?.apply {
                        text = String.format(getString(R.string.fm_register_time), (time / 1000).toInt().toString())
                    }
            counter = CodeCountdownTimer(this, time)
            counter!!.start()
        }
        KeyboardHelper.instance.hideKeyboard(_mActivity, view)
    }

    /**
     * On success, records the send with Code.onAdd, shows "60" and starts a 60-second timer, while
     * isCounting stays true from onTimeCount. On failure, clears isCounting, restores the send
     * label and enables send only for an account valid in this mode. For example, mode 5 holding
     * an email leaves send disabled.
     */
    private fun onNetTimeCount(ok: Boolean, verify: String = "") {
        if (ok) {
            com.misavan.own.md.db.Code.onAdd(account, code, verify, type)
            view?.findViewById<TextView>(R.id.fmRegisterTime)
                    ?.apply {
                        text = String.format(getString(R.string.fm_register_time), "60")
                    }
            // This replaces the reference without cancelling. onTimeCount has already cancelled
            // the previous timer at the start of this send.
            counter = CodeCountdownTimer(this, 60000L)
            counter!!.start()
        } else {
            isCounting = false
            view?.findViewById<TextView>(R.id.fmRegisterTime)
                    ?.apply {
                        text = getString(R.string.fm_register_send)
                    }
            when (type) {
                0, 1 -> {
                    view?.findViewById<TextView>(R.id.fmRegisterTime)?.isEnabled =
                            !StrUtils.isBlank(account) && (ActivityChecker.isPhone(_mActivity, account) || ActivityChecker.isEmail(account))
                }

                5 -> {
                    view?.findViewById<TextView>(R.id.fmRegisterTime)?.isEnabled =
                            !StrUtils.isBlank(account) && ActivityChecker.isPhone(_mActivity, account)
                }

                6 -> {
                    view?.findViewById<TextView>(R.id.fmRegisterTime)?.isEnabled =
                            !StrUtils.isBlank(account) && ActivityChecker.isEmail(account)
                }

                3, 4 -> {
                    view?.findViewById<TextView>(R.id.fmRegisterTime)?.isEnabled = true
                }
            }
        }
    }

    /**
     * Modes 0, 1, 5 and 6 first ask the server about the account, and the CHECK_ACCOUNT reply
     * decides whether onCode runs. Modes 3 and 4 already hold a known account and request the code
     * directly, with purpose 2 for the phone and 4 for the email.
     */
    private fun onSend() {
        when (type) {
            0, 1, 5, 6 -> {
                val params = HashMap<String, String>().apply {
                    put("email_phone", account)
                }
                val body = HashMap<String, String>().apply {
                    put("url", "https://user-api.example/user/checkaccount.html")
                }
                FormPostTask(registerHandler, CHECK_ACCOUNT).execute(body, params)
            }
            3 -> {
                onCode(2)
            }

            4 -> {
                onCode(4)
            }
        }
    }

    /**
     * Validates the account for the mode before a send begins. An invalid account shows the
     * warning and disables send. With no network, only a toast appears, and because onTimeCount is
     * not reached, isCounting is left unchanged. Modes 3 and 4 fall to the else branch, which
     * needs only a network.
     */
    private fun onCheckTime(view: View) {
        when (type) {
            0, 1 -> {
                if (ActivityChecker.isPhone(_mActivity, account) || ActivityChecker.isEmail(account)) {
                    if (ActivityChecker.isNetworkAvailable(_mActivity)) {
                        onTimeCount(60000L)
                    } else {
                        IoCtrl.showToast(_mActivity, getString(R.string.net_work_err))
                    }
                } else {
                    view.findViewById<TextView>(R.id.fmRegisterAccountWarn).makeVisible()
                    view.findViewById<TextView>(R.id.fmRegisterTime).isEnabled = false
                }
            }
            5 -> {
                if (ActivityChecker.isPhone(_mActivity, account)) {
                    if (ActivityChecker.isNetworkAvailable(_mActivity)) {
                        onTimeCount(60000L)
                    } else {
                        IoCtrl.showToast(_mActivity, getString(R.string.net_work_err))
                    }
                } else {
                    // The warning text is set again here because modes 5 and 6 share one warning
                    // view with different wording.
                    view.findViewById<TextView>(R.id.fmRegisterAccountWarn).textResource = R.string.fm_register_phone_account_warn
                    view.findViewById<TextView>(R.id.fmRegisterAccountWarn).makeVisible()
                    view.findViewById<TextView>(R.id.fmRegisterTime).isEnabled = false
                }
            }
            6 -> {
                if (ActivityChecker.isEmail(account)) {
                    if (ActivityChecker.isNetworkAvailable(_mActivity)) {
                        onTimeCount(60000L)
                    } else {
                        IoCtrl.showToast(_mActivity, getString(R.string.net_work_err))
                    }
                } else {
                    view.findViewById<TextView>(R.id.fmRegisterAccountWarn).textResource = R.string.fm_register_email_account_warn
                    view.findViewById<TextView>(R.id.fmRegisterAccountWarn).makeVisible()
                    view.findViewById<TextView>(R.id.fmRegisterTime).isEnabled = false
                }
            }
            else -> {
                if (ActivityChecker.isNetworkAvailable(_mActivity)) {
                    onTimeCount(60000L)
                } else {
                    IoCtrl.showToast(_mActivity, getString(R.string.net_work_err))
                }
            }
        }
    }

    /**
     * Final checks before the code is verified. The account format comes first, then a code length
     * of exactly 6, then the agreement box in mode 0 only. In modes 5 and 6, once a check has
     * succeeded, confirm goes straight to onChangeAccount with the keyboard closed and the
     * progress dialog shown. Example: mode 0 with a valid email, code "123456" and the box
     * unchecked shows fm_register_choose_warn and sends nothing.
     */
    private fun onCheckSure(view: View) {
        when (type) {
            0 -> {
                if (ActivityChecker.isPhone(_mActivity, account) || ActivityChecker.isEmail(account)) {
                    if (code.length == 6) {
                        if (view.findViewById<CheckBox>(R.id.fmRegisterCheck).isChecked) {
                            onCheckCode()
                        } else {
                            IoCtrl.showWarning(_mActivity, getString(R.string.fm_register_choose_warn))
                        }
                    } else {
                        view.findViewById<TextView>(R.id.fmRegisterCodeWarn).makeVisible()
                        view.findViewById<Button>(R.id.fmRegisterSure).isEnabled = false
                    }
                } else {
                    view.findViewById<TextView>(R.id.fmRegisterAccountWarn).makeVisible()
                    view.findViewById<Button>(R.id.fmRegisterSure).isEnabled = false
                }
            }

            1 -> {
                if (ActivityChecker.isPhone(_mActivity, account) || ActivityChecker.isEmail(account)) {
                    if (code.length == 6) {
                        onCheckCode()
                    } else {
                        view.findViewById<TextView>(R.id.fmRegisterCodeWarn).makeVisible()
                        view.findViewById<Button>(R.id.fmRegisterSure).isEnabled = false
                    }
                } else {
                    view.findViewById<TextView>(R.id.fmRegisterAccountWarn).makeVisible()
                    view.findViewById<Button>(R.id.fmRegisterSure).isEnabled = false
                }
            }

            5 -> {
                if (ActivityChecker.isPhone(_mActivity, account)) {
                    if (code.length == 6) {
                        if (isCheck) {
                            KeyboardHelper.instance.hideKeyboard(_mActivity, view)
                            // The dialog shown here is dismissed by the CHANGE_ACCOUNT branch of
                            // registerHandler.
                            DialogHelper.show(_mActivity)
                            onChangeAccount()
                        } else {
                            onCheckCode()
                        }
                    } else {
                        view.findViewById<TextView>(R.id.fmRegisterCodeWarn).makeVisible()
                        view.findViewById<Button>(R.id.fmRegisterSure).isEnabled = false
                    }
                } else {
                    view.findViewById<TextView>(R.id.fmRegisterAccountWarn).textResource = R.string.fm_register_phone_account_warn
                    view.findViewById<TextView>(R.id.fmRegisterAccountWarn).makeVisible()
                    view.findViewById<Button>(R.id.fmRegisterSure).isEnabled = false
                }
            }

            6 -> {
                if (ActivityChecker.isEmail(account)) {
                    if (code.length == 6) {
                        if (isCheck) {
                            KeyboardHelper.instance.hideKeyboard(_mActivity, view)
                            DialogHelper.show(_mActivity)
                            onChangeAccount()
                        } else {
                            onCheckCode()
                        }
                    } else {
                        view.findViewById<TextView>(R.id.fmRegisterCodeWarn).makeVisible()
                        view.findViewById<Button>(R.id.fmRegisterSure).isEnabled = false
                    }
                } else {
                    view.findViewById<TextView>(R.id.fmRegisterAccountWarn).textResource = R.string.fm_register_email_account_warn
                    view.findViewById<TextView>(R.id.fmRegisterAccountWarn).makeVisible()
                    view.findViewById<Button>(R.id.fmRegisterSure).isEnabled = false
                }
            }

            else -> {
                // Modes 3 and 4 have no editable account, so only the code length is checked.
                if (code.length == 6) {
                    onCheckCode()
                } else {
                    view.findViewById<TextView>(R.id.fmRegisterCodeWarn).makeVisible()
                    view.findViewById<Button>(R.id.fmRegisterSure).isEnabled = false
                }
            }
        }
    }

    /**
     * Closes the keyboard and shows the progress dialog, which the CHECK_CODE branch dismisses.
     * The form carries the app's package name as appkey and the typed code. The sid header comes
     * from Code.onVerify for the current account and mode, pairing with what onNetTimeCount(true)
     * stored through Code.onAdd.
     */
    private fun onCheckCode() {
        KeyboardHelper.instance.hideKeyboard(_mActivity, view)
        DialogHelper.show(_mActivity)
        val params = HashMap<String, String>().apply {
            put("appkey", _mActivity.packageName)
            put("secret", "YOUR_APP_SECRET")
            put("vfcode", code)
        }
        val body = HashMap<String, String>().apply {
            put("url", "https://user-api.example/user/check_vfcode.html")
        }
        val header = HashMap<String, String>().apply {
            put("sid", com.misavan.own.md.db.Code.onVerify(account, type))
        }
        FormPostTask(registerHandler, CHECK_CODE)
                .execute(body, params, header)
    }

    /**
     * The `type` parameter is the code purpose sent to the server, while `this.type` is the screen
     * mode. A phone account takes its region from countryCode first, then from Prefs keyed by the
     * account string itself. If neither exists, mode 3 sends an empty countryCode, and every other
     * mode aborts, resets the send button and asks for a region. Any other account is sent without
     * a countryCode field.
     */
    private fun onCode(type: Int) {
        when {
            ActivityChecker.isPhone(_mActivity, account) -> {
                when (countryCode) {
                    null -> {
                        val place = Prefs.getString(account, "")
                        when {
                            StrUtils.isBlank(place) -> {
                                when (this.type) {
                                    // Mode 3 never calls onLanguage, so countryCode is null unless
                                    // a picker result arrived. This branch lets the request go out
                                    // with an empty region.
                                    3 -> {
                                        val params = HashMap<String, String>().apply {
                                            put("email_phone", account)
                                            put("type", type.toString())
                                            put("countryCode", "")
                                            put("lang", LocaleUtil.getLanguageTag())
                                        }
                                        val body = HashMap<String, String>().apply {
                                            put("url", "https://user-api.example/user/getvfcode.html")
                                        }
                                        FormPostTask(registerHandler, GET_CODE).execute(body, params)
                                    }
                                    else -> {
                                        onNetTimeCount(false)
                                        IoCtrl.showToast(_mActivity, getString(R.string.register_country_tip))
                                    }
                                }
                            }
                            else -> {
                                val params = HashMap<String, String>().apply {
                                    put("email_phone", account)
                                    put("type", type.toString())
                                    put("countryCode", place)
                                    put("lang", LocaleUtil.getLanguageTag())
                                }
                                val body = HashMap<String, String>().apply {
                                    put("url", "https://user-api.example/user/getvfcode.html")
                                }
                                FormPostTask(registerHandler, GET_CODE).execute(body, params)
                            }
                        }
                    }
                    else -> {
                        val params = HashMap<String, String>().apply {
                            put("email_phone", account)
                            put("type", type.toString())
                            put("countryCode", countryCode!!.servercode)
                            put("lang", LocaleUtil.getLanguageTag())
                        }
                        val body = HashMap<String, String>().apply {
                            put("url", "https://user-api.example/user/getvfcode.html")
                        }
                        FormPostTask(registerHandler, GET_CODE).execute(body, params)
                    }
                }
            }
            else -> {
                val params = HashMap<String, String>().apply {
                    put("email_phone", account)
                    put("type", type.toString())
                    put("lang", LocaleUtil.getLanguageTag())
                }
                val body = HashMap<String, String>().apply {
                    put("url", "https://user-api.example/user/getvfcode.html")
                }
                FormPostTask(registerHandler, GET_CODE).execute(body, params)
            }
        }
    }

    /**
     * The token comes from Prefs. Mode 5 adds the account as "phone" and posts to the phone-change
     * endpoint. Every other mode adds it as "email" and posts to the email-change endpoint. The
     * params map is filled inside the body block, so both maps are complete before execute.
     */
    private fun onChangeAccount() {
        val params = HashMap<String, String>().apply {
            put("token", Prefs.getString("token", ""))
        }
        val body = HashMap<String, String>().apply {
            if (type == 5) {
                params["phone"] = account
                put("url", "https://user-api.example/user/modphone.html")
            } else {
                params["email"] = account
                put("url", "https://user-api.example/user/modemail.html")
            }
        }
        FormPostTask(registerHandler, CHANGE_ACCOUNT).execute(body, params)
    }

    /**
     * Turns LocaleUtil.getRegionCode() values 0 through 4 into a region entry. The label for 0
     * comes from a string resource, and the other labels are literal text. Any other value keeps
     * the current countryCode, which must then be non-null for the label line below, because `!!`
     * throws otherwise.
     */
    private fun onLanguage(view: View) {
        countryCode = when (LocaleUtil.getRegionCode()) {
            0 -> {
                Friends("86", "CN", getString(R.string.fm_register_place_hint))
            }

            1 -> {
                Friends("852", "HK", "中國香港")
            }

            2 -> {
                Friends("853", "MO", "中國澳门")
            }

            3 -> {
                Friends("886", "TW", "中國台湾")
            }
            4 -> {
                Friends("1", "US", "United States")
            }
            else -> countryCode
        }
        view.findViewById<TextView>(R.id.fmRegisterPlace).text = countryCode!!.countryname
    }
}
