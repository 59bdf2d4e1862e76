package com.misavan.hapseemate.ac;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.media.AudioManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.jarvislau.destureviewbinder.GestureViewBinder;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.GuidePlaybackDialog;
import com.misavan.hapseemate.ui.dialog.GuideRulerDialog;
import com.misavan.hapseemate.ui.dialog.common.PasswordDialog;
import com.misavan.hapseemate.ui.function.real.RealTitleView;
import com.misavan.hapseemate.ui.function.real.ZoomView;
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder;
import com.misavan.own.app.Opera;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.DateUtil;
import com.misavan.own.box.CloudArchiveManager;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.DisplayUtil;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.mate.CameraMate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;

public class RealAC extends AppCompatActivity implements GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, IpCamInterFace, RealLiveInfoInterface, com.ixrelor.ipcam.lib.view.CameraOpenGLView.CameraViewCallback, ZoomView.OnZoomChangeListener, CloudArchiveManager.ArchiveListener {
    private String deviceId;
    private String deviceId2;
    private String extraText;
    private int streamType = IoCtrl.ENUM_STREAM_TYPE.SIO_TYPE_VIDEO.getValue();/*视频传输模式*/
    private int channelIndex2 = 2;        /*视频播放质量*/
    private CameraMate cameraMate;
    private TextureCameraView cameraView; /*OpengGL画布*/
    private byte frameRate = 2;
    private GestureViewBinder gestureBinder;/*手势操作类*/
    private IpCamManager camManager = null;/*摄像头管理*/
    /**
     * 1.00001f marks "not zoomed", and showZoomLabel compares against this exact value.
     */
    private float zoomScale = 1.00001f;   /*缩放比例*/
    private RealTitleView titleView;
    private TextView debugDevIpText;
    private RelativeLayout cameraLayout;
    private ImageView playButton;
    private TextView hintText;
    private LinearLayout layoutLinearB;
    private VideoView videoView;
    private int elapsedSeconds = 0;
    /*声音监听*/
    private ImageView listenHint;
    private TextView dateTextI;
    /*说话-对讲*/
    private TextView micButton;
    private ImageView ivSpeak;

    private ImageView recordIcon;
    /*录制*/
    private TextView recordLabel;
    private TextView dateTextK;
    private StringBuffer logBuffer = new StringBuffer();
    private FrameLayout controlLayout;
    private LinearLayout bottomBar2;
    private Calendar calendar;/*日历*/
    private int lastPosition;
    private AVIOCTRLDEFs.SAvEvent selectedEvent = null;
    private String dateStringA = null;
    private String dateStringB = null;
    private String dateStringC = null;
    private String dateStringD = null;
    private String dateStringE = null;
    private String dateStringF = null;
    private ArrayList<AVIOCTRLDEFs.SAvEvent> eventList = new ArrayList<>();
    private ArrayList<AVIOCTRLDEFs.SAvEvent> allEvents = new ArrayList<>();
    private ArrayList<AVIOCTRLDEFs.SAvEvent> dayMorningEvents = new ArrayList<>();
    private ArrayList<AVIOCTRLDEFs.SAvEvent> dayAfternoonEvents = new ArrayList<>();
    private ArrayList<AVIOCTRLDEFs.SAvEvent> motionEvents = new ArrayList<>();
    private ArrayList<AVIOCTRLDEFs.SAvEvent> deviceEvents = new ArrayList<>();
    private ArrayList<AVIOCTRLDEFs.SAvEvent> cloudEvents = new ArrayList<>();
    private ArrayList<AVIOCTRLDEFs.SAvEvent> eventsChannel6 = new ArrayList<>();
    /**
     * This is the number of hours each dayIndex step moves the event-query window back.
     */
    private int bufferSize = 24;
    private int dayIndex = 0;   /*天索引*/
    private boolean isLive = true;
    private boolean isPlaybackActive = false;/*播放模式*/
    private int orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;/*屏幕方向*/
    private int viewWidth = 0;                               /*视图宽度*/
    private int viewHeight = 0;                              /*视图高度*/
    private int defaultState = 0;
    private GestureDetector gestureDetector;/*手势识别类*/
    private boolean adVisible = true;
    private Runnable hideZoomTask;
    private boolean cloudMode = false;

    private void openCloudSelect() {
        Intent intent = new Intent(this, CloudSelectActivity.class);
        intent.putExtra("did", cameraMate.did);
        // 99 is the request code that the selection result returns with.
        startActivityForResult(intent, 99);
    }
    /*设备未连接,则忽略播放*/

