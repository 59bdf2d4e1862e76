/*
 * Runs a password screen in three modes set by "bundle_default_key_type": type 0 registers and
 * then logs in, type 1 sends a new password with a stored token, and type 2 also asks for the old
 * password. Three TextWatchers copy the fields into oldKey, onceKey and twiceKey and enable the
 * confirm button, whose click runs onCheckAll, which calls onSure only when every check passes.
 * onSure shows a loading dialog and posts a form request. The reply returns to keyHandler as a
 * Message, and its JSON status decides what is stored in Prefs, toasted, popped or posted on the
 * event bus.
 */
package com.misavan.hapseemate.fm.other

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Guideline
import com.google.gson.Gson
import com.google.gson.JsonParseException
import com.google.gson.reflect.TypeToken
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.dialog.SureDialog
import com.misavan.hapseemate.ui.other.BaseFM
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.OWN
import com.misavan.own.app.Opera
import com.misavan.own.box.DebugLog
import com.misavan.own.box.DialogHelper
import com.misavan.own.box.IoCtrl
import com.misavan.own.box.KeyboardHelper
import com.misavan.own.box.Prefs
import com.misavan.own.box.StrUtils
import com.misavan.own.box.ViewAnimator
import com.misavan.own.box.ViewUtil
import com.misavan.own.box.isLetterNumber
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeInvisible
import com.misavan.own.box.log.makeVisible
import com.misavan.own.md.db.Code
import com.misavan.own.md.old.GsonResultBean
import com.misavan.own.md.old.UserInfo
import com.misavan.own.net2.AesCipher
import com.misavan.own.net2.FormPostTask
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.dimen
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.textResource

class KeyFM: BaseFM() {

    /**
     * Guideline end offset in pixels, taken in onCreateView from a dimen chosen by mode and screen
     * height. onKeyFM(Opera.LoginKeyBoard) reuses it later as the bound against the reported
     * keyboard value.
     */
    private var nowLength = 0
    /**
     * Mode read in onCreate. Types 0 and 1 show only the two new-password fields, and type 2 also
     * shows the old-password field. Every when(type) below branches on these three values.
     */
    private var type = 0
    /**
     * REGISTER, LOGIN and CHANGE_KEY are Message.what codes for keyHandler, not values of type.
     * LOGIN equals 2, the same number as the type-2 mode, so the two sets must not be compared
     * with each other.
     */
    private val REGISTER = 1
    private val LOGIN = 2
    private val CHANGE_KEY = 3
    /**
     * Sent with every request. onCreate requires it in the arguments for all types and throws
     * through !! when it is missing.
     */
    private var account = ""
    /**
     * Read from "bundle_default_code" for types other than 2, and sent as vfcode only by the
     * type-0 request.
     */
    private var code = ""
    /**
     * oldKey, onceKey and twiceKey hold the current text of the three fields. The watchers write
     * them, and blank text becomes an empty string. onCheckAll and onSure read these fields
     * instead of the EditTexts.
     */
    private var oldKey = ""
    private var onceKey = ""
    private var twiceKey = ""
    /**
     * Type 2 only. This is the stored password in its encrypted form. onCheckAll compares it with
     * AesCipher.encryptSecondary(oldKey), and onSure sends it unchanged as oldp. An empty value
     * skips the local comparison.
     */
    private var checkKey = ""
    /**
     * Copied from "bundle_default_place" when not blank. Nothing else in this class reads it.
     */
    private var place = ""
    /**
     * Built lazily, so each watcher exists once per fragment. onViewCreated adds that same
     * instance and onDestroyView removes it, and removeTextChangedListener needs the identical
     * object.
     */
    private val oldWatcher: OldKeyWatcher by lazy { OldKeyWatcher(this) }
    private val onceWatcher: OnceKeyWatcher by lazy { OnceKeyWatcher(this) }
    private val twiceWatcher: TwiceKeyWatcher by lazy { TwiceKeyWatcher(this) }

    companion object {
        /**
         * Attaches the bundle as arguments. onCreate reads the type and account from it, then, by
         * type, the key, code and place entries.
         */
        fun create(bundle: Bundle): KeyFM {
            val fm = KeyFM()
            fm.arguments = bundle
            return fm
        }
    }

