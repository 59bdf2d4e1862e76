/*
 * Lets the user see which network a camera uses and move it to a chosen Wi-Fi access point, either
 * for an already added device or while reached through its hotspot (fromAp). onCreate makes sure a
 * P2P session exists for the device id. If the device is connected, it requests the network info
 * and the AP list at once; otherwise it waits behind a loading dialog for the login flow. The
 * library callbacks onConnect and onCmdIn repackage every event as a Message for messageHandler.
 * All changes to CameraMate state, the AP list and the dialogs therefore happen in one switch on
 * the activity's thread. Picking an AP asks for a password and sends the set request; a successful
 * reply either opens ApConnectSetActivity (hotspot flow) or marks the chosen AP in the list.
 */
package com.misavan.hapseemate.ac;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlSetWifiReq;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlTimeZoneExt;
import com.tutk.IOTC.AVIOCTRLDEFs.SWifiAp;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.adapter.old.WifiListAdapter;
import com.misavan.hapseemate.ui.dialog.WifiDialog;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.dialog.common.PasswordDialog;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.own.app.OWN;
import com.misavan.own.box.ActivityChecker;
import com.misavan.own.box.ByteUtil;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.db.Wifi;
import com.misavan.own.md.mate.CameraMate;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class WifiSettingActivity extends AppCompatActivity implements OnClickListener,
        IpCamInterFace {

    /**
     * Shared singleton; if it is null, onCreate finishes before any view or listener is set up.
     */
    private IpCamManager camManager = null;

    private ListView wifiListView;

    private WifiListAdapter adapter;

    private ImageButton refreshButton;

    /**
     * Backing list handed to the adapter. It is cleared and refilled in place, so the adapter only
     * sees new content after notifyDataSetChanged.
     */
    private List<SWifiAp> wifiApList = new ArrayList<>();

    /**
     * Set on each item click and compared by reference in the 835 reply to decide which AP gets
     * status 1.
     */
    private SWifiAp selectedAp;

    private TextView networkTypeText;

    /**
     * Null when no loading dialog is active; every path that dismisses it also sets it back to
     * null.
     */
    private LoadingDialog loadingDialog = null;

    /**
     * From the "_did" extra. Replies for other ids still update their own CameraMate, but toasts
     * and dialogs react only to this id.
     */
    private String deviceId;
    private CameraMate cameraMate;

    // 是否来自热点配置界面
    private boolean fromAp = false;
    // 是否由本界面发起的连接
    private boolean connectStarted = false;
    // 热点模式下本次连接是否已重发过登录包
    private boolean apLoginRetried = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_setting);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // Without a manager nothing below can work, so the activity closes immediately.
        camManager = IpCamManager.getInstance();
        if (camManager == null) {
            this.finish();
            return;
        }

        Intent fromIntent = getIntent();
        deviceId = fromIntent.getStringExtra("_did");
        fromAp = fromIntent.getBooleanExtra("_ap", false);
        Log.i("BelsaTo", "did:" + deviceId
                + "isfromap:" + fromAp);

        // The host must already be registered with OWN; an unknown id also closes the screen.
        cameraMate = OWN.own().getHost(deviceId);
        if (cameraMate == null) {
            this.finish();
            return;
        }

        // No API object yet means this screen opens the session itself. connectStarted records
        // that, so exit() later tears the session down again.
        if (camManager.getP2pApi(deviceId) == null) {
            camManager.setIpCamInterFace(this);
            camManager.initP2PApi(deviceId);
            // In the hotspot flow, the stored password is replaced by the fixed literal before
            // connecting.
            if (!"123"
                    .equals(cameraMate.pw) && fromAp)
                cameraMate.pw = "123";
            camManager.connect(deviceId, cameraMate.pw);
            connectStarted = true;
        } else {
            // A session exists but its last login was rejected; in the hotspot flow it reconnects
            // with the literal. connectStarted stays false, so exit() leaves this session alone.
            if (cameraMate.online == CameraMate.DEV_PWD_WRONG && fromAp) {
                camManager.setIpCamInterFace(this);
                if (!"123"
                        .equals(cameraMate.pw))
                    cameraMate.pw = "123";
                camManager.connect(deviceId, cameraMate.pw);
            }
        }

        initViews();
        camManager.setIpCamInterFace(this);

        // Connected already: both requests go out now. The handler's 33129 case sets the network
        // type text, and its 833 case fills the list and dismisses this dialog.
        if (cameraMate != null && cameraMate.online == CameraMate.DEV_CONNECTED) {
            // 在线
            loadingDialog = new LoadingDialog(
                    WifiSettingActivity.this,
                    getString(R.string.dialog_loading), false, 30);
            loadingDialog.show();
            // 获取网络信息
            byte[] buff = AVIOCTRLDEFs.SMsgIoctrlGetNetworkInfoReq
                    .createBuff(0);
            CMD_Head ch = new CMD_Head(deviceId, 0,
                    33128, buff);
            camManager.sendCmd(ch);
            // 获取Wifi列表
            byte[] b = AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent();
            CMD_Head ch2 = new CMD_Head(deviceId, 0,
                    832, b);
            camManager.sendCmd(ch2);
            Log.i("BelsaTo", "IOTYPE_USER_IPCAM_LISTWIFIAP_REQ");

        } else if (fromAp) {
            if (cameraMate != null && cameraMate.online == CameraMate.DEV_PWD_WRONG) {
                if (!"123"
                        .equals(cameraMate.pw))
                    cameraMate.pw = "123";
                camManager.connect(cameraMate.did, cameraMate.pw);
            }
            loadingDialog = new LoadingDialog(
                    this,
                    getString(R.string.dialog_loading), false, 30);
            loadingDialog.show();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Volume keys change the music stream with the system UI shown, and back runs exit().
        // Every other key also returns true, so no key press reaches the default handling.
        AudioManager manager = (AudioManager) this
                .getSystemService(Context.AUDIO_SERVICE);
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                manager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                manager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_BACK:
                exit();
                return true;
        }
        return true;
    }

    /**
     * Only when this screen opened the session in the hotspot flow does it drop the camera from
     * the global list, disconnect and remove its API. In every other case the session is left as
     * it is.
     */
    private void exit() {
        if (this.fromAp && this.connectStarted) {
            OWN.own().getCameras().remove(cameraMate);
            camManager.disConnect(deviceId);
            camManager.removeApi(deviceId);
        }

        this.finish();
    }

    /**
     * The title depends on fromAp; the adapter is bound to wifiApList, so list updates go through
     * that shared list.
     */
    private void initViews() {
        TitleView title = findViewById(R.id.acWifiSettingTitle);
        if (fromAp)
            title.setTitleRes(R.string.wifi_ap_mode);
        else
            title.setTitleRes(R.string.host_setting_wifi);
        title.setBackClickListener(this::onBackClick);

        wifiListView = findViewById(R.id.lv_wifi);

        refreshButton = findViewById(R.id.ibtn_refresh_network);
        refreshButton.setOnClickListener(this);

        networkTypeText = findViewById(R.id.tv_network_type);

        adapter = new WifiListAdapter(this, wifiApList);
        wifiListView.setAdapter(adapter);
        wifiListView.setOnItemClickListener(this::onWifiItemClick);
    }

    private void onBackClick(View view) {
        exit();
    }

    /**
     * Nothing happens unless checkHostOnline returns true; otherwise it has already shown a toast
     * or a password dialog.
     */
    private void onWifiItemClick(AdapterView<?> parent, View view,
                                 int position, long id) {
        if (!checkHostOnline(this, cameraMate))
            return;

        // position indexes wifiApList directly, which is the same list the adapter displays.
        selectedAp = wifiApList.get(position);
        // WifiDialog reports the entered password through this Handler in msg.obj.
        new WifiDialog(
                this,
                IoCtrl.bytesToString(selectedAp.ssid),
                new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // String.valueOf turns a null obj into the text "null" rather than
                        // throwing.
                        String input = String.valueOf(msg.obj);
                        // Passwords with characters the check rejects are refused with a toast,
                        // and nothing is sent.
                        if (ActivityChecker.containsSpecialChar(input)) {
                            IoCtrl.showToast(WifiSettingActivity.this, getString(R.string.check_pwd_contain_spec_char));
                            return;
                        }

                        loadingDialog = new LoadingDialog(
                                WifiSettingActivity.this,
                                getString(R.string.dialog_loading), false, 30);
                        loadingDialog.show();

                        // 记录所选wifi及其密码
                        Wifi w = Wifi.onCheckAdd(IoCtrl.bytesToString(
                                selectedAp.ssid), input);
                        OWN.own().wifi = w;

                        // 发送wifi账号
                        try {
                            // Builds the set request from the AP's raw SSID bytes, the UTF-8
                            // password bytes and the AP's own mode and enctype. It goes out as
                            // 834, and the handler's 835 case handles the outcome.
                            byte[] data = SMsgAVIoctrlSetWifiReq.parseContent(
                                    selectedAp.ssid,
                                    (input.getBytes("utf-8")),
                                    selectedAp.mode,
                                    selectedAp.enctype);
                            CMD_Head ch = new CMD_Head(deviceId, 0,
                                    834, data);
                            camManager.sendCmd(ch);

                        } catch (UnsupportedEncodingException e) {
                            // UTF-8 is a charset every Java platform must support, so this catch
                            // is not reached in practice.
                            e.printStackTrace();
                        }
                    }
                });

    }

    /**
     * Returns true only for DEV_CONNECTED. Connecting and disconnected states show a toast, and a
     * wrong password opens a dialog to re-enter it. Any other state, such as DEV_OVER_NUMBER,
     * returns false silently.
     */
    public boolean checkHostOnline(Context context, CameraMate host) {
        // 判断主机是否在线
        if (host.online == CameraMate.DEV_CONNECTED) {
            return true;
        } else if (host.online == CameraMate.DEV_CONNECTING) {
            // 连接中
            IoCtrl.showToast(
                    context,
                    context.getString(R.string.connstus_connecting));
        } else if (host.online == CameraMate.DEV_PWD_WRONG) {
            // 此设备的密码与APP不一致
            PasswordDialog inputPwdDialog = new PasswordDialog();
            // Cancel only closes the dialog; OK reconnects with the typed password through
            // onPasswordConfirm.
            inputPwdDialog.show(context, getString(R.string.host_input_correct_pwd), getString(R.string.cancel), getString(R.string.ok),
                    view -> dismissPasswordDialog(inputPwdDialog, view),
                    view -> onPasswordConfirm(inputPwdDialog, host, view));
        } else if (host.online == CameraMate.DEV_DISCONNECT) {
            IoCtrl.showToast(
                    context,
                    context.getString(R.string.connstus_disconnect));
        }
        return false;
    }

    private static void dismissPasswordDialog(PasswordDialog inputPwdDialog, View view) {
        inputPwdDialog.dismiss();
    }

    /**
     * The host is marked connecting before connect(), so taps in the meantime get the "connecting"
     * toast. The new pw stays on the host, where case 2 uses it for the login packet.
     */
    private void onPasswordConfirm(PasswordDialog inputPwdDialog, CameraMate host, View view) {
        inputPwdDialog.dismiss();
        // 重新连接
        host.online = CameraMate.DEV_CONNECTING;
        host.pw = inputPwdDialog.getPassword();
        camManager.connect(host.did, host.pw);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-registers on every resume, so replies reach this activity again once it is back in
        // the foreground.
        camManager.setIpCamInterFace(this);
    }

    /**
     * Turns the connect result into a Message whose what is ret_Connect and whose payload is null.
     * messageHandler then processes it on the thread that created the activity.
     */
    @Override
    public void onConnect(P2p_Action_Response resp) {
        if (resp != null) {
            String did = resp.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            Message msg = messageHandler.obtainMessage();
            msg.what = resp.ret_Connect;
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> arg0) {
    }

    /**
     * Command replies become Messages whose what is the first ioCtrlType entry, with the raw reply
     * bytes under "resp".
     */
    @Override
    public void onCmdIn(P2p_Action_Response resp) {
        if (resp != null) {
            Ret_Cmd retCmd = resp.ret_CmdIn;
            byte[] data = retCmd.data;
            int[] ioTyp = retCmd.ioCtrlType;
            String did = resp.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", data);
            Message msg = messageHandler.obtainMessage();
            msg.what = ioTyp[0];
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCmdOut(P2p_Action_Response arg0) {
    }

    @Override
    public void onVideo(P2p_Action_Response arg0) {
    }

    /**
     * A single dispatch point for connection codes 0 to 3 and command replies. The Handler is
     * bound to the thread that constructed the activity, so all UI and state changes run there.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("resp");
            String sflag = bundle.getString("did");
            // Events for a device id OWN no longer knows are dropped, including the adapter
            // refresh at the end.
            CameraMate h = OWN.own().getHost(sflag);
            if (h == null)
                return;
            switch (msg.what) {
                case 1:
                    h.online = CameraMate.DEV_CONNECTING;
                    break;
                // Only a disconnect of this screen's device outside the hotspot flow closes the
                // dialog and shows a toast; other devices just change state.
                case 0:
                    h.online = CameraMate.DEV_DISCONNECT;
                    if (sflag.equals(deviceId) && !fromAp) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }

                        IoCtrl.showToast(
                                WifiSettingActivity.this,
                                getString(R.string.connstus_disconnect));
                    }
                    break;
                // Sends the login packet with the host's current pw and the app user id, and
                // resets apLoginRetried so each new connection allows one hotspot retry.
                case 2: {
                    h.online = CameraMate.DEV_CONNECTING;
                    apLoginRetried = false;
                    // 发送登录包
                    CMD_Head ch = new CMD_Head(sflag, 0, 16,
                            IoCtrl.LoginPacket.build(h.pw.getBytes(), OWN.own().getUserID()));
                    camManager.sendCmd(ch);
                    Log.i("BelsaTo", "IOCTRL_DEV_LOGIN sent");
                }
                break;
                case 3:
                    h.online = CameraMate.DEV_PWD_WRONG;
                    IoCtrl.showToast(WifiSettingActivity.this,
                            getString(R.string.connstus_wrong_password));
                    break;
                // Byte 4 of the reply selects the text: 1 is cable, 2 is WiFi, 3 is 4G. Any other
                // value leaves the text unchanged.
                case 33129:
                    switch (data[4]) {
                        case 2:
                            networkTypeText.setText(String.format(getString(R.string.network_type) + ":WiFi"));
                            break;
                        case 1:
                            networkTypeText.setText(String.format(getString(R.string.network_type) + ":" + getString(R.string.network_cable)));
                            break;
                        case 3:
                            networkTypeText.setText(String.format(getString(R.string.network_type) + ":4G"));
                            break;
                    }
                    break;
                // The first four bytes hold the result, and 0 means success; any other value only
                // shows a failure toast.
                case 835:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    int retWifi = ByteUtil.bytesToInt(data, 0);
                    if (retWifi == 0) {
                        IoCtrl.showToast(WifiSettingActivity.this,
                                getString(R.string.host_setting_success));
                        // In the hotspot flow, power is reset and ApConnectSetActivity starts with
                        // request code 3. onActivityResult forwards its result.
                        if (fromAp) {
                            { // 跳转到ApConnectSetActivity
                                h.power = 0;
                                Log.i("BelsaTo",
                                        "wifiset resp host:" + h);
                                Bundle b = new Bundle();
                                b.putString(
                                        "_did",
                                        sflag);
                                Intent intent = new Intent(
                                        WifiSettingActivity.this,
                                        ApConnectSetActivity.class);
                                intent.putExtras(b);
                                startActivityForResult(intent,
                                        3);
                            }
                        } else {
                            // Outside the hotspot flow, the AP picked last is marked 1 and all
                            // others 2, by reference identity. The list is redrawn by the
                            // notifyDataSetChanged after the switch.
                            for (int i = 0; i < wifiApList.size(); i++) {
                                SWifiAp ap = wifiApList.get(i);
                                if (ap == selectedAp) {
                                    ap.status = 1;
                                } else {
                                    ap.status = 2;
                                }
                            }
                        }
                    } else {
                        IoCtrl.showToast(WifiSettingActivity.this,
                                getString(R.string.host_setting_fail));
                    }
                    break;
                // The reply starts with a four-byte record count, followed by fixed-size SWifiAp
                // records.
                case 833:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    wifiApList.clear();
                    // A null or shorter payload counts as zero records, so the list ends up empty.
                    int totalCount = (data != null && data.length >= 4)
                            ? ByteUtil.bytesToInt(data, 0) : 0;
                    byte[] apBytes = new byte[AVIOCTRLDEFs.SWifiAp.getTotalSize()];
                    if (totalCount > 0) {
                        // The count is capped by what the payload actually holds. Example: with a
                        // record size S, a length of 4 + 3S and a claimed count of 5, maxCount is
                        // 3 and only 3 records are copied.
                        int maxCount = (data.length - 4)
                                / AVIOCTRLDEFs.SWifiAp.getTotalSize();
                        if (totalCount > maxCount)
                            totalCount = maxCount;
                        for (int i = 0; i < totalCount; i++) {
                            // Record i starts at offset 4 + i * S.
                            System.arraycopy(data, 4
                                            + AVIOCTRLDEFs.SWifiAp.getTotalSize()
                                            * i, apBytes, 0,
                                    AVIOCTRLDEFs.SWifiAp.getTotalSize());
                            SWifiAp ap = new SWifiAp(apBytes);
                            wifiApList.add(ap);
                        }
                    }
                    break;
                // Login reply: byte 0 is the status, and 0 means accepted.
                case 16: {
                    int status = data[0];
                    if (status == 0) {
                        h.online = CameraMate.DEV_CONNECTED;
                        // Byte 11 and bits 0x01 to 0x10 of byte 8 only ever switch their flags on.
                        // Bits 0x20 and 0x40 are assigned both ways on every successful login.
                        if (data[11] == 1)
                            h.isSupportMonthFlag = true;
                        if ((data[8] & 1) == 1)
                            h.isSupportPlanFlag = true;
                        if ((data[8] & 2) == 2)
                            h.isResetFlag = true;
                        if ((data[8] & 4) == 4)
                            h.isRulerViewFlag = true;
                        if ((data[8] & 8) == 8)
                            h.isCloudRecordFlag = true;
                        if ((data[8] & 0x10) == 0x10)
                            h.isLEDTime = true;
                        h.isLEDView = (data[8] & 0x20) == 0x20;
                        h.isMobPush = (data[8] & 0x40) == 0x40;

                        String did = sflag;
                        if (did.equals(deviceId)) {
                            // In the hotspot flow, a successful login triggers a clock sync and
                            // then the AP list request. The 833 reply then closes the dialog
                            // opened in onCreate.
                            if (fromAp) {
                                // 设置设备的时间
                                Date date = new Date();
                                SimpleDateFormat sdf = new SimpleDateFormat(
                                        "yyyy-MM-dd;HH:mm:ss");
                                String curTimeStr = sdf.format(date);
                                // utcMS / 1000 passes whole seconds, for example 12,345 ms becomes
                                // 12. The zone argument is always 8, matching the log text.
                                long utcMS = date.getTime();
                                Log.i("BelsaTo", "set timestr:" + curTimeStr
                                        + "--utctime:" + utcMS + "--zone:8");
                                try {
                                    byte[] timeBuf = SMsgAVIoctrlTimeZoneExt
                                            .parseContent(
                                                    276,
                                                    0,
                                                    8,
                                                    curTimeStr.getBytes("utf-8"),
                                                    utcMS / 1000, 0);
                                    CMD_Head ch = new CMD_Head(
                                            h.did,
                                            0,
                                            1139,
                                            timeBuf);
                                    camManager.sendCmd(ch);
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                                // 获取Wifi列表
                                byte[] buff = SMsgAVIoctrlListWifiApReq
                                        .parseContent();
                                CMD_Head ch = new CMD_Head(deviceId, 0,
                                        832,
                                        buff);
                                camManager.sendCmd(ch);

                            } else {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }

                                // A login that succeeds after an earlier wrong-password mark saves
                                // the working password through Device.onKey and clears the mark.
                                if (h.isWrongPwd) {
                                    h.isWrongPwd = false;
                                    Device.onKey(h.id, h.pw);
                                }
                                IoCtrl.showToast(WifiSettingActivity.this,
                                        getString(R.string.connstus_connected));
                            }
                        } else {
                            if (h.isWrongPwd) {
                                h.isWrongPwd = false;
                                Device.onKey(h.id, h.pw);
                            }
                        }
                    } else {
                        // Status 3 marks the device as over its connection limit; any other
                        // nonzero status is treated as a wrong password.
                        if (status == 3) {
                            h.online = CameraMate.DEV_OVER_NUMBER;
                        } else {
                            // Outside the hotspot flow, a rejected login also ends the session and
                            // flags isWrongPwd, so the next success saves the password.
                            if (!fromAp) {
                                h.isWrongPwd = true;
                                camManager.disConnect(h.did);
                            }
                            h.online = CameraMate.DEV_PWD_WRONG;
                        }
                        // 重新发送登录包
                        if (fromAp && !apLoginRetried) {
                            apLoginRetried = true;
                            byte[] buff = AVIOCTRLDEFs.SMsgIoctrlGetNetworkInfoReq
                                    .createBuff(0);
                            CMD_Head ch = new CMD_Head(
                                    deviceId,
                                    0,
                                    33128,
                                    buff);
                            camManager.sendCmd(ch);
                            CMD_Head ch2 = new CMD_Head(
                                    deviceId,
                                    0,
                                    16,
                                    IoCtrl.LoginPacket.build("123".getBytes(), 0));
                            camManager.sendCmd(ch2);
                        } else {
                            String did = sflag;
                            // The dialog and toast are handled only for this screen's device.
                            if (did.equals(deviceId)) {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                if (status == 3) {
                                    IoCtrl
                                            .showToast(WifiSettingActivity.this,
                                                    getString(R.string.connstus_max_number));
                                } else {
                                    IoCtrl
                                            .showToast(WifiSettingActivity.this,
                                                    getString(R.string.connstus_wrong_password));
                                }
                            }
                        }
                    }
                }
                break;
            }
            // Runs after every message that reaches the switch, even ones that do not change the
            // list.
            adapter.notifyDataSetChanged();
            super.handleMessage(msg);
        }
    };

    @Override
    public void onClick(View view) {
        // The refresh button re-requests only the AP list; the 833 reply closes this dialog.
        if (view.getId() == R.id.ibtn_refresh_network) {
            if (checkHostOnline(this, cameraMate)) {
                loadingDialog = new LoadingDialog(
                        WifiSettingActivity.this,
                        getString(R.string.dialog_loading), false, 30);
                loadingDialog.show();
                byte[] b = AVIOCTRLDEFs.SMsgAVIoctrlListWifiApReq.parseContent();
                CMD_Head ch2 = new CMD_Head(deviceId, 0,
                        832, b);
                camManager.sendCmd(ch2);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 3 is the ApConnectSetActivity launch. An OK result is passed up unchanged and
        // this screen closes, so the hotspot flow unwinds in one step.
        if (requestCode == 3 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
    }
}
