package com.misavan.hapseemate.ac;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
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
import com.ixrelor.ipcam.lib.view.CameraOpenGLView;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.CloudDeleteRunningDialog;
import com.misavan.hapseemate.ui.dialog.CloudDeleteSureDialog;
import com.misavan.hapseemate.ui.dialog.CloudDownloadDialog;
import com.misavan.hapseemate.ui.function.real.ZoomView;
import com.misavan.hapseemate.ui.old.rule.TimeRuleView;
import com.misavan.own.app.OWN;
import com.misavan.own.app.Opera;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.DateUtil;
import com.misavan.own.box.CloudArchiveManager;
import com.misavan.own.box.CloudAuthManager;
import com.misavan.own.box.StrUtils;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.mate.CameraMate;
import java.util.ArrayList;
import java.util.Comparator;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class RealAC extends AppCompatActivity
        implements
        GestureDetector.OnGestureListener, View.OnClickListener,
        View.OnTouchListener, IpCamInterFace, RealLiveInfoInterface,
        CameraOpenGLView.CameraViewCallback,
        ZoomView.OnZoomChangeListener, CloudArchiveManager.ArchiveListener {

    private ImageView playButton;
    private VideoView videoView;
    private TextView playbackText;
    private ImageView ledImage;
    private TextView landscapeTimeText;
    private TextView rightTimeText;
    private TextView downloadLabel;
    private TextView deleteLabel;
    private ConstraintLayout constraintLayoutA;
    private LinearLayout cloudToolLayout;
    private LinearLayout controlLinearD;
    private TimeRuleView timeRuleView;
    private RelativeLayout landscapeBar;
    private RelativeLayout videoContainer;
    private LinearLayout bottomBar2;

    private String deviceId;
    private String deviceId2;
    private String cameraName;

    private byte[] dataBuffer = new byte[32];

    private boolean isLive = true;

    private CameraMate cameraMate;

    private boolean fromMainPage = false;

    private int currentPlayTime = 0;

    private ArrayList<AVIOCTRLDEFs.SAvEvent> allEvents = new ArrayList<>();
    private IpCamManager camManager = null;

    private boolean isPlaybackActive = false;

    private boolean isLandscape = false;

    /**
     * Returns false when the activity is already finishing or going back to MainAC, so the caller
     * should stop setup. All the setup runs only while deviceId2 is still null, so a second call
     * does nothing.
     */
    private boolean initFromIntent(Intent intent) {
        this.camManager = IpCamManager.getInstance();
        if (this.camManager == null) {
            IoCtrl.showToast(this, getString(R.string.init_fail));
            backToMain();
            return false;
        }
        if (deviceId2 == null) {
            this.fromMainPage = intent.getBooleanExtra("pushflag", false);

            // The device id comes from the "did" extra, or else from the "_did" key of the extras
            // bundle. With no extras at all the activity just finishes and does not open MainAC.
            deviceId2 = intent.getStringExtra("did");
            if (deviceId2 == null) {
                Bundle extras = intent.getExtras();
                if (extras == null) {
                    finish();
                    return false;
                }
                deviceId2 = extras.getString("_did");
            }
            if (deviceId2 == null) {
                backToMain();
                return false;
            }
            ViewUtil.resetState();
            // If the requested device is already OWN's current camera, this screen closes instead
            // of opening a second view of it.
            if (OWN.own().getCamera() != null && this.deviceId2.equals(OWN.own().getCamera().did)) {
                finish();
                return false;
            } else {
                this.cameraMate = OWN.own().getHost(deviceId2);
                if (this.cameraMate == null) {
                    backToMain();
                    return false;
                } else {
                    this.cameraName = this.cameraMate.name;
                    // A connection is started here only for an online host (online == 1) when the
                    // "pushflag" extra was true.
                    if (this.cameraMate.online == 1 && this.fromMainPage) {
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

    private void backToMain() {
        startActivity(new Intent(this, MainAC.class));
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

    private void turnOnLed() {
        // The command is sent only when the LED view is enabled and the camera passes
        // isCameraReady.
        if (this.cameraMate.isLEDView && isCameraReady(this, this.cameraMate)) {
            this.camManager.sendCmd(new CMD_Head(this.cameraMate.did, 0, 39209,
                    IoCtrl.LedParam.pack(0, true, false)));
        }
    }

    private void resetTranslations() {
        // This does nothing unless the landscape bar has been moved. playbackText's tag must hold
        // an integer string, or parseInt throws.
        if (landscapeBar != null && landscapeBar.getTranslationY() != 0) {
            landscapeBar.setTranslationY(0);
            if (Integer.parseInt(playbackText.getTag().toString()) == 1) {
                if (constraintLayoutA != null) {
                    constraintLayoutA.setTranslationY(0);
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
     * Leaves live mode on, forces portrait and resets the shown time and the time rule to 0 on
     * every path. Only the cloud handling differs by network and obsManager state.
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
                // DateUtil reads the year, month and day from deviceId. The returned buffer
                // replaces the 32-byte default.
                this.dataBuffer = this.cameraMate.obsManager.getMonthRecords(
                        DateUtil.getYear(this.deviceId),
                        DateUtil.getMonth(this.deviceId)
                );
                // Days are 1-based, so day 1 maps to index 0 and day 31 to index 30.
                int dayIndex = DateUtil.getDay(this.deviceId) - 1;
                this.dataBuffer[dayIndex] = 0;
                setDownloadEnabled(false);
                setCloudState(1);
                if (this.isLandscape) {
                    this.landscapeTimeText.setText(TimeRuleView.formatTime(0));
                } else {
                    this.rightTimeText.setText(TimeRuleView.formatTime(0));
                }
                this.timeRuleView.setCurrentTime(0);
                updateTimeRule();
            } else {
                setDownloadEnabled(false);
                // Without an obsManager, cloud authorization is refreshed instead of loading the
                // month records.
                CloudAuthManager.getInstance().refreshAuth();
                setCloudState(1);
                if (this.isLandscape) {
                    this.landscapeTimeText.setText(TimeRuleView.formatTime(0));
                } else {
                    this.rightTimeText.setText(TimeRuleView.formatTime(0));
                }
                this.timeRuleView.setCurrentTime(0);
                updateTimeRule();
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
            updateTimeRule();
        }
    }

    // Orders events by UTC time, newest first.
    public class UtcTimeComparator implements Comparator {
        /**
         * These fields are overwritten on every compare call, so one instance must not be shared
         * between concurrent sorts.
         */
        AVIOCTRLDEFs.SAvEvent first = null;
        AVIOCTRLDEFs.SAvEvent second = null;
        AVIOCTRLDEFs.STimeDay firstDay = null;
        AVIOCTRLDEFs.STimeDay secondDay = null;

        @Override
        public int compare(Object obj, Object another) {
            this.first = (AVIOCTRLDEFs.SAvEvent) obj;
            this.second = (AVIOCTRLDEFs.SAvEvent) another;
            this.firstDay = new AVIOCTRLDEFs.STimeDay(this.first.utctime);
            this.secondDay = new AVIOCTRLDEFs.STimeDay(this.second.utctime);
            // A later time returns -1, so it sorts first.
            return this.firstDay.getTimeInMillis() > this.secondDay.getTimeInMillis() ? -1 : 1;
        }
    }

    // Orders events by their second of the day, ascending.
    public class SecIndexComparator implements Comparator {
        AVIOCTRLDEFs.SAvEvent first = null;
        AVIOCTRLDEFs.SAvEvent second = null;

        @Override
        public int compare(Object obj, Object another) {
            this.first = (AVIOCTRLDEFs.SAvEvent) obj;
            this.second = (AVIOCTRLDEFs.SAvEvent) another;
            // A smaller secindex returns -1, so earlier events sort first.
            return this.first.secindex < this.second.secindex ? -1 : 1;
        }
    }

    /**
     * Builds the download range in seconds of the day, from 0 to 86399, from the events' secindex
     * and duration. The first list element gives the start and the last one gives the end, so the
     * result depends on list order.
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
            // An empty event list gives (0, 0). A non-empty list always gives end > start, so (0,
            // 0) only comes from an empty list.
            endTime = 0;
            startTime = 0;
        }

        // The dialog opens only when the current play position lies inside the computed range.
        // Otherwise a warning toast is shown.
        if ((startTime != 0 || endTime != 0) && this.currentPlayTime <= endTime && this.currentPlayTime >= startTime) {
            new CloudDownloadDialog(this, this.allEvents, this.cameraMate.did, this.deviceId,
                    this.currentPlayTime, startTime, endTime);
            // setPlayState(true) pauses the video while the dialog is open.
            setPlayState(true);
        } else {
            IoCtrl.showToast(this, getString(R.string.dl_cloud_download_empty_warn));
        }
    }

    private void startDelete() {
        new CloudDeleteSureDialog(this, this.cameraMate.did, this.deviceId);
        setPlayState(true);
    }

    /**
     * The flag is inverted: true pauses the video and shows the play icon, and false starts it and
     * shows the pause icon. The isDestroyed check stops event callbacks that arrive after
     * destruction from touching the views.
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
     * deviceId is compared as a date against today by day, month and year.
     */
    private boolean isToday() {
        return DateUtil.getDay(DateUtil.today()) == DateUtil.getDay(this.deviceId)
                && DateUtil.getMonth(DateUtil.today()) == DateUtil.getMonth(this.deviceId)
                && DateUtil.getYear(DateUtil.today()) == DateUtil.getYear(this.deviceId);
    }

    /**
     * Delete follows the download state, so both tools are always enabled or disabled together.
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
            this.controlLinearD.setClickable(true);
            this.deleteLabel.setTextColor(getResources().getColor(R.color.ac_real_bottom_text_yes));
            ViewUtil.setTopIcon(this, this.deleteLabel, R.mipmap.md_bottom_delete_yes);
        } else {
            this.controlLinearD.setClickable(false);
            this.deleteLabel.setTextColor(getResources().getColor(R.color.ac_real_bottom_text_no));
            ViewUtil.setTopIcon(this, this.deleteLabel, R.mipmap.md_bottom_delete_no);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReal(Opera.RealCloudDeleteDialog event) {
        // A null key means the delete was not confirmed, so playback resumes.
        String sameKey = event.getSameKey();
        if (sameKey == null) {
            setPlayState(false);
        } else if (!com.misavan.own.box.ActivityChecker.isNetworkAvailable(this)) {
            IoCtrl.showToast(this, getString(R.string.net_work_err));
            setPlayState(false);
        } else if (StrUtils.isEmpty(ViewUtil.cloudAccessKey) || StrUtils.isEmpty(ViewUtil.cloudSecretKey)
                || StrUtils.isEmpty(ViewUtil.cloudSessionToken)) {
            IoCtrl.showToast(this, getString(R.string.dl_cloud_result_warn));
            setPlayState(false);
        } else {
            // Playback is reset to live mode before the delete runs, which also clears the
            // selected day's entry in the month records.
            resetPlayback();
            new CloudDeleteRunningDialog(this, sameKey, isToday());
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReal(Opera.NetBox msg) {
        // Only net message types 1 and 2 are handled. Other types are ignored.
        if (msg.getType() == 1 || msg.getType() == 2) {
            ViewUtil.handleNetChange(this);
        }
    }
}
