/*
 * Builds the device information screen for one camera: model, vendor, firmware version, storage,
 * temperature, LAN address and an editable name. onCreate finds the host by id, checks it with
 * ensureConnected and sends requests through the shared IpCamManager. The camera callbacks
 * onConnect and onCmdIn wrap each answer in a Message whose what is the connection result or
 * command code and post it to responseHandler, which parses the byte layouts and updates the views
 * and the host object. A rename goes to the device through renameDevice and, once the device
 * echoes it, to the account server, with the result in syncNameHandler. A background check or
 * messageHandler's JSON branch sets upToDate, which decides whether tapping the version row opens
 * VersionDialog; messageHandler case 7 then sends the upgrade command.
 */
package com.misavan.hapseemate.ac;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.VolleyError;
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
import com.misavan.hapseemate.ui.dialog.common.ProgressDialog;
import com.misavan.hapseemate.ui.dialog.common.SingleButtonDialog;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.own.app.OWN;
import com.misavan.own.box.ActivityChecker;
import com.misavan.own.box.ByteUtil;
import com.misavan.own.box.DebugLog;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.LocaleUtil;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.StrUtils;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.net.Version;
import com.misavan.own.net.VersionNet;
import com.misavan.own.net2.AesCipher;
import com.misavan.own.net2.FormPostTask;
import com.misavan.own.net2.HttpUtil;
import com.misavan.own.boot.EmptyListener;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemInfoActivity extends AppCompatActivity implements View.OnClickListener, IpCamInterFace {

    /**
     * Read from the "_did" intent extra; it addresses every command and decides whether a reply
     * concerns this screen (did.equals(deviceId)).
     */
    private String deviceId;//设备id
    /**
     * Read from the "dev_type" intent extra and only consulted in responseHandler case 2, where
     * "C1" makes a connect count as finished.
     */
    private String devType;
    private TextView lanText, modeText, vendorText, versionText, temperatureText, totalSizeText, availableSizeText, nvrVersionText, tfCardStateText;
    private RelativeLayout lanLayout;//局域网地址
    /**
     * Set by renameDevice just before the rename command is sent; case 1108 counts the rename as
     * done only when the device's echoed name equals it exactly.
     */
    private String pendingName;
    private EditText hostNameEdit;//设备名称
    private ImageButton hostNameButton;//提交按钮
    /**
     * Looked up once in onCreate by deviceId. Handler cases also look up a host by the message's
     * did, which can be another device.
     */
    private CameraMate cameraMate;//设备实体
    /**
     * Shared by every flow that waits on the device. Each reply branch dismisses it and sets it to
     * null, so the first reply closes it and later null checks skip it; onCreate, renameDevice and
     * messageHandler case 7 create new ones.
     */
    private LoadingDialog loadingDialog = null;
    private IpCamManager camManager = null;
    /**
     * Gates the progress updates in messageHandler cases 2 and 3; case 3 clears it, so later
     * progress messages of type 2 are ignored.
     */
    public boolean active = true;
    private RelativeLayout debugLayout, versionLayout;
    private ProgressDialog upgradeProgressDialog;
    private LoadingDialog updateDialog;
    private Thread upgradeThread;
    /**
     * Starts as the default note from resources and is replaced by the formatted note when
     * messageHandler case 1 reports a newer version.
     */
    private String upgradeNote;
    private String upgradeLink;
    private String latestVersion;
    /**
     * Starts true, so tapping the version row does nothing until a version check finds something
     * newer.
     */
    private boolean upToDate = true;
    /**
     * Counts taps on the debug row while debug mode is off; see onClick.
     */
    private int debugClickCount = 0;
    /**
     * Holds only v1 from the case 817 reply, as a decimal string. It stays null until that reply
     * arrives, and onClick uses that to choose between VersionDialog and VersionNet.
     */
    private String firmwareVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_system_info);
        // Keeps the screen on while this activity is showing.
        getWindow().addFlags(
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        deviceId = getIntent().getStringExtra("_did");
        devType = getIntent().getStringExtra("dev_type");
        cameraMate = OWN.own().getHost(deviceId);
        camManager = IpCamManager.getInstance();
        // Everything after this, including initViews (which reads cameraMate.name), dereferences
        // both objects, so the activity closes without a known host or a manager.
        if (camManager == null || cameraMate == null) {
            this.finish();
            return;
        }
        initViews();
        upgradeProgressDialog = new ProgressDialog(this);
        upgradeNote = getString(R.string.dev_upgrade_note);
        if (cameraMate != null) {
            // ensureConnected returns true only for a connected host. Otherwise it shows a toast
            // or a password dialog, no request goes out and the views keep their layout defaults.
            if (ensureConnected(SystemInfoActivity.this, cameraMate)) {
                loadingDialog = new LoadingDialog(SystemInfoActivity.this, getString(R.string.dialog_loading), false);
                loadingDialog.show();
                // Three requests go out one after another with codes 816, 1105 and 39187. Their
                // replies arrive later through onCmdIn, and responseHandler handles each one on
                // its own by its code.
                byte[] sendInfo = AVIOCTRLDEFs.SMsgAVIoctrlDeviceInfoReq.parseContent();
                CMD_Head head = new CMD_Head(deviceId, 0, 816, sendInfo);
                camManager.sendCmd(head);
                sendInfo = AVIOCTRLDEFs.SMsgAVIoctrlGetCameraNameReq.parseContent();
                head = new CMD_Head(deviceId, 0, 1105, sendInfo);
                camManager.sendCmd(head);
                byte[] cmd = IoCtrl.configHelper.buildRequest();
                CMD_Head head2 = new CMD_Head(deviceId, 0, 39187, cmd);
                camManager.sendCmd(head2);
            }
        }
    }

    private void initViews() {
        lanText = (TextView) findViewById(R.id.tv_lan);
        modeText = (TextView) findViewById(R.id.tv_mode);
        vendorText = (TextView) findViewById(R.id.tv_vendor);
        versionText = (TextView) findViewById(R.id.tv_version);
        totalSizeText = (TextView) findViewById(R.id.tv_total_size);
        temperatureText = (TextView) findViewById(R.id.tv_temperature);
        availableSizeText = (TextView) findViewById(R.id.tv_avilible_size);
        nvrVersionText = (TextView) findViewById(R.id.tv_nvr_version);
        tfCardStateText = findViewById(R.id.tv_tfcard_state);

        lanLayout = (RelativeLayout) findViewById(R.id.rl_lan);
        TitleView titleView = findViewById(R.id.acSystemInfoTitle);
        titleView.setTitleRes(R.string.host_setting_dev_info);
        titleView.setBackFinish(this);

        hostNameEdit = (EditText) findViewById(R.id.et_host_name);
        hostNameButton = (ImageButton) findViewById(R.id.ibtn_setting_host_name);
        hostNameButton.setOnClickListener(this);
        hostNameEdit.setText(cameraMate.name);
        // Puts the cursor after the current name; this needs cameraMate.name to be non-null.
        hostNameEdit.setSelection(cameraMate.name.length());
        debugLayout = (RelativeLayout) findViewById(R.id.rl_debug);
        // Taps on this row feed the hidden debug switch in onClick.
        debugLayout.setOnClickListener(this);

        versionLayout = (RelativeLayout) findViewById(R.id.rl_version);
        versionLayout.setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registers this activity as the callback target each time it resumes. onPause does not
        // unregister it.
        camManager.setIpCamInterFace(this);
    }

    /**
     * A no-argument Handler created while the activity is built is bound to the main looper, so
     * handleMessage may touch views. msg.what values 0 to 3 are connection results from onConnect;
     * the others are command codes from onCmdIn. A message whose did has no known host is dropped.
     */
    private Handler responseHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] resp = bundle.getByteArray("resp");
            String did = bundle.getString("did");
            CameraMate host = OWN.own().getHost(did);
            if(host == null) return;
            switch (msg.what) {
                case 0:
                    // Only a disconnect for this screen's device closes the dialog and shows a
                    // toast; the host's state is updated for any device.
                    if (did.equals(deviceId) && loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        IoCtrl.showToast(SystemInfoActivity.this, SystemInfoActivity.this.getString(R.string.connstus_disconnect));
                    }
                    host.online = CameraMate.DEV_DISCONNECT;
                    break;
                case 1:
                    host.online = CameraMate.DEV_CONNECTING;
                    break;
                case 2:
                    // Any host except a "B1" host, unless this screen's devType is "C1", is not
                    // yet treated as connected. An "03" host sends code 16 with the password
                    // encrypted with the user ID and stays connecting until case 16 parses the
                    // login result. Other hosts are left as they are. A "B1" host, or any host
                    // when devType is "C1", is marked connected at once.
                    if(!"B1".equals(host.dev_type) && !"C1".equals(devType)){
                        if("03".equals(host.dev_type)){
                            host.online = CameraMate.DEV_CONNECTING;
                            CMD_Head head3 = new CMD_Head(did, 0, 16,
                                    IoCtrl.cryptoHelper.encrypt(host.pw.getBytes(),OWN.own().getUserID()));
                            camManager.sendCmd(head3);
                        }
                    } else {
                        if (did.equals(deviceId) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            IoCtrl.showToast(SystemInfoActivity.this, SystemInfoActivity.this.getString(R.string.connstus_connected));
                        }
                        host.online = CameraMate.DEV_CONNECTED;
                    }
                    break;
                case 3:
                    // With the wrong-password state set, the next ensureConnected call opens the
                    // password dialog.
                    host.online = CameraMate.DEV_PWD_WRONG;
                    IoCtrl.showToast(SystemInfoActivity.this, SystemInfoActivity.this.getString(R.string.connstus_wrong_password));
                    break;
                // 设备版本及信息
                case 9: {
                    // Expects at least 92 bytes: model 0-15, vendor 16-31, firmware 32-63, board
                    // model 64-67, board version 68-71, disk status 72-75, total size 76-79,
                    // available size 80-83, other 84-91. A shorter or missing reply is ignored.
                    if (resp == null || resp.length < 92) break;
                    byte[] factory_modelB1 = new byte[16];
                    byte[] manufactoryB1 = new byte[16];
                    byte[] firmware_versionB1 = new byte[32];
                    byte[] board_modelB1 = new byte[4];
                    byte[] board_versionB1 = new byte[4];
                    byte[] ddni1_statusB1 = new byte[4];
                    byte[] total_storage_sizeB1 = new byte[4];
                    byte[] available_storage_sizeB1 = new byte[4];
                    byte[] otherB1 = new byte[8];

                    System.arraycopy(resp, 0, factory_modelB1, 0, 16);
                    System.arraycopy(resp, 16, manufactoryB1, 0, 16);
                    System.arraycopy(resp, 32, firmware_versionB1, 0, 32);
                    System.arraycopy(resp, 64, board_modelB1, 0, 4);
                    System.arraycopy(resp, 68, board_versionB1, 0, 4);
                    System.arraycopy(resp, 72, ddni1_statusB1, 0, 4);
                    System.arraycopy(resp, 76, total_storage_sizeB1, 0, 4);
                    System.arraycopy(resp, 80, available_storage_sizeB1, 0, 4);
                    System.arraycopy(resp, 84, otherB1, 0, 8);

                    modeText.setText(IoCtrl.bytesToString(factory_modelB1));
                    vendorText.setText(IoCtrl.bytesToString(manufactoryB1));
                    versionText.setText(IoCtrl.bytesToString(firmware_versionB1));
                    int diskStatusB1 = ByteUtil.bytesToInt(ddni1_statusB1);
                    // Zero means no disk, and only a nonzero status shows the two sizes in G.
                    if (diskStatusB1 == 0) {
                        totalSizeText.setText(R.string.sys_no_yingpan);
                        availableSizeText.setText(R.string.sys_no_yingpan);
                    } else {
                        totalSizeText.setText(ByteUtil.bytesToInt(total_storage_sizeB1) + "G");
                        availableSizeText.setText(ByteUtil.bytesToInt(available_storage_sizeB1) + "G");
                    }
                    // The firmware string goes to ViewUtil.postMessage with "2", messageHandler
                    // and code 1. Case 1 of messageHandler is the branch that reads a JSON version
                    // answer.
                    ViewUtil.postMessage(SystemInfoActivity.this, "2", IoCtrl.bytesToString(firmware_versionB1), messageHandler, 1);
                    break;
                }
                // 登录结果及设备功能标志
                case 16: {
                    // The int at offset 0 is the login result: 0 succeeds, 3 means the connection
                    // limit is reached, and any other value counts as a wrong password.
                    if (resp == null || resp.length < 4) break;
                    int loginResult = ByteUtil.readInt(resp, 0);
                    if (loginResult == 0) {
                        host.online = CameraMate.DEV_CONNECTED;
                        // A password that failed before has now worked, so Device.onKey stores it
                        // and the flag is cleared.
                        if (host.isWrongPwd) {
                            host.isWrongPwd = false;
                            Device.onKey(host.id, host.pw);
                        }
                        // Feature flags sit in bytes 8 and 11, so at least 12 bytes are needed.
                        // Example: resp[8] = 0x25 has bits 0x01, 0x04 and 0x20 set, which turns on
                        // the plan, ruler-view and LED-view flags and turns off isMobPush. The
                        // first five flags are only ever set to true here; the last two are
                        // assigned either way.
                        if (resp.length >= 12) {
                            if (resp[11] == 1) {
                                host.isSupportMonthFlag = true;
                            }
                            if ((resp[8] & 0x01) == 0x01) {
                                host.isSupportPlanFlag = true;
                            }
                            if ((resp[8] & 0x02) == 0x02) {
                                host.isResetFlag = true;
                            }
                            if ((resp[8] & 0x04) == 0x04) {
                                host.isRulerViewFlag = true;
                            }
                            if ((resp[8] & 0x08) == 0x08) {
                                host.isCloudRecordFlag = true;
                            }
                            if ((resp[8] & 0x10) == 0x10) {
                                host.isLEDTime = true;
                            }
                            host.isLEDView = (resp[8] & 0x20) == 0x20;
                            host.isMobPush = (resp[8] & 0x40) == 0x40;
                        }
                        if (did.equals(deviceId) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            IoCtrl.showToast(SystemInfoActivity.this, SystemInfoActivity.this.getString(R.string.connstus_connected));
                        }
                    } else {
                        if (loginResult == 3) {
                            host.online = CameraMate.DEV_OVER_NUMBER;
                        } else {
                            host.isWrongPwd = true;
                            host.online = CameraMate.DEV_PWD_WRONG;
                            // A wrong password also drops the connection; the connection-limit
                            // case does not call disConnect.
                            camManager.disConnect(host.did);
                        }
                        if (did.equals(deviceId) && loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            if (loginResult == 3) {
                                IoCtrl.showToast(SystemInfoActivity.this, SystemInfoActivity.this.getString(R.string.connstus_max_number));
                            } else {
                                IoCtrl.showToast(SystemInfoActivity.this, SystemInfoActivity.this.getString(R.string.connstus_wrong_password));
                            }
                        }
                    }
                    break;
                }
                // 获取设备信息
                case 817: {
                    // Dismissed before the length check, so the dialog closes even when the reply
                    // is too short to parse.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Expects 56 bytes: model 0-15, vendor 16-31, fsboard 32-35 (the build number,
                    // also kept as v4), factory 36-39, total size 40-43, available size 44-47,
                    // version 48-55. The first three 2-byte pieces of version give v1, v2 and v3.
                    if(resp.length < 56) return;
                    byte[] login_model = new byte[16];
                    byte[] manufactory = new byte[16];
                    byte[] fsboard = new byte[4];
                    byte[] factory = new byte[4];
                    byte[] total_size = new byte[4];
                    byte[] available_size = new byte[4];
                    byte[] version = new byte[8];
                    System.arraycopy(resp, 0, login_model, 0, 16);
                    System.arraycopy(resp, 16, manufactory, 0, 16);
                    System.arraycopy(resp, 32, fsboard, 0, 4);
                    System.arraycopy(resp, 36, factory, 0, 4);
                    System.arraycopy(resp, 40, total_size, 0, 4);
                    System.arraycopy(resp, 44, available_size, 0, 4);
                    System.arraycopy(resp, 48, version, 0, 8);
                    modeText.setText(IoCtrl.bytesToString(login_model));
                    vendorText.setText(IoCtrl.bytesToString(manufactory));
                    String build = Integer.toString(ByteUtil.bytesToInt(fsboard));
                    int v1=ByteUtil.bytesToIntAt(Arrays.copyOfRange(version, 0, 2), 0);
                    int v2=ByteUtil.bytesToIntAt(Arrays.copyOfRange(version, 2, 4), 0);
                    int v3=ByteUtil.bytesToIntAt(Arrays.copyOfRange(version, 4, 6), 0);
                    final int v4 = ByteUtil.bytesToInt(fsboard);
                    Log.i("DeviceLog","v1:"+v1+"--v2:"+v2+"--v3:"+v3+"--v4:"+v4);
                    versionText.setText("V" + v1 + "." + v2 +"."+v3 +"." + build);
                    firmwareVersion = String.valueOf(v1);
                    int tfSize = ByteUtil.bytesToInt(total_size);
                    // A total size of 0 or 1 counts as no card, and all three labels show the
                    // no-card text. Otherwise the sizes are whole numbers in MB, so 30436 shows as
                    // "30436MB".
                    if(tfSize <= 1){
                        totalSizeText.setText(R.string.sys_no_yingpan);
                        availableSizeText.setText(R.string.sys_no_yingpan);
                        tfCardStateText.setText(R.string.sys_no_yingpan);
                    }else{
                        tfCardStateText.setText(R.string.sys_info_tfcard_ok);
                        DecimalFormat decimalFormat = new DecimalFormat("0");
                        totalSizeText.setText(decimalFormat.format((float) tfSize) + "MB");
                        availableSizeText.setText(decimalFormat.format((float) ByteUtil.bytesToInt(available_size)) + "MB");
                    }

                    // Pads v1 on the left to four digits for the check URL: 7 becomes "0007", 45
                    // becomes "0045" and 123 becomes "0123". Four or more digits are left as they
                    // are.
                    String newChip=Integer.toString(v1);
                    if(newChip.length() == 1){
                        newChip="000"+v1;
                    }else if(newChip.length() == 2){
                        newChip="00"+v1;
                    }else if(newChip.length() == 3){
                        newChip="0"+v1;
                    }
                    final String newversionURL = "https://firmware.vendor.example/avsversion/GKW/Chip"+newChip+"/AvsVersion.html";
                    if(newversionURL.length() > 0) {
                        // Android does not allow network calls on the main thread, so the fetch
                        // runs on its own thread and changes the label through runOnUiThread.
                        // upToDate is written from this thread.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                String newversion = HttpUtil.httpGet(newversionURL, null);
                                Log.i("DeviceLog","newversion:"+newversion);
                                // A missing or empty answer, one without "-", or one of 50 or more
                                // characters is taken to mean there is no update.
                                if (newversion == null || newversion.length() <=0 || !newversion.contains("-") || newversion.length() >=50) {
                                    upToDate = true;
                                }else {
                                    // 格式为 "x-a.b.c.d"，比较第三、四段
                                    try {
                                    String[] versions = newversion.trim().split("-")[1].split("\\.");
                                    if (Integer.parseInt(versions[2]) > v3) {
                                        upToDate = false;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                nvrVersionText.setText(R.string.have_new_version);
                                                nvrVersionText.setTextColor(getResources().getColor(R.color.red_old));
                                            }
                                        });
                                    } else if (Integer.parseInt(versions[2]) == v3 && Integer.parseInt(versions[3]) > v4) {
                                        upToDate = false;
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                nvrVersionText.setText(R.string.have_new_version);
                                                nvrVersionText.setTextColor(getResources().getColor(R.color.red_old));
                                            }
                                        });
                                    } else {
                                        upToDate = true;
                                    }
                                    } catch (RuntimeException e) {
                                        // Any parse failure, such as fewer than four segments or a
                                        // segment that is not a number, falls back to no update.
                                        upToDate = true;
                                    }
                                }
                            }
                        }).start();
                    }else{
                        upToDate = true;
                    }
                    break;
                }
                case 1106: {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // When the name the device reports differs from the local one, the device
                    // wins: the edit box, the local database, the in-memory host and then the
                    // server are updated.
                    String dev_name = IoCtrl.readName(resp);
                    Log.i("DeviceLog","dev name:"+dev_name);
                    // 自适应名称
                    if (!host.name.equals(dev_name)) {
                        hostNameEdit.setText(dev_name);
                        Device.onName(cameraMate.id, dev_name);
                        cameraMate.name = dev_name;
                        String m_Nickname = ActivityChecker.formatName(dev_name);
                        Map<String, String> params = new HashMap<String, String>();
                        // The form carries the stored token ("" if none), the device id encrypted
                        // by AesCipher.encryptSecondary and the formatted name. The server's
                        // answer reaches syncNameHandler with what 1.
                        params.put("utoken", Prefs.getString("token", ""));
                        params.put("did", AesCipher.encryptSecondary(deviceId));
                        params.put("name", m_Nickname);
                        Map<String, String> formUrl = new HashMap<String, String>();
                        formUrl.put("url","https://account.vendor.example/device/editDevName.html");
                        new FormPostTask(syncNameHandler, 1).execute(formUrl, params);
                    }
                    break;
                }
                case 1108: {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    String return_name = IoCtrl.readName(resp);
                    Log.i("DeviceLog", "retrun_name:" + return_name);
                    // Nothing is stored unless the echoed name matches the requested one; on a
                    // match the server gets the edit box text after formatName.
                    if (return_name.equals(pendingName)) {
                        Device.onName(cameraMate.id, pendingName);
                        IoCtrl.showToast(SystemInfoActivity.this, SystemInfoActivity.this.getString(R.string.host_setting_success));
                        cameraMate.name = pendingName;

                        String m_Nickname = ActivityChecker.formatName((hostNameEdit.getText().toString()));
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("utoken", Prefs.getString("token", ""));
                        params.put("did", AesCipher.encryptSecondary(deviceId));
                        params.put("name", m_Nickname);
                        Map<String, String> formUrl = new HashMap<String, String>();
                        formUrl.put("url","https://account.vendor.example/device/editDevName.html");
                        new FormPostTask(syncNameHandler, 1).execute(formUrl, params);
                    } else {
                        IoCtrl.showToast(SystemInfoActivity.this, SystemInfoActivity.this.getString(R.string.host_setting_fail));
                    }
                    break;
                }
                // 温度
                case 33041:
                    // Power is read from offset 0 and LED temperature from offset 4, so 8 bytes
                    // are needed; both are stored on the host.
                    if (resp == null || resp.length < 8) break;
                    host.power = ByteUtil.readInt(resp, 0);
                    host.led_temp = ByteUtil.readInt(resp, 4);
                    temperatureText.setText(host.led_temp + "℃");
                    break;
                case 33047:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // A 0 at offset 0 shows the success dialog. A missing, short or nonzero reply
                    // shows the failure toast.
                    if (resp != null && resp.length >= 4 && ByteUtil.readInt(resp, 0) == 0) {
                        final SingleButtonDialog dialog = SingleButtonDialog.getInstance();
                        dialog.show(SystemInfoActivity.this, SystemInfoActivity.this.getString(R.string.dialog_hint), SystemInfoActivity.this.getString(R.string.sys_info_update_ok), SystemInfoActivity.this.getString(R.string.recode_setting_off), new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    } else {
                        IoCtrl.showToast(SystemInfoActivity.this, SystemInfoActivity.this.getText(R.string.host_setting_fail)
                                .toString());
                    }
                    break;
                // 局域网IP
                case 39188: {
                    // The address is the 16 bytes at offsets 4-19, after a 4-byte lead, so 20
                    // bytes are needed. The local array shadows the lanText field, hence
                    // SystemInfoActivity.this.lanText for the view, which fades in over 1000 ms.
                    if (resp == null || resp.length < 20) break;
                    byte[] lanText = new byte[16];
                    System.arraycopy(resp, 4, lanText, 0, 16);
                    ObjectAnimator animator = ObjectAnimator.ofFloat(SystemInfoActivity.this.lanText,
                            "alpha", 0f, 1f);
                    animator.setDuration(1000);
                    animator.start();
                    String ipstr = IoCtrl.bytesToString(lanText);
                    if (ipstr == null || ipstr.length() <= 0 || !ipstr.contains("")) {
                        ipstr = getString(R.string.sys_lan_empty);
                    }
                    // The LAN row is shown only when the text to display is not blank, and that
                    // text may be the empty-address string from resources.
                    if(!StrUtils.isBlank(ipstr)){
                        lanLayout.setVisibility(View.VISIBLE);
                    }
                    SystemInfoActivity.this.lanText.setText(ipstr);
                    break;
                }
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Handles the account server's answer to a name sync. A "status" of "0" is logged as success
     * and any other value as failure. A null answer also shows an error toast, and JSON errors are
     * only printed.
     */
    private Handler syncNameHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                try {
                    if (msg.what == 1) {
                        if (msg.obj != null) {
                            JSONObject result = new JSONObject(msg.obj.toString());
                            if (result.has("status")) {
                                String status = result.getString("status");
                                // 成功为0
                                if (status != null && "0".equals(status)) {
                                    Log.i("DeviceLog", "同步名称成功");
                                } else {
                                    Log.i("DeviceLog", "同步名称失败:" + status);
                                }
                            }
                        } else {
                            Log.i("DeviceLog", "同步名称失败");
                            IoCtrl.showToast(SystemInfoActivity.this, SystemInfoActivity.this.getString(R.string.sys_err));
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * 处理版本检查结果与固件升级进度
     */
    private Handler messageHandler = new Handler() {

        // Case 1 reads a JSON version answer, cases 2 to 6 follow upgrade progress and stages, and
        // case 7 asks the device to upgrade. Each case that shows a dialog depends on the matching
        // dialog field already being set.
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 1:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // A "result" of "yes" marks the firmware outdated and stores the note, link
                    // and version; "no" marks it up to date; any other value leaves upToDate as it
                    // was. A missing key throws JSONException, which is printed, and fields set
                    // before it keep their new values.
                    if (msg.obj != null) {
                        try {
                            JSONObject jsonObj = new JSONObject(msg.obj.toString());
                            Log.i("DeviceLog", "" + msg.obj.toString());
                            final String status = (String) jsonObj.get("status");
                            final String version = (String) jsonObj.get("result");// 是否有新版本
                            if ("no".equals(version)) {
                                upToDate = true;
                            } else if ("yes".equals(version)) {
                                upToDate = false;
                                nvrVersionText.setText(R.string.have_new_version);
                                nvrVersionText.setTextColor(getResources().getColor(R.color.red_old));
                                upgradeNote = ActivityChecker.formatNote((String) jsonObj.get("note"));// 升级要点
                                upgradeLink = (String) (jsonObj.get("link"));// 下载路径
                                latestVersion = (String) (jsonObj.get("version"));// 版本号
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                    break;
                case 2:
                    if (active) {
                        upgradeProgressDialog.setProgress(msg.arg1);
                    }
                    break;
                case 3:
                    // When an upgrade finishes, upToDate becomes true so later taps do nothing,
                    // the dialog is set to full, and active is cleared so case 2 progress no
                    // longer applies.
                    upToDate = true;
                    File firmware = (File) msg.obj;
                    if (active) {
                        upgradeProgressDialog.setMaxProgress(1);
                        upgradeProgressDialog.setMessage(getString(R.string.sys_info_update));
                        upgradeThread.interrupt();
                        upgradeThread = null;
                        active = false;
                        nvrVersionText.setText(R.string.sys_info_new);
                    }
                    break;
                case 4:
                    // Case 4 reports a failure, case 5 swaps the progress dialog for a
                    // LoadingDialog built with the extra argument 120, and case 6 updates progress
                    // without checking active.
                    upgradeProgressDialog.dismiss();
                    IoCtrl.showToast(SystemInfoActivity.this, getString(R.string.sys_info_update_fail));
                    break;
                case 5:
                    upgradeProgressDialog.dismiss();
                    updateDialog = new LoadingDialog(SystemInfoActivity.this, getString(R.string.sys_info_updateing), false, 120);
                    updateDialog.show();
                    break;
                case 6:
                    upgradeProgressDialog.setProgress(msg.arg1);
                    break;
                case 7:
                    // Both VersionDialog calls in this class receive messageHandler and code 7.
                    // The upgrade request (code 33046) goes out only when the host is connected,
                    // and the loading dialog stays until a reply branch such as 33047 closes it.
                    if (ensureConnected(SystemInfoActivity.this, cameraMate)) {
                        loadingDialog = new LoadingDialog(SystemInfoActivity.this, getString(R.string.dialog_loading), false);
                        loadingDialog.show();
                        byte[] sendInfo = AVIOCTRLDEFs.SMsgAVIoctrlUpgradeReq.parseContent(0);
                        CMD_Head head = new CMD_Head(deviceId, 0, 33046, sendInfo);
                        camManager.sendCmd(head);
                    }
                    break;
            }
            super.handleMessage(msg);
        }

    };

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.ibtn_setting_host_name:
                // The text is trimmed before checking; a blank result shows a hint instead of a
                // rename.
                String newName = hostNameEdit.getText().toString().trim();
                if (!ViewUtil.isEmptyText(newName)) {
                    renameDevice(newName);
                } else {
                    IoCtrl.showToast(this, getText(R.string.device_modify_hint).toString());
                }
                break;
            case R.id.rl_debug:
                // Counts only while debug mode is off. The 5th tap shows a hint, and the 10th
                // turns debug mode on and resets the count. The count is not reset when the user
                // leaves the screen.
                if(!OWN.own().isDebug){
                    debugClickCount++;
                    if(debugClickCount == 10) {
                        debugClickCount = 0;
                        OWN.own().isDebug = true;
                        IoCtrl.showToast(this, getString(R.string.debug_click_opened));
                        return;
                    }
                    if(debugClickCount == 5){
                        IoCtrl.showToast(this, getString(R.string.debug_click_open));
                    }
                }
                break;
            case R.id.rl_version:
                // Nothing happens until a check has set upToDate to false.
                if(upToDate){
                    return;
                }
                // Before the case 817 reply there is no version to query, so the dialog opens with
                // the default note. Otherwise VersionNet is asked with v1 and answers through
                // VersionListener.
                if(firmwareVersion == null){
                    new VersionDialog(this, getString(R.string.dev_upgrade_note), null, LocaleUtil.isChineseLocale(), messageHandler, 7, 0);
                }else{
                    new VersionNet(firmwareVersion, new VersionListener());
                }
                break;
            default:
                break;
        }
    }

    /**
     * 重命名设备
     */
    private void renameDevice(String name) {
        // Checks in order: connected; not empty and at most 21 bytes (on Android the default
        // charset is UTF-8, so 7 CJK characters at 3 bytes each pass and 8 fail); not equal to the
        // current name; no emoji; no space. The 21-byte limit keeps the UTF-8 copy inside the
        // 24-byte zero-filled buffer.
        if (ensureConnected(this, cameraMate)) {
            if (TextUtils.isEmpty(name) || name.getBytes().length > 21) {
                IoCtrl.showToast(this, getString(R.string.host_setting_name_empt));
            } else if (name.equals(cameraMate.name)) {
                IoCtrl.showToast(this, getString(R.string.host_setting_name_same));
            } else {
                if (IoCtrl.containsEmoji(name.trim())) {
                    IoCtrl.showToast(this, getString(R.string.nick_name_emoji));
                    return;
                } else if (name.contains(" ")) {
                    IoCtrl.showToast(this, getString(R.string.nick_name_space));
                    return;
                }
                loadingDialog = new LoadingDialog(this, getString(R.string.dialog_loading), false);
                loadingDialog.show();
                // Stored before sending so that case 1108 can compare the device's echo with it.
                pendingName = name;
                byte[] req = new byte[24];
                byte[] data = name.getBytes(StandardCharsets.UTF_8);
                System.arraycopy(data, 0, req, 0, data.length);
                byte[] sendData = AVIOCTRLDEFs.SNeoCamRenameReq.parseContent(req);
                CMD_Head head = new CMD_Head(deviceId, 0, 1107, sendData);
                camManager.sendCmd(head);
            }
        }
    }

    /**
     * Returns true only for DEV_CONNECTED. Connecting and disconnected hosts get a toast, a host
     * with a wrong password gets a password dialog, and any other state (for example the
     * connection limit) returns false silently.
     */
    public boolean ensureConnected(Context context, final CameraMate host) {
        boolean isConnected = false;
        if (host.online == CameraMate.DEV_CONNECTED) {
            isConnected = true;
        } else {
            if (host.online == CameraMate.DEV_CONNECTING) {
                String notice = context.getString(R.string.connstus_connecting);
                IoCtrl.showToast(context, notice);
            } else {
                if (host.online == CameraMate.DEV_PWD_WRONG) {
                    final PasswordDialog dialog = new PasswordDialog();
                    dialog.show(context, getString(R.string.host_input_correct_pwd),
                            getString(R.string.cancel),
                            getString(R.string.ok),
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                }
                            },
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    dialog.dismiss();
                                    // Marks the host connecting before reconnecting with the new
                                    // password, so a second tap shows the connecting toast instead
                                    // of another dialog.
                                    host.online = CameraMate.DEV_CONNECTING;
                                    host.pw = dialog.getPassword();
                                    camManager.connect(host.did, host.pw);
                                }
                            });
                } else {
                    if (host.online == CameraMate.DEV_DISCONNECT) {
                        String notice = context.getString(R.string.connstus_disconnect);
                        IoCtrl.showToast(context, notice);
                    }
                }
            }
        }
        return isConnected;
    }

    @Override
    public void onConnect(P2p_Action_Response p2pResponse) {
        if (p2pResponse != null) {
            DebugLog.log("-------onConnect");
            // The connection result becomes msg.what, so responseHandler cases 0 to 3 handle it.
            // resp is null here, which those cases never read.
            int ret = p2pResponse.ret_Connect;
            String did = p2pResponse.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            // Posting moves the work off the manager's callback thread onto the handler's thread,
            // where views can be changed.
            Message message = responseHandler.obtainMessage();
            message.what = ret;
            message.setData(bundle);
            responseHandler.sendMessage(message);
        }
    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> msArrayList) {
    }

    @Override
    public void onCmdIn(P2p_Action_Response p2pResponse) {
        if (p2pResponse != null) {
            DebugLog.log("-------onCmdIn");
            // Only the first entry of ioCtrlType is used as the command code; the payload travels
            // in the bundle under "resp".
            Ret_Cmd ret_cmd = p2pResponse.ret_CmdIn;
            byte[] data = ret_cmd.data;
            int[] ioCtrlType = ret_cmd.ioCtrlType;
            String did = p2pResponse.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", data);
            Message message = responseHandler.obtainMessage();
            message.what = ioCtrlType[0];
            message.setData(bundle);
            responseHandler.sendMessage(message);
        }
    }

    @Override
    public void onCmdOut(P2p_Action_Response p2pResponse) {
    }

    @Override
    public void onVideo(P2p_Action_Response p2pResponse) {
    }

    /**
     * Turns a VersionNet answer into a VersionDialog. The success and error paths both open the
     * dialog with messageHandler and code 7, and both return early once the activity is destroyed.
     */
    public final class VersionListener extends EmptyListener {
        @Override
        public void onResponse(final Object response) {
            showVersion((Version) response);
        }

        public void showVersion(Version version) {
            if (SystemInfoActivity.this.isDestroyed()) {
                return;
            }
            // Null details fall back to the default note. Two or more lines are joined with blank
            // lines, so "a\nb\nc" becomes "a\n\nb\n\nc"; a single line is left unchanged.
            if (version.details == null) {
                version.details = getString(R.string.dev_upgrade_note);
            } else {
                String[] notes = version.details.split("\n");
                int num = notes.length;
                if (num >= 2) {
                    StringBuilder tips = new StringBuilder();
                    for (int i = 0; i < num; i++) {
                        if (i == num - 1) {
                            tips.append(notes[i]);
                        } else {
                            tips.append(notes[i]).append("\n\n");
                        }
                    }
                    version.details = tips.toString();
                }
            }
            new VersionDialog(SystemInfoActivity.this, version.details, null, LocaleUtil.isChineseLocale(), messageHandler, 7, 0);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (SystemInfoActivity.this.isDestroyed()) {
                return;
            }
            // A failed query still offers the upgrade dialog, using the default note.
            new VersionDialog(SystemInfoActivity.this, getString(R.string.dev_upgrade_note), null, LocaleUtil.isChineseLocale(), messageHandler, 7, 0);
        }
    }
}
