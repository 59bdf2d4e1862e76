/*
 * Edits or creates one timed recording plan for a camera. The user picks a start and end time in
 * quarter-hour steps. savePlan checks that range against the other plans in the shared
 * RecordModeActivity.timerPlans list and sends an add request (33140), and the delete button sends
 * a remove request (33142). The activity registers itself in onResume as the IpCamManager
 * listener, so onConnect and onCmdIn receive replies and forward them as Messages to
 * messageHandler. That handler applies the 33141 and 33143 replies to the shared list and finishes
 * with RESULT_OK, while connect and verify replies (0, 1, 2, 16) update the camera's online state.
 */
package com.misavan.hapseemate.ac;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.dialog.common.MessageDialog;
import com.misavan.hapseemate.ui.dialog.common.PasswordDialog;
import com.misavan.hapseemate.ui.dialog.common.SingleButtonDialog;
import com.misavan.hapseemate.ui.dialog.common.TimePickerDialog;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.own.app.OWN;
import com.misavan.own.box.ByteUtil;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.mate.CameraMate;

import java.util.ArrayList;

public class Recorde_Plane_Activity extends AppCompatActivity implements View.OnClickListener,IpCamInterFace{
	private LinearLayout startRecodeLayout,endRecodeLayout;
	private Button deletePlanButton;
	private TextView startTimeView,endTimeView;
	/**
	 * End-hour labels run from 00 to 24 so that a plan can end at midnight as 24:00, while start
	 * hours stop at 23.
	 */
	private ArrayList<String> endHourItems = new ArrayList<String>();
	private ArrayList<String> startHourItems = new ArrayList<String>();
	private ArrayList<String> minuteItems = new ArrayList<String>();


	/**
	 * Wheel positions used to preselect the pickers. Minute positions are quarters, so 45 minutes
	 * is position 3.
	 */
	private int startHourIndex = 0,
				startMinuteIndex = 0,
				endHourIndex = 0,
				endMinuteIndex = 0;

	/**
	 * The chosen times, where -1 marks a value not yet picked and makes savePlan refuse to save.
	 * They are bytes because they go straight into the plan request buffer.
	 */
	private byte startHour = -1,
				startMinute = -1,
				endHour = -1,
				endMinute = -1;
	
