package com.misavan.hapseemate.ac;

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
import com.ixrelor.ipcam.lib.control.Base_P2P_Api;
import com.ixrelor.ipcam.lib.control.DeviceInfo;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.CameraViewCallback;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.function.real.RealTitleView;
import com.misavan.hapseemate.ui.function.real.ZoomView;
import com.misavan.hapseemate.ui.old.rule.TimeRuleView;
import com.misavan.own.app.OWN;
import com.misavan.own.box.CloudArchiveManager;
import com.misavan.own.md.mate.CameraMate;
import java.util.ArrayList;
import java.util.Comparator;

import pl.droidsonroids.gif.GifImageView;

/**
 * Activity for one camera's live view and its device and cloud playback. It receives its own
 * click, touch, gesture, zoom, frame and archive callbacks.
 */
public class RealAC extends AppCompatActivity implements GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, IpCamInterFace, RealLiveInfoInterface, CameraViewCallback, ZoomView.OnZoomChangeListener, CloudArchiveManager.ArchiveListener {

    /**
     * Key for every camManager lookup made here. It must be set before initView runs.
     */
    private String did = null;
    private CameraMate cameraMate = null;
    private TextView qvgaText;
    private TextView dateText;
    private TextView fullScreenLabel;
    private TextView recodeTimeText;
    private ImageView cloudIcon;
    private ImageView preDayImage;
    private ImageView nextDayImage;
    private ImageView playButton;
    private ImageView recodePointImage;
    private ImageView ptzUpImage;
    private ImageView ptzLeftImage;
    private ImageView ptzRightImage;
    private ImageView ptzDownImage;
    private ImageView listenHint;
    private ImageView ivSpeak;
    private ImageView qualityImage;
    private ImageView recordIcon;
    private ImageView playbackImage;
    private ImageView fullScreenIcon;
    private ImageButton leftButton;
    private ImageButton adCloseButton;
    private GifImageView loadingGif;
    private VideoView videoView;
    private ViewFlipper flipper1;
    private ViewFlipper flipper2;
    private TextView debugStatusText;
    private TextView debugModeText;
    private TextView debugDevIpText;
    private TextView debugDevPortText;
    private TextView debugAppIpText;
    private TextView debugAppPortText;
    private TextView debugErrorText;
    private TextView loadingText;
    private TextView listenerText;
    private TextView speakText;
    private TextView recodeText;
    private TextView recordLabel;
    private TextView videoStateText;
    private TextView qualityText;
    private TextView qualityLandText;
    private TextView bottomLineText;
    private TextView speedText;
    private TextView playbackText;
    private TextView deviceTab;
    private TextView cloudTab;
    private TextView wheelCancelText;
    private TextView wheelOkText;
    private TextView scaleText;
    private TextView hdText;
    private TextView sdText;
    private LinearLayout playbackLayout;
    private LinearLayout liveFullScreenLayout;
    private ZoomView zoomView;
    private RealTitleView titleView;
    private ImageView ledImage;
    private FrameLayout ruleLayout;
    private FrameLayout controlLayout;
    private FrameLayout rulerLandLayout;
    private FrameLayout rulerLandLayout2;
    private TextView realTimeText;
    private TextView timeText;
    private ConstraintLayout rulerLayout;
    private ConstraintLayout playbackSpanLayout;
    private TextView snapshotText;
    private TextView downloadText;
    private TextView deleteText;
    private TextView fileText;
    private LinearLayout snapshotLayout;
    private LinearLayout fileLayout;
    private LinearLayout downloadLayout;
    private LinearLayout deleteLayout;
    private TimeRuleView timeRuleView;
    private TextureCameraView cameraView;
    private RelativeLayout menuTopLayout;
    private RelativeLayout rootLayout;
    private RelativeLayout adLayout;
    private RelativeLayout glBackgroundLayout;
    private RelativeLayout recordModeLayout;
    private RelativeLayout ptzLayout;
    private RelativeLayout liveSpanLayout;
    private RelativeLayout cameraLayout;
    private LinearLayout changeQualityLayout;
    private LinearLayout recodeTimeLayout;
    private LinearLayout debugInfoLayout;
    private LinearLayout timeSelectLayout;
    private LinearLayout bottomMenuLayout;
    private LinearLayout menuToolLayout;
    private LinearLayout listenerLayout;
    private LinearLayout speakLayout;
    private LinearLayout recodeLayout;
    private LinearLayout qualityLayout;
    private LinearLayout recordLandLayout;
    private LinearLayout qualityLandLayout;
    private int lastPosition;
    private int channelIndex;
    /**
     * Sizes handed to setAutoSize in reloadPlayer. They are 0 until assigned.
     */
    private int viewWidth = 0;
    private int viewHeight = 0;
    private boolean fromMainPage = false;
    /**
     * Set to false in initView when the ad layout is hidden; otherwise it keeps its true default.
     */
    private boolean adVisible = true;
    private String startDate = null;
    private String endDate = null;
    private ArrayList<AVIOCTRLDEFs.SAvEvent> events = new ArrayList<>();
    private IpCamManager camManager = null;
    private LoadingDialog loadingDialog = null;

