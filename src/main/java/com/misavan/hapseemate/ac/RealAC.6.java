package com.misavan.hapseemate.ac;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.DeviceInfo;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.CloudDownloadRunningDialog;
import com.misavan.hapseemate.ui.dialog.CloudResultDialog;
import com.misavan.hapseemate.ui.dialog.common.PasswordDialog;
import com.misavan.hapseemate.ui.dialog.common.SingleButtonDialog;
import com.misavan.hapseemate.ui.dialog.common.MessageDialog;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.function.real.RealTitleView;
import com.misavan.hapseemate.ui.function.real.ZoomView;
import com.misavan.hapseemate.ui.old.rule.TimeRuleView;
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder;
import com.misavan.own.app.OWN;
import com.misavan.own.app.Opera;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.ActivityChecker;
import com.misavan.own.box.DateUtil;
import com.misavan.own.box.LocaleUtil;
import com.misavan.own.box.CloudArchiveManager;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.StrUtils;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.mate.CameraMate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RealAC extends AppCompatActivity implements
        GestureDetector.OnGestureListener, View.OnClickListener,
        View.OnTouchListener, IpCamInterFace, RealLiveInfoInterface, CameraOpenGLView.CameraViewCallback, ZoomView.OnZoomChangeListener
        , CloudArchiveManager.ArchiveListener {
    private String deviceId;
    private String deviceId2;
    private String cameraName;
    private CameraMate cameraMate;
    private ImageView recordIcon;
    //对应竖屏调试字
    private TextView debugStatusText;
    private TextView debugModeText;
    private TextView debugDevIpText;
    private TextView debugDevPortText;
    private TextView debugAppIpText;
    private TextView debugAppPortText;
    private TextView debugSessionErrorText;
    private TextView recordText;
    private TextView onlineText;
    private TextView speedText;
    private TextView playbackText;
    private RealTitleView titleView;
    //对应横屏右下角的两个时间文本
    private TextView landscapeTimeText;
    private TextView rightTimeText;
    private TextView snapshotText;
    private TimeRuleView timeRuleView;
    private LinearLayout recordLayout;
    private int channelIndex;
    /**
     * Starts at 1, the value of Configuration.ORIENTATION_PORTRAIT.
     */
    private int orientation = 1;    //标记竖屏横屏
    private int defaultState = 0;
    private boolean isLive = true;

    private boolean isSeeking = false;
    private boolean fromMainPage = false;

    private boolean isPlaybackActive = false;
    private boolean adVisible = true;

    private boolean cloudMode = false;

    private String dateString = null;
    private ArrayList<AVIOCTRLDEFs.SAvEvent> allEvents = new ArrayList<>();
    private ArrayList<AVIOCTRLDEFs.SAvEvent> dayMorningEvents = new ArrayList<>();
    private ArrayList<AVIOCTRLDEFs.SAvEvent> dayAfternoonEvents = new ArrayList<>();
    private ArrayList<AVIOCTRLDEFs.SAvEvent> dayEveningEvents = new ArrayList<>();
    private ArrayList<AVIOCTRLDEFs.SAvEvent> deviceEvents = new ArrayList<>();
    private ArrayList<AVIOCTRLDEFs.SAvEvent> cloudEvents = new ArrayList<>();
    private ArrayList<AVIOCTRLDEFs.SAvEvent> eventsChannel6 = new ArrayList<>();
    private AVIOCTRLDEFs.SAvEvent selectedEvent = null;

    private boolean disconnectHandled = false;

    private IpCamManager camManager = null;
    private LoadingDialog loadingDialog = null;


    private boolean isLandscape = false;

    /**
     * Seconds since the day's midnight for the playing event.
     */
    private int currentPlayTime = 0;

    /**
     * Orders events by ascending secindex. Comparison state lives in fields, so one instance
     * should not sort on two threads at once.
     */
    public class SecIndexComparator implements Comparator {
        AVIOCTRLDEFs.SAvEvent avEvent1 = null;
        AVIOCTRLDEFs.SAvEvent avEvent2 = null;

        @Override
        public int compare(Object o1, Object o2) {
            avEvent1 = (AVIOCTRLDEFs.SAvEvent) o1;
            avEvent2 = (AVIOCTRLDEFs.SAvEvent) o2;
            if (avEvent1.secindex < avEvent2.secindex) {
                return -1;
            }
            return 1;
        }

    }

    /**
     * Orders events newest first by utctime.
     */
    public class UtcTimeComparator implements Comparator {
        AVIOCTRLDEFs.SAvEvent avEvent1 = null;
        AVIOCTRLDEFs.SAvEvent avEvent2 = null;
        AVIOCTRLDEFs.STimeDay timeDay1 = null;
        AVIOCTRLDEFs.STimeDay timeDay2 = null;

        @Override
        public int compare(Object o1, Object o2) {
            avEvent1 = (AVIOCTRLDEFs.SAvEvent) o1;
            avEvent2 = (AVIOCTRLDEFs.SAvEvent) o2;

            timeDay1 = new AVIOCTRLDEFs.STimeDay(avEvent1.utctime);
            timeDay2 = new AVIOCTRLDEFs.STimeDay(avEvent2.utctime);
            if (timeDay1.getTimeInMillis() > timeDay2.getTimeInMillis()) {
                return -1;
            }
            return 1;
        }

    }

    private static void confirmDialog(SingleButtonDialog dialog, View v) {
        dialog.dismiss();
    }

    private void refreshCloudEvents() {
        loadCloudRecords();
    }

    private void refreshAlarmEvents() {
        loadCloudRecords();
    }

    private void refreshMotionEvents() {
        loadCloudRecords();
    }

    private static void confirmDialogClick(SingleButtonDialog dialog, View v) {
        dialog.dismiss();
    }

    private static void runDialogAction(MessageDialog dialog, View v) {
        dialog.dismiss();
    }

    /**
     * Closes the message and reopens cloud selection.
     */
    private void dismissAndRefresh(MessageDialog dialog, View v) {
        dialog.dismiss();
        openCloudSelect();
    }

    private void reloadCloudRecords() {
        loadCloudRecords();
    }

    @Override
    public void onZoomChanged(float percent) {
        timeRuleView.zoom(percent);
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        toggleControls();
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // The playbackText tag must hold an integer string: 0 means live, 1 means playback.
        int sign = Integer.parseInt(playbackText.getTag().toString());
        if (!cloudMode && sign == 0)//是直播状态
        {
            // Gestures move the camera only in live device mode. Horizontal swipes over 150 px are
            // checked first, so a diagonal swipe pans rather than tilts.
            if (e1.getX() - e2.getX() > 150 && (Math.abs(velocityX) > 0)) {
                camManager.controlPTZ(deviceId2, 3);
            } else if (e2.getX() - e1.getX() > 150 && (Math.abs(velocityX) > 0)) {
                camManager.controlPTZ(deviceId2, 6);
            } else if (e1.getY() - e2.getY() > 150 && (Math.abs(velocityY) > 0)) {
                camManager.controlPTZ(deviceId2, 1);
            } else if (e2.getY() - e1.getY() > 150 && (Math.abs(velocityY) > 0)) {
                camManager.controlPTZ(deviceId2, 2);
            }
        }

        return false;
    }

    @Override
    public void onConnect(P2p_Action_Response resp) {
        if (resp != null) {
            String did = resp.did;
            Bundle mbundle = new Bundle();
            mbundle.putString("did", did);
            mbundle.putByteArray("resp", null);
            // Connection results arrive off the UI thread; all view and dialog work happens in
            // handleConnectResult on the UI thread.
            runOnUiThread(() -> handleConnectResult(did, resp));
        }
    }

    private void handleConnectResult(String did, P2p_Action_Response resp) {
        CameraMate camera = OWN.own().getHost(did);
        if (camera == null) {
            return;
        }
        switch (resp.ret_Connect) {
            case 0://掉线
            {
                camera.online = 0;
                if (did.equals(cameraMate.did)) {
                    cameraMate.online = 0;
                }
                if (did.equals(deviceId2)) {
                    // Reacts to the first drop of this screen's device only; later drops are
                    // ignored while the flag stays set.
                    if (disconnectHandled)
                        return;
                    disconnectHandled = true;
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    updateSystemUi();

                    if (OWN.own().isDebug) {
                        DeviceInfo sessioninfo = camManager.getsessioninfo(deviceId2);
                        // Reads cameraMate.online, which was just set to 0 only when did matches
                        // cameraMate.did.
                        switch (cameraMate.online) {
                            case 0:
                                debugStatusText.setText(getString(R.string.debug_status) + " " + getString(R.string.connstus_disconnect));
                                break;
                            case 1:
                                debugStatusText.setText(getString(R.string.debug_status) + " " + getString(R.string.connstus_connecting));
                                break;
                            case 2:
                                debugStatusText.setText(getString(R.string.debug_status) + " " + getString(R.string.connstus_connected));
                                break;
                            case 3:
                                debugStatusText.setText(getString(R.string.debug_status) + " " + getString(R.string.connstus_wrong_password));
                                break;
                        }
                        debugSessionErrorText.setText(getString(R.string.debug_session_error) + " " + sessioninfo.error);
                        // Address, port and mode are shown only for an error-free session;
                        // otherwise only the error code is written.
                        if (sessioninfo.error == 0) {
                            debugDevIpText.setText(getString(R.string.debug_dev_ip) + " " + sessioninfo.remoteip);
                            debugDevPortText.setText(getString(R.string.debug_dev_port) + " " + sessioninfo.remoteport);
                            debugAppIpText.setText(getString(R.string.debug_app_ip) + " " + sessioninfo.localip);
                            debugAppPortText.setText(getString(R.string.debug_app_port) + " " + sessioninfo.localport);
                            switch (sessioninfo.mode) {
                                case 0:
                                    debugModeText.setText(getString(R.string.debug_mode) + " " + "P2P");
                                    break;
                                case 1:
                                    debugModeText.setText(getString(R.string.debug_mode) + " " + "Relay");
                                    break;
                                case 2:
                                    debugModeText.setText(getString(R.string.debug_mode) + " " + "Lan");
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                    // A drop during playback returns to the live view; a drop while live ends any
                    // running recording.
                    if (Integer.parseInt(playbackText.getTag().toString()) == 1) {
                        showLiveView();
                    } else {
                        finishRecording();
                    }
                }
            }
            break;
            case 1:
            {
                camera.online = 1;
                if (did.equals(cameraMate.did)) {
                    cameraMate.online = 1;
                }
            }
            break;
            case 2:
            {
                // Case 2 also marks the device online and then sends command 16 with the encoded
                // password.
                camera.online = 1;
                if (fromMainPage)
                {
                    // Callers from the main page use key byte 0x00 with no user id. Otherwise the
                    // key byte is 0x3f unless remoteId is "-1". Shared devices send user id 0, and
                    // owned devices send the logged-in user id.
                    CMD_Head createCmd = new CMD_Head(did, 0, 16, IoCtrl.CryptoHelper.encode(camera.pw.getBytes(), 0x00));
                    camManager.sendCmd(createCmd);
                } else {
                    if (camera != null) {
                        if (!camera.isShareDevice) {
                            CMD_Head createCmd = new CMD_Head(did, 0, 16, IoCtrl.CryptoHelper.encode(camera.pw.getBytes(), (byte) (camera.remoteId.equals("-1") ? 0x00 : 0x3f), OWN.own().getUserID()));
                            camManager.sendCmd(createCmd);
                        } else {
                            CMD_Head createCmd = new CMD_Head(did, 0, 16, IoCtrl.CryptoHelper.encode(camera.pw.getBytes(), (byte) (camera.remoteId.equals("-1") ? 0x00 : 0x3f), 0));
                            camManager.sendCmd(createCmd);
                        }
                    }
                }
            }
            break;
            case 3://密码错误
            {
                camera.online = 3;
                // The password prompt appears only for the device shown on this screen, not for
                // other hosts reporting a wrong password.
                if (did.equals(deviceId2)) {
                    PasswordDialog passwordDialog = new PasswordDialog();
                    passwordDialog.show(this, getString(R.string.host_input_correct_pwd),
                            getString(R.string.cancel), getString(R.string.ok),
                            v -> closePasswordDialog(passwordDialog, v),
                            v -> submitPassword(passwordDialog, camera, v));
                }
            }
            break;
        }
    }

    private static void closePasswordDialog(PasswordDialog dialog, View v) {
        dialog.dismiss();
    }

    private void submitPassword(PasswordDialog dialog, CameraMate camera, View v) {
        dialog.dismiss();
        camera.online = 1;
        camera.pw = dialog.getPassword();
        if (isCameraReady(this, camera)) {
            // This resend uses the two-argument encode with the user id, unlike the connect path
            // above.
            CMD_Head createCmd = new CMD_Head(camera.did, 0, 16,
                    IoCtrl.CryptoHelper.encode(camera.pw.getBytes(), OWN.own().getUserID()));
            camManager.sendCmd(createCmd);
        }
    }

    @Override
    public void onCmdIn(P2p_Action_Response resp) {
        if (resp != null) {
            Ret_Cmd ret_cmd = resp.ret_CmdIn;
            byte[] resp_bytes = ret_cmd.data;
            int[] cmds = ret_cmd.ioCtrlType;
            String did = resp.did;
            Bundle mbundle = new Bundle();
            mbundle.putString("did", did);
            mbundle.putByteArray("resp", resp_bytes);
            Message msg = handler.obtainMessage();
            // Only the first ioCtrlType picks the handler branch, so the array must be non-empty.
            // The raw payload and did travel in the bundle.
            msg.what = cmds[0];
            msg.setData(mbundle);
            handler.sendMessage(msg);
        }
    }

    @Override
    public void onResolutionChanged(int resolutionWidth, int resolutionHeight) {
        // Sent through the handler so the resolution change is handled on the handler's thread.
        handler.sendEmptyMessage(123456);
    }

    @Override
    public void onTimestamp(long second) {
        runOnUiThread(() -> updatePlaybackTime(second));
    }

    private void updatePlaybackTime(long second) {
        if (Integer.parseInt(playbackText.getTag().toString()) == 1) {
            if (!isLive && selectedEvent != null && !cloudMode) {
                isPlaybackActive = true;
                // The ruler is left alone while the user drags it, so playback ticks do not fight
                // the drag.
                if (!timeRuleView.isTouching) {
                    long millis = second;
                    // The incoming value is treated as milliseconds into the event, and the screen
                    // updates at most once per whole second. Example: with moveindex 5 (5000 ms),
                    // 5800 ms gives 800 < 1000 and is skipped; 6100 ms sets moveindex to 6.
                    if ((millis - selectedEvent.moveindex * 1000) < 1000) {
                        return;
                    }

                    selectedEvent.moveindex = (int) (millis / 1000);
                    // Converts to seconds since the event day's midnight. Example: an event
                    // starting 10:02:03 is 36123, plus moveindex 6 gives 36129.
                    second = selectedEvent.timeDay.hour * 3600 + selectedEvent.timeDay.minute * 60 + selectedEvent.timeDay.second + selectedEvent.moveindex;
                    currentPlayTime = (int) second;
                    String time;
                    if (isLandscape) {
                        time = TimeRuleView.formatTime((int) second);
                        landscapeTimeText.setText(time);
                    } else {
                        time = TimeRuleView.formatTime((int) second);
                        rightTimeText.setText(time);
                    }
                    timeRuleView.setCurrentTime((int) second);
                }
            }
        }
    }

    @Override
    public void onBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            // File writing runs off the UI thread; every UI follow-up is posted back with
            // runOnUiThread.
            new Thread(() -> saveSnapshot(bitmap)).start();
        } else {
            runOnUiThread(() -> showSnapshotFailed());
        }
    }

    private void saveSnapshot(Bitmap bitmap) {
        if (isSeeking) {
            String filePath = ViewUtil.getSdCardPath(this, deviceId2);
            if (filePath == null) {
                IoCtrl.showToast(this, getText(R.string.insert_sdcare).toString());
            }
            String oldFileName = Prefs.getString(deviceId2 + "snapshot", "");
            // 在两个文件名之间交替，避免覆盖当前正在使用的缩略图
            String fileName = "tempsnapshot.png";
            // "tempsnapshot.png" itself contains "snapshot.png", so the temp name must be tested
            // before the plain name. Empty or unrelated previous paths fall back to
            // "snapshot.png".
            if ("".equals(oldFileName) || oldFileName.contains("tempsnapshot.png") || !oldFileName.contains("snapshot.png")) {
                fileName = "snapshot.png";
            }
            if (ViewUtil.saveBitmapFile(bitmap, filePath, fileName)) {
                // The full path is stored, and the refresh event is posted only after the file
                // write succeeded.
                Prefs.putString(deviceId2 + "snapshot", filePath + fileName);
                EventBusHolder.getInstance(this).post(new Opera.CameraIPRefresh(filePath, deviceId2));
            } else {
                Log.i("VendorApp", "saveBitmap3 failed");
            }
            // Cleared on both outcomes so the next bitmap goes to the normal gallery path.
            isSeeking = false;
            return;
        }

        final String filePath = ViewUtil.getStoragePath(this, deviceId2);
        if (filePath == null) {
            IoCtrl.showToast(this, getText(R.string.insert_sdcare).toString());
        }
        // A blank name falls back to the camera's stored name when a camera is set.
        if (StrUtils.isBlank(cameraName))
            cameraName = cameraMate != null ? cameraMate.name : cameraName;
        // A millisecond timestamp keeps repeated snapshots of the same camera from overwriting
        // each other.
        final String fileName = cameraName + "_" + new Date().getTime() + ".png";
        if (ViewUtil.saveBitmap(bitmap, filePath, fileName)) {
            runOnUiThread(() -> showSnapshotSuccess());
        } else {
            runOnUiThread(() -> showSdCardMissing());
        }
    }

    private void showSnapshotSuccess() {
        // Dismissal and the system UI refresh happen only if the dialog is still on screen.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
            updateSystemUi();
        }
        EventBusHolder.getInstance(this).post(new Opera.SaveResult(0));
        IoCtrl.showToast(this, getText(R.string.live_snapshoot_yes).toString());
        // Tag 0 and the default icon put the snapshot button back in its idle state.
        snapshotText.setTag(0);
        ViewUtil.setImageRes(this, snapshotText, R.mipmap.live_snapshot);
    }

    private void showSdCardMissing() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
            updateSystemUi();
        }
        IoCtrl.showToast(this, getText(R.string.insert_sdcare).toString());
    }

    private void showSnapshotFailed() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
            updateSystemUi();
        }
        // Thumbnail captures taken while seeking fail silently; only user snapshots show a failure
        // toast.
        if (!isSeeking) {
            IoCtrl.showToast(this, getText(R.string.live_snapshoot_no).toString());
        }
    }

    @Override
    public void onDecodeFailed(String msg) {
        Log.i("VendorApp", "decode failed!!!!!!!!!");
    }

    @Override
    public void onUpdateFpsAndOnlines(int fps, int onlines, int speed) {
        // Portrait shows speed and viewers in the title bar; landscape uses separate text views.
        // Both update only while live.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (Integer.parseInt(playbackText.getTag().toString()) == 0) {//是直播状态才显示
                runOnUiThread(() -> updateLiveStatusWithOnlines(speed, onlines));
            }

        } else {
            if (Integer.parseInt(playbackText.getTag().toString()) == 0) {//是直播状态才更新
                runOnUiThread(() -> updateLiveStatusText(speed, onlines));
            }
        }
    }

    private void updateLiveStatusWithOnlines(int speed, int onlines) {
        // A zero speed leaves the previous text in place.
        if (speed > 0) {
            // Chinese text puts the count before "人" instead of using a separate label string.
            if (LocaleUtil.isChineseLocale()) {
                titleView.setSpeedAndSignText(getString(R.string.host00_live_view)
                        + ":" + onlines + "人", speed + "KB/s");
            } else {

                titleView.setSpeedAndSignText(getString(R.string.host00_live_view)
                        + " " + getString(R.string.live_online_numbers)
                        + ":" + onlines, speed + "KB/s");
            }
        }
    }

    private void updateLiveStatusText(int speed, int onlines) {
        if (speed > 0) {
            speedText.setVisibility(View.VISIBLE);
            speedText.setText(speed + "KB/s");
            if (LocaleUtil.isChineseLocale()) {
                onlineText.setText(getString(R.string.host00_live_view)
                        + ":" + onlines + "人");
            } else {

                onlineText.setText(getString(R.string.host00_live_view)
                        + " " + getString(R.string.live_online_numbers)
                        + ":" + onlines);
            }
        }
    }

    @Override
    public void onInitMp4Res(int result) {
        runOnUiThread(() -> handleMp4Init(result));
    }

    private void handleMp4Init(int result) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
            updateSystemUi();
        }
        // Result 1 means the MP4 file is ready: show the recording badge and start its timer.
        if (result == 1) {
            recordLayout.setVisibility(View.VISIBLE);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recordLayout.getLayoutParams();
                // The badge sits at the end edge in portrait and is centred in landscape.
                params.gravity = Gravity.END;
                recordLayout.setLayoutParams(params);
            } else {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recordLayout.getLayoutParams();
                params.gravity = Gravity.CENTER;
                recordLayout.setLayoutParams(params);
            }
            handler.post(timerRunnable);
        } else {
            // On failure the record button returns to idle, and the recording is stopped with
            // startRecode(false, ...).
            recordText.setTag(0);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                recordIcon.setImageResource(R.mipmap.md_bottom_record_yes);
            }

            camManager.startRecode(deviceId2, false, "", 0, 0);
            IoCtrl.showToast(this, getText(R.string.live_init_mp4_fail).toString());
        }
    }

    @Override
    public void onReady(String item1, String item2, String item3, String item4,
                        String item5, String item6, boolean useCache, int channel) {
        if (Integer.parseInt(playbackText.getTag().toString()) == 1) {
            // Results are used only in cloud playback and only for the channel of deviceId; other
            // channels are dropped. Each list gets its own index, 1 to 6.
            if (cloudMode && channel == DateUtil.getChannel(deviceId)) {
                dayMorningEvents = parseM3u8Events(item1, 1);
                dayAfternoonEvents = parseM3u8Events(item2, 2);
                dayEveningEvents = parseM3u8Events(item3, 3);
                deviceEvents = parseM3u8Events(item4, 4);
                cloudEvents = parseM3u8Events(item5, 5);
                eventsChannel6 = parseM3u8Events(item6, 6);
                buildCloudUrls(useCache);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReal(Opera.CloudClose data) {
        closeCloudMode();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReal(Opera.RealCloudDownloadRunningDialog data) {
        if (!this.isDestroyed()) {
            if (data.isOK()) {
                // CloudResultDialog codes: 0 download ok, 1 download failed, 2 delete ok, 3 delete
                // failed. Nothing shows after the activity is destroyed.
                new CloudResultDialog(this, 0);
                setPlayState(false);
            } else {
                new CloudResultDialog(this, 1);
                setPlayState(false);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReal(Opera.RealCloudDeleteRunningDialog data) {
        if (!this.isDestroyed()) {
            if (data.isOK()) {
                new CloudResultDialog(this, 2);
            } else {
                new CloudResultDialog(this, 3);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReal(Opera.RealCloudDownloadDialog data) {
        // Checks run in order: result, network, the three pending values, then storage path. Every
        // early exit resets the play state.
        if (data.getResult() == null) {
            setPlayState(false);
            return;
        }
        if (!ActivityChecker.isNetworkAvailable(this)) {
            IoCtrl.showToast(this, getString(R.string.net_work_err));
            setPlayState(false);
            return;
        }
        if (StrUtils.isBlank(ViewUtil.pendingA) || StrUtils.isBlank(ViewUtil.pendingB) || StrUtils.isBlank(ViewUtil.pendingC)) {
            IoCtrl.showToast(this, getString(R.string.dl_cloud_result_warn));
            setPlayState(false);
            return;
        }
        String filePath = ViewUtil.getDownloadPath(this, deviceId2);
        if (filePath == null) {
            IoCtrl.showToast(this, getText(R.string.insert_sdcare).toString());
            setPlayState(false);
        } else {
            if (StrUtils.isBlank(cameraName))
                cameraName = cameraMate != null ? cameraMate.name : cameraName;
            // No separator is added here, so data.getPath() must supply any separator between name
            // and path suffix.
            final String fileName = cameraName + data.getPath();
            final String realPath = filePath + fileName;
            new CloudDownloadRunningDialog(this, realPath, data.getResult());
        }
    }
}
