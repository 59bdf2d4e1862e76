/*
 * Shows the about screen, with the app version and two clickable rows. The version string is
 * cached in own().version and is read from the package manager only when the cache is empty. The
 * rl_use_shouce row shows a loading dialog and starts a Xiaomi market update check.
 * UpdateResponseListener receives the result, always dismisses the dialog, and turns the status
 * code into a message or an update prompt. The privacy row opens PrivacyPolicyActivity.
 */
package com.misavan.hapseemate.ac

import android.content.Intent
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.Window
import androidx.appcompat.app.AppCompatActivity
import com.xiaomi.market.sdk.DownloadInstallManager
import com.xiaomi.market.sdk.LocalAppInfo
import com.xiaomi.market.sdk.UpdateResponse
import com.xiaomi.market.sdk.XiaomiUpdateAgent
import com.xiaomi.market.sdk.XiaomiUpdateListener
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.dialog.SureDialog
import com.misavan.own.app.OWN.Companion.own
import com.misavan.own.box.DialogHelper
import com.misavan.own.box.IoCtrl
import kotlinx.android.synthetic.main.ac_about.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * 关于我们页面
 */
class AboutAC : AppCompatActivity(), View.OnClickListener {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.ac_about)
        acAboutTitle.setTitleRes(R.string.about)
        acAboutTitle.setBackFinish(this)
        rl_use_shouce.setOnClickListener(this)
        tv_privacy_policy.setOnClickListener(this)
        // The version is looked up once and then cached in own(). If the lookup throws, the cache
        // stays null and tv_version keeps its layout text.
        if (null == own().version) {
            own().version = try {
                packageManager.getPackageInfo(packageName, 0).versionName
            } catch (e: Exception) {
                null
            }
            if (null != own().version) {
                tv_version.text = getString(R.string.version) + own().version
            }
        } else {
            tv_version.text = getString(R.string.version) + own().version
        }
    }

    override fun onResume() {
        super.onResume()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.rl_use_shouce -> {
                val context = this@AboutAC
                // The loading dialog shown here is dismissed in every branch of onUpdateReturned.
                DialogHelper.show(
                    context
                )

                //屏蔽调xiaomi的弹窗，需要调用false
                XiaomiUpdateAgent.setUpdateAutoPopup(false)
                // The check runs on any network type and uses the non-international host. The
                // listener set next receives the result.
                XiaomiUpdateAgent.setCheckUpdateOnlyWifi(false)
                XiaomiUpdateAgent.setUseInternationalHost(false)
                XiaomiUpdateAgent.setUpdateListener(UpdateResponseListener())
                XiaomiUpdateAgent.update(context, false)
            }
            R.id.tv_privacy_policy -> {
                startActivity(
                    Intent(
                        this@AboutAC,
                        PrivacyPolicyActivity::class.java
                    )
                )
            }
        }
    }

    /**
     * It is an inner class so the callback can reach the activity, its packageName and its string
     * resources.
     */
    private inner class UpdateResponseListener :
        XiaomiUpdateListener {
        override fun onUpdateReturned(updateStatus: Int, updateInfo: UpdateResponse?) {
            when (updateStatus) {
                // Status 0: a background thread asks DownloadInstallManager whether this package
                // is already downloading. Back on the UI thread, it shows either a "downloading"
                // message or a SureDialog whose confirm button calls XiaomiUpdateAgent.arrange().
                0 -> this@AboutAC.doAsync {
                    val manager = DownloadInstallManager.getManager(this@AboutAC)
                    val info = LocalAppInfo.get(packageName)
                    val flag = manager.isDownloading(info)
                    uiThread {
                        DialogHelper.dismiss()
                        if (flag) IoCtrl.showMessage(
                            this@AboutAC,
                            getString(R.string.ac_about_download)
                        )
                        else
                            SureDialog(
                                this@AboutAC,
                                Gravity.NO_GRAVITY, R.string.ac_about_update, R.string.ac_about_update_yes,
                                0, null, null, View.OnClickListener { XiaomiUpdateAgent.arrange() }
                            )
                    }
                }
                // Status 1 tells the user the app is already current (sys_info_new).
                1 -> {
                    //用于更新信息无更新内容
                    DialogHelper.dismiss()
                    IoCtrl.showMessage(
                        this@AboutAC,
                        getString(R.string.sys_info_new)
                    )
                }
                // Statuses 3, 4 and 5 are handled exactly like the else branch: the dialog is
                // dismissed and a request-failed message is shown.
                3, 4, 5 -> {
                    DialogHelper.dismiss()
                    IoCtrl.showMessage(
                        this@AboutAC,
                        getString(R.string.http_request_failed)
                    )
                }
                else -> {
                    DialogHelper.dismiss()
                    IoCtrl.showMessage(
                        this@AboutAC,
                        getString(R.string.http_request_failed)
                    )
                }
            }
        }
    }
}
