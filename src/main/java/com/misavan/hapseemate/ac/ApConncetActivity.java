/*
 * Guides the user to join a device's own Wi-Fi hotspot and hands off to the Wi-Fi setting screen
 * once the phone is on it. The current SSID is read in three places with the same fallback chain:
 * window focus, the next button, and network-change callbacks. An SSID containing "HAP-" is taken
 * as a device hotspot, whose device id is the text after its first four characters. flowHandler
 * carries the UI outcomes: message 0 shows a hint, 1 registers or updates the device with a fixed
 * password and opens the setting screen, and 2 may open the reconnect dialog. As the camera
 * manager's listener, the class retries a login for a device whose password was wrong and sends a
 * login command once connected. cmdHandler then parses the reply into the shared device entry's
 * status and feature flags.
 */
package com.misavan.hapseemate.ac;

import android.content.Context;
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
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.own.app.OWN;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.LocaleUtil;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.mate.CameraMate;

import java.util.ArrayList;
import java.util.List;

public class ApConncetActivity extends AppCompatActivity implements View.OnClickListener, IpCamInterFace, NetDetectInterFace{
    /**
     * Static so the dialog check in flowHandler can tell whether this screen is covered. onPause
     * sets it true; it is set false when the window regains focus and just before the setting
     * screen is opened.
     */
    public static boolean paused = false;
    private TitleView titleView;
    private Button wifiButton;
    private ImageView tipImage;
    private TextView tipView;
    private TextView tipView0;
    private TextView switchApView;
    private TextView ssidView;
    /**
     * The SSID from the most recent read, with its surrounding quotes stripped; each read
     * overwrites it.
     */
    private String ssid;
    /**
     * The text after the first four characters of a hotspot SSID. It is used to find the device
     * entry and to pick the fixed password when that device's connect and login replies arrive.
     */
    private String deviceId;
    private LoadingDialog loadingDialog;

