/*
 * Runs the last step of adding a camera set up in AP mode: it shows a 90-second countdown with two
 * wave animations while it waits for the camera to connect and answer a password query. Control
 * runs from the IpCamManager callbacks registered in onResume, through onConnect, which sends the
 * query once the camera reaches state 2. The reply goes via onCmdIn to cmdHandler, which reads the
 * capability bytes and then either posts an add request whose reply lands in resultHandler, or
 * posts a password update and finishes at once. The flags deviceAdded and configDone are shared by
 * the countdown and both handlers. Leaving by timeout or by the back dialog drops a camera whose
 * id is still -1.
 */
package com.misavan.hapseemate.ac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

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
import com.king.view.circleprogressview.CircleProgressView;
import com.mob.pushsdk.MobPush;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.MessageDialog;
import com.misavan.hapseemate.ui.dialog.common.SingleButtonDialog;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder;
import com.misavan.own.app.OWN;
import com.misavan.own.app.Opera;
import com.misavan.own.net2.FormPostTask;
import com.misavan.own.net.MappingRequest;
import com.misavan.own.net.UnMappingNet;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.ActivityChecker;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.StrUtils;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.db.Mapping;
import com.misavan.own.md.db.Wifi;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.net.ToMap;
import com.misavan.own.md.old.GsonResultBean;
import com.misavan.own.boot.EmptyListener;
import com.misavan.own.net2.AesCipher;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AP连接设置
 */


public class ApConnectSetActivity extends AppCompatActivity implements IpCamInterFace {

    /**
     * Progress ring: each tick sets its progress to elapsedSeconds and its label to the seconds
     * left.
     */
    private CircleProgressView progressView;

    private ImageView waveView, waveView2;
    private AnimationDrawable waveAnimation, waveAnimation2;

    /**
     * Created while the activity is constructed on the main thread, so the countdown Runnable
     * always runs on the main thread.
     */
    private Handler timerHandler = new Handler();

    /**
     * Counts ticks since the countdown started; it is raised after each check, so the label shows
     * 90 first and 0 last.
     */
    private int elapsedSeconds = 0;

    /**
     * Countdown limit in seconds, set again in onCreate.
     */
    private int timeoutSeconds = 90;

    /**
     * Set true once the add or password path completes; the timeout dialog returns early while it
     * is true.
     */
    private boolean deviceAdded = false;

    /**
     * Device id taken from the "_did" extra; it is the key for OWN.own().getHost in every
     * callback.
     */
    private String deviceId = null;
    private IpCamManager camManager = null;
    /**
     * Connection mode read from the manager when the camera reaches connect state 2.
     */
    private int connMode = 0;

    /**
     * When true, the next countdown tick stops rescheduling itself.
     */
    private boolean configDone = false;

    /**
     * Camera for which the add request was last posted to the server.
     */
    private CameraMate pendingHost;

    // 服务器请求的消息类型
    private final int MSG_EDIT_PWD = 2;
    /**
     * Request codes handed to FormPostTask along with resultHandler; resultHandler switches on
     * msg.what.
     */
    private final int MSG_ADD_DEVICE = 1;

