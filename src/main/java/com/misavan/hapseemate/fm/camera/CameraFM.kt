/*
 * Drives the camera list screen. It restores cameras from a saved snapshot, fetches the account's
 * device list, and keeps each camera's P2P connection, login and feature flags in step with the
 * shared OWN.own().cameras list that the adapter draws. P2P callbacks are turned into Messages for
 * cameraHandler, and FormPostTask replies arrive on netHandler keyed by request code; both mutate
 * CameraMate objects and then redraw rows. The Device table, the "olddevlist" preference and the
 * id 99999999 together mark cameras known locally but not yet bound on the server. EventBus events
 * from other screens switch the list style, reconnect, refresh rows or tear down all connections.
 */
package com.misavan.hapseemate.fm.camera

import android.app.Activity
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Uri
import android.net.wifi.WifiManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.core.app.NotificationManagerCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.alibaba.fastjson.JSON
import com.chanven.lib.cptr.PtrClassicFrameLayout
import com.chanven.lib.cptr.PtrDefaultHandler
import com.chanven.lib.cptr.PtrFrameLayout
import com.ixrelor.ipcam.lib.control.CMD_Head
import com.ixrelor.ipcam.lib.control.IpCamInterFace
import com.ixrelor.ipcam.lib.control.IpCamManager
import com.ixrelor.ipcam.lib.control.LanSearchData
import com.ixrelor.ipcam.lib.control.NetOKInterFace
import com.ixrelor.ipcam.lib.control.P2p_Action_Response
import com.ixrelor.ipcam.lib.intface.P2pNotifyInterFace
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.mob.pushsdk.MobPush
import com.tencent.bugly.crashreport.CrashReport
import com.tutk.IOTC.AVIOCTRLDEFs
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ac.AddModeAC
import com.misavan.hapseemate.ac.CloudSelectActivity
import com.misavan.hapseemate.ac.HostSetting00Activity
import com.misavan.hapseemate.ac.RealAC
import com.misavan.hapseemate.ui.adapter.old.CameraListAdapter2
import com.misavan.hapseemate.ui.dialog.SureDialog
import com.misavan.hapseemate.ui.dialog.common.MessageDialog
import com.misavan.hapseemate.ui.dialog.common.PasswordDialog
import com.misavan.hapseemate.ui.dialog.common.SingleButtonDialog
import com.misavan.hapseemate.ui.other.BaseFM
import com.misavan.hapseemate.ui.other.SpacingItemDecoration
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.App
import com.misavan.own.app.OWN
import com.misavan.own.app.Opera
import com.misavan.own.box.ActivityChecker
import com.misavan.own.box.ByteUtil
import com.misavan.own.box.CloudArchiveManager
import com.misavan.own.box.CloudAuthManager
import com.misavan.own.box.DateUtil
import com.misavan.own.box.DebugLog
import com.misavan.own.box.DialogHelper
import com.misavan.own.box.IoCtrl
import com.misavan.own.box.Prefs
import com.misavan.own.box.PushHelper
import com.misavan.own.box.StrUtils
import com.misavan.own.box.ViewUtil
import com.misavan.own.box.log.centerTitle
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeVisible
import com.misavan.own.listener.CameraMenuListener
import com.misavan.own.md.db.Device
import com.misavan.own.md.db.Mapping
import com.misavan.own.md.db.P2P
import com.misavan.own.md.mate.Camera
import com.misavan.own.md.mate.CameraMate
import com.misavan.own.md.net.CameraBag
import com.misavan.own.md.old.EventBaseBean
import com.misavan.own.md.old.GsonResultBean
import com.misavan.own.net.PushSyncNet
import com.misavan.own.net.UnMappingNet
import com.misavan.own.net2.AesCipher
import com.misavan.own.net2.FormPostTask

import java.text.SimpleDateFormat
import java.util.Date

import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.litepal.LitePal

/**
 * Acts as the IpCamManager callback for connection and command results, as its network-ready
 * callback, as the alarm-notify callback for each did, and as the adapter's row listener. All four
 * roles read and write the same CameraMate objects in OWN.own().cameras.
 */
class CameraFM : BaseFM(), IpCamInterFace, NetOKInterFace, P2pNotifyInterFace, CameraMenuListener {

    /**
     * Request codes handed to FormPostTask and returned as msg.what on netHandler. netHandler also
     * handles the literal codes 100 and 3, so a new request code must not reuse 2, 3, 6, 7 or 100.
     */
    private val CAMERA_CODE_GET_DEV_LIST = 0x2
    /**
     * Used only as the activity request code when opening HostSetting00Activity. onActivityResult
     * has branches only for 1, 2 and 100, so the result of that screen gets no handling here.
     */
    private val CAMERA_CODE_SETTING = 0x3
    private val CAMERA_CODE_ADD_HOST = 0x6
    private val CAMERA_CODE_LOGIN = 0x7


    /**
     * Set to 1 by a CameraAdapterRefresh event with a blank device. onResume shows the add-success
     * toast once and puts it back to 0, so the toast waits until the fragment is resumed.
     */
    private var listChange = 0
    /**
     * Set only by a "-3" reply to the token check. onResume consumes it and shows the re-login
     * dialog, so the dialog never appears while the fragment is paused.
     */
    private var isLoginError = false //登陆出错，true表示已经掉线，需要重新登陆
    /**
     * Mirrors the "appisbigimage" preference, where 1 means big rows. It drives both the toolbar
     * navigation icon and the adapter's row layout.
     */
    private var isBigList = true
    /**
     * Becomes true after the first device-list reply, whether it succeeded or failed. Until then
     * onResume leaves the empty-list view alone, and successful command-16 logins do not post
     * restored cameras to the add-device endpoint.
     */
    private var isGetServerListOk = false

    /**
     * One-shot guard. The first connect result 2 from an own, bound camera schedules one extra
     * getDevList after 1000 ms. Every later connection skips that extra request.
     */
    private var isGetList = true

    /**
     * 跳转系统设置中打开通知后对推送进行重连
     */
    private var isGoPushSet = false


    /**
     * New password taken from the last accepted change dialog. The 819 reply handler copies it
     * into host.pw, so a second dialog accepted before the first reply arrives overwrites the
     * value that reply will save.
     */
    private var editPwd: String? = null

    /**
     * Ensures that pending unbind records from Mapping.onDeleteList(true) are re-sent at most once
     * per fragment instance, on the first "0" list reply.
     */
    private var mappingsDeleteTask = false


    /**
     * Built on first use over the shared OWN.own().cameras list. Code here never hands the adapter
     * a new list: after adding or removing cameras in that list it only calls
     * notifyDataSetChanged, refreshCamera or removeCamera.
     */
    private val cameraAdapter: CameraListAdapter2 by lazy {
        CameraListAdapter2(_mActivity, OWN.own().cameras)
    }

    /**
     * Singleton P2P manager. When it is null, onCreate shows a toast and returns early. Most later
     * calls use !! and expect it to be non-null.
     */
    private var manager: IpCamManager? = IpCamManager.getInstance()

    /**
     * Lets only one token-check request run at a time. It is cleared after any CAMERA_CODE_LOGIN
     * reply and after a failed device-list request, which lets the next onNetOK try again.
     */
    private var isRefreshToken = false
    /**
     * True while a pull-to-refresh is running. disposeData calls refreshComplete only when this is
     * set, while the failed-list branch of netHandler ends the refresh whenever the layout exists.
     */
    private var isRefreshing = false

    companion object {

        /**
         * Attaches the given bundle as the fragment's arguments. The default is an empty Bundle.
         */
        fun newInstance(bundle: Bundle = Bundle()): CameraFM {
            val fm = CameraFM()
            fm.arguments = bundle
            return fm
        }
    }

