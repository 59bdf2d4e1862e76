/*
 * Manages one device's P2P session. A connect thread keeps calling IpCamManager.connect or
 * sessionCheck and posts each status change to a Handler. A frame thread polls locked frames from
 * frameQueue and hands them to a FrameChangeInterface listener, and every frame it takes goes back
 * to frameLocker through unLockFrame, whether it is forwarded or dropped. The output size is
 * picked on the first matching frame after reGetIFrame or stopping video reading zeroes outWidth
 * and outHeight. initAudio builds a streaming AudioTrack only while base_InitAudio is false, and
 * sendCmd queues command heads on a bounded queue.
 */
package com.ixrelor.ipcam.lib.control;

import app.camera.p2p.video.frame.FrameLocker;
import app.camera.p2p.LockedFrame;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.decoder.util.DecADPCM;
import com.ixrelor.ipcam.lib.util.LogUtil;
import com.p2p.pppp_api.PPCS_APIs;

import java.util.concurrent.ArrayBlockingQueue;

public class Base_P2P_Api {
    /**
     * Calls the native break and logs the result code it returns.
     */
    static public void connectBreak() {
        Log.i("aaaa", "connectBreak:" + PPCS_APIs.PPCS_Connect_Break());
    }

    static public void deinitP2P() {
        PPCS_APIs.PPCS_DeInitialize();
    }

    private int codecId;
    private FrameChangeInterface frameChangeListener;
    public int model;
    /**
     * Checked on each pass of the connect loop. disConnect and stopCheckSession clear it, so the
     * loop ends after its current pass.
     */
    private boolean keepConnecting = true;
    /**
     * startFrameThread creates a new thread only when this one is null or no longer alive.
     */
    private Thread frameThread = null;
    private Thread connectThread = null;
    public FrameLocker frameLocker;

    /**
     * Polled by the frame thread. Each frame taken from it must be returned through unLockFrame so
     * frameLocker can reuse it.
     */
    public ArrayBlockingQueue<LockedFrame> frameQueue;

    public String base_did;
    public int base_FrameWidth = 0, base_FrameHeight = 0;
    public int frameBufferSize = 2048576;
    public boolean base_InitAudio;
    public boolean isnormalnet;
    public int fps;
    public AudioTrack base_AudioTrack;


    public int sessionCheckCount;
    /**
     * Holds the last status posted to the handler and starts at -1. sendMessageToView posts only
     * when connectStatus differs from it.
     */
    public int reportedStatus;
    // -1 尚未初始化， 0 断开连接， 1 连接中、 2 已连接、 3 请稍后
    public int connectStatus;

    public boolean isIFrame_RealLive;


    public boolean isreturnaudio;
    public int retunetype;
    public Handler handler;
    public int decodeWayFlg;
    private boolean readingVideo;
    /**
     * Zero means no output size has been picked yet. handleFrame sets both on the next matching
     * frame.
     */
    private int outWidth;
    private int outHeight;
    private boolean useSmallResolution;
    public Context mContext;

    /**
     * A new session starts in the connecting state, with an empty password and a frame queue of
     * capacity 20.
     */
    public Base_P2P_Api(String did, Handler h) {
        sessionCheckCount = 0;
        reportedStatus = -1;
        connectStatus = IpCamManager.DEV_CONNECTING;
        model = 1;
        base_did = did;
        pw = "";
        frameLocker = new FrameLocker(0);
        fps = 10;
        base_InitAudio = false;
        base_AudioTrack = null;
        isnormalnet = true;
        handler = h;
        decodeWayFlg = 0;
        frameQueue = new ArrayBlockingQueue<>(20);
        isIFrame_RealLive = false;
        isreturnaudio = false;
        this.retunetype = 0;
        readingVideo = false;
        outWidth = 0;
        outHeight = 0;
    }

    /**
     * A null frame, which the poll gives on an empty queue, is ignored. Only codec IDs 78 or 3
     * with decode way 1 or 2 can reach the listener. Every other non-null frame is unlocked and
     * dropped.
     */
    private void handleFrame(LockedFrame frame) {
        if (frame != null) {
            this.codecId = frame.info.nCodecID;
            if (codecId == 78 || codecId == 3) {
                if (decodeWayFlg == 1 || decodeWayFlg == 2) {
                    // On the first such frame after a reset, the size becomes 960x960 when
                    // useSmallResolution is set and 1280x720 otherwise. The listener is then told
                    // the new size.
                    if (outWidth == 0 || outHeight == 0) {
                        if (useSmallResolution) {
                            outWidth = 960;
                            outHeight = 960;
                        } else {
                            outWidth = 1280;
                            outHeight = 720;
                        }
                        if (frameChangeListener != null) {
                            Log.i("aaaa", "out_width:" + outWidth + "--out_height:" + outHeight);
                            // The return value decides only whether this first frame is sent. The
                            // size stays set either way, so later frames go through the branch
                            // below and are forwarded.
                            if (frameChangeListener.onFrameChange(Base_P2P_Api.this, outWidth, outHeight)) {
                                frameChangeListener.sendRawBuf(Base_P2P_Api.this, frame);
                                unLockFrame(frame);
                                return;
                            } else {
                                unLockFrame(frame);
                                return;
                            }
                        } else {
                            // With no listener the frame is dropped, but the size is already fixed
                            // for later frames.
                            unLockFrame(frame);
                            return;
                        }
                    }

                    // Reached when a size was set on an earlier frame. The frame is forwarded,
                    // then unlocked once below.
                    if (outWidth > 0 && outHeight > 0) {
                        if (frameChangeListener != null) {
                            frameChangeListener.sendRawBuf(Base_P2P_Api.this, frame);

                        }
                    }
                    unLockFrame(frame);
                } else {
                    unLockFrame(frame);
                }

            } else {
                unLockFrame(frame);
            }
        }
    }

