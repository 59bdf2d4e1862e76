/*
 * Shows a cloud-service choice screen for the one camera named by the "did" intent extra, and
 * talks to that camera through the shared IpCamManager. onCreate looks the camera up in OWN,
 * registers this activity as the manager's callback and, for a connected camera that is not
 * shared, sends command 816 while a loading dialog is shown. onConnect and onCmdIn pack each
 * reply's device id and payload into a Bundle and post it to responseHandler. That handler
 * switches on the connection result or command type to update the camera's CameraMate state, its
 * feature flags and the dialogs. The first option opens CloudStorageActivity, shows a wait
 * message, or offers an upgrade that sends command 33046; a per-device "updating" preference and
 * the static isRunning flag keep state beyond this screen.
 */
package com.misavan.hapseemate.ac;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.VersionDialog;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.dialog.common.PasswordDialog;
import com.misavan.hapseemate.ui.dialog.common.SingleButtonDialog;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder;
import com.misavan.own.app.OWN;
import com.misavan.own.app.Opera;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.ByteUtil;
import com.misavan.own.box.LocaleUtil;
import com.misavan.own.box.DebugLog;
import com.misavan.own.box.Prefs;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.mate.CameraMate;

import java.util.ArrayList;
import java.util.Arrays;

public class CloudSelectActivity extends AppCompatActivity implements View.OnClickListener, IpCamInterFace {

    /**
     * Set to 1 in onCreate and back to 0 in onDestroy; being static, it can be read without an
     * instance of the activity.
     */
    public static int isRunning = 0;
    private String deviceDid;
    private CameraMate camera;
    private IpCamManager ipCamManager;
    /**
     * Shared by onCreate, the upgrade path and the reply handler; every place that dismisses it
     * also sets it to null, so a later reply finds nothing to dismiss.
     */
    private LoadingDialog loadingDialog = null;

    /**
     * Read by onClick to choose whether the first option opens cloud storage at once; it starts
     * true, and case 817 sets it to true again.
     */
    private boolean isUpToDate = true;
    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so
     * replies posted by onConnect and onCmdIn are handled there. msg.what is either ret_Connect
     * from onConnect or ioCtrlType[0] from onCmdIn, and "resp" is null for connection results.
     */
    private Handler responseHandler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            byte[] dataByte = data.getByteArray("resp");
            String did = data.getString("did");
            CameraMate host = OWN.own().getHost(did);
            // Replies for a device id that OWN does not know are dropped before any state changes.
            if (host == null) {
                return;
            }
            switch (msg.what) {
                case 0: { // 断开连接
                    // Only this screen's device closes the loading dialog, but the disconnected
                    // state is recorded for whichever known host sent the reply.
                    if (deviceDid.equals(did)) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    }
                    host.online = CameraMate.DEV_DISCONNECT;
                }
                break;
                case 1:
                    host.online = CameraMate.DEV_CONNECTING;
                    break;
                case 2: { // p2p 连接成功
                    host.online = CameraMate.DEV_CONNECTING;
                    // Once the link is up, command 16 carries the encrypted password, and the
                    // state stays DEV_CONNECTING until case 16 reads the answer; shared devices
                    // encrypt with 0 instead of the user id.
                    if (!host.isShareDevice) {
                        CMD_Head nckHead = new CMD_Head(did,
                                0, 16,
                                IoCtrl.crypto.encrypt(host.pw.getBytes(),
                                        OWN.own().getUserID()));
                        ipCamManager.sendCmd(nckHead);
                    } else { // 分享设备不带用户ID
                        CMD_Head nckHead = new CMD_Head(did,
                                0, 16,
                                IoCtrl.crypto.encrypt(host.pw.getBytes(), 0));
                        ipCamManager.sendCmd(nckHead);
                    }
                }
                break;
                case 3:
                    host.online = CameraMate.DEV_PWD_WRONG;
                    IoCtrl.showToast(CloudSelectActivity.this, getString(R.string.connstus_wrong_password));
                    break;
                case 33047:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // A null payload and a nonzero leading int end in the same failure toast.
                    if (dataByte != null) {
                        int nError = ByteUtil.readInt(dataByte, 0);
                        if (nError == 0) {
                            // The key deviceDid + "updating" is checked by onClick before anything
                            // else, and case 817 sets it back to false.
                            Prefs.putBoolean(deviceDid + "updating", true);
                            showMessageAndExit("摄像机即将重启并进入升级状态，为提供更好的云存储服务，请耐心等待");
                        } else {
                            IoCtrl.showToast(CloudSelectActivity.this, getText(R.string.sys_info_update_fail).toString());
                        }
                    } else {
                        IoCtrl.showToast(CloudSelectActivity.this, getText(R.string.sys_info_update_fail).toString());
                    }

