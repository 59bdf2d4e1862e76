/*
 * Shows a camera's light-control mode (ray, color or auto) and, where the camera supports it, its
 * list of up to eight timed light entries, which the user can add, edit or delete. The activity
 * first resolves the camera and registers itself with IpCamManager in onData(state), then builds
 * the UI in onData(). Device callbacks (onConnect, onCmdIn) pack the device id and response bytes
 * into a Bundle and post them to handler, which dispatches on the connection state or command
 * code. Handler branches update CameraMate flags, the mode buttons and mates. User actions pass
 * through onCheck or checkHostState before any command is sent.
 */
package com.misavan.hapseemate.ac

import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.Window
import androidx.recyclerview.widget.LinearLayoutManager
import com.ixrelor.ipcam.lib.control.CMD_Head
import com.ixrelor.ipcam.lib.control.IpCamInterFace
import com.ixrelor.ipcam.lib.control.IpCamManager
import com.ixrelor.ipcam.lib.control.LanSearchData
import com.ixrelor.ipcam.lib.control.P2p_Action_Response
import com.misavan.hapseemate.R
import com.misavan.hapseemate.ui.adapter.LightAdapter
import com.misavan.hapseemate.ui.dialog.LightDialog
import com.misavan.hapseemate.ui.dialog.common.PasswordDialog
import com.misavan.hapseemate.ui.other.BaseAC
import com.misavan.hapseemate.ui.other.SpacingItemDecoration
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder
import com.misavan.own.app.OWN
import com.misavan.own.app.Opera
import com.misavan.own.box.ByteUtil
import com.misavan.own.box.CommandBuilder
import com.misavan.own.box.DateUtil
import com.misavan.own.box.DialogHelper
import com.misavan.own.box.IoCtrl
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeVisible
import com.misavan.own.box.log.noOp
import com.misavan.own.md.db.Device
import com.misavan.own.md.mate.CameraMate
import com.misavan.own.md.mate.Light
import java.text.DecimalFormat
import java.util.Collections
import kotlinx.android.synthetic.main.ac_light.*
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.imageResource

class LightAC : BaseAC(), IpCamInterFace {
    /**
     * Light entries shown by adapter, kept sorted with Light.LightComparator after every change;
     * the add button is disabled once it holds eight.
     */
    private val mates = ArrayList<Light>()
    /**
     * Lazy so the adapter is first built when onData() attaches it to the recycler.
     */
    private val adapter by lazy { LightAdapter(this@LightAC, mates) }

    private var camera: CameraMate? = null
    private var manager: IpCamManager? = null

    /**
     * Current light mode: 1 ray, 2 color, 3 auto; any value outside 1..3 makes onCheck query the
     * device first.
     */
    private var mode = 0
    /**
     * Mode held before a set-mode request, used to restore the buttons if the device rejects it in
     * the 33127 reply.
     */
    private var recordMode = 0
    /**
     * Pending change sent by onEdit, applied to mates only when the 39206 reply reports success;
     * its action is 0 modify, 1 add, 2 delete.
     */
    private var select: Light? = null

