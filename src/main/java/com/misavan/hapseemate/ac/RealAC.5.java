package com.misavan.hapseemate.ac;
import android.text.TextUtils;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.misavan.hapseemate.ui.dialog.common.SingleButtonDialog;
import com.misavan.hapseemate.ui.dialog.common.MessageDialog;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.function.real.RealTitleView;
import com.misavan.hapseemate.ui.old.rule.TimeRuleView;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.DateUtil;
import com.misavan.own.box.LocaleUtil;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.CloudAuthManager;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.box.ActivityChecker;
import com.misavan.own.md.mate.CameraMate;

/**
 * Camera screen with two modes. Device mode works through the camera connection and the camera's
 * own events. Cloud mode checks the selected day against monthly record flags and plays in a
 * VideoView.
 */
public class RealAC extends AppCompatActivity implements GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, IpCamInterFace, RealLiveInfoInterface, com.ixrelor.ipcam.lib.view.CameraOpenGLView.CameraViewCallback, com.misavan.hapseemate.ui.function.real.ZoomView.OnZoomChangeListener, com.misavan.own.box.CloudArchiveManager.ArchiveListener {
    private java.lang.String deviceId;
    private CameraMate cameraMate;
    private TextView dateText;
    private TextView fullScreenLabel;
    private ImageView cloudIcon;
    private ImageView playButton;
    private ImageView fullScreenIcon;
    private VideoView videoView;
    private TextView infoText;
    private TextView micButton;
    private TextView recordText;
    private TextView playbackText;
    private TextView dateTextR;
    private TextView cloudTab;
    private TextView hintText;
    private LinearLayout bottomBar;
    private RealTitleView titleView;
    private ImageView ledImage;
    private TextView landscapeTimeText;
    private TextView rightTimeText;
    private TextView fileLabel;
    private LinearLayout controlLinearB;
    private LinearLayout cloudToolLayout;
    private LinearLayout controlLinearD;
    private TimeRuleView timeRuleView;
    private TextureCameraView cameraView;
    private RelativeLayout adLayout;
    private RelativeLayout videoContainer;
    private int displayMode;
    // Record flags per day of the shown month (index = day - 1, 1 = has records)
    private byte[] dataBuffer = new byte[32];
    /**
     * 1 means portrait. Each LoadingDialog gets 1 in portrait and 2 otherwise.
     */
    private int orientation = 1;
    private int viewWidth = 0;
    private int defaultState = 0;
    private int bottomBarHeight = 0;
    private float zoomScale = 1.00001F;
    private boolean isLive = true;
    private boolean isPlaybackActive = false;
    private boolean isMuted = false;
    private boolean adVisible = true;
    private boolean cloudMode = false;
    private java.lang.String dateStringC = null;
    private java.util.ArrayList<AVIOCTRLDEFs.SAvEvent> eventList = new java.util.ArrayList<>();
    private java.util.ArrayList<AVIOCTRLDEFs.SAvEvent> alarmEvents = new java.util.ArrayList<>();
    private java.util.ArrayList<AVIOCTRLDEFs.SAvEvent> deviceEvents = new java.util.ArrayList<>();
    private java.util.ArrayList<AVIOCTRLDEFs.SAvEvent> cloudEvents = new java.util.ArrayList<>();
    private java.util.ArrayList<AVIOCTRLDEFs.SAvEvent> eventsChannel6 = new java.util.ArrayList<>();
    private AVIOCTRLDEFs.SAvEvent selectedEvent = null;
    private com.ixrelor.ipcam.lib.control.IpCamManager camManager = null;
    private LoadingDialog loadingDialog = null;
    private boolean flagA = false;
    private boolean isLandscape = false;

    /**
     * Orders events by ascending secindex, and equal indexes return 1. The two fields are
     * overwritten on every call and hold the last pair compared.
     */
    public class SecIndexComparator implements java.util.Comparator {
        AVIOCTRLDEFs.SAvEvent eventA = null;
        AVIOCTRLDEFs.SAvEvent eventB = null;

        @Override
        public int compare(java.lang.Object objA, java.lang.Object objB) {
            eventA = (AVIOCTRLDEFs.SAvEvent) objA;
            eventB = (AVIOCTRLDEFs.SAvEvent) objB;
            if (eventA.secindex < eventB.secindex) {
                return -1;
            }
            return 1;
        }
    }

    /**
     * Orders events newest first by utctime converted to milliseconds, and equal times return 1. A
     * new STimeDay is built for both arguments on every comparison.
     */
    public class UtcTimeComparator implements java.util.Comparator {
        AVIOCTRLDEFs.SAvEvent eventA = null;
        AVIOCTRLDEFs.SAvEvent eventB = null;
        AVIOCTRLDEFs.STimeDay timeA = null;
        AVIOCTRLDEFs.STimeDay timeB = null;

