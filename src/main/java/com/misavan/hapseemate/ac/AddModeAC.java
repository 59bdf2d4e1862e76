/*
 * Lets the user pick one of several ways to add a camera, then registers whatever camera the
 * chosen path returns. Each option starts a child activity with its own request code, and
 * onActivityResult turns the returned bundle into a CameraMate in the shared list from OWN.own(),
 * starts its P2P connection through IpCamManager, posts a list refresh and finishes. The scanner
 * path works differently: it decrypts the scanned text, parses it into Dev and posts a share
 * request with FormPostTask. The reply arrives on resultHandler, which stores the shared camera
 * and, for non-AP cameras, sends a MappingRequest whose answer ShareResponseListener uses to
 * reconcile stored push mappings. deviceDid, handleCamera and loadingDialog are set in the scanner
 * branch before the request is sent, and the handler reads them, so that order must hold.
 */
package com.misavan.hapseemate.ac;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.android.volley.VolleyError;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.mob.pushsdk.MobPush;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.MessageDialog;
import com.misavan.hapseemate.ui.dialog.common.SingleButtonDialog;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder;
import com.misavan.own.app.OWN;
import com.misavan.own.app.Opera;
import com.misavan.own.net.MappingRequest;
import com.misavan.own.net.UnMappingNet;
import com.misavan.own.net2.AesCipher;
import com.misavan.own.net2.FormPostTask;
import com.misavan.own.boot.EmptyListener;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.LocaleUtil;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.StrUtils;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.db.Mapping;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.net.Dev;
import com.misavan.own.md.net.ToMap;
import com.misavan.own.md.old.GsonResultBean;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each option layout registers this activity as its click listener, so onClick dispatches by view
 * id.
 */
