/*
 * Guides the user onto the camera's own Wi-Fi hotspot and hands that camera back to the calling
 * screen. When the window gains focus, on a confirm click, and on a network-change callback with
 * state 0, it finds the current SSID the same way each time. An SSID that contains "HAP-" and is
 * at least 21 characters long counts as the hotspot, and dropping its first four characters gives
 * deviceId. uiHandler carries the outcome: message 1 returns the device through setResult, 0 shows
 * a toast, and 2 may open ApConnectDialogActivity. Camera callbacks update the shared CameraMate
 * records and run the login exchange.
 */
package com.misavan.hapseemate.ac;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.NetDetectInterFace;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.own.app.OWN;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.LocaleUtil;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.mate.CameraMate;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Of the callbacks it implements, onCmdOut, onLanSearch and onVideo are empty; the rest feed
 * uiHandler, responseHandler or onConnectResult.
 */
public class ConnectBelowActivity extends AppCompatActivity implements View.OnClickListener, IpCamInterFace, NetDetectInterFace {

    private Button confirmButton;
    /**
     * Shared instance from IpCamManager.getInstance(). The activity registers as its net-detect
     * listener in onCreate and clears that in onDestroy, and sends login and time commands through
     * it.
     */
    private IpCamManager camManager = null;
    private boolean focusHandled;
    /**
     * Last resolved SSID with its surrounding quotes removed; each resolution pass overwrites it,
     * so it reflects whichever of focus, click or network change ran last.
     */
    private String wifiSsid;
    private TextView ssidView;
    private ImageView tipImage;
    private TextView tipView;
    private TextView tipView0;
    private TextView setupTitle;
    /**
     * Camera id cut from a hotspot SSID by dropping its first four characters; it is set only when
     * the SSID passes the HAP- check, and the login code compares against it to choose the default
     * password.
     */
    private String deviceId;
    /**
     * True from onPause until onResume, or until message 1 resets it; message 2 opens the dialog
     * only while this is true, that is while another screen such as Wi-Fi settings is in front.
     */
    private boolean paused = false;
    private LoadingDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_mode_connect);

        // Keeps the display awake while the user switches networks and waits for the camera.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setupTitleBar();

        confirmButton = findViewById(R.id.btnConfirm);
        confirmButton.setOnClickListener(this);

        tipImage = findViewById(R.id.iv_tip);
        // The tip picture has a Chinese and an English variant, chosen by locale.
        if (LocaleUtil.isChineseLocale()) {
            tipImage.setImageResource(R.mipmap.ap_connect_ng_cn);
        } else {
            tipImage.setImageResource(R.mipmap.ap_connect_ng_en);
        }

        ssidView = findViewById(R.id.et_ap_ssid);

        setupTitle = findViewById(R.id.tv_switch_ap);
        setupTitle.setOnClickListener(this);

        // Registering here means onNetChange can run from creation until onDestroy, including
        // while the activity is paused.
        camManager = IpCamManager.getInstance();
        if (camManager != null)
            camManager.setM_NetDetectInterFace(this);

        tipView0 = findViewById(R.id.tx_tip0);
        tipView = findViewById(R.id.tx_tip);
        if (LocaleUtil.isChineseLocale()) {
            tipImage.setImageResource(R.mipmap.ap_connect_ng_cn);
        } else {
            tipImage.setImageResource(R.mipmap.ap_connect_ng_en);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
    }

    private void setupTitleBar() {
        TitleView titleView = findViewById(R.id.acApModeConnectTitle);
        titleView.setTitleRes(R.string.wifi_hotspot_mode);
        titleView.setBackFinish(this);
        // The title bar's extra action opens the system Wi-Fi settings. Request code 200 is not
        // one that onActivityResult acts on, so coming back has its effect through
        // onWindowFocusChanged re-reading the SSID.
        titleView.setOtherText(R.string.wifi_switch, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
                startActivityForResult(intent, 200);
            }
        });
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.i("ApConnect", "界面开始:" + hasFocus);
        // Runs each time the window regains focus, for example after returning from Wi-Fi
        // settings, so the shown SSID and tip follow the current connection.
        if (hasFocus) {
            focusHandled = false;
            //获取当前wifi信息
            WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(
                    WIFI_SERVICE);
            WifiInfo info = mWifiManager.getConnectionInfo();
            // SSID resolution, repeated in onClick and onNetChange, starts from
            // WifiInfo.getSSID().
            wifiSsid = info.getSSID();
            Log.i("ApConnect", "tany wifiInfo:" + info + "--");
            // When WifiInfo gives null or the "<unknown ssid>" placeholder, fall back to the extra
            // info of the Wi-Fi NetworkInfo.
            if (wifiSsid == null) {
                ConnectivityManager mgr = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                wifiSsid = netInfo.getExtraInfo();
                Log.i("ApConnect", "tany netInfo:" + netInfo + "--");
            } else if (wifiSsid.equals("<unknown ssid>")) {
                ConnectivityManager mgr = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                wifiSsid = netInfo.getExtraInfo();
                Log.i("ApConnect", "tany netInfo:" + netInfo + "--");
            }

            // Last fallback: match the connection's network id against the saved configurations
            // and take that entry's SSID. If nothing matches, or the list is null or empty,
            // wifiSsid stays null or empty.
            if (wifiSsid == null || wifiSsid.length() == 0) {
                int ssidId = info.getNetworkId();

                List<WifiConfiguration> wifiConfigurations = mWifiManager.getConfiguredNetworks();
                if (null != wifiConfigurations && wifiConfigurations.size() > 0) {
                    for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
                        if (wifiConfiguration.networkId == ssidId) {
                            wifiSsid = wifiConfiguration.SSID;
                            break;
                        }
                    }
                }
            }

            // Android wraps UTF-8 SSIDs in double quotes. The two checks each strip one quote from
            // their own end, so "\"Home\"" becomes Home, and a value with only a leading quote
            // loses just that quote.
            if (wifiSsid != null && wifiSsid.startsWith("\"")) {
                wifiSsid = wifiSsid.substring(1, wifiSsid.length());
            }
            if (wifiSsid != null && wifiSsid.endsWith("\"")) {
                wifiSsid = wifiSsid.substring(0, wifiSsid.length() - 1);

            }
            // Default tip for a non-hotspot network: the first string, then the second in red and
            // the third in dark grey, rendered through Html.fromHtml, with tipView0 shown beside
            // it.
            String tip = String.format(getString(R.string.ap_unconnect_notice_2_1) + "<font color=\"#ff0000\">%s</font> <font color=\"#333333\">%s</font>",
                    getString(R.string.ap_unconnect_notice_2_2), getString(R.string.ap_unconnect_notice_2_3));
            tipView.setText(Html.fromHtml(tip));
            tipView0.setVisibility(View.VISIBLE);

            if (wifiSsid != null && wifiSsid.length() > 0) {
                Log.i("ApConnect", "tany ssid:" + wifiSsid + "--");
                ssidView.setText(wifiSsid);

                // Hotspot test shared by all three resolution passes: "HAP-" anywhere in the name
                // and a length of at least 21. "HAP-" plus 17 characters has length 21, and
                // substring(4) leaves those 17 characters as deviceId.
                if (wifiSsid != null && wifiSsid.contains("HAP-") && wifiSsid.length() >= 21) {
                    deviceId = wifiSsid.substring(4);
                    // On a hotspot the secondary tip is hidden and the main tip quotes the SSID in
                    // green.
                    tipView0.setVisibility(View.GONE);
                    tip = String.format(getString(R.string.ap_connect_notice_1) + " <font color=\"#2abda0\">%s</font> <font color=\"#333333\">%s</font>",
                            wifiSsid, getString(R.string.ap_mode_connect_notice_2));
                    tipView.setText(Html.fromHtml(tip));
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnConfirm:
                Log.i("ApConnect", "confirm clicked ");
                // Resolves the SSID again at click time instead of relying on the value from the
                // last focus change.
                WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(
                        WIFI_SERVICE);
                WifiInfo info = mWifiManager.getConnectionInfo();
                wifiSsid = info.getSSID();
                if (wifiSsid == null) {
                    ConnectivityManager mgr = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    wifiSsid = netInfo.getExtraInfo();
                } else if (wifiSsid.equals("<unknown ssid>")) {
                    ConnectivityManager mgr = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    wifiSsid = netInfo.getExtraInfo();
                }

                if (wifiSsid == null || wifiSsid.length() == 0) {
                    int ssidId = info.getNetworkId();

                    List<WifiConfiguration> wifiConfigurations = mWifiManager.getConfiguredNetworks();
                    if (null != wifiConfigurations && wifiConfigurations.size() > 0) {
                        for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
                            if (wifiConfiguration.networkId == ssidId) {
                                wifiSsid = wifiConfiguration.SSID;
                                break;
                            }
                        }
                    }
                }

                Log.i("ApConnect", "confirm clicked --get wifi:" + wifiSsid);
                if (wifiSsid != null && wifiSsid.startsWith("\"")) {
                    wifiSsid = wifiSsid.substring(1, wifiSsid.length());
                }
                if (wifiSsid != null && wifiSsid.endsWith("\"")) {
                    wifiSsid = wifiSsid.substring(0, wifiSsid.length() - 1);

                }

                // A hotspot SSID sets deviceId and posts message 1, which returns the result.
                // Anything else, including a null SSID, posts message 0 for the toast.
                if (wifiSsid != null && wifiSsid.contains("HAP-") && wifiSsid.length() >= 21) {
                    deviceId = wifiSsid.substring(4);
                    uiHandler.sendEmptyMessage(1);
                } else {
                    uiHandler.sendEmptyMessage(0);
                }

                break;
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Requests 2 and 3 that end with RESULT_OK pass the child's result Intent through as this
        // activity's result and close it; other codes and cancelled results are ignored.
        if (requestCode == 2 && resultCode == RESULT_OK) {
            setResult(RESULT_OK, data);
            finish();
        }
        if (requestCode == 3 && resultCode == RESULT_OK) {
            Log.i("ApConnect", "ConnectBelowActivity onActivityResult data:" + data);
            setResult(RESULT_OK, data);
            finish();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("ApConnect", "ConnectBelowActivity onNewIntent");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the listener so IpCamManager stops calling back into this destroyed activity.
        if (camManager != null)
            camManager.setM_NetDetectInterFace(null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Marks the activity as being in the background, for the message-2 check.
        paused = true;
    }

    /**
     * Handles messages on the main looper, since the no-argument Handler is created while the
     * activity is built on the UI thread. onClick posts 0 or 1, and onNetChange posts 2.
     */
    private Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Any loading dialog is dismissed before every message, whichever branch follows.
            if (progressDialog != null) {
                progressDialog.dismiss();
                progressDialog = null;
            }
            if (msg.what == 0) {
                IoCtrl.showToast(ConnectBelowActivity.this, getString(R.string.ap_wifi_tip));
            } else if (msg.what == 1) {
                paused = false;
                Log.i("ApConnect", "apmode");
                // Result handed back to the caller: db_id -1, the hotspot deviceId, a fixed device
                // name, the default password and type "03".
                Bundle bundle = new Bundle();
                bundle.putLong("db_id", -1);
                // If the camera is already known, its stored password is reset to the same default
                // before returning.
                CameraMate cameraInfoData = OWN.own().getHost(deviceId);
                if (cameraInfoData != null) {
                    cameraInfoData.pw = "123";
                    Device.onKey(cameraInfoData.id, cameraInfoData.pw);
                }
                Log.i("ApConnect", "apmode");
                bundle.putString("did", deviceId);
                bundle.putString("dev_name", "IPCAM");
                bundle.putString("dev_pwd", "123");
                bundle.putString("type", "03");
                Intent intent = new Intent();
                intent.putExtras(bundle);
                setResult(RESULT_OK, intent);
                finish();
            } else if (msg.what == 2) {//wifi切换回来
                // The dialog opens only on API levels 21 to 25, only when it is not already
                // visible, and only while this activity is paused; nextTarget is set before
                // starting it.
                if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 26) {
                    if (!ApConnectDialogActivity.visible && paused) {
                        ApConnectDialogActivity.nextTarget = 1;
                        Intent intent = new Intent(ConnectBelowActivity.this, ApConnectDialogActivity.class);
                        startActivity(intent);
                    }
                }
                Log.i("ApConnect", "ApConnectDialogActivity.isstart:" + ApConnectDialogActivity.visible);
            }
        }
    };

    /**
     * Receives command replies that onCmdIn forwards. msg.what is the command type, and the bundle
     * holds the camera id and the reply bytes.
     */
    private Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] resp = bundle.getByteArray("resp");
            String did = bundle.getString("did");
            CameraMate cameraInfoData = OWN.own().getHost(did);
            switch (msg.what) {
                // Type 16 is the same command type that onConnectResult sends as its login
                // request.
                case 16://IOCTRL_DEV_LOGIN
                    // Byte 0 is the status: 0 is success, 3 maps to DEV_OVER_NUMBER, and any other
                    // value maps to DEV_PWD_WRONG.
                    byte result = resp[0];
                    if (result == 0) {//登录密码成功
                        cameraInfoData.online = CameraMate.DEV_CONNECTED;
                        // Only the camera whose id matches deviceId has its saved password reset
                        // to the default.
                        if (cameraInfoData.did.equals(deviceId)) {
                            cameraInfoData.pw = "123";
                            Device.onKey(cameraInfoData.id, cameraInfoData.pw);
                        }
                        // Byte 11 equal to 1 turns on the month flag; the feature bits follow in
                        // byte 8.
                        int style = resp[11];
                        if (style == 1) {//支持月卡
                            cameraInfoData.isSupportMonthFlag = true;
                        }
                        // Each feature is one bit of resp[8]. For resp[8] = 0x29 the masks give 1,
                        // 0, 0, 8, 0, 32 and 0, which sets the plan, cloud-record and LED-view
                        // flags. The first five flags are only ever set to true here, so a true
                        // from an earlier login stays; isLEDView and isMobPush are assigned either
                        // way.
                        int fun = resp[8] & 0x01;
                        if (fun == 1) {//支持资费计划
                            cameraInfoData.isSupportPlanFlag = true;
                        }
                        fun = resp[8] & 0x02;
                        if (fun == 2) {//支持摄像头重置
                            cameraInfoData.isResetFlag = true;
                        }
                        fun = resp[8] & 0x04;
                        if (fun == 4) {//支持标尺显示
                            cameraInfoData.isRulerViewFlag = true;
                        }
                        fun = resp[8] & 0x08;
                        if (fun == 8) {//支持云录像
                            cameraInfoData.isCloudRecordFlag = true;
                        }
                        fun = resp[8] & 0x10;
                        if (fun == 16) {//支持LED指示灯时间调整功能
                            cameraInfoData.isLEDTime = true;
                        }
                        fun = resp[8] & 0x20;
                        //摄像机支持LED灯点亮（EEP）
                        cameraInfoData.isLEDView = fun == 32;
                        fun = resp[8] & 0x40;
                        //摄像机支持手机推送
                        cameraInfoData.isMobPush = fun == 64;
                        // For cameras marked isApMode, the phone's current time is pushed to the
                        // camera right after a successful login.
                        if (cameraInfoData.isApMode) {//ap配置的 同步时区给他
                            Date today = new Date();
                            SimpleDateFormat timestampFormat = new SimpleDateFormat(
                                    "yyyy-MM-dd;HH:mm:ss");
                            // Sends the time both as a "yyyy-MM-dd;HH:mm:ss" string encoded as
                            // UTF-8 and as whole seconds; a getTime() of 5250 ms becomes 5 seconds
                            // by integer division.
                            String timestamp = timestampFormat.format(today);
                            long timestamp2 = today.getTime();
                            // The zone argument is the fixed value 8; it is not read from the
                            // phone's settings.
                            int time_zone = 8;
                            Log.i("ApConnect", "set timestr:" + timestamp + "--utctime:" + timestamp2 + "--zone:" + time_zone);
                            byte[] ctrlTimeZoneExt = null;
                            try {
                                ctrlTimeZoneExt = AVIOCTRLDEFs.SMsgAVIoctrlTimeZoneExt.parseContent(
                                        276, 0, time_zone, timestamp.getBytes("utf-8"),
                                        timestamp2 / 1000, 0);
                                // The packed payload is wrapped in a CMD_Head with 1139 where the
                                // login request uses 16, and is sent through camManager.
                                CMD_Head head = new CMD_Head(cameraInfoData.did, 0,
                                        1139, ctrlTimeZoneExt);
                                camManager.sendCmd(head);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }
                        }
                    } else if (result == 3) {
                        cameraInfoData.online = CameraMate.DEV_OVER_NUMBER;
                    } else {
                        cameraInfoData.online = CameraMate.DEV_PWD_WRONG;
                    }
                    break;
            }

            super.handleMessage(msg);
        }

    };

    @Override
    public void onConnect(P2p_Action_Response response) {
        // Null responses are dropped; otherwise the state handling moves onto the UI thread
        // through runOnUiThread, so CameraMate fields change on the same thread as the handlers.
        if (response != null) {
            String did = response.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            runOnUiThread(() -> onConnectResult(did, response));
        }
    }

    // 根据连接结果更新在线状态，连接成功后发送登录命令
    private void onConnectResult(String did, P2p_Action_Response response) {
        // Camera ids not found in the host list are ignored.
        CameraMate cameraInfoData = OWN.own().getHost(did);
        if (cameraInfoData == null) {
            return;
        }
        // ret_Connect 0, 1 and 3 set the online state. 2 sends the login and leaves online
        // unchanged until responseHandler sees the reply. Other values change nothing.
        switch (response.ret_Connect) {
            case 0:
                cameraInfoData.online = CameraMate.DEV_DISCONNECT;
                break;
            case 1:
                cameraInfoData.online = CameraMate.DEV_CONNECTING;
                break;
            case 2:
                // The hotspot camera being set up logs in with the default password; any other
                // camera uses the password stored on its CameraMate.
                if (did.equals(deviceId)) {
                    CMD_Head head = new CMD_Head(did, 0, 16, IoCtrl.LoginCmd.pack("123".getBytes(), 0));
                    camManager.sendCmd(head);
                    Log.i("ApConnect", "IOCTRL_DEV_LOGIN:123");
                } else {
                    CMD_Head head = new CMD_Head(did, 0, 16, IoCtrl.LoginCmd.pack(cameraInfoData.pw.getBytes(), 0));
                    camManager.sendCmd(head);
                }
                break;
            case 3:
                cameraInfoData.online = CameraMate.DEV_PWD_WRONG;
                break;
        }
    }

    @Override
    public void onCmdIn(P2p_Action_Response response) {
        // Forwards each incoming reply to responseHandler with what set to the first entry of
        // ioCtrlType, so the handler can switch on the command type.
        if (response != null) {
            Ret_Cmd cmdIn = response.ret_CmdIn;
            byte[] data = cmdIn.data;
            int[] ioCtrlType = cmdIn.ioCtrlType;
            String did = response.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", data);
            Message msg = responseHandler.obtainMessage();
            msg.what = ioCtrlType[0];
            msg.setData(bundle);
            responseHandler.sendMessage(msg);
        }
    }

    @Override
    public void onNetChange(int state) {
        // Only state 0 is handled. The SSID is found with the same fallbacks as in
        // onWindowFocusChanged, and a hotspot SSID posts message 2; deviceId is not updated here.
        if (state == 0) {
            WifiManager mWifiManager = (WifiManager) getApplicationContext().getSystemService(
                    WIFI_SERVICE);
            WifiInfo info = mWifiManager.getConnectionInfo();
            wifiSsid = info.getSSID();
            if (wifiSsid == null) {
                ConnectivityManager mgr = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                wifiSsid = netInfo.getExtraInfo();
            } else if (wifiSsid.equals("<unknown ssid>")) {
                ConnectivityManager mgr = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo netInfo = mgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                wifiSsid = netInfo.getExtraInfo();
            }

            if (wifiSsid == null || wifiSsid.length() == 0) {
                int ssidId = info.getNetworkId();

                List<WifiConfiguration> wifiConfigurations = mWifiManager.getConfiguredNetworks();
                if (null != wifiConfigurations && wifiConfigurations.size() > 0) {
                    for (WifiConfiguration wifiConfiguration : wifiConfigurations) {
                        if (wifiConfiguration.networkId == ssidId) {
                            wifiSsid = wifiConfiguration.SSID;
                            break;
                        }
                    }
                }
            }

            if (wifiSsid != null && wifiSsid.startsWith("\"")) {
                wifiSsid = wifiSsid.substring(1, wifiSsid.length());
            }
            if (wifiSsid != null && wifiSsid.endsWith("\"")) {
                wifiSsid = wifiSsid.substring(0, wifiSsid.length() - 1);
            }

            if (wifiSsid != null && wifiSsid.contains("HAP-") && wifiSsid.length() >= 21) {
                uiHandler.sendEmptyMessage(2);
            }
            Log.i("ApConnect", "wifissid:" + wifiSsid);
        }
    }

    @Override
    public void onCmdOut(P2p_Action_Response response) {
    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> list) {
    }

    @Override
    public void onVideo(P2p_Action_Response response) {
    }
}
