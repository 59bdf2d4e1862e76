package com.misavan.hapseemate.ac;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import com.ixrelor.ipcam.lib.control.Base_P2P_Api;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.jarvislau.destureviewbinder.GestureViewBinder;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.function.real.RealTitleView;
import com.misavan.hapseemate.ui.function.real.ZoomView;
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder;
import com.misavan.own.app.OWN;
import com.misavan.own.box.ActivityChecker;
import com.misavan.own.box.CloudArchiveManager;
import com.misavan.own.box.DateUtil;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.LocaleUtil;
import com.misavan.own.box.NetBox;
import com.misavan.own.box.Prefs;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.net2.FormPostTask;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class RealAC extends AppCompatActivity implements GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, IpCamInterFace, RealLiveInfoInterface, com.ixrelor.ipcam.lib.view.CameraOpenGLView.CameraViewCallback, ZoomView.OnZoomChangeListener, CloudArchiveManager.ArchiveListener {
    private String deviceId;
    private String deviceId2;
    private CameraMate cameraMate;
    private int second;        //秒
    private int minute;        //分
    private int hour;          //小时
    private GestureDetector myGesture;                         //手势
    private TextureCameraView cameraView;
    private GestureViewBinder gestureBinder;
    private RelativeLayout videoContainer;
    private VideoView videoView;
    private GifImageView loadingGif;//加载动画
    private TextView recodeTimeText;                            //录像时长
    private ImageView recodePointImage;                         //录像时长递增
    private ImageView playButton;
    private TextView playbackText;
    private RelativeLayout adLayout;
    private RelativeLayout cameraLayout;
    private TextView dateText;                                  //当前日期
    private Calendar calendar;                                  //日历
    private TextView dateTextH;
    private TextView dateTextK;                                 //是否正在录像
    private TextView fullScreenLabel;                           //是否全屏显示
    private TextView debugDevIpText;
    private TextView hintText;
    private LinearLayout bottomBar;                             //底部操作栏
    private ImageView fullScreenIcon;                           //全屏样式
    private ZoomView zoomView;
    private RealTitleView titleView;
    private int channelIndex;

    /**
     * The 32 slots cover days 1 to 31 at index day minus one.
     */
    private byte[] dataBuffer = new byte[32];             //日期数组对应的天数
    private int elapsedSeconds = 0;                              //录像时长 单位：秒
    private int orientation = Configuration.ORIENTATION_PORTRAIT;//方向
    private int viewWidth = 0;                                   //视频资源宽度
    private int viewHeight = 0;                                  //视频资源高度
    private int defaultState = 0;

    private float zoomScale = 1.00001F;                         //放大缩小比例

    private boolean isLive = true;
    private boolean isRecording = false;
    private boolean configLocked = false;
    private boolean isSeeking = false;
    private boolean fromMainPage = false;
    private boolean isPlaybackActive = false;                    //是否在正常播放中
    private boolean isMuted = false;
    private boolean cloudMode = false;
    private String dateStringB = null;
    private String dateStringC = null;
    private String dateStringE = null;
    private String dateStringF = null;
    private ArrayList<AVIOCTRLDEFs.SAvEvent> eventList = new ArrayList<>();
    private ArrayList<AVIOCTRLDEFs.SAvEvent> pendingEvents = new ArrayList<>();
    private StringBuffer logBuffer = new StringBuffer();                         //录像时间
    private AVIOCTRLDEFs.SAvEvent selectedEvent = null;                              //当前被选中的日期集合片段

    private IpCamManager camManager = null;
    private LoadingDialog loadingDialog = null;        //等待框
    private boolean flagA = false;
    private boolean exitGuard = false;               //退出标记，true：屏蔽退出事件，false：不屏蔽退出事件

    /**
     * This orders events by secindex, smallest first.
     */
    public class SecIndexComparator implements Comparator {
        AVIOCTRLDEFs.SAvEvent eventB = null;
        AVIOCTRLDEFs.SAvEvent eventC = null;

        @Override
        public int compare(Object a, Object b) {
            eventB = (AVIOCTRLDEFs.SAvEvent) a;
            eventC = (AVIOCTRLDEFs.SAvEvent) b;

            if (eventB.secindex < eventC.secindex) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    /**
     * This orders events by utctime, newest first.
     */
    public class UtcTimeComparator implements Comparator {
        AVIOCTRLDEFs.SAvEvent eventB = null;
        AVIOCTRLDEFs.SAvEvent eventC = null;
        AVIOCTRLDEFs.STimeDay timeB = null;
        AVIOCTRLDEFs.STimeDay timeC = null;

        @Override
        public int compare(Object a, Object b) {
            eventB = (AVIOCTRLDEFs.SAvEvent) a;
            eventC = (AVIOCTRLDEFs.SAvEvent) b;

            timeB = new AVIOCTRLDEFs.STimeDay(eventB.utctime);
            timeC = new AVIOCTRLDEFs.STimeDay(eventC.utctime);

            if (timeB.getTimeInMillis() > timeC.getTimeInMillis()) {
                return -1;
            } else {
                return 1;
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_real);

        EventBusHolder.getInstance(this).register(this);                 //注册EventBus
        setSystemUiVisible(true);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        registerHeadsetReceivers();                            //注册耳机广播
        /**
         * 获取意图
         */
        if (!initFromIntent(getIntent())) {
            // This returns before camManager, cameraMate and the views are used below, so a failed
            // intent setup leaves the page unbuilt.
            return;
        }

        myGesture = new GestureDetector(this, this);
        camManager.getConnMode(deviceId2);
        computeScreenSize();
        initView();

        camManager.setIpCamInterFace(this);
        cameraView.setAutoSize(viewWidth, viewHeight, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.width = viewWidth;
        params.height = viewHeight;
        videoView.setLayoutParams(params);
        videoContainer.setLayoutParams(params);
        cameraView.setScaleX(1.00001f);
        bindGestures();                                        //手势绑定

        // An online value of 2 starts the live stream straight away behind a loading dialog.
        if (cameraMate.online == 2) {
            // orientation holds Configuration values. ORIENTATION_PORTRAIT and
            // SCREEN_ORIENTATION_PORTRAIT are both 1, so this picks dialog style 1 in portrait and
            // 2 otherwise.
            loadingDialog = new LoadingDialog(this, orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? 1 : 2, getText(R.string.dialog_loading).toString(), false);
            loadingDialog.show();
            startLiveStream();
        }
        // When opened from the main page while MainAC is not alive, the page shows the loading tip
        // and listens to the network instead of seeking.
        if (fromMainPage && !MainAC.getAlive()) {
            loadingGif.setImageResource(R.mipmap.live_loading_anni);
            dateTextH.setText(getString(R.string.live_loading_tip));
            NetBox.register(this);
        } else {
            seekToPosition(0);
        }
        fullScreenIcon.setImageResource(R.mipmap.md_bottom_full_no);
        fullScreenLabel.setTextColor(getResources().getColor(R.color.gray50));
        bottomBar.setClickable(false);
        zoomView.setZoomListener(this);//缩放回调监听
        if (!LocaleUtil.isChineseLocale()) {
            adLayout.setVisibility(View.GONE);
        }
        turnOnLed();
        /**
         * 校验当前用户token
         */
        if (fromMainPage && ActivityChecker.isNetworkAvailable(this)) {
            // This is reached only on main-page entry with a network, and an empty token sends
            // nothing. The reply arrives on handler with code 789.
            String token = Prefs.getString3("token", "");
            if (!"".equals(token)) {
                Map postMap = new HashMap();
                postMap.put("tk", token);
                Map actMap = new HashMap();
                actMap.put("url", "https://api.example/user/checktoken.html");
                new FormPostTask(handler, 789).execute(actMap, postMap);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (null != intent) {
            initFromIntent(intent);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        configLocked = false;
        camManager.setIpCamInterFace(this);
        if (cameraMate != null)
            OWN.own().setCamera(cameraMate);
        if (cameraMate != null) {
            if (cameraMate.obsManager == null) {
                cameraMate.obsManager = new CloudArchiveManager();
            }
            if (cameraMate.obsManager != null) {
                cameraMate.obsManager.setListener(this);
            }
        }
        // onPause may have queued stopPlayRunnable 500 ms earlier. Cancelling it here keeps a
        // quick pause and resume from releasing the decoder and nulling cameraView after the page
        // is visible again.
        if (stopPlayRunnable != null) {
            handler.removeCallbacks(stopPlayRunnable);
        }
        // A null cameraView means stopPlayRunnable already ran and released the decoder. The
        // texture view, decode mode, size and gestures are all set up again before playback
        // resumes.
        if (cameraView == null) {
            Base_P2P_Api p2pApi = camManager.getP2pApi(deviceId2);
            if (p2pApi == null) {
                finish();
                return;
            }

            cameraView = findViewById(R.id.acRealTexture);
            videoContainer.setVisibility(View.VISIBLE);
            p2pApi.setFrameChangeInterface(cameraView);//设置图片回调接口
            camManager.useHardWayDecode(deviceId2, 2);

            cameraView.applyDecodeWay(p2pApi);
            cameraView.setOpenGLCamraInterface(this);
            computeScreenSize();
            cameraView.setAutoSize(viewWidth, viewHeight, false);
            cameraView.setScaleX(1.00001F);
            bindGestures();

            // Without a tag the mode is unknown, so nothing is resumed and isPlaybackActive keeps
            // its old value.
            if (playbackText.getTag() == null) {
                return;
            }
            if (Integer.parseInt(playbackText.getTag().toString()) == 1) {
                // isMuted is set only when onPause or stopPlayRunnable paused an active playback.
                // It marks that playback should resume here, and it is cleared so the resume
                // happens once.
                if (isMuted) {
                    isMuted = false;
                    if (selectedEvent != null) {
                        if (!isDestroyed()) {
                            loadingDialog = new LoadingDialog(this, orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? 1 : 2, getText(R.string.dialog_loading).toString(), false);
                            loadingDialog.show();
                        }
                        playButton.setImageResource(R.mipmap.live_record_pause);
                        isLive = false;

                        if (cloudMode) {
                            isPlaybackActive = true;
                            playCloudRecord();
                        } else {
                            // Above API 24 playback resumes with the play-control command, and
                            // older versions re-seek instead.
                            if (Build.VERSION.SDK_INT > 24) {
                                sendPlayControlCmd();
                            } else {
                                sendSeekCmd();
                            }
                        }
                    }
                }
                isPlaybackActive = false;
                if (cloudMode) {
                    titleView.setMode(2);
                } else {
                    titleView.setMode(1);
                }
            } else {
                loadingDialog = new LoadingDialog(this, orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? 1 : 2, getText(R.string.dialog_loading).toString(), false);
                loadingDialog.show();
                if (cameraMate.online == 2) {
                    startLiveStream();
                }
                titleView.setMode(0);
            }
            isPlaybackActive = false;
        } else {
            if (Integer.parseInt(playbackText.getTag().toString()) == 1) {
                if (isMuted) {
                    isMuted = false;
                    if (selectedEvent != null) {
                        if (cloudMode) {
                            playCloudRecord();
                        } else {
                            if (flagA) {
                                sendSeekCmd();
                            } else {
                                sendPlayControlCmd();
                            }
                        }
                        playButton.setImageResource(R.mipmap.live_record_pause);
                        isLive = false;
                        loadingDialog = new LoadingDialog(this, orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? 1 : 2, getString(R.string.dialog_loading), false, 30);
                        loadingDialog.show();
                    }
                }
                isPlaybackActive = false;
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_RINGTONE);
        }
        // While a seek is running and the page was not opened from the main page, the pause
        // handling is skipped.
        if (isSeeking && !fromMainPage) {
            return;
        }
        // Tag 1 selects the playback branch, and any other value takes the live branch.
        if (Integer.parseInt(playbackText.getTag().toString()) == 1) {
            // Above API 24 playback is paused at once and the decoder is kept. Otherwise
            // stopPlayRunnable runs after 500 ms and releases the decoder, which onResume then
            // rebuilds.
            if (Build.VERSION.SDK_INT > 24) {
                if (isPlaybackActive && selectedEvent != null) {
                    isLive = true;
                    isPlaybackActive = false;
                    playButton.setImageResource(R.mipmap.live_record_play);
                    isMuted = true;
                    if (cloudMode) {
                        videoView.pause();
                    } else {
                        if (flagA) {
                            showLiveView();
                        } else {
                            sendPlayControlCmd();
                        }
                    }
                }
            } else {
                handler.postDelayed(stopPlayRunnable, 500);
            }
        } else {
            handler.postDelayed(stopPlayRunnable, 500);
        }
    }


    /**
     * This is the deferred stop used by onPause. In playback mode it pauses an active recording
     * and flags it for resume, and in live mode it ends recording. It then resets zoom, releases
     * the decoder and nulls cameraView, which is what onResume checks.
     */
    private Runnable stopPlayRunnable = new Runnable() {
        public void run() {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setMode(AudioManager.MODE_RINGTONE);
            if (Integer.parseInt(playbackText.getTag().toString()) == 1) {
                if (isPlaybackActive && selectedEvent != null) {
                    isLive = true;
                    isPlaybackActive = false;
                    playButton.setImageResource(R.mipmap.live_record_play);
                    isMuted = true;
                    isRecording = !flagA;
                    if (cloudMode) {
                        videoView.pause();
                    } else {
                        showLiveView();
                    }
                    Log.i("LiveLog", "onPause pausePlay");
                }
            } else {
                finishRecording();
            }
            if (cameraView != null) {
                if (gestureBinder != null) {
                    gestureBinder.changeTargetView(RealAC.this, cameraLayout, cameraView);
                }
                // This is the same value onCreate passes to setScaleX, so zoom restarts from the
                // initial scale.
                zoomScale = 1.00001F;
                hintText.setVisibility(View.GONE);
                cameraView.releaseDecoder();
                cameraView = null;
            }
        }
    };

    @Override
    protected void onStop() {
        super.onStop();
        // This is set in onStop and cleared in onResume, so it is true only while the page is
        // stopped.
        configLocked = true;
        OWN.own().setCamera(null);
    }

    @Override
    protected void onDestroy() {
        EventBusHolder.getInstance(this).unregister(this);
        // unregisterReceiver throws when the receiver is not registered. The exception is ignored
        // so the rest of teardown still runs.
        try {
            unregisterReceiver(headsetReceiver);
        } catch (Exception e) {
        }
        NetBox.unregister(this);
        fromMainPage = false;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (!isDestroyed()) {
            if (requestCode == 99 && resultCode == RESULT_OK) {
                exitPage();//退出界面
            }
            /**
             * 获取从日历中获取的时间与数据集合
             */
            if (requestCode == 200 && resultCode == RESULT_OK && data != null && !(data.getExtras().getString("date").equals(""))) {
                // In the date picker result, "date" is the chosen day and "flag" holds one byte
                // per day of the month.
                String str = data.getExtras().getString("date");
                dataBuffer = data.getByteArrayExtra("flag");
                Log.i("LiveLog", "curtime:" + deviceId + "--seltime:" + str + "--");
                // Choosing the day already shown does nothing, and this returns before the super
                // call.
                if (deviceId.equals(str)) {
                    return;
                }
                isMuted = false;
                if (cameraView != null) {
                    cameraView.releaseDecoder();
                }
                videoContainer.setVisibility(View.VISIBLE);
                seekToPosition(0);
                if (cloudMode) {
                    deviceId = str;
                    clearPlaybackData();
                    dateText.setText(deviceId);

                    loadingDialog = new LoadingDialog(this, orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? 1 : 2, getString(R.string.dialog_loading), false, 30);
                    loadingDialog.show();
                    if (ActivityChecker.isNetworkAvailable(this)) {
                        // Day of month counts from 1, so day 15 reads dataBuffer[14], and a 1
                        // there enables download.
                        setDownloadEnabled(dataBuffer[DateUtil.getDayOfMonth(deviceId) - 1] == 1);
                    } else {
                        setDownloadEnabled(false);
                        seekToPosition(0);
                        IoCtrl.showToast(this, getString(R.string.net_work_err));
                    }
                    // Cloud records load on a worker thread so the UI thread is not blocked.
                    new Thread(this::runLoadTask).start();
                } else {//本地录像回放
                    if (Build.VERSION.SDK_INT > 24) {
                        // Above API 24 a selected recording is stopped first, and isRecording is
                        // set by whether one was selected.
                        if (selectedEvent != null) {
                            showLiveView();
                            isRecording = true;
                        } else {
                            isRecording = false;
                        }
                    }
                    if (isCameraReady(this, cameraMate)) {
                        deviceId = str;
                        if (Build.VERSION.SDK_INT > 24) {
                            loadingDialog = new LoadingDialog(this, orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? 1 : 2, getString(R.string.dialog_loading), false, 30);
                            loadingDialog.show();
                        }
                        // The old day's events are cleared and the sub-views redrawn before the
                        // new day is queried.
                        if (eventList.size() > 0) {
                            eventList.clear();
                            initSubViews();
                        }
                        dateText.setText(deviceId);
                        queryEventsFromDay(DateUtil.getDayOfMonth(deviceId));
                    }
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void runLoadTask() {
        loadCloudRecords();
    }

    /**
     * 按键按下事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AudioManager mAudioManager = (AudioManager) getSystemService(AUDIO_SERVICE);
        // Every key returns true, so no key press, menu included, reaches the default system
        // handling.
        switch (keyCode) {
            // Volume keys change the media stream and show the system volume bar.
            case KeyEvent.KEYCODE_VOLUME_UP:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_BACK:
                // Only portrait blocks exit while recording, marked by dateTextK tag 1. In either
                // orientation, exitGuard set to true suppresses exit.
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    if (Integer.parseInt(dateTextK.getTag().toString()) == 1) {//判读是否正在录像
                        IoCtrl.showToast(RealAC.this, getString(R.string.is_recording));
                        return true;
                    }
                    if (!exitGuard)
                        exitPage();//退出界面
                    return true;
                }
                if (!exitGuard)
                    exitPage();//退出界面
                return true;
        }
        return true;
    }

    /**
     * 递增时长
     */
    private Runnable timerRunnable = new Runnable() {
        public void run() {
            logBuffer.setLength(0);
            // The dot is hidden on odd seconds and shown on even ones, so it blinks once every two
            // seconds.
            if (elapsedSeconds % 2 == 1) {
                recodePointImage.setVisibility(View.GONE);
            } else {
                recodePointImage.setVisibility(View.VISIBLE);
            }

            // With elapsedSeconds 3725 this gives hour 1, minute 2 and second 5, shown as
            // "01:02:05". Hours above 99 print with more digits.
            second = elapsedSeconds % 60;
            minute = elapsedSeconds / 60 % 60;
            hour = elapsedSeconds / 3600;
            if (hour < 10) {
                logBuffer.append("0" + hour);
            } else {
                logBuffer.append(hour);
            }
            logBuffer.append(":");
            if (minute < 10) {
                logBuffer.append("0" + minute);
            } else {
                logBuffer.append(minute);
            }
            logBuffer.append(":");
            if (second < 10) {
                logBuffer.append("0" + second);
            } else {
                logBuffer.append(second);
            }
            recodeTimeText.setText(logBuffer);
            elapsedSeconds++;
            // The runnable reposts itself every second and keeps counting until it is removed from
            // handler.
            handler.postDelayed(this, 1000);
        }
    };
}