        @Override
        public int compare(java.lang.Object objA, java.lang.Object objB) {
            eventA = (AVIOCTRLDEFs.SAvEvent) objA;
            eventB = (AVIOCTRLDEFs.SAvEvent) objB;
            timeA = new AVIOCTRLDEFs.STimeDay(eventA.utctime);
            timeB = new AVIOCTRLDEFs.STimeDay(eventB.utctime);
            if (timeA.getTimeInMillis() > timeB.getTimeInMillis()) {
                return -1;
            }
            return 1;
        }
    }

    @Override
    public void onClick(android.view.View v) {
        int viewId = v.getId();
        switch (viewId) {
            case com.misavan.hapseemate.R.id.ibtn_left:
                // Back is blocked only in portrait while recording. The record text's tag holds
                // "1" while recording and must parse as an int. In landscape, back always goes to
                // backToMain.
                if (orientation == 1 && java.lang.Integer.parseInt(recordText.getTag().toString()) == 1) {
                    IoCtrl.showMessage((android.content.Context) this, (java.lang.CharSequence) (getString(com.misavan.hapseemate.R.string.is_recording)));
                } else {
                    backToMain();
                }
                break;
            case com.misavan.hapseemate.R.id.ll_recode:
            case com.misavan.hapseemate.R.id.ll_record_land:
                toggleRecording();
                break;
            case com.misavan.hapseemate.R.id.ll_quality:
            case com.misavan.hapseemate.R.id.ll_quality_land:
                // Quality cannot change while recording, in either orientation. Otherwise, the
                // panel opens only once isCameraReady passes.
                if (java.lang.Integer.parseInt(recordText.getTag().toString()) == 1) {
                    IoCtrl.showMessage((android.content.Context) this, (java.lang.CharSequence) (getString(com.misavan.hapseemate.R.string.is_recording)));
                } else if (isCameraReady(this, cameraMate)) {
                    toggleQualityPanel();
                }
                break;
            case com.misavan.hapseemate.R.id.tv_hd:
                // The HD, SD and QVGA buttons pass 1, 2 and 5 to setQuality.
                setQuality(1);
                break;
            case com.misavan.hapseemate.R.id.tv_sd:
                setQuality(2);
                break;
            case com.misavan.hapseemate.R.id.tv_qvga:
                setQuality(5);
                break;
            case com.misavan.hapseemate.R.id.ll_time_select:
                // Cloud mode opens the time picker without the camera check, while device mode
                // needs a ready camera. isMuted is set before the picker opens in both cases.
                if (cloudMode) {
                    isMuted = true;
                    showTimeSelect();
                } else if (isCameraReady(this, cameraMate)) {
                    isMuted = true;
                    showTimeSelect();
                }
                break;
            case com.misavan.hapseemate.R.id.ll_playback:
                switchPlayback();
                break;
            case com.misavan.hapseemate.R.id.ll_live_fs:
                setSystemUiVisible(false);
                // Full screen hides the system UI and requests landscape (0); the other paths
                // request portrait (1).
                setRequestedOrientation(0);
                break;
            case com.misavan.hapseemate.R.id.rl_ad:
                // Cloud status "-2" requires a ready camera. Then, with cloud recording off, a
                // rule dialog appears instead of the cloud picker. Any other status opens the
                // picker directly.
                if (cameraMate.cloudstatus.equals("-2")) {
                    if (isCameraReady(this, cameraMate)) {
                        if (!cameraMate.isCloudRecordFlag) {
                            SingleButtonDialog singleButtonDialog = SingleButtonDialog.getInstance();
                            singleButtonDialog.show((android.content.Context) this, (java.lang.String) getString(com.misavan.hapseemate.R.string.dialog_hint), (java.lang.String) getString(com.misavan.hapseemate.R.string.host_list_cloud_rule), (java.lang.String) getString(com.misavan.hapseemate.R.string.recode_setting_off), (android.view.View.OnClickListener) view1 -> confirmDialog(singleButtonDialog, view1));
                        } else {
                            openCloudSelect();
                        }
                    }
                } else {
                    openCloudSelect();
                }
                break;
            case com.misavan.hapseemate.R.id.ll_speak:
                // An empty tag ignores the tap. Tag "0" calls startSpeak, and any other number
                // calls startTalk.
                if (!TextUtils.isEmpty((CharSequence) micButton.getTag().toString())) {
                    if (java.lang.Integer.parseInt(micButton.getTag().toString()) == 0) {
                        startSpeak();
                    } else {
                        startTalk();
                    }
                }
                break;
            case com.misavan.hapseemate.R.id.ll_listener:
                toggleListen();
                break;
            case com.misavan.hapseemate.R.id.tv_cloud:
                // A repeat tap while already in cloud mode only logs, so the cloud view is not
                // rebuilt.
                if (cloudMode) {
                    java.lang.String TAG = "android_log";
                    android.util.Log.i((java.lang.String) TAG, (java.lang.String) "tv_cloud 重复点击");
                } else if (!LocaleUtil.isChineseLocale()) {
                    IoCtrl.showMessage((android.content.Context) this, (java.lang.CharSequence) (getString(com.misavan.hapseemate.R.string.host_jijian_open)));
                } else if (cameraMate.cloudstatus.equals("-2")) {
                    if (isCameraReady(this, cameraMate)) {
                        if (!cameraMate.isCloudRecordFlag) {
                            SingleButtonDialog singleButtonDialog2 = SingleButtonDialog.getInstance();
                            singleButtonDialog2.show((android.content.Context) this, (java.lang.String) getString(com.misavan.hapseemate.R.string.dialog_hint), (java.lang.String) getString(com.misavan.hapseemate.R.string.host_list_cloud_rule), (java.lang.String) getString(com.misavan.hapseemate.R.string.recode_setting_off), (android.view.View.OnClickListener) view1 -> confirmDialogClick(singleButtonDialog2, view1));
                        } else {
                            MessageDialog dialogs = new MessageDialog();
                            dialogs.showMessage((android.content.Context) this, (java.lang.String) getText(com.misavan.hapseemate.R.string.dialog_hint).toString(), (java.lang.String) getString(com.misavan.hapseemate.R.string.host_list_cloud_unact), (java.lang.String) getText(com.misavan.hapseemate.R.string.cancel).toString(), (java.lang.String) getText(com.misavan.hapseemate.R.string.ok).toString(), (android.view.View.OnClickListener) view1 -> runDialogAction(dialogs, view1), (android.view.View.OnClickListener) view1 -> dismissAndRefresh(dialogs, view1));
                        }
                    }
                } else {
                    // deviceId holds the selected date as a string. Entering cloud mode resets it
                    // to today.
                    deviceId = DateUtil.today();
                    dateText.setText(deviceId);
                    setSystemUiVisible(true);
                    setRequestedOrientation(1);
                    bottomBar.setClickable(false);
                    fullScreenIcon.setImageResource(com.misavan.hapseemate.R.mipmap.md_bottom_full_no);
                    fullScreenLabel.setTextColor(getResources().getColor(com.misavan.hapseemate.R.color.gray50));
                    hintText.setVisibility(8);
                    videoContainer.setVisibility(0);
                    videoView.setVisibility(0);
                    cloudTab.setBackground(getResources().getDrawable(com.misavan.hapseemate.R.drawable.shape_cloud_view_bg_press));
                    dateTextR.setBackground(getResources().getDrawable(com.misavan.hapseemate.R.drawable.shape_device_view_bg));
                    // API 21 and later get the cloud tool rows. Older versions keep the device
                    // row, with the file button greyed out and unclickable.
                    if (android.os.Build.VERSION.SDK_INT >= 21) {
                        controlLinearB.setVisibility(8);
                        cloudToolLayout.setVisibility(0);
                        controlLinearD.setVisibility(0);
                    } else {
                        controlLinearB.setVisibility(0);
                        cloudToolLayout.setVisibility(8);
                        controlLinearD.setVisibility(8);
                        controlLinearB.setClickable(false);
                        ViewUtil.setTopIcon(this, fileLabel, com.misavan.hapseemate.R.mipmap.md_bottom_file_no);
                        fileLabel.setTextColor(getResources().getColor(com.misavan.hapseemate.R.color.ac_real_bottom_text_no));
                    }
                    playbackText.setText("       ");
                    cloudIcon.setVisibility(0);
                    titleView.setMode(2);
                    // cloudMode is set before the network check, so every branch below leaves the
                    // screen in cloud mode, even when no records load.
                    cloudMode = true;
                    setDeleteEnabled(true);
                    if (ActivityChecker.isNetworkAvailable(this)) {
                        if (cameraMate.obsManager != null) {
                            // Replaces dataBuffer with the flags for the whole month of the
                            // selected date, then reads that day's flag at index day - 1.
                            dataBuffer = cameraMate.obsManager.getRecordFlags(DateUtil.getYear(deviceId), DateUtil.getMonth(deviceId));
                            if (dataBuffer[DateUtil.getDay(deviceId) - 1] == 1) {
                                setDownloadEnabled(true);
                                loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getString(com.misavan.hapseemate.R.string.dialog_loading), false, 30);
                                loadingDialog.show();
                                // Cloud events load on a worker thread while the loading dialog
                                // shown just above stays up.
                                new Thread(() -> refreshCloudEvents()).start();
                                initSubViews();
                            } else {
                                setDownloadEnabled(false);
                                IoCtrl.showMessage((android.content.Context) this, (java.lang.CharSequence) (getString(com.misavan.hapseemate.R.string.live_day_no_record)));
                                showRecordState(1);
                                // Only the time label for the current orientation is reset.
                                if (isLandscape) {
                                    landscapeTimeText.setText(TimeRuleView.formatTime(0));
                                } else {
                                    rightTimeText.setText(TimeRuleView.formatTime(0));
                                }
                                timeRuleView.setCurrentTime(0);
                                initSubViews();
                            }
                        } else {
                            // Without an obsManager, the auth is refreshed and the day is treated
                            // as having no records; the time ruler resets to 0.
                            setDownloadEnabled(false);
                            CloudAuthManager.getInstance().refreshAuth();
                            IoCtrl.showMessage((android.content.Context) this, (java.lang.CharSequence) (getString(com.misavan.hapseemate.R.string.live_day_no_record)));
                            showRecordState(1);
                            if (isLandscape) {
                                landscapeTimeText.setText(TimeRuleView.formatTime(0));
                            } else {
                                rightTimeText.setText(TimeRuleView.formatTime(0));
                            }
                            timeRuleView.setCurrentTime(0);
                            initSubViews();
                        }
                    } else {
                        setDownloadEnabled(false);
                        IoCtrl.showMessage((android.content.Context) this, (java.lang.CharSequence) (getString(com.misavan.hapseemate.R.string.net_work_err)));
                        if (isLandscape) {
                            landscapeTimeText.setText(TimeRuleView.formatTime(0));
                        } else {
                            rightTimeText.setText(TimeRuleView.formatTime(0));
                        }
                        timeRuleView.setCurrentTime(0);
                        initSubViews();
                    }
                }
                break;
            case com.misavan.hapseemate.R.id.tv_device:
                // A tap on the device tab while already in device mode returns with no change.
                if (!cloudMode) {
                    return;
                }
                cloudMode = false;
                bottomBar.setClickable(false);
                fullScreenIcon.setImageResource(com.misavan.hapseemate.R.mipmap.md_bottom_full_no);
                fullScreenLabel.setTextColor(getResources().getColor(com.misavan.hapseemate.R.color.gray50));
                playButton.setImageResource(com.misavan.hapseemate.R.mipmap.live_record_play);
                controlLinearB.setClickable(true);
                controlLinearB.setVisibility(0);
                cloudIcon.setVisibility(8);
                ViewUtil.setTopIcon(this, fileLabel, com.misavan.hapseemate.R.mipmap.md_bottom_file_yes);
                fileLabel.setTextColor(getResources().getColor(com.misavan.hapseemate.R.color.ac_real_bottom_text_yes));
                cloudToolLayout.setVisibility(8);
                controlLinearD.setVisibility(8);
                deviceId = DateUtil.today();
                dateText.setText(deviceId);
                dateTextR.setBackground(getResources().getDrawable(com.misavan.hapseemate.R.drawable.shape_device_view_bg_press));
                cloudTab.setBackground(getResources().getDrawable(com.misavan.hapseemate.R.drawable.shape_cloud_view_bg));
                videoContainer.setVisibility(0);
                // The VideoView is hidden while its container stays shown.
                videoView.setVisibility(8);
                // zoomScale starts at 1.00001 as the unzoomed baseline. Only a larger value shows
                // the hint, one decimal plus X; 2.5 shows "2.5X".
                if (zoomScale > 1.00001f) {
                    hintText.setVisibility(0);
                    hintText.setText(java.lang.String.format("%.1f", new java.lang.Object[]{java.lang.Float.valueOf(zoomScale)}) + "X");
                } else {
                    hintText.setVisibility(8);
                }
                playbackText.setText(getString(com.misavan.hapseemate.R.string.play_record_play_back));
                titleView.setMode(1);
                setDeleteEnabled(false);
                break;
            case com.misavan.hapseemate.R.id.iv_ptz_left:
                // Horizontal pan codes swap with the app mirror setting. Unmirrored, left sends 6
                // and right sends 3; mirrored, the reverse.
                controlPtz(Prefs.getInt("appismirror", 0) == 0 ? 6 : 3);
                break;
            case com.misavan.hapseemate.R.id.iv_ptz_right:
                controlPtz(Prefs.getInt("appismirror", 0) == 0 ? 3 : 6);
                break;
            case com.misavan.hapseemate.R.id.iv_ptz_up:
                // Vertical pan codes swap with the flip setting. Unflipped, up sends 2 and down
                // sends 1; flipped, up sends 1 and down sends 2.
                controlPtz(Prefs.getInt("appisflp", 0) != 0 ? 1 : 2);
                break;
            case com.misavan.hapseemate.R.id.iv_ptz_down:
                controlPtz(Prefs.getInt("appisflp", 0) == 0 ? 1 : 2);
                break;
            case com.misavan.hapseemate.R.id.iv_next_day:
                if (cloudMode) {
                    // Stepping forward stops at today.
                    if (this.deviceId.equals(DateUtil.today())) {
                        IoCtrl.showMessage((android.content.Context) this, (java.lang.CharSequence) (getString(com.misavan.hapseemate.R.string.recode_list_serch_befor)));
                    } else {
                        // Cloud playback is stopped and the play state reset before the date
                        // changes, so the button shows play for the new day.
                        if (videoView.isPlaying()) {
                            videoView.pause();
                            videoView.stopPlayback();
                        }
                        isLive = true;
                        isPlaybackActive = false;
                        videoContainer.setVisibility(0);
                        playButton.setImageResource(com.misavan.hapseemate.R.mipmap.live_record_play);
                        setSystemUiVisible(true);
                        setRequestedOrientation(1);
                        bottomBar.setClickable(false);
                        fullScreenIcon.setImageResource(com.misavan.hapseemate.R.mipmap.md_bottom_full_no);
                        fullScreenLabel.setTextColor(getResources().getColor(com.misavan.hapseemate.R.color.gray50));
                        clearPlaybackData();
                        // The date string is read by fixed offsets, so it must stay zero-padded
                        // year-month-day. Every date written below uses %d-%02d-%02d to keep that
                        // shape.
                        int year = java.lang.Integer.parseInt(this.deviceId.substring(0, 4));
                        int month = java.lang.Integer.parseInt(this.deviceId.substring(5, 7));
                        int day = java.lang.Integer.parseInt(this.deviceId.substring(8, 10));
                        // Month-end rollover. On the last day of a month the next date is day 1 of
                        // the next month, and December also moves the year. 2023-12-31 gives
                        // 2024-01-01, 2024-02-29 gives 2024-03-01, and 2024-02-28 moves only to
                        // 2024-02-29.
                        if (day == DateUtil.daysInMonth(this.deviceId)) {
                            if (month == 12) {
                                this.deviceId = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year + 1), java.lang.Integer.valueOf(1), java.lang.Integer.valueOf(1)});
                            } else {
                                this.deviceId = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), java.lang.Integer.valueOf(month + 1), java.lang.Integer.valueOf(1)});
                            }
                            if (ActivityChecker.isNetworkAvailable(this)) {
                                // A new month needs fresh flags, so dataBuffer is reloaded for the
                                // new month before it is indexed with the new day.
                                dataBuffer = cameraMate.obsManager.getRecordFlags(DateUtil.getYear(this.deviceId), DateUtil.getMonth(this.deviceId));
                                if (dataBuffer[DateUtil.getDay(this.deviceId) - 1] == 1) {
                                    setDownloadEnabled(true);
                                    loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getString(com.misavan.hapseemate.R.string.dialog_loading), false, 30);
                                    loadingDialog.show();
                                    showRecordState(0);
                                    // Records for the new month load on a worker thread while the
                                    // loading dialog is up.
                                    new Thread(() -> {
                                        loadNextMonthRecords();
                                    }).start();
                                } else {
                                    setDownloadEnabled(false);
                                    IoCtrl.showMessage((android.content.Context) this, (java.lang.CharSequence) (getString(com.misavan.hapseemate.R.string.live_day_no_record)));
                                    showRecordState(1);
                                    initSubViews();
                                }
                            } else {
                                setDownloadEnabled(false);
                                showRecordState(0);
                                IoCtrl.showMessage((android.content.Context) this, (java.lang.CharSequence) (getString(com.misavan.hapseemate.R.string.net_work_err)));
                                initSubViews();
                            }
                        } else {
                            this.deviceId = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), java.lang.Integer.valueOf(month), java.lang.Integer.valueOf(day + 1)});
                            if (ActivityChecker.isNetworkAvailable(this)) {
                                // Within the same month the flags already in dataBuffer are
                                // reused, so they must still describe this month. The index is day
                                // - 1; the 15th reads dataBuffer[14].
                                if (dataBuffer[DateUtil.getDay(this.deviceId) - 1] == 1) {
                                    setDownloadEnabled(true);
                                    loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getString(com.misavan.hapseemate.R.string.dialog_loading), false, 30);
                                    loadingDialog.show();
                                    showRecordState(0);
                                    new Thread(() -> {
                                        loadNextDayRecords();
                                    }).start();
                                } else {
                                    setDownloadEnabled(false);
                                    IoCtrl.showMessage((android.content.Context) this, (java.lang.CharSequence) (getString(com.misavan.hapseemate.R.string.live_day_no_record)));
                                    showRecordState(1);
                                    initSubViews();
                                }
                            } else {
                                setDownloadEnabled(false);
                                showRecordState(0);
                                IoCtrl.showMessage((android.content.Context) this, (java.lang.CharSequence) (getString(com.misavan.hapseemate.R.string.net_work_err)));
                                initSubViews();
                            }
                        }
                        dateText.setText(this.deviceId);
                    }
                } else if (isCameraReady(this, cameraMate)) {
                    if (this.deviceId.equals(DateUtil.today())) {
                        IoCtrl.showMessage((android.content.Context) this, (java.lang.CharSequence) (getString(com.misavan.hapseemate.R.string.recode_list_serch_befor)));
                    } else {
                        // Active device playback is ended and the live view restored before the
                        // date moves.
                        if (isPlaybackActive) {
                            isLive = true;
                            isPlaybackActive = false;
                            playButton.setImageResource(com.misavan.hapseemate.R.mipmap.live_record_play);
                            showLiveView();
                        }
                        videoContainer.setVisibility(0);
                        showRecordState(0);
                        setSystemUiVisible(true);
                        setRequestedOrientation(1);
                        bottomBar.setClickable(false);
                        fullScreenIcon.setImageResource(com.misavan.hapseemate.R.mipmap.md_bottom_full_no);
                        fullScreenLabel.setTextColor(getResources().getColor(com.misavan.hapseemate.R.color.gray50));
                        int year = java.lang.Integer.parseInt(this.deviceId.substring(0, 4));
                        int month = java.lang.Integer.parseInt(this.deviceId.substring(5, 7));
                        int day = java.lang.Integer.parseInt(this.deviceId.substring(8, 10));
                        if (day == DateUtil.daysInMonth(this.deviceId)) {
                            if (month == 12) {
                                this.deviceId = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year + 1), java.lang.Integer.valueOf(1), java.lang.Integer.valueOf(1)});
                            } else {
                                this.deviceId = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), java.lang.Integer.valueOf(month + 1), java.lang.Integer.valueOf(1)});
                            }
                            // On a month change, queryDayEvents runs after deviceId is updated.
                            // Within the month, queryEventsFromDay is given the new day number.
                            queryDayEvents();
                        } else {
                            this.deviceId = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), java.lang.Integer.valueOf(month), java.lang.Integer.valueOf(day + 1)});
                            queryEventsFromDay(day + 1);
                            // Old events are cleared and the view redrawn only when the list is
                            // not empty. The loading dialog is shown after the query is sent.
                            if (eventList.size() > 0) {
                                eventList.clear();
                                initSubViews();
                            }
                            loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getString(com.misavan.hapseemate.R.string.dialog_loading), false, 30);
                            loadingDialog.show();
                        }
                        dateText.setText(this.deviceId);
                    }
                }
                break;
            case com.misavan.hapseemate.R.id.iv_pre_day:
                if (cloudMode) {
                    int year = java.lang.Integer.parseInt(this.deviceId.substring(0, 4));
                    int month = java.lang.Integer.parseInt(this.deviceId.substring(5, 7));
                    int day = java.lang.Integer.parseInt(this.deviceId.substring(8, 10));
                    if (DateUtil.getMonth(DateUtil.today()) > 1) {
                        if (year == DateUtil.getYear(DateUtil.today()) && month - 1 == DateUtil.getMonth(DateUtil.today()) && day == 1) {
                            IoCtrl.showMessage((android.content.Context) this, (java.lang.CharSequence) (getString(com.misavan.hapseemate.R.string.recode_list_search_last)));
                            return;
                        }
                    } else if (year - 1 == DateUtil.getYear(DateUtil.today()) && 12 == DateUtil.getMonth(DateUtil.today()) && day == 1) {
                        IoCtrl.showMessage((android.content.Context) this, (java.lang.CharSequence) (getString(com.misavan.hapseemate.R.string.recode_list_search_last)));
                        return;
                    }
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        videoView.stopPlayback();
                    }
                    isLive = true;
                    isPlaybackActive = false;
                    videoContainer.setVisibility(0);
                    playButton.setImageResource(com.misavan.hapseemate.R.mipmap.live_record_play);
                    setSystemUiVisible(true);
                    setRequestedOrientation(1);
                    bottomBar.setClickable(false);
                    fullScreenIcon.setImageResource(com.misavan.hapseemate.R.mipmap.md_bottom_full_no);
                    fullScreenLabel.setTextColor(getResources().getColor(com.misavan.hapseemate.R.color.gray50));
                    clearPlaybackData();
                    initSubViews();
                    if (day == 1) {
                        if (month == 1) {
                            this.deviceId = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year - 1), 12, java.lang.Integer.valueOf(day)});
                            month = 12;
                            year--;
                        } else {
                            this.deviceId = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), java.lang.Integer.valueOf(month - 1), java.lang.Integer.valueOf(day)});
                            month--;
                        }
                        // Two-step rollback. The date first moves to day 1 of the previous month
                        // so that daysInMonth reads that month, and is then replaced by its last
                        // day. 2024-03-01 becomes 2024-02-01, then 2024-02-29; 2024-01-01 becomes
                        // 2023-12-01, then 2023-12-31.
                        this.deviceId = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), java.lang.Integer.valueOf(month), java.lang.Integer.valueOf(DateUtil.daysInMonth(this.deviceId))});
                        int day2 = DateUtil.getDay(this.deviceId);
                        if (ActivityChecker.isNetworkAvailable(this)) {
                            dataBuffer = cameraMate.obsManager.getRecordFlags(DateUtil.getYear(this.deviceId), DateUtil.getMonth(this.deviceId));
                            if (dataBuffer[day2 - 1] == 1) {
                                setDownloadEnabled(true);
                                loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getString(com.misavan.hapseemate.R.string.dialog_loading), false, 30);
                                loadingDialog.show();
                                showRecordState(0);
                                new Thread(() -> {
                                    loadPrevMonthRecords();
                                }).start();
                            } else {
                                setDownloadEnabled(false);
                                IoCtrl.showMessage((android.content.Context) this, (java.lang.CharSequence) (getString(com.misavan.hapseemate.R.string.live_day_no_record)));
                                showRecordState(1);
                            }
                        } else {
                            setDownloadEnabled(false);
                            showRecordState(0);
                            IoCtrl.showMessage((android.content.Context) this, (java.lang.CharSequence) (getString(com.misavan.hapseemate.R.string.net_work_err)));
                        }
                    } else {
                        this.deviceId = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), java.lang.Integer.valueOf(month), java.lang.Integer.valueOf(day - 1)});
                        int day3 = DateUtil.getDay(this.deviceId);
                        if (ActivityChecker.isNetworkAvailable(this)) {
                            // As with the forward step, a day inside the same month reads the
                            // flags already loaded for that month.
                            if (dataBuffer[day3 - 1] == 1) {
                                setDownloadEnabled(true);
                                loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getString(com.misavan.hapseemate.R.string.dialog_loading), false, 30);
                                loadingDialog.show();
                                showRecordState(0);
                                new Thread(new java.lang.Runnable() {
                                    @Override
                                    public void run() {
                                        loadCloudRecords();
                                    }
                                }).start();
                            } else {
                                setDownloadEnabled(false);
                                showRecordState(1);
                                IoCtrl.showMessage((android.content.Context) this, (java.lang.CharSequence) (getString(com.misavan.hapseemate.R.string.live_day_no_record)));
                            }
                        } else {
                            setDownloadEnabled(false);
                            showRecordState(0);
                            IoCtrl.showMessage((android.content.Context) this, (java.lang.CharSequence) (getString(com.misavan.hapseemate.R.string.net_work_err)));
                        }
                    }
                    dateText.setText(this.deviceId);
                } else if (isCameraReady(this, cameraMate)) {
                    if (isPlaybackActive) {
                        isLive = true;
                        isPlaybackActive = false;
                        playButton.setImageResource(com.misavan.hapseemate.R.mipmap.live_record_play);
                        showLiveView();
                    }
                    int year = java.lang.Integer.parseInt(this.deviceId.substring(0, 4));
                    int month = java.lang.Integer.parseInt(this.deviceId.substring(5, 7));
                    int day = java.lang.Integer.parseInt(this.deviceId.substring(8, 10));
                    // Earliest day reachable in device mode: three years back, one month before
                    // today's month, on day 1. With today in May 2024, the stop is 2021-04-01.
                    if (year == DateUtil.getYear(DateUtil.today()) - 3 && month == DateUtil.getMonth(DateUtil.today()) - 1 && day == 1) {
                        IoCtrl.showMessage((android.content.Context) this, (java.lang.CharSequence) (getString(com.misavan.hapseemate.R.string.recode_list_serch_next)));
                    } else {
                        videoContainer.setVisibility(0);
                        showRecordState(0);
                        setSystemUiVisible(true);
                        setRequestedOrientation(1);
                        bottomBar.setClickable(false);
                        fullScreenIcon.setImageResource(com.misavan.hapseemate.R.mipmap.md_bottom_full_no);
                        fullScreenLabel.setTextColor(getResources().getColor(com.misavan.hapseemate.R.color.gray50));
                        if (day == 1) {
                            if (month == 1) {
                                year--;
                                this.deviceId = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), 12, java.lang.Integer.valueOf(day)});
                                month = 12;
                            } else {
                                this.deviceId = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), java.lang.Integer.valueOf(month - 1), java.lang.Integer.valueOf(day)});
                                month--;
                            }
                            // Same two-step rollback as the cloud path. daysInMonth must see the
                            // earlier month, so the day-1 string written just above has to come
                            // before this line.
                            this.deviceId = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), java.lang.Integer.valueOf(month), java.lang.Integer.valueOf(DateUtil.daysInMonth(this.deviceId))});
                            queryDayEvents();
                        } else {
                            // On this path the list is cleared before deviceId changes and before
                            // the query is sent.
                            if (eventList.size() > 0) {
                                eventList.clear();
                                initSubViews();
                            }
                            this.deviceId = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), java.lang.Integer.valueOf(month), java.lang.Integer.valueOf(day - 1)});
                            queryEventsFromDay(day - 1);
                            loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getString(com.misavan.hapseemate.R.string.dialog_loading), false, 30);
                            loadingDialog.show();
                        }
                        dateText.setText(this.deviceId);
                    }
                }
                break;
            case com.misavan.hapseemate.R.id.iv_record_play:
                // Play needs a selected event in either mode.
                if (this.selectedEvent == null) {
                    IoCtrl.showMessage((android.content.Context) this, (java.lang.CharSequence) (getString(com.misavan.hapseemate.R.string.live_time_no_record)));
                } else if (cloudMode) {
                    // The tap toggles state. From idle it shows pause and sets isLive false; from
                    // active playback it returns to live. This path only ever clears
                    // isPlaybackActive.
                    if (!isPlaybackActive) {
                        playButton.setImageResource(com.misavan.hapseemate.R.mipmap.live_record_pause);
                        isLive = false;
                    } else {
                        isLive = true;
                        isPlaybackActive = false;
                        playButton.setImageResource(com.misavan.hapseemate.R.mipmap.live_record_play);
                    }
                    if (videoView != null) {
                        // isLive true pauses the VideoView, and false starts it.
                        if (isLive) {
                            videoView.pause();
                        } else {
                            videoView.start();
                        }
                    }
                } else if (isCameraReady(this, cameraMate)) {
                    if (!isPlaybackActive) {
                        playButton.setImageResource(com.misavan.hapseemate.R.mipmap.live_record_pause);
                        isLive = false;
                    } else {
                        isLive = true;
                        isPlaybackActive = false;
                        playButton.setImageResource(com.misavan.hapseemate.R.mipmap.live_record_play);
                    }
                    // Device playback is driven by a command to the camera, and the loading dialog
                    // is shown before it is sent.
                    loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getString(com.misavan.hapseemate.R.string.dialog_loading), false, 30);
                    loadingDialog.show();
                    sendPlayControlCmd();
                }
                break;
            case com.misavan.hapseemate.R.id.acRealSnapshotLayout:
                // A snapshot needs both a ready camera and a camera view.
                if (isCameraReady(this, cameraMate) && cameraView != null) {
                    takeSnapshot();
                }
                break;
            case com.misavan.hapseemate.R.id.acRealDownloadLayout:
                startDownload();
                break;
            case com.misavan.hapseemate.R.id.acRealDeleteLayout:
                startDelete();
                break;
            case com.misavan.hapseemate.R.id.acRealLED:
                // The LED control acts only when cameraMate.isLEDView is set and the camera is
                // ready.
                if (cameraMate.isLEDView && isCameraReady(this, cameraMate)) {
                    loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getText(com.misavan.hapseemate.R.string.dialog_loading).toString(), false);
                    loadingDialog.show();
                    // Tag "1" marks the light as on. Any other tag is treated as off, so the tap
                    // turns the light on. The tag and icon change before the command is sent,
                    // without waiting for a reply.
                    if ("1".equals(ledImage.getTag())) {
                        ledImage.setTag("0");
                        ledImage.setImageResource(com.misavan.hapseemate.R.mipmap.ac_real_led_no);
                        camManager.sendCmd(new CMD_Head(cameraMate.did, 0, 39209, IoCtrl.LedCmd.build(0, false, false)));
                    } else {
                        ledImage.setTag("1");
                        ledImage.setImageResource(com.misavan.hapseemate.R.mipmap.ac_real_led_yes);
                        camManager.sendCmd(new CMD_Head(cameraMate.did, 0, 39209, IoCtrl.LedCmd.build(0, false, true)));
                    }
                }
                break;
            case com.misavan.hapseemate.R.id.acRealFileLayout:
                if (isCameraReady(this, cameraMate)) {
                    // flagA is set before the event list screen starts.
                    flagA = true;
                    android.os.Bundle args = new android.os.Bundle();
                    args.putString("_did", cameraMate.did);
                    args.putString("hostName", cameraMate.name);
                    args.putString("dev_type", cameraMate.dev_type);
                    android.content.Intent intent = new android.content.Intent(this, (java.lang.Class<?>) EventList00Activity.class);
                    intent.putExtras(args);
                    startActivity(intent);
                }
                break;
            case com.misavan.hapseemate.R.id.iv_ad_close:
                adVisible = false;
                adLayout.setVisibility(8);
                break;
            default:
                break;
        }
    }
}
