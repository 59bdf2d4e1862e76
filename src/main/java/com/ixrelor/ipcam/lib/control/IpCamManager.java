/*
 * Keeps one process-wide registry of P2P camera sessions keyed by device id and routes app calls
 * to them. initP2PApi creates or reuses a session, and only ids with three dash-separated parts
 * get one. Most other methods look the session up by did and forward to it, doing nothing when it
 * is missing or is not a P2pStreamSession. Sessions report back through m_Handler, which hands
 * each response to the single IpCamInterFace listener on the handler's thread. The static
 * isplaying flag and the isrecord field couple listening and recording over one audio stream, and
 * onNetworkChanged drops all connections when the network goes away.
 */
package com.ixrelor.ipcam.lib.control;

import app.camera.p2p.P2pStreamSession;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixrelor.ipcam.lib.intface.DownloadRecodeInterFace;
import com.ixrelor.ipcam.lib.intface.P2pNotifyInterFace;
import com.ixrelor.ipcam.lib.intface.PlayRecodeInterFace;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.util.LogUtil;
import com.ixrelor.ipcam.lib.util.req.SMsgAVIoctrlPtzCmd;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;

import java.util.ArrayList;
import java.util.Objects;
import java.util.concurrent.ArrayBlockingQueue;

public class IpCamManager {

    /**
     * Created lazily by getInstance and cleared by unInitsdk. After that, the next getInstance
     * builds a fresh manager with an empty session list.
     */
    private static IpCamManager m_Instance;

    private static final String TAG = "IpCamManager";

    private static boolean isSupportHardwareDecode;

    //p2p类型定义
    public static final int P2P_Type_TUTK = 0;  //tutk
    public static final int P2P_Type_PPCS = 1;  //pppp

    //协议
    public static final int Action_LanSearch = 0x00;
    /**
     * The Action_ codes double as Message.what values: this class posts P2p_Action_Response
     * objects to m_Handler with them, and its switch uses them to pick the listener callback.
     */
    public static final int Action_Connect = 0x01;
    public static final int Action_DisConnect = 0x02;
    public static final int Action_CmdOut = 0x03;
    public static final int Action_CmdIn = 0x04;
    public static final int Action_Video = 0x05;
    public static final int Action_No = -1;

    //设备连接状态
    public static final int DEV_DISCONNECT = 0x00; // 连接断开
    /**
     * getConnectStatus returns these codes, and it also returns 0 (DEV_DISCONNECT) for a did with
     * no session.
     */
    public static final int DEV_CONNECTING = 0x01; // 正在连接
    public static final int DEV_CONNECTED = 0x02; // 已连接
    public static final int DEV_WRONGPWD = 0x03; // 密码错误
    public static final int DEV_VERIFY_PWD = 0x04; // 密码验证

    //PPCS参数
    private static final String INIT_KEY = "EEGDFHBOKCIGGGJLEHHNFAEKGCNAHFMDHEFOANDNAEJKKKKCDCADDFPFGIKGIALLBDNGKMDEPINEAM";

    public static boolean isplaying, isheadflag, ischecknet;
    public static final byte HI_P2P_SE_REAL_CHN = 2;
    public static final byte HI_P2P_SE_REAL_CHN_SENCOD = 4;

    /**
     * Frame buffer size in kilobytes. initP2PApi multiplies it by 1024 for each new session, so
     * the default 512 gives 524288 bytes; setFrameSize affects only sessions created afterwards.
     */
    private int frameSize = 512;

    /**
     * API level 17; below it, useHardWayDecode falls back to decode way 0.
     */
    private final int minSdkVersionForHardDecode = Build.VERSION_CODES.JELLY_BEAN_MR1;
    /**
     * Set by startRecode. While it is true, listen leaves the audio stream to the recording
     * instead of toggling it.
     */
    private boolean isrecord = false;

    public ArrayBlockingQueue<CMD_Head> cmd_heads = new ArrayBlockingQueue<>(20);

