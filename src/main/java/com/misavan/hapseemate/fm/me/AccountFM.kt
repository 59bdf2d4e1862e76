/*
 * Shows and edits the signed-in user's account settings (ID, phone, email, password, security,
 * logout). Stored values come from Prefs under "user_phone", "user_email" and "user_pwd" and are
 * cached in fields. Those fields are then reused when the user taps a row. Confirmation dialogs
 * are handed Opera event objects, and the @Subscribe overloads of onAccountFM react to those event
 * types on the main thread, on the bus this fragment registers with in onCreate and leaves in
 * onDestroyView. The refresh overload must run before the password row is used, because
 * onCountAccount and the key bundle read the fields it fills.
 */
package com.misavan.hapseemate.fm.me

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.misavan.hapseemate.R
import com.misavan.hapseemate.ac.ChangeAccountAC
import com.misavan.hapseemate.ac.SafeAC
import com.misavan.hapseemate.fm.other.KeyFM
import com.misavan.hapseemate.fm.other.RegisterFM
import com.misavan.hapseemate.ui.dialog.SureDialog
import com.misavan.hapseemate.ui.other.BaseFM
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.Opera
import com.misavan.own.box.CommUtil
import com.misavan.own.box.Display
import com.misavan.own.box.IoCtrl
import com.misavan.own.box.Prefs
import com.misavan.own.box.StrUtils
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeVisible
import com.misavan.own.box.log.noOp

import kotlinx.android.synthetic.main.fm_account.view.*

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.startActivityForResult

class AccountFM : BaseFM() {
    /**
     * Filled in onCreate from the arguments; being lateinit, reading it earlier throws.
     */
    private lateinit var ID: String
    /**
     * phone, email and key keep the last non-empty value read from Prefs; the onCount methods
     * never reset them to empty.
     */
    private var phone = ""
    private var email = ""
    private var key = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        EventBusHolder.getBus(_mActivity).register(this)
        // Both non-null assertions throw if the fragment has no arguments or the bundle lacks
        // "bundle_default_id", so create it through newInstance with that key set.
        ID = arguments!!.getString("bundle_default_id")!!

        "有时间要把账号密码统一管理，暂时用分散的计算".noOp()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fm_account, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        /**标题栏*/

        view.fmAccountBar.setNavigationOnClickListener({ _mActivity.finish() })
        /**ID*/

        view.fmAccountIDContent.text = ID
        /**手机号*/

