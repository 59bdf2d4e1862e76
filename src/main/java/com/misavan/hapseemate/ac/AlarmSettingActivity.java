/*
 * Lets the user view and change a camera's motion detection settings over the peer-to-peer command
 * channel, and turn server push alarms for that camera on or off. Connection results and command
 * replies from IpCamManager are packed into Bundles with the keys did and resp and handed to the
 * Handler. The Handler tracks login, reads capability flags, and updates the motion switch and the
 * sensitivity text. User actions send set requests through sendMotionDetect or the sensitivity
 * dialog, and their results come back through the same Handler. The push switch goes through
 * applyAlarmLink, which either registers a push mapping with PushMapCallback or updates an
 * existing one with SwitchCallback. Both callbacks close the shared loadingDialog and roll the
 * switch back through restoreVisibleSwitch on failure.
 */
package com.misavan.hapseemate.ac;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.CompoundButton;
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
import com.kyleduo.switchbutton.SwitchButton;
import com.mob.pushsdk.MobPush;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.PasswordDialog;
import com.misavan.hapseemate.ui.dialog.common.SoundSelectDialog;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.own.app.OWN;
import com.misavan.own.boot.EmptyListener;
import com.misavan.own.net.MappingRequest;
import com.misavan.own.net.UnMappingNet;
import com.misavan.own.net.UpdatePushRequest;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.ByteUtil;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.PushHelper;
import com.misavan.own.box.StrUtils;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.db.Mapping;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.net.Base;
import com.misavan.own.md.net.ToMap;
import com.misavan.own.md.old.MoreServiceDetailBean;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements IpCamInterFace so that, once registered in onResume, the camera manager delivers
 * connection results to onConnect and command replies to onCmdIn.
 */
public class AlarmSettingActivity extends AppCompatActivity implements View.OnClickListener, IpCamInterFace {

    private SwitchButton visibleSwitch;
    private SwitchButton alarmLinkSwitch;
    private RelativeLayout motionSettingLayout;
    private RelativeLayout recordLayout;
    private String deviceDid;
    private String motionDesc;
    private CameraMate camera;
    private RelativeLayout notifyLayout, linkAlarmLayout;
    private TextView motionText;
    private TextView tipText;
    private View tipLine;
    /**
     * Push switch state, read from and written to Prefs under deviceDid + "_switch". A value of 0
     * shows the switch checked and 1 shows it unchecked; it defaults to 1. SwitchCallback flips it
     * only after the server accepts a change.
     */
    int visibleState = 1;
    /**
     * loading loading效果
     */
    private LoadingDialog loadingDialog = null;
    /**
     * Shared manager from IpCamManager.getInstance, used to send commands, connect and disconnect,
     * and to route callbacks to this activity.
     */
    private IpCamManager camManager = null;
    /**
     * Static, so the last value read or set is shared by every instance of this activity. It
     * becomes true when a get reply carries enable value 1 or the user turns the motion switch on.
     */
    public static boolean motionAlarmEnabled = false;
    /**
     * Sensitivity index from 0 to 3, matching the order of serviceItems (close, low, middle,
     * high). The value sent to the camera is this index times 25.
     */
    private int motionLevel = 0;
    /**
     * Counts outstanding get requests. It is decremented on each 807 reply, and the login reply
     * sends a get request only while it is above 0.
     */
    private int pendingRequests = 1;
    /**
     * Motion enable state at the time of the last request sent or reply read. The sensitivity
     * dialog compares it with motionAlarmEnabled to decide whether a set is needed even when the
     * level is unchanged.
     */
    private boolean lastMotionAlarm = false;
    /**
     * Holds the four sensitivity options built by initMotionOptions, for non-shared devices only.
     * The option whose description matches motionDesc is marked checked after each read and each
     * selection.
     */
    private List<MoreServiceDetailBean> serviceItems = new ArrayList<MoreServiceDetailBean>();

