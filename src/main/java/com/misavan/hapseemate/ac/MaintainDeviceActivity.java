/*
 * Screen offering reboot, factory reset and memory-card format for the camera named by the "_did"
 * extra. Each button opens a confirmation dialog, and its OK button calls a send method. That
 * method checks the shared CameraMate's online state, shows a loading dialog and sends a command
 * through the IpCamManager singleton. Replies come in through the IpCamInterFace callbacks, which
 * wrap the did and payload into a Message for the handler. The handler updates the connection
 * state of whichever host a reply names, finishes the login after a reconnect, and ends the wait
 * with a result toast.
 */
package com.misavan.hapseemate.ac;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.RelativeLayout;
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
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.own.app.OWN;
import com.misavan.own.box.ByteUtil;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.mate.CameraMate;

import java.util.ArrayList;

public class MaintainDeviceActivity extends AppCompatActivity implements OnClickListener, IpCamInterFace {
  
  private TextView rebootView;
  private TextView formatView;
  private RelativeLayout resetView;
  
  /**
   * Did of this screen's camera. Replies for other hosts also reach the handler, and comparing the
   * reply did against this value decides whether this screen's dialog and toasts are touched.
   */
  private String deviceDid;
  /**
   * Shared host object from OWN. checkOnline reads its online state, and the password dialog
   * writes its online and pw fields.
   */
  private CameraMate host;
  /**
   * Holds the current wait dialog. Each send replaces it, and each handler branch that ends a wait
   * dismisses it and sets it to null, so a later reply finds nothing left to dismiss.
   */
  private LoadingDialog loadingDialog = null;
  private IpCamManager camManager = null;
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
     super.onCreate(savedInstanceState);
     setContentView(R.layout.activity_maintain_device);
    
     // 保持亮屏
     getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
     
     // 接收传来的数据
     Intent intent = getIntent();
     if(intent != null) {
        deviceDid = intent.getStringExtra("_did");
        host = OWN.own().getHost(deviceDid);
        
        camManager = IpCamManager.getInstance();
        // Returning here skips initTitle and the click listeners, so the buttons never respond.
        if(camManager == null) {
          IoCtrl.showToast(this, getString(R.string.init_fail));
          return;
        }
     }
     
     initTitle();
    
     rebootView = (TextView)findViewById(R.id.tv_host_reboot);
     rebootView.setOnClickListener(this);
    
     resetView = (RelativeLayout)findViewById(R.id.rl_reset);
     resetView.setOnClickListener(this);
     
