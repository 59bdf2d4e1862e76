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

/**
 * Screen for a camera's live view and recorded playback. It handles its own gestures, clicks,
 * touches, camera callbacks, zoom changes and cloud archive events.
 */
public class RealAC extends AppCompatActivity implements GestureDetector.OnGestureListener, View.OnClickListener, View
        .OnTouchListener, IpCamInterFace, RealLiveInfoInterface, CameraViewCallback, ZoomView.OnZoomChangeListener,
        CloudArchiveManager.ArchiveListener {

    private CameraMate cameraMate;
    private String deviceId, deviceId2, cameraName;
    private byte frameRate = 2;
    private int channelIndex, bufferSize = 24;
    private byte[] dataBuffer = new byte[32];
    private float zoomScale = 1.00001f;
    private int viewWidth = 0, viewHeight = 0;
    private GestureDetector gestureDetector;
    private GestureViewBinder gestureBinder;
    private int audioCode = 82;
    private boolean isRecording = false;
    private int channelIndex2 = 2;
    private int dayIndex = 0;
    private int selectedIndex = 0;
    private Calendar calendar;
    private boolean isLive = true;
    private int elapsedSeconds = 0;
    private boolean configLocked = false;
    private int orientation = 1;
    private boolean isSeeking = false;
    private boolean fromMainPage = false;
    private boolean isPlaybackActive = false;
    private String dateStringA = null, dateStringB = null, dateStringC = null, dateStringD = null, dateStringE = null,
            dateStringF = null;
    private ArrayList<SAvEvent> eventList = new ArrayList<SAvEvent>();
    private ArrayList<SAvEvent> allEvents = new ArrayList<SAvEvent>();
    private ArrayList<SAvEvent> dayMorningEvents = new ArrayList<SAvEvent>();
    private ArrayList<SAvEvent> dayAfternoonEvents = new ArrayList<SAvEvent>();
    private ArrayList<SAvEvent> eventsChannel3 = new ArrayList<SAvEvent>();
    private ArrayList<SAvEvent> deviceEvents = new ArrayList<SAvEvent>();
    private ArrayList<SAvEvent> cloudEvents = new ArrayList<SAvEvent>();
    private ArrayList<SAvEvent> eventsChannel6 = new ArrayList<SAvEvent>();
    private int streamType = IoCtrl.ENUM_STREAM_TYPE.SIO_TYPE_VIDEO.getValue();
    private StringBuffer logBuffer = new StringBuffer();
    private boolean isMuted = false;
    private boolean adVisible = true;
    private int defaultState = 0;
    private int bottomBarHeight = 0;
    private boolean cloudMode = false;
    private SAvEvent selectedEvent = null;
    private boolean disconnectHandled = false;
    private IpCamManager camManager = null;
    private LoadingDialog loadingDialog = null;
    private boolean flagA = false;
    private boolean exitGuard = false;
    private boolean isLandscape = false;
    private int lastPosition;

    /**
     * Sorts events by secindex, smallest first.
     */
    public class SecIndexComparator implements Comparator {
        SAvEvent a = null, b = null;

        @Override
        public int compare(Object arg0, Object arg1) {
            a = (SAvEvent) arg0;
            b = (SAvEvent) arg1;
            if (a.secindex < b.secindex) {
                return -1;
            } else
                return 1;
        }

    }

    /**
     * Sorts events by their utctime converted to milliseconds, newest first.
     */
    public class UtcTimeComparator implements Comparator {
        SAvEvent a = null, b = null;
        STimeDay aDay = null, bDay = null;//时间

        @Override
        public int compare(Object arg0, Object arg1) {
            a = (SAvEvent) arg0;
            b = (SAvEvent) arg1;
            // STimeDay is built from the raw utctime so the two times can be compared in
            // milliseconds.
            aDay = new STimeDay(a.utctime);
            bDay = new STimeDay(b.utctime);
            if (aDay.getTimeInMillis() > bDay.getTimeInMillis()) {
                return -1;
            } else
                return 1;
        }

    }

    private TextureCameraView cameraView;
    private LinearLayout controlLinearA, controlLinearB, controlLinearD, cloudToolLayout;
    private ConstraintLayout constraintLayoutA, constraintLayoutB;
    private ImageView nextIcon, preDayImage, cloudIcon, nextDayImage, fullscreenIcon, lockIcon,
            ptzRightImage, listenHint, batteryIcon;
    private LinearLayout layoutLinearM;
    private RelativeLayout layoutRelativeF, layoutRelativeG;
    private TextView dateTextM, snapshotText, cloudTab, fileLabel, downloadLabel, deleteLabel, qualityText;
    private FrameLayout frameLayoutA, frameLayoutC, playerFrame, previewFrame;
    private ViewFlipper flipper1, flipper2;
    private RealTitleView titleView;
    private TextView dateTextG, dateTextH, dateTextI, dateTextO, dateTextR;
    private GifImageView loadingGif;
    private TimeRuleView timeRuleView;
    private LinearLayout cloudBar, bottomBar2;
    private ImageButton leftButton, adCloseButton;
    private TextView dateTextT, dateTextU, dateTextV, hintText, dateTextX, dateTextY, recodeTimeText,
            recordLabel, micButton, playbackText, debugStatusText, debugAppIpText, debugDevPortText, debugAppPortText,
            qvgaText, dateText, debugModeText, debugDevIpText, roomName, fullScreenLabel, speedText, bottomLineText;
    private ImageView playButton, recordIcon,
            recodePointImage, ledImage, ivSpeak, fullScreenIcon, playIcon;
    private RelativeLayout adLayout, landscapeBar, landscapeRoot, cameraLayout, videoContainer, playbackLayout;
    private VideoView videoView;
    private LinearLayout layoutLinearD, controlBar, deviceBar, fullscreenToolsA, fullscreenToolsB, controlLinearC,
            changeQualityLayout, layoutLinearI, layoutLinearJ, layoutLinearB, debugInfoLayout;
    private TextView landscapeTimeText, rightTimeText;
    private int hour;
    private int minute;
    private int second;
    private ZoomView zoomView;
    private Runnable hideZoomTask;
    private int currentPlayTime = 0;

    // Moves to the next recorded event when the current one has been played through and keeps the
    // timeline in step with the video position.
    private final Runnable playbackTicker = new Runnable() {
        @Override
        public void run() {
            if (selectedEvent == null || videoView == null) {
                return;
            }

            if (!cloudMode) {
                return;
            }

            // While the user is seeking, the position is left alone so the auto-advance does not
            // fight the seek.
            if (isSeeking) {
                return;
            }

            int current = videoView.getCurrentPosition();
            // Both the event switch and the timeline update use this position in allEvents, taken
            // before any switch.
            int index = allEvents.indexOf(selectedEvent);
            if (allEvents.size() <= 0 || index >= allEvents.size()) {
                return;
            }
            ArrayList<SAvEvent> events = null;
            // Picks the list for the selected event's channel. The end-of-list check below uses
            // both this list and allEvents.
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


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // Moves on once the seconds played since the event's playtime exceed its duration.
                // Example: playtime 10, duration 30, position 41000 ms gives 41 - 10 = 31 > 30, so
                // the next event is taken.
                if ((current / 1000 - selectedEvent.playtime) > selectedEvent.duration) {
                    // No advance on the last event of either list, so playback stays on it.
                    if (allEvents.get(allEvents.size() - 1).equals(selectedEvent) || events.get(events.size() - 1).equals(selectedEvent)) {
                    } else {
                        // The next event always comes from allEvents, even when its channel is
                        // different.
                        selectedEvent = allEvents.get(index + 1);
                        // A new event starts its progress count from zero.
                        selectedEvent.moveindex = 0;
                        Log.i("BelsaTo", "切换文件" + "current:" + current + "--secindex:" + selectedEvent.secindex
                                + "--dru:" + selectedEvent.duration + "--moveindex:" + selectedEvent.moveindex +
                                "--index:" + index + "1" + "--playtime:" + selectedEvent.playtime);
                    }
                }
            } else {
                // Before Lollipop the position is compared with the duration exactly, with no
                // playtime offset. The switch only happens on a tick where the whole-second
                // position equals the duration.
                if ((current / 1000) == selectedEvent.duration) {
                    if (allEvents.get(allEvents.size() - 1).equals(selectedEvent) || events.get(events.size() - 1).equals(selectedEvent)) {
                    } else {
                        selectedEvent = allEvents.get(index + 1);
                        selectedEvent.moveindex = 0;
                    }
                }
            }
            // Receives the position and index from before any switch made above.
            runOnUiThread(() -> updatePlaybackTime(current, index));
            handler.postDelayed(playbackTicker, 200L);
        }

        private void updatePlaybackTime(int current, int index) {
            // The playbackText tag must hold an integer string, or parseInt throws. The timeline
            // is only driven in cloud playback mode with tag 1.
            if (Integer.parseInt(playbackText.getTag().toString()) == 1 && !isLive && selectedEvent != null && cloudMode) {
                isPlaybackActive = true;
                // While the time ruler is being dragged, the user's position wins over the video
                // position.
                if (timeRuleView.isTouching) {
                    return;
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    int currentSec = Integer.valueOf(current / 1000);
                    // moveindex only grows, so the time shown never steps backwards within one
                    // event.
                    if (currentSec > selectedEvent.moveindex + selectedEvent.playtime) {
                        selectedEvent.moveindex = currentSec - selectedEvent.playtime;
                        // Example: secindex 3600, playtime 10, moveindex 0, position 25000 ms
                        // gives currentSec 25 > 10. moveindex becomes 15 and the time shown is
                        // 3615.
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
                    // Before Lollipop this reduces to current/1000 > moveindex. moveindex then
                    // holds whole seconds of position, not seconds past playtime.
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
            if (BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED.equals(action)) {

                // The headset profile state is read from the adapter rather than from the intent
                // extras.
                BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
                if (mAdapter.getProfileConnectionState(BluetoothHeadset.HEADSET) == BluetoothHeadset.STATE_DISCONNECTED) {

                    runOnUiThread(() -> onBluetoothDisconnected());

                } else if (BluetoothHeadset.STATE_CONNECTED == mAdapter.getProfileConnectionState
                        (BluetoothHeadset.HEADSET)) {

                    runOnUiThread(() -> onBluetoothConnected());

                }

            } else if (Intent.ACTION_HEADSET_PLUG.equals(action)) {
                BluetoothAdapter mAdapter = BluetoothAdapter.getDefaultAdapter();
                if (intent.hasExtra("state")) {
                    // ACTION_HEADSET_PLUG reports state 0 for unplugged and 1 for plugged. Any
                    // other value, or a missing extra, is ignored.
                    if (intent.getIntExtra("state", 0) == 0) {
                        // When a wired headset is removed while a Bluetooth headset is still
                        // connected, audio moves to Bluetooth SCO instead of the speaker.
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
            // The audio mode is switched to communication before SCO is started.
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


}