	/**
	 * Camera state looked up by the did extra; checkHostStatus reads its online state before a
	 * delete.
	 */
	private CameraMate host;
	private IpCamManager ipCamManager;
	private LoadingDialog loadingDialog;
	private String did;
	private int pendingState = 0;
	/**
	 * 0 means add a new plan and 1 means edit the plan at curIndex; the 33141 reply handler also
	 * branches on this value.
	 */
	private int fromIndex = 0;
	/**
	 * Position of the edited plan in RecordModeActivity.timerPlans, or -1 when adding; delete only
	 * sends a request when it is 0 or more.
	 */
	private int			        curIndex = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recorde__plane);

		did = getIntent().getStringExtra("_did");
		host = OWN.own().getHost(did);
		ipCamManager = IpCamManager.getInstance();

		// On failure this returns before any view is bound, so no click listener is attached.
		if (host == null || ipCamManager == null){
			IoCtrl.showToast(this,getString(R.string.init_fail));
			return;
		}

		fromIndex = getIntent().getIntExtra("fromindex", 0);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);   //保持屏幕不灭

		initViews();
		initHourItems();
		initMinuteItems();
		if (fromIndex == 1) {
			// 修改
			curIndex = getIntent().getIntExtra("curindex", 0);
			// An out-of-range index returns with all four times still -1 and both time fields left
			// empty.
			if (curIndex >= RecordModeActivity.timerPlans.size())
			 	return;

			this.startHour = RecordModeActivity.timerPlans.get(curIndex).starthour;
			this.startMinute = RecordModeActivity.timerPlans.get(curIndex).startminute;
			this.endHour = RecordModeActivity.timerPlans.get(curIndex).endhour;
			this.endMinute = RecordModeActivity.timerPlans.get(curIndex).endminute;
			// Hours map straight to wheel positions and minutes to quarters, e.g. 07:30 gives
			// positions 7 and 2.
			this.startHourIndex = startHour;
			this.startMinuteIndex = startMinute/15;
			this.endHourIndex = endHour;
			this.endMinuteIndex = endMinute/15;

			startTimeView.setText(String.format("%02d:%02d",RecordModeActivity.timerPlans.get(curIndex).starthour,RecordModeActivity.timerPlans.get(curIndex).startminute));
			endTimeView.setText(String.format("%02d:%02d",RecordModeActivity.timerPlans.get(curIndex).endhour,RecordModeActivity.timerPlans.get(curIndex).endminute));
		}
	}


	
	private void initViews(){
		TitleView titleView = (TitleView)findViewById(R.id.acRecordPlaneTitle);
		titleView.setTitleRes(R.string.recore_plane_title);
		titleView.setBackFinish(this);
		// The extra title icon is the save action, while the back arrow finishes without saving.
		titleView.setOtherIcon(R.drawable.recode_date_yes_bg, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				savePlan();
			}
		});

		deletePlanButton  = (Button)findViewById(R.id.btn_del_plan);
		deletePlanButton.setOnClickListener(this);
		startRecodeLayout = (LinearLayout)findViewById(R.id.start_recode01);
		endRecodeLayout = (LinearLayout)findViewById(R.id.end_recode01);
		startTimeView = (TextView)findViewById(R.id.start_record_time);
		endTimeView = (TextView)findViewById(R.id.end_record_time);

		startRecodeLayout.setOnClickListener(this);
		endRecodeLayout.setOnClickListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registering on every resume makes this activity the manager's callback target again
		// after another screen has taken it, so that replies reach messageHandler here.
		if (ipCamManager != null)
			ipCamManager.setIpCamInterFace(this);
	}

	private void initHourItems(){

		for (int i = 0;i < 25;i ++)
			endHourItems.add(String.format("%02d%s",i,getString(R.string.hours)));

		for (int i = 0;i < 24;i ++)
			startHourItems.add(String.format("%02d%s",i,getString(R.string.hours)));

		Log.i("BelsaTo","options1Items:" + endHourItems.toString());
	}

	/**
	 * Four labels, 00, 15, 30 and 45, are shared by both pickers, and the wheel position times 15
	 * gives the minute.
	 */
	private void initMinuteItems(){
		for (int i = 0;i < 4;i ++)
			minuteItems.add(String.format("%02d%s",i*15,getString(R.string.min)));

		Log.i("BelsaTo","options1Items:" + minuteItems.toString());
	}
	
	/**
	 * Validates the picked range, then shows the loading dialog and sends one request. The dialog
	 * is closed and the screen finished by the reply in messageHandler, not here.
	 */
	private void savePlan(){
		if (startHour < 0 || startMinute < 0 || endHour < 0 || endMinute < 0) {
			IoCtrl.showToast(this,getString(R.string.reocode_select_tip));
			return;
		}

		// Equal start and end would describe an empty range.
		if (startHour == endHour && startMinute == endMinute) {
			IoCtrl.showToast(this,getString(R.string.plan_is_same_tip));
			return;
		}
		//验证是否有别的时间段包含了本时间段
			if (RecordModeActivity.timerPlans.size() > 0) {
				// one slot per quarter hour of the day
				byte[] is_timing = new byte[96];
				// is_timing marks each quarter-hour slot (hour*4 + minute/15) used by another
				// plan, and timestr turns it into a 96-character string of 0 and 1 for the
				// substring checks below. The check only runs when the list has plans.
				StringBuffer timestr = new StringBuffer("");
				for (AVIOCTRLDEFs.stTimerPlan plan : RecordModeActivity.timerPlans) {
					//获取没有选中的时间段
					Log.i("BelsaTo","plan.index:" + plan.index + "--curindex:" + curIndex);
					// In edit mode the plan being edited is skipped, so moving its own times does
					// not count as an overlap.
					if (curIndex >= 0 && plan.index == RecordModeActivity.timerPlans.get(curIndex).index)
						continue;

					// For example, 08:30 gives slot 34, and 24:00 gives 96, one past the last
					// slot.
					int startindex = (plan.starthour * 4 + plan.startminute / 15);
					int endindex = (plan.endhour * 4 + plan.endminute / 15);

					int duration = endindex - startindex;
					// A plan that ends before it starts wraps past midnight. For 22:00 to 02:00
					// the slots are 88 and 8, so the duration is 96 - 88 + 8 = 16, filling slots
					// 88 to 95 and then 0 to 7.
					if (startindex > endindex) {
						duration = 96 - startindex + endindex;
					}

					// Slots are filled from the start up to but not including the end slot, so a
					// plan ending at 10:00 leaves slot 40 free.
					for (int i = 0; i < duration; i++) {
						if (startindex > endindex) {
							if (startindex + i >= 96)
								is_timing[startindex + i - 96] = 1;
							else
								is_timing[startindex + i] = 1;
						} else {
							if (startindex == 0)
								is_timing[startindex + i + 0] = 1;
							else
								is_timing[startindex + i] = 1;
						}
					}
					Log.i("BelsaTo", "startinex:" + startindex + "--endindex:" + endindex);
				}
				for (int i = 0; i < 96; i++)
					timestr.append(is_timing[i]);
				Log.i("BelsaTo", "timestr:" + timestr);
				//验证时间包含
				int startindex = (startHour * 4 + startMinute / 15);
				int endindex = (endHour * 4 + endMinute / 15);
				if (startindex > endindex) {
					// A wrapping range is checked in two parts: from its start slot to the end of
					// the day, and from midnight up to its end slot.
					if (timestr.substring(startindex).contains("1") || timestr.substring(0, endindex).contains("1")) {
						IoCtrl.showToast(this,getString(R.string.plan_is_added_tip));
						return;
					}
				} else if (startindex == endindex)
					return;
				else {
					if (endindex - 1 == startindex && String.valueOf(timestr.charAt(startindex)).equals("1")) {
						IoCtrl.showToast(this,getString(R.string.plan_is_added_tip));
						return;
					}
					if (timestr.substring(startindex, endindex).contains("1")) {
						IoCtrl.showToast(this,getString(R.string.plan_is_added_tip));
						return;
					}
				}
			}

		// The dialog stays up until messageHandler dismisses it on a reply.
		loadingDialog = new LoadingDialog(this, getString(R.string.dialog_loading), true);
		loadingDialog.show();
		byte index = 0;
		if (fromIndex == 0) {
			// pick the first free plan index from 1 to 20
			for (int i = 1; i < 21; i++) {
				// Takes the lowest index from 1 to 20 that no plan uses. If all 20 are taken,
				// index stays 0 and is sent as 0.
				boolean isExist = false;
				for (AVIOCTRLDEFs.stTimerPlan plan: RecordModeActivity.timerPlans) {
					if ((plan.index) == i) {
						isExist = true;
						break;
					}
				}
				Log.i("BelsaTo","index:" + index + "--i:" + i);
				if (!isExist) {
					index = (byte)i;
					break;
				}
			}
			Log.i("BelsaTo","index:" + index);
			// The request carries the plan index and the four times; the camera's answer arrives
			// as 33141.
			byte[] bs = AVIOCTRLDEFs.SMsgIoctrlAddTimerPlanReq.createBuff(index, startHour, startMinute, endHour, endMinute);
			CMD_Head head = new CMD_Head(did,0, 33140, bs);
			ipCamManager.sendCmd(head);
			/***添加****/
		} else {
			// Editing sends the same add command 33140, but with the edited plan's own index
			// instead of a free one.
			byte[] bs = AVIOCTRLDEFs.SMsgIoctrlAddTimerPlanReq.createBuff(RecordModeActivity.timerPlans.get(curIndex).index, startHour, startMinute, endHour, endMinute);
			CMD_Head head = new CMD_Head(did,0, 33140, bs);
			ipCamManager.sendCmd(head);
			Log.i("BelsaTo","修改 index:" + RecordModeActivity.timerPlans.get(curIndex).index);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
			case R.id.start_recode01:
				// The picker opens at the current positions, and picking the time already set
				// changes nothing. The minute is the second wheel position times 15, e.g.
				// positions 9 and 1 give 09:15.
				TimePickerDialog<String> startHourPickerDialog = new TimePickerDialog<>(this, new TimePickerDialog.OnSelectListener() {
					@Override
					public void onOptionsSelect(int option1, int option2, int option3, View v) {
						if (option1 == startHour && option2 == startMinute / 15) {
							return;
						}

						startHour = (byte)option1;
						startMinute = (byte)(option2 * 15);
						startHourIndex = option1;
						startMinuteIndex = option2;
						startTimeView.setText(String.format("%02d:%02d",startHour,startMinute));
					}
				},startHourIndex,startMinuteIndex);
				startHourPickerDialog.showLinkedPicker(startHourItems,minuteItems);
				break;
			case R.id.end_recode01:
				TimePickerDialog<String> endHourPickerDialog = new TimePickerDialog<>(this, new TimePickerDialog.OnSelectListener() {
					@Override
					public void onOptionsSelect(int option1, int option2, int option3, View v) {
						// While no end is set, endHour is -1, so any first pick passes this check;
						// -1/15 is 0 in integer division.
						if (option1 == endHour && option2 == endMinute / 15) {
							return;
						}

						// 24:15 to 24:45 are refused, and so is 00:00 as an end time. A plan that
						// ends at midnight must therefore use 24:00 (slot 96).
						if ((option1 == 24 && option2 != 0) || (option1 == 0 && option2 == 0)) {
							SingleButtonDialog singleDialog = SingleButtonDialog.getInstance();
							singleDialog.show(Recorde_Plane_Activity.this, getText(R.string.dialog_hint).toString(), getText(R.string.plan_is_endtime_tip).toString(),
									getText(R.string.recode_setting_off).toString(), new View.OnClickListener() {

										@Override
										public void onClick(View v) {
											singleDialog.dismiss();
										}
									});
							return;
						}

						endHour = (byte)option1;
						endMinute = (byte)(option2 * 15);
						endHourIndex = option1;
						endMinuteIndex = option2;
						endTimeView.setText(String.format("%02d:%02d",endHour,endMinute));
					}
				},endHourIndex,endMinuteIndex);
				endHourPickerDialog.showLinkedPicker(endHourItems,minuteItems);
				break;

		case R.id.btn_del_plan:
			// After confirmation, the delete request is sent only in edit mode (curIndex 0 or
			// more) and only when checkHostStatus reports the camera connected; otherwise nothing
			// is sent.
			MessageDialog messageDialog = new MessageDialog();
			messageDialog.showMessage(this, getText(R.string.dialog_hint).toString(), getText(R.string.host_delete_file).toString(),
					getText(R.string.cancel).toString(), getText(R.string.ok).toString(), new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							messageDialog.dismiss();
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							messageDialog.dismiss();
							if (curIndex >= 0 && checkHostStatus(Recorde_Plane_Activity.this, host)){
								// The request repeats the stored plan's index and times, and its
								// 33143 reply removes the entry from the shared list.
								byte[] mb = AVIOCTRLDEFs.SMsgIoctrlDelTimerPlanReq
										.createBuff(RecordModeActivity.timerPlans.get(curIndex).index, RecordModeActivity.timerPlans.get(curIndex).starthour, RecordModeActivity.timerPlans.get(curIndex).startminute, RecordModeActivity.timerPlans.get(curIndex).endhour, RecordModeActivity.timerPlans.get(curIndex).endminute);
								CMD_Head head = new CMD_Head(did,0,33142,mb);
								ipCamManager.sendCmd(head);
							}
						}
			});

			break;
		}
	}

	@Override
	public void onConnect(P2p_Action_Response response) {
		if(response!=null){
			String did = response.did;
			
			
			Bundle bundle = new Bundle();
			bundle.putString("did", did);  
			bundle.putByteArray("resp", null);
			Message message = messageHandler.obtainMessage();
			message.what = response.ret_Connect;
			 message.setData(bundle);  
			 messageHandler.sendMessage(message); 
			
		}
	}

	@Override
	public void onCmdIn(P2p_Action_Response response) {
		if(response!=null){
			Ret_Cmd request = response.ret_CmdIn;
			byte[] params = request.data;
			int[] cmdTypes = request.ioCtrlType;
			String did = response.did;

			Bundle bundle = new Bundle();
			bundle.putString("did", did);  
			bundle.putByteArray("resp", params);
			Message message = messageHandler.obtainMessage();
			message.what = cmdTypes[0];
			message.setData(bundle);  
			messageHandler.sendMessage(message);			
		}
	}

	@Override
	public void onCmdOut(P2p_Action_Response response) {
		
	}

	@Override
	public void onLanSearch(ArrayList<LanSearchData> mListSearch) {
		
	}

	@Override
	public void onVideo(P2p_Action_Response response) {
		
	}
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs there
	 * and can touch views and dialogs. Each message's did is looked up again, and unknown dids are
	 * dropped.
	 */
	private Handler messageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {				
			super.handleMessage(msg);
			Bundle bundle = msg.getData();
			byte[] data = bundle.getByteArray("resp");
			String did = bundle.getString("did");

			CameraMate camera = OWN.own().getHost(did);
			if(camera==null){
				return;
			}
			int i_data;
			switch (msg.what) {
			case 1:
				camera.online = CameraMate.DEV_CONNECTING;
				break;
			case 2:
				// connected: send the verify request with the encrypted password
				camera.online = CameraMate.DEV_CONNECTING;
				// Command 16 is the verify request, and its reply is handled under case 16 below.
				CMD_Head request = new CMD_Head(did, 0, 16, IoCtrl.pwdCipher.encrypt(camera.pw.getBytes(), OWN.own().getUserID()));
				ipCamManager.sendCmd(request);
				break;
			// Reply to the add request, where the first int of data is the result and 0 means
			// success. In add mode the shared list is not changed here. In edit mode the entry at
			// curIndex is updated in place before finishing.
			case 33141:
				if (fromIndex == 0) {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}
					i_data = ByteUtil.toInt(data,0);
					if(i_data == 0){
						IoCtrl.showToast(Recorde_Plane_Activity.this,getString(R.string.add_success));
						setResult(RESULT_OK);
						finish();
					}else{
						IoCtrl.showToast(Recorde_Plane_Activity.this,getString(R.string.add_fail));
					}
				} else {
					if (loadingDialog != null) {
						loadingDialog.dismiss();
						loadingDialog = null;
					}


					i_data = ByteUtil.toInt(data,0);
					Log.i("BelsaTo","IOTYPE_USER_IPCAM_ADD_TIMER_PLAN_RESP:" + i_data);
					if(i_data == 0){
						IoCtrl.showToast(Recorde_Plane_Activity.this,getString(R.string.host_setting_success));
						RecordModeActivity.timerPlans.get(curIndex).starthour = startHour;
						RecordModeActivity.timerPlans.get(curIndex).startminute = startMinute;
						RecordModeActivity.timerPlans.get(curIndex).endhour = endHour;
						RecordModeActivity.timerPlans.get(curIndex).endminute = endMinute;
						setResult(RESULT_OK);
						finish();
					}else{
						IoCtrl.showToast(Recorde_Plane_Activity.this,getString(R.string.host_setting_fail));
					}
				}
				break;
			// Reply to the delete request. On 0 the entry at curIndex is removed from the shared
			// list, which shifts the positions of later entries.
			case 33143:
				if (loadingDialog != null) {
					loadingDialog.dismiss();
					loadingDialog = null;
				}

				int isDeled = ByteUtil.toInt(data,0);   //0 成功
				if (isDeled == 0) {
					IoCtrl.showToast(Recorde_Plane_Activity.this,getString(R.string.host_delete_success));
					RecordModeActivity.timerPlans.remove(curIndex);
					setResult(RESULT_OK);
					finish();
				} else {
					IoCtrl.showToast(Recorde_Plane_Activity.this,getString(R.string.host_delete_fail));
				}
				break;
			// Verify reply. 0 marks the camera connected and reads feature flags from the bits
			// 0x01 to 0x40 of data[8] and from data[11]. 3 means too many users, and any other
			// value marks a wrong password and disconnects.
			case 16:
				int ret = ByteUtil.toInt(data,0);
				if(ret == 0){
					camera.online = CameraMate.DEV_CONNECTED;
					if(camera.isWrongPwd){
						camera.isWrongPwd = false;
						// A password that verifies after a wrong one clears the mark and is passed
						// to Device.onKey.
						Device.onKey(camera.id, camera.pw);
					}
					if(data[11] == 1){
						camera.isSupportMonthFlag = true;
					}
				
					// These five flags are only ever set true here, whereas isLEDView and
					// isMobPush below are overwritten on every successful verify.
					if((data[8] & 0x01) == 1){
						camera.isSupportPlanFlag = true;
					}
					if((data[8] & 0x02) == 2){
						camera.isResetFlag = true;
					}
							
					if((data[8] & 0x04) == 4){
						camera.isRulerViewFlag = true;
					}
					if((data[8] & 0x08) == 8){
						camera.isCloudRecordFlag = true;
					}
					if((data[8] & 0x10) == 16){
						camera.isLEDTime = true;
					}

					camera.isLEDView = (data[8] & 0x20) == 32;
					camera.isMobPush = (data[8] & 0x40) == 64;
					// The toast shows only for this screen's camera, and only when a loading
					// dialog was open.
					if(did.equals(Recorde_Plane_Activity.this.did)){
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
							IoCtrl.showToast(Recorde_Plane_Activity.this,getString(R.string.connstus_connected));
						}
					}
				}else {
					if (ret == 3) {
						camera.online = CameraMate.DEV_OVER_NUMBER;
					} else {
						camera.isWrongPwd = true;
						camera.online = CameraMate.DEV_PWD_WRONG;
						ipCamManager.disConnect(camera.did);
					}
					if (did.equals(Recorde_Plane_Activity.this.did)){
						if (loadingDialog != null) {
							loadingDialog.dismiss();
							loadingDialog = null;
							if (ret == 3)
								IoCtrl.showToast(Recorde_Plane_Activity.this,getString(R.string.connstus_max_number));
							else
								IoCtrl.showToast(Recorde_Plane_Activity.this,getString(R.string.connstus_wrong_password));
						}
					}
				}
				break;
			case 0:
				camera.online = CameraMate.DEV_DISCONNECT;
				break;
			}
		}
	};

	/**
	 * Returns true only when the camera is connected. Connecting and disconnected states show a
	 * toast. A wrong password opens a password dialog whose OK stores the new password on the
	 * camera and reconnects, so a later tap can succeed. Any other state returns false silently.
	 */
	public boolean checkHostStatus(final Context activity, final CameraMate camera) {
		if (camera.online == CameraMate.DEV_CONNECTED) {
			return true;
		} else if (camera.online == CameraMate.DEV_CONNECTING) {
			IoCtrl.showToast(activity,activity.getString(R.string.connstus_connecting));
			return false;
		} else if (camera.online == CameraMate.DEV_PWD_WRONG) {
			final PasswordDialog passwordDialog = new PasswordDialog();
			passwordDialog.show(activity, activity.getString(R.string.host_input_correct_pwd),
					activity.getString(R.string.cancel), activity.getString(R.string.ok),
					new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							passwordDialog.dismiss();
						}
					}, new View.OnClickListener() {

						@Override
						public void onClick(View arg0) {
							passwordDialog.dismiss();
							String pwd = passwordDialog.getPassword();
							camera.pw = pwd;
							ipCamManager.connect(camera.did, camera.pw);
						}
					});
			return false;
		} else if (camera.online == CameraMate.DEV_DISCONNECT){
			IoCtrl.showToast(activity, activity.getString(R.string.connstus_disconnect));
		}
		return false;
	}
}