     formatView = (TextView)findViewById(R.id.tv_host_geshihua);
     formatView.setOnClickListener(this);
   }

  @Override
  protected void onResume() {
    super.onResume();
    // Runs on every resume, so replies are routed back here after another screen, such as the
    // tracking screen, has set itself as the callback target.
    camManager.setIpCamInterFace(this);
  }
  
  private void initTitle(){
    TitleView titleView = (TitleView)findViewById(R.id.acMaintainTitle);
    titleView.setTitleRes(R.string.host_setting_system_info);
    titleView.setBackFinish(this);
  }
  
  @Override
  public void onClick(View v) {
     switch (v.getId()) {
      // 重启摄像头
     case R.id.tv_host_reboot:
       {
         // Cancel only closes the dialog. The reboot command goes out only from the OK branch,
         // after the dialog is dismissed.
         MessageDialog rebootDialog = new MessageDialog();
         rebootDialog.showMessage(this, getText(R.string.dialog_hint).toString(), getString(R.string.host_setting_reboot_tip), getText(R.string.cancel).toString(), getText(R.string.ok).toString(),
             rebootDialog_Cancel -> {
               rebootDialog.dismiss();
             },
             rebootDialog_Ok -> {
               rebootDialog.dismiss();
               sendRebootRequest();
             });
       }
      break;
      
      // 格式化存储卡
     case R.id.tv_host_geshihua:
       {
         MessageDialog formatDialog = new MessageDialog();
         formatDialog.showMessage(this, getText(R.string.dialog_hint).toString(), getString(R.string.host_setting_formate_tip), getText(R.string.cancel).toString(), getText(R.string.ok).toString(),
             formatDialog_Cancel -> {
               formatDialog.dismiss();
             },
             formatDialog_Ok -> {
               formatDialog.dismiss();
               sendFormatRequest();
             });
       }
      break;
      
      case R.id.rl_reset:
       {
         MessageDialog resetDialog = new MessageDialog();
         resetDialog.showMessage(this, getText(R.string.dialog_hint).toString(), getString(R.string.host_setting_reset_tip), getText(R.string.cancel).toString(), getText(R.string.ok).toString(),
             resetDialog_Cancel -> {
               resetDialog.dismiss();
             },
             resetDialog_Ok -> {
               resetDialog.dismiss();
               sendResetRequest();
             });
       }
      break;
      
     default:
      break;
     }
   }

  /**
   * 发送设备重启命令
   */
  private void sendRebootRequest(){
    // Nothing is shown or sent unless the host is DEV_CONNECTED. checkOnline gives the user
    // feedback for the other states.
    if(!checkOnline(this, host)) {
      return ;
    }
    loadingDialog = new LoadingDialog(this, getString(R.string.host_setting_rebooting), false);
    loadingDialog.show();
    
    // Reboot and factory reset send the same command type, 0x8114. Only the value given to
    // parseContent differs: 0 here and 1 in sendResetRequest.
    byte[] cmd_body = AVIOCTRLDEFs.SMsgAVIoctrlSetResetReq.parseContent(0);
    CMD_Head cmd = new CMD_Head(deviceDid, 0, 0x8114, cmd_body);
    camManager.sendCmd(cmd);
  }
  
  /**
   * 发送恢复出厂设置命令
   */
  private void sendResetRequest() {
    if(!checkOnline(this, host))
      return ;
    
    loadingDialog = new LoadingDialog(this, getString(R.string.host_setting_reseting), false);
    loadingDialog.show();
    
    byte[] cmd_body = AVIOCTRLDEFs.SMsgAVIoctrlSetResetReq.parseContent(1);
    CMD_Head cmd = new CMD_Head(deviceDid, 0, 0x8114, cmd_body);
    camManager.sendCmd(cmd);
  }
  
  /**
   * 发送格式化sd卡指令
   */
  private void sendFormatRequest() {
    if(!checkOnline(this, host))
      return ;
    
    loadingDialog = new LoadingDialog(this, getString(R.string.host_setting_formateing), false);
    loadingDialog.show();
    
    byte[] cmd_body = AVIOCTRLDEFs.SMsgAVIoctrlFormatExtStorageReq.parseContent(0);
    // The format reply comes back as type 0x0381, which the handler reads to report success or
    // failure.
    CMD_Head cmd = new CMD_Head(deviceDid, 0, 0x0380, cmd_body);
    camManager.sendCmd(cmd);
  }
  
  /**
   * 检测设备是否在线，不在线时给出提示；密码错误时弹出输入密码对话框
   * 
   * @param context  上下文
   * @param cm       host
   * @return 在线返回 true
   */
  public boolean checkOnline(final Context context, final CameraMate cm) {
    // Returns true only for DEV_CONNECTED. Connecting and disconnected get a toast, wrong password
    // opens the password dialog, and any other state returns false without a message.
    if(cm.online == CameraMate.DEV_CONNECTED)
      return true;
    
    if(cm.online == CameraMate.DEV_CONNECTING) {
      IoCtrl.showToast(context, context.getString(R.string.connstus_connecting));
      return false;
    }
    
    if(cm.online == CameraMate.DEV_PWD_WRONG) {
      // 密码错误 -- 打开输入密码对话框
      final PasswordDialog pwdDlg = new PasswordDialog();
      pwdDlg.show(context, getString(R.string.host_input_correct_pwd), getString(R.string.cancel), getString(R.string.ok), new OnClickListener() {
        
        @Override
        public void onClick(View v) {
          pwdDlg.dismiss();
        }
      }, new OnClickListener() {
        
        @Override
        public void onClick(View v) {
          pwdDlg.dismiss();
          cm.online = CameraMate.DEV_CONNECTING;     // 先设置状态为连接中
          cm.pw = pwdDlg.getPassword();
          camManager.connect(cm.did, cm.pw);     // 重新连接
        }
      });
      return false;
    }
    
    if(cm.online == CameraMate.DEV_DISCONNECT) {
      IoCtrl.showToast(context, context.getString(R.string.connstus_disconnect));
    }
    return false;
  }
  
  /**
   * 收到摄像机连接的回调函数
   */
  @Override
  public void onConnect(P2p_Action_Response response) {
     // Forwards the connect result code as msg.what with a null payload. The handler treats 0, 1
     // and 2 as disconnected, connecting and connected.
     if(response != null) {
      String did = response.did;
      Bundle bundle = new Bundle();
      bundle.putString("did", did);
      bundle.putByteArray("resp", null);

      Message msg = handler.obtainMessage();
      msg.what = response.ret_Connect;     // 连接结果的返回值
      msg.setData(bundle);
      handler.sendMessage(msg);
    }
   }
  
  @Override
  public void onCmdOut(P2p_Action_Response response) {}
  
  /**
   * 收到来自摄像头的IOCtrl命令的回调函数
   */
  @Override
  public void onCmdIn(P2p_Action_Response response) {
     if(response != null) {
      // Only the first entry of ioCtrlType becomes msg.what. The reply body travels under the
      // "resp" key.
      Ret_Cmd ret_Cmd = response.ret_CmdIn;
      byte[] cmd_body = ret_Cmd.data;
      int[] cmd_type = ret_Cmd.ioCtrlType;
      String did = response.did;

      /* 在该 UI 界面取得的数据，发给此handler，让其更新 */
      Bundle bundle = new Bundle();
      bundle.putString("did", did);
      bundle.putByteArray("resp", cmd_body);

      Message msg = handler.obtainMessage();
      msg.what = cmd_type[0];
      msg.setData(bundle);
      handler.sendMessage(msg);
    }
   }
  
  /**
   * 收到来自摄像机的视频数据的回调函数
   */
  @Override
  public void onVideo(P2p_Action_Response response) {}
  
  /**
   * 收到从Lan上搜到的摄像机信息
   */
  @Override
  public void onLanSearch(ArrayList<LanSearchData> results) {}
  
  /**
   * A Handler built without a looper binds to the thread that creates the activity, which is the
   * main thread, so its branches may touch views and dialogs. Connection codes and command reply
   * types share the msg.what space.
   */
  private Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {

      Bundle bundle = msg.getData();
      byte[] resp = bundle.getByteArray("resp");          // IOTYPE命令返回的数据
      String rspDid = bundle.getString("did");    // 此命令返回的did
      // The lookup uses the reply's did, so state changes apply to any known host. Replies from an
      // unknown did are dropped.
      CameraMate tmpCm = OWN.own().getHost(rspDid);
      if(tmpCm == null) {
        return;
      }

      switch(msg.what) {
      // 连接断开
      case 0:
        // Any open wait dialog for this camera is closed, because its reply will not arrive over a
        // dropped link.
        tmpCm.online = CameraMate.DEV_DISCONNECT;
        // 当连接失败时，在界面上提示 “连接失败”
        if(rspDid.equals(deviceDid)) {
          if(loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
          }
          IoCtrl.showToast(MaintainDeviceActivity.this, getString(R.string.connstus_disconnect));
        }
        break;

        // 连接中
      case 1:
        tmpCm.online = CameraMate.DEV_CONNECTING;
        break;

        // 连接成功后自动触发的回调函数，发送登录命令
      case 2:
        {
          // The host stays DEV_CONNECTING until the login reply arrives. The login command, type
          // 0x10, carries the password encrypted with the user ID.
          tmpCm.online = CameraMate.DEV_CONNECTING;
          CMD_Head cmd = new CMD_Head(rspDid, 0, 0x10, IoCtrl.CryptoHelper.encryptPassword(tmpCm.pw.getBytes(), OWN.own().getUserID()));
          camManager.sendCmd(cmd);
          Log.i("CamSession", "IOCTRL_DEV_LOGIN sent");
        }
        break;

        // 登录命令的回调函数
      case 0x10:
        {
          // 0 means logged in and 3 means the connection limit is reached. Any other non-zero
          // value is treated as a wrong password.
          int ret = ByteUtil.readInt(resp, 0);
          if(ret == 0) {
            tmpCm.online = CameraMate.DEV_CONNECTED;
            // 之前标记为密码错误，登录成功后清除标记
            if(tmpCm.isWrongPwd) {
              tmpCm.isWrongPwd = false;
              // The password that just worked is passed to Device.onKey, together with the host
              // id.
              Device.onKey(tmpCm.id, tmpCm.pw);
            }
            // 设置是否支持月份管理
            if(resp[11] == 1)
              tmpCm.isSupportMonthFlag = true;
            // 设置是否支持计划
            if((resp[8] & 0x01) == 0x01)
              tmpCm.isSupportPlanFlag = true;
            // 设置是否支持恢复出厂设置
            if((resp[8] & 0x02) == 0x02)
              tmpCm.isResetFlag = true;
            // 设置是否支持Ruler_UI设置
            if((resp[8] & 0x04) == 0x04)
              tmpCm.isRulerViewFlag = true;
            // 设置是否支持云存储
            if((resp[8] & 0x08) == 0x08)
              tmpCm.isCloudRecordFlag = true;
            // 设置是否可修改呼吸灯时间
            if((resp[8] & 0x10) == 0x10)
              tmpCm.isLEDTime = true;
            // 设置是否支持呼吸灯开关
            tmpCm.isLEDView = (resp[8] & 0x20) == 0x20;
            // 设置手机推送
            tmpCm.isMobPush = (resp[8] & 0x40) == 0x40;

            // 显示 "连接成功"
            if(rspDid.equals(deviceDid)) {
              IoCtrl.showToast(MaintainDeviceActivity.this, getString(R.string.connstus_connected));
            }
          } else {
            // 连接数已满
            if(ret == 3) {
              tmpCm.online = CameraMate.DEV_OVER_NUMBER;
            } else {    // 密码错误
              tmpCm.isWrongPwd = true;
              // Once the host is marked DEV_PWD_WRONG, the next checkOnline opens the password
              // dialog instead of sending.
              camManager.disConnect(tmpCm.did);      // 密码错误情况下，需要断开连接
              tmpCm.online = CameraMate.DEV_PWD_WRONG;
            }

            // 当连接失败时，在界面上提示
            if(rspDid.equals(deviceDid)) {
              if(loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
              }

              // 连接数已满
              if(ret == 3) {
                IoCtrl.showToast(MaintainDeviceActivity.this, getString(R.string.connstus_max_number));
              } else {
                IoCtrl.showToast(MaintainDeviceActivity.this, getString(R.string.connstus_wrong_password));
              }
            }
          }
        }
        break;

        // 格式化sd卡的结果
      case 0x0381:
        if(loadingDialog != null) {
          loadingDialog.dismiss();
          loadingDialog = null;
        }
        
        // The format result is read from byte 4, and zero means success.
        if(resp[4] == 0) {
          IoCtrl.showToast(MaintainDeviceActivity.this, getString(R.string.host_setting_formateing_success));
        } else {
          IoCtrl.showToast(MaintainDeviceActivity.this, getString(R.string.host_setting_formateing_fail));
        }
        
        break;
        
        // 重启命令
      case 0x8005:
        {
          if(loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
          }
          // 判断重启是否成功，成功则断开连接
          int rst = ByteUtil.readInt(resp, 0);
          if(rst == 0) {
            // This disconnects this screen's camera (host.did), not the host named by the reply.
            camManager.disConnect(host.did);            // 先断开连接
            IoCtrl.showToast(MaintainDeviceActivity.this, getString(R.string.host_setting_reboot_success));
          } else {
            IoCtrl.showToast(MaintainDeviceActivity.this, getString(R.string.host_setting_reboot_fail));
          }
        }
        break;

        // 设置结果
      case 0x8115:
        if(loadingDialog != null) {
          loadingDialog.dismiss();
          loadingDialog = null;
        }
        // The result int at offset 0 picks the generic setting success or failure toast.
        if(ByteUtil.readInt(resp, 0) == 0) {
          IoCtrl.showToast(MaintainDeviceActivity.this, getString(R.string.host_setting_success));
        } else {
          IoCtrl.showToast(MaintainDeviceActivity.this, getString(R.string.host_setting_fail));
        }
        break;
        
      default:
        break;
      }
    }
  };
}
