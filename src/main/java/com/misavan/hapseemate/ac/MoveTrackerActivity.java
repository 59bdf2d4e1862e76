/*
 * Screen holding a motion-tracking switch for the camera named by the "did" extra. On each resume,
 * if that host is logged in, it sends status query 0x817A and shows a loader. Otherwise the
 * handler sends the same query once this camera's login reply succeeds. Status reply 0x817B sets
 * the switch and only then attaches the change listener. Toggling sends 0x817C with 1 or 0, and
 * reply 0x817D clears the loader and toasts the result. Connection and command callbacks are
 * posted to a main-thread handler that also carries out the login sequence.
 */
package com.misavan.hapseemate.ac;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.WindowManager;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.kyleduo.switchbutton.SwitchButton;
import com.tutk.IOTC.AVIOCTRLDEFs;
import com.misavan.hapseemate.R;
import com.misavan.hapseemate.ui.dialog.common.LoadingDialog;
import com.misavan.hapseemate.ui.other.TitleView;
import com.misavan.own.app.OWN;
import com.misavan.own.box.ByteUtil;
import com.misavan.own.box.IoCtrl;
import com.misavan.own.md.db.Device;
import com.misavan.own.md.mate.CameraMate;
import com.misavan.own.md.old.MoreServiceDetailBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 移动跟踪设置
 */
public class MoveTrackerActivity extends AppCompatActivity implements IpCamInterFace {
    
    /**
     * This switch starts with no change listener. One is attached only after the first status
     * reply.
     */
    private SwitchButton trackerSwitch;
    
    private String deviceDid;
    private CameraMate host;
    /**
     * 1 means tracking on. The value starts from the "trackerindex" extra, is replaced by each
     * status reply, and is set by setTracking as soon as a command is sent.
     */
    private int trackerState = 0;                   // 记录跟踪模式状态
    private LoadingDialog loadingDialog = null;
    private IpCamManager camManager = null;

    private List<MoreServiceDetailBean> serviceList = new ArrayList<>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
       setContentView(R.layout.activity_move_tracker);
    
       // 保持亮屏
       getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
       
       // 接收传来的数据
       Intent intent = getIntent();
       if (intent != null) {
           deviceDid = intent.getStringExtra("did");
           // Defaults to 0 (off) when the extra is absent.
           trackerState = intent.getIntExtra("trackerindex", 0);
           host = OWN.own().getHost(deviceDid);

           camManager = IpCamManager.getInstance();
           // Returning here skips initTitle and the switch lookup.
           if (camManager == null) {
               IoCtrl.showToast(this, getString(R.string.init_fail));
               return;
           }
       }

       initTitle();

