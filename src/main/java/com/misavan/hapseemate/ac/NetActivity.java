/*
 * Adds a camera to the user's account from a screen where the device ID comes from the launching
 * intent, a QR scan, a tap on a LAN search result or typing. The flow runs addDevice, which
 * validates the fields, puts a CameraMate in the shared OWN camera list and opens a P2P
 * connection. Next, handleConnect sends a login command once the link is up, and cmdHandler reads
 * the login reply and posts the device to the user server. mainHandler then stores it locally,
 * requests a push mapping and returns the result. Every failure step removes the pending
 * CameraMate and tears down its P2P API.
 */
package com.misavan.hapseemate.ac;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.android.volley.VolleyError;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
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
import com.misavan.own.box.LanSearcher;
import com.misavan.own.box.ActivityChecker;
import com.misavan.own.box.ViewClickListener;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.StrUtils;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.db.Mapping;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.net.ToMap;
import com.misavan.own.md.old.GsonResultBean;
import com.misavan.own.md.old.HiWifiSearchResult;
import com.misavan.own.md.old.ScamraListBean;
import com.misavan.hapseemate.ui.adapter.old.CameraListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Acts as the IpCamManager callback target, so connection and command events for every device
 * reach this screen while it is registered.
 */
public class NetActivity extends AppCompatActivity implements OnClickListener, IpCamInterFace {
    /**
     * Static and shared with hostAdapter, so the list view shows whatever entries are in it when
     * notifyDataSetChanged runs after a search.
     */
    public static List<HiWifiSearchResult> searchResults = new ArrayList<HiWifiSearchResult>();
    private PopupWindow popupWindow;
    private View popupView;
    private LayoutInflater inflater;
    private EditText didInput;
    private EditText pwdInput;
    private EditText nameInput;
    private ImageView qrcodeIcon;
    private ImageView hidePwdIcon;
    private ImageView refreshIcon;
    private ListView hostList;
    private LoadingDialog searchDialog;
    private CameraListAdapter hostAdapter;
    private TextView searchText;
    private List<String> deviceTypes;
    private TextView devTypeText;
    private ImageView iconView;
    private RelativeLayout parentLayout;
    /**
     * The camera being added by this screen, or null when no add is in progress; every rollback
     * path checks it before removing the entry from the shared camera list.
     */
    private CameraMate cameraMate;
    private final int MODE_NONE = 0;
    private final int MODE_AP = 1;
    private final int MODE_CLIENT = 2;
    private final int MODE_LAN = 4;
    private WifiManager.MulticastLock multicastLock;
    private IpCamManager ipCamManager = null;
    /**
     * 设备类型
     */
    private String devType = null;
    /**
     * Tracks whether the password field currently shows plain text, so the same icon toggles both
     * ways.
     */
    private boolean pwdVisible = false;
    private String presetDid = "";
    private LoadingDialog loadingDialog = null;
    /**
     * Trimmed ID of the device being added; callbacks compare against it so that events from other
     * devices do not close this screen's dialogs.
     */
    private String currentDid = "";
    /**
     * Kept so that repeated offline reports show at most one dialog; both dialog buttons reset it
     * to null.
     */
    private MessageDialog offlineDialog = null;
    HiWifiSearchResult pendingResult;

