package com.misavan.hapseemate.ac;

import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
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
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.tutk.IOTC.AVIOCTRLDEFs.SAvEvent;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.function.real.ZoomView;
import com.misavan.hapseemate.ui.old.rule.TimeRuleView;
import com.misavan.hapseemate.ui.other.fragmentation.event.EventBusHolder;
import com.misavan.own.app.OWN;
import com.misavan.own.app.Opera;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.DateUtil;
import com.misavan.own.box.DebugLog;
import com.misavan.own.box.CloudArchiveManager;
import com.misavan.own.box.StrUtils;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.mate.CameraMate;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

public class RealAC extends AppCompatActivity implements GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, IpCamInterFace, RealLiveInfoInterface, CameraOpenGLView.CameraViewCallback, ZoomView.OnZoomChangeListener, CloudArchiveManager.ArchiveListener {
    private String deviceId;
    private String deviceId2;
    private String cameraName;
    private CameraMate cameraMate;
    // ========== 核心控件 ==========
    private TextView fullScreenLabel;
    private ImageView playButton;
    private ImageView recordIcon;
    private ImageView fullScreenIcon;
    private VideoView videoView;
    private TextView dateTextK;
    private TextView dateTextI;
    private TextView debugDevIpText;
    private TextView recordLabel;
    private LinearLayout bottomBar2;
    private TextView landscapeTimeText;
    private TextView rightTimeText;
    private TimeRuleView timeRulerView;        // 底部时间轴
    private RelativeLayout bottomBar;
    private LinearLayout layoutLinearB;
    private LinearLayout controlBar;
    private int lastPosition;
    private int channelIndex;
    private int elapsedSeconds = 0;
    private int orientation = 1;
    private int defaultState = 0;
    private boolean isLive = true;
    private boolean isPlaybackActive = false;
    private boolean isMuted = false;
    private boolean isCloudMode = false;
    /**
     * Signed playlist URLs for cloud channels 1 to 6 in order. Each is null until its channel has
     * events.
     */
    private String dateStringA = null;
    private String dateStringB = null;
    private String dateStringC = null;
    private String dateStringD = null;
    private String dateStringE = null;
    private String dateStringF = null;
    private ArrayList<SAvEvent> allEvents = new ArrayList<>();
    private ArrayList<SAvEvent> dayMorningEvents = new ArrayList<>();
    private ArrayList<SAvEvent> dayAfternoonEvents = new ArrayList<>();
    private ArrayList<SAvEvent> eventsChannel3 = new ArrayList<>();
    private ArrayList<SAvEvent> deviceEvents = new ArrayList<>();
    private ArrayList<SAvEvent> cloudEvents = new ArrayList<>();
    private ArrayList<SAvEvent> eventsChannel6 = new ArrayList<>();
    private StringBuffer logBuffer = new StringBuffer();
    private SAvEvent selectedEvent = null;
    private IpCamManager camManager = null;
    private LoadingDialog loadingDialog = null;
    private boolean isLandscape = false;

    // 按 secindex 升序排列
    public class SecIndexComparator implements Comparator {
        SAvEvent first = null;
        SAvEvent second = null;

        @Override
        public int compare(Object lhs, Object rhs) {
            first = (SAvEvent) lhs;
            second = (SAvEvent) rhs;
            if (first.secindex < second.secindex) {
                return -1;
            }
            return 1;
        }
    }

    // 按 utctime 降序排列
    public class UtcTimeComparator implements Comparator {
        SAvEvent first = null;
        SAvEvent second = null;
        AVIOCTRLDEFs.STimeDay firstTime = null;
        AVIOCTRLDEFs.STimeDay secondTime = null;

        @Override
        public int compare(Object lhs, Object rhs) {
            first = (SAvEvent) lhs;
            second = (SAvEvent) rhs;
            firstTime = new AVIOCTRLDEFs.STimeDay(first.utctime);
            secondTime = new AVIOCTRLDEFs.STimeDay(second.utctime);
            if (firstTime.getTimeInMillis() > secondTime.getTimeInMillis()) {
                return -1;
            }
            return 1;
        }
    }

