/*
 * Lets the user read and change a camera's microphone and speaker volume over the IpCamManager
 * command channel. On each resume the activity registers for callbacks and sends a volume read.
 * Replies and connection events arrive through onConnect and onCmdIn, are posted to the handler as
 * messages keyed by command code, and are handled there on its thread. The read reply fills the
 * two seek bars, and their change listener keeps micVolume and speakerVolume in step. Tapping the
 * title icon sends those two values, but only while the camera is connected. The handler also runs
 * the connect and login steps, updating the shared CameraMate state for whichever device answered.
 */
package com.misavan.hapseemate.ac;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.PasswordDialog;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.own.app.OWN;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.ByteUtil;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.mate.CameraMate;

import java.util.ArrayList;

/**
 * @description: 音量设置
 */
public class VolumeSettingActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener, IpCamInterFace {

    /**
     * Read from the "did" extra; it addresses every command sent from here and decides which
     * handler messages show toasts, since messages for other devices only update their own host
     * state.
     */
    private String deviceId; // 摄像头的did
    private String deviceType; // 摄像头的型号
    private SeekBar speakerSeekBar; // 扬声器音量控件
    private SeekBar micSeekBar; // 麦克风音量控件
    private TextView speakerValueText; // 扬声器音量值
    private TextView micValueText; // 麦克风音量值
    /**
     * Obtained once in onCreate; onResume registers this activity as its callback receiver before
     * sending the volume read, so replies come back through onConnect and onCmdIn.
     */
    private IpCamManager ipCamManager = null; // 摄像头操作类
    /**
     * micVolume and speakerVolume hold the values last read from the device or set on a bar;
     * saveVolume sends exactly these two, microphone first.
     */
    private int micVolume = 0; // 麦克风音量
    private int speakerVolume = 0; // 扬声器音量
    /**
     * Holds only the latest dialog; each handler branch that ends a wait dismisses it and sets it
     * back to null so a later branch does not dismiss it twice.
     */
    private LoadingDialog loadingDialog = null; // 加载框
    /**
     * Looked up by deviceId in onCreate; ensureConnected reads its online state and, after a
     * password prompt, changes its state and password.
     */
    private CameraMate host; // 摄像头对象

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_volume_setting);
        // 设置常亮不熄灭
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        if (intent != null) {
            deviceId = intent.getStringExtra("did");
            deviceType = intent.getStringExtra("dev_type");
            host = OWN.own().getHost(deviceId);
            // 获取摄像头操作类
            ipCamManager = IpCamManager.getInstance();
            // On failure the method returns before the title and seek bars are set up, so the
            // views stay unbound.
            if (ipCamManager == null) {
                IoCtrl.showToast(this, getString(R.string.init_fail));
                return;
            }
        }
        initTitle();
        speakerValueText = (TextView) findViewById(R.id.tv_loadsperker);
        micValueText = (TextView) findViewById(R.id.tv_mic);
        speakerSeekBar = (SeekBar) findViewById(R.id.seekbar_loadsperker);
        micSeekBar = (SeekBar) findViewById(R.id.seekbar_mic);
        // 给扬声器控件设置拖动监听事件
        speakerSeekBar.setOnSeekBarChangeListener(this);
        // 给麦克风控件设置拖动监听事件
        micSeekBar.setOnSeekBarChangeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registering on every resume makes this activity the manager's callback receiver whenever
        // it comes to the front.
        ipCamManager.setIpCamInterFace(this);
        // 组装读取音量的命令
        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlGetVolumeReq.parseContent();
        // The read request goes out on each resume; the dialog shown next stays up until the
        // handler gets a volume reply, a disconnect, or a failed login for this device.
        CMD_Head head = new CMD_Head(deviceId, 0, 33048, data);
        ipCamManager.sendCmd(head);
        loadingDialog = new LoadingDialog(VolumeSettingActivity.this, getString(R.string.dialog_loading), true);
        loadingDialog.show();
    }

    /**
     * 初始化标题，标题icon
     */
    private void initTitle() {
        TitleView title = findViewById(R.id.acVolumeSettingTitle);
        title.setTitleRes(R.string.host_setting_volume_setting);
        title.setBackFinish(this);
        // Tapping this icon is the only path that sends volumes; dragging a bar just changes the
        // stored values.
        title.setOtherIcon(R.drawable.recode_date_yes_bg, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveVolume();
            }
        });
    }

    /**
     * 保存音量
     */
    private void saveVolume() {
        // Nothing is sent unless the camera is already connected; in other states ensureConnected
        // gives the user feedback and this returns without showing a dialog.
        if (ensureConnected(VolumeSettingActivity.this, host)) {
            byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetVolumeReq.parseContent(micVolume, speakerVolume);
            CMD_Head head = new CMD_Head(deviceId, 0, 33050, data);
            ipCamManager.sendCmd(head);
            loadingDialog = new LoadingDialog(VolumeSettingActivity.this, getString(R.string.dialog_loading), false);
            loadingDialog.show();
        }
    }

    /**
     * 检查摄像头的在线状态
     */
    public boolean ensureConnected(Context context, CameraMate host) {
        // Expects a non-null host. Only DEV_CONNECTED returns true; the wrong-password case shows
        // a dialog and then falls through to the final false, and any unlisted state, such as
        // DEV_OVER_NUMBER, returns false with no toast.
        if (host.online == CameraMate.DEV_CONNECTED) {
            return true;
        } else if (host.online == CameraMate.DEV_CONNECTING) {
            IoCtrl.showToast(context, context.getString(R.string.connstus_connecting));
            return false;
        } else if (host.online == CameraMate.DEV_PWD_WRONG) {
            final PasswordDialog dialog = new PasswordDialog();
            dialog.show(context, getString(R.string.host_input_correct_pwd), getString(R.string.cancel), getString(R.string.ok), new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    dialog.dismiss();
                }
            }, new View.OnClickListener() {

                @Override
                public void onClick(View arg0) {
                    // Confirming marks the host as connecting and reconnects with the typed
                    // password; the later login in the handler decides whether it was right, and
                    // the user must tap save again afterwards.
                    dialog.dismiss();
                    host.online = CameraMate.DEV_CONNECTING;
                    host.pw = dialog.getPassword();
                    ipCamManager.connect(host.did, host.pw);
                }
            });
        } else if (host.online == CameraMate.DEV_DISCONNECT) {
            IoCtrl.showToast(context, context.getString(R.string.connstus_disconnect));
            return false;
        }
        return false;
    }

    /**
     * 连接操作
     */
    @Override
    public void onConnect(P2p_Action_Response p2pResp) {
        // The connect result code becomes the message what, matched by cases 0, 1 and 2 in the
        // handler; there is no payload, so resp is null.
        if (p2pResp != null) {
            String receiveDid = p2pResp.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", receiveDid);
            bundle.putByteArray("resp", null);
            // Posting to the handler, created on the thread that built the activity, lets its
            // branches change views and dialogs on that thread.
            Message msg = handler.obtainMessage();
            msg.what = p2pResp.ret_Connect;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onVideo(P2p_Action_Response arg0) {

    }

    /**
     * 向摄像头发生消息后，响应
     */
    @Override
    public void onCmdIn(P2p_Action_Response p2pResp) {
        if (p2pResp != null) {
            // Only the first entry of ioCtrlType is used as the command code; the raw reply bytes
            // travel in the bundle under resp.
            Ret_Cmd retCmd = p2pResp.ret_CmdIn;
            byte[] data = retCmd.data;
            int[] cmdType = retCmd.ioCtrlType;
            int cmd = cmdType[0];
            String receiveDid = p2pResp.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", receiveDid);
            bundle.putByteArray("resp", data);
            Message msg = handler.obtainMessage();
            msg.what = cmd;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    /**
     * 分类处理响应消息的Handler
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] resp = bundle.getByteArray("resp");
            String did = bundle.getString("did");
            // The host is looked up by the message's own did, so state is kept for whichever
            // device answered; messages for unknown devices are dropped.
            CameraMate host = OWN.own().getHost(did);
            if (host == null) {
                return;
            }
            switch (msg.what) {
                // 连接
                case 1:
                    host.online = CameraMate.DEV_CONNECTING;
                    break;
                // 断开连接
                case 0:
                    host.online = CameraMate.DEV_DISCONNECT;
                    if (did.equals(deviceId)) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        IoCtrl.showToast(VolumeSettingActivity.this, getString(R.string.connstus_disconnect));
                    }
                    break;
                // 连接成功，发送登录命令
                case 2:
                    host.online = CameraMate.DEV_CONNECTING;
                    // Login is sent as command 16: the stored password bytes are encrypted with
                    // the user ID, and the reply comes back as case 16.
                    CMD_Head head = new CMD_Head(did, 0, 16, IoCtrl.cryptoHelper.encrypt(host.pw.getBytes(), OWN.own().getUserID()));
                    ipCamManager.sendCmd(head);
                    Log.i("NorthCam", "IOCTRL_DEV_LOGIN sent");
                    break;
                // 登录响应
                case 16:
                    // A result of 0 is success; 3 marks the device as over its connection limit;
                    // any other value is treated as a wrong password and also disconnects the
                    // device.
                    int result = ByteUtil.readInt(resp, 0);
                    if (result == 0) {
                        host.online = CameraMate.DEV_CONNECTED;
                        if (host.isWrongPwd) {
                            host.isWrongPwd = false;
                            Device.onKey(host.id, host.pw);
                        }
                        // resp must hold at least 12 bytes here. Byte 8 is a bit set: for resp[8]
                        // = 0x21, bits 0x01 and 0x20 make isSupportPlanFlag and isLEDView true.
                        // The flags for byte 11 and bits 0x01 to 0x10 are only ever set true,
                        // never cleared, while isLEDView and isMobPush are assigned both ways.
                        if (resp[11] == 1)
                            host.isSupportMonthFlag = true;
                        if ((resp[8] & 0x01) == 0x01)
                            host.isSupportPlanFlag = true;
                        if ((resp[8] & 0x02) == 0x02)
                            host.isResetFlag = true;
                        if ((resp[8] & 0x04) == 0x04)
                            host.isRulerViewFlag = true;
                        if ((resp[8] & 0x08) == 0x08)
                            host.isCloudRecordFlag = true;
                        if ((resp[8] & 0x10) == 0x10)
                            host.isLEDTime = true;
                        host.isLEDView = (resp[8] & 0x20) == 0x20;
                        host.isMobPush = (resp[8] & 0x40) == 0x40;
                        if (did.equals(deviceId)) {
                            IoCtrl.showToast(VolumeSettingActivity.this, getString(R.string.connstus_connected));
                        }
                    } else {
                        if (result == 3) {
                            host.online = CameraMate.DEV_OVER_NUMBER;
                        } else {
                            host.online = CameraMate.DEV_PWD_WRONG;
                            host.isWrongPwd = true;
                            ipCamManager.disConnect(host.did);
                        }
                        if (did.equals(deviceId)) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            if (result == 3) {
                                IoCtrl.showToast(VolumeSettingActivity.this, getString(R.string.connstus_max_number));
                            } else {
                                IoCtrl.showToast(VolumeSettingActivity.this, getString(R.string.connstus_wrong_password));
                            }
                        }
                    }
                    break;
                // 读取音量响应
                case 33049:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // The reply carries the microphone volume at offset 0 and the speaker volume
                    // at offset 4, the same mic-then-speaker order as the arguments in saveVolume.
                    micVolume = ByteUtil.readInt(resp, 0);
                    speakerVolume = ByteUtil.readInt(resp, 4);
                    // 设置扬声器控件的进度
                    speakerSeekBar.setProgress(speakerVolume);
                    // 设置扬声器的音量与控件上的值
                    speakerValueText.setText(String.valueOf(speakerVolume));
                    // 设置麦克风控件的进度
                    micSeekBar.setProgress(micVolume);
                    // 设置麦克风的音量与控件上的值
                    micValueText.setText(String.valueOf(micVolume));
                    break;
                // 设置音量响应
                case 33051:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // A set result of 0 means success; any other value shows the failure toast.
                    int setResult = ByteUtil.readInt(resp, 0);
                    if (setResult == 0) {
                        IoCtrl.showToast(VolumeSettingActivity.this, getString(R.string.host_setting_success));
                    } else {
                        IoCtrl.showToast(VolumeSettingActivity.this, getString(R.string.host_setting_fail));
                    }
                    break;
            }
        }
    };

    /**
     * 搜索摄像头
     */
    @Override
    public void onLanSearch(ArrayList<LanSearchData> arg0) {

    }

    @Override
    public void onCmdOut(P2p_Action_Response arg0) {

    }

    /**
     * 当seekBar可操作的进度发生改变时回调
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Fires for user drags and for setProgress calls alike, so the stored volumes track what
        // the bars show; nothing is sent to the device here.
        if (seekBar.getId() == R.id.seekbar_loadsperker) { // 设置扬声器音量
            speakerValueText.setText(String.valueOf(progress));
            speakerVolume = progress;
        } else if (seekBar.getId() == R.id.seekbar_mic) { // 设置麦克风音量
            micValueText.setText(String.valueOf(progress));
            micVolume = progress;
        }
    }

    /**
     * 当SeekBar开始被拖动时回调
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    /**
     * 当SeekBar停止拖动时回调
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