    /**
     * Receives the replies of the FormPostTask requests started in onSure and in the REGISTER
     * branch. msg.what tells which request it was, and msg.obj holds the JSON text, or null when
     * nothing came back. Handler() with no looper binds to the thread that constructs the
     * fragment. Branches that end a flow dismiss the loading dialog shown by onSure.
     */
    private val keyHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            when (msg.what) {
                CHANGE_KEY -> {
                    if (msg.obj != null) {
                        // A reply that is not valid JSON for GsonResultBean ends with a sys_err
                        // toast. The return leaves handleMessage, so super.handleMessage is
                        // skipped for this message.
                        val jsonBean: GsonResultBean<String> = try {
                            Gson().fromJson(msg.obj.toString(), object : TypeToken<GsonResultBean<String>>() {}.type)
                        } catch (e: JsonParseException) {
                            DialogHelper.dismissLoading()
                            IoCtrl.showToast(_mActivity, getString(R.string.sys_err))
                            return
                        }
                        // Status "0" is success, and each negative status maps to its own toast. A
                        // status not listed here matches no branch.
                        when (jsonBean.status) {
                            "0" -> {
                                if (jsonBean.data != null) {
                                    // A token in the reply replaces the stored one. Without data,
                                    // the previous token stays in Prefs.
                                    Prefs.putString3("token", jsonBean.data as String)
                                }
                                // Stores the new password in the same encrypted form that onSure
                                // sent for it.
                                Prefs.putString3("user_pwd", AesCipher.encryptSecondary(onceKey))
                                // Branches on the screen mode, not on a message code. Type 1
                                // returns to the previous screen and type 2 shows a confirmation
                                // dialog. Type 0 never sends CHANGE_KEY, so it has no case here.
                                when (type) {
                                    1 -> {
                                        IoCtrl.showToast(_mActivity, getString(R.string.pwd_change_succes))
                                        DialogHelper.dismissLoading()
                                        // Writes "ic" under "loignUse", the same value the
                                        // REGISTER success branch writes.
                                        Prefs.putString3("loignUse", "ic")
                                        try {
                                            DebugLog.log("------01010101")
                                            // Result code 0 with a copy of the arguments reports
                                            // the password as set to the caller. An exception
                                            // thrown while setting the result or popping is
                                            // printed and swallowed, so the handler keeps running.
                                            setFragmentResult(0, Bundle(arguments))
                                            pop()
                                            DebugLog.log("------11111111")
                                        } catch (e: Exception) {
                                            e.printStackTrace()
                                        }
                                    }
                                    2 -> {
                                        DialogHelper.dismissLoading()
                                        // The dialog carries Opera.KeyDialog.
                                        // onKeyFM(Opera.KeyDialog) is the subscriber that, for
                                        // type 2, posts AccountRefresh and closes this screen.
                                        SureDialog(
                                            _mActivity, 0, R.string.host_setting_success,
                                            0, -1, Opera.KeyDialog()
                                        )
                                    }
                                }
                            }
                            "-2" -> {
                                DialogHelper.dismissLoading()
                                IoCtrl.showToast(_mActivity, getString(R.string.email_or_phone_invalid))
                            }
                            "-3" -> {
                                // Type 2 posts CameraDisConnect and shows a dialog carrying
                                // Opera.KeyLogout, which onKeyFM(Opera.KeyLogout) handles by
                                // logging out. Other types show a failure toast.
                                if (type == 2) {
                                    DialogHelper.dismissLoading()
                                    EventBusHolder.of(_mActivity).post(Opera.CameraDisConnect())
                                    SureDialog(
                                        _mActivity,
                                        R.string.dialog_hint,
                                        R.string.message,
                                        0,
                                        0,
                                        Opera.KeyLogout()
                                    )
                                } else {
                                    DialogHelper.dismissLoading()
                                    IoCtrl.showToast(_mActivity, getString(R.string.update_pwd_fail_please_try_again_later))
                                }
                            }
                            "-4" -> {
                                DialogHelper.dismissLoading()
                                IoCtrl.showToast(_mActivity, getString(R.string.not_login))
                            }
                            "-5" -> {
                                DialogHelper.dismissLoading()
                                IoCtrl.showToast(_mActivity, getString(R.string.old_pwd_error))
                            }
                            "-6" -> {
                                DialogHelper.dismissLoading()
                                IoCtrl.showToast(
                                    _mActivity,
                                    getString(R.string.the_new_password_or_the_old_password_is_empty)
                                )
                            }
                            "-7" -> {
                                DialogHelper.dismissLoading()
                                IoCtrl.showToast(_mActivity, getString(R.string.host_setting_pwd_rule))
                            }
                            "-8" -> {
                                DialogHelper.dismissLoading()
                                IoCtrl.showToast(_mActivity, getString(R.string.update_pwd_fail_please_try_again_later))
                            }
                            "-9" -> {
                                DialogHelper.dismissLoading()
                                IoCtrl.showToast(_mActivity, getString(R.string.update_token_failed))
                            }
                        }
                    } else {
                        // A null msg.obj means no reply text. CHANGE_KEY and LOGIN show
                        // http_request_failed in that case, while REGISTER shows net_work_err.
                        DialogHelper.dismissLoading()
                        IoCtrl.showToast(_mActivity, getString(R.string.http_request_failed))
                    }
                }
                REGISTER -> {
                    if (msg.obj != null) {
                        val jsonBean: GsonResultBean<String> = try {
                            Gson().fromJson(msg.obj.toString(), object : TypeToken<GsonResultBean<String>>() {}.type)
                        } catch (e: JsonParseException) {
                            DialogHelper.dismissLoading()
                            IoCtrl.showToast(_mActivity, getString(R.string.sys_err))
                            return
                        }
                        when (jsonBean.status) {
                            "0" -> {
                                // Registration succeeded. The loading dialog stays up, and a LOGIN
                                // request goes out at once with the same account and encrypted
                                // password. Its reply lands in the LOGIN branch below, which
                                // dismisses the dialog.
                                IoCtrl.showToast(_mActivity, getString(R.string.fm_key_tips))
                                Prefs.putString3("loignUse", "ic")
                                val params = HashMap<String, String>()
                                params["appkey"] = _mActivity.packageName
                                params["secret"] = "YOUR_APP_SECRET"
                                params["name"] = account
                                params["pwd"] = AesCipher.encryptSecondary(onceKey)
                                val sendHead = HashMap<String, String>()
                                sendHead["url"] = "https://user.service.example/user/login.html"
                                // Inside the anonymous Handler, this refers to keyHandler itself,
                                // so the LOGIN reply comes back to this same handleMessage.
                                FormPostTask(this, LOGIN).execute(sendHead, params)
                            }
                            "-2" -> {
                                DialogHelper.dismissLoading()
                                IoCtrl.showToast(_mActivity, getString(R.string.verification_code_overdue))
                            }
                            "-3" -> {
                                DialogHelper.dismissLoading()
                                IoCtrl.showToast(_mActivity, getString(R.string.verification_code_invalid))
                            }
                            "-4" -> {
                                DialogHelper.dismissLoading()
                                IoCtrl.showToast(_mActivity, getString(R.string.user_name_invalid))
                            }
                            "-5" -> {
                                DialogHelper.dismissLoading()
                                IoCtrl.showToast(_mActivity, getString(R.string.password_invalid))
                            }
                            "-6" -> {
                                DialogHelper.dismissLoading()
                                IoCtrl.showToast(_mActivity, getString(R.string.email_invalid))
                            }
                            "-7" -> {
                                DialogHelper.dismissLoading()
                                IoCtrl.showToast(_mActivity, getString(R.string.phone_is_invalid))
                            }
                        }
                    } else {
                        DialogHelper.dismissLoading()
                        IoCtrl.showToast(_mActivity, getString(R.string.net_work_err))
                    }
                }
                LOGIN -> {
                    if (msg.obj != null) {
                        val jsonBean: GsonResultBean<UserInfo> = try {
                            Gson().fromJson(msg.obj.toString(), object : TypeToken<GsonResultBean<UserInfo>>() {}.type)
                        } catch (e: JsonParseException) {
                            DialogHelper.dismissLoading()
                            IoCtrl.showToast(_mActivity, getString(R.string.sys_err))
                            return
                        }
                        when (jsonBean.status) {
                            "0" -> {
                                // Only status "0" is read as carrying a UserInfo. Null fields are
                                // not written, so whatever Prefs already held under those keys
                                // stays unchanged.
                                val param = jsonBean.data as UserInfo
                                // userID is set in memory and also stored as text under "user_id".
                                OWN.own().userID = param.id
                                Prefs.putString3("user_id", param.id.toString())
                                if (param.phone != null) {
                                    Prefs.putString3("user_phone", param.phone!!)
                                }
                                if (param.email != null) {
                                    Prefs.putString3("user_email", param.email!!)
                                }
                                if (param.pwd != null) {
                                    Prefs.putString3("user_pwd", param.pwd!!)
                                }
                                if (param.token != null) {
                                    Prefs.putString3("token", param.token!!)
                                }
                                // Marks the app as logged in, clears needLogin and posts LoginSure
                                // on the activity's event bus. This fragment does not pop itself
                                // here.
                                ViewUtil.Display.setLoginState(true)
                                ViewUtil.needLogin = false
                                DialogHelper.dismissLoading()
                                EventBusHolder.of(_mActivity).post(Opera.LoginSure())
                            }
                            "-2" -> {
                                DialogHelper.dismissLoading()
                                IoCtrl.showToast(_mActivity, getString(R.string.user_name_or_password_invalid))
                            }
                            else -> {
                                // Any status other than "0" and "-2", including values not known
                                // here, shows login_failed.
                                DialogHelper.dismissLoading()
                                IoCtrl.showToast(_mActivity, getString(R.string.login_failed))
                            }
                        }
                    } else {
                        DialogHelper.dismissLoading()
                        IoCtrl.showToast(_mActivity, getString(R.string.http_request_failed))
                    }
                }
            }
            // Reached after every branch except the three early returns on JSON parse errors.
            super.handleMessage(msg)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        // Registers for event-bus events before reading arguments, so the subscribers below can
        // fire as soon as the fragment exists. arguments!! throws if no bundle was attached.
        super.onCreate(savedInstanceState)
        EventBusHolder.of(_mActivity).register(this@KeyFM)
        val mBundle = arguments
        // getInt returns 0 when the key is absent, which selects the type-0 flow.
        type = mBundle!!.getInt("bundle_default_key_type")
        when (type) {
            2 -> {
                // Type 2 needs both the account and the stored key in the bundle. A missing value
                // throws on !!.
                account = mBundle.getString("bundle_default_account")!!
                checkKey = mBundle.getString("bundle_default_key")!!
            }
            else -> {
                account = mBundle.getString("bundle_default_account")!!
                code = mBundle.getString("bundle_default_code")!!
                // A non-blank key prefills both onceKey and twiceKey, so the two fields start out
                // matching. onViewCreated writes it into both EditTexts.
                val key = mBundle.getString("bundle_default_key")
                if (!StrUtils.isBlank(key)) {
                    onceKey = key!!
                    twiceKey = onceKey
                }
                val place = mBundle.getString("bundle_default_place")
                if (!StrUtils.isBlank(place)) {
                    // The local val shadows the field, so this.place is needed for the assignment.
                    this.place = place!!
                }
            }
        }

    }

    /**
     * Sets the fmKeyLine guideline's distance from the bottom. nowLength comes from a dimen chosen
     * by mode and by whether the screen is taller than 1920 pixels. OWN.own().onKeyBoard() is
     * combined with it unless it returns -1, in which case nowLength is used alone. Example: with
     * a keyboard value of 800 and nowLength 600, a tall type-0 screen gets 800 and a shorter one
     * gets 600.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fm_key, container, false)
        when(type) {
            0 -> {
                // isAdded guards the resources lookup, which needs an attached fragment. When the
                // fragment is not added, the guideline keeps its layout value and nowLength stays
                // 0.
                if (isAdded) {
                    if (resources.displayMetrics.heightPixels > 1920) {
                        nowLength = rootView.context.dimen(R.dimen.fm_key_keyboard_register)
                        if (OWN.own().onKeyBoard() == -1) {
                            rootView.findViewById<Guideline>(R.id.fmKeyLine).setGuidelineEnd(nowLength)
                        } else {
                            // Tall screens: the offset never drops below nowLength and rises to
                            // the keyboard value when that is larger.
                            rootView.findViewById<Guideline>(R.id.fmKeyLine).setGuidelineEnd(Math.max(OWN.own().onKeyBoard(), nowLength))
                        }
                    } else {
                        nowLength = rootView.context.dimen(R.dimen.fm_key_keyboard_register_old)
                        if (OWN.own().onKeyBoard() == -1) {
                            rootView.findViewById<Guideline>(R.id.fmKeyLine).setGuidelineEnd(nowLength)
                        } else {
                            // Shorter screens: the keyboard value can only lower the offset below
                            // nowLength, never raise it.
                            rootView.findViewById<Guideline>(R.id.fmKeyLine).setGuidelineEnd(Math.min(OWN.own().onKeyBoard(), nowLength))
                        }
                    }
                }
            }
            1 -> {
                if (isAdded) {
                    if (resources.displayMetrics.heightPixels > 1920) {
                        nowLength = rootView.context.dimen(R.dimen.fm_key_keyboard_forget)
                        if (OWN.own().onKeyBoard() == -1) {
                            rootView.findViewById<Guideline>(R.id.fmKeyLine).setGuidelineEnd(nowLength)
                        } else {
                            rootView.findViewById<Guideline>(R.id.fmKeyLine).setGuidelineEnd(Math.max(OWN.own().onKeyBoard(), nowLength))
                        }
                    } else {
                        nowLength = rootView.context.dimen(R.dimen.fm_key_keyboard_forget_old)
                        if (OWN.own().onKeyBoard() == -1) {
                            rootView.findViewById<Guideline>(R.id.fmKeyLine).setGuidelineEnd(nowLength)
                        } else {
                            rootView.findViewById<Guideline>(R.id.fmKeyLine).setGuidelineEnd(Math.min(OWN.own().onKeyBoard(), nowLength))
                        }
                    }
                }
            }
            // Type 2 uses the screen height only to pick the dimen. The min rule below applies at
            // both heights.
            2 -> {
                if (isAdded) {
                    if (resources.displayMetrics.heightPixels > 1920) {
                        nowLength = rootView.context.dimen(R.dimen.fm_key_keyboard_setting)
                    } else {
                        nowLength = rootView.context.dimen(R.dimen.fm_key_keyboard_setting_old)
                    }
                    if (OWN.own().onKeyBoard() == -1) {
                        rootView.findViewById<Guideline>(R.id.fmKeyLine).setGuidelineEnd(nowLength)
                    } else {
                        rootView.findViewById<Guideline>(R.id.fmKeyLine).setGuidelineEnd(Math.min(OWN.own().onKeyBoard(), nowLength))
                    }
                }
            }
        }
        return rootView
    }

    override fun onViewCreated(rootView: View, savedInstanceState: Bundle?) {
        // Sets up the fields for the current mode. The title starts fully transparent so
        // onEnterAnimationEnd can fade it in. In every branch, bindView runs before
        // addTextChangedListener, because the watchers touch their lateinit view on the first text
        // change and would throw if it were unset.
        rootView.findViewById<LinearLayout>(R.id.fmKeyTitleLayout).alpha = 0F
        // Taps on the root view hide the keyboard through KeyboardHelper.
        KeyboardHelper.setHideKeyboardOnClick(_mActivity, rootView)
        when (type) {
            0 -> {
                // Types 0 and 1 hide the old-password title, row and warning. oldWatcher is never
                // bound in these modes, so oldKey stays empty.
                rootView.findViewById<TextView>(R.id.fmKeyOldTitle).makeGone()
                rootView.findViewById<ConstraintLayout>(R.id.fmKeyOldLayout).makeGone()
                rootView.findViewById<TextView>(R.id.fmKeyOldWarn).makeGone()
                rootView.findViewById<ImageView>(R.id.fmKeyBack).setOnClickListener {
                    // Returns a copy of the arguments with result code -1. The key goes back only
                    // when it is non-blank, equal in both fields and passes isLetterNumber();
                    // otherwise an empty string is sent, so the caller can prefill the entry next
                    // time.
                    val bundle = Bundle(arguments)
                    bundle.putString(
                        "bundle_default_key",
                        if (!StrUtils.isBlank(onceKey) && onceKey == twiceKey && onceKey.isLetterNumber()) onceKey else ""
                    )
                    setFragmentResult(-1, bundle)
                    pop()
                }
                onceWatcher.bindView(rootView)
                twiceWatcher.bindView(rootView)
                rootView.findViewById<EditText>(R.id.fmKeyOnce).addTextChangedListener(onceWatcher)
                rootView.findViewById<EditText>(R.id.fmKeyTwice).addTextChangedListener(twiceWatcher)
                // 6 = EditorInfo.IME_ACTION_DONE
                rootView.findViewById<EditText>(R.id.fmKeyOnce).setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == 6 && !StrUtils.isBlank(onceKey)) {
                        // Done on the first field moves focus to the second only when the first
                        // holds text. The listener returns true either way, so the action is
                        // always consumed.
                        rootView.findViewById<EditText>(R.id.fmKeyTwice).requestFocus()
                        StrUtils.moveCursorToEnd(rootView.findViewById<EditText>(R.id.fmKeyTwice))
                    }
                    true
                }
                rootView.findViewById<EditText>(R.id.fmKeyTwice).setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == 6 && !StrUtils.isBlank(twiceKey)) {
                        // Done on the second field hides the keyboard only when that field holds
                        // text.
                        KeyboardHelper.hideKeyboard(_mActivity, rootView)
                    }
                    true
                }
                // The icons follow the prefilled key. With a key present, the confirm button also
                // starts enabled.
                if (StrUtils.isBlank(onceKey)) {
                    rootView.findViewById<ImageView>(R.id.fmKeyOnceEye).makeGone()
                    rootView.findViewById<ImageView>(R.id.fmKeyOnceDelete).makeGone()
                    rootView.findViewById<ImageView>(R.id.fmKeyTwiceEye).makeGone()
                    rootView.findViewById<ImageView>(R.id.fmKeyTwiceDelete).makeGone()
                } else {
                    rootView.findViewById<ImageView>(R.id.fmKeyOnceEye).makeVisible()
                    rootView.findViewById<ImageView>(R.id.fmKeyOnceDelete).makeVisible()
                    rootView.findViewById<ImageView>(R.id.fmKeyTwiceEye).makeVisible()
                    rootView.findViewById<ImageView>(R.id.fmKeyTwiceDelete).makeVisible()
                    rootView.findViewById<Button>(R.id.fmKeySure).isEnabled = true
                }
                rootView.findViewById<ImageView>(R.id.fmKeyOnceDelete).setOnClickListener {
                    rootView.findViewById<EditText>(R.id.fmKeyOnce).setText("")
                }
                rootView.findViewById<ImageView>(R.id.fmKeyTwiceDelete).setOnClickListener {
                    rootView.findViewById<EditText>(R.id.fmKeyTwice).setText("")
                }
                // 145 shows the password, 129 hides it
                rootView.findViewById<ImageView>(R.id.fmKeyOnceEye).setOnClickListener {
                    if (rootView.findViewById<EditText>(R.id.fmKeyOnce).inputType != 145) {
                        rootView.findViewById<ImageView>(R.id.fmKeyOnceEye).imageResource = R.mipmap.default_visible
                        rootView.findViewById<EditText>(R.id.fmKeyOnce).inputType = 145
                    } else {
                        rootView.findViewById<ImageView>(R.id.fmKeyOnceEye).imageResource = R.mipmap.default_gone
                        rootView.findViewById<EditText>(R.id.fmKeyOnce).inputType = 129
                    }
                    StrUtils.moveCursorToEnd(rootView.findViewById<EditText>(R.id.fmKeyOnce))
                }
                rootView.findViewById<ImageView>(R.id.fmKeyTwiceEye).setOnClickListener {
                    if (rootView.findViewById<EditText>(R.id.fmKeyTwice).inputType != 145) {
                        rootView.findViewById<ImageView>(R.id.fmKeyTwiceEye).imageResource = R.mipmap.default_visible
                        rootView.findViewById<EditText>(R.id.fmKeyTwice).inputType = 145
                    } else {
                        rootView.findViewById<ImageView>(R.id.fmKeyTwiceEye).imageResource = R.mipmap.default_gone
                        rootView.findViewById<EditText>(R.id.fmKeyTwice).inputType = 129
                    }
                    StrUtils.moveCursorToEnd(rootView.findViewById<EditText>(R.id.fmKeyTwice))
                    // Toggling the second field's visibility cancels the pending keyboard hide
                    // that twiceWatcher scheduled.
                    twiceWatcher.cancelHideKeyboard()
                }
                // Setting text after the watchers are attached runs afterTextChanged for both
                // fields. That rewrites onceKey and twiceKey from the EditTexts and updates the
                // icons and button. When the key is not blank, it also starts twiceWatcher's
                // delayed keyboard hide.
                rootView.findViewById<EditText>(R.id.fmKeyOnce).setText(onceKey)
                rootView.findViewById<EditText>(R.id.fmKeyTwice).setText(onceKey)
            }
            1 -> {
                // Type 1 differs from type 0 only in its title, field labels and button text. The
                // back button, watchers and prefill behave the same way.
                rootView.findViewById<TextView>(R.id.fmKeyOldTitle).makeGone()
                rootView.findViewById<ConstraintLayout>(R.id.fmKeyOldLayout).makeGone()
                rootView.findViewById<TextView>(R.id.fmKeyOldWarn).makeGone()
                rootView.findViewById<TextView>(R.id.fmKeyTitle).textResource = R.string.fm_key_new_title
                rootView.findViewById<TextView>(R.id.fmKeyOnceTitle).textResource = R.string.fm_key_new_once_title
                rootView.findViewById<TextView>(R.id.fmKeyTwiceTitle).textResource = R.string.fm_key_new_twice_title
                rootView.findViewById<Button>(R.id.fmKeySure).textResource = R.string.fm_key_new_sure
                rootView.findViewById<ImageView>(R.id.fmKeyBack).setOnClickListener {
                    val bundle = Bundle(arguments)
                    bundle.putString(
                        "bundle_default_key",
                        if (!StrUtils.isBlank(onceKey) && onceKey == twiceKey && onceKey.isLetterNumber()) onceKey else ""
                    )
                    setFragmentResult(-1, bundle)
                    pop()
                }
                onceWatcher.bindView(rootView)
                twiceWatcher.bindView(rootView)
                rootView.findViewById<EditText>(R.id.fmKeyOnce).addTextChangedListener(onceWatcher)
                rootView.findViewById<EditText>(R.id.fmKeyTwice).addTextChangedListener(twiceWatcher)
                // 6 = EditorInfo.IME_ACTION_DONE
                rootView.findViewById<EditText>(R.id.fmKeyOnce).setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == 6 && !StrUtils.isBlank(onceKey)) {
                        rootView.findViewById<EditText>(R.id.fmKeyTwice).requestFocus()
                        StrUtils.moveCursorToEnd(rootView.findViewById<EditText>(R.id.fmKeyTwice))
                    }
                    true
                }
                rootView.findViewById<EditText>(R.id.fmKeyTwice).setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == 6 && !StrUtils.isBlank(twiceKey)) {
                        KeyboardHelper.hideKeyboard(_mActivity, rootView)
                    }
                    true
                }
                if (StrUtils.isBlank(onceKey)) {
                    rootView.findViewById<ImageView>(R.id.fmKeyOnceEye).makeGone()
                    rootView.findViewById<ImageView>(R.id.fmKeyOnceDelete).makeGone()
                    rootView.findViewById<ImageView>(R.id.fmKeyTwiceEye).makeGone()
                    rootView.findViewById<ImageView>(R.id.fmKeyTwiceDelete).makeGone()
                } else {
                    rootView.findViewById<ImageView>(R.id.fmKeyOnceEye).makeVisible()
                    rootView.findViewById<ImageView>(R.id.fmKeyOnceDelete).makeVisible()
                    rootView.findViewById<ImageView>(R.id.fmKeyTwiceEye).makeVisible()
                    rootView.findViewById<ImageView>(R.id.fmKeyTwiceDelete).makeVisible()
                    rootView.findViewById<Button>(R.id.fmKeySure).isEnabled = true
                }
                rootView.findViewById<ImageView>(R.id.fmKeyOnceDelete).setOnClickListener {
                    rootView.findViewById<EditText>(R.id.fmKeyOnce).setText("")
                }
                rootView.findViewById<ImageView>(R.id.fmKeyTwiceDelete).setOnClickListener {
                    rootView.findViewById<EditText>(R.id.fmKeyTwice).setText("")
                }
                // 145 shows the password, 129 hides it
                rootView.findViewById<ImageView>(R.id.fmKeyOnceEye).setOnClickListener {
                    if (rootView.findViewById<EditText>(R.id.fmKeyOnce).inputType != 145) {
                        rootView.findViewById<ImageView>(R.id.fmKeyOnceEye).imageResource = R.mipmap.default_visible
                        rootView.findViewById<EditText>(R.id.fmKeyOnce).inputType = 145
                    } else {
                        rootView.findViewById<ImageView>(R.id.fmKeyOnceEye).imageResource = R.mipmap.default_gone
                        rootView.findViewById<EditText>(R.id.fmKeyOnce).inputType = 129
                    }
                    StrUtils.moveCursorToEnd(rootView.findViewById<EditText>(R.id.fmKeyOnce))
                }
                rootView.findViewById<ImageView>(R.id.fmKeyTwiceEye).setOnClickListener {
                    if (rootView.findViewById<EditText>(R.id.fmKeyTwice).inputType != 145) {
                        rootView.findViewById<ImageView>(R.id.fmKeyTwiceEye).imageResource = R.mipmap.default_visible
                        rootView.findViewById<EditText>(R.id.fmKeyTwice).inputType = 145
                    } else {
                        rootView.findViewById<ImageView>(R.id.fmKeyTwiceEye).imageResource = R.mipmap.default_gone
                        rootView.findViewById<EditText>(R.id.fmKeyTwice).inputType = 129
                    }
                    StrUtils.moveCursorToEnd(rootView.findViewById<EditText>(R.id.fmKeyTwice))
                    twiceWatcher.cancelHideKeyboard()
                }
                rootView.findViewById<EditText>(R.id.fmKeyOnce).setText(onceKey)
                rootView.findViewById<EditText>(R.id.fmKeyTwice).setText(onceKey)
            }
            2 -> {
                // Type 2 keeps the old-password row and chains Done from the old field to the
                // first and then the second field.
                rootView.findViewById<TextView>(R.id.fmKeyTitle).textResource = R.string.fm_key_change_title
                rootView.findViewById<TextView>(R.id.fmKeyOnceTitle).textResource = R.string.fm_key_change_once_title
                rootView.findViewById<TextView>(R.id.fmKeyTwiceTitle).textResource = R.string.fm_key_change_twice_title
                rootView.findViewById<Button>(R.id.fmKeySure).textResource = R.string.fm_key_change_sure
                rootView.findViewById<ImageView>(R.id.fmKeyBack).setOnClickListener {
                    // Unlike types 0 and 1, back here pops without setting a fragment result.
                    pop()
                }
                // Type 2 binds all three watchers, including oldWatcher, which onDestroyView
                // removes only for this mode.
                oldWatcher.bindView(rootView)
                onceWatcher.bindView(rootView)
                twiceWatcher.bindView(rootView)
                rootView.findViewById<EditText>(R.id.fmKeyOld).addTextChangedListener(oldWatcher)
                rootView.findViewById<EditText>(R.id.fmKeyOnce).addTextChangedListener(onceWatcher)
                rootView.findViewById<EditText>(R.id.fmKeyTwice).addTextChangedListener(twiceWatcher)
                // 6 = EditorInfo.IME_ACTION_DONE
                rootView.findViewById<EditText>(R.id.fmKeyOld).setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == 6 && !StrUtils.isBlank(oldKey)) {
                        rootView.findViewById<EditText>(R.id.fmKeyOnce).requestFocus()
                        StrUtils.moveCursorToEnd(rootView.findViewById<EditText>(R.id.fmKeyOnce))
                    }
                    true
                }
                rootView.findViewById<EditText>(R.id.fmKeyOnce).setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == 6 && !StrUtils.isBlank(onceKey)) {
                        rootView.findViewById<EditText>(R.id.fmKeyTwice).requestFocus()
                        StrUtils.moveCursorToEnd(rootView.findViewById<EditText>(R.id.fmKeyTwice))
                    }
                    true
                }
                rootView.findViewById<EditText>(R.id.fmKeyTwice).setOnEditorActionListener { _, actionId, _ ->
                    if (actionId == 6 && !StrUtils.isBlank(twiceKey)) {
                        KeyboardHelper.hideKeyboard(_mActivity, rootView)
                    }
                    true
                }
                // The old-password icons start hidden. onCreate never prefills onceKey for type 2,
                // so the blank branch below hides the other icons too, and no text is set into the
                // fields.
                rootView.findViewById<ImageView>(R.id.fmKeyOldEye).makeGone()
                rootView.findViewById<ImageView>(R.id.fmKeyOldDelete).makeGone()
                if (StrUtils.isBlank(onceKey)) {
                    rootView.findViewById<ImageView>(R.id.fmKeyOnceEye).makeGone()
                    rootView.findViewById<ImageView>(R.id.fmKeyOnceDelete).makeGone()
                    rootView.findViewById<ImageView>(R.id.fmKeyTwiceEye).makeGone()
                    rootView.findViewById<ImageView>(R.id.fmKeyTwiceDelete).makeGone()
                } else {
                    rootView.findViewById<ImageView>(R.id.fmKeyOnceEye).makeVisible()
                    rootView.findViewById<ImageView>(R.id.fmKeyOnceDelete).makeVisible()
                    rootView.findViewById<ImageView>(R.id.fmKeyTwiceEye).makeVisible()
                    rootView.findViewById<ImageView>(R.id.fmKeyTwiceDelete).makeVisible()
                }
                rootView.findViewById<ImageView>(R.id.fmKeyOldDelete).setOnClickListener {
                    rootView.findViewById<EditText>(R.id.fmKeyOld).setText("")
                }
                rootView.findViewById<ImageView>(R.id.fmKeyOnceDelete).setOnClickListener {
                    rootView.findViewById<EditText>(R.id.fmKeyOnce).setText("")
                }
                rootView.findViewById<ImageView>(R.id.fmKeyTwiceDelete).setOnClickListener {
                    rootView.findViewById<EditText>(R.id.fmKeyTwice).setText("")
                }
                // 145 shows the password, 129 hides it
                rootView.findViewById<ImageView>(R.id.fmKeyOldEye).setOnClickListener {
                    if (rootView.findViewById<EditText>(R.id.fmKeyOld).inputType != 145) {
                        rootView.findViewById<ImageView>(R.id.fmKeyOldEye).imageResource = R.mipmap.default_visible
                        rootView.findViewById<EditText>(R.id.fmKeyOld).inputType = 145
                    } else {
                        rootView.findViewById<ImageView>(R.id.fmKeyOldEye).imageResource = R.mipmap.default_gone
                        rootView.findViewById<EditText>(R.id.fmKeyOld).inputType = 129
                    }
                    StrUtils.moveCursorToEnd(rootView.findViewById<EditText>(R.id.fmKeyOld))
                }
                rootView.findViewById<ImageView>(R.id.fmKeyOnceEye).setOnClickListener {
                    if (rootView.findViewById<EditText>(R.id.fmKeyOnce).inputType != 145) {
                        rootView.findViewById<ImageView>(R.id.fmKeyOnceEye).imageResource = R.mipmap.default_visible
                        rootView.findViewById<EditText>(R.id.fmKeyOnce).inputType = 145
                    } else {
                        rootView.findViewById<ImageView>(R.id.fmKeyOnceEye).imageResource = R.mipmap.default_gone
                        rootView.findViewById<EditText>(R.id.fmKeyOnce).inputType = 129
                    }
                    StrUtils.moveCursorToEnd(rootView.findViewById<EditText>(R.id.fmKeyOnce))
                }
                rootView.findViewById<ImageView>(R.id.fmKeyTwiceEye).setOnClickListener {
                    if (rootView.findViewById<EditText>(R.id.fmKeyTwice).inputType != 145) {
                        rootView.findViewById<ImageView>(R.id.fmKeyTwiceEye).imageResource = R.mipmap.default_visible
                        rootView.findViewById<EditText>(R.id.fmKeyTwice).inputType = 145
                    } else {
                        rootView.findViewById<ImageView>(R.id.fmKeyTwiceEye).imageResource = R.mipmap.default_gone
                        rootView.findViewById<EditText>(R.id.fmKeyTwice).inputType = 129
                    }
                    StrUtils.moveCursorToEnd(rootView.findViewById<EditText>(R.id.fmKeyTwice))
                    twiceWatcher.cancelHideKeyboard()
                }
            }
        }

        // Every mode validates through onCheckAll, and requests go out only from there.
        rootView.findViewById<Button>(R.id.fmKeySure)
            .setOnClickListener {
                onCheckAll()
            }
    }

    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        // Fades in the title once the enter transition has finished. The null check covers a view
        // that has already been destroyed.
        super.onEnterAnimationEnd(savedInstanceState)
        if (view != null) {
            val titleLayout = view!!.findViewById<LinearLayout>(R.id.fmKeyTitleLayout)
            ViewAnimator.fadeSlideIn(titleLayout)
        }
    }

    override fun onSupportVisible() {
        // onSupportVisible, onResume, onPause and onStop add nothing beyond calling super.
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

    override fun onBackPressedSupport(): Boolean {
        // For types 0 and 1, writes the key or an empty string straight into the arguments bundle,
        // not a copy, and sets result -1, using the same rule as the back button. Type 2 sets no
        // result. Every type pops and returns true, so the back press is consumed here.
        when (type) {
            0, 1 -> {
                val bundle = arguments
                if (!StrUtils.isBlank(onceKey) && onceKey == twiceKey && onceKey.isLetterNumber()) {
                    bundle!!.putString("bundle_default_key", onceKey)
                } else {
                    bundle!!.putString("bundle_default_key", "")
                }
                setFragmentResult(-1, bundle)
            }

        }
        pop()
        return true
    }

    override fun onDestroyView() {
        // Removes the watchers added in onViewCreated, and oldWatcher only for type 2, since only
        // that mode adds it. Then ends the event-bus registration made in onCreate.
        if (type == 2) {
            view?.findViewById<EditText>(R.id.fmKeyOld)?.removeTextChangedListener(oldWatcher)
        }
        view?.findViewById<EditText>(R.id.fmKeyOnce)?.removeTextChangedListener(onceWatcher)
        view?.findViewById<EditText>(R.id.fmKeyTwice)?.removeTextChangedListener(twiceWatcher)
        EventBusHolder.of(_mActivity).unregister(this@KeyFM)
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onKeyFM(keyBoard: Opera.LoginKeyBoard) {
        // Only show events move the guideline, and hide events leave it in place. Types 0 and 1
        // reapply the tall-screen max and short-screen min rule using the new keyboard value and
        // the stored nowLength, while type 2 always takes the min. Example: a keyboard value of
        // 500 with nowLength 600 on a short screen gives 500.
        if (keyBoard.show) {
            when(type) {
                0, 1 -> {
                    if (isAdded) {
                        if (resources.displayMetrics.heightPixels > 1920) {
                            view?.findViewById<Guideline>(R.id.fmKeyLine)?.let {
                                it.setGuidelineEnd(Math.max(OWN.own().onKeyBoard(), nowLength))
                            }
                        } else {
                            view?.findViewById<Guideline>(R.id.fmKeyLine)?.let {
                                it.setGuidelineEnd(Math.min(OWN.own().onKeyBoard(), nowLength))
                            }
                        }
                    }
                }
                2 -> {
                    view?.findViewById<Guideline>(R.id.fmKeyLine)?.let {
                        it.setGuidelineEnd(Math.min(OWN.own().onKeyBoard(), nowLength))
                    }
                }
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onKeyFM(keyBoard: Opera.MainKeyBoard) {
        // Handles the main-screen keyboard event the same way, by wrapping its show flag in a
        // LoginKeyBoard.
        onKeyFM(Opera.LoginKeyBoard(keyBoard.show))
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onKeyFM(dialog: Opera.KeyDialog) {
        // Only type 2 reacts: it posts AccountRefresh on the activity's event bus and pops. Other
        // types ignore the event.
        when (type) {
            2 -> {
                EventBusHolder.of(_mActivity).post(Opera.AccountRefresh())
                pop()
            }
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onKeyFM(logout: Opera.KeyLogout) {
        // Handles the logout event carried by the dialog shown for status "-3" in type 2, by
        // calling ViewUtil.Display.logout on the activity.
        ViewUtil.Display.logout(_mActivity)
    }

    private fun onCheckAll() {
        // Checks the fields in order and stops at the first failure, showing that field's warning.
        // Warnings for fields that pass are made invisible, which keeps their space in the layout.
        // Example: if onceKey passes isLetterNumber() and twiceKey differs by one character,
        // fmKeyTwiceWarn shows and nothing is sent. Equal values call onSure.
        when(type) {
            0, 1 -> {
                if (StrUtils.isBlank(onceKey)) {
                    view?.findViewById<TextView>(R.id.fmKeyOnceWarn)?.let { it.makeVisible() }
                } else if (onceKey.isLetterNumber()) {
                    view?.findViewById<TextView>(R.id.fmKeyOnceWarn)?.let { it.makeInvisible() }
                    if (StrUtils.isBlank(twiceKey)) {
                        view?.findViewById<TextView>(R.id.fmKeyTwiceWarn)?.let { it.makeVisible() }
                    } else if (onceKey == twiceKey) {
                        view?.findViewById<TextView>(R.id.fmKeyTwiceWarn)?.let { it.makeInvisible() }
                        onSure()
                    } else {
                        view?.findViewById<TextView>(R.id.fmKeyTwiceWarn)?.let { it.makeVisible() }
                    }
                } else {
                    view?.findViewById<TextView>(R.id.fmKeyOnceWarn)?.let { it.makeVisible() }
                }
            }
            2 -> {
                // Type 2 checks the old password first. The new-password checks run only after it
                // passes.
                if (StrUtils.isBlank(oldKey)) {
                    view?.findViewById<TextView>(R.id.fmKeyOldWarn)?.let { it.makeVisible() }
                } else if (checkKey != "" && AesCipher.encryptSecondary(oldKey) != checkKey) {
                    view?.findViewById<TextView>(R.id.fmKeyOldWarn)?.let { it.makeVisible() }
                } else {
                    view?.findViewById<TextView>(R.id.fmKeyOldWarn)?.let { it.makeInvisible() }
                    if (StrUtils.isBlank(onceKey)) {
                        view?.findViewById<TextView>(R.id.fmKeyOnceWarn)?.let { it.makeVisible() }
                    } else if (onceKey.isLetterNumber()) {
                        view?.findViewById<TextView>(R.id.fmKeyOnceWarn)?.let { it.makeInvisible() }
                        if (StrUtils.isBlank(twiceKey)) {
                            view?.findViewById<TextView>(R.id.fmKeyTwiceWarn)?.let { it.makeVisible() }
                        } else if (onceKey == twiceKey) {
                            view?.findViewById<TextView>(R.id.fmKeyTwiceWarn)?.let { it.makeInvisible() }
                            onSure()
                        } else {
                            view?.findViewById<TextView>(R.id.fmKeyTwiceWarn)?.let { it.makeVisible() }
                        }
                    } else {
                        view?.findViewById<TextView>(R.id.fmKeyOnceWarn)?.let { it.makeVisible() }
                    }
                }
            }
        }
    }

    private fun onSure() {
        // Shows the loading dialog, then builds the form for the current mode. FormPostTask sends
        // it with keyHandler and the message code whose branch parses the reply. Passwords go out
        // in AesCipher.encryptSecondary form.
        DialogHelper.showLoading(_mActivity)
        when(type) {
            0 -> {
                // Type 0 request: the account, encrypted password and code from the arguments go
                // out as REGISTER. On success, keyHandler follows up with LOGIN.
                val params = HashMap<String, String>()
                params["appkey"] = _mActivity.packageName
                params["secret"] = "YOUR_APP_SECRET"
                params["name"] = account
                params["pwd"] = AesCipher.encryptSecondary(onceKey)
                params["vfcode"] = code
                val sendHead = HashMap<String, String>()
                sendHead["url"] = "https://user.service.example/user/reg.html"
                val pushHead = HashMap<String, String>()
                // Only type 0 passes a third map, holding an sid from Code.onVerify(account,
                // type). Inside this branch, type is always 0.
                pushHead["sid"] = Code.onVerify(account, type)
                FormPostTask(keyHandler, REGISTER).execute(sendHead, params, pushHead)
            }
            1 -> {
                // The token comes from Prefs with an empty default, so a missing token is sent as
                // empty text.
                val token = Prefs.getString3("token", "")
                val params = HashMap<String, String>()
                params["token"] = token
                params["appkey"] = _mActivity.packageName
                params["secret"] = "YOUR_APP_SECRET"
                params["email_phone"] = account
                // newp and oldp carry the same encrypted new password, because type 1 collects no
                // old one.
                val temp = AesCipher.encryptSecondary(onceKey)
                params["newp"] = temp
                params["oldp"] = temp
                val pushHead = HashMap<String, String>()
                pushHead["url"] = "https://user.service.example/user/forgetpwd.html"
                FormPostTask(this@KeyFM.keyHandler, CHANGE_KEY).execute(pushHead, params)
            }
            2 -> {
                // Type 2 sends a different secret value from types 0 and 1, but posts to the same
                // URL as type 1.
                val token = Prefs.getString3("token", "")
                val params = HashMap<String, String>()
                params["token"] = token
                params["appkey"] = _mActivity.packageName
                params["secret"] = "YOUR_SECOND_APP_SECRET"
                params["email_phone"] = account
                params["newp"] = AesCipher.encryptSecondary(onceKey)
                // When checkKey is present it is sent unchanged, since onCheckAll has already
                // matched it against the encrypted oldKey. Otherwise the typed old password is
                // encrypted here.
                if (checkKey == "") {
                    params["oldp"] = AesCipher.encryptSecondary(oldKey)
                } else {
                    params["oldp"] = checkKey
                }
                val sendHead = HashMap<String, String>()
                sendHead["url"] = "https://user.service.example/user/forgetpwd.html"
                FormPostTask(this@KeyFM.keyHandler, CHANGE_KEY).execute(sendHead, params)
            }
        }
    }

    /**
     * Mirrors the old-password field into fm.oldKey and drives its icons and the confirm button.
     * Any edit hides fmKeyOldWarn. Blank text clears oldKey and disables the button; otherwise the
     * button is enabled only if onceKey and twiceKey are also non-blank.
     */
    class OldKeyWatcher(private val fm: KeyFM) : TextWatcher {
        /**
         * Set by bindView. afterTextChanged throws if the field changes before bindView has run.
         */
        private lateinit var view: View

        fun bindView(view: View) {
            this.view = view
        }

        override fun afterTextChanged(editable: Editable?) {
            val text = editable.toString()
            view.findViewById<TextView>(R.id.fmKeyOldWarn).makeInvisible()
            if (StrUtils.isBlank(text)) {
                fm.oldKey = ""
                view.findViewById<ImageView>(R.id.fmKeyOldEye).makeGone()
                view.findViewById<ImageView>(R.id.fmKeyOldDelete).makeGone()
                view.findViewById<Button>(R.id.fmKeySure).isEnabled = false
            } else {
                fm.oldKey = text
                view.findViewById<ImageView>(R.id.fmKeyOldEye).makeVisible()
                view.findViewById<ImageView>(R.id.fmKeyOldDelete).makeVisible()
                view.findViewById<Button>(R.id.fmKeySure).isEnabled =
                    !StrUtils.isBlank(fm.onceKey) && !StrUtils.isBlank(fm.twiceKey)
            }
        }

        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    /**
     * Mirrors the first new-password field into fm.onceKey. Enabling the confirm button also needs
     * twiceKey, and in type 2 oldKey as well; blank text always disables it. Only non-blankness is
     * judged here, while matching and format are checked later in onCheckAll.
     */
    class OnceKeyWatcher(private val fm: KeyFM) : TextWatcher {
        private lateinit var view: View

        fun bindView(view: View) {
            this.view = view
        }

        override fun afterTextChanged(editable: Editable?) {
            val text = editable.toString()
            view.findViewById<TextView>(R.id.fmKeyOnceWarn).makeInvisible()
            if (StrUtils.isBlank(text)) {
                fm.onceKey = ""
                view.findViewById<ImageView>(R.id.fmKeyOnceEye).makeGone()
                view.findViewById<ImageView>(R.id.fmKeyOnceDelete).makeGone()
                view.findViewById<Button>(R.id.fmKeySure).isEnabled = false
            } else {
                fm.onceKey = text
                view.findViewById<ImageView>(R.id.fmKeyOnceEye).makeVisible()
                view.findViewById<ImageView>(R.id.fmKeyOnceDelete).makeVisible()
                // type is read from the fragment on each edit, so one watcher class serves all
                // modes.
                if (fm.type != 2) {
                    view.findViewById<Button>(R.id.fmKeySure).isEnabled = !StrUtils.isBlank(fm.twiceKey)
                } else {
                    view.findViewById<Button>(R.id.fmKeySure).isEnabled =
                        !StrUtils.isBlank(fm.oldKey) && !StrUtils.isBlank(fm.twiceKey)
                }
            }
        }

        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
    }

    /**
     * Mirrors the second field into fm.twiceKey and applies the same button rule as the other
     * watchers. After each non-blank edit, it schedules a keyboard hide on its own Handler.
     */
    class TwiceKeyWatcher(val fm: KeyFM) : TextWatcher {
        private lateinit var view: View
        /**
         * Handler() binds to the looper of the thread that first touches it. Here that is the UI
         * thread, where text and click callbacks run.
         */
        private val handler: Handler by lazy { Handler() }
        /**
         * A single lazily built Runnable, so removeCallbacks can find and cancel the earlier
         * posting of it.
         */
        private val hideKeyboardTask: Runnable by lazy {
            Runnable { KeyboardHelper.hideKeyboard(fm._mActivity, view) }
        }

        fun bindView(view: View) {
            this.view = view
        }

        /**
         * Drops a pending hide. Called from the second field's eye toggle in every mode.
         */
        fun cancelHideKeyboard() {
            handler.removeCallbacks(hideKeyboardTask)
        }

        override fun afterTextChanged(editable: Editable?) {
            val text = editable.toString()
            view.findViewById<TextView>(R.id.fmKeyTwiceWarn).makeInvisible()
            if (StrUtils.isBlank(text)) {
                fm.twiceKey = ""
                view.findViewById<ImageView>(R.id.fmKeyTwiceEye).makeGone()
                view.findViewById<ImageView>(R.id.fmKeyTwiceDelete).makeGone()
                view.findViewById<Button>(R.id.fmKeySure).isEnabled = false
                // Clearing the field also cancels any pending hide.
                handler.removeCallbacks(hideKeyboardTask)
            } else {
                fm.twiceKey = text
                view.findViewById<ImageView>(R.id.fmKeyTwiceEye).makeVisible()
                view.findViewById<ImageView>(R.id.fmKeyTwiceDelete).makeVisible()
                // Hide the keyboard 5 s after the last edit
                handler.removeCallbacks(hideKeyboardTask)
                // The removal above restarts the countdown. Edits at 0 s, 1 s and 2 s hide the
                // keyboard at 7 s, not at 5 s.
                handler.postDelayed(hideKeyboardTask, 5000L)
                if (fm.type != 2) {
                    // Outside type 2 the button needs only onceKey besides this field. Type 2 also
                    // needs oldKey.
                    view.findViewById<Button>(R.id.fmKeySure).isEnabled = !StrUtils.isBlank(fm.onceKey)
                } else {
                    view.findViewById<Button>(R.id.fmKeySure).isEnabled =
                        !StrUtils.isBlank(fm.oldKey) && !StrUtils.isBlank(fm.onceKey)
                }
            }
        }

        override fun beforeTextChanged(sequence: CharSequence?, start: Int, count: Int, after: Int) {}

        override fun onTextChanged(sequence: CharSequence?, start: Int, before: Int, count: Int) {}
    }

}
