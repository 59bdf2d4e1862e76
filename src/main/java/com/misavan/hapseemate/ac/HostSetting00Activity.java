/*
 * Runs the settings screen for one camera: it reads the device id and name from the launching
 * intent, looks the camera up in the shared registry, registers itself as the IP camera library's
 * listener and, for owned and connected devices, sends status queries. Library callbacks are
 * packed into messages and handled on deviceResponseHandler by response type, which updates the
 * camera's state and shows or hides settings rows. Rows and buttons open child screens or send
 * device commands, most of them only after checkDeviceOnline passes. A password change goes to the
 * device first and then to the platform, and a deletion goes to the platform, with both platform
 * replies handled on passwordResponseHandler. A device-info reply starts a firmware check whose
 * dialog leads back to messageHandler to send the upgrade command.
 */
package com.misavan.hapseemate.ac;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.kyleduo.switchbutton.SwitchButton;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.VersionDialog;
import com.misavan.hapseemate.ui.dialog.common.ChangePasswordDialog;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.dialog.common.MessageDialog;
import com.misavan.hapseemate.ui.dialog.common.PasswordDialog;
import com.misavan.hapseemate.ui.dialog.common.SingleButtonDialog;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder;
import com.misavan.own.app.OWN;
import com.misavan.own.app.Opera;
import com.misavan.own.box.ByteUtil;
import com.misavan.own.box.CommandBuilder;
import com.misavan.own.box.DebugLog;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.LocaleUtil;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.db.Mapping;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.net.Version;
import com.misavan.own.md.old.GsonResultBean;
import com.misavan.own.net.UnMappingNet;
import com.misavan.own.net.VersionNet;
import com.misavan.own.net2.AesCipher;
import com.misavan.own.net2.FormPostTask;
import com.misavan.own.net2.HttpUtil;
import com.misavan.own.boot.EmptyListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.litepal.LitePal;

/**
 * Implements the library's IpCamInterFace so that connection and command events arrive here, and
 * handles clicks for every settings row it wires up in initViews.
 */