    /**
     * Posts a connect-action message only when the status has changed. The message's what is the
     * action type, and its obj carries the did and the status.
     */
    private void sendMessageToView() {
        if (this.reportedStatus == this.connectStatus) {
        } else {
            reportedStatus = connectStatus;

            P2p_Action_Response p2pResponse = new P2p_Action_Response(IpCamManager.Action_Connect,
                    base_did, connectStatus, 0, false, null, null);
            Message msg = new Message();
            msg.what = p2pResponse.action_Type;
            msg.obj = p2pResponse;
            handler.sendMessage(msg);

        }
    }

    public int connect(String UserID, int nLocalTcpPort){
        return 0;
    }

    /**
     * Starts a connect loop only when none is alive. Each pass runs a session check while
     * connected (2), otherwise tries to connect. It then sleeps 2.5 s. Exceptions are logged and
     * the loop goes on, ending when keepConnecting is false or a newer loop has replaced it.
     */
    public int baseConnect() {
        if (connectThread == null || (connectThread != null && !connectThread.isAlive())) {
            keepConnecting = true;
            connectThread = new Thread() {
                @Override
                public void run() {
                    // stopCheckSession nulls connectThread, so this identity check ends the loop
                    // even before keepConnecting is read again.
                    while (keepConnecting && connectThread == this) {
                        if (connectStatus == IpCamManager.DEV_CONNECTED) {
                            try {

                                sessionCheckCount++;
                                // The check result replaces the status. If it is no longer
                                // connected, the next pass takes the connect branch.
                                connectStatus = IpCamManager.sessionCheck(Base_P2P_Api.this);
                                sendMessageToView();
                                Log.i("aaaa", "----sessionCheck end = " + base_did);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            try {
                                // Connecting is posted before the blocking connect call so the
                                // view sees the attempt, then the call's result is posted.
                                connectStatus = IpCamManager.DEV_CONNECTING;
                                sendMessageToView();
                                connectStatus = IpCamManager.connect(Base_P2P_Api.this);
                                sendMessageToView();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        try {
                            Thread.sleep(2500);
                            Log.i("aaaa", "wait next connect = " + base_did);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    LogUtil.getInstance().e("----退出BaseConnect 循环，j:" + keepConnecting + ",d:" + connectStatus);
                }
            };
            connectThread.start();
        }

        return 0;
    }

    /**
     * Clears only the frames held by frameLocker. Frames still sitting in frameQueue are left
     * there.
     */
    public synchronized void clearFrameQueue() {
        frameLocker.clear();
    }

    public void disConnect() {
        keepConnecting = false;
        connectStatus = IpCamManager.DEV_DISCONNECT;
    }

    public int getConnectStatus() {
        return connectStatus;
    }

    public int getDecodeWay() {
        return this.decodeWayFlg;
    }

    /**
     * Synchronized on this instance, like unLockFrame and clearFrameQueue, so locking, unlocking
     * and clearing never interleave.
     */
    public synchronized LockedFrame getlockFrame() {
        return frameLocker.lockFrame();
    }

    /**
     * Zeroing the size makes handleFrame pick the size again and call onFrameChange on the next
     * matching frame.
     */
    public void reGetIFrame() {
        isIFrame_RealLive = false;
        outWidth = 0;
        outHeight = 0;
        clearFrameQueue();
    }

    public String pw ;


    public void set_api_decode_type(boolean b) {
    }

    public int sessionCheck(){
		return 0;
	}

    /**
     * Returns false when audio is already set up, when the minimum buffer size query reports an
     * error, or when the AudioTrack constructor throws. For example, 8000 Hz with channel_count 1
     * and audio_format 1 gives a mono 16-bit track. Any other channel count gives stereo, and any
     * other format gives 8-bit.
     */
    public synchronized boolean initAudio(int sampleRate, int channel_count, int audio_format, int type) {
        if (base_InitAudio) {
            return false;
        } else {
            int iAudioFmt;
            if (channel_count == 1) {
                channel_count = AudioFormat.CHANNEL_CONFIGURATION_MONO;
            } else {
                channel_count = AudioFormat.CHANNEL_CONFIGURATION_STEREO;
            }

            if (audio_format == 1) {
                iAudioFmt = AudioFormat.ENCODING_PCM_16BIT;
            } else {
                iAudioFmt = AudioFormat.ENCODING_PCM_8BIT;
            }

            int min = AudioTrack.getMinBufferSize(sampleRate, channel_count, iAudioFmt);
            if (min == AudioTrack.ERROR || min == AudioTrack.ERROR_BAD_VALUE) {
                return false;
            } else {
                try {
                    base_AudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channel_count, iAudioFmt,
                            min, AudioTrack.MODE_STREAM);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                    return false;
                }
                // For types 139 and 140 the DecADPCM decoder is reset before playback starts.
                if (type == 139 || type == 140) {
                    DecADPCM.ResetDecoder();
                }
                base_AudioTrack.setStereoVolume(1.0f, 1.0f);
                base_AudioTrack.play();
                // The flag is set only after play, so a failed attempt can be retried.
                base_InitAudio = true;
                return true;
            }

        }
    }


    public void setContext(Context c) {
        LogUtil.getInstance().d("----设置 Basep2p context:" + c);
        mContext = c;
    }

    public void setDecodeWay(int way) {
        this.decodeWayFlg = way;
    }

    public void setFrameChangeInterface(FrameChangeInterface l) {
        this.frameChangeListener = l;
    }

    /**
     * 设置音频回调
     */
    public void setdecodeaudiodata(boolean flag, int size) {
        // The size argument is stored as retunetype.
        this.isreturnaudio = flag;
        this.retunetype = size;
    }


    /**
     * The direction value is not read. Passing true reports the did to the listener and starts the
     * frame thread if it is not alive. Passing false zeroes the output size, so the frame thread
     * drains the queue and the size is picked again on restart.
     */
    public void startReadPlaybackVideo(boolean flag, int direction) {
        readingVideo = flag;
        if (flag == false) {
            outWidth = 0;
            outHeight = 0;
        } else {
            if (frameChangeListener != null) {
                frameChangeListener.refreshDid(base_did);
            }
            startFrameThread();


        }

    }

    /**
     * Same flow as startReadPlaybackVideo. The handler, num and flag2 arguments are not read here.
     */
    public void startReadVideo(boolean flag, final Handler handler, final byte num, final byte flag2) {
        readingVideo = flag;

        if (flag == false) {
            outWidth = 0;
            outHeight = 0;
        } else {
            if (frameChangeListener != null) {
                frameChangeListener.refreshDid(base_did);
            }
            startFrameThread();
        }

    }

    /**
     * Nulling connectThread ends the running loop through its identity check and lets baseConnect
     * start a new one at once. Status 3 is the "please wait" value in the connectStatus legend.
     */
    public void stopCheckSession() {
        LogUtil.getInstance().e("-----stopCheckSession");
        keepConnecting = false;
        connectThread = null;
        connectStatus = 3;
    }

    public synchronized void unLockFrame(LockedFrame f) {
        frameLocker.unlockFrame(f);
    }

    public void startFrameThread() {
        if (frameThread == null || frameThread != null && !frameThread.isAlive()) {
            frameThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        // While not reading, every queued frame is unlocked every 100 ms, so
                        // frameLocker gets its buffers back instead of the queue filling up at 20.
                        if (!readingVideo) {
                            if (frameQueue.size() > 0) {
                                LockedFrame q;
                                while ((q = frameQueue.poll()) != null) {
                                    unLockFrame(q);
                                }
                                Log.i("test_new_decode", "11111 hhhhhh----33333:");

                            }
                            try {
                                Thread.sleep(100);

                            } catch (InterruptedException e) {

                                e.printStackTrace();
                            }

                        } else {
                            // poll gives null on an empty queue, which handleFrame ignores. The 10
                            // ms sleep paces the loop at about one frame per pass.
                            LockedFrame f = frameQueue.poll();
                            handleFrame(f);
                            try {
                                Thread.sleep(10);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                    }
                }
            });
            frameThread.start();
        }
    }


    /**
     * Returns false when there is no command queue. ArrayBlockingQueue.add throws
     * IllegalStateException once the 20 slots are full.
     */
    public boolean sendCmd(CMD_Head cmdHead) {
        if (cmdHeads == null) {
            return false;
        }
        return cmdHeads.add(cmdHead);
    }

    public Thread commandSendThread = null;
    public Thread commandReceiveThread = null;
    public ArrayBlockingQueue<CMD_Head> cmdHeads = new ArrayBlockingQueue(20);

}