public class AddModeAC extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout waveLayout;
    private RelativeLayout netLayout;
    private RelativeLayout apLayout;
    private RelativeLayout connectLayout;
    private RelativeLayout scanLayout;
    private RelativeLayout wifiQrLayout;
    /**
     * Assigned in onCreate; every onActivityResult branch calls it directly to init and connect
     * P2P sessions.
     */
    private IpCamManager mCamManager = null;
    private ImageView hotImage;
    /**
     * Did of the most recently scanned share QR code; the handler uses it to build Prefs keys and
     * to connect.
     */
    private String deviceDid;

    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to resume the
     * scanner.
     */
    private final int CAMERA_PERMISSION_REQUEST_CODE = 40;
    /**
     * Built from the scanned QR data before the share request; the handler later fills in its id
     * and shareDeviceId and adds it to the camera list.
     */
    private CameraMate handleCamera = null;
    /**
     * Shown while the share request is pending; dismissLoading closes it and clears the field.
     */
    private LoadingDialog loadingDialog = null;
    /**
     * Created as a field initializer on the main thread, so handleMessage also runs there. It
     * receives the FormPostTask reply, tagged with what == 1 as passed in shareDeviceByQrcode.
     */
    private Handler resultHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Messages with any other what value are ignored.
            if (msg.what == 1) {
                Object jsonStr = msg.obj;
                // A null obj means no reply body came back, which is reported as a network error
                // in the final else.
                if (jsonStr != null) {
                    String jsonStr1 = jsonStr.toString();
                    Log.i("", "obj = " + jsonStr1);
                    Gson gson = new Gson();
                    // The reply is read as GsonResultBean<Integer>; for status "0" its data is the
                    // share id stored on the camera.
                    GsonResultBean<Integer> bean = gson.fromJson(jsonStr1, new TypeToken<GsonResultBean<Integer>>() {
                    }.getType());
                    if (bean != null) {
                        // Status "0" means the share succeeded. The else-if chain below handles an
                        // expired token (-3), the share limit (-8), an expired QR code (-6) and an
                        // invalid QR code (-5), each with its own dialog.
                        if ("0".equals(bean.getStatus())) {
                            // Only cameras whose isApMode is false register a push mapping; the
                            // reply is handled by ShareResponseListener.
                            if (!handleCamera.isApMode) {
                                new MappingRequest(AddModeAC.this, handleCamera, new ShareResponseListener(AddModeAC.this, handleCamera));
                            }
                            // 添加默认值
                            Prefs.putInt(deviceDid + "recordduration", 3);
                            // 设备发送音添加默认值
                            Prefs.putInt(deviceDid + "_switch", 1);
                            Prefs.putInt(deviceDid + "_soundIndex", 0);
                            // Persists the camera and uses the returned row id as its in-memory
                            // id. isShareDevice is passed with its value at this point and is only
                            // set to true in memory afterwards.
                            long id = Device.onAdd(handleCamera.did, handleCamera.pw, handleCamera.isMobPush,
                                    "03", "IPCAM", handleCamera.access, handleCamera.isShareDevice);
                            handleCamera.id = (int) id;
                            handleCamera.shareDeviceId = bean.getData();
                            handleCamera.isShareDevice = true;
                            // Adding to the shared list makes the camera visible to every screen
                            // that reads OWN.own().getCameras().
                            OWN.own().getCameras().add(handleCamera);
                            IpCamManager mCamManager = IpCamManager.getInstance();
                            handleCamera.setPlatForm("");
                            // The P2P api for the did is initialised before connect, the same
                            // order the onActivityResult branches use.
                            mCamManager.initP2PApi(deviceDid);
                            mCamManager.connect(deviceDid, handleCamera.pw);
                            dismissLoading();
                            IoCtrl.showToast(AddModeAC.this, getString(R.string.add_success));
                            Bundle bundle = new Bundle();
                            bundle.putString("did", deviceDid);
                            Intent intent = new Intent();
                            intent.putExtras(bundle);
                            // Returns the new did to the caller under "did", with result code 0.
                            setResult(0, intent);
                            finish();
                        } else if ("-3".equals(bean.getStatus())) {
                            dismissLoading();
                            // For an expired token, listeners are told cameras are disconnected,
                            // and the dialog's button logs the user out.
                            EventBusHolder.getDefault(AddModeAC.this).post(new Opera.CameraDisConnect());
                            SingleButtonDialog singleButtonDialog1 = SingleButtonDialog.getInstance();
                            singleButtonDialog1.show(AddModeAC.this, getString(R.string.dialog_hint), getString(R.string.the_token_overdue_invalid), getString(R.string.recode_setting_off), v -> {
                                singleButtonDialog1.dismiss();
                                ViewUtil.logoutToLogin(AddModeAC.this);
                            });
                        } else if ("-8".equals(bean.getStatus())) {
                            dismissLoading();
                            SingleButtonDialog singleButtonDialog3 = SingleButtonDialog.getInstance();
                            singleButtonDialog3.show(AddModeAC.this, getString(R.string.dialog_hint), getString(R.string.share_max_notice), getString(R.string.recode_setting_off), v -> singleButtonDialog3.dismiss());
                        } else if ("-6".equals(bean.getStatus())) {
                            dismissLoading();
                            SingleButtonDialog singleButtonDialog1 = SingleButtonDialog.getInstance();
                            singleButtonDialog1.show(AddModeAC.this, getString(R.string.dialog_hint), getString(R.string.device_qrcode_expired), getString(R.string.recode_setting_off), v -> singleButtonDialog1.dismiss());
                        } else if ("-5".equals(bean.getStatus())) {
                            dismissLoading();
                            SingleButtonDialog singleButtonDialog1 = SingleButtonDialog.getInstance();
                            singleButtonDialog1.show(AddModeAC.this, getString(R.string.dialog_hint), getString(R.string.device_qrcode_invalid), getString(R.string.recode_setting_off), v -> singleButtonDialog1.dismiss());
                        }
                    } else {
                        // A body that Gson maps to null is reported as a system error rather than
                        // a network error.
                        dismissLoading();
                        IoCtrl.showToast(AddModeAC.this, getString(R.string.sys_err));
                    }
                } else {
                    dismissLoading();
                    IoCtrl.showToast(AddModeAC.this, getString(R.string.net_work_err));
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_two);
        // If no IpCamManager instance exists, onCreate returns after the toast, before any view is
        // found or any listener is set.
        mCamManager = IpCamManager.getInstance();
        if (mCamManager == null) {
            IoCtrl.showToast(AddModeAC.this, getString(R.string.init_fail));
            return;
        }
        TitleView titleView = findViewById(R.id.acAddHostTitle);
        titleView.setTitleRes(R.string.setup_WiFi);
        titleView.setBackFinish(this);
        waveLayout = findViewById(R.id.rl_1);
        waveLayout.setOnClickListener(this);

        netLayout = findViewById(R.id.rl_2);
        netLayout.setOnClickListener(this);

        apLayout = findViewById(R.id.rl_3);
        apLayout.setOnClickListener(this);

        connectLayout = findViewById(R.id.rl_4);
        connectLayout.setOnClickListener(this);

        scanLayout = findViewById(R.id.rl_5);
        scanLayout.setOnClickListener(this);

        wifiQrLayout = findViewById(R.id.rl_qr);
        wifiQrLayout.setOnClickListener(this);

        hotImage = findViewById(R.id.iv_hot);
        // Chooses the image variant from the current locale.
        if (LocaleUtil.isChineseLocale()) {
            hotImage.setImageResource(R.mipmap.hotcn);
        } else {
            hotImage.setImageResource(R.mipmap.hot);
        }
        showFirstOpenDialog();
    }

    /**
     * 首次打开时显示帮助弹框
     */
    private void showFirstOpenDialog() {
        // The guide shows on every visit until its button stores "1" under this key; leaving
        // without the button keeps it showing next time.
        String isFirst = Prefs.getString("isfirstopenaddtype");
        if (!"1".equals(isFirst)) {
            MessageDialog messageDialog = new MessageDialog();
            messageDialog.showGuide(this, null, 1, (view) -> {
                Prefs.putString("isfirstopenaddtype", "1");
                messageDialog.dismiss();
            });
        }
    }

    @Override
    public void onClick(View v) {

        // Both rl_1 and rl_qr open WaveActivity with request code 0, so both end in the same
        // onActivityResult branch.
        switch (v.getId()) {
            case R.id.rl_1:
                Intent intent = new Intent(this, WaveActivity.class);
                startActivityForResult(intent, 0);
                break;
            case R.id.rl_qr:
                Intent wifiQrIntent = new Intent(this, WaveActivity.class);
                startActivityForResult(wifiQrIntent, 0);
                break;
            case R.id.rl_2:
                Intent intent2 = new Intent(this, NetActivity.class);
                startActivityForResult(intent2, 1);
                break;

            case R.id.rl_3:
                Intent intent3 = new Intent(this, ApActivity.class);
                startActivityForResult(intent3, 2);
                break;

            case R.id.rl_4:
                // Devices below Lollipop get ConnectBelowActivity. Both activities report back
                // with request code 3.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                    Intent intent4 = new Intent(this, ConnectBelowActivity.class);
                    startActivityForResult(intent4, 3);
                } else {
                    Intent intent4 = new Intent(this, ConnectActivity.class);
                    startActivityForResult(intent4, 3);
                }
                break;

            case R.id.rl_5:
                int hasCameraPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
                // Without camera permission the request is made and the method returns;
                // startScanner then runs from onRequestPermissionsResult once permission is
                // granted.
                if (hasCameraPermission != PackageManager.PERMISSION_GRANTED) {
                    //没有权限。
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST_CODE);
                    return;
                }
                startScanner();
                break;
            default:
                break;
        }
    }

    private void startScanner() {
        // Opens the capture activity by class name with extra "from" = 2. Its text comes back
        // under "RESULT" in the request-code-4 branch.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClassName(getApplicationContext(), "com.google.zxing.activity.CaptureActivity");
        intent.putExtra("from", 2);
        startActivityForResult(intent, 4);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case CAMERA_PERMISSION_REQUEST_CODE:
                // An empty grantResults array, as when the request is interrupted, is treated the
                // same as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startScanner();
                } else {
                    IoCtrl.showToast(this, "您拒绝了应用请求摄像头的权限");
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Because the field is nulled after dismiss, a second call does nothing.
     */
    private void dismissLoading() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    /**
     * Collects did, password and name of each camera whose id is still 99999999 into a JSON array
     * string. The caller updates the re-added host's id first, so that host is excluded. For
     * example, with three cameras of which two carried that id and one was just updated, the array
     * holds one entry.
     */
    private String buildOldDeviceListJson() {
        String old = "";
        try {
            JSONArray delreadd = new JSONArray();
            List<CameraMate> cameraMates = OWN.own().getCameras();
            for (CameraMate cm : cameraMates) {
                if (cm.id == 99999999) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("did", cm.did);
                    jsonObject.put("", cm.pw);
                    jsonObject.put("name", cm.name);
                    delreadd.put(jsonObject);
                }
            }
            old = delreadd.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return old;
    }

    /**
     * Each request code matches one child activity started in onClick or startScanner. The
     * branches for codes 0, 1 and 2 share a pattern: reuse an existing host with the same did or
     * create one, make sure a P2P session exists, set isResetFlag, post a refresh and finish.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Request code 1 comes from NetActivity.
        if (1 == requestCode) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String dev_name = bundle.getString("dev_name");
                    String did = bundle.getString("did");
                    String pwd = bundle.getString("");
                    String devType = bundle.getString("type");
                    long id = bundle.getLong("");
                    // Unlike code 0, this branch writes the switch default for every returned did,
                    // whether the host is new or already known.
                    Prefs.putInt(did + "_switch", 1);
                    CameraMate host = OWN.own().getHost(did);
                    if (host != null) {
                        // A known host only gets a P2P api if it lacks one, and it is reconnected
                        // only when its last state was DEV_PWD_WRONG.
                        if (mCamManager.getP2pApi(did) == null) {
                            mCamManager.initP2PApi(did);
                        }
                        if (host.online == CameraMate.DEV_PWD_WRONG) {
                            mCamManager.connect(host.did, host.pw);
                        }
                    } else {
                        CameraMate cameraMate = new CameraMate((int) id,
                                dev_name, did, pwd, devType);
                        host = cameraMate;
                        OWN.own().getCameras().add(host);
                        host.setPlatForm("");
                        // For a new host, connect runs only when no P2P api existed yet, since the
                        // two calls share this block.
                        if (mCamManager.getP2pApi(did) == null) {
                            mCamManager.initP2PApi(did);
                            mCamManager.connect(did, pwd);
                        }
                    }
                    host.isResetFlag = true;

                    // 直接强制刷新列表
                    EventBusHolder.getDefault(this).post(new Opera.CameraAdapterRefresh(null));
                    // The child's own intent is passed on as the result, and the activity finishes
                    // whether or not the bundle was present.
                    setResult(0, intent);
                }
                finish();
            }

        } else if (requestCode == 0) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String dev_name = bundle.getString("dev_name");
                    String did = bundle.getString("did");
                    String pwd = bundle.getString("");
                    String devType = bundle.getString("type");
                    long id = bundle.getLong("");
                    String remoteid = bundle.getString("remoteid", "-1");
                    int shareId = bundle.getInt("shareId", 0);
                    String suitState = bundle.getString("suitState", "");
                    String bucketName = bundle.getString("bucketName", "");
                    String cloudswitch = bundle.getString("cloudswitch", "-2");
                    CameraMate host = OWN.own().getHost(did);
                    if (host != null) {
                        if (mCamManager.getP2pApi(did) == null) {
                            mCamManager.initP2PApi(did);
                        }
                        if (host.online == CameraMate.DEV_PWD_WRONG) {
                            mCamManager.connect(host.did, host.pw);
                        }
                        // 重新加入的旧设备：更新id并保存剩余旧设备列表
                        if (host.id == 99999999) {
                            // The id is replaced before the list is rebuilt, so
                            // buildOldDeviceListJson leaves this host out and "olddevlist" keeps
                            // only the remaining ones.
                            host.id = (int) id;
                            String delreadd = buildOldDeviceListJson();
                            Log.i("", "delreaddevstr:" + delreadd);
                            Prefs.putString("olddevlist", delreadd);
                        }

                    } else {
                        CameraMate cameraMate = new CameraMate((int) id,
                                dev_name, did, pwd, devType);
                        host = cameraMate;
                        Prefs.putInt(did + "_switch", 1);
                        OWN.own().getCameras().add(host);
                        host.setPlatForm("");
                        if (mCamManager.getP2pApi(did) == null) {
                            mCamManager.initP2PApi(did);
                        }
                        // Here a new host is always connected, even when a P2P api for the did
                        // already existed.
                        mCamManager.connect(did, pwd);
                    }
                    // These fields are written for both known and new hosts, overwriting earlier
                    // values with the bundle's values or their defaults.
                    host.remoteId = remoteid;
                    host.cloudstatus = suitState;
                    host.shareDeviceId = shareId;
                    host.bucketName = bucketName;
                    host.isResetFlag = true;
                    // With the default "-2" the camera gets cloudSwitch -2. An empty string skips
                    // the assignment and keeps the current value.
                    if (cloudswitch.length() > 0) {
                        host.cloudSwitch = Integer.parseInt(cloudswitch);
                    }
                    // 直接强制刷新列表
                    EventBusHolder.getDefault(this).post(new Opera.CameraAdapterRefresh(null));
                    setResult(0, intent);
                }
                finish();
            }
        } else if (requestCode == 2) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String dev_name = bundle.getString("dev_name");
                    String did = bundle.getString("did");
                    String pwd = bundle.getString("");
                    String devType = bundle.getString("type");
                    long id = bundle.getLong("");
                    CameraMate host = OWN.own().getHost(did);
                    if (host != null) {
                        if (host.online == CameraMate.DEV_PWD_WRONG) {
                            mCamManager.connect(host.did, host.pw);
                        }
                        host.isResetFlag = true;
                    } else {
                        CameraMate cameraMate = new CameraMate((int) id,
                                dev_name, did, pwd, devType);
                        host = cameraMate;
                        OWN.own().getCameras().add(host);
                        host.isResetFlag = true;
                        mCamManager.initP2PApi(did);
                        mCamManager.connect(did, pwd);
                        Prefs.putInt(did + "_switch", 1);
                    }
                    host.setPlatForm("");
                    EventBusHolder.getDefault(this).post(new Opera.CameraAdapterRefresh(null));
                    setResult(0, intent);
                }
                finish();
            } else {
                // On a non-OK result the intent is set as this screen's result but the activity
                // stays open, so the user can pick another method.
                setResult(0, intent);
            }
        } else if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                Bundle bundle = intent.getExtras();
                if (bundle != null) {
                    String dev_name = bundle.getString("dev_name");
                    String did = bundle.getString("did");
                    String pwd = bundle.getString("");
                    String devType = bundle.getString("type");
                    long id = bundle.getLong("");
                    CameraMate host = OWN.own().getHost(did);
                    if (host != null) {
                        if (host.online == CameraMate.DEV_PWD_WRONG) {
                            mCamManager.connect(host.did, host.pw);
                        }
                    } else {
                        CameraMate cameraMate = new CameraMate((int) id,
                                dev_name, did, pwd, devType);
                        host = cameraMate;
                        OWN.own().getCameras().add(host);
                        mCamManager.initP2PApi(did);
                        mCamManager.connect(did, pwd);
                    }
                    host.setPlatForm("");
                    host.isApMode = true;
                    host.isShareDevice = false;
                }
                finish();
            }
        } else if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                if (intent != null) {
                    String result = intent.getStringExtra("RESULT");
                    // The scanned text is decrypted first; only a non-empty plaintext is parsed as
                    // JSON.
                    String decstr = AesCipher.decryptPrimary(result);
                    if (decstr.length() > 0) {
                        Log.i("", "decstr = " + decstr);
                        try {
                            // Any exception in this block, from fastjson or from the
                            // Integer.parseInt of masterId below, leads to the invalid-QR toast.
                            Dev dev = JSON.parseObject(decstr, Dev.class);
                            if (dev != null) {
                                deviceDid = dev.did;
                                boolean isAdded = false;
                                for (CameraMate mate : OWN.own().getCameras()) {
                                    // A camera counts as already added if its did matches ignoring
                                    // case, and then no request is sent.
                                    if (deviceDid.equalsIgnoreCase(mate.did)) {
                                        isAdded = true;
                                        break;
                                    }
                                }
                                if (isAdded) {
                                    IoCtrl.showToast(this, getString(R.string.is_added));
                                } else {
                                    // The loading dialog is shown here and closed in resultHandler
                                    // through dismissLoading.
                                    loadingDialog = new LoadingDialog(this, getString(R.string.dialog_loading), true);
                                    loadingDialog.show();
                                    // The camera starts with id 0 and type "03"; the handler
                                    // replaces the id with the database row id once the share
                                    // succeeds.
                                    handleCamera = new CameraMate(0, dev.name, dev.did, dev.pwd, "03");
                                    handleCamera.access = dev.access;
                                    // masterId is kept as an int on the camera but sent to the
                                    // server unchanged as a string.
                                    handleCamera.shareMasterId = Integer.parseInt(dev.masterId);
                                    shareDeviceByQrcode(dev.masterId, dev.did, dev.deviceId, dev.access, dev.time, dev.sign);
                                }
                            } else {
                                IoCtrl.showToast(this, getString(R.string.device_qrcode_invalid));
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            IoCtrl.showToast(this, getString(R.string.device_qrcode_invalid));
                        }
                    } else {
                        IoCtrl.showToast(this, getString(R.string.device_qrcode_invalid));
                    }
                }
            }
        }
    }

    /**
     * 二维码扫码分享添加设备
     */
    private void shareDeviceByQrcode(String masterId, String did, String deviceId, int access, long time, String sign) {
        Map<String, String> param = new HashMap<>();
        param.put("token", Prefs.getString("token", ""));
        param.put("masterId", masterId);//分享人id
        param.put("did", did);
        param.put("deviceId", deviceId);
        param.put("access", String.valueOf(access));
        param.put("time", String.valueOf(time));
        param.put("sign", sign);//分享的sign值
        Map<String, String> urlAndKey = new HashMap<>();
        urlAndKey.put("url", "https://user.example/deviceShare/v2/shareByQrcode.html");
        new FormPostTask(resultHandler, 1).execute(urlAndKey, param);
    }

    /**
     * Being an inner class, it uses AddModeAC.this for toasts and getString while checking the
     * activity it was given for destruction.
     */
    public class ShareResponseListener extends EmptyListener {

        private Activity activity;
        private CameraMate camera;

        @Override
        public void onResponse(Object response) {
            // The response object is cast to ToMap, so MappingRequest is expected to deliver that
            // type.
            handleShareResult((ToMap) response);
        }

        public ShareResponseListener(Activity activity, CameraMate camera) {
            this.activity = activity;
            this.camera = camera;
        }

        /**
         * Push cameras (isMobPush) treat status "200" as success and show message on failure;
         * other cameras treat "0" as success and show result. On success with a non-blank mid,
         * every stored mapping for the did with a different value is marked deleted, saved and
         * unmapped, then mid is saved. For example, with stored mappings A and B and mid B, only A
         * is removed before B is saved again.
         */
        public void handleShareResult(ToMap response) {
            if (camera.isMobPush) {
                if ("200".equals(response.status)) {
                    if (!StrUtils.isBlank(response.mid)) {
                        List<Mapping> mappings = Mapping.onDeviceList(camera.did);
                        for (Mapping mapping : mappings) {
                            if (!response.mid.equals(mapping.getMapping())) {
                                mapping.setDelete(true);
                                mapping.save();
                                new UnMappingNet(mapping);
                            }
                        }
                        Mapping.onSave(camera.did, response.mid, true);
                    }
                    if (!StrUtils.isBlank(response.alias)) {
                        // Only push cameras set the push alias, and only when the reply carries
                        // one.
                        MobPush.setAlias(response.alias);
                    }
                } else {
                    // The handler finishes the activity right after sending the mapping request,
                    // so the reply may arrive after destruction; the toast is skipped then.
                    if (!activity.isDestroyed()) {
                        IoCtrl.showToast(AddModeAC.this, response.message);
                    }
                }
            } else {
                if ("0".equals(response.status)) {
                    if (!StrUtils.isBlank(response.mid)) {
                        List<Mapping> mappings = Mapping.onDeviceList(camera.did);
                        for (Mapping mapping : mappings) {
                            if (!response.mid.equals(mapping.getMapping())) {
                                mapping.setDelete(true);
                                mapping.save();
                                new UnMappingNet(mapping);
                            }
                        }
                        Mapping.onSave(camera.did, response.mid, false);
                    }
                } else {
                    if (!activity.isDestroyed()) {
                        IoCtrl.showToast(AddModeAC.this, response.result);
                    }
                }
            }
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            // A network failure shows the generic system error, again only while the activity is
            // still alive.
            if (!activity.isDestroyed()) {
                IoCtrl.showToast(AddModeAC.this, getString(R.string.sys_err));
            }
        }
    }
}
