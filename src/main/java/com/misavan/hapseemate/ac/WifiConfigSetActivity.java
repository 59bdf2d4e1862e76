/*
 * Configures a camera's Wi-Fi by playing the SSID/password string as encoded sound and waiting for
 * the camera to announce itself, then registers it. onCreate encodes the extra, starts a thread
 * that plays the tones through a 16 kHz AudioTrack and a thread that listens for a UDP broadcast
 * framed by "iotcare_lan" markers carrying the device id, and runs a once-per-second countdown. A
 * new id gets a P2P connection through IpCamManager; onConnect sends a type-16 login command,
 * onCmdIn relays the reply to responseHandler, and that handler posts the add-device form whose
 * answer httpHandler turns into a database row and an activity result. The threads, the timer and
 * the callbacks coordinate only through the shared finished, deviceAdded, devId, cameraMate and
 * udpSocket fields, and exitPage or onDestroy tear everything down.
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
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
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
import com.misavan.own.net.MappingRequest;
import com.misavan.own.net.UnMappingNet;
import com.misavan.own.net2.AesCipher;
import com.misavan.own.net2.FormPostTask;
import com.misavan.own.boot.EmptyListener;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class WifiConfigSetActivity extends AppCompatActivity implements IpCamInterFace{
    private AnimationDrawable waveAnimation,waveAnimation2;
    private CircleProgressView progressView;
    /**
     * Main-thread handler that runs the countdown runnable posted at the end of onCreate.
     */
    private Handler delayHandler = new Handler();
    private ImageView waveView,waveView2;
    /**
     * Seconds elapsed in the countdown, drawn on progressView and incremented once per tick.
     */
    private int progress = 0;//进度条初始值
    /**
     * Countdown length in seconds; the timer and sendVoice both read it to decide when to stop.
     */
    private int countdownSeconds = 200;
    /**
     * Stop flag polled by the sendVoice and receiveUdp loops and checked by onTimeout; set by
     * exitPage, onDestroy and every success path.
     */
    private boolean finished = false;
    private AudioTrack audioTrack = null;
    /**
     * Ends the countdown at its next tick when true; set on success and by exitPage.
     */
    private boolean deviceAdded = false;
    /**
     * Serialises each AudioTrack write in sendVoice against the stop and release in exitPage, so a
     * frame is never written while the track is being released.
     */
    private Lock audioLock = new ReentrantLock();
    WifiManager wifiManager;
    /**
     * Acquired in onCreate and released in onDestroy so the Wi-Fi interface passes the broadcast
     * packets that receiveUdp waits for.
     */
    WifiManager.MulticastLock multicastLock;
    /**
     * Music-stream volume before it was raised to maximum; -1 means it was never captured, and
     * onDestroy restores it only when it is 0 or more.
     */
    private int savedVolume=-1;

    /**
     * Created by the receiver thread and closed from either that thread or the UI thread; closing
     * it makes a blocked receive throw, which the receive loop catches before it checks finished
     * again.
     */
    private DatagramSocket udpSocket = null;
    /**
     * Id of the device announced over UDP and not yet known; callbacks compare incoming ids
     * against it to tell the pending device apart from cameras already in the global list.
     */
    private String devId = null;
    /**
     * Pending device built in receiveUdp; it enters the global camera list only after the server
     * accepts it and is disconnected, removed and nulled on every failure or exit.
     */
    private CameraMate cameraMate;
    private IpCamManager ipCamManager = null;

    private final int modeA = 1;
    private final int modeB = 2;
    /**
     * Bytes per audio write and the AudioTrack buffer size: 640 bytes of 16-bit mono is 320
     * samples, which is 20 ms at 16000 Hz.
     */
    private final int frameSize = 640;
    /**
     * Platform minimum buffer size, computed and logged in onCreate; the track itself is created
     * with frameSize.
     */
    int minBufferSize = 0;
    /**
     * Reads the SSID_PWD extra, prepares the animations, multicast lock and audio output, starts
     * the sender and receiver threads and the countdown. If IpCamManager has no instance it shows
     * a toast and returns before any of the audio, network or timer setup runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_config_set);
        progressView = (CircleProgressView)findViewById(R.id.cpv);
        String ssidPwd = "";
        Bundle b = getIntent().getExtras();
        if(b != null){

            // Without extras the string stays empty and is still passed to the encoder below.
            ssidPwd = b.getString("SSID_PWD");
        }
        DebugLog.debug("-----ssid pwd:"+ssidPwd);
        initTitleView();
        ipCamManager = IpCamManager.getInstance();
        if(ipCamManager == null){
            IoCtrl.showToast(this,getString(R.string.init_fail));
            return;
        }

        // The permission result is only logged here, and neither branch changes the flow.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            DebugLog.debug("-----未授权RECORD_AUDIO");
        }else{
            DebugLog.debug("-----已授权RECORD_AUDIO");
        }

        waveView = (ImageView)findViewById(R.id.anni_wave);
        waveView2 = (ImageView)findViewById(R.id.anni_wave2);
        waveAnimation = (AnimationDrawable)getResources().getDrawable(R.drawable.animation_voice_config);
        waveAnimation2 = (AnimationDrawable)getResources().getDrawable(R.drawable.animation_voice_config2);
        waveView.setBackground(waveAnimation);
        waveView2.setBackground(waveAnimation2);
        waveAnimation.start();
        waveAnimation2.start();

        wifiManager = (WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifiManager.createMulticastLock("localWifi");
        multicastLock.acquire();

        finished = false;
        // Only the first creation captures the volume and starts playback; playback runs in
        // streaming mode, so the bytes from sendVoice play as they are written.
        if (audioTrack == null) {
            minBufferSize = AudioTrack.getMinBufferSize(16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
            DebugLog.debug("-----minBufSizeInByte:"+minBufferSize);
            audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, 16000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, frameSize, AudioTrack.MODE_STREAM);

            if (audioTrack != null)
            {
                audioTrack.play();
                EchoCancel.init(this);
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                // The music stream is raised to its maximum so the tones are loud; onDestroy puts
                // back the level saved in savedVolume.
                audioManager.setMode(AudioManager.MODE_RINGTONE);
                savedVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                audioManager.setStreamVolume(
                        AudioManager.STREAM_MUSIC,
                        audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC),
                        0);
            }
        }

        // The length passed is the character count of the string. A null result starts no thread,
        // so only the countdown runs and ends the page through onTimeout.
        final byte[] voiceData = EchoCancel.voiceEncode(ssidPwd, ssidPwd.length());

        if(voiceData!=null){
            // Both threads run until finished becomes true, the sender also stopping when its own
            // deadline passes.
            new Thread(() -> receiveUdp()).start();

            new Thread(()->sendVoice(voiceData)).start();
        }else {
            IoCtrl.showToast(this,getString(R.string.ssid_encode_error));
        }

        deviceAdded = false;
        //倒计时秒数
        countdownSeconds = 200;
        // The first tick runs at once, then every 1000 ms. With countdownSeconds 200 the label
        // shows 200 at progress 0 and 0 at progress 200, and the tick at progress 201 ends the
        // timer, so a failure is reported about 201 seconds after start unless deviceAdded stops
        // it earlier.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                progressView.setProgress(progress);
                if(progress>countdownSeconds||deviceAdded){//设置定时器结束条件
                    delayHandler.removeCallbacks(this);
                    runOnUiThread(() -> onTimeout());
                }else{
                    progressView.setLabelText((countdownSeconds-progress)+"");
                    delayHandler.postDelayed(this, 1000);
                }
                progress++;
            }
            private void onTimeout(){
                // Success paths and exitPage set finished first, so a late timer end after either
                // of them shows no failure toast and does not exit again.
                if(finished)
                    return;
                IoCtrl.showToast(WifiConfigSetActivity.this,getString(R.string.Configured_fail));
				if(udpSocket != null) {
                    udpSocket.close();
                    udpSocket = null;
                }
                exitPage();
                Log.i("CamConfig", "timer ended");
            }
        }, 0);
    }

    /**
     * Replays the encoded payload in rounds until countdownSeconds - 2 seconds (198 by default, in
     * whole seconds) have passed or finished is set. Each round writes frames of frameSize bytes
     * with an 18 ms pause between them and then waits 2 s; for example, a 1500-byte payload is
     * written as 640, 640 and 220 bytes. When audioTrack is null no bytes are consumed and the
     * inner loop keeps going until finished is set, which exitPage does before it releases the
     * track.
     */
    private void sendVoice(byte[] voiceData){
        long startTime = System.currentTimeMillis()/1000;
        while(true){
            if(startTime+countdownSeconds-2 <= System.currentTimeMillis()/1000||finished){
                break;
            }
            int remaining = voiceData.length;
            int pos = 0;
            while (remaining>0 && !finished) {
                // The lock is held for one frame at a time, so exitPage waits at most one write
                // before it stops the track.
                audioLock.lock();
                if (remaining >= frameSize) {
                    if(audioTrack!=null)
                    {
                        audioTrack.write(voiceData, pos, frameSize);
                        pos += frameSize;
                        remaining -= frameSize;
                    }
                } else {
                    if(audioTrack!=null)
                    {
                        audioTrack.write(voiceData, pos, remaining);
                        remaining = 0;
                    }
                }
                audioLock.unlock();
                try {
                    Thread.sleep(18);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Listens on port 8899 for the camera's broadcast until finished is set. The socket is created
     * when missing, so after a device is handled and the socket closed, the next pass opens a new
     * one unless the loop has ended. A recognised packet leads to one of three paths: registering
     * a known shared or unregistered device with the server, updating a known device's password
     * and returning it, or starting a P2P connection to a new device.
     */
    private void receiveUdp() {
        while(!finished) {
            try {
                if(udpSocket==null){
                    udpSocket = new DatagramSocket(8899,InetAddress.getByName("255.255.255.255"));
                    udpSocket.setReuseAddress(true);
                }
                byte[] resData = new byte[1024];
                DatagramPacket receivePacket = new DatagramPacket(resData, resData.length);
                udpSocket.receive(receivePacket);  //作用类似于ServerSocket 中的accept 方法，会阻塞当前线程。
                resData = receivePacket.getData(); //获取数据
                DebugLog.debug("----接收到udp 数据长度:"+receivePacket.getLength()+",resdata length:"+resData.length);
                if(resData.length>0) {
                    // Packet layout as read here: bytes 0 to 10 are the start marker, byte 11 is
                    // skipped, the id runs from byte 12 to length - 12, and the last 11 bytes are
                    // the end marker. For a 40-byte packet that is start [0,11), id [12,28) and
                    // end [29,40), with byte 28 skipped.
                    String startflag = new String(Arrays.copyOfRange(resData, 0, 11)).trim();
                    String endflag = new String(Arrays.copyOfRange(resData,receivePacket.getLength()-11, receivePacket.getLength())).trim();
                    String did = new String(Arrays.copyOfRange(resData,12, receivePacket.getLength()-12)).trim();
                    DebugLog.debug("----startflag:"+startflag+",endflag:"+endflag+",did:"+did);
                    // A packet without both markers shows the failure toast and the loop keeps
                    // listening.
                    if(!startflag.equalsIgnoreCase("iotcare_lan")||!endflag.equalsIgnoreCase("iotcare_lan")){
                        runOnUiThread(() ->  showAddFailed());
                        continue;
                    }

                    boolean hasCamera = false;
                    CameraMate cameraMate = null;
                    // A known camera with this id gets the fixed default password, which
                    // Device.onKey also stores for that row.
                    for(CameraMate camera:OWN.own().getCameras()){
                        if(did.equalsIgnoreCase(camera.did)){
                            hasCamera = true;
                            cameraMate = camera;
                            cameraMate.pw = "123";
                            Device.onKey(cameraMate.id, cameraMate.pw);
                            break;
                        }
                    }
                    if(hasCamera){
                        if(udpSocket!=null){
                            udpSocket.close();
                            udpSocket = null;
                        }
                        Log.i("CamConfig", "duplicated device");
                        // The condition groups as: shared device, or id 99999999, or (AP mode and
                        // remoteId "-1"). Those devices are sent to the server as a new add, whose
                        // answer arrives in httpHandler, and the break leaves the receive loop.
                        if(cameraMate.isShareDevice||cameraMate.id==99999999 || cameraMate.isApMode&&cameraMate.remoteId.equals("-1")){//已添加分享设备，向服务器发送添加命令
                            DebugLog.debug("---网络请求，添加设备");
                            devId = did;
                            String cameraName = "IPCAM";
                            String deviceName = ActivityChecker.encode(cameraName);//设备昵称
                            String deviceID = ActivityChecker.encode(devId);//设备ID
                            String devicepwd = ActivityChecker.encode("123");//设备密码

                            Map<String, String> params = new HashMap<String, String>();
                            params.put("utoken", Prefs.getString3("token", ""));
                            params.put("did", AesCipher.encryptSecondary(deviceID));
                            params.put("name", deviceName);
                            params.put("pwd",AesCipher.encryptSecondary(devicepwd));
                            params.put("type", "03");
                            params.put("brand", "1");

                            Map<String, String> params_pre = new HashMap<String, String>();
                            params_pre.put("url", mBaseURL + "/device/addDev2.html");

                            new FormPostTask(httpHandler, ADD_DEVICE).execute(params_pre, params);

                            break;

                        }
                        // Any other known device only has its password updated on the server; the
                        // flags stop the timer and both threads, and the result carries id -1
                        // because no new row was made.
                        updateDevicePassword(cameraMate);
                        deviceAdded = true;
                        finished = true;
                        returnResult(-1,cameraMate.did,cameraMate.pw,cameraMate.name,cameraMate.dev_type,cameraMate.remoteId
                                ,cameraMate.shareDeviceId,cameraMate.cloudstatus,cameraMate.bucketName,String.valueOf(cameraMate.cloudSwitch));
                        break;
                    }

                    // devId is set before connecting so onConnect and responseHandler recognise
                    // this device as the pending one.
                    this.devId = did;

                    try {
                        this.cameraMate = new CameraMate(-1, "IPCAM", did, "123", "03");
                        this.cameraMate.setPlatForm("ppcs");//设置是否ppcs
                        if(ipCamManager != null) {
                            // Connecting only when no P2P API exists for the id avoids a second
                            // init and connect if the camera announces itself more than once; the
                            // outcome arrives later through onConnect.
                            if (ipCamManager.getP2pApi(devId) == null) {
                                DebugLog.debug("------发送连接指令");
                                ipCamManager.initP2PApi(devId);
                                ipCamManager.connect(devId, "123");
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The loop does not end here; it opens a new socket on the next pass and keeps
                    // listening until finished is set.
                    if(udpSocket!=null){
                        udpSocket.close();
                        udpSocket = null;
                    }
                }
            } catch (Exception e) {
                System.out.println("线程出错 "+e);
            }
        }
    }

    private void showAddFailed(){
        IoCtrl.showToast(this,getString(R.string.add_fail));
    }

    /**
     * Registers this activity as the receiver of IpCamManager callbacks every time it comes to the
     * foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        ipCamManager.setIpCamInterFace(this);
    }

    @Override
    public void onBackPressed() {
        // exitPage runs after the default back handling so the pending device, audio and socket
        // are still torn down.
        super.onBackPressed();
        exitPage();
    }

    /**
     * Volume keys act on the music stream that carries the tones; the back key goes through
     * exitPage and is reported as handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        switch(keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_RAISE,
                        AudioManager.FLAG_SHOW_UI); return true;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                audioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC,
                        AudioManager.ADJUST_LOWER,
                        AudioManager.FLAG_SHOW_UI); return true;

            case KeyEvent.KEYCODE_BACK:
                exitPage();
                return true;
            default:
                return super.onKeyDown(keyCode, event);
        }
    }
    /**
     * Puts back the saved volume, sets finished so both threads stop, closes the socket to unblock
     * a waiting receive, and releases the multicast lock acquired in onCreate.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(savedVolume>=0)
        {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setStreamVolume(
                    AudioManager.STREAM_MUSIC,
                    savedVolume,
                    0);
        }
        finished = true;
        if(udpSocket!=null)
        {
            udpSocket.disconnect();
            udpSocket.close();
            udpSocket = null;
        }
        if(multicastLock!=null)
            multicastLock.release();
        if(wifiManager!=null)
            wifiManager = null;
    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> arrayList) {

    }

    /**
     * Handles P2P connection state for the pending device or a known host, and does nothing while
     * devId is empty or when no CameraMate matches. The work runs on the UI thread: state 0 drops
     * the pending device or sends a plain login to another host, 1 marks connecting, 2 marks
     * connected, asks for the connection mode and sends an encrypted login built with secret byte
     * 0x3f, and 3 marks a wrong password. Both logins go out as command type 16, whose replies
     * responseHandler handles.
     */
    @Override
    public void onConnect(P2p_Action_Response p2p_action_response) {
        if(p2p_action_response!=null) {
            DebugLog.info("-----onConnect");
            String did = p2p_action_response.did;
            Bundle b = new Bundle();
            b.putString("did", did);
            b.putByteArray("resp",null);
            if(!TextUtils.isEmpty(devId)) {
                DebugLog.info("-----devid is not null,devid:"+devId+",did:"+did);
                CameraMate cameraMate=null;
                if(devId.equals(did)){
                    cameraMate = this.cameraMate;
                }else {
                    cameraMate = OWN.own().getHost(did);
                }
                if(cameraMate==null){
                    return;
                }
                // Copied to a final local so the lambda below can use it.
                CameraMate finalCameraMate = cameraMate;
                runOnUiThread(() -> {
                    int mode = p2p_action_response.ret_Connect;
                    switch (mode){
                        case 0:
                            // State 0 on the pending device disconnects it, removes its P2P API
                            // and takes it out of the camera list, so a later add reply finds no
                            // pending CameraMate.
                            if(did.equals(devId)){
                                this.cameraMate.online = CameraMate.DEV_DISCONNECT;
                                ipCamManager.disConnect(devId);
                                if(this.cameraMate!=null){
                                    if(ipCamManager.getP2pApi(devId) != null){
                                        ipCamManager.removeApi(devId);
                                    }
                                    if(OWN.own().getCameras().size()>0){
                                        OWN.own().getCameras().remove(this.cameraMate);
                                    }
                                    this.cameraMate = null;
                                }
                            }else{
                                finalCameraMate.online = CameraMate.DEV_CONNECTING;
                                byte[] pw = finalCameraMate.pw.getBytes();

                                byte[] request = IoCtrl.CryptoHelper.buildPlainRequest(pw,OWN.own().getUserID());

                                CMD_Head head = new CMD_Head(did, 0, 16, request);
                                ipCamManager.sendCmd(head);
                            }
                            break;
                        case 1:
                            finalCameraMate.online = CameraMate.DEV_CONNECTING;
                            break;
                        case 2:
                            finalCameraMate.online = CameraMate.DEV_CONNECTED;

                            ipCamManager.getConnMode(did);

                            byte[] pw = finalCameraMate.pw.getBytes();
                            byte secrets = (byte) 0x3f;

                            byte[] request = IoCtrl.CryptoHelper.encryptRequest(pw,secrets,OWN.own().getUserID());

                            CMD_Head head = new CMD_Head(did, 0, 16, request);
                            ipCamManager.sendCmd(head);
                            break;
                        case 3:
                            finalCameraMate.online =CameraMate.DEV_PWD_WRONG;
                            break;
                        default:
                            break;
                    }
                });
            }else {
                DebugLog.info("-----devid is null");
            }
        }

    }

    /**
     * Moves each command reply onto responseHandler with the first io-control type as msg.what, so
     * the type-16 login reply reaches case 16 there on the main thread.
     */
    @Override
    public void onCmdIn(P2p_Action_Response p2p_action_response) {
        if(p2p_action_response!=null) {
            DebugLog.info("-----onCmdIn");
            Ret_Cmd ret_cmdIn = p2p_action_response.ret_CmdIn;
            byte[] buffer = ret_cmdIn.data;
            int[] ioType = ret_cmdIn.ioCtrlType;
            String did = p2p_action_response.did;
            Bundle b = new Bundle();
            b.putString("did", did);
            b.putByteArray("resp",buffer);
            Message msg = responseHandler.obtainMessage();
            msg.what = ioType[0];
            msg.setData(b);
            responseHandler.sendMessage(msg);
        }
    }

    @Override
    public void onVideo(P2p_Action_Response p2p_action_response) {

    }

    @Override
    public void onCmdOut(P2p_Action_Response p2p_action_response) {

    }


    /**
     * Interprets login replies. Byte 0 equal to 0 means accepted: capability flags are read from
     * bytes 8 and 11, and for the pending device the add-device form is posted, with its reply
     * going to httpHandler. Any other byte 0 marks the device as over the limit (3) or wrong
     * password, and the pending device is disconnected and discarded. Messages with an empty id,
     * or arriving while devId is empty, are ignored.
     */
    private Handler responseHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle b = msg.getData();
            byte[] buffer = b.getByteArray("resp");
            String did = b.getString("did");
            if(TextUtils.isEmpty(did))
                return;
            if(TextUtils.isEmpty(devId)){
                return;
            }
            try {
                CameraMate cameraMate=null;
                if(devId.equals(did)){
                    cameraMate = WifiConfigSetActivity.this.cameraMate;
                }else {
                    cameraMate = OWN.own().getHost(did);
                }
                if(cameraMate==null){
                    return;
                }
                switch (msg.what) {
                    case 16:
                           if(buffer[0]==0)
                           {
                               cameraMate.online = CameraMate.DEV_CONNECTED;

                               if ((int)buffer[11]==1)
                               {
                                   cameraMate.isSupportMonthFlag = true;
                               }

                               // Byte 8 is a bitmask: 0x01 plan, 0x02 reset, 0x04 ruler view, 0x08
                               // cloud record, 0x10 LED time, 0x20 LED view, 0x40 push. For
                               // example, 0x45 sets plan, ruler view and push and leaves LED view
                               // false. The first five only ever switch a flag on, while the last
                               // two assign it either way.
                               if (((int) buffer[8] & 0x01) == 1)
                                   cameraMate.isSupportPlanFlag = true;
                               if (((int) buffer[8] & 0x02) == 2)
                                   cameraMate.isResetFlag = true;
                               if (((int) buffer[8] & 0x04) == 4)
                                   cameraMate.isRulerViewFlag = true;
                               if (((int) buffer[8] & 0x08) == 8)
                                   cameraMate.isCloudRecordFlag = true;
                               if (((int) buffer[8] & 0x10) == 16)
                                   cameraMate.isLEDTime = true;
                               cameraMate.isLEDView = ((int) buffer[8] & 0x20) == 32;
                               cameraMate.isMobPush = ((int) buffer[8] & 0x40) == 64;

                        // Only the newly found device is registered here; a known host that logs
                        // in just gets its flags updated.
                        if(did.equals(devId)){
                        String deviceName = ActivityChecker.encode("IPCAM");//设备昵称
                        String deviceID = ActivityChecker.encode(devId);//设备ID
                        String devicepwd = ActivityChecker.encode("123");//设备密码
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("utoken", Prefs.getString3("token", ""));
                        params.put("did", AesCipher.encryptSecondary(deviceID));
                        params.put("name", deviceName);
                        params.put("pwd",AesCipher.encryptSecondary(devicepwd));
                        params.put("type", "03");
                        params.put("brand", "1");

                        Map<String, String> params_pre = new HashMap<String, String>();
                        params_pre.put("url", mBaseURL + "/device/addDev2.html");

                        new FormPostTask(httpHandler, ADD_DEVICE).execute(params_pre, params);
                                }
                       }
                           else {
                               if(buffer[0]==3)
                                   cameraMate.online = CameraMate.DEV_OVER_NUMBER;
                               else
                                   cameraMate.online = CameraMate.DEV_PWD_WRONG;
                               if(did.equals(devId)&&WifiConfigSetActivity.this.cameraMate!=null){
                               if(ipCamManager.getP2pApi(devId) != null){
                                   ipCamManager.disConnect(devId);
                                   ipCamManager.removeApi(devId);
                               }
                               if(OWN.own().getCameras().size()>0){
                                   OWN.own().getCameras().remove(WifiConfigSetActivity.this.cameraMate);
                               }
                               WifiConfigSetActivity.this.cameraMate = null;
                           }

                           }
                        break;
                    default:
                        break;
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    };

    //----------------------添加设备type 添加设备--------------//
    private final static int ADD_DEVICE = 1;
    /**
     * Request codes given to FormPostTask so httpHandler can tell replies apart; only ADD_DEVICE
     * replies are acted on.
     */
    private final static int Modify_DEVICE_PWD =2;

    /**
     * Base prefix joined to the device endpoint paths for the add and password-update requests.
     */
    String mBaseURL = "https://account.example";
    /**
     * Handles form-post replies on the main thread. A null body or one Gson cannot parse means
     * failure. Status "0" stores the device, publishes it, starts the push mapping and returns the
     * result. Any other status discards the pending device and shows a message chosen by the
     * status code.
     */
    private Handler httpHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if(msg.what==ADD_DEVICE) {
                // A null object means the request itself failed, so the pending device is
                // disconnected and removed before the toast.
                if(msg.obj == null) {
                    if(WifiConfigSetActivity.this.cameraMate!=null){
                       if(ipCamManager.getP2pApi(devId) != null){
                           ipCamManager.disConnect(devId);
                           ipCamManager.removeApi(devId);
                       }
                       if(OWN.own().getCameras()!=null&&OWN.own().getCameras().size()>0){
                           OWN.own().getCameras().remove(WifiConfigSetActivity.this.cameraMate);
                       }
                       WifiConfigSetActivity.this.cameraMate = null;
                   }
                    IoCtrl.showToast(WifiConfigSetActivity.this,getString(R.string.http_request_failed));
                    return;
                }
                Gson gson = new Gson();
        Map<String, String> data = null;
        GsonResultBean<Map<String, String>> set;
        try {
            set = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<Map<String, String>>>() {
            }.getType());
        } catch (JsonParseException e) {
            set = null;
        }
        if (set == null) {
            IoCtrl.showToast(WifiConfigSetActivity.this, getString(R.string.http_request_failed));
            return;
        }

        data = set.getData();
        //返回状态: 0成功; -1平台错误; -2 did不合法; -3设备名称不合法; -4设备密码不合法; -5已经添加过; -6用户没有登录; -7 utoken过期或者非法
        String status = set.getStatus();

        if ("0".equals(status)) {
            try {
                // The database row id becomes the pending CameraMate's id before it joins the
                // global camera list.
                long rowID = Device.onAdd(devId, "123", false, "03", "IPCAM", 0, false);
                if (WifiConfigSetActivity.this.cameraMate != null) {
                    WifiConfigSetActivity.this.cameraMate.id = (int) rowID;
                    OWN.own().getCameras().add(WifiConfigSetActivity.this.cameraMate);
                }
                // Both flags are set here so the countdown stops at its next tick, skips its
                // failure toast, and the sender and receiver loops end.
                deviceAdded = true;
                finished = true;
                // The mapping request is skipped for devices in AP mode; its reply goes to
                // MappingCallback.
                if(WifiConfigSetActivity.this.cameraMate != null && !WifiConfigSetActivity.this.cameraMate.isApMode) {
                    new MappingRequest(WifiConfigSetActivity.this, WifiConfigSetActivity.this.cameraMate, new MappingCallback(WifiConfigSetActivity.this, WifiConfigSetActivity.this.cameraMate));
                }
                Prefs.putInt(devId + "_switch", 1);//设置云回看云视频开关，默认为开

                String shareUserId = "";
                int shareId = 0;
                String cloudstatus = "";
                String bucketName = "";
                String cloudswitch = "";
                // The server data is optional; when it is missing the result carries empty strings
                // and share id 0.
                if (data != null && data.size() > 0) {

                    shareUserId = data.get("deviceId");
                    shareId = Integer.parseInt(data.get("shareId"));
                    cloudstatus = data.get("suitState");
                    bucketName = data.get("bucketName");
                    cloudswitch = data.get("recordSwitch");
                    // The entry found here is the one just added for devId, and its share and AP
                    // flags are cleared.
                    CameraMate cameraMate = OWN.own().getHost(devId);
                    if (cameraMate != null) {

                        cameraMate.isShareDevice = false;
                        cameraMate.isApMode = false;

                    }
                }

                returnResult(rowID, devId, "123" , "IPCAM", "03", shareUserId, shareId, cloudstatus, bucketName, cloudswitch);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }else{
            // Every rejected status first drops the pending device so it is not left connected or
            // listed.
            if(WifiConfigSetActivity.this.cameraMate!=null){
                if(ipCamManager.getP2pApi(devId) != null){
                    ipCamManager.disConnect(devId);
                    ipCamManager.removeApi(devId);
                }
                if(OWN.own().getCameras()!=null&&OWN.own().getCameras().size()>0){
                    OWN.own().getCameras().remove(WifiConfigSetActivity.this.cameraMate);
                }
                WifiConfigSetActivity.this.cameraMate = null;
            }
            if ("-1".equals(status)) {
                IoCtrl.showToast(WifiConfigSetActivity.this, getString(R.string.platform_error));
            } else if ("-2".equals(status)) {
                IoCtrl.showToast(WifiConfigSetActivity.this, getString(R.string.did_invalid));
            } else if ("-3".equals(status)) {
                IoCtrl.showToast(WifiConfigSetActivity.this, getString(R.string.device_name_invalid));
            } else if ("-4".equals(status)) {
                IoCtrl.showToast(WifiConfigSetActivity.this, getString(R.string.device_password_invalid));
            } else if ("-5".equals(status)) {
                // Dialogs are shown only while the activity is alive; -5 just explains, while -7
                // also broadcasts a disconnect event and sends the user to the login screen once
                // the dialog is dismissed.
                if (!isDestroyed()) {
                    SingleButtonDialog dialog = SingleButtonDialog.getInstance();
                    dialog.show(WifiConfigSetActivity.this, getString(R.string.dialog_hint), getString(R.string.is_added), getString(R.string.recode_setting_off)
                            , view -> dismissDialog(dialog, view));
                }
            } else if ("-6".equals(status)) {
                IoCtrl.showToast(WifiConfigSetActivity.this, getString(R.string.not_login));
            } else if ("-7".equals(status)) {//token过期，重新登录
                if (!isDestroyed()) {
                    EventBusHolder.get(WifiConfigSetActivity.this).post(new Opera.CameraDisConnect());
                    SingleButtonDialog dialog = SingleButtonDialog.getInstance();
                    dialog.show(WifiConfigSetActivity.this, getString(R.string.dialog_hint), getString(R.string.the_token_overdue_invalid), getString(R.string.recode_setting_off)
                            , view -> dismissAndNavigate(dialog, view));
                }

                    }
                }
            }
        }


    };

    /**
     * The clicked view is not used; the button only closes the dialog.
     */
    private static void dismissDialog(SingleButtonDialog dialog, View view) {
        dialog.dismiss();
    }
     /**
      * Closes the dialog, then opens the login screen through ViewUtil.
      */
     private void dismissAndNavigate(SingleButtonDialog dialog, View view) {
        dialog.dismiss();
        ViewUtil.goLogin(WifiConfigSetActivity.this);
    }

    /**
     * 更新设备密码
     * @param cameraMate
     */
    private void updateDevicePassword(CameraMate cameraMate){
        // Sends the device id and its current password, each passed through
        // AesCipher.encryptSecondary, to the password-edit endpoint. The reply is tagged
        // Modify_DEVICE_PWD and arrives at httpHandler, which does not act on that code.
        Map<String, String> params = new HashMap<String, String>();
        params.put("utoken", Prefs.getString3("token", ""));
        params.put("did",AesCipher.encryptSecondary(cameraMate.did));
        params.put("pwd", AesCipher.encryptSecondary(cameraMate.pw));

        Map<String, String> params_pre = new HashMap<String, String>();
        params_pre.put("url", mBaseURL+"/device/editDevPwd.html");

        new FormPostTask(httpHandler, Modify_DEVICE_PWD).execute(params_pre, params);
    }

    /**
     * Receives the result of the mapping request made after a successful add and stores which
     * mapping id belongs to the device. The activity field is used only to skip toasts once that
     * activity is destroyed.
     */
    public class MappingCallback extends EmptyListener {

        private Activity activity;
        private CameraMate cameraMate;

        @Override
        public void onResponse(Object response) {
            handleResponse((ToMap) response);
        }

        public MappingCallback(Activity activity, CameraMate cameraMate) {
            this.activity = activity;
            this.cameraMate = cameraMate;
        }


        /**
         * Push-capable devices expect status "200", save the mapping with flag true and set the
         * push alias when one is returned; other devices expect status "0" and save with false. In
         * both cases every stored mapping for the device whose id differs from the returned mid is
         * marked deleted, saved and sent to UnMappingNet before the new one is saved. A failure
         * shows the server's message field (message or result).
         */
        public void handleResponse(ToMap mapping) {
            if (cameraMate.isMobPush) {
                if ("200".equals(mapping.status)) {
                    if (!StrUtils.isBlank(mapping.mid)) {
                        for (Mapping item : Mapping.onDeviceList(cameraMate.did)) {
                            if (!mapping.mid.equals(item.getMapping())) {
                                item.setDelete(true);
                                item.save();
                                new UnMappingNet(item);
                            }
                        }
                        Mapping.onSave(cameraMate.did, mapping.mid, true);
                    }
                    if (!StrUtils.isBlank(mapping.alias)) {
                        MobPush.setAlias(mapping.alias);
                    }
                } else {
                    if (!activity.isDestroyed()) {
                        IoCtrl.showToast(WifiConfigSetActivity.this, mapping.message);
                    }
                }

            } else {
                if ("0".equals(mapping.status)) {
                    if (!StrUtils.isBlank(mapping.mid)) {
                        for (Mapping item : Mapping.onDeviceList(cameraMate.did)) {
                            if (!mapping.mid.equals(item.getMapping())) {
                                item.setDelete(true);
                                item.save();
                                new UnMappingNet(item);
                            }
                        }
                        Mapping.onSave(cameraMate.did, mapping.mid, false);
                    }
                } else {
                    if (!activity.isDestroyed()) {
                        IoCtrl.showToast(WifiConfigSetActivity.this, mapping.result);
                    }
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (!activity.isDestroyed()) {
                IoCtrl.showToast(WifiConfigSetActivity.this, getString(R.string.sys_err));
            }
        }
    }


    ///===================================初始化标题控件===========
    private void initTitleView(){
        // The title bar's back control goes through exitPage, the same teardown as the back key.
        TitleView titleView = (TitleView) findViewById(R.id.acWifiConfigSetTitle);
        titleView.setTitleRes(R.string.wifi_ap_mode);
        titleView.setBackClickListener(view -> onTitleClick(view));
    }
    private void onTitleClick(View view){
      exitPage();
    }

    /**
     * Leaves the page from any state. A pending device is disconnected, its P2P API removed and it
     * is taken out of the camera list. If the work was still running, the flags are set first so
     * the timer and both threads stop, then the track is stopped and released under audioLock. The
     * socket is closed to unblock a waiting receive before the activity finishes. After a success
     * finished is already true, so the audio branch is skipped.
     */
    private void exitPage(){
        if(WifiConfigSetActivity.this.cameraMate!=null){
            if(ipCamManager.getP2pApi(devId) != null){
                ipCamManager.disConnect(devId);
                ipCamManager.removeApi(devId);
            }
            if(OWN.own().getCameras().size()>0){
                OWN.own().getCameras().remove(WifiConfigSetActivity.this.cameraMate);
            }
            WifiConfigSetActivity.this.cameraMate = null;
        }
        if(!finished) {
            deviceAdded = true;
            finished = true;
            audioLock.lock();
            if (audioTrack != null) {
                audioTrack.stop();
                audioTrack.release();
                audioTrack = null;
            }
            audioLock.unlock();
        }
        if(udpSocket!=null) {//关闭socket
            udpSocket.close();
            udpSocket = null;
        }
        finish();
    }
    /**
     * Packs the device fields under the keys the caller reads, sets RESULT_OK and finishes. The id
     * is -1 when a known device was reused, and the row id otherwise.
     */
    private void returnResult(long id, String did, String pwd, String name,String dev_type,String remoteid,int shareUserId,String cloudstatus,String bucketName,String cloudSwitch)
    {
        Bundle b = new Bundle();
        b.putLong("db_id",id);
        b.putString("did",did);
        b.putString("dev_name",name);
        b.putString("dev_pwd",pwd);
        b.putString("type",dev_type);
        b.putString("remoteid",remoteid);
        b.putInt("shareId",shareUserId);
        b.putString("suitState",cloudstatus);
        b.putString("bucketName",bucketName);
        b.putString("cloudswitch",cloudSwitch);
        Intent intent = new Intent();

        intent.putExtras(b);
        setResult(RESULT_OK,intent);
        // A pending Wi-Fi record held by the global state gets onMap called and is then cleared,
        // so it is handled only once.
        Wifi wifi = OWN.own().wifi;
        if (wifi != null) {
            wifi.onMap();
            OWN.own().wifi = null;
        }
        finish();
    }

}