    // Sorts events by UTC time, newest first.
    public class UtcTimeComparator implements Comparator {
        AVIOCTRLDEFs.SAvEvent s1 = null;
        AVIOCTRLDEFs.SAvEvent s2 = null;
        AVIOCTRLDEFs.STimeDay t1 = null;
        AVIOCTRLDEFs.STimeDay t2 = null;

        @Override
        public int compare(Object o1, Object o2) {
            s1 = (AVIOCTRLDEFs.SAvEvent) o1;
            s2 = (AVIOCTRLDEFs.SAvEvent) o2;
            // Each utctime is wrapped in an STimeDay so the two events can be compared as
            // millisecond values. The event with the larger value is placed first.
            t1 = new AVIOCTRLDEFs.STimeDay(s1.utctime);
            t2 = new AVIOCTRLDEFs.STimeDay(s2.utctime);
            if (t1.getTimeInMillis() > t2.getTimeInMillis())
                return -1;
            else
                return 1;
        }

    }

    /**
     * Requires cameraMate, camManager and did to be set beforehand, because all three are
     * dereferenced here. If no P2P API exists for did, the activity finishes and every step after
     * the lookup is skipped.
     */
    private void initView() {
        Log.e("hw", "---initView");
        ruleLayout = findViewById(R.id.acRealRuleLayout);
        controlLayout = findViewById(R.id.acRealControlLayout);
        rulerLandLayout = findViewById(R.id.acRealRulerLandLayout);
        rulerLandLayout2 = findViewById(R.id.acRealRulerLandLayout2);
        realTimeText = findViewById(R.id.acRealTime);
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
        // The ad is hidden when the page was opened from the main page while MainAC is no longer
        // alive, for shared devices, for the device with id 99999999, and in AP mode. Only in the
        // other case are flipper1 and flipper2 looked up, so they stay null whenever adVisible is
        // false.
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
        timeText = findViewById(R.id.tv_time);
        videoView = findViewById(R.id.acRealCloud);
        // Live and cloud controls are set up before the title, camera and menu views are looked
        // up.
        initSubViews();
        titleView = findViewById(R.id.acRealTitle);
        titleView.setBackClickListener(this::onTitleViewClick);
        cameraLayout = findViewById(R.id.acRealCameraLayout);
        cameraView = findViewById(R.id.acRealTexture);
        fullScreenLabel = findViewById(R.id.tv_live_fs);
        snapshotText = findViewById(R.id.acRealSnapshot);
        downloadText = findViewById(R.id.acRealDownload);
        deleteText = findViewById(R.id.acRealDelete);
        fileText = findViewById(R.id.acRealFile);
        scaleText = findViewById(R.id.tv_scale);
        listenerText = findViewById(R.id.tv_listener);
        speakText = findViewById(R.id.tv_speak);
        recodeText = findViewById(R.id.tv_recode);
        videoStateText = findViewById(R.id.tv_video_state);
        qualityText = findViewById(R.id.tv_quality);
        qualityLandText = findViewById(R.id.tv_quality_land);
        bottomLineText = findViewById(R.id.tv_bottomline);
        recordLabel = findViewById(R.id.tv_record_land);
        recodePointImage = findViewById(R.id.iv_recode_point);
        ivSpeak = findViewById(R.id.iv_speak);
        listenHint = findViewById(R.id.iv_listen);
        qualityImage = findViewById(R.id.iv_quality);
        recordIcon = findViewById(R.id.iv_recode);
        playbackImage = findViewById(R.id.iv_playback);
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
        // The debug panel is filled once, at view setup, and only when OWN reports debug mode. It
        // is not refreshed here when the connection state changes later.
        if (OWN.own().isDebug) {
            debugInfoLayout.setVisibility(View.VISIBLE);
            // sessionInfo may be null. In that case only the status line is filled, and the error,
            // address, port and mode lines keep their layout text.
            DeviceInfo sessionInfo = camManager.getsessioninfo(did);
            // online values 0 to 3 map to disconnected, connecting, connected and wrong password.
            // Any other value leaves the status text unchanged.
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
                // Modes 0, 1 and 2 are shown as P2P, Relay and Lan. Any other value leaves the
                // mode text unchanged.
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
        recodeTimeLayout = findViewById(R.id.ll_recode_time);
        recodeTimeText = findViewById(R.id.tv_recode_time);
        rootLayout = findViewById(R.id.rl_rootview);
        hdText = findViewById(R.id.tv_hd);
        sdText = findViewById(R.id.tv_sd);
        qvgaText = findViewById(R.id.tv_qvga);
        leftButton = findViewById(R.id.ibtn_left);
        liveFullScreenLayout = findViewById(R.id.ll_live_fs);
        leftButton.setOnClickListener(this);
        liveFullScreenLayout.setOnClickListener(this);

        snapshotLayout = findViewById(R.id.acRealSnapshotLayout);
        fileLayout = findViewById(R.id.acRealFileLayout);
        downloadLayout = findViewById(R.id.acRealDownloadLayout);
        deleteLayout = findViewById(R.id.acRealDeleteLayout);
        listenerLayout = findViewById(R.id.ll_listener);
        speakLayout = findViewById(R.id.ll_speak);
        recodeLayout = findViewById(R.id.ll_recode);
        playbackLayout = findViewById(R.id.ll_playback);
        qualityLayout = findViewById(R.id.ll_quality);
        recordLandLayout = findViewById(R.id.ll_record_land);
        qualityLandLayout = findViewById(R.id.ll_quality_land);
        snapshotLayout.setOnClickListener(this);
        fileLayout.setOnClickListener(this);
        downloadLayout.setOnClickListener(this);
        deleteLayout.setOnClickListener(this);
        listenerLayout.setOnClickListener(this);
        speakLayout.setOnClickListener(this);
        recodeLayout.setOnClickListener(this);
        playbackLayout.setOnClickListener(this);
        qualityLayout.setOnClickListener(this);
        recordLandLayout.setOnClickListener(this);
        qualityLandLayout.setOnClickListener(this);
        speedText = findViewById(R.id.tv_speed);
        playbackText = findViewById(R.id.tv_playback);
        cloudTab = findViewById(R.id.tv_cloud);
        deviceTab = findViewById(R.id.tv_device);
        // The device tab starts with the pressed background, which marks it as the selected source
        // when the page opens.
        deviceTab.setBackground(getResources().getDrawable(R.drawable.shape_device_view_bg_press));
        deviceTab.setOnClickListener(this);
        cloudTab.setOnClickListener(this);
        recordModeLayout = findViewById(R.id.rl_record_mode);
        // Only the main-page condition applies here. Shared, AP-mode and id 99999999 devices still
        // show the record mode layout.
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
        menuToolLayout = findViewById(R.id.ll_menu_tool);
        menuTopLayout = findViewById(R.id.rl_menu_top);
        bottomMenuLayout = findViewById(R.id.ll_bottom_menu);
        ptzLayout = findViewById(R.id.rl_ptz);
        glBackgroundLayout = findViewById(R.id.rl_gl_bg);
        // The live-info listener is registered before the P2P API lookup. If the lookup returns
        // null, the activity finishes with that registration already made and none of the player
        // wiring done.
        camManager.setRealLiveInfoInterface(did, this);
        Base_P2P_Api base_p2p_api = camManager.getP2pApi(did);
        if (base_p2p_api == null) {
            Log.i("BelsaTo", "--hostDevBean.did:" + cameraMate.did + "--base_p2P_api:" + null);
            finish();
            return;
        }
        // This is the same wiring sequence that reloadPlayer runs: frame interface, hardware
        // decode mode 2, attach the API, then the view callback. Keep the two sequences in step
        // when either one changes.
        base_p2p_api.setFrameChangeInterface(cameraView);
        camManager.useHardWayDecode(did, 2);
        cameraView.attachP2pApi(base_p2p_api);
        cameraView.setOpenGLCamraInterface(this);
        // Hides both source tabs under the same device conditions that hide the ad, but without
        // the main-page check.
        if (cameraMate.isShareDevice || cameraMate.isApMode || cameraMate.id == 99999999) {
            cloudTab.setVisibility(View.GONE);
            deviceTab.setVisibility(View.GONE);
        }
    }

    /**
     * Adapter for the title's back listener; the clicked view is ignored.
     */
    private void onTitleViewClick(View view) {
        handleTitleClick();
    }

    private void initSubViews() {
        initLiveControls();
        initCloudControls();
    }

    /**
     * Rebinds the texture view to the current P2P API for did. If there is no API, the activity
     * finishes instead. Calling this again is harmless for the dialog, because it is nulled after
     * being dismissed.
     */
    private void reloadPlayer() {
        // System UI is restored only when a loading dialog was actually showing.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
            updateSystemUi();
        }
        Base_P2P_Api base_p2p_api = camManager.getP2pApi(did);
        if (base_p2p_api == null) {
            finish();
            return;
        }
        cameraView = findViewById(R.id.acRealTexture);
        glBackgroundLayout.setVisibility(View.VISIBLE);
        base_p2p_api.setFrameChangeInterface(cameraView);
        camManager.useHardWayDecode(did, 2);
        cameraView.attachP2pApi(base_p2p_api);
        cameraView.setOpenGLCamraInterface(this);
        // viewWidth and viewHeight start at 0 and keep that value until assigned, so the sizing
        // depends on whatever they hold at this point.
        cameraView.setAutoSize(viewWidth, viewHeight, false);
        cameraView.setScaleX(1.00001f);
        // Gestures are bound again after the view has been re-fetched and reattached.
        bindGestures();
    }

}
