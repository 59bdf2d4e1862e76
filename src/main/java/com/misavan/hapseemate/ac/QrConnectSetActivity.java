/*
 * Runs Wi-Fi pairing for a camera: it raises music volume and starts a 16 kHz AudioTrack, passes
 * the received SSID/password string to EchoCancel.voiceEncode, then waits for the camera to
 * appear. When the intent carries a device id it goes straight to matching or connecting;
 * otherwise a background thread listens on UDP port 8899 for a broadcast that carries the id. A
 * new device is connected over P2P, and a successful reply to the type-16 login command posts an
 * add-device form whose result configHandler stores, maps for push and returns to the caller
 * through finishWithResult. A one-second timer drives the progress ring and calls exitConfig on
 * timeout when pairing has not ended. The fields deviceId, cameraMate, isPairingEnded, finished
 * and the UDP socket are shared between the UI thread, the receive thread and both handlers.
 */
package com.misavan.hapseemate.ac;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.android.volley.VolleyError;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.icare.echo.EchoCancel;
import com.king.view.circleprogressview.CircleProgressView;
import com.mob.pushsdk.MobPush;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.SingleButtonDialog;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder;
import com.misavan.own.app.OWN;
import com.misavan.own.app.Opera;
import com.misavan.own.net2.AesCipher;
import com.misavan.own.net2.FormPostTask;
import com.misavan.own.net.MappingRequest;
import com.misavan.own.net.UnMappingNet;
import com.misavan.own.boot.EmptyListener;
import com.misavan.own.box.ActivityChecker;
import com.misavan.own.box.DebugLog;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.StrUtils;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.db.Mapping;
import com.misavan.own.md.db.Wifi;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.net.ToMap;
import com.misavan.own.md.old.GsonResultBean;

import java.lang.reflect.Type;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 配网页面：发送ssid与密码，等待设备上线后添加设备
 */
public class QrConnectSetActivity extends AppCompatActivity implements IpCamInterFace{
    /**
     * Built in a field initializer with no explicit Looper, so it posts to the thread that
     * constructs the activity, which for an Activity is the main thread.
     */
    private Handler timerHandler = new Handler();
    /**
     * Countdown tick counter; incremented after every timer run, including the run that stops the
     * timer.
     */
    private int timeSecond=0;
    /**
     * Total shown by the countdown label, which displays timerSecond minus timeSecond.
     */
    private int timerSecond=200; //时长
    /**
     * Read by the UDP receive loop as its exit condition and by the timer to decide whether a stop
     * means failure; set true on success, in exitConfig and in onDestroy.
     */
    private boolean isPairingEnded = false; //配网流程是否结束

    private CircleProgressView progressView;

    /**
     * Created and started in onCreate and only stopped and released in exitConfig, under lock.
     */
    private AudioTrack audioTrack = null;
    /**
     * When true, the timer stops at its next tick.
     */
    private boolean finished = false;

    private ImageView ivWifiConfigGif;
    /**
     * Held around stopping and releasing audioTrack so that the stop, release and nulling steps
     * run together.
     */
    private Lock lock = new ReentrantLock();
    private AnimationDrawable animationDrawable2;

    /**
     * Music stream volume saved before it is raised to maximum; it stays -1 when no track was set
     * up, so onDestroy skips the restore.
     */
    private int setVoluem = -1;
    /**
     * Computed and logged only; the AudioTrack itself is built with minBufSize.
     */
    int minBufSizeInByte = 0;

    /**
     * Device id from the intent extras; an empty value selects the UDP broadcast path in onCreate.
     */
    String did="";
    /**
     * Device being paired: either the matching entry in the saved camera list or a new CameraMate
     * built for an unknown id; set to null whenever pairing is abandoned.
     */
    private CameraMate cameraMate;
    /**
     * Socket bound to port 8899 and used to receive the device's LAN broadcast; closed and nulled
     * as soon as an id is handled or the page exits.
     */
    private DatagramSocket udpSendBroadcast = null;

    private AnimationDrawable animationDrawable;
    private ImageView ivWifiConfigGif2;

    private final int STATE_IDLE = 1;
    private final int STATE_ACTIVE = 2;
    /**
     * Buffer size in bytes given to the AudioTrack; at 16 kHz, 16-bit mono, 640 bytes hold 320
     * samples, about 20 ms of audio.
     */
    private final int minBufSize = 640;
    /**
     * Id currently being paired; callbacks compare their did against it to choose between
     * cameraMate and the global camera list.
     */
    private String deviceId = null;
    private IpCamManager myCam = null;
    /**
     * The multicast lock taken from this manager is held for the whole page so the Wi-Fi stack
     * keeps passing broadcast packets up to the UDP socket; onDestroy releases it.
     */
    WifiManager wifiManager;
    WifiManager.MulticastLock multicastLock;