    /**
     * Handles every camera callback. Connection results use ret_Connect as the message code, and
     * command replies use the first ioCtrlType entry. Messages for dids that OWN does not know are
     * dropped.
     */
    private Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            // Null for connection results, since onConnect stores null; only the 16, 807 and 805
            // cases read it.
            byte[] data = bundle.getByteArray("resp");
            String did = bundle.getString("did");
            CameraMate camera = OWN.own().getHost(did);
            if (camera == null)
                return;
            switch (msg.what) {
                case 0:
                    // The lost connection is marked on the shared CameraMate for any device, but
                    // the dialog and toast apply only to the device this screen shows.
                    camera.online = CameraMate.DEV_DISCONNECT;
                    //TUTK掉线
                    if (did.equals(deviceDid)) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                        IoCtrl.showToast(AlarmSettingActivity.this, getString(R.string.connstus_disconnect));
                    }
                    break;
                case 1://登陆
                    camera.online = CameraMate.DEV_CONNECTING;
                    break;
                // The connection reached the login step. For owned devices, command 16 is sent
                // with the password encoded against the user ID; for shared devices it is encoded
                // against 0. The reply arrives as case 16.
                case 2:
                    camera.online = CameraMate.DEV_CONNECTING;
                    //握手
                    if (!camera.isShareDevice) {
                        CMD_Head h = new CMD_Head(did, 0, 16, IoCtrl.CryptoHelper.encode(camera.pw.getBytes(), OWN.own().getUserID()));
                        camManager.sendCmd(h);
                    } else {
                        CMD_Head h = new CMD_Head(did, 0, 16, IoCtrl.CryptoHelper.encode(camera.pw.getBytes(), 0));
                        camManager.sendCmd(h);
                    }
                    Log.i("CamBridge", "IOCTRL_DEV_LOGIN sent");
                    break;
                case 16://握手返回
                    // The first int of the reply is the login result: 0 is accepted, 3 is handled
                    // as too many connections, and any other value is handled as a wrong password.
                    int code = ByteUtil.readInt(data, 0);
                    //密码正确
                    if (code == 0) {
                        camera.online = CameraMate.DEV_CONNECTED;
                        // A wrong-password state that now succeeds means reconnectWithPwd supplied
                        // a new password, so Device.onKey stores it.
                        if (camera.isWrongPwd) {
                            camera.isWrongPwd = false;
                            Device.onKey(camera.id, camera.pw);
                        }
                        //是否支持月卡
                        if (data[11] == 1) {
                            camera.isSupportMonthFlag = true;
                        }
                        //是否支持定时录像
                        if ((data[8] & 0x01) == 1) {
                            camera.isSupportPlanFlag = true;
                        }
                        //是否支持重置摄像头
                        if ((data[8] & 0x02) == 2) {
                            camera.isResetFlag = true;
                        }
                        //是否支持游标
                        if ((data[8] & 0x04) == 4) {
                            camera.isRulerViewFlag = true;
                        }
                        //是否支持云视频设置信息
                        if ((data[8] & 0x08) == 8) {
                            camera.isCloudRecordFlag = true;
                        }
                        //是否支持LED时间
                        if ((data[8] & 0x10) == 16) {
                            camera.isLEDTime = true;
                        }
                        //是否支持LED
                        camera.isLEDView = (data[8] & 0x20) == 32;
                        //是否支持Mob推送
                        camera.isMobPush = (data[8] & 0x40) == 64;
                        if (did.equals(deviceDid)) {
                            IoCtrl.showToast(AlarmSettingActivity.this, getString(R.string.connstus_connected));
                            // Sends the get request when the camera logs in while this screen is
                            // open. This covers the case where onCreate found the camera not yet
                            // connected. isSupportPlanFlag, read just above, is needed later to
                            // pick the enable value and the record row visibility.
                            if (!camera.isShareDevice && pendingRequests > 0) {
                                byte[] b1 = AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(camera.ch);
                                camManager.sendCmd(new CMD_Head(deviceDid, 0, 806, b1));
                            }
                        }

                    }
                    //密码错
                    else {
                        if (code == 3) {
                            camera.online = CameraMate.DEV_OVER_NUMBER;
                        } else {
                            camera.isWrongPwd = true;
                            // On a wrong password the connection is closed and the state becomes
                            // DEV_PWD_WRONG. That state makes ensureOnline offer the password
                            // dialog on the next user action.
                            camManager.disConnect(camera.did);
                            camera.online = CameraMate.DEV_PWD_WRONG;//密码错
                        }
                        if (did.equals(deviceDid)) {
                            // 登录失败
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            if (code == 3) {
                                IoCtrl.showToast(AlarmSettingActivity.this, getString(R.string.connstus_max_number));
                            } else {
                                IoCtrl.showToast(AlarmSettingActivity.this, getString(R.string.connstus_wrong_password));
                            }
                        }
                    }
                    break;
                case 807:// 获取移动侦测
                    // One get request is sent, from onCreate or after the login reply, and
                    // pendingRequests starts at 1, so the first 807 reply closes the loading dialog.
                    // The dialog is closed here only when the count is exactly 0.
                    pendingRequests--;
                    if (pendingRequests == 0 && loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // The reply holds the enable value as an int at offset 0 and the sensitivity
                    // level at offset 4. Only an enable value of exactly 1 is treated as on.
                    int enable = ByteUtil.readInt(data, 0);
                    motionAlarmEnabled = enable == 1 ? true : false;
                    lastMotionAlarm = motionAlarmEnabled;

                    // The level is bucketed back into motionLevel. Example: 50 falls in the range
                    // 25 < level <= 50 and gives 2, the same index that sent 2 * 25; 75 gives 3,
                    // and 0 gives 0.
                    int level = ByteUtil.readInt(data, 4);
                    if (level == 0) {
                        motionDesc = getString(R.string.host_setting_close);
                        motionLevel = 0;
                        // A local flag under deviceDid + "_local_switch" records whether
                        // sensitivity is above zero; it is false only for level 0.
                        Prefs.putBoolean(deviceDid + "_local_switch", false);
                    } else if (level > 0 && level <= 25) {
                        motionDesc = getString(R.string.host_setting_low);
                        motionLevel = 1;
                        Prefs.putBoolean(deviceDid + "_local_switch", true);
                    } else if (25 < level && level <= 50) {
                        motionDesc = getString(R.string.host_setting_midui);
                        motionLevel = 2;
                        Prefs.putBoolean(deviceDid + "_local_switch", true);
                    } else {
                        motionLevel = 3;
                        motionDesc = getString(R.string.host_setting_hight);
                        Prefs.putBoolean(deviceDid + "_local_switch", true);
                    }
                    // The record row shows only when sensitivity is above zero and the login reply
                    // did not report the plan recording capability.
                    if (motionLevel > 0 && !camera.isSupportPlanFlag) {
                        recordLayout.setVisibility(View.VISIBLE);
                    } else {
                        recordLayout.setVisibility(View.GONE);
                    }
                    // On the first reply, setChecked runs before the listener is attached, so
                    // updating the switch sends no set request. Until an 807 reply arrives, the
                    // switch has no listener and toggling it sends nothing. On later replies, the
                    // listener from the previous reply is already attached when setChecked runs.
                    if (motionAlarmEnabled) {
                        alarmLinkSwitch.setChecked(true);
                    } else {
                        alarmLinkSwitch.setChecked(false);
                    }
                    alarmLinkSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onMotionSwitch(buttonView, isChecked));


