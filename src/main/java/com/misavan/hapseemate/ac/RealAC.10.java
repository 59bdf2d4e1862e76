package com.misavan.hapseemate.ac;
import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView;
import com.ixrelor.ipcam.lib.view.CameraOpenGLView.TextureCameraView;
import com.tutk.IOTC.AVIOCTRLDEFs.SAvEvent;
import com.tutk.IOTC.AVIOCTRLDEFs.STimeDay;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.function.real.RealTitleView;
import com.misavan.hapseemate.ui.function.real.ZoomView;
import com.misavan.hapseemate.ui.old.rule.TimeRuleView;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.box.DateUtil;
import com.misavan.own.box.DebugLog;
import com.misavan.own.box.CloudArchiveManager;
import com.misavan.own.box.Prefs;
import com.misavan.own.box.ViewUtil;
import com.misavan.own.md.mate.CameraMate;
import java.util.ArrayList;
import java.util.Comparator;

public class RealAC extends AppCompatActivity implements GestureDetector.OnGestureListener, View.OnClickListener, View.OnTouchListener, IpCamInterFace, RealLiveInfoInterface,
		CameraOpenGLView.OnCameraViewListener, ZoomView.OnZoomChangeListener, CloudArchiveManager.ArchiveListener {
	private String playbackDate;
	private String deviceId;
	private CameraMate cameraMate;
	private TextView dateText;
	private TextView fullScreenLabel;
	private ImageView cloudIcon;
	private ImageView playButton;
	private ImageView listenHint;
	private ImageView ivSpeak;
	private ImageView qualityIcon;
	private ImageView recordIcon;
	private ImageView playbackIcon;
	private ImageView fullScreenIcon;
	private VideoView videoView;
	private TextView debugDevIpText;
	private TextView listenButton;
	private TextView micButton;
	private TextView recordText;
	private TextView modeText;
	private TextView qualityText;
	private TextView qualityLabel;
	private TextView liveInfoText;
	private TextView playbackText;
	private TextView deviceTab;
	private TextView cloudTab;
	private TextView zoomText;
	private TextView hdText;
	private TextView sdText;
	private LinearLayout fullScreenLayout;
	private RealTitleView titleView;
	private ImageView ledImage;
	private TextView landscapeTimeText;
	private TextView rightTimeText;
	private ConstraintLayout playbackLayout;
	private TextView snapshotText;
	private TextView fileLabel;
	private LinearLayout playbackControlLayout;
	private LinearLayout cloudToolLayout;
	private LinearLayout extraToolLayout;
	private TimeRuleView timeRuleView;
	private TextureCameraView cameraView;
	private RelativeLayout videoContainer;
	private RelativeLayout liveLayout;
	private LinearLayout changeQualityLayout;
	private LinearLayout bottomBar;
	private LinearLayout deviceBar;
	private LinearLayout cloudBar;
	private LinearLayout qualityLayout;
	private LinearLayout liveToolLayout;
	private int audioCode = 82;
	private int orientation = 1;
	private int currentQuality = 2;
	private int streamType = IoCtrl.ENUM_STREAM_TYPE.SIO_TYPE_VIDEO.getValue();
	private int screenWidth = 0;
	private int screenHeight = 0;
	private int bottomBarHeight = 0;
	private float zoomScale = 1.00001f;
	private boolean isLive = true;
	private boolean isPlaybackActive = false;
	private boolean cloudMode = false;
	private String recordName = null;
	private ArrayList<SAvEvent> eventList = new ArrayList<>();
	private ArrayList<SAvEvent> cloudEvents = new ArrayList<>();
	private SAvEvent selectedEvent = null;
	private IpCamManager camManager = null;
	private LoadingDialog loadingDialog = null;
	private boolean isLandscape = false;// 横竖屏
	private int currentPlayTime = 0;

	public class SecIndexComparator implements Comparator {
		SAvEvent t1 = null;
		SAvEvent t2 = null;

		// 按照sec index排序
		@Override
		public int compare(Object o1, Object o2) {
			t1 = (SAvEvent) o1;
			t2 = (SAvEvent) o2;
			if (t1.secindex < t2.secindex)
				return -1;
			else
				return 1;
		}
	}

	public class UtcTimeComparator implements Comparator {
		SAvEvent t1 = null;
		SAvEvent t2 = null;
		STimeDay timeDay1 = null;
		STimeDay timeDay2 = null;

		@Override
		public int compare(Object o1, Object o2) {
			t1 = (SAvEvent) o1;
			t2 = (SAvEvent) o2;
			timeDay1 = new STimeDay(t1.utctime);
			timeDay2 = new STimeDay(t2.utctime);
			return timeDay1.getTimeInMillis() > timeDay2.getTimeInMillis() ? -1 : 1;
		}
	}

	/** 回放状态切换 */
	private void switchPlayback() {
		DebugLog.print("------\u56de\u653e\u5224\u65ad:device.isShareDevice>" + cameraMate.isShareDevice + ",device.access>" + cameraMate.access);
		if (cameraMate.isShareDevice && cameraMate.access == 1) {
			IoCtrl.showToast(this, getString(R.string.share_device_not_setting2)); // "权限不足"
			return;
		}
		if (cameraMate.isRulerViewFlag || !cameraMate.cloudstatus.equals("-2")) {        						//  打开回看播放
			setSystemUiVisible(true);    //系统菜单可见
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			//垂直方向
			fullScreenLayout.setClickable(false);
			fullScreenIcon.setImageResource(R.mipmap.md_bottom_full_no);
			ledImage.setVisibility(View.GONE);
			fullScreenLabel.setTextColor(getResources().getColor(R.color.gray50));
			recordIcon.setImageResource(R.mipmap.md_bottom_record_no);
			videoContainer.setVisibility(View.VISIBLE);

			switchLayout(0);

			if (Integer.parseInt(playbackText.getTag().toString()) == 0) {//回看状态
				finishRecording();

				playbackText.setTag(1);
				playbackText.setText(getString(R.string.host00_live_view));//实时
				titleView.setMode(1);
				modeText.setText(getString(R.string.play_record_play_back));

				liveToolLayout.setClickable(false);
				changeQualityLayout.setVisibility(View.GONE);
				cloudBar.setClickable(false);
				cloudBar.setVisibility(View.GONE);
				deviceBar.setClickable(false);
				deviceBar.setVisibility(View.GONE);

				playbackControlLayout.setClickable(true);
				playbackControlLayout.setVisibility(View.VISIBLE);
				cloudToolLayout.setVisibility(View.GONE);
				extraToolLayout.setVisibility(View.GONE);

				cloudIcon.setVisibility(View.GONE);
				qualityLayout.setClickable(false);
				qualityIcon.setImageResource(R.mipmap.md_bottom_quality_no);
				recordIcon.setImageResource(R.mipmap.md_bottom_record_no);
				ViewUtil.setDrawableTop(this, fileLabel, R.mipmap.md_bottom_file_yes);

				showRulerGuide();
				deviceTab.setBackground(getResources().getDrawable(R.drawable.shape_device_view_bg_press));
				cloudTab.setBackground(getResources().getDrawable(R.drawable.shape_cloud_view_bg));
				qualityText.setTextColor(getResources().getColor(R.color.gray50));
				micButton.setTextColor(getResources().getColor(R.color.gray_old));
				listenButton.setTextColor(getResources().getColor(R.color.gray_old));
				recordText.setTextColor(getResources().getColor(R.color.gray50));
				fileLabel.setTextColor(getResources().getColor(R.color.ac_real_bottom_text_yes));
				playbackIcon.setImageResource(R.mipmap.md_bottom_real);

				playbackLayout.setVisibility(View.VISIBLE);
				liveLayout.setVisibility(View.GONE);

				// 开始时，日期设置成当天
				playbackDate = DateUtil.getToday();
				dateText.setText(playbackDate);
				loadRecordList();
				initSubViews();
				liveInfoText.setVisibility(View.GONE);
				currentPlayTime = 0;
				if (isLandscape) {
					landscapeTimeText.setText(TimeRuleView.formatTime(currentPlayTime));
				} else {
					rightTimeText.setText(TimeRuleView.formatTime(currentPlayTime));
				}
				timeRuleView.setCurrentTime(currentPlayTime);
			} else {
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
						if (cameraMate.online == 2) {
							startLiveStream();
							loadingDialog = new LoadingDialog(this, orientation == 1 ? 1 : 2, getString(R.string.dialog_loading), false, 30);
							loadingDialog.show();
						}
					} else {
						if (cameraMate.online == 2) {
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
					if (cameraMate.online == 2) {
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
				modeText.setText(getString(R.string.host00_live_view));
				titleView.setMode(0);

				liveToolLayout.setClickable(true);
				cloudBar.setClickable(true);
				cloudBar.setVisibility(View.VISIBLE);
				deviceBar.setClickable(true);
				deviceBar.setVisibility(View.VISIBLE);
				playbackControlLayout.setVisibility(View.GONE);
				cloudToolLayout.setVisibility(View.GONE);
				extraToolLayout.setVisibility(View.GONE);
				if (zoomScale > 1.00001f) {
					zoomText.setVisibility(View.VISIBLE);
					zoomText.setText(String.format("", zoomScale) + "");
				} else {
					zoomText.setVisibility(View.GONE);
				}
				qualityLayout.setClickable(true);
				qualityIcon.setImageResource(R.mipmap.md_bottom_quality_yes);
				ViewUtil.setDrawableTop(this, micButton, R.mipmap.live_mic);
				ViewUtil.setDrawableTop(this, listenButton, R.mipmap.live_listen);
				recordIcon.setImageResource(R.mipmap.md_bottom_record_yes);
				qualityText.setTextColor(getResources().getColor(R.color.md_bottom_text_yes));
				recordText.setTextColor(getResources().getColor(R.color.md_bottom_text_yes));
				micButton.setTextColor(getResources().getColor(R.color.red_old));
				listenButton.setTextColor(getResources().getColor(R.color.red_old));

				playbackLayout.setVisibility(View.GONE);
				liveLayout.setVisibility(View.VISIBLE);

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
			int tagListen = Integer.parseInt(listenButton.getTag().toString());
			byte[] authBuffer = IoCtrl.VideoStopReq.build(0);
			CMD_Head cmd1 = new CMD_Head(deviceId, 0, 3, authBuffer);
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

	private void sendVideoCmd(int quality) {
		qualityText.setTag(0);
		changeQualityLayout.setVisibility(View.GONE);
		Prefs.putInt(deviceId + "_quality", currentQuality);
		if (Integer.parseInt(listenButton.getTag().toString()) == 0) {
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
			int tagListen = Integer.parseInt(listenButton.getTag().toString());
			Log.i("", "tag_listen:" + tagListen);
			if (tagListen == 0) {// 关闭监听
				listenButton.setTag(1);
				ViewUtil.setDrawableTop(this, listenButton, R.mipmap.live_listen);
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
				listenButton.setTag(0);
				ViewUtil.setDrawableTop(this, listenButton, R.mipmap.live_listen_clicked);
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
				cameraView.takeSnapshot();
				ViewUtil.setDrawableTop(this, snapshotText, R.mipmap.live_snapshot_clicked);
			} else {
				cameraView.takeSnapshot();
				ViewUtil.setDrawableTop(this, snapshotText, R.mipmap.live_snapshot_clicked);
			}
		} else {
			snapshotText.setTag(0);
			ViewUtil.setDrawableTop(this, snapshotText, R.mipmap.live_snapshot);
		}
	}
}