    /**
     * Needs an intent whose extras hold "_did", because getExtras() is dereferenced directly. The
     * flags and the limit are reset before the countdown is posted, so a reused instance starts
     * from a clean state.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ap_connect_set);
        progressView = findViewById(R.id.cpv);
        //初始化设备id
        deviceId = getIntent().getExtras().getString("_did");

        initTitleBar();

        // 初始化布局和动画
        waveView = findViewById(R.id.anni_wave);
        waveView2 = findViewById(R.id.anni_wave2);
        // The casts need both drawables to be animation lists; they are set as view backgrounds
        // before start() so that the frames are visible.
        waveAnimation = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_voice_config);
        waveAnimation2 = (AnimationDrawable) getResources().getDrawable(R.drawable.animation_voice_config2);
        waveView.setBackground(waveAnimation);
        waveView2.setBackground(waveAnimation2);
        waveAnimation.start();
        waveAnimation2.start();

        //重置添加状态
        deviceAdded = false;
        configDone = false;
        timeoutSeconds = 90;

        //获取IpCamManager
        camManager = IpCamManager.getInstance();
        // With no manager the activity finishes before the countdown is posted, so no timer or
        // callbacks exist.
        if (camManager == null) {
            finish();
            return;
        }
        //开启倒计时
        timerHandler.postDelayed(new Runnable() {
            // One tick per second. Tick 0 shows "90" and reschedules; at elapsedSeconds 90 it
            // shows "0" and reschedules; at 91 the check fails and the timeout dialog is
            // requested, so the run lasts about 91 seconds. A configDone set by the handlers ends
            // it at the next tick instead.
            @Override
            public void run() {
                //处理进度条和倒计时
                progressView.setProgress(elapsedSeconds);

                // The bound is inclusive (<=), which is why a label of 0 is still shown before the
                // loop stops.
                if (elapsedSeconds <= timeoutSeconds && !configDone) {
                    progressView.setLabelText("" + (timeoutSeconds - elapsedSeconds));
                    timerHandler.postDelayed(this, 1000);
                } else {
                    // Clears any pending copy of this Runnable so the timeout path runs only once;
                    // runOnUiThread runs the dialog at once, because this code is already on the
                    // main thread.
                    timerHandler.removeCallbacks(this);
                    //超时弹框
                    runOnUiThread(() -> showTimeoutDialog());
                }

                // The increment comes after the check and the label, so the next tick reads the
                // new value.
                elapsedSeconds++;
            }

            // Returns when the device was already added, since success also stops the loop and
            // reaches this path; the isDestroyed guard stops a dialog from being shown on a dead
            // window.
            private void showTimeoutDialog() {

                if (deviceAdded) {
                    return;
                }

                if (!isDestroyed()) {
                    final SingleButtonDialog dialog = SingleButtonDialog.getInstance();
                            dialog.show(ApConnectSetActivity.this,
                                    getText(R.string.dialog_hint).toString(),
                                getText(R.string.AP_Configured_fail).toString(),
                                    getText(R.string.recode_setting_off).toString(),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();

                                            //当没有添加成功,直接删除集合中当前摄像头,再返回上级页面
                                            CameraMate host = OWN.own().getHost(deviceId);

                                            // Only a camera whose id is still -1 is disconnected,
                                            // dropped from the manager and removed from the shared
                                            // list; cameras with a stored id stay.
                                            if (host != null && host.id == -1) {
                                                camManager.disConnect(deviceId);
                                                camManager.removeApi(deviceId);
                                                OWN.own().getCameras().remove(host);
                                            }

                                            // RESULT_OK with no intent, so the caller gets no
                                            // device extras on this path.
                                            ApConnectSetActivity.this.setResult(RESULT_OK, null);

                                            ApConnectSetActivity.this.finish();
                                        }
                                    });

                }
            }
        }, 0);

    }

    // 服务器请求回调
    private Handler resultHandler = new Handler() {
        // Handles replies from FormPostTask. For MSG_ADD_DEVICE, msg.obj holds the JSON body,
        // which is parsed into GsonResultBean with a map payload; a null body or a parse error
        // shows the request-failed toast.
        @Override
        public void handleMessage(@NonNull Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case MSG_ADD_DEVICE: {
                    //http请求成功，获取的json
                    if (msg.obj != null) {
                        Gson gson = new Gson();
                        // The anonymous TypeToken keeps the generic Map<String, String> type,
                        // which Gson needs to fill the data map.
                        Type type = new TypeToken<GsonResultBean<Map<String, String>>>() {
                        }.getType();

                        GsonResultBean<Map<String, String>> result;
                        try {
                            result = gson.fromJson(msg.obj.toString(), type);
                        } catch (JsonParseException e) {
                            result = null;
                        }
                        if (result == null) {
                            IoCtrl.showToast(ApConnectSetActivity.this, getString(R.string.http_request_failed));
                            break;
                        }
                        Map<String, String> dataMap = result.getData();
                        String status = result.getStatus();

                        // "0" means the add succeeded; each negative status code shows its own
                        // toast or dialog and leaves the countdown running.
                        if ("0".equals(status)) {
                            /**** 添加设备成功 ****/
                            try {
                                CameraMate host = OWN.own().getHost(deviceId);

                                if (host != null) {

                                    // Only a camera with id <= 0 or id 99999999 gets a database
                                    // row. For id <= 0, a camera not in AP mode also starts a
                                    // MappingRequest, and "<did>_switch" is stored as 1.
                                    if (host.id <= 0 || host.id == 99999999) {
                                        if (host.id <= 0) {
                                            if (!host.isApMode) {
                                                new MappingRequest(ApConnectSetActivity.this, host, new MappingSyncCallback(ApConnectSetActivity.this, host));
                                            }
                                            Prefs.putInt(deviceId + "_switch", 1);
                                        }

                                        // Stores the same fixed password, type and name that
                                        // cmdHandler sent in the add request, then keeps the
                                        // returned row id.
                                        host.id = (int) Device.onAdd(deviceId, "123", false, "03", "IPCAM", 0, false);
                                        // 保存旧设备列表
                                        Prefs.putString("olddevlist", buildOldDeviceList());
                                    }

                                    // Integer.parseInt throws if "shareId" or "recordSwitch" is
                                    // missing or not numeric; the catch below then only prints the
                                    // trace, so the flags are never set and the countdown keeps
                                    // running.
                                    if (dataMap != null && dataMap.size() > 0) {
                                        host.remoteId = dataMap.get("deviceId");
                                        host.shareDeviceId = Integer.parseInt(dataMap.get("shareId"));
                                        host.cloudstatus = dataMap.get("suitState");
                                        host.bucketName = dataMap.get("bucketName");
                                        host.cloudSwitch = Integer.parseInt(dataMap.get("recordSwitch"));
                                    }
                                    host.isShareDevice = false;

                                } else { //添加设备网络请求成功，但读取设备信息失败
                                    // Even with the camera gone from the list, the flags are still
                                    // set and the activity finishes with the fixed values.
                                    IoCtrl.showToast(ApConnectSetActivity.this, getString(R.string.add_fail));
                                }

                                // Both flags are set before finishing, so the countdown stops and
                                // the timeout dialog stays silent.
                                deviceAdded = true;
                                configDone = true;
                                finishWithResult(deviceId,"123", "IPCAM", "03");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if ("-1".equals(status)) {
                            IoCtrl.showToast(ApConnectSetActivity.this, getString(R.string.platform_error));
                        } else if ("-2".equals(status)) {
                            IoCtrl.showToast(ApConnectSetActivity.this, getString(R.string.did_invalid));
                        } else if ("-3".equals(status)) {
                            IoCtrl.showToast(ApConnectSetActivity.this, getString(R.string.device_name_invalid));
                        } else if ("-4".equals(status)) {
                            IoCtrl.showToast(ApConnectSetActivity.this, getString(R.string.device_password_invalid));
                        } else if ("-5".equals(status)) {
                            //设备已经存在
                            final SingleButtonDialog dialog = SingleButtonDialog.getInstance();
                            // Status "-5" shows a dialog that only dismisses itself; the activity
                            // stays open and waits.
                            dialog.show(ApConnectSetActivity.this,
                                    getString(R.string.dialog_hint),
                                    getString(R.string.is_added),
                                    getString(R.string.recode_setting_off),
                                    new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            dialog.dismiss();
                                        }
                                    });

                        } else if ("-6".equals(status)) { //用户未登录
                            IoCtrl.showToast(ApConnectSetActivity.this, getString(R.string.not_login));
                        } else if ("-7".equals(status)) { //token过期,发广播关闭用户界面的所有摄像头
                            // Status "-7" first posts a camera disconnect event and then, on OK,
                            // passes the activity to ViewUtil.onTokenInvalid.
                            EventBusHolder.with(ApConnectSetActivity.this).post(new Opera.CameraDisConnect());

                            SingleButtonDialog dialog = SingleButtonDialog.getInstance();
                            dialog.show(ApConnectSetActivity.this, getString(R.string.dialog_hint), getString(R.string.the_token_overdue_invalid), getString(R.string.recode_setting_off),
                                    view -> {
                                        dialog.dismiss();
                                        ViewUtil.onTokenInvalid(ApConnectSetActivity.this);
                                    });
                        }
                    } else { //http请求失败
                        // A null msg.obj is treated as a failed request.
                        IoCtrl.showToast(ApConnectSetActivity.this, getString(R.string.http_request_failed));
                    }
                }
                break;
            }
        }
    };
    /**
     * Built in an instance initializer, so the Handler is tied to the main looper; onCmdIn queues
     * every camera reply here.
     */
    private Handler cmdHandler;

    {
        // 处理摄像头返回的命令数据
        cmdHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Each message carries the device id under "did" and the raw reply bytes under
                // "resp", as onCmdIn packs them.
                Bundle bundle = msg.getData();
                byte[] data = bundle.getByteArray("resp");
                String did = bundle.getString("did");
                CameraMate host = OWN.own().getHost(did);

                // Replies from cameras that are not in the shared list are dropped.
                if (host == null) {
                    return;
                }

                switch (msg.what) {
                    case 16: {
                        // 查询设备密码
                        if (data == null || data.length == 0) {
                            break;
                        }
                        // The first byte is the result: 0x00 marks the camera connected, 0x03 sets
                        // DEV_OVER_NUMBER, and any other value sets DEV_PWD_WRONG.
                        if (data[0] == 0x00) {
                            // 查询成功则设置设备在线
                            host.online = CameraMate.DEV_CONNECTED;
                            // The length check keeps short replies from reading past the array;
                            // byte 11 equal to 1 sets the month flag.
                            if (data.length > 11 && data[11] == 1) {
                                host.isSupportMonthFlag = true;
                            }
                            // [8]能力集，按位解析
                            byte caps = data.length > 8 ? data[8] : 0;
                            // Byte 8 is read bit by bit, with 0 used for replies of 8 bytes or
                            // fewer. For example, caps 0x29 (0x20|0x08|0x01) sets the plan,
                            // cloud-record and LED-view flags. Bits 0x01 to 0x10 are only ever set
                            // to true here, while 0x20 and 0x40 are assigned either way.
                            if ((caps & 0x01) == 0x01) {
                                host.isSupportPlanFlag = true;
                            }
                            if ((caps & 0x02) == 0x02) {
                                host.isResetFlag = true;
                            }
                            if ((caps & 0x04) == 0x04) {
                                host.isRulerViewFlag = true;
                            }
                            if ((caps & 0x08) == 0x08) {
                                host.isCloudRecordFlag = true;
                            }
                            if ((caps & 0x10) == 0x10) {
                                host.isLEDTime = true;
                            }
                            host.isLEDView = (caps & 0x20) == 0x20;
                            host.isMobPush = (caps & 0x40) == 0x40;

                            //如果did与本地建立连接的摄像头did一致，处理添加或修改密码
                            if (did.equals(deviceId)) {
                                // isApMode is checked before remoteId, so remoteId is compared
                                // with "-1" only for AP-mode cameras; every camera outside this
                                // condition goes down the password-update path.
                                if(host.isShareDevice||host.id==99999999
                                        || (host.isApMode&&host.remoteId.equals("-1"))) {
                                    //如果是分享的设备或旧设备或AP配网且未在服务器注册，则向服务器添加设备，不再进行修改密码操作
                                    pendingHost = host;
                                    // The name, id and password are fixed values run through
                                    // ActivityChecker.encode; the id and password are then also
                                    // run through AesCipher.encryptSecondary, and the token read
                                    // from preferences defaults to "".
                                    String mName = ActivityChecker.encode("IPCAM");
                                    String mDid = ActivityChecker.encode(deviceId);
                                    String mPwd = ActivityChecker.encode("123");

                                    Map<String, String> param = new HashMap<>();
                                    // 开始向服务器发送请求参数
                                    param.put("utoken", Prefs.getString3("token", ""));
                                    param.put("did", AesCipher.encryptSecondary(mDid));
                                    param.put("name", mName);
                                    param.put("pwd", AesCipher.encryptSecondary(mPwd));
                                    param.put("type", "03");
                                    param.put("brand", "1");

                                    Map<String, String> uMap = new HashMap<>();
                                    uMap.put("url", "https://cloud.example/device/addDev2.html");

                                    // The reply comes back on resultHandler as MSG_ADD_DEVICE,
                                    // which stores the device and calls finishWithResult.
                                    new FormPostTask(resultHandler, MSG_ADD_DEVICE).execute(uMap, param);
                                } else {
                                    // The update is only posted; the activity marks itself done
                                    // and finishes at once, without waiting for the server's
                                    // reply.
                                    updateDevicePassword(host);
                                    deviceAdded = true;
                                    configDone = true;

                                    // Returns the camera's own password, name and type, not the
                                    // fixed values used on the add path.
                                    finishWithResult(did, host.pw,host.name, host.dev_type);
                                }
                            }
                        } else if (data[0] == 0x03) {
                            host.online = CameraMate.DEV_OVER_NUMBER;
                        } else {
                            host.online = CameraMate.DEV_PWD_WRONG;
                        }

                    }
                    break;
                }
            }
        };
    }

    //调用修改密码接口
    private void updateDevicePassword(CameraMate host) {
        // Sends the token plus the encrypted id and current password; the reply is tagged
        // MSG_EDIT_PWD.
        Map<String, String> param = new HashMap<>();
        // 开始向服务器发送请求参数
        param.put("utoken", Prefs.getString3("token", ""));
        param.put("did", AesCipher.encryptSecondary(host.did));
        param.put("pwd", AesCipher.encryptSecondary(host.pw));
        Map<String, String> uMap = new HashMap<>();
        uMap.put("url", "https://cloud.example/device/editDevPwd.html");
        new FormPostTask(resultHandler, MSG_EDIT_PWD).execute(uMap, param);
    }

    /**
     * The activity registers itself as the manager's listener on every resume, so camera callbacks
     * reach onConnect and onCmdIn.
     */
    @Override
    protected void onResume() {
        super.onResume();
        camManager.setIpCamInterFace(this);
    }

    /**
     * 获取旧设备列表（did、pwd、name）的JSON字符串，出错时返回空字符串
     */
    private String buildOldDeviceList() {
        // Collects only cameras whose id is 99999999, as did/pwd/name objects. Two such cameras
        // give a two-element array, and none gives "[]".
        JSONArray listJsonArray = new JSONArray();
        String oldStr = "";
        try {
            List<CameraMate> list = OWN.own().getCameras();
            for (CameraMate mate : list) {
                if (mate.id == 99999999) {
                    JSONObject oldDevJsonObject = new JSONObject();
                    oldDevJsonObject.put("did", mate.did);
                    oldDevJsonObject.put("pwd", mate.pw);
                    oldDevJsonObject.put("name", mate.name);
                    listJsonArray.put(oldDevJsonObject);
                }
            }
            oldStr = listJsonArray.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return oldStr;
    }


    /**
     * title栏
     */
    private void initTitleBar() {
        // The title back button leads to the same exit dialog as the hardware back key.
        TitleView titleView = findViewById(R.id.acApConnectSetTitle);

        titleView.setTitleRes(R.string.wifi_ap_mode);
        titleView.setBackClickListener(this::onTitleBackClick);
    }

    /**
     * title back 被点击
     */
    private void onTitleBackClick(View widget) {
        showExitDialog();
    }

    /**
     * The volume keys change the music stream and show the system volume UI. Back opens the exit
     * dialog, and every key returns true, so the default back handling never finishes the
     * activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //调节系统音量控制
        AudioManager mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                break;
            case KeyEvent.KEYCODE_BACK: // 返回
                showExitDialog();
                return true;
        }
        return true;
    }

    // 点击返回时弹出框
    private void showExitDialog() {
        // Cancel only closes the dialog; OK runs cancelAndExit.
        MessageDialog dialog = new MessageDialog();
        dialog.showMessage(ApConnectSetActivity.this,
                getText(R.string.dialog_hint).toString(),
                getString(R.string.AP_Configuring2),//AP配网未完成
                getText(R.string.cancel).toString(),
                getText(R.string.ok).toString(),
                view -> dismissExitDialog(dialog, view),
                view -> cancelAndExit(dialog, view));
    }

    /**
     * Static because it only closes the dialog it is given.
     */
    private static void dismissExitDialog(MessageDialog dialog, View view) {
        dialog.dismiss();
    }

    /**
     * Does the same cleanup as the timeout dialog: a camera whose id is still -1 is removed, then
     * the activity finishes with RESULT_OK and no data.
     */
    private void cancelAndExit(MessageDialog dialog, View view) {
        dialog.dismiss();
        //当没有添加成功,直接删除集合中当前摄像头,再返回上级页面
        CameraMate host = OWN.own().getHost(deviceId);

        if (host != null && host.id == -1) {
            camManager.disConnect(deviceId);
            camManager.removeApi(deviceId);
            OWN.own().getCameras().remove(host);
        }

        ApConnectSetActivity.this.setResult(RESULT_OK, null);

        ApConnectSetActivity.this.finish();
    }

    //添加完成成功、返回数据
    private void finishWithResult(String did, String pwd, String name, String type) {
        // Looks the camera up by deviceId rather than the did argument and clears its AP-mode
        // flag, so later checks treat it as a normal camera.
        CameraMate host = OWN.own().getHost(deviceId);

        if (host != null) {
            host.isApMode = false;
        }

        Bundle bundle = new Bundle();
        // db_id is always 0; the other extras carry the values passed in.
        bundle.putLong("db_id", 0);
        bundle.putString("did", did);
        bundle.putString("dev_name", name);
        bundle.putString("dev_pwd", pwd);
        bundle.putString("type", type);


        Intent intent = new Intent();
        intent.putExtras(bundle);

        setResult(RESULT_OK, intent);

        // A pending Wifi object gets onMap() and is then cleared, so it is used once only.
        Wifi wifi = OWN.own().wifi;
        if (null != wifi) {
            wifi.onMap();
            OWN.own().wifi = null;
        }

        ApConnectSetActivity.this.finish();
    }

    //注册专用的回调类
    public class MappingSyncCallback extends EmptyListener {

        /**
         * Used only for isDestroyed checks before showing toasts.
         */
        private Activity activity;

        private CameraMate mate;

        /**
         * Holds the activity and the camera whose push mapping is being synced.
         */
        public MappingSyncCallback(Activity activity, CameraMate mate) {
            this.activity = activity;
            this.mate = mate;
        }

        /**
         * Casts the response to ToMap, so any other response type throws here.
         */
        @Override
        public void onResponse(Object response) {
            handleMappingResponse((ToMap) response);
        }

        /**
         * The success code depends on the camera's push flag: "200" when isMobPush is set, "0"
         * otherwise. On success with a non-blank mid, each stored mapping for the camera that
         * differs is marked deleted, saved and unmapped; for stored "a" and "b" with mid "b", only
         * "a" is dropped. The mid is then saved.
         */
        public void handleMappingResponse(ToMap response) {
            if (mate.isMobPush) {
                if ("200".equals(response.status)) {
                    if (!StrUtils.isBlank(response.mid)) {
                        List<Mapping> mlist = Mapping.onDeviceList(mate.did);
                        for (Mapping m : mlist) {
                            if (!response.mid.equals(m.getMapping())) {
                                m.setDelete(true);
                                m.save();
                                new UnMappingNet(m);
                            }
                        }
                        Mapping.onSave(mate.did, response.mid, true);
                    }
                    // Only the push branch sets an alias, and only when the response has a
                    // non-blank one.
                    if (!StrUtils.isBlank(response.alias)) {
                        MobPush.setAlias(response.alias);
                    }
                } else {
                    // The failure toasts use message in the push branch and result in the other
                    // branch.
                    if (!activity.isDestroyed()) {
                        IoCtrl.showToast(ApConnectSetActivity.this, response.message);
                    }
                }
            } else {
                if ("0".equals(response.status)) {
                    if (!StrUtils.isBlank(response.mid)) {
                        List<Mapping> mlist = Mapping.onDeviceList(mate.did);
                        for (Mapping m : mlist) {
                            if (!response.mid.equals(m.getMapping())) {
                                m.setDelete(true);
                                m.save();
                                new UnMappingNet(m);
                            }
                        }
                        Mapping.onSave(mate.did, response.mid, false);

                    }
                } else {
                    if (!activity.isDestroyed()) {
                        IoCtrl.showToast(ApConnectSetActivity.this, response.result);
                    }
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // Network errors show a generic system-error toast unless the activity is already
            // destroyed.
            if (!activity.isDestroyed()) {
                IoCtrl.showToast(ApConnectSetActivity.this, getString(R.string.sys_err));
            }
        }
    }

    //以下是监听摄像头返回数据的回调方法

    @Override
    public void onCmdOut(P2p_Action_Response p2p_action_response) {

    }

    /**
     * Connect states: 0 disconnected, 1 connecting, 2 connected, which sends the password query,
     * and 3 wrong password. The work is posted with runOnUiThread, so the camera state is changed
     * on the main thread.
     */
    @Override
    public void onConnect(P2p_Action_Response response) {
        if (response != null) {
            String did = response.did;
            Bundle bundle2 = new Bundle();
            bundle2.putString("did", did);
            bundle2.putByteArray("resp", null);

            runOnUiThread(() -> {
                CameraMate host = OWN.own().getHost(did);

                if (host == null) {
                    return;
                }

                switch (response.ret_Connect) {
                    case 0: {
                        host.online = CameraMate.DEV_DISCONNECT;
                    }
                    break;
                    case 1: {
                        host.online = CameraMate.DEV_CONNECTING;
                    }
                    break;
                    case 2: {
                        // The mode is read for deviceId, while the command below goes to the did
                        // in the callback.
                        connMode = camManager.getConnMode(deviceId);
                        // 获取设备密码
                        CMD_Head cmd = new CMD_Head(did, 0x00, 0x0010,
                                IoCtrl.CryptoHelper.buildPayload(host.pw.getBytes(), (byte) 0x3F, OWN.own().getUserID()));
                        // Command 0x0010 carries a payload built from the stored password, 0x3F
                        // and the user id; cmdHandler handles the same value as case 16.
                        camManager.sendCmd(cmd);
                    }
                    break;
                    case 3: {
                        host.online = CameraMate.DEV_PWD_WRONG;
                    }
                    break;
                }
            });

        }
    }

    /**
     * Replies with no ioCtrlType are dropped; otherwise the first type becomes msg.what on
     * cmdHandler, with the did and the data put in the bundle.
     */
    @Override
    public void onCmdIn(P2p_Action_Response response) {
        //收到摄像头的返回数据 返回码  以及消息
        if (response != null) {
            Ret_Cmd cmdInRet = response.ret_CmdIn;

            if (cmdInRet == null || cmdInRet.ioCtrlType == null || cmdInRet.ioCtrlType.length == 0) {
                return;
            }

            byte[] data = cmdInRet.data;
            int[] msg = cmdInRet.ioCtrlType;
            String did = response.did;
            Bundle bundle1 = new Bundle();
            bundle1.putString("did", did);
            bundle1.putByteArray("resp", data);

            // obtainMessage takes the message from the handler's pool, so its target is already
            // cmdHandler before it is sent.
            Message command = cmdHandler.obtainMessage();
            command.what = msg[0];
            command.setData(bundle1);
            cmdHandler.sendMessage(command);
        }
    }

    @Override
    public void onVideo(P2p_Action_Response p2p_action_response) {

    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> arrayList) {

    }
}
