/*
 * Shows a camera's recording mode as one of four rows (close, alarm, full time, plan), lets the
 * user switch it, and manages the device's timer plan list. onCreate looks up the device by the
 * intent's id and registers as the camera manager's listener. If the device is connected, it sends
 * a get-mode request, and each row click sends a set-mode request. Connection events and command
 * replies arrive through onConnect and onCmdIn, which pack them into Messages for handler, where
 * msg.what picks the branch that updates the views, recordMode and timerPlans. The loading dialog
 * shown with each request stays up until a handler branch dismisses it.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlGetRecordReq;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgAVIoctrlSetRecordReq;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgIoctrlDelTimerPlanReq;
import com.tutk.IOTC.AVIOCTRLDEFs.SMsgIoctrlGetTimerPlanReq;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.adapter.old.PlanListAdapter;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.dialog.common.MessageDialog;
import com.misavan.hapseemate.ui.dialog.common.PasswordDialog;
import com.misavan.hapseemate.ui.dialog.common.SingleButtonDialog;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.own.app.OWN;
import com.misavan.own.box.ByteUtil;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.mate.CameraMate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RecordModeActivity extends AppCompatActivity implements View.OnClickListener,IpCamInterFace, PlanListAdapter.PlanActionListener {

    /**
     * Static, so it outlives this instance. onCreate overwrites it only when the intent carries
     * extras, and otherwise it keeps the id from an earlier launch. The handler compares each
     * message's did against it to decide whether to touch the dialog and toasts.
     */
    public static String deviceId;
    private ImageButton closeButton, fullButton, planButton, alarmButton;
    private RelativeLayout closeLayout, planLayout, fullTimeLayout, addPlanLayout, alarmLayout;
    private TextView planHintText;

    private ListView recordList;
    private LinearLayout planListLayout;
    /**
     * Static list that the adapter is built on. The 33139 reply clears and refills it, and a
     * successful 33143 reply removes one entry from it.
     */
    public static ArrayList<AVIOCTRLDEFs.stTimerPlan> timerPlans = new ArrayList<>();
    private CameraMate cameraMate;
    private LoadingDialog loadingDialog = null;
    private IpCamManager camManager = null;
    private PlanListAdapter adapter;
    /**
     * Set by onDeleteClick and read twice more: when the confirm button builds the delete request,
     * and when the success reply removes that position from timerPlans.
     */
    private int deleteIndex;

    /**
     * -1 means no mode is known, so the first click on any row passes the "already selected"
     * guards. Without plan support the values are 0, 1 and 2; with it they are 16 to 19 (0x10 to
     * 0x13). The alarm row sets 17 in both cases.
     */
    private int recordMode = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.record_mode_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Without extras, deviceId keeps its previous static value. The getHost call may then
        // return null, which leads to the init_fail toast below.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            deviceId = bundle.getString("_did");
        }
        cameraMate = OWN.own().getHost(deviceId);
        initViews();
        camManager = IpCamManager.getInstance();
        if (cameraMate != null && camManager != null) {
            // isSupportPlanFlag is set by the authentication reply in handler. If it has not been
            // set yet, the alarm and plan rows stay hidden for this screen.
            if(cameraMate.isSupportPlanFlag){
                alarmLayout.setVisibility(View.VISIBLE);
                planLayout.setVisibility(View.VISIBLE);
            }else{
                alarmLayout.setVisibility(View.GONE);
                planLayout.setVisibility(View.GONE);
            }
            // The adapter receives the same static list that the handler refills, so every later
            // setPlans call passes this one list back in.
            adapter = new PlanListAdapter(this, timerPlans);
            adapter.setListener(this);
            recordList.setAdapter(adapter);
            // Registers this activity to receive callbacks. onResume repeats this so callbacks
            // return here after a child activity has been in front.
            camManager.setIpCamInterFace(this);
            final CameraMate cm = cameraMate;
            if (cm != null) {
                // 2 = connected
                if (cm.online == CameraMate.DEV_CONNECTED) {
                    // 1 asks for the extended mode set when plans are supported. Example: with
                    // plan support, idplsn is 1 and the reply should carry a value from 16 to 19.
                    int idplsn = 0;
                    if(cameraMate.isSupportPlanFlag){
                        idplsn = 1;
                    }
                    byte[] data = SMsgAVIoctrlGetRecordReq.parseContent2(0, (byte) idplsn);
                    // Requests the current mode, and the handler's 787 branch reads the answer. No
                    // request is sent while the device is not connected, so the rows then show no
                    // selection.
                    CMD_Head cmdHead = new CMD_Head(deviceId, 0, 786, data);
                    camManager.sendCmd(cmdHead);
                    // Shown only after the request has been sent. It is non-cancelable (the false
                    // argument), so it stays until a reply or a disconnect reaches the handler.
                    loadingDialog = new LoadingDialog(this,
                            getString(R.string.dialog_loading), false);
                    loadingDialog.show();
                    Log.i("BelsaTo", "idplsn:"+idplsn);
                }
            }
        } else {
            IoCtrl.showToast(this, getString(R.string.init_fail));
        }
    }

    /**
     * Finds the views and hides the plan list, add-plan row and hint. Those stay hidden until plan
     * mode is picked or reported by the device. Every row uses this activity as its click
     * listener.
     */
    private void initViews() {
        TitleView ivTitle = (TitleView) findViewById(R.id.acRecordModeTitle);
        ivTitle.setTitleRes(R.string.host_setting_recode_mode);
        ivTitle.setBackFinish(this);
        closeButton = (ImageButton) findViewById(R.id.ibtn_record_mode_close);
        fullButton = (ImageButton) findViewById(R.id.ibtn_record_mode_full);
        planButton = (ImageButton) findViewById(R.id.ibtn_record_mode_plan);
        alarmButton = (ImageButton) findViewById(R.id.ibtn_record_alarm);
        closeLayout = (RelativeLayout) findViewById(R.id.rl_record_close);
        planLayout = (RelativeLayout) findViewById(R.id.rl_record_plan);
        fullTimeLayout = (RelativeLayout) findViewById(R.id.rl_record_full_time);
        addPlanLayout = (RelativeLayout) findViewById(R.id.rl_record_add_plan);
        planHintText = (TextView) findViewById(R.id.recode_plan);
        alarmLayout = (RelativeLayout)findViewById(R.id.rl_record_alarm);
        planListLayout = (LinearLayout)findViewById(R.id.plan_recode_list);
        addPlanLayout.setVisibility(View.GONE);
        planListLayout.setVisibility(View.GONE);
        planHintText.setVisibility(View.GONE);
        addPlanLayout.setOnClickListener(this);
        closeLayout.setOnClickListener(this);
        planLayout.setOnClickListener(this);
        alarmLayout.setOnClickListener(this);
        fullTimeLayout.setOnClickListener(this);
        recordList = (ListView) findViewById(R.id.rv_record);
    }

    @Override
    public void onClick(View v) {
        // Each mode branch follows the same order: check that the camera is ready, return if the
        // mode is already current, set recordMode, switch the indicator buttons, show the dialog,
        // then send command 784.
        switch (v.getId()) {
            case R.id.rl_record_add_plan:
                // Opens the plan editor with fromindex 0 and request code 100. On RESULT_OK,
                // onActivityResult fetches the plan list again.
                if (cameraMate != null && isCameraReady(this, cameraMate)) {
                    Intent intent = new Intent(RecordModeActivity.this, Recorde_Plane_Activity.class);
                    intent.putExtra("fromindex", 0);
                    intent.putExtra("_did", deviceId);
                    startActivityForResult(intent, 100);
                }
                break;
            case R.id.rl_record_alarm:
                if (cameraMate != null && isCameraReady(this, cameraMate)) {
                    // Clicking the row of the mode already in effect sends nothing, so no second
                    // loading dialog is created.
                    if(recordMode == 17){
                        return;
                    }
                    recordMode = 17;
                    planButton.setVisibility(View.GONE);
                    closeButton.setVisibility(View.GONE);
                    fullButton.setVisibility(View.GONE);
                    alarmButton.setVisibility(View.VISIBLE);
                    planListLayout.setVisibility(View.GONE);
                    loadingDialog = new LoadingDialog(this,
                            getString(R.string.dialog_loading), false);
                    loadingDialog.show();
                    byte[] data = null;
                    // Devices with plan support get parseContent2 with a trailing byte of 1, which
                    // matches the flag used for the get request. Other devices get the plain
                    // parseContent form.
                    if(cameraMate.isSupportPlanFlag){
                        data = SMsgAVIoctrlSetRecordReq.parseContent2(cameraMate.ch,recordMode,(byte)1);
                    }else{
                        data = SMsgAVIoctrlSetRecordReq.parseContent(cameraMate.ch, recordMode);
                    }
                    // The handler's 785 branch dismisses this dialog and, on failure, resets
                    // recordMode and asks for the mode again.
                    CMD_Head cmdHead = new CMD_Head(deviceId, 0, 784, data);
                    camManager.sendCmd(cmdHead);
                }
                break;
            case R.id.rl_record_close:
                if (cameraMate != null && isCameraReady(this, cameraMate)) {
                    // Maps this row to 16 with plan support and to 0 without. The 787 branch later
                    // shows these same values as the close indicator.
                    if(cameraMate.isSupportPlanFlag){
                        if(recordMode == 16){
                            return;
                        }
                        recordMode = 16;
                    }else{
                        if(recordMode == 0){
                            return;
                        }
                        recordMode = 0;
                    }
                    planButton.setVisibility(View.GONE);
                    fullButton.setVisibility(View.GONE);
                    closeButton.setVisibility(View.VISIBLE);
                    alarmButton.setVisibility(View.GONE);
                    planListLayout.setVisibility(View.GONE);
                    loadingDialog = new LoadingDialog(this, getString(R.string.dialog_loading), false);
                    loadingDialog.show();
                    byte[] data = null;
                    if(cameraMate.isSupportPlanFlag){
                        data = SMsgAVIoctrlSetRecordReq.parseContent2(cameraMate.ch,recordMode,(byte)1);
                    }else{
                        data = SMsgAVIoctrlSetRecordReq.parseContent(cameraMate.ch, recordMode);
                    }
                    CMD_Head cmdHead = new CMD_Head(deviceId, 0, 784, data);
                    camManager.sendCmd(cmdHead);
                }
                break;
            case R.id.rl_record_full_time:
                if (cameraMate != null && isCameraReady(this, cameraMate)) {
                    // Maps this row to 18 with plan support and to 1 without.
                    if(cameraMate.isSupportPlanFlag){
                        if(recordMode == 18){
                            return;
                        }
                        recordMode = 18;
                    }else{
                        if(recordMode == 1){
                            return;
                        }
                        recordMode = 1;
                    }

                    planButton.setVisibility(View.GONE);
                    closeButton.setVisibility(View.GONE);
                    fullButton.setVisibility(View.VISIBLE);
                    alarmButton.setVisibility(View.GONE);
                    planListLayout.setVisibility(View.GONE);
                    loadingDialog = new LoadingDialog(this,
                            getString(R.string.dialog_loading), false);
                    loadingDialog.show();
                    byte[] data = null;
                    if(cameraMate.isSupportPlanFlag){
                        data = SMsgAVIoctrlSetRecordReq.parseContent2(cameraMate.ch,recordMode,(byte)1);
                    }else{
                        data = SMsgAVIoctrlSetRecordReq.parseContent(cameraMate.ch, recordMode);
                    }
                    CMD_Head cmdHead = new CMD_Head(deviceId, 0, 784, data);
                    camManager.sendCmd(cmdHead);
                }
                break;
            case R.id.rl_record_plan:
                if (cameraMate != null && isCameraReady(this, cameraMate)) {
                    // Maps this row to 19 with plan support and to 2 without. Only 19 makes a
                    // successful 785 reply fetch the plan list.
                    if(cameraMate.isSupportPlanFlag){
                        if(recordMode == 19){
                            return;
                        }
                        recordMode = 19;
                    }else{
                        if(recordMode == 2){
                            return;
                        }
                        recordMode = 2;
                    }

                    planButton.setVisibility(View.VISIBLE);
                    fullButton.setVisibility(View.GONE);
                    closeButton.setVisibility(View.GONE);
                    alarmButton.setVisibility(View.GONE);
                    planListLayout.setVisibility(View.VISIBLE);
                    // Unlike the other rows, this branch also shows the add-plan row and the hint
                    // text.
                    addPlanLayout.setVisibility(View.VISIBLE);
                    planHintText.setVisibility(View.VISIBLE);
                    loadingDialog = new LoadingDialog(this,
                            getString(R.string.dialog_loading), false);
                    loadingDialog.show();
                    byte[] data = null;
                    if(cameraMate.isSupportPlanFlag){
                        data = SMsgAVIoctrlSetRecordReq.parseContent2(cameraMate.ch,recordMode,(byte)1);
                    }else{
                        data = SMsgAVIoctrlSetRecordReq.parseContent(cameraMate.ch, recordMode);
                    }
                    CMD_Head cmdHead = new CMD_Head(deviceId, 0, 784, data);
                    camManager.sendCmd(cmdHead);
                }
                break;
        }
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Sets the listener again in case another screen replaced it while this one was paused.
        camManager.setIpCamInterFace(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 100 is the add-plan editor, and on success the plan list is fetched from the
        // device. Code 200 is the edit flow, and on success the adapter is reset from the static
        // list as it stands, with no new request sent.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                byte[] data2 = SMsgIoctrlGetTimerPlanReq.createBuff(cameraMate.ch);
                final CMD_Head cmdHead = new CMD_Head(deviceId, 0, 33138, data2);
                camManager.sendCmd(cmdHead);
            }
        } else if (requestCode == 200) {
            if (resultCode == RESULT_OK) {
                adapter.setPlans(timerPlans);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> arrayList) {

    }

    @Override
    public void onConnect(final P2p_Action_Response action_response) {
        // Turns a connection status into a Message whose what is ret_Connect. The handler reads 0
        // to 3 as connection states, and "resp" is null because no payload comes with it.
        if (action_response != null) {
            String did = action_response.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            Message msg = handler.obtainMessage();
            msg.what = action_response.ret_Connect;
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onCmdIn(final P2p_Action_Response action_response) {
        if (action_response != null) {
            // Forwards only the first ioCtrlType entry as msg.what, so the handler switches on
            // that type code. The raw reply bytes travel in the bundle under "resp".
            Ret_Cmd ret_cmd = action_response.ret_CmdIn;
            byte[] respData = ret_cmd.data;
            int[] ctrltype = ret_cmd.ioCtrlType;
            String did = action_response.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", respData);
            Message msg = handler.obtainMessage();
            // Command types and connection codes share one msg.what space. This is why 16 and 785
            // sit in the same switch as 0 to 3.
            msg.what = ctrltype[0];
            msg.setData(bundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onCmdOut(final P2p_Action_Response action_response) {
    }

    @Override
    public void onVideo(final P2p_Action_Response action_response) {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Returns true only for DEV_CONNECTED. The connecting and disconnected states show a toast,
     * the wrong-password state opens a password dialog, and any other state returns false
     * silently.
     */
    public boolean isCameraReady(final Context context, final CameraMate camera){
        if(camera.online == CameraMate.DEV_CONNECTED){
            return true;
        }else if(camera.online == CameraMate.DEV_CONNECTING){
            IoCtrl.showToast(context, context.getString(R.string.connstus_connecting));
        }else if(camera.online == CameraMate.DEV_PWD_WRONG){
            // wrong password: ask for the correct one and reconnect
            final PasswordDialog passwordDialog = new PasswordDialog();
            passwordDialog.show(context, getString(R.string.host_input_correct_pwd),
                    getString(R.string.cancel), getString(R.string.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            passwordDialog.dismiss();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Marks the camera as connecting before reconnecting with the typed
                            // password. The outcome arrives later through onConnect and the
                            // handler's case 2 or 3.
                            passwordDialog.dismiss();
                            camera.online = CameraMate.DEV_CONNECTING;
                            camera.pw = passwordDialog.getPassword();
                            camManager.connect(camera.did, camera.pw);
                        }
                    });
        }else if(camera.online == CameraMate.DEV_DISCONNECT){
            IoCtrl.showToast(context, context.getString(R.string.connstus_disconnect));
        }
        return false;
    }

    /**
     * Built with the no-argument constructor during field initialization, so it posts to the
     * thread that creates the activity. All view changes from callbacks therefore happen on that
     * thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            byte[] data = bundle.getByteArray("resp");
            String did = bundle.getString("did");
            // The camera is looked up by the message's did rather than deviceId. This way, status
            // changes for any known device update that device's state, and unknown ids are
            // dropped.
            CameraMate camera = OWN.own().getHost(did);
            if (camera == null) {
                return;
            }
            switch (msg.what) {
                // connected: send the authentication request
                case 2: {
                    // Stays in the connecting state until the auth reply (type 16) reports
                    // success. The stored password and the user id go into the request.
                    camera.online = CameraMate.DEV_CONNECTING;
                    CMD_Head cmdHead = new CMD_Head(did, 0, 16,
                            IoCtrl.CmdBuilder.getAuthRequest(camera.pw.getBytes(), OWN.own().getUserID()));
                    camManager.sendCmd(cmdHead);
                }
                break;

                case 0: {
                    camera.online = CameraMate.DEV_DISCONNECT;
                    // Only a disconnect of this screen's device resets the dialog, the indicators
                    // and the toast. Other devices just get their online state updated.
                    if (did.equals(deviceId)) {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            // A pending mode was never confirmed, so no mode is marked.
                            recordMode = -1;
                            planButton.setVisibility(View.GONE);
                            closeButton.setVisibility(View.GONE);
                            fullButton.setVisibility(View.GONE);
                            alarmButton.setVisibility(View.GONE);
                        }
                        IoCtrl.showToast(RecordModeActivity.this, getString(R.string.connstus_disconnect));
                    }
                }
                break;

                case 1: {
                    camera.online = CameraMate.DEV_CONNECTING;
                }
                break;

                case 3: {
                    camera.online = CameraMate.DEV_PWD_WRONG;
                    IoCtrl.showToast(RecordModeActivity.this, getString(R.string.connstus_wrong_password));
                }
                break;

                // authentication response
                case 16: {
                    // The first int of the reply is the result code. 0 means connected, 3 means
                    // the device has too many connections, and any other value is treated as a
                    // wrong password and the link is dropped.
                    int errorNum = ByteUtil.bytesToInt(data, 0);
                    if (errorNum == 0) {
                        camera.online = CameraMate.DEV_CONNECTED;
                        if (camera.isWrongPwd) {
                            camera.isWrongPwd = false;
                            Device.onKey(camera.id, camera.pw);
                        }
                        // Byte 11 and the bits of byte 8 mark features. Example: data[8] = 0x05
                        // sets isSupportPlanFlag (bit 0) and isRulerViewFlag (bit 2).
                        if (data[11] == 1) {
                            camera.isSupportMonthFlag = true;
                        }
                        // The plan, reset, ruler, cloud and LED-time flags are only ever set to
                        // true here. A later reply without these bits leaves them as they were.
                        if ((data[8] & 1) == 1) {
                            camera.isSupportPlanFlag = true;
                        }
                        if ((data[8] & 2) == 2) {
                            camera.isResetFlag = true;
                        }
                        if ((data[8] & 4) == 4) {
                            camera.isRulerViewFlag = true;
                        }
                        if((data[8] & 0X08) == 8){
                            camera.isCloudRecordFlag = true;
                        }
                        if ((data[8] & 16) == 16){
                            camera.isLEDTime = true;//是否有LED接口
                        }
                        // These two flags are assigned both ways, so each reply overwrites them.
                        camera.isLEDView = (data[8] & 32) == 32;//是否有LED接口
                        camera.isMobPush = (data[8] & 64) == 64;
                        if (did.equals(deviceId)) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            IoCtrl.showToast(RecordModeActivity.this, getString(R.string.connstus_connected));
                        }
                    } else if (errorNum == 3) {//超过设备最大连接数
                        camera.online = CameraMate.DEV_OVER_NUMBER;
                        if (did.equals(deviceId)) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            IoCtrl.showToast(RecordModeActivity.this, getString(R.string.connstus_max_number));
                        }
                    } else {
                        // isWrongPwd lets the next successful auth save the corrected password
                        // through Device.onKey.
                        camera.isWrongPwd = true;
                        camera.online = CameraMate.DEV_PWD_WRONG;
                        camManager.disConnect(camera.did);
                        if (did.equals(deviceId)) {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                            }
                            IoCtrl.showToast(RecordModeActivity.this, getString(R.string.connstus_wrong_password));
                        }
                    }
                }
                break;
                // set record mode response
                case 785: {
                    // The dialog is dismissed for any 785 reply, whichever device sent it.
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    int result = ByteUtil.bytesToInt(data, 0);
                    if (result == 0) {
                        IoCtrl.showToast(RecordModeActivity.this, getString(R.string.host_setting_success));
                        // Only plan mode with plan support (19) fetches the plan list after
                        // success. Mode 2 without plan support does not.
                        if(recordMode == 19){
                            byte[] data2 = SMsgIoctrlGetTimerPlanReq.createBuff(cameraMate.ch);
                            final CMD_Head cmdHead = new CMD_Head(deviceId, 0, 33138, data2);
                            camManager.sendCmd(cmdHead);
                        }
                    } else {
                        IoCtrl.showToast(RecordModeActivity.this, getString(R.string.host_setting_fail));
                        // The mode was not accepted, so the current one is asked for again.
                        recordMode = -1;
                        // Resending the get-mode request makes the 787 branch restore the
                        // indicator to the device's real mode.
                        byte[] data2 = SMsgAVIoctrlGetRecordReq.parseContent2(0, (byte) (cameraMate.isSupportPlanFlag ? 1 : 0));
                        camManager.sendCmd(new CMD_Head(deviceId, 0, 786, data2));
                    }
                    break;
                }
                // get record mode response
                case 787: {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // Reads the mode from the int at byte offset 4 of the reply. The value at
                    // offset 0 is not used here.
                    recordMode = ByteUtil.bytesToInt(data, 4);
                    Log.i("BelsaTo", "recodeindex:"+recordMode);
                    if(camera.isSupportPlanFlag){
                        // Outside 16 to 19 the value becomes 10, which matches no case below. The
                        // indicators are then left as they were. Example: a reply of 2 on a
                        // plan-capable device gives recordMode 10.
                        if(recordMode < 16 || recordMode >19){
                            recordMode = 10;
                        }
                        // Case 0x13 (19) alone also shows the add-plan row and the hint, and
                        // requests the plan list with 33138.
                        switch (recordMode){
                            case 0x10:
                                planButton.setVisibility(View.GONE);
                                fullButton.setVisibility(View.GONE);
                                alarmButton.setVisibility(View.GONE);
                                closeButton.setVisibility(View.VISIBLE);
                                planListLayout.setVisibility(View.GONE);
                                break;
                            case 0x11:
                                planButton.setVisibility(View.GONE);
                                closeButton.setVisibility(View.GONE);
                                alarmButton.setVisibility(View.VISIBLE);
                                fullButton.setVisibility(View.GONE);
                                planListLayout.setVisibility(View.GONE);
                                break;
                            case 0x12:
                                planButton.setVisibility(View.GONE);
                                closeButton.setVisibility(View.GONE);
                                alarmButton.setVisibility(View.GONE);
                                planListLayout.setVisibility(View.GONE);
                                fullButton.setVisibility(View.VISIBLE);
                                break;
                            case 0x13:
                                planButton.setVisibility(View.VISIBLE);
                                fullButton.setVisibility(View.GONE);
                                alarmButton.setVisibility(View.GONE);
                                closeButton.setVisibility(View.GONE);
                                addPlanLayout.setVisibility(View.VISIBLE);
                                planHintText.setVisibility(View.VISIBLE);
                                planListLayout.setVisibility(View.VISIBLE);
                                byte[] data2 = SMsgIoctrlGetTimerPlanReq.createBuff(cameraMate.ch);
                                final CMD_Head cmdHead = new CMD_Head(deviceId, 0, 33138, data2);
                                camManager.sendCmd(cmdHead);
                                break;
                        }

                    }else {
                        // Without plan support only 0 and 1 are shown. Any other value, including
                        // 2, is treated as 0 and shows the close indicator. The alarm indicator
                        // and plan list are not touched in this branch.
                        if(recordMode != 0 && recordMode != 1){
                            recordMode = 0;
                        }
                        if (recordMode == 0) {
                            planButton.setVisibility(View.GONE);
                            fullButton.setVisibility(View.GONE);
                            closeButton.setVisibility(View.VISIBLE);
                        } else if (recordMode == 1) {
                            planButton.setVisibility(View.GONE);
                            closeButton.setVisibility(View.GONE);
                            fullButton.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                }

                // delete timer plan response
                case 33143: {
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    // On success, the entry at deleteIndex is removed locally instead of fetching
                    // the list again.
                    if (ByteUtil.bytesToInt(data, 0) == 0) {
                        IoCtrl.showToast(RecordModeActivity.this, getString(R.string.host_delete_success));
                        timerPlans.remove(deleteIndex);
                        adapter.setPlans(timerPlans);
                    } else {
                        IoCtrl.showToast(RecordModeActivity.this, getString(R.string.host_delete_fail));
                    }
                }
                break;

                // get timer plans response
                case 33139: {
                    // The list is cleared first, so the reply fully replaces the previous plans
                    // rather than adding to them.
                    timerPlans.clear();
                    byte[] data2=new byte[AVIOCTRLDEFs.stTimerPlan.getTotalSize()];
                    // Up to 20 fixed-size records follow a 4-byte header, and slot i starts at
                    // size*i+4. It is read only while that start is at most length-4. Example: if
                    // each plan took 8 bytes, a 36-byte reply would give slots 0 to 3 at offsets
                    // 4, 12, 20 and 28, and slot 4 at 36 would be skipped.
                    for(int i=0;i<20;++i){
                        if(AVIOCTRLDEFs.stTimerPlan.getTotalSize()*i+4<=data.length-4){
                            System.arraycopy(
                                    data,
                                    AVIOCTRLDEFs.stTimerPlan.getTotalSize() * i + 4,
                                    data2,
                                    0,
                                    AVIOCTRLDEFs.stTimerPlan.getTotalSize());
                            AVIOCTRLDEFs.stTimerPlan splan = new AVIOCTRLDEFs.stTimerPlan(data2);
                            // Slots with an index of 0 or less are skipped, so only numbered plans
                            // reach the list.
                            if(splan.index>0) {
                                Log.i("BelsaTo", "splan.index:"+(int) splan.index);
                                timerPlans.add(splan);
                            }
                        }
                    }
                    // Sorting by start time runs only for two or more plans. An empty reply still
                    // resets the adapter and then shows the no-plans hint dialog.
                    if (timerPlans.size() > 0) {
                        if (timerPlans.size() > 1) {
                            Collections.sort(timerPlans, new TimerPlanComparator());
                        }
                        adapter.setPlans(timerPlans);
                    } else {
                        adapter.setPlans(timerPlans);
                        final SingleButtonDialog singleDialog = SingleButtonDialog.getInstance();
                        singleDialog.show(RecordModeActivity.this, getText(R.string.dialog_hint).toString(),
                                getText(R.string.plan_is_null_tip).toString(), getText(R.string.recode_setting_off).toString(),
                                new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        singleDialog.dismiss();
                                    }
                                }
                        );
                    }
                    break;
                }
            }
        }
    };

    @Override
    public void onItemClick(int position) {
        // Opens the editor for an existing plan with fromindex 1 and its position as curindex.
        // Request code 200 makes onActivityResult reuse the static list.
        if (isCameraReady(this, cameraMate)) {
            Intent intent = new Intent(RecordModeActivity.this, Recorde_Plane_Activity.class);
            intent.putExtra("fromindex", 1);
            intent.putExtra("curindex", position);
            intent.putExtra("_did", deviceId);
            startActivityForResult(intent, 200);
        }
    }

    @Override
    public void onDeleteClick(int position) {
        // The position is stored before the dialog opens, because the confirm listener and the
        // 33143 reply both read it later.
        this.deleteIndex = position;
        final MessageDialog messageDialog = new MessageDialog();
        messageDialog.showMessage(RecordModeActivity.this, getText(R.string.dialog_hint).toString(), getText(R.string.host_delete_file).toString(),
                getText(R.string.cancel).toString(), getText(R.string.ok).toString(),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messageDialog.dismiss();
                    }
                },
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        messageDialog.dismiss();
                        if (isCameraReady(RecordModeActivity.this, cameraMate)) {
                            // The delete request carries the plan's index and its start and end
                            // times, read from timerPlans at the stored position.
                            byte[] data = SMsgIoctrlDelTimerPlanReq.createBuff(timerPlans.get(deleteIndex).index,
                                    timerPlans.get(deleteIndex).starthour, timerPlans.get(deleteIndex).startminute,
                                    timerPlans.get(deleteIndex).endhour, timerPlans.get(deleteIndex).endminute);
                            CMD_Head cmd_head = new CMD_Head(deviceId, 0, 33142, data);
                            camManager.sendCmd(cmd_head);
                        }
                    }
                }
        );

    }

    /**
     * Orders plans by start hour, then start minute. plan1 and plan2 are fields that each compare
     * call overwrites.
     */
    private class TimerPlanComparator implements Comparator {
        AVIOCTRLDEFs.stTimerPlan plan1 = null;
        AVIOCTRLDEFs.stTimerPlan plan2 = null;

        @Override
        public int compare(Object o1, Object o2) {
            plan1 = (AVIOCTRLDEFs.stTimerPlan) o1;
            plan2 = (AVIOCTRLDEFs.stTimerPlan) o2;
            // Example: 8:30 against 8:15 returns 1 through the minute check, and 8:15 against 9:00
            // returns -1.
            if (plan1.starthour > plan2.starthour) {
                return 1;
            } else if (plan1.starthour == plan2.starthour) {
                if (plan1.startminute > plan2.startminute) {
                    return 1;
                }
            }
            // Any pair not ordered later above returns -1, including two plans with the same start
            // time, so compare never returns 0.
            return -1;
        }
    }

}