    /**
     * The order of steps matters. The network callback is set and the saved snapshot restored,
     * which starts connections, before the server list is requested. That way disposeData can
     * merge server cameras with the restored ones. If the manager is null, nothing after the toast
     * runs, including the list request.
     */
    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)

        // A missing preference reads as 1, so big rows are the default.
        isBigList = (Prefs.getInt2("appisbigimage", 1) == 1)

        // Paired with the unregister call in onDestroyView.
        EventBusHolder.bus(_mActivity).register(this)

        // An early return here leaves the IpCam callback unset and the list unrequested; only the
        // toast is shown.
        if (manager == null) {
            IoCtrl.showToast(_mActivity, getString(R.string.init_fail))
            return
        }
        manager!!.setM_NetOKInterFace(this)
        onHistory()

        // Checks notifications three ways depending on platform level. Below KitKat push starts
        // with no check. KitKat to M uses the AppOps reflection in isNotificationEnable. N and
        // later use NotificationManagerCompat. When notifications are off, a dialog offers either
        // to go on (guide dialog, then push) or to open settings through onPushSet.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //需要获取用户是否打开了通知权限
                if (!isNotificationEnable(
                        _mActivity
                    )
                ) {
                    val d1 = MessageDialog()
                    d1.showMessage(
                        _mActivity,
                        getText(R.string.dialog_hint).toString(),
                        getText(R.string.notification_check).toString(),
                        getText(R.string.cancel).toString(),
                        getText(R.string.ok).toString(),
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                d1.dismiss()

                                showguideView()

                                PushHelper.initPush(_mActivity)
                            }
                        })
                    { v ->
                        d1.dismiss()

                        onPushSet()

                    }
                } else {
                    PushHelper.initPush(_mActivity)

                    showguideView()
                }
            } else {
                // Below KitKat push starts with no permission check and no guide dialog.
                PushHelper.initPush(_mActivity)
            }

        } else {

            val isOpened = NotificationManagerCompat.from(_mActivity).areNotificationsEnabled()

            if (!isOpened) { //通知未开启
                val d1 = MessageDialog()
                d1.showMessage(
                    _mActivity,
                    getText(R.string.dialog_hint).toString(),
                    getText(R.string.notification_check).toString(),
                    getText(R.string.cancel).toString(),
                    getText(R.string.ok).toString(),
                    object : View.OnClickListener {
                        override fun onClick(v: View?) {
                            d1.dismiss()

                            showguideView()

                            PushHelper.initPush(_mActivity)


                        }
                    }) { v ->
                    d1.dismiss()

                    onPushSet()
                }
            } else {
                //通知开启，开启推送
                PushHelper.initPush(_mActivity)

                showguideView()
            }
        }


        // Registers this fragment for connection and command results before the list request goes
        // out. Those results reach cameraHandler through onConnect and onCmdIn.
        manager!!.setIpCamInterFace(this)
        // Reset so that onResume waits for this request's reply before managing the empty-list
        // view.
        isGetServerListOk = false
        getDevList()

    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fm_camera, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        centerTitle(view.findViewById<Toolbar>(R.id.fmCameraBar))


        // The navigation icon toggles between big and small rows. It stores 1 or 0 under
        // "appisbigimage", then updates the icon and the adapter layout in that order.
        view.findViewById<Toolbar>(R.id.fmCameraBar).setNavigationOnClickListener {
            isBigList = !isBigList
            if (isBigList)
                Prefs.putInt("appisbigimage", 1)
            else
                Prefs.putInt("appisbigimage", 0)


            onChangeListStyle(isBigList)

            cameraAdapter.setBigLayout(isBigList)
        }
        // Applies the stored style to the toolbar icon once the view exists. The style is not
        // saved again here.
        onChangeListStyle(isBigList)



        // Both the add icon and the empty-list layout open AddModeAC with request code 2.
        // onActivityResult handles both its OK and cancelled results.
        view.findViewById<ImageView>(R.id.fmCameraAction).setOnClickListener {
            startActivityForResult(Intent(_mActivity, AddModeAC::class.java), 2)
        }



        // The empty-list layout starts hidden. It is shown only when a device-list reply leaves no
        // cameras, or when onResume runs after such a reply.
        makeGone(view.findViewById<LinearLayout>(R.id.fmCameraBgLayout))
        view.findViewById<LinearLayout>(R.id.fmCameraBgLayout).setOnClickListener {
            startActivityForResult(Intent(_mActivity, AddModeAC::class.java), 2)
        }

        // Hides the network error banner. netHandler shows that banner when the list request fails
        // and no camera is connected.
        view.findViewById<TextView>(R.id.fmCameraErrorClose).setOnClickListener {
            view.findViewById<RelativeLayout>(R.id.fmCameraErrorLayout)?.let { makeGone(it) }
        }



        // Passes the layout mode and this fragment, which implements CameraMenuListener, to the
        // adapter.
        cameraAdapter.setBigLayout(isBigList)
        cameraAdapter.setCloudListener(this)


        // A vertical linear layout with spacing decoration. The adapter set here is the lazy
        // cameraAdapter, so building it on first access also happens here.
        view.findViewById<RecyclerView>(R.id.fmCameraRecycler).layoutManager = LinearLayoutManager(_mActivity).apply {
            orientation = LinearLayoutManager.VERTICAL
        }

        view.findViewById<RecyclerView>(R.id.fmCameraRecycler).itemAnimator = null

        view.findViewById<RecyclerView>(R.id.fmCameraRecycler).adapter = cameraAdapter

        view.findViewById<RecyclerView>(R.id.fmCameraRecycler).addItemDecoration(
            SpacingItemDecoration(_mActivity, 1)
        )



        view.findViewById<RecyclerView>(R.id.fmCameraRecycler).addOnScrollListener(object : RecyclerView.OnScrollListener() {
        })


        // Pull-to-refresh sets isRefreshing and sends the list request again. refreshComplete is
        // called later from disposeData or from the failure branch of netHandler.
        view.findViewById<PtrClassicFrameLayout>(R.id.fmCameraOld).setPullToRefresh(true)
        view.findViewById<PtrClassicFrameLayout>(R.id.fmCameraOld).setPtrHandler(object : PtrDefaultHandler() {
            override fun onRefreshBegin(frame: PtrFrameLayout) {
                isRefreshing = true
                getDevList()
            }
        })
    }


    override fun onEnterAnimationEnd(savedInstanceState: Bundle?) {
        super.onEnterAnimationEnd(savedInstanceState)


    }

    override fun onSupportVisible() {
        super.onSupportVisible()


    }

    /**
     * Re-binds the manager, shows pending toasts and dialogs, and restarts push after a trip to
     * the notification settings. Each step depends on flags set elsewhere in the class.
     */
    override fun onResume() {
        super.onResume()


        if (manager == null) {
            IoCtrl.showToast(_mActivity, getString(R.string.init_fail))
        } else {

            // Re-attaches this fragment as the manager's IpCamInterFace and passes the application
            // context on every resume.
            manager!!.setIpCamInterFace(this)
            manager!!.setContext(_mActivity.applicationContext)


            // Consumes the flag set by the CameraAdapterRefresh subscriber when its device is
            // blank.
            if (listChange == 1) {
                IoCtrl.showToast(_mActivity, getString(R.string.add_success))
                listChange = 0
            }

            // The empty view is managed only after the server has answered. Before that, a list
            // that is still empty does not show the empty view.
            if (isGetServerListOk) {
                //网络ok的时候再去管理empty
                if (OWN.own().cameras.size > 0) {
                    view?.findViewById<LinearLayout>(R.id.fmCameraBgLayout)?.let { makeGone(it) }
                } else {
                    view?.findViewById<LinearLayout>(R.id.fmCameraBgLayout)?.let { makeVisible(it) }
                }
            }


            // Consumes the flag set by a "-3" token-check reply. The dialog's only button sends
            // the user to the login screen.
            if (isLoginError) {
                isLoginError = false

                val dialog = SingleButtonDialog.getInstance()
                dialog.show(_mActivity,
                    getString(R.string.dialog_hint),
                    getString(R.string.the_token_overdue_invalid),
                    getString(R.string.recode_setting_off),
                    View.OnClickListener {
                        dialog.dismiss()

                        ViewUtil.display.goLogin(_mActivity)
                    })
            }



            // Redraws every row on each resume, even when nothing changed.
            cameraAdapter.notifyDataSetChanged()
        }


        // Runs only if the user went to the notification settings through onPushSet. Push restarts
        // once notifications are on. If they are still off, isGoPushSet stays true so a later
        // resume can retry. Below KitKat it restarts without checking.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                //需要获取用户是否打开了通知权限
                val isOpened = isNotificationEnable(
                    _mActivity
                )

                if (isOpened && isGoPushSet) { //通知开启，开启推送
                    isGoPushSet = false
                    MobPush.restartPush()

                }
            } else {
                if (isGoPushSet) {
                    isGoPushSet = false
                    MobPush.restartPush()
                }
            }
        } else {

            val isOpened = NotificationManagerCompat.from(_mActivity).areNotificationsEnabled()

            if (isOpened && isGoPushSet) { //通知开启，开启推送
                isGoPushSet = false
                MobPush.restartPush()
            }
        }


    }

    /**
     * Drops the EventBus registration made in onCreate before the view is torn down.
     */
    override fun onDestroyView() {
        EventBusHolder.bus(_mActivity).unregister(this)
        super.onDestroyView()
    }


    /**
     * Handles three request codes: 1 adds a camera, 2 is the AddModeAC result, and 100 is the
     * return from notification settings. Every other code is ignored.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        var bundle: Bundle?

        if (requestCode == 1) {
            // Request 1 with RESULT_OK. The camera described in the extras is added to the shared
            // list with platform "ppcs", its P2P api is created and a connection starts. The
            // outcome arrives through onConnect.
            if (resultCode == Activity.RESULT_OK) {
                bundle = data!!.extras


                val name = bundle!!.getString("dev_name")
                val did = bundle.getString("did")
                val pwd = bundle.getString("dev_pwd")
                val type = bundle.getString("type")
                // db_id arrives as a Long and is narrowed to Int for CameraMate.
                val id = bundle.getLong("db_id").toInt()

                val host = CameraMate(id, name, did, pwd, type)
                host.setPlatForm("ppcs")
                OWN.own().cameras.add(host)


                manager!!.initP2PApi(did)

                manager!!.connect(did, pwd)
                manager!!.setP2PNotifyInterface(did, this)

                cameraAdapter.notifyDataSetChanged()

                IoCtrl.showToast(_mActivity, getString(R.string.add_success))
            }

        } else if (requestCode == 2) {
            // Request 2 with RESULT_OK. A did already in the list is reconnected only if it is in
            // the wrong-password state and has an api. A new did is created, added and connected
            // with the returned password.
            if (resultCode == Activity.RESULT_OK) {
                bundle = data!!.extras

                if (bundle != null) {
                    val name = bundle.getString("dev_name")
                    val did = bundle.getString("did")
                    val pwd = bundle.getString("dev_pwd")
                    val type = bundle.getString("type")
                    val id = bundle.getLong("db_id").toInt()


                    if (did != null) {


                        // An existing host keeps its current password; the password in the extras
                        // is used only for a new host.
                        var host = OWN.own().getHost(did)
                        if (host != null) {
                            manager!!.setIpCamInterFace(this)

                            if (host.online == CameraMate.DEV_PWD_WRONG) {
                                if (manager!!.getP2pApi(host.did) != null)
                                    manager!!.connect(host.did, host.pw)
                            }
                        } else {

                            host = CameraMate(id, name, did, pwd, type)
                            OWN.own().cameras.add(host)

                            manager!!.setIpCamInterFace(this)

                            manager!!.initP2PApi(did)

                            manager!!.connect(did, pwd)
                        }

                        manager!!.setP2PNotifyInterface(did, this)

                        // Applied to both new and existing hosts. Every camera returned OK here is
                        // marked as AP mode, not shared, on the "ppcs" platform.
                        host.setPlatForm("ppcs")
                        host.isApMode = true
                        host.isShareDevice = false
                    }
                }
            } else if (resultCode == 0) {
                // resultCode 0 is RESULT_CANCELED. The extras may still name a did. For an own
                // camera, the bind login is re-sent if possible and cloud storage is configured.
                manager!!.setIpCamInterFace(this)

                if (data != null) {
                    bundle = data.extras

                    if (bundle != null) {
                        val did = bundle.getString("did")

                        if (did != null) {
                            val host = OWN.own().getHost(did)
                            if (host != null) {
                                manager!!.setP2PNotifyInterface(did, this)

                                if (!host.isShareDevice) {

                                    // Sends command 16 only when the device has reported the reset
                                    // capability (bit 0x02 of byte 8 in the command-16 reply) and
                                    // is connected. Inside this branch the ternary therefore
                                    // always yields 63.
                                    if (host.isResetFlag && host.online == CameraMate.DEV_CONNECTED) {
                                        val pw = host.pw
                                        val encrypt = IoCtrl.CryptoHelper.encrypt(
                                            pw.toByteArray(),
                                            (if (host.isResetFlag) 63 else 0).toByte(),
                                            OWN.own().userID
                                        )

                                        manager!!.sendCmd(
                                            CMD_Head(host.did, 0, 16, encrypt)
                                        )

                                        com.misavan.own.box.DebugLog.log("------userid->" + OWN.own().userID)


                                    }



                                    // Cloud storage is set up only for own cameras whose
                                    // cloudstatus is present and not "-2". It uses the keys
                                    // currently held in ViewUtil, which netHandler's case 100
                                    // stores.
                                    if (host.cloudstatus != null && host.cloudstatus != "-2" && !host.isShareDevice) {
                                        Log.i(
                                            "IpcLink",
                                            "add dev init obs:$did"
                                        )
                                        if (host.obsManager == null) {
                                            host.obsManager = CloudArchiveManager()
                                        }
                                        host.obsManager!!.start2(_mActivity)
                                        // A non-blank ViewUtil.pendingDid is cleared and the
                                        // configure call gets true. Otherwise it gets false, so
                                        // each pending value turns into at most one true call.
                                        if (StrUtils.isBlank(
                                                ViewUtil.pendingDid
                                            )
                                        ) {
                                            host.obsManager!!
                                                .configure(
                                                    host.did,
                                                    host.bucketName,
                                                    ViewUtil.accessKey,
                                                    ViewUtil.secretKey,
                                                    ViewUtil.securityToken,
                                                    false
                                                )
                                        } else {
                                            ViewUtil.pendingDid = ""
                                            host.obsManager!!.configure(
                                                host.did,
                                                host.bucketName,
                                                ViewUtil.accessKey,
                                                ViewUtil.secretKey,
                                                ViewUtil.securityToken,
                                                true
                                            )
                                        }
                                    }


                                }
                            }
                        }
                    }
                }
            }
        } else if (requestCode == 100) {
            // Request 100 is the return from the settings screen opened by onPushSet. The same
            // check runs again and, if notifications are still off, the same dialog reappears. The
            // user can loop through settings until they turn notifications on or pick the other
            // button.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    //需要获取用户是否打开了通知权限
                    val isOpened = isNotificationEnable(
                        _mActivity
                    )

                    if (!isOpened) { //通知未开启

                        val d1 = MessageDialog()
                        d1.showMessage(
                            _mActivity,
                            getText(R.string.dialog_hint).toString(),
                            getText(R.string.notification_check).toString(),
                            getText(R.string.cancel).toString(),
                            getText(R.string.ok).toString(),
                            object : View.OnClickListener {
                                override fun onClick(v: View?) {
                                    d1.dismiss()

                                    showguideView()

                                    PushHelper.initPush(_mActivity)
                                }
                            })
                        { v ->
                            d1.dismiss()

                            onPushSet()

                        }

                    } else { //通知开启，开启推送

                        // When notifications are enabled on KitKat to M, push starts without the
                        // guide dialog. The N+ branch shows the guide first.
                        PushHelper.initPush(_mActivity)
                    }
                } else {
                    // Below KitKat only the guide is shown here; push is not started in this
                    // branch.
                    showguideView()
                }
            } else {

                val isOpened = NotificationManagerCompat.from(_mActivity).areNotificationsEnabled()

                if (!isOpened) { //通知未开启

                    val d1 = MessageDialog()
                    d1.showMessage(
                        _mActivity,
                        getText(R.string.dialog_hint).toString(),
                        getText(R.string.notification_check).toString(),
                        getText(R.string.cancel).toString(),
                        getText(R.string.ok).toString(),
                        object : View.OnClickListener {
                            override fun onClick(v: View?) {
                                d1.dismiss()

                                showguideView()

                                PushHelper.initPush(_mActivity)


                            }
                        }) { v ->
                        d1.dismiss()

                        onPushSet()
                    }
                } else {
                    //通知开启，开启推送

                    showguideView()

                    PushHelper.initPush(_mActivity)
                }

            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCameraFM(event: Opera.MainCamera) {

    }

    /**
     * Always consumes the back press. A child fragment is popped if the back stack has one;
     * otherwise MainBack is posted for whoever handles it.
     */
    override fun onBackPressedSupport(): Boolean {
        if (childFragmentManager.backStackEntryCount > 0) {
            popChild()
        } else {
            EventBusHolder.bus(_mActivity).post(Opera.MainBack())
        }
        return true
    }


    /*
   * *****************************************************************************************************
   * *****************************************************************************************************
   * *****************************************************************************************************
   * IpCamInterFace
   * *****************************************************************************************************
   * *****************************************************************************************************
   * *****************************************************************************************************
   * */

    override fun onLanSearch(lanSearchData: ArrayList<LanSearchData>?) {
    }

    /**
     * Forwards the connection result to cameraHandler as msg.what, with the did and a null "resp",
     * so all state changes run on that handler's thread. Connection results 0 to 3 share one
     * switch with command numbers, so a command handled there must not use 0 to 3.
     */
    override fun onConnect(p2p_action_response: P2p_Action_Response?) {
        if (p2p_action_response != null) {
            val did = p2p_action_response.did
            val bundle = Bundle()
            bundle.putString("did", did)
            bundle.putByteArray("resp", null)

            val msg = cameraHandler.obtainMessage()
            msg.what = p2p_action_response.ret_Connect
            msg.data = bundle
            cameraHandler.sendMessage(msg)
        }
    }

    /**
     * Forwards a command reply. msg.what is the first element of ioCtrlType and the payload goes
     * under "resp", so cameraHandler parses it by command number.
     */
    override fun onCmdIn(p2p_action_response: P2p_Action_Response?) {
        if (p2p_action_response != null) {

            val ret_cmdIn = p2p_action_response.ret_CmdIn

            val resp = ret_cmdIn.data
            val type = ret_cmdIn.ioCtrlType

            val did = p2p_action_response.did
            val bundle = Bundle()
            bundle.putString("did", did)
            bundle.putByteArray("resp", resp)

            val msg = cameraHandler.obtainMessage()
            msg.what = type[0]
            msg.data = bundle
            cameraHandler.sendMessage(msg)
        }
    }

    override fun onCmdOut(p2p_action_response: P2p_Action_Response?) {
    }

    override fun onVideo(p2p_action_response: P2p_Action_Response?) {
    }


    /*
    * *****************************************************************************************************
    * *****************************************************************************************************
    * *****************************************************************************************************
    *
    * *****************************************************************************************************
    * *****************************************************************************************************
    * *****************************************************************************************************
    * 网络请求监听
    * */
    override fun onNetOK() {


        // When the session is not marked logged in and no check is pending, the stored token is
        // validated. A missing token is sent as an empty string. On success, the CAMERA_CODE_LOGIN
        // reply fetches the device list again.
        if (!ViewUtil.display.isLoggedIn() && !isRefreshToken) {
            isRefreshToken = true
            val tk = Prefs.getString3("token", "")

            val bodyMap: MutableMap<String, String> = HashMap()
            bodyMap["tk"] = tk

            val paramMap = HashMap<String, String>()
            paramMap["url"] = "https://user-api.example/user/checktoken.html"

            FormPostTask(netHandler, CAMERA_CODE_LOGIN).execute(paramMap, bodyMap)
        }

        // MainSave is posted on every network-ready callback, whether or not a token check
        // started.
        EventBusHolder.bus(_mActivity).post(Opera.MainSave())
    }

    /*
    * *****************************************************************************************************
    * *****************************************************************************************************
    * *****************************************************************************************************
    * 报警监听
    * *****************************************************************************************************
    * *****************************************************************************************************
    * *****************************************************************************************************
    * */
    override fun onP2PNotifyData(devid: String?, msgType: Int, channel: Int, data: ByteArray?) {
        // Alarm data from a device. Null or unknown dids are dropped before anything is posted.
        if (devid != null) {
            val host = getHost(devid)
            if (host != null) {

                _mActivity.runOnUiThread(object : Runnable {
                    override fun run() {
                        // Posts a news entry when the int "<did>_switch" is 0 or the boolean
                        // "<did>_local_switch" is true. With nothing stored, the defaults are 1
                        // and true, so the entry is posted. With _switch stored as 1 and local
                        // stored as false, it is suppressed.
                        if (
                            (Prefs.getInt2(host.did + "_switch", 1) == 0)
                            ||
                            //本地开关
                            Prefs.getBoolean3(host.did + "_local_switch", true)

                        ) {

                            // P2P.onAdd runs first and its result becomes the event's first field.
                            // The time is read from the same P2P object, and the last argument is
                            // always -1.
                            val p1 = P2P()
                            val onAdd = p1.onAdd(host.name, host.did, msgType)
                            EventBusHolder.bus(_mActivity)
                                .post(
                                    Opera.NewsAdd(
                                        EventBaseBean(
                                            onAdd
                                            , host.name
                                            , host.did
                                            , msgType
                                            , DateUtil.format(p1.time)
                                            , -1
                                        )
                                    )
                                )

                        }
                    }
                })

            }
        }
    }



    /**
     * Moves to the UI thread before redrawing one row by did. The CameraIPRefresh subscriber calls
     * it with the event's device and path.
     */
    fun refresh(did: String?, path: String?) {
        _mActivity.runOnUiThread(object : Runnable {
            override fun run() {
                cameraAdapter.refreshCamera(did)
            }
        })
    }


    /*
* *****************************************************************************************************
* *****************************************************************************************************
* *****************************************************************************************************
*
* *****************************************************************************************************
* *****************************************************************************************************
* *****************************************************************************************************
* 摄像头管理
* */


    override fun onCloudStorageClick(hostDevBean: CameraMate?) {
        // For cloudstatus "-2", the camera must pass checkHostState and have reported the cloud
        // capability (bit 0x08 of byte 8 in the login reply) before CloudSelectActivity opens.
        // Without the capability a rule dialog is shown. Any other status opens the activity
        // directly. A null camera does nothing.
        if (hostDevBean != null) {
            if ("-2" == hostDevBean.cloudstatus) {
                if (checkHostState(hostDevBean)) {
                    if (!hostDevBean.isCloudRecordFlag) {
                        val dialog = SingleButtonDialog.getInstance()
                        dialog.show(_mActivity,
                            getString(R.string.dialog_hint),
                            getString(R.string.host_list_cloud_rule),
                            getString(R.string.recode_setting_off),

                            View.OnClickListener { dialog.dismiss() })

                        return
                    }
                    val cloudSelect = Intent(
                        _mActivity,
                        CloudSelectActivity::class.java
                    )
                    cloudSelect.putExtra("did", hostDevBean.did)
                    startActivity(cloudSelect)
                }

            } else {
                val cloudSelect = Intent(
                    _mActivity,
                    CloudSelectActivity::class.java
                )
                cloudSelect.putExtra("did", hostDevBean.did)
                startActivity(cloudSelect)
            }
        }
    }

    /**
     * A null did throws through !!. Otherwise the call goes to setDefense.
     */
    fun onGuardSwitchListener(did: String?, guard: Int) {
        setDefense(did!!, guard)
    }

    fun onReconntionListener(did: String?, statueFlag: Int) {
    }

    /**
     * Dispatches row taps by view id. Every branch uses the same bundle, with the did under
     * "_did", the name under "hostName" and the device type. A null device does nothing.
     */
    override fun onMenuClickListener(viewId: Int, view: ImageButton?, device: CameraMate?) {

        if (device != null) {
            val bundle_1 = Bundle()
            bundle_1.putString("_did", device.did)
            bundle_1.putString("hostName", device.name)
            bundle_1.putString("dev_type", device.dev_type)

            val n: Intent

            when (viewId) {
                R.id.config -> {
                    // Config tap for a camera still on password "123" and not in AP mode. If
                    // connected and own, the user must set a new password first. If connected and
                    // shared, the tap does nothing. If not connected, the settings screen opens as
                    // usual.
                    if (device.pw == "123" && !device.isApMode) {
                        if (device.online == CameraMate.DEV_CONNECTED) {
                            if (device.isShareDevice) return

                            val dialog = PasswordDialog()
                            dialog.showWithEyeButton(_mActivity,
                                getString(R.string.device_default_pwd),
                                getString(R.string.cancel), getString(R.string.ok),
                                View.OnClickListener { v ->
                                    val imm =
                                        _mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                    imm.hideSoftInputFromWindow(
                                        v.windowToken,
                                        0
                                    )

                                    dialog.dismiss()
                                },
                                View.OnClickListener { v ->
                                    if (!checkHostState(device)) return@OnClickListener

                                    val imm =
                                        _mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                    imm.hideSoftInputFromWindow(
                                        v.windowToken,
                                        0
                                    )


                                    // Kept in the field so that the 819 reply handler can save the
                                    // new password once the device accepts it.
                                    editPwd = dialog.password.trim()

                                    // Checks run in this order: blank, then special characters,
                                    // then still "123". Only a value that passes all three closes
                                    // the dialog and is sent.
                                    if (StrUtils.isBlank(editPwd)) {
                                        IoCtrl.showToast(_mActivity, getString(R.string.login_pwd_empt))
                                    } else if (ActivityChecker.containsSpecialChar(editPwd)) {
                                        IoCtrl.showToast(
                                            _mActivity,
                                            getString(R.string.check_pwd_contain_spec_char)
                                        )
                                    } else if (editPwd == "123") {
                                        IoCtrl.showToast(
                                            _mActivity,
                                            getString(R.string.login_pwd_default_rule)
                                        )
                                    } else {
                                        dialog.dismiss()


                                        // Command 818 carries the old and the new password.
                                        // cameraHandler's 819 branch applies the result and
                                        // dismisses the loading dialog in both outcomes.
                                        val param = AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(
                                            device.pw,
                                            editPwd
                                        )
                                        //修改设备密码
                                        val head = CMD_Head(
                                            device.did,
                                            0,
                                            818,
                                            param
                                        )
                                        manager!!.sendCmd(head)

                                        DialogHelper.showLoading(_mActivity)
                                    }
                                },
                                View.OnClickListener { v ->
                                    dialog.togglePasswordVisibility(_mActivity)
                                })


                        } else {
                            // If the settings screen is already in the foreground (foregroundFlag
                            // 1), a close event is posted and no new screen is started.
                            if (HostSetting00Activity.foregroundFlag == 1) {
                                EventBusHolder.bus(_mActivity).post(Opera.HostSettingClose())
                                return
                            }

                            n = Intent(
                                _mActivity, HostSetting00Activity::class.java
                            )
                            n.putExtras(bundle_1)
                            startActivityForResult(n, CAMERA_CODE_SETTING)
                        }
                    } else {
                        if (HostSetting00Activity.foregroundFlag == 1) {
                            EventBusHolder.bus(_mActivity).post(Opera.HostSettingClose())
                            return
                        }

                        n = Intent(
                            _mActivity, HostSetting00Activity::class.java
                        )
                        n.putExtras(bundle_1)
                        startActivityForResult(n, CAMERA_CODE_SETTING)
                    }
                }
                R.id.warning -> {
                    // Warning tap. When getConnMode returns 2, a dialog offers to bind the camera
                    // to the account through the add-device endpoint. Any other mode shows the LAN
                    // tip dialog.
                    if (manager!!.getConnMode(device.did) == 2) {
                        val d1 = MessageDialog()
                        d1.showMessage(
                            _mActivity,
                            getText(R.string.dialog_hint).toString(),
                            getString(R.string.host_bind_tip),
                            getText(R.string.cancel).toString(),
                            getText(R.string.bind).toString(),
                            View.OnClickListener { d1.dismiss() },
                            View.OnClickListener {
                                d1.dismiss()

                                DialogHelper.showLoading(_mActivity)
                                val map = java.util.HashMap<String, String>()
                                val token = Prefs.getString3("token", "")
                                map["utoken"] = token
                                // The did and password are encrypted with
                                // AesCipher.encryptSecondary. The name is sent as is here, while
                                // the restored-camera paths encode it with ActivityChecker.encode.
                                val eDid = AesCipher.encryptSecondary(device.did)
                                map["did"] = eDid
                                map["name"] = device.name
                                val pd = AesCipher.encryptSecondary(
                                    device.pw
                                )
                                map["pwd"] = pd
                                map["type"] = device.dev_type
                                map["brand"] = "2"

                                val paramMap = java.util.HashMap<String, String>()
                                paramMap["url"] = "https://user-api.example/device/addDev2.html"

                                // The reply lands in netHandler under CAMERA_CODE_ADD_HOST, which
                                // dismisses the loading dialog shown above.
                                FormPostTask(netHandler, CAMERA_CODE_ADD_HOST).execute(paramMap, map)
                            }
                        )
                    } else {
                        val dialog = SingleButtonDialog.getInstance()
                        dialog.show(_mActivity,
                            getString(R.string.dialog_hint),
                            getString(R.string.host_bind_tip_lan),
                            getString(R.string.recode_setting_off),

                            View.OnClickListener { dialog.dismiss() })
                    }

                }
                // Main row tap. A connected camera opens RealAC unless it is still on "123": own
                // cameras get the change dialog, shared ones only a hint. A wrong-password camera
                // asks for the password if own, or shows a share dialog if shared. Every other
                // state also opens RealAC.
                R.id.rl_index_content -> {
                    if (device.online == CameraMate.DEV_CONNECTED) {
                        if (device.pw == "123" && !device.isApMode && !device.isShareDevice) {
                            val dialog = PasswordDialog()
                            dialog.showWithEyeButton(_mActivity,
                                getString(R.string.device_default_pwd),
                                getString(R.string.cancel), getString(R.string.ok),
                                View.OnClickListener { v ->
                                    val imm =
                                        _mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                    imm.hideSoftInputFromWindow(
                                        v.windowToken,
                                        0
                                    )

                                    dialog.dismiss()
                                },
                                View.OnClickListener { v ->
                                    val imm =
                                        _mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                    imm.hideSoftInputFromWindow(
                                        v.windowToken,
                                        0
                                    )



                                    editPwd = dialog.password.trim()

                                    if (StrUtils.isBlank(editPwd)) {
                                        IoCtrl.showToast(_mActivity, getString(R.string.login_pwd_empt))
                                    } else if (ActivityChecker.containsSpecialChar(editPwd)) {
                                        IoCtrl.showToast(
                                            _mActivity,
                                            getString(R.string.check_pwd_contain_spec_char)
                                        )
                                    } else if (editPwd == "123") {
                                        IoCtrl.showToast(
                                            _mActivity,
                                            getString(R.string.login_pwd_default_rule)
                                        )
                                    } else {
                                        dialog.dismiss()


                                        val param = AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(
                                            device.pw,
                                            editPwd
                                        )
                                        //修改设备密码
                                        val head = CMD_Head(
                                            device.did,
                                            0,
                                            818,
                                            param
                                        )
                                        manager!!.sendCmd(head)

                                        DialogHelper.showLoading(_mActivity)
                                    }
                                }
                            ) { v -> dialog.togglePasswordVisibility(_mActivity) }
                        } else if (device.pw == "123" && !device.isApMode && device.isShareDevice) {
                            // Shared cameras cannot change the default password from here; only a
                            // hint dialog is shown.
                            SureDialog(
                                _mActivity,
                                0,
                                R.string.fm_host_share_change_hint,
                                0,
                                -1
                            )
                        } else {
                            n = Intent(
                                _mActivity,
                                RealAC::class.java
                            )
                            n.putExtras(bundle_1)
                            startActivity(n)
                        }

                    } else if (device.online == CameraMate.DEV_PWD_WRONG) {
                        if (device.isShareDevice) {


                            val rightClick = Opera.CameraKeyError(
                                true,
                                device.did
                            )
                            val leftClick = Opera.CameraKeyError(
                                false,
                                device.did
                            )

                            // Both CameraKeyError events go to the dialog. The subscriber at the
                            // end of this class reconnects only when yes is true.
                            SureDialog(
                                _mActivity,
                                0,
                                R.string.fm_host_share_hint,
                                0,
                                0,
                                rightClick,
                                leftClick
                            )

                            // The list is fetched again immediately, whatever the user picks in
                            // the dialog.
                            getDevList()

                        } else {


                            val dialog = PasswordDialog()
                            dialog.show(_mActivity,
                                getString(R.string.host_input_correct_pwd),
                                getString(R.string.cancel), getString(R.string.ok),
                                View.OnClickListener { v ->
                                    val imm =
                                        _mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                    imm.hideSoftInputFromWindow(
                                        v.windowToken,
                                        0
                                    )
                                    dialog.dismiss()
                                },
                                View.OnClickListener { v ->
                                    if (dialog.password.isEmpty()) return@OnClickListener

                                    val imm =
                                        _mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                                    imm.hideSoftInputFromWindow(
                                        v.windowToken,
                                        0
                                    )
                                    dialog.dismiss()
                                    // Sets the camera to connecting and redraws before
                                    // reconnecting. An AP-mode camera is forced back to "123"
                                    // whatever was typed, and its Device row is updated when id is
                                    // positive. connect runs only if a P2P api exists for the did.
                                    device.online = CameraMate.DEV_CONNECTING
                                    cameraAdapter.refreshCamera(device.did)
                                    device.pw = dialog.password.trim()
                                    if (device.isApMode && "123" != device.pw) {
                                        device.pw = "123"
                                        if (device.id > 0)
                                            Device.onKey(device.id, device.pw, device.access)
                                    }

                                    if (manager!!.getP2pApi(device.did) != null)
                                        manager!!.connect(device.did, device.pw)
                                })
                        }
                    } else {
                        val n2 = Intent(
                            _mActivity,
                            RealAC::class.java
                        )
                        n2.putExtras(bundle_1)
                        startActivity(n2)
                    }
                }
            }
        }
    }

    /**
     * Sends command 1027 with the encoded guard value once checkHostState passes. The 1028 reply
     * flips host.guard on success. The loading dialog stays until that reply arrives.
     */
    fun setDefense(did: String, guard: Int) {
        val hostDevBean = getHost(did)

        if (!checkHostState(hostDevBean)) {
            return
        }

        DialogHelper.showLoading(_mActivity)
        //设置布防
        val head = CMD_Head(
            did
            , 0
            , 1027
            , IoCtrl.guardCodec.encode(guard)
        )
        manager!!.sendCmd(head)
    }


    /**
     * Returns true when at least one camera is connected, and false for an empty list. A failed
     * list request uses it to decide whether to show the error banner.
     */
    private fun onCheckNetState(): Boolean {

        var flag = false

        if (OWN.own().cameras.size > 0) {
            for (device in OWN.own().cameras) {
                if (device.online == CameraMate.DEV_CONNECTED) {
                    flag = true
                    break
                }
            }

        }

        return flag

    }


    /**
     * Receives FormPostTask results: msg.what is the request code and msg.obj the response text,
     * which is null on failure. Any exception inside, including JSON parse errors, bad casts and
     * !! on missing data, is caught and printed. A bad reply can therefore leave a host only
     * partly updated.
     */
    private val netHandler = object : Handler() {
        override fun handleMessage(msg: Message) {

            try {
                when (msg.what) {
                    //云存储授权
                    100 -> {
                        // Cloud auth reply. Only a reply whose error text is "get ast success" is
                        // used. Its access, secret and token values replace those in ViewUtil, and
                        // every own camera with a cloudstatus present and not "-2" gets its
                        // CloudArchiveManager started and configured.
                        val o = msg.obj
                        if (o != null) {
                            var error: String? = null
                            var bodyMap: Map<String, Any?>? = null
                            try {
                                val gb: GsonResultBean<Map<String, Any?>> = Gson().fromJson(o.toString(),
                                    object : TypeToken<GsonResultBean<Map<String, Any?>>>() {}.type)
                                bodyMap = gb.data
                                error = gb.error
                            } catch (e: Exception) {
                            }

                            if ("get ast success" == error && bodyMap != null) {
                                bodyMap["nowUseBucketName"]
                                if (bodyMap["access"] != null) {
                                    ViewUtil.accessKey = bodyMap["access"] as String
                                }
                                if (bodyMap["secret"] != null) {
                                    ViewUtil.secretKey = bodyMap["secret"] as String
                                }
                                if (bodyMap["securitytoken"] != null) {
                                    ViewUtil.securityToken = bodyMap["securitytoken"] as String
                                }

                                for (host in OWN.own().cameras) {
                                    if (host.cloudstatus != null && host.cloudstatus != "-2" && !host.isShareDevice) {
                                        if (host.obsManager == null) {
                                            host.obsManager = CloudArchiveManager()
                                        }
                                        host.obsManager!!.start2(_mActivity)
                                        // pendingDid is cleared on the first qualifying camera in
                                        // the loop, so only that camera is configured with true;
                                        // later cameras get false.
                                        if (StrUtils.isBlank(ViewUtil.pendingDid)) {
                                            host.obsManager!!.configure(
                                                host.did,
                                                host.bucketName,
                                                ViewUtil.accessKey,
                                                ViewUtil.secretKey,
                                                ViewUtil.securityToken,
                                                false
                                            )
                                        } else {
                                            ViewUtil.pendingDid = ""
                                            host.obsManager!!.configure(
                                                host.did,
                                                host.bucketName,
                                                ViewUtil.accessKey,
                                                ViewUtil.secretKey,
                                                ViewUtil.securityToken,
                                                true
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }

                    //修改设备密码结果
                    3 -> {
                        // Reply to the password upload from editpwd. It is parsed, but no state
                        // changes.
                        val o = msg.obj
                        if (o != null) {
                            val gb: GsonResultBean<Map<String, Any?>> = Gson().fromJson(o.toString(),
                                object : TypeToken<GsonResultBean<Map<String, Any?>>>() {}.type)
                            gb.status
                        }
                    }

                    CAMERA_CODE_GET_DEV_LIST -> {
                        // On success the list is parsed in disposeData. On failure the code still
                        // sets isGetServerListOk and clears isRefreshToken, shows the error banner
                        // only if no camera is connected, and ends pull-to-refresh.
                        if (msg.obj != null) {
                            isGetServerListOk = true

                            view?.findViewById<RelativeLayout>(R.id.fmCameraErrorLayout)?.let { makeGone(it) }


                            disposeData(msg.obj.toString())

                        } else {
                            isGetServerListOk = true

                            isRefreshToken = false
                            //网络错误提示框
                            if (onCheckNetState().not()) {
                                view?.findViewById<RelativeLayout>(R.id.fmCameraErrorLayout)?.let { makeVisible(it) }
                            }

                            if (view?.findViewById<PtrClassicFrameLayout>(R.id.fmCameraOld) != null) {
                                isRefreshing = false


                                view!!.findViewById<PtrClassicFrameLayout>(R.id.fmCameraOld)!!.refreshComplete()
                            }
                        }

                    }

                    CAMERA_CODE_ADD_HOST -> {
                        // Add/bind reply. On status "0" the host gets its server id, share id,
                        // cloud state and bucket. It is inserted into Device, so its id stops
                        // being 99999999, and the command-16 bind login is sent. The snapshot is
                        // rewritten afterwards, so the newly bound host drops out of "olddevlist".
                        val o = msg.obj
                        DialogHelper.dismissLoading()

                        if (o != null) {

                            val gb: GsonResultBean<Map<String, Any?>> = Gson().fromJson(o.toString(),
                                object : TypeToken<GsonResultBean<Map<String, Any?>>>() {}.type)
                            val bodyMap = gb.data
                            val status = gb.status


                            if ("0" == status) {
                                val did = bodyMap!!["did"] as String?

                                if (did != null) {
                                    val host = getHost(did)

                                    if (bodyMap.isNotEmpty() && host != null) {

                                        host.remoteId = bodyMap["deviceId"] as String?
                                        val shareId = bodyMap["shareId"] as String?
                                        if (shareId != null)
                                            // shareId is parsed as an Int. A non-numeric value
                                            // throws, and the outer catch stops the rest of this
                                            // reply.
                                            host.shareDeviceId = Integer.parseInt(shareId)
                                        host.cloudstatus = bodyMap["suitState"] as String?
                                        host.bucketName = bodyMap["bucketName"] as String?
                                        host.id = Device.onAdd(
                                            host.did, host.pw,
                                            host.isMobPush, host.dev_type,
                                            host.name, host.access,
                                            host.isShareDevice
                                        ).toInt()

                                        val encrypt = IoCtrl.CryptoHelper.encrypt(
                                            host.pw.toByteArray(),
                                            63.toByte(),
                                            OWN.own().userID
                                        )
                                        manager!!.sendCmd(
                                            CMD_Head(host.did, 0, 16, encrypt)
                                        )
                                    }


                                    Prefs.putString("olddevlist", createJson3())


                                    if (host == null) throw NullPointerException()

                                    if (host.cloudstatus != null && host.cloudstatus != "-2" && !host.isShareDevice) {
                                        if (host.obsManager == null) {
                                            host.obsManager = CloudArchiveManager()
                                        }
                                        host.obsManager!!.start2(_mActivity)
                                        if (StrUtils.isBlank(
                                                ViewUtil.pendingDid
                                            )
                                        ) {
                                            host.obsManager!!.configure(
                                                host.did,
                                                host.bucketName,
                                                ViewUtil.accessKey,
                                                ViewUtil.secretKey,
                                                ViewUtil.securityToken,
                                                false
                                            )
                                        } else {
                                            ViewUtil.pendingDid = ""
                                            host.obsManager!!.configure(
                                                host.did,
                                                host.bucketName,
                                                ViewUtil.accessKey,
                                                ViewUtil.secretKey,
                                                ViewUtil.securityToken,
                                                true
                                            )
                                        }
                                    }


                                }


                                cameraAdapter.notifyDataSetChanged()


                            } else if ("-5" == status) {
                                // Status "-5". The host stores the server device id and the master
                                // id. If a shareId came back it becomes a shared device. In every
                                // case it is inserted into Device, and the snapshot is rewritten.
                                val master = bodyMap!!["master"] as String?
                                if (bodyMap.size > 0) {
                                    val did = bodyMap["did"] as String?
                                    val host = did?.let { getHost(it) }
                                    if (host != null) {
                                        host.remoteId = bodyMap["deviceId"] as String?
                                        //重复绑定设备添加设备主人id

                                        val masterId = bodyMap["masterId"] as String?

                                        if (!masterId.isNullOrEmpty())
                                            host.shareMasterId = masterId.toInt()
                                        if (bodyMap["shareId"] != null) {
                                            host.shareDeviceId =
                                                Integer.parseInt(bodyMap["shareId"] as String)
                                            host.isShareDevice = true
                                        }

                                        host.id = Device.onAdd(
                                            host.did, host.pw,
                                            host.isMobPush, host.dev_type,
                                            host.name, host.access,
                                            host.isShareDevice
                                        ).toInt()
                                    }
                                }

                                Prefs.putString("olddevlist", createJson3())
                                cameraAdapter.notifyDataSetChanged()


                            } else if ("-7" == status) {

                                // Status "-7". Connections are torn down through the
                                // CameraDisConnect subscriber, and the dialog sends the user to
                                // login.
                                EventBusHolder.bus(_mActivity).post(Opera.CameraDisConnect())


                                val dialog = SingleButtonDialog.getInstance()
                                dialog.show(_mActivity,
                                    getString(R.string.dialog_hint),
                                    getString(R.string.the_token_overdue_invalid),
                                    getString(R.string.recode_setting_off),
                                    View.OnClickListener {
                                        dialog.dismiss()

                                        ViewUtil.display.goLogin(_mActivity)
                                    })

                            }
                        }
                    }

                    CAMERA_CODE_LOGIN -> {
                        // Token-check reply. On "0" the user id and profile fields are saved and
                        // the list is fetched again. On "-3" connections are torn down and
                        // isLoginError is set for onResume. Any other status only clears
                        // isRefreshToken.
                        val `object` = msg.obj

                        if (`object` != null) {
                            val gb2: GsonResultBean<Map<String, Any?>> = Gson().fromJson(`object`.toString(),
                                object : TypeToken<GsonResultBean<Map<String, Any?>>>() {}.type)

                            val statusLogin = gb2.status
                            if ("0" == statusLogin) {
                                val bodyMap = gb2.data!!

                                if (bodyMap["id"] != null) {
                                    // The id arrives as a string. The parsed value becomes the
                                    // in-memory user id, which later goes into the command-16
                                    // encryption.
                                    OWN.own().userID = Integer.parseInt(bodyMap["id"] as String)

                                    //更新userId
                                    Prefs.putString("user_id", bodyMap["id"] as String)
                                }
                                if (bodyMap["phone"] != null) {
                                    Prefs.putString("user_phone", bodyMap["phone"] as String?)
                                }
                                if (bodyMap["email"] != null) {
                                    Prefs.putString("user_email", bodyMap["email"] as String?)
                                }
                                if (bodyMap["pwd"] != null) {
                                    Prefs.putString("user_pwd", bodyMap["pwd"] as String?)
                                }

                                //登陆成功
                                view?.findViewById<RelativeLayout>(R.id.fmCameraErrorLayout)?.let { makeGone(it) }


                                //令牌更新==请求摄像机列表
                                getDevList()

                            } else {
                                isRefreshToken = false
                                if ("-3" == statusLogin) {

                                    EventBusHolder.bus(_mActivity).post(Opera.CameraDisConnect())

                                    isLoginError = true

                                }
                            }

                        }

                        // Cleared after any reply, success included, so a later onNetOK may run
                        // the check again.
                        isRefreshToken = false
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }


    /**
     * Applies P2P results on the handler's thread. A null did is ignored, and so is a did not in
     * the list. Otherwise the host is updated according to msg.what and its row redrawn, even for
     * values with no branch.
     */
    private val cameraHandler = object : Handler() {
        override fun handleMessage(msg: Message) {
            super.handleMessage(msg)

            val bundle = msg.data
            val resp = bundle.getByteArray("resp")
            val did = bundle.getString("did")

            // Connection results always carry a null "resp", so only command branches read the
            // payload.
            if (did != null) {

                val host = getHost(did)

                if (host == null) return


                when (msg.what) {

                    // Connect results: 0 means disconnected and also clears AP mode; 1 and 2 mean
                    // connecting; 3 means wrong password. Result 2 is the point where the
                    // command-16 login is sent.
                    0 -> {
                        DialogHelper.dismissLoading()

                        host.online = CameraMate.DEV_DISCONNECT
                        host.isApMode = false
                    }

                    1 -> {
                        host.online = CameraMate.DEV_CONNECTING
                    }

                    //连接成功后发送密码
                    2 -> {
                        host.online = CameraMate.DEV_CONNECTING

                        //根据wifi判断是否是ap模式
                        val ssid = getWifi_SSID()
                        if (ssid.contains("HAP-") && ssid.length >= 21) {
                            host.isApMode = true
                            host.isShareDevice = false
                            host.pw = "123"
                            if (host.id > 0)
                                Device.onKey(host.id, host.pw, host.access)
                        }

                        // Own bound cameras (remoteId not "-1", id not 99999999) log in with flag
                        // 63 and the user id. All others use 63 only if the reset capability was
                        // already seen, else 0, with user 0.
                        if (!host.isShareDevice && host.remoteId != "-1" && host.id != 99999999) {
                            val encrypt = IoCtrl.CryptoHelper.encrypt(
                                host.pw.toByteArray(),
                                63.toByte(),
                                OWN.own().userID
                            )
                            manager!!.sendCmd(
                                CMD_Head(did, 0, 16, encrypt)
                            )

                            // Only the first connection that reaches this point schedules the
                            // delayed list request.
                            if (isGetList) {
                                isGetList = false
                                postDelayed(object : Runnable {
                                    override fun run() {
                                        getDevList()
                                    }
                                }, 1000)
                            }
                        } else {
                            val encrypt = IoCtrl.CryptoHelper.encrypt(
                                host.pw.toByteArray(),
                                (if (host.isResetFlag) 63 else 0).toByte(),
                                0
                            )
                            manager!!.sendCmd(
                                CMD_Head(did, 0, 16, encrypt)
                            )
                        }
                    }

                    3 -> {
                        host.online = CameraMate.DEV_PWD_WRONG
                    }


                    /*
            * *****************************************************************************************************
            * *****************************************************************************************************
            * *****************************************************************************************************
            *
            * 密码登录成功/密码错误/设备不存在
            * *****************************************************************************************************
            * *****************************************************************************************************
            * *****************************************************************************************************
            * */


                    16 -> {
                        // Login reply. Replies shorter than 8 bytes are ignored. Replies shorter
                        // than 12 bytes are zero-padded to 12, so byte 11 reads 0. The int at
                        // offset 0 decides the outcome: 0 is success, 3 is DEV_OVER_NUMBER, and
                        // anything else means wrong password followed by a disconnect.
                        DialogHelper.dismissLoading()

                        if (resp!!.size >= 8) {
                            val resp = if (resp.size >= 12) resp else resp.copyOf(12)

                            val flag = ByteUtil.readInt(resp, 0)
                            if (flag == 0) {

                                //OK
                                host.online = CameraMate.DEV_CONNECTED
                                // A successful login that follows a wrong-password state saves the
                                // password to Device. For bound cameras it also uploads the
                                // password through editpwd.
                                if (host.isWrongPwd) {
                                    host.isWrongPwd = false

                                    Device.onKey(host.id, host.pw, host.access)

                                    if (host.remoteId != "-1")
                                        editpwd(host)
                                }

                                // Byte 11 equal to 1 sets the month flag, and byte 8 is a set of
                                // capability bits. Bits 0 to 4 only ever set their flags to true,
                                // while bits 5 and 6 are assigned directly, so those two can
                                // switch off. Example: byte 8 = 0x4A sets reset (0x02), cloud
                                // (0x08) and mob push (0x40), and makes LED view false.
                                if (resp[11].toInt() == 0x01) {
                                    host.isSupportMonthFlag = true
                                }

                                if (resp[8].toInt() and 0x01 == 0x01) {
                                    host.isSupportPlanFlag = true
                                }

                                //功能项 bit 1=1 支持恢复出厂项
                                if (resp[8].toInt() and 0x02 == 0x02) {
                                    host.isResetFlag = true
                                }


                                if (resp[8].toInt() and 0x04 == 0x04) {
                                    host.isRulerViewFlag = true
                                }
                                //功能项 bit 3=1 支持云存储
                                if (resp[8].toInt() and 0x08 == 0x08) {
                                    host.isCloudRecordFlag = true
                                }

                                //功能项 bit 4=1 支持预览时，远程灯状态时间（夜视）
                                if (resp[8].toInt() and 0x10 == 0x10) {
                                    host.isLEDTime = true
                                }
                                //功能项 bit 5=1 支持预览时，开关灯状态显示（夜视）
                                host.isLEDView = resp[8].toInt() and 0x20 == 0x20

                                //功能项 bit 6=1 支持新的消息推送
                                host.isMobPush = resp[8].toInt() and 0x40 == 0x40

                                com.misavan.own.box.DebugLog.log("------是否新设备，支持新推送>" + host.isMobPush + ",did>" + host.did)

                                //设置设备时间
                                if (host.isApMode) {
                                    val date = Date()
                                    val newSet = SimpleDateFormat("yyyy-MM-dd;HH:mm:ss").format(
                                        date
                                    )
                                    //当前UTC时间
                                    val d = date.time

                                    Log.i(
                                        "IpcLink",
                                        "set timestr:$newSet--utctime:$d--zone:8"
                                    )


                                    val head_1 = CMD_Head(
                                        host.did, 0,
                                        1139,
                                        AVIOCTRLDEFs.SMsgAVIoctrlTimeZoneExt.parseContent(
                                            276,
                                            0,
                                            8,
                                            newSet.toByteArray(),
                                            d / 1000,
                                            0
                                        )
                                    )
                                    manager!!.sendCmd(head_1)
                                } else {


                                    // With no mapping rows, a sync starts. Otherwise, rows whose
                                    // mob flag does not match host.isMobPush are marked deleted,
                                    // saved and unbound. Matching rows trigger a sync if they are
                                    // unsynced. If no row matched, one sync starts at the end.
                                    val did1 = host.did
                                    val list = Mapping.onDeviceList(did1)


                                    if (list.isEmpty()) {
                                        PushSyncNet(App.now().applicationContext, host)
                                    } else {
                                        var syncOk = false
                                        for (map in list) {
                                            if (host.isMobPush) {
                                                if (map.mob) {
                                                    if (!map.sync) {
                                                        PushSyncNet(App.now().applicationContext, host)
                                                    }
                                                    syncOk = true
                                                } else {
                                                    map.delete = true
                                                    map.save()
                                                    //上传解绑
                                                    UnMappingNet(map)
                                                }
                                            } else {
                                                if (map.mob) {
                                                    map.delete = true
                                                    map.save()
                                                    UnMappingNet(map)
                                                } else {
                                                    if (!map.sync) {
                                                        PushSyncNet(App.now().applicationContext, host)
                                                    }
                                                    syncOk = true
                                                }
                                            }
                                        }

                                        if (!syncOk) PushSyncNet(App.now().applicationContext, host)
                                    }


                                }


                                // Restored cameras (id 99999999) are posted to the add-device
                                // endpoint only after the server list has answered. The reply is
                                // handled as CAMERA_CODE_ADD_HOST.
                                if (isGetServerListOk) {
                                    if (host.id == 99999999) {
                                        val bodyMap: MutableMap<String?, String?> = HashMap()
                                        val token = Prefs.getString3("token", "")
                                        bodyMap["utoken"] = token
                                        val encryptDid = AesCipher.encryptSecondary(
                                            host.did
                                        )
                                        bodyMap["did"] = encryptDid
                                        val nameUtf8 = ActivityChecker.encode(
                                            host.name
                                        )
                                        bodyMap["name"] = nameUtf8
                                        val pwdMd5 = AesCipher.encryptSecondary(
                                            host.pw
                                        )
                                        bodyMap["pwd"] = pwdMd5
                                        bodyMap["type"] = host.dev_type
                                        bodyMap["brand"] = "2"

                                        val paramMap = HashMap<String, String>()
                                        paramMap["url"] = "https://user-api.example/device/addDev2.html"


                                        FormPostTask(netHandler, CAMERA_CODE_ADD_HOST).execute(paramMap, bodyMap)
                                    }
                                }


                                // Requests the audio format (command 810) after every successful
                                // login. getAudioCodec checks again that the host is connected.
                                getAudioCodec(host)


                            } else if (flag == 3)
                                host.online = CameraMate.DEV_OVER_NUMBER
                            else {
                                // isWrongPwd lets the next successful login save and upload the
                                // password that finally worked.
                                host.isWrongPwd = true
                                host.online = CameraMate.DEV_PWD_WRONG

                                //disconnect
                                manager!!.disConnect(host.did)
                            }
                        }


                    }


                /*
                * *****************************************************************************************************
                * *****************************************************************************************************
                * *****************************************************************************************************
                * *****************************************************************************************************
                * *****************************************************************************************************
                * 重置密码
                * *****************************************************************************************************
                * *****************************************************************************************************
                * *****************************************************************************************************
                * *****************************************************************************************************
                * *****************************************************************************************************
                * *****************************************************************************************************
                * */

                    819 -> {
                        // Password change result. On 0, the password held in editPwd replaces
                        // host.pw, is saved to Device and is uploaded through editpwd. The loading
                        // dialog is dismissed in both outcomes.
                        val result = ByteUtil.readInt(resp, 0)
                        if (result == 0) { //重置密码成功

                            host.pw = editPwd


                            DialogHelper.dismissLoading()

                            IoCtrl.showToast(_mActivity, getString(R.string.host_setting_success))

                            Device.onKey(host.id, host.pw, host.access)

                            editpwd(host)


                        } else {
                            DialogHelper.dismissLoading()
                            IoCtrl.showToast(_mActivity, getString(R.string.host_setting_fail))
                        }
                    }


                    // Guard query reply. A result of 0 sets guard to 0; any other result sets it
                    // to 1.
                    1026 -> {
                        DialogHelper.dismissLoading()

                        if (ByteUtil.readResult(resp) == 0)
                            host.guard = 0
                        else
                            host.guard = 1

                    }
                    1028 -> {
                        DialogHelper.dismissLoading()

                        val result = ByteUtil.readResult(resp)
                        if (result == 0) {

                            // The set-guard reply toggles the value rather than reading it, so
                            // host.guard stays correct only if it matched the device before
                            // setDefense was called.
                            host.guard = if (host.guard == 1) 0 else 1

                            IoCtrl.showToast(_mActivity, getString(R.string.host_setting_success))
                        } else {
                            IoCtrl.showToast(_mActivity, getString(R.string.host_setting_fail))
                        }


                    }


                    // Name reply. 24 bytes starting at offset 1 are decoded, and the name is
                    // applied only when the result is 0.
                    1030 -> {
                        val tResult = ByteUtil.readResult(resp)
                        val nameData = ByteArray(24)
                        System.arraycopy(resp!!, 1, nameData, 0, 24)

                        val decodeName = IoCtrl.bytesToString(nameData)

                        if (tResult == 0) {
                            host.name = decodeName
                        }
                    }

                    // Camera list reply: an int count at offset 0, then count records of
                    // SCamera.getTotalSize() bytes from offset 4, with record i at 4 + i × size.
                    // The host's list is always cleared first. Records are read only when count is
                    // positive and the reply is at least 96 bytes.
                    1096 -> {
                        val count = ByteUtil.readInt(resp, 0)
                        host.clearCamList()
                        if (count > 0) {
                            if (resp!!.size >= 96) {
                                val cameraData = ByteArray(IoCtrl.SCamera.getTotalSize())
                                for (i in 0 until count) {
                                    System.arraycopy(
                                        resp,
                                        IoCtrl.SCamera.getTotalSize() * i + 4,
                                        cameraData,
                                        0,
                                        IoCtrl.SCamera.getTotalSize()
                                    )
                                    host.addCamera(IoCtrl.SCamera(cameraData))
                                }
                            }
                        }
                    }

                    // On result 0, the int at offset 4 is stored as text under
                    // "<did>_mapping_index".
                    1311 -> {
                        if (ByteUtil.readInt(resp, 0) == 0) {
                            val index = ByteUtil.readInt(resp, 4)
                            Prefs.putString(did + "_mapping_index", "" + index.toString())
                        }
                    }

                    1317 -> {
                        ByteUtil.readInt(resp, 0)
                    }

                    33029 -> {
                        host.devstoretime = ByteUtil.readInt(resp, 0)
                    }

                    // Seven ints at offsets 0, 4, … 24 fill h, s, b, c, fps, bps and envmode in
                    // that order. fps is also passed on to the manager.
                    33033 -> {
                        host.h = ByteUtil.readInt(resp, 0)
                        host.s = ByteUtil.readInt(resp, 4)
                        host.b = ByteUtil.readInt(resp, 8)
                        host.c = ByteUtil.readInt(resp, 12)
                        host.fps = ByteUtil.readInt(resp, 16)
                        host.bps = ByteUtil.readInt(resp, 20)
                        host.envmode = ByteUtil.readInt(resp, 24)
                        manager!!.setfps(host.did, host.fps)
                    }

                    // power is read from offset 0 and led_temp from offset 4.
                    33041 -> {
                        host.power = ByteUtil.readInt(
                            resp,
                            0
                        )
                        host.led_temp = ByteUtil.readInt(resp, 4)
                    }
                }


                // Every message for a known did ends with a single row redraw.
                cameraAdapter.refreshCamera(did)
            }
        }
    }


    /**
     * Linear search of the shared list by did. It returns the first match, or null when none
     * matches.
     */
    fun getHost(did: String): CameraMate? {
        var host: CameraMate? = null
        for (relHost in OWN.own().cameras) {
            if (relHost.did == did) {
                host = relHost
                break
            }
        }
        return host
    }


    /**
     * Gate for actions that need a live device. online 2 returns true. 1 shows the connecting
     * toast, 3 opens a password prompt that reconnects, and 0 shows the disconnected toast; all of
     * these, and any other value, return false. A null camera throws NullPointerException.
     */
    fun checkHostState(hostDevBean: CameraMate?): Boolean {

        if (hostDevBean == null) {
            throw NullPointerException()
        }

        val online = hostDevBean.online
        if (online == 2) {
            return true
        } else if (online == 1) {
            IoCtrl.showToast(_mActivity, getString(R.string.connstus_connecting))

            return false
        } else if (online == 3) {

            // The prompt reconnects on its own, but the caller's action is not retried after the
            // reconnect.
            val dialog = PasswordDialog()
            dialog.show(_mActivity,
                getString(R.string.host_input_correct_pwd),
                getString(R.string.cancel), getString(R.string.ok),
                View.OnClickListener { v ->
                    val imm =
                        _mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(
                        v.windowToken,
                        0
                    )
                    dialog.dismiss()
                },
                View.OnClickListener { v ->
                    if (dialog.password.isEmpty()) return@OnClickListener

                    val imm =
                        _mActivity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
                    imm.hideSoftInputFromWindow(
                        v.windowToken,
                        0
                    )
                    dialog.dismiss()
                    hostDevBean.online = CameraMate.DEV_CONNECTING
                    cameraAdapter.refreshCamera(hostDevBean.did)
                    hostDevBean.pw = dialog.password.trim()

                    if (hostDevBean.isApMode && "123" != hostDevBean.pw) {
                        hostDevBean.pw = "123"
                        if (hostDevBean.id > 0)
                            Device.onKey(hostDevBean.id, hostDevBean.pw, hostDevBean.access)
                    }

                    if (manager!!.getP2pApi(hostDevBean.did) != null)
                        manager!!.connect(hostDevBean.did, hostDevBean.pw)
                })


            return false


        } else if (online == 0) {
            IoCtrl.showToast(_mActivity, getString(R.string.connstus_disconnect))
        }

        return false
    }

    /**
     * Restores cameras from the "olddevlist" snapshot, runs the one-time Device-table migration,
     * and starts P2P connections for every camera that has no api yet.
     */
    private fun onHistory() {
        ViewUtil.display.reset()
        val old = Prefs.getString5("olddevlist")

        if (old != null) {
            // A substring check skips parsing when the saved text lacks the three keys. Each entry
            // becomes a CameraMate of type "03" with id 99999999 and remoteId "-1", the pair other
            // code uses to recognise restored, unbound cameras.
            if (old.contains("did") && old.contains("pwd") && old.contains("name")) {
                val list: List<Map<String, String>> = Gson().fromJson(old, object :
                    TypeToken<List<Map<String, String>>>() {}.type)
                for (map in list) {
                    val host = CameraMate(map["did"], map["pwd"],
                        map["name"], "03")
                    host.id = 99999999
                    host.remoteId = "-1"
                    host.setPlatForm("ppcs")


                    if (!checkDidInHostDatas(host.did)) {
                        OWN.own().cameras.add(host)
                    }
                }
            }
        }
        // One-time migration keyed on "issavedb". Every camera in memory is written to the
        // snapshot by createJson2, which also sets each id to 99999999, and then the whole Device
        // table is cleared. This runs before any connection starts.
        if ("true" != Prefs.getString5("issavedb")) {
            Prefs.putString("olddevlist", createJson2())

            Prefs.putString("issavedb", "true")

            //清空表
            LitePal.deleteAll(Device::class.java)
        }
        // Only cameras without a P2P api are initialized and connected, so running this again
        // leaves existing connections alone.
        for (host in OWN.own().cameras) {
            if (manager!!.getP2pApi(host.did) == null) {
                manager!!.initP2PApi(host.did)


                manager!!.setP2PNotifyInterface(host.did, this)

                if (host.isApMode && "123" != host.pw) {
                    host.pw = "123"

                    if (host.id > 0)
                        Device.onKey(host.id, host.pw, host.access)
                }

                if (manager!!.getP2pApi(host.did) != null)
                    manager!!.connect(host.did, host.pw)
            }
        }
    }


    /**
     * Requests every device for the stored token, with did and type sent empty. The reply is
     * handled as CAMERA_CODE_GET_DEV_LIST.
     */
    private fun getDevList() {
        val bodyMap: MutableMap<String?, String?> = HashMap()


        val token = Prefs.getString3("token", "")

        bodyMap["token"] = token
        bodyMap["did"] = ""
        bodyMap["type"] = ""

        val paramMap = HashMap<String, String>()
        paramMap["url"] = "https://user-api.example/device/suit/queryDevs.html"

        FormPostTask(netHandler, CAMERA_CODE_GET_DEV_LIST).execute(paramMap, bodyMap)
    }


    /**
     * Reads the post-notification app-op by looking up checkOpNoThrow and OP_POST_NOTIFICATION
     * through reflection. It returns true when the mode is MODE_ALLOWED, and also returns true
     * when any reflection step throws.
     */
    private fun isNotificationEnable(context: Context): Boolean {
        val mAppOps = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
        val appInfo = context.applicationInfo
        val pkg = context.applicationContext.packageName
        val uid = appInfo.uid
        try {
            val appOpsClass = Class.forName(AppOpsManager::class.java.name)
            val checkOpNoThrowMethod = appOpsClass.getMethod(
                "checkOpNoThrow", *arrayOf(
                    Integer.TYPE, Integer.TYPE,
                    String::class.java
                )
            )
            val opPostNotificationValue = appOpsClass
                .getDeclaredField("OP_POST_NOTIFICATION")
            // The value is read from a static field, so the object passed to get is ignored.
            val value = opPostNotificationValue
                .get(Int::class.java) as Int
            return (checkOpNoThrowMethod
                .invoke(mAppOps, value, uid, pkg) as Int == AppOpsManager.MODE_ALLOWED)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return true
    }

    /**
     * Finds the current Wi-Fi SSID using fallbacks in order: connectionInfo first, then the Wi-Fi
     * network info extra when the SSID is null or "<unknown ssid>", then configured networks
     * matched by networkId. With no connection info the result is an empty string.
     */
    private fun getWifi_SSID(): String {
        var ssid: String? = null
        val wm = _mActivity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager

        val wi = wm.connectionInfo
        if (wi != null) {
            ssid = wi.ssid
            if (ssid == null) {
                val conManager = _mActivity.applicationContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                val netInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                ssid = netInfo!!.extraInfo
            } else {
                if ("<unknown ssid>" == ssid) {
                    val conManager = _mActivity.applicationContext
                        .getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                    val netInfo = conManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
                    ssid = netInfo!!.extraInfo
                }
            }
            if (ssid == null || ssid.isEmpty()) {
                val networkId = wi.networkId
                val wifiConfigurations = wm.configuredNetworks
                if (wifiConfigurations != null && wifiConfigurations.size > 0) {
                    for (info in wifiConfigurations) {
                        if (info.networkId == networkId) {
                            ssid = info.SSID
                            break
                        }
                    }
                }
            }
            // Strips one surrounding quote from each end, so "\"Cam\"" becomes "Cam".
            if (ssid != null && ssid.startsWith("\"")) {
                ssid = ssid.substring(1)
            }
            if (ssid != null && ssid.endsWith("\"")) {
                ssid = ssid.substring(0, ssid.length - 1)
            }
        }
        if (null == ssid) ssid = ""
        return ssid
    }


    /**
     * The guide keeps appearing on each call until the user closes it, because "isfirstopenhost"
     * is set to "1" only in the close handler.
     */
    private fun showguideView() {
        if ("1" != Prefs.getString5("isfirstopenhost")) {
            //指导图
            val d1 = MessageDialog()
            d1.showGuide(_mActivity, null, 0,
                View.OnClickListener {
                    d1.dismiss()
                    Prefs.putString("isfirstopenhost", "1")
                })
        }
    }

    /**
     * Uploads the camera's current password, with did and password encrypted, to the edit-password
     * endpoint. The reply is code 3 on netHandler.
     */
    private fun editpwd(host: CameraMate) {
        val bodyMap: MutableMap<String, String?> = HashMap()
        val token = Prefs.getString3("token", "")
        bodyMap["utoken"] = token
        val encryptDid = AesCipher.encryptSecondary(host.did)
        bodyMap["did"] = encryptDid

        val pwdEncrypt = AesCipher.encryptSecondary(host.pw)
        bodyMap["pwd"] = pwdEncrypt

        val paramMap = HashMap<String, String>()
        paramMap["url"] = "https://user-api.example/device/editDevPwd.html"

        FormPostTask(netHandler, 3).execute(paramMap, bodyMap)
    }


    /**
     * Looks the toolbar up through view, so before the view exists or after it is destroyed the
     * icon change does nothing.
     */
    private fun onChangeListStyle(bigImage: Boolean) {

        if (bigImage)
            view?.findViewById<Toolbar>(R.id.fmCameraBar)?.setNavigationIcon(R.mipmap.main_big_list)
        else
            view?.findViewById<Toolbar>(R.id.fmCameraBar)?.setNavigationIcon(R.mipmap.main_small_list)
    }

    /**
     * Above API 29 only a toast appears and isGoPushSet stays false. Otherwise the flag is set and
     * the notification settings open for request 100. Level 26 and up use the package extra, 21 to
     * 25 the package and uid extras, and lower levels the app details page. If launching fails,
     * app details is tried, then a toast is shown.
     */
    private fun onPushSet() {

        if (Build.VERSION.SDK_INT > 29) {
            IoCtrl.showToast(_mActivity, getString(R.string.ac_push_tip_error))
        } else {
            isGoPushSet = true

            try {
                val intent = Intent()

                if (Build.VERSION.SDK_INT >= 26) {
                    //8.0手机以上
                    intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    intent.putExtra("android.provider.extra.APP_PACKAGE", _mActivity.packageName)
                }
                if (Build.VERSION.SDK_INT in 21..25) {
                    //5.0-7.1 之间的版本可以使用以下方法直接跳转
                    intent.action = "android.settings.APP_NOTIFICATION_SETTINGS"
                    intent.putExtra("app_package", _mActivity.packageName)
                    intent.putExtra("app_uid", _mActivity.applicationInfo.uid)
                }
                if (Build.VERSION.SDK_INT < 21) {
                    //5.0以下是通过跳转原生的设置页，让客户自己打开
                    intent.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    intent.data = Uri.fromParts("package", _mActivity.packageName, null)
                }
                startActivityForResult(intent, 100)
            } catch (t: Exception) {
                try {
                    val intent1 = Intent()
                    intent1.action = "android.settings.APPLICATION_DETAILS_SETTINGS"
                    intent1.data = Uri.fromParts("package", _mActivity.packageName, null)
                    startActivityForResult(intent1, 100)
                } catch (e: Exception) {

                    IoCtrl.showToast(_mActivity, getString(R.string.ac_push_tip_error))
                }
            }
        }
    }


    /**
     * Returns true when a camera with this did is already in the shared list, and false for an
     * empty list.
     */
    private fun checkDidInHostDatas(did: String): Boolean {

        var flag = false

        if (OWN.own().cameras.size > 0) {
            for (host in OWN.own().cameras) {

                if (host.did == did) {
                    flag = true

                    break
                }
            }
        }

        return flag
    }

    /**
     * Returns true when the did equals the decrypted uid of some server camera, meaning the camera
     * is still on the server. It returns false for an empty list.
     */
    private fun checkdidDelFromRemote(list: ArrayList<Camera>, did: String): Boolean {
        var flag = false


        for (camera in list) {
            val serverDid = AesCipher.decryptSecondary(
                camera.uid
            )
            if (did == serverDid) {
                flag = true
                break
            }
        }

        return flag
    }


    /**
     * Merges a device-list reply into memory, the Device table and the P2P manager. It then
     * removes cameras the server no longer lists, and updates the empty view, the refresh
     * indicator and the adapter.
     */
    private fun disposeData(backJson: String) {

        var listC = ArrayList<Camera>()

        var bag: CameraBag? = null
        try {

            bag = JSON.parseObject(backJson, CameraBag::class.java)

            // Only status "0" yields cameras. A parse exception goes to the crash reporter and bag
            // becomes null, so only the empty-view, refresh and adapter steps at the end run.
            if (bag != null && "0" == bag.status) {

                listC = bag.onMates()
            }

        } catch (t: Exception) {
            CrashReport.postCatchedException(t)
            bag = null
        }

        if (bag != null) {
            when (bag.status) {
                "0" -> {
                    if (listC.size > 0) {

                        // isP holds the earlier "p_database" value. The flag is set to true right
                        // away, so the listE reconnect below runs only once until the preference
                        // is cleared.
                        val isP = Prefs.getBoolean2("p_database")
                        Prefs.putBoolean("p_database", true)


                        val lDevice: List<CameraMate> = Device.onList()

                        val listE: ArrayList<CameraMate> = ArrayList(lDevice.size)

                        for (apiCamera in listC) {
                            // The server's uid and pwd are decrypted, and remoteId is the server
                            // id as text. Optional fields override the constructor defaults only
                            // when present.
                            val host: CameraMate =
                                CameraMate(apiCamera.id, apiCamera.name, AesCipher.decryptSecondary(apiCamera.uid),
                                    AesCipher.decryptSecondary(apiCamera.pwd), apiCamera.type)
                            host.isShareDevice = apiCamera.isShareDevice
                            if (apiCamera.shareDeviceId != null)
                                host.shareDeviceId = apiCamera.shareDeviceId
                            host.remoteId = apiCamera.id.toString()

                            if (apiCamera.shareAccess != null)
                                host.access = apiCamera.shareAccess

                            if (apiCamera.suitState != null)
                                host.cloudstatus = apiCamera.suitState

                            if (apiCamera.recordSwitch != null)
                                host.cloudSwitch = apiCamera.recordSwitch

                            if (apiCamera.masterId != null)
                                host.shareMasterId = apiCamera.masterId

                            if (apiCamera.bucketName != null)
                                host.bucketName = apiCamera.bucketName

                            host.setPlatForm("ppcs")
                            //设置截图
                            host.path = Prefs.getString3(host.did + "snapshot", "")


                            // When the server password is not blank and the password or access
                            // differs from the Device row, the row is updated. The in-memory host
                            // then takes the server password and is collected in listE for a
                            // reconnect.
                            if (!StrUtils.isBlank(host.did)) {
                                for (device in lDevice) {
                                    //pwd和access不一致
                                    if (host.did == device.did && !StrUtils.isBlank(
                                            host.pw
                                        ) && (host.pw != device.pw || host.access != device.access)
                                    ) {
                                        device.pw = host.pw
                                        device.access = host.access
                                        Device.onKey(device.id, device.pw, device.access)


                                        val mHost = getHost(device.did)
                                        if (mHost != null) {
                                            mHost.pw = device.pw
                                            listE.add(mHost)
                                        }


                                    }
                                }
                            }

                            // New dids are inserted into Device, added to memory and connected,
                            // with AP-mode cameras forced to "123". Existing ones copy the server
                            // fields but keep their password in AP mode. A restored one (id
                            // 99999999) is also inserted into Device, and the snapshot is
                            // rewritten.
                            if (!checkDidInHostDatas(host.did)) { //添加进内存
                                host.id = Device.onAdd(
                                    host.did, host.pw,
                                    host.isMobPush, host.dev_type,
                                    host.name, host.access,
                                    host.isShareDevice
                                ).toInt()


                                OWN.own().cameras.add(host)


                                host.phonestroetime = Prefs.getInt2(host.did + "recordduration", 0)
                                host.obsManager = CloudArchiveManager()


                                manager!!.initP2PApi(host.did)

                                if (host.isApMode && "123" != host.pw) {
                                    host.pw = "123"

                                    if (host.id > 0)
                                        Device.onKey(host.id, host.pw, host.access)
                                }
                                if (manager!!.getP2pApi(host.did) != null)
                                    manager!!.connect(host.did, host.pw)

                            } else {
                                //存在更新下数据
                                val mHost = getHost(host.did) ?: return

                                mHost.access = host.access
                                mHost.cloudstatus = host.cloudstatus
                                mHost.shareMasterId = host.shareMasterId
                                if (!mHost.isApMode)
                                    mHost.pw = host.pw


                                mHost.remoteId = host.remoteId
                                mHost.name = host.name
                                mHost.bucketName = host.bucketName
                                mHost.shareDeviceId = host.shareDeviceId
                                mHost.cloudSwitch = host.cloudSwitch
                                mHost.isShareDevice = host.isShareDevice

                                if (mHost.id == 99999999) {
                                    mHost.id = Device.onAdd(
                                        host.did, host.pw,
                                        host.isMobPush, host.dev_type,
                                        host.name, host.access,
                                        host.isShareDevice
                                    ).toInt()

                                    Prefs.putString("olddevlist", createJson3())
                                }

                            }

                            // The notify callback is registered for every server camera, new or
                            // existing.
                            manager!!.setP2PNotifyInterface(host.did, this)
                        }


                        // First run only. The direct call to the CameraDataBaseKeyError subscriber
                        // fetches the list again and reconnects the hosts in listE. Because
                        // "p_database" is now true, that second reply does not repeat this step.
                        if (!isP) {

                            onCameraFM(Opera.CameraDataBaseKeyError(listE))
                        }

                    } else {
                        IoCtrl.showToast(_mActivity, getString(R.string.host_no_dev))

                    }

                    // Cameras missing from the server list are removed unless they are restored
                    // (id 99999999) or in AP mode. Removal covers the Device row, the switch
                    // preference, the P2P api, the snapshot and the push mappings. Connected
                    // restored cameras missing from the server are posted for binding instead. The
                    // list is changed only after the loop, so it is never modified while being
                    // iterated.
                    val delete = ArrayList<CameraMate>()


                    for (host in OWN.own().cameras) {
                        if (!checkdidDelFromRemote(listC, host.did) && host.id != 99999999 && !host.isApMode) {

                            delete.add(host)

                            LitePal.delete(Device::class.java, host.id.toLong())

                            Prefs.removeKey(_mActivity, host.did + "_switch")

                            manager!!.disConnect(host.did)

                            manager!!.removeApi(host.did)

                            Prefs.putString(host.did + "snapshot", "")


                            val did = host.did

                            val list = Mapping.onDeviceList(did)
                            // Mob-push mappings are deleted locally and unbound using a fresh
                            // record from Mapping.onSave. Other mappings are marked deleted, saved
                            // and unbound.
                            for (map in list) {
                                if (map.mob) {
                                    DebugLog.log(
                                        "-----CameraFM mapping 0000类型>" + map.mode + ",isshare:" + host.isShareDevice
                                    )


                                    map.delete()

                                    if (host.isShareDevice) {
                                        UnMappingNet(map.mapping?.let { Mapping.onSave(did, it, true, true) })
                                    } else {
                                        UnMappingNet(map.mapping?.let { Mapping.onSave(did, it, true, true) })
                                    }
                                } else {
                                    map.delete = true
                                    map.save()
                                    //上传解绑
                                    UnMappingNet(map)
                                }
                            }
                        } else if (!checkdidDelFromRemote(listC, host.did) && host.id == 99999999 && host.online == CameraMate.DEV_CONNECTED) {
                            val bodyMap: MutableMap<String?, String?> = HashMap()
                            val token = Prefs.getString3("token", "")
                            bodyMap["utoken"] = token
                            bodyMap["did"] = AesCipher.encryptSecondary(host.did)
                            bodyMap["name"] = ActivityChecker.encode(host.name)
                            bodyMap["pwd"] = AesCipher.encryptSecondary(host.pw)
                            bodyMap["type"] = host.dev_type
                            bodyMap["brand"] = "2"

                            val paramMap = HashMap<String, String>()
                            paramMap["url"] = "https://user-api.example/device/addDev2.html"

                            FormPostTask(netHandler, CAMERA_CODE_ADD_HOST).execute(paramMap, bodyMap)
                        }
                    }


                    if (delete.size > 0) {
                        OWN.own().cameras.removeAll(delete)
                    }


                    // Once per fragment instance, leftover deleted mappings are sent again with
                    // mode 0.
                    if (!mappingsDeleteTask) {
                        mappingsDeleteTask = true

                        DebugLog.log("-----遍历之前没有删除任务")
                        val list = Mapping.onDeleteList(true)
                        for (map in list) {
                            map.mode = 0
                            UnMappingNet(map)
                        }
                    }

                    // When cameras remain, cloud auth is refreshed and command 16 is sent again to
                    // connected, own, bound, non-AP cameras. The first push sync is then scheduled
                    // 15 s later on netHandler.
                    if (OWN.own().cameras.size > 0) {


                        CloudAuthManager.getInstance().refreshAuth()


                        val listM = ArrayList<CameraMate>()
                        val listP2P = ArrayList<CameraMate>()


                        for (host in OWN.own().cameras) {

                            if (host.isMobPush) listM.add(host) else listP2P.add(host)


                            if (!host.isShareDevice) {

                                if (host.remoteId == "-1") continue

                                if (host.id == 99999999) continue
                                if (host.isApMode) continue


                                if (host.online == CameraMate.DEV_CONNECTED) {
                                    val encrypt = IoCtrl.CryptoHelper.encrypt(
                                        host.pw.toByteArray(),
                                        63.toByte(),
                                        OWN.own().userID
                                    )
                                    manager!!.sendCmd(
                                        CMD_Head(host.did, 0, 16, encrypt)
                                    )


                                }
                            }
                        }


                        netHandler.postDelayed(object : Runnable {
                            override fun run() {
                                onPushFirstSync()
                            }
                        }, 15000)

                    }


                }
                "-1" -> {
                    IoCtrl.showToast(_mActivity, getString(R.string.platform_error))

                }
                //删除db&&关联的manager
                "-2" -> {
                    // Status "-2" removes every bound non-AP camera the same way as above and
                    // posts restored connected ones for binding. Cloud auth is refreshed even when
                    // the list is empty.
                    if (OWN.own().cameras.size > 0) {

                        val its = ArrayList<CameraMate>()

                        for (host in OWN.own().cameras) {

                            if (host.id != 99999999 && !host.isApMode) {
                                its.add(host)

                                LitePal.delete(Device::class.java, host.id.toLong())

                                Prefs.removeKey(_mActivity, host.did + "_switch")

                                manager!!.disConnect(host.did)

                                manager!!.removeApi(host.did)
                                Prefs.putString(host.did + "snapshot", "")


                                //解绑断推
                                val did = host.did
                                val list = Mapping.onDeviceList(did)
                                for (map in list) {
                                    if (map.mob) {
                                        map.delete()
                                        if (host.isShareDevice) {
                                            UnMappingNet(map.mapping?.let { Mapping.onSave(did, it, true, true) })
                                        } else {
                                            UnMappingNet(map.mapping?.let { Mapping.onSave(did, it, true, true) })
                                        }
                                    } else {
                                        map.delete = true
                                        map.save()
                                        //上传解绑
                                        UnMappingNet(map)
                                    }
                                }
                            }

                            if (host.id == 99999999 && host.online == CameraMate.DEV_CONNECTED) {
                                val bodyMap: MutableMap<String?, String?> = HashMap()
                                val token = Prefs.getString3("token", "")
                                bodyMap["utoken"] = token
                                bodyMap["did"] = AesCipher.encryptSecondary(host.did)
                                bodyMap["name"] = ActivityChecker.encode(host.name)
                                bodyMap["pwd"] = AesCipher.encryptSecondary(host.pw)
                                bodyMap["type"] = host.dev_type
                                bodyMap["brand"] = "2"

                                val paramMap = HashMap<String, String>()
                                paramMap["url"] = "https://user-api.example/device/addDev2.html"

                                FormPostTask(netHandler, CAMERA_CODE_ADD_HOST).execute(paramMap, bodyMap)
                            }
                        }


                        if (its.size > 0) {
                            OWN.own().cameras.removeAll(its)
                        }

                    }

                    CloudAuthManager.getInstance().refreshAuth()


                }
                "-3" -> {

                    // Status "-3". All connections are torn down, and the dialog sends the user to
                    // login.
                    EventBusHolder.bus(_mActivity).post(Opera.CameraDisConnect())


                    val dialog = SingleButtonDialog.getInstance()
                    dialog.show(_mActivity,
                        getText(R.string.dialog_hint).toString(),
                        getString(R.string.the_token_overdue_invalid),
                        getString(R.string.recode_setting_off),
                        View.OnClickListener {
                            dialog.dismiss()

                            ViewUtil.display.goLogin(_mActivity)
                        })


                }

                "-4" -> {
                    // Status "-4" only shows a not-logged-in toast.
                    IoCtrl.showToast(_mActivity, getString(R.string.not_login))

                }
            }
        }





        // Runs for every reply, parsed or not, so the empty view always matches the list as it is
        // after the merge.
        if (OWN.own().cameras.size > 0) {
            view?.findViewById<LinearLayout>(R.id.fmCameraBgLayout)?.let { makeGone(it) }
        } else {
            view?.findViewById<LinearLayout>(R.id.fmCameraBgLayout)?.let { makeVisible(it) }
        }



        // Ends the pull-to-refresh only when one is running.
        if (view?.findViewById<PtrClassicFrameLayout>(R.id.fmCameraOld) != null && isRefreshing) {
            isRefreshing = false


            view?.findViewById<PtrClassicFrameLayout>(R.id.fmCameraOld)?.refreshComplete()
        }


        cameraAdapter.notifyDataSetChanged()

        DialogHelper.dismissLoading()


    }

    /**
     * Writes the did, pwd and name of every camera. As a side effect it sets each camera's id to
     * 99999999, turning all of them into restored entries. Returns "" on JSONException.
     */
    private fun createJson2(): String {


        var str = ""

        try {

            val array = JSONArray()

            for (host in OWN.own().cameras) {

                host.id = 99999999

                val object1 = JSONObject()
                object1.put("did", host.did)
                object1.put("pwd", host.pw)
                object1.put("name", host.name)
                array.put(object1)
            }

            str = array.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }


        return str

    }

    /**
     * Same format as createJson2, but only for cameras with id 99999999, and it does not change
     * them. Example: ids [99999999, 12] produce a single entry. This is why rewriting after a bind
     * drops the bound camera.
     */
    private fun createJson3(): String {


        var str = ""

        try {

            val array = JSONArray()



            for (host in OWN.own().cameras) {

                if (host.id == 99999999) {

                    val object1 = JSONObject()
                    object1.put("did", host.did)
                    object1.put("pwd", host.pw)
                    object1.put("name", host.name)

                    array.put(object1)

                }
            }

            str = array.toString()
        } catch (e: JSONException) {
            e.printStackTrace()
        }


        return str

    }


    /**
     * Sends command 810 only for a connected host. A host in another state gets the checkHostState
     * toast or password prompt instead.
     */
    private fun getAudioCodec(hostDevBean: CameraMate?) {
        if (!checkHostState(hostDevBean)) {
            return
        }

        if (!checkHostState(hostDevBean)) return

        val paramBytes = AVIOCTRLDEFs.SMsgAVIoctrlGetAudioOutFormatReq.parseContent()
        //获取设备音频格式
        val head = CMD_Head(
            hostDevBean!!.did,
            0,
            810,
            paramBytes
        )
        manager!!.sendCmd(head)
    }

    /**
     * Runs once, guarded by "p_mapping_ok". It starts a push sync with true if any camera uses mob
     * push and with false if any does not, so both may run.
     */
    private fun onPushFirstSync() {
        if (!Prefs.getBoolean2("p_mapping_ok")) {
            Prefs.putBoolean("p_mapping_ok", true)

            val listM = ArrayList<CameraMate>()
            val listP2P = ArrayList<CameraMate>()

            for (host in OWN.own().cameras) {
                if (host.isMobPush) listM.add(host) else listP2P.add(host)
            }

            if (listM.isNotEmpty()) {
                PushSyncNet(App.now().applicationContext, true)
            }
            if (listP2P.isNotEmpty()) {
                PushSyncNet(App.now().applicationContext, false)
            }
        }
    }

    /**
     * Applies a list style chosen elsewhere. Unlike the toolbar toggle, it does not save it to
     * "appisbigimage".
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCameraFM(event: Opera.CameraStyle) {


        isBigList = event.isBig

        onChangeListStyle(isBigList)



        cameraAdapter.setBigLayout(isBigList)
    }


    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCameraFM(event: Opera.CameraIP) {
        // Re-attaches this fragment as the IpCam callback when another screen asks, if the manager
        // exists.
        manager?.setIpCamInterFace(this)
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCameraFM(event: Opera.CameraIPRefresh) {
        refresh(event.device, event.path)
    }

    /**
     * A blank device marks a pending add toast for onResume. Otherwise the adapter drops that
     * camera's row.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCameraFM(event: Opera.CameraAdapterRefresh) {

        if (StrUtils.isBlank(event.device)) {
            listChange = 1
        } else {
            cameraAdapter.removeCamera(event.device)
        }
    }

    /**
     * Tear-down: clears the IpCam callback, uninitializes every connection, and drops each
     * camera's CloudArchiveManager after clearing its refreshTask. The camera list itself is kept.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCameraFM(event: Opera.CameraDisConnect) {

        if (manager != null) {
            manager!!.setIpCamInterFace(null)

            manager!!.unInitAll2()
        }

        if (OWN.own().cameras.size > 0) {
            for (host in OWN.own().cameras) {
                if (host.obsManager != null) {
                    host.obsManager!!.refreshTask = null
                    host.obsManager = null
                }
            }
        }

    }

    /**
     * Only yes reconnects the named camera with its current password, and only if it has a P2P
     * api.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCameraFM(event: Opera.CameraKeyError) {

        if (event.yes) {
            val hostDevBean = getHost(event.id)

            if (hostDevBean != null) {
                if (manager?.getP2pApi(hostDevBean.did) != null)
                    manager?.connect(hostDevBean.did, hostDevBean.pw)
            }
        }
    }

    /**
     * Fetches the list again, then reconnects every non-null host passed in that has a P2P api.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onCameraFM(event: Opera.CameraDataBaseKeyError) {


        getDevList()

        val list = event.cameras
        if (list != null) {
            for (host in list) {
                if (host == null) continue

                if (manager?.getP2pApi(host.did) != null)
                    manager?.connect(host.did, host.pw)
            }
        }


    }


}
