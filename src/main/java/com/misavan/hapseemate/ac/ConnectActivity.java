/*
 * Guides the user through joining a camera's own Wi-Fi hotspot and returns that camera's
 * identifier to the caller. The connected network name is looked up in three places in turn:
 * WifiManager, then ConnectivityManager, then the saved configurations. Its quotes are removed,
 * and it counts as a camera hotspot when it contains "HAP-" and has at least 21 characters; the
 * text after the first four characters becomes apDid. Focus changes refresh the on-screen tip, the
 * confirm button posts the result through uiHandler, and network-change callbacks may open
 * ApConnectDialogActivity while this page is paused. P2P callbacks update the matching
 * CameraMate's state on the main thread, with command replies parsed in respHandler.
 */
package com.misavan.hapseemate.ac;

import android.app.Activity;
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
 * Registered as the net-detect listener in onCreate and removed in onDestroy; the IpCamInterFace
 * callbacks below drive the login of a camera and the parsing of its reply.
 */
public class ConnectActivity extends AppCompatActivity implements View.OnClickListener, IpCamInterFace, NetDetectInterFace {


    private ImageView ivTip;
    private Button btnConfirm;
    private IpCamManager ipCamManager = null;
    private boolean focusHandled;
    /**
     * Last resolved network name, rewritten by each of the three lookup paths; it can be null or
     * empty when no source reports a name.
     */
    private String wifiSsid;
    private TextView etApSsid;
    private TextView tvSwitchAp;
    /**
     * True from onPause until the next onResume or a successful confirm; uiHandler opens the
     * connect dialog only while it is true, that is, while the user is away from this screen, for
     * example in the system Wi-Fi settings.
     */
    private boolean paused = false;
    /**
     * Camera identifier cut from a hotspot name, set by the focus handler and by confirm; incoming
     * device ids are compared against it to choose the fixed password.
     */
    private String apDid;
    private LoadingDialog loadingDialog;
    private TextView tvTip0;
    private TextView tvTip;