                    // Marks the option matching the read description, so the sensitivity dialog
                    // opens with it checked.
                    for (MoreServiceDetailBean detailBean : serviceItems) {
                        if (detailBean.getDes().equals(motionDesc)) {
                            detailBean.setIsCheck(true);
                        } else {
                            detailBean.setIsCheck(false);
                        }
                    }
                    motionText.setText(motionDesc);
                    break;
                // Reply to a set request built with SetMotionDetectReq; an int of 0 at offset 0
                // counts as success. motionDesc and motionLevel were already updated when the
                // request was sent, so only the text waits for success.
                case 805:
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    int result = ByteUtil.readInt(data, 0);
                    if (result == 0) {
                        motionText.setText(motionDesc);
                        IoCtrl.showToast(AlarmSettingActivity.this, getString(R.string.host_setting_success));
                    } else {
                        IoCtrl.showToast(AlarmSettingActivity.this, getString(R.string.host_setting_fail));
                    }
                    if (motionLevel > 0 && !camera.isSupportPlanFlag) {
                        recordLayout.setVisibility(View.VISIBLE);
                    } else {
                        recordLayout.setVisibility(View.GONE);
                    }
                    break;
                default:
                    break;
            }

        }

        // Bridges the motion switch to sendMotionDetect with the new checked state.
        private void onMotionSwitch(CompoundButton view, boolean state) {
            sendMotionDetect(state);
        }
    };

    /**
     * If the intent carries a did that OWN does not know, or no manager exists, the screen
     * finishes before its views are looked up.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_alarm_setting);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        Intent intent = getIntent();
        if (intent != null) {
            deviceDid = intent.getStringExtra("did");
            camera = OWN.own().getHost(deviceDid);
            camManager = IpCamManager.getInstance();
            if (camManager == null || camera == null) {
                finish();
                return;
            }
        }
        initTitle();
        motionText = findViewById(R.id.tv_motion);
        tipText = findViewById(R.id.acAlarmSettingTip);
        tipLine = findViewById(R.id.acAlarmSettingTipLine);
        visibleSwitch = findViewById(R.id.st_vilibale);
        alarmLinkSwitch = findViewById(R.id.st_alarm_link);
        motionSettingLayout = findViewById(R.id.rl_host_motion_setting);
        motionSettingLayout.setOnClickListener(this);
        tipText.setOnClickListener(this);
        recordLayout = findViewById(R.id.rl_alarm_record);
        notifyLayout = findViewById(R.id.acAlarmNotifyLayout);
        linkAlarmLayout = findViewById(R.id.rl_link_alarm);
        // AP mode hides the push notification row.
        if (camera.isApMode) {
            notifyLayout.setVisibility(View.GONE);
        }
        visibleState = Prefs.getInt2(deviceDid + "_switch", 1);
        // A stored 0 shows the switch checked. The listener is attached after setChecked, so
        // restoring the saved state does not call applyAlarmLink.
        if (visibleState == 0) {
            visibleSwitch.setChecked(true);
        } else {
            visibleSwitch.setChecked(false);
        }
        visibleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onVisibleChanged(buttonView, isChecked));
        //是否分享设备
        if (camera.isShareDevice) {
            linkAlarmLayout.setVisibility(View.GONE);
            motionSettingLayout.setVisibility(View.GONE);
        } else {
            initMotionOptions();
        }
        // When the camera is already connected, the get request goes out now and the loading
        // dialog waits for the 807 reply. Otherwise the request is sent only if a login reply
        // arrives while this screen is open.
        if (camera != null && !camera.isShareDevice && camera.online == CameraMate.DEV_CONNECTED) {
            byte[] b1 = AVIOCTRLDEFs.SMsgAVIoctrlGetMotionDetectReq.parseContent(camera.ch);
            CMD_Head head = new CMD_Head(deviceDid, 0, 806, b1);
            camManager.sendCmd(head);
            loadingDialog = new LoadingDialog(this, getString(R.string.dialog_loading), true);
            loadingDialog.show();
        }
        // The push tip row appears only from API 26 on, the same bound SwitchCallback uses to open
        // PushTipAC after push is enabled.
        if (Build.VERSION.SDK_INT >= 26) {
            tipText.setVisibility(View.VISIBLE);
            tipLine.setVisibility(View.VISIBLE);
        } else {
            tipText.setVisibility(View.GONE);
            tipLine.setVisibility(View.GONE);
        }
    }

    private void onVisibleChanged(CompoundButton buttonView, boolean isChecked) {
        applyAlarmLink(isChecked);
    }

    /**
     * Builds the options in index order: 0 close, 1 low, 2 middle, 3 high. The dialog position is
     * used directly as motionLevel, so this order must stay in step with the level buckets in the
     * Handler.
     */
    private void initMotionOptions() {

        MoreServiceDetailBean closeBean = new MoreServiceDetailBean();
        closeBean.setDes(getString(R.string.host_setting_close));
        closeBean.setIsCheck(false);

        MoreServiceDetailBean lowBean = new MoreServiceDetailBean();
        lowBean.setDes(getString(R.string.host_setting_low));
        lowBean.setIsCheck(false);

        MoreServiceDetailBean middleBean = new MoreServiceDetailBean();
        middleBean.setDes(getString(R.string.host_setting_midui));
        middleBean.setIsCheck(false);

        MoreServiceDetailBean hightBean = new MoreServiceDetailBean();
        hightBean.setDes(getString(R.string.host_setting_hight));
        hightBean.setIsCheck(false);

        serviceItems.add(closeBean);
        serviceItems.add(lowBean);
        serviceItems.add(middleBean);
        serviceItems.add(hightBean);

    }

    /**
     * Makes this activity the target for connection results and command replies each time it comes
     * to the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        camManager.setIpCamInterFace(this);
    }

    private void initTitle() {
        TitleView title = findViewById(R.id.acAlarmSettingTitle);
        title.setTitleRes(R.string.host_setting_alarm_setting);
        title.setBackFinish(this);
    }


    /**
     * 设置移动侦测
     *
     * @param state 状态
     */
    private void sendMotionDetect(boolean state) {
        // Only a connected camera gets the request. Otherwise ensureOnline shows the reason, and
        // no request or loading dialog follows.
        if (ensureOnline(this, camera)) {
            motionAlarmEnabled = state;
            loadingDialog = new LoadingDialog(this, getString(R.string.dialog_loading), false);
            loadingDialog.show();
            lastMotionAlarm = motionAlarmEnabled;
            // The enable value depends on the plan recording flag from the login reply: 3 for on
            // and 2 for off when it is set, 1 and 0 otherwise. The current sensitivity is kept.
            // Example: with plan support, switch on and motionLevel 2, the request carries enable
            // 3 and level 50. The 805 reply closes the dialog.
            int enable;
            if (camera.isSupportPlanFlag) {
                if (motionAlarmEnabled) {
                    enable = 3;
                } else {
                    enable = 2;
                }
            } else {
                if (motionAlarmEnabled) {
                    enable = 1;
                } else {
                    enable = 0;
                }
            }
            byte[] b1 = AVIOCTRLDEFs.SMsgAVIoctrlSetMotionDetectReq.parseContent(enable, motionLevel * 25);
            CMD_Head head = new CMD_Head(deviceDid, 0, 804, b1);
            camManager.sendCmd(head);
        }
    }

    /**
     * Turns push alarms for the camera on or off. If mappings exist for this did and push type,
     * the last one in the list is updated. With none, a new mapping is registered first and
     * PushMapCallback then sends the update.
     */
    private void applyAlarmLink(boolean isopen) {
        loadingDialog = new LoadingDialog(this, getString(R.string.dialog_setting), false);
        loadingDialog.show();
        // isMobPush comes from the login reply. It selects which kind of mapping is looked up and
        // which status codes the callbacks expect.
        ArrayList<Mapping> list = Mapping.onDeviceList(camera.did, camera.isMobPush);
        if (list.isEmpty()) {
            // MobPush registration goes ahead without a local token. Other push types need a
            // stored push choice in p_push_using and a key from PushHelper.
            if (camera.isMobPush) {
                //提交推送
                new MappingRequest(this, camera, new PushMapCallback(this, camera));
            } else {
                //获取推送方式
                int using = Prefs.getInt2("p_push_using", -1);
                //获取到推送
                String pushKey = PushHelper.getPushKey(using);
                // Without a push choice or key, nothing is sent: the dialog closes and the switch
                // returns to the state given by visibleState.
                if (using == -1 || (pushKey == null)) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    restoreVisibleSwitch();
                    IoCtrl.showToast(this, "token error");
                } else {
                    //提交推送
                    new MappingRequest(this, camera, new PushMapCallback(this, camera));
                }
            }
        } else {
            //更新推送状态
            Mapping mp = list.get(list.size() - 1);
            // 0 is sent to turn push on and 1 to turn it off.
            new UpdatePushRequest(camera, mp.getMapping(), isopen ? 0 : 1, new SwitchCallback(this, mp));
        }
    }


    /**
     * 恢复visibleSwitch状态,不触发监听
     */
    private void restoreVisibleSwitch() {
        // The listener is removed first so that setChecked does not call applyAlarmLink again and
        // start a second request. The listener put back routes to applyAlarmLink, just as the one
        // set in onCreate does.
        visibleSwitch.setOnCheckedChangeListener(null);
        if (visibleState == 0) {
            visibleSwitch.setChecked(true);
        } else {
            visibleSwitch.setChecked(false);
        }
        visibleSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> onAlarmLinkChanged(buttonView, isChecked));
    }

    private void onAlarmLinkChanged(CompoundButton buttonView, boolean isChecked) {
        applyAlarmLink(isChecked);
    }


    /**
     * The tip row opens PushTipAC, and the sensitivity row opens a selection dialog preset to
     * motionLevel.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.acAlarmSettingTip:
                startActivity(new Intent(this, PushTipAC.class));
                break;
            case R.id.rl_host_motion_setting:
                SoundSelectDialog recDialog = new SoundSelectDialog() {
                    @Override
                    public void onItemSelected(MoreServiceDetailBean item, int position) {
                        // A set request is sent only when the camera is connected and either the
                        // chosen index differs from motionLevel or the enable state changed since
                        // the last request. Example: choosing middle at position 2 while
                        // motionLevel is 1 sends level 2 * 25 = 50 with the current enable value.
                        if (ensureOnline(AlarmSettingActivity.this, camera)) {
                            if (position != motionLevel || motionAlarmEnabled != lastMotionAlarm) {
                                loadingDialog = new LoadingDialog(AlarmSettingActivity.this, getString(R.string.dialog_loading), false);
                                loadingDialog.show();
                                motionDesc = item.getDes();
                                motionLevel = position;
                                lastMotionAlarm = motionAlarmEnabled;
                                int enable;
                                if (camera.isSupportPlanFlag) {
                                    if (motionAlarmEnabled) {
                                        enable = 3;
                                    } else {
                                        enable = 2;
                                    }
                                } else {
                                    if (motionAlarmEnabled) {
                                        enable = 1;
                                    } else {
                                        enable = 0;
                                    }
                                }
                                byte[] b1 = AVIOCTRLDEFs.SMsgAVIoctrlSetMotionDetectReq.parseContent(enable, position * 25);
                                CMD_Head head = new CMD_Head(deviceDid, 0, 804, b1);
                                camManager.sendCmd(head);
                                // The check marks move to the chosen option at once, before the
                                // 805 reply arrives.
                                for (MoreServiceDetailBean detailBean : serviceItems) {
                                    if (detailBean.getDes().equals(item.getDes())) {
                                        detailBean.setIsCheck(true);
                                    } else {
                                        detailBean.setIsCheck(false);
                                    }
                                }
                            }
                        }
                    }
                };
                recDialog.setSelectedIndex(motionLevel, 0);
                recDialog.show(this, serviceItems, 2);
                break;

            default:
                break;
        }
    }

    /**
     * Returns true only for DEV_CONNECTED. Connecting and disconnected states show a toast, and a
     * wrong password opens a password dialog. Any other state returns false without a message.
     */
    public boolean ensureOnline(Context context, CameraMate camera) {
        if (camera.online == CameraMate.DEV_CONNECTED) {
            return true;
        } else if (camera.online == CameraMate.DEV_CONNECTING) {
            IoCtrl.showToast(context, context.getString(R.string.connstus_connecting));
            return false;
        } else if (camera.online == CameraMate.DEV_PWD_WRONG) {
            final PasswordDialog d = new PasswordDialog();
            d.show(context, getString(R.string.host_input_correct_pwd), getString(R.string.cancel), getString(R.string.ok),
                    v -> dismissPwdDialog(d, v),
                    v -> reconnectWithPwd(d, camera, v));
            return false;
        } else if (camera.online == CameraMate.DEV_DISCONNECT) {
            IoCtrl.showToast(context, context.getString(R.string.connstus_disconnect));
            return false;
        }
        return false;
    }

    private static void dismissPwdDialog(PasswordDialog d, View view) {
        d.dismiss();
    }

    /**
     * Marks the camera as connecting before calling connect, so ensureOnline shows the connecting
     * toast in the meantime. The login step in the Handler uses the new password, and because
     * isWrongPwd is still set, a successful login stores it.
     */
    private void reconnectWithPwd(PasswordDialog d, CameraMate camera, View view) {
        d.dismiss();
        camera.online = CameraMate.DEV_CONNECTING;
        camera.pw = d.getPassword();
        camManager.connect(camera.did, camera.pw);
    }

    /**
     * Forwards a connection result to the Handler, with ret_Connect as the message code and no
     * payload.
     */
    @Override
    public void onConnect(P2p_Action_Response p2p_connection) {
        if (p2p_connection != null) {
            String did = p2p_connection.did;
            Bundle dataInfo = new Bundle();
            dataInfo.putString("did", did);
            dataInfo.putByteArray("resp", null);
            Message msg = handler.obtainMessage();
            msg.what = p2p_connection.ret_Connect;
            msg.setData(dataInfo);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> lanlist) {

    }

    /**
     * Forwards a command reply to the Handler, with the first ioCtrlType entry as the message code
     * and the raw data under resp.
     */
    @Override
    public void onCmdIn(P2p_Action_Response p2p_cmd) {
        if (p2p_cmd != null) {
            Ret_Cmd ret_CmdIn = p2p_cmd.ret_CmdIn;
            byte[] mData = ret_CmdIn.data;
            int[] mCtlType = ret_CmdIn.ioCtrlType;
            String did = p2p_cmd.did;
            Bundle dataInfo = new Bundle();
            dataInfo.putString("did", did);
            dataInfo.putByteArray("resp", mData);
            Message msg = handler.obtainMessage();
            msg.what = mCtlType[0];
            msg.setData(dataInfo);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onCmdOut(P2p_Action_Response p2p_action_response) {

    }

    @Override
    public void onVideo(P2p_Action_Response p2p_video) {

    }


    /**
     * Handles the server reply to a push state update. Mob mappings treat status 200 as success
     * and 10013 as a mapping to discard; other mappings use 0 and -2. It reads and writes the
     * activity's fields through the outer instance.
     */
    public class SwitchCallback extends EmptyListener {
        private AlarmSettingActivity activity;
        private Mapping mapping;

        public SwitchCallback(AlarmSettingActivity activity, Mapping mapping) {
            this.activity = activity;
            this.mapping = mapping;
        }

        @Override
        public void onResponse(Object response) {
            handleResult((Base) response);
        }

        public void handleResult(Base response) {
            // On success, the new state is saved to Prefs before the isDestroyed check, so it is
            // kept even if the screen has closed; visibleState itself flips only while the screen
            // is alive. Example: visibleState is 1 (unchecked), the user checks the switch and the
            // server returns 200, so Prefs gets 0, visibleState becomes 0, and on API 26 and above
            // the push tip opens.
            if (mapping.getMob()) {
                if ("200".equals(response.status))//更新状态
                    Prefs.putInt(deviceDid + "_switch", visibleState == 0 ? 1 : 0);
                if (!activity.isDestroyed()) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if ("200".equals(response.status)) {
                        IoCtrl.showToast(AlarmSettingActivity.this, getString(R.string.host_setting_success));
                        visibleState = visibleState == 0 ? 1 : 0;
                        // The p_push_tip flag makes the tip open only the first time push is
                        // turned on.
                        if (visibleState == 0 && Build.VERSION.SDK_INT >= 26 && !Prefs.getBoolean2("p_push_tip")) {
                            Prefs.putBoolean("p_push_tip", true);
                            activity.startActivity(new Intent(activity, PushTipAC.class));
                        }
                    } else if ("10013".equals(response.status)) {
                        mapping.setDelete(true);
                        mapping.save();
                        new UnMappingNet(mapping);//解绑
                        activity.applyAlarmLink(visibleState == 1 ? true : false);
                    } else {
                        restoreVisibleSwitch();
                        // mapping.getMob() is true in this branch, so the message field is shown;
                        // in the non-Mob branch it is false and the error field is shown.
                        IoCtrl.showToast(AlarmSettingActivity.this, mapping.getMob() ? response.message : response.error);
                    }
                }
            } else {
                // Same flow for non-Mob mappings: status 0 means success and -2 means the mapping
                // is discarded.
                if ("0".equals(response.status))//更新状态
                    Prefs.putInt(deviceDid + "_switch", visibleState == 0 ? 1 : 0);
                if (!activity.isDestroyed()) {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    if ("0".equals(response.status)) {
                        IoCtrl.showToast(AlarmSettingActivity.this, getString(R.string.host_setting_success));
                        visibleState = visibleState == 0 ? 1 : 0;
                        if (visibleState == 0 && Build.VERSION.SDK_INT >= 26 && !Prefs.getBoolean2("p_push_tip")) {
                            Prefs.putBoolean("p_push_tip", true);
                            activity.startActivity(new Intent(activity, PushTipAC.class));
                        }
                    } else if ("-2".equals(response.status)) {
                        mapping.setDelete(true);
                        mapping.save();
                        new UnMappingNet(mapping);//解绑
                        activity.applyAlarmLink(visibleState == 1 ? true : false);
                    } else {
                        restoreVisibleSwitch();
                        IoCtrl.showToast(AlarmSettingActivity.this, mapping.getMob() ? response.message : response.error);
                    }
                }
            }
        }

        /**
         * A network failure leaves Prefs and visibleState untouched and puts the switch back.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            if (!activity.isDestroyed()) {
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                restoreVisibleSwitch();
                IoCtrl.showToast(AlarmSettingActivity.this, error.getMessage());
            }
        }

    }

    /**
     * Handles the reply to registering a new push mapping. On success with a non-blank mapping id,
     * every other mapping of this device is marked deleted and unbound, and the new one is saved.
     * An update with value 0 follows, so a successful registration ends by turning push on through
     * SwitchCallback.
     */
    public class PushMapCallback extends EmptyListener {
        private AlarmSettingActivity activity;
        private CameraMate camera;

        public PushMapCallback(AlarmSettingActivity activity, CameraMate camera) {
            this.activity = activity;
            this.camera = camera;
        }

        @Override
        public void onResponse(Object response) {
            handlePushMap((ToMap) response);
        }

        public void handlePushMap(ToMap response) {
            if (camera.isMobPush) {
                if ("200".equals(response.status)) {
                    // A non-blank alias from the server is passed to MobPush before the mappings
                    // are updated.
                    if (!StrUtils.isBlank(response.alias)) MobPush.setAlias(response.alias);
                    if (!StrUtils.isBlank(response.mid)) {
                        ArrayList<Mapping> mappings = Mapping.onDeviceList(camera.did);
                        for (Mapping mp : mappings) {
                            if (!response.mid.equals(mp.getMapping())) {
                                mp.setDelete(true);
                                mp.save();
                                new UnMappingNet(mp);
                            }
                        }
                        Mapping mp = Mapping.onSave(camera.did, response.mid, true);
                        new UpdatePushRequest(camera, response.mid, 0, new SwitchCallback(activity, mp));
                    }
                } else {
                    if (!activity.isDestroyed()) {
                        IoCtrl.showToast(AlarmSettingActivity.this, response.message);
                        restoreVisibleSwitch();
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    }
                }
            } else {
                // Non-Mob registration succeeds with status 0. On failure it shows the result
                // field, where the Mob branch shows message.
                if ("0".equals(response.status)) {
                    if (!StrUtils.isBlank(response.mid)) {
                        ArrayList<Mapping> mappings = Mapping.onDeviceList(camera.did);
                        for (Mapping mp : mappings) {
                            if (!response.mid.equals(mp.getMapping())) {
                                mp.setDelete(true);
                                mp.save();
                                new UnMappingNet(mp);
                            }
                        }
                        Mapping mp = Mapping.onSave(camera.did, response.mid, false);
                        new UpdatePushRequest(camera, response.mid, 0, new SwitchCallback(activity, mp));
                    }
                } else {
                    if (!activity.isDestroyed()) {
                        IoCtrl.showToast(AlarmSettingActivity.this, response.result);
                        restoreVisibleSwitch();
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                        }
                    }
                }
            }
        }

        /**
         * A network failure closes the dialog and restores the switch; no mapping is saved.
         */
        @Override
        public void onErrorResponse(VolleyError error) {
            if (!activity.isDestroyed()) {
                IoCtrl.showToast(AlarmSettingActivity.this, getString(R.string.http_request_failed));
                restoreVisibleSwitch();
                if (loadingDialog != null) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
            }
        }

    }
}