       trackerSwitch = (SwitchButton) findViewById(R.id.st_tracker);
     }
    
    private int pendingState = 0;
    private boolean started = false;
    @Override
    protected void onResume() {
       super.onResume();
       camManager.setIpCamInterFace(this);
    
       // The state is queried when the host is logged in, else once its login succeeds. The query
       // repeats on every resume.
       if (host != null && host.online == CameraMate.DEV_CONNECTED) {
        // The request body is built from the host's ch field.
        byte[] cmd_body = AVIOCTRLDEFs.SMsgIoctrlGetFlowMotionStatusReq.createBuff(host.ch);
        CMD_Head cmd = new CMD_Head(deviceDid, 0, 0x817A, cmd_body);
        camManager.sendCmd(cmd);
      
        loadingDialog = new LoadingDialog(this, getString(R.string.dialog_loading), true);
        loadingDialog.show();
       }
     }
     
     private void initTitle(){
    TitleView titleView = (TitleView) findViewById(R.id.acMoveTrackerTitle);
    titleView.setTitle("移动跟踪");
    titleView.setBackFinish(this);
     }
     
     public static boolean isTrackingEnabled = false;
     /**
      * Forwards only the new checked state and ignores the button itself.
      */
     private void onTrackerChanged(CompoundButton cb, boolean isOpen) {
    setTracking(isOpen);
     }
     
     /**
      * 设置移动跟踪开关
      */
     private void setTracking(boolean openFlag) {
    // The loader stays up until the 0x817D reply or a disconnect for this camera clears it.
    loadingDialog = new LoadingDialog(this, getString(R.string.dialog_setting), false);
    loadingDialog.show();
      
    trackerState = (openFlag ? 1 : 0);
    // 1 turns tracking on and 0 turns it off. trackerState takes the requested value before the
    // camera confirms it.
    byte[] cmd_body = AVIOCTRLDEFs.SMsgIoctrlSetFlowMotionStatusReq.createBuff(openFlag ? 1 : 0);
    CMD_Head cmd = new CMD_Head(deviceDid, 0, 0x817C, cmd_body);
    camManager.sendCmd(cmd);
     }
     
     
    /**
     * 收到摄像机连接的回调函数
     */
    @Override
    public void onConnect(P2p_Action_Response response) {
       // Passes the connect result code as msg.what with a null payload. The handler reads 0, 1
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
    public void onCmdOut(P2p_Action_Response p2p_Action_Response) {

    }

    /**
     * 收到来自摄像头的IOCtrl命令的回调函数
     */
    @Override
    public void onCmdIn(P2p_Action_Response response) {
       if (response != null) {
        Ret_Cmd ret_Cmd = response.ret_CmdIn;
        byte[] cmd_body = ret_Cmd.data;
        int[] cmd_type = ret_Cmd.ioCtrlType;
        String did = response.did;

        /* 在该 UI 界面取得的数据，发给此handler，让其更新 */
        Bundle bundle = new Bundle();
        bundle.putString("did", did);
        bundle.putByteArray("resp", cmd_body);

        Message msg = handler.obtainMessage();
        // Only the first entry of ioCtrlType becomes the message type.
        msg.what = cmd_type[0];
        msg.setData(bundle);
        handler.sendMessage(msg);
      }
    }

    /**
     * 收到来自摄像机的视频数据的回调函数
     */
    @Override
    public void onVideo(P2p_Action_Response p2p_Action_Response_one) {

    }

    /**
     * 收到从Lan上搜到的摄像机信息
     */
    @Override
    public void onLanSearch(ArrayList<LanSearchData> arrayList) {

    }
    
    /**
     * 处理接收到的命令及连接结果
     */
    private Handler handler = new Handler() {

      // Runs on the thread that created the activity, so it may change the switch and dialogs.
      // Messages whose did has no host in OWN are dropped.
      @Override
      public void handleMessage(Message msg) {

        Bundle bundle = msg.getData();
        byte[] resp = bundle.getByteArray("resp");          // IOTYPE命令返回的数据
        String rspDid = bundle.getString("did");    // 此命令返回的did
        CameraMate tmpCm = OWN.own().getHost(rspDid);
        if(tmpCm == null) {
          return;
        }

        switch(msg.what) {
        // 连接断开
        case 0:
          tmpCm.online = CameraMate.DEV_DISCONNECT;
          // 当连接失败时，在界面上提示 “连接失败”
          if(rspDid.equals(deviceDid)) {
            if(loadingDialog != null) {
              loadingDialog.dismiss();
              loadingDialog = null;
            }
            IoCtrl.showToast(MoveTrackerActivity.this, getString(R.string.connstus_disconnect));
          }
          break;

          // 连接中
        case 1:
          tmpCm.online = CameraMate.DEV_CONNECTING;
          break;

          // 连接成功后自动触发的回调函数，发送登录命令
        case 2:
          {
            tmpCm.online = CameraMate.DEV_CONNECTING;
            // The login command carries the stored password encrypted with the user ID. The host
            // stays DEV_CONNECTING until the 0x10 reply.
            CMD_Head cmd = new CMD_Head(rspDid, 0, 0x10, IoCtrl.CryptoHelper.encryptPassword(tmpCm.pw.getBytes(), OWN.own().getUserID()));
            camManager.sendCmd(cmd);
            Log.i("CamSession", "IOCTRL_DEV_LOGIN sent");
          }
          break;

          // 登录命令的回调函数
        case 0x10:
          {
            // 0 means logged in, 3 means too many connections, and any other value is handled as a
            // wrong password.
            int ret = ByteUtil.readInt(resp, 0);
            if(ret == 0) {
              tmpCm.online = CameraMate.DEV_CONNECTED;
              // 之前标记为密码错误，登录成功后清除标记
              if(tmpCm.isWrongPwd) {
                tmpCm.isWrongPwd = false;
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
                IoCtrl.showToast(MoveTrackerActivity.this, getString(R.string.connstus_connected));
                // A successful login for this camera triggers the status query that onResume
                // skipped. No loader is shown for this one.
                camManager.sendCmd(new CMD_Head(deviceDid, 0, 0x817A, AVIOCTRLDEFs.SMsgIoctrlGetFlowMotionStatusReq.createBuff(tmpCm.ch)));
              }
            } else {
              // 连接数已满
              if(ret == 3) {
                tmpCm.online = CameraMate.DEV_OVER_NUMBER;
              } else {    // 密码错误
                tmpCm.isWrongPwd = true;
                // Disconnecting and marking DEV_PWD_WRONG keeps the host from being treated as
                // logged in on the next resume.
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
                  IoCtrl.showToast(MoveTrackerActivity.this, getString(R.string.connstus_max_number));
                } else {
                  IoCtrl.showToast(MoveTrackerActivity.this, getString(R.string.connstus_wrong_password));
                }
              }
            }
          }
          break;

        case 0x817B:    // 获取跟踪状态
          if(loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
          }
          
          // Only the value exactly 1 checks the switch. For example, 0 or 2 leaves it unchecked.
          int state = ByteUtil.readInt(resp, 0);
          trackerState = state;
          if(trackerState == 1) {
            trackerSwitch.setChecked(true);
          } else {
            trackerSwitch.setChecked(false);
          }
          // On the first status reply no listener is attached yet, so the setChecked above sends
          // no set command.
          trackerSwitch.setOnCheckedChangeListener((cb, isOpen) -> onTrackerChanged(cb, isOpen));
          
          break;
        case 0x817D:        // 返回success 或 fail
          if(loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
          }
          // A zero result at offset 0 means the switch change was applied.
          if(ByteUtil.readInt(resp, 0) == 0) {
            IoCtrl.showToast(MoveTrackerActivity.this, getString(R.string.host_setting_success));
          } else {
            IoCtrl.showToast(MoveTrackerActivity.this, getString(R.string.host_setting_fail));
          }
        default:
          break;
        }
      }
    };
}