    /**
     * Sets up views, animations, the multicast lock and audio, then chooses a pairing path from
     * the intent extras and starts the countdown timer; if IpCamManager is unavailable it returns
     * before any of that.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qr_config_set);
        progressView = (CircleProgressView) findViewById(R.id.cpv);

        // The extras carry "SSID_PWD", the credential string to encode, and optionally "did"; with
        // no extras the string stays empty and did keeps its empty default.
        Bundle bundle = getIntent().getExtras();
        String ssid_pwd="";
        if(bundle != null) {
            ssid_pwd = bundle.getString("SSID_PWD");
            did = bundle.getString("did");
            DebugLog.d("-----ssid pwd received");
        }

        initTitleBar();

        myCam = IpCamManager.getInstance();
        if(myCam == null){
            IoCtrl.showToast(this,this.getString(R.string.init_fail));
            // Returning here skips animation, audio, socket and timer setup, so the page shows
            // only the toast and the title bar.
            return ;
        }

        // The RECORD_AUDIO check result is only logged; setup continues either way.
        int hasWriteContactsPermission = ContextCompat.checkSelfPermission(this,
                Manifest.permission.RECORD_AUDIO);
        if (hasWriteContactsPermission != PackageManager.PERMISSION_GRANTED) {
            DebugLog.d("-----未授权RECORD_AUDIO");
        } else {
            DebugLog.d("-----已授权RECORD_AUDIO");
        }

        ivWifiConfigGif = findViewById(R.id.anni_wave);
        ivWifiConfigGif2 = findViewById(R.id.anni_wave2);

        animationDrawable = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_voice_config);
        animationDrawable2 = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_voice_config2);

        ivWifiConfigGif.setBackground(animationDrawable);
        ivWifiConfigGif2.setBackground(animationDrawable2);

        animationDrawable.start();
        animationDrawable2.start();

        wifiManager = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        multicastLock = wifiManager.createMulticastLock("localWifi");
        // Acquired once here and released once in onDestroy.
        multicastLock.acquire();

        isPairingEnded = false;

        // Starts a mono 16-bit PCM stream at 16000 Hz on STREAM_MUSIC, sets ringtone audio mode,
        // saves the current music volume into setVoluem and raises it to the stream maximum.
        if(audioTrack == null){
            minBufSizeInByte = AudioTrack.getMinBufferSize(16000,AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            DebugLog.d("-----minBufSizeInByte:"+minBufSizeInByte);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, minBufSize,
                    AudioTrack.MODE_STREAM);
            if (null != audioTrack) {
                audioTrack.play();

                EchoCancel.init(this);
                AudioManager am = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
                am.setMode(AudioManager.MODE_RINGTONE);
                setVoluem = am.getStreamVolume(AudioManager.STREAM_MUSIC);
                am.setStreamVolume(AudioManager.STREAM_MUSIC, am.getStreamMaxVolume(AudioManager.STREAM_MUSIC), 0);
            }
        }

        // A null return means the string could not be encoded: only a toast is shown, no pairing
        // path starts, and the timer later reports failure.
        Object encoder = EchoCancel.voiceEncode(ssid_pwd,ssid_pwd.length());
        if(encoder == null){
            IoCtrl.showToast(this,this.getString(R.string.ssid_encode_error));
        }else{
            if(!TextUtils.isEmpty(did)){
                DebugLog.d("----有did值");
                boolean isNative = false;
                List<CameraMate> devicelist = OWN.own().getCameras();
                // Ids are matched case-insensitively; a matching saved camera gets its password
                // forced to "123", and the id and password are passed to Device.onKey before the
                // branch below decides what to do.
                for (CameraMate v : devicelist) {
                    if(did.equalsIgnoreCase(v.did)){
                        cameraMate = v;
                        cameraMate.pw = "123";
                        Device.onKey(cameraMate.id, cameraMate.pw);
                        isNative = true;
                        break;
                    }
                }

                if(isNative){
                    Log.i("NetConfig", "duplicated device");
                    // A saved device is registered again through the add-device form when it is
                    // shared, has id 99999999, or is in AP mode with remoteId "-1"; any other
                    // saved device only has its password updated on the server and the page
                    // finishes at once with database id -1.
                    if (cameraMate.isShareDevice || cameraMate.id == 99999999 || (cameraMate.isApMode && cameraMate.remoteId.equals("-1"))) {
                        deviceId = did;
                        // Name, id and password pass through ActivityChecker.encode, and id and
                        // password are then AES-encrypted; the form task reports to configHandler
                        // with what code 1, which is the case that handler processes.
                        String dev_name = ActivityChecker.encode("IPCAM");//设备名称
                        String dev_did = ActivityChecker.encode(deviceId);//设备did
                        String dev_pwd = ActivityChecker.encode("123");//设备密码
                        Map<String, String> params = new HashMap<String, String>();
                        String token = Prefs.getString("token", "");
                        params.put("utoken", token);
                        params.put("did", AesCipher.encryptSecondary(dev_did));
                        params.put("name", dev_name);
                        params.put("pwd", AesCipher.encryptSecondary(dev_pwd));
                        params.put("type", "03");
                        params.put("brand", "1");
                        Map<String, String> property = new HashMap<String, String>();
                        property.put("url", "https://account.example/device/addDev2.html");
                        FormPostTask addCameraTask = new FormPostTask(configHandler,1);
                        addCameraTask.execute(property, params);
                    }else{
                        updateDevicePassword(cameraMate);
                        isPairingEnded = true;
                        finished = true;
                        finishWithResult(-1, cameraMate.did, cameraMate.pw, cameraMate.name, cameraMate.dev_type, cameraMate.remoteId, cameraMate.shareDeviceId,cameraMate.cloudstatus,cameraMate.bucketName,String.valueOf(cameraMate.cloudSwitch));
                    }
                    // This return skips the timer setup at the end of onCreate, so in the re-add
                    // case only configHandler's success path ends the page.
                    return;
                }else{
                    // Unknown device: a new CameraMate with database id -1, the ppcs platform and
                    // password "123" is created, and a P2P session is opened only when none exists
                    // for this id; onConnect carries the flow on from there.
                    deviceId = did;
                    try {
                        cameraMate = new CameraMate(-1,"IPCAM", deviceId, "123", "03");
                        cameraMate.setPlatForm("ppcs");
                        if (myCam != null) {//连接
                            if (myCam.getP2pApi(deviceId) == null) {
                                DebugLog.d("------有did，发送连接指令");
                                myCam.initP2PApi(deviceId);
                                myCam.connect(deviceId, "123");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }else{
                // The socket is created unbound because setReuseAddress only takes effect when it
                // is called before bind.
                try {
                    if(udpSendBroadcast == null){
                        DebugLog.d("---sender is null");
                        udpSendBroadcast = new DatagramSocket(null);//监听设备广播的did信息
                        udpSendBroadcast.setReuseAddress(true);
                        udpSendBroadcast.bind(new InetSocketAddress(
                                8899));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Loops until isPairingEnded is set; receive blocks, and when another thread
                // closes the socket the resulting exception is caught and the loop checks the flag
                // again.
                new Thread(() -> {
                    while (!isPairingEnded) {
                        try {
                            DatagramPacket pack = new DatagramPacket(
                                    new byte[1024], 1024);

                            if (udpSendBroadcast != null) {
                                udpSendBroadcast.receive(pack);

                                byte[] bt = pack.getData();
                                if (bt.length > 0) {
                                    // Expected layout: an 11-byte marker at the start, an 11-byte
                                    // marker at the end, and the id between offset 12 and length
                                    // minus 12. A 34-byte packet, for example, gives markers at
                                    // 0–10 and 23–33 and a 10-byte id at 12–21; a packet shorter
                                    // than 24 bytes makes copyOfRange throw, and the outer catch
                                    // logs it.
                                    byte[] bt_flag = Arrays.copyOfRange(bt, 0,11);
                                    byte[] bt_flag2 = Arrays.copyOfRange(bt, pack.getLength()-11, pack.getLength());

                                    // getData returns the whole 1024-byte buffer, so the start
                                    // marker is sliced from the buffer while the end marker and id
                                    // use getLength; trim strips padding such as NUL bytes and
                                    // spaces.
                                    String startflag = new String(bt_flag).trim();
                                    String endflag = new String(bt_flag2).trim();
                                    byte[] bt_did = Arrays.copyOfRange(bt, 12,pack.getLength()-12);
                                    // This local did shadows the did field within this loop.
                                    String did = new String(bt_did).trim();

                                    if (startflag.equalsIgnoreCase("iotcare_lan") && endflag.equalsIgnoreCase("iotcare_lan")) {
                                        DebugLog.d("----startflag:"+startflag+",endflag:"+endflag+",did:"+did);
                                        CameraMate cameraMate2 = null;
                                        boolean isNative2 = false;
                                        List<CameraMate> devicelist2 = OWN.own().getCameras();
                                        for (CameraMate v : devicelist2) {
                                            if(did.equalsIgnoreCase(v.did)){
                                                cameraMate2 = v;
                                                cameraMate2.pw = "123";
                                                Device.onKey(cameraMate2.id, cameraMate2.pw);
                                                isNative2 = true;
                                                break;
                                            }
                                        }
                                        // A known device closes the socket first and then follows
                                        // the same re-add or password-update choice as the intent
                                        // path.
                                        if(isNative2){
                                            if(udpSendBroadcast != null){
                                                udpSendBroadcast.close();
                                                udpSendBroadcast = null;
                                            }

                                            Log.i("NetConfig", "duplicated device");
                                            if (cameraMate2.isShareDevice || cameraMate2.id == 99999999 || (cameraMate2.isApMode && cameraMate2.remoteId.equals("-1"))) {
                                                DebugLog.d("---网络请求，添加设备");
                                                deviceId = did;
                                                String dev_name = ActivityChecker.encode("IPCAM");//设备名称
                                                String dev_did = ActivityChecker.encode(deviceId);//设备did
                                                String dev_pwd = ActivityChecker.encode("123");//设备密码
                                                Map<String, String> params = new HashMap<String, String>();
                                                String token = Prefs.getString("token", "");
                                                params.put("utoken", token);
                                                params.put("did", AesCipher.encryptSecondary(dev_did));
                                                params.put("name", dev_name);
                                                params.put("pwd", AesCipher.encryptSecondary(dev_pwd));
                                                params.put("type", "03");
                                                params.put("brand", "1");
                                                Map<String, String> property = new HashMap<String, String>();
                                                property.put("url", "https://account.example/device/addDev2.html");
                                                FormPostTask addCameraTask = new FormPostTask(configHandler,1);
                                                addCameraTask.execute(property, params);
                                            } else {
                                                updateDevicePassword(cameraMate2);
                                                isPairingEnded = true;
                                                finished = true;
                                                finishWithResult(-1, cameraMate2.did, cameraMate2.pw, cameraMate2.name, cameraMate2.dev_type, cameraMate2.remoteId,cameraMate2.shareDeviceId,cameraMate2.cloudstatus,cameraMate2.bucketName,String.valueOf(cameraMate2.cloudSwitch));
                                            }

                                            // The break ends the thread even when isPairingEnded
                                            // is still false, as in the re-add case.
                                            break;
                                        }else {
                                            // Unknown device: records its id, opens a P2P session
                                            // like the intent path, and closes the socket, so
                                            // later iterations have nothing to receive from.
                                            deviceId = did;
                                            try {
                                                cameraMate = new CameraMate(-1, "IPCAM", did, "123", "03");
                                                cameraMate.setPlatForm("ppcs");
                                                if (myCam != null) {//连接
                                                    if (myCam.getP2pApi(deviceId) == null) {
                                                        DebugLog.d("------发送连接指令");
                                                        myCam.initP2PApi(deviceId);
                                                        myCam.connect(deviceId, "123");
                                                    }
                                                }
                                            } catch (Exception e) {
                                                e.printStackTrace();
                                            }

                                            if(udpSendBroadcast != null){
                                                udpSendBroadcast.close();
                                                udpSendBroadcast = null;
                                            }
                                        }

                                    }
                                }
                            }
                        } catch (Exception e) {
                            System.out.println("--最后连接线程出错 " + e);
                        }
                    }
                }).start();
            }
        }

        // Both values are reset before the countdown starts so that it runs its full length.
        finished = false;
        timerSecond = 200;

        // First runs at once, then every second. With timeSecond 0 the label reads "200", it reads
        // "0" at tick 200, and the run with timeSecond 201 stops. A stop caused by success or
        // exitConfig has isPairingEnded already true, so only the timeout shows the failure toast
        // and calls exitConfig.
        timerHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressView.setProgress(timeSecond);
                if (timeSecond > 200 || finished) {
                    timerHandler.removeCallbacks(this);
                    runOnUiThread(() -> {
                        if (!isPairingEnded) { // 配网流程未结束，即配置失败
                            IoCtrl.showToast(QrConnectSetActivity.this,QrConnectSetActivity.this.getString(R.string.Configured_fail));
                            if(null != udpSendBroadcast){
                                udpSendBroadcast.close();
                                udpSendBroadcast = null;
                            }
                            exitConfig();
                            Log.i("NetConfig", "timer ended");
                        }
                    });
                } else {
                    progressView.setLabelText(""+(timerSecond-timeSecond));
                    timerHandler.postDelayed(this, 1000);
                }
                timeSecond++;
            }
        }, 0);

    }

    /**
     * Registers this activity for P2P callbacks each time it comes to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();

        myCam.setIpCamInterFace(this);
    }

    /**
     * Uses the default back handling and also runs exitConfig so any open P2P session and the
     * socket are closed.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitConfig();
    }

    /**
     * Consumes the back key to run exitConfig, and drives the volume keys directly on
     * STREAM_MUSIC, the stream the pairing track plays on, whatever audio mode onCreate set.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AudioManager am = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exitConfig();
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                am.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI);
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Restores the saved volume, stops the receive loop through isPairingEnded, closes the socket
     * and releases the multicast lock taken in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 将音频恢复
        if(setVoluem >= 0){
            AudioManager am = (AudioManager)this.getSystemService(Context.AUDIO_SERVICE);
            am.setStreamVolume(AudioManager.STREAM_MUSIC,setVoluem,0);
        }

        isPairingEnded = true;
        if(udpSendBroadcast != null){
            udpSendBroadcast.disconnect();

            udpSendBroadcast.close();
            udpSendBroadcast = null;
        }

        if (multicastLock != null) {
            multicastLock.release();
        }

        if (this.wifiManager != null) {
            this.wifiManager = null;
        }
    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> arrayList) {

    }

    /**
     * P2P connection callback: the host is the pairing cameraMate when the did matches deviceId,
     * otherwise the global list entry, and its online state is updated on the UI thread, where the
     * handlers read it.
     */
    @Override
    public void onConnect(P2p_Action_Response p2pActionResponse) {
        if(p2pActionResponse != null){
            DebugLog.i("-----onConnect");
            Bundle bundle = new Bundle();
            String did = p2pActionResponse.did;
            bundle.putString("did",did);
            bundle.putByteArray("resp", null);

            if(TextUtils.isEmpty(deviceId)){
                DebugLog.i("-----devid is null");
            }else{
                DebugLog.i("-----devid is not null,devid:"+deviceId+",did:"+did);
                CameraMate host = null;
                if(deviceId.equals(did)){
                    host = this.cameraMate;
                }else{
                    host = OWN.own().getHost(did);
                }

                if(host == null ){
                    DebugLog.i("-----host is null");
                }else{
                    CameraMate finalHost = host;
                    runOnUiThread(() -> {
                        // 1 marks connecting and 3 a wrong password; 2 marks connected, queries
                        // the connection mode and sends command type 16 with the host password
                        // encoded with byte 63 and the current user id, whose reply messageHandler
                        // handles.
                        int connectState = p2pActionResponse.ret_Connect;
                        switch (connectState)
                        {
                            case 1:
                            {
                                finalHost.online = CameraMate.DEV_CONNECTING;
                            }
                            break;

                            case 2:
                            {
                                finalHost.online = CameraMate.DEV_CONNECTED;
                                myCam.getConnMode(did);
                                CMD_Head ch = new CMD_Head(did, 0, 16, IoCtrl.CryptoHelper.encode(finalHost.pw.getBytes(), (byte) 63, OWN.own().getUserID()));
                                myCam.sendCmd(ch);
                            }
                            break;

                            case 3:
                            {
                                finalHost.online = CameraMate.DEV_PWD_WRONG;
                            }break;
                            default:
                                break;
                        }
                    });
                }
            }
        }
    }

