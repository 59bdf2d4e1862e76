/*
 * Plays back one recorded event clip from a networked camera and lets the user pause, seek, step
 * to the previous or next event, change volume, pinch-zoom and take snapshots. The camera
 * library's callbacks (onConnect, onCmdIn) repackage device replies into Messages for
 * messageHandler, which handles the password login, reads the feature flags and drives the
 * playback state from the device's answers. Every playback command is a 24-byte payload from
 * buildCommand, sent under command type 794 with a sub-command of 16 (start), 6 (seek), 1 (stop)
 * or 0 (pause toggle). The flags switching, handleEnd, wantPlay, playing, playFinished and
 * progressEnabled are shared by the handler, the click handlers and the lifecycle methods.
 * Switching clips depends on order: the stop goes out first, and only the device's stop reply
 * leads to startPlayback with the new event time.
 */
package com.misavan.hapseemate.ac;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.intface.PlayRecodeInterFace;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.CameraViewCallback;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.jarvislau.destureviewbinder.GestureViewBinder;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.adapter.old.VerticalSeekBar;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.dialog.common.PasswordDialog;
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder;
import com.misavan.own.app.OWN;
import com.misavan.own.app.Opera;
import com.misavan.own.box.ByteUtil;
import com.misavan.own.box.DateUtil;
import com.misavan.own.box.DisplayUtil;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.mate.CameraMate;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;

/**
 * The activity is its own listener for gestures, clicks, touches, the seek bar, connection events,
 * playback events and rendered frames, so most interface methods below are entered from the camera
 * library or the view system.
 */
