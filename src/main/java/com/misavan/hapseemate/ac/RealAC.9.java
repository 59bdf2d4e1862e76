package com.misavan.hapseemate.ac;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.os.Build;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.tutk.IOTC.AVIOCTRLDEFs.SAvEvent;
import com.tutk.IOTC.AVIOCTRLDEFs.STimeDay;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.function.real.ZoomView;
import com.misavan.hapseemate.ui.old.rule.TimeRuleView;
import com.misavan.own.box.ActivityChecker;
import com.misavan.own.box.CloudArchiveManager;
import com.misavan.own.box.DateUtil;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.ViewAnimator;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.mate.CameraMate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import pl.droidsonroids.gif.GifImageView;

public class RealAC extends AppCompatActivity
        implements GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener,
        IpCamInterFace, RealLiveInfoInterface, com.ixrelor.ipcam.lib.view.CameraOpenGLView.CameraViewCallback,
        ZoomView.OnZoomChangeListener, CloudArchiveManager.ArchiveListener {

    private TextureCameraView cameraView;
    private GifImageView loadingGif;
    private VideoView videoView;
    private ImageView recordIcon;
    private TextView recordLabel;
    private TextView playbackText;
    private TextView snapshotText;
    private TextView micButton;
    private TextView debugDevIpText;
    private LinearLayout bottomBar2;
    private LinearLayout changeQualityLayout;
    private TextView qualityText;
    private TextView dateTextH;
    private ImageView playButton;
    private RelativeLayout landscapeBar;
    private TextView landscapeTimeText;
    private TextView rightTimeText;
    private ImageView ledImage;
    private ConstraintLayout constraintLayoutA;
    private TextView dateTextK;
    private TextView dateTextI;
    private TimeRuleView timeRuleView;
    private ZoomView zoomView;
    private CameraMate cameraMate;
    private String deviceId;
    private String deviceId2;
    private int channelIndex;
    private int screenWidth;
    private int orientation = 1;
    private int qualityLevel = 2;
    private byte[] dataBuffer = new byte[32];
    private boolean isLive = true;
    private boolean isRecording = false;
    private boolean isSeeking = false;
    private boolean fromMainPage = false;
    private boolean cloudMode = false;
    private ArrayList<SAvEvent> eventList = new ArrayList();
    private ArrayList<SAvEvent> allEvents = new ArrayList();
    private ArrayList<SAvEvent> pendingEvents = new ArrayList<>();
    private SAvEvent selectedEvent = null;
    private IpCamManager camManager = null;
    private LoadingDialog loadingDialog = null;
    private boolean exitGuard = false;
    private boolean isLandscape = false;
    private int currentPlayTime = 0;
    /**
     * Orders events by secindex, earliest first. A tie returns 1 rather than 0.
     */
    public class SecIndexComparator implements Comparator {

        SAvEvent model1 = null, model2 = null;

        @Override
        public int compare(Object oj, Object bj) {
            model1 = (SAvEvent) oj;
            model2 = (SAvEvent) bj;
            return model1.secindex < model2.secindex ? -1 : 1;
        }

    }
    /**
     * Orders events by utctime, newest first. A tie returns 1 rather than 0.
     */
    public class UtcTimeComparator implements Comparator {

        SAvEvent model1 = null, model2 = null;
        STimeDay time1 = null, time2 = null;

        @Override
        public int compare(Object oj, Object bj) {
            model1 = (SAvEvent) oj;
            model2 = (SAvEvent) bj;
            time1 = new STimeDay(model1.utctime);
            time2 = new STimeDay(model2.utctime);

            // Each call builds two STimeDay objects and compares their millisecond values.
            return time1.getTimeInMillis() > time2.getTimeInMillis() ? -1 : 1;
        }

    }
    private int viewWidth = 0;
    private int bottomBarHeight = 0;

    /**
     * Wires the time ruler. A drag pauses playback, and the release picks the record that covers
     * the chosen second of the day.
     */
    private void setupTimeRuler() {
        timeRuleView.setOnTimeChangedListener(new TimeRuleView.OnTimeChangedListener() {
            @Override
            public void onScaleChanged(float f) {
                // Keeps the zoom control in step with the ruler's own scale gesture.
                zoomView.setZoomFraction(f);
            }

            // The ruler is being dragged to the given second of the day
            @Override
            public void onTimeChanging(final int i) {
                // Set for the whole drag and cleared again in onTimeChanged.
                exitGuard = true;
                zoomView.dim();
                // If playback was running, the drag stops it. Cloud mode only pauses the
                // VideoView, so a later seek can resume the same file, while device mode goes back
                // to the live view.
                if (isPlaybackActive) {
                    isPlaybackActive = false;
                    isLive = true;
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
                // Only cloud mode tracks the dragged position here.
                if (cloudMode) {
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
                    // "audio" is the audio service name. Cloud playback uses MODE_RINGTONE and
                    // device playback uses MODE_IN_COMMUNICATION, so each branch resets the mode
                    // before it plays.
                    final AudioManager audioManager = (AudioManager) getSystemService("audio");
                    if (audioManager != null) {
                        audioManager.setMode(AudioManager.MODE_RINGTONE);
                    }
                    // With no cloud events nothing happens, and no toast is shown.
                    if (allEvents.size() > 0) {
                        boolean findMatch = false;
                        for (SAvEvent model : allEvents) {
                            // A record covers [secindex, secindex + duration). For example,
                            // secindex 3600 with duration 60 matches 3600 through 3659, but not
                            // 3660.
                            if (i >= model.secindex &&
                                    i < model.secindex + model.duration) {
                                // If the new record is on the same channel as the one already
                                // selected, the player seeks inside it and the file is not
                                // reloaded. Any other case, including no earlier selection, loads
                                // the file again.
                                if (selectedEvent != null &&
                                        selectedEvent.channel == model.channel
                                        && Build.VERSION.SDK_INT >= 21) {
                                    selectedEvent = model;
                                    selectedEvent.moveindex = i - selectedEvent.secindex;
                                    isLive = false;
                                    isPlaybackActive = true;
                                    playButton.setImageResource(R.mipmap.live_record_pause);
                                    // The position is in milliseconds, counted from the record's
                                    // playtime plus the offset into it. For example, playtime 10
                                    // and a drop 30 s after secindex give seekTo(40000).
                                    videoView.seekTo((selectedEvent.playtime + selectedEvent.moveindex) * 1000);
                                    videoView.start();
                                    Log.i("BelsaTo", "===拖动播放===");
                                } else {
                                    Log.i("BelsaTo", "===切换文件===");
                                    selectedEvent = model;
                                    selectedEvent.moveindex = i - model.secindex;
                                    // The current file is stopped before playCloudRecord, which
                                    // reads the newly set selectedEvent and its moveindex.
                                    videoView.stopPlayback();
                                    playCloudRecord();
                                }
                                findMatch = true;
                                Log.i("BelsaTo", "model.secindex:" + selectedEvent.secindex +
                                        "--playtime:" + selectedEvent.playtime + "--moveindex:" + selectedEvent.moveindex);
                                break;
                            }
                        }
                        // When nothing matches, the selection is cleared, so a later same-channel
                        // check cannot reuse a stale record.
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
                    // An empty day shows "no record for the day". A camera that is not ready gets
                    // no feedback at all.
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
                            // The start is converted to seconds of the day. For example, 01:02:03
                            // gives 3723, the same units as the ruler value i.
                            int recordTime = model.timeDay.hour * 3600 +
                                    model.timeDay.minute * 60 + model.timeDay.second;
                            if (i >= recordTime &&
                                    i < recordTime + model.duration) {
                                selectedEvent = model;
                                selectedEvent.moveindex = i - recordTime;
                                // The seek command uses selectedEvent and its moveindex, so both
                                // are set first.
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
     * Rebuilds the ruler segments for the current mode, then picks a starting record and moves the
     * ruler to it. With no records the ruler and time label reset to 0.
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
                // endTime is exclusive, which matches the range check used when dragging.
                part.endTime = (allEvents.get(i).secindex + allEvents.get(i).duration);
                part.eventType = allEvents.get(i).event;
                partList.add(part);
            }
            timeRuleView.setTimePartList(partList);
            if (size > 0) {
                // deviceId is used here as a day value and compared with today's date.
                if (deviceId.equals(DateUtil.today())) { //在当前日期
                    selectedEvent = allEvents.get(size - 1); //条形码的最右边
                } else { //不在当前日期
                    selectedEvent = allEvents.get(0);// 条形码最左边
                }
                // Playback starts before the ruler is positioned. The ruler is set from
                // selectedEvent.secindex afterwards.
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
                    // Device records carry a start time of day instead of secindex, so the segment
                    // start is derived the same way as in onTimeChanged.
                    part.endTime = (part.startTime + eventList.get(i).duration);
                    part.eventType = eventList.get(i).event;
                    partList.add(part);
                }
            }
            timeRuleView.setTimePartList(partList);
            if (this.eventList.size() > 0) {
                // Today takes index 0 here, the reverse of the cloud branch. Each choice depends
                // on how its own list is ordered.
                if (deviceId.equals(DateUtil.today())) { //在当前日期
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

    private boolean isPlaybackActive = false;
    private boolean isMuted = false;

    /**
     * In landscape, back only returns to portrait. The activity finishes only from portrait.
     */
    private void handleBackPress() {
        AudioManager audioManager = (AudioManager) getSystemService("audio");
        if (audioManager != null) {
            audioManager.setMode(AudioManager.MODE_RINGTONE);
        }
        // Launched from the main page while MainAC is not alive: this exit skips stopping playback
        // and recording.
        if (fromMainPage && !MainAC.getAlive()) {
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                if (cameraMate != null && cameraMate.obsManager != null) {
                    // The archive listener is detached first, so archive callbacks stop reaching
                    // this finishing activity.
                    cameraMate.obsManager.setListener((CloudArchiveManager.ArchiveListener) null);
                }
                // isSeeking doubles as an exit flag. In the other branch, a repeated back press
                // returns early once it is set.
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
                // A playbackText tag of 1 means playback mode, and any other value means live. The
                // tag must always hold an integer string.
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
                    // The frame is captured only while online == 2, and before releaseDecoder,
                    // since the decoder is gone after that call.
                    if (cameraMate.online == 2) {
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
     * 0 shows loading or a network error, depending on the mode's connectivity. 1 shows "no
     * record" and 2 shows "playback ended". Other values leave the view unchanged.
     */
    private void updateLoadingStatus(int i) {
        switch (i) {
            case 0:
                if (cloudMode) {
                    if (ActivityChecker.isNetworkAvailable(this)) {
                        loadingGif.setImageResource(R.mipmap.live_loading_anni);
                        dateTextH.setText(getString(R.string.live_loading_tip));
                    } else {
                        loadingGif.setImageResource(R.mipmap.live_loading_error);
                        dateTextH.setText(getString(R.string.live_loading_cloud_net_err));
                    }
                } else {
                    if (cameraMate.online == 2) {
                        loadingGif.setImageResource(R.mipmap.live_loading_anni);
                        dateTextH.setText(getString(R.string.live_loading_tip));
                    } else {
                        loadingGif.setImageResource(R.mipmap.live_loading_error);
                        dateTextH.setText(getString(R.string.live_loading_dev_net_err));
                    }
                }
                break;
            case 1:
                loadingGif.setImageResource(R.mipmap.live_playback_no_record);
                dateTextH.setText(getString(R.string.live_playback_no_record));
                break;
            case 2:
                loadingGif.setImageResource(R.mipmap.live_playback_end);
                dateTextH.setText(getString(R.string.live_playback_end));
                break;
        }
    }

    private void animateBars() {
        // An open quality panel (tag 1) is always closed, even in portrait.
        if (Integer.parseInt(qualityText.getTag().toString()) == 1) {
            qualityText.setTag(0);
            changeQualityLayout.setVisibility(View.GONE);
        }
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            float f3 = landscapeBar.getTranslationY();
            // A translationY of 0 means the bars are on screen, so this tap hides them. Any other
            // offset shows them again.
            if (f3 == 0f) {
                ViewAnimator.INSTANCE.animateVertical(landscapeBar, false, true, 500, 500L);
                if (Integer.parseInt(playbackText.getTag().toString()) == 1) {
                    // Playback moves constraintLayoutA, while live view moves the bottom bar and,
                    // if shown, the LED image by bottomBarHeight.
                    ViewAnimator.INSTANCE.animateVertical(constraintLayoutA, false, false, 500, 500L);
                } else {
                    if (cameraMate.isLEDView) {
                        ViewAnimator.INSTANCE.animateVertical(ledImage, false, false, bottomBarHeight, 500L);
                    }
                    ViewAnimator.INSTANCE.animateVertical(bottomBar2, false, false, 500, 500L);
                }
            } else {
                ViewAnimator.INSTANCE.animateVertical(landscapeBar, true, true, 500, 500L);
                if (Integer.parseInt(playbackText.getTag().toString()) == 1) {
                    ViewAnimator.INSTANCE.animateVertical(constraintLayoutA, true, false, 500, 500L);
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
     * Snapshots each control's integer tag so the states can be applied again later. A null view
     * leaves its key out of the map.
     */
    private Map<String, Integer> collectFlagStates() {
        Map hashMap = new HashMap();
        if (dateTextK != null) {
            hashMap.put("flg_recode", Integer.parseInt(dateTextK.getTag().toString()));
        }
        if (dateTextI != null) {
            hashMap.put("flg_listener", Integer.parseInt(dateTextI.getTag().toString()));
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
     * The snapshot flag is applied in both modes. Listener, record and mic icons are applied only
     * in live view.
     */
    private void applyFlagStates(Map<String, Integer> map) {
        if (map != null && map.size() > 0) {
            // Only restored in live view
            if (Integer.parseInt(playbackText.getTag().toString()) == 0) {
                // For listen, record and mic, a flag of 0 selects the clicked or active icon. For
                // snapshot, 1 selects the clicked icon.
                if (map.get("flg_listener") == 0) {
                    ViewUtil.setIcon(this, dateTextI, R.mipmap.live_listen_clicked);
                } else {
                    ViewUtil.setIcon(this, dateTextI, R.mipmap.live_listen);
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
     * Opens day selection for this device. The choice comes back through onActivityResult with
     * request code 200.
     */
    private void openDaySelector() {
        //跳转选择日期界面
        Intent intent = new Intent(this, SelectDayActivity.class);
        intent.putExtra("flag", dataBuffer);
        intent.putExtra("_did", deviceId2);
        // The channel is passed as -1 together with the selected day and the cloud flag.
        intent.putExtra("ch", -1);
        intent.putExtra("selday", deviceId);
        intent.putExtra("iscloudflag", cloudMode);
        intent.putExtra("type", 1);
        startActivityForResult(intent, 200);
    }

    /**
     * Does nothing when the camera is not ready. Otherwise it shows a loading dialog, style 1 in
     * portrait and 2 in landscape, then sends a month search for the selected day's month.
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
                    DateUtil.toCalendar(deviceId).get(Calendar.YEAR),
                    DateUtil.toCalendar(deviceId).get(Calendar.MONTH)+1, 0);
            CMD_Head head = new CMD_Head(deviceId2, 0, 1287, data);
            camManager.sendCmd(head);
        }
    }

}
