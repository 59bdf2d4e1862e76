/*
 * Lets the user turn cloud recording on or off for one camera and reports how the change went.
 * Flipping the switch sends command 39203 to the camera over the peer link if it is connected, and
 * always posts the new state to a web service. Web replies come back through cloudHandler, which
 * undoes the switch on failure. Camera link events reach this activity through the IpCamInterFace
 * callbacks, are posted to cameraHandler and update the shared CameraMate record's connection
 * state and feature flags. Both handlers and the switch listener share progressDialog, so any path
 * that ends the wait dismisses it and sets it back to null.
 */
package com.misavan.hapseemate.ac;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.kyleduo.switchbutton.SwitchButton;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.dialog.common.PasswordDialog;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.own.app.OWN;
import com.misavan.own.box.ByteUtil;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.net2.AesCipher;
import com.misavan.own.net2.FormPostTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Registered as the camera manager's callback target in onResume, so connection and command events
 * for every device arrive here, not only those for the device being edited.
 */
public class CloudRecordActivity extends AppCompatActivity implements IpCamInterFace {
    /**
     * Shared device record from OWN's registry; cloudSwitch is 1 for on and 0 for off, and it is
     * changed here before the server confirms.
     */
    private CameraMate host;
    private String did;
    private SwitchButton cloudSwitchButton;
    /**
     * Kept so the revert path in cloudHandler can reattach the same behaviour after changing the
     * switch with no listener attached.
     */
    private CompoundButton.OnCheckedChangeListener switchListener;
    /**
     * Non-null only while a request is pending; every dismiss path also nulls it, so toasts tied
     * to the dialog show at most once per request.
     */
    private LoadingDialog progressDialog = null;
    private IpCamManager camManager = null;

