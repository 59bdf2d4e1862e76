/*
 * Shows one camera in three modes: live P2P video with talk, listen, quality, PTZ, snapshots and
 * MP4 recording; playback of recordings stored on the device, listed per day and driven by play
 * and seek commands; and playback of cloud recordings streamed into a VideoView from signed
 * playlist URLs. Camera callbacks reach the main thread through runOnUiThread or the Handler,
 * which handles command replies by command number. Mode and button state live in fields and in
 * integer tags on views. The main ones are playbackText's tag (0 live, 1 playback) and cloudMode,
 * which picks device or cloud playback. onCreate must run initFromIntent before initView, and
 * onPause, stopPlayRunnable and onResume release and rebuild the decoder behind the texture view.
 */
package com.misavan.hapseemate.ac;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.CameraViewCallback;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.jarvislau.destureviewbinder.GestureViewBinder;
import com.tutk.IOTC.AVIOCTRLDEFs.SAvEvent;
import com.tutk.IOTC.AVIOCTRLDEFs.STimeDay;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.function.real.RealTitleView;
import com.misavan.hapseemate.ui.function.real.ZoomView;
import com.misavan.hapseemate.ui.old.rule.TimeRuleView;
import com.misavan.own.box.CloudArchiveManager;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.md.mate.CameraMate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;

import pl.droidsonroids.gif.GifImageView;

