/*
 * Runs one camera's P2P session: connecting and checking the link, exchanging control commands,
 * and moving live video, playback, download and two-way audio over separate numbered channels,
 * each served by its own background thread. Commands queued in cmdHeads go out through sendCommand
 * on channel 0; replies come back on channel 0 and are posted to the handler. Live (channel 2) and
 * playback (channel 3) readers put video into frameQueue and audio packets into audioQueue, which
 * the audio thread decodes and plays. The echo thread captures the microphone and sends it on
 * channel 1. Threads coordinate only through shared boolean flags and the two bounded queues, so
 * each thread idles or exits when its flag is cleared.
 */
package app.camera.p2p;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixrelor.ipcam.lib.control.Base_P2P_Api;
import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.ixrelor.ipcam.lib.intface.DownloadRecodeInterFace;
import com.ixrelor.ipcam.lib.intface.P2pNotifyInterFace;
import com.ixrelor.ipcam.lib.intface.PlayRecodeInterFace;
import com.ixrelor.ipcam.lib.intface.RealLiveInfoInterface;
import com.ixrelor.ipcam.lib.util.DataTransUtil;
import com.ixrelor.ipcam.lib.util.LogUtil;
import com.icare.echo.EchoCancel;
import com.lib.icare.mp4.MP4Util;
import com.p2p.pppp_api.AVFrameHead;
import com.p2p.pppp_api.AVStreamIOHead;
import com.p2p.pppp_api.DownloadRecFileStreamHead;
import com.p2p.pppp_api.PPCS_APIs;
import com.p2p.pppp_api.st_PPCS_Session;

import app.media.record.mp4.AudioFrame;
import app.media.record.mp4.RecordFileWriter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;

/**
 * 某个摄像头检测网络以及音视频录制的相关方法
 */
public class P2pStreamSession extends Base_P2P_Api{

	/**
	 * Static, so the last getSessionInfo result is shared by every session instance, not kept per
	 * camera.
	 */
	public static int sessionCheckResult;
	
	/**
	 * Set by the MP4 encode thread once the encoder opens; the live video thread starts queuing
	 * frames for recording only while this is true.
	 */
	public boolean videoReady = false;//视频可以录制了

	/**
	 * Starts true and is set true again when initFarns returns 0 in startAudio; selects the
	 * far-end noise-suppression path in the audio thread and triggers destroyFarNS when that
	 * thread ends.
	 */
	public boolean echoEnabled = true;	// 远端消噪的Flag
	
	/**
	 * -1 means no open session; every reader thread checks for a negative handle before reading,
	 * and disConnect sets it back to -1.
	 */
	public int sessionHandle = -1;
	public st_PPCS_Session sessionInfo = new st_PPCS_Session();
	/**
	 * Reused by sendCommand for a 24-byte header plus the command payload, so payloads longer than
	 * 4072 bytes do not fit.
	 */
	public byte[] cmdBuffer = new byte[4096];  /*sendCommand缓冲区*/

	/**
	 * The live and playback reader threads stay alive when these go false; they only sleep and
	 * poll until playing resumes.
	 */
	public boolean videoPlaying = false; //是否开始接收视频
	public boolean playbackPlaying = false; 

	/**
	 * Each thread below is created once and then reused; the start methods check these references
	 * and their started flags before creating another.
	 */
	public Thread videoThread = null;
	public Thread mp4EncodeThread = null;

	public Thread playbackThread = null; //用来接收回放图像数据
	public Thread downloadThread = null; //下载录像

	public boolean audioPlaying = false;
	
	public Thread audioThread = null; //音频播放线程

	/**
	 * Filled by the live and playback readers and drained by the audio thread; offer drops new
	 * packets once 100 are waiting.
	 */
	public ArrayBlockingQueue<byte[]> audioQueue = new ArrayBlockingQueue<byte[]>(100);
	/**
	 * Loop flag of echoThread: clearing it ends the capture loop after the current read.
	 */
	public boolean echoCancelEnabled = false;
	public Thread echoThread = null;

	/**
	 * While true, the playback reader discards every packet until one with the TARGET frame flag
	 * arrives.
	 */
	public boolean downloading = false;
	/**
	 * Overwritten every second by StatsThread with the measured frame rate and passed to
	 * mp4VEncode for each recorded video frame.
	 */
	public int streamType;

	// 音视频录制
	public ArrayBlockingQueue<AudioFrame> pendingAudioFrames = new ArrayBlockingQueue<AudioFrame>(100);
	/**
	 * The encode thread drains pendingAudioFrames, which carries both video (type 0) and audio
	 * (type 1) frames despite its name.
	 */
	public boolean mp4EncodeStarted = false; // 是否开启了编码线程
	/**
	 * Set by the live video thread on the first I-frame after videoReady, so the file starts on a
	 * keyframe; cleared by the encode thread when recording stops.
	 */
	public boolean mp4Initialized = false; // 是否正在录制
	public boolean recordEnabled = false;
	public String recordFilePath = "";

	public RealLiveInfoInterface liveInfoListener; // 实时视频信息回调
	public PlayRecodeInterFace dataListener;
	public DownloadRecodeInterFace recordCallback;
	public P2pNotifyInterFace notifyCallback;

	/**
	 * While true, the live reader discards packets until a START frame arrives; it is reset
	 * whenever the session drops or live video is stopped.
	 */
	public boolean firstFrame = true;
	public boolean videoThreadStarted = false;
	public int frameCount = 0;
	/**
	 * Counter of the last accepted live video frame, used to detect out-of-order and missing
	 * frames; 0 means no baseline yet.
	 */
	public int lastFrameCount = 0;
	public boolean playbackThreadStarted = false;

	/**
	 * Header values of the latest accepted live frame; frameIndex and byteCount are volatile
	 * because StatsThread reads and resets them from another thread.
	 */
	public int onlineCount = 0;
	public int playbackPosition;
	public int bufferLevel;
	public int readPosition;
	public volatile int frameIndex = 0;
	public volatile int byteCount = 0;
	public StatsThread statsThread = null;

	public boolean fileRecoding = false;
	public boolean downloadStarted = false;
	public String downloadFilePath = null;
	public String outputFilePath = null;
	public RecordFileWriter recordWriter = null;
	/**
	 * Reset to 0 when a download starts and set to 1 when a download is cancelled.
	 */
	public int downloadedCount = 0;

	/**
	 * Set by the echo thread while it captures; it switches the audio thread to processing
	 * playback in 160-byte chunks.
	 */
	public boolean audioDecodeEnabled = false;
	/**
	 * Set once the audio thread has played a far-end chunk; until then the echo thread sends raw
	 * microphone audio without echo processing.
	 */
	public boolean audioCaptureReady = false;
	/**
	 * Far-end chunks played but not yet matched: the audio thread adds 1 per 160-byte chunk and
	 * the echo thread subtracts 2 per 320-byte capture chunk.
	 */
	public int echoframe = 0;
	public AudioRecord audioRecord = null;
	/**
	 * Filled by initGainTable with keys 2 to 25, all mapped to 0.
	 */
	public Map<Integer, Integer> gainTable = new HashMap<Integer, Integer>();