    /**
     * The recording state is the tag on debugDevIpText, and the listen state is the tag on
     * dateTextI. Both tags must already hold an integer, or parsing throws. Tag 0 on
     * debugDevIpText starts a recording and any other value stops it.
     */
    private void toggleRecording() {
        int isRecord = Integer.parseInt(debugDevIpText.getTag().toString());
        if (isCameraReady(this, cameraMate)) {
            String recordPath = ViewUtil.getRecordPath(this, deviceId2);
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
            // The name is cameraName + "_" + epoch millis + ".mp4" and is appended to recordPath
            // with no separator, so recordPath must end with one.
            cameraMate.filename = cameraName + "_" + new Date().getTime() + ".mp4";
            String filePath = recordPath + cameraMate.filename;
            if (isRecord == 0) {
                //点击开始录像
                if (filePath != null) {
                    // lastPosition and channelIndex are passed as video width and height. Both
                    // must be positive, or recording does not start.
                    if (lastPosition > 0) {
                        if (channelIndex > 0) {
                            camManager.startRecode(deviceId2, true, filePath, lastPosition, channelIndex);
                            Log.i("CamLog", "startRecode:" + deviceId2 + "--path:" + filePath + "--videoWidth:" + lastPosition + "--videoHeight:" + channelIndex);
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
                debugDevIpText.setTag(1);
                if (orientation == 1) {
                    recordIcon.setImageResource(R.mipmap.md_bottom_stop);
                } else {
                    ViewUtil.setIcon(this, recordLabel, R.mipmap.md_bottom_stop);
                }
                final int tag_listen = Integer.parseInt(dateTextI.getTag().toString());
                Log.i("CamLog", "tag_listen:" + tag_listen);
                // The device is told of the recording start (type 4) or stop (type 5) only while
                // the listen tag is 1.
                if (tag_listen == 1) {
                    byte[] commondData = IoCtrl.recordOn.buildCmd(0);
                    CMD_Head audio = new CMD_Head(deviceId2, 0, 4, commondData);
                    camManager.sendCmd(audio);
                }
            } else {
                //点击停止录像
                debugDevIpText.setTag(0);
                if (orientation == 1) {
                    recordIcon.setImageResource(R.mipmap.md_bottom_record_yes);
                } else {
                    ViewUtil.setIcon(this, recordLabel, R.mipmap.md_bottom_record_yes);
                }
                final int tag_listen = Integer.parseInt(dateTextI.getTag().toString());
                Log.i("CamLog", "tag_listen:" + tag_listen);
                if (tag_listen == 1) {
                    byte[] commondData = IoCtrl.recordOff.buildCmd(0);
                    CMD_Head audio = new CMD_Head(deviceId2, 0, 5, commondData);
                    camManager.sendCmd(audio);
                }
                // A stop within 2 seconds of starting is deferred by 2000 ms behind a loading
                // dialog, and saveRecording finishes it.
                if (elapsedSeconds < 2) {
                    //延迟处理
                    int orientationValue = (orientation == 1) ? 1 : 2;
                    loadingDialog = new LoadingDialog(this, orientationValue, getText(R.string.dialog_loading).toString(), true);
                    loadingDialog.show();

                    handler.postDelayed(() -> {
                        saveRecording(filePath);
                    }, 2000);
                } else {
                    camManager.startRecode(deviceId2, false, filePath, 0, 0);
                    layoutLinearB.setVisibility(View.GONE);
                    handler.removeCallbacks(timerRunnable);
                    logBuffer.setLength(0);
                    elapsedSeconds = 0;
                    IoCtrl.toast(this, getString(R.string.save_success));
                    EventBusHolder.get(this).post(new Opera.SaveResult(1));//保存成功
                }
            }
        }
    }

    /**
     * Finishes a deferred stop. The dialog is closed first so updateSystemUi runs before the save
     * toast. The rest repeats the immediate stop path.
     */
    private void saveRecording(String filePath) {
        // 1. 先关闭 loadingDialog
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
            updateSystemUi();
        }

        // 2. 停止录像
        camManager.startRecode(deviceId2, false, filePath, 0, 0);
        layoutLinearB.setVisibility(View.GONE);
        handler.removeCallbacks(timerRunnable);
        logBuffer.setLength(0);
        elapsedSeconds = 0;
        IoCtrl.toast(this, getString(R.string.save_success));
        EventBusHolder.get(this).post(new Opera.SaveResult(1));
    }

    /**
     * Packs a 24-byte little-endian command: channel at bytes 0-3, cmd at 4-7, param at 8-11,
     * utcTime from byte 12, playType at byte 20, and bytes 21-23 left zero. utcTime must fit in 8
     * bytes so it ends at byte 19; a longer array would reach or overrun byte 20.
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
        // Rewinding to 0 makes remaining() cover all 24 bytes, so the whole buffer is copied
        // rather than the bytes after playType.
        buf.position(0);

        byte[] payload = new byte[buf.remaining()];
        buf.get(payload);
        return payload;
    }

    /**
     * Play type is 1 for event 1 and 2 otherwise. This needs selectedEvent to be non-null.
     */
    private void sendPlayControlCmd() {
        if (isCameraReady(this, cameraMate)) {
            byte playControl = (selectedEvent.event != 1) ? (byte) (0x2) : (byte) (1);
            byte[] commondData = buildPlayCmd(cameraMate.ch, 0, 0, selectedEvent.utctime, playControl);

            CMD_Head audio = new CMD_Head(deviceId2, 0, 0x31A, commondData);
            camManager.sendCmd(audio);
        }
    }

    private void sendSeekCmd() {
        if (isCameraReady(this, cameraMate)) {
            byte playControl = (selectedEvent.event == 1) ? (byte) (1) : (byte) (0x2);
            // The same command with cmd 0x10 and moveindex as param seeks within the selected
            // event. Playback reading then restarts.
            byte[] commondData = buildPlayCmd(cameraMate.ch, 0x10, selectedEvent.moveindex, selectedEvent.utctime, playControl);
            CMD_Head audio = new CMD_Head(deviceId2, 0, 0x31a, commondData);
            camManager.sendCmd(audio);
            camManager.readPlaybackVideo(cameraMate.did, true, 0);
        }
    }

    /**
     * Once any key comes back, indices 0..5 are read, so the list must then hold six playlist
     * texts. Index i feeds channel i+1.
     */
    private void loadCloudRecords() {//6个通道数据
        ArrayList<String> cloudSecRecords = cameraMate.obsManager.listCloudKeys(DateUtil.getYear(deviceId), DateUtil.getMonth(deviceId), DateUtil.getDay(deviceId));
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
     * The six channels pair up as AM (hour folder 00) and PM (hour folder 12) across three
     * buckets. Month 3 and day 5 give ".../<year>03/05/00/PLAY000000.m3u8".
     */
    private void buildCloudUrls(boolean isShow) {
        int mYear = DateUtil.getYear(deviceId);//年
        int mMonth = DateUtil.getMonth(deviceId);//月
        int mDay = DateUtil.getDay(deviceId);//日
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

    private void refreshCloudList(boolean isShow) {
        if (allEvents.size() > 0) {
            // Without isShow, initSubViews runs with isLive briefly set to true, and isLive is
            // false again afterwards.
            if (isShow) {
                initSubViews();
            } else {
                isLive = true;
                initSubViews();
                isLive = false;
            }
        } else {
            // With no events, the view falls back to live at time 0 and the user is told the day
            // has no record.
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
            timeRulerView.setCurrentTime(0);
            IoCtrl.toast(this, getString(R.string.live_day_no_record));
            updatePlaybackState(1);
            isLive = true;
            isPlaybackActive = false;
            playButton.setImageResource(R.mipmap.live_record_play);
        }
    }

    /**
     * Each segment line is read as one type digit, then two-digit hour, minute and second. For
     * example "1083015…ts" gives type 1 and secIndex 8*3600 + 30*60 + 15 = 30615. Fewer than six
     * lines yields an empty list.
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
                // Only lines containing lowercase "ts" count as segments. Their first seven
                // characters must be digits, because the parsing above the try block is not
                // caught.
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
                            // Duration is the two characters after an 8-character prefix on the
                            // previous line, such as "#EXTINF:". Playtime adds up durations, so
                            // durations 10 and 10 give playtimes 0, 10 and 20.
                            saEvent.duration = Integer.parseInt(tsarr[i - 1].substring(8, 10));
                            saEvent.playtime = saEvent2.playtime + saEvent2.duration;
                        } else {
                            saEvent.duration = Integer.parseInt(tsarr[i - 1].substring(8, 10));
                            saEvent.playtime = 0;
                        }


                    } catch (Exception e) {
                        continue;
                    }
                }
            }
        }
        return events;
    }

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
        // A channel with no signed URL, or one outside 1 to 6, returns without touching the
        // VideoView.
        if (playUrl == null || playUrl.length() == 0) {
            return;
        }
        Uri playuri = Uri.parse(playUrl);
        // Listeners are set before setVideoURI so the prepare and error callbacks of this source
        // reach this activity.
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
        // seekTo takes milliseconds: playtime 20 with moveindex 3 seeks to 23000. playindex only
        // feeds the log.
        int progs = (selectedEvent.playtime + selectedEvent.moveindex) * 1000;
        videoView.seekTo(progs);
        videoView.start();
    }

    private void onPrepared(MediaPlayer mp) {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
            loadingDialog = null;
            updateSystemUi();
        }
        // Playback state and the ticker start only when an event is selected. A prepare with
        // nothing selected just closes the dialog.
        if (selectedEvent != null) {
            bottomBar.setVisibility(View.GONE);
            // 更新回放状态
            isLive = false;
            isPlaybackActive = true;
            playButton.setImageResource(R.mipmap.live_record_pause);
            if (isCloudMode) {
                fullScreenIcon.setImageResource(R.mipmap.md_bottom_full_yes);
                fullScreenLabel.setTextColor(getResources().getColor(R.color.md_bottom_text_yes));
                bottomBar2.setClickable(true);
            }
            handler.post(playbackTicker);
            Log.i("CamLog", "file toal duration:" + videoView.getDuration());
        }
    }

    /**
     * Advances to the next event in the sorted allEvents. The last event ends playback and returns
     * to live.
     */
    private void onCompletion(MediaPlayer mp) {
        if (allEvents.size() > 0 && selectedEvent != null) {
            if (selectedEvent.equals(allEvents.get(allEvents.size() - 1))) {
                IoCtrl.toast(this, getString(R.string.play_record_play_finished));
                updatePlaybackState(2);//回看结束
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
                    updatePlaybackState(2);//回看结束
                    selectedEvent = null;
                    isLive = true;
                    isPlaybackActive = false;
                    playButton.setImageResource(R.mipmap.live_record_play);
                }
            }
        }
    }

    /**
     * The what and extra codes match the MediaPlayer MEDIA_ERROR_* values. Returning true means
     * VideoView shows no dialog of its own and does not call onCompletion. After reset(), the
     * player needs a new URI, which playCloudRecord sets.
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
}
