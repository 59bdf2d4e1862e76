package com.misavan.hapseemate.ac;

import android.Manifest;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.jarvislau.destureviewbinder.GestureViewBinder;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.function.real.RealTitleView;
import com.misavan.hapseemate.ui.function.real.ZoomView;
import com.misavan.own.app.OWN;
import com.misavan.own.box.CloudArchiveManager;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.LocaleUtil;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.mate.CameraMate;

import java.util.Comparator;
import java.util.Map;

/**
 * Live view screen: rebuilds the video and control layout on every orientation change, and handles
 * the microphone permission and touch gestures.
 */
public class RealAC extends AppCompatActivity
        implements GestureDetector.OnGestureListener ,
        View.OnClickListener,
        View.OnTouchListener,
        IpCamInterFace,
        RealLiveInfoInterface,
        CameraOpenGLView.CameraViewCallback,
        ZoomView.OnZoomChangeListener,
        CloudArchiveManager.ArchiveListener
{

    private RelativeLayout cameraLayout;//相机layout
    private LinearLayout changeQualityLayout;
    private TextureCameraView cameraView;//相机View，callback方式

    //语音质量
    private int audioCode = 82;

    private GestureDetector gestureDetector;
    private GestureViewBinder gestureBinder;
    //direction = 1 竖方向，，2横方向，，
    private int direction = 1;
    //设备id
    private String deviceId2;
    private RealTitleView titleView;

    //channnel Index
    private int channelIndex2 = 2;

    private TextView dateTextI;
    private TextView dateTextV;
    private TextView snapshotText;
    private TextView playbackText;
    private TextView micButton;
    private TextView bottomLineText;

    private float zoomScale = 1.00001f;

    //////////屏幕宽高//////////////
    private int viewWidth = 0;
    private int viewHeight = 0;
    private int defaultState = 0;

    private IpCamManager camManager = null;
    private LinearLayout layoutLinearB;
    private LinearLayout bottomBar2;
    private ConstraintLayout constraintLayoutA;
    private int bottomBarHeight = 0;

    private TextView  landscapeTimeText;

    private String deviceName = null;


    private boolean configLocked = false;

    private boolean isLandscape = false;

    private LinearLayout debugInfoLayout;

    private ImageView ledImage;
    private RelativeLayout adLayout;
    private boolean adVisible = true;

    private TextView hintText;

    private FrameLayout frameLayoutA;
    private FrameLayout frameLayoutC;
    private FrameLayout frameLayoutD;
    private RelativeLayout videoContainer;
    private FrameLayout controlLayout;
    private LinearLayout controlBar;

    private LinearLayout fullscreenToolsA;
    private LinearLayout fullscreenToolsB;
    private RelativeLayout landscapeRoot;
    private RelativeLayout landscapeBar;

    private TextView dateText;

    private boolean cloudMode = false;

    private VideoView videoView;

    private CameraMate cameraMate;

    /**
     * Orders events by their utctime, newest first.
     */
    public class UtcTimeComparator implements Comparator {
        AVIOCTRLDEFs.SAvEvent firstEvent = null;
        AVIOCTRLDEFs.SAvEvent secondEvent = null;
        AVIOCTRLDEFs.STimeDay firstTime = null;
        AVIOCTRLDEFs.STimeDay secondTime = null;
        @Override
        public int compare(Object o1, Object o2) {
            firstEvent = (AVIOCTRLDEFs.SAvEvent) o1;
            secondEvent = (AVIOCTRLDEFs.SAvEvent) o2;
            firstTime = new AVIOCTRLDEFs.STimeDay(firstEvent.utctime);
            secondTime = new AVIOCTRLDEFs.STimeDay(secondEvent.utctime);
            // The later time sorts ahead of the earlier one.
            if(firstTime.getTimeInMillis() > secondTime.getTimeInMillis())
            {
                return -1;
            }
            return 1;
        }
    }


    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Configuration changes can still arrive while the activity is being torn down; no view
        // work is done then.
        if(isDestroyed()){
            return;
        }

        // While configLocked is set, rotations leave the layout as it is.
        if(configLocked){
            return;
        }

        // The status map is taken before any view is touched and applied again as the very last
        // step, so whatever it records survives the relayout below; keep both ends of that pair in
        // place.
        Map<String, Integer> statusMap = buildStatusMap();

        // The orientation is read from the current resources rather than from newConfig, and both
        // branches below key off it; any other value changes nothing but the shared steps at the
        // end.
        int architecture = getResources().getConfiguration().orientation;
        //元素飞到原来的位置
        resetTranslations();

        ViewGroup.LayoutParams lp2 = null;
        if(architecture == Configuration.ORIENTATION_LANDSCAPE){
            if(cameraLayout!=null)cameraLayout.setBackgroundColor(Color.BLACK);
            if(titleView!=null)titleView.setVisibility(View.GONE);
            if(dateTextV!=null)dateTextV.setVisibility(View.GONE);
            if(debugInfoLayout!=null)debugInfoLayout.setVisibility(View.GONE);
            setFullscreenFlag(true);
            direction = 2;

            //1、重新计算Screen尺寸。
            computeScreenSize();
            if(cameraView!=null)cameraView.setAutoSize(viewWidth, viewHeight, false);

            if(cloudMode){
                lp2 = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT);
                lp2.height = viewHeight;
                // In landscape the width comes from defaultState, not viewWidth, while the height
                // is the recomputed viewHeight.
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
            if(layoutLinearB!=null){
                FrameLayout.LayoutParams clp1 = (FrameLayout.LayoutParams)layoutLinearB.getLayoutParams();
                clp1.gravity = Gravity.CENTER;
                layoutLinearB.setLayoutParams(clp1);
            }

            // The tag must be a non-null numeric string or this throws. Only 0 takes the first
            // branch here, while the portrait side tests for 1, so any other value takes the else
            // branch in both orientations.
            if(playbackText!=null)if(Integer.parseInt(playbackText.getTag().toString()) == 0){
                //画面摆放：
                bottomBar2.setBackgroundColor(getResources().getColor(R.color.half_translate_50));
                bottomBar2.setVisibility(View.VISIBLE);
                micButton.setTextColor(getResources().getColor(R.color.red_old));
                dateTextI.setTextColor(getResources().getColor(R.color.red_old));

                ViewGroup group;
                if (changeQualityLayout != null) {
                    // A view that still has a parent makes addView throw IllegalStateException, so
                    // it is always detached first; the same pattern guards every re-parenting in
                    // this method.
                    if ((group = (ViewGroup) changeQualityLayout.getParent()) != null) {
                        group.removeView(changeQualityLayout);
                    }
                    RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) changeQualityLayout.getLayoutParams();
                    lp.addRule(RelativeLayout.ABOVE, R.id.ll_bottom_menu);
                    // Layout params margins are in pixels, not dp; the portrait branch sets this
                    // back to 0.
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
                bottomBar2.setVisibility(View.GONE);

                 if(constraintLayoutA != null){
                    isLandscape = true;
                    landscapeTimeText.setVisibility(View.VISIBLE);

                    ViewGroup group;
                    if((group = (ViewGroup) constraintLayoutA.getParent()) != null){
                        group.removeView(constraintLayoutA);
                    }

                    if(cloudMode){
                        // The time bar moves into a different container in cloud mode, and the
                        // portrait branch always moves it back into frameLayoutA.
                        frameLayoutD.addView(constraintLayoutA);
                    } else {
                        frameLayoutC.addView(constraintLayoutA);
                    }
                }
            }

            // getHeight() reports the last completed layout pass, so this records the bar's height
            // from before this change is laid out.
            if(bottomBar2!=null)bottomBarHeight = bottomBar2.getHeight();

        } else if (architecture == Configuration.ORIENTATION_PORTRAIT){
            //竖屏
            if(cameraLayout!=null)cameraLayout.setBackgroundResource(R.mipmap.live_player_bg);
            if(titleView!=null)titleView.setVisibility(View.VISIBLE);
            if(dateTextV!=null)dateTextV.setVisibility(View.VISIBLE);
            // The debug panel only reappears in debug builds.
            if(OWN.own().isDebug){
                if(debugInfoLayout!=null)debugInfoLayout.setVisibility(View.VISIBLE);
            }
            if(landscapeBar!=null)landscapeBar.setVisibility(View.GONE);
            if(controlBar!=null)controlBar.setVisibility(View.VISIBLE);

            if(constraintLayoutA != null)    constraintLayoutA.setVisibility(View.VISIBLE);
            setFullscreenFlag(false);
            direction = 1;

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
            // The ad area only comes back when it is still allowed and the locale is Chinese.
            if(adVisible && LocaleUtil.isChineseLocale()){
                if(adLayout!=null)adLayout.setVisibility(View.VISIBLE);
            }

            if(changeQualityLayout!=null){
                RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) changeQualityLayout.getLayoutParams();
                lp.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.acRealTexture);
                changeQualityLayout.setLayoutParams(lp);
            }

            if(layoutLinearB!=null){
                FrameLayout.LayoutParams clp1 = (FrameLayout.LayoutParams)layoutLinearB.getLayoutParams();
                clp1.gravity = Gravity.END;
                layoutLinearB.setLayoutParams(clp1);
            }

            if(playbackText!=null)if(Integer.parseInt(playbackText.getTag().toString()) == 1){
                if(constraintLayoutA != null){
                    ViewGroup group;
                    if((group = (ViewGroup) constraintLayoutA.getParent()) != null){
                        group.removeView(constraintLayoutA);
                    }
                    isLandscape = false;
                    landscapeTimeText.setVisibility(View.GONE);
                    frameLayoutA.addView(constraintLayoutA);
                }
            } else {
                if(micButton!=null)micButton.setTextColor(getResources().getColor(R.color.red_old));
                if(dateTextI!=null)dateTextI.setTextColor(getResources().getColor(R.color.red_old));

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
            // Runs after all re-parenting so the gesture layer targets the views where they now
            // sit.
            gestureBinder.changeTargetView(this, cameraLayout, cameraView);
        }
        // Each rotation resets the zoom to the same value the field starts with.
        zoomScale = 1.00001f;
        if(hintText!=null)hintText.setVisibility(View.GONE);

        applyStatusMap(statusMap);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Log.i("BelsaTo", "permissions:" + permissions + "grantResults:" + grantResults);
        // permissions and grantResults are parallel arrays, so index i pairs a permission with its
        // result; requestCode is not checked.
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
     * Called on the main thread once the microphone is granted. The device receives the
     * start-speak command before speak() opens the local audio, and that order is kept.
     */
    private void authorizeSpeak(){
        // Tag 0 is the state this screen keeps for the mic while talking.
        micButton.setTag(0);
        ViewUtil.setIcon(this, micButton, R.mipmap.live_mic_clicked);
        byte[] startSpeakOrder = IoCtrl.SpeakOrder.build(0, audioCode, 320);
        CMD_Head cmd_head = new CMD_Head(deviceId2, 0, 6, startSpeakOrder);
        camManager.sendCmd(cmd_head);
        camManager.speak(deviceId2, true);
        Log.i("BelsaTo", "shouquan speak");
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Every event goes to the gesture detector, so it must be created before this listener is
        // attached.
        this.gestureDetector.onTouchEvent(event);
        // Returning true consumes the event, which keeps the move and up events of the same
        // gesture coming to this view.
        return true;
    }

}