	/**
	 * Both command threads start at construction; the receiver does nothing until connect sets
	 * connectStatus to DEV_CONNECTED.
	 */
	public P2pStreamSession(String devId, Handler handler) {
		super(devId, handler);
		startCommandThread();//发送命令线程
		startCommandReceiver();//接收命令线程
	}
	
	public void onTextMessage(String msg) {
	}

	public void onVolumeChanged(int volume) {
	}

	public void onBufferChanged(int arg0) {
	}

	public void onFpsChanged(int arg0) {
	}

	public void onSignalChanged(int signal) {
	}
	
	@Override
	public int connect(String ser, int timeout) {
		Log.i("aaaa","--连接connect,设备id:"+this.base_did);
		boolean ifsType = (this.base_did.startsWith("AIOT")||this.base_did.startsWith("EWLK")||this.base_did.startsWith("MATE")||this.base_did.startsWith("EYES")||this.base_did.startsWith("ZSYAS"));

		if (ifsType == true){
			String initString = null;
			// The prefix only chooses which init string is passed to PPCS_ConnectByServer.
			if (this.base_did.startsWith("AIOT")){
				initString = "EEGDFHBOKCIGGGJLEHHNFAEKGCNAHFMDHEFOANDNAEJKKKKCDCADDFPFGIKGIALLBDNGKMDEPINEAM\0";
			}else if(this.base_did.startsWith("MATE")||this.base_did.startsWith("EYES")||this.base_did.startsWith("ZSYAS")){
				initString = "EEGDFHBLKGJIGEJCECHIFFEKHKNAHBNAHAFJBECFADJELOLDDPAKCHOEGCLGJPLDACMCKODGOGMNBHCCJDMH\0";
			}else{
				initString = "EFGHFDBFKOIKGKJBEEHOFLEGGONNHNMLHNFFAGDGAMJLKLKADEACDEPBGDKNICLDADNJKJDBODNDBOCNIF\0";
			}

			Log.i("aaaa", "PPCS_Connect start:"+this.base_did);
			this.sessionHandle = PPCS_APIs.PPCS_ConnectByServer(this.base_did, (byte)timeout, 0, initString);
			Log.i("aaaa", "PPCS_Connect end:"+this.base_did+"--ret:"+this.sessionHandle);
			if(this.sessionHandle<0) {
				this.connectStatus = IpCamManager.DEV_DISCONNECT;
				return connectStatus;
			}
			if (sessionCheck() != 2) {
				return this.connectStatus;
			}
			this.connectStatus = IpCamManager.DEV_CONNECTED;
			return this.connectStatus;
		}
		
		this.connectStatus = IpCamManager.DEV_DISCONNECT;
		return this.connectStatus;
	}

	@Override
	public void disConnect() {
		if(this.sessionHandle>=0) {
			int ret = PPCS_APIs.PPCS_ForceClose(this.sessionHandle);
			Log.i("aaaa", "PPCS_Close end:"+ret);
			this.sessionHandle = -1;
		}
		this.connectStatus = IpCamManager.DEV_DISCONNECT;
		this.videoThreadStarted= false;
		this.audioPlaying = false;
		this.downloadStarted = false;
		this.echoCancelEnabled = false;
	}
	
	/** Reads and drops length payload bytes of the playback channel, in pieces of at most buf's size. */
	private void skipPlaybackPayload(int length, byte[] buf) {
		int[] size = new int[1];
		// Example: length 5000 with a 2048-byte buffer reads 2048, 2048, then 904 bytes; a failed
		// or empty read stops early, so a broken channel cannot loop forever.
		while (length > 0) {
			size[0] = Math.min(length, buf.length);
			if (PPCS_APIs.PPCS_Read(sessionHandle, (byte) 3, buf, size, -1) != 0 || size[0] <= 0)
				break;
			length -= size[0];
		}
	}

	@Override
	public int sessionCheck() {
		int ret = 0;
		ret = PPCS_APIs.PPCS_Check(this.sessionHandle, sessionInfo);
		if(ret!=0 || sessionInfo==null){
			Log.i("jni","tany==============sessionCheck:"+ret+"isnormalnet"+this.isnormalnet+"=================");
			this.connectStatus = IpCamManager.DEV_DISCONNECT;
			if(this.sessionCheckCount>=3 && this.sessionCheckCount<=6){
				if(ret==-13 || ret==-12){
					this.model = 94;
				}
			}
			disConnect();
		}else{//正常
			this.connectStatus = IpCamManager.DEV_CONNECTED;//设备在线连接状态
			String strdevIP = sessionInfo.getRemoteIP();//返回设备IP或服务器中继IP地址
			String strPhoneIP = sessionInfo.getMyLocalIP();//返回本机IP地址
			int iindex = strdevIP.lastIndexOf(".");
			int iphoneindex = strPhoneIP.lastIndexOf(".");
			if((iindex==-1) || (iphoneindex==-1)){//字符串中找不到"."时
				sessionInfo.getMode();
			}else{
				strdevIP = strdevIP.substring(0, iindex);
				strPhoneIP = strPhoneIP.substring(0, iphoneindex);
				if (!strdevIP.equals(strPhoneIP)){
					sessionInfo.getMode();
				}
			}
		}
		return connectStatus;
	}