                    break;
                case 817: {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // At least 56 bytes are needed because eight bytes are copied from offset 48;
                    // of those, indices 4 and 5 (payload bytes 52 and 53) are read and only
                    // logged. For a 56-byte payload, bytes 48 to 55 are copied.
                    if (dataByte != null && dataByte.length >= 56) {
                        byte[] vD = new byte[8];
                        System.arraycopy(dataByte, 48, vD, 0, 8);
                        byte[] vD3 = Arrays.copyOfRange(vD, 4, 6);

                        String str = "----v3：" + ByteUtil.readValue(vD3, 0);
                        DebugLog.print(str);
                        isUpToDate = true;

                        Prefs.putBoolean(deviceDid + "updating", false);
                    }
                }
                break;
                case 881: {
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Byte 4 holds the status, and the length check guards that index; for
                    // example, a 5-byte payload whose byte 4 is 0 shows the success toast.
                    if (dataByte != null && dataByte.length > 4) {
                        if (dataByte[4] == 0x00) {
                            IoCtrl.showToast(CloudSelectActivity.this, getString(R.string.host_setting_success));
                        } else {
                            IoCtrl.showToast(CloudSelectActivity.this, getString(R.string.host_setting_fail));
                        }
                    }
                }
                break;
                case 16: {
                    if (dataByte != null) {
                        // The leading int is the result: 0 means connected, 3 means the connection
                        // limit is reached, and any other value is treated as a wrong password.
                        int errorCode = ByteUtil.readInt(dataByte, 0);
                        if (errorCode == 0) { // 连接成功
                            host.online = CameraMate.DEV_CONNECTED;
                            if (host.isWrongPwd) { // 之前密码错误，现已通过验证
                                host.isWrongPwd = false;
                                // When a host that had failed the password now passes, the
                                // accepted password is handed to Device.onKey together with the
                                // host id.
                                Device.onKey(host.id, host.pw);
                            }
                            // Byte 11 equal to 1 marks month support, and byte 8 is a bit mask.
                            // These flags are only ever set to true here, while isLEDView and
                            // isMobPush are assigned both ways. For example, byte 8 = 0x29 (0x20 +
                            // 0x08 + 0x01) sets the plan and cloud-record flags, makes isLEDView
                            // true and makes isMobPush false.
                            if (dataByte[11] == 1) {
                                host.isSupportMonthFlag = true;
                            }
                            if ((dataByte[8] & 0x01) == 0x01) {
                                host.isSupportPlanFlag = true;
                            }
                            if ((dataByte[8] & 0x02) == 0x02) {
                                host.isResetFlag = true;
                            }
                            if ((dataByte[8] & 0x04) == 0x04) {
                                host.isRulerViewFlag = true;
                            }
                            if ((dataByte[8] & 0x08) == 0x08) {
                                host.isCloudRecordFlag = true;
                            }
                            if ((dataByte[8] & 0x10) == 0x10) {
                                host.isLEDTime = true;
                            }
                            host.isLEDView = (dataByte[8] & 0x20) == 0x20;
                            host.isMobPush = (dataByte[8] & 0x40) == 0x40;
                            // 是否是当前设备
                            if (deviceDid.equals(did)) {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                IoCtrl.showToast(CloudSelectActivity.this, getString(R.string.connstus_connected));
                            }
                        } else if (errorCode == 3) { // 达到设备最大连接数量
                            host.online = CameraMate.DEV_OVER_NUMBER;
                            // 是否是当前设备
                            if (deviceDid.equals(did)) {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                IoCtrl.showToast(CloudSelectActivity.this, getString(R.string.connstus_max_number));
                            }
                        } else { // 密码错误
                            // The host is marked wrong and disconnected, so a later
                            // ensureConnected call finds DEV_PWD_WRONG and offers the password
                            // dialog.
                            host.isWrongPwd = true;
                            host.online = CameraMate.DEV_PWD_WRONG;
                            ipCamManager.disConnect(host.did);
                            // 是否是当前设备
                            if (deviceDid.equals(did)) {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                IoCtrl.showToast(CloudSelectActivity.this, getString(R.string.connstus_wrong_password));
                            }
                        }
                    }
                }
                break;
                default:
                    break;
            }
        }
    };

    /**
     * The did extra must be read before the host lookup. If the manager or the camera is missing,
     * the activity shows a toast and finishes before any view or callback is set up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_storage_select);
        isRunning = 1;
        Intent intent = getIntent();
        if (intent != null) {
            deviceDid = intent.getStringExtra("did");
        }

        camera = OWN.own().getHost(deviceDid);

        // The assignment runs inside the condition; if getInstance returns null, the || stops
        // there and the camera is not checked.
        if ((ipCamManager = IpCamManager.getInstance()) == null || camera == null) {
            IoCtrl.showToast(this, getString(R.string.init_fail));
            finish();
            return;
        }
        ipCamManager.setIpCamInterFace(this);

        TitleView titleView = findViewById(R.id.acCloudStorageSelectTitle);
        titleView.setTitle("云服务");
        titleView.setBackClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                closePage();
            }
        });


        ImageView selectOne = findViewById(R.id.acCloudSelectOne);
        ImageView selectTwo = findViewById(R.id.acCloudSelectTwo);
        ImageView selectThree = findViewById(R.id.acCloudSelectThree);

        selectOne.setOnClickListener(this);
        selectTwo.setOnClickListener(this);
        selectThree.setOnClickListener(this);

        //查看版本信息
        if (!camera.isShareDevice && camera.online == CameraMate.DEV_CONNECTED) {

            loadingDialog = new LoadingDialog(this, getString(R.string.dialog_loading), false, 3);
            loadingDialog.show();
            byte[] msgData = AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent();
            CMD_Head nckHead = new CMD_Head(deviceDid,
                    0, 816,
                    msgData);
            ipCamManager.sendCmd(nckHead);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        isRunning = 0;
    }

    /**
     * Both the title's back button and the system back key end the page here.
     */
    private void closePage() {
        finish();
    }

    @Override
    public void onBackPressed() {
        closePage();
    }


    /**
     * For the first option, the stored "updating" flag takes priority, then isUpToDate, and only
     * then the upgrade prompt.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.acCloudSelectOne: {
                if (Prefs.getBoolean2(deviceDid + "updating")) {
                    showMessageAndExit("摄像机正在升级状态，以提供更好的云存储服务，请耐心等待");
                } else if (isUpToDate) {
                    Intent intent = new Intent(CloudSelectActivity.this, CloudStorageActivity.class);
                    intent.putExtra("did", camera.did);
                    startActivity(intent);
                } else {
                    // The default text is kept unless cloudstatus is exactly "-1", "-4" or "0",
                    // which pick the other text.
                    String msg = "检测到固件新版本\n\n升级设备免费送30天云存储套餐体验";
                    switch (camera.cloudstatus) {
                        case "-1":
                        case "-4":
                        case "0":
                            msg = "检测到固件新版本\n\n升级可以获得更好体验，让云存储“飞起来”哦!";
                            break;
                        default:

                            break;
                    }
                    // VersionDialog reports the user's choice through this Handler: what = -1
                    // closes the page, and what = 1 starts the upgrade only when ensureConnected
                    // returns true.
                    new VersionDialog(this, msg, getString(R.string.cancel_leave),
                            LocaleUtil.isChineseLocale(), new Handler() {

                        @Override
                        public void handleMessage(Message msg) {
                            switch (msg.what) {
                                case -1:
                                    finish();
                                    break;
                                case 1:
                                    //升级
                                    if (ensureConnected(CloudSelectActivity.this, camera)) {
                                        // This dialog is closed in case 33047 of responseHandler,
                                        // which also saves the "updating" flag on success.
                                        loadingDialog = new LoadingDialog(CloudSelectActivity.this, getString(R.string.dialog_loading), false, 5);
                                        loadingDialog.show();
                                        byte[] msgData = AVIOCTRLDEFs.SMsgAVIoctrlUpgradeReq.parseContent(0);
                                        CMD_Head nckHead = new CMD_Head(deviceDid,
                                                0, 33046,
                                                msgData);
                                        ipCamManager.sendCmd(nckHead);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                    }, 1, -1);
                }
            }
            break;
            case R.id.acCloudSelectTwo:
            case R.id.acCloudSelectThree:
                IoCtrl.showToast(this, "敬请期待");
                break;
            default:
                break;
        }
    }

    /**
     * 确保已建立连接
     */
    public boolean ensureConnected(Context context, final CameraMate host) {
        if (host.online == CameraMate.DEV_CONNECTED) { // 已经是连接状态
            return true;
        }

        if (host.online == CameraMate.DEV_CONNECTING) { // 是否是连接中
            IoCtrl.showToast(context, context.getString(R.string.connstus_connecting));
            return false;
        }

        if (host.online == CameraMate.DEV_PWD_WRONG) {
            final PasswordDialog passwordDialog = new PasswordDialog();
            View.OnClickListener cancel = new View.OnClickListener() {
                public void onClick(View v) {
                    passwordDialog.dismiss();
                }
            };
            View.OnClickListener confirm = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    passwordDialog.dismiss();
                    // The state is set to connecting before connect is called, so a repeat tap
                    // meanwhile gets the "connecting" toast instead of a second dialog.
                    host.online = CameraMate.DEV_CONNECTING;
                    host.pw = passwordDialog.getPassword();
                    ipCamManager.connect(host.did, host.pw);
                }
            };
            passwordDialog.show(context, getString(R.string.host_input_correct_pwd), getString(R.string.cancel),
                    getString(R.string.ok), cancel, confirm);
        } else if (host.online == CameraMate.DEV_DISCONNECT) {
            IoCtrl.showToast(context, context.getString(R.string.connstus_disconnect));
        }
        return false;
    }

    /**
     * The connection result becomes msg.what and the payload is null, so cases 0 to 3 depend only
     * on the device id.
     */
    @Override
    public void onConnect(P2p_Action_Response p2pActionResponse) {
        if (p2pActionResponse != null) {
            String did = p2pActionResponse.did;
            int connectType = p2pActionResponse.ret_Connect;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            Message msg = responseHandler.obtainMessage();
            msg.what = connectType;
            msg.setData(bundle);
            responseHandler.sendMessage(msg);
        }
    }

    /**
     * Only the first entry of ioCtrlType picks the handler case; the raw data goes through
     * unchanged.
     */
    @Override
    public void onCmdIn(P2p_Action_Response p2pActionResponse) {
        if (p2pActionResponse != null) {
            Ret_Cmd cmdInRet = p2pActionResponse.ret_CmdIn;

            byte[] data = cmdInRet.data;
            int[] ioCtrlType = cmdInRet.ioCtrlType;

            String did = p2pActionResponse.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", data);
            Message msg = responseHandler.obtainMessage();
            msg.what = ioCtrlType[0];
            msg.setData(bundle);
            responseHandler.sendMessage(msg);
        }
    }

    /**
     * Outgoing command, LAN search and video callbacks are ignored by this screen.
     */
    @Override
    public void onCmdOut(P2p_Action_Response p2pActionResponse) {

    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> lanSearchDataArrayList) {
    }

    @Override
    public void onVideo(P2p_Action_Response p2pActionResponse) {
    }

    /**
     * The CloudClose event is posted before the dialog appears. The shared SingleButtonDialog is
     * then dismissed and the activity finished after 3 * 1000 = 3000 ms, whatever the user does in
     * the meantime.
     */
    private void showMessageAndExit(final String msg) {
        EventBusHolder.getBus(this).post(new Opera.CloudClose());
        final SingleButtonDialog singleDialog = SingleButtonDialog.getInstance();
        singleDialog.showMessage(CloudSelectActivity.this, msg);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                singleDialog.dismiss();
                finish();
            }
        }, 3 * 1000);
    }
}