    @Override
    public void onVideo(P2p_Action_Response p2pActionResponse) {

    }

    /**
     * Passes incoming command data to messageHandler on the main thread, using the first
     * ioCtrlType as the message what code and the did and payload as the bundle.
     */
    @Override
    public void onCmdIn(P2p_Action_Response p2pActionResponse) {
        if(p2pActionResponse != null){
            DebugLog.i("-----onCmdIn");
            Bundle bundle = new Bundle();
            byte[] cmddata = p2pActionResponse.ret_CmdIn.data;
            int[] ioCtrlType = p2pActionResponse.ret_CmdIn.ioCtrlType;

            String did = p2pActionResponse.did;
            bundle.putString("did", did);
            bundle.putByteArray("resp", cmddata);
            Message msg = messageHandler.obtainMessage();
            msg.what = ioCtrlType[0];
            msg.setData(bundle);

            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCmdOut(P2p_Action_Response p2pActionResponse) {

    }

    /**
     * Handles P2P command replies on the main thread; only a type-16 login reply is acted on, and
     * only when both the reply did and deviceId are non-empty.
     */
    private Handler messageHandler = new Handler() {

        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            Bundle data = msg.getData();

            byte[] resp = data.getByteArray("resp");

            String did = data.getString("did");

            CameraMate cameraMate;

            if(!TextUtils.isEmpty(did) && !TextUtils.isEmpty(deviceId)){
                try {
                    if(deviceId.equals(did)){
                        cameraMate = QrConnectSetActivity.this.cameraMate;
                    }else{
                        cameraMate = OWN.own().getHost(did);
                    }

                    if(cameraMate == null){
                        return;
                    }
                    switch (msg.what)
                    {
                        case 16: // 连接后发送的16号指令的返回
                        {
                            // resp[0] of 0 means login succeeded; a reply shorter than 12 bytes or
                            // a null payload throws, and the catch below logs it.
                            if (resp[0] == 0)
                            {
                                cameraMate.online = CameraMate.DEV_CONNECTED;

                                // resp[8] is a bit mask of features. For example 0x45 sets bits
                                // 0x01, 0x04 and 0x40, giving plan support, the ruler view and
                                // push support, while isLEDView becomes false. Flags set through
                                // if statements are only ever turned on, whereas isLEDView and
                                // isMobPush are assigned outright.
                                if (resp[11]==1)
                                    cameraMate.isSupportMonthFlag = true;

                                if ((resp[8] & 1) == 1)
                                {
                                    cameraMate.isSupportPlanFlag = true;
                                }

                                if ((resp[8] & 2) == 2)
                                {
                                    cameraMate.isResetFlag = true;
                                }

                                if ((resp[8] & 4) == 4)
                                {
                                    cameraMate.isRulerViewFlag = true;
                                }

                                if ((resp[8] & 8) == 8)
                                {
                                    cameraMate.isCloudRecordFlag = true;
                                }

                                if ((resp[8] & 0x10) == 16) {
                                    cameraMate.isLEDTime = true;
                                }

                                cameraMate.isLEDView = (resp[8] & 0x20)== 32;

                                cameraMate.isMobPush = (resp[8] & 0x40) == 64;

                                //连接成功后添加设备
                                if (did.equals(deviceId)) {
                                    String dev_name = ActivityChecker.encode("IPCAM");//设备名称
                                    String dev_did = ActivityChecker.encode(deviceId);//设备did
                                    String dev_pwd = ActivityChecker.encode("123");//设备密码
                                    Map<String, String> params = new HashMap<String, String>();
                                    String token = Prefs.getString("token", "");
                                    params.put("utoken", token);
                                    params.put("did", AesCipher.encryptSecondary(dev_did));
                                    params.put("name", dev_name);
                                    params.put("pwd", AesCipher.encryptSecondary(dev_pwd));
                                    params.put("type", "03");
                                    params.put("brand", "1");
                                    Map<String, String> property = new HashMap<String, String>();
                                    property.put("url", "https://account.example/device/addDev2.html");
                                    FormPostTask addCameraTask = new FormPostTask(configHandler,1);
                                    addCameraTask.execute(property, params);
                                }
                            }else{
                                // A status of 3 marks the connection limit as reached and any
                                // other nonzero status marks a wrong password; for the device
                                // being paired, the session is closed and it is removed from the
                                // camera list and cleared.
                                if (resp[0] == 3) {
                                    cameraMate.online = CameraMate.DEV_OVER_NUMBER;
                                }else{
                                    cameraMate.online = CameraMate.DEV_PWD_WRONG;
                                }

                                if(did.equals(deviceId) && QrConnectSetActivity.this.cameraMate != null){
                                    if (myCam.getP2pApi(deviceId) != null) { //断开
                                        myCam.disConnect(deviceId);
                                        myCam.removeApi(deviceId);
                                        DebugLog.d("-----IOCTRL_DEV_LOGIN disConnect");
                                    }
                                    if(OWN.own().getCameras().size() > 0){
                                        OWN.own().getCameras().remove(QrConnectSetActivity.this.cameraMate);
                                    }
                                    QrConnectSetActivity.this.cameraMate = null;
                                }
                            }
                        }
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    };

    /**
     * Handles form-post results on the main thread; only what code 1, the add-device reply, is
     * processed, so the password-update post with code 2 produces no action here.
     */
    private Handler configHandler = new Handler(){
        @Override
        public void handleMessage(Message message) {
            super.handleMessage(message);
            if(message.what == 1){//添加设备返回
                if(message.obj != null){
                    Gson gson=new Gson();//创建Gson
                    Type type = new TypeToken<GsonResultBean<Map<String, String>>>() {}.getType();
                    GsonResultBean<Map<String, String>> resultBean;
                    try {
                        // A malformed reply turns into a null result, which shows a toast and
                        // returns without closing the P2P session.
                        resultBean = gson.fromJson(message.obj.toString(), type);
                    } catch (JsonParseException e) {
                        resultBean = null;
                    }
                    if (resultBean == null) {
                        IoCtrl.showToast(QrConnectSetActivity.this, QrConnectSetActivity.this.getString(R.string.http_request_failed));
                        return;
                    }
                    Map<String, String> stringMap = resultBean.getData();
                    String status = resultBean.getStatus();
                    if("0".equals(status)){
                        try {
                            // Adds the device to the local database and uses the returned row id,
                            // cast to int, as the camera's id before adding it to the global
                            // camera list.
                            long id = Device.onAdd(deviceId, "123", false, "03", "IPCAM", 0,false);//(添加设备)

                            if (cameraMate != null) {
                                cameraMate.id = (int)id;

                                OWN.own().getCameras().add(cameraMate);
                            }
                            // Setting both flags stops the receive loop and lets the timer stop
                            // without reporting failure.
                            finished = true;
                            isPairingEnded = true;

                            // Push mapping is requested only for devices that are not in AP mode;
                            // MappingCallback handles the reply.
                            if(cameraMate != null && !cameraMate.isApMode){
                                new MappingRequest(QrConnectSetActivity.this,cameraMate,new MappingCallback(QrConnectSetActivity.this,cameraMate));
                            }

                            Prefs.putInt(deviceId+"_switch",1);//是否对 开关状态进行初始化

                            int shareId = 0;
                            String remoteId = "";
                            String bucketName = "";
                            String recodeSwitch = "";
                            String suitState = "";

                            // The reply's data map supplies the remote id, share id, cloud plan
                            // state, bucket name and record switch; a missing or non-numeric
                            // shareId makes parseInt throw, the catch logs it, and
                            // finishWithResult is not reached.
                            if(stringMap != null && stringMap.size() > 0){
                                remoteId = stringMap.get("deviceId");//设备id
                                shareId = Integer.parseInt(stringMap.get("shareId"));//shareId
                                suitState = stringMap.get("suitState");//云存套餐状态
                                bucketName = stringMap.get("bucketName");//BucketName。
                                recodeSwitch = stringMap.get("recordSwitch");//录像开关

                                CameraMate host = OWN.own().getHost(deviceId);
                                if(host != null){
                                    host.isShareDevice = false;
                                    host.isApMode = false;
                                }
                            }
                            finishWithResult(id, deviceId, "123", "IPCAM", "03",remoteId,shareId,suitState,bucketName,recodeSwitch);
                        }catch (Exception e) {
                            e.printStackTrace();
                        }
                    }else{
                        // Any nonzero status first closes the session and removes the camera from
                        // the list, then maps the known codes to messages; a status not listed
                        // here shows nothing.
                        if (cameraMate != null) {
                            if (myCam.getP2pApi(deviceId) != null) { //断开
                                myCam.disConnect(deviceId);
                                myCam.removeApi(deviceId);
                                DebugLog.d("-----网络请求 disConnect");
                            }
                            if(OWN.own().getCameras() != null && OWN.own().getCameras().size() > 0){
                                OWN.own().getCameras().remove(cameraMate);
                            }
                            cameraMate = null;
                        }

                        if ("-1".equals(status)) {
                            IoCtrl.showToast(QrConnectSetActivity.this,QrConnectSetActivity.this.getString(R.string.platform_error));
                        } else if ("-2".equals(status)) {
                            IoCtrl.showToast(QrConnectSetActivity.this,QrConnectSetActivity.this.getString(R.string.did_invalid));
                        } else if ("-3".equals(status)) {
                            IoCtrl.showToast(QrConnectSetActivity.this,QrConnectSetActivity.this.getString(R.string.device_name_invalid));
                        } else if ("-4".equals(status)) {
                            IoCtrl.showToast(QrConnectSetActivity.this,QrConnectSetActivity.this.getString(R.string.device_password_invalid));
                        } else if ("-5".equals(status)) {//设备已被添加
                            if(!isDestroyed()){
                                SingleButtonDialog singleButtonDialog = SingleButtonDialog.getInstance();
                                singleButtonDialog.show(QrConnectSetActivity.this,
                                        QrConnectSetActivity.this.getString(R.string.dialog_hint),
                                        QrConnectSetActivity.this.getString(R.string.is_added),
                                        QrConnectSetActivity.this.getString(R.string.recode_setting_off), view -> {
                                            singleButtonDialog.dismiss();
                                        });
                            }
                        } else if ("-6".equals(status)) {
                            IoCtrl.showToast(QrConnectSetActivity.this,QrConnectSetActivity.this.getString(R.string.not_login));
                        } else if ("-7".equals(status)) {

                            if(!isDestroyed()){
                                // For status -7 a CameraDisConnect event is posted, and closing
                                // the dialog sends the user to the login screen.
                                EventBusHolder.get(QrConnectSetActivity.this).post(new Opera.CameraDisConnect());
                                final SingleButtonDialog singleButtonDialog = SingleButtonDialog.getInstance();
                                singleButtonDialog.show(QrConnectSetActivity.this,
                                        QrConnectSetActivity.this.getString(R.string.dialog_hint),
                                        QrConnectSetActivity.this.getString(R.string.the_token_overdue_invalid),
                                        QrConnectSetActivity.this.getString(R.string.recode_setting_off), view -> {
                                            singleButtonDialog.dismiss();
                                            ViewUtil.toLogin(QrConnectSetActivity.this);
                                        });
                            }
                        }
                    }
                }else{

                    // A null reply object is handled like a failed request: the session is closed,
                    // the camera is dropped and a toast is shown.
                    if (cameraMate != null) {
                        if (myCam.getP2pApi(deviceId) != null) { //断开
                            myCam.disConnect(deviceId);
                            myCam.removeApi(deviceId);
                            DebugLog.d("-----网络请求is null disConnect");
                        }
                        if(OWN.own().getCameras() != null && OWN.own().getCameras().size() > 0){
                            OWN.own().getCameras().remove(cameraMate);
                        }
                        cameraMate = null;
                    }

                    IoCtrl.showToast(QrConnectSetActivity.this,QrConnectSetActivity.this.getString(R.string.http_request_failed));
                }
            }
        }
    };

    /**
     * Sends the device id and password, AES-encrypted without the ActivityChecker step, to the
     * password-edit endpoint; the task reports with what code 2.
     */
    private void updateDevicePassword(CameraMate cameraMate){
        Map<String, String> params = new HashMap<String, String>();
        String token = Prefs.getString("token", "");
        params.put("utoken", token);
        params.put("did", AesCipher.encryptSecondary(cameraMate.did));
        params.put("pwd", AesCipher.encryptSecondary(cameraMate.pw));
        Map<String, String> property = new HashMap<String, String>();
        property.put("url", "https://account.example/device/editDevPwd.html");
        FormPostTask addCameraTask = new FormPostTask(configHandler,2);
        addCameraTask.execute(property, params);
    }

    private void initTitleBar() {
        TitleView titleView = (TitleView)findViewById(R.id.acWifiConfigSetTitle);
        titleView.setTitleRes(R.string.wifi_ap_mode);
        titleView.setBackClickListener(view -> onTitleBackClick(view));
    }

    private void onTitleBackClick(View v) {
        exitConfig();
    }

    /**
     * Leaves pairing from back, title back or timeout. It closes and drops any pairing session,
     * and when pairing had not ended it marks both flags and releases the audio track under lock;
     * the socket is closed before the activity finishes.
     */
    private void exitConfig(){
        if (cameraMate != null) {
            if (myCam.getP2pApi(deviceId) != null) { //断开
                myCam.disConnect(deviceId);
                myCam.removeApi(deviceId);
                DebugLog.d("-----back disConnect");
            }
            if(OWN.own().getCameras().size() > 0){
                OWN.own().getCameras().remove(cameraMate);
            }
            cameraMate = null;
        }

        if(!isPairingEnded){
            finished = true;
            isPairingEnded = true;
            lock.lock();
            if(null != audioTrack){
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
            lock.unlock();
        }

        if(null != udpSendBroadcast){
            udpSendBroadcast.close();
            udpSendBroadcast = null;
        }

        finish();
    }

    /**
     * Returns the device details to the caller as RESULT_OK extras under fixed keys; callers pass
     * database id -1 for devices that were already saved. A pending Wi-Fi record in OWN is handed
     * to onMap and cleared before finish.
     */
    private void finishWithResult(long dbid,String did, String dev_pwd, String dev_name, String type,String remoteid,int shareId,String suitState,String bucketName,String cloudswitch){
        Bundle bundle = new Bundle();
        bundle.putLong("db_id",dbid);
        bundle.putString("did",did);
        bundle.putString("dev_name",dev_name);
        bundle.putString("dev_pwd",dev_pwd);
        bundle.putString("type",type);
        bundle.putString("remoteid",remoteid);
        bundle.putInt("shareId",shareId);
        bundle.putString("suitState",suitState);
        bundle.putString("bucketName",bucketName);
        bundle.putString("cloudswitch",cloudswitch);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK,intent);

        Wifi wifi = OWN.own().wifi;
        if (wifi != null) {
            wifi.onMap();
            OWN.own().wifi = null;
        }
        finish();
    }

    /**
     * Receives the push-mapping reply for one camera and keeps the local Mapping records in line
     * with the server's mapping id.
     */
    public class MappingCallback extends EmptyListener {

        private Activity activity;

        private CameraMate cameraMate;

        public MappingCallback(Activity activity, CameraMate cameraMate) {
            this.activity = activity;
            this.cameraMate = cameraMate;
        }

        @Override
        public void onResponse(Object obj) {
            // The response object is cast to ToMap, so any other response type throws here.
            handleMappingResult((ToMap) obj);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (!activity.isDestroyed()) {
                IoCtrl.showToast(QrConnectSetActivity.this, QrConnectSetActivity.this.getString(R.string.sys_err));
            }
        }

        /**
         * Push-capable devices expect status "200" and report failure with result.message; other
         * devices expect "0" and use result.result. In both cases every saved mapping for the
         * device except the returned mid is marked deleted, saved and given an UnMappingNet, and
         * the returned mid is then saved with the push flag matching the branch.
         */
        public void handleMappingResult(ToMap result) {
            if (cameraMate.isMobPush) {
                if ("200".equals(result.status)) {
                    if (!StrUtils.isBlank(result.mid)) {
                        List<Mapping> mappings = Mapping.onDeviceList(cameraMate.did);
                        for (Mapping last : mappings) {
                            if (result.mid.equals(last.getMapping())) {
                                continue;
                            }
                            last.setDelete(true);
                            last.save();
                            new UnMappingNet(last);
                        }
                        Mapping.onSave(cameraMate.did, result.mid, true);
                    }
                    // A non-blank alias from the reply is registered through MobPush.setAlias, and
                    // only for push-capable devices.
                    if (!StrUtils.isBlank(result.alias)) {
                        MobPush.setAlias(result.alias);
                    }
                } else if (!activity.isDestroyed()) {
                    IoCtrl.showToast(QrConnectSetActivity.this, result.message);
                }
            } else {
                if ("0".equals(result.status)) {
                    if (!StrUtils.isBlank(result.mid)) {
                        List<Mapping> mappings = Mapping.onDeviceList(cameraMate.did);
                        for (Mapping last : mappings) {
                            if (result.mid.equals(last.getMapping())) {
                                continue;
                            }
                            last.setDelete(true);
                            last.save();
                            new UnMappingNet(last);
                        }
                        Mapping.onSave(cameraMate.did, result.mid, false);
                    }
                } else if (!activity.isDestroyed()) {
                    IoCtrl.showToast(QrConnectSetActivity.this, result.result);
                }
            }
        }

    }

}