    /**
     * Runs on the main looper and handles three codes: 0 shows a toast saying the network is not a
     * camera hotspot, 1 finishes with the hotspot camera as the result, and 2 may open
     * ApConnectDialogActivity. Any pending loading dialog is dismissed first, whatever the code.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            if (msg.what == 0) {
                //该wifi不是AP热点
                IoCtrl.showToast(ConnectActivity.this, getString(R.string.ap_wifi_tip));
            } else if (msg.what == 1) {
                paused = false;
                //该wifi是AP热点
                CameraMate cameraMate = OWN.own().getHost(apDid);
                // If the camera is already known, its stored password is switched to the fixed
                // hotspot password "123" and persisted through Device.onKey before returning.
                if (null != cameraMate) {
                    cameraMate.pw = "123";
                    Device.onKey(cameraMate.id, cameraMate.pw);

                }

                // The result extras carry db_id -1, the did taken from the hotspot name, a fixed
                // name, the fixed password and type "03"; the caller reads them from the intent
                // passed to setResult.
                Bundle bundle1 = new Bundle();
                bundle1.putLong("db_id", -1L);
                bundle1.putString("did", apDid);
                bundle1.putString("dev_name", "IPCAM");
                bundle1.putString("dev_pwd", "123");
                bundle1.putString("type", "03");
                Intent intent = new Intent();
                intent.putExtras(bundle1);
                setResult(RESULT_OK, intent);
                finish();
            } else if (msg.what == 2) {
                // The dialog starts only on API 21 through 25, only while its visible flag is
                // false, and only while this activity is paused.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (!ApConnectDialogActivity.visible) {
                        if (paused) {
                            ApConnectDialogActivity.nextTarget = 1;
                            Intent intent = new Intent(ConnectActivity.this, ApConnectDialogActivity.class);
                            startActivity(intent);
                        }
                    }
                }
                Log.i("BelsaTo", "ApConnectDialogActivity.isstart:" + ApConnectDialogActivity.visible);
            }
        }
    };

    /**
     * Processes command replies forwarded by onCmdIn, where msg.what is the first ioCtrl type. It
     * acts only on type 16, the same type as the login command sent in onConnect, and only with a
     * non-empty payload for a camera that OWN knows.
     */
    private Handler respHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            Bundle b = msg.getData();
            byte[] data = b.getByteArray("resp");
            String did = b.getString("did");
            CameraMate camera = OWN.own().getHost(did);
            if (msg.what == 16 && data != null && data.length > 0 && camera != null) {

                // Byte 0 is the login status: 0 marks the camera connected, 3 marks too many
                // connections, and any other value marks a wrong password.
                byte isSuccess = data[0];

                if (isSuccess == 0) {
                    camera.online = CameraMate.DEV_CONNECTED;//密码正确
                    if (camera.did.equals(apDid)) {
                        camera.pw = "123";
                        Device.onKey(camera.id, camera.pw);
                    }
                    // Optional bytes are read only when the payload is long enough: byte 11
                    // carries the month flag, and byte 8 a capability bitmask that counts as 0
                    // when the payload has 8 or fewer bytes.
                    if (data.length > 11 && data[11] == 1) {
                        camera.isSupportMonthFlag = true;
                    }
                    byte caps = data.length > 8 ? data[8] : 0;
                    // The month flag and the first five capability bits only ever set their flags
                    // to true, so a flag set earlier survives a later reply without the bit, while
                    // the last two bits are assigned both ways. Example: caps 0x21 sets
                    // isSupportPlanFlag and isLEDView and clears isMobPush.
                    if ((caps & 0x01) == 0x01) {
                        camera.isSupportPlanFlag = true;//支持布防计划
                    }
                    if ((caps & 0x02) == 0x02) {
                        camera.isResetFlag = true;//支持恢复出厂设置
                    }
                    if ((caps & 0x04) == 0x04) {
                        camera.isRulerViewFlag = true;//支持设置测距显示与不显示
                    }
                    if ((caps & 0x08) == 0x08) {
                        camera.isCloudRecordFlag = true;//支持开启关闭报警S/D云录制
                    }
                    if ((caps & 0x10) == 0x10) {
                        camera.isLEDTime = true;//支持开启关闭击时亮灯持续时间
                    }
                    camera.isLEDView = (caps & 0x20) == 0x20;//支持开启关闭内置灯
                    camera.isMobPush = (caps & 0x40) == 0x40;//支持开启关闭手机移动侦测

                    // For a camera in hotspot mode, the phone's current local time is pushed to
                    // the device right after login, as a formatted string plus Unix seconds
                    // (milliseconds / 1000), with the zone value fixed at 8.
                    if (camera.isApMode) {
                        int zone = 8;
                        Date sndDate = new Date();
                        SimpleDateFormat dateFormat_send = new SimpleDateFormat("yyyy-MM-dd;HH:mm:ss");
                        String timestr = dateFormat_send.format(sndDate);
                        long utctime = sndDate.getTime();
                        Log.i("BelsaTo", "set timestr:" + timestr + "--utctime:" + utctime + "--zone:" + zone);
                        try {
                            // getBytes throws UnsupportedEncodingException only for an unknown
                            // charset name; if it does, the time is not sent and the login result
                            // still stands.
                            byte[] d = AVIOCTRLDEFs.SMsgAVIoctrlTimeZoneExt.parseContent(276, 0, zone, timestr.getBytes("utf-8"), utctime / 1000, 0);
                            CMD_Head udpCmdMsg = new CMD_Head(camera.did, 0, 1139, d);
                            ConnectActivity.this.ipCamManager.sendCmd(udpCmdMsg);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }


                    }

                } else if (isSuccess == 3) {
                    camera.online = CameraMate.DEV_OVER_NUMBER;
                } else
                    camera.online = CameraMate.DEV_PWD_WRONG;//在线，密码错误
            }