        view.fmAccountPhoneNew.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("bundle_default_register_type", 5)
            start(RegisterFM.newInstance(bundle))
        }

        view.fmAccountPhone.setOnClickListener {
            SureDialog(_mActivity, 0, R.string.fm_account_phone_hint, 0, 0,
                    Opera.AccountNewPhone())
        }

        view.fmAccountEmailNew.setOnClickListener {
            val bundle = Bundle()
            bundle.putInt("bundle_default_register_type", 6)
            start(RegisterFM.newInstance(bundle))
        }
        /**邮箱*/
        view.fmAccountEmail.setOnClickListener {
            SureDialog(_mActivity, 0, R.string.fm_account_email_hint, 0, 0,
                    Opera.AccountNewEmail())
        }
        /**密码*/

        view.fmAccountKey.setOnClickListener {
            val account = onCountAccount()
            when {
                StrUtils.isEmpty(account) -> IoCtrl.showMessage(_mActivity,
                        getString(R.string.fm_account_key_account_warn))
                else -> {
                    val bundle = Bundle()
                    bundle.putInt("bundle_default_key_type", 2)
                    bundle.putString("bundle_default_account", account)
                    // Still "" unless onCountKey has found a stored password that is not blank.
                    bundle.putString("bundle_default_key", key)
                    start(KeyFM.create(bundle))
                }
            }
        }
        /**安全*/
        view.fmAccountSafe.setOnClickListener {
            // Started from the hosting activity with request code 1, so the result is delivered to
            // that activity, not to this fragment.
            _mActivity.startActivityForResult<SafeAC>(1)
        }
        /**注销*/
        view.fmAccountLogout.setOnClickListener {
            SureDialog(_mActivity, R.string.dialog_hint, R.string.message, 0, 0,
                    Opera.AccountLogout())
        }
    }


    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)

    }

    override fun onSupportVisible() {
        super.onSupportVisible()
        // Called directly rather than posted, so the rows and cached fields are rebuilt every time
        // this fragment becomes visible again, such as after returning from RegisterFM or KeyFM.
        onAccountFM(Opera.AccountRefresh())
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
        EventBusHolder.getBus(_mActivity).unregister(this)
        super.onDestroyView()
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAccountFM(event: Opera.AccountRefresh) {
        // The safe calls on view make the widget updates do nothing when the event arrives while
        // no view exists, but the cached fields are still updated.
        val crtPhone = onCountPhone()
        when {
            StrUtils.isEmpty(crtPhone) -> {
                view?.fmAccountPhoneContent?.makeGone()
                view?.fmAccountPhoneNext?.makeGone()
                view?.fmAccountPhoneNew?.makeVisible()
                // With no phone, the whole row is disabled and only the "new" entry takes taps.
                // The filled branch swaps these, so exactly one of the two listeners is reachable.
                view?.fmAccountPhone?.isClickable = false

                view?.fmAccountPhoneNew?.isClickable = true
            }
            else -> {
                view?.fmAccountPhoneContent?.makeVisible()
                view?.fmAccountPhoneNext?.makeVisible()
                view?.fmAccountPhoneNew?.makeGone()
                view?.fmAccountPhoneContent?.text = crtPhone

                view?.fmAccountPhone?.isClickable = true
                view?.fmAccountPhoneNew?.isClickable = false
            }
        }

        // The shortened form from onCountEmail is what is displayed. The full address is kept in
        // the email field for ChangeAccountAC.
        val crtEmail = onCountEmail()
        when {
            StrUtils.isEmpty(crtEmail) -> {
                view?.fmAccountEmailContent?.makeGone()
                view?.fmAccountEmailNext?.makeGone()
                view?.fmAccountEmailNew?.makeVisible()
                view?.fmAccountEmail?.isClickable = false

                view?.fmAccountEmailNew?.isClickable = true
            }
            else -> {
                view?.fmAccountEmailContent?.makeVisible()
                view?.fmAccountEmailNext?.makeVisible()
                view?.fmAccountEmailNew?.makeGone()
                view?.fmAccountEmailContent?.text = crtEmail

                view?.fmAccountEmail?.isClickable = true
                view?.fmAccountEmailNew?.isClickable = false
            }
        }

        // Only refreshes the key field; nothing on screen shows the password.
        onCountKey()
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAccountFM(event: Opera.AccountLogout) {
        /**断开设备连接*/
        EventBusHolder.getBus(_mActivity).post(Opera.CameraDisConnect())
        /**注销*/
        Display.logout(_mActivity)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAccountFM(event: Opera.AccountNewPhone) {
        val i = Intent(_mActivity, ChangeAccountAC::class.java)
        i.putExtra("bundle_default_register_type", 3)
        // Sends the cached raw phone, which is the value shown on the row after the last refresh.
        i.putExtra("bundle_default_account", phone)
        _mActivity.startActivity(i)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onAccountFM(event: Opera.AccountNewEmail) {
        val i = Intent(_mActivity, ChangeAccountAC::class.java)
        i.putExtra("bundle_default_register_type", 4)
        i.putExtra("bundle_default_account", email)
        _mActivity.startActivity(i)
    }

    private fun onCountPhone(): String {
        var userPhone = ""
        // An empty result leaves both userPhone and the phone field untouched.
        val prefPhone3 = Prefs.getString("user_phone", "")

        when {
            StrUtils.isEmpty(prefPhone3) -> {
            }
            else -> {
                userPhone = prefPhone3
                phone = prefPhone3
            }
        }
        return userPhone
    }

    private fun onCountEmail(): String {
        var userEmail = ""
        val prefEmail = Prefs.getString("user_email", "")
        when {
            StrUtils.isEmpty(prefEmail) -> {
            }
            else -> {
                email = prefEmail
                // Only the returned display text is shortened; the field keeps the full address.
                userEmail = CommUtil.emailShot(email)
            }
        }
        return userEmail
    }

    private fun onCountAccount(): String {
        var account = ""
        when {
            // Nested check: email is used only when phone is empty, and the result is "" when both
            // are empty.
            StrUtils.isEmpty(phone) -> when {
                StrUtils.isEmpty(email) -> {
                }
                else -> account = email
            }
            else -> account = phone
        }
        return account
    }

    private fun onCountKey() {
        val prefKey3 = Prefs.getString("user_pwd", "")
        when {
            // Null, empty and whitespace-only values (e.g. "  ") all leave key as it was; only a
            // value with visible characters replaces it.
            prefKey3 == null -> {
            }
            "" == prefKey3 -> {
            }
            prefKey3.trim().isEmpty() -> {
            }
            else -> {
                key = prefKey3
            }
        }
    }

    override fun onBackPressedSupport(): Boolean {
        // Returning false leaves the back press unconsumed, so the default back handling applies.
        return false
    }

    companion object {
        /**
         * The bundle must carry "bundle_default_id", which onCreate requires.
         */
        fun newInstance(bundle: Bundle): AccountFM {
            val fm = AccountFM()
            fm.arguments = bundle
            return fm
        }
    }
}