    /**
     * Receives the result of the web post started in updateCloudSwitch under message code 100,
     * with the response text in msg.obj.
     */
    Handler cloudHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    // A null body only closes the dialog; the switch and cloudSwitch keep the
                    // value the user picked.
                    if (msg.obj != null) {
                        try {
                            JSONObject resJson = new JSONObject(
                                    msg.obj.toString());
                            Log.i("SmartCam", "resJson:" + resJson.toString());
                            if (resJson.has("code")) {
                                String resultCode = resJson.getString("code");
                                if (resultCode != null) {
                                    // Only the string "0" counts as success; any other code, or a
                                    // body without "code", undoes the change.
                                    if ("0".equals(resultCode)) {
                                        IoCtrl.showToast(
                                                CloudRecordActivity.this,
                                                getString(R.string.host_setting_success));
                                    } else {
                                        // The listener is removed first so setChecked does not
                                        // fire it and start a second request. Example: the user
                                        // turns it on, so cloudSwitch becomes 1; the server
                                        // answers code "2", so cloudSwitch goes back to 0 and the
                                        // switch is unchecked.
                                        cloudSwitchButton.setOnCheckedChangeListener(null);
                                        if (host.cloudSwitch == 0) {
                                            cloudSwitchButton.setChecked(true);
                                            host.cloudSwitch = 1;
                                        } else {
                                            cloudSwitchButton.setChecked(false);
                                            host.cloudSwitch = 0;
                                        }
                                        // Reattaches a wrapper that forwards to switchListener, so
                                        // the next tap again sends the command and posts to the
                                        // server.
                                        cloudSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                            @Override
                                            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                                switchListener.onCheckedChanged(buttonView, isChecked);
                                            }
                                        });
                                        IoCtrl.showToast(CloudRecordActivity.this,
                                                resJson.getString("error"));
                                    }
                                } else {
                                    cloudSwitchButton.setOnCheckedChangeListener(null);
                                    if (host.cloudSwitch == 0) {
                                        cloudSwitchButton.setChecked(true);
                                        host.cloudSwitch = 1;
                                    } else {
                                        cloudSwitchButton.setChecked(false);
                                        host.cloudSwitch = 0;
                                    }
                                    cloudSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                        @Override
                                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                            switchListener.onCheckedChanged(buttonView, isChecked);
                                        }
                                    });
                                    IoCtrl.showToast(CloudRecordActivity.this,
                                            resJson.getString("error"));
                                }
                            } else {
                                // Same undo as above, for a reply that parses as JSON but has no
                                // "code" key; getString("error") throws if that key is also
                                // missing, and the catch below then only logs it.
                                cloudSwitchButton.setOnCheckedChangeListener(null);
                                if (host.cloudSwitch == 0) {
                                    cloudSwitchButton.setChecked(true);
                                    host.cloudSwitch = 1;
                                } else {
                                    cloudSwitchButton.setChecked(false);
                                    host.cloudSwitch = 0;
                                }
                                cloudSwitchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                                    @Override
                                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                                        switchListener.onCheckedChanged(buttonView, isChecked);
                                    }
                                });
                                IoCtrl.showToast(CloudRecordActivity.this,
                                        resJson.getString("error"));
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    break;

                default:
                    break;
            }
        }
    };
    /**
     * Handles camera events posted by onConnect (message code is the connect result, resp is null)
     * and onCmdIn (message code is the first command type, resp is the payload).
     */
    private Handler cameraHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            Bundle bd = msg.getData(); // 获得Message中的Bundle数据
            byte[] resp = bd.getByteArray("resp");
            String did = bd.getString("did");
            // Events for devices missing from the registry are dropped; the record found here may
            // be a different device from the one this screen edits.
            CameraMate host = OWN.own().getHost(did);
            if (host == null)
                return;
            switch (msg.what) {
                case 0:
                    // The dialog and toast are only for this screen's device; other devices just
                    // get their state updated.
                    if (did.equals(CloudRecordActivity.this.did)) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                            IoCtrl.showToast(CloudRecordActivity.this, getString(R.string.connstus_disconnect));
                        }
                    }
                    host.online = CameraMate.DEV_DISCONNECT;
                    break;
                // For "B1" and "C1" devices this event alone marks the link connected. For "03"
                // devices it only means connecting, and command 16 is sent with the password; its
                // reply is handled in case 16. Other device types are left as they are.
                case 2:
                    if ("B1".equals(host.dev_type) || "C1".equals(host.dev_type)) {
                        if (did.equals(CloudRecordActivity.this.did)) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                IoCtrl.showToast(CloudRecordActivity.this, getString(R.string.connstus_connected));
                            }
                        }
                        host.online = CameraMate.DEV_CONNECTED;
                    } else if ("03".equals(host.dev_type)) {
                        host.online = CameraMate.DEV_CONNECTING;
                        // Owned devices send the current user's ID with the password; shared
                        // devices send 0 in its place.
                        if (!host.isShareDevice) {
                            final CMD_Head head = new CMD_Head(did,
                                    0,
                                    16,
                                    IoCtrl.AllParamReq.toBytes(host.pw.getBytes(),
                                            OWN.own().getUserID()));
                            camManager.sendCmd(head);
                        } else {
                            final CMD_Head head = new CMD_Head(did,
                                    0,
                                    16,
                                    IoCtrl.AllParamReq.toBytes(host.pw.getBytes(), 0));
                            camManager.sendCmd(head);
                        }
                    }
                    break;
                case 1:
                    host.online = CameraMate.DEV_CONNECTING;
                    break;
                case 3:
                    host.online = CameraMate.DEV_PWD_WRONG;
                    IoCtrl.showToast(CloudRecordActivity.this, getString(R.string.connstus_wrong_password));
                    break;
                // Reply to command 16. The first int of resp is the result: 0 accepts the
                // password, 3 sets DEV_OVER_NUMBER, and any other value is treated as a wrong
                // password.
                case 16:
                    int head0 = ByteUtil.bytesToInt(resp, 0);
                    if (head0 == 0) {// 密码正确
                        host.online = CameraMate.DEV_CONNECTED;
                        // A password that failed before and now works is saved back through
                        // Device.onKey.
                        if (host.isWrongPwd) {
                            host.isWrongPwd = false;
                            Device.onKey(host.id, host.pw);
                        }
                        // Feature flags are read from resp[11] and from the bits of resp[8]. Only
                        // isLEDView and isMobPush are also cleared when their bit is off; the
                        // other flags are only ever set to true here.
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
                        if ((resp[8] & 0x20) == 0x20) {
                            host.isLEDView = true;
                        } else {
                            host.isLEDView = false;
                        }
                        if ((resp[8]&0x40)==0x40) {
                            host.isMobPush = true;
                        }else {
                            host.isMobPush = false;
                        }
                        if (did.equals(CloudRecordActivity.this.did)) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                IoCtrl.showToast(CloudRecordActivity.this, getString(R.string.connstus_connected));
                            }
                        }
                    } else {// 密码错误或连接数已满
                        // On 3 the link stays up. On any other failure the device is disconnected,
                        // and ensureConnected will then ask for a new password.
                        if (head0 == 3) {
                            host.online = CameraMate.DEV_OVER_NUMBER;
                        } else {
                            host.isWrongPwd = true;
                            host.online = CameraMate.DEV_PWD_WRONG;
                            camManager.disConnect(host.did);
                        }
                        if (did.equals(CloudRecordActivity.this.did)) {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                                if (head0 == 3) {
                                    IoCtrl.showToast(CloudRecordActivity.this, getString(R.string.connstus_max_number));
                                } else {
                                    IoCtrl.showToast(CloudRecordActivity.this, getString(R.string.connstus_wrong_password));
                                }
                            }
                        }
                    }
                    break;
                // Only a result of 0 gives feedback; other values and a null payload show nothing.
                case 39204:
                    if (resp != null) {
                        int resultCode = ByteUtil.bytesToInt(resp, 0);
                        if (resultCode == 0) {
                            IoCtrl.showToast(CloudRecordActivity.this, getString(R.string.host_setting_success));
                        }
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    };

    /**
     * The initial switch state is set from host.cloudSwitch before the listener is attached, so
     * opening the screen does not send a command or post to the server.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cloud_record);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        if (intent != null) {
            did = intent.getStringExtra("did");
            host = OWN.own().getHost(did);
        }
        camManager = IpCamManager.getInstance();
        initTitleView();
        cloudSwitchButton = (SwitchButton) findViewById(R.id.st_tracker);
        if (host.cloudSwitch == 1) {//开启状态
            cloudSwitchButton.setChecked(true);
        } else {
            cloudSwitchButton.setChecked(false);
        }
        // The listener is kept in switchListener as it is attached, so cloudHandler can reuse it
        // after an undo.
        cloudSwitchButton.setOnCheckedChangeListener(switchListener = new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (host != null) {
                    // The camera command is sent only when the link is up; otherwise
                    // ensureConnected shows a toast or a password dialog and the command is
                    // skipped.
                    if (ensureConnected(CloudRecordActivity.this, host)) {
                        byte[] data = IoCtrl.CloudRecordSwitchReq.toBytes(isChecked ? 1 : 0);
                        CMD_Head head = new CMD_Head(did,
                                0,
                                39203, data);
                        camManager.sendCmd(head);
                    }
                }
                // Runs even when the camera command was skipped, so the server is told the new
                // state either way.
                updateCloudSwitch(isChecked);
            }
        });
    }

    /**
     * Set on each resume so this activity gets the manager's callbacks again after another screen
     * has taken them.
     */
    @Override
    protected void onResume() {
        super.onResume();
        camManager.setIpCamInterFace(this);
    }

    private void initTitleView() {
        TitleView title = (TitleView) findViewById(R.id.acCloudRecordTitle);
        title.setTitle("云存储设置");
        title.setBackFinish(this);
    }

    /**
     * Writes the new state into host before the request so cloudHandler can undo it by flipping
     * the value. The reply is delivered to cloudHandler as message 100.
     */
    private void updateCloudSwitch(boolean isChecked) {
        host.cloudSwitch = isChecked ? 1 : 0;
        progressDialog = new LoadingDialog(CloudRecordActivity.this,
                getString(R.string.dialog_setting), false);
        progressDialog.show();
        Map<String, Object> commData = new HashMap<String, Object>();
        commData.put("userId", String.valueOf(OWN.own().getUserID()));
        // The device ID is sent through AesCipher.encryptSecondary rather than as plain text; the
        // user ID and state are sent as decimal strings.
        commData.put("did", AesCipher.encryptSecondary(did));
        commData.put("state", String.valueOf(host.cloudSwitch));
        Map<String, Object> httpData = new HashMap<String, Object>();
        httpData.put("url", "https://api.example:8080/suitDevice/switchState");
        FormPostTask formPostTask = new FormPostTask(cloudHandler,
                100);
        formPostTask.execute(httpData, commData);
    }

    /**
     * Runs off the main thread's queue, so the result is passed on as a message and cameraHandler
     * does the UI and state work. resp is stored as null so case 16 and 39204 logic is never
     * reached from here.
     */
    @Override
    public void onConnect(P2p_Action_Response response) {
        if (response != null) {
            String did = response.did;
            int ret_connect = response.ret_Connect;
            Bundle mBundle = new Bundle();
            mBundle.putString("did", did);
            byte[] resp = null;
            mBundle.putByteArray("resp", resp);
            Message mMessage = cameraHandler.obtainMessage();
            mMessage.what = ret_connect;
            mMessage.setData(mBundle);
            cameraHandler.sendMessage(mMessage);
        }
    }

    /**
     * Only the first entry of ioCtrlType is used as the message code; the payload goes in the
     * bundle as "resp".
     */
    @Override
    public void onCmdIn(P2p_Action_Response response) {
        if (response != null) {
            Ret_Cmd ret_CmdIn = response.ret_CmdIn;
            byte[] data = ret_CmdIn.data;
            int[] ioCtrlType = ret_CmdIn.ioCtrlType;
            String did = response.did;
            Bundle mBundle = new Bundle();
            mBundle.putString("did", did);
            mBundle.putByteArray("resp", data);
            Message mMessage = cameraHandler.obtainMessage();
            mMessage.what = ioCtrlType[0];
            mMessage.setData(mBundle);
            cameraHandler.sendMessage(mMessage);
        }
    }

    /**
     * Outgoing command, video and LAN search callbacks are ignored on this screen.
     */
    @Override
    public void onCmdOut(P2p_Action_Response response) {

    }

    @Override
    public void onVideo(P2p_Action_Response response) {

    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> searchDatas) {

    }

    /**
     * Returns true only when host.online is DEV_CONNECTED. Every other state returns false after
     * showing a toast or, for DEV_PWD_WRONG, a password dialog; any unknown state returns false
     * with no feedback.
     */
    public boolean ensureConnected(final Context context, final CameraMate host) {
        if (host.online == CameraMate.DEV_CONNECTED) {
            return true;
        } else if (host.online == CameraMate.DEV_CONNECTING) {
            IoCtrl.showToast(context,
                    context.getString(R.string.connstus_connecting));
            return false;
        } else if (host.online == CameraMate.DEV_PWD_WRONG) {
            final PasswordDialog dialog = new PasswordDialog();
            dialog.show(context,
                    getString(R.string.host_input_correct_pwd),
                    getString(R.string.cancel),
                    getString(R.string.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        // Confirming saves the typed password to host.pw, marks the device as
                        // connecting and asks the manager to reconnect. The result comes back
                        // through onConnect, and the switch must be flipped again to send the
                        // command.
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            host.online = CameraMate.DEV_CONNECTING;
                            host.pw = dialog.getPassword();
                            camManager.connect(host.did, host.pw);
                        }
                    });
            return false;
        } else if (host.online == CameraMate.DEV_DISCONNECT) {
            IoCtrl.showToast(context,
                    context.getString(R.string.connstus_disconnect));
            return false;
        }
        return false;
    }
}