            super.handleMessage(msg);
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_mode_connect);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setupTitleBar();
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        Log.i("BelsaTo", "ConnectActivity onCreate");
        btnConfirm = (Button) findViewById(R.id.btn_confirm);
        btnConfirm.setOnClickListener(this);
        ivTip = (ImageView) findViewById(R.id.iv_tip);
        if (LocaleUtil.isChineseLocale()) {
            ivTip.setImageResource(R.mipmap.ap_connect_ng_cn);
        } else {
            ivTip.setImageResource(R.mipmap.ap_connect_ng_en);
        }

        etApSsid = (TextView) findViewById(R.id.et_ap_ssid);
        tvSwitchAp = (TextView) findViewById(R.id.tv_switch_ap);
        tvSwitchAp.setOnClickListener(this);
        ipCamManager = IpCamManager.getInstance();
        // getInstance may return null, in which case no network-change events arrive; the
        // registration is undone in onDestroy.
        if (ipCamManager != null) {
            ipCamManager.setM_NetDetectInterFace(this);
        }
        tvTip0 = (TextView) findViewById(R.id.tx_tip0);
        tvTip = (TextView) findViewById(R.id.tx_tip);
        if (LocaleUtil.isChineseLocale()) {
            ivTip.setImageResource(R.mipmap.ap_connect_ng_cn);
        } else {
            ivTip.setImageResource(R.mipmap.ap_connect_ng_en);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the paused flag so a message 2 that arrives while this page is in front does not
        // open the dialog.
        paused = false;
    }

    /**
     * 设置标题栏
     **/
    private void setupTitleBar() {
        // The title's right-hand text opens the system Wi-Fi settings so the user can join the
        // camera hotspot. Request code 200 gets no branch in onActivityResult; coming back gives
        // the window focus again, which reruns the focus handler.
        TitleView titleView = findViewById(R.id.acApModeConnectTitle);
        titleView.setTitleRes(R.string.wifi_hotspot_mode);
        titleView.setBackFinish(this);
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
        Log.i("BelsaTo", "界面开始:" + hasFocus);
        // Each time the window regains focus, for example after returning from the Wi-Fi settings,
        // the network name is looked up again and the tip text rebuilt.
        if (hasFocus) {
            focusHandled = false;
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            wifiSsid = ssid;
            Log.i("BelsaTo", "tany wifiInfo:" + wifiInfo + "--");
            // getSSID can return the placeholder "<unknown ssid>" when the name is not available
            // to the app; in that case, or on null, the extra info of the Wi-Fi NetworkInfo is
            // tried next.
            if (wifiSsid == null) {
                ConnectivityManager connectManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                wifiSsid = networkInfo.getExtraInfo();
                Log.i("BelsaTo", "tany netInfo:" + networkInfo + "--");
            } else {
                if (wifiSsid.equals("<unknown ssid>")) {
                    ConnectivityManager connectManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    wifiSsid = networkInfo.getExtraInfo();
                    Log.i("BelsaTo", "tany netInfo:" + networkInfo + "--");
                }
            }
            // Last fallback: match the current networkId against the saved configurations and take
            // that entry's SSID; if none matches, wifiSsid stays null or empty.
            if (wifiSsid == null || wifiSsid.length() == 0) {
                int currentId = wifiInfo.getNetworkId();
                List<WifiConfiguration> configuredNetworks = wifi.getConfiguredNetworks();
                if (configuredNetworks != null && configuredNetworks.size() > 0) {
                    for (final WifiConfiguration wifiConfiguration : configuredNetworks) {
                        if (wifiConfiguration.networkId == currentId) {
                            // 获取当前wifi名称
                            wifiSsid = wifiConfiguration.SSID;
                            break;
                        }
                    }
                }
            }

            String space = " ";
            // Default tip: a notice whose second part is red and third part grey, built as HTML
            // through %s placeholders; it stays unless a hotspot name is found below.
            String tip = getString(R.string.ap_unconnect_notice_2_1) + "<font color=\"#ff0000\">%s</font>" + space + "<font color=\"#333333\">%s</font>";
            String defaultTip = String.format(tip, getString(R.string.ap_unconnect_notice_2_2), getString(R.string.ap_unconnect_notice_2_3));
            tvTip.setText(Html.fromHtml(defaultTip));
            tvTip0.setVisibility(View.VISIBLE);
            // Android reports SSIDs wrapped in double quotes; each quote is removed on its own, so
            // a reported "HAP-X" in quotes becomes HAP-X, and a name with only one quote is still
            // trimmed.
            if (wifiSsid != null && wifiSsid.startsWith("\"")) {
                wifiSsid = wifiSsid.substring(1, wifiSsid.length());
            }

            if (wifiSsid != null && wifiSsid.endsWith("\"")) {
                wifiSsid = wifiSsid.substring(0, wifiSsid.length() - 1);
            }

            if (wifiSsid != null && wifiSsid.length() > 0) {
                Log.i("BelsaTo", "tany ssid:" + wifiSsid + "--");
                String rightSsid1 = getString(R.string.ap_connect_notice_1) + space + "<font color=\"#2abda0\">%s</font>" + space + "<font color=\"#333333\">%s</font>";
                String ap_mode_ssid = wifiSsid;
                rightSsid1 = String.format(rightSsid1, ap_mode_ssid, getString(R.string.ap_mode_connect_notice_2));
                // The resolved name is shown even when it is not a hotspot name.
                etApSsid.setText(wifiSsid);
                // Hotspot rule, the same as in onClick and onNetChange: the name must contain HAP-
                // and have at least 21 characters. For HAP-ABCDEFGHIJKLMNOPQ (21 characters) apDid
                // becomes ABCDEFGHIJKLMNOPQ, the extra hint is hidden and the tip switches to the
                // message with the full name in green.
                if (wifiSsid != null && wifiSsid.contains("HAP-") && wifiSsid.length() >= 21) {
                    apDid = wifiSsid.substring(4);
                    tvTip0.setVisibility(View.GONE);
                    tvTip.setText(Html.fromHtml(rightSsid1));
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_confirm) {
            Log.i("BelsaTo", "confirm clicked ");
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            wifiSsid = ssid;

            if (wifiSsid == null) {
                ConnectivityManager connectManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                wifiSsid = networkInfo.getExtraInfo();
            } else {
                if (wifiSsid.equals("<unknown ssid>")) {
                    ConnectivityManager connectManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    wifiSsid = networkInfo.getExtraInfo();
                }
            }
            if (wifiSsid == null || wifiSsid.length() == 0) {
                int currentId = wifiInfo.getNetworkId();
                List<WifiConfiguration> configuredNetworks = wifi.getConfiguredNetworks();
                if (configuredNetworks != null && configuredNetworks.size() > 0) {
                    for (final WifiConfiguration wifiConfiguration : configuredNetworks) {
                        if (wifiConfiguration.networkId == currentId) {
                            // 获取当前wifi名称
                            wifiSsid = wifiConfiguration.SSID;
                            break;
                        }
                    }
                }
            }
            Log.i("BelsaTo", "confirm clicked --get wifi:" + wifiSsid);
            if (wifiSsid != null && wifiSsid.startsWith("\"")) {
                wifiSsid = wifiSsid.substring(1, wifiSsid.length());
            }

            if (wifiSsid != null && wifiSsid.endsWith("\"")) {
                wifiSsid = wifiSsid.substring(0, wifiSsid.length() - 1);
            }

            // A hotspot name sets apDid and posts message 1, which finishes with the camera
            // result; any other name posts message 0, which only shows a toast.
            if (wifiSsid != null && wifiSsid.contains("HAP-") && wifiSsid.length() >= 21) {
                apDid = wifiSsid.substring(4);
                uiHandler.sendEmptyMessage(1);
            } else {
                uiHandler.sendEmptyMessage(0);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                setResult(RESULT_OK, data);
                finish();
            }
        }
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                Log.i("BelsaTo", "ConnectActivity onActivityResult data:" + data);
                setResult(RESULT_OK, data);
                finish();
            }
        }
    }


    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.i("BelsaTo", "ConnectActivity onNewIntent");

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (ipCamManager != null) {
            ipCamManager.setM_NetDetectInterFace(null);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;
    }

    @Override
    public void onConnect(P2p_Action_Response response) {
        if (response == null) return;
        final String did = response.did;
        Bundle b = new Bundle();
        b.putString("did", did);
        b.putByteArray("resp", null);
        runOnUiThread(new Runnable() {
            public void run() {
                CameraMate camera = OWN.own().getHost(did);
                if (camera == null) return;

                switch (response.ret_Connect) {
                    case 0:
                        camera.online = CameraMate.DEV_DISCONNECT;
                        break;
                    case 1:
                        camera.online = CameraMate.DEV_CONNECTING;
                        break;
                    case 2:
                        // send the login request with the device password
                        if (did.equals(apDid)) {
                            CMD_Head udpCmdMsg = new CMD_Head(did, 0, 16, IoCtrl.cryptoHelper.encrypt("123".getBytes(), 0));
                            ConnectActivity.this.ipCamManager.sendCmd(udpCmdMsg);
                            Log.i("BelsaTo", "IOCTRL_DEV_LOGIN:" + "123");
                        } else {
                            CMD_Head udpCmdMsg = new CMD_Head(did, 0, 16, IoCtrl.cryptoHelper.encrypt(camera.pw.getBytes(), 0));
                            ConnectActivity.this.ipCamManager.sendCmd(udpCmdMsg);
                        }

                        break;
                    case 3:
                        camera.online = CameraMate.DEV_PWD_WRONG;
                }
            }
        });

    }

    @Override
    public void onCmdIn(P2p_Action_Response response) {
        if (response == null) return;
        Ret_Cmd ret_CmdIn = response.ret_CmdIn;
        byte[] data = ret_CmdIn.data;
        int ioCtrlType[] = ret_CmdIn.ioCtrlType;
        final String did = response.did;
        Bundle b = new Bundle();
        b.putString("did", did);
        b.putByteArray("resp", data);
        Message message = respHandler.obtainMessage();
        message.what = ioCtrlType[0];
        message.setData(b);
        respHandler.sendMessage(message);
    }

    /**
     * Outgoing command, LAN search and video events are ignored by this screen.
     */
    @Override
    public void onCmdOut(P2p_Action_Response response) {

    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> arrayList) {

    }

    @Override
    public void onVideo(P2p_Action_Response p2p_Action_Response) {

    }

    @Override
    public void onNetChange(int i) {
        if (i == 0) {
            WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            WifiInfo wifiInfo = wifi.getConnectionInfo();
            String ssid = wifiInfo.getSSID();
            wifiSsid = ssid;

            if (wifiSsid == null) {
                ConnectivityManager connectManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                wifiSsid = networkInfo.getExtraInfo();
            } else {
                if (wifiSsid.equals("<unknown ssid>")) {
                    ConnectivityManager connectManager = (ConnectivityManager) getApplicationContext().getSystemService(CONNECTIVITY_SERVICE);
                    NetworkInfo networkInfo = connectManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    wifiSsid = networkInfo.getExtraInfo();
                }
            }
            if (wifiSsid == null || wifiSsid.length() == 0) {
                int currentId = wifiInfo.getNetworkId();
                List<WifiConfiguration> configuredNetworks = wifi.getConfiguredNetworks();
                if (configuredNetworks != null && configuredNetworks.size() > 0) {
                    for (final WifiConfiguration wifiConfiguration : configuredNetworks) {
                        if (wifiConfiguration.networkId == currentId) {
                            // 获取当前wifi名称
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

            Log.i("BelsaTo", "wifissid:" + wifiSsid);

        }
    }


}