    private void startLiveStream() {
        if (isCameraReady(this, cameraMate)) {
            // The fixed arguments are channel 2, mode 0, 15 frames, bitrate 256 and mipmap 1.
            // Nothing is sent unless online is 2.
            sendLiveStartRequest(channelIndex2, frameRate, (byte) 0, 15, 256, 1);
        }
    }
    /*开启视频流*/

    private void sendLiveStartRequest(int channel, byte subType, byte mode, int frames, int bitrate, int mipmap) {
        // Frame rate, bitrate and mipmap go to the manager before start command type 1 is sent.
        camManager.setCamFpsBps(deviceId2, frames, bitrate, mipmap, mode, channel);
        byte[] cmdContent = IoCtrl.LiveStartReq.build(channel, streamType, mode);
        CMD_Head head = new CMD_Head(deviceId2, 0, 1, cmdContent);
        camManager.sendCmd(head);
        Log.i("BelsaTo", "IOCTRL_TYPE_LIVE_START_REQ quality:" + channel);
    }

    private void showLiveView() {
        isLive = true;
        if (playButton != null) {
            playButton.setImageResource(R.mipmap.live_record_play);
        }
        // The play-control command 794 goes out only while connected with an event selected. Event
        // type 1 sends flag 1, and any other type sends 2.
        if (cameraMate.online == 2 && selectedEvent != null) {
            int isrefush = selectedEvent.event == 1 ? 1 : 2;
            byte[] cmdContent = buildPlayControl(cameraMate.ch, 1, 0, selectedEvent.utctime, (byte) isrefush);
            CMD_Head head = new CMD_Head(deviceId2, 0, 794, cmdContent);
            camManager.sendCmd(head);
        }
        // Playback reading and listening are stopped locally whether or not the device is
        // connected.
        camManager.readPlaybackVideo(cameraMate.did, false, 0);
        camManager.listen(cameraMate.did, false);
        if (cameraView != null) {
            cameraView.releaseDecoder();
        }
    }