public class HostSetting00Activity extends AppCompatActivity
        implements View.OnClickListener, IpCamInterFace {

    public static boolean sessionActive;
    /**
     * Static flag that is 1 while an instance exists and 0 after onDestroy. The background
     * firmware check reads it and drops its result once the screen has closed.
     */
    public static int foregroundFlag = 0;
    /**
     * Static, so each onCreate overwrites it. When the intent has no extras it keeps the value
     * left by an earlier instance. It is used in the firmware dialog text.
     */
    public static String hostName;
    /**
     * Static device id for this screen. It picks the camera in onCreate and decides which replies
     * may touch the UI, since replies for other devices carry their own did.
     */
    public static String deviceId;

    /**
     * Chip number as a decimal string, set from the device-info reply and later handed to
     * VersionNet when an upgrade is offered.
     */
    private String chipNumber;
    private RelativeLayout timeSettingLayout;
    private RelativeLayout cloudRecordLayout;
    private RelativeLayout maintainLayout;

    private RelativeLayout devInfoLayout;

    private RelativeLayout motionSettingLayout;
    private RelativeLayout loudspeakerLayout;
    private RelativeLayout micSettingLayout;
    private RelativeLayout dualLightLayout;
    private RelativeLayout flipLayout;
    private RelativeLayout motionFlowLayout;
    private Button deleteButton;
    private RelativeLayout recordModeLayout;
    private RelativeLayout wifiLayout;

    private RelativeLayout shareLayout;
    private RelativeLayout passwordLayout;
    private SwitchButton flipSwitch;
    private CameraMate camera;
    /**
     * Only one loading dialog is tracked at a time. Each request that shows one replaces this
     * field, and the reply branches dismiss it and set it to null so a later reply does not
     * dismiss it twice.
     */
    private LoadingDialog loadingDialog = null;

    private IpCamManager ipCamManager = null;
    private String oldPassword;
    /**
     * Holds the requested password from the moment the device command is sent until the platform
     * confirms it, and it is reused by resendPasswordChange.
     */
    private String newPassword;
    private int lastCommand = 0;
    private int lastResult = 0;
    /**
     * Starts at 1 and is decremented only by the wifi response branch. The light-mode branch
     * dismisses the loading dialog only once this count has reached 0.
     */
    private int pendingReplies = 1;
    /**
     * Last known light mode, taken from the light-mode reply or from a HostSettingLEDMode event,
     * and passed to LightAC as the "mode" extra.
     */
    private int ledMode = 0;
    private boolean savedFlipState = false;
    /**
     * The flip state most recently sent by setVideoFlip. The set-video-mode reply uses it to
     * decide which value to store in the "picture_flip" preference.
     */
    private boolean requestedFlipState = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.host_setting00_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Registration comes before the camera lookup, so even when onCreate finishes early the
        // unregister call in onDestroy matches a registration.
        EventBusHolder.get(this).register(this);
        foregroundFlag = 1;
        // If there are no extras, the static hostName and deviceId keep their previous values. If
        // the bundle lacks a key, getString yields null.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            hostName = b.getString("hostName");
            deviceId = b.getString("_did");
        }
        camera = OWN.own().getHost(deviceId);
        ipCamManager = IpCamManager.getInstance();
        // When finish() is called from onCreate, Android skips onStart and onResume and goes
        // straight to onDestroy. So onResume never sees a null camera or manager on this path.
        if (ipCamManager == null || camera == null) {
            IoCtrl.showToast(this, getString(R.string.init_fail));
            finish();
            return;
        }
        initViews();
        // Makes this activity the receiver of library callbacks before any command is sent, so the
        // replies to the queries below reach deviceResponseHandler.
        ipCamManager.setIpCamInterFace(this);


        // Shared devices and devices that are not connected get no queries. Their rows stay at the
        // defaults that initViews set.
        if (!camera.isShareDevice && camera.online == CameraMate.DEV_CONNECTED) {
            // The flow-motion status request is sent only under a Chinese locale. Without it, the
            // motion-flow row stays in its layout state, because only a flow motion status
            // response with a non-negative value makes it visible.
            if (LocaleUtil.isChineseLocale()) {
                byte[] tempData = AVIOCTRLDEFs.SMsgIoctrlGetFlowMotionStatusReq.createBuff(camera.ch);
                CMD_Head header = new CMD_Head(deviceId, 0, 33146, tempData);
                ipCamManager.sendCmd(header);
            }
            byte[] avIoctrlDeviceInfoReq = AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent();
            CMD_Head header = new CMD_Head(deviceId, 0, 816, avIoctrlDeviceInfoReq);
            ipCamManager.sendCmd(header);

            // The video-mode query lets the flip switch follow the device's actual state rather
            // than only the locally stored preference.
            byte[] variable = AVIOCTRLDEFs.SMsgAVIoctrlGetVideoModeReq.parseContent(camera.ch);
            header = new CMD_Head(deviceId, 0, 882, variable);
            ipCamManager.sendCmd(header);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers again on every resume, so callbacks reach this screen again if another
        // listener was set on the shared manager meanwhile.
        ipCamManager.setIpCamInterFace(this);
        if (!camera.isShareDevice && camera.online == CameraMate.DEV_CONNECTED) {
            // isLEDTime comes from login flag bit 0x10. When it is already set, the dual-light row
            // is shown without asking. Otherwise the query is sent and the light-mode reply
            // decides visibility.
            if (camera.isLEDTime) {
                dualLightLayout.setVisibility(View.VISIBLE);
            } else {
                byte[] data = CommandBuilder.InfoCmdBuilder.build(0);
                CMD_Head head = new CMD_Head(deviceId, 0, 33124, data);
                ipCamManager.sendCmd(head);
            }
        }
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag makes a firmware check still running on its thread return without
        // scheduling a dialog.
        foregroundFlag = 0;
        EventBusHolder.get(this).unregister(this);
        super.onDestroy();
    }

    @Override
    public void onConnect(P2p_Action_Response resp) {
        if (resp != null) {
            String did = resp.did;
            Bundle data = new Bundle();
            data.putString("did", did);
            data.putByteArray("resp", null);
            Message msg = deviceResponseHandler.obtainMessage();
            msg.what = resp.ret_Connect;
            msg.setData(data);
            deviceResponseHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCmdIn(P2p_Action_Response resp) {
        if (resp != null) {
            Ret_Cmd cmd_In = resp.ret_CmdIn;
            int[] ioCtrlType = cmd_In.ioCtrlType;
            byte[] bytes = cmd_In.data;
            String did = resp.did;
            Bundle data = new Bundle();
            data.putString("did", did);
            data.putByteArray("resp", bytes);
            Message msg = deviceResponseHandler.obtainMessage();
            msg.what = ioCtrlType[0];
            msg.setData(data);
            deviceResponseHandler.sendMessage(msg);
        }
    }

    /**
     * Outgoing-command, LAN search and video callbacks trigger nothing on this screen.
     */
    @Override
    public void onCmdOut(P2p_Action_Response arg0) {
    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> lanSearchDatas) {
    }

    @Override
    public void onVideo(P2p_Action_Response resp) {
    }

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, which is
     * the main thread. Library callbacks posted here therefore run where views may be changed.
     */
    private Handler deviceResponseHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle data = msg.getData();
            byte[] resp = data.getByteArray("resp");
            String did = data.getString("did");
            // The host is looked up by the did in the message, so replies for other devices still
            // update their own CameraMate. UI changes happen only when the did equals deviceId.
            CameraMate host = OWN.own().getHost(did);
            if (host == null) {
                return;
            }
            switch (msg.what) {
                // Disconnected. In AP mode the delete, share, wifi and password controls come
                // back, which undoes the hiding done on a successful login.
                case 0:
                    host.online = CameraMate.DEV_DISCONNECT;
                    if (did.equals(deviceId)) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        if (host.isApMode) {
                            deleteButton.setVisibility(View.VISIBLE);
                            shareLayout.setVisibility(View.VISIBLE);
                            wifiLayout.setVisibility(View.VISIBLE);
                            passwordLayout.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case 1:
                    host.online = CameraMate.DEV_CONNECTING;
                    break;
                // The link is up, so a login command is sent. Owned devices send the user ID with
                // the password bytes, shared devices send 0, and the device stays in the
                // connecting state until the login reply.
                case 2:
                    host.online = CameraMate.DEV_CONNECTING;
                    if (!host.isShareDevice) {
                        CMD_Head head = new CMD_Head(did, 0, 16,
                                IoCtrl.LoginReq.build(host.pw.getBytes(), OWN.own().getUserID()));
                        ipCamManager.sendCmd(head);
                    } else {
                        CMD_Head head = new CMD_Head(did, 0, 16,
                                IoCtrl.LoginReq.build(host.pw.getBytes(), 0));
                        ipCamManager.sendCmd(head);
                    }
                    Log.i("CamApp", "IOCTRL_DEV_LOGIN sent");
                    break;
                case 3:
                    host.online = CameraMate.DEV_PWD_WRONG;
                    IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.connstus_wrong_password));
                    break;
                case 16: // device login response
                    // The login reply needs at least 4 bytes of status. A shorter or null payload
                    // leaves the host state unchanged.
                    if (!hasBytes(resp, 4)) {
                        break;
                    }
                    int status = ByteUtil.readInt(resp, 0);
                    // Status 0 is success, 3 means too many connections, and any other value is
                    // treated as a wrong password and disconnects the device.
                    if (status == 0) {
                        host.online = CameraMate.DEV_CONNECTED;
                        // A password that was wrong earlier but has now logged in is stored
                        // through Device.onKey, so the corrected password persists.
                        if (host.isWrongPwd) {
                            host.isWrongPwd = false;
                            Device.onKey(host.id, host.pw);
                        }
                        // Byte 11 equal to 1 enables the month flag. The length check keeps short
                        // replies from going out of bounds.
                        if (resp.length >= 12 && resp[11] == 1) {
                            host.isSupportMonthFlag = true;
                        }
                        // Byte 8 holds capability bits, read only when the reply is longer than 8
                        // bytes. For example, flags 0x30 set isLEDTime and isLEDView and clear
                        // isMobPush, while bits 0x01 to 0x08 stay as they were.
                        byte flags = resp.length > 8 ? resp[8] : 0;
                        if ((flags & 0x01) == 1) {
                            host.isSupportPlanFlag = true;
                        }
                        if ((flags & 0x02) == 2) {
                            host.isResetFlag = true;
                        }
                        if ((flags & 0x04) == 4) {
                            host.isRulerViewFlag = true;
                        }
                        if ((flags & 0x08) == 8) {
                            host.isCloudRecordFlag = true;
                        }
                        // Bits 0x01 to 0x10 can only turn their fields on here. Bits 0x20 and 0x40
                        // are written both ways on every successful login.
                        if ((flags & 0x10) == 16) {
                            host.isLEDTime = true;
                        }
                        if ((flags & 0x20) == 32) {
                            host.isLEDView = true;
                        } else {
                            host.isLEDView = false;
                        }
                        if ((flags & 0x40) == 64) {
                            host.isMobPush = true;
                        } else {
                            host.isMobPush = false;
                        }
                        if (did.equals(deviceId)) {
                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }

                            // A connected AP-mode device hides the delete, share, wifi and
                            // password controls. Case 0 shows them again on disconnect.
                            if (camera.isApMode) {
                                deleteButton.setVisibility(View.GONE);
                                shareLayout.setVisibility(View.GONE);
                                wifiLayout.setVisibility(View.GONE);
                                passwordLayout.setVisibility(View.GONE);
                            }
                            IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.connstus_connected));
                        }
                    } else if (status == 3) {
                        host.online = CameraMate.DEV_OVER_NUMBER;
                    } else {
                        host.isWrongPwd = true;
                        host.online = CameraMate.DEV_PWD_WRONG;
                        // After a wrong-password status the device is disconnected, and isWrongPwd
                        // marks it so the next successful login saves the new password.
                        ipCamManager.disConnect(host.did);
                    }
                    // Failure feedback appears only for this screen's device. Status 3 gets the
                    // connection-limit message and every other non-zero status the wrong-password
                    // message.
                    if (status != 0 && did.equals(deviceId)) {
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        if (status == 3) {
                            IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.connstus_max_number));
                        } else {
                            IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.connstus_wrong_password));
                        }
                    }
                    break;
                case 819: // set password response
                    // A missing or short payload becomes -1 and counts as failure.
                    int result = hasBytes(resp, 4) ? ByteUtil.readInt(resp, 0) : -1;
                    if (result == 0) {
                        // The local password changes as soon as the device accepts it. The
                        // platform update is then posted with what 2, so passwordResponseHandler
                        // handles its result, and the loading dialog stays open until then.
                        camera.pw = newPassword;
                        // 保存平台 开始
                        Map<String, String> params = new HashMap<>();
                        params.put("utoken", Prefs.getString3("token", ""));
                        params.put("did", AesCipher.encryptSecondary(deviceId));
                        params.put("pwd", AesCipher.encryptSecondary(newPassword));
                        Map<String, String> url = new HashMap<>();
                        url.put("url", "https://user-api.example/device/editDevPwd.html");
                        FormPostTask postTask = new FormPostTask(
                                passwordResponseHandler, 2);
                        postTask.execute(url, params);
                        // 保存平台 结束
                    }else{
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.host_setting_fail));
                    }
                    break;
                case 817: // device info response
                    // The dialog is dismissed before the length check, so a short reply still
                    // closes it.
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // The reply must hold at least 56 bytes: two 16-byte text fields, four 4-byte
                    // integers at offsets 32 to 44, and an 8-byte version block at 48.
                    if (resp.length < 56)
                        break;
                    byte[] szModule = new byte[16];
                    byte[] sztypeBuf = new byte[16];
                    byte[] nkernelVersionBuf = new byte[4];
                    byte[] nappVersionBuf = new byte[4];
                    byte[] nhardwareVersionBuf = new byte[4];
                    byte[] nSystemVersionBuf = new byte[4];
                    byte[] szVersonBuf = new byte[8];

                    System.arraycopy(resp, 0, szModule, 0, 16);
                    System.arraycopy(resp, 16, sztypeBuf, 0, 16);
                    System.arraycopy(resp, 32, nkernelVersionBuf, 0, 4);
                    System.arraycopy(resp, 36, nappVersionBuf, 0, 4);
                    System.arraycopy(resp, 40, nhardwareVersionBuf, 0, 4);
                    System.arraycopy(resp, 44, nSystemVersionBuf, 0, 4);
                    System.arraycopy(resp, 48, szVersonBuf, 0, 8);

                    String type = Integer.toString(ByteUtil.toInt(nkernelVersionBuf));

                    // The chip number comes from the first two bytes of the version block. The
                    // main version comes from bytes 4 to 6 of that block. The sub version is the
                    // whole 4-byte integer at offset 32.
                    String chip = String.valueOf(ByteUtil.readShort(Arrays.copyOfRange(szVersonBuf, 0, 2), 0));
                    byte[] main = Arrays.copyOfRange(szVersonBuf, 2, 4);
                    ByteUtil.readShort(main, 0);
                    byte[] mainvesion = Arrays.copyOfRange(szVersonBuf, 4, 6);
                    byte[] subversion = nkernelVersionBuf;
                    int mainVersionInt = ByteUtil.readShort(mainvesion, 0);
                    int subVersionInt = ByteUtil.toInt(subversion);
                    chipNumber = chip;
                    // Pads the chip number to four digits for the check address. For example, "7"
                    // becomes "0007", "42" becomes "0042", "123" becomes "0123", and four or more
                    // digits are kept as they are.
                    String result1 = Integer.toString(Integer.parseInt(chip));
                    if (result1.length() == 1) {
                        result1 = "000" + Integer.parseInt(chip);
                    } else if (result1.length() == 2) {
                        result1 = "00" + Integer.parseInt(chip);
                    } else if (result1.length() == 3) {
                        result1 = "0" + Integer.parseInt(chip);
                    }
                    String checkUrl = "https://firmware.example/avsversion/GKW/Chip" + result1 + "/AvsVersion.html";

                    DebugLog.info("----检测地址：" + checkUrl);
                    final int mainVersionInt2 = mainVersionInt;
                    final int subVersionInt2 = subVersionInt;
                    // HttpUtil.httpGet returns the body directly, so it blocks. It runs on a new
                    // thread because Android does not allow network calls on the main thread.
                    new Thread(() -> checkLatestFirmware(checkUrl, mainVersionInt2, subVersionInt2)).start();

                    break;
                case 883: // get video mode response
                    DebugLog.info("---IOTYPE_USER_IPCAM_GET_VIDEOMODE_RESP");
                    // Byte 4 is the mode. 0 means not flipped and any other value means flipped,
                    // and both the switch and the "picture_flip" preference follow it. A reply of
                    // 4 bytes or fewer changes nothing.
                    if (resp.length > 4) {
                        if (resp[4] == 0) {
                            DebugLog.info("---IOTYPE_USER_IPCAM_GET_VIDEOMODE_RESP false");
                            flipSwitch.setChecked(false);
                            Prefs.putBoolean("picture_flip", false);
                        } else {
                            DebugLog.info("---IOTYPE_USER_IPCAM_GET_VIDEOMODE_RESP true");
                            flipSwitch.setChecked(true);
                            Prefs.putBoolean("picture_flip", true);
                        }
                    }
                    break;
                case 881: // set video mode response
                    DebugLog.info("---IOTYPE_USER_IPCAM_SET_VIDEOMODE_RESP");
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Byte 4 equal to 0 means the device applied the change, so the requested
                    // state is stored. Otherwise the opposite of the request is stored, which is
                    // the state the device kept.
                    if (resp.length > 4) {
                        if (resp[4] == 0) {
                            if (requestedFlipState) {
                                Prefs.putBoolean("picture_flip", true);
                            } else {
                                Prefs.putBoolean("picture_flip", false);
                            }
                            IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.host_setting_success));
                        } else {
                            if (requestedFlipState) {
                                Prefs.putBoolean("picture_flip", false);
                            } else {
                                Prefs.putBoolean("picture_flip", true);
                            }
                            IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.host_setting_fail));
                        }
                    }
                    break;
                case 33125: // light mode response
                    // The dialog is closed only once pendingReplies has reached 0, and that count
                    // only drops in the wifi branch.
                    if (pendingReplies == 0 && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (!hasBytes(resp, 4)) {
                        break;
                    }
                    result = ByteUtil.readInt(resp, 0);
                    // Modes 1 to 3 show the dual-light row, while 0 or anything above 3 hides it.
                    // For example, a reply of 2 shows the row and is remembered as ledMode 2 for
                    // LightAC.
                    dualLightLayout.setVisibility((result > 0 && result < 4) ? View.VISIBLE : View.GONE);
                    ledMode = result;
                    break;
                case 33147: // flow motion status response
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Any non-negative status shows the motion-flow row. A short payload yields -1
                    // and leaves it as it is.
                    result = hasBytes(resp, 4) ? ByteUtil.readInt(resp, 0) : -1;
                    if (result >= 0) {
                        motionFlowLayout.setVisibility(View.VISIBLE);
                    }
                    break;
                case 837: // wifi response
                    // Each wifi reply decrements the shared counter. The payload is copied only if
                    // it holds at least one full SWifiAp record.
                    pendingReplies--;
                    if (pendingReplies == 0 && loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    byte[] byWifiNumberBuf = new byte[AVIOCTRLDEFs.SWifiAp.getTotalSize()];
                    if (hasBytes(resp, AVIOCTRLDEFs.SWifiAp.getTotalSize())) {
                        System.arraycopy(resp, 0, byWifiNumberBuf, 0, AVIOCTRLDEFs.SWifiAp.getTotalSize());
                    }
                    break;
                case 33047: // firmware upgrade response
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    result = hasBytes(resp, 4) ? ByteUtil.readInt(resp, 0) : -1;
                    // Status 0 shows a one-button dialog saying the upgrade was accepted. Any
                    // other status, including a short payload, shows a failure toast.
                    if (result == 0) {
                        SingleButtonDialog hintDialog = SingleButtonDialog.getInstance();
                        hintDialog.show(HostSetting00Activity.this,
                                getString(R.string.dialog_hint),
                                getString(R.string.sys_info_update_ok),
                                getString(R.string.recode_setting_off),
                                view -> hintDialog.dismiss());
                    } else {
                        IoCtrl.showToast(HostSetting00Activity.this, getText(R.string.sys_info_update_fail).toString());
                    }
                    break;
                case 33043:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Generic result branch: a 4-byte status of 0 means success, and anything
                    // else, including a missing payload, means failure.
                    result = hasBytes(resp, 4) ? ByteUtil.readInt(resp, 0) : -1;
                    if (result == 0) {
                        IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.host_setting_success));
                    } else {
                        IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.host_setting_fail));
                    }
                    break;
                default:
                    break;
            }
        }

        private void checkLatestFirmware(final String checkUrl, final int mainVersionInt2, final int subVersionInt2) {
            String newversion = HttpUtil.httpGet(checkUrl, null);
            Log.i("CamApp", "newversion:" + newversion);
            if (newversion != null && newversion.length() > 0 && newversion.contains("-")) {
                // If the screen has closed while the request was in flight, the result is dropped.
                if (foregroundFlag != 1){
                    return;
                }
                int len = newversion.length();
                // Bodies of 50 characters or more are ignored, as are versions with fewer than
                // four dot-separated parts.
                if (len >= 50) {
                    return;
                }
                String maxVersion = newversion.split("-")[1];
                String[] newversionArray = maxVersion.split("\\.");
                int len2 = newversionArray.length;
                if (len2 > 3) {
                    if (Integer.parseInt(newversionArray[2]) > mainVersionInt2 || (Integer.parseInt(newversionArray[2]) == mainVersionInt2 && Integer.parseInt(newversionArray[3]) > subVersionInt2)) {
                        // Dialogs must be created on the main thread, so the worker hands the next
                        // step over with runOnUiThread.
                        runOnUiThread(this::showUpgradeDialog);
                    }
                }
            }
        }

        private void showUpgradeDialog() {
            // The activity may have been destroyed between the posting and this call, and a dialog
            // then has no window to attach to.
            if (isDestroyed()){
                return;
            }
            // Asks VersionNet for the release details of this chip. VersionCheckListener shows the
            // dialog on success or on error.
            new VersionNet(chipNumber, new VersionCheckListener());
        }
    };
    /**
     * Receives FormPostTask results: what 1 carries the delete-device reply and what 2 the
     * password-edit reply, each as a JSON string in msg.obj. The whole body sits in a try/catch,
     * so a malformed reply is only printed.
     */
    private Handler passwordResponseHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            try {
                switch (msg.what) {
                    case 1:
                        // The dialog is closed before parsing, so it closes even when parsing
                        // throws.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        if (msg.obj != null) {
                            Log.i("CamApp", "DELETE_DEV:" + msg.obj.toString());
                            Gson gson = new Gson();
                            GsonResultBean bean = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                            }.getType());
                            String status = bean.getStatus();
                            // Platform status "0" means the device was removed. The local row, its
                            // switch preference and its connection are removed too, and the cloud
                            // client is released when both the manager and the client exist.
                            if (bean.getStatus() != null && "0".equals(status)) {
                                LitePal.delete(Device.class, camera.id);
                                Prefs.removeKey(HostSetting00Activity.this, camera.did + "_switch");
                                ipCamManager.disConnect(camera.did);
                                ipCamManager.removeApi(camera.did);
                                if (camera.obsManager != null && camera.obsManager.client != null) {
                                    camera.obsManager.client = null;
                                    camera.obsManager = null;
                                }
                                // This handler runs on the main thread, so the refresh runs at
                                // once. The finish is delayed 500 ms through messageHandler so the
                                // refresh's toast and events go out first.
                                runOnUiThread(this::refreshDeviceAfterDelete);
                                messageHandler.postDelayed(this::finishActivity, 500);
                            } else if ("-1".equals(status)) {
                                IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.platform_error));
                            } else if ("-2".equals(status)) {
                                IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.delete_device_failed));
                            } else if ("-3".equals(status)) {
                                // Status "-3" means an expired token. Other screens are told to
                                // disconnect through CameraDisConnect, and the dialog's button
                                // leads to the login screen.
                                EventBusHolder.get(HostSetting00Activity.this).post(new Opera.CameraDisConnect());
                                SingleButtonDialog hintDialog = SingleButtonDialog.getInstance();
                                hintDialog.show(HostSetting00Activity.this,
                                        getText(R.string.dialog_hint).toString(),
                                        getString(R.string.the_token_overdue_invalid),
                                        getString(R.string.recode_setting_off), view -> dismissHintAndLogout(hintDialog, view));
                            } else if ("-4".equals(status)) {
                                IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.not_login));
                            }
                        } else {
                            IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.sys_err));
                        }
                        break;
                    // Password edit result. On "0" the new password is written to the camera and
                    // stored with Device.onKey. On "-3" the same expired-token path as deletion is
                    // taken. Any other status offers a retry.
                    case 2: // 修改密码
                        if (loadingDialog != null && loadingDialog.isShowing()) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        if (msg.obj != null) {
                            Gson gson = new Gson();
                            GsonResultBean bean = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                            }.getType());
                            String status = bean.getStatus();
                            Log.i("CamApp", "edit password json:" + msg.obj.toString());
                            if ("0".equals(status)) {
                                camera.pw = newPassword;
                                Device.onKey(camera.id, newPassword);
                                IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.host_setting_success));
                            } else if ("-3".equals(status)) {
                                EventBusHolder.get(HostSetting00Activity.this).post(new Opera.CameraDisConnect());
                                SingleButtonDialog hintDialog = SingleButtonDialog.getInstance();
                                hintDialog.show(HostSetting00Activity.this,
                                        getText(R.string.dialog_hint).toString(),
                                        getString(R.string.the_token_overdue_invalid),
                                        getString(R.string.recode_setting_off), view -> dismissHintAndLogoutAgain(hintDialog, view));
                            } else {
                                MessageDialog messageDialog = new MessageDialog();
                                messageDialog.showMessage(HostSetting00Activity.this,
                                        getText(R.string.dialog_hint).toString(),
                                        getString(R.string.host_setting_fail),
                                        getText(R.string.cancel).toString(),
                                        getText(R.string.ac_setting_again).toString(),
                                        view -> dismissConfirm(messageDialog, view),
                                        view -> resendPasswordChange(messageDialog, view));
                            }

                        } else {
                            IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.sys_err));
                        }
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void dismissHintAndLogoutAgain(SingleButtonDialog hintDialog, View view) {
            hintDialog.dismiss();
            ViewUtil.toLogin(HostSetting00Activity.this);
        }

        // Sends the same encrypted platform request as the set-password branch, reusing
        // newPassword. Its reply comes back with what 2, so the user can retry as often as the
        // dialog appears.
        private void resendPasswordChange(MessageDialog messageDialog, View view) {
            messageDialog.dismiss();

            Map<String, String> params = new HashMap<>();
            params.put("utoken", Prefs.getString3("token", ""));
            params.put("did", AesCipher.encryptSecondary(deviceId));
            params.put("pwd", AesCipher.encryptSecondary(newPassword));
            Map<String, String> url = new HashMap<>();
            url.put("url", "https://user-api.example/device/editDevPwd.html");
            FormPostTask postTask = new FormPostTask(
                    passwordResponseHandler, 2);
            postTask.execute(url, params);
        }

        // Cleans up after a platform delete. It removes the cached snapshot file and key, removes
        // or flags the device's mappings, drops the camera from the shared list, and posts the
        // refresh and SaveResult events.
        private void refreshDeviceAfterDelete() {
            // 删除设备刷新UI
            if (camera == null) {
                return;
            }
            String did = camera.did;
            DebugLog.debug("----hostDevBean,id>" + camera.id + ",isShare:" + camera.isShareDevice);
            EventBusHolder.get(HostSetting00Activity.this).post(new Opera.CameraAdapterRefresh(did));

            String uri = ViewUtil.getDevicePath(HostSetting00Activity.this, did);
            if (uri != null) {
                ViewUtil.deletePath(uri);
            }
            Prefs.putString(did + "snapshot", "");

            boolean mob = false;
            // Mappings flagged mob are deleted and an unmapping is sent for each one. Others are
            // marked deleted, saved, and sent to UnMappingNet, so the deletion is recorded even
            // before the server confirms.
            for (Mapping map : Mapping.onDeviceList(did)) {
                DebugLog.debug("------数据库设备信息:" + map.getDevice() + ",getMob:" + map.getMob() + ",Friend:" + map.getFriend() + ",类型：" + map.getMode() + ",mappingId:" + map.getMapping());
                if (map.getMob()) {
                    map.delete();
                    String mapping = map.getMapping();
                    // An empty mapping id or an owned device unmaps by did alone. A shared device
                    // with a mapping id sends its device, mapping id and two true flags.
                    if (TextUtils.isEmpty(mapping) || !camera.isShareDevice) {
                        new UnMappingNet(Mapping.onSave(did));
                    } else {
                        new UnMappingNet(Mapping.onSave(map.getDevice(), map.getMapping(), true, true));
                    }
                    mob = true;
                } else {
                    map.setDelete(true);
                    map.save();
                    DebugLog.debug("------121212");
                    new UnMappingNet(map);
                }
            }
            if (mob) {
                DebugLog.debug("------3434342");
            }

            OWN.own().getCameras().remove(camera);
            IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.host_delete_success));
            EventBusHolder.get(HostSetting00Activity.this).post(new Opera.SaveResult(0));
            EventBusHolder.get(HostSetting00Activity.this).post(new Opera.SaveResult(1));
        }

        private void finishActivity() {
            finish();
        }

        private void dismissHintAndLogout(SingleButtonDialog hintDialog, View view) {
            hintDialog.dismiss();
            ViewUtil.toLogin(HostSetting00Activity.this);
        }

        private void dismissConfirm(MessageDialog messageDialog, View view) {
            messageDialog.dismiss();
        }
    };

    /**
     * Handles the messages that carry no device payload: what 1 is a JSON result that resets the
     * sound index on success, and what 7 starts a firmware upgrade.
     */
    Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (loadingDialog != null && loadingDialog.isShowing()) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if (msg.obj != null) {
                        try {
                            // A reply without "status" shows its "error" text. If "error" is
                            // missing too, getString throws and the catch below swallows it.
                            JSONObject json = new JSONObject(msg.obj.toString());
                            if (json.has("status")) {
                                String status = json.getString("status");
                                if (status != null) {
                                    if ("0".equals(status)) {
                                        // On success the stored sound index for this device is
                                        // reset to 0.
                                        Prefs.putInt(deviceId + "_soundIndex", 0);
                                        IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.host_setting_success));
                                    } else {
                                        IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.host_setting_fail));
                                    }
                                } else {
                                    IoCtrl.showToast(HostSetting00Activity.this, json.getString("error"));
                                }
                            } else {
                                IoCtrl.showToast(HostSetting00Activity.this, json.getString("error"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 7:
                    // 7 is the value handed to VersionDialog together with this handler. The
                    // upgrade command goes out only if the device is still connected, and its
                    // reply is handled in the firmware upgrade branch.
                    if (checkDeviceOnline(HostSetting00Activity.this, camera)) {
                        loadingDialog = new LoadingDialog(HostSetting00Activity.this, getString(R.string.dialog_loading), false);
                        loadingDialog.show();
                        byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlUpgradeReq.parseContent(0);
                        CMD_Head head = new CMD_Head(deviceId, 0, 33046, data);
                        ipCamManager.sendCmd(head);
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onClick(View v) {
        // Most rows first call checkDeviceOnline, which shows the reason when it fails. The cloud
        // record and motion-flow rows open without that check, and the loudspeaker row does
        // nothing.
        switch (v.getId()) {
            case R.id.rl_host_time_setting: //时区设置
                if (checkDeviceOnline(HostSetting00Activity.this, camera)) {
                    Bundle bundle = new Bundle();
                    bundle.putString("_did", deviceId);
                    bundle.putString("dev_type", camera.dev_type);
                    Intent intent = new Intent(this, TimeZoomSettingActivity.class);
                    intent.putExtras(bundle);
                    startActivity(intent);
                }
                break;
            case R.id.rl_cloud_record:
                Intent cloudIntent = new Intent(this, CloudRecordActivity.class);
                cloudIntent.putExtra("did", deviceId);
                startActivity(cloudIntent);
                break;
            case R.id.rl_maintain: //设备维护
                if (checkDeviceOnline(HostSetting00Activity.this, camera)) {
                    Intent str = new Intent(this, MaintainDeviceActivity.class);
                    str.putExtra("_did", deviceId);
                    str.putExtra("dev_type", camera.dev_type);
                    startActivity(str);
                }
                break;
            case R.id.rl_dev_info:
                if (checkDeviceOnline(HostSetting00Activity.this, camera)) {
                    Intent sysInfo = new Intent(this, SystemInfoActivity.class);
                    sysInfo.putExtra("_did", deviceId);
                    sysInfo.putExtra("dev_type", camera.dev_type);
                    startActivity(sysInfo);
                }
                break;
            case R.id.btn_delete:
                confirmDeleteDevice(camera);
                break;
            case R.id.rl_host_motion_setting:
                if (null != camera && checkDeviceOnline(HostSetting00Activity.this, camera)) {
                    Intent service = new Intent(this, AlarmSettingActivity.class);
                    service.putExtra("did", deviceId);
                    service.putExtra("dev_type", "alarmsound");
                    startActivity(service);
                }
                break;
            case R.id.rl_motionflow:
                Intent flowIntent = new Intent(this, MoveTrackerActivity.class);
                flowIntent.putExtra("did", deviceId);
                startActivity(flowIntent);
                break;
            case R.id.rl_host_loudsperker_setting:
                break;
            case R.id.rl_host_mic_setting:
                if (null != camera && checkDeviceOnline(HostSetting00Activity.this, camera)) {
                    Intent service = new Intent(this, VolumeSettingActivity.class);
                    service.putExtra("did", deviceId);
                    service.putExtra("dev_type", "alarmsound");
                    startActivity(service);
                }
                break;
            case R.id.rl_host_dual_light_setting:
                if (null != camera && checkDeviceOnline(HostSetting00Activity.this, camera)) {
                    Intent service = new Intent(this, LightAC.class);
                    service.putExtra("did", deviceId);
                    service.putExtra("mode", ledMode);
                    startActivity(service);
                }
                break;
            case R.id.rl_host_recode_mode:
                if (null != camera && checkDeviceOnline(HostSetting00Activity.this, camera)) {
                    Intent service = new Intent(this, RecordModeActivity.class);
                    service.putExtra("_did", deviceId);
                    startActivity(service);
                }
                break;
            case R.id.rl_host_wifi_setting:
                if (null != camera && checkDeviceOnline(HostSetting00Activity.this, camera)) {
                    Intent service = new Intent(this, WifiSettingActivity.class);
                    service.putExtra("_did", deviceId);
                    startActivity(service);
                }
                break;
            case R.id.rl_host_share_setting: //分享该设备
                if (camera != null && checkDeviceOnline(HostSetting00Activity.this, camera)) {
                    // A remote id of "-1" cannot be shared, so an explanation dialog is shown and
                    // the share screen is not opened.
                    if (camera.getRemoteId().equals("-1")) {
                        SingleButtonDialog hintDialog = SingleButtonDialog.getInstance();
                        hintDialog.show(HostSetting00Activity.this,
                                getString(R.string.goto_share_device_error_title),
                                getString(R.string.goto_share_device_error_content),
                                getString(R.string.recode_setting_off), view -> dismissHint(hintDialog, view));
                        return;
                    }
                    Intent sIntent = new Intent(HostSetting00Activity.this, DeviceShareActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("_did", deviceId);
                    bundle.putString("dev_pwd", camera.pw);
                    bundle.putString("devId", camera.getRemoteId());
                    bundle.putString("hostName", camera.name);
                    sIntent.putExtras(bundle);
                    startActivity(sIntent);
                }
                break;
            case R.id.rl_host_pwd:
                // The password dialog closes only when changePassword returns true. A validation
                // failure leaves it open with a toast.
                if (checkDeviceOnline(HostSetting00Activity.this, camera)) {
                    ChangePasswordDialog dialog = new ChangePasswordDialog();
                    dialog.show(this, view -> dismissPasswordDialog(dialog, view),
                            view -> confirmPasswordChange(dialog, view));
                }
                break;
        }
    }

    private static void dismissHint(SingleButtonDialog hintDialog, View view) {
        hintDialog.dismiss();
    }

    /**
     * Returns false for null or for arrays shorter than length. For example, a 3-byte reply fails
     * a check for 4 bytes, so no integer is read from it.
     */
    private static boolean hasBytes(byte[] data, int length) {
        return data != null && data.length >= length;
    }

    private static void dismissPasswordDialog(ChangePasswordDialog dialog, View view) {
        dialog.dismiss();
    }

    private void confirmPasswordChange(ChangePasswordDialog dialog, View view) {
        boolean changed = changePassword(dialog.getOldPassword(), dialog.getNewPassword(), dialog.getConfirmPassword());
        if (!changed) {
            return;
        }
        dialog.dismiss();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHostSetting(Opera.HostSettingClose close) {
        finish();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onHostSetting(Opera.HostSettingLEDMode ledMode) {
        this.ledMode = ledMode.getMode();
    }

    // Local (unregistered) devices as JSON for the stored old device list
    private String buildLocalDeviceJson() {
        // Only cameras with id 99999999 go into the array, each as did, pwd and name. A
        // JSONException returns "" because the result is assigned only after the loop.
        String s = "";
        try {
            JSONArray array = new JSONArray();
            for (CameraMate camera : OWN.own().getCameras()) {
                if (camera.id != 99999999) {
                    continue;
                }
                JSONObject device = new JSONObject();
                device.put("did", camera.did);
                device.put("pwd", camera.pw);
                device.put("name", camera.name);
                array.put(device);
            }
            s = array.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return s;
    }

    /**
     * Asks for confirmation first. Only the OK button runs deleteDevice with the given camera.
     */
    private void confirmDeleteDevice(CameraMate camera) {
        MessageDialog dialog = new MessageDialog();
        dialog.showMessage(HostSetting00Activity.this,
                getText(R.string.dialog_hint).toString(),
                getString(R.string.host_delete_dev),
                getText(R.string.cancel).toString(),
                getText(R.string.ok).toString(),
                view -> dismissConfirm(dialog, view),
                view -> deleteDevice(dialog, camera, view));
    }

    private static void dismissConfirm(MessageDialog dialog, View view) {
        dialog.dismiss();
    }

    private void deleteDevice(MessageDialog dialog, CameraMate camera, View view) {
        dialog.dismiss();
        DebugLog.debug("-------删除id》" + camera.id);
        // Cameras with id 99999999 are removed without a platform call, and the screen finishes
        // 500 ms later. All others go through the platform, and cleanup waits for its reply on
        // passwordResponseHandler.
        if (camera.id == 99999999) {
            Prefs.removeKey(HostSetting00Activity.this, camera.did + "_switch");
            ipCamManager.disConnect(camera.did);
            ipCamManager.removeApi(camera.did);
            runOnUiThread(() -> removeDeviceLocally(camera));
            messageHandler.postDelayed(this::finish, 500);
        } else {
            loadingDialog = new LoadingDialog(HostSetting00Activity.this, getString(R.string.dialog_deleteing), false);
            loadingDialog.show();
            Map<String, String> params = new HashMap<String, String>();
            params.put("utoken", Prefs.getString3("token", ""));
            // The request fields come from the activity's camera field, and the did is encrypted
            // before sending. The reply arrives with what 1.
            params.put("did", AesCipher.encryptSecondary(this.camera.did));
            params.put("isShareDevice", this.camera.isShareDevice ? "true" : "false");
            params.put("shareDeviceId", Integer.toString(this.camera.shareDeviceId));
            params.put("masterId", Integer.toString(this.camera.shareMasterId));
            Map<String, String> url = new HashMap<String, String>();
            url.put("url", "https://user-api.example/device/delDev.html");
            FormPostTask postTask = new FormPostTask(passwordResponseHandler, 1);
            postTask.execute(url, params);
        }
    }

    /**
     * Local removal: clears the snapshot, flags non-mob mappings as deleted and unmaps each of
     * them, and deletes mob mappings. Then it rebuilds the stored "olddevlist" without this
     * camera.
     */
    private void removeDeviceLocally(CameraMate camera) {
        if (camera == null) {
            return;
        }
        String did = camera.did;
        EventBusHolder.get(this).post(new Opera.CameraAdapterRefresh(did));

        String uri = ViewUtil.getDevicePath(this, did);
        if (uri != null) {
            ViewUtil.deletePath(uri);
        }
        Prefs.putString(did + "snapshot", "");

        boolean mob = false;
        for (Mapping map : Mapping.onDeviceList(did)) {
            if (map.getMob()) {
                map.delete();
                mob = true;
            } else {
                map.setDelete(true);
                map.save();
                new UnMappingNet(map);
            }
        }
        // However many mob mappings were deleted, a single unmapping by did is sent afterwards.
        if (mob) {
            new UnMappingNet(Mapping.onSave(did));
        }

        OWN.own().getCameras().remove(camera);
        // Serialized after the camera is removed from the list, so the stored list no longer holds
        // it.
        String result = buildLocalDeviceJson();
        Log.i("CamApp", "delreaddevstr:" + result);
        Prefs.putString("olddevlist", result);
        IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.host_delete_success));
        EventBusHolder.get(this).post(new Opera.SaveResult(0));
        EventBusHolder.get(this).post(new Opera.SaveResult(1));
    }

    private void initViews() {
        TitleView titleView = (TitleView) findViewById(R.id.acHostSettingTitle);
        titleView.setTitleRes(R.string.host_setting_title);
        titleView.setBackFinish(this);
        timeSettingLayout = (RelativeLayout) findViewById(R.id.rl_host_time_setting);
        timeSettingLayout.setOnClickListener(this);
        maintainLayout = (RelativeLayout) findViewById(R.id.rl_maintain);
        maintainLayout.setOnClickListener(this);
        devInfoLayout = (RelativeLayout) findViewById(R.id.rl_dev_info);
        devInfoLayout.setOnClickListener(this);
        deleteButton = (Button) findViewById(R.id.btn_delete);
        deleteButton.setOnClickListener(this);
        motionFlowLayout = (RelativeLayout) findViewById(R.id.rl_motionflow);
        motionFlowLayout.setOnClickListener(this);
        // The delete button starts hidden only for an AP-mode device that is already connected,
        // the same rule the connection branches apply later.
        if (camera.isApMode && camera.online == CameraMate.DEV_CONNECTED) {
            deleteButton.setVisibility(View.GONE);
        } else {
            deleteButton.setVisibility(View.VISIBLE);
        }

        motionSettingLayout = (RelativeLayout) findViewById(R.id.rl_host_motion_setting);
        motionSettingLayout.setOnClickListener(this);

        loudspeakerLayout = (RelativeLayout) findViewById(R.id.rl_host_loudsperker_setting);
        loudspeakerLayout.setOnClickListener(this);

        micSettingLayout = (RelativeLayout) findViewById(R.id.rl_host_mic_setting);
        micSettingLayout.setOnClickListener(this);

        dualLightLayout = (RelativeLayout) findViewById(R.id.rl_host_dual_light_setting);
        dualLightLayout.setOnClickListener(this);

        shareLayout = (RelativeLayout) findViewById(R.id.rl_host_share_setting);
        shareLayout.setOnClickListener(this);

        passwordLayout = (RelativeLayout) findViewById(R.id.rl_host_pwd);
        passwordLayout.setOnClickListener(this);

        flipLayout = (RelativeLayout) findViewById(R.id.rl_flip);
        flipSwitch = (SwitchButton) findViewById(R.id.switch_flip);

        recordModeLayout = (RelativeLayout) findViewById(R.id.rl_host_recode_mode);
        recordModeLayout.setOnClickListener(this);

        wifiLayout = (RelativeLayout) findViewById(R.id.rl_host_wifi_setting);
        wifiLayout.setOnClickListener(this);

        if (camera.isApMode) {
            shareLayout.setVisibility(View.GONE);
            wifiLayout.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.GONE);
        }

        cloudRecordLayout = (RelativeLayout) findViewById(R.id.rl_cloud_record);
        cloudRecordLayout.setOnClickListener(this);
        // Shared devices hide every row that changes device configuration or shows device info,
        // leaving motion, dual-light, cloud and motion-flow rows to their own rules.
        if (camera.isShareDevice) {
            devInfoLayout.setVisibility(View.GONE);
            passwordLayout.setVisibility(View.GONE);
            shareLayout.setVisibility(View.GONE);
            timeSettingLayout.setVisibility(View.GONE);
            recordModeLayout.setVisibility(View.GONE);
            micSettingLayout.setVisibility(View.GONE);
            wifiLayout.setVisibility(View.GONE);
            maintainLayout.setVisibility(View.GONE);
            flipLayout.setVisibility(View.GONE);
            devInfoLayout.setVisibility(View.GONE);
        }
        // Cloud recording is shown only under a Chinese locale, for owned, non-AP devices whose id
        // is not 99999999 and whose cloud status is neither "-1" nor "-2".
        if (!LocaleUtil.isChineseLocale() || camera.cloudstatus.equals("-2") || camera.cloudstatus.equals("-1") || camera.isShareDevice
                || camera.isApMode || camera.id == 99999999) {
            cloudRecordLayout.setVisibility(View.GONE);
        }
        savedFlipState = Prefs.getBoolean3("picture_flip", false);

        DebugLog.info("--翻转状态:" + savedFlipState);
        // The saved state is applied before the listener is attached, so restoring it does not
        // send a flip command to the device.
        flipSwitch.setChecked(savedFlipState);
        flipSwitch.setOnCheckedChangeListener(this::onFlipToggled);
    }

    private void onFlipToggled(CompoundButton buttonView, boolean isChecked) {
        setVideoFlip(isChecked);
    }

    /**
     * Checks in order: the trimmed old password must equal the current one; the new one must be
     * non-empty; the confirmation must equal the trimmed new one; old and new must differ; "123"
     * is refused; "'" and "&" are refused.
     */
    private boolean changePassword(String oldPwd, String newPwd, String confirmPwd) {
        if (TextUtils.isEmpty(oldPwd) || !oldPwd.trim().equals(camera.pw)) {
            IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.host_setting_old_pwd_err));
            return false;
        }
        if (TextUtils.isEmpty(newPwd)) {
            IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.host_setting_old_pwd_empt));
            return false;
        }

        if (TextUtils.isEmpty(confirmPwd) || !newPwd.trim().equals(confirmPwd)) {
            IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.host_setting_comfirm_err));
            return false;
        }

        // For example, old "abc", new "abc " and confirm "abc" pass the confirmation check, but
        // the trimmed old password equals the confirmation, so the change is refused as unchanged.
        if (oldPwd.trim().equals(confirmPwd) || oldPwd.trim().equals(newPwd)) {
            IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.host_setting_new_old_same));
            return false;
        }

        String trim1 = newPwd;
        if (trim1.equals("123")) {
            IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.login_pwd_default_rule));
            return false;
        }


        if (trim1.contains("'") || trim1.contains("&")) {
            IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.check_pwd_contain_spec_char));
            return false;
        }

        if (checkDeviceOnline(HostSetting00Activity.this, camera)) {
            loadingDialog = new LoadingDialog(HostSetting00Activity.this,
                    getString(R.string.dialog_loading), false);
            loadingDialog.show();

            // The values are stored before sending because the set-password reply and the platform
            // retry read newPassword later.
            newPassword = newPwd;
            oldPassword = oldPwd;
            byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetPasswdReq.parseContent(oldPassword, newPassword);
            CMD_Head header = new CMD_Head(deviceId, 0, 818, data);
            ipCamManager.sendCmd(header);
        } else {
            IoCtrl.showToast(HostSetting00Activity.this, getString(R.string.host_dev_reconnect));
        }
        // Returns true even when the device is offline, so the dialog closes after the reconnect
        // toast. False only means the input was invalid.
        return true;
    }

    /**
     * Sends mode 3 for flipped and 0 for normal, and records the request for the set-video-mode
     * reply. Offline devices get no command.
     */
    private void setVideoFlip(boolean checked) {
        if (checkDeviceOnline(HostSetting00Activity.this, camera)) {
            requestedFlipState = checked;
            byte[] data = AVIOCTRLDEFs.SMsgAVIoctrlSetVideoModeReq.parseContent(camera.ch,
                    (byte) (checked ? 3 : 0));
            CMD_Head head = new CMD_Head(deviceId, 0, 880, data);
            ipCamManager.sendCmd(head);
        }
    }

    //配置设备页面设备是否在线的判断
    public boolean checkDeviceOnline(Context context, CameraMate host) {
        // Returns true only for a connected device. Connecting and disconnected states show a
        // toast, a wrong password opens a password prompt, and the over-limit state returns false
        // with no feedback.
        if (host.online == CameraMate.DEV_CONNECTED) {
            return true;
        }
        if (host.online == CameraMate.DEV_CONNECTING) {
            IoCtrl.showToast(context, context.getString(R.string.connstus_connecting));
        } else if (host.online == CameraMate.DEV_PWD_WRONG) {
            // 密码错误
            PasswordDialog pwDialog = new PasswordDialog();
            pwDialog.show(context,
                    getString(R.string.host_input_correct_pwd),
                    getString(R.string.cancel),
                    getString(R.string.ok),
                    view -> dismissReconnect(pwDialog, view),
                    view -> reconnectDevice(pwDialog, host, view));
        } else if (host.online == CameraMate.DEV_DISCONNECT) {
            IoCtrl.showToast(context, context.getString(R.string.connstus_disconnect));
        }
        return false;
    }

    private static void dismissReconnect(PasswordDialog pwDialog, View view) {
        pwDialog.dismiss();
    }

    /**
     * Stores the typed password on the camera and reconnects. The result comes back through
     * onConnect and, if the link comes up, the login branch, which saves the password once login
     * succeeds.
     */
    private void reconnectDevice(PasswordDialog pwDialog, CameraMate host, View view) {
        pwDialog.dismiss();
        String pd = pwDialog.getPassword();
        host.online = CameraMate.DEV_CONNECTING;
        host.pw = pd;
        ipCamManager.connect(host.did, host.pw);
    }

    /**
     * Callback for VersionNet. Both the success and the error path open a VersionDialog that
     * reports back to messageHandler with what 7, so either path can lead to the upgrade command.
     */
    public final class VersionCheckListener extends EmptyListener {
        @Override
        public void onResponse(Object response) {
            showVersionDialog((Version) response);
        }

        public void showVersionDialog(final Version version) {
            if (isDestroyed()){
                return;
            }
            // With no details, a default text naming the host is used. Otherwise lines are
            // separated by a blank line: "a\nb" becomes "a\n\nb", and a single line is left as it
            // is.
            if (version.details == null) {
                version.details = getString(R.string.check_new_firmware_tip1) + " "
                        + hostName + "\n\n" + getString(R.string.check_new_firmware_tip2);
            } else {
                String[] arr = version.details.split("\n");
                int len = arr.length;
                if (len >= 2) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < len; i++) {
                        if (i == len - 1) {
                            builder.append(arr[i]);
                        } else {
                            builder.append(arr[i]);
                            builder.append("\n\n");
                        }
                    }
                    version.details = builder.toString();
                }
            }
            new VersionDialog(HostSetting00Activity.this, version.details, null, LocaleUtil.isChineseLocale(),
                    messageHandler, 7, 0);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A failed details request still offers the upgrade, with the same default text the
            // success path uses when details are missing.
            if (isDestroyed()){
                return;
            }
            String version = getString(R.string.check_new_firmware_tip1) + " "
                    + hostName + "\n\n" + getString(R.string.check_new_firmware_tip2);
            new VersionDialog(HostSetting00Activity.this, version, null, LocaleUtil.isChineseLocale(),
                    messageHandler, 7, 0);
        }
    }
}