    private IpCamManager camManager = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_connect);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initTitleBar();
        wifiButton = (Button) findViewById(R.id.btn_next);
        wifiButton.setOnClickListener(this);
        tipImage = (ImageView) findViewById(R.id.iv_tip);
        if (LocaleUtil.isChineseLocale())
        {
            tipImage.setImageResource(R.mipmap.ap_connect_ng_cn);
        }
        else
        {
            tipImage.setImageResource(R.mipmap.ap_connect_ng_en);
        }
       ssidView = (TextView) findViewById(R.id.et_ap_ssid);
        switchApView = (TextView) findViewById(R.id.tv_switch_ap);
        switchApView.setOnClickListener(this);
        camManager = IpCamManager.getInstance();
        // Registers this screen for network-change callbacks in onNetChange; onDestroy clears the
        // registration.
        if(camManager != null){camManager.setM_NetDetectInterFace(this);}
        tipView0=(TextView) findViewById(R.id.tx_tip0);
        tipView=(TextView) findViewById(R.id.tx_tip);
        if (LocaleUtil.isChineseLocale())
        {
            tipImage.setImageResource(R.mipmap.ap_connect_ng_cn);
        }
        else
        {
            tipImage.setImageResource(R.mipmap.ap_connect_ng_en);
        }
    }

    private void initTitleBar()
    {
        titleView = (TitleView) findViewById(R.id.acApConnectTitle);
        titleView.setTitleRes(R.string.wifi_hotspot_mode);
        titleView.setBackFinish(this);
        titleView.setOtherText(R.string.wifi_switch, view -> onSwitchWifiClick(view));
    }

    private void onSwitchWifiClick(View view){
        // Request code 200 matches neither case in onActivityResult, so returning from the system
        // Wi-Fi settings only triggers the focus-change refresh.
        startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS),200);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Runs each time the window regains focus, for example on return from Wi-Fi settings, so
        // the SSID and tips reflect the network joined there.
        if (hasFocus)
        {
            paused = false;
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ssid = wifiInfo.getSSID();


            Log.i("Northwind", "jdoe wifiInfo:" + wifiInfo + "--");
            // fall back to the network info when the SSID is not reported
            if (ssid == null)
            {
                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                ssid = info.getExtraInfo();
                Log.i("Northwind", "jdoe netInfo:" + info + "--");
            }
            else if (ssid.equals("<unknown ssid>"))
            {
                // A placeholder SSID is handled like a missing one, by reading the name from the
                // Wi-Fi network info instead.
                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                ssid = info.getExtraInfo();
                Log.i("Northwind", "jdoe netInfo:" + info + "--");
            }
            if (ssid == null || ssid.length() == 0)
            {
                // Last fallback: match the connection's network id against the saved networks and
                // take that entry's SSID.
                int netId = wifiInfo.getNetworkId();
                List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
                if (networks != null && networks.size() > 0)
                {
                    for (WifiConfiguration config : networks)
                    {
                        if (config.networkId == netId)
                        {
                            ssid = config.SSID;
                            break;
                        }
                    }
                }
            }
            // SSIDs may come wrapped in double quotes. Each quote is stripped on its own, so
            // "\"HAP-XYZ\"" becomes "HAP-XYZ", and a value with only one quote also loses it.
            if (ssid != null && ssid.startsWith("\""))
            {
                ssid = ssid.substring(1);
            }
            if (ssid != null && ssid.endsWith("\""))
            {
                ssid = ssid.substring(0, ssid.length() - 1);
            }
            // The red and grey spans are filled from two more string resources, and Html.fromHtml
            // turns the markup into styled text.
            String text = String.format(getString(R.string.ap_unconnect_notice_2_1) + "<font color=\"#ff0000\">%s</font> <font color=\"#333333\">%s</font>",
                    getString(R.string.ap_unconnect_notice_2_2),
                    getString(R.string.ap_unconnect_notice_2_3));
            tipView.setText(Html.fromHtml(text));
            // The not-connected tip is the default; it is replaced below when the phone is on a
            // device hotspot.
            tipView0.setVisibility(View.VISIBLE);
            if (ssid!=null && ssid.length()>0){
                ssidView.setText(ssid);
                if (ssid != null && ssid.contains("HAP-")){
                    // Unlike onClick, no minimum length is required here, and the id is always
                    // taken from index 4 onward, e.g. "HAP-XYZ" gives "XYZ".
                    deviceId=ssid.substring(4);
                    tipView0.setVisibility(View.GONE);
                    String tip2 = String.format(getString(R.string.ap_connect_notice_1) + " <font color=\"#2abda0\">%s</font> <font color=\"#333333\">%s</font>",
                            ssid,
                            getString(R.string.ap_connect_notice_2));
                    tipView.setText(Html.fromHtml(tip2));
                    final CameraMate mate = OWN.own().getHost(deviceId);
                    // A device already in the list but last marked with a wrong password gets a
                    // fresh login attempt with the fixed password; the outcome arrives through
                    // onConnect and onCmdIn.
                    if(mate != null && mate.online == CameraMate.DEV_PWD_WRONG){
                        camManager.setIpCamInterFace(this);
                        camManager.connect(mate.did,"123");
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View view)
    {
        if (view.getId() == R.id.btn_next)
        {
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ssid = wifiInfo.getSSID();

            if (ssid == null)
            {
                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                ssid = info.getExtraInfo();
            }
            else if (ssid.equals("<unknown ssid>"))
            {
                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                ssid = info.getExtraInfo();
            }
            if (ssid == null || ssid.length() == 0)
            {
                int netId = wifiInfo.getNetworkId();
                List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
                if (networks != null && networks.size() > 0)
                {
                    for (WifiConfiguration config : networks)
                    {
                        if (config.networkId == netId)
                        {
                            ssid = config.SSID;
                            break;
                        }
                    }
                }
            }
            if (ssid != null && ssid.startsWith("\""))
            {
                ssid = ssid.substring(1);
            }
            if (ssid != null && ssid.endsWith("\""))
            {
                ssid = ssid.substring(0, ssid.length() - 1);
            }
            // Only an SSID containing the marker and at least 21 characters long counts as a
            // device hotspot, e.g. "HAP-" plus 17 characters gives a 17-character device id.
            // Anything else shows the hint through message 0.
            if (ssid != null && ssid.contains("HAP-") && ssid.length() >= 21){
                deviceId= ssid.substring(4);
                flowHandler.sendEmptyMessage(1);
            }else {
                flowHandler.sendEmptyMessage(0);
            }
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Codes 2 and 3 both forward a successful result to this screen's caller and close it;
        // code 3 is the setting screen that flowHandler starts.
        if((requestCode == 2) && (resultCode == RESULT_OK))
        {
            setResult(RESULT_OK,data);
            finish();
        }
        if((requestCode == 3) && (resultCode == RESULT_OK))
        {
            setResult(RESULT_OK,data);
            finish();
        }
    }

    @Override
    protected void onDestroy(){
        super.onDestroy();
        if(camManager != null){
            // Detaches this screen from network-change callbacks so the manager stops calling
            // onNetChange here.
            camManager.setM_NetDetectInterFace(null);
        }
    }
    @Override
    protected void onPause(){
        super.onPause();
        ApConncetActivity.paused = true;
    }
    /**
     * Built when the activity is constructed, so it uses the main thread's looper, and messages
     * from onClick or onNetChange are handled there.
     */
    private Handler flowHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            super.handleMessage(msg);
            // Any open loading dialog is dismissed before each outcome is handled.
            if(loadingDialog != null)
            {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
            if (msg.what == 0)
            {
                IoCtrl.showMessage(ApConncetActivity.this, getString(R.string.ap_wifi_tip));
            }
            else if (msg.what == 1){
                CameraMate mate = OWN.own().getHost(deviceId);
                String newPwd="123";
                // A device not yet in the shared camera list is added as an AP-mode, non-shared
                // entry with the fixed password. For a known device, the password is replaced and
                // stored through Device.onKey only when it differs.
                if (mate == null) {
                    CameraMate cameraMate = new CameraMate(-1, "IPCAM", deviceId, newPwd, "03");
                    cameraMate.isApMode = true;
                    cameraMate.isShareDevice = false;
                    cameraMate.power = -1;
                    cameraMate.setPlatForm("ppcs");
                    OWN.own().getCameras().add(cameraMate);
                } else if (!newPwd.equals(mate.pw)) {
                    mate.pw = newPwd;
                    Device.onKey(mate.id, mate.pw);
                }
                // Cleared before launching the setting screen; onPause sets it back once this
                // screen is covered.
                paused = false;
                Intent intent = new Intent(ApConncetActivity.this, WifiSettingActivity.class);
                intent.putExtra("_did", deviceId);
                intent.putExtra("_ap", true);
                // Request code 3 makes onActivityResult pass a successful result on to this
                // screen's caller.
                startActivityForResult(intent,3);
            }else if (msg.what == 2){
                // The reconnect dialog is only offered on API levels 21 to 25, while no dialog
                // instance is showing and this screen is paused. nextTarget 0 makes the dialog's
                // confirm button reopen this screen.
                if (Build.VERSION.SDK_INT >= 21 && Build.VERSION.SDK_INT < 26) {
                    if (!ApConnectDialogActivity.visible && paused) {
                        ApConnectDialogActivity.nextTarget = 0;
                        Intent intent = new Intent(ApConncetActivity.this, ApConnectDialogActivity.class);
                        startActivity(intent);
                    }
                }
            }
        }
    };

    @Override
    public void onConnect(P2p_Action_Response response)
    {
        if(response != null)
        {
            String did = response.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            // The state update is posted to the UI thread, where cmdHandler also updates the same
            // device entries.
            runOnUiThread(() -> onConnectState(did, response));
        }
    }

    private void onConnectState(String did, P2p_Action_Response resp)
    {
        CameraMate mate = OWN.own().getHost(did);
        if(mate == null)
        {
            return;
        }
        // ret_Connect values: 0 disconnected, 1 connecting, 2 connected (a login command is then
        // sent), 3 wrong password. Other values leave the entry unchanged.
        switch(resp.ret_Connect)
        {
            case 0:
                mate.online = CameraMate.DEV_DISCONNECT;
                break;
            case 1:
                mate.online = CameraMate.DEV_CONNECTING;
                break;
            case 2:
                CMD_Head head1 = null;
                // The hotspot device logs in with the fixed password and any other device with its
                // stored one. Both go out encoded as command type 16, whose reply cmdHandler
                // parses.
                if(did.equals(deviceId)) {
                    String pwd = "123";
                    head1 = new CMD_Head(did, 0, 16, IoCtrl.CryptoHelper.encode(pwd.getBytes(), 0));
                }else{
                    head1 = new CMD_Head(did, 0, 16, IoCtrl.CryptoHelper.encode(mate.pw.getBytes(), 0));
                }
                camManager.sendCmd(head1);
                break;
            case 3:
                mate.online = CameraMate.DEV_PWD_WRONG;
                break;
        }
    }

    @Override
    public void onCmdIn(P2p_Action_Response response)
    {
        if(response != null)
        {
            Ret_Cmd cmdIn = response.ret_CmdIn;
            byte[] buf = cmdIn.data;
            int[] cmdType = cmdIn.ioCtrlType;
            String did = response.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", buf);
            Message message = cmdHandler.obtainMessage();
            // The first ioCtrlType entry becomes the message code so cmdHandler can switch on the
            // command type; the did and the payload travel in the bundle.
            message.what = cmdType[0];
            message.setData(bundle);
            cmdHandler.sendMessage(message);
        }
    }

    /**
     * Built on the main thread like flowHandler, so device entries are updated there.
     */
    private Handler cmdHandler = new Handler(){
        @Override
        public void handleMessage(Message msg)
        {
            Bundle b = msg.getData();
            byte[] resp = b.getByteArray("resp");
            String did = b.getString("did");
            CameraMate mate = OWN.own().getHost(did);
            switch(msg.what)
            {
                case 16:
                    // Byte 0 of the login reply is the result: 0 means success, 3 sets the
                    // over-number state, and any other value is treated as a wrong password.
                    byte code = resp[0];
                    if(code == 0)
                    {
                        mate.online = CameraMate.DEV_CONNECTED;
                        // A successful login to the hotspot device pins the fixed password and the
                        // AP-mode and non-shared flags, and saves the password.
                        if(mate.did.equals(deviceId)){
                            mate.pw = "123";
                            mate.isApMode=true;
                            mate.isShareDevice=false;
                            Device.onKey(mate.id,mate.pw);
                        }

                        // Byte 11 equal to 1 turns on the month flag. Like the next five flags, it
                        // is only ever set here, never cleared.
                        if(resp[11] == 1)
                        {
                            mate.isSupportMonthFlag = true;
                        }
                        // byte 8 carries the feature flags bit by bit
                        if((resp[8] & 0x01) == 1)
                        {
                            mate.isSupportPlanFlag = true;
                        }
                        if((resp[8] & 0x02) == 0x02)
                        {
                            mate.isResetFlag = true;
                        }
                        if((resp[8] & 0x04) == 0x04)
                        {
                            mate.isRulerViewFlag = true;
                        }
                        if((resp[8] & 0x08) == 0x08)
                        {
                            mate.isCloudRecordFlag = true;
                        }
                        if((resp[8] & 0x10) == 0x10)
                        {
                            mate.isLEDTime = true;
                        }
                        // The last two flags are assigned either way. For example, byte 8 of 0x21
                        // sets the plan flag and LED view to true and mob push to false.
                        mate.isLEDView = (resp[8] & 0x20) == 0x20;
                        mate.isMobPush = (resp[8] & 0x40) == 0x40;
                    }
                    else if(code == 3)
                    {
                        mate.online = CameraMate.DEV_OVER_NUMBER;
                    }
                    else
                    {
                        mate.online = CameraMate.DEV_PWD_WRONG;
                    }
                    break;
            }
            super.handleMessage(msg);
        }
    };

    @Override
    public void onCmdOut(P2p_Action_Response response)
    {

    }

    @Override
    public void onVideo(P2p_Action_Response response) {

    }

    @Override
    public void onNetChange(int iStatus) {
        // Only status 0 is acted on; it rereads the SSID with the same fallbacks as onClick.
        if(iStatus == 0){
            WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            ssid = wifiInfo.getSSID();
            if (ssid == null) {
                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                ssid = info.getExtraInfo();
            } else if (ssid.equals("<unknown ssid>")) {
                ConnectivityManager cm = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                ssid = info.getExtraInfo();
            }
            if (ssid == null || ssid.length() == 0) {
                int netId = wifiInfo.getNetworkId();
                List<WifiConfiguration> networks = wifiManager.getConfiguredNetworks();
                if (networks != null && networks.size() > 0) {
                    for (WifiConfiguration config : networks) {
                        if (config.networkId == netId) {
                            ssid = config.SSID;
                            break;
                        }
                    }
                }
            }
            if (ssid != null && ssid.startsWith("\"")) {
                ssid = ssid.substring(1);
            }
            if (ssid != null && ssid.endsWith("\"")) {
                ssid = ssid.substring(0, ssid.length() - 1);
            }
            if (ssid != null && ssid.contains("HAP-")) {
                // Same 21-character minimum as onClick.
                if (ssid.length() >= 21) {
                    if(OWN.own().getCameras().size()> 0) {
                        // only the hotspot device is checked
                        for (CameraMate cameraMate : OWN.own().getCameras()) {
                            // Matches the device whose id is the SSID text after its first four
                            // characters, and resets its password to the fixed one if it differs.
                            if (!ssid.substring(4).equals(cameraMate.did)) {
                                continue;
                            }
                            String newPwd = "123";
                            if (!cameraMate.pw.equals(newPwd)) {
                                cameraMate.pw = newPwd;
                                Device.onKey(cameraMate.id, cameraMate.pw);
                            }
                            break;
                        }
                    }
                    // Message 2 is sent for any qualifying hotspot SSID, whether or not a matching
                    // device was found.
                    flowHandler.sendEmptyMessage(2);
                }
            }
        }
    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> data) {

    }
}