    /**
     * The no-argument Handler binds to the Looper of the thread that builds the singleton, so the
     * first getInstance call must come from a looper thread, and every callback below runs on that
     * thread. Each case checks ipCamInterFace, so responses that arrive before setIpCamInterFace
     * are dropped.
     */
    @SuppressLint("HandlerLeak")
    private final Handler m_Handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Action_CmdIn:
                    if (null != ipCamInterFace) {
                        ipCamInterFace.onCmdIn((P2p_Action_Response) msg.obj);
                    }
                    return;

                case Action_Video:
                    if (null != ipCamInterFace) {
                        ipCamInterFace.onVideo((P2p_Action_Response) msg.obj);
                    }
                    return;

                case Action_Connect:
                    if (null != ipCamInterFace) {
                        ipCamInterFace.onConnect((P2p_Action_Response) msg.obj);
                    }
                    return;
                case Action_CmdOut:
                    if (null != ipCamInterFace) {
                        ipCamInterFace.onCmdOut((P2p_Action_Response) msg.obj);
                    }
                    return;

                case Action_LanSearch:
                    if (null != ipCamInterFace) {
                        if (msg.obj != null) {
                            ipCamInterFace.onLanSearch((ArrayList) msg.obj);
                        } else {
                            ipCamInterFace.onLanSearch(null);
                        }

                    }
                    return;
            }
        }
    };

    private IpCamManager() {

    }

    private Context context;
    /**
     * Holds one entry per did, because initP2PApi returns an existing entry before it creates one,
     * and lookups return the first match.
     */
    private ArrayList<Base_P2P_Api> m_Base_P2P_Apis = new ArrayList<>();
    private IpCamInterFace ipCamInterFace;
    private NetDetectInterFace m_NetDetectInterFace = null;
    private NetOKInterFace m_NetOKInterFace = null;
    private CheckDidOnlineInterFace mCheckDidOnlineInterFace = null;

    /**
     * @Description : 查询设备在线状态
     * @Params : [did]
     * @Return : void
     */
    public void checkdidonline(String did) {
        // A cached session is reused if one exists, so checking a did that is already open also
        // disconnects it and removes it from the list. The static connect returns DEV_CONNECTED
        // (2) at once for a connected session; otherwise it returns the session's own connect
        // result, which is passed to the listener unchanged.
        Base_P2P_Api tmp;
        tmp = initP2PApi(did);
        if (tmp != null) {
            int conn_result = connect(tmp);
            if (null != mCheckDidOnlineInterFace) {
                mCheckDidOnlineInterFace.onCheckDidOnlineState(conn_result);
            }
            tmp.disConnect();
            removeApi(did);
        }
    }

    /**
     * @Description : 连接设备，请在initP2PApi后才连接
     * @Params : [did, pw]
     * @Return : void
     */
    public void connect(String did, String pw) {
        Base_P2P_Api tmp;
        tmp = getP2pApi(did);

        // With no session for did, requireNonNull throws NullPointerException with the hint to
        // call initP2PApi first. Otherwise the password is stored on the session and baseConnect
        // is called.
        if (tmp == null) {
            Objects.requireNonNull(tmp, "Please initP2PApi first");
        }
        tmp.pw = pw;
        tmp.baseConnect();
    }

    public void controlPTZ(String did, int direction) {
        // Only directions 0, 1, 2, 3 and 6 send anything. Each builds the same payload with the
        // direction as its first byte, then 0x08 and four zero bytes, and sends it as command 4097
        // through sendCmd, whose false result for an unknown did is ignored. Any other direction
        // is a no-op.
        byte[] param;
        // 4097: 云台控制命令
        switch (direction) {
            case 0:
                param = SMsgAVIoctrlPtzCmd.parseContent(
                        (byte) 0,
                        (byte) 0x08, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00);
                CMD_Head head = new CMD_Head(did, 4097, 4097, param);
                sendCmd(head);
                break;
            case 1:
                param = SMsgAVIoctrlPtzCmd.parseContent(
                        (byte) 1,
                        (byte) 0x08, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00);
                CMD_Head head1 = new CMD_Head(did, 4097, 4097, param);
                sendCmd(head1);

                break;
            case 2:
                param = SMsgAVIoctrlPtzCmd.parseContent(
                        (byte) 2,
                        (byte) 0x08, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00);
                CMD_Head head2 = new CMD_Head(did, 4097, 4097, param);
                sendCmd(head2);
                break;
            case 3:
                param = SMsgAVIoctrlPtzCmd.parseContent(
                        (byte) 3,
                        (byte) 0x08, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00);
                CMD_Head head3 = new CMD_Head(did, 4097, 4097, param);
                sendCmd(head3);
                break;
            case 6:
                param = SMsgAVIoctrlPtzCmd.parseContent(
                        (byte) 6,
                        (byte) 0x08, (byte) 0x00, (byte) 0x00,
                        (byte) 0x00, (byte) 0x00);
                CMD_Head head6 = new CMD_Head(did, 4097, 4097, param);
                sendCmd(head6);
                break;
        }

    }

    /**
     * @Description : 获取连接方式
     * @Params : [did]
     * @Return : int
     */
    public int getConnMode(String did) {
        // Returns -1 when there is no session for did or the session is of another type; otherwise
        // returns the session's stream type.
        int conn_mode = -1;
        Base_P2P_Api tmp = getP2pApi(did);
        if (tmp != null) {
            if (tmp instanceof P2pStreamSession) {
                conn_mode = ((P2pStreamSession) tmp).getStreamType();
            }
        }
        return conn_mode;
    }

    /**
     * @Description : 根据did从缓存中获取Base_P2P_Api ,再从ArrayList<Base_P2P_Api>里面查找
     *
     * @Params : [did]
     * @Return : com.ixrelor.ipcam.lib.control.Base_P2P_Api
     */
    public Base_P2P_Api getP2pApi(String did) {
        // A null did matches nothing. The scan is linear and returns the first session whose
        // base_did equals did.
        if (did == null) {
            return null;
        }
        for (int i = 0; i < m_Base_P2P_Apis.size(); i++) {
            Base_P2P_Api p2pApi = m_Base_P2P_Apis.get(i);
            if (p2pApi.base_did.equals(did)) {
                return p2pApi;
            }
        }
        return null;
    }

    /**
     * @Description : 获取连接状态
     *
     * @Params : [did]
     * @Return : int
     */
    public int getConnectStatus(String did) {
        Base_P2P_Api tmp = getP2pApi(did);
        if (tmp == null) {
            return 0;
        }
        return tmp.getConnectStatus();
    }

    public Context getContext() {
        return context;
    }

    public IpCamInterFace getIpCamInterFace() {
        return ipCamInterFace;
    }

    /**
     * @Description : 0tutk   1pppp
     *
     * @Params : [did]
     * @Return : int
     */
    public int getP2PTypeByID(String did) {
        // Exactly three dash-separated parts select PPCS: "AB-123-CD" splits into 3, giving type
        // 1, while "AB123CD" gives 1 part and stays TUTK (0). String.split drops trailing empty
        // strings, so "AB-123-" counts as only 2 parts. A null did throws NullPointerException.
        int type = P2P_Type_TUTK;
        //PPCS
        if (did.split("-").length == 3) {
            type = P2P_Type_PPCS;
        }
        return type;
    }

    public DeviceInfo getsessioninfo(String did) {
        // Returns null unless did has a P2pStreamSession. If that session has no session info, the
        // returned object carries only the error field.
        DeviceInfo deviceInfo = new DeviceInfo();
        Base_P2P_Api p2p_api = getP2pApi(did);
        if (p2p_api == null) {
            return null;
        }
        if (!(p2p_api instanceof P2pStreamSession)) {
            return null;
        }
        st_PPCS_Session sInfo = ((P2pStreamSession) p2p_api).getSessionInfo();
        if (null != sInfo) {
            deviceInfo.remoteip = sInfo.getRemoteIP();
            deviceInfo.remoteport = sInfo.getRemotePort();
            deviceInfo.localip = sInfo.getMyLocalIP();
            deviceInfo.localport = sInfo.getMyLocalPort();
            String tmp_remoteip, tmp_localip;
            int tmp_l_pos, tmp_r_pos;
            tmp_r_pos = deviceInfo.remoteip.lastIndexOf(".");
            tmp_l_pos = deviceInfo.localip.lastIndexOf(".");
            if (tmp_r_pos == -1 || tmp_l_pos == -1) {
                deviceInfo.mode = sInfo.getMode();
            } else {
                tmp_remoteip = deviceInfo.remoteip.substring(0, tmp_r_pos);
                tmp_localip = deviceInfo.localip.substring(0, tmp_l_pos);
                if (tmp_remoteip.equals(tmp_localip)) {
                    deviceInfo.mode = 2;
                } else {
                    deviceInfo.mode = sInfo.getMode();
                }
            }
        }
        // The error comes from the static P2pStreamSession.sessionCheckResult, which all sessions
        // share.
        deviceInfo.error = P2pStreamSession.sessionCheckResult;
        return deviceInfo;
    }

    public DeviceInfo getDevInfo(String did) {
        // Returns a new DeviceInfo with no fields filled for a P2pStreamSession, and null for a
        // missing session or one of another type.
        DeviceInfo tmp_info = null;
        Base_P2P_Api p2papi = getP2pApi(did);
        if (p2papi != null) {
            if (p2papi instanceof P2pStreamSession) {
                tmp_info = new DeviceInfo();
            }
        }
        return tmp_info;
    }


    /**
     * @Description : 获取p2pApi 缓存有就使用原先创建的，没有就创建一个p2papi。
     *
     * @Params : [did]
     * @Return : com.ixrelor.ipcam.lib.control.Base_P2P_Api
     */
    public Base_P2P_Api initP2PApi(String did) {
        Base_P2P_Api p2p_api = null;

        // A cached session for did is returned as it is, keeping the context and buffer size it
        // was given at creation.
        for (int i = 0; i < m_Base_P2P_Apis.size(); i++) {
            Base_P2P_Api tmp = m_Base_P2P_Apis.get(i);
            if (tmp.base_did.equals(did)) {
                return tmp;
            }
        }
        // Only PPCS ids get a session; a TUTK id returns null and nothing is cached. The new
        // session receives m_Handler for its callbacks, and the context and frameSize are read
        // now, at creation time.
        int type_tmp = getP2PTypeByID(did);
        if (type_tmp == P2P_Type_PPCS) {
            p2p_api = new P2pStreamSession(did, m_Handler);
        }
        if (p2p_api != null) {
            p2p_api.setContext(context);
            p2p_api.frameBufferSize = frameSize * 1024;
            m_Base_P2P_Apis.add(p2p_api);
        }
        return p2p_api;
    }

    /**
     * @Description : 监听
     *
     * @Params : [did, is_play]
     * @Return : void
     */
    public void listen(String did, boolean is_play) {
        // isplaying is updated even while recording, so startRecode later knows whether listening
        // holds the audio. Audio itself is toggled only when no recording holds it.
        Base_P2P_Api tmp = getP2pApi(did);
        if (tmp instanceof P2pStreamSession) {
            isplaying = is_play;
            if (!isrecord) {
                ((P2pStreamSession) tmp)
                        .startAudio(is_play);
            }
        }
    }

    public void reGetIFrame(String did) {
        // did must already have a session, because the lookup result is used directly.
        getP2pApi(did).reGetIFrame();
    }

    public void readPlaybackVideo(String did, boolean read, int second) {
        Base_P2P_Api tmp = getP2pApi(did);
        if (tmp != null) {
            if (tmp instanceof P2pStreamSession) {
                ((P2pStreamSession) tmp)
                        .startReadPlaybackVideo(read, second);
            }
        }
    }

    public void readVideo(String did, boolean read, byte channel, byte subChannel) {
        Base_P2P_Api tmp = getP2pApi(did);
        if (tmp != null) {
            if (tmp instanceof P2pStreamSession) {
                tmp.startReadVideo(read, m_Handler, channel, subChannel);
            }
        }
    }

    /**
     * @Description : 根据did从缓存中获取Base_P2P_Api ,再从ArrayList<Base_P2P_Api>里面删除
     *
     * @Params : [did]
     * @Return : void
     */
    public void removeApi(String did) {
        if (m_Base_P2P_Apis == null) {
            return;
        }
        // Only the first session with a matching did is removed, which is enough because
        // initP2PApi keeps one per did. Breaking right after the removal also stops the index loop
        // from running over shifted entries. The session is not disconnected here.
        for (int i = 0; i < m_Base_P2P_Apis.size(); i++) {
            Base_P2P_Api base_p2p_api = m_Base_P2P_Apis.get(i);
            if (base_p2p_api.base_did != null) {
                if (base_p2p_api.base_did.equals(did)) {
                    m_Base_P2P_Apis.remove(base_p2p_api);
                    break;
                }
            }
        }
    }

    public void senEventListREQ(String did) {
        getP2pApi(did);
    }

    public boolean sendCmd(CMD_Head head) {
        // Returns false for a null head or for a head whose did has no session; otherwise returns
        // what the session's sendCmd reports.
        boolean result = false;
        if (head != null) {
            Base_P2P_Api base_p2p_api = getP2pApi(head.did);
            if (base_p2p_api != null) {
                result = base_p2p_api.sendCmd(head);
            }
        }
        return result;
    }

    public void setCamDevInfo(String did, String dev_name,
                              int video_norm, int mic_volume, int motor_speed,
                              int motor_duration, int pir_switch) {
    }

    public void setCamFpsBps(String did, int streamType, int volume,
                             int buffer, int fps, int signal) {
        // Each value is pushed to the session in this order, ending with onTextMessage(did).
        Base_P2P_Api tmp = getP2pApi(did);
        if (tmp != null) {
            if (tmp instanceof P2pStreamSession) {
                ((P2pStreamSession) tmp).setStreamType(streamType);
                ((P2pStreamSession) tmp).onVolumeChanged(volume);
                ((P2pStreamSession) tmp).onBufferChanged(buffer);
                ((P2pStreamSession) tmp).onFpsChanged(fps);
                ((P2pStreamSession) tmp).onSignalChanged(signal);
                ((P2pStreamSession) tmp).onTextMessage(did);
            }
        }
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setDownloadRecodeInterface(String did,
                                           DownloadRecodeInterFace recodeInterFace) {
        // This and the listener setters below attach only when did already has a P2pStreamSession,
        // so they must run after initP2PApi; otherwise they do nothing.
        Base_P2P_Api tmp = getP2pApi(did);
        if (tmp != null) {
            if (tmp instanceof P2pStreamSession) {
                ((P2pStreamSession) tmp).setRecordCallback(recodeInterFace);
            }
        }
    }

    public void setFrameSize(Context context, long mMemorysize) {
        // Memory above 500 gives 512 KB buffers, above 300 gives 300 KB, and anything else 128 KB.
        // For example, 400 gives 300, so new sessions get 307200 bytes.
        if (mMemorysize > 500) {
            frameSize = 512;
        } else if (mMemorysize > 300) {
            frameSize = 300;
        } else {
            frameSize = 128;
        }
    }

    public void setIpCamInterFace(IpCamInterFace ipCamInterFace) {
        this.ipCamInterFace = ipCamInterFace;
    }

    public void setIsSkipPlay(String did, boolean isskipplay) {
    }

    public void setM_NetDetectInterFace(NetDetectInterFace mNetDetectInterFace) {
        m_NetDetectInterFace = mNetDetectInterFace;
    }

    public void setM_NetOKInterFace(NetOKInterFace m_NetOKInterFace) {
        this.m_NetOKInterFace = m_NetOKInterFace;
    }

    public void setP2PNotifyInterface(String did,
                                      P2pNotifyInterFace notifyInterface) {
        Base_P2P_Api tmp = getP2pApi(did);
        if (tmp != null) {
            if (tmp instanceof P2pStreamSession) {
                ((P2pStreamSession) tmp)
                        .setNotifyCallback(notifyInterface);
            }
        }
    }

    public void setPlayRecodeInterface(String did,
                                       PlayRecodeInterFace playRecodeInterFace) {
        Base_P2P_Api tmp = getP2pApi(did);
        if (tmp != null) {
            if (tmp instanceof P2pStreamSession) {
                ((P2pStreamSession) tmp)
                        .setDataListener(playRecodeInterFace);
            }
        }
    }

    public void setRealLiveInfoInterface(String did,
                                         RealLiveInfoInterface realLiveInfoInterface) {
        Base_P2P_Api tmp = getP2pApi(did);
        if (tmp != null) {
            if (tmp instanceof P2pStreamSession) {
                ((P2pStreamSession) tmp)
                        .setLiveInfoListener(realLiveInfoInterface);
            }
        }
    }

    public void set_api_decode_type(String did, boolean soft_decode) {
        Base_P2P_Api tmp = getP2pApi(did);
        if (tmp != null) {
            tmp.set_api_decode_type(soft_decode);
        }
    }

    public void setconnectmodel(String did, int connect_model) {
        Base_P2P_Api tmp = getP2pApi(did);
        // did must already have a session, because the lookup result is written to directly; the
        // static connect later reads this model.
        tmp.model = connect_model;
    }

    public void setfps(String did, int fps) {
        Base_P2P_Api tmp = getP2pApi(did);
        // did must already have a session, because the lookup result is written to directly.
        tmp.fps = fps;
    }

    public void setmCheckDidOnlineInterFace(CheckDidOnlineInterFace mCheckDidOnlineInterFace) {
        this.mCheckDidOnlineInterFace = mCheckDidOnlineInterFace;
    }


    /**
     * @Description : 开启语音对讲
     *
     * @Params : [did, speak_enable]
     * @Return : void
     */
    public void speak(String did, boolean speak_enable) {
        Base_P2P_Api base = getP2pApi(did);
        if (base != null && base instanceof P2pStreamSession) {
            ((P2pStreamSession) base).setEchoCancelEnabled(speak_enable);
        }
    }

    /**
     * @Description : 下载
     *
     * @Params : [did, start_download, store_url]
     * @Return : void
     */
    public void startDownLoad(String did, boolean start_download, String store_url) {
        Base_P2P_Api tmp = getP2pApi(did);
        if (tmp != null) {
            if (tmp instanceof P2pStreamSession) {
                ((P2pStreamSession) tmp)
                        .startDownload(start_download, store_url);
            }
        }
    }

    /**
     * @Description : 开启录制
     *
     * @Params : [did, need_start, store_url, width, height]
     * @Return : void
     */
    public void startRecode(String did, boolean need_start, String store_url,
                            int width, int height) {
        Base_P2P_Api tmp = getP2pApi(did);

        if (tmp != null) {

            if (tmp instanceof P2pStreamSession) {

                // Audio follows the recording only when listen has not already turned it on, so
                // stopping a recording leaves live listening audio running. isrecord is set
                // afterwards so that listen stops toggling audio until the recording ends.
                if (!isplaying) {
                    ((P2pStreamSession) tmp).startAudio(need_start);
                }
                isrecord = need_start;
                ((P2pStreamSession) tmp).startRecord(need_start,
                        store_url, width, height);
            }
        }
    }

    /**
     * @Description : disConn
     *
     * @Params : [did]
     * @Return : void
     */
    public void disConnect(String did) {
        LogUtil.getInstance().e("-----disConnect");
        // Every branch posts an Action_DisConnect response for did, even for an unknown did. A
        // session already at status 0 is not disconnected again, and stopCheckSession runs after
        // either branch. The session stays in the list; removeApi is what drops it.
        Message msg2 = new Message();
        Base_P2P_Api p2pApi = getP2pApi(did);
        if (p2pApi != null) {
            if (p2pApi.getConnectStatus() == 0) { // 直接返回结果
                P2p_Action_Response msg_Info = new P2p_Action_Response(
                        Action_DisConnect, p2pApi.base_did, 0, 0, false,
                        null, null);
                msg2.what = msg_Info.action_Type;
                msg2.obj = msg_Info;
                m_Handler.sendMessage(msg2);
            } else {
                p2pApi.disConnect();
                P2p_Action_Response msg_Info = new P2p_Action_Response(
                        Action_DisConnect, p2pApi.base_did, 0, 0, false,
                        null, null);
                msg2.what = msg_Info.action_Type;
                msg2.obj = msg_Info;
                m_Handler.sendMessage(msg2);
            }
            p2pApi.stopCheckSession();
        } else { // 断开一个无效did 也要回调
            P2p_Action_Response msg_Info = new P2p_Action_Response(
                    Action_DisConnect, did, 0, 0, false, null, null);
            msg2.what = msg_Info.action_Type;
            msg2.obj = msg_Info;
            m_Handler.sendMessage(msg2);
        }
    }

    /**
     * @Description : 网络状态变化
     *
     * @Params : [netType]
     * @Return : void
     */
    public void onNetworkChanged(int netType) {
        Log.i("aaaa", "网络变化--上一次网络 = " + last_net_status + "----当前网络 = " + netType);
        // The detect listener hears every change before the state logic below runs.
        if (m_NetDetectInterFace != null) {
            m_NetDetectInterFace.onNetChange(netType);
        }
        // netType 3 is handled as no network, and the first call only records the state. Going
        // from any other state to 3 disconnects all sessions; 3 after 3 does nothing; any non-3
        // value, even a repeat, calls onNetOK. For example, 1 then 3 disconnects, and 3 then 1
        // fires onNetOK.
        if (last_net_status == -1) {
            last_net_status = netType;
        } else {
            if (last_net_status == 3 && netType == 3) {
                last_net_status = netType;
            } else if (netType == 3) {
                // disconnect all device;
                disConnAll();
                Log.i("aaaa", "--断开所有连接--没有网络");
                last_net_status = netType;
            } else {
                Log.i("aaaa", "--连接网络:" + netType + "m_NetOKInterFace:" + m_NetOKInterFace);
                if (m_NetOKInterFace != null) {
                    m_NetOKInterFace.onNetOK();
                }
                last_net_status = netType;
            }
        }
    }


    /**
     * connectBreak runs first. Every api whose connectStatus is not 3 (DEV_WRONGPWD) is then
     * disconnected, and an Action_Connect response with connected false is posted per device. The
     * apis stay in the list.
     */
    private void disConnAll() {
        if (m_Base_P2P_Apis != null) {
            Base_P2P_Api.connectBreak();
            for (int i = 0; i < m_Base_P2P_Apis.size(); i++) {
                Base_P2P_Api base_p2p_api = m_Base_P2P_Apis.get(i);
                if (base_p2p_api.connectStatus == 3) {
                    continue;
                }
                base_p2p_api.disConnect();
                // Because the response uses Action_Connect, the drop reaches the listener through
                // ipCamInterFace.onConnect.
                P2p_Action_Response msg_Info = new P2p_Action_Response(
                        Action_Connect, base_p2p_api.base_did, 0, 0, false, null, null);
                Message msg = new Message();
                msg.what = msg_Info.action_Type;
                msg.obj = msg_Info;
                m_Handler.sendMessage(msg);

            }
        }
    }

    public static void disConnect(Base_P2P_Api base_p2p_api) {
        // Acts only on sessions that are not at DEV_CONNECTED, marking them DEV_CONNECTING before
        // calling their disConnect. A connected session is left untouched.
        if (base_p2p_api.getConnectStatus() != DEV_CONNECTED) {
            base_p2p_api.connectStatus = DEV_CONNECTING;
            base_p2p_api.disConnect();
        }

    }

    public static int sessionCheck(Base_P2P_Api base_p2p_api) {
        return base_p2p_api.sessionCheck();
    }

    public static int connect(Base_P2P_Api base_p2p_api) {
        // The status is set to DEV_CONNECTING before the call, which uses the session's stored did
        // and the model from setconnectmodel.
        if (base_p2p_api.getConnectStatus() != DEV_CONNECTED) {
            base_p2p_api.connectStatus = DEV_CONNECTING;
            return base_p2p_api.connect(base_p2p_api.base_did, base_p2p_api.model);
        }
        return DEV_CONNECTED;
    }

    public static IpCamManager getInstance() {
        // PPCS_Initialize runs outside the lock, on each call that found no instance, so it runs
        // again after unInitsdk. The init string gets a trailing NUL and is encoded with the
        // platform default charset; the result is only logged.
        if (m_Instance == null) {
            synchronized (IpCamManager.class) {
                if (m_Instance == null) {
                    m_Instance = new IpCamManager();
                }
            }
            int ret = PPCS_APIs.PPCS_Initialize(
                    String.format(INIT_KEY + "\0").getBytes());
            android.util.Log.i("aaaaa", "PPCS_Initialize:" + ret);
        }
        return m_Instance;
    }

    /**
     * Stays -1 until the first onNetworkChanged call; afterwards it holds the last netType seen.
     */
    private int last_net_status = -1;

    public void lanSerch() {
    }

    public void lanSerch2() {
    }

    public void listenPlayBack(String did, boolean listen) {
    }

    public void sendPlayBack(String did, byte[] audio_buffer, boolean need_send) {
    }

    /**
     * @Description : 全部反初始化
     * @Params : []
     * @Return : void
     */
    public void unInitAll() {
        // Order: connectBreak, then, for each api, stopCheckSession before disConnect, then
        // clearing the list, then deinitP2P. deinitP2P runs even when the list is empty.
        if (m_Base_P2P_Apis != null) {
            if (m_Base_P2P_Apis.size() > 0) {
                Base_P2P_Api.connectBreak();
                for (int i = 0; i < m_Base_P2P_Apis.size(); i++) {
                    Base_P2P_Api base_p2p_api = m_Base_P2P_Apis.get(i);
                    android.util.Log.i("aaaa", "base_p2P_api:" + base_p2p_api.base_did);
                    base_p2p_api.stopCheckSession();
                    base_p2p_api.disConnect();
                }
                m_Base_P2P_Apis.clear();
            }
        }
        Base_P2P_Api.deinitP2P();
    }

    public void unInitAll2() {
        // Same teardown as unInitAll but without deinitP2P, so the SDK stays initialized and
        // initP2PApi can create sessions again.
        if (m_Base_P2P_Apis != null) {
            if (m_Base_P2P_Apis.size() > 0) {
                Base_P2P_Api.connectBreak();
                for (int i = 0; i < m_Base_P2P_Apis.size(); i++) {
                    Base_P2P_Api base_p2p_api = m_Base_P2P_Apis.get(i);
                    android.util.Log.i("aaaa", "base_p2P_api:" + base_p2p_api.base_did);
                    base_p2p_api.stopCheckSession();
                    base_p2p_api.disConnect();
                }
                m_Base_P2P_Apis.clear();
            }
        }
    }

    public void unInit(String did) {
        // Disconnects each session whose did matches but keeps it in the list, unlike removeApi,
        // so a later initP2PApi reuses the same object.
        if (m_Base_P2P_Apis != null) {
            for (int i = 0; i < m_Base_P2P_Apis.size(); i++) {
                Base_P2P_Api p2pApi = m_Base_P2P_Apis.get(i);
                if (p2pApi.base_did != null) {
                    if (p2pApi.base_did.equals(did)) {
                        p2pApi.disConnect();
                    }
                }
            }
        }
    }

    public void unInitsdk() {
        // Deinitializes the SDK and drops the singleton without disconnecting sessions. The next
        // getInstance builds an empty manager and runs PPCS_Initialize again.
        Base_P2P_Api.deinitP2P();
        m_Instance = null;
    }

    public String getVersionName() {
        return "1.0.1";
    }

    public int getVersionCode() {
        return 1;
    }

    /**
     * @Description : 使用硬解或者软解
     * @Params : [did, decode_type]
     * @Return : boolean
     */
    public boolean useHardWayDecode(String did, int decode_type) {
        // decode_type 1 asks for way 1, and below API 17 it falls back to way 0 and returns false;
        // 2 sets way 2; any other value sets way 0. An unknown did returns false with no change,
        // and every other case returns true.
        boolean result = true;
        Base_P2P_Api base_p2p_api = getP2pApi(did);
        if (base_p2p_api != null) {
            if (decode_type == 1) {
                if (android.os.Build.VERSION.SDK_INT < minSdkVersionForHardDecode) {
                    base_p2p_api.setDecodeWay(0);
                    result = false;
                } else {
                    base_p2p_api.setDecodeWay(1);
                }
            } else if (decode_type == 2) {
                base_p2p_api.setDecodeWay(2);
            } else {
                base_p2p_api.setDecodeWay(0);
            }
        } else {
            result = false;
        }
        return result;
    }

}