import android.Manifest;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.ixrelor.ipcam.lib.control.Base_P2P_Api;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.DeviceInfo;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.CloudDeleteRunningDialog;
import com.misavan.hapseemate.ui.dialog.CloudDeleteSureDialog;
import com.misavan.hapseemate.ui.dialog.CloudDownloadDialog;
import com.misavan.hapseemate.ui.dialog.CloudDownloadRunningDialog;
import com.misavan.hapseemate.ui.dialog.CloudResultDialog;
import com.misavan.hapseemate.ui.dialog.GuidePlaybackDialog;
import com.misavan.hapseemate.ui.dialog.GuideRulerDialog;
import com.misavan.hapseemate.ui.dialog.common.MessageDialog;
import com.misavan.hapseemate.ui.dialog.common.PasswordDialog;
import com.misavan.hapseemate.ui.dialog.common.SingleButtonDialog;
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder;
import com.misavan.own.app.OWN;
import com.misavan.own.app.Opera;
import com.misavan.own.box.ActivityChecker;
import com.misavan.own.box.BitUtil;
import com.misavan.own.box.ByteUtil;
import com.misavan.own.box.CloudAuthManager;
import com.misavan.own.box.DateUtil;
import com.misavan.own.box.DebugLog;
import com.misavan.own.box.DisplayUtil;
import com.misavan.own.box.LocaleUtil;
import com.misavan.own.box.NetBox;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.StrUtils;
import com.misavan.own.box.ViewAnimator;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.net.Token;
import com.misavan.own.net2.FormPostTask;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.Packet;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RealAC extends AppCompatActivity implements GestureDetector.OnGestureListener, View.OnClickListener, View
        .OnTouchListener, IpCamInterFace, RealLiveInfoInterface, CameraViewCallback, ZoomView.OnZoomChangeListener,
        CloudArchiveManager.ArchiveListener {

    /**
     * Camera record that initFromIntent looks up in OWN by deviceId. Its online field decides,
     * through isCameraReady, whether any command is sent. Login replies write feature flags such
     * as isRulerViewFlag, isLEDView and isCloudRecordFlag onto it, and those flags then choose
     * which controls and modes this screen offers.
     */
    private CameraMate cameraMate;
    /**
     * selectedDate is read by fixed positions (year at 0-3, month at 5-6, day at 8-9) and rebuilt
     * with the pattern %d-%02d-%02d, so every value stored here must keep that layout. deviceId is
     * set once by initFromIntent and names the camera in every command sent from this screen.
     */
    private String selectedDate, deviceId, cameraName;
    /**
     * Passed as the subType argument of sendLiveStartRequest by startLiveStream.
     */
    private byte frameRate = 2;
    /**
     * videoHeight, together with videoWidth, comes from the video start reply (command 2), and
     * both must be positive before toggleRecording starts an MP4. bufferSize is the length in
     * hours of one event query window, so at 24 a single window spans a whole day.
     */
    private int videoHeight, bufferSize = 24;
    /**
     * Record flags for each day of the month of selectedDate, looked up at index day - 1. Cloud
     * mode fills it from obsManager.getMonthRecordFlags and the device reply 1288 copies it from
     * the response. The day selector receives it as the extra "flag" and hands it back on return.
     */
    private byte[] dataBuffer = new byte[32];
    /**
     * 1.00001f stands for no zoom. Rotation and stopPlayRunnable reset zoomScale to it, the zoom
     * label code compares against it with == and >, and it is also used as the texture view's X
     * scale.
     */
    private float zoomScale = 1.00001f;
    /**
     * Video area size from computeScreenSize: in portrait the full screen width with a 16:9
     * height, in landscape a 16:9 width for the screen height.
     */
    private int viewWidth = 0, viewHeight = 0;
    private GestureDetector gestureDetector;
    private GestureViewBinder gestureBinder;
    /**
     * Passed unchanged to IoCtrl.SpeakReq and IoCtrl.SpeakOrder whenever talk is started.
     */
    private int audioCode = 82;
    /**
     * Set when a device playback is stopped on purpose (pause on leaving the screen, ruler drag,
     * date change). When the stop reply arrives (command 795, cmd 1) it is only cleared, instead
     * of the live stream being restarted.
     */
    private boolean isRecording = false;
    /**
     * Quality code in use: 1 HD, 2 SD, 5 for the QVGA button. startLiveStream passes it as the
     * channel of the live start request, and setQuality returns early when asked for the code
     * already in use.
     */
    private int currentQuality = 2;
    /**
     * Round counter for device event queries. queryEventsFromDay sets it to 1, and the 793 reply
     * compares it with 24 / bufferSize to decide whether to ask again or to finish the list.
     */
    private int dayIndex = 0;
    /**
     * Position of selectedEvent in eventList, found when a device playback ends so the next later
     * record can be chosen.
     */
    private int selectedIndex = 0;
    private Calendar calendar;
    /**
     * True while no record is being played. initCloudControls redraws the time ruler only while it
     * is true, so the play paths set it to false once a record starts and refreshCloudList sets it
     * briefly to force a redraw.
     */
    private boolean isLive = true;
    /**
     * Seconds counted by timerRunnable since the MP4 recording began. Stopping before 2 seconds
     * delays the save by 2000 ms, and every stop path resets it to 0 together with logBuffer.
     */
    private int elapsedSeconds = 0;
    /**
     * Set in onStop and cleared in onResume, so onConfigurationChanged ignores rotations that
     * arrive while the activity is stopped.
     */
    private boolean configLocked = false;
    /**
     * 1 in portrait and 2 in landscape. It is compared with both
     * ActivityInfo.SCREEN_ORIENTATION_PORTRAIT and Configuration.ORIENTATION_PORTRAIT, which both
     * equal 1, and every LoadingDialog is given 1 or 2 from it.
     */
    private int orientation = 1;
    /**
     * Set by handleBackPress once leaving has begun. Repeated back presses then return early,
     * onPause skips its work unless fromMainPage, and saveSnapshot stores the final captured frame
     * as the camera's thumbnail instead of as a gallery picture.
     */
    private boolean isSeeking = false;
    /**
     * Read from the intent extra "pushflag". It selects the plain password encoding at login, the
     * token check in onCreate, the connect call in initFromIntent, and, while MainAC is not alive,
     * an exit without a final frame capture.
     */
    private boolean fromMainPage = false;
    /**
     * True while a record is really playing. The timestamp update, the cloud tick update and
     * onPrepared set it; pause, ruler drag, date change, mode change and end of playback clear it.
     */
    private boolean isPlaybackActive = false;
    /**
     * Signed playlist URLs for cloud channels 1 to 6 in that order; playCloudRecord picks one by
     * selectedEvent.channel. They stay null until buildCloudUrls sets them for channels that have
     * records, and clearPlaybackData nulls them again.
     */
    private String dateStringA = null, dateStringB = null, dateStringC = null, dateStringD = null, dateStringE = null,
            dateStringF = null;
    /**
     * Device recordings of selectedDate, filled by the 793 reply and sorted newest first, so index
     * 0 is the latest record of the day.
     */
    private ArrayList<SAvEvent> eventList = new ArrayList<SAvEvent>();
    /**
     * Every cloud record of selectedDate, merged from the six channel lists and sorted by
     * secindex, earliest first. The ruler, the download range, the drag lookup and the automatic
     * move to the next record all read this list.
     */
    private ArrayList<SAvEvent> allEvents = new ArrayList<SAvEvent>();
    /**
     * Records parsed from cloud channel 1; the five lists below hold channels 2 to 6. Each entry's
     * playtime is its offset in seconds inside its own channel's playlist, so seeking uses
     * playtime rather than secindex.
     */
    private ArrayList<SAvEvent> dayMorningEvents = new ArrayList<SAvEvent>();
    private ArrayList<SAvEvent> dayAfternoonEvents = new ArrayList<SAvEvent>();
    private ArrayList<SAvEvent> eventsChannel3 = new ArrayList<SAvEvent>();
    private ArrayList<SAvEvent> deviceEvents = new ArrayList<SAvEvent>();
    private ArrayList<SAvEvent> cloudEvents = new ArrayList<SAvEvent>();
    private ArrayList<SAvEvent> eventsChannel6 = new ArrayList<SAvEvent>();
    /**
     * Stream type sent with the live start request and, when listening is off, with the quality
     * change request.
     */
    private int streamType = IoCtrl.ENUM_STREAM_TYPE.SIO_TYPE_VIDEO.getValue();
    /**
     * Reused by timerRunnable to build the HH:MM:SS recording label each second; stop paths clear
     * it.
     */
    private StringBuffer logBuffer = new StringBuffer();
    /**
     * Set when playback is paused because the screen is left (onPause, stopPlayRunnable) or the
     * day selector is opened. onResume checks it, clears it and resumes the selected record.
     */
    private boolean isMuted = false;
    /**
     * Cleared for good when the ad is closed or hidden in initView, so a later rotation to
     * portrait does not show the ad again.
     */
    private boolean adVisible = true;
    /**
     * Landscape width for the video container and the cloud player, computed by computeScreenSize
     * as the larger of the screen width and a 16:9 width for the screen height.
     */
    private int defaultState = 0;
    /**
     * Height of the bottom menu, read when switching to landscape; animateBars slides the LED
     * button by this amount.
     */
    private int bottomBarHeight = 0;
    /**
     * True while cloud recordings are shown instead of device recordings. tv_cloud enters it;
     * tv_device, switchPlayback and closeCloudMode leave it.
     */
    private boolean cloudMode = false;
    /**
     * Record being played or about to be played. Its moveindex holds the offset in seconds from
     * the record's start, and for cloud records its playtime holds the record's offset inside the
     * playlist.
     */
    private SAvEvent selectedEvent = null;
    /**
     * Makes a disconnect of this screen's camera handled only once; the next login reply for it
     * clears the flag again.
     */
    private boolean disconnectHandled = false;
    private IpCamManager camManager = null;
    /**
     * Only one loading dialog is tracked at a time. Each close path dismisses it, sets the field
     * to null and calls updateSystemUi to restore the immersive flags in landscape.
     */
    private LoadingDialog loadingDialog = null;
    /**
     * Set when the recorded-file list is opened. The next successful play start reply rebuilds the
     * player through reloadPlayer and clears it; onResume and onPause also read it to choose
     * between seek, play control and stopping playback.
     */
    private boolean flagA = false;
    /**
     * True while the time ruler is being dragged; the back key is ignored during that time.
     */
    private boolean exitGuard = false;
    /**
     * True while the time ruler sits in a landscape container; it chooses whether
     * landscapeTimeText or rightTimeText shows the play time.
     */
    private boolean isLandscape = false;
    /**
     * Video width from the video start reply, used with videoHeight when an MP4 recording is
     * opened.
     */
    private int videoWidth;
    private TextureCameraView cameraView;
    private LinearLayout controlLinearA, fileLayout, deleteLayout, cloudToolLayout;
    private ConstraintLayout rulerLayout, constraintLayoutB;
    private ImageView nextIcon, preDayImage, cloudIcon, nextDayImage, fullscreenIcon, lockIcon,
            ptzRightImage, listenHint, batteryIcon;
    private LinearLayout layoutLinearM;
    private RelativeLayout layoutRelativeF, layoutRelativeG;
    private TextView dateTextM, snapshotText, cloudTab, fileLabel, downloadLabel, deleteLabel, qualityText;
    private FrameLayout ruleLayout, rulerLandLayout, playerFrame, previewFrame;
    private ViewFlipper flipper1, flipper2;
    private RealTitleView titleView;
    private TextView dateTextG, loadingText, listenText, dateTextO, deviceText;
    private GifImageView loadingGif;
    private TimeRuleView timeRuleView;
    private LinearLayout cloudBar, bottomBar2;
    private ImageButton leftButton, adCloseButton;
    private TextView dateTextT, dateTextU, videoStateText, hintText, dateTextX, dateTextY, recodeTimeText,
            recordLabel, micButton, playbackText, debugStatusText, debugAppIpText, debugDevPortText, debugAppPortText,
            qvgaText, dateText, debugModeText, debugDevIpText, roomName, fullScreenLabel, speedText, bottomLineText;
    private ImageView playButton, recordIcon,
            recodePointImage, ledImage, ivSpeak, fullScreenIcon, playIcon;
    private RelativeLayout adLayout, landscapeBar, landscapeRoot, cameraLayout, videoContainer;
    private VideoView videoView;
    private LinearLayout layoutLinearD, controlBar, deviceBar, fullscreenToolsA, fullscreenToolsB, controlLinearC,
            changeQualityLayout, layoutLinearI, layoutLinearJ, recordTimeLayout, debugInfoLayout;
    private TextView landscapeTimeText, rightTimeText;
    /**
     * hour, minute and second are split from elapsedSeconds by timerRunnable for the recording
     * label.
     */
    private int hour;
    private int minute;
    private int second;
    private ZoomView zoomView;
    /**
     * Hides the zoom label. It is created on the first pinch and posted with a 1 second delay once
     * the zoom is back to normal.
     */
    private Runnable hideZoomTask;
    /**
     * Second of the day that playback is at. startDownload checks that it lies inside the
     * downloadable range before opening the dialog.
     */
    private int currentPlayTime = 0;
    private TextView debugErrorText;
    private LinearLayout bottomBar;
    private int retryCount = 0;
    private String recordFilePath = null;
    private ArrayList<AVIOCTRLDEFs.SAvEvent> searchEventList = new ArrayList<>();
    private TextView recordText;                                 //是否正在录像
    private ArrayList<AVIOCTRLDEFs.SAvEvent> pendingEvents = new ArrayList<>();

    private String deviceName = null;
    private FrameLayout rulerLandLayout2;
    private FrameLayout controlLayout;
    private TextView infoText;
    private int displayMode;
    private java.util.ArrayList<AVIOCTRLDEFs.SAvEvent> alarmEvents = new java.util.ArrayList<>();
    private TextView onlineText;

    private String dateString = null;
    private ImageView ptzUpImage;
    private ImageView ptzLeftImage;
    private ImageView ptzDownImage;
    private ImageView qualityIcon;
    private ImageView playbackIcon;
    private TextView qualityLabel;
    private TextView wheelCancelText;
    private TextView wheelOkText;
    private TextView hdText;
    private TextView sdText;
    private LinearLayout playbackLayout;
    private ConstraintLayout playbackSpanLayout;
    private LinearLayout snapshotLayout;
    private RelativeLayout recordModeLayout;
    private RelativeLayout ptzLayout;
    private RelativeLayout liveSpanLayout;
    private LinearLayout timeSelectLayout;
    private LinearLayout listenerLayout;
    private LinearLayout speakLayout;
    private LinearLayout recodeLayout;
    private LinearLayout qualityLayout;
    private String startDate = null;
    private String endDate = null;
    private ArrayList<AVIOCTRLDEFs.SAvEvent> events = new ArrayList<>();
    private int screenWidth;
    private int qualityLevel = 2;
	private int screenHeight = 0;
	private String recordName = null;
    private String extraText;

    /**
     * Orders SAvEvent records by secindex, earliest first; buildCloudUrls sorts allEvents with it.
     * The comparator keeps the last compared pair in its fields.
     */
    public class SecIndexComparator implements Comparator {
        SAvEvent a = null, b = null;

        @Override
        public int compare(Object arg0, Object arg1) {
            a = (SAvEvent) arg0;
            b = (SAvEvent) arg1;
            return Integer.compare(a.secindex, b.secindex);
        }

    }
    /**
     * Orders device records by their UTC time with the newest first; the 793 reply sorts eventList
     * with it.
     */
    public class UtcTimeComparator implements Comparator {
        SAvEvent a = null, b = null;
        STimeDay aDay = null, bDay = null;//时间

        @Override
        public int compare(Object arg0, Object arg1) {
            a = (SAvEvent) arg0;
            b = (SAvEvent) arg1;
            aDay = new STimeDay(a.utctime);
            bDay = new STimeDay(b.utctime);
            // The arguments are swapped in the comparison to give descending order, so a record at
            // 10:00 sorts before one at 08:00.
            return Long.compare(bDay.getTimeInMillis(), aDay.getTimeInMillis());
        }

    }

    // Moves to the next recorded event when the current one has been played through and keeps the
    // timeline in step with the video position.
    private final Runnable playbackTicker = new Runnable() {
        // Runs every 200 ms on the handler while a cloud record plays, started from onPrepared.
        // Each run reads the VideoView position in milliseconds, moves selectedEvent to the next
        // entry of allEvents once the record's duration is passed, and hands the position to
        // updatePlaybackTime on the main thread.
        @Override
        public void run() {
            if (selectedEvent == null || videoView == null) {
                return;
            }

            if (!cloudMode) {
                return;
            }

            if (isSeeking) {
                return;
            }

            int current = videoView.getCurrentPosition();
            int index = allEvents.indexOf(selectedEvent);
            if (allEvents.size() <= 0 || index >= allEvents.size()) {
                return;
            }
            ArrayList<SAvEvent> events = null;
            // The list of the playing record's channel is picked so that a record at the end of
            // its own playlist is not advanced past; a channel outside 1 to 6 falls back to
            // allEvents.
            switch (selectedEvent.channel) {
                case 1:
                    events = dayMorningEvents;
                    break;
                case 2:
                    events = dayAfternoonEvents;
                    break;
                case 3:
                    events = eventsChannel3;
                    break;
                case 4:
                    events = deviceEvents;
                    break;
                case 5:
                    events = cloudEvents;
                    break;
                case 6:
                    events = eventsChannel6;
                    break;
                default:
                    events = allEvents;
                    break;
            }


            // From API 21 the position is time inside the channel's whole playlist, so time within
            // the record is position / 1000 - playtime. Example: playtime 120, duration 10,
            // position 131000 gives 131 - 120 = 11 > 10, so the next record in allEvents becomes
            // selected with moveindex 0.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if ((current / 1000 - selectedEvent.playtime) > selectedEvent.duration) {
                    // The last record of the day, or the last of its channel, is kept;
                    // onCompletion deals with the end of the stream.
                    if (allEvents.get(allEvents.size() - 1).equals(selectedEvent) || events.get(events.size() - 1).equals(selectedEvent)) {
                    } else {
                        selectedEvent = allEvents.get(index + 1);
                        selectedEvent.moveindex = 0;
                        Log.i("BelsaTo", "切换文件" + "current:" + current + "--secindex:" + selectedEvent.secindex
                                + "--dru:" + selectedEvent.duration + "--moveindex:" + selectedEvent.moveindex +
                                "--index:" + index + "1" + "--playtime:" + selectedEvent.playtime);
                    }
                }
            } else {
                // Below API 21 the position counts from the record's own start, so it is compared
                // with the duration directly.
                if ((current / 1000) == selectedEvent.duration) {
                    if (allEvents.get(allEvents.size() - 1).equals(selectedEvent) || events.get(events.size() - 1).equals(selectedEvent)) {
                    } else {
                        selectedEvent = allEvents.get(index + 1);
                        selectedEvent.moveindex = 0;
                    }
                }
            }
            runOnUiThread(() -> updatePlaybackTime(current, index));
            // Reposting itself keeps the 200 ms tick going until one of the guards above returns:
            // no record, cloud mode left, or leaving in progress.
            handler.postDelayed(playbackTicker, 200L);
        }

        // Moves the ruler and the time label only in cloud playback and only while playbackText's
        // tag is 1. Nothing changes while the user is touching the ruler, so a drag in progress is
        // not overwritten.
        private void updatePlaybackTime(int current, int index) {
            if (Integer.parseInt(playbackText.getTag().toString()) == 1 && !isLive && selectedEvent != null && cloudMode) {
                isPlaybackActive = true;
                if (timeRuleView.isTouching) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int currentSec = Integer.valueOf(current / 1000);
                    // Updates only when a new whole second is reached. Example: secindex 3600,
                    // playtime 120, moveindex 3 and position 125000 ms give currentSec 125 > 123,
                    // so moveindex becomes 5 and the ruler and label show second 3605 of the day.
                    if (currentSec > selectedEvent.moveindex + selectedEvent.playtime) {
                        selectedEvent.moveindex = currentSec - selectedEvent.playtime;
                        int playTime = selectedEvent.secindex + selectedEvent.moveindex;
                        currentPlayTime = playTime;

                        if (isLandscape) {
                            landscapeTimeText.setText(TimeRuleView.formatTime(playTime));
                        } else {
                            rightTimeText.setText(TimeRuleView.formatTime(playTime));
                        }
                        timeRuleView.setCurrentTime(playTime);
                        Log.i("BelsaTo", "current:" + current + "--secindex:" + selectedEvent.secindex
                                + "--dru:" + selectedEvent.duration + "--moveindex:" + selectedEvent.moveindex +
                                "--index:" + index + "--playtime:" + selectedEvent.playtime);
                    }
                } else {
                    // Below API 21 the position counts from the record's start, so moveindex is
                    // simply the whole seconds played.
                    if (selectedEvent.playtime + current / 1000 > selectedEvent.moveindex + selectedEvent.playtime) {
                        selectedEvent.moveindex = (int) (current / 1000);
                        int playTime = selectedEvent.secindex + selectedEvent.moveindex;
                        currentPlayTime = playTime;


                        if (isLandscape) {
                            landscapeTimeText.setText(TimeRuleView.formatTime(playTime));
                        } else {
                            rightTimeText.setText(TimeRuleView.formatTime(playTime));
                        }
                        timeRuleView.setCurrentTime(playTime);
                        Log.i("BelsaTo", "current:" + current + "--secindex:" + selectedEvent.secindex
                                + "--dru:" + selectedEvent.duration + "--moveindex:" + selectedEvent.moveindex +
                                "--index:" + index + "--playtime:" + selectedEvent.playtime);
                    }
                }
            }
        }
    };

    // Routes audio to the speaker, a wired headset or a Bluetooth headset as they connect and disconnect.
    BroadcastReceiver headsetReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            // The Bluetooth headset state is read from the adapter's profile connection state, not
            // from the broadcast extras.
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {

                BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_DISCONNECTED) {

                    runOnUiThread(() -> onBluetoothDisconnected());

                } else if (BluetoothHeadset.STATE_CONNECTED == mAdapter.getProfileConnectionState
                        (BluetoothHeadset.HEADSET)) {

                    runOnUiThread(() -> onBluetoothConnected());

                }

            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
                // The wired headset broadcast carries "state": 0 when unplugged and 1 when
                // plugged. On unplug with a Bluetooth headset still connected, audio moves to
                // Bluetooth SCO; otherwise it goes back to the speakerphone.
                if (intent.hasExtra("state")) {
                    if (intent.getIntExtra("state", 0) == 0) {
                        if (BluetoothHeadset.STATE_CONNECTED == mAdapter.getProfileConnectionState
                                (BluetoothHeadset.HEADSET)) {
                            runOnUiThread(() -> onWiredUnpluggedWithBluetooth());

                        } else {
                            runOnUiThread(() -> onWiredUnplugged());
                        }


                    } else if (intent.getIntExtra("state", 0) == 1) {
                        runOnUiThread(() -> onWiredPlugged());

                    }
                }
            }

        }

        // Each route change below also sets IpCamManager.isheadflag: true when audio leaves the
        // speakerphone for a headset, false when it returns to the speakerphone.
        private void onBluetoothDisconnected() {
            IpCamManager.isheadflag = false;
            AudioManager localAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            localAudioManager.setSpeakerphoneOn(true);
            localAudioManager.setBluetoothScoOn(false);
            localAudioManager.stopBluetoothSco();
        }

        private void onBluetoothConnected() {
            IpCamManager.isheadflag = true;
            AudioManager localAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            localAudioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            localAudioManager.setBluetoothScoOn(true);
            localAudioManager.startBluetoothSco();
        }

        private void onWiredUnpluggedWithBluetooth() {
            IpCamManager.isheadflag = true;
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(false);
            audioManager.startBluetoothSco();
            audioManager.setBluetoothScoOn(true);
        }

        private void onWiredUnplugged() {
            IpCamManager.isheadflag = false;
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(true);
        }

        private void onWiredPlugged() {
            IpCamManager.isheadflag = true;
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            audioManager.setSpeakerphoneOn(false);
        }
    };
    /**
     * Created on the main thread together with the activity, so every message runs there. Besides
     * command replies it takes three internal codes: 123456 when the video resolution is first
     * reported, 122222 to stop the record clock and open a new MP4 file, and 789 with the token
     * check result from FormPostTask.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // First frames have arrived. In device mode the loading cover is hidden, the
            // fullscreen button is enabled, and the LED button is shown only in live view and only
            // for cameras with LED support.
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
                    fullScreenIcon.setImageResource(R.mipmap.md_bottom_full_yes);
                    fullScreenLabel.setTextColor(getResources().getColor(R.color.md_bottom_text_yes));
                    bottomBar.setClickable(true);
                    if (!"0".equals(playbackText.getTag().toString())) {
                        ledImage.setVisibility(View.GONE);
                    } else {
                        ledImage.setVisibility(cameraMate.isLEDView ? View.VISIBLE : View.GONE);
                    }
                }

                // The playback guide is shown at most once, controlled by a preference that
                // showPlaybackGuide reads.
                showPlaybackGuide();
                return;
            } else if (msg.what == 122222) {
                // Stops the recording clock, then 300 ms later opens a new MP4 file through
                // showZoomLabel.
                handler.removeCallbacks(timerRunnable);
                new Handler().postDelayed(() -> showZoomLabel(), 300);
                return;
            } else if (msg.what == 789 && msg.obj != null) {
                Token accessToken;
                try {
                    accessToken = JSON.parseObject(msg.obj.toString(), Token.class);
                } catch (JSONException e) {
                    accessToken = null;
                }
                if (accessToken != null && "-3".equals(accessToken.status)) {//token error
                    if (camManager != null) {
                        camManager.setIpCamInterFace(null);
                        camManager.unInitAll2();
                    }
                    if (OWN.own().getCameras().size() > 0) {
                        for (CameraMate mate : OWN.own().getCameras()) {
                            if (mate.obsManager != null) {
                                mate.obsManager.setListener(null);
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
            // Command replies posted by onCmdIn: what is the command number and the Bundle carries
            // the reply bytes under "resp" and the camera id under "did". Replies for cameras that
            // OWN does not know are dropped.
            Bundle data = msg.getData();
            byte[] resp = data.getByteArray("resp");
            String dDID = data.getString("did");
            CameraMate mate = OWN.own().getHost(dDID);
            if (mate == null) {
                return;
            }
            switch (msg.what) {
                // Talk start reply. A 4-byte reply holding a negative int means the camera
                // refused, so the mic tag goes back to 1 (off), audio sending stops and an error
                // dialog is shown.
                case 6: // speak response
                    if (resp.length == 4 && ByteUtil.bytesToInt(resp, 0) < 0) {
                        micButton.setTag(1);
                        ViewUtil.setTopIcon(RealAC.this, micButton, R.mipmap.live_mic);
                        camManager.speak(deviceId, false);
                        SingleButtonDialog dialog = SingleButtonDialog.getInstance();
                        dialog.show(RealAC.this,
                                getText(R.string.dialog_hint).toString(),
                                getText(R.string.live_speak_failed).toString(),
                                getText(R.string.recode_setting_off).toString(),
                                view -> onDialogDismiss(dialog, view));
                        ivSpeak.setVisibility(View.GONE);
                    }
                    break;
                // Login reply. Byte 0 is the result: 0 success, 3 too many connections, any other
                // value a wrong password. On success byte 8 is a feature bit mask and byte 11
                // equal to 1 marks month search support.
                case 16: // login response
                    Log.i("BelsaTo", "IOCTRL_DEV_LOGIN data:" + resp);
                    if (resp.length >= 8) {
                        if (resp[0] == 0) {//success
                            if (mate.isWrongPwd) {
                                mate.isWrongPwd = false;
                                Device.onKey(mate.id, mate.pw);
                            }
                            mate.online = CameraMate.DEV_CONNECTED;
                            if (resp[11] == 1) {
                                mate.isSupportMonthFlag = true;
                            }
                            // Bits 0 to 4 of byte 8 only switch their flags on, while bits 5 and 6
                            // below are assigned either way. Example: byte 8 equal to 0x24 sets
                            // isRulerViewFlag (0x04) and isLEDView (0x20) and leaves isMobPush
                            // false.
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
                            // Only the camera this screen shows reacts further: playback resumes
                            // the selected record with a seek, live view starts the live stream.
                            if (dDID.equals(deviceId)) {
                                disconnectHandled = false;
                                cameraMate.online = CameraMate.DEV_CONNECTED;
                                // A playbackText tag of 1 means playback mode, so a reconnect
                                // resumes the selected event instead of starting live video.
                                if (Integer.parseInt(playbackText.getTag().toString()) == 1) {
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
                                // Debug builds show the session's state, addresses, ports and mode
                                // (0 P2P, 1 relay, 2 LAN).
                                if (OWN.own().isDebug) {
                                    debugInfoLayout.setVisibility(View.VISIBLE);
                                    DeviceInfo sInfo = camManager.getsessioninfo(deviceId);
                                    switch (cameraMate.online) {
                                        case 1:
                                            debugStatusText.setText(getString(R.string.debug_status) + " " + getString(R.string.connstus_connecting));
                                            break;
                                        case 2:
                                            debugStatusText.setText(getString(R.string.debug_status) + " " + getString(R.string.connstus_connected));
                                            break;
                                        case 0:
                                            debugStatusText.setText(getString(R.string.debug_status) + " " + getString(R.string.connstus_disconnect));
                                            break;
                                        case 3:
                                            debugStatusText.setText(getString(R.string.debug_status) + " " + getString(R.string.connstus_wrong_password));
                                            break;
                                    }
                                    if (sInfo != null) {
                                        debugErrorText.setText(getString(R.string.debug_session_error) + " " + sInfo.error);
                                        debugDevIpText.setText(getString(R.string.debug_dev_ip) + " " + sInfo.remoteip);
                                        debugDevPortText.setText(getString(R.string.debug_dev_port) + " " + sInfo.remoteport);
                                        debugAppIpText.setText(getString(R.string.debug_app_ip) + " " + sInfo.localip);
                                        debugAppPortText.setText(getString(R.string.debug_app_port) + " " + sInfo.localport);
                                        switch (sInfo.mode) {
                                            case 0:
                                                debugModeText.setText(getString(R.string.debug_mode) + " P2P");
                                                break;
                                            case 1:
                                                debugModeText.setText(getString(R.string.debug_mode) + " Relay");
                                                break;
                                            case 2:
                                                debugModeText.setText(getString(R.string.debug_mode) + " Lan");
                                                break;
                                        }
                                    }
                                }
                                // Sends LED command 39209; its reply, handled as 39216 below, sets
                                // the LED button.
                                turnOnLed();
                            }
                        } else {
                            // Result 3 keeps the session and only reports the connection limit;
                            // any other failure marks the password wrong and disconnects. The
                            // shown camera is marked DEV_PWD_WRONG either way, so isCameraReady
                            // later offers the password dialog.
                            if (resp[0] == 3)
                                mate.online = CameraMate.DEV_OVER_NUMBER;//connection number is limited
                            else {
                                mate.isWrongPwd = true;
                                mate.online = CameraMate.DEV_PWD_WRONG;
                                camManager.disConnect(mate.did);
                            }
                            if (dDID.equals(deviceId)) {
                                cameraMate.online = CameraMate.DEV_PWD_WRONG;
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
                        // A reply shorter than 8 bytes only closes the loading dialog.
                        if (loadingDialog != null) {
                            loadingDialog.dismiss();
                            loadingDialog = null;
                            updateSystemUi();
                        }
                    }
                    break;
                // Device event list for the selected day. Layout read here: total as an int at
                // offset 4, count at offset 8, end flag at byte 13, then count records of
                // SAvEvent.getTotalSize() bytes each starting at offset 16. Only cameras with
                // ruler support use this list.
                case 793: // record event list of the selected day
                    if (cameraMate.isRulerViewFlag) {
                        if (resp.length >= 16) {
                            int total = ByteUtil.bytesToInt(resp, 4);
                            byte endFlag = resp[13];
                            int count = ByteUtil.bytesToInt(resp, 8);
                            Log.i("BelsaTo", "total:" + total + "--count:" + count + "--endflg:" + (int) endFlag);
                            int repeatCount = 0;
                            if (count > 0) {
                                byte[] eventBytes = new byte[AVIOCTRLDEFs.SAvEvent.getTotalSize()];
                                for (int k = 0; k < count; k++) {
                                    // Record k starts at getTotalSize() * k + 16 and is read only
                                    // while that offset is at most resp.length - 12.
                                    if (AVIOCTRLDEFs.SAvEvent.getTotalSize() * k + 16 <= resp.length - 12) {
                                        System.arraycopy(resp, AVIOCTRLDEFs.SAvEvent.getTotalSize() * k + 16,
                                                eventBytes, 0, AVIOCTRLDEFs.SAvEvent.getTotalSize());
                                        AVIOCTRLDEFs.SAvEvent event = new AVIOCTRLDEFs.SAvEvent(eventBytes);
                                        AVIOCTRLDEFs.STimeDay day = new AVIOCTRLDEFs.STimeDay(event.utctime);
                                        event.timeDay = day;
                                        // Because && binds tighter than ||, this reads as (hour in
                                        // range and same day) or year 1970. With bufferSize 24,
                                        // round 0 gives a threshold of 24, so no hour passes, and
                                        // round 1 gives 0, so every hour of that day passes. 1970
                                        // events get through here but are dropped just below.
                                        if (day.hour >= 24 - dayIndex * bufferSize
                                                && day.day == DateUtil.dayOfMonth(selectedDate) || day.year == 1970) {
                                            // skip events already in the list, too long or without a valid time
                                            boolean skip = false;
                                            for (AVIOCTRLDEFs.SAvEvent existing : eventList) {
                                                if (Arrays.equals(existing.utctime, event.utctime)) {
                                                    repeatCount++;
                                                    skip = true;
                                                    break;
                                                }
                                            }
                                            // 700 seconds is the longest record kept; a record
                                            // with duration 0 is also left out by the check below.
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
                            // With bufferSize 24 this asks for the day once more: round 0 moves
                            // to 1 and queries again, and round 1 falls through. Results are
                            // finalised only when endFlag is 1; any other flag leaves this
                            // response without further action.
                            if (dayIndex < 24 / bufferSize) {
                                dayIndex++;
                                queryDayEvents(DateUtil.dayOfMonth(selectedDate));
                            } else if (endFlag == 1) {
                                if (loadingDialog != null) {
                                    loadingDialog.dismiss();
                                    loadingDialog = null;
                                    updateSystemUi();
                                }
                                // Sorting newest first before initSubViews lets refreshTimeRuler,
                                // when it redraws, start at the latest record for today and the
                                // earliest record for other days.
                                Collections.sort(eventList, new UtcTimeComparator());
                                if (eventList != null && eventList.size() > 0) {
                                    initSubViews();
                                }
                                if (eventList.size() == 0) {
                                    selectedEvent = null;
                                    IoCtrl.showToast(RealAC.this, getString(R.string.live_day_no_record));
                                    updateLoadingStatus(1);
                                } else {
                                    // When a record was selected, the record whose span contains
                                    // the selected record's start time of day replaces it, with
                                    // moveindex set to the offset. Example: a start at 10:15:30 is
                                    // second 36930; a record starting at 10:15:00 (36900) lasting
                                    // 60 s covers it, so moveindex becomes 30.
                                    if (selectedEvent != null && selectedEvent.timeDay != null) {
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
                // Month record flags. daysInMonth bytes are copied from offset 4 into a fresh
                // 32-byte buffer and turned into a bit string, whose character at day - 1 says
                // whether the selected day has records. With records the day's events are queried;
                // without, the message says whether other days of the month have any.
                case 1288: // days of the month that have records
                    try {
                        int num = DateUtil.daysInMonth(selectedDate);
                        dataBuffer = new byte[32];
                        DebugLog.log("------原始s:" + BitUtil.toBitString(resp));
                        System.arraycopy(resp, 4, dataBuffer, 0, num);
                        int day = DateUtil.dayOfMonth(selectedDate);
                        String s = BitUtil.toBitString(dataBuffer);
                        DebugLog.log("------s:" + s);
                        if (eventList.size() > 0) {
                            eventList.clear();
                        }
                        if (s.substring(day - 1, day).equals("1")) {
                            queryEventsFromDay(day);
                        } else {
                            if (loadingDialog != null) {
                                loadingDialog.dismiss();
                                loadingDialog = null;
                                updateSystemUi();
                            }
                            initSubViews();
                            if (s.contains("1")) {
                                IoCtrl.showToast(RealAC.this, getString(R.string.live_day_no_record));
                                updateLoadingStatus(1);
                            } else {
                                updateLoadingStatus(1);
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
                // Device playback control reply: little-endian cmd at offset 0 and event at offset
                // 4. Handled cmd values are 0 pause, 1 stop, 6 seek, 7 end of file and 16 start.
                case 795: // record play action response
                    if (null != resp && resp.length > 0) {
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
                                Log.i("BelsaTo", "AVIOCTRL_RECORD_PLAY_STOPispreornext" + isRecording + "tv_playback_tag:" + Integer.parseInt(playbackText.getTag().toString()));
                                isPlaybackActive = false;
                                // A stop asked for on purpose (isRecording set) is absorbed here;
                                // only a stop that arrives while playbackText's tag is 0 restarts
                                // the live stream.
                                if (isRecording) {
                                    isRecording = false;
                                    break;
                                } else {
                                    if (Integer.parseInt(playbackText.getTag().toString()) == 0) {
                                        startLiveStream();
                                    }
                                }
                                break;
                            // eventList is newest first, so reaching index 0 means the day's
                            // latest record has ended. Otherwise the record at index - 1, the next
                            // later one, is sought. Example: list 10:00, 09:00, 08:00; when 09:00
                            // (index 1) ends, 10:00 plays.
                            case 7: // end
                                Log.i("BelsaTo", "================AVIOCTRL_RECORD_PLAY_END ========================");
                                camManager.listen(cameraMate.did, false);
                                camManager.readPlaybackVideo(deviceId, false, 0);
                                if (eventList.size() > 0) {
                                    if (eventList.get(0).equals(selectedEvent)) {
                                        IoCtrl.showToast(RealAC.this, getString(R.string.play_record_play_finished));
                                        updateLoadingStatus(2);
                                        playButton.setImageResource(R.mipmap.live_record_play);
                                        isLive = true;
                                        isPlaybackActive = false;
                                        selectedEvent = null;

                                    } else {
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
                                // A non-negative int at offset 4 means playback began: the live
                                // cover hides, the pause icon shows, audio listening opens and,
                                // after the file list was visited, the player is rebuilt once.
                                if (ByteUtil.bytesToInt(resp, 4) >= 0) {
                                    DebugLog.logCode(111);
                                    isLive = false;
                                    videoContainer.setVisibility(View.GONE);
                                    playButton.setImageResource(R.mipmap.live_record_pause);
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
                        // Width and height are kept for startRecode in showZoomLabel. The
                        // 16-byte minimum covers the ints read at offsets 4 and 8.
                        videoWidth = ByteUtil.bytesToInt(resp, 4);
                        videoHeight = ByteUtil.bytesToInt(resp, 8);
                        // Once the size is known, video data for the live stream starts being
                        // read.
                        camManager.readVideo(cameraMate.did, true, (byte) 0, (byte) 0);
                    }
                    break;
                // LED state reply. On result 0 the button shows the state and stores it in its tag
                // ("1" on, "0" off); it stays hidden in playback and for cameras without LED
                // support.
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
                                ledImage.setVisibility(!"1".equals(playbackText.getTag().toString()) ? View.VISIBLE : View.GONE);
                                ledImage.setImageResource(ledInfo.ledOn ? R.mipmap.ac_real_led_yes : R.mipmap.ac_real_led_no);
                                ledImage.setTag(ledInfo.ledOn ? "1" : "0");
                            } else {
                                ledImage.setVisibility(View.GONE);
                            }
                        }
                    }
                    break;
            }
        }

        // Builds the MP4 path from the record folder, the camera name (falling back to
        // cameraMate.name) and the current time in milliseconds, and starts recording with the
        // size from the video start reply.
        private void showZoomLabel() {
            String recodePath = ViewUtil.getRecordDir(RealAC.this, deviceId);
            if (StrUtils.isBlank(RealAC.this.cameraName)) {
                if (cameraMate != null) {
                    cameraName = cameraMate.name;
                }
            }

            String s = recodePath + cameraName + "_" + (new Date().getTime()) + ".mp4";
            camManager.startRecode(deviceId, true, s, videoWidth, videoHeight);
        }

        // Token expired: ViewUtil.relogin sends the user to sign in again once the dialog closes.
        private void onDialogConfirm(SingleButtonDialog dialog, View view) {
            dialog.dismiss();
            ViewUtil.relogin(RealAC.this);
        }

        private static void onDialogDismiss(SingleButtonDialog dialog, View view) {
            dialog.dismiss();
        }
    };
    /**
     * Order matters: initFromIntent must set camManager, deviceId and cameraMate before initView
     * and the camera calls, and initView must find cameraView and cameraLayout before the size and
     * gesture setup. A false return means the activity is already leaving, so the rest is skipped.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_real);

        EventBusHolder.getInstance(this).register(this);                 //注册EventBus
        setSystemUiVisible(true);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        // Registered before the intent check, so the receiver exists on every path; onDestroy
        // unregisters it and ignores a failure.
        registerHeadsetReceivers();                            //注册耳机广播
        /**
         * 获取意图
         */
        if (!initFromIntent(getIntent())) {
            return;
        }

        gestureDetector = new GestureDetector(this, this);
        camManager.getConnMode(deviceId);
        computeScreenSize();
        initView();

        camManager.setIpCamInterFace(this);
        // The texture view and both video containers get the size from computeScreenSize, in
        // portrait a 16:9 box across the full width.
        cameraView.setAutoSize(viewWidth, viewHeight, false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.width = viewWidth;
        params.height = viewHeight;
        videoView.setLayoutParams(params);
        videoContainer.setLayoutParams(params);
        cameraView.setScaleX(1.00001f);
        bindGestures();                                        //手势绑定

        // A camera already connected starts live video now; otherwise the login reply (command 16)
        // starts it later.
        if (cameraMate.online == CameraMate.DEV_CONNECTED) {
            loadingDialog = new LoadingDialog(this, orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? 1 : 2, getText(R.string.dialog_loading).toString(), false);
            loadingDialog.show();
            startLiveStream();
        }
        // Opened with the pushflag extra while MainAC is not alive: the loading cover shows and
        // network changes are followed through NetBox.
        if (fromMainPage && !MainAC.getAlive()) {
            loadingGif.setImageResource(R.mipmap.live_loading_anni);
            loadingText.setText(getString(R.string.live_loading_tip));
            NetBox.register(this);
        } else {
            updateLoadingStatus(0);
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
    /**
     * Rebinds the camera callbacks and the cloud listener, cancels a pending stopPlayRunnable, and
     * resumes what onPause stopped. If stopPlayRunnable already ran, cameraView is null and the
     * decoder is rebuilt from the P2P API; a missing API ends the activity.
     */
    @Override
    protected void onResume() {
        super.onResume();
        configLocked = false;
        camManager.setIpCamInterFace(this);
        // Marks this camera as the one on screen. initFromIntent closes a second screen opened for
        // the same camera while this is set, and onStop clears it.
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
        // Coming back within 500 ms of onPause cancels the delayed release, so the decoder is
        // kept.
        if (stopPlayRunnable != null) {
            handler.removeCallbacks(stopPlayRunnable);
        }
        if (cameraView == null) {
            Base_P2P_Api p2pApi = camManager.getP2pApi(deviceId);
            if (p2pApi == null) {
                finish();
                return;
            }

            cameraView = findViewById(R.id.acRealTexture);
            videoContainer.setVisibility(View.VISIBLE);
            p2pApi.setFrameChangeInterface(cameraView);//设置图片回调接口
            camManager.useHardWayDecode(deviceId, 2);

            cameraView.applyDecodeWay(p2pApi);
            cameraView.setOpenGLCamraInterface(this);
            computeScreenSize();
            cameraView.setAutoSize(viewWidth, viewHeight, false);
            cameraView.setScaleX(1.00001F);
            bindGestures();

            if (playbackText.getTag() == null) {
                return;
            }
            // Playback paused by leaving the screen (isMuted) is resumed: cloud reopens the
            // playlist, device playback sends play control above API 24 and a seek otherwise.
            if (Integer.parseInt(playbackText.getTag().toString()) == 1) {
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
                            if (Build.VERSION.SDK_INT > 24) {
                                sendPlayControlCmd();
                            } else {
                                sendSeekCmd();
                            }
                        }
                    }
                }
                // The title mode follows the screen state: 2 cloud playback, 1 device playback, 0
                // live view.
                isPlaybackActive = false;
                if (cloudMode) {
                    titleView.setMode(2);
                } else {
                    titleView.setMode(1);
                }
            } else {
                loadingDialog = new LoadingDialog(this, orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? 1 : 2, getText(R.string.dialog_loading).toString(), false);
                loadingDialog.show();
                if (cameraMate.online == CameraMate.DEV_CONNECTED) {
                    startLiveStream();
                }
                titleView.setMode(0);
            }
            isPlaybackActive = false;
        } else {
            // Decoder still alive: only a paused playback is resumed, by seek after the file list
            // was visited and by play control otherwise, with a loading dialog until the reply.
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
    /**
     * Audio leaves communication mode at once. Above API 24 a running playback is paused here;
     * every other case posts stopPlayRunnable for 500 ms later, which onResume cancels if the user
     * comes straight back. While leaving through back, nothing more happens unless fromMainPage is
     * set.
     */
    @Override
    protected void onPause() {
        super.onPause();
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_RINGTONE);
        }
        if (isSeeking && !fromMainPage) {
            return;
        }
        if (Integer.parseInt(playbackText.getTag().toString()) == 1) {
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
     * Delayed part of onPause. It pauses a running playback (cloud pauses the VideoView, device
     * sends stop) or, in live view, stops streaming, listening, talking and recording; then it
     * releases the decoder and drops cameraView so onResume rebuilds it.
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
                    // isRecording keeps the stop reply from restarting live video, except after
                    // the file list was visited.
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
        // Rotations while stopped are ignored, and clearing the current camera lets a new screen
        // for this camera open.
        configLocked = true;
        OWN.own().setCamera(null);
    }
    @Override
    protected void onDestroy() {
        // Removes pending ticks, timers and delayed commands so none runs after the activity is
        // gone.
        handler.removeCallbacksAndMessages(null);
        EventBusHolder.getInstance(this).unregister(this);
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered;
        // that case is ignored here.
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
            // Code 99 comes back from CloudSelectActivity and closes this screen.
            if (requestCode == 99 && resultCode == RESULT_OK) {
                handleBackPress();//退出界面
            }
            /**
             * 获取从日历中获取的时间与数据集合
             */
            if (requestCode == 200 && resultCode == RESULT_OK && data != null && !(data.getExtras().getString("date").equals(""))) {
                String str = data.getExtras().getString("date");
                dataBuffer = data.getByteArrayExtra("flag");
                Log.i("LiveLog", "curtime:" + selectedDate + "--seltime:" + str + "--");
                if (selectedDate.equals(str)) {
                    return;
                }
                isMuted = false;
                if (cameraView != null) {
                    cameraView.releaseDecoder();
                }
                videoContainer.setVisibility(View.VISIBLE);
                updateLoadingStatus(0);
                // Cloud: the day's lists are cleared and reloaded on a worker thread, and the
                // download and delete tools follow the flag of the chosen day.
                if (cloudMode) {
                    selectedDate = str;
                    clearPlaybackData();
                    dateText.setText(selectedDate);

                    loadingDialog = new LoadingDialog(this, orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? 1 : 2, getString(R.string.dialog_loading), false, 30);
                    loadingDialog.show();
                    if (ActivityChecker.isNetworkAvailable(this)) {
                        setDownloadEnabled(dataBuffer[DateUtil.getDayOfMonth(selectedDate) - 1] == 1);
                    } else {
                        setDownloadEnabled(false);
                        updateLoadingStatus(0);
                        IoCtrl.showToast(this, getString(R.string.net_work_err));
                    }
                    new Thread(this::runLoadTask).start();
                } else {//本地录像回放
                    // Above API 24 a running device playback is stopped first, with isRecording
                    // set so its stop reply does not start live video.
                    if (Build.VERSION.SDK_INT > 24) {
                        if (selectedEvent != null) {
                            showLiveView();
                            isRecording = true;
                        } else {
                            isRecording = false;
                        }
                    }
                    if (isCameraReady(this, cameraMate)) {
                        selectedDate = str;
                        if (Build.VERSION.SDK_INT > 24) {
                            loadingDialog = new LoadingDialog(this, orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT ? 1 : 2, getString(R.string.dialog_loading), false, 30);
                            loadingDialog.show();
                        }
                        if (eventList.size() > 0) {
                            eventList.clear();
                            initSubViews();
                        }
                        dateText.setText(selectedDate);
                        queryEventsFromDay(DateUtil.getDayOfMonth(selectedDate));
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
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_UP:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER, AudioManager.FLAG_SHOW_UI);
                return true;
            case KeyEvent.KEYCODE_MENU:
                break;
            case KeyEvent.KEYCODE_BACK:
                // Only portrait blocks exit while recording, marked by recordText tag 1. In either
                // orientation, exitGuard set to true suppresses exit.
                if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                    if (Integer.parseInt(recordText.getTag().toString()) == 1) {//判读是否正在录像
                        IoCtrl.showToast(RealAC.this, getString(R.string.is_recording));
                        return true;
                    }
                    if (!exitGuard)
                        handleBackPress();//退出界面
                    return true;
                }
                if (!exitGuard)
                    handleBackPress();//退出界面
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
            // Odd seconds hide the red dot and even seconds show it, so it blinks once per second.
            if (elapsedSeconds % 2 == 1) {
                recodePointImage.setVisibility(View.GONE);
            } else {
                recodePointImage.setVisibility(View.VISIBLE);
            }

            // Example: 3725 seconds give second 5, minute 2 and hour 1, shown as 01:02:05; hours
            // are not capped at 23.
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
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Relayouts for the new orientation. Button tags are saved first and reapplied last, bars slid
     * out of view are put back, the video is resized, and the views that change place (quality
     * list, LED button, time ruler) move between containers.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        if(isDestroyed()){
            return;
        }

        if(configLocked){
            return;
        }

        Map<String, Integer> statusMap = collectFlagStates();

        // The real orientation is read from resources, not from newConfig, and stored in
        // orientation as 2 or 1 below.
        int architecture = getResources().getConfiguration().orientation;
        //元素飞到原来的位置
        resetTranslations();

        ViewGroup.LayoutParams lp2 = null;
        if(architecture == Configuration.ORIENTATION_LANDSCAPE){
            if(cameraLayout!=null)cameraLayout.setBackgroundColor(Color.BLACK);
            if(titleView!=null)titleView.setVisibility(View.GONE);
            if(videoStateText!=null)videoStateText.setVisibility(View.GONE);
            if(debugInfoLayout!=null)debugInfoLayout.setVisibility(View.GONE);
            setFullscreenFlag(true);
            orientation = 2;

            //1、重新计算Screen尺寸。
            computeScreenSize();
            if(cameraView!=null)cameraView.setAutoSize(viewWidth, viewHeight, false);

            // In landscape the cloud player and the video container take defaultState as width and
            // the screen height from computeScreenSize.
            if(cloudMode){
                lp2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                lp2.height = viewHeight;
                lp2.width = defaultState;
                if(videoView!=null)videoView.setLayoutParams(lp2);
            }
            lp2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            lp2.width = defaultState;
            lp2.height = viewHeight;
            if(videoContainer!=null)videoContainer.setLayoutParams(lp2);

            if(controlBar!=null)controlBar.setVisibility(View.GONE);
            if(controlLayout!=null)controlLayout.setVisibility(View.GONE);
            if(bottomLineText!=null)bottomLineText.setVisibility(View.GONE);

            if(landscapeBar!=null)landscapeBar.setVisibility(View.VISIBLE);

            if(fullscreenToolsB != null){
                fullscreenToolsB.setVisibility(View.VISIBLE);
            }

            if(fullscreenToolsA != null){
                fullscreenToolsA.setVisibility(View.VISIBLE);
            }

            if(adLayout!=null)adLayout.setVisibility(View.GONE);

            if(snapshotText!=null)snapshotText.setTextColor(getResources().getColor(R.color.red_old));
            if(recordTimeLayout!=null){
                FrameLayout.LayoutParams clp1 = (FrameLayout.LayoutParams)recordTimeLayout.getLayoutParams();
                clp1.gravity = Gravity.CENTER;
                recordTimeLayout.setLayoutParams(clp1);
            }

            // Live view in landscape: the bottom menu becomes a half-transparent overlay, and the
            // quality list and LED button move into landscapeRoot above it.
            if(playbackText!=null)if(Integer.parseInt(playbackText.getTag().toString()) == 0){
                //画面摆放：
                bottomBar2.setBackgroundColor(getResources().getColor(R.color.half_translate_50));
                bottomBar2.setVisibility(View.VISIBLE);
                micButton.setTextColor(getResources().getColor(R.color.red_old));
                listenText.setTextColor(getResources().getColor(R.color.red_old));

                ViewGroup group;
                // A view can have only one parent, and addView throws IllegalStateException
                // otherwise, so each moved view is first removed from its current parent.
                if (changeQualityLayout != null) {
                    if ((group = (ViewGroup) changeQualityLayout.getParent()) != null) {
                        group.removeView(changeQualityLayout);
                    }
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) changeQualityLayout.getLayoutParams();
                    lp.addRule(RelativeLayout.ABOVE, R.id.ll_bottom_menu);
                    lp.leftMargin = 60;
                    changeQualityLayout.setLayoutParams(lp);
                    landscapeRoot.addView(changeQualityLayout);
                }

                if(ledImage!=null && cameraMate.isLEDView){
                    if((group = (ViewGroup) ledImage.getParent()) != null){
                        group.removeView(ledImage);
                    }
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ledImage.getLayoutParams();
                    lp.addRule(RelativeLayout.ABOVE, R.id.ll_bottom_menu);
                    ledImage.setLayoutParams(lp);
                    landscapeRoot.addView(ledImage);
                }

            } else {
                // Playback in landscape: the bottom menu hides and the time ruler moves into a
                // landscape container, which switches time updates to landscapeTimeText.
                bottomBar2.setVisibility(View.GONE);

                 if(rulerLayout != null){
                    isLandscape = true;
                    landscapeTimeText.setVisibility(View.VISIBLE);

                    ViewGroup group;
                    if((group = (ViewGroup) rulerLayout.getParent()) != null){
                        group.removeView(rulerLayout);
                    }

                    if(cloudMode){
                        // The time bar moves into a different container in cloud mode, and the
                        // portrait branch always moves it back into ruleLayout.
                        rulerLandLayout2.addView(rulerLayout);
                    } else {
                        rulerLandLayout.addView(rulerLayout);
                    }
                }
            }

            // Kept for animateBars, which slides the LED button by this height.
            if(bottomBar2!=null)bottomBarHeight = bottomBar2.getHeight();

        } else if (architecture == Configuration.ORIENTATION_PORTRAIT){
            //竖屏
            if(cameraLayout!=null)cameraLayout.setBackgroundResource(R.mipmap.live_player_bg);
            // Portrait: title, state text and controls return, the window leaves fullscreen, and
            // the video returns to a full-width 16:9 box.
            if(titleView!=null)titleView.setVisibility(View.VISIBLE);
            if(videoStateText!=null)videoStateText.setVisibility(View.VISIBLE);
            if(OWN.own().isDebug){
                if(debugInfoLayout!=null)debugInfoLayout.setVisibility(View.VISIBLE);
            }
            if(landscapeBar!=null)landscapeBar.setVisibility(View.GONE);
            if(controlBar!=null)controlBar.setVisibility(View.VISIBLE);

            if(rulerLayout != null)    rulerLayout.setVisibility(View.VISIBLE);
            setFullscreenFlag(false);
            orientation = 1;

            //1、重新计算Screen尺寸。
            computeScreenSize();
            if(cameraView!=null)cameraView.setAutoSize(viewWidth, viewHeight, false);

            lp2 = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            lp2.width = viewWidth;
            lp2.height = viewHeight;
            if(cloudMode){
                if(videoView!=null)videoView.setLayoutParams(lp2);
            }
            if(videoContainer!=null)videoContainer.setLayoutParams(lp2);


            if(bottomBar2!=null){
                bottomBar2.setVisibility(View.VISIBLE);
                bottomBar2.setBackgroundColor(getResources().getColor(R.color.white));
            }


            if(controlLayout!=null)controlLayout.setVisibility(View.VISIBLE);

            if(fullscreenToolsB != null){
                fullscreenToolsB.setVisibility(View.GONE);
            }

            if(fullscreenToolsA != null){
                fullscreenToolsA.setVisibility(View.GONE);
            }

            if(bottomLineText!=null)bottomLineText.setVisibility(View.VISIBLE);
            if(snapshotText!=null)snapshotText.setTextColor(getResources().getColor(R.color.red_old));
            if(adVisible && LocaleUtil.isChineseLocale()){
                if(adLayout!=null)adLayout.setVisibility(View.VISIBLE);
            }

            if(changeQualityLayout!=null){
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) changeQualityLayout.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.acRealTexture);
                changeQualityLayout.setLayoutParams(lp);
            }

            if(recordTimeLayout!=null){
                FrameLayout.LayoutParams clp1 = (FrameLayout.LayoutParams)recordTimeLayout.getLayoutParams();
                clp1.gravity = Gravity.END;
                recordTimeLayout.setLayoutParams(clp1);
            }

            // Playback back in portrait: the ruler returns to ruleLayout and time updates go to
            // rightTimeText.
            if(playbackText!=null)if(Integer.parseInt(playbackText.getTag().toString()) == 1){
                if(rulerLayout != null){
                    ViewGroup group;
                    if((group = (ViewGroup) rulerLayout.getParent()) != null){
                        group.removeView(rulerLayout);
                    }
                    isLandscape = false;
                    landscapeTimeText.setVisibility(View.GONE);
                    ruleLayout.addView(rulerLayout);
                }
            } else {
                if(micButton!=null)micButton.setTextColor(getResources().getColor(R.color.red_old));
                if(listenText!=null)listenText.setTextColor(getResources().getColor(R.color.red_old));

                ViewGroup group;
                if (changeQualityLayout != null) {
                    if ((group = (ViewGroup) changeQualityLayout.getParent()) != null) {
                        group.removeView(changeQualityLayout);
                    }
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) changeQualityLayout.getLayoutParams();
                    lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.acRealTexture);
                    lp.leftMargin = 0;
                    changeQualityLayout.setLayoutParams(lp);
                    cameraLayout.addView(changeQualityLayout);
                }

                if(ledImage!=null && cameraMate.isLEDView){
                    if((group = (ViewGroup) ledImage.getParent()) != null){
                        group.removeView(ledImage);
                    }

                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) ledImage.getLayoutParams();
                    lp.addRule(RelativeLayout.ALIGN_START, R.id.acRealTexture);
                    lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.acRealTexture);
                    ledImage.setLayoutParams(lp);
                    cameraLayout.addView(ledImage);
                }
            }
        }
        //更新手势图层的目标视图
        if(gestureBinder != null && cameraView != null){
            // The gesture binder is pointed at the current texture view and the zoom returns to
            // none, since the view has been resized.
            gestureBinder.changeTargetView(this, cameraLayout, cameraView);
        }
        zoomScale = 1.00001f;
        if(hintText!=null)hintText.setVisibility(View.GONE);

        // Restores the icons from the tags saved before the relayout.
        applyFlagStates(statusMap);
    }
    /**
     * Only RECORD_AUDIO is handled, from the request in startTalk; when granted, talk starts
     * through authorizeSpeak posted to the main thread. A denial is only logged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("BelsaTo", "permissions:" + permissions + "grantResults:" + grantResults);
        for(int i=0; i<permissions.length; i++) {
            String permission = permissions[i];
            if(permission.equals(Manifest.permission.RECORD_AUDIO)) {  // 麦克风权限
                if(grantResults.length>0 && grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    // 获得授权
                    new Handler(Looper.getMainLooper()).post(this::authorizeSpeak);  // 在主线程异步操作
                } else {
                    Log.i("BelsaTo", "拒绝访问手机状态信息");
                }
            }
        }
    }
    /**
     * Same steps as sendSpeakCmd, built with IoCtrl.SpeakOrder: mic tag 0 marks talk on, command 6
     * asks the camera to take audio, and speak(true) starts sending it. A negative reply to
     * command 6 undoes this in the handler.
     */
    private void authorizeSpeak(){
        micButton.setTag(0);
        ViewUtil.setIcon(this, micButton, R.mipmap.live_mic_clicked);
        byte[] startSpeakOrder = IoCtrl.SpeakOrder.build(0, audioCode, 320);
        CMD_Head cmd_head = new CMD_Head(deviceId, 0, 6, startSpeakOrder);
        camManager.sendCmd(cmd_head);
        camManager.speak(deviceId, true);
        Log.i("BelsaTo", "shouquan speak");
    }
    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        this.gestureDetector.onTouchEvent(event);
        return true;
    }
    /**
     * One handler for every button. Most camera actions go through isCameraReady first, which
     * tells the user the reason when the camera is not connected.
     */
    @Override
    public void onClick(android.view.View v) {
        int viewId = v.getId();
        switch (viewId) {
            case com.misavan.hapseemate.R.id.ibtn_left:
                // In portrait, leaving is refused while recordText's tag is 1 (recording).
                if (orientation == 1 && java.lang.Integer.parseInt(recordText.getTag().toString()) == 1) {
                    IoCtrl.showMessage(this, getString(R.string.is_recording));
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
                // The quality list cannot open while recording, because a quality change stops and
                // restarts the video stream.
                if (java.lang.Integer.parseInt(recordText.getTag().toString()) == 1) {
                    IoCtrl.showMessage(this, getString(R.string.is_recording));
                } else if (isCameraReady(this, cameraMate)) {
                    toggleQualityPanel();
                }
                break;
            case com.misavan.hapseemate.R.id.tv_hd:
                // Quality codes: 1 HD, 2 SD, 5 QVGA; setQuality ignores the code already in use.
                setQuality(1);
                break;
            case com.misavan.hapseemate.R.id.tv_sd:
                setQuality(2);
                break;
            case com.misavan.hapseemate.R.id.tv_qvga:
                setQuality(5);
                break;
            case com.misavan.hapseemate.R.id.ll_time_select:
                // isMuted is set so that a playback paused for the day selector resumes in
                // onResume when the selector returns.
                if (cloudMode) {
                    isMuted = true;
                    openDaySelector();
                } else if (isCameraReady(this, cameraMate)) {
                    isMuted = true;
                    openDaySelector();
                }
                break;
            case com.misavan.hapseemate.R.id.ll_playback:
                switchPlayback();
                break;
            case com.misavan.hapseemate.R.id.ll_live_fs:
                setSystemUiVisible(false);
                // 0 is SCREEN_ORIENTATION_LANDSCAPE; the rotation then reaches
                // onConfigurationChanged.
                setRequestedOrientation(0);
                break;
            case com.misavan.hapseemate.R.id.rl_ad:
                // With cloudstatus "-2", a connected camera without cloud recording support gets
                // an explanation dialog and one with support opens the cloud selection; any other
                // status opens the selection directly.
                if (cameraMate.cloudstatus.equals("-2")) {
                    if (isCameraReady(this, cameraMate)) {
                        if (!cameraMate.isCloudRecordFlag) {
                            SingleButtonDialog singleButtonDialog = SingleButtonDialog.getInstance();
                            singleButtonDialog.show(this, getString(R.string.dialog_hint), getString(R.string.host_list_cloud_rule), getString(R.string.recode_setting_off), view1 -> confirmDialog(singleButtonDialog, view1));
                        } else {
                            openCloudSelect();
                        }
                    }
                } else {
                    openCloudSelect();
                }
                break;
            case com.misavan.hapseemate.R.id.ll_speak:
                // micButton's tag 0 means talk is on, so a tap stops it; any other value starts
                // it.
                if (!TextUtils.isEmpty((CharSequence) micButton.getTag().toString())) {
                    if (java.lang.Integer.parseInt(micButton.getTag().toString()) == 0) {
                        stopSpeak();
                    } else {
                        startTalk();
                    }
                }
                break;
            case com.misavan.hapseemate.R.id.ll_listener:
                toggleListen();
                break;
            case com.misavan.hapseemate.R.id.tv_cloud:
                // A tap on the cloud tab while already in cloud mode only logs; outside Chinese
                // locales cloud is refused with a message.
                if (cloudMode) {
                    java.lang.String TAG = "android_log";
                    android.util.Log.i(TAG, "tv_cloud 重复点击");
                } else if (!LocaleUtil.isChineseLocale()) {
                    IoCtrl.showMessage(this, getString(R.string.host_jijian_open));
                } else if (cameraMate.cloudstatus.equals("-2")) {
                    if (isCameraReady(this, cameraMate)) {
                        if (!cameraMate.isCloudRecordFlag) {
                            SingleButtonDialog singleButtonDialog2 = SingleButtonDialog.getInstance();
                            singleButtonDialog2.show(this, getString(R.string.dialog_hint), getString(R.string.host_list_cloud_rule), getString(R.string.recode_setting_off), view1 -> confirmDialogClick(singleButtonDialog2, view1));
                        } else {
                            MessageDialog dialogs = new MessageDialog();
                            dialogs.showMessage(this, getText(R.string.dialog_hint).toString(), getString(R.string.host_list_cloud_unact), getText(R.string.cancel).toString(), getText(R.string.ok).toString(), view1 -> runDialogAction(dialogs, view1), view1 -> dismissAndRefresh(dialogs, view1));
                        }
                    }
                } else {
                    // Entering cloud mode resets the selected date to today.
                    selectedDate = DateUtil.today();
                    dateText.setText(selectedDate);
                    setSystemUiVisible(true);
                    setRequestedOrientation(1);
                    bottomBar.setClickable(false);
                    fullScreenIcon.setImageResource(com.misavan.hapseemate.R.mipmap.md_bottom_full_no);
                    fullScreenLabel.setTextColor(getResources().getColor(com.misavan.hapseemate.R.color.gray50));
                    // The numbers passed to setVisibility are View constants: 0 is VISIBLE and 8
                    // is GONE.
                    hintText.setVisibility(8);
                    videoContainer.setVisibility(0);
                    videoView.setVisibility(0);
                    cloudTab.setBackground(getResources().getDrawable(com.misavan.hapseemate.R.drawable.shape_cloud_view_bg_press));
                    deviceText.setBackground(getResources().getDrawable(com.misavan.hapseemate.R.drawable.shape_device_view_bg));
                    // From API 21 the cloud download and delete tools replace the file button;
                    // older versions keep a disabled file button instead.
                    if (android.os.Build.VERSION.SDK_INT >= 21) {
                        fileLayout.setVisibility(8);
                        cloudToolLayout.setVisibility(0);
                        deleteLayout.setVisibility(0);
                    } else {
                        fileLayout.setVisibility(0);
                        cloudToolLayout.setVisibility(8);
                        deleteLayout.setVisibility(8);
                        fileLayout.setClickable(false);
                        ViewUtil.setTopIcon(this, fileLabel, com.misavan.hapseemate.R.mipmap.md_bottom_file_no);
                        fileLabel.setTextColor(getResources().getColor(com.misavan.hapseemate.R.color.ac_real_bottom_text_no));
                    }
                    playbackText.setText("       ");
                    cloudIcon.setVisibility(0);
                    titleView.setMode(2);
                    cloudMode = true;
                    setDeleteEnabled(true);
                    // With network and an archive manager, the month flags decide: a day with
                    // records loads its lists on a worker thread behind a loading dialog,
                    // otherwise the ruler resets to 0 and "no record" shows. Without an archive
                    // manager, cloud authorisation is refreshed.
                    if (ActivityChecker.isNetworkAvailable(this)) {
                        if (cameraMate.obsManager != null) {
                            dataBuffer = cameraMate.obsManager.getMonthRecordFlags(DateUtil.getYear(selectedDate), DateUtil.getMonth(selectedDate));
                            if (dataBuffer[DateUtil.getDay(selectedDate) - 1] == 1) {
                                setDownloadEnabled(true);
                                loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getString(com.misavan.hapseemate.R.string.dialog_loading), false, 30);
                                loadingDialog.show();
                                new Thread(() -> refreshCloudEvents()).start();
                                initSubViews();
                            } else {
                                setDownloadEnabled(false);
                                IoCtrl.showMessage(this, getString(R.string.live_day_no_record));
                                updateLoadingStatus(1);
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
                            CloudAuthManager.getInstance().refreshAuth();
                            IoCtrl.showMessage(this, getString(R.string.live_day_no_record));
                            updateLoadingStatus(1);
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
                        IoCtrl.showMessage(this, getString(R.string.net_work_err));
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
                // Leaving cloud mode: the device tab brings back the file button, hides the cloud
                // tools, resets the date to today and shows the texture view again, with the zoom
                // label when zoom is above normal.
                if (!cloudMode) {
                    return;
                }
                cloudMode = false;
                bottomBar.setClickable(false);
                fullScreenIcon.setImageResource(com.misavan.hapseemate.R.mipmap.md_bottom_full_no);
                fullScreenLabel.setTextColor(getResources().getColor(com.misavan.hapseemate.R.color.gray50));
                playButton.setImageResource(com.misavan.hapseemate.R.mipmap.live_record_play);
                fileLayout.setClickable(true);
                fileLayout.setVisibility(0);
                cloudIcon.setVisibility(8);
                ViewUtil.setTopIcon(this, fileLabel, com.misavan.hapseemate.R.mipmap.md_bottom_file_yes);
                fileLabel.setTextColor(getResources().getColor(com.misavan.hapseemate.R.color.ac_real_bottom_text_yes));
                cloudToolLayout.setVisibility(8);
                deleteLayout.setVisibility(8);
                selectedDate = DateUtil.today();
                dateText.setText(selectedDate);
                deviceText.setBackground(getResources().getDrawable(com.misavan.hapseemate.R.drawable.shape_device_view_bg_press));
                cloudTab.setBackground(getResources().getDrawable(com.misavan.hapseemate.R.drawable.shape_cloud_view_bg));
                videoContainer.setVisibility(0);
                videoView.setVisibility(8);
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
                // PTZ codes follow the mirror and flip preferences: left sends 6 normally and 3
                // when mirrored, right the opposite; up sends 2 normally and 1 when flipped, down
                // the opposite.
                controlPtz(Prefs.getInt2("appismirror", 0) == 0 ? 6 : 3);
                break;
            case com.misavan.hapseemate.R.id.iv_ptz_right:
                controlPtz(Prefs.getInt2("appismirror", 0) == 0 ? 3 : 6);
                break;
            case com.misavan.hapseemate.R.id.iv_ptz_up:
                controlPtz(Prefs.getInt2("appisflp", 0) != 0 ? 1 : 2);
                break;
            case com.misavan.hapseemate.R.id.iv_ptz_down:
                controlPtz(Prefs.getInt2("appisflp", 0) == 0 ? 1 : 2);
                break;
            case com.misavan.hapseemate.R.id.iv_next_day:
                if (cloudMode) {
                    // Next day is refused on today. A date change stops the cloud stream, returns
                    // to portrait and clears the cloud lists before the new day loads.
                    if (this.selectedDate.equals(DateUtil.today())) {
                        IoCtrl.showMessage(this, getString(R.string.recode_list_serch_befor));
                    } else {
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
                        int year = java.lang.Integer.parseInt(this.selectedDate.substring(0, 4));
                        int month = java.lang.Integer.parseInt(this.selectedDate.substring(5, 7));
                        int day = java.lang.Integer.parseInt(this.selectedDate.substring(8, 10));
                        // On a month's last day the date rolls to day 1 of the next month, or of
                        // month 1 of the next year after month 12, and the month flags are fetched
                        // anew. Within a month the next day is checked against the flags already
                        // held.
                        if (day == DateUtil.daysInMonth(this.selectedDate)) {
                            if (month == 12) {
                                this.selectedDate = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year + 1), java.lang.Integer.valueOf(1), java.lang.Integer.valueOf(1)});
                            } else {
                                this.selectedDate = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), java.lang.Integer.valueOf(month + 1), java.lang.Integer.valueOf(1)});
                            }
                            if (ActivityChecker.isNetworkAvailable(this)) {
                                dataBuffer = cameraMate.obsManager.getMonthRecordFlags(DateUtil.getYear(this.selectedDate), DateUtil.getMonth(this.selectedDate));
                                if (dataBuffer[DateUtil.getDay(this.selectedDate) - 1] == 1) {
                                    setDownloadEnabled(true);
                                    loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getString(com.misavan.hapseemate.R.string.dialog_loading), false, 30);
                                    loadingDialog.show();
                                    updateLoadingStatus(0);
                                    new Thread(() -> {
                                        refreshAlarmEvents();
                                    }).start();
                                } else {
                                    setDownloadEnabled(false);
                                    IoCtrl.showMessage(this, getString(R.string.live_day_no_record));
                                    updateLoadingStatus(1);
                                    initSubViews();
                                }
                            } else {
                                setDownloadEnabled(false);
                                updateLoadingStatus(0);
                                IoCtrl.showMessage(this, getString(R.string.net_work_err));
                                initSubViews();
                            }
                        } else {
                            this.selectedDate = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), java.lang.Integer.valueOf(month), java.lang.Integer.valueOf(day + 1)});
                            if (ActivityChecker.isNetworkAvailable(this)) {
                                if (dataBuffer[DateUtil.getDay(this.selectedDate) - 1] == 1) {
                                    setDownloadEnabled(true);
                                    loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getString(com.misavan.hapseemate.R.string.dialog_loading), false, 30);
                                    loadingDialog.show();
                                    updateLoadingStatus(0);
                                    new Thread(() -> {
                                        reloadCloudRecords();
                                    }).start();
                                } else {
                                    setDownloadEnabled(false);
                                    IoCtrl.showMessage(this, getString(R.string.live_day_no_record));
                                    updateLoadingStatus(1);
                                    initSubViews();
                                }
                            } else {
                                setDownloadEnabled(false);
                                updateLoadingStatus(0);
                                IoCtrl.showMessage(this, getString(R.string.net_work_err));
                                initSubViews();
                            }
                        }
                        dateText.setText(this.selectedDate);
                    }
                } else if (isCameraReady(this, cameraMate)) {
                    // Device next day: a running playback stops first. On a month boundary
                    // requestDayList fetches the new month's flags and its 1288 reply queries the
                    // day; otherwise the next day's events are requested directly.
                    if (this.selectedDate.equals(DateUtil.today())) {
                        IoCtrl.showMessage(this, getString(R.string.recode_list_serch_befor));
                    } else {
                        if (isPlaybackActive) {
                            isLive = true;
                            isPlaybackActive = false;
                            playButton.setImageResource(com.misavan.hapseemate.R.mipmap.live_record_play);
                            showLiveView();
                        }
                        videoContainer.setVisibility(0);
                        updateLoadingStatus(0);
                        setSystemUiVisible(true);
                        setRequestedOrientation(1);
                        bottomBar.setClickable(false);
                        fullScreenIcon.setImageResource(com.misavan.hapseemate.R.mipmap.md_bottom_full_no);
                        fullScreenLabel.setTextColor(getResources().getColor(com.misavan.hapseemate.R.color.gray50));
                        int year = java.lang.Integer.parseInt(this.selectedDate.substring(0, 4));
                        int month = java.lang.Integer.parseInt(this.selectedDate.substring(5, 7));
                        int day = java.lang.Integer.parseInt(this.selectedDate.substring(8, 10));
                        if (day == DateUtil.daysInMonth(this.selectedDate)) {
                            if (month == 12) {
                                this.selectedDate = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year + 1), java.lang.Integer.valueOf(1), java.lang.Integer.valueOf(1)});
                            } else {
                                this.selectedDate = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), java.lang.Integer.valueOf(month + 1), java.lang.Integer.valueOf(1)});
                            }
                            // On a month change, requestDayList asks for the new month after selectedDate is updated.
                            // Within the month, queryEventsFromDay is given the new day number.
                            requestDayList();
                        } else {
                            this.selectedDate = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), java.lang.Integer.valueOf(month), java.lang.Integer.valueOf(day + 1)});
                            queryEventsFromDay(day + 1);
                            if (eventList.size() > 0) {
                                eventList.clear();
                                initSubViews();
                            }
                            loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getString(com.misavan.hapseemate.R.string.dialog_loading), false, 30);
                            loadingDialog.show();
                        }
                        dateText.setText(this.selectedDate);
                    }
                }
                break;
            case com.misavan.hapseemate.R.id.iv_pre_day:
                if (cloudMode) {
                    int year = java.lang.Integer.parseInt(this.selectedDate.substring(0, 4));
                    int month = java.lang.Integer.parseInt(this.selectedDate.substring(5, 7));
                    int day = java.lang.Integer.parseInt(this.selectedDate.substring(8, 10));
                    // Cloud previous day stops at a limit worked out from today's year and month,
                    // with a separate test when today falls in month 1.
                    if (DateUtil.getMonth(DateUtil.today()) > 1) {
                        if (year == DateUtil.getYear(DateUtil.today()) && month - 1 == DateUtil.getMonth(DateUtil.today()) && day == 1) {
                            IoCtrl.showMessage(this, getString(R.string.recode_list_search_last));
                            return;
                        }
                    } else if (year - 1 == DateUtil.getYear(DateUtil.today()) && 12 == DateUtil.getMonth(DateUtil.today()) && day == 1) {
                        IoCtrl.showMessage(this, getString(R.string.recode_list_search_last));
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
                    // Day 1 moves to the previous month's last day in two steps: first day 1 of
                    // that month, so DateUtil.daysInMonth reads the right month, then that length
                    // as the day. Example: day 1 of month 3 becomes day 1 of month 2, then day 28
                    // or 29.
                    if (day == 1) {
                        if (month == 1) {
                            this.selectedDate = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year - 1), 12, java.lang.Integer.valueOf(day)});
                            month = 12;
                            year--;
                        } else {
                            this.selectedDate = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), java.lang.Integer.valueOf(month - 1), java.lang.Integer.valueOf(day)});
                            month--;
                        }
                        this.selectedDate = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), java.lang.Integer.valueOf(month), java.lang.Integer.valueOf(DateUtil.daysInMonth(this.selectedDate))});
                        int day2 = DateUtil.getDay(this.selectedDate);
                        if (ActivityChecker.isNetworkAvailable(this)) {
                            dataBuffer = cameraMate.obsManager.getMonthRecordFlags(DateUtil.getYear(this.selectedDate), DateUtil.getMonth(this.selectedDate));
                            if (dataBuffer[day2 - 1] == 1) {
                                setDownloadEnabled(true);
                                loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getString(com.misavan.hapseemate.R.string.dialog_loading), false, 30);
                                loadingDialog.show();
                                updateLoadingStatus(0);
                                new Thread(() -> {
                                    refreshMotionEvents();
                                }).start();
                            } else {
                                setDownloadEnabled(false);
                                IoCtrl.showMessage(this, getString(R.string.live_day_no_record));
                                updateLoadingStatus(1);
                            }
                        } else {
                            setDownloadEnabled(false);
                            updateLoadingStatus(0);
                            IoCtrl.showMessage(this, getString(R.string.net_work_err));
                        }
                    } else {
                        this.selectedDate = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), java.lang.Integer.valueOf(month), java.lang.Integer.valueOf(day - 1)});
                        int day3 = DateUtil.getDay(this.selectedDate);
                        if (ActivityChecker.isNetworkAvailable(this)) {
                            if (dataBuffer[day3 - 1] == 1) {
                                setDownloadEnabled(true);
                                loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getString(com.misavan.hapseemate.R.string.dialog_loading), false, 30);
                                loadingDialog.show();
                                updateLoadingStatus(0);
                                new Thread(new java.lang.Runnable() {
                                    @Override
                                    public void run() {
                                        loadCloudRecords();
                                    }
                                }).start();
                            } else {
                                setDownloadEnabled(false);
                                updateLoadingStatus(1);
                                IoCtrl.showMessage(this, getString(R.string.live_day_no_record));
                            }
                        } else {
                            setDownloadEnabled(false);
                            updateLoadingStatus(0);
                            IoCtrl.showMessage(this, getString(R.string.net_work_err));
                        }
                    }
                    dateText.setText(this.selectedDate);
                } else if (isCameraReady(this, cameraMate)) {
                    // Device previous day: a running playback stops first. The limit is based on
                    // three years before today; crossing into the previous month fetches its flags
                    // through requestDayList.
                    if (isPlaybackActive) {
                        isLive = true;
                        isPlaybackActive = false;
                        playButton.setImageResource(com.misavan.hapseemate.R.mipmap.live_record_play);
                        showLiveView();
                    }
                    int year = java.lang.Integer.parseInt(this.selectedDate.substring(0, 4));
                    int month = java.lang.Integer.parseInt(this.selectedDate.substring(5, 7));
                    int day = java.lang.Integer.parseInt(this.selectedDate.substring(8, 10));
                    if (year == DateUtil.getYear(DateUtil.today()) - 3 && month == DateUtil.getMonth(DateUtil.today()) - 1 && day == 1) {
                        IoCtrl.showMessage(this, getString(R.string.recode_list_serch_next));
                    } else {
                        videoContainer.setVisibility(0);
                        updateLoadingStatus(0);
                        setSystemUiVisible(true);
                        setRequestedOrientation(1);
                        bottomBar.setClickable(false);
                        fullScreenIcon.setImageResource(com.misavan.hapseemate.R.mipmap.md_bottom_full_no);
                        fullScreenLabel.setTextColor(getResources().getColor(com.misavan.hapseemate.R.color.gray50));
                        if (day == 1) {
                            if (month == 1) {
                                year--;
                                this.selectedDate = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), 12, java.lang.Integer.valueOf(day)});
                                month = 12;
                            } else {
                                this.selectedDate = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), java.lang.Integer.valueOf(month - 1), java.lang.Integer.valueOf(day)});
                                month--;
                            }
                            this.selectedDate = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), java.lang.Integer.valueOf(month), java.lang.Integer.valueOf(DateUtil.daysInMonth(this.selectedDate))});
                            requestDayList();
                        } else {
                            // On this path the list is cleared before selectedDate changes and before
                            // the query is sent.
                            if (eventList.size() > 0) {
                                eventList.clear();
                                initSubViews();
                            }
                            this.selectedDate = java.lang.String.format("%d-%02d-%02d", new java.lang.Object[]{java.lang.Integer.valueOf(year), java.lang.Integer.valueOf(month), java.lang.Integer.valueOf(day - 1)});
                            queryEventsFromDay(day - 1);
                            loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getString(com.misavan.hapseemate.R.string.dialog_loading), false, 30);
                            loadingDialog.show();
                        }
                        dateText.setText(this.selectedDate);
                    }
                }
                break;
            case com.misavan.hapseemate.R.id.iv_record_play:
                // Play and pause. With no selected record nothing plays. Cloud toggles the
                // VideoView directly; device sends play control (command 0x31A with cmd 0) and
                // waits for the 795 reply behind a loading dialog.
                if (this.selectedEvent == null) {
                    IoCtrl.showMessage(this, getString(R.string.live_time_no_record));
                } else if (cloudMode) {
                    if (!isPlaybackActive) {
                        playButton.setImageResource(com.misavan.hapseemate.R.mipmap.live_record_pause);
                        isLive = false;
                    } else {
                        isLive = true;
                        isPlaybackActive = false;
                        playButton.setImageResource(com.misavan.hapseemate.R.mipmap.live_record_play);
                    }
                    if (videoView != null) {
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
                    loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getString(com.misavan.hapseemate.R.string.dialog_loading), false, 30);
                    loadingDialog.show();
                    sendPlayControlCmd();
                }
                break;
            case com.misavan.hapseemate.R.id.acRealSnapshotLayout:
                // A snapshot needs a connection and a live texture view, which is null after
                // stopPlayRunnable until onResume rebuilds it.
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
                // The LED icon and tag change at once; the 39216 reply then confirms or corrects
                // them.
                if (cameraMate.isLEDView && isCameraReady(this, cameraMate)) {
                    loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getText(com.misavan.hapseemate.R.string.dialog_loading).toString(), false);
                    loadingDialog.show();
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
                    // flagA makes the next successful play start reply rebuild the player through
                    // reloadPlayer.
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
                // adVisible stays false, so a later rotation to portrait keeps the ad hidden.
                adVisible = false;
                adLayout.setVisibility(8);
                break;
            default:
                break;
        }
    }
    private static void confirmDialog(SingleButtonDialog dialog, View v) {
        dialog.dismiss();
    }
    /**
     * This and the refresh and reload methods below all call loadCloudRecords on the caller's
     * thread.
     */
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
    private void dismissAndRefresh(MessageDialog dialog, View v) {
        dialog.dismiss();
        openCloudSelect();
    }
    private void reloadCloudRecords() {
        loadCloudRecords();
    }
    /**
     * The zoom slider sets the ruler's scale; the ruler's own scale changes come back to the
     * slider through onScaleChanged.
     */
    @Override
    public void onZoomChanged(float percent) {
        timeRuleView.zoom(percent);
    }
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        animateBars();
        return false;
    }
    /**
     * In device live view only, a swipe longer than 150 px turns the camera: left sends 3, right
     * 6, up 1, down 2. Horizontal moves are tested first, so a diagonal of 200 px both ways pans
     * sideways.
     */
    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        int sign = Integer.parseInt(playbackText.getTag().toString());
        if (!cloudMode && sign == 0)//是直播状态
        {
            if (e1.getX() - e2.getX() > 150 && (Math.abs(velocityX) > 0)) {
                camManager.controlPTZ(deviceId, 3);
            } else if (e2.getX() - e1.getX() > 150 && (Math.abs(velocityX) > 0)) {
                camManager.controlPTZ(deviceId, 6);
            } else if (e1.getY() - e2.getY() > 150 && (Math.abs(velocityY) > 0)) {
                camManager.controlPTZ(deviceId, 1);
            } else if (e2.getY() - e1.getY() > 150 && (Math.abs(velocityY) > 0)) {
                camManager.controlPTZ(deviceId, 2);
            }
        }

        return false;
    }
    /**
     * Connection state changes are handled on the main thread by handleConnectResult.
     */
    @Override
    public void onConnect(P2p_Action_Response resp) {
        if (resp != null) {
            String did = resp.did;
            Bundle mbundle = new Bundle();
            mbundle.putString("did", did);
            mbundle.putByteArray("resp", null);
            runOnUiThread(() -> handleConnectResult(did, resp));
        }
    }
    /**
     * ret_Connect codes: 0 disconnected, 1 connecting, 2 link up so login command 16 is sent, 3
     * wrong password. Cameras other than the one shown only get their state updated.
     */
    private void handleConnectResult(String did, P2p_Action_Response resp) {
        CameraMate camera = OWN.own().getHost(did);
        if (camera == null) {
            return;
        }
        switch (resp.ret_Connect) {
            case 0://掉线
            {
                camera.online = CameraMate.DEV_DISCONNECT;
                if (did.equals(cameraMate.did)) {
                    cameraMate.online = CameraMate.DEV_DISCONNECT;
                }
                if (did.equals(deviceId)) {
                    // Only the first disconnect is handled; a successful login reply clears the
                    // flag again.
                    if (disconnectHandled)
                        return;
                    disconnectHandled = true;
                    if (loadingDialog != null) {
                        loadingDialog.dismiss();
                        loadingDialog = null;
                    }
                    updateSystemUi();

                    if (OWN.own().isDebug) {
                        DeviceInfo sessioninfo = camManager.getsessioninfo(deviceId);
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
                        if (sessioninfo != null)
                            debugErrorText.setText(getString(R.string.debug_session_error) + " " + sessioninfo.error);
                        if (sessioninfo != null && sessioninfo.error == 0) {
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
                    // On disconnect a playback is stopped through showLiveView, and live view
                    // stops streaming, listening, talking and recording.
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
                camera.online = CameraMate.DEV_CONNECTING;
                if (did.equals(cameraMate.did)) {
                    cameraMate.online = CameraMate.DEV_CONNECTING;
                }
            }
            break;
            case 2:
            {
                camera.online = CameraMate.DEV_CONNECTING;
                // The login payload is the password encoded by IoCtrl.CryptoHelper. The pushflag
                // path passes 0x00 alone; otherwise the byte is 0x00 when remoteId is "-1" and
                // 0x3f when not, followed by the user id, or by 0 for shared devices.
                if (fromMainPage)
                {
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
                // A wrong password for the camera on screen opens a password dialog; confirming
                // stores the typed password on the camera record.
                camera.online = CameraMate.DEV_PWD_WRONG;
                if (did.equals(deviceId)) {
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
        camera.online = CameraMate.DEV_CONNECTING;
        camera.pw = dialog.getPassword();
        if (isCameraReady(this, camera)) {
            CMD_Head createCmd = new CMD_Head(camera.did, 0, 16,
                    IoCtrl.CryptoHelper.encode(camera.pw.getBytes(), OWN.own().getUserID()));
            camManager.sendCmd(createCmd);
        }
    }
    /**
     * Replies are posted to the handler as a message whose what is the first ioCtrlType and whose
     * data holds "did" and "resp".
     */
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
            msg.what = cmds[0];
            msg.setData(mbundle);
            handler.sendMessage(msg);
        }
    }
    /**
     * The first resolution report means frames are arriving; message 123456 hides the loading
     * cover on the main thread.
     */
    @Override
    public void onResolutionChanged(int resolutionWidth, int resolutionHeight) {
        handler.sendEmptyMessage(123456);
    }
    /**
     * Device playback position, applied to the ruler on the main thread.
     */
    @Override
    public void onTimestamp(long second) {
        runOnUiThread(() -> updatePlaybackTime(second));
    }
    /**
     * The timestamp is used as milliseconds into the record and applied only once it is at least
     * 1000 ms past moveindex. Example: moveindex 5 and timestamp 6200 give 1200, so moveindex
     * becomes 6; a record starting at 08:30:00 (30600) then shows second 30606.
     */
    private void updatePlaybackTime(long second) {
        if (Integer.parseInt(playbackText.getTag().toString()) == 1) {
            if (!isLive && selectedEvent != null && !cloudMode) {
                isPlaybackActive = true;
                if (!timeRuleView.isTouching) {
                    long millis = second;
                    if ((millis - selectedEvent.moveindex * 1000) < 1000) {
                        return;
                    }

                    selectedEvent.moveindex = (int) (millis / 1000);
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
    /**
     * Frames are saved on a worker thread; a null bitmap reports failure on the main thread.
     */
    @Override
    public void onBitmap(Bitmap bitmap) {
        if (bitmap != null) {
            new Thread(() -> saveSnapshot(bitmap)).start();
        } else {
            runOnUiThread(() -> showSnapshotFailed());
        }
    }
    private void saveSnapshot(Bitmap bitmap) {
        // While leaving, the frame becomes the camera's thumbnail: its path is stored under
        // deviceId + "snapshot", a CameraIPRefresh event is posted, and isSeeking is cleared.
        if (isSeeking) {
            String filePath = ViewUtil.getSdCardPath(this, deviceId);
            if (filePath == null) {
                IoCtrl.showToast(this, getText(R.string.insert_sdcare).toString());
            }
            String oldFileName = Prefs.getString3(deviceId + "snapshot", "");
            // 在两个文件名之间交替，避免覆盖当前正在使用的缩略图
            String fileName = "tempsnapshot.png";
            // The file name alternates so the thumbnail in use is not overwritten: after
            // snapshot.png comes tempsnapshot.png and the other way round. The tempsnapshot.png
            // test is needed because that name also contains snapshot.png.
            if ("".equals(oldFileName) || oldFileName.contains("tempsnapshot.png") || !oldFileName.contains("snapshot.png")) {
                fileName = "snapshot.png";
            }
            if (ViewUtil.saveBitmapFile(bitmap, filePath, fileName)) {
                Prefs.putString(deviceId + "snapshot", filePath + fileName);
                EventBusHolder.getInstance(this).post(new Opera.CameraIPRefresh(filePath, deviceId));
            } else {
                Log.i("VendorApp", "saveBitmap3 failed");
            }
            isSeeking = false;
            return;
        }

        // Normal snapshots go to the storage path as cameraName_<millis>.png and report success or
        // a storage problem on the main thread.
        final String filePath = ViewUtil.getStoragePath(this, deviceId);
        if (filePath == null) {
            IoCtrl.showToast(this, getText(R.string.insert_sdcare).toString());
        }
        if (StrUtils.isBlank(cameraName))
            cameraName = cameraMate != null ? cameraMate.name : cameraName;
        final String fileName = cameraName + "_" + new Date().getTime() + ".png";
        if (ViewUtil.saveBitmap(bitmap, filePath, fileName)) {
            runOnUiThread(() -> showSnapshotSuccess());
        } else {
            runOnUiThread(() -> showSdCardMissing());
        }
    }
    private void showSnapshotSuccess() {
        // Clearing snapshotText's tag back to 0 lets takeSnapshot capture again.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
            updateSystemUi();
        }
        EventBusHolder.getInstance(this).post(new Opera.SaveResult(0));
        IoCtrl.showToast(this, getText(R.string.live_snapshoot_yes).toString());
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
        if (!isSeeking) {
            IoCtrl.showToast(this, getText(R.string.live_snapshoot_no).toString());
        }
    }
    @Override
    public void onDecodeFailed(String msg) {
        Log.i("VendorApp", "decode failed!!!!!!!!!");
    }
    /**
     * Only live view shows speed and viewer count: in portrait on the title view, in landscape on
     * the overlay texts.
     */
    @Override
    public void onUpdateFpsAndOnlines(int fps, int onlines, int speed) {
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
        // A speed of 0 leaves the previous text in place.
        if (speed > 0) {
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
    /**
     * Result of opening the MP4 writer, handled on the main thread.
     */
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
        // 1 starts the record clock with the label placed for the orientation; any other result
        // sets recordText's tag back to 0, stops recording and reports the failure.
        if (result == 1) {
            recordTimeLayout.setVisibility(View.VISIBLE);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recordTimeLayout.getLayoutParams();
                params.gravity = Gravity.END;
                recordTimeLayout.setLayoutParams(params);
            } else {
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recordTimeLayout.getLayoutParams();
                params.gravity = Gravity.CENTER;
                recordTimeLayout.setLayoutParams(params);
            }
            handler.post(timerRunnable);
        } else {
            recordText.setTag(0);
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                recordIcon.setImageResource(R.mipmap.md_bottom_record_yes);
            }

            camManager.startRecode(deviceId, false, "", 0, 0);
            IoCtrl.showToast(this, getText(R.string.live_init_mp4_fail).toString());
        }
    }
    /**
     * Six playlist texts from the cloud archive manager, in channel order 1 to 6.
     */
    @Override
    public void onReady(String item1, String item2, String item3, String item4,
                        String item5, String item6, boolean useCache, int channel) {
        if (Integer.parseInt(playbackText.getTag().toString()) == 1) {
            // Results are used only in cloud playback and only for the channel of selectedDate; other
            // channels are dropped. Each list gets its own index, 1 to 6.
            if (cloudMode && channel == DateUtil.getChannel(selectedDate)) {
                dayMorningEvents = parseM3u8Events(item1, 1);
                dayAfternoonEvents = parseM3u8Events(item2, 2);
                eventsChannel3 = parseM3u8Events(item3, 3);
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
            // Download result dialogs use 0 for success and 1 for failure; cloud playback resumes
            // either way.
            if (data.isOK()) {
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
            // Delete result dialogs use 2 for success and 3 for failure.
            if (data.isOK()) {
                new CloudResultDialog(this, 2);
            } else {
                new CloudResultDialog(this, 3);
            }
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReal(Opera.RealCloudDownloadDialog data) {
        // Checks run in order: result, network, the three cloud keys, then storage path. Every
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
        if (StrUtils.isBlank(ViewUtil.accessKey) || StrUtils.isBlank(ViewUtil.secretKey) || StrUtils.isBlank(ViewUtil.securityToken)) {
            IoCtrl.showToast(this, getString(R.string.dl_cloud_result_warn));
            setPlayState(false);
            return;
        }
        String filePath = ViewUtil.getDownloadPath(this, deviceId);
        if (filePath == null) {
            IoCtrl.showToast(this, getText(R.string.insert_sdcare).toString());
            setPlayState(false);
        } else {
            if (StrUtils.isBlank(cameraName))
                cameraName = cameraMate != null ? cameraMate.name : cameraName;
            // The saved file name is the camera name followed by the path given by the dialog.
            final String fileName = cameraName + data.getPath();
            final String realPath = filePath + fileName;
            new CloudDownloadRunningDialog(this, realPath, data.getResult());
        }
    }

    /**
     * Returns false when the activity is already finishing or going back to MainAC, so the caller
     * should stop setup. All the setup runs only while deviceId is still null, so a second call
     * does nothing.
     */
    private boolean initFromIntent(Intent intent) {
        this.camManager = IpCamManager.getInstance();
        if (this.camManager == null) {
            IoCtrl.showToast(this, getString(R.string.init_fail));
            backToMain();
            return false;
        }
        if (deviceId == null) {
            // The camera id comes from the "did" extra, or from "_did" in the extras bundle.
            this.fromMainPage = intent.getBooleanExtra("pushflag", false);

            deviceId = intent.getStringExtra("did");
            if (deviceId == null) {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    finish();
                    return false;
                }
                deviceId = extras.getString("_did");
            }
            if (deviceId == null) {
                backToMain();
                return false;
            }
            ViewUtil.resetState();
            // OWN holds the camera now on screen, set in onResume and cleared in onStop; if it is
            // this camera another screen already shows it, so this one closes.
            if (OWN.own().getCamera() != null && this.deviceId.equals(OWN.own().getCamera().did)) {
                finish();
                return false;
            } else {
                this.cameraMate = OWN.own().getHost(deviceId);
                if (this.cameraMate == null) {
                    backToMain();
                    return false;
                } else {
                    this.cameraName = this.cameraMate.name;
                    // Opened through pushflag while still connecting: the P2P API is created here
                    // and the connection is started with mode 126.
                    if (this.cameraMate.online == CameraMate.DEV_CONNECTING && this.fromMainPage) {
                        IpCamManager.getInstance().setContext(this);
                        IpCamManager.getInstance().setFrameSize(this, ViewUtil.getFrameSize(this));
                        this.camManager.initP2PApi(this.cameraMate.did);
                        this.camManager.setconnectmodel(this.cameraMate.did, 126);
                        this.camManager.connect(this.cameraMate.did, this.cameraMate.pw);
                    }
                }
            }
        }
        return true;
    }
    /**
     * Opens MainAC with a fade and closes this screen.
     */
    private void backToMain() {
        startActivity(new Intent(this, MainAC.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }
    private void turnOnLed() {
        // Sent only for cameras with LED support and a live connection; the reply comes back as
        // 39216.
        if (this.cameraMate.isLEDView && isCameraReady(this, this.cameraMate)) {
            this.camManager.sendCmd(new CMD_Head(this.cameraMate.did, 0, 39209,
                    IoCtrl.LedParam.pack(0, true, false)));
        }
    }
    /**
     * Bars hidden by animateBars are slid back to 0 before the layout changes, so they do not stay
     * off screen in the new orientation.
     */
    private void resetTranslations() {
        if (landscapeBar != null && landscapeBar.getTranslationY() != 0) {
            landscapeBar.setTranslationY(0);
            if (Integer.parseInt(playbackText.getTag().toString()) == 1) {
                if (rulerLayout != null) {
                    rulerLayout.setTranslationY(0);
                }
            } else {
                if (bottomBar2 != null) {
                    bottomBar2.setTranslationY(0);
                }
                if (ledImage != null && cameraMate.isLEDView) {
                    ledImage.setTranslationY(0);
                }
            }
        }
    }
    /**
     * Runs before a cloud delete: stops the cloud stream, returns to portrait, clears every cloud
     * list, marks the selected day as empty in the month flags, disables download and delete, and
     * redraws an empty ruler at 0.
     */
    private void resetPlayback() {
        if (this.videoView.isPlaying()) {
            this.videoView.pause();
            this.videoView.stopPlayback();
        }

        this.isLive = true;
        this.isPlaybackActive = false;

        videoContainer.setVisibility(View.VISIBLE);
        setSystemUiVisible(true);
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        switchPlaybackMode(true);

        if (com.misavan.own.box.ActivityChecker.isNetworkAvailable(this)) {
            if (this.cameraMate.obsManager != null) {
                // DateUtil reads the year, month and day from selectedDate. The returned buffer
                // replaces the 32-byte default.
                this.dataBuffer = this.cameraMate.obsManager.getMonthRecordFlags(
                        DateUtil.getYear(this.selectedDate),
                        DateUtil.getMonth(this.selectedDate)
                );
                int dayIndex = DateUtil.getDay(this.selectedDate) - 1;
                // The day is marked empty in the local flags, so the day selector shows no records
                // for it.
                this.dataBuffer[dayIndex] = 0;
                setDownloadEnabled(false);
                updateLoadingStatus(1);
                if (this.isLandscape) {
                    this.landscapeTimeText.setText(TimeRuleView.formatTime(0));
                } else {
                    this.rightTimeText.setText(TimeRuleView.formatTime(0));
                }
                this.timeRuleView.setCurrentTime(0);
                refreshTimeRuler();
            } else {
                setDownloadEnabled(false);
                CloudAuthManager.getInstance().refreshAuth();
                updateLoadingStatus(1);
                if (this.isLandscape) {
                    this.landscapeTimeText.setText(TimeRuleView.formatTime(0));
                } else {
                    this.rightTimeText.setText(TimeRuleView.formatTime(0));
                }
                this.timeRuleView.setCurrentTime(0);
                refreshTimeRuler();
            }
        } else {
            // No network
            setDownloadEnabled(false);
            IoCtrl.showToast(this, getString(R.string.net_work_err));
            if (this.isLandscape) {
                this.landscapeTimeText.setText(TimeRuleView.formatTime(0));
            } else {
                this.rightTimeText.setText(TimeRuleView.formatTime(0));
            }
            this.timeRuleView.setCurrentTime(0);
            refreshTimeRuler();
        }
    }
    /**
     * Range offered for download. One record gives its start to start + duration; several give the
     * first record's start to the last record's end, both taken from allEvents, which is sorted by
     * secindex.
     */
    private void startDownload() {
        int startTime;
        int endTime;
        int eventCount = this.allEvents.size();
        if (eventCount > 0) {
            if (eventCount == 1) {
                AVIOCTRLDEFs.SAvEvent lastEvent = this.allEvents.get(0);
                startTime = lastEvent.secindex;
                endTime = startTime + lastEvent.duration;
                // Clamped into the day's 86400 seconds: start at most 86398, end at most 86399,
                // and end at least start + 1. Example: start 86395 with duration 10 gives 86395 to
                // 86405, cut to 86399.
                if (startTime < 0) {
                    startTime = 0;
                } else if (startTime >= 86398) {
                    startTime = 86398;
                }
                if (endTime >= 86400) {
                    endTime = 86399;
                } else if (endTime <= startTime) {
                    endTime = startTime + 1;
                }
            } else {
                AVIOCTRLDEFs.SAvEvent lastEvent = this.allEvents.get(eventCount - 1);
                AVIOCTRLDEFs.SAvEvent firstEvent = this.allEvents.get(0);
                startTime = firstEvent.secindex;
                endTime = lastEvent.secindex + lastEvent.duration;
                if (startTime < 0) {
                    startTime = 0;
                } else if (startTime >= 86398) {
                    startTime = 86398;
                }
                if (endTime >= 86400) {
                    endTime = 86399;
                } else if (endTime <= startTime) {
                    endTime = startTime + 1;
                }
            }
        } else {
            endTime = 0;
            startTime = 0;
        }

        // The dialog opens only when a range exists and the current play time lies inside it, e.g.
        // range 3600 to 7210 with play time 5000.
        if ((startTime != 0 || endTime != 0) && this.currentPlayTime <= endTime && this.currentPlayTime >= startTime) {
            new CloudDownloadDialog(this, this.allEvents, this.cameraMate.did, this.selectedDate,
                    this.currentPlayTime, startTime, endTime);
            setPlayState(true);
        } else {
            IoCtrl.showToast(this, getString(R.string.dl_cloud_download_empty_warn));
        }
    }
    /**
     * Playback is paused while the delete confirmation is open.
     */
    private void startDelete() {
        new CloudDeleteSureDialog(this, this.cameraMate.did, this.selectedDate);
        setPlayState(true);
    }
    /**
     * true pauses cloud playback while a download or delete dialog is open; false resumes it.
     */
    private void setPlayState(boolean isPlaying) {
        if (isDestroyed()) {
            return;
        }
        if (isPlaying) {
            this.isLive = true;
            this.isPlaybackActive = false;
            if (this.playButton != null) {
                this.playButton.setImageResource(R.mipmap.live_record_play);
            }
            if (this.videoView != null) {
                this.videoView.pause();
            }
        } else {
            if (this.playButton != null) {
                this.playButton.setImageResource(R.mipmap.live_record_pause);
            }
            this.isLive = false;
            if (this.videoView != null) {
                this.videoView.start();
            }
        }
    }
    /**
     * selectedDate is compared as a date against today by day, month and year.
     */
    private boolean isToday() {
        return DateUtil.getDay(DateUtil.today()) == DateUtil.getDay(this.selectedDate)
                && DateUtil.getMonth(DateUtil.today()) == DateUtil.getMonth(this.selectedDate)
                && DateUtil.getYear(DateUtil.today()) == DateUtil.getYear(this.selectedDate);
    }
    /**
     * Delete follows download, so both tools are enabled and disabled together here.
     */
    private void setDownloadEnabled(boolean enabled) {
        if (enabled) {
            this.cloudToolLayout.setClickable(true);
            this.downloadLabel.setTextColor(getResources().getColor(R.color.ac_real_bottom_text_yes));
            ViewUtil.setTopIcon(this, this.downloadLabel, R.mipmap.md_bottom_download_yes);
        } else {
            this.cloudToolLayout.setClickable(false);
            this.downloadLabel.setTextColor(getResources().getColor(R.color.ac_real_bottom_text_no));
            ViewUtil.setTopIcon(this, this.downloadLabel, R.mipmap.md_bottom_download_no);
        }
        setDeleteEnabled(enabled);
    }
    private void setDeleteEnabled(boolean enabled) {
        if (enabled) {
            this.deleteLayout.setClickable(true);
            this.deleteLabel.setTextColor(getResources().getColor(R.color.ac_real_bottom_text_yes));
            ViewUtil.setTopIcon(this, this.deleteLabel, R.mipmap.md_bottom_delete_yes);
        } else {
            this.deleteLayout.setClickable(false);
            this.deleteLabel.setTextColor(getResources().getColor(R.color.ac_real_bottom_text_no));
            ViewUtil.setTopIcon(this, this.deleteLabel, R.mipmap.md_bottom_delete_no);
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReal(Opera.RealCloudDeleteDialog event) {
        // A null key means the dialog was cancelled, so playback resumes; network and cloud keys
        // are checked before resetPlayback and the delete start.
        String sameKey = event.getSameKey();
        if (sameKey == null) {
            setPlayState(false);
        } else if (!com.misavan.own.box.ActivityChecker.isNetworkAvailable(this)) {
            IoCtrl.showToast(this, getString(R.string.net_work_err));
            setPlayState(false);
        } else if (StrUtils.isBlank(ViewUtil.accessKey) || StrUtils.isBlank(ViewUtil.secretKey)
                || StrUtils.isBlank(ViewUtil.securityToken)) {
            IoCtrl.showToast(this, getString(R.string.dl_cloud_result_warn));
            setPlayState(false);
        } else {
            resetPlayback();
            new CloudDeleteRunningDialog(this, sameKey, isToday());
        }
    }
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReal(Opera.NetBox msg) {
        // Network change types 1 and 2 are passed to ViewUtil.handleNetChange.
        if (msg.getType() == 1 || msg.getType() == 2) {
            ViewUtil.handleNetChange(this);
        }
    }
    /**
     * Requires cameraMate, camManager and deviceId to be set beforehand, because all three are
     * dereferenced here. If no P2P API exists for deviceId, the activity finishes and every step after
     * the lookup is skipped.
     */
    private void initView() {
        Log.e("hw", "---initView");
        ruleLayout = findViewById(R.id.acRealRuleLayout);
        controlLayout = findViewById(R.id.acRealControlLayout);
        rulerLandLayout = findViewById(R.id.acRealRulerLandLayout);
        rulerLandLayout2 = findViewById(R.id.acRealRulerLandLayout2);
        landscapeTimeText = findViewById(R.id.acRealTime);
        zoomView = findViewById(R.id.acRealZoom);
        ledImage = findViewById(R.id.acRealLED);
        ledImage.setTag("0");

        playbackSpanLayout = findViewById(R.id.rl_playback_span);
        liveSpanLayout = findViewById(R.id.rl_live_span);
        timeSelectLayout = findViewById(R.id.ll_time_select);
        wheelCancelText = findViewById(R.id.tv_wheel_cancle);
        wheelOkText = findViewById(R.id.tv_wheel_ok);
        timeSelectLayout.setOnClickListener(this);
        wheelCancelText.setOnClickListener(this);
        wheelOkText.setOnClickListener(this);
        ledImage.setOnClickListener(this);

        dateText = findViewById(R.id.tv_time_select);
        preDayImage = findViewById(R.id.iv_pre_day);
        cloudIcon = findViewById(R.id.acRealCloudSign);
        nextDayImage = findViewById(R.id.iv_next_day);
        playButton = findViewById(R.id.iv_record_play);
        rulerLayout = findViewById(R.id.rl_ruler);
        timeSelectLayout.setOnClickListener(this);
        preDayImage.setOnClickListener(this);
        nextDayImage.setOnClickListener(this);
        playButton.setOnClickListener(this);
        adLayout = findViewById(R.id.rl_ad);
        adCloseButton = findViewById(R.id.iv_ad_close);
        adLayout.setOnClickListener(this);
        adCloseButton.setOnClickListener(this);
        // The ad and its flippers are skipped for shared devices, the id 99999999, AP mode, and
        // the pushflag path while MainAC is not alive.
        if ((fromMainPage && MainAC.getAlive() == false) || cameraMate.isShareDevice || cameraMate.id == 99999999 || cameraMate.isApMode) {
            adLayout.setVisibility(View.GONE);
            adVisible = false;
        } else {
            flipper1 = findViewById(R.id.view_flipper1);
            flipper2 = findViewById(R.id.view_flipper2);
            flipper1.showNext();// 切换到下一个View
            flipper2.showNext();// 切换到下一个View
        }
        timeRuleView = findViewById(R.id.trv_time);
        rightTimeText = findViewById(R.id.tv_time);
        videoView = findViewById(R.id.acRealCloud);
        // Needs timeRuleView, zoomView and rightTimeText, found above; with no records yet the
        // ruler only shows 0.
        initSubViews();
        titleView = findViewById(R.id.acRealTitle);
        titleView.setBackClickListener(this::onTitleViewClick);
        cameraLayout = findViewById(R.id.acRealCameraLayout);
        cameraView = findViewById(R.id.acRealTexture);
        fullScreenLabel = findViewById(R.id.tv_live_fs);
        snapshotText = findViewById(R.id.acRealSnapshot);
        downloadLabel = findViewById(R.id.acRealDownload);
        deleteLabel = findViewById(R.id.acRealDelete);
        fileLabel = findViewById(R.id.acRealFile);
        hintText = findViewById(R.id.tv_scale);
        listenText = findViewById(R.id.tv_listener);
        micButton = findViewById(R.id.tv_speak);
        recordText = findViewById(R.id.tv_recode);
        videoStateText = findViewById(R.id.tv_video_state);
        qualityText = findViewById(R.id.tv_quality);
        qualityLabel = findViewById(R.id.tv_quality_land);
        bottomLineText = findViewById(R.id.tv_bottomline);
        recordLabel = findViewById(R.id.tv_record_land);
        recodePointImage = findViewById(R.id.iv_recode_point);
        ivSpeak = findViewById(R.id.iv_speak);
        listenHint = findViewById(R.id.iv_listen);
        qualityIcon = findViewById(R.id.iv_quality);
        recordIcon = findViewById(R.id.iv_recode);
        playbackIcon = findViewById(R.id.iv_playback);
        fullScreenIcon = findViewById(R.id.iv_live_fs);
        loadingGif = findViewById(R.id.iv_anni);
        loadingText = findViewById(R.id.tv_loading);
        debugInfoLayout = findViewById(R.id.ll_debug_info);
        debugStatusText = findViewById(R.id.tv_debug_status);
        debugModeText = findViewById(R.id.tv_debug_mode);
        debugDevIpText = findViewById(R.id.tv_debug_dev_ip);
        debugDevPortText = findViewById(R.id.tv_debug_dev_port);
        debugAppIpText = findViewById(R.id.tv_debug_app_ip);
        debugAppPortText = findViewById(R.id.tv_debug_app_port);
        debugErrorText = findViewById(R.id.tv_debug_error);
        if (OWN.own().isDebug) {
            debugInfoLayout.setVisibility(View.VISIBLE);
            DeviceInfo sessionInfo = camManager.getsessioninfo(deviceId);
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
                default:
                    break;
            }
            if (sessionInfo != null) {
                debugErrorText.setText(getString(R.string.debug_session_error) + " " + sessionInfo.error);
                debugDevIpText.setText(getString(R.string.debug_dev_ip) + " " + sessionInfo.remoteip);
                debugDevPortText.setText(getString(R.string.debug_dev_port) + " " + sessionInfo.remoteport);
                debugAppIpText.setText(getString(R.string.debug_app_ip) + " " + sessionInfo.localip);
                debugAppPortText.setText(getString(R.string.debug_app_port) + " " + sessionInfo.localport);
                switch (sessionInfo.mode) {
                    case 0:
                        debugModeText.setText(getString(R.string.debug_mode) + " P2P");
                        break;
                    case 1:
                        debugModeText.setText(getString(R.string.debug_mode) + " Relay");
                        break;
                    case 2:
                        debugModeText.setText(getString(R.string.debug_mode) + " Lan");
                        break;
                    default:
                        break;
                }
            }
        }
        changeQualityLayout = findViewById(R.id.ll_change_quality);
        recordTimeLayout = findViewById(R.id.ll_recode_time);
        recodeTimeText = findViewById(R.id.tv_recode_time);
        landscapeRoot = findViewById(R.id.rl_rootview);
        hdText = findViewById(R.id.tv_hd);
        sdText = findViewById(R.id.tv_sd);
        qvgaText = findViewById(R.id.tv_qvga);
        leftButton = findViewById(R.id.ibtn_left);
        bottomBar = findViewById(R.id.ll_live_fs);
        leftButton.setOnClickListener(this);
        bottomBar.setOnClickListener(this);

        snapshotLayout = findViewById(R.id.acRealSnapshotLayout);
        fileLayout = findViewById(R.id.acRealFileLayout);
        cloudToolLayout = findViewById(R.id.acRealDownloadLayout);
        deleteLayout = findViewById(R.id.acRealDeleteLayout);
        listenerLayout = findViewById(R.id.ll_listener);
        speakLayout = findViewById(R.id.ll_speak);
        recodeLayout = findViewById(R.id.ll_recode);
        playbackLayout = findViewById(R.id.ll_playback);
        qualityLayout = findViewById(R.id.ll_quality);
        fullscreenToolsA = findViewById(R.id.ll_record_land);
        fullscreenToolsB = findViewById(R.id.ll_quality_land);
        snapshotLayout.setOnClickListener(this);
        fileLayout.setOnClickListener(this);
        cloudToolLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        listenerLayout.setOnClickListener(this);
        speakLayout.setOnClickListener(this);
        recodeLayout.setOnClickListener(this);
        playbackLayout.setOnClickListener(this);
        qualityLayout.setOnClickListener(this);
        fullscreenToolsA.setOnClickListener(this);
        fullscreenToolsB.setOnClickListener(this);
        speedText = findViewById(R.id.tv_speed);
        onlineText = findViewById(R.id.tv_online);
        cloudBar = findViewById(R.id.ll_cloud_bar);
        deviceBar = findViewById(R.id.ll_device_bar);
        playbackText = findViewById(R.id.tv_playback);
        cloudTab = findViewById(R.id.tv_cloud);
        deviceText = findViewById(R.id.tv_device);
        deviceText.setBackground(getResources().getDrawable(R.drawable.shape_device_view_bg_press));
        deviceText.setOnClickListener(this);
        cloudTab.setOnClickListener(this);
        recordModeLayout = findViewById(R.id.rl_record_mode);
        if ((fromMainPage && MainAC.getAlive() == false)) {
            recordModeLayout.setVisibility(View.GONE);
        }
        ptzUpImage = findViewById(R.id.iv_ptz_up);
        ptzLeftImage = findViewById(R.id.iv_ptz_left);
        ptzRightImage = findViewById(R.id.iv_ptz_right);
        ptzDownImage = findViewById(R.id.iv_ptz_down);
        ptzUpImage.setOnClickListener(this);
        ptzLeftImage.setOnClickListener(this);
        ptzRightImage.setOnClickListener(this);
        ptzDownImage.setOnClickListener(this);
        hdText.setOnClickListener(this);
        sdText.setOnClickListener(this);
        qvgaText.setOnClickListener(this);
        controlBar = findViewById(R.id.ll_menu_tool);
        landscapeBar = findViewById(R.id.rl_menu_top);
        bottomBar2 = findViewById(R.id.ll_bottom_menu);
        ptzLayout = findViewById(R.id.rl_ptz);
        videoContainer = findViewById(R.id.rl_gl_bg);
        // From here frames for deviceId are drawn by cameraView with decode mode 2, and status
        // callbacks come back to this activity.
        camManager.setRealLiveInfoInterface(deviceId, this);
        Base_P2P_Api base_p2p_api = camManager.getP2pApi(deviceId);
        if (base_p2p_api == null) {
            Log.i("BelsaTo", "--hostDevBean.did:" + cameraMate.did + "--base_p2P_api:" + null);
            finish();
            return;
        }
        base_p2p_api.setFrameChangeInterface(cameraView);
        camManager.useHardWayDecode(deviceId, 2);
        cameraView.applyDecodeWay(base_p2p_api);
        cameraView.setOpenGLCamraInterface(this);
        // Shared, AP-mode and id 99999999 cameras get neither the cloud tab nor the device tab.
        if (cameraMate.isShareDevice || cameraMate.isApMode || cameraMate.id == 99999999) {
            cloudTab.setVisibility(View.GONE);
            deviceText.setVisibility(View.GONE);
        }
    }
    private void onTitleViewClick(View view) {
        handleBackPress();
    }
    private void initSubViews() {
        initLiveControls();
        initCloudControls();
    }
    /**
     * Rebinds the texture view to the current P2P API for deviceId. If there is no API, the activity
     * finishes instead. Calling this again is harmless for the dialog, because it is nulled after
     * being dismissed.
     */
    private void reloadPlayer() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
            updateSystemUi();
        }
        Base_P2P_Api base_p2p_api = camManager.getP2pApi(deviceId);
        if (base_p2p_api == null) {
            finish();
            return;
        }
        cameraView = findViewById(R.id.acRealTexture);
        videoContainer.setVisibility(View.VISIBLE);
        base_p2p_api.setFrameChangeInterface(cameraView);
        camManager.useHardWayDecode(deviceId, 2);
        cameraView.applyDecodeWay(base_p2p_api);
        cameraView.setOpenGLCamraInterface(this);
        cameraView.setAutoSize(viewWidth, viewHeight, false);
        cameraView.setScaleX(1.00001f);
        bindGestures();
    }

    /**
     * Callbacks of the time ruler. Dragging pauses the current record and moves the time label
     * with the finger; releasing finds the record covering the chosen second and plays it from
     * there.
     */
    private void setupTimeRuler() {
        timeRuleView.setOnTimeChangedListener(new TimeRuleView.OnTimeChangedListener() {
            @Override
            public void onScaleChanged(float f) {
                zoomView.setZoomFraction(f);
            }

            // The ruler is being dragged to the given second of the day
            @Override
            public void onTimeChanging(final int i) {
                exitGuard = true;
                zoomView.dim();
                if (isPlaybackActive) {
                    isPlaybackActive = false;
                    isLive = true;
                    // isRecording keeps the device stop reply from restarting live video during
                    // the drag.
                    isRecording = true;
                    if (cloudMode) {
                        if (videoView != null &&
                                videoView.isPlaying()) {
                            videoView.pause();
                        }
                    } else {
                        showLiveView();
                    }
                }
                if (cloudMode) {
                    // In cloud mode the dragged second becomes currentPlayTime, which the download
                    // range check reads.
                    currentPlayTime = i;
                }
                if (isLandscape) {
                    landscapeTimeText.setText(TimeRuleView
                            .formatTime(i));
                } else {
                    rightTimeText.setText(TimeRuleView
                            .formatTime(i));
                }
            }

            // The ruler was released: play the record covering the given second
            @Override
            public void onTimeChanged(final int i) {
                exitGuard = false;
                zoomView.brighten();
                if (cloudMode) {
                    final AudioManager audioManager = (AudioManager) getSystemService("audio");
                    if (audioManager != null) {
                        audioManager.setMode(AudioManager.MODE_RINGTONE);
                    }
                    // Cloud: each record's span is secindex to secindex + duration. A record in
                    // the same channel as the one playing is reached by seeking the same playlist
                    // from API 21; otherwise its playlist is opened. Example: secindex 3600,
                    // playtime 240, chosen 3605 give moveindex 5 and a seek to 245000 ms.
                    if (allEvents.size() > 0) {
                        boolean findMatch = false;
                        for (SAvEvent model : allEvents) {
                            if (i >= model.secindex &&
                                    i < model.secindex + model.duration) {
                                if (selectedEvent != null &&
                                        selectedEvent.channel == model.channel
                                        && Build.VERSION.SDK_INT >= 21) {
                                    selectedEvent = model;
                                    selectedEvent.moveindex = i - selectedEvent.secindex;
                                    isLive = false;
                                    isPlaybackActive = true;
                                    playButton.setImageResource(R.mipmap.live_record_pause);
                                    videoView.seekTo((selectedEvent.playtime + selectedEvent.moveindex) * 1000);
                                    videoView.start();
                                    Log.i("BelsaTo", "===拖动播放===");
                                } else {
                                    Log.i("BelsaTo", "===切换文件===");
                                    selectedEvent = model;
                                    selectedEvent.moveindex = i - model.secindex;
                                    videoView.stopPlayback();
                                    playCloudRecord();
                                }
                                findMatch = true;
                                Log.i("BelsaTo", "model.secindex:" + selectedEvent.secindex +
                                        "--playtime:" + selectedEvent.playtime + "--moveindex:" + selectedEvent.moveindex);
                                break;
                            }
                        }
                        if (!findMatch) {
                            IoCtrl.showToast(RealAC.this, getString(R.string.live_time_no_record));
                            selectedEvent = null;
                        }
                    }
                } else {
                    final AudioManager audioManager = (AudioManager) getSystemService("audio");
                    if (audioManager != null) {
                        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
                    }
                    // Device: communication audio mode is set, and a record's span starts at its
                    // time of day; the match is sought with moveindex as the offset.
                    if (eventList.size() <= 0) {
                        IoCtrl.showToast(RealAC.this, getString(R.string.live_day_no_record));
                    } else if (RealAC.this.isCameraReady(RealAC.this, cameraMate)) {
                        if (isLandscape) {
                            landscapeTimeText.setText(TimeRuleView
                                    .formatTime(i));
                        } else {
                            rightTimeText.setText(TimeRuleView
                                    .formatTime(i));
                        }
                        boolean findMatch = false;
                        for (SAvEvent model : eventList) {
                            int recordTime = model.timeDay.hour * 3600 +
                                    model.timeDay.minute * 60 + model.timeDay.second;
                            if (i >= recordTime &&
                                    i < recordTime + model.duration) {
                                selectedEvent = model;
                                selectedEvent.moveindex = i - recordTime;
                                sendSeekCmd();
                                findMatch = true;
                                break;
                            }
                        }
                        if (!findMatch) {
                            IoCtrl.showToast(RealAC.this, getString(R.string.live_time_no_record));
                        }
                    }
                }

            }
        });
    }
    /**
     * Builds the ruler's parts from the day's records and starts playing one: for today the latest
     * record, for other days the earliest. Cloud parts use secindex, device parts use each
     * record's time of day.
     */
    private void refreshTimeRuler() {
        List partList = new ArrayList<TimeRuleView.TimePart>();
        if (cloudMode) {
            AudioManager audioManager = (AudioManager) getSystemService("audio");
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_RINGTONE);
            }
            int size = allEvents.size();
            for (int i = 0; i < size; i++) {
                TimeRuleView.TimePart part = new TimeRuleView.TimePart();
                part.startTime = allEvents.get(i).secindex;
                part.endTime = (allEvents.get(i).secindex + allEvents.get(i).duration);
                part.eventType = allEvents.get(i).event;
                partList.add(part);
            }
            timeRuleView.setTimePartList(partList);
            if (size > 0) {
                // allEvents runs earliest first, so its last entry is the latest record.
                if (selectedDate.equals(DateUtil.today())) { //在当前日期
                    selectedEvent = allEvents.get(size - 1); //条形码的最右边
                } else { //不在当前日期
                    selectedEvent = allEvents.get(0);// 条形码最左边
                }
                playCloudRecord();
                currentPlayTime = selectedEvent.secindex;
                if (isLandscape) {
                    landscapeTimeText.setText(TimeRuleView
                            .formatTime(selectedEvent.secindex));
                } else {
                    rightTimeText.setText(TimeRuleView
                            .formatTime(selectedEvent.secindex));
                }
                timeRuleView.setCurrentTime(selectedEvent.secindex);
            }
            else {
                if (isLandscape) {
                    landscapeTimeText.setText(TimeRuleView.formatTime(0));
                } else {
                    rightTimeText.setText(TimeRuleView.formatTime(0));
                }
                timeRuleView.setCurrentTime(0);
            }
        } else {
            AudioManager audioManager = (AudioManager) getSystemService("audio");
            if (audioManager != null) {
                audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
            if (eventList.size() > 0) {
                for (int i = 0; i < eventList.size(); i++) {
                    TimeRuleView.TimePart part = new TimeRuleView.TimePart();
                    part.startTime = eventList.get(i).timeDay.hour * 3600 +
                            eventList.get(i).timeDay.minute * 60 +
                            eventList.get(i).timeDay.second;
                    part.endTime = (part.startTime + eventList.get(i).duration);
                    part.eventType = eventList.get(i).event;
                    partList.add(part);
                }
            }
            timeRuleView.setTimePartList(partList);
            if (this.eventList.size() > 0) {
                // eventList runs newest first, the reverse of allEvents, so index 0 is the latest
                // record here.
                if (selectedDate.equals(DateUtil.today())) { //在当前日期
                    selectedEvent = eventList.get(0); //条形码的最左边
                } else { //不在当前日期
                    selectedEvent = eventList.get(eventList.size() - 1);// 条形码最右边
                }
                sendSeekCmd();
                int recordTime = selectedEvent.timeDay.hour * 3600 +
                        selectedEvent.timeDay.minute * 60 + selectedEvent.timeDay.second;
                if (isLandscape) {
                    landscapeTimeText.setText(TimeRuleView.formatTime(recordTime));
                } else {
                    rightTimeText.setText(TimeRuleView.formatTime(recordTime));
                }
                timeRuleView.setCurrentTime(recordTime);
            } else {
                if (isLandscape) {
                    landscapeTimeText.setText(TimeRuleView.formatTime(0));
                } else {
                    rightTimeText.setText(TimeRuleView.formatTime(0));
                }
                timeRuleView.setCurrentTime(0);
            }
        }
    }

    /**
     * In landscape, back only returns to portrait. In portrait it stops playback or live
     * streaming, captures a last frame when connected (saved as thumbnail by saveSnapshot),
     * releases the decoder and closes; isSeeking blocks repeated presses. The pushflag path
     * without MainAC closes without capturing or stopping.
     */
    private void handleBackPress() {
        AudioManager audioManager = (AudioManager) getSystemService("audio");
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_RINGTONE);
        }
        if (fromMainPage && !MainAC.getAlive()) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (cameraMate != null && cameraMate.obsManager != null) {
                    cameraMate.obsManager.setListener((CloudArchiveManager.ArchiveListener) null);
                }
                isSeeking = true;
                if (cameraView != null) {
                    cameraView.releaseDecoder();
                }
                cameraView = null;
                finish();
            } else {
                setSystemUiVisible(true);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        } else {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (cameraMate != null && cameraMate.obsManager != null) {
                    cameraMate.obsManager.setListener((CloudArchiveManager.ArchiveListener) null);
                }
                if (isSeeking) {
                    return;
                }
                isSeeking = true;
                if (Integer.parseInt(playbackText.getTag().toString()) == 1) {
                    if (cloudMode) {
                        if (videoView.isPlaying()) {
                            videoView.pause();
                            videoView.stopPlayback();
                        }
                    } else {
                        showLiveView();
                    }
                } else {
                    finishRecording();
                }
                if (cameraView != null) {
                    if (cameraMate.online == CameraMate.DEV_CONNECTED) {
                        cameraView.captureBitmap();
                    }
                    cameraView.releaseDecoder();
                }
                finish();
            } else {
                setSystemUiVisible(true);
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }
        }
    }
    /**
     * Loading cover states: 0 loading, or an error when the network (cloud) or the camera (device)
     * is down; 1 no record; 2 playback ended.
     */
    private void updateLoadingStatus(int i) {
        switch (i) {
            case 0:
                if (cloudMode) {
                    if (ActivityChecker.isNetworkAvailable(this)) {
                        loadingGif.setImageResource(R.mipmap.live_loading_anni);
                        loadingText.setText(getString(R.string.live_loading_tip));
                    } else {
                        loadingGif.setImageResource(R.mipmap.live_loading_error);
                        loadingText.setText(getString(R.string.live_loading_cloud_net_err));
                    }
                } else {
                    if (cameraMate.online == CameraMate.DEV_CONNECTED) {
                        loadingGif.setImageResource(R.mipmap.live_loading_anni);
                        loadingText.setText(getString(R.string.live_loading_tip));
                    } else {
                        loadingGif.setImageResource(R.mipmap.live_loading_error);
                        loadingText.setText(getString(R.string.live_loading_dev_net_err));
                    }
                }
                break;
            case 1:
                loadingGif.setImageResource(R.mipmap.live_playback_no_record);
                loadingText.setText(getString(R.string.live_playback_no_record));
                break;
            case 2:
                loadingGif.setImageResource(R.mipmap.live_playback_end);
                loadingText.setText(getString(R.string.live_playback_end));
                break;
        }
    }
    /**
     * A tap closes the quality list and, in landscape only, slides the top bar and either the
     * ruler (playback) or the bottom menu and LED button (live) out of view, or back in when
     * already hidden.
     */
    private void animateBars() {
        if (Integer.parseInt(qualityText.getTag().toString()) == 1) {
            qualityText.setTag(0);
            changeQualityLayout.setVisibility(View.GONE);
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            float f3 = landscapeBar.getTranslationY();
            if (f3 == 0f) {
                ViewAnimator.INSTANCE.animateVertical(landscapeBar, false, true, 500, 500L);
                if (Integer.parseInt(playbackText.getTag().toString()) == 1) {
                    // Playback moves rulerLayout, while live view moves the bottom bar and,
                    // if shown, the LED image by bottomBarHeight.
                    ViewAnimator.INSTANCE.animateVertical(rulerLayout, false, false, 500, 500L);
                } else {
                    if (cameraMate.isLEDView) {
                        ViewAnimator.INSTANCE.animateVertical(ledImage, false, false, bottomBarHeight, 500L);
                    }
                    ViewAnimator.INSTANCE.animateVertical(bottomBar2, false, false, 500, 500L);
                }
            } else {
                ViewAnimator.INSTANCE.animateVertical(landscapeBar, true, true, 500, 500L);
                if (Integer.parseInt(playbackText.getTag().toString()) == 1) {
                    ViewAnimator.INSTANCE.animateVertical(rulerLayout, true, false, 500, 500L);
                } else {
                    if (cameraMate.isLEDView) {
                        ViewAnimator.INSTANCE.animateVertical(ledImage, true, false, bottomBarHeight, 500L);
                    }
                    ViewAnimator.INSTANCE.animateVertical(bottomBar2, true, false, 500, 500L);
                }
            }
        }
    }
    /**
     * Tags hold integers as text and are read before the relayout, so applyFlagStates can restore
     * the icons afterwards.
     */
    private Map<String, Integer> collectFlagStates() {
        Map hashMap = new HashMap();
        if (recordText != null) {
            hashMap.put("flg_recode", Integer.parseInt(recordText.getTag().toString()));
        }
        if (listenText != null) {
            hashMap.put("flg_listener", Integer.parseInt(listenText.getTag().toString()));
        }
        if (micButton != null) {
            hashMap.put("flg_speak", Integer.parseInt(micButton.getTag().toString()));
        }
        if (qualityText != null) {
            hashMap.put("flg_quality", Integer.parseInt(qualityText.getTag().toString()));
        }
        if (snapshotText != null) {
            hashMap.put("flg_snapshot", Integer.parseInt(snapshotText.getTag().toString()));
        }
        return hashMap;
    }
    /**
     * Tag meanings: listener 0 and speak 0 mean on, recode 1 means recording, snapshot 1 means a
     * capture is in progress.
     */
    private void applyFlagStates(Map<String, Integer> map) {
        if (map != null && map.size() > 0) {
            // Only restored in live view
            if (Integer.parseInt(playbackText.getTag().toString()) == 0) {
                if (map.get("flg_listener") == 0) {
                    ViewUtil.setIcon(this, listenText, R.mipmap.live_listen_clicked);
                } else {
                    ViewUtil.setIcon(this, listenText, R.mipmap.live_listen);
                }
                if (map.get("flg_recode") == 0) {//表示未录像状态
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        recordIcon.setImageResource(R.mipmap.md_bottom_record_yes);
                    } else {
                        ViewUtil.setIcon(this, recordLabel, R.mipmap.md_bottom_record_yes);
                    }
                } else {//开始录像
                    if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                        recordIcon.setImageResource(R.mipmap.md_bottom_stop);
                    } else {
                        ViewUtil.setIcon(this, recordLabel, R.mipmap.md_bottom_stop);
                    }
                }

                if (map.get("flg_speak") == 0) {
                    ViewUtil.setIcon(this, micButton, R.mipmap.live_mic_clicked);
                } else {
                    ViewUtil.setIcon(this, micButton, R.mipmap.live_mic);
                }
            }
            if (map.get("flg_snapshot") == 1) {
                ViewUtil.setIcon(this, snapshotText, R.mipmap.live_snapshot_clicked);
            } else {
                ViewUtil.setIcon(this, snapshotText, R.mipmap.live_snapshot);
            }
        }
    }
    /**
     * The result comes back to onActivityResult with request code 200.
     */
    private void openDaySelector() {
        //跳转选择日期界面
        Intent intent = new Intent(this, SelectDayActivity.class);
        intent.putExtra("flag", dataBuffer);
        intent.putExtra("_did", deviceId);
        intent.putExtra("ch", -1);
        intent.putExtra("selday", selectedDate);
        intent.putExtra("iscloudflag", cloudMode);
        intent.putExtra("type", 1);
        startActivityForResult(intent, 200);
    }
    /**
     * Sends command 1287 with the year and month of selectedDate; Calendar months start at 0,
     * hence the + 1. The reply arrives as 1288.
     */
    private void requestDayList() {
        if (isCameraReady(this, cameraMate)) {
            loadingDialog = new LoadingDialog(this,
                    (orientation == Configuration.ORIENTATION_PORTRAIT) ? 1 : 2,
                    getString(R.string.dialog_loading),
                    false, 30);
            loadingDialog.show();
            byte[] data = IoCtrl.MonthSearchReq.build(
                    1,
                    DateUtil.toCalendar(selectedDate).get(Calendar.YEAR),
                    DateUtil.toCalendar(selectedDate).get(Calendar.MONTH)+1, 0);
            CMD_Head head = new CMD_Head(deviceId, 0, 1287, data);
            camManager.sendCmd(head);
        }
    }
	/** 回放状态切换 */
	private void switchPlayback() {
		// Shared devices with access 1 may not view recordings.
		DebugLog.print("------\u56de\u653e\u5224\u65ad:device.isShareDevice>" + cameraMate.isShareDevice + ",device.access>" + cameraMate.access);
		if (cameraMate.isShareDevice && cameraMate.access == 1) {
			IoCtrl.showToast(this, getString(R.string.share_device_not_setting2)); // "权限不足"
			return;
		}
		// Cameras with ruler support, or with cloudstatus other than "-2", switch between live
		// view and playback on this screen; the rest open the event list screen.
		if (cameraMate.isRulerViewFlag || !cameraMate.cloudstatus.equals("-2")) {        						//  打开回看播放
			setSystemUiVisible(true);    //系统菜单可见
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			//垂直方向
			bottomBar.setClickable(false);
			fullScreenIcon.setImageResource(R.mipmap.md_bottom_full_no);
			ledImage.setVisibility(View.GONE);
			fullScreenLabel.setTextColor(getResources().getColor(R.color.gray50));
			recordIcon.setImageResource(R.mipmap.md_bottom_record_no);
			videoContainer.setVisibility(View.VISIBLE);

			switchLayout(0);

			// Live to playback: live streaming stops, the tag becomes 1, the controls switch to
			// playback, and today's month flags are requested to start the day's list.
			if (Integer.parseInt(playbackText.getTag().toString()) == 0) {//回看状态
				finishRecording();

				playbackText.setTag(1);
				playbackText.setText(getString(R.string.host00_live_view));//实时
				titleView.setMode(1);
				videoStateText.setText(getString(R.string.play_record_play_back));

				bottomBar2.setClickable(false);
				changeQualityLayout.setVisibility(View.GONE);
				cloudBar.setClickable(false);
				cloudBar.setVisibility(View.GONE);
				deviceBar.setClickable(false);
				deviceBar.setVisibility(View.GONE);

				fileLayout.setClickable(true);
				fileLayout.setVisibility(View.VISIBLE);
				cloudToolLayout.setVisibility(View.GONE);
				deleteLayout.setVisibility(View.GONE);

				cloudIcon.setVisibility(View.GONE);
				qualityLayout.setClickable(false);
				qualityIcon.setImageResource(R.mipmap.md_bottom_quality_no);
				recordIcon.setImageResource(R.mipmap.md_bottom_record_no);
				ViewUtil.setDrawableTop(this, fileLabel, R.mipmap.md_bottom_file_yes);

				showRulerGuide();
				deviceText.setBackground(getResources().getDrawable(R.drawable.shape_device_view_bg_press));
				cloudTab.setBackground(getResources().getDrawable(R.drawable.shape_cloud_view_bg));
				qualityText.setTextColor(getResources().getColor(R.color.gray50));
				micButton.setTextColor(getResources().getColor(R.color.gray_old));
				listenText.setTextColor(getResources().getColor(R.color.gray_old));
				recordText.setTextColor(getResources().getColor(R.color.gray50));
				fileLabel.setTextColor(getResources().getColor(R.color.ac_real_bottom_text_yes));
				playbackIcon.setImageResource(R.mipmap.md_bottom_real);

				playbackSpanLayout.setVisibility(View.VISIBLE);
				liveSpanLayout.setVisibility(View.GONE);

				// 开始时，日期设置成当天
				selectedDate = DateUtil.getToday();
				dateText.setText(selectedDate);
				requestDayList();
				initSubViews();
				speedText.setVisibility(View.GONE);
				currentPlayTime = 0;
				if (isLandscape) {
					landscapeTimeText.setText(TimeRuleView.formatTime(currentPlayTime));
				} else {
					rightTimeText.setText(TimeRuleView.formatTime(currentPlayTime));
				}
				timeRuleView.setCurrentTime(currentPlayTime);
			} else {
				// Playback to live: the cloud stream or device playback stops, the live stream
				// restarts behind a loading dialog, the records are cleared and the tag goes back
				// to 0.
				isPlaybackActive = false;
				AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
				am.setMode(AudioManager.MODE_IN_COMMUNICATION);
				if (selectedEvent != null) {
					if (cloudMode) {//是云录像
						cloudMode = false;// 退出云录像模式
						isLive = true;// 又变成实时中的模式
						playButton.setImageResource(R.mipmap.live_record_play);
						if (videoView.isPlaying()) {
							videoView.pause();
						}
						videoView.setVisibility(View.GONE);
						if (cameraMate.online == CameraMate.DEV_CONNECTED) {
							startLiveStream();
							loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getString(R.string.dialog_loading), false, 30);
							loadingDialog.show();
						}
					} else {
						if (cameraMate.online == CameraMate.DEV_CONNECTED) {
							loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getString(R.string.dialog_loading), false, 30);
							loadingDialog.show();
						}
						showLiveView();
					}
				} else {
					if (cloudMode) {
						cloudMode = false;
						// 又变成实时中的模式
						isLive = true;
						playButton.setImageResource(R.mipmap.live_record_play);
						//隐藏播放云录像
						videoView.setVisibility(View.GONE);
					}
					startLiveStream();
					if (cameraMate.online == CameraMate.DEV_CONNECTED) {
						loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getString(R.string.dialog_loading), false, 30);
						loadingDialog.show();
					}
				}
				if (eventList.size() > 0) {
					eventList.clear();
				}
				selectedEvent = null;
				playbackText.setTag(0);
				playbackText.setText(getString(R.string.play_record_play_back));
				playbackIcon.setImageResource(R.mipmap.md_bottom_playback_yes);
				videoStateText.setText(getString(R.string.host00_live_view));
				titleView.setMode(0);

				bottomBar2.setClickable(true);
				cloudBar.setClickable(true);
				cloudBar.setVisibility(View.VISIBLE);
				deviceBar.setClickable(true);
				deviceBar.setVisibility(View.VISIBLE);
				fileLayout.setVisibility(View.GONE);
				cloudToolLayout.setVisibility(View.GONE);
				deleteLayout.setVisibility(View.GONE);
				if (zoomScale > 1.00001f) {
					hintText.setVisibility(View.VISIBLE);
					hintText.setText(String.format("", zoomScale) + "");
				} else {
					hintText.setVisibility(View.GONE);
				}
				qualityLayout.setClickable(true);
				qualityIcon.setImageResource(R.mipmap.md_bottom_quality_yes);
				ViewUtil.setDrawableTop(this, micButton, R.mipmap.live_mic);
				ViewUtil.setDrawableTop(this, listenText, R.mipmap.live_listen);
				recordIcon.setImageResource(R.mipmap.md_bottom_record_yes);
				qualityText.setTextColor(getResources().getColor(R.color.md_bottom_text_yes));
				recordText.setTextColor(getResources().getColor(R.color.md_bottom_text_yes));
				micButton.setTextColor(getResources().getColor(R.color.red_old));
				listenText.setTextColor(getResources().getColor(R.color.red_old));

				playbackSpanLayout.setVisibility(View.GONE);
				liveSpanLayout.setVisibility(View.VISIBLE);

			}
		} else {
			if (isCameraReady(this, cameraMate)) {
				Bundle bundle = new Bundle();
				bundle.putString("_did", cameraMate.did);
				bundle.putString("hostName", cameraMate.name);
				bundle.putString("dev_type", cameraMate.dev_type);
				Intent intent = new Intent(this, EventList00Activity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		}
	}
	/** 云台控制 */
	private void controlPtz(int ptzDirection) {
		if (isCameraReady(this, cameraMate)) {
			camManager.controlPTZ(deviceId, ptzDirection);
		}
	}
	/** 切换视频清晰度 */
	private void setQuality(int quality) {
		if (isCameraReady(this, cameraMate)) {
			if (quality == currentQuality) {
				return;
			}
			loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getText(R.string.dialog_loading).toString(), true);
			loadingDialog.show();
			// 画面切换置标
			if (quality == 1) {
				qualityText.setText(getString(R.string.md_bottom_quality_hd));
				qualityLabel.setText(getString(R.string.md_bottom_quality_hd));
			} else {// 标清
				qualityText.setText(getString(R.string.md_bottom_quality));
				qualityLabel.setText(getString(R.string.md_bottom_quality));
			}
			currentQuality = quality;
			int tagListen = Integer.parseInt(listenText.getTag().toString());
			byte[] stopBuffer = IoCtrl.VideoStopReq.build(0);
			CMD_Head cmd1 = new CMD_Head(deviceId, 0, 3, stopBuffer);
			camManager.sendCmd(cmd1);
			camManager.readVideo(cameraMate.did, false, (byte) 0, (byte) 0);
			if (tagListen == 0) {
				byte[] unlisten = IoCtrl.UnlistenReq.build(0);
				CMD_Head cmd2 = new CMD_Head(deviceId, 0, 5, unlisten);
				camManager.sendCmd(cmd2);
				camManager.listen(deviceId, false);
			}
			handler.postDelayed(() -> sendVideoCmd(quality), 300);
		}
	}
	/**
	 * The quality is saved per camera under deviceId + "_quality". With listening on (tag 0) the
	 * request uses stream type 2 and audio is reopened; otherwise streamType is used.
	 */
	private void sendVideoCmd(int quality) {
		qualityText.setTag(0);
		changeQualityLayout.setVisibility(View.GONE);
		Prefs.putInt(deviceId + "_quality", currentQuality);
		if (Integer.parseInt(listenText.getTag().toString()) == 0) {
			byte[] quality1 = IoCtrl.VideoPlayReq.build((int) quality, 2, 0);
			camManager.sendCmd(new CMD_Head(deviceId, 0, 1, quality1));
			camManager.listen(deviceId, true);
		} else {
			byte[] quality2 = IoCtrl.VideoPlayReq.build((int) quality, streamType, 0);
			camManager.sendCmd(new CMD_Head(deviceId, 0, 1, quality2));
		}
		camManager.readVideo(cameraMate.did, true, (byte) 0, (byte) 0);
	}
	/** 切换监听 */
	private void toggleListen() {
		if (isCameraReady(this, cameraMate)) {
			int tagListen = Integer.parseInt(listenText.getTag().toString());
			Log.i("", "tag_listen:" + tagListen);
			if (tagListen == 0) {// 关闭监听
				listenText.setTag(1);
				ViewUtil.setDrawableTop(this, listenText, R.mipmap.live_listen);
				listenHint.setVisibility(View.GONE);
				if (isCameraReady(this, cameraMate)) {
					if (Integer.parseInt(recordText.getTag().toString()) == 0) {
						byte[] unlisten = IoCtrl.UnlistenReq.build(0);
						CMD_Head cmd = new CMD_Head(deviceId, 0, 5, unlisten);
						camManager.sendCmd(cmd);
					}
					camManager.listen(deviceId, false);
				}
			} else {
				listenText.setTag(0);
				ViewUtil.setDrawableTop(this, listenText, R.mipmap.live_listen_clicked);
				listenHint.setVisibility(View.VISIBLE);
				if (isCameraReady(this, cameraMate)) {
					if (Integer.parseInt(recordText.getTag().toString()) == 0) {
						byte[] listen = IoCtrl.ListenReq.build(0);
						CMD_Head cmd = new CMD_Head(deviceId, 0, 4, listen);
						camManager.sendCmd(cmd);
					}
					camManager.listen(deviceId, true);
				}
			}
		}

	}
	/** 停止说话 */
	private void stopSpeak() {
		// micButton's tag goes to 1 (off) and command 7 ends talk on the camera before local
		// sending stops.
		if (isCameraReady(this, cameraMate)) {
			micButton.setTag(1);
			ivSpeak.setVisibility(View.GONE);
			ViewUtil.setDrawableTop(this, micButton, R.mipmap.live_mic);
			byte[] speak = IoCtrl.UnspeakReq.build(0);
			CMD_Head cmd = new CMD_Head(deviceId, 0, 7, speak);
			camManager.sendCmd(cmd);
			camManager.speak(deviceId, false);
		}
	}
	/** 开始说话 */
	private void startTalk() {
		if (isCameraReady(this, cameraMate)) {

			if (ActivityCompat.checkSelfPermission(RealAC.this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 200);
				return;
			}
			ivSpeak.setVisibility(View.VISIBLE);
			micButton.setTag(0);
			ViewUtil.setDrawableTop(this, micButton, R.mipmap.live_mic_clicked);
			handler.post(() -> sendSpeakCmd());
		}
	}
	/** 发送说话指令 */
	private void sendSpeakCmd() {
		byte[] speech = IoCtrl.SpeakReq.build(0, audioCode, 320);
		CMD_Head cmd = new CMD_Head(deviceId, 0, 6, speech);
		camManager.sendCmd(cmd);
		camManager.speak(deviceId, true);
	}
	/** 切换画质列表 */
	private void toggleQualityPanel() {
		if (Integer.parseInt(qualityText.getTag().toString()) == 0) {
			qualityText.setTag(1);
			if (currentQuality == 1) {
				hdText.setTextColor(getResources().getColor(R.color.red_old));
				sdText.setTextColor(getResources().getColor(R.color.white));
			} else {
				hdText.setTextColor(getResources().getColor(R.color.white));
				sdText.setTextColor(getResources().getColor(R.color.red_old));
			}
			changeQualityLayout.setVisibility(View.VISIBLE);
			Animation animScaleShow = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_bottom_show);
			animScaleShow.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(android.view.animation.Animation arg0) {
					changeQualityLayout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(android.view.animation.Animation arg0) {

				}

				@Override
				public void onAnimationEnd(android.view.animation.Animation arg0) {

				}
			});
			changeQualityLayout.startAnimation(animScaleShow);
		} else {
			qualityText.setTag(0);
			Animation animScaleHidden = AnimationUtils.loadAnimation(this, R.anim.live_view_scale_bottom_hidden);
			animScaleHidden.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(android.view.animation.Animation arg0) {

				}

				@Override
				public void onAnimationRepeat(android.view.animation.Animation arg0) {

				}

				@Override
				public void onAnimationEnd(android.view.animation.Animation arg0) {
					changeQualityLayout.setVisibility(View.GONE);
				}
			});
			changeQualityLayout.startAnimation(animScaleHidden);
		}
	}
	/** 截图 */
	private void takeSnapshot() {
		IpCamManager.isheadflag = true;
		if (Integer.parseInt(snapshotText.getTag().toString()) == 0) {
			loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getText(R.string.live_snapshooting).toString(), true);
			loadingDialog.show();
			snapshotText.setTag(1);
			if (orientation == 1) {
				cameraView.captureBitmap();
				ViewUtil.setDrawableTop(this, snapshotText, R.mipmap.live_snapshot_clicked);
			} else {
				cameraView.captureBitmap();
				ViewUtil.setDrawableTop(this, snapshotText, R.mipmap.live_snapshot_clicked);
			}
		} else {
			snapshotText.setTag(0);
			ViewUtil.setDrawableTop(this, snapshotText, R.mipmap.live_snapshot);
		}
	}
    /**
     * The recording state is the tag on recordText, and the listen state is the tag on
     * listenText. Both tags must already hold an integer, or parsing throws. Tag 0 on
     * recordText starts a recording and any other value stops it.
     */
    private void toggleRecording() {
        // Starting needs storage and a positive video size, and the loading dialog stays until
        // onInitMp4Res. When listening is off, command 4 opens the audio stream for the recording
        // and command 5 closes it on stop.
        int isRecord = Integer.parseInt(recordText.getTag().toString());
        if (isCameraReady(this, cameraMate)) {
            String recordPath = ViewUtil.getRecordPath(this, deviceId);
            if (recordPath == null) {
                IoCtrl.toast(this, getText(R.string.insert_sdcare).toString());
                return;
            }
            ViewUtil.recordingFlag = true;
            cameraMate.path = recordPath;
            if (StrUtils.isBlank(cameraName)) {
                if (cameraMate != null) {
                    cameraName = cameraMate.name;
                }
            }
            cameraMate.filename = cameraName + "_" + new Date().getTime() + ".mp4";
            String filePath = recordPath + cameraMate.filename;
            if (isRecord == 0) {
                //点击开始录像
                if (filePath != null) {
                    // videoWidth and videoHeight must both be positive, or recording does not
                    // start.
                    if (videoWidth > 0) {
                        if (videoHeight > 0) {
                            camManager.startRecode(deviceId, true, filePath, videoWidth, videoHeight);
                            Log.i("CamLog", "startRecode:" + deviceId + "--path:" + filePath + "--videoWidth:" + videoWidth + "--videoHeight:" + videoHeight);
                            int orientationValue = (orientation == 1) ? 1 : 2;
                            loadingDialog = new LoadingDialog(this, orientationValue, getText(R.string.dialog_loading).toString(), true);
                            loadingDialog.show();
                        } else {
                            IoCtrl.toast(this, "视频的宽高有误");
                            return;
                        }

                    } else {
                        IoCtrl.toast(this, "视频的宽高有误");
                        return;
                    }
                }
                recordText.setTag(1);
                if (orientation == 1) {
                    recordIcon.setImageResource(R.mipmap.md_bottom_stop);
                } else {
                    ViewUtil.setIcon(this, recordLabel, R.mipmap.md_bottom_stop);
                }
                final int tag_listen = Integer.parseInt(listenText.getTag().toString());
                Log.i("CamLog", "tag_listen:" + tag_listen);
                if (tag_listen == 1) {
                    byte[] commandData = IoCtrl.recordOn.buildCmd(0);
                    CMD_Head audio = new CMD_Head(deviceId, 0, 4, commandData);
                    camManager.sendCmd(audio);
                }
            } else {
                //点击停止录像
                recordText.setTag(0);
                if (orientation == 1) {
                    recordIcon.setImageResource(R.mipmap.md_bottom_record_yes);
                } else {
                    ViewUtil.setIcon(this, recordLabel, R.mipmap.md_bottom_record_yes);
                }
                final int tag_listen = Integer.parseInt(listenText.getTag().toString());
                Log.i("CamLog", "tag_listen:" + tag_listen);
                if (tag_listen == 1) {
                    byte[] commandData = IoCtrl.recordOff.buildCmd(0);
                    CMD_Head audio = new CMD_Head(deviceId, 0, 5, commandData);
                    camManager.sendCmd(audio);
                }
                // A recording shorter than 2 seconds is closed after a 2000 ms delay behind a
                // loading dialog; longer ones close at once.
                if (elapsedSeconds < 2) {
                    //延迟处理
                    int orientationValue = (orientation == 1) ? 1 : 2;
                    loadingDialog = new LoadingDialog(this, orientationValue, getText(R.string.dialog_loading).toString(), true);
                    loadingDialog.show();

                    handler.postDelayed(() -> {
                        saveRecording(filePath);
                    }, 2000);
                } else {
                    camManager.startRecode(deviceId, false, filePath, 0, 0);
                    recordTimeLayout.setVisibility(View.GONE);
                    handler.removeCallbacks(timerRunnable);
                    logBuffer.setLength(0);
                    elapsedSeconds = 0;
                    IoCtrl.toast(this, getString(R.string.save_success));
                    EventBusHolder.get(this).post(new Opera.SaveResult(1));//保存成功
                }
            }
        }
    }
    private void saveRecording(String filePath) {
        // 1. 先关闭 loadingDialog
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
            updateSystemUi();
        }

        // 2. 停止录像
        camManager.startRecode(deviceId, false, filePath, 0, 0);
        recordTimeLayout.setVisibility(View.GONE);
        handler.removeCallbacks(timerRunnable);
        logBuffer.setLength(0);
        elapsedSeconds = 0;
        IoCtrl.toast(this, getString(R.string.save_success));
        EventBusHolder.get(this).post(new Opera.SaveResult(1));
    }
    /**
     * 24-byte little-endian play command: channel at 0, cmd at 4, param at 8, utcTime from 12,
     * play type at 20, the rest zero. utcTime bytes beyond 8 are overwritten by the play type, and
     * more than 12 makes put throw BufferOverflowException. Example: cmd 0x10 with param 30 is the
     * seek to 30 seconds.
     */
    private byte[] buildPlayCmd(int channel, int cmd, int param, byte[] utcTime, byte playType) {
        ByteBuffer buf = ByteBuffer.allocate(24);
        buf.order(ByteOrder.LITTLE_ENDIAN);
        buf.putInt(channel);    // ch
        buf.putInt(cmd);        // cmd
        buf.putInt(param);      // param
        buf.put(utcTime);       // utctime
        buf.position(20);
        buf.put(playType);      // play type
        buf.position(0);

        byte[] payload = new byte[buf.remaining()];
        buf.get(payload);
        return payload;
    }
    /**
     * Play control: command 0x31A (794) with cmd 0 and play type 1 for event type 1, 2 for others.
     * The reply comes back as 795.
     */
    private void sendPlayControlCmd() {
        if (isCameraReady(this, cameraMate)) {
            byte playControl = (selectedEvent.event != 1) ? (byte) (0x2) : (byte) (1);
            byte[] commandData = buildPlayCmd(cameraMate.ch, 0, 0, selectedEvent.utctime, playControl);

            CMD_Head playCmd = new CMD_Head(deviceId, 0, 0x31A, commandData);
            camManager.sendCmd(playCmd);
        }
    }
    /**
     * Seek: cmd 0x10 with moveindex seconds as param, then playback frames start being read.
     */
    private void sendSeekCmd() {
        if (isCameraReady(this, cameraMate)) {
            byte playControl = (selectedEvent.event == 1) ? (byte) (1) : (byte) (0x2);
            byte[] commandData = buildPlayCmd(cameraMate.ch, 0x10, selectedEvent.moveindex, selectedEvent.utctime, playControl);
            CMD_Head playCmd = new CMD_Head(deviceId, 0, 0x31a, commandData);
            camManager.sendCmd(playCmd);
            camManager.readPlaybackVideo(cameraMate.did, true, 0);
        }
    }
    /**
     * Runs on a worker thread. listCloudKeys returns the day's playlist texts; a non-empty result
     * is read as six entries, mapped in order to channels 1 to 6.
     */
    private void loadCloudRecords() {//6个通道数据
        ArrayList<String> cloudSecRecords = cameraMate.obsManager.listCloudKeys(DateUtil.getYear(selectedDate), DateUtil.getMonth(selectedDate), DateUtil.getDay(selectedDate));
        if (cloudSecRecords.size() > 0) {
            dayMorningEvents = parseM3u8Events(cloudSecRecords.get(0), 1);
            dayAfternoonEvents = parseM3u8Events(cloudSecRecords.get(1), 2);
            eventsChannel3 = parseM3u8Events(cloudSecRecords.get(2), 3);
            deviceEvents = parseM3u8Events(cloudSecRecords.get(3), 4);
            cloudEvents = parseM3u8Events(cloudSecRecords.get(4), 5);
            eventsChannel6 = parseM3u8Events(cloudSecRecords.get(5), 6);
            buildCloudUrls(true);
        }
    }
    /**
     * Signed URLs are made only for channels with records. Channels 1, 3 and 5 use the playlist in
     * folder 00, and 2, 4 and 6 the one in folder 12, each pair in its own bucket. Path example:
     * year Y, month 3, day 7 gives did/userId/Y03/07/00/PLAY000000.m3u8.
     */
    private void buildCloudUrls(boolean isShow) {
        int mYear = DateUtil.getYear(selectedDate);//年
        int mMonth = DateUtil.getMonth(selectedDate);//月
        int mDay = DateUtil.getDay(selectedDate);//日
        // A：上午 AM
        if (dayMorningEvents.size() > 0) {
            String cloudObsPath = String.format("%s/%s/%d%02d/%02d/00/PLAY000000.m3u8", cameraMate.did, OWN.own().getUserID(), mYear, mMonth, mDay);
            String daymorningAvUrl = cameraMate.obsManager.createSignedUrl("zhongsuo-3day-bucket", cloudObsPath);
            dateStringA = daymorningAvUrl;
        }
        // B：下午 PM
        if (dayAfternoonEvents.size() > 0) {
            String cloudObsPath = String.format("%s/%s/%d%02d/%02d/12/PLAY120000.m3u8", cameraMate.did, OWN.own().getUserID(), mYear, mMonth, mDay);
            String afternoonAvUrl = cameraMate.obsManager.createSignedUrl("zhongsuo-3day-bucket", cloudObsPath);
            dateStringB = afternoonAvUrl;
        }
        // C：上午 AM
        if (eventsChannel3.size() > 0) {
            String cloudObsPath = String.format("%s/%s/%d%02d/%02d/00/PLAY000000.m3u8", cameraMate.did, OWN.own().getUserID(), mYear, mMonth, mDay);
            String daymorningAvUrl = cameraMate.obsManager.createSignedUrl("zhongsuo-seven-bucket", cloudObsPath);
            dateStringC = daymorningAvUrl;
        }
        // D：下午 PM
        if (deviceEvents.size() > 0) {
            String cloudObsPath = String.format("%s/%s/%d%02d/%02d/12/PLAY120000.m3u8", cameraMate.did, OWN.own().getUserID(), mYear, mMonth, mDay);
            String daymorningAvUrl = cameraMate.obsManager.createSignedUrl("zhongsuo-seven-bucket", cloudObsPath);
            dateStringD = daymorningAvUrl;
        }

        // E：上午 AM
        if (cloudEvents.size() > 0) {
            String cloudObsPath = String.format("%s/%s/%d%02d/%02d/00/PLAY000000.m3u8", cameraMate.did, OWN.own().getUserID(), mYear, mMonth, mDay);
            String daymorningAvUrl = cameraMate.obsManager.createSignedUrl("zhongsuo-month-bucket", cloudObsPath);
            dateStringE = daymorningAvUrl;
        }
        // F：下午 PM
        if (eventsChannel6.size() > 0) {
            String cloudObsPath = String.format("%s/%s/%d%02d/%02d/12/PLAY120000.m3u8", cameraMate.did, OWN.own().getUserID(), mYear, mMonth, mDay);
            String afternoonAvUrl = cameraMate.obsManager.createSignedUrl("zhongsuo-month-bucket", cloudObsPath);
            dateStringF = afternoonAvUrl;
        }
        Log.i("CamLog", "daymorningAvUrl:" + dateStringA);
        Log.i("CamLog", "dayafternoonAvUrl:" + dateStringB);
        Log.i("CamLog", "weekmorningAvUrl:" + dateStringC);
        Log.i("CamLog", "weekafternoonAvUrl:" + dateStringD);
        Log.i("CamLog", "monthmorningAvUrl:" + dateStringE);
        Log.i("CamLog", "monthafternoonAvUrl:" + dateStringF);
        // 合并并排序
        allEvents.clear();
        // Merged in channel order, then sorted by secindex so records from all playlists
        // interleave by time of day.
        if (dayMorningEvents.size() > 0) {
            allEvents.addAll(dayMorningEvents);
        }
        Log.i("CamLog", "refreshcloudlist 22222 AllCloudList size:" + allEvents.size());
        if (dayAfternoonEvents.size() > 0) {
            allEvents.addAll(dayAfternoonEvents);
        }
        if (eventsChannel3.size() > 0) {
            allEvents.addAll(eventsChannel3);
        }
        if (deviceEvents.size() > 0) {
            allEvents.addAll(deviceEvents);
        }
        if (cloudEvents.size() > 0) {
            allEvents.addAll(cloudEvents);
        }
        if (eventsChannel6.size() > 0) {
            allEvents.addAll(eventsChannel6);
        }
        if (allEvents.size() > 1) {
            Collections.sort(allEvents, new SecIndexComparator());
        }
        // 回到主线程刷新 UI
        runOnUiThread(() -> refreshCloudList(isShow));

    }
    /**
     * With records, isShow false briefly sets isLive so initCloudControls redraws the ruler and
     * starts playback even while a record plays. Without records the cover shows "no record" and
     * the playback state resets.
     */
    private void refreshCloudList(boolean isShow) {
        if (allEvents.size() > 0) {
            if (isShow) {
                initSubViews();
            } else {
                isLive = true;
                initSubViews();
                isLive = false;
            }
        } else {
            if (loadingDialog != null && loadingDialog.isShowing()) {
                loadingDialog.dismiss();
                loadingDialog = null;
                updateSystemUi();
            }
            initSubViews();
            if (isLandscape) {
                landscapeTimeText.setText(TimeRuleView.formatTime(0));
            } else {
                rightTimeText.setText(TimeRuleView.formatTime(0));
            }
            timeRuleView.setCurrentTime(0);
            IoCtrl.toast(this, getString(R.string.live_day_no_record));
            updateLoadingStatus(1);
            isLive = true;
            isPlaybackActive = false;
            playButton.setImageResource(R.mipmap.live_record_play);
        }
    }
    /**
     * Each line containing "ts" is a segment. Its duration comes from characters 8-9 of the line
     * before; for "#EXTINF:10.0," that is 10. playtime adds up the earlier durations: durations
     * 10, 10, 8 give playtimes 0, 10, 20. A text of 5 lines or fewer gives no records.
     */
    private ArrayList parseM3u8Events(String string, int channel) {
        // ① 把一整段文本拆成行
        String[] tsarr = string.split("\n");
        ArrayList<SAvEvent> events = new ArrayList<>();
        Log.i("CamLog", "initcloudlistform3u8 tsarr:" + tsarr.length + "channel:" + channel);
        if (tsarr.length > 5) {
            // 遍历所有行，只处理含 ts 的行
            for (int i = 0; i < tsarr.length; i++) {

                String tstring = tsarr[i];
                if (tstring.contains("ts")) {
                    // 首字符为类型，随后依次为时、分、秒
                    String videotype = tstring.substring(0, 1);
                    String str_hour = tstring.substring(1, 3);
                    String str_minute = tstring.substring(3, 5);
                    String str_sec = tstring.substring(5, 7);
                    int secIndex = Integer.parseInt(str_hour) * 60 * 60 +
                            Integer.parseInt(str_minute) * 60 +
                            Integer.parseInt(str_sec);
                    SAvEvent saEvent = new SAvEvent(channel, Integer.parseInt(videotype), secIndex, 10, 0);
                    events.add(saEvent);
                    try {
                        if (events.size() > 1) {
                            SAvEvent saEvent2 = events.get(events.size() - 2);
                            saEvent.duration = Integer.parseInt(tsarr[i - 1].substring(8, 10));
                            saEvent.playtime = saEvent2.playtime + saEvent2.duration;
                        } else {
                            saEvent.duration = Integer.parseInt(tsarr[i - 1].substring(8, 10));
                            saEvent.playtime = 0;
                        }


                    } catch (Exception e) {
                        // A failed duration parse keeps the record with the values given to the
                        // constructor and moves to the next line.
                        continue;
                    }
                }
            }
        }
        return events;
    }
    /**
     * Opens the playlist of the selected record's channel and seeks to playtime + moveindex
     * seconds: playtime 240 and moveindex 5 start at 245000 ms. A missing URL returns without
     * playing.
     */
    private void playCloudRecord() {
        String playUrl = "";
        switch (selectedEvent.channel) {
            case 1:
                playUrl = dateStringA;
                break;
            case 2:
                playUrl = dateStringB;
                break;
            case 3:
                playUrl = dateStringC;
                break;
            case 4:
                playUrl = dateStringD;
                break;
            case 5:
                playUrl = dateStringE;
                break;
            case 6:
                playUrl = dateStringF;
                break;
        }
        Log.i("CamLog", "playAvUrl:" + playUrl);
        DebugLog.log("------playUrl：" + playUrl);
        if (playUrl == null || playUrl.length() == 0) {
            return;
        }
        Uri playuri = Uri.parse(playUrl);
        videoView.setOnPreparedListener(mp -> onPrepared(mp));
        videoView.setOnCompletionListener(mp -> onCompletion(mp));
        videoView.setOnErrorListener((mp, what, extra) -> onError(mp, what, extra));
        videoView.setVideoURI(playuri);
        int playindex = 0;
        switch (selectedEvent.channel) {
            case 1:
                playindex = dayMorningEvents.indexOf(selectedEvent);
                break;
            case 2:
                playindex = dayAfternoonEvents.indexOf(selectedEvent);
                break;
            case 3:
                playindex = eventsChannel3.indexOf(selectedEvent);
                break;
            case 4:
                playindex = deviceEvents.indexOf(selectedEvent);
                break;
            case 5:
                playindex = cloudEvents.indexOf(selectedEvent);
                break;
            case 6:
                playindex = eventsChannel6.indexOf(selectedEvent);
                break;
        }
        Log.i("CamLog", "AllCloudList.size:" + allEvents.size() + "--playindex:" + playindex + "--playtime:" + selectedEvent.playtime + "moveindex:" + selectedEvent.moveindex);
        int progs = (selectedEvent.playtime + selectedEvent.moveindex) * 1000;
        videoView.seekTo(progs);
        videoView.start();
    }
    /**
     * Playback has started: the live cover hides, the pause icon shows, and the 200 ms
     * playbackTicker begins.
     */
    private void onPrepared(MediaPlayer mp) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
            updateSystemUi();
        }
        if (selectedEvent != null) {
            videoContainer.setVisibility(View.GONE);
            // 更新回放状态
            isLive = false;
            isPlaybackActive = true;
            playButton.setImageResource(R.mipmap.live_record_pause);
            if (cloudMode) {
                fullScreenIcon.setImageResource(R.mipmap.md_bottom_full_yes);
                fullScreenLabel.setTextColor(getResources().getColor(R.color.md_bottom_text_yes));
                bottomBar.setClickable(true);
            }
            handler.post(playbackTicker);
            Log.i("CamLog", "file toal duration:" + videoView.getDuration());
        }
    }
    /**
     * At the end of a playlist the next record of allEvents plays, which may open another
     * channel's playlist; after the last record the cover shows playback ended.
     */
    private void onCompletion(MediaPlayer mp) {
        if (allEvents.size() > 0 && selectedEvent != null) {
            if (selectedEvent.equals(allEvents.get(allEvents.size() - 1))) {
                IoCtrl.toast(this, getString(R.string.play_record_play_finished));
                updateLoadingStatus(2);//回看结束
                selectedEvent = null;
                isLive = true;
                isPlaybackActive = false;
                playButton.setImageResource(R.mipmap.live_record_play);
            } else {
                int indext = allEvents.indexOf(selectedEvent) + 1;
                if (indext <= allEvents.size()) {
                    selectedEvent = allEvents.get(indext);
                    Log.i("CamLog", "切换文件时间:" + selectedEvent.secindex + "--movetime:" + selectedEvent.moveindex + "--channel:" + selectedEvent.channel + "--playtime:" + selectedEvent.playtime);
                    playCloudRecord();
                } else {
                    IoCtrl.toast(this, getString(R.string.play_record_play_finished));
                    updateLoadingStatus(2);//回看结束
                    selectedEvent = null;
                    isLive = true;
                    isPlaybackActive = false;
                    playButton.setImageResource(R.mipmap.live_record_play);
                }
            }
        }
    }
    /**
     * Returning true marks the error as handled, so the completion listener is not called
     * afterwards. The player is reset and a file error message shows.
     */
    private boolean onError(MediaPlayer mp, int what, int extra) {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
            updateSystemUi();
        }
        if (what == 100) {
            DebugLog.log("--Url error:网络服务错误");
        } else if (what == 1) {
            if (extra == -1004) {
                DebugLog.log("--Url error:网络文件错误");
            } else if (extra == -110) {
                DebugLog.log("--Url error:网络超时");
            } else if (extra == -1007) {
                DebugLog.log("--Url error:未知错误");
            } else if (extra == -1010) {
                DebugLog.log("--Url error:设备不支持");
            }
        }
        DebugLog.log("--Url error what:" + what + ",extra:" + extra);
        Log.i("CamLog", " --Url videoview OnError:" + what);
        IoCtrl.toast(this, getString(R.string.play_record_file_error));
        mp.reset();
        return true; // return true 表示“我已处理错误”
    }

    private void openCloudSelect() {
        Intent intent = new Intent(this, CloudSelectActivity.class);
        intent.putExtra("did", cameraMate.did);
        startActivityForResult(intent, 99);
    }    /*设备未连接,则忽略播放*/

    /**
     * Live start uses the current quality code with 15 frames, bitrate 256 and mipmap 1, and only
     * when connected.
     */
    private void startLiveStream() {
        if (isCameraReady(this, cameraMate)) {
            sendLiveStartRequest(currentQuality, frameRate, (byte) 0, 15, 256, 1);
        }
    }    /*开启视频流*/

    /**
     * Sets frame and bit rates on the manager, then sends command 1 built from the quality code,
     * streamType and mode.
     */
    private void sendLiveStartRequest(int channel, byte subType, byte mode, int frames, int bitrate, int mipmap) {
        camManager.setCamFpsBps(deviceId, frames, bitrate, mipmap, mode, channel);
        byte[] cmdContent = IoCtrl.LiveStartReq.build(channel, streamType, mode);
        CMD_Head head = new CMD_Head(deviceId, 0, 1, cmdContent);
        camManager.sendCmd(head);
        Log.i("BelsaTo", "IOCTRL_TYPE_LIVE_START_REQ quality:" + channel);
    }
    /**
     * Stops device playback: command 794 with cmd 1, then reading of playback frames and audio
     * stops and the decoder is released. The 795 stop reply restarts live video only in live view
     * and when isRecording is false.
     */
    private void showLiveView() {
        isLive = true;
        if (playButton != null) {
            playButton.setImageResource(R.mipmap.live_record_play);
        }
        if (cameraMate.online == CameraMate.DEV_CONNECTED && selectedEvent != null) {
            int isrefush = selectedEvent.event == 1 ? 1 : 2;
            byte[] cmdContent = buildPlayCmd(cameraMate.ch, 1, 0, selectedEvent.utctime, (byte) isrefush);
            CMD_Head head = new CMD_Head(deviceId, 0, 794, cmdContent);
            camManager.sendCmd(head);
        }
        camManager.readPlaybackVideo(cameraMate.did, false, 0);
        camManager.listen(cameraMate.did, false);
        if (cameraView != null) {
            cameraView.releaseDecoder();
        }
    }
    /*停止实时流、监听、对讲和录像*/
    private void finishRecording() {
        camManager.readVideo(cameraMate.did, false, (byte) 0, (byte) 0);
        if (cameraMate.online == CameraMate.DEV_CONNECTED) {
            byte[] cmdContent = IoCtrl.StreamStopReq.build(0);
            CMD_Head head = new CMD_Head(deviceId, 0, 3, cmdContent);
            camManager.sendCmd(head);
        }
        // The view tags hold state as integer strings and must be set before this runs. For
        // recordText, 1 means recording. For listenText and micButton, 0 means listening or talking
        // is on.
        int recordOpen = Integer.parseInt(recordText.getTag().toString());
        int listensOpen = Integer.parseInt(listenText.getTag().toString());
        if (listensOpen == 0) {
            listenText.setTag(1);
            ViewUtil.setIcon(this, listenText, R.mipmap.live_listen);
            listenHint.setVisibility(View.GONE);
            if (isCameraReady(this, cameraMate)) {
                byte[] listenContent = IoCtrl.ListenStopReq.build(0);
                CMD_Head listen = new CMD_Head(deviceId, 0, 5, listenContent);
                camManager.sendCmd(listen);
                camManager.listen(deviceId, false);
            }
        }
        int speakOpen = Integer.parseInt(micButton.getTag().toString());
        if (speakOpen == 0) {
            micButton.setTag(1);
            ViewUtil.setIcon(this, micButton, R.mipmap.live_mic);
            ivSpeak.setVisibility(View.GONE);
            if (isCameraReady(this, cameraMate)) {
                byte[] speakContent = IoCtrl.SpeakStopReq.build(0);
                CMD_Head speak = new CMD_Head(deviceId, 0, 7, speakContent);
                camManager.sendCmd(speak);
            }
            camManager.speak(deviceId, false);
        }
        /*记录录制状态*/
        if (recordOpen == 1) {
            // Recording opened the audio stream itself when listening was off, so it is closed
            // here with command 5.
            if (listensOpen == 1) {
                byte[] listenContent = IoCtrl.RecordAudioStopReq.build(0);
                CMD_Head listen = new CMD_Head(deviceId, 0, 5, listenContent);
                camManager.sendCmd(listen);
            }
            recordText.setTag(0);
            if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT) {
                recordIcon.setImageResource(R.mipmap.md_bottom_record_yes);
            } else {
                ViewUtil.setIcon(this, recordLabel, R.mipmap.md_bottom_record_yes);
            }
            String filePath = ViewUtil.getRecordPath(this, deviceId);
            camManager.startRecode(deviceId, false, filePath, 0, 0);
            recordTimeLayout.setVisibility(View.GONE);
            handler.removeCallbacks(timerRunnable);
            {/*清除数据*/
                logBuffer.setLength(0);
                elapsedSeconds = 0;
            }
            IoCtrl.showToast(this, getString(R.string.save_success));
            {/*刷新图片录像*/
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
            if (selectedDate != null && selectedDate.length() > 0) {
                if (DateUtil.getDay(selectedDate) == dayIndex) {
                    DateUtil.currentDate();
                    calendar = Calendar.getInstance();
                    calendar.set(DateUtil.getYear(selectedDate), DateUtil.getMonth(selectedDate) - 1, dayIndex, 23, 59, 59);
                    Log.i("BelsaTo", "searchpageindex:" + this.dayIndex + "startTime:" + calendar.getTime() + "=" + (calendar.getTimeInMillis() - this.dayIndex * bufferSize * 3600 * 1000) + "-->" + (calendar.getTimeInMillis() - (this.dayIndex * bufferSize - 3) * 3600 * 1000));
                    byte[] cmd = AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseConent(cameraMate.ch, calendar.getTimeInMillis() - this.dayIndex * bufferSize * 3600 * 1000 + 1000L,/*UTC时间*/
                            calendar.getTimeInMillis() - (this.dayIndex * bufferSize - 4) * 3600 * 1000,/*UTC时间*/
                            (byte) 0, (byte) 0);
                    CMD_Head head = new CMD_Head(deviceId, 0, 792, cmd);
                    camManager.sendCmd(head);
                } else {
                    calendar = Calendar.getInstance();
                    calendar.set(DateUtil.getYear(selectedDate), DateUtil.getMonth(selectedDate) - 1, dayIndex, 23, 59, 59);
                    Log.i("BelsaTo", "searchpageindex:" + this.dayIndex + "startTime:" + calendar.getTime() + "=" + (calendar.getTimeInMillis() - this.dayIndex * bufferSize * 3600 * 1000) + "-->" + (calendar.getTimeInMillis() - (this.dayIndex * bufferSize - 3) * 3600 * 1000));
                    byte[] cmd = AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseConent(cameraMate.ch, calendar.getTimeInMillis() - this.dayIndex * bufferSize * 3600 * 1000 + 1000L,/*UTC时间*/
                            calendar.getTimeInMillis() - (this.dayIndex * bufferSize - 4) * 3600 * 1000,/*UTC时间*/
                            (byte) 0, (byte) 0);
                    CMD_Head head = new CMD_Head(deviceId, 0, 792, cmd);
                    camManager.sendCmd(head);
                }
            }
        }
    }
    /*查询日内所有事件*/
    public void queryEventsFromDay(int apageindex) {
        // Sets dayIndex to 1 and asks for the whole day, from 23:59:59 minus 24 h plus 1 s, that
        // is 00:00:00, to 23:59:59. Both branches send the same request, and the reply arrives as
        // 793.
        if (isCameraReady(this, cameraMate)) {
            // selectedDate must be non-null here, because this method has no null or empty check.
            if (selectedDate.equals(DateUtil.today())) {
                DateUtil.currentDate();
                this.dayIndex = 1;
                calendar = Calendar.getInstance();
                calendar.set(DateUtil.getYear(selectedDate), DateUtil.getMonth(selectedDate) - 1, apageindex, 23, 59, 59);
                Log.i("BelsaTo", "searchpageindex:" + this.dayIndex + "startTime:" + calendar.getTime() + "=" + (calendar.getTimeInMillis() - this.dayIndex * bufferSize * 3600 * 1000) + "-->" + (calendar.getTimeInMillis() - (this.dayIndex * bufferSize - 3) * 3600 * 1000));
                byte[] cmd = AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseConent(cameraMate.ch, calendar.getTimeInMillis() - this.dayIndex * bufferSize * 3600 * 1000 + 1000L,/*UTC时间*/
                        calendar.getTimeInMillis() - (this.dayIndex * bufferSize - bufferSize) * 3600 * 1000,/*UTC时间*/
                        (byte) 0, (byte) 0);
                CMD_Head head = new CMD_Head(deviceId, 0, 792, cmd);
                camManager.sendCmd(head);
            } else {/*非同一天索引*/
                this.dayIndex = 1;
                calendar = Calendar.getInstance();
                calendar.set(DateUtil.getYear(selectedDate), DateUtil.getMonth(selectedDate) - 1, apageindex, 23, 59, 59);
                Log.i("BelsaTo", "searchpageindex:" + this.dayIndex + "startTime:" + calendar.getTime() + "=" + (calendar.getTimeInMillis() - this.dayIndex * bufferSize * 3600 * 1000) + "-->" + (calendar.getTimeInMillis() - (this.dayIndex * bufferSize - 3) * 3600 * 1000));
                byte[] cmd = AVIOCTRLDEFs.SMsgAVIoctrlListEventReq.parseConent(cameraMate.ch, calendar.getTimeInMillis() - this.dayIndex * bufferSize * 3600 * 1000 + 1000L,/*UTC时间*/
                        calendar.getTimeInMillis() - (this.dayIndex * bufferSize - bufferSize) * 3600 * 1000,/*UTC时间*/
                        (byte) 0, (byte) 0);
                CMD_Head head = new CMD_Head(deviceId, 0, 792, cmd);
                camManager.sendCmd(head);
            }
        }
    }
    /**
     * Shown until the preference isfirstopenlive reads "1"; the dialog is placed below the title
     * and video area.
     */
    private void showPlaybackGuide() {
        if (!"1".equals(Prefs.getString5("isfirstopenlive")) && !isDestroyed()) {
            setSystemUiVisible(true);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            new GuidePlaybackDialog(this, titleView.getHeight() + cameraLayout.getHeight());
        }
    }
    /**
     * Shown until the preference isfirstopentimeruler reads "1", placed from the bottom menu and
     * control area heights.
     */
    private void showRulerGuide() {
        if (!"1".equals(Prefs.getString5("isfirstopentimeruler")) && !isDestroyed()) {
            setSystemUiVisible(true);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            new GuideRulerDialog(this, bottomBar2.getHeight() + controlLayout.getHeight() / 2);
        }
    }
    /*设备准备就绪*/
    public boolean isCameraReady(Context context, CameraMate cameraMate) {
        if (cameraMate.online == CameraMate.DEV_CONNECTED) {
            return true;
        }
        if (cameraMate.online == CameraMate.DEV_CONNECTING) {
            IoCtrl.showToast(context, context.getString(R.string.connstus_connecting));
        } else if (cameraMate.online == CameraMate.DEV_PWD_WRONG) {
            final PasswordDialog dialog = new PasswordDialog();
            dialog.show(context, getString(R.string.host_input_correct_pwd), getString(R.string.cancel), getString(R.string.ok),
                    view -> cancelPasswordDialog(dialog, view),
                    view -> confirmPassword(dialog, cameraMate, view));
        } else if (cameraMate.online == CameraMate.DEV_DISCONNECT) {
            IoCtrl.showToast(context, context.getString(R.string.connstus_disconnect));
        }
        return false;
    }
    private static void cancelPasswordDialog(PasswordDialog dialog, View v) {
        dialog.dismiss();
    }
    /**
     * Stores the typed password and reconnects with it.
     */
    private void confirmPassword(PasswordDialog dialog, CameraMate cameraMate, View view) {
        dialog.dismiss();
        cameraMate.online = CameraMate.DEV_CONNECTING;
        cameraMate.pw = dialog.getPassword();
        camManager.connect(cameraMate.did, cameraMate.pw);
    }
    /**
     * One receiver serves both wired and Bluetooth headset broadcasts.
     */
    private void registerHeadsetReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_HEADSET_PLUG);
        IntentFilter btfilter = new IntentFilter();
        btfilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
        this.registerReceiver(headsetReceiver, filter);
        this.registerReceiver(headsetReceiver, btfilter);
    }
    /**
     * Empties every cloud list and drops the signed URLs and the selected record, so a new day
     * starts from nothing.
     */
    private void clearPlaybackData() {
        allEvents.clear();
        dayMorningEvents.clear();
        dayAfternoonEvents.clear();
        eventsChannel3.clear();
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
    /**
     * true stops the current record and clears the cloud data while staying in playback; false
     * ends playback entirely: live state, no record, portrait, player stopped, device list
     * cleared.
     */
    private void switchPlaybackMode(boolean toPlayback) {
        AudioManager am = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (toPlayback) {
            if (am != null) {
                am.setMode(AudioManager.MODE_RINGTONE);
            }
            if (selectedEvent != null) {
                isPlaybackActive = false;
                showLiveView();
            }
            updateLoadingStatus(0);
            clearPlaybackData();
        } else {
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
            if (videoView.isPlaying()) {
                videoView.pause();
                videoView.stopPlayback();
            }
            updateLoadingStatus(0);
            releasePlayer();
            eventList.clear();
            initSubViews();
        }
    }    /*切换为全屏状态*/

    /**
     * Reapplies the system bar flags after a dialog closes: visible in portrait, immersive
     * fullscreen in landscape.
     */
    private void updateSystemUi() {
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
    }    /*是否显示标题状态*/

    /**
     * FLAG_LAYOUT_NO_LIMITS is added together with fullscreen so the video can extend under the
     * system bars, and both are removed on return to portrait.
     */
    private void setFullscreenFlag(boolean fullscreen) {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        if (fullscreen) {
            // 添加 FLAG_FULLSCREEN 标志以隐藏电池、时间和通知信息
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            // 移除 FLAG_FULLSCREEN 标志以显示电池、时间和通知信息
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            getWindow().setAttributes(params);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }
    /**
     * Portrait: width and height are swapped if needed so width is the short side, then height
     * becomes 9/16 of it: 1080 gives 607. Landscape: width is the long side, defaultState =
     * max(height / 9 * 16, width), width = height / 9 * 16; for 2400 x 1080 that is 1920 with
     * defaultState 2400.
     */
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
            viewHeight = viewWidth * 9 / 16;
        } else {
            if (viewWidth < viewHeight) {
                int t = viewWidth;
                viewWidth = viewHeight;
                viewHeight = t;
            }
            defaultState = Math.max(viewHeight / 9 * 16, viewWidth);
            viewWidth = viewHeight / 9 * 16;
        }
    }
    /**
     * Pinch zoom of the texture view inside cameraLayout. Zoom is tracked only outside cloud mode;
     * single taps toggle the bars and other events go to the fling detector.
     */
    private void bindGestures() {
        gestureBinder = GestureViewBinder.bind(this, cameraLayout, cameraView);
        gestureBinder.setFullGroup(true);
        gestureBinder.setOnScaleListener(new GestureViewBinder.OnScaleListener() {
            @Override
            public void onScale(float scale) {
                if (!cloudMode) {
                    zoomScale = scale;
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
                // Back at normal zoom the label hides after 1 second; above it the label shows the
                // scale, 1.5 as 1.5X.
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
                animateBars();
            }

            @Override
            public void onOtherEvent(MotionEvent motionEvent) {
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

    /**
     * Wires the time ruler's drag and scale callbacks. Repeating it only replaces the listener.
     */
    private void initLiveControls() {
        setupTimeRuler();
    }

    /**
     * Redraws the ruler from the current day's records and picks the record to start from. While a
     * record is playing (isLive false) the ruler is left as it is; refreshCloudList sets isLive to
     * force a redraw.
     */
    private void initCloudControls() {
        if (isLive) {
            refreshTimeRuler();
        }
    }

    /**
     * Mode 0 closes the quality list before live view and playback swap, so its tag and its
     * visibility agree again.
     */
    private void switchLayout(int mode) {
        if (mode == 0) {
            qualityText.setTag(0);
            changeQualityLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The cloud player drops its stream even when it is only paused.
     */
    private void releasePlayer() {
        videoView.stopPlayback();
    }

    /**
     * The cloud page closed (the camera restarts to upgrade): cloud playback ends and the screen
     * goes back to the device's own recordings, as a tap on the device tab does.
     */
    private void closeCloudMode() {
        if (cloudMode) {
            onClick(deviceText);
            switchPlaybackMode(false);
        }
    }
}