    /**
     * Listens for the custom "IsAdd Status" broadcast registered in onCreate, closes any search
     * dialog, and copies a pending search result's ID into the ID field.
     */
    BroadcastReceiver wifiReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (searchDialog != null && searchDialog.isShowing()) {
                searchDialog.cancel();
            }
            if (pendingResult != null) {
                didInput.setText(pendingResult.getUID());
                pendingResult = null;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_host_activity);
        // Keeps the screen on while a search or connection is waiting.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        cameraMate = null;
        Intent intent = getIntent();
        if (intent != null) {
            // getStringExtra returns null when the launcher passed no "_did", which sends control
            // to the LAN search below instead of prefilling the field.
            presetDid = intent.getStringExtra("_did");
        }
        // Without a manager instance nothing can connect, so setup stops after the toast and no
        // views or receiver are set up.
        ipCamManager = IpCamManager.getInstance();
        if (ipCamManager == null) {
            IoCtrl.showToast(this, getString(R.string.init_fail));
            return;
        }
        // Routes onConnect and onCmdIn to this activity.
        ipCamManager.setIpCamInterFace(this);
        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
        // The multicast lock is created here but only acquired for the duration of searchLan.
        multicastLock = wm.createMulticastLock("localWifi");
        initViews();
        if (presetDid != null) {
            didInput.setText(presetDid);
        } else {
            searchLan();
        }
        // The receiver is registered only on the path that did not return early and is
        // unregistered in onDestroy.
        IntentFilter WifiStateFilter = new IntentFilter("IsAdd Status");
        registerReceiver(wifiReceiver, WifiStateFilter);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        exitActivity();
    }

    /**
     * When an add is in progress, disconnects and drops its P2P API, removes the unsaved camera
     * from the shared list and returns RESULT_OK with id 0 before finishing.
     */
    private void exitActivity() {
        if (cameraMate != null) {
            if (ipCamManager.getP2pApi(currentDid) != null) {
                ipCamManager.disConnect(currentDid);
                ipCamManager.removeApi(currentDid);
            }
            if (OWN.own().getCameras() != null && OWN.own().getCameras().size() > 0) {
                OWN.own().getCameras().remove(cameraMate);
            }
            cameraMate = null;
            finishWithResult(0);
        }
        finish();
    }

    private void initViews() {
        TitleView tv = (TitleView) findViewById(R.id.acAddHostTitle);
        tv.setTitleRes(R.string.action_add_host);
        // The back icon hides the keyboard and then goes through the same cleanup as the system
        // back key.
        tv.setBackClickListener(this::onTitleBack);
        // The title's extra icon is the confirm button that starts addDevice.
        tv.setOtherIcon(R.drawable.recode_date_yes_bg, new ViewClickListener() {
            @Override
            protected void onViewClick(View v) {
                addDevice();
            }

            @Override
            protected void onOtherClick() {

            }
        });
        didInput = findViewById(R.id.et_dev_did);
        pwdInput = findViewById(R.id.et_add_pwd);
        nameInput = findViewById(R.id.et_dev_name);
        qrcodeIcon = findViewById(R.id.iv_qrcode);
        hidePwdIcon = findViewById(R.id.iv_hidepwd);
        refreshIcon = findViewById(R.id.iv_refresh_network);
        hostList = findViewById(R.id.ls_add_host);
        searchText = findViewById(R.id.tv_serch);
        qrcodeIcon.setOnClickListener(this);
        hidePwdIcon.setOnClickListener(this);
        refreshIcon.setOnClickListener(this);
        // Picking a search result fills the ID field only if that result is not already added;
        // otherwise it only shows a toast.
        hostAdapter = new CameraListAdapter(this, searchResults, 1) {
            @Override
            protected void onResultSelected(HiWifiSearchResult result) {
                if (result.isAdd()) {
                    IoCtrl.showToast(NetActivity.this, getString(R.string.is_added));
                } else {
                    didInput.setText(result.getUID());
                }
            }

            @Override
            protected void onBeanSelected(ScamraListBean l) {

            }
        };
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        popupView = inflater.inflate(R.layout.popwindowlayout_dev_tpye, null);
        hostList.setAdapter(hostAdapter);
        deviceTypes = new ArrayList<String>();
        deviceTypes.add("Monster Lamp");
        deviceTypes.add("IPCAM");
        deviceTypes.add("Travel CAM");
        // The device type defaults to "03" with the name "IPCAM", which is also the type and name
        // later sent to the server.
        devType = "03";
        nameInput.setText("IPCAM");
        devTypeText = (TextView) findViewById(R.id.tv_dev_type);
        iconView = (ImageView) findViewById(R.id.iv_icon);
        popupWindow = new PopupWindow(popupView, LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Giving the popup a background drawable lets outside touches dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        parentLayout = findViewById(R.id.rl_parent);
    }

    private void onTitleBack(View view) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses a non-short-circuit AND, so getCurrentFocus is evaluated even when the input method
        // is not active; the result is the same as with &&.
        if (imm.isActive() & getCurrentFocus() != null) {
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }
        exitActivity();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Matches the registerReceiver call in onCreate.
        unregisterReceiver(wifiReceiver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one startScan uses; the scanner returns the scanned ID under the
        // "RESULT" extra.
        if (requestCode == 0 && resultCode == RESULT_OK) {
            if (data != null) {
                Bundle bundle = data.getExtras();
                didInput.setText(bundle.getString("RESULT"));
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // Flag 2 is InputMethodManager.HIDE_NOT_ALWAYS.
            im.hideSoftInputFromWindow(token, 2);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        IBinder token;
        View v;
        // Action 0 is MotionEvent.ACTION_DOWN, so any new touch on the screen hides the keyboard
        // before the event is dispatched normally.
        if (ev.getAction() == 0) {
            v = getCurrentFocus();
            InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            if (im.isActive() && v != null) {
                token = v.getWindowToken();
                hideKeyboard(token);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_hidepwd:
                // Toggling is refused while the password is empty; each branch swaps the icon and
                // transformation, then moves the cursor to the end because changing the
                // transformation would otherwise reset it.
                if (pwdInput.getText().length() > 0) {
                    if (!pwdVisible) {
                        pwdVisible = true;
                        hidePwdIcon.setImageDrawable(getResources().getDrawable(R.mipmap.add_hidepwd_icon));
                        pwdInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                        StrUtils.moveCursorToEnd(pwdInput);
                    } else {
                        pwdVisible = false;
                        hidePwdIcon.setImageDrawable(getResources().getDrawable(R.mipmap.add_showpwd_icon));
                        pwdInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                        StrUtils.moveCursorToEnd(pwdInput);
                    }
                } else {
                    IoCtrl.showToast(this, getString(R.string.login_pwd_empt));
                }
                break;
            case R.id.iv_qrcode:
                // Scanning needs the camera permission; if it is missing, a request with code 4 is
                // made, and onRequestPermissionsResult starts the scan once it is granted.
                int hasPermission = ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
                Log.i("", "has camera = " + hasPermission);
                if (hasPermission != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 4);
                } else {
                    startScan();
                }
                break;
            case R.id.iv_refresh_network:
                searchLan();
                break;
            case R.id.rl_parent:
                InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                if (im.isActive()) {
                    IBinder token = parentLayout.getWindowToken();
                    if (token != null) {
                        im.hideSoftInputFromWindow(token, 0);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Starts the scanner activity by explicit class name; its reply arrives in onActivityResult
     * with request code 0.
     */
    private void startScan() {
        Intent intent = new Intent("android.intent.action.VIEW");
        intent.setClassName(getApplicationContext(), "com.google.zxing.activity.CaptureActivity");
        intent.putExtra("from", 0);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 4:
                // An empty grant array means the request was interrupted, so it is treated as a
                // denial.
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    IoCtrl.showToast(this, "您拒绝了应用请求摄像头的权限");
                    return;
                }
                startScan();
                return;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    /**
     * Reads the current field values rather than the stored CameraMate, so the result carries the
     * ID, name and type as they appear on screen, plus the given device id.
     */
    private void finishWithResult(long deviceId) {
        String did = didInput.getText().toString().trim();
        String pwd = pwdInput.getText().toString().trim();
        String name = nameInput.getText().toString();
        Bundle data = new Bundle();
        data.putLong("", deviceId);
        data.putString("did", did.trim());
        data.putString("dev_name", name);
        data.putString("", pwd);
        data.putString("type", devType);
        Intent result = new Intent();
        result.putExtras(data);
        setResult(RESULT_OK, result);
        finish();
    }

    /**
     * Validation runs in this order: ID present, ID format, password present, name present, type
     * set. Only the first failing check shows a toast, and an ID with a bad format is cleared.
     */
    private void addDevice() {
        String did = didInput.getText().toString().trim();
        String pwd = pwdInput.getText().toString().trim();
        String name = nameInput.getText().toString();
        if (did.length() <= 0) {
            IoCtrl.showToast(this, getString(R.string.login_did_empt));
        } else if (!StrUtils.isValidSerial(did)) {
            IoCtrl.showToast(this, getString(R.string.ac_addhost_tip));
            didInput.setText(null);
        } else if (pwd.length() <= 0) {
            IoCtrl.showToast(this, getString(R.string.login_pwd_empt));
        } else if (name.length() <= 0) {
            IoCtrl.showToast(this, getString(R.string.host_name_no_empt));
        } else if (TextUtils.isEmpty(devType)) {
            IoCtrl.showToast(this, getString(R.string.add_host_no_select_dev_type));
        } else {
            // Rejects a device already in the shared list, comparing IDs without regard to case;
            // isAdded below compares with exact case.
            boolean bRepeat = false;
            Iterator<CameraMate> it = OWN.own().getCameras().iterator();
            while (it.hasNext()) {
                if (did.equalsIgnoreCase(it.next().did)) {
                    bRepeat = true;
                    break;
                }
            }
            if (bRepeat) {
                IoCtrl.showToast(this, getString(R.string.is_added));
                return;
            }
            InputMethodManager im = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
            if (im.isActive() && getCurrentFocus() != null) {
                if (getCurrentFocus().getWindowToken() != null) {
                    im.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
            }
            // This loading dialog stays up until the connect, login or server step dismisses it.
            loadingDialog = new LoadingDialog(this, getString(R.string.dialog_loading), false);
            loadingDialog.show();
            try {
                // The camera starts with id -1; mainHandler replaces it with the local database id
                // after the server accepts the add.
                cameraMate = new CameraMate(-1, nameInput.getText().toString(), didInput.getText().toString(), pwdInput.getText().toString(), devType);
                cameraMate.setPlatForm("");
                // The camera must be in the shared list before connecting, because handleConnect
                // and cmdHandler look it up with OWN.own().getHost and ignore events for unknown
                // IDs.
                OWN.own().getCameras().add(cameraMate);
                currentDid = did;
                // If a P2P API already exists for this ID, no new connection is made here, so any
                // progress depends on that earlier connection.
                if (ipCamManager != null && ipCamManager.getP2pApi(did) == null) {
                    ipCamManager.initP2PApi(currentDid);
                    ipCamManager.connect(currentDid, pwd);
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * The multicast lock lets the phone receive LAN discovery replies; it is held from here until
     * onSearchFinished.
     */
    private void searchLan() {
        if (multicastLock == null) {
            WifiManager wm = (WifiManager) getApplicationContext().getSystemService(WIFI_SERVICE);
            multicastLock = wm.createMulticastLock("localWifi");
        }
        multicastLock.acquire();
        searchDialog = new LoadingDialog(this, getString(R.string.dialog_searching), false);
        searchDialog.show();
        searchText.setText(R.string.add_host_serching);
        // Clearing the shared list before the search starts means the adapter shows only the new
        // results.
        searchResults.clear();
        // The search blocks, so it runs on a new thread and hands the UI update back with
        // runOnUiThread.
        new Thread(this::runSearch).start();
    }

    private void runSearch() {
        LanSearcher.search();
        runOnUiThread(this::onSearchFinished);
    }

    /**
     * Runs on the UI thread once LanSearcher.search returns, closes the search dialog and
     * refreshes the list from searchResults.
     */
    private void onSearchFinished() {
        if (searchDialog != null) {
            searchDialog.dismiss();
            searchDialog = null;
        }
        // Releases the lock acquired in searchLan, so each search keeps it only while it runs.
        multicastLock.release();
        if (searchResults.size() == 0) {
            IoCtrl.showToast(this, getString(R.string.host_no_dev));
        }
        hostAdapter.notifyDataSetChanged();
        // The label text ends with the result count and a closing parenthesis, for example "...3)"
        // for three results.
        searchText.setText(getString(R.string.add_host_find_dev) + searchResults.size() + ")");
    }

    /**
     * Reports whether any camera in the shared list has exactly this ID.
     */
    public static boolean isAdded(String did) {
        Iterator<CameraMate> it = OWN.own().getCameras().iterator();
        while (it.hasNext()) {
            if (it.next().did.equals(did)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onConnect(P2p_Action_Response data) {
        if (data != null) {
            String did = data.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            // Connection events are handed to the UI thread, because handleConnect changes dialogs
            // and camera state.
            runOnUiThread(() -> handleConnect(did, data));
        }
    }

    /**
     * Applies a connection state to the matching camera from the shared list; codes 0 to 3 set
     * offline, connecting, wrong password or send the login command.
     */
    private void handleConnect(String did, P2p_Action_Response data) {
        CameraMate mate = OWN.own().getHost(did);
        if (mate == null) {
            return;
        }
        switch (data.ret_Connect) {

            // Offline: only for the device being added does this close the loading dialog,
            // disconnect it and ask whether to keep the entry or retry.
            case 0:
                mate.online = CameraMate.DEV_DISCONNECT;
                if (did.equals(currentDid)) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    ipCamManager.disConnect(currentDid);
                    if (offlineDialog == null) {
                        offlineDialog = new MessageDialog();
                        offlineDialog.showMessage(this, getText(R.string.dialog_hint).toString(), getText(R.string.check_device_online_tip).toString(), getText(R.string.cancel).toString(), getText(R.string.ok).toString(), this::onOfflineCancel, qrCode -> onOfflineRetry(mate, qrCode));
                    }
                }
                break;
            // Connected at the P2P level, so the login command (type 16) is sent with the camera's
            // password; the reply arrives through onCmdIn as type 16.
            case 2:
                // Shared, AP-mode and unregistered cameras (remote id "-1" or the fixed id
                // constant) log in without the user ID; the others pass a different flag byte and
                // the current user ID.
                if (mate.isShareDevice || mate.remoteId.equals("-1") || mate.id == 99999999 || mate.isApMode) {
                    CMD_Head head = new CMD_Head(did, 0, 16, IoCtrl.LoginCommand.pack(mate.pw.getBytes(), (byte) 0, 0));
                    ipCamManager.sendCmd(head);
                } else {
                    CMD_Head head = new CMD_Head(did, 0, 16, IoCtrl.LoginCommand.pack(mate.pw.getBytes(), (byte) 63, OWN.own().getUserID()));
                    ipCamManager.sendCmd(head);
                }
                break;

            case 1:
                mate.online = CameraMate.DEV_CONNECTING;
                break;
            case 3:
                mate.online = CameraMate.DEV_PWD_WRONG;
                break;
        }
    }

    /**
     * Cancel removes the camera this screen was adding and its P2P API; the disconnect already
     * happened when the offline state was reported.
     */
    private void onOfflineCancel(View qrCode) {
        if (cameraMate != null) {
            if (ipCamManager.getP2pApi(currentDid) != null) {
                ipCamManager.removeApi(currentDid);
            }
            if (OWN.own().getCameras() != null && OWN.own().getCameras().size() > 0) {
                OWN.own().getCameras().remove(cameraMate);
            }
            cameraMate = null;
        }
        offlineDialog.dismiss();
        offlineDialog = null;
    }

    /**
     * Retry reconnects with the stored password only if the P2P API still exists, and shows a new
     * loading dialog for the reply.
     */
    private void onOfflineRetry(CameraMate mate, View qrCode) {
        offlineDialog.dismiss();
        offlineDialog = null;
        if (mate != null && ipCamManager != null && ipCamManager.getP2pApi(mate.did) != null) {
            ipCamManager.connect(mate.did, mate.pw);
            loadingDialog = new LoadingDialog(NetActivity.this, getString(R.string.dialog_loading), false);
            loadingDialog.show();
        }
    }

    /**
     * Command replies are posted to cmdHandler with the first IO control type as msg.what, and the
     * payload and device ID are passed in the bundle.
     */
    @Override
    public void onCmdIn(P2p_Action_Response data) {
        if (data != null) {
            Ret_Cmd cmd = data.ret_CmdIn;
            byte[] resp = cmd.data;
            int[] ioType = cmd.ioCtrlType;
            String did = data.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", resp);
            Message msg = cmdHandler.obtainMessage();
            msg.what = ioType[0];
            msg.setData(bundle);
            cmdHandler.sendMessage(msg);
        }
    }

    /**
     * Created as a field on the UI thread, so it runs handleMessage there; only type 16, the login
     * reply, is acted on.
     */
    private Handler cmdHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Bundle bundle = msg.getData();
            byte[] resp = bundle.getByteArray("resp");
            String did = bundle.getString("did");
            CameraMate mate = OWN.own().getHost(did);
            if (mate == null) {
                return;
            }
            switch (msg.what) {
                default:
                    break;
                case 16:
                    Log.i("", "IOCTRL_DEV_LOGIN data:" + did);
                    // Byte 0 is the login result: 0 means success, 3 sets DEV_OVER_NUMBER and any
                    // other value sets DEV_PWD_WRONG.
                    byte result = resp[0];  // 0登陆成功
                    if (result == 0) {
                        mate.online = CameraMate.DEV_CONNECTED;
                        //设备是否支持配置月份功能
                        if (resp[11] == 1) {
                            mate.isSupportMonthFlag = true;
                        }
                        // Byte 8 is a feature bit mask; for example 0x45 sets bits 0x01, 0x04 and
                        // 0x40, turning on plan, ruler view and push while reset stays off. The
                        // first five flags are only ever set to true here, while isLEDView and
                        // isMobPush are overwritten on every successful login.
                        if ((resp[8] & 0x01) == 0x01) {
                            mate.isSupportPlanFlag = true;
                        }
                        if ((resp[8] & 0x02) == 0x02) {
                            mate.isResetFlag = true;
                        }
                        if ((resp[8] & 0x04) == 0x04) {
                            mate.isRulerViewFlag = true;
                        }
                        if ((resp[8] & 0x08) == 0x08) {
                            mate.isCloudRecordFlag = true;
                        }
                        if ((resp[8] & 0x10) == 0x10) {
                            mate.isLEDTime = true;
                        }
                        mate.isLEDView = (resp[8] & 0x20) == 0x20;
                        mate.isMobPush = (resp[8] & 0x40) == 0x40;
                        // Only the device being added is posted to the user server; logins for
                        // other devices stop after the flags are updated.
                        if (mate.did.equals(currentDid)) {
                            //点击添加按钮成功后，添加到用户自己的服务器上
                            String name = ActivityChecker.convert("IPCAM");
                            String didValue = ActivityChecker.convert(currentDid);
                            String pw = cameraMate.pw;
                            Map<String, String> maps = new HashMap<>();
                            maps.put("utoken", Prefs.getString("token", ""));
                            // The ID and password are sent encrypted with
                            // AesCipher.encryptSecondary, while the name and type are the fixed
                            // "IPCAM" and "03".
                            maps.put("did", AesCipher.encryptSecondary(didValue));
                            maps.put("name", name);
                            maps.put("", AesCipher.encryptSecondary(pw));
                            maps.put("type", "03");
                            // The brand field reflects the reset bit (0x02) decoded above.
                            maps.put("brand", mate.isResetFlag ? "1" : "0");

                            Map<String, String> headers = new HashMap<>();
                            headers.put("url", "https://user.service.example/device/addDev2.html");

                            // The reply comes back to mainHandler with what = 1.
                            new FormPostTask(mainHandler, 1).execute(headers, maps);
                        }
                    } else {
                        // On a failed login the pending add is fully rolled back. The
                        // wrong-password toast is shown for every non-zero result, including 3.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        if (result == 3) {
                            mate.online = CameraMate.DEV_OVER_NUMBER;
                        } else {
                            mate.online = CameraMate.DEV_PWD_WRONG;
                        }
                        if (cameraMate != null) {
                            if (ipCamManager.getP2pApi(currentDid) != null) {
                                ipCamManager.disConnect(currentDid);
                                ipCamManager.removeApi(currentDid);
                            }
                            if (OWN.own().getCameras() != null && OWN.own().getCameras().size() > 0) {
                                OWN.own().getCameras().remove(cameraMate);
                            }
                            cameraMate = null;
                        }
                        IoCtrl.showToast(NetActivity.this, getString(R.string.connstus_wrong_password));
                    }
                    break;
            }
        }
    };

    /**
     * Handles the server reply to the add request posted from cmdHandler; msg.obj holds the
     * response text, or null when the request failed.
     */
    private Handler mainHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1: // req_add_host 添加设备
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    Object resultObject = msg.obj;
                    if (resultObject != null) {
                        Log.i("", "req_add_host:" + resultObject.toString());
                        Gson json = new Gson();
                        // The reply is parsed as a status string plus a string map of data fields.
                        GsonResultBean<Map<String, String>> bean = json.fromJson(resultObject.toString(), new TypeToken<GsonResultBean<Map<String, String>>>() {
                        }.getType());
                        Map<String, String> dt = bean.getData();
                        String status = bean.getStatus();
                        // Status "0" means the server accepted the device; the other statuses roll
                        // back the pending add and map to messages from "-1" to "-7".
                        if ("0".equals(status)) {
                            try {
                                // Stores the device in the local database with the fixed type and
                                // name; a result of 0 or less is reported as a failed add.
                                int newDeviceId = (int) Device.onAdd(cameraMate.did, cameraMate.pw, cameraMate.isMobPush, "03", "IPCAM", 0, cameraMate.isShareDevice);
                                // Sets per-device preference defaults keyed by the device ID, for
                                // example a record duration of 3 under "<did>recordduration".
                                Prefs.putInt(currentDid + "recordduration", 3);
                                Prefs.putInt(currentDid + "_switch", 1);
                                if (newDeviceId > 0) {
                                    CameraMate mate = OWN.own().getHost(currentDid);
                                    if (mate != null) {
                                        mate.id = newDeviceId;
                                        // A missing or non-numeric shareId or recordSwitch throws
                                        // from Integer.parseInt, is caught below, and
                                        // finishWithResult is then skipped, so the screen stays
                                        // open.
                                        if (dt != null && dt.size() > 0) {
                                            Log.i("", "deviceId:" + dt.get("deviceId") + "--shareid:" + dt.get("shareId"));
                                            mate.remoteId = dt.get("deviceId");
                                            mate.shareDeviceId = Integer.parseInt(dt.get("shareId"));
                                            mate.cloudstatus = dt.get("suitState");
                                            mate.bucketName = dt.get("bucketName");
                                            mate.cloudSwitch = Integer.parseInt(dt.get("recordSwitch"));
                                        }
                                        cameraMate = mate;
                                        // AP-mode cameras skip the push mapping request; the
                                        // others send it with an AddHostListener that handles the
                                        // reply.
                                        if (!cameraMate.isApMode) {
                                            new MappingRequest(NetActivity.this, cameraMate, new AddHostListener(NetActivity.this, cameraMate));
                                        }
                                    }
                                    // Runs for every newDeviceId above 0, even when the camera is
                                    // no longer in the shared list.
                                    finishWithResult(newDeviceId);
                                } else {
                                    IoCtrl.showToast(NetActivity.this, getString(R.string.add_fail));
                                }
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        } else {
                            // Every non-zero status removes the pending camera and its P2P API
                            // before any message is shown.
                            if (cameraMate != null) {
                                if (ipCamManager.getP2pApi(currentDid) != null) {
                                    ipCamManager.disConnect(currentDid);
                                    ipCamManager.removeApi(currentDid);
                                }
                                if (OWN.own().getCameras() != null && OWN.own().getCameras().size() > 0) {
                                    OWN.own().getCameras().remove(cameraMate);
                                }
                                cameraMate = null;
                            }
                            if ("-1".equals(status)) {
                                IoCtrl.showToast(NetActivity.this, getString(R.string.platform_error));
                            } else if ("-2".equals(status)) {
                                IoCtrl.showToast(NetActivity.this, getString(R.string.did_invalid));
                            } else if ("-3".equals(status)) {
                                IoCtrl.showToast(NetActivity.this, getString(R.string.device_name_invalid));
                            } else if ("-4".equals(status)) {
                                IoCtrl.showToast(NetActivity.this, getString(R.string.device_password_invalid));
                            } else if ("-5".equals(status)) {
                                // Status "-5" shows a one-button dialog instead of a toast.
                                SingleButtonDialog dialog = SingleButtonDialog.getInstance();
                                dialog.show(NetActivity.this, getString(R.string.dialog_hint), getString(R.string.is_added_cloud), getString(R.string.recode_setting_off), new OnClickListener() {
                                    @Override
                                    public void onClick(View qrCode) {
                                        dialog.dismiss();
                                    }
                                });
                            } else if ("-6".equals(status)) {
                                IoCtrl.showToast(NetActivity.this, getString(R.string.not_login));
                            } else if ("-7".equals(status)) {
                                // Status "-7" means the login token has expired, so a disconnect
                                // event is posted and the dialog's button sends the user to log in
                                // again.
                                EventBusHolder.get(NetActivity.this).post(new Opera.CameraDisConnect());
                                SingleButtonDialog dialog = SingleButtonDialog.getInstance();
                                dialog.show(NetActivity.this, getString(R.string.dialog_hint), getString(R.string.the_token_overdue_invalid), getString(R.string.recode_setting_off), new OnClickListener() {
                                    @Override
                                    public void onClick(View qrCode) {
                                        dialog.dismiss();
                                        ViewUtil.relogin(NetActivity.this);
                                    }
                                });
                            }
                        }
                    } else
                        IoCtrl.showToast(NetActivity.this, getString(R.string.http_request_failed));
                    // Any other status, or a null response after the toast, leaves the loading
                    // dialog closed and the screen open.
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Video frames, outgoing command events and library LAN search callbacks are not used by this
     * screen.
     */
    @Override
    public void onVideo(P2p_Action_Response data) {
    }

    @Override
    public void onCmdOut(P2p_Action_Response data) {
    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> results) {
    }

    /**
     * Handles the reply to the push mapping request, which may arrive after this screen has
     * finished, so toasts check isDestroyed first.
     */
    public class AddHostListener extends EmptyListener {
        private Activity activity;
        private CameraMate camera;

        public AddHostListener(Activity activity, CameraMate camera) {
            this.activity = activity;
            this.camera = camera;
        }

        @Override
        public void onResponse(Object response) {
            handleResult((ToMap) response);
        }

        @Override
        public void onErrorResponse(VolleyError error) {
            if (!activity.isDestroyed()) {
                IoCtrl.showToast(NetActivity.this, getString(R.string.sys_err));
            }
        }

        /**
         * Push-enabled cameras treat status "200" as success and also set the push alias; other
         * cameras treat status "0" as success.
         */
        public void handleResult(ToMap map) {
            if (camera.isMobPush) {
                if ("200".equals(map.status)) {
                    if (!StrUtils.isBlank(map.mid)) {
                        List<Mapping> ms = Mapping.onDeviceList(camera.did);
                        // Each stored mapping for this device whose value differs from the new mid
                        // is marked as deleted and saved before its unmapping request, so a failed
                        // unmapping still leaves it marked.
                        for (Mapping md : ms) {
                            if (!map.mid.equals(md.getMapping())) {
                                // 标记旧的映射为删除，再请求解除映射
                                md.setDelete(true);
                                md.save();
                                new UnMappingNet(md);
                            }
                        }
                        // The new mapping is saved with the push flag set to true here and to
                        // false in the branch for cameras without push.
                        Mapping.onSave(camera.did, map.mid, true);
                    }
                    // The alias is applied independently of mid, so a reply with an alias but no
                    // mid still sets it.
                    if (!StrUtils.isBlank(map.alias)) {
                        MobPush.setAlias(map.alias);
                    }
                } else {
                    if (!activity.isDestroyed()) {
                        IoCtrl.showToast(NetActivity.this, map.message);
                    }
                }
            } else {
                if ("0".equals(map.status)) {
                    if (!StrUtils.isBlank(map.mid)) {
                        List<Mapping> ms = Mapping.onDeviceList(camera.did);
                        for (Mapping md : ms) {
                            if (!map.mid.equals(md.getMapping())) {
                                // 标记旧的映射为删除，再请求解除映射
                                md.setDelete(true);
                                md.save();
                                new UnMappingNet(md);
                            }
                        }
                        Mapping.onSave(camera.did, map.mid, false);
                    }
                } else {
                    // Cameras without push show the reply's result text on failure, while push
                    // cameras show its message text.
                    if (!activity.isDestroyed()) {
                        IoCtrl.showToast(NetActivity.this, map.result);
                    }
                }
            }
        }
    }
}