public class PlayRecordActivity extends Activity implements GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener,
        SeekBar.OnSeekBarChangeListener, IpCamInterFace, PlayRecodeInterFace, CameraViewCallback {
    private RelativeLayout titleLayout, menuLayout, rlBottomMenu, rlQuality, rlTime;
    private ImageButton leftButton;
    private TextView tvTopLine, tvPrevLand, tvPlayPauseLand, tvNextLand;
    private LoadingDialog loadingDialog = null;
    private IpCamManager ipCamManager = null;
    /**
     * Built with this activity as its listener; it only sees the events that onTouch or the zoom
     * binder's onOtherEvent pass to it.
     */
    private GestureDetector gestureDetector = new GestureDetector(this);
    private int screenWidth, screenHeight;
    private TextureCameraView cameraView;
    private SeekBar playbackSeekBar;
    /**
     * Day and time of the clip being played. Its bytes go into every playback command, so
     * replacing it in switchEvent changes which clip the next start command asks for.
     */
    private AVIOCTRLDEFs.STimeDay eventTime;
    private TextView resolutionText, recordTimeText, scaleText, totalTimeText, currentTimeText;
    private TextView playPauseText;
    private ImageButton fullscreenButton, centerPlayButton;
    private ImageButton rightButton;
    private TextView prevText, nextText;
    private ImageView snapshotButton;
    /**
     * Kept by hand rather than read from the configuration each time; exitPage, toggleControls and
     * onKeyDown branch on it, and onConfigurationChanged updates it.
     */
    private int orientation = Configuration.ORIENTATION_PORTRAIT;
    private int videoWidth, videoHeight;
    private boolean menuVisible = false;
    /**
     * Mirrors the play/pause buttons; ProgressThread only posts ticks while this is true.
     */
    private boolean playing = true;//判断是否是播放状态
    private float zoomScale = 1.0f;
    /**
     * True between onPause and onResume; onConfigurationChanged skips the relayout while it is
     * set.
     */
    private boolean paused = false;
    private String deviceId;
    /**
     * Position in EventList00Activity's event list. switchEvent moves it by one and undoes the
     * move when the result falls outside the list.
     */
    private int eventIndex = 0;
    private String deviceName = "";
    private boolean switching = false;    //主要判断是否是当前视频资源（或者如果是切换视频资源的话就重新渲染）
    /**
     * Written only by switchEvent; onCreate reads the "time" extra into a local variable of the
     * same name instead.
     */
    private byte[] timeBytes = new byte[8];
    private AudioManager audioManager = null;
    private boolean playFinished = false; //判断是否当前的视频是否播放完毕
    /**
     * When false, the next onPlaybackEnd call is swallowed and the flag is set back to true, so a
     * single end callback can be ignored.
     */
    private boolean handleEnd = true;
    private int eventType = -1;
    private boolean firstResume = true;     //第一次展示这样子，这个页面是自动连接设备，绘制
    /**
     * Whether the user wants playback running. onPause and onResume only send the toggle when it
     * is true, so a clip the user paused stays paused across the lifecycle.
     */
    private boolean wantPlay = true;
    private boolean exiting = false;        //是否正在退出这个页面
    private RelativeLayout glBackground;
    private VerticalSeekBar volumeSeekBar;  //控制音量的SeekBar
    private TextView soundSwitchText;

    /**
     * 设备端结果的返回
     */
    private Handler messageHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Each message carries the device id; replies from onCmdIn also carry the raw payload,
            // while connection messages from onConnect carry null, so only the reply cases read
            // respData.
            Bundle bdl = msg.getData();
            byte[] respData = bdl.getByteArray("resp");
            String did = bdl.getString("did");
            // Messages for a device id that the app no longer knows are dropped before any state
            // changes.
            CameraMate xcam = OWN.own().getHost(did);
            if (null == xcam) {
                return;
            }
            switch (msg.what) {
                // The login payload is the stored password encrypted with the user id, sent as
                // command type 16; the device's answer comes back as case 16 below.
                case 2://设备连接成功，发送登录验证
                    xcam.online = CameraMate.DEV_CONNECTING;
                    CMD_Head verifyCmd = new CMD_Head(did,
                            0,
                            16,
                            IoCtrl.CryptoHelper.encrypt(xcam.pw.getBytes(), OWN.own().getUserID()));
                    ipCamManager.sendCmd(verifyCmd);
                    Log.i("BelsaTo", "IOCTRL_DEV_LOGIN sent");
                    break;
                case 0: //设备离线
                    xcam.online = CameraMate.DEV_DISCONNECT;
                    // Only the device of this clip stops local video and audio reading; for other
                    // devices just the status is updated.
                    if (did.equals(camera.did)) {
                        onHostOffline();
                    }
                    break;
                case 1:
                    xcam.online = CameraMate.DEV_CONNECTING;
                    break;
                case 3: // verify failed
                    if (did.equals(deviceId)) {
                        IoCtrl.showToast(PlayRecordActivity.this, getString(R.string.connstus_wrong_password));
                    }
                    break;

                /**
                 *验证密码结果
                 */
                case 16:
                    // The first int is the login result: 0 means accepted, 3 means too many
                    // connections, and any other value is treated as a wrong password.
                    if (respData != null && respData.length > 4) {
                        int result = ByteUtil.readInt(respData, 0);
                        if (result == 0) {//密码验证正确
                            // A password that had been marked wrong is now accepted, so the flag
                            // is cleared and the new password is stored through Device.onKey.
                            if (xcam.isWrongPwd) {
                                xcam.isWrongPwd = false;
                                Device.onKey(xcam.id, xcam.pw);
                            }
                            // Byte 11 and the bits of byte 8 are capability flags. The first five
                            // only ever set a flag to true, while the LED-view (0x20) and push
                            // (0x40) flags are assigned on each login; byte 8 = 0x23 sets plan,
                            // reset and LED-view and clears push.
                            if (respData[11] == 1) {
                                xcam.isSupportMonthFlag = true;      //检测支持按月播放，检测支持多模版
                            }
                            if ((respData[8] & 0x01) == 0x01) {
                                xcam.isSupportPlanFlag = true;
                            }
                            if ((respData[8] & 0x02) == 0x02) {
                                xcam.isResetFlag = true;
                            }
                            if ((respData[8] & 0x04) == 0x04) {
                                xcam.isRulerViewFlag = true;
                            }
                            if ((respData[8] & 0x08) == 0x08) {
                                xcam.isCloudRecordFlag = true;
                            }
                            if ((respData[8] & 0x10) == 0x10) {
                                xcam.isLEDTime = true;
                            }
                            xcam.isLEDView = (respData[8] & 0x20) == 0x20; //是否LED显示屏
                            xcam.isMobPush = (respData[8] & 0x40) == 0x40;
                            // The status must be DEV_CONNECTED before startPlayback runs, because
                            // startPlayback returns early unless isHostReady sees that value.
                            xcam.online = CameraMate.DEV_CONNECTED;

                            if (did.equals(deviceId)) {
                                startPlayback();
                            }
                        } else {
                            if (result == 3) {
                                xcam.online = CameraMate.DEV_OVER_NUMBER;              //设备连接数过多
                            } else {
                                xcam.isWrongPwd = true;
                                xcam.online = CameraMate.DEV_PWD_WRONG;
                                // For a wrong password the session is dropped; the next user
                                // action then goes through isHostReady, which offers the password
                                // dialog.
                                ipCamManager.disConnect(xcam.did);
                            }
                            if (did.equals(deviceId)) {
                                if (result == 3) {
                                    IoCtrl.showToast(PlayRecordActivity.this, getString(R.string.connstus_max_number));
                                } else {
                                    IoCtrl.showToast(PlayRecordActivity.this, getString(R.string.connstus_wrong_password));
                                }
                            }
                        }
                    }
                    break;

                case 1290:               //等待获取这个视频的播放长度，开始播放
                    // The reply holds five 32-bit ints, channel, width, height, timezone and
                    // length in seconds, hence the 20-byte minimum. A length of 125 gives a seek
                    // bar max of 125 and a total of "02:05".
                    if (respData != null && respData.length >= 20) {
                        int channel = ByteUtil.readInt(respData, 0);
                        videoWidth = ByteUtil.readInt(respData, 4);
                        videoHeight = ByteUtil.readInt(respData, 8);
                        int timezone = ByteUtil.readInt(respData, 12);
                        int timelength = ByteUtil.readInt(respData, 16);
                        resolutionText.setText(videoWidth + " x " + videoHeight);
                        playbackSeekBar.setMax(timelength);
                        playbackSeekBar.setProgress(0);
                        // Minutes are not capped at 59, so 3725 seconds shows as "62:05"; the same
                        // mm:ss formatting is repeated in several places below.
                        totalTimeText.setText((timelength / 60 < 10 ? "0" + timelength / 60 : timelength / 60) + ":" + (timelength % 60 < 10 ? "0" + timelength % 60 : timelength % 60));
                        currentTimeText.setText("00:00");
                        centerPlayButton.setVisibility(View.GONE);
                        // Starts reading video frames for this device, which leads to the
                        // onTimestamp calls that move the seek bar.
                        ipCamManager.readPlaybackVideo(camera.did, true, 0);       //回调onTimestamp方法，每秒播放进度显示
                        ipCamManager.listen(camera.did, true); //获取音频的
                    }
                    break;

                case 795: // 回放控制命令的应答，首个整数为命令类型
                    if (respData != null && respData.length > 0) {
                        // The sub-command is a little-endian int at offset 0, the same byte order
                        // buildCommand writes. The values match the sub-commands sent (16 start, 6
                        // seek, 1 stop, 0 pause toggle), with 7 added for the end of the clip.
                        int command = Packet.byteArrayToInt_Little(respData, 0);
                        Packet.byteArrayToInt_Little(respData, 4);
                        switch (command) {
                            case 16: // 开始播放
                                Log.i("BelsaTo", "AVIOCTRL_RECORD_PLAY_START");
                                // A negative status at offset 4 means the clip could not be
                                // started; the page then marks it finished and calls exitPage,
                                // which in landscape only turns the screen back to portrait.
                                if (ByteUtil.readInt(respData, 4) >= 0) {
                                    int timelen = ByteUtil.readIntBig(respData, 8);
                                    resumeProgressUpdate();
                                    // A length of 0 leaves the seek bar range and time labels as
                                    // an earlier 1290 reply set them.
                                    if (timelen > 0) {
                                        rlTime.setVisibility(View.VISIBLE);
                                        playbackSeekBar.setMax(timelen);
                                        playbackSeekBar.setProgress(0);
                                        totalTimeText.setText((timelen / 60 < 10 ? "0" + timelen / 60 : timelen / 60) + ":" + (timelen % 60 < 10 ? "0" + timelen % 60 : timelen % 60));
                                        currentTimeText.setText("00:00");
                                    }
                                    centerPlayButton.setVisibility(View.GONE);
                                    ipCamManager.listen(camera.did, true);
                                } else {
                                    if (loadingDialog != null && loadingDialog.isShowing()) {
                                        loadingDialog.dismiss();
                                        loadingDialog = null;
                                    }
                                    playFinished = true;
                                    IoCtrl.showToast(PlayRecordActivity.this, getString(R.string.play_record_file_error));
                                    exitPage();
                                }
                                break;

                            case 6: // 暂停/继续
                                // Reply to sub-command 6, which seekPlayback sends: it closes any
                                // loading dialog and restarts the progress updates that
                                // onStartTrackingTouch suspended.
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                resumeProgressUpdate();
                                break;

                            case 7: // 播放结束
                                // playFinished makes the next play press call startPlayback from
                                // the start rather than toggle, and wantPlay = false stops
                                // onResume from sending a toggle.
                                playFinished = true;
                                wantPlay = false;
                                IoCtrl.showToast(PlayRecordActivity.this, getString(R.string.play_record_play_finished));
                                // Local video and audio reading stop here even though no stop
                                // command is sent, since the device has reached the end on its
                                // own.
                                ipCamManager.readPlaybackVideo(deviceId, false, 0);
                                if (cameraView != null) {
                                    ipCamManager.listen(camera.did, false);
                                }
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        playPauseText.setText(R.string.play);
                                        playing = false;
                                        currentTimeText.setText("00:00");
                                        playbackSeekBar.setProgress(0);
                                        tvPlayPauseLand.setBackgroundResource(R.mipmap.play_recode_play_land);
                                        ViewUtil.setDrawable(PlayRecordActivity.this, playPauseText, R.mipmap.play_recode_play);
                                        centerPlayButton.setVisibility(View.VISIBLE);
                                    }
                                });
                                break;

                            case 1: // 停止播放
                                Log.i("BelsaTo", "AVIOCTRL_RECORD_PLAY_STOP");
                                // Stop replies only matter during a clip switch; a stop sent on
                                // exit or at the end of a clip is ignored here. Clearing switching
                                // first means a second stop reply cannot start playback twice, and
                                // the new start command goes out one second later.
                                if (switching) {
                                    switching = false;
                                    messageHandler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            if (loadingDialog != null && loadingDialog.isShowing()) {
                                                loadingDialog.dismiss();
                                                loadingDialog = null;
                                            }
                                            ViewUtil.setDrawable(PlayRecordActivity.this, prevText, R.mipmap.play_recode_pre);
                                            ViewUtil.setDrawable(PlayRecordActivity.this, nextText, R.mipmap.play_recode_next);
                                            ViewUtil.setDrawable(PlayRecordActivity.this, tvPrevLand, R.mipmap.play_recode_pre_normal_land);
                                            ViewUtil.setDrawable(PlayRecordActivity.this, tvNextLand, R.mipmap.play_recode_next_normal_land);
                                            // startPlayback sends the start command with
                                            // eventTime, which switchEvent has already replaced
                                            // with the new clip's time.
                                            startPlayback();
                                        }
                                    }, 1000);
                                }
                                break;

                            case 0:
                                // Reply to the pause toggle from togglePlayPause; it only closes
                                // the loading dialog, because the buttons and flags were already
                                // changed when the command was sent.
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                break;
                        }
                    }
                    break;
                // A 1292 reply is handled the same way as sub-command 1 above, so whichever stop
                // reply comes first does the restart and clears switching for the other.
                case 1292: // 停止播放的应答
                    if (switching) {
                        switching = false;
                        messageHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (loadingDialog != null && loadingDialog.isShowing()) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                }
                                ViewUtil.setDrawable(PlayRecordActivity.this, prevText, R.mipmap.play_recode_pre);
                                ViewUtil.setDrawable(PlayRecordActivity.this, nextText, R.mipmap.play_recode_next);
                                ViewUtil.setDrawable(PlayRecordActivity.this, tvPrevLand, R.mipmap.play_recode_pre_normal_land);
                                ViewUtil.setDrawable(PlayRecordActivity.this, tvNextLand, R.mipmap.play_recode_next_normal_land);
                                startPlayback();
                            }
                        }, 1000);
                    }
                    break;

                // This reply only turns the progress updates back on.
                case 1297:
                    resumeProgressUpdate();
                    break;
            }
        }

    };

    //控制滑动条的效果
    private Handler progressHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.what == 0) {
                playbackSeekBar.setProgress(playbackSeekBar.getProgress() + 1);
                int progress = playbackSeekBar.getProgress();
                currentTimeText.setText((progress / 60 < 10 ? "0" + progress / 60 : progress / 60) + ":" + (progress % 60 < 10 ? "0" + progress % 60 : progress % 60));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_play_record);
        // The size must be known before initViews, because cameraView.setAutoSize below uses
        // screenWidth and screenHeight.
        updateVideoSize();
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // The volume bar and volume keys below all act on STREAM_MUSIC.
        audioManager.setMode(AudioManager.MODE_RINGTONE);

        ipCamManager = IpCamManager.getInstance();
        // Without a manager the method returns before reading the extras or binding any views, so
        // leftButton stays null and onConfigurationChanged does nothing.
        if (null == ipCamManager) {
            IoCtrl.showToast(PlayRecordActivity.this, getString(R.string.init_fail));
            return;
        }
        setSystemUiVisible(true);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // The caller passes the device id, the index in the event list, the clip's STimeDay bytes
        // and its event type; index and type are later updated by switchEvent.
        deviceId = bundle.getString("did");
        camera = OWN.own().getHost(deviceId);
        // Every playback command needs this camera's channel and status, so the page closes when
        // the device is not known.
        if (null == camera) {
            finish();
            return;
        }
        deviceName = camera.name;
        eventIndex = bundle.getInt("index");
        byte[] timeBytes = bundle.getByteArray("time");
        eventTime = new AVIOCTRLDEFs.STimeDay(timeBytes); //通过标准时间天创建
        eventType = bundle.getInt("eventtype");

        // The dialog stays up until the first frame size is reported to onResolutionChanged, or a
        // start error or control reply closes it.
        loadingDialog = new LoadingDialog(this, getString(R.string.dialog_loading), false);
        loadingDialog.show();

        initViews();
        cameraView.setAutoSize(screenWidth, screenHeight, true);
        // The binder handles pinch zoom of cameraView inside glBackground; other touches and
        // single taps come back through the listener below.
        gestureViewBinder = GestureViewBinder.bind(this, glBackground, cameraView);
        gestureViewBinder.setFullGroup(true);
        gestureViewBinder.setOnScaleListener(new GestureViewBinder.OnScaleListener() {
            @Override
            public void onScale(float scale) {
                zoomScale = scale;
                if (zoomScale == 1.0f) {
                    // The hide is delayed by one second and checks the scale again, so zooming
                    // back in during that second keeps the label showing.
                    messageHandler.postDelayed(() -> hideScale(), 1000);
                }
                runOnUiThread(() -> showScale());
            }

            private void hideScale() {
                if (zoomScale == 1.0f) {
                    scaleText.setVisibility(View.GONE);
                }
            }

            private void showScale() {
                if (zoomScale >= 1.0f) {
                    scaleText.setVisibility(View.VISIBLE);
                    // One decimal is shown, so a scale of 1.46 appears as "1.5X".
                    scaleText.setText(String.format("%.1f", zoomScale) + "X");
                }
            }

            @Override
            public void onOtherEvent(MotionEvent event) {
                // Touches that are not part of a zoom go to the activity's gesture detector.
                PlayRecordActivity.this.gestureDetector.onTouchEvent(event);
            }

            @Override
            public void onSingleTapUp() {
                PlayRecordActivity.this.toggleControls();
            }
        });
    }

    private void initViews() {
        // Registers this activity as the playback listener for deviceId before onResume's first
        // startPlayback, so onPlaybackEnd, onTimestamp and onResolutionChanged can reach it.
        ipCamManager.setPlayRecodeInterface(deviceId, this);
        scaleText = (TextView) findViewById(R.id.tv_scale);
        titleLayout = (RelativeLayout) findViewById(R.id.rl_title);
        menuLayout = (RelativeLayout) findViewById(R.id.rl_menu);
        playPauseText = (TextView) findViewById(R.id.tv_play_pause);
        playbackSeekBar = (SeekBar) findViewById(R.id.seekbar_playback);
        resolutionText = (TextView) findViewById(R.id.tv_fbl_val);
        recordTimeText = (TextView) findViewById(R.id.tv_recode_time_val);
        // Shows the clip's recording time taken from eventTime; switchEvent rewrites it for each
        // new clip.
        recordTimeText.setText(DateUtil.formatTime(eventTime.getTimeInMillis(), false));
        totalTimeText = (TextView) findViewById(R.id.tv_all_time);
        currentTimeText = (TextView) findViewById(R.id.tv_current_progress);
        playPauseText.setOnClickListener(this);
        glBackground = (RelativeLayout) findViewById(R.id.glCameraViewBG);
        playbackSeekBar.setOnSeekBarChangeListener(this);
        cameraView = (TextureCameraView) findViewById(R.id.glPlayback);
        fullscreenButton = (ImageButton) findViewById(R.id.ibtn_live_fs);
        fullscreenButton.setOnClickListener(this);
        leftButton = (ImageButton) findViewById(R.id.ibtn_left);
        rightButton = (ImageButton) findViewById(R.id.ibtn_right);
        prevText = (TextView) findViewById(R.id.tv_play_pre);
        snapshotButton = (ImageView) findViewById(R.id.ibtn_snapshot);
        nextText = (TextView) findViewById(R.id.tv_play_next);
        centerPlayButton = (ImageButton) findViewById(R.id.ibtn_play_puase_center);
        soundSwitchText = (TextView) findViewById(R.id.tv_sound_switch);
        volumeSeekBar = (VerticalSeekBar) findViewById(R.id.vseekbar_control_sound);
        // The volume bar's range is the music stream's own maximum, and it starts at the current
        // volume, so a position maps one-to-one to a system volume step.
        final int maxVolumn = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int curVolumn = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        volumeSeekBar.setMax(maxVolumn);
        volumeSeekBar.setProgress(curVolumn);
        volumeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // At 0 the icon switches to the minimum-volume image; FLAG_SHOW_UI shows the
                // system volume panel on each change.
                if (progress == 0) {
                    ViewUtil.setDrawable(PlayRecordActivity.this, soundSwitchText, R.mipmap.play_recode_sound_min);
                } else {
                    ViewUtil.setDrawable(PlayRecordActivity.this, soundSwitchText, R.mipmap.play_recode_sound);
                }
                if (audioManager != null) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress,
                            AudioManager.FLAG_SHOW_UI);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);
        prevText.setOnClickListener(this);
        nextText.setOnClickListener(this);
        snapshotButton.setOnClickListener(this);
        centerPlayButton.setOnClickListener(this);
        soundSwitchText.setOnClickListener(this);
        //landview
        rlBottomMenu = (RelativeLayout) findViewById(R.id.rl_b_menu);
        rlTime = (RelativeLayout) findViewById(R.id.rl_time);
        tvTopLine = (TextView) findViewById(R.id.tv_top_line);
        tvPrevLand = (TextView) findViewById(R.id.tv_play_pre1);
        tvNextLand = (TextView) findViewById(R.id.tv_play_next1);
        tvPlayPauseLand = (TextView) findViewById(R.id.tv_play_pause1);
        tvPrevLand.setOnClickListener(this);
        tvNextLand.setOnClickListener(this);
        tvPlayPauseLand.setOnClickListener(this);
        rlQuality = (RelativeLayout) findViewById(R.id.rl_quality);
        // The decoder and frame callbacks are wired only when a P2P session already exists for
        // this device; otherwise cameraView gets no frame source here.
        if (ipCamManager.getP2pApi(deviceId) != null) {
            ipCamManager.getP2pApi(deviceId).setFrameChangeInterface(cameraView);
            cameraView.applyDecodeWay(ipCamManager.getP2pApi(deviceId));
            cameraView.setOpenGLCamraInterface(this);
        }
        ipCamManager.useHardWayDecode(deviceId, 1);
    }

    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        ipCamManager.setIpCamInterFace(this);
        /**
         * 这个页面为了防止其他页面占用播放的问题
         */
        if (!firstResume) {
            if (wantPlay) {
                // The device command is a toggle, so onResume undoes onPause only because both
                // check the same wantPlay flag; a clip the user paused is not resumed.
                togglePlayPause();
            }
        } else {
            startPlayback();
            firstResume = false;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
        // Once exitPage has run the stop is already sent, so no toggle is sent while leaving.
        if (!exiting) {
            if (wantPlay) {
                togglePlayPause();
            }
        }

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        AudioManager mAudioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        // Every key is consumed, including ones not listed; a back press in landscape breaks out
        // of the switch and still reaches the final return true.
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                exitPage();
                if (orientation != Configuration.ORIENTATION_PORTRAIT) {
                    break;
                }
                return true;
            case KeyEvent.KEYCODE_VOLUME_UP:
                // Volume keys adjust the music stream directly; the on-screen volume bar is not
                // updated to match.
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
        }
        return true;
    }

    /**
     * 竖屏时停止回放并退出页面，横屏时先切回竖屏
     */
    private void exitPage() {
        // Back is two-step in landscape: the first press only returns to portrait, and a later
        // press in portrait stops playback and closes the page.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            exiting = true;
            // Clearing running ends the ProgressThread loop after its current one-second sleep.
            running = false;
            stopPlayback();
            // The decoder is released and the view dropped; later callbacks check cameraView for
            // null before using it.
            if (cameraView != null) {
                cameraView.releaseDecoder();
                cameraView = null;
            }
            // Detaching the connection listener stops further onConnect and onCmdIn calls into
            // this finishing activity.
            ipCamManager.setIpCamInterFace(null);
            finish();
        } else {
            setSystemUiVisible(true);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /******************************* View Utils *************************************/
    private void setSystemUiVisible(boolean visible) {
        // true restores the status and navigation bars; false hides both with sticky immersive
        // mode, so a swipe shows them only for a moment.
        if (visible) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /**
     * FLAG_FULLSCREEN and FLAG_LAYOUT_NO_LIMITS are added or removed together, so the two cases
     * undo each other.
     */
    private void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(lp);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams attr = getWindow().getAttributes();
            attr.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().setAttributes(attr);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    //根据手机屏幕宽度，计算实际的长宽(竖屏状态下为16：9屏幕）
    private void updateVideoSize() {
        DisplayMetrics displayMetrics = DisplayUtil.INSTANCE.getDisplayMetrics(this);
        // Zero metrics keep the previous values rather than giving a zero-sized view.
        if (displayMetrics.widthPixels > 0) {
            screenWidth = displayMetrics.widthPixels;
        }
        if (displayMetrics.heightPixels > 0) {
            screenHeight = displayMetrics.heightPixels;
        }
        // Portrait: the shorter side becomes the width and the height is set to 16:9, so 2340 x
        // 1080 gives 1080 x 607.
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            if (screenWidth > screenHeight) {
                int temp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            }
            screenHeight = screenWidth * 9 / 16;
        } else {
            if (screenWidth < screenHeight) {
                int temp = screenWidth;
                screenWidth = screenHeight;
                screenHeight = temp;
            }
            // Landscape: the division comes first, so a height of 1080 gives 120 * 16 = 1920,
            // while a height of 1000 gives 111 * 16 = 1776.
            screenWidth = screenHeight / 9 * 16;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A change that arrives while paused leaves the layout and the orientation field as they
        // were.
        if (paused) {
            return;
        }
        // leftButton is null only when initViews never ran, in which case there are no views to
        // rearrange.
        if (leftButton != null) {
            // The seek bar range, position and resolution text are saved before the layout switch
            // and written back after it, so rotating does not lose them.
            int seekMax = playbackSeekBar.getMax();
            int seekProgress = playbackSeekBar.getProgress();
            String resolution = resolutionText.getText().toString();
            orientation = getResources().getConfiguration().orientation;
            // Landscape hides the portrait menu and shows the landscape prev/play/next buttons;
            // the menu and title start hidden, and toggleControls fades them in on a tap.
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                setSystemUiVisible(false);
                setFullScreen(true);
                updateVideoSize();
                leftButton.setImageResource(R.mipmap.real_live_land_back);
                rlBottomMenu.setVisibility(View.GONE);
                tvPlayPauseLand.setVisibility(View.VISIBLE);
                tvPrevLand.setVisibility(View.VISIBLE);
                tvNextLand.setVisibility(View.VISIBLE);
                titleLayout.setBackgroundColor(getResources().getColor(R.color.half_translate_50));
                rlTime.setBackgroundColor(getResources().getColor(R.color.half_translate_50));
                tvTopLine.setVisibility(View.GONE);
                rlQuality.setVisibility(View.GONE);
                recordTimeText.setTextColor(getResources().getColor(R.color.white));
                fullscreenButton.setVisibility(View.GONE);
                snapshotButton.setVisibility(View.GONE);
                if (cameraView != null) {
                    cameraView.setAutoSize(screenWidth, screenHeight, true);
                }
                orientation = Configuration.ORIENTATION_LANDSCAPE;
                menuLayout.setVisibility(View.GONE);
                titleLayout.setVisibility(View.GONE);
            } else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // Portrait restores the bottom menu, fullscreen and snapshot buttons and opaque
                // bars, and hides the landscape controls.
                setSystemUiVisible(true);
                setFullScreen(false);
                updateVideoSize();
                leftButton.setImageResource(R.mipmap.ibtn_back_title);
                rlTime.setBackgroundColor(getResources().getColor(R.color.translate));
                titleLayout.setBackgroundColor(getResources().getColor(R.color.translate));
                rlBottomMenu.setVisibility(View.VISIBLE);
                tvPlayPauseLand.setVisibility(View.GONE);
                tvPrevLand.setVisibility(View.GONE);
                tvNextLand.setVisibility(View.GONE);
                fullscreenButton.setVisibility(View.VISIBLE);
                snapshotButton.setVisibility(View.VISIBLE);
                tvTopLine.setVisibility(View.VISIBLE);
                recordTimeText.setTextColor(getResources().getColor(R.color.color_text_7c));
                if (cameraView != null) {
                    cameraView.setAutoSize(screenWidth, screenHeight, true);
                }
                orientation = Configuration.ORIENTATION_PORTRAIT;
                menuLayout.setVisibility(View.VISIBLE);
                titleLayout.setVisibility(View.VISIBLE);
            }
            // The zoom binder is pointed at the resized view, and the zoom is reset to 1.0 with
            // its label hidden.
            if (gestureViewBinder != null && cameraView != null && glBackground != null) {
                gestureViewBinder.changeTargetView(this, glBackground, cameraView);
            }
            zoomScale = 1.0f;
            scaleText.setVisibility(View.GONE);
            resolutionText.setText(resolution);
            playbackSeekBar.setMax(seekMax);
            playbackSeekBar.setProgress(seekProgress);
            // Only the total time is reformatted; the current-time label keeps its text.
            totalTimeText.setText((seekMax / 60 < 10 ? "0" + seekMax / 60 : seekMax / 60) + ":" + (seekMax % 60 < 10 ? "0" + seekMax % 60 : seekMax % 60));
        }
    }

    /**
     * Turns off progress updates and stops local video and audio reading without sending a stop
     * command, since the device is unreachable.
     */
    private void onHostOffline() {
        progressEnabled = false;
        ipCamManager.readPlaybackVideo(camera.did, false, 0);
        ipCamManager.listen(camera.did, false);
    }

    /**
     * 设备连接状态的回调
     */
    @Override
    public void onConnect(P2p_Action_Response p2p_action_response) {
        // The connection status code becomes msg.what with a null payload; messageHandler handles
        // codes 0 to 3.
        if (p2p_action_response != null) {
            String did = p2p_action_response.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", null);
            Message msg = messageHandler.obtainMessage();
            msg.what = p2p_action_response.ret_Connect;
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCmdIn(P2p_Action_Response p2p_action_response) {
        if (p2p_action_response != null) {
            // The first io-control type becomes msg.what and the payload is stored as "resp", so
            // messageHandler switches on the device's reply type.
            byte[] data = p2p_action_response.ret_CmdIn.data;
            int[] ioCtrlType = p2p_action_response.ret_CmdIn.ioCtrlType;
            String did = p2p_action_response.did;
            Bundle bundle = new Bundle();
            bundle.putString("did", did);
            bundle.putByteArray("resp", data);
            Message msg = messageHandler.obtainMessage();
            msg.what = ioCtrlType[0]; //IOCTRL 枚举对象
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onCmdOut(P2p_Action_Response p2p_action_response) {

    }

    @Override
    public void onLanSearch(ArrayList<LanSearchData> list) {

    }

    @Override
    public void onVideo(P2p_Action_Response p2p_action_response) {

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * 封装回放控制命令（通道、命令、参数、录像时间、录像类型）
     */
    private byte[] buildCommand(int index, int command, int type, byte[] time, byte day) {
        // Layout: bytes 0-3 index, 4-7 command, 8-11 type, 12 onward time, byte 20 day, 21-23
        // zero. A seek to 90 s on channel 0 starts 00000000 06000000 5A000000, then the time
        // bytes.
        ByteBuffer bb = ByteBuffer.allocate(6 * 4);
        bb.order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(index);
        bb.putInt(command);
        bb.putInt(type);
        bb.put(time);
        ((Buffer) bb).position(20);
        bb.put(day);
        ((Buffer) bb).position(0);
        byte[] bytes = new byte[bb.remaining()];
        bb.get(bytes);
        return bytes;
    }

    private void startPlayback() {
        // playFinished is cleared even when the host check below fails and nothing is sent.
        playFinished = false;
        if (!isHostReady(this, camera)) {
            return;
        }
        // The type byte is 1 for event type 1 and 2 for every other type; seek, stop and toggle
        // use the same mapping.
        int type = 2;
        if (eventType == 1) {
            type = 1;
        }
        // Sub-command 16 (start) with 0 in the third int; the reply arrives as case 795
        // sub-command 16.
        byte[] ioCtrlData = buildCommand(camera.ch, 16, 0, eventTime.toByteArray(), (byte) type);
        CMD_Head cmdHead = new CMD_Head(deviceId, 0, 794, ioCtrlData);
        ipCamManager.sendCmd(cmdHead);
        ipCamManager.readPlaybackVideo(camera.did, true, 0);
    }

    /**
     * seekPlayback puts the seek bar position in seconds in the third int with sub-command 6; the
     * reply resumes progress updates.
     */
    private void seekPlayback(int seektime, int index) {
        if (!isHostReady(this, camera)) {
            return;
        }
        if (eventTime == null) {
            return;
        }
        int type = 2;
        if (eventType == 1) {
            type = 1;
        }
        byte[] ioCtrlData = buildCommand(camera.ch, 6, index, eventTime.toByteArray(), (byte) type);
        CMD_Head cmdHead = new CMD_Head(deviceId, 0, 794, ioCtrlData);
        ipCamManager.sendCmd(cmdHead);
    }

    /**
     * The stop command is sent only while connected, but local video and audio reading are stopped
     * in every case, so the page goes quiet even when offline.
     */
    private void stopPlayback() {
        if (!switching) {
            progressEnabled = false;
            // Outside a switch, this re-arms onPlaybackEnd handling for the next clip.
            handleEnd = true;
        }
        if (isHostReady(this, camera)) {
            int type = 2;
            if (eventType == 1) {
                type = 1;
            }
            // During a switch eventTime already holds the next clip's time, so this stop carries
            // it.
            byte[] ioCtrlData = buildCommand(camera.ch, 1, 0, eventTime.toByteArray(), (byte) type);
            CMD_Head cmdHead = new CMD_Head(deviceId, 0, 794, ioCtrlData);
            ipCamManager.sendCmd(cmdHead);
        }
        ipCamManager.readPlaybackVideo(camera.did, false, 0);
        ipCamManager.listen(camera.did, false);
    }

    /**
     * Used while the user drags the seek bar, so neither ticks nor onTimestamp move the thumb.
     */
    private void suspendProgressUpdate() {
        progressEnabled = false;
    }

    private void resumeProgressUpdate() {
        progressEnabled = true;
    }

    private void togglePlayPause() {
        // The flag flips before the host check, so it changes even when no command goes out.
        progressEnabled = !progressEnabled;
        if (!isHostReady(this, camera)) {
            return;
        }
        int type = 2;
        if (eventType == 1) {
            type = 1;
        }
        // Sub-command 0 is a toggle; the same command pauses or resumes depending on the device's
        // current state.
        byte[] ioCtrlData = buildCommand(camera.ch, 0, 0, eventTime.toByteArray(), (byte) type);
        CMD_Head cmdHead = new CMD_Head(deviceId, 0, 794, ioCtrlData);
        ipCamManager.sendCmd(cmdHead);
    }

    /**
     * In landscape, fades the menu and title in or out and tracks menuVisible; in portrait it only
     * ever makes them visible.
     */
    private void toggleControls() {
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (menuVisible) {
                menuVisible = false;
                Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_alpha_1_to_0);

                // The fade-out keeps the views visible while it runs and sets them GONE at its
                // end, so they stay hidden after the alpha returns.
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        menuLayout.setVisibility(View.VISIBLE);
                        titleLayout.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        menuLayout.setVisibility(View.GONE);
                        titleLayout.setVisibility(View.GONE);
                    }
                });

                titleLayout.startAnimation(anim);
                menuLayout.startAnimation(anim);
            } else {
                menuVisible = true;

                titleLayout.setVisibility(View.VISIBLE);
                menuLayout.setVisibility(View.VISIBLE);

                Animation anim = AnimationUtils.loadAnimation(this, R.anim.anim_alpha_0_to_1);

                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                    }
                });

                titleLayout.startAnimation(anim);
                menuLayout.startAnimation(anim);
            }
        } else {
            menuLayout.setVisibility(View.VISIBLE);
            titleLayout.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public boolean onDown(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                           float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                            float distanceY) {
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // A tap outside the zoom binder also toggles the controls; returning false does not stop
        // the tap.
        toggleControls();
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every touch is passed to the gesture detector and consumed.
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public void onPlaybackEnd() {
        // switchEvent sets handleEnd to false, so an end callback caused by stopping the old clip
        // during a switch is ignored once instead of marking the new clip finished.
        if (handleEnd) {
            playFinished = true;
            wantPlay = false;
            // Stopping here also clears progressEnabled and sets handleEnd to true, since
            // switching is false outside a clip switch.
            stopPlayback();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    playPauseText.setText(R.string.play);
                    playing = false;
                    tvPlayPauseLand.setBackgroundResource(R.mipmap.play_recode_play_land);
                    ViewUtil.setDrawable(PlayRecordActivity.this, playPauseText, R.mipmap.play_recode_play);
                    centerPlayButton.setVisibility(View.VISIBLE);
                }
            });
        } else {
            handleEnd = true;
        }
    }

    @Override
    public void onResolutionChanged(int width, int height) {
        // The first size report closes the loading dialog and shows the fullscreen button; later
        // calls do nothing once the dialog field is null.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    fullscreenButton.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    @Override
    public void onTimestamp(long timestamp) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressEnabled) {
                    // The cast binds before the division, so 65500 ms becomes 65 s and the label
                    // reads "01:05".
                    int ts = (int) timestamp / 1000;
                    playbackSeekBar.setProgress(ts);
                    int progress = playbackSeekBar.getProgress();
                    currentTimeText.setText((progress / 60 < 10 ? "0" + progress / 60 : progress / 60) + ":" + (progress % 60 < 10 ? "0" + progress % 60 : progress % 60));
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ibtn_play_puase_center:
            case R.id.tv_play_pause1:
            case R.id.tv_play_pause:
                // Nothing changes unless the device is connected, so the buttons never show a
                // state that was not sent.
                if (!isHostReady(this, camera)) {
                    return;
                }
                // After the clip has finished, play starts it again from the beginning with
                // startPlayback instead of sending the toggle.
                if (playFinished) {
                    playPauseText.setText(R.string.pause);
                    playing = true;
                    wantPlay = true;
                    tvPlayPauseLand.setBackgroundResource(R.mipmap.play_recode_pause_land);
                    ViewUtil.setDrawable(PlayRecordActivity.this, playPauseText, R.mipmap.play_recode_pause);
                    centerPlayButton.setVisibility(View.GONE);
                    startPlayback();
                    return;
                } else {
                    if (playing) {
                        playPauseText.setText(R.string.play);
                        playing = false;
                        wantPlay = false;
                        tvPlayPauseLand.setBackgroundResource(R.mipmap.play_recode_play_land);
                        ViewUtil.setDrawable(this, playPauseText, R.mipmap.play_recode_play);
                        centerPlayButton.setVisibility(View.VISIBLE);
                    } else {
                        playPauseText.setText(R.string.pause);
                        playing = true;
                        wantPlay = true;
                        tvPlayPauseLand.setBackgroundResource(R.mipmap.play_recode_pause_land);
                        ViewUtil.setDrawable(this, playPauseText, R.mipmap.play_recode_pause);
                        centerPlayButton.setVisibility(View.GONE);
                    }
                }
                // The same toggle command is sent for pause and resume, matching the button state
                // just set.
                togglePlayPause();
                break;

            case R.id.ibtn_left:
                exitPage();
                break;
            case R.id.ibtn_live_fs: //放大后的按钮全屏
                setSystemUiVisible(false);
                // Rotating to landscape leads to onConfigurationChanged, which builds the
                // landscape layout; back or the left button turns it back.
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;

            case R.id.tv_play_pre:
            case R.id.tv_play_pre1:
                switchEvent(false);
                break;

            case R.id.tv_play_next:
            case R.id.tv_play_next1:
                switchEvent(true);
                break;
            case R.id.ibtn_snapshot: //截图
                if (isHostReady(this, camera)) {
                    // The loading dialog stays up until onBitmap reports the capture result
                    // through one of the snapshot methods below.
                    loadingDialog = new LoadingDialog(this, getString(R.string.dialog_loading), true);
                    loadingDialog.show();
                    snapshotButton.setImageResource(R.mipmap.md_bottom_snapshot_no);
                    if (cameraView != null) {
                        cameraView.captureBitmap();
                    }
                }
                break;
            case R.id.tv_sound_switch://播放音量控制
                // The sound button only shows or hides the volume bar; it does not mute.
                if (volumeSeekBar.getVisibility() == View.GONE) {
                    volumeSeekBar.setVisibility(View.VISIBLE);
                } else {
                    volumeSeekBar.setVisibility(View.GONE);
                }
                break;
        }
    }

    //上一个视频或者下一个视频
    private void switchEvent(boolean flag) {
        if (!isHostReady(this, camera)) {
            return;
        }
        if (flag) {
            eventIndex++;
        } else {
            eventIndex--;
        }
        // Out-of-range moves are undone: with 5 events, index 4 plus next gives 5, which shows the
        // last-one toast and goes back to 4.
        if (eventIndex < 0) {
            IoCtrl.showToast(this, getString(R.string.is_first_one));
            eventIndex++;
            return;
        } else if (eventIndex == EventList00Activity.getEventCount()) {
            IoCtrl.showToast(this, getString(R.string.video_play_lase_on));
            eventIndex--;
            return;
        }

        // With switching true, stopPlayback below keeps handleEnd and progressEnabled as set here,
        // and the device's stop reply starts the new clip one second later.
        handleEnd = false;                //切换时不处理播放结束的回调
        switching = true;                 //切换到了有效的视频资源，加载动画，等待加载
        progressEnabled = false;          //不用开始进度条的指针进程，进度条播放完的时间，和真实的长度有区别
        // If the old clip had ended, the buttons are switched back to playing, since the new clip
        // starts by itself.
        if (playFinished) {
            playPauseText.setText(R.string.pause);
            playing = true;
            tvPlayPauseLand.setBackgroundResource(R.mipmap.play_recode_pause_land);
            ViewUtil.setDrawable(this, playPauseText, R.mipmap.play_recode_pause);
            centerPlayButton.setVisibility(View.GONE);
        }
        // The pressed arrow gets its clicked image; the stop-reply handler restores the normal
        // images before restarting.
        if (flag) {
            ViewUtil.setDrawable(this, tvNextLand, R.mipmap.play_recode_next_land);
            ViewUtil.setDrawable(this, nextText, R.mipmap.play_recode_next_clicked);
        } else {
            ViewUtil.setDrawable(this, tvPrevLand, R.mipmap.play_recode_pre_land);
            ViewUtil.setDrawable(this, prevText, R.mipmap.play_recode_pre_clicked);
        }
        // When the lookup returns null, a toast is shown and no stop command is sent.
        timeBytes = EventList00Activity.getEventUtcTime(eventIndex);
        if (timeBytes == null) {
            IoCtrl.showToast(this, getString(R.string.video_play_lase_on));
            return;
        }
        eventType = EventList00Activity.getEventType(eventIndex);
        loadingDialog = new LoadingDialog(this, getString(R.string.dialog_loading), true);
        loadingDialog.show();
        // eventTime is replaced before stopPlayback, so both the stop and the later start command
        // carry the new clip's time.
        eventTime = new AVIOCTRLDEFs.STimeDay(timeBytes);
        recordTimeText.setText(DateUtil.formatTime(eventTime.getTimeInMillis(), false));
        stopPlayback();
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Progress updates pause while dragging so ticks do not pull the thumb away from the
        // finger.
        if (!isHostReady(this, camera)) {
            return;
        }
        if (seekBar.getId() == R.id.seekbar_playback) {
            suspendProgressUpdate();
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (!isHostReady(this, camera)) {
            return;
        }
        if (seekBar.getId() == R.id.seekbar_playback) {
            // The thumb position is sent in seconds; progress updates restart when the device
            // answers with sub-command 6.
            seekPlayback(0, seekBar.getProgress());
        }
    }

    /********************************************   进度条执行的机制          *********************************************************/
    private boolean reserved = false;
    /**
     * Loop flag for ProgressThread, cleared by exitPage.
     */
    private boolean running = true;
    /**
     * Created together with the activity.
     */
    private ProgressThread progressThread = new ProgressThread();
    /**
     * Shared gate for the one-second ticks and onTimestamp. It is cleared while dragging,
     * switching, offline or stopped, and togglePlayPause flips it.
     */
    private boolean progressEnabled = true;

    /**
     * While running, posts a tick once per second if progress is enabled and playback is on;
     * running is checked only after each sleep, so the loop can outlive exitPage by up to a
     * second.
     */
    private class ProgressThread extends Thread {
        public void run() {
            while (running) {
                if (progressEnabled && playing) {
                    progressHandler.sendMessage(progressHandler.obtainMessage(0));
                }
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /********************************************   GestureViewBinder 缩放手势  *********************************************************/
    private GestureViewBinder gestureViewBinder;

    @Override
    public void onBitmap(Bitmap bitmap) {
        // The file is named after the device with the current time in milliseconds and a .png
        // ending, or with a "noName_" prefix when the device has no name.
        if (bitmap != null) {
            String path = ViewUtil.getSnapshotPath(this, deviceId);
            String name = "";
            if (deviceName != null && !"".equals(deviceName)) {
                name = deviceName + "_" + (new Date()).getTime() + ".png";
            } else {
                name = "noName_" + (new Date()).getTime() + ".png";
            }
            // The save happens on the calling thread; only the dialog, button and toast updates
            // are posted to the main thread.
            if (ViewUtil.saveBitmap(bitmap, path, name)) {
                runOnUiThread(() -> onSnapshotSaved(bitmap));
            } else {
                runOnUiThread(() -> onSnapshotSaveFailed(bitmap));
            }
        } else {
            runOnUiThread(() -> onSnapshotFailed());
        }
    }

    /**
     * On success the loading dialog closes, the button image is restored and SaveResult(0) goes
     * out on the event bus; the bitmap is then recycled because nothing here keeps it.
     */
    private void onSnapshotSaved(Bitmap bitmap) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        snapshotButton.setImageResource(R.mipmap.md_bottom_snapshot_yes);
        IoCtrl.showToast(PlayRecordActivity.this, getString(R.string.live_snapshoot_yes));
        EventBusHolder.getInstance(this).post(new Opera.SaveResult(0));
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * A failed save shows the storage-card toast and still recycles the bitmap.
     */
    private void onSnapshotSaveFailed(Bitmap bitmap) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        snapshotButton.setImageResource(R.mipmap.md_bottom_snapshot_yes);
        IoCtrl.showToast(PlayRecordActivity.this, getString(R.string.insert_sdcare));
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    /**
     * No bitmap was captured, so only the dialog and button are reset and a failure toast is
     * shown.
     */
    private void onSnapshotFailed() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        snapshotButton.setImageResource(R.mipmap.md_bottom_snapshot_yes);
        IoCtrl.showToast(PlayRecordActivity.this, getString(R.string.live_snapshoot_no));
    }

    /********************************************   检查是否上线，检查是否等待连接  *********************************************************/
    private CameraMate camera;

    // online: 2 已登录，1 连接中，3 密码错误，0 离线
    public boolean isHostReady(Context ctx, CameraMate xcam) {
        // Only DEV_CONNECTED returns true. Connecting and disconnected states show a toast, and a
        // wrong password opens a dialog; every path but the first returns false, so callers do
        // nothing this time.
        if (xcam.online == CameraMate.DEV_CONNECTED) {
            return true;
        } else if (xcam.online == CameraMate.DEV_CONNECTING) {
            IoCtrl.showToast(ctx, ctx.getString(R.string.connstus_connecting));
        } else if (xcam.online == CameraMate.DEV_PWD_WRONG) {
            final PasswordDialog dialog = new PasswordDialog();
            dialog.show(ctx,
                    ctx.getString(R.string.host_input_correct_pwd),
                    ctx.getString(R.string.cancel),
                    ctx.getString(R.string.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    },
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                            String pw = dialog.getPassword();
                            // The typed password is stored before reconnecting, so the case 2
                            // login encrypts the new one, and case 16 saves it through
                            // Device.onKey once it is accepted.
                            xcam.pw = pw;
                            ipCamManager.connect(xcam.did, xcam.pw);
                        }
                    });
        } else if (xcam.online == CameraMate.DEV_DISCONNECT) {
            IoCtrl.showToast(ctx, ctx.getString(R.string.connstus_disconnect));
        }
        return false;
    }

    @Override
    public void onDecodeFailed(String did) {

    }

}