    /**
     * Event bus registration delivers the Opera.LightView and Opera.LightDialog events to the two
     * onLight subscribers.
     */
    override fun onCreate() {
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.ac_light)
        EventBusHolder.get(this).register(this)
    }

    /**
     * Reads mode and device id from the intent extras; without both a manager and a known camera,
     * the screen shows a tip and finishes.
     */
    override fun onData(state: Bundle?) {
        val intent = intent
        val bundle = intent.extras
        if (bundle != null) {
            mode = bundle.getInt("mode")
            val did = bundle.getString("did")
            if (did != null) {
                camera = OWN.own().getHost(did)
            }
        }

        manager = IpCamManager.getInstance()
        if (manager != null && camera != null) {
            // Must be set before onList so the list reply reaches this activity's handler.
            manager!!.setIpCamInterFace(this)
            onList()
        } else {
            IoCtrl.showTip(this@LightAC, getString(R.string.init_fail))
            finish()
        }
    }

    /**
     * Mode 0 asks the device for its mode; 1 to 3 only redraw that mode (setMode false keeps the
     * value already read), and any other value closes the screen.
     */
    override fun onData() {
        acLightTitle.setTitleRes(R.string.ac_light_title)
        acLightTitle.setBackFinish(this@LightAC)

        acLightRecycler.adapter = adapter
        acLightRecycler.addItemDecoration(SpacingItemDecoration(this, 2))
        acLightRecycler.layoutManager = LinearLayoutManager(this)

        // Each button runs only when the host is connected and the mode is known; setData true
        // sends the new mode to the device.
        acLightRay.setOnClickListener { onCheck { onRay(true, true) } }
        acLightAuto.setOnClickListener { onCheck { onAuto(true, true) } }
        acLightColor.setOnClickListener { onCheck { onColor(true, true) } }
        acLightAdd.setOnClickListener {
            // Channel -1 tells the dialog this is a new entry, prefilled with the current hour and
            // minute.
            LightDialog(this@LightAC, mates, -1, true, DateUtil.getHour(), DateUtil.getMinute())
        }

        when (mode) {
            0 -> onCheck()
            1 -> onRay(false)
            2 -> onColor(false)
            3 -> onAuto(false)
            else -> {
                IoCtrl.showTip(this@LightAC, getString(R.string.ac_light_warn))
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                finish()
            }
        }
    }

    override fun onDestroy() {
        // Detaches only if this activity is still the registered interface. Queued messages are
        // then dropped so none runs after destroy.
        if (manager?.ipCamInterFace === this) manager?.setIpCamInterFace(null)
        handler.removeCallbacksAndMessages(null)
        EventBusHolder.get(this).unregister(this)
        super.onDestroy()
    }

    // 回调线程处理
    private val handler = object : Handler() {
        // msg.what is either a connection state 0-3 from onConnect, with "resp" null, or a command
        // type from onCmdIn.
        override fun handleMessage(msg: Message) {
            val bundle = msg.data
            val data = bundle.getByteArray("resp")
            val did = bundle.getString("did")
            if (did == null) return
            val mate = OWN.own().getHost(did)
            if (mate == null) return

            when (msg.what) {
                // 连接状态: 0-断开 1-连接中 2-已连接 3-密码错误
                0 -> mate.online = CameraMate.DEV_DISCONNECT
                1 -> mate.online = CameraMate.DEV_CONNECTING
                2 -> {
                    // A live link still counts as connecting until the password reply (16)
                    // succeeds.
                    mate.online = CameraMate.DEV_CONNECTING

                    val byteArray = mate.pw.toByteArray()
                    // The password is encoded with the user id and sent as command 16; the reply
                    // comes back through onCmdIn as case 16.
                    val sendBuffer = IoCtrl.CryptoHelper.encode(byteArray, OWN.own().userID)
                    val he = CMD_Head(mate.did, 0, 16, sendBuffer)

                    // 发送验证密码命令
                    manager!!.sendCmd(he)
                }
                3 -> {
                    noOp("DEV_WRONGPWD")
                    mate.online = CameraMate.DEV_PWD_WRONG
                    IoCtrl.showTip(this@LightAC, getString(R.string.connstus_wrong_password))
                }
                // 验证密码结果
                16 -> {
                    // The first four bytes hold the result; 0 means the password was accepted.
                    val result = ByteUtil.bytesToInt(data, 0)
                    if (result == 0 && data != null) {
                        mate.online = CameraMate.DEV_CONNECTED
                        // A password that failed before is stored again through Device.onKey once
                        // it works.
                        if (mate.isWrongPwd) {
                            mate.isWrongPwd = false
                            Device.onKey(mate.id, mate.pw, mate.access)
                        }

                        // Capability flags come from data[11] and the bits of data[8]. For example
                        // data[8] = 0x21 sets isSupportPlanFlag (bit 0x01) and isLEDView (bit
                        // 0x20) and clears isMobPush. The flags for 0x01 to 0x10 are only ever set
                        // here, never cleared, while isLEDView and isMobPush are overwritten on
                        // each reply.
                        if (data[11] == 0x01.toByte()) mate.isSupportMonthFlag = true
                        if (data[8].toInt() and 0x01 == 0x01) mate.isSupportPlanFlag = true
                        if (data[8].toInt() and 0x02 == 0x02) mate.isResetFlag = true
                        if (data[8].toInt() and 0x04 == 0x04) mate.isRulerViewFlag = true
                        if (data[8].toInt() and 0x08 == 0x08) mate.isCloudRecordFlag = true
                        if (data[8].toInt() and 0x10 == 0x10) mate.isLEDTime = true
                        mate.isLEDView = (data[8].toInt() and 0x20 == 0x20)
                        mate.isMobPush = (data[8].toInt() and 0x40 == 0x40)

                        // The list is reloaded only when the verified device is this screen's
                        // camera.
                        if (did == camera!!.did) {
                            IoCtrl.showTip(this@LightAC, getString(R.string.connstus_connected))

                            onList()
                        }
                    } else {
                        // Result 3 marks the device as over its connection limit; any other
                        // nonzero result marks a wrong password and drops the connection.
                        if (result == 3) {
                            mate.online = CameraMate.DEV_OVER_NUMBER
                        } else {
                            mate.isWrongPwd = true
                            mate.online = CameraMate.DEV_PWD_WRONG
                            manager!!.disConnect(mate.did)
                        }
                        // The limit message is shown only for this screen's camera; other devices
                        // with result 3 get the wrong-password text.
                        val tip = when {
                            result == 3 -> {
                                if (did == camera!!.did) {
                                    getString(R.string.connstus_max_number)
                                } else {
                                    getString(R.string.connstus_wrong_password)
                                }
                            }
                            else -> getString(R.string.connstus_wrong_password)
                        }

                        IoCtrl.showTip(this@LightAC, tip)
                    }
                }
                // 获取灯控模式结果
                33125 -> {
                    DialogHelper.dismiss()
                    // Reply to the 33124 query: the first int is the mode. These calls use setMode
                    // true, so mode is updated and no set command is sent.
                    when (ByteUtil.bytesToInt(data, 0)) {
                        1 -> onRay()
                        2 -> onColor()
                        3 -> onAuto()
                        else -> {
                            IoCtrl.showTip(this@LightAC, getString(R.string.ac_light_warn))
                            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
                            finish()
                        }
                    }
                }
                // 设置灯控模式结果
                33127 -> {
                    DialogHelper.dismiss()
                    // On success, cameras with LED time support record whether Color mode (2) is
                    // active. On failure, the buttons and mode revert to recordMode; a recordMode
                    // outside 1..3 leaves them as they are.
                    if (ByteUtil.bytesToInt(data, 0) == 0) {
                        IoCtrl.showTip(this@LightAC, getString(R.string.host_setting_success))
                        if (mate.isLEDTime) {
                            mate.isLEDView = (mode == 2)
                        }
                    } else {
                        IoCtrl.showTip(this@LightAC, getString(R.string.host_setting_fail))
                        when (recordMode) {
                            1 -> onRay()
                            2 -> onColor()
                            3 -> onAuto()
                        }
                    }
                    // Posted after any revert, so subscribers receive the mode that is now in
                    // effect.
                    EventBusHolder.get(this@LightAC).post(Opera.HostSettingLEDMode(mode))
                }
                // 保存灯控结果
                39206 -> {
                    DialogHelper.dismiss()
                    if (ByteUtil.bytesToInt(data, 0) == 0) {
                        IoCtrl.showTip(this@LightAC, getString(R.string.host_setting_success))
                        // Modify removes the entry equal to light under Light's equals, then adds
                        // the new values and re-sorts.
                        val light = select!!
                        // 0-修改  1-添加  2-删除
                        when (light.action) {
                            0 -> {
                                mates.remove(light)
                                mates.add(light)
                                Collections.sort(mates, Light.LightComparator())
                                onRefresh()
                            }
                            1 -> {
                                mates.add(light)
                                Collections.sort(mates, Light.LightComparator())
                                // Eight matches the channel range 1..8 searched by onCountIndex.
                                acLightAdd.isEnabled = mates.size < 8
                                onRefresh()
                            }
                            2 -> {
                                mates.remove(light)
                                Collections.sort(mates, Light.LightComparator())
                                acLightAdd.isEnabled = true
                                onRefresh()
                            }
                        }
                    } else {
                        IoCtrl.showTip(this@LightAC, getString(R.string.host_setting_fail))
                    }
                }
                // 灯控列表结果
                39208 -> {
                    DialogHelper.dismiss()
                    // Reply to the 39207 query. If properties is null, mates is left untouched;
                    // otherwise the list is fully replaced.
                    val result = IoCtrl.LightListResponse(data)
                    val lights = result.properties
                    if (lights != null) {
                        mates.clear()
                        if (lights.isEmpty()) {
                            acLightAdd.isEnabled = true

                            onRefresh()
                        } else {
                            mates.addAll(lights)
                            Collections.sort(mates, Light.LightComparator())
                            acLightAdd.isEnabled = mates.size < 8

                            onRefresh()
                        }
                    }
                }
            }
        }
    }

    override fun onLanSearch(results: ArrayList<LanSearchData>?) {}

    /**
     * The connect result code becomes msg.what, and the empty "resp" tells handler there is no
     * payload.
     */
    override fun onConnect(response: P2p_Action_Response?) {
        if (response != null) {
            val bl = Bundle()
            bl.putString("did", response.did)
            bl.putByteArray("resp", null)

            val he = handler.obtainMessage()
            he.what = response.ret_Connect
            he.data = bl

            handler.sendMessage(he)
        }
    }

    /**
     * Only the first ioCtrlType value is used as the handler dispatch code.
     */
    override fun onCmdIn(response: P2p_Action_Response?) {
        if (response != null) {
            val data = response.ret_CmdIn.data
            val array = response.ret_CmdIn.ioCtrlType

            val bl = Bundle()
            bl.putString("did", response.did)
            bl.putByteArray("resp", data)

            val he = handler.obtainMessage()
            he.what = array[0]
            he.data = bl

            handler.sendMessage(he)
        }
    }

    override fun onCmdOut(response: P2p_Action_Response?) {}

    override fun onVideo(response: P2p_Action_Response?) {}

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLight(view: Opera.LightView) {
        val light = mates[view.position]
        if (view.isDelete) {
            select = light.onCopy().apply { action = 2 }
            onEdit(this.select!!)
        } else {
            LightDialog(this@LightAC, mates, light.channel, light.mode, light.hour, light.minute)
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onLight(dialog: Opera.LightDialog) {
        if (dialog.enable) {
            val light = Light().apply { this.use = true }

            select = light
            select!!.mode = dialog.isOpen
            if (dialog.channel < 0) {
                select!!.channel = onCountIndex()

                select!!.hour = dialog.hour
                select!!.minute = dialog.minute
                val format = DecimalFormat("00")
                select!!.time = format.format(dialog.hour) + ":" + format.format(dialog.minute)
                select!!.action = 1

                onEdit(select!!)
            } else {
                select!!.channel = dialog.channel

                select!!.hour = dialog.hour
                select!!.minute = dialog.minute
                val format = DecimalFormat("00")
                select!!.time = format.format(dialog.hour) + ":" + format.format(dialog.minute)
                select!!.action = 0

                onEdit(select!!)
            }
        }
    }

    /**
     * 检查设备连接状态
     */
    fun checkHostState(): Boolean {
        // Returns true only for online 2. State 1 and 0 show tips; state 3 asks for a new password
        // and reconnects, and the caller's action is dropped.
        when (camera!!.online) {
            2 -> {
                return true
            }
            1 -> {
                IoCtrl.showTip(this@LightAC, getString(R.string.connstus_connecting))
            }
            3 -> {
                val dialog = PasswordDialog()
                dialog.show(this, getString(R.string.host_input_correct_pwd), getString(R.string.cancel),
                        getString(R.string.ok), {
                    dialog.dismiss()
                }, {
                    dialog.dismiss()
                    camera!!.apply {
                        // Marks the camera as connecting and reconnects with the trimmed password;
                        // the outcome arrives through onConnect and handler.
                        online = 1
                        pw = dialog.getPassword().trim()
                        manager!!.connect(did, pw)
                    }
                })
            }
            0 -> {
                IoCtrl.showTip(this@LightAC, getString(R.string.connstus_disconnect))
            }
        }
        return false
    }

    /**
     * 查询灯控列表
     */
    private fun onList() {
        // Sent only to a connected camera with LED time support; command 39207 is answered by
        // 39208.
        if (camera!!.isLEDTime) {
            if (camera!!.online == CameraMate.DEV_CONNECTED) {
                DialogHelper.show(this)
                val data = IoCtrl.LightQueryCmd.build(0)
                val cmd = CMD_Head(camera!!.did, 0, 39207, data)
                manager!!.sendCmd(cmd)
            }
        }
    }

    /**
     * 统计集合可用下标
     */
    private fun onCountIndex(): Int {
        // Returns the lowest channel from 1 to 8 not present in mates, e.g. channels 1, 2, 4 give
        // 3. An empty list gives 1, and so does a list that already uses all eight.
        if (mates.isNotEmpty()) {
            val light = Light()
            for (index in 1..8) {
                light.channel = index
                if (!mates.contains(light)) {
                    return index
                }
            }
        }
        return 1
    }

    /**
     * 编辑灯控信息
     */
    private fun onEdit(light: Light) {
        // Sends command 39205 with the entry; the 39206 reply applies select to mates.
        if (checkHostState()) {
            DialogHelper.show(this@LightAC)
            val data = IoCtrl.LightSaveCmd.build(light)
            val cmd = CMD_Head(camera!!.did, 0, 39205, data)
            manager!!.sendCmd(cmd)
        }
    }

    /**
     * 获取灯控模式
     */
    fun onCheck(code: () -> Unit = {}) {
        if (checkHostState()) {
            // When the mode is unknown, this sends query 33124 and does not run code, so the user
            // must tap again after the 33125 reply sets mode.
            if (1 > mode || 3 < mode) {
                DialogHelper.show(this@LightAC)
                val data = CommandBuilder.InfoCmdBuilder.build(0)
                val cmd = CMD_Head(camera!!.did, 0, 33124, data)
                manager!!.sendCmd(cmd)
            } else {
                code()
            }
        }
    }

    /**
     * 设置Ray灯控模式
     */
    private fun onRay(setMode: Boolean = true, setData: Boolean = false) {
        // recordMode is taken before mode changes, so a rejected 33126 request can be undone from
        // the 33127 reply.
        if (setData) {
            DialogHelper.show(this@LightAC)
            recordMode = mode

            val data = CommandBuilder.ModeCmdBuilder.build(1)
            val cmd = CMD_Head(camera!!.did, 0, 33126, data)
            manager!!.sendCmd(cmd)
        }
        if (setMode) {
            mode = 1
        }

        // Ray and auto modes always hide the timed list, which is shown only in color mode.
        acLightRayChoose.imageResource = R.mipmap.default_flat_choose
        acLightAutoChoose.imageResource = R.mipmap.default_flat_unchoose
        acLightColorChoose.imageResource = R.mipmap.default_flat_unchoose

        acLightColor.backgroundResource = R.drawable.shape_default

        acLightAddLayout.makeGone()
        acLightRecycler.makeGone()
    }

    /**
     * 设置自动灯控模式
     */
    private fun onAuto(setMode: Boolean = true, setData: Boolean = false) {
        if (setData) {
            DialogHelper.show(this@LightAC)
            recordMode = mode

            val data = CommandBuilder.ModeCmdBuilder.build(3)
            val cmd = CMD_Head(camera!!.did, 0, 33126, data)
            manager!!.sendCmd(cmd)
        }
        if (setMode) {
            mode = 3
        }

        acLightRayChoose.imageResource = R.mipmap.default_flat_unchoose
        acLightAutoChoose.imageResource = R.mipmap.default_flat_choose
        acLightColorChoose.imageResource = R.mipmap.default_flat_unchoose

        acLightColor.backgroundResource = R.drawable.shape_default

        acLightAddLayout.makeGone()
        acLightRecycler.makeGone()
    }

    /**
     * 设置Color灯控模式
     */
    private fun onColor(setMode: Boolean = true, setData: Boolean = false) {
        // Unlike onRay and onAuto, this checks camera for null before sending the 33126 command.
        if (setData) {
            DialogHelper.show(this@LightAC)
            recordMode = mode

            val data = CommandBuilder.ModeCmdBuilder.build(2)
            if (camera != null) {
                val cmd = CMD_Head(camera!!.did, 0, 33126, data)
                manager!!.sendCmd(cmd)
            }
        }
        if (setMode) {
            mode = 2
        }

        acLightRayChoose.imageResource = R.mipmap.default_flat_unchoose
        acLightAutoChoose.imageResource = R.mipmap.default_flat_unchoose
        acLightColorChoose.imageResource = R.mipmap.default_flat_choose

        // The timed list and add row appear only when the camera supports LED time; the color
        // row's top-rounded shape then joins it to the list below.
        if (camera != null) {
            if (camera!!.isLEDTime) {
                acLightColor.backgroundResource = R.drawable.shape_default_top

                acLightAddLayout.makeVisible()
                acLightRecycler.makeVisible()

                onRefresh()
            } else {
                acLightColor.backgroundResource = R.drawable.shape_default

                acLightAddLayout.makeGone()
                acLightRecycler.makeGone()
            }
        }
    }

    /**
     * The add row's background follows list emptiness: bottom-rounded when it is alone, center
     * shape when entries sit between it and the color row.
     */
    private fun onRefresh() {
        adapter.notifyDataSetChanged()
        if (mates.isEmpty()) {
            acLightAddLayout.backgroundResource = R.drawable.shape_default_bottom
        } else {
            acLightAddLayout.backgroundResource = R.drawable.shape_default_center
        }
    }
}
