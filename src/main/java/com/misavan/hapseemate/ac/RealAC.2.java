package com.misavan.hapseemate.ac;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.fastjson.JSON;
import com.ixrelor.ipcam.lib.control.DeviceInfo;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.dialog.common.SingleButtonDialog;
import com.misavan.hapseemate.ui.function.real.ZoomView;
import com.misavan.own.app.OWN;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.ByteUtil;
import com.misavan.own.box.DateUtil;
import com.misavan.own.box.DebugLog;
import com.misavan.own.box.CloudArchiveManager;
import com.misavan.own.box.StrUtils;
import com.misavan.own.box.BitUtil;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.net.Token;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class RealAC extends AppCompatActivity implements
        GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener,
        IpCamInterFace, RealLiveInfoInterface, CameraOpenGLView.CameraViewCallback,
        ZoomView.OnZoomChangeListener, CloudArchiveManager.ArchiveListener {

    private String deviceId;
    private String deviceId2;
    private String cameraName;
    private CameraMate cameraMate;
    private TextView fullScreenLabel;
    private ImageView ivPlay;
    private ImageView ivSpeak;
    private ImageView ivFullIcon;
    private TextView tvDebugStatus;
    private TextView tvDebugMode;
    private TextView tvDebugDevIp;
    private TextView tvDebugDevPort;
    private TextView tvDebugAppIp;
    private TextView tvDebugAppPort;
    private TextView tvDebugSessionError;
    private TextView tvMic;
    private TextView tvPlaybackText;
    private LinearLayout rlBottomBar;
    private ImageView ivLed;
    private RelativeLayout videoContainer;
    private LinearLayout layoutDebugInfo;
    private LinearLayout layoutBottomBar2;
    private int lastPosition;
    private int channelIndex;
    /**
     * Holds the per-day record flags from the month query. It is replaced by a fresh 32-byte array
     * on every reply.
     */
    private byte[] dataBuffer = new byte[32];
    /**
     * Record events for a day are fetched in slices of this many hours. queryRound counts the
     * slices already requested.
     */
    private int hoursPerQuery = 24;
    private int queryRound = 0;
    private int selectedIndex = 0;
    private int streamType = 2;
    private int retryCount = 0;
    private boolean isLive = true;
    private boolean isRecording = false;
    private boolean fromMainPage = false;
    private boolean isPlaybackActive = false;
    private boolean cloudMode = false;
    private String recordFilePath = null;
    private ArrayList<AVIOCTRLDEFs.SAvEvent> eventList = new ArrayList<>();
    private ArrayList<AVIOCTRLDEFs.SAvEvent> searchEventList = new ArrayList<>();
    private AVIOCTRLDEFs.SAvEvent selectedEvent = null;
    private boolean disconnectHandled = false;
    private IpCamManager camManager = null;
    private LoadingDialog loadingDialog = null;
    private boolean flagA = false;

    /**
     * Orders events by secindex, ascending. Equal keys return 1, never 0.
     */
    public class SecIndexComparator implements Comparator {
        AVIOCTRLDEFs.SAvEvent event1 = null;
        AVIOCTRLDEFs.SAvEvent event2 = null;

        @Override
        public int compare(Object arg0, Object arg1) {
            event1 = (AVIOCTRLDEFs.SAvEvent) arg0;
            event2 = (AVIOCTRLDEFs.SAvEvent) arg1;
            if (event1.secindex < event2.secindex) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * Orders events by utctime converted to milliseconds, newest first. Equal times return 1.
     */
    public class UtcTimeComparator implements Comparator {
        AVIOCTRLDEFs.SAvEvent event1 = null;
        AVIOCTRLDEFs.SAvEvent event2 = null;

        AVIOCTRLDEFs.STimeDay timeDay1 = null;
        AVIOCTRLDEFs.STimeDay timeDay2 = null;

        @Override
        public int compare(Object arg0, Object arg1) {
            event1 = (AVIOCTRLDEFs.SAvEvent) arg0;
            event2 = (AVIOCTRLDEFs.SAvEvent) arg1;
            timeDay1 = new AVIOCTRLDEFs.STimeDay(event1.utctime);
            timeDay2 = new AVIOCTRLDEFs.STimeDay(event2.utctime);
            if (timeDay1.getTimeInMillis() > timeDay2.getTimeInMillis()) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * The no-argument Handler binds to the looper of the thread creating the activity, so view
     * updates here run on that thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // 123456 marks that video is showing. In cloud mode the local player UI is left
            // unchanged, but the playback guide is shown in either case.
            if (msg.what == 123456) {
                if (!cloudMode) {
                    if (videoContainer.getVisibility() == View.VISIBLE) {
                        videoContainer.setVisibility(View.GONE);
                    }

                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        updateSystemUi();
                    }
                    ivFullIcon.setImageResource(R.mipmap.md_bottom_full_yes);
                    fullScreenLabel.setTextColor(getResources().getColor(R.color.md_bottom_text_yes));
                    rlBottomBar.setClickable(true);
                    // In live mode (tag "0") the LED icon follows the camera's isLEDView support.
                    // In any other mode it is hidden.
                    if (!"0".equals(tvPlaybackText.getTag().toString())) {
                        ivLed.setVisibility(View.GONE);
                    } else {
                        ivLed.setVisibility(cameraMate.isLEDView ? View.VISIBLE : View.GONE);
                    }
                }

                showPlaybackGuide();
                return;
            } else if (msg.what == 122222) {
                // 122222 stops the pending timerRunnable and starts recording 300 ms later.
                handler.removeCallbacks(timerRunnable);
                new Handler().postDelayed(() -> showZoomLabel(), 300);
                return;
            } else if (msg.what == 789 && msg.obj != null) {
                Token accessToken = JSON.parseObject(msg.obj.toString(), Token.class);
                // Status "-3" is treated as an expired token. The camera interface is detached and
                // every camera's obsManager callback is cleared before the relogin prompt.
                if (accessToken != null && "-3".equals(accessToken.status)) {//token error
                    if (camManager != null) {
                        camManager.setIpCamInterFace(null);
                        camManager.unInitAll2();
                    }
                    if (OWN.own().getCameras().size() > 0) {
                        for (CameraMate mate : OWN.own().getCameras()) {
                            if (mate.obsManager != null) {
                                mate.obsManager.callback = null;
                                mate.obsManager = null;
                            }
                        }
                    }
                    SingleButtonDialog dialog = SingleButtonDialog.getInstance();
                    dialog.show(RealAC.this,
                            getText(R.string.dialog_hint).toString(),
                            getString(R.string.the_token_overdue_invalid),
                            getString(R.string.recode_setting_off),
                            view -> onDialogConfirm(dialog, view));
                }
                return;
            }
            // Device responses carry the raw bytes under "resp" and the device id under "did".
            // Replies from an unknown device are ignored.
            Bundle data = msg.getData();
            byte[] resp = data.getByteArray("resp");
            String dDID = data.getString("did");
            CameraMate mate = OWN.own().getHost(dDID);
            if (mate == null) {
                return;
            }
            switch (msg.what) {
                case 6: // speak response
                    // A 4-byte reply holding a negative int means talking failed. The mic tag goes
                    // back to 1, speaking is stopped and the speak button is hidden.
                    if (resp.length == 4 && ByteUtil.bytesToInt(resp, 0) < 0) {
                        tvMic.setTag(1);
                        ViewUtil.setTopIcon(RealAC.this, tvMic, R.mipmap.live_mic);
                        camManager.speak(deviceId2, false);
                        SingleButtonDialog dialog = SingleButtonDialog.getInstance();
                        dialog.show(RealAC.this,
                                getText(R.string.dialog_hint).toString(),
                                getText(R.string.live_speak_failed).toString(),
                                getText(R.string.recode_setting_off).toString(),
                                view -> onDialogDismiss(dialog, view));
                        ivSpeak.setVisibility(View.GONE);
                    }
                    break;
                case 16: // login response
                    Log.i("BelsaTo", "IOCTRL_DEV_LOGIN data:" + resp);
                    // Only the first byte decides success or failure. Login replies shorter than 8
                    // bytes only close the loading dialog.
                    if (resp.length >= 8) {
                        if (resp[0] == 0) {//success
                            // Only after an earlier wrong-password login does a success clear the
                            // flag and call Device.onKey with the id and password.
                            if (mate.isWrongPwd) {
                                mate.isWrongPwd = false;
                                Device.onKey(mate.id, mate.pw);
                            }
                            // online values as shown in the debug switch below: 0 disconnected, 1
                            // connecting, 2 connected, 3 wrong password. 5 is used for the
                            // connection-limit case.
                            mate.online = 2;
                            // Byte 11 and the bits of byte 8 carry the device's feature flags. The
                            // first five are only ever set here, never cleared. LED view and push
                            // are assigned both ways on each login.
                            if (resp[11] == 1) {
                                mate.isSupportMonthFlag = true;
                            }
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
                            if (dDID.equals(deviceId2)) {
                                disconnectHandled = false;
                                cameraMate.online = 2;
                                // A tvPlaybackText tag of 1 means playback mode, so a reconnect
                                // resumes the selected event instead of starting live video.
                                if (Integer.parseInt(tvPlaybackText.getTag().toString()) == 1) {
                                    if (selectedEvent != null) {
                                        sendSeekCmd();
                                    }
                                } else {
                                    if (!fromMainPage && loadingDialog != null) {
                                        loadingDialog.dismiss();
                                        loadingDialog = null;
                                        updateSystemUi();
                                    }
                                    startLiveStream();
                                }
                                if (OWN.own().isDebug) {
                                    layoutDebugInfo.setVisibility(View.VISIBLE);
                                    DeviceInfo sInfo = camManager.getsessioninfo(deviceId2);
                                    switch (cameraMate.online) {
                                        case 1:
                                            tvDebugStatus.setText(getString(R.string.debug_status) + " " + getString(R.string.connstus_connecting));
                                            break;
                                        case 2:
                                            tvDebugStatus.setText(getString(R.string.debug_status) + " " + getString(R.string.connstus_connected));
                                            break;
                                        case 0:
                                            tvDebugStatus.setText(getString(R.string.debug_status) + " " + getString(R.string.connstus_disconnect));
                                            break;
                                        case 3:
                                            tvDebugStatus.setText(getString(R.string.debug_status) + " " + getString(R.string.connstus_wrong_password));
                                            break;
                                    }
                                    if (sInfo != null) {
                                        tvDebugSessionError.setText(getString(R.string.debug_session_error) + " " + sInfo.error);
                                        tvDebugDevIp.setText(getString(R.string.debug_dev_ip) + " " + sInfo.remoteip);
                                        tvDebugDevPort.setText(getString(R.string.debug_dev_port) + " " + sInfo.remoteport);
                                        tvDebugAppIp.setText(getString(R.string.debug_app_ip) + " " + sInfo.localip);
                                        tvDebugAppPort.setText(getString(R.string.debug_app_port) + " " + sInfo.localport);
                                        switch (sInfo.mode) {
                                            case 0:
                                                tvDebugMode.setText(getString(R.string.debug_mode) + " P2P");
                                                break;
                                            case 1:
                                                tvDebugMode.setText(getString(R.string.debug_mode) + " Relay");
                                                break;
                                            case 2:
                                                tvDebugMode.setText(getString(R.string.debug_mode) + " Lan");
                                                break;
                                        }
                                    }
                                }
                                turnOnLed();
                            }
                        } else {
                            // Result 3 marks the connection limit. The session is disconnected
                            // only for other failures.
                            if (resp[0] == 3)
                                mate.online = 5;//connection number is limited
                            else {
                                mate.isWrongPwd = true;
                                mate.online = 3;
                                camManager.disConnect(mate.did);
                            }
                            // Failures on the device being viewed close loading and show a toast
                            // matching the result code.
                            if (dDID.equals(deviceId2)) {
                                cameraMate.online = 3;
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                    updateSystemUi();
                                }
                                disconnectHandled = false;
                                if (resp[0] == 3)
                                    IoCtrl.showToast(RealAC.this, getString(R.string.connstus_max_number));
                                else
                                    IoCtrl.showToast(RealAC.this, getString(R.string.connstus_wrong_password));
                            }
                        }
                    } else {
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            updateSystemUi();
                        }
                    }
                    break;
                case 793: // record event list of the selected day
                    if (cameraMate.isRulerViewFlag) {
                        if (resp.length >= 16) {
                            int total = ByteUtil.bytesToInt(resp, 4);
                            // Response layout: total at offset 4, entry count at offset 8, end
                            // flag at byte 13, event entries from offset 16, each
                            // SAvEvent.getTotalSize() bytes long.
                            byte endFlag = resp[13];
                            int count = ByteUtil.bytesToInt(resp, 8);
                            Log.i("BelsaTo", "total:" + total + "--count:" + count + "--endflg:" + (int) endFlag);
                            int repeatCount = 0;
                            if (count > 0) {
                                byte[] eventBytes = new byte[AVIOCTRLDEFs.SAvEvent.getTotalSize()];
                                for (int k = 0; k < count; k++) {
                                    // An event is copied only while its start offset (16 + size *
                                    // k) is no greater than the response length minus 12. Later
                                    // entries past that bound are ignored even if count claims
                                    // more.
                                    if (AVIOCTRLDEFs.SAvEvent.getTotalSize() * k + 16 <= resp.length - 12) {
                                        System.arraycopy(resp, AVIOCTRLDEFs.SAvEvent.getTotalSize() * k + 16,
                                                eventBytes, 0, AVIOCTRLDEFs.SAvEvent.getTotalSize());
                                        AVIOCTRLDEFs.SAvEvent event = new AVIOCTRLDEFs.SAvEvent(eventBytes);
                                        AVIOCTRLDEFs.STimeDay day = new AVIOCTRLDEFs.STimeDay(event.utctime);
                                        event.timeDay = day;
                                        // Because && binds tighter than ||, this reads as (hour in
                                        // range and same day) or year 1970. With hoursPerQuery 24,
                                        // round 0 gives a threshold of 24, so no hour passes, and
                                        // round 1 gives 0, so every hour of that day passes. 1970
                                        // events get through here but are dropped just below.
                                        if (day.hour >= 24 - queryRound * hoursPerQuery
                                                && day.day == DateUtil.dayOfMonth(deviceId) || day.year == 1970) {
                                            // skip events already in the list, too long or without a valid time
                                            boolean skip = false;
                                            for (AVIOCTRLDEFs.SAvEvent existing : eventList) {
                                                // Duplicates are matched on the raw utctime bytes
                                                // and counted in repeatCount for the log.
                                                if (Arrays.equals(existing.utctime, event.utctime)) {
                                                    repeatCount++;
                                                    skip = true;
                                                    break;
                                                }
                                            }
                                            // Events longer than 700 or without a real time are
                                            // skipped, and a zero or negative duration is not
                                            // added either, so eventList holds only
                                            // positive-length, unique utctime entries.
                                            if (event.duration > 700 || event.timeDay.year == 1970) {
                                                skip = true;
                                            }
                                            if (!skip && event.duration > 0) {
                                                eventList.add(event);
                                            }
                                        }
                                    }
                                }
                            }
                            Log.i("BelsaTo", "repeatcnt:" + repeatCount);
                            // With hoursPerQuery 24 this asks for the day once more: round 0 moves
                            // to 1 and queries again, and round 1 falls through. Results are
                            // finalised only when endFlag is 1; any other flag leaves this
                            // response without further action.
                            if (queryRound < 24 / hoursPerQuery) {
                                queryRound++;
                                queryNextEvents(DateUtil.dayOfMonth(deviceId));
                            } else if (endFlag == 1) {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                    updateSystemUi();
                                }
                                // Sorted newest first. The play-end handling below relies on this
                                // order.
                                Collections.sort(eventList, new UtcTimeComparator());
                                if (eventList != null && eventList.size() > 0) {
                                    initSubViews();
                                }
                                if (eventList.size() == 0) {
                                    selectedEvent = null;
                                    IoCtrl.showToast(RealAC.this, getString(R.string.live_day_no_record));
                                    resetTimeline(1);
                                } else {
                                    if (selectedEvent != null && selectedEvent.timeDay != null) {
                                        // Seconds since midnight. For example, 10:05:30 is 36330.
                                        // An event starting at 10:00:00 (36000) with duration 600
                                        // covers up to 36600, so it is chosen with moveindex 330.
                                        int selectedIndexTime = selectedEvent.timeDay.hour * 3600
                                                + selectedEvent.timeDay.minute * 60 + selectedEvent.timeDay.second;
                                        boolean found = false;
                                        for (AVIOCTRLDEFs.SAvEvent avEvent : eventList) {
                                            int firstTime = avEvent.timeDay.hour * 3600 + avEvent.timeDay.minute * 60
                                                    + avEvent.timeDay.second;
                                            if (selectedIndexTime >= firstTime && selectedIndexTime < avEvent.duration + firstTime) {
                                                selectedEvent = avEvent;
                                                selectedEvent.moveindex = selectedIndexTime - firstTime;
                                                found = true;
                                                break;
                                            }
                                        }
                                        if (!found) {
                                            IoCtrl.showToast(RealAC.this, getString(R.string.live_time_no_record));
                                        }
                                        // Returns before the toast below, so that toast only shows
                                        // when there was no usable earlier selection.
                                        return;
                                    }
                                    IoCtrl.showToast(RealAC.this, getString(R.string.live_time_no_record));
                                }
                            }
                        } else {
                            Log.i("BelsaTo", "dev resp data error size:" + resp.length);
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                updateSystemUi();
                            }
                        }
                    }
                    break;
                case 1288: // days of the month that have records
                    try {
                        int num = DateUtil.daysInMonth(deviceId);
                        dataBuffer = new byte[32];
                        DebugLog.log("------原始s:" + BitUtil.toBitString(resp));
                        // num bytes of day flags start at offset 4. The 32-byte buffer holds any
                        // month length up to 31. A response that is too short throws, and the
                        // catch below closes the loading dialog.
                        System.arraycopy(resp, 4, dataBuffer, 0, num);
                        int day = DateUtil.dayOfMonth(deviceId);
                        String s = BitUtil.toBitString(dataBuffer);
                        DebugLog.log("------s:" + s);
                        // The day's event list is rebuilt from scratch for every month answer.
                        if (eventList.size() > 0) {
                            eventList.clear();
                        }
                        // The character at index day - 1 is read as the flag for that day. For
                        // example, day 5 reads index 4.
                        if (s.substring(day - 1, day).equals("1")) {
                            queryEventsFromDay(day);
                        } else {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                updateSystemUi();
                            }
                            initSubViews();
                            // Tells apart "this day has no records" from "no day this month has
                            // records".
                            if (s.contains("1")) {
                                IoCtrl.showToast(RealAC.this, getString(R.string.live_day_no_record));
                                resetTimeline(1);
                            } else {
                                resetTimeline(1);
                                IoCtrl.showToast(RealAC.this, getString(R.string.recode_no_recodes));
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            updateSystemUi();
                        }
                    }
                    break;
                case 795: // record play action response
                    if (null != resp && resp.length > 0) {
                        // Command and event are read little-endian from offsets 0 and 4.
                        int iCmd = Packet.byteArrayToInt_Little(resp, 0);
                        int iEvent = Packet.byteArrayToInt_Little(resp, 4);
                        switch (iCmd) {
                            case 0: // pause
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                    updateSystemUi();
                                }
                                Log.i("BelsaTo", "======AVIOCTRL_RECORD_PLAY_PAUSE=========");
                                break;
                            case 1: // stop
                                Log.i("BelsaTo", "AVIOCTRL_RECORD_PLAY_STOPispreornext" + isRecording + "tv_playback_tag:" + Integer.parseInt(tvPlaybackText.getTag().toString()));
                                isPlaybackActive = false;
                                // A stop while isRecording is set only clears that flag. Otherwise
                                // live video restarts, but only when the tag says live mode (0).
                                if (isRecording) {
                                    isRecording = false;
                                    break;
                                } else {
                                    if (Integer.parseInt(tvPlaybackText.getTag().toString()) == 0) {
                                        startLiveStream();
                                    }
                                }
                                break;
                            case 7: // end
                                Log.i("BelsaTo", "================AVIOCTRL_RECORD_PLAY_END ========================");
                                // Audio and playback video reading are stopped before deciding
                                // whether to end or move to the next event.
                                camManager.listen(cameraMate.did, false);
                                camManager.readPlaybackVideo(deviceId2, false, 0);
                                if (eventList.size() > 0) {
                                    // Index 0 holds the newest event, so finishing it ends
                                    // playback and returns the timeline to its reset state.
                                    if (eventList.get(0).equals(selectedEvent)) {
                                        IoCtrl.showToast(RealAC.this, getString(R.string.play_record_play_finished));
                                        resetTimeline(2);
                                        ivPlay.setImageResource(R.mipmap.live_record_play);
                                        isLive = true;
                                        isPlaybackActive = false;
                                        selectedEvent = null;

                                    } else {
                                        // Because the list is newest first, index - 1 is the next
                                        // event later in time. indexOf returns -1 for an event not
                                        // in the list, which fails the range check, so nothing is
                                        // sought.
                                        selectedIndex = eventList.indexOf(selectedEvent);
                                        if ((selectedIndex <= eventList.size()) && selectedIndex >= 1) {
                                            selectedEvent = eventList.get(selectedIndex - 1);
                                            sendSeekCmd();
                                        }
                                    }
                                }
                                break;
                            case 16: // start
                                DebugLog.log("AVIOCTRL_RECORD_PLAY_START");
                                // A non-negative value at offset 4 means playback started. flagA
                                // requests a single player reload on the next successful start.
                                if (ByteUtil.bytesToInt(resp, 4) >= 0) {
                                    DebugLog.logCode(111);
                                    isLive = false;
                                    videoContainer.setVisibility(View.GONE);
                                    ivPlay.setImageResource(R.mipmap.live_record_pause);
                                    camManager.listen(cameraMate.did, true);
                                    if (flagA) {
                                        flagA = false;
                                        reloadPlayer();
                                    }
                                } else {
                                    DebugLog.logCode(222);
                                    if (loadingDialog != null) {
                                        loadingDialog.dismiss();
                                        loadingDialog = null;
                                        updateSystemUi();
                                    }
                                }
                                break;
                            case 6: // seek
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                    updateSystemUi();
                                }
                                break;
                        }
                    }
                    break;
                case 2: // video start response
                    if (resp != null && resp.length >= 16) {
                        // Position and channel are kept for startRecode in showZoomLabel. The
                        // 16-byte minimum covers the ints read at offsets 4 and 8.
                        lastPosition = ByteUtil.bytesToInt(resp, 4);
                        channelIndex = ByteUtil.bytesToInt(resp, 8);
                        camManager.readVideo(cameraMate.did, true, (byte) 0, (byte) 0);
                    }
                    break;
                case 39216: // LED state response
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                        updateSystemUi();
                    }
                    if (resp != null) {
                        IoCtrl.LedState ledInfo = new IoCtrl.LedState(resp);
                        if (ledInfo.result == 0) {
                            if (cameraMate.isLEDView) {
                                // The LED icon stays hidden while the tag marks playback mode (1).
                                // Its tag "1" or "0" records the reported on or off state.
                                ivLed.setVisibility(!"1".equals(tvPlaybackText.getTag().toString()) ? View.VISIBLE : View.GONE);
                                ivLed.setImageResource(ledInfo.ledOn ? R.mipmap.ac_real_led_yes : R.mipmap.ac_real_led_no);
                                ivLed.setTag(ledInfo.ledOn ? "1" : "0");
                            } else {
                                ivLed.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;
            }
        }

        private void showZoomLabel() {
            String recodePath = ViewUtil.getRecordDir(RealAC.this, deviceId2);
            // Falls back to the camera's stored name when none was passed in.
            if (StrUtils.isEmpty(RealAC.this.cameraName)) {
                if (cameraMate != null) {
                    cameraName = cameraMate.name;
                }
            }

            // File name is the record directory, camera name, an underscore and the current time
            // in milliseconds. For example, a camera named Door at 12345 ms gives Door_12345.mp4.
            String s = recodePath + cameraName + "_" + (new Date().getTime()) + ".mp4";
            camManager.startRecode(deviceId2, true, s, lastPosition, channelIndex);
        }

        // Confirming the expired-token dialog closes it and sends the user through relogin.
        private void onDialogConfirm(SingleButtonDialog dialog, View view) {
            dialog.dismiss();
            ViewUtil.relogin(RealAC.this);
        }

        private static void onDialogDismiss(SingleButtonDialog dialog, View view) {
            dialog.dismiss();
        }
    };
}