    /*停止实时流、监听、对讲和录像*/
    private void finishRecording() {
        camManager.readVideo(cameraMate.did, false, (byte) 0, (byte) 0);
        if (cameraMate.online == 2) {
            byte[] cmdContent = IoCtrl.StreamStopReq.build(0);
            CMD_Head head = new CMD_Head(deviceId2, 0, 3, cmdContent);
            camManager.sendCmd(head);
        }
        // The view tags hold state as integer strings and must be set before this runs. For
        // dateTextK, 1 means recording. For dateTextI and micButton, 0 means listening or talking
        // is on.
        int recordOpen = Integer.parseInt(dateTextK.getTag().toString());
        int listensOpen = Integer.parseInt(dateTextI.getTag().toString());
        if (listensOpen == 0) {
            dateTextI.setTag(1);
            ViewUtil.setIcon(this, dateTextI, R.mipmap.live_listen);
            listenHint.setVisibility(View.GONE);
            if (isCameraReady(this, cameraMate)) {
                byte[] listenContent = IoCtrl.ListenStopReq.build(0);
                CMD_Head listen = new CMD_Head(deviceId2, 0, 5, listenContent);
                camManager.sendCmd(listen);
                // The local listen stop happens only when the camera is ready. By contrast,
                // speak(false) below runs even when the camera is not ready.
                camManager.listen(deviceId2, false);
            }
        }
        int speakOpen = Integer.parseInt(micButton.getTag().toString());
        if (speakOpen == 0) {
            micButton.setTag(1);
            ViewUtil.setIcon(this, micButton, R.mipmap.live_mic);
            ivSpeak.setVisibility(View.GONE);
            if (isCameraReady(this, cameraMate)) {
                byte[] speakContent = IoCtrl.SpeakStopReq.build(0);
                CMD_Head speak = new CMD_Head(deviceId2, 0, 7, speakContent);
                camManager.sendCmd(speak);
            }
            camManager.speak(deviceId2, false);
        }
        /*记录录制状态*/
        if (recordOpen == 1) {
            // listensOpen was read before the listen block reset the tag. So this stop request
            // goes out only when listening was already off at entry.
            if (listensOpen == 1) {
                byte[] listenContent = IoCtrl.RecordAudioStopReq.build(0);
                CMD_Head listen = new CMD_Head(deviceId2, 0, 5, listenContent);
                camManager.sendCmd(listen);
            }
            dateTextK.setTag(0);
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                recordIcon.setImageResource(R.mipmap.md_bottom_record_yes);
            } else {
                ViewUtil.setIcon(this, recordLabel, R.mipmap.md_bottom_record_yes);
            }
            String filePath = ViewUtil.getRecordPath(this, deviceId2);
            camManager.startRecode(deviceId2, false, filePath, 0, 0);
            layoutLinearB.setVisibility(View.GONE);
            // The timer is stopped and its text buffer and counter are reset, so the next
            // recording starts from zero seconds.
            handler.removeCallbacks(timerRunnable);
            {/*清除数据*/
                logBuffer.setLength(0);
                elapsedSeconds = 0;
            }
            IoCtrl.showToast(this, getString(R.string.save_success));
            {/*刷新图片录像*/
                // SaveResult(1) is posted so that subscribers reload the saved recordings.
                Opera.SaveResult result = new Opera.SaveResult(1);
                EventBusHolder.get(this).post(result);
            }
        }
        if (cameraView != null) {
            cameraView.releaseDecoder();
        }
    }

    /*查询小时事件*/
    public void queryDayEvents(int dayIndex) {
        if (isCameraReady(this, cameraMate)) {
            if (deviceId != null && deviceId.length() > 0) {
                // Both branches build and send the same request. The matching-day branch only
                // calls DateUtil.currentDate() first.
                if (DateUtil.getDay(deviceId) == dayIndex) {
                    DateUtil.currentDate();
                    calendar = Calendar.getInstance();
                    // The parameter dayIndex picks the day of month, while the field this.dayIndex
                    // sets how far back the window reaches. Calendar months are zero-based, hence
                    // the −1. set() leaves the current millisecond in place, so the end-of-day
                    // time carries 0–999 ms from the clock.
                    calendar.set(DateUtil.getYear(deviceId), DateUtil.getMonth(deviceId) - 1, dayIndex, 23, 59, 59);
                    Log.i("BelsaTo", "searchpageindex:" + this.dayIndex + "startTime:" + calendar.getTime() + "=" + (calendar.getTimeInMillis() - this.dayIndex * bufferSize * 3600 * 1000) + "-->" + (calendar.getTimeInMillis() - (this.dayIndex * bufferSize - 3) * 3600 * 1000));
                    // The window runs from one second after "end of day minus this.dayIndex ×
                    // bufferSize hours" to "end of day minus (this.dayIndex × bufferSize − 4)
                    // hours". With this.dayIndex 1 and bufferSize 24, that is 00:00:00 to 03:59:59
                    // of the chosen day. The products are int arithmetic. With bufferSize 24 they
                    // stay inside int range while this.dayIndex is at most 24.
                    byte[] cmd = AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseConent(cameraMate.ch, calendar.getTimeInMillis() - this.dayIndex * bufferSize * 3600 * 1000 + 1000L,/*UTC时间*/
                            calendar.getTimeInMillis() - (this.dayIndex * bufferSize - 4) * 3600 * 1000,/*UTC时间*/
                            (byte) 0, (byte) 0);
                    CMD_Head head = new CMD_Head(deviceId2, 0, 792, cmd);
                    camManager.sendCmd(head);
                } else {
                    calendar = Calendar.getInstance();
                    calendar.set(DateUtil.getYear(deviceId), DateUtil.getMonth(deviceId) - 1, dayIndex, 23, 59, 59);
                    Log.i("BelsaTo", "searchpageindex:" + this.dayIndex + "startTime:" + calendar.getTime() + "=" + (calendar.getTimeInMillis() - this.dayIndex * bufferSize * 3600 * 1000) + "-->" + (calendar.getTimeInMillis() - (this.dayIndex * bufferSize - 3) * 3600 * 1000));
                    byte[] cmd = AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseConent(cameraMate.ch, calendar.getTimeInMillis() - this.dayIndex * bufferSize * 3600 * 1000 + 1000L,/*UTC时间*/
                            calendar.getTimeInMillis() - (this.dayIndex * bufferSize - 4) * 3600 * 1000,/*UTC时间*/
                            (byte) 0, (byte) 0);
                    CMD_Head head = new CMD_Head(deviceId2, 0, 792, cmd);
                    camManager.sendCmd(head);
                }
            }
        }
    }

    /*查询日内所有事件*/
    public void queryEventsFromDay(int apageindex) {
        if (isCameraReady(this, cameraMate)) {
            // deviceId must be non-null here, because this method has no null or empty check.
            if (deviceId.equals(DateUtil.today())) {
                DateUtil.currentDate();
                this.dayIndex = 1;
                calendar = Calendar.getInstance();
                calendar.set(DateUtil.getYear(deviceId), DateUtil.getMonth(deviceId) - 1, apageindex, 23, 59, 59);
                Log.i("BelsaTo", "searchpageindex:" + this.dayIndex + "startTime:" + calendar.getTime() + "=" + (calendar.getTimeInMillis() - this.dayIndex * bufferSize * 3600 * 1000) + "-->" + (calendar.getTimeInMillis() - (this.dayIndex * bufferSize - 3) * 3600 * 1000));
                // this.dayIndex is forced to 1, so the window is the whole day. With bufferSize 24
                // it runs from 00:00:00 to 23:59:59, because the end offset is 1 × 24 − 24 = 0
                // hours.
                byte[] cmd = AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseConent(cameraMate.ch, calendar.getTimeInMillis() - this.dayIndex * bufferSize * 3600 * 1000 + 1000L,/*UTC时间*/
                        calendar.getTimeInMillis() - (this.dayIndex * bufferSize - bufferSize) * 3600 * 1000,/*UTC时间*/
                        (byte) 0, (byte) 0);
                CMD_Head head = new CMD_Head(deviceId2, 0, 792, cmd);
                camManager.sendCmd(head);
            } else {/*非同一天索引*/
                this.dayIndex = 1;
                calendar = Calendar.getInstance();
                calendar.set(DateUtil.getYear(deviceId), DateUtil.getMonth(deviceId) - 1, apageindex, 23, 59, 59);
                Log.i("BelsaTo", "searchpageindex:" + this.dayIndex + "startTime:" + calendar.getTime() + "=" + (calendar.getTimeInMillis() - this.dayIndex * bufferSize * 3600 * 1000) + "-->" + (calendar.getTimeInMillis() - (this.dayIndex * bufferSize - 3) * 3600 * 1000));
                byte[] cmd = AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseConent(cameraMate.ch, calendar.getTimeInMillis() - this.dayIndex * bufferSize * 3600 * 1000 + 1000L,/*UTC时间*/
                        calendar.getTimeInMillis() - (this.dayIndex * bufferSize - bufferSize) * 3600 * 1000,/*UTC时间*/
                        (byte) 0, (byte) 0);
                CMD_Head head = new CMD_Head(deviceId2, 0, 792, cmd);
                camManager.sendCmd(head);
            }
        }
    }

    private void showPlaybackGuide() {
        // The guide shows only while the stored flag is not "1", and it forces portrait with the
        // system bars visible first.
        if (!"1".equals(Prefs.getString5("isfirstopenlive")) && !isDestroyed()) {
            setSystemUiVisible(true);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // Both heights are 0 until layout has run, so the guide offset depends on the views
            // already being measured.
            new GuidePlaybackDialog(this, titleView.getHeight() + cameraLayout.getHeight());
        }
    }

    private void showRulerGuide() {
        if (!"1".equals(Prefs.getString5("isfirstopentimeruler")) && !isDestroyed()) {
            setSystemUiVisible(true);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // The offset is the bottom bar height plus half the control layout height, using
            // integer division.
            new GuideRulerDialog(this, bottomBar2.getHeight() + controlLayout.getHeight() / 2);
        }
    }

    /*设备准备就绪*/
    public boolean isCameraReady(Context context, CameraMate cameraMate) {
        // The online codes are 2 = ready, 1 = connecting, 3 = password needed, 0 = disconnected.
        // Any other value returns false without showing anything. Every non-ready case returns
        // false, even when a prompt is shown.
        if (cameraMate.online == 2) {
            return true;
        }
        if (cameraMate.online == 1) {
            IoCtrl.showToast(context, context.getString(R.string.connstus_connecting));
        } else if (cameraMate.online == 3) {
            final PasswordDialog dialog = new PasswordDialog();
            dialog.show(context, getString(R.string.host_input_correct_pwd), getString(R.string.cancel), getString(R.string.ok),
                    view -> cancelPasswordDialog(dialog, view),
                    view -> confirmPassword(dialog, cameraMate, view));
        } else if (cameraMate.online == 0) {
            IoCtrl.showToast(context, context.getString(R.string.connstus_disconnect));
        }
        return false;
    }

    private static void cancelPasswordDialog(PasswordDialog dialog, View v) {
        dialog.dismiss();
    }

    private void confirmPassword(PasswordDialog dialog, CameraMate cameraMate, View view) {
        dialog.dismiss();
        // Setting online to 1 before connect makes later isCameraReady calls show "connecting"
        // instead of reopening the password prompt.
        cameraMate.online = 1;
        cameraMate.pw = dialog.getPassword();
        camManager.connect(cameraMate.did, cameraMate.pw);
    }

    private void registerHeadsetReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        IntentFilter btfilter = new IntentFilter();
        btfilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        // One receiver is registered under two filters, one for wired and one for Bluetooth
        // headset events. A single unregisterReceiver(headsetReceiver) call removes both
        // registrations.
        this.registerReceiver(headsetReceiver, filter);
        this.registerReceiver(headsetReceiver, btfilter);
    }

    private void clearPlaybackData() {
        allEvents.clear();
        dayMorningEvents.clear();
        dayAfternoonEvents.clear();
        motionEvents.clear();
        deviceEvents.clear();
        cloudEvents.clear();
        eventsChannel6.clear();
        dateStringA = null;
        dateStringB = null;
        dateStringC = null;
        dateStringD = null;
        dateStringE = null;
        dateStringF = null;
        selectedEvent = null;
    }

    private void switchPlaybackMode(boolean toPlayback) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (toPlayback) {
            if (am != null) {
                am.setMode(AudioManager.MODE_RINGTONE);
            }
            // Entering this branch stops any selected event's playback via showLiveView before the
            // event lists are cleared.
            if (selectedEvent != null) {
                isPlaybackActive = false;
                showLiveView();
            }
            resetPosition(0);
            clearPlaybackData();
        } else {
            // Nothing is done once the activity is destroyed, so views and the window are not
            // touched after teardown.
            if (isDestroyed()) {
                return;
            }
            if (am != null) {
                am.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            isLive = true;
            isPlaybackActive = false;
            selectedEvent = null;
            setSystemUiVisible(true);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            // stopPlayback is called only when the VideoView is currently playing.
            if (videoView.isPlaying()) {
                videoView.pause();
                videoView.stopPlayback();
            }
            resetPosition(0);
            releasePlayer();
            // clearPlaybackData does not clear eventList, so this branch clears it separately.
            eventList.clear();
            initSubViews();
        }
    }
    /*切换为全屏状态*/

    private void updateSystemUi() {
        // This uses the same flags as setSystemUiVisible but is chosen by the stored orientation
        // field rather than by an argument.
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN              //全屏显示，视图不会被系统遮挡
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY            //使所有View处于沉浸模式，隐藏StatusBar和NavigationBar
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION             //隐藏NavigationBar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN                  //隐藏StatusBar
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE               //该Flag用于稳定布局，主要针对需要切换显示或隐藏NavigationBar和StatusBar的情况
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);    //布局延伸到导航栏下方
        }
    }

    private void setSystemUiVisible(boolean visible) {
        View decorView = getWindow().getDecorView();
        if (visible) {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN              //全屏显示，视图不会被系统遮挡
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY            //使所有View处于沉浸模式，隐藏StatusBar和NavigationBar
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION             //隐藏NavigationBar
                    | View.SYSTEM_UI_FLAG_FULLSCREEN                  //隐藏StatusBar
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE               //该Flag用于稳定布局，主要针对需要切换显示或隐藏NavigationBar和StatusBar的情况
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);    //布局延伸到导航栏下方
        }
    }
    /*是否显示标题状态*/

    private void setFullscreenFlag(boolean fullscreen) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (fullscreen) {
            // 添加 FLAG_FULLSCREEN 标志以隐藏电池、时间和通知信息
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
            // FLAG_FULLSCREEN goes through the attributes, and FLAG_LAYOUT_NO_LIMITS lets the
            // window extend past the screen decorations. The else branch undoes both.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            // 移除 FLAG_FULLSCREEN 标志以显示电池、时间和通知信息
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    private void computeScreenSize() {
        DisplayMetrics displayMetrics = DisplayUtil.Screen.getMetrics(this);
        /*获得宽度*/
        if (displayMetrics.widthPixels > 0) {
            viewWidth = displayMetrics.widthPixels;
        }
        /*获得高度*/
        if (displayMetrics.heightPixels > 0) {
            viewHeight = displayMetrics.heightPixels;
        }
        /*竖屏状态*/
        if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
            if (viewWidth > viewHeight) {
                int t = viewWidth;
                viewWidth = viewHeight;
                viewHeight = t;
            }
            // In portrait, width is forced to be the shorter side and height is derived as 16:9.
            // For example, 1080 wide gives 1080 × 9 / 16 = 607.
            viewHeight = viewWidth * 9 / 16;
        } else {
            if (viewWidth < viewHeight) {
                int t = viewWidth;
                viewWidth = viewHeight;
                viewHeight = t;
            }
            // The division happens before the multiplication, so the result truncates. For
            // example, 1080 high gives 120 × 16 = 1920, while 1000 high gives 111 × 16 = 1776.
            // defaultState keeps the larger of that and the long side.
            defaultState = Math.max(viewHeight / 9 * 16, viewWidth);
            viewWidth = viewHeight / 9 * 16;
        }
    }

    private void bindGestures() {
        gestureBinder = GestureViewBinder.bind(this, cameraLayout, cameraView);
        gestureBinder.setFullGroup(true);
        gestureBinder.setOnScaleListener(new GestureViewBinder.OnScaleListener() {
            @Override
            public void onScale(float scale) {
                // In cloud mode, pinch scaling neither updates zoomScale nor shows the label.
                if (!cloudMode) {
                    zoomScale = scale;
                    // The Runnable is created once so that removeCallbacks can match the same
                    // instance that postDelayed queued.
                    if (hideZoomTask == null) {
                        hideZoomTask = () -> hideZoomLabel();
                    }
                    runOnUiThread(() -> showZoomLabel());
                }
            }

            private void hideZoomLabel() {
                if (hintText != null) {
                    hintText.setVisibility(View.GONE);
                }
            }

            private void showZoomLabel() {
                // 1.00001f is the unscaled value, and this check is an exact float comparison. At
                // that value the label hides after 1000 ms. Above it, the pending hide is
                // cancelled and the scale is shown, e.g. 1.5 → "1.5X" (String.format uses the
                // default locale's decimal separator). Below it, nothing happens.
                if (zoomScale == 1.00001f) {
                    handler.postDelayed(hideZoomTask, 1000);
                } else if (zoomScale > 1.00001f) {
                    handler.removeCallbacks(hideZoomTask);
                    hintText.setVisibility(View.VISIBLE);
                    hintText.setText(String.format("%.1f", zoomScale) + "X");
                }
            }

            @Override
            public void onSingleTapUp() {
                toggleControls();
            }

            @Override
            public void onOtherEvent(MotionEvent motionEvent) {
                // Touches that are not scale gestures go to gestureDetector, which must already
                // exist when the first such touch arrives.
                gestureDetector.onTouchEvent(motionEvent);
            }
        });
    }



    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public void onRecvAudioData(byte[] bts) {

    }

    @Override
    public void onVideo(P2p_Action_Response p2p_action_response) {
    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> arrayList) {

    }

    @Override
    public void onCmdOut(P2p_Action_Response p2p_action_response) {

    }

    /*secindex排序类*/
    public class SecIndexComparator implements Comparator {
        AVIOCTRLDEFs.SAvEvent bean1 = null;
        AVIOCTRLDEFs.SAvEvent bean2 = null;

        @Override
        public int compare(Object o1, Object o2) {
            // Sorts by secindex ascending. The bean fields are reused per call, so one instance
            // should not serve two sorts at the same time.
            bean1 = (AVIOCTRLDEFs.SAvEvent) o1;
            bean2 = (AVIOCTRLDEFs.SAvEvent) o2;
            if (bean1.secindex < bean2.secindex) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /*utcTime排序类*/
    public class UtcTimeComparator implements Comparator {
        AVIOCTRLDEFs.SAvEvent bean1 = null;
        AVIOCTRLDEFs.SAvEvent bean2 = null;
        AVIOCTRLDEFs.STimeDay timeDay1 = null;
        AVIOCTRLDEFs.STimeDay timeDay2 = null;

        @Override
        public int compare(Object o1, Object o2) {
            bean1 = (AVIOCTRLDEFs.SAvEvent) o1;
            bean2 = (AVIOCTRLDEFs.SAvEvent) o2;
            // Sorts newest first. Each comparison builds two STimeDay objects from utctime.
            timeDay1 = new AVIOCTRLDEFs.STimeDay(bean1.utctime);
            timeDay2 = new AVIOCTRLDEFs.STimeDay(bean2.utctime);
            /*离现在时间越近则事件越靠前*/
            if (timeDay1.getTimeInMillis() > timeDay2.getTimeInMillis()) {
                return -1;
            } else {
                return 1;
            }
        }
    }

}