	@Override
	public void startReadPlaybackVideo(boolean isPlayback, int type) {
		super.startReadPlaybackVideo(isPlayback, type);
		playbackPlaying = isPlayback;//标志回放
		if(isPlayback){
			BufferAllocator.allocate(30, this.frameBufferSize);
			if(audioQueue!=null && audioQueue.size()>0)
				audioQueue.clear();
		}else{
			audioThread = null;
		}
		if(playbackThreadStarted == false && (playbackThread == null || playbackThread.isAlive())) {
			Log.i("AAAA","1111 pppppp----"+"第一次看，创建读取视频的线程---回放");
			playbackThreadStarted = true;
			playbackThread = new Thread(){
				@Override
				public void run() {
					byte[] buf = new byte[frameBufferSize];
					int[] size = new int[1];
					AVStreamIOHead headObj = new AVStreamIOHead();
					AVFrameHead frameHead = new AVFrameHead();
					// firstIframe and iframe go back to false whenever playback pauses, so each
					// resume must see a START packet and then an I-frame before frames are passed
					// on.
					boolean firstIframe = true;
					boolean iframe = false;
					LockedFrame lockedFrame = null;

					while (playbackThreadStarted) {
						if (!playbackPlaying) {
							firstIframe = true;
							iframe = false;
							try {
								Thread.sleep(100);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
							continue;
						}
						// 接收重要数据结构体AVStreamIO
						if (sessionHandle < 0) {
							if (lockedFrame != null) {
								unLockFrame(lockedFrame);
								lockedFrame = null;
							}
							continue;
						}

						// Every packet on channel 3 is a 16-byte AVStreamIOHead followed by
						// u32AVFrameLen payload bytes, so each header must be followed by reading
						// or skipping exactly that many bytes to stay aligned.
						size[0] = 16;
						int ret = PPCS_APIs.PPCS_Read(sessionHandle, (byte) 3, buf,
								size, -1);
						if (ret != 0 || size[0] <= 0) {
							try {
								Thread.sleep(100);
							} catch (Exception e) {
							}
							continue;
						}
						headObj.setData(buf);

						// While downloading, payloads are read and discarded; the TARGET flag
						// clears the mode, and its own payload is discarded too.
						if (downloading) {
							if (headObj.u32AVFrameFlag == AVStreamIOHead.HI_P2P_TARGET_FRAME_FLAG) {
								downloading = false;
							}
							if (headObj.u32AVFrameLen > 0) {
								byte[] garbage = new byte[headObj.u32AVFrameLen];
								size[0] = garbage.length;
								PPCS_APIs.PPCS_Read(sessionHandle, (byte) 3,
										garbage, size, -1);
							}
							continue;
						}

						// After a (re)start, packets before the first START frame are dropped;
						// payloads that fit the frame buffer are read in one call and the rest are
						// skipped in chunks.
						if (firstIframe) {
							if (headObj.u32AVFrameFlag != AVStreamIOHead.HI_P2P_START_FRAME_FLAG) {
								// 第一帧不对，丢弃
								if (headObj.u32AVFrameLen > 0
										&& headObj.u32AVFrameLen < frameBufferSize) {
									byte dropBuf[] = new byte[headObj.u32AVFrameLen];
									int dropSize[] = new int[1];
									dropSize[0] = headObj.u32AVFrameLen;
									ret = PPCS_APIs.PPCS_Read(sessionHandle, (byte) 3,dropBuf, dropSize, -1);
									Log.i("aaaa","org first data:"+bytesToHex(Arrays.copyOfRange(dropBuf, 0, 100)));
								} else {
									skipPlaybackPayload(headObj.u32AVFrameLen, buf);
								}
								continue;
							} else {
								firstIframe = false;
							}

						} 

						if((headObj.u32AVFrameFlag == AVStreamIOHead.HI_P2P_VIDEO_FRAME_FLAG)
								|| (headObj.u32AVFrameFlag == AVStreamIOHead.HI_P2P_AUDIO_FRAME_FLAG)
								|| (headObj.u32AVFrameFlag == AVStreamIOHead.HI_P2P_END_FRAME_FLAG)
								|| (headObj.u32AVFrameFlag == AVStreamIOHead.HI_P2P_START_FRAME_FLAG)
								|| (headObj.u32AVFrameFlag == AVStreamIOHead.HI_P2P_TARGET_FRAME_FLAG)) {

							size[0] = headObj.u32AVFrameLen;
							// Payloads larger than the frame buffer cannot go into a frame, so
							// they are skipped in pieces to keep the stream aligned.
							if(size[0]>frameBufferSize){
								skipPlaybackPayload(headObj.u32AVFrameLen, buf);
								continue;
							}
							if ((headObj.u32AVFrameFlag == AVStreamIOHead.HI_P2P_VIDEO_FRAME_FLAG)
									|| (headObj.u32AVFrameFlag == AVStreamIOHead.HI_P2P_START_FRAME_FLAG)) {
								// video data
								lockedFrame = getlockFrame();
								// No free frame buffer: the payload is consumed into buf and the
								// frame queue is cleared to make room.
								if (lockedFrame == null) {
									// 丢帧
									PPCS_APIs.PPCS_Read(sessionHandle, (byte) 3, buf,
											size, -1);
									clearFrameQueue();
									continue;
								}

								ret = PPCS_APIs.PPCS_Read(sessionHandle, (byte) 3,
										lockedFrame.data, size, -1);
								if(	size[0] != headObj.u32AVFrameLen)
									Log.i("aaaa","framesize:"+headObj.u32AVFrameLen+"PPCS_Read size:" + size[0]);
								if (ret == 0 && size[0] > 0) {
									// Byte 4 is the NAL header after a 4-byte start code; type 7
									// (H.264 SPS) marks the start of a keyframe here, and frames
									// before it are released unplayed.
									if(iframe == false && size[0] > 50){
										byte[] iFrameBuf = new byte[50];
										System.arraycopy(lockedFrame.data, 0, iFrameBuf, 0, 50);
										Arrays.toString(iFrameBuf);
										//判断是不是i帧
										byte naluType = (byte)(iFrameBuf[4] & 0x1f);
										if (naluType == 7) { //是I帧
											iframe = true;
										}
									}

									if(iframe == true){
										lockedFrame.length = size[0];
										frameHead.nCodecID = 3;
										frameHead.nDataSize = size[0];
										frameHead.flag = 0;
										frameHead.nOnlineNum = 1;
										frameHead.nTimeStamp = headObj.u32AVFramePTS;
										// The frame is marked filled (state 1) before it is queued
										// for the consumer of frameQueue.
										lockedFrame.info.getData(frameHead);//视频回放数据入队列
										lockedFrame.state = 1;
										if(playbackPlaying){
											frameQueue.offer(lockedFrame);
										}
									} else {
										unLockFrame(lockedFrame);
									}
								} else {
									unLockFrame(lockedFrame);
								}
							} else if (headObj.u32AVFrameFlag == AVStreamIOHead.HI_P2P_AUDIO_FRAME_FLAG) {
								// audio data
								if (PPCS_APIs.PPCS_Read(sessionHandle, (byte) 3,
										buf, size, -1) == 0 && size[0] > 0) {
									// Copied to an exact-size array because buf is reused for the
									// next read.
									byte[] tmp = new byte[size[0]];
									System.arraycopy( buf, 0, tmp, 0, size[0] );
									if(playbackPlaying){
										audioQueue.offer( tmp );//放到播放线程对应的音频队列里面
									}
								}
							} else if (headObj.u32AVFrameFlag == AVStreamIOHead.HI_P2P_END_FRAME_FLAG) {//回放结束
								// The END packet tells the listener playback finished, then its
								// payload is consumed so the next header stays aligned.
								if(dataListener != null){
									dataListener.onPlaybackEnd();
								}
								PPCS_APIs.PPCS_Read(sessionHandle, (byte) 3,
										buf, size, -1);
							} else {
								PPCS_APIs.PPCS_Read(sessionHandle, (byte) 3,
										buf, size, -1);
							}
						}
					}
				}
			};
			playbackThread.start();
		}
	}

	// 利用独立的线程实时接收图像数据
	@Override
	public void startReadVideo(boolean isPlayvideo, Handler handler, byte channel, byte type) {  // 接收视频包和音频包
		super.startReadVideo(isPlayvideo, handler, channel, type);
		videoPlaying = isPlayvideo;//标志实时视频
		frameCount = 0;
		if(isPlayvideo){
			BufferAllocator.allocate(30, this.frameBufferSize);
			if(audioQueue!=null && audioQueue.size()>0)
				audioQueue.clear();
		}else{
			//关闭视频时,重置状态
			firstFrame = true;
			if(statsThread != null){
				try {
					statsThread.stopRunning();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			audioThread = null;
		}
		if(videoThreadStarted == false && (videoThread == null || videoThread.isAlive() == false)) {
			Log.i("AAAA","------PPCS hhhhhh----"+"第一次看，创建读取视频的线程");
			videoThreadStarted = true;
				videoThread = new Thread(){
					@Override
					public void run() {
						byte[] buf = new byte[frameBufferSize];
						int[] size = new int[1];
						AVStreamIOHead headObj = new AVStreamIOHead();
						AVFrameHead frameHead = new AVFrameHead();
						playbackPosition = 0;
						byte[] iByte = new byte[20];
						LockedFrame lockedFrame= null;
						byte aacType = -1;
						while (videoThreadStarted) {
							// While paused, the I-frame wait and sequence baseline are reset so a
							// resume starts cleanly at the next keyframe.
							if(!videoPlaying){
								if (frameCount == 0) {
									frameCount = 1;
								}
								lastFrameCount = 0;
								isIFrame_RealLive = false;
								iByte = new byte[20];
								try {
									Thread.sleep(50);
								} catch (Exception e) {
									e.printStackTrace();
								}
								continue;
							}
							if(type != aacType){
								readPosition = 0;
								aacType = type;
							}
							// A lost session forces the START-frame check again and stops live
							// reading until startReadVideo is called again.
							if (sessionHandle < 0) {
								firstFrame = true;
								videoPlaying = false;
								unLockFrame(lockedFrame);
								continue;
							}
							// Live packets on channel 2 carry a 32-byte header; -3 is the read
							// timeout and is retried at once, other failures and short headers
							// back off 50 ms.
							size[0] = 32;
							int ret = PPCS_APIs.PPCS_Read(sessionHandle, (byte) 2, buf, size, -1);
							if(ret == -3){ // 读取超时
								continue;
							}
							if (ret != 0 || size[0] < 32) {
								try {
									Thread.sleep(50);
								} catch (Exception e) {
								}
								continue;
							}

							headObj.setRealStreamHead(buf);
							size[0] = headObj.u32AVFrameLen;
							// The first packet after a start must carry the START flag; earlier
							// payloads that fit the buffer are read and dropped.
							if(firstFrame){
								if(headObj.u32AVFrameFlag != AVStreamIOHead.HI_P2P_START_FRAME_FLAG){//第一帧验证没过
									if(size[0]>0 && size[0]<frameBufferSize) {
										byte[] drop_buf = new byte[size[0]];
										int[] drop_size = new int[1];
										drop_size[0] = size[0];
										PPCS_APIs.PPCS_Read(sessionHandle, (byte) 2, drop_buf,
												drop_size, -1);
									}else{
										Log.i("aaaa", "-----PPCS_Read head AVFrameLen error len:"+size[0]);
									}
									continue;
								}else{
									firstFrame = false;
								}
							}
							if ((headObj.u32AVFrameFlag == AVStreamIOHead.HI_P2P_VIDEO_FRAME_FLAG)
									|| (headObj.u32AVFrameFlag == AVStreamIOHead.HI_P2P_AUDIO_FRAME_FLAG)
									|| (headObj.u32AVFrameFlag == AVStreamIOHead.HI_P2P_END_FRAME_FLAG)
									|| (headObj.u32AVFrameFlag == AVStreamIOHead.HI_P2P_START_FRAME_FLAG)
									|| (headObj.u32AVFrameFlag == AVStreamIOHead.HI_P2P_TARGET_FRAME_FLAG)) {

								size[0] = headObj.u32AVFrameLen;
								if(size[0]>frameBufferSize || size[0] <= 0){ //异常长度，读出丢弃
									int remain = headObj.u32AVFrameLen;
									size[0] = frameBufferSize;
									while (remain > 0){
										PPCS_APIs.PPCS_Read(sessionHandle, (byte) 2, buf,
												size, -1);
										int cSize = frameBufferSize;
										remain -= cSize;
										if (remain <= cSize) {
											cSize = remain;
										}
										size[0] = cSize;
									}
									continue;
								}
								if ((headObj.u32AVFrameFlag == AVStreamIOHead.HI_P2P_VIDEO_FRAME_FLAG)
										|| (headObj.u32AVFrameFlag == AVStreamIOHead.HI_P2P_START_FRAME_FLAG)) {
									// video data
									lockedFrame = getlockFrame();
									if (lockedFrame == null) {
										Log.i("aaaaa","----333333333frame queue is full");
										PPCS_APIs.PPCS_Read(sessionHandle, (byte) 2, buf,
												size, -1);
										unLockFrame(lockedFrame);
										continue;
									}
									ret = PPCS_APIs.PPCS_Read(sessionHandle, (byte) 2,
											lockedFrame.data, size, -1);
									if(ret == 0 && size[0] > 0){
										// A new baseline is taken when none exists or an I-frame
										// arrives in a START packet. Example with last = 10: count
										// 9 is dropped as stale; count 13 is dropped unless it is
										// an I-frame, and drops restart the I-frame wait; count 11
										// is accepted and becomes the new last.
										if(lastFrameCount == 0 ||
												(((lockedFrame.data[4] & 0x1f) == 7) && (headObj.u32AVFrameFlag == AVStreamIOHead.HI_P2P_START_FRAME_FLAG))) { //i帧的话一定重置
											lastFrameCount = headObj.u32VideoFrameCount;
										}else{
											if (headObj.u32VideoFrameCount < lastFrameCount) {//帧号异常数据丢弃
												Log.i("aaaaa", "----before frame curcnt:" + headObj.u32VideoFrameCount + ",lastcnt:" + lastFrameCount);
												unLockFrame(lockedFrame);
												continue;
											}else if(headObj.u32VideoFrameCount != (lastFrameCount+1)){//非顺序帧
												if(((lockedFrame.data[4] & 0x1f) != 7)){//非i帧，丢弃
													Log.i("aaaaa", "----lost frame curcnt:" + headObj.u32VideoFrameCount + ",lastcnt:" + lastFrameCount);
													if(!firstFrame){
														lastFrameCount = headObj.u32VideoFrameCount;//非第一帧，判定为前帧丢失，更新后一帧
													}
													unLockFrame(lockedFrame);
													isIFrame_RealLive = false;//等待i帧
													continue;
												}else{//更新后一帧
													if(!firstFrame){
														lastFrameCount = headObj.u32VideoFrameCount;//非第一帧，判定为前帧丢失，更新后一帧
													}
												}
											}else{
												if(!firstFrame) {
													lastFrameCount = headObj.u32VideoFrameCount;
												}
											}
										}

										// Until an I-frame has been seen, frames that are not
										// I-frames are released instead of being queued for
										// display.
										if(isIFrame_RealLive == false){
											if(size[0] > 50){
												byte[] iFrameBuf = new byte[50];
												System.arraycopy(lockedFrame.data, 0, iFrameBuf, 0, 50);
												//判断是不是i帧
												byte naluType = (byte)(iFrameBuf[4] & 0x1f);
												if (naluType == 7) { //是I帧
													isIFrame_RealLive = true;
												} else {
													unLockFrame(lockedFrame);
												}
											}else{
												byte[] iFrameBuf = new byte[size[0]];
												System.arraycopy(lockedFrame.data, 0, iFrameBuf, 0, size[0]);
												Arrays.toString(iFrameBuf);
												//判断是不是i帧
												byte naluType = (byte)(size[0] > 4 ? (iFrameBuf[4] & 0x1f) : 0);
												if (naluType == 7) { //是I帧
													System.arraycopy(iFrameBuf, 0, iByte, 0, Math.min(size[0], iByte.length));
												}
											}
										}
										if(isIFrame_RealLive == true){

											// Recording only starts at an I-frame; each video
											// payload is copied because the frame buffer goes back
											// to the pool after display.
											if(videoReady){
												//初始化视频
												if((lockedFrame.data[4] & 0x1f) == 7){
													if(!mp4Initialized) {
														mp4Initialized = true;//标志开始录像
														if(liveInfoListener != null) {
															liveInfoListener.onInitMp4Res(1);
														}
													}
												}
												if(mp4Initialized) {
													AudioFrame mp4Frame = new AudioFrame();
													byte[] tmp = new byte[size[0]];
													System.arraycopy(lockedFrame.data, 0, tmp, 0, size[0]);
													mp4Frame.data = tmp;
													mp4Frame.type = 0;//是视频类型
													pendingAudioFrames.offer(mp4Frame);
												}

											}

											lockedFrame.length = size[0];
											frameHead.setData(lockedFrame.data);
											frameHead.nCodecID = 3;
											frameHead.nDataSize = size[0];
											// flag becomes 1 only when the header's u32VFrameType
											// is 1.
											frameHead.flag = (byte) ((headObj.u32VFrameType==1) ? 1 : 0);
											frameHead.nTimeStamp = headObj.u32AVFramePTS;
											lockedFrame.info.getData(frameHead);//实时视频数据入队列
											lockedFrame.state = 1;
											frameQueue.offer(lockedFrame);
											// The statistics thread is (re)started on a frame with
											// u32VFrameType 1 whenever none is running.
											if (((statsThread == null) || (statsThread.isAlive() == false)) && headObj.u32VFrameType==1) {
												statsThread = new StatsThread();
												statsThread.start();//第一帧i帧开启统计信息线程
											}
											onlineCount = headObj.onlineNum;
											bufferLevel = headObj.u32VideoFrameCount;
											playbackPosition = headObj.u32AVFramePTS;
											// Counters for the per-second statistics; StatsThread
											// reads and zeroes them.
											frameIndex++;
											byteCount += headObj.u32AVFrameLen;
										} else {
											unLockFrame(lockedFrame);
										}
									}else{//读流错误
										Log.i("aaaaa", "-----read data error:"+ret);
										unLockFrame(lockedFrame);
									}
								}  else if (headObj.u32AVFrameFlag == AVStreamIOHead.HI_P2P_AUDIO_FRAME_FLAG) {//获取音频数据
									// Audio payloads are copied into audioQueue for the audio
									// thread; offer drops them once 100 are waiting.
									PPCS_APIs.PPCS_Read(sessionHandle, (byte) 2, buf,
											size, -1);
									byte[] tmp = new byte[size[0]];
									System.arraycopy( buf, 0, tmp, 0, size[0] );
									audioQueue.offer( tmp );//音频存入音频队列
								} else {
									// Any other accepted flag (END or TARGET) consumes its payload
									// and ends the live reader thread for good, since
									// videoThreadStarted goes false.
									PPCS_APIs.PPCS_Read(sessionHandle, (byte) 2,
											buf, size, -1);
									videoThreadStarted = false;
									break;
								}
							}
						}
					}
				};
				videoThread.start();
		}
	}

	public void setStreamType(int i){
		streamType = i;
	}

	//回声消除
	//开启消除
	public void setEchoCancelEnabled(boolean open) {
		echoCancelEnabled = open;//开启回声消除
		if(echoCancelEnabled){//回声消除
			try{
				Log.i("aaaa"," EchoCancel init mContext = "+mContext);
				if(mContext!=null) {
					int intRet = EchoCancel.init(mContext, "YOUR_ECHO_CANCEL_API_KEY",null,8000);
					if(intRet ==0){
						EchoCancel.setConfig(1);
					}
					int minBufSize2 = AudioRecord.getMinBufferSize(8000,AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
					audioRecord = EchoCancel.createAudioRecord(8000, 16,2,minBufSize2);
					if (audioRecord != null && audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
						audioRecord.startRecording();
					}
				}else{
					LogUtil.getInstance().d("----mContext is null,please init EchoCancel");
				}
			}catch(Exception e){
				e.printStackTrace();
				return;
			}
		}else{
			try{
				if(audioRecord!=null) {
					audioRecord.stop();
					audioRecord.release();
					EchoCancel.releaseRecord();
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		if(echoCancelEnabled){
			if((echoThread==null) ||(!echoThread.isAlive())){
				echoThread = new Thread(new Runnable() {
					@Override
					public void run() {
						int processtime = 0;
						// 640 bytes are 320 16-bit mono samples, 40 ms at 8 kHz; audiocon is the
						// 16-byte header plus 320 encoded bytes.
						byte[] buffer = new byte[640];
						byte[] audiocon = new byte[336];
						byte[] adtsHeader = new byte[16];
						// The header holds the audio frame flag in bytes 0 to 3 and the payload
						// length in bytes 4 to 7 (both little-endian); the rest stays zero.
						byte[] headbytes = encodeIntLittleEndian(AVStreamIOHead.HI_P2P_AUDIO_FRAME_FLAG);
						System.arraycopy(headbytes, 0, adtsHeader, 0, headbytes.length);
						byte[] decodeFrame = new byte[320];
						byte[] audioBufferNs = new byte[640];
						while (echoCancelEnabled) {
							if (audioRecord != null) {
								audioDecodeEnabled = true;
								int bufferReadResult = audioRecord.read(buffer, 0, 640);
								// Only full 640-byte reads are processed; shorter reads are logged
								// and skipped.
								if(bufferReadResult==640){
									byte[] record_320 = new byte[320];
									byte[] record_ns_320 = new byte[320];
									if(audioCaptureReady==true){
										int writelen = 0;
										while (bufferReadResult >= 320){
											System.arraycopy(buffer, writelen*320, record_320, 0, 320);
											// Each 320-byte capture chunk (160 samples) spans two
											// 160-byte far-end chunks (80 samples each) played by
											// the audio thread, so echo processing needs echoframe
											// above 1 and consumes 2; otherwise plain noise
											// suppression runs.
											if(echoframe > 1){
												processtime++;
												EchoCancel.process(record_320, 320, record_ns_320);
												echoframe = echoframe-2;
												Log.i("aaaa","echoframe:"+echoframe+"--processtime:--"+processtime);
											}else{
												EchoCancel.ns(record_320, 320, record_ns_320, 1);
												Log.i("aaaa","echoframe:"+echoframe+"--processtime:--"+processtime+"no process");
											}
											System.arraycopy(record_ns_320, 0, audioBufferNs, writelen*320, 320);
											writelen++;
											bufferReadResult-=320;
										}
									}else{
										System.arraycopy(buffer, 0, audioBufferNs, 0, bufferReadResult);
									}
									// G.711 A-law packs one byte per 16-bit sample, so 640 PCM
									// bytes give 320; only a full 320-byte result is sent.
									int ret = MP4Util.encodeG711A(decodeFrame, 320, audioBufferNs, 640);
									if (ret == 320) {//G711压缩
										byte[] tmp = encodeIntLittleEndian(ret);//get bits size
										System.arraycopy(tmp, 0, adtsHeader, 4, tmp.length);
										System.arraycopy(adtsHeader, 0, audiocon, 0, 16);
										System.arraycopy(decodeFrame, 0, audiocon, 16, decodeFrame.length);

										PPCS_APIs.PPCS_Write(sessionHandle, (byte) 1, audiocon, audiocon.length);
									}
								}else{
									Log.i("aaaa", "m_AudioRecord.read error size:" + bufferReadResult);
								}
							}
						}
					}
				});
				echoThread.start();
			}
			return;
		}
		echoCancelEnabled= false;
	}

	public int getStreamType(){
		return streamType;
	}

	// 命令发送线程
	public final synchronized void startCommandThread() {
		commandSendThread = new Thread() {
			@Override
			public void run() {
				while(true) {
					try {
						CMD_Head cmdhead = cmdHeads.take(); 
						if(cmdhead!=null) {
							boolean ret = sendCommand(cmdhead);//发送cmdhead
							if(handler!=null){
								P2p_Action_Response resp = new P2p_Action_Response(
										IpCamManager.Action_CmdOut,
										base_did,
										0,
										cmdhead.cmdtype,
										ret,
										null,
										null);
								Message m = handler.obtainMessage();
								m.what = resp.action_Type;
								m.obj = resp;
								handler.sendMessage(m);
							}
						}
					} catch (Exception e) {
					}
				}
			}
		};
		commandSendThread.start();
	}

	/** 启动命令接收线程 */
	public final synchronized void startCommandReceiver(){
		if(commandReceiveThread!=null && commandReceiveThread.isAlive())
			return;
		
		final int[] size = new int[1];
		final byte[] buf = new byte[frameBufferSize];

		commandReceiveThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					if (connectStatus != IpCamManager.DEV_CONNECTED) {
						try { Thread.sleep(20); } catch (InterruptedException e) { }
						continue;
					}
					size[0] = 24;
					int ret = PPCS_APIs.PPCS_Read(sessionHandle, (byte) 0, buf,
							size, 20);
					if (ret < 0)
						continue;
					if (size[0] <= 0)
						continue;
					ByteBuffer bb = ByteBuffer.wrap(buf);
					bb.order(ByteOrder.LITTLE_ENDIAN);
					bb.position(0);
					if (bb.getInt() != 1987479688)
						continue;
					
					int[] psize = new int[1];
					psize[0] = bb.getInt();//获取命令数据长度
					int ptype = bb.getInt();//获取命令类型
					// Lengths outside 0 to the buffer size are drained in chunks so the next
					// header is read from the right place.
					if (psize[0] < 0 || psize[0] > buf.length) {//异常长度，读出丢弃
						int remain = psize[0];
						while (remain > 0) {
							size[0] = Math.min(remain, buf.length);
							if (PPCS_APIs.PPCS_Read(sessionHandle, (byte) 0, buf, size, -1) != 0 || size[0] <= 0)
								break;
							remain -= size[0];
						}
						continue;
					}
					ret = PPCS_APIs.PPCS_Read(sessionHandle, (byte) 0, buf,
							psize, -1);
					if(psize[0]>0 && ret==0) {
						try {
							// The type is written before the payload and read back, so psize[0]
							// ends up holding the command type and b a copy of the payload.
							// Example: length 40 and type 7 give a 40-byte b and psize[0] = 7.
							ByteBuffer buff = ByteBuffer.allocate(psize[0]+4);
							buff.order(ByteOrder.LITTLE_ENDIAN);
							buff.putInt(ptype);
							buff.put(buf,0,psize[0]);
							buff.position(0);
							buff.order(ByteOrder.LITTLE_ENDIAN);
							buff.position(0);
							psize[0] = buff.getInt();
							byte[] b = new byte[buff.capacity()-4];
							buff.get(b);
							if(handler!=null && b.length>0) {
								Ret_Cmd ret_cmd;
								P2p_Action_Response resp;
								Message ms = new Message();
								// Type 65534 goes to notifyCallback when the int at payload offset
								// 16 is 0 and to the handler otherwise; with no notifyCallback
								// set, these messages are dropped.
								if (psize[0] == 65534) {
									if (notifyCallback != null){
										int b_16_20 = DataTransUtil.byteArrayToInt_Little(b,16);
										int type = 1;
										if(b_16_20 == 0){
											type = 0;
											notifyCallback.onP2PNotifyData(base_did,type,0,b);//接口回调
											Log.i("aaaa", "AVNotify type:0");
										}else{
											ret_cmd = new Ret_Cmd(psize, b);
											resp = new P2p_Action_Response(
													IpCamManager.Action_CmdIn,
													base_did,
													0,
													0,
													false,
													ret_cmd,
													null);
											ms.what = resp.action_Type;
											ms.obj = resp;
											handler.sendMessage(ms);
										}
									}
								}else {
									ret_cmd = new Ret_Cmd(psize, b);
									resp = new P2p_Action_Response(
											IpCamManager.Action_CmdIn,
											base_did,
											0,
											0,
											false,
											ret_cmd,
											null);
									ms.what =resp.action_Type;
									ms.obj = resp;
									handler.sendMessage(ms);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		});
		commandReceiveThread.start();
	}
	
	// 初始化音频
	public final void initGainTable() {
		for (int i=2;i<26;i++)
			this.gainTable.put(i, 0);
	}
	
	/* 监控统计信息线程 */
	public class StatsThread extends Thread {
		public boolean running = true;
		public Object sleepLock = new Object();
		public void stopRunning(){
			this.running = false;
		}

		@Override
		public void run() {
			super.run();
			initGainTable();
			while (this.running) {
				try {
					synchronized (sleepLock) {
						sleepLock.wait(1*1000);//每秒刷新一次帧率和流量
					}
				} catch (InterruptedException e) {
				}finally {
					try {
						int fpslocal = frameIndex;
						if(liveInfoListener!=null) {
							liveInfoListener.onUpdateFpsAndOnlines(fpslocal, onlineCount, byteCount/1024);
						}
						if (fpslocal == 0)
							streamType = 1;
						else
							streamType = fpslocal;
						frameIndex = 0;
						byteCount = 0;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/** AudioTrack初始化 */
	public final synchronized boolean initAudioTrack(int intSampleRate, int audioFormat, int channelConfig)
	{
		if ( this.base_InitAudio )
			return false;
		// 初始化音频输出器
		this.base_AudioTrack = EchoCancel.createAudioTrack(8000, 4, 2, 640);
		Log.i("SYSEchoCancel","base_AudioTrack:"+base_AudioTrack);
		if ( this.base_AudioTrack != null && this.base_AudioTrack.getState() == AudioTrack.STATE_INITIALIZED )
		{
			this.base_AudioTrack.play();
			if(!IpCamManager.isheadflag){
				EchoCancel.switchToSpeaker(mContext);//耳机被拔出
			}
			this.base_InitAudio = true;
		}

		return true;
	}

	/** 发送控制命令 */
	public final synchronized boolean sendCommand(CMD_Head head) {
		if(head.cmdparam<=0)
			return false;
		ByteBuffer buffer = ByteBuffer.wrap(cmdBuffer);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.position(0);
		buffer.putInt(1987479688);
		buffer.putInt(head.cmdbuf.length);//消息长度
		buffer.putInt(head.cmdparam);
		for (int i = 0; i < 3; i++)
			buffer.putInt(0); //填充默认值
		
		if(head.cmdbuf.length>0)
			buffer.put(head.cmdbuf);
		byte[] buff = buffer.array();
		int ret = PPCS_APIs.PPCS_Write(this.sessionHandle, (byte)0, buff, 24+head.cmdbuf.length);
		return (ret>=0);
	}

	
	/**
	 * Acts only when the requested state differs from audioPlaying, and only when
	 * IpCamManager.isplaying is false or playback is being turned on. Enabling starts far-end
	 * noise suppression and creates the playback thread if none is alive.
	 */
	public void startAudio(boolean isplay) { // 开启音频播放
		if(!IpCamManager.isplaying || isplay ){
			if(this.audioPlaying!=isplay) {
				this.audioPlaying = isplay;
				if(isplay){
					int ret = EchoCancel.initFarns(8000);//初始化远端消噪
					Log.i("aaaa", " EchoCancel initFarns ret = "+ret);
					if (ret == 0) {//成功开启消噪声
						echoEnabled = true;
					}
				}

				if(this.audioPlaying){//开启线程
					if(audioThread==null || !audioThread.isAlive()){
						audioThread = new Thread(){
							@Override
							public void run() {
								initAudioTrack(8000,0, 1);//线程开始
								byte[] buff1 = new byte[1280*2];
								byte[] buff1_320 = new byte[160];
								byte[] buff1_ns = new byte[160];
								while(audioPlaying) {
									byte[] buff = audioQueue.poll();
									if(buff==null){
										try {
											Thread.sleep(10);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
										continue;
									}

									// When isreturnaudio is set, packets go to the listener
									// instead of the speaker: raw G.711 for retunetype 0, decoded
									// PCM for retunetype 1.
									if(isreturnaudio && retunetype == 0){//音频回调--
										if(liveInfoListener!=null)
										liveInfoListener.onRecvAudioData(buff);
										continue;
									}
									// ret is used as the decoded length; A-law doubles the size,
									// so a 320-byte packet gives 640 PCM bytes, processed as four
									// 160-byte chunks below.
									int ret = MP4Util.decodeG711A(buff1, buff.length*2, buff, buff.length);//解码成buff1
									if(isreturnaudio && retunetype == 1){//音频回调--
										if(liveInfoListener!=null)
											liveInfoListener.onRecvAudioData(buff1);
										continue;
									}
									if (IpCamManager.isplaying){
										if(audioDecodeEnabled==true){
											int writelen = 0;
											int capturetime = 0;
											while(ret>=160){
												System.arraycopy(buff1,writelen*160,buff1_320,0,160);
												// Every played chunk is fed to capture as the
												// far-end reference for echo cancellation; only
												// voiced chunks (vad 1) set audioCaptureReady and
												// raise echoframe for the echo thread.
												if(EchoCancel.vad(buff1_320,160)==1){
													capturetime++;
													if(echoEnabled){
														EchoCancel.farNS(buff1_320, 160, buff1_ns, 1);//进行回声消除算法播放功能
														EchoCancel.capture(buff1_ns,160);
														base_AudioTrack.write(buff1_ns,0,buff1_ns.length);
														// The suppressed audio is copied back into buff1 so
														// the recorded copy below matches what was played.
														System.arraycopy(buff1_ns, 0, buff1, writelen*160, 160);
													}else{
														EchoCancel.capture(buff1_320,160);
														base_AudioTrack.write(buff1_320,0,buff1_320.length);
													}
													audioCaptureReady =true;
													echoframe++;
													Log.i("aaaa","noise--echoframe："+echoframe+"--capturetime:--"+capturetime);
												}else{
													if(echoEnabled){
														EchoCancel.farNS(buff1_320, 160, buff1_ns, 1);//进行回声消除算法播放功能
														EchoCancel.capture(buff1_ns,160);
														base_AudioTrack.write(buff1_ns,0,buff1_ns.length);
														System.arraycopy(buff1_ns, 0, buff1, writelen*160, 160);
													}else{
														base_AudioTrack.write(buff1_320,0,buff1_320.length);
													}
													Log.i("aaaa","jingyin--------echoframe："+echoframe+"--capturetime:--"+capturetime);
												}
												writelen++;
												ret-=160;
											}
										}else{
											if(echoEnabled){
												byte[] tempBuf = new byte[ret];
												EchoCancel.farNS(buff1, ret, tempBuf, 1);//进行回声消除算法播放功能
												base_AudioTrack.write(tempBuf,0,ret);
												System.arraycopy(tempBuf,0,buff1,0,ret);
											}else{
												base_AudioTrack.write(buff1,0,ret);
											}
										}
									}
									// Decoded PCM is queued as type 1 for the MP4 encode thread.
									if(mp4Initialized) {
										AudioFrame mp4 = new AudioFrame();
										mp4.data = Arrays.copyOfRange(buff1, 0, ret);
										mp4.type = 1;//音频类型
										pendingAudioFrames.offer(mp4);
									}
								}
								if(echoEnabled){
									int rett = EchoCancel.destroyFarNS();
									Log.i("aaaa", "destroyFarNS:"+rett);
								}
							}
						};
						audioThread.start();
						return;
					}
				}
				//停止音频
				audioCaptureReady = false;
				audioPlaying = false;
				if(audioQueue != null && audioQueue.size()>0){
					audioQueue.clear();
				}
			}
		}
	}


	/**
	 * Returns sessionInfo only when PPCS_Check succeeds, otherwise null; the result code stays in
	 * the static sessionCheckResult.
	 */
	public st_PPCS_Session getSessionInfo(){
		sessionCheckResult = PPCS_APIs.PPCS_Check(this.sessionHandle,sessionInfo);
		Log.i("jni","tany==============getM_SInfo:"+sessionCheckResult+"=================");
		if(sessionCheckResult==0 && sessionInfo != null){
			return sessionInfo;
		}
		return null;
	}


	/**
	 * Only the first call creates the encode thread, so isiframe and frameRateVideo come from that
	 * call; later calls just switch recordEnabled and the file path. Opening the encoder sets
	 * videoReady, the live video thread then sets mp4Initialized at the next I-frame, and from
	 * then on queued frames are encoded.
	 */
	public void startRecord(boolean state,String mp4file,int isiframe,int frameRateVideo){
		recordEnabled = state;
		recordFilePath = mp4file;

		Log.i("YYYY", "isRecoding = "+mp4Initialized+"-----file = "+recordFilePath);
		if(!mp4EncodeStarted && mp4EncodeThread==null) {
			mp4EncodeStarted = true;
			mp4EncodeThread = new Thread(new Runnable() {
				@Override
				public void run() {
					while (mp4EncodeStarted) {
						if (recordEnabled) {
							if (!mp4Initialized) {
								if(recordEnabled && !videoReady){
									if (MP4Util.initMp4Encoder(recordFilePath,isiframe, frameRateVideo,8000)==1) {
										videoReady = true;
										continue;
									}
									// A failed open reports onInitMp4Res(0) and is retried on the
									// next pass.
									videoReady = false;
									if (liveInfoListener != null) {
										liveInfoListener.onInitMp4Res(0);
									}
									continue;
								}
								try {
									Thread.sleep(100);
								} catch (Exception e) {
									e.printStackTrace();
								}
							} else {
								if (pendingAudioFrames.size() > 0) {
									AudioFrame mp4Frame = pendingAudioFrames.poll();
									if (mp4Frame != null) {
										byte[] tmp = mp4Frame.data;
										if (mp4Frame.type == 0) {
											// mp4video
											MP4Util.mp4VEncode(tmp, tmp.length, streamType);//MP4Util录像
										} else if (mp4Frame.type == 1) {
											// mp4audio
											int size = tmp.length;
											int parseNum = 0;
											// Audio goes to the encoder in pieces of at most 1024
											// bytes; e.g. 2560 bytes are encoded as 1024, 1024 and
											// 512.
											while (size > 1024) {
												byte[] subBuf = Arrays.copyOfRange(tmp, parseNum * 1024, parseNum * 1024 + 1024);
												MP4Util.mp4AEncode(subBuf, 1024, 8000);
												size -= 1024;
												parseNum++;
											}
											if (size > 0) {
												byte[] subBuf = Arrays.copyOfRange(tmp, parseNum * 1024, parseNum * 1024 + size);
												MP4Util.mp4AEncode(subBuf, size, 8000);
											}
										}
									}
								}
							}
						} else {
							// Turning recording off closes the encoder, and the next start must
							// open it and wait for an I-frame again.
							if (mp4Initialized) {
								videoReady = false;
								try {
									MP4Util.closeMp4Encoder();
									mp4Initialized = false;
								} catch (Exception e) {
								}
							}
							try {
								Thread.sleep(100);
							} catch (InterruptedException e1) {
							}
						}
					}
				}
			});
			mp4EncodeThread.start();
		}
	}

	/**
	 * Starting opens a RecordFileWriter on the file. The thread reads 4-byte
	 * DownloadRecFileStreamHead headers from channel 4: the file-header marker pair writes its
	 * block, flag 1 writes data, and flag 2 writes the last block, closes the file and reports
	 * completion. Other flags are ignored.
	 */
	public void startDownload(boolean isDown,String file){
		fileRecoding =  isDown;
		if(fileRecoding == true){
			downloadedCount = 0;
			downloadFilePath = file;
			recordWriter = new RecordFileWriter();//初始化录像工具
			recordWriter.open(downloadFilePath);
			outputFilePath = downloadFilePath;
			Log.i("aaaa","file = "+downloadFilePath+"----outFile = "+outputFilePath);
		}
		if((downloadStarted == false && downloadThread == null) || !downloadThread.isAlive()){
			downloadStarted = true;
			downloadThread = new Thread(new Runnable() {
				@Override
				public void run() {
					byte[] subBody = new byte[4];
					boolean headerFile = true;
					int[] size = new int[1];
					byte[] buf = new byte[frameBufferSize];

					while(downloadStarted){
						// Cancelling mid-download closes the writer and deletes the partial file,
						// then ends the thread.
						if(fileRecoding == false){
							if(downloadedCount == 0)
								downloadedCount = 1;
							if(recordWriter != null){
								recordWriter.close();
								recordWriter = null;
								File file = new File(outputFilePath);
								if(file.exists()){
									file.delete();
									Log.i("aaaa","未下载完成，删除不完整的文件");
								}
							}
							break;
						}
						if (sessionHandle < 0)
							continue;
						size[0] = 4;
						int ret = PPCS_APIs.PPCS_Read(sessionHandle, (byte) 4, buf, size, -1);

						if (ret != 0 || size[0] <= 0){
							continue;
						}
						System.arraycopy( buf, 0, subBody, 0, 4 );
						DownloadRecFileStreamHead record = new DownloadRecFileStreamHead(subBody);
						if(headerFile && record.sFileFlag == 115 && record.u32Flag == 102){
							if(record.u32Size>0){//接着获取文件头数据
								byte[] hvcc_buf = new byte[record.u32Size];
								int[] hvcc_size = new int[1];
								hvcc_size[0] = record.u32Size;
								ret = PPCS_APIs.PPCS_Read(sessionHandle, (byte) 4, hvcc_buf, hvcc_size, -1);
								if(ret == 0 && hvcc_size[0]>0){
									byte[] tmp = new byte[hvcc_size[0]];
									System.arraycopy( hvcc_buf, 0, tmp, 0, hvcc_size[0] );
									System.arraycopy(tmp, 0, new byte[16], 0, 16);
									recordWriter.write(tmp);//录像文件数据写入
									if(recordCallback!=null)
									recordCallback.onDownloadProgress(hvcc_size[0]);//录像文件数据写入
								}
							}
							// headerFile flips after each file-header block, so the marker pair is
							// treated as a header only on every other occurrence.
							headerFile = !headerFile;
							continue;
						}
						if (record.sFileFlag != 1 && record.sFileFlag != 2) {
							continue;
						}
						size[0] = record.u32Size;//获取数据的长度，继续读取
						// Sizes outside 0 to the buffer length are ignored.
						if (size[0] < 0 || size[0] > buf.length) {
							continue;
						}
						if(record.sFileFlag == 1){
							ret = PPCS_APIs.PPCS_Read(sessionHandle, (byte) 4, buf, size, -1);
							if (ret == 0 && size[0] > 0) {
								byte[] tmp = new byte[size[0]];
								System.arraycopy( buf, 0, tmp, 0, size[0] );
								recordWriter.write(tmp);//录像文件数据写入
								if(recordCallback!=null)
								recordCallback.onDownloadProgress(size[0]);//录像文件数据写入
							}
							continue;
						}
						//视频流结束
						ret = PPCS_APIs.PPCS_Read(sessionHandle, (byte) 4, buf, size, -1);
						if (ret == 0 && size[0] > 0) {
							byte[] tmp = new byte[size[0]];
							System.arraycopy( buf, 0, tmp, 0, size[0] );
							recordWriter.write(tmp);//录像文件数据写入
							if(recordCallback!=null)
							recordCallback.onDownloadProgress(size[0]);//录像文件数据写入
						}
						recordWriter.close();//录像文件关闭
						recordWriter = null;
						fileRecoding =false;
						downloadStarted =false;
						if(recordCallback!=null){
							recordCallback.onDownloadFinish(0,outputFilePath);//录像文件数据写入结束
						}
						break;
					}
					Log.i("aaaa","downloadRecode end");
				}
			});
			downloadThread.start();
		}
	}

	/**
	 * Returns null for null or empty input; each byte becomes two lowercase hex digits and a
	 * space, e.g. {0x0A, 0xFF} gives "0a ff ".
	 */
	public static String bytesToHex(byte[] bytes) {
		String result = "";
		if(bytes==null || bytes.length <=0){
			return null;
		}
		for (int i = 0; i < bytes.length; i++) {
			String hexString = Integer.toHexString(bytes[i] & 0xFF);
			if (hexString.length() < 2) {
				result += 0;
			}
			result += hexString + " ";
		}
		return result;
	}

	public void setLiveInfoListener(RealLiveInfoInterface listener){
		this.liveInfoListener = listener;
	}
	public void setDataListener(PlayRecodeInterFace listener){
		this.dataListener = listener;
	}

	public void setRecordCallback(DownloadRecodeInterFace recordCallback) {
		this.recordCallback = recordCallback;
	}

	public void setNotifyCallback(P2pNotifyInterFace notifyCallback) {
		this.notifyCallback = notifyCallback;
	}

	/**
	 * Least significant byte first, e.g. 320 becomes {0x40, 0x01, 0x00, 0x00}.
	 */
	public final byte[] encodeIntLittleEndian(int value) {
		return new byte[] { (byte) value, (byte) (value >>> 8),
				(byte) (value >>> 16), (byte) (value >>> 24) };
	}
}
