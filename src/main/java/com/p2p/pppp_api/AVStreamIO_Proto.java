/*
 * Encodes outgoing device control requests and decodes their replies as fixed-layout little-endian
 * byte records. Most nested classes pair a static newReq with an instance half. newReq allocates a
 * zeroed buffer and writes a four-byte command code, a four-byte channel or context value, then
 * one-byte parameters or fixed-width strings. The instance half's wrap views a received byte
 * array, and its getters read fields at fixed byte offsets. The outer class holds the command
 * codes that newReq writes, shared media constants, and the private getBytes and getString helpers
 * that pad strings into fixed-width slots and read them back. On every parser, wrap has to run
 * before any getter, and many getters move the wrapped buffer's position, so reads on one instance
 * share that position.
 */
package com.p2p.pppp_api;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Calendar;

/*
 * 本类通讯协议实现主要用于序列化数据传输，反序列化数据处理等操作
 */

public class AVStreamIO_Proto {

/***************************结构说明***************************/
	
	// 本结构数据与IOTYPE绑定使用，既可以作为发送结构数据于远程主机，也可以接收远程主机传送的IOTYPE类型所绑定的回应数据结构
	
/**************************************************************/
	
	/**
	 *  protocols:
	 *  (IOTYPE_USER_IPCAM_DEVICEINFO_REQ & IOTYPE_USER_IPCAM_DEVICEINFO_RESP)
	 */
	
	// 描述：返回设备信息
	public static class DeviceInfoResp {
		// 现存
		public static final int FREE = 44;
		// 总共
		public static final int TOTAL = 40;
		// 设备版本
		public static final int VER = 32;
		// 设备通道
		public static final int CH = 36;
		// 设备厂商
		public static final int VENDER = 16;
		// 设备型号
		public static final int MODEL = 0;

		/**
		 * Set only by wrap; until then it is null and every getter throws NullPointerException.
		 */
		private ByteBuffer _buf;
		
		/**
		 * ByteBuffer.wrap shares the given array rather than copying it, so later changes to data
		 * show through the getters; little-endian order is needed for the int reads at TOTAL and
		 * FREE.
		 */
		public void wrap(byte[] data) {
			_buf = ByteBuffer.wrap(data);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
		}
		
		/**
		 * Reads the 16 bytes at offset 0 through getString, so zero padding after the model text
		 * is trimmed away.
		 */
		public String getModel() {
			return getString(_buf, MODEL, 16);
		}
		
		public String getVender() {
			return getString(_buf, VENDER, 16);
		}
		
		/**
		 * The version is read as 4 bytes of text at offset 32, not as a number, so it ends where
		 * CH begins at 36.
		 */
		public String getVer() {
			return getString(_buf, VER, 4);
		}
		
		/**
		 * Absolute read of bytes 40..43 that leaves the position alone; little-endian bytes 00 10
		 * 00 00 give 4096.
		 */
		public int getTotal() {
			return _buf.getInt(TOTAL);
		}
		
		/**
		 * Reads bytes 44..47, so the wrapped array must hold at least 48 bytes or this throws
		 * IndexOutOfBoundsException.
		 */
		public int getFree() {
			return _buf.getInt(FREE);
		}
	}
	
	// protocols:
	// (IOTYPE_USER_IPCAM_SET_RECORD_REQ & IOTYPE_USER_IPCAM_SET_RECORD_RESP)
	// 描述：	设置录像模式
	// 长度：	12
	public static class SetRecord {
		// 录像关闭
		public static final int REC_OFF = 0;
		// 全天录像
		public static final int REC_FULLTIME = 1;
		// 报警录像
		public static final int REC_ALARM = 2;
		// 手动录像
		public static final int REC_MANUAL = 3;

		/**
		 * Matches the 12 bytes newReq allocates: command code, channel, two parameter bytes and
		 * two zero bytes.
		 */
		public static final int reqLen = 12;
		/**
		 * Response offsets: the result code is byte 0 and the channel is byte 1.
		 */
		public static final int RET = 0;
		public static final int CH = 1;
		
		/**
		 * Layout is bytes 0..3 command code, 4..7 channel, byte 8 rec, byte 9 mode, 10..11 zero.
		 * Each byte value keeps only its low 8 bits, so rec 257 is sent as 1. The buffer comes
		 * back with position 10, not rewound.
		 */
		public static ByteBuffer newReq(int channel, int rec, int mode) {
			ByteBuffer _buf = ByteBuffer.allocate(12);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
			_buf.putInt(AVStreamIO_Proto.IOCTRL_IPC_SETRECORD);
			_buf.putInt(channel);
			_buf.put((byte) (rec & 0xFF));
			_buf.put((byte) (mode & 0xFF));
			return _buf;
		}
		
		private ByteBuffer _buf;
		
		public void wrap(byte[] data) {
			_buf = ByteBuffer.wrap(data);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
		}
		
		/**
		 * Sets the position to RET and then does a relative get, leaving the position at 1. The
		 * 0xFF mask makes the result 0..255, so a byte 0xFF yields 255 rather than -1.
		 */
		public int getRet() {
			_buf.position(RET);
			return _buf.get() & 0xFF;
		}
		
		public int getCh() {
			_buf.position(CH);
			return _buf.get() & 0xFF;
		}
	}

	// protocols:
	// (IOTYPE_USER_IPCAM_GET_RECORD_REQ & IOTYPE_USER_IPCAM_GET_RECORD_RESP)
	// 描述：	获取录像模式
	// 长度：	12
	public static class GetRecord {
		// 录像关闭
		public static final int REC_OFF = 0;
		// 全天录像
		public static final int REC_FULLTIME = 1;
		// 报警录像
		public static final int REC_ALARM = 2;
		// 手动录像
		public static final int REC_MANUAL = 3;

		public static final int reqLen = 12;
		public static final int RET = 0;
		// 录像模式
		public static final int TYPE = 2;
		public static final int CH = 1;

		/**
		 * Writes the command code and channel, then type at byte 8; bytes 9..11 stay zero and the
		 * position is left at 9.
		 */
		public static ByteBuffer newReq(int channel, int type) {
			ByteBuffer _buf = ByteBuffer.allocate(12);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
			_buf.putInt(AVStreamIO_Proto.IOCTRL_IPC_GETRECORD);
			_buf.putInt(channel);
			_buf.put((byte) (type & 0xFF));
			return _buf;
		}

		private ByteBuffer _buf;

		public void wrap(byte[] data) {
			_buf = ByteBuffer.wrap(data);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
		}

		public int getRet() {
			_buf.position(RET);
			return _buf.get() & 0xFF;
		}

		/**
		 * The recording mode sits at byte 2 of the reply, after the result and channel bytes.
		 */
		public int getType() {
			_buf.position(TYPE);
			return _buf.get() & 0xFF;
		}
		
		public int getCh() {
			_buf.position(CH);
			return _buf.get() & 0xFF;
		}
	}

	/**
	 * protocols:
	 * (IOTYPE_USER_IPCAM_GETEVENT_PARAM_REQ & IOTYPE_USER_IPCAM_GETEVENT_PARAM_RESP)
	 * (IOTYPE_USER_IPCAM_GETLOG_REQ & IOTYPE_USER_IPCAM_GETLOG_RESP)
	 * 描述：	获取IPC端维护的事件列表
	 * 		需要发送一个周期的时间
	 * 长度：	> 28
	 */

    public class EVENT_TIME {
        /**
         * EVENT_TIME is a non-static inner class, so creating one needs an enclosing
         * AVStreamIO_Proto instance.
         */
        public short _year;
        public byte _month;
        public byte _day;
        public byte _hour;
        public byte _min;
        public byte _sec;
        public byte _rec;

        /**
         * No order is set on this buffer, so _year goes into bytes 0..1 in ByteBuffer's default
         * big-endian order. Month, day, hour, minute and second fill bytes 2..6, byte 7 stays
         * zero, _rec is not written, and the position is left at 7.
         */
        private ByteBuffer getByteBuffer() {
            ByteBuffer event_buf = ByteBuffer.allocateDirect(8);
            event_buf.putShort(_year);
            event_buf.put(_month);
            event_buf.put(_day);
            event_buf.put(_hour);
            event_buf.put(_min);
            event_buf.put(_sec);
            return event_buf;
        }

        public Calendar getTime() {
            return null;
        }
    }

    /**
     * Byte offsets inside one event record: type at 0, a time field from 1, duration from 9. The
     * 8-byte gap from TIME to DURATION equals the size of EVENT_TIME's buffer.
     */
    public static class Event {

        public static final int DURATION = 9;
        public static final int TIME = 1;
        public static final int TYPE = 0;
    }

	/**
	 * Event type codes: the low values report a condition starting, 17..19 the matching condition
	 * passing, 32 and 33 device faults, and 255 asks for every type.
	 */
	public static class GetEvents {
		
		// 事件种类
		
		// 动态侦测
		public static final int EVENT_MOTIONDECT = 1;
		// 视频丢失
		public static final int EVENT_VIDEOLOST = 2;
		// IO报警
		public static final int EVENT_IOALARM = 3;
		// 计划表触发
		public static final int EVENT_SCHEDULE = 4;		
		// 动态侦测通过
		public static final int EVENT_MOTIONPASS = 17;
		// 视频恢复
		public static final int EVENT_VIDEORESUME = 18;
		// IO报警通过
		public static final int EVENT_IOALARMPASS = 19;
		// SD卡错误
		public static final int EVENT_SDFAULT = 32;
		// 重启
		public static final int EVENT_REBOOT  = 33;
		// 所有
		public static final int EVENT_ALL = 255;
		
		/**
		 * Response offsets: ret byte 0, channel byte 1, then the 16-bit values at TOTAL, INDEX and CNT,
		 * with event records starting at byte 8.
		 */
		public static final int reqLen = 28;
		public static final int RET = 0;
		public static final int CH = 1;
		public static final int TOTAL = 2;
		public static final int INDEX = 4;
		public static final int CNT = 6;
		public static final int EVENTS = 8;
		
		public static ByteBuffer newReq(int ch, int eventType, int index, EVENT_TIME startTime, EVENT_TIME endTime) {
			return null;
		}
		
		private ByteBuffer _buf;
		
		public void wrap(byte[] data) {
			_buf = ByteBuffer.wrap(data);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
		}
		
		public int getRet() {
			_buf.position(RET);
			return _buf.get() & 0xFF;
		}
		
		public int getCh() {
			_buf.position(CH);
			return _buf.get() & 0xFF;
		}
		
		/**
		 * Absolute little-endian short read masked with 0xFFFF, so the count stays unsigned: bytes
		 * FF FF give 65535, not -1.
		 */
		public int getTotal() {
			return _buf.getShort(TOTAL) & 0xFFFF;
		}
		
		public int getIndex() {
			return _buf.getShort(INDEX) & 0xFFFF;
		}
		
		public int getCnt() {
			return _buf.getShort(CNT) & 0xFFFF;
		}
		
		public int getEvent(int idx) {
			return 0;
		}
		
	}
	
	// protocols:
	// (IOTYPE_USER_IPCAM_PTZ_COMMAND & 无)
	// 描述：	云台控制
	// 长度：	12
	public static class PTZ {
		// 云台停止
		public static final int PTZ_STOP = 0;
		// 云台上转
		public static final int PTZ_UP = 1;
		// 云台下转
		public static final int PTZ_DOWN = 2;
		// 云台左转
		public static final int PTZ_LEFT = 3;
		// 云台右转
		public static final int PTZ_RIGHT = 4;
		// 云台左上转
		public static final int PTZ_LEFT_UP = 5;
		// 云台左下转
		public static final int PTZ_LEFT_DOWN = 6;
		// 云台右上转
		public static final int PTZ_RIGHT_UP = 7;
		// 云台右下转
		public static final int PTZ_RIGHT_DOWN = 8;
		// 云台自动转动，即可以巡航或者读取之前设定的点
		public static final int PTZ_AUTO = 9;
		// 设定巡航点
		public static final int PTZ_SET_POINT = 10;
		// 清除巡航点
		public static final int PTZ_CLEAR_POINT = 11;
		// 到达巡航点
		public static final int PTZ_GOTO_POINT = 12;
		
		public static final int reqLen = 12;
		
		/**
		 * ctx fills bytes 4..7 where other requests put the channel. cmd, speed and point take
		 * bytes 8, 9 and 10, byte 11 stays zero, and the position is left at 11.
		 */
		public static ByteBuffer newReq(int ctx, int cmd, int speed, int point) {
			ByteBuffer _buf = ByteBuffer.allocate(12);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
			_buf.putInt(AVStreamIO_Proto.IOCTRL_IPC_PTZ);
			_buf.putInt(ctx);
			_buf.put((byte) (cmd & 0xFF));
			_buf.put((byte) (speed & 0xFF));
			_buf.put((byte) (point & 0xFF));
			return _buf;
		}

	}

	// protocols:
	// (IOTYPE_USER_IPCAM_SETSTREAMCTRL_REQ & IOTYPE_USER_IPCAM_SETSTREAMCTRL_RESP)
	// 描述：	设置视频流质量
	// 长度：	12
	// 说明：	此功能在命令控制视频流启停和从新设置时长时使用
	//      channel 正常为准备数据，0
	//      quality 视频流质量
	public static class SetStreamCtrl {
		public static final int reqLen = 12;
		public static final int RET = 0;
		public static final int CH = 1;
		
		/**
		 * mediaType goes into byte 8 and quality into byte 9, each cut to its low 8 bits; bytes
		 * 10..11 stay zero.
		 */
		public static ByteBuffer newReq(int channelIndex, int mediaType, int quality) {
			ByteBuffer _buf = ByteBuffer.allocate(12);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
			_buf.putInt(AVStreamIO_Proto.IOCTRL_IPC_SETSTREAMCTRL);
			_buf.putInt(channelIndex);
			_buf.put((byte) (mediaType & 0xFF));
			_buf.put((byte) (quality & 0xFF));
			return _buf;
		}

		public void wrap(byte[] data) {
			_buf = ByteBuffer.wrap(data);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
		}
		
		private ByteBuffer _buf;
		
		public int getRet() {
			_buf.position(RET);
			return _buf.get() & 0xFF;
		}

		public int getCh() {
			_buf.position(CH);
			return _buf.get() & 0xFF;
		}
	}

	// protocols:
	// (IOTYPE_USER_IPCAM_GETSTREAMCTRL_REQ & IOTYPE_USER_IPCAM_GETSTREAMCTRL_RESP)
	// 描述：	获取视频流质量
	// 长度：	12
	// 说明：	此功能在命令控制视频流启停和从新设置时长时使用
	//      channel 正常为准备数据，0
	public static class GetStreamCtrl {
		public static final int reqLen = 12;
		public static final int RET = 0;
		public static final int CH = 1;
		public static final int QTY = 2;
		
		/**
		 * Only mediaType follows the header, at byte 8; the quality comes back in the reply at
		 * QTY.
		 */
		public static ByteBuffer newReq(int ch, int mediaType) {
			ByteBuffer _buf = ByteBuffer.allocate(12);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
			_buf.putInt(AVStreamIO_Proto.IOCTRL_IPC_GETSTREAMCTRL);
			_buf.putInt(ch);
			_buf.put((byte) (mediaType & 0xFF));
			return _buf;
		}

		public void wrap(byte[] data) {
			_buf = ByteBuffer.wrap(data);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
		}
		
		private ByteBuffer _buf;
		
		public int getRet() {
			_buf.position(RET);
			return _buf.get() & 0xFF;
		}

		
		public int getCh() {
			_buf.position(CH);
			return _buf.get() & 0xFF;
		}
		
		/**
		 * The current quality is byte 2 of the reply, read unsigned as 0..255.
		 */
		public int getQty() {
			_buf.position(QTY);
			return _buf.get() & 0xFF;
		}
	}
	
	// protocols:
	// (IOTYPE_DEV_LOGIN_REQ & IOTYPE_DEV_LOGIN_RESP)
	// 描述：	获取token
	// 长度:	84
	public static class Login {
		/**
		 * TOKEN is byte 1, so the four-byte token spans bytes 1..4, right after the result byte.
		 */
		public static final int reqLen = 84;
		public static final int RET = 0;
		public static final int TOKEN = 1;
		
		public static ByteBuffer newReq(String user, String passwd) {
			return null;
		}

		private ByteBuffer _buf;
		
		public void wrap(byte[] data) {
			_buf = ByteBuffer.wrap(data);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
		}
		
		public int getRet() {
			_buf.position(RET);
			return _buf.get() & 0xFF;
		}
		
		/**
		 * Reads bytes 1..4 as a little-endian int and leaves the position at 5, so the reply must
		 * be at least 5 bytes; bytes 01 00 00 00 there give 1.
		 */
		public int getToken() {
			_buf.position(TOKEN);
			return _buf.getInt();
		}
	}

	// 描述：	通用请求，仅包含IO类型和通道
	// 长度：	8
	public static class Common {
		public static final int reqLen = 8;
		public static final int RET = 0;
		
		/**
		 * Header-only request for commands that carry no parameters, such as
		 * IOCTRL_TYPE_VIDEO_START. All 8 bytes are written, so position equals limit and
		 * remaining() is 0 until the caller rewinds it.
		 */
		public static ByteBuffer newReq(int ioType, int ch) {
			ByteBuffer _buf = ByteBuffer.allocate(8);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
			_buf.putInt(ioType);
			_buf.putInt(ch);
			return _buf;
		}

		private ByteBuffer _buf;
		
		public void wrap(byte[] data) {
			_buf = ByteBuffer.wrap(data);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
		}
		
		public int getRet() {
			_buf.position(RET);
			return _buf.get() & 0xFF;
		}
	}

	// protocols:
	// (IOTYPE_USER_IPCAM_GETENV_REQ & IOTYPE_USER_IPCAM_GETENV_RESP)
	// 描述：	获取当前的摄像环境模式
	// 长度：	12

	public static class GetEnv {
		/**
		 * Environment codes: 0 and 1 select 50 Hz or 60 Hz lighting, 2 outdoor and 3 night, as
		 * listed beside IOCTRL_IPC_SETENV.
		 */
		public static final int ENV_50HZ = 0; 
		public static final int ENV_60HZ = 1;
		public static final int ENV_OUTDOOR = 2;
		public static final int ENV_NIGHT = 3;
		
		public static final int reqLen = 12;
		public static final int RET = 0;
		public static final int CH = 1;
		public static final int MODE = 2;
		
		/**
		 * IOCTRL_IPC_GETENV is the outer class's static constant, reachable unqualified from this
		 * nested class. envType goes into byte 8.
		 */
		public static ByteBuffer newReq(int channel, int envType) {
			ByteBuffer _buf = ByteBuffer.allocate(12);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
			_buf.putInt(IOCTRL_IPC_GETENV);
			_buf.putInt(channel);
			_buf.put((byte) (envType & 0xFF));
			return _buf;
		}
		
		private ByteBuffer _buf;
		
		public void wrap(byte[] data) {
			_buf = ByteBuffer.wrap(data);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
		}
		
		public int getRet() {
			_buf.position(RET);
			return _buf.get() & 0xFF;
		}

		public int getCh() {
			_buf.position(CH);
			return _buf.get() & 0xFF;
		}

		public int getMode() {
			_buf.position(MODE);
			return _buf.get() & 0xFF;
			
		}
	}

	// protocols:
	// (IOTYPE_USER_IPCAM_SETENV_REQ & IOTYPE_USER_IPCAM_SETENV_RESP)
	// 描述：	设置当前的摄像环境模式
	// 长度：	12
	public static class SetEnv {
		public static final int ENV_50HZ = 0; 
		public static final int ENV_60HZ = 1;
		public static final int ENV_OUTDOOR = 2;
		public static final int ENV_NIGHT = 3;
		
		public static final int reqLen = 12;
		public static final int RET = 0;
		public static final int CH = 1;
		
		/**
		 * envtype takes byte 8 and mode byte 9 after the command code and channel; bytes 10..11
		 * stay zero.
		 */
		public static ByteBuffer newReq(int channel, int envtype, int mode) {
			ByteBuffer _buf = ByteBuffer.allocate(12);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
			_buf.putInt(IOCTRL_IPC_SETENV);
			_buf.putInt(channel);
			_buf.put((byte) (envtype & 0xFF));
			_buf.put((byte) (mode & 0xFF));
			return _buf;
		}

		private ByteBuffer _buf;
		
		public void wrap(byte[] data) {
			_buf = ByteBuffer.wrap(data);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
		}
		
		public int getRet() {
			_buf.position(RET);
			return _buf.get() & 0xFF;
		}

		public int getCh() {
			_buf.position(CH);
			return _buf.get() & 0xFF;
		}
	}

	// protocols:
	// (IOTYPE_USER_IPCAM_GET_MOTION_REQ & IOTYPE_USER_IPCAM_GET_MOTION_RESP)
	// 描述：	获取侦测模式
	// 长度：	12
	public static class GetMotion {
		// 关闭
		public static final int MOTION_OFF = 0;
		// 低
		public static final int MOTION_LOW = 1;
		// 中
		public static final int MOTION_MID = 2;
		// 高
		public static final int MOTION_HIGH = 3;

		public static final int reqLen = 12;
		public static final int RET = 0;
		public static final int CH = 1;
		public static final int TYPE = 2;
		
		/**
		 * recordType is written as the single parameter byte at offset 8.
		 */
		public static ByteBuffer newReq(int channel, int recordType) {
			ByteBuffer _buf = ByteBuffer.allocate(12);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
			_buf.putInt(AVStreamIO_Proto.IOCTRL_IPC_GETMOTION);
			_buf.putInt(channel);
			_buf.put((byte) (recordType & 0xFF));
			return _buf;
		}

		private ByteBuffer _buf;
		
		public void wrap(byte[] data) {
			_buf = ByteBuffer.wrap(data);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
		}

		public int getRet() {
			_buf.position(RET);
			return _buf.get() & 0xFF;
		}

		public int getType() {
			_buf.position(TYPE);
			return _buf.get() & 0xFF;
		}
		
		public int getCh() {
			_buf.position(CH);
			return _buf.get() & 0xFF;
		}
	}
	
	// protocols:
	// (IOTYPE_USER_IPCAM_SET_MOTION_REQ & IOTYPE_USER_IPCAM_SET_MOTION_RESP)
	// 描述：	设置侦测模式
	// 长度：	12
	public static class SetMotion {
		// 关闭
		public static final int MOTION_OFF = 0;
		// 低
		public static final int MOTION_LOW = 1;
		// 中
		public static final int MOTION_MID = 2;
		// 高
		public static final int MOTION_HIGH = 3;

		public static final int reqLen = 12;
		public static final int RET = 0;
		public static final int CH = 1;
		
		/**
		 * motionType fills byte 8 and sensitivity byte 9; a sensitivity such as MOTION_HIGH (3) is
		 * sent unchanged because it fits in 8 bits.
		 */
		public static ByteBuffer newReq(int channel, int motionType, int sensitivity) {
			ByteBuffer _buf = ByteBuffer.allocate(12);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
			_buf.putInt(AVStreamIO_Proto.IOCTRL_IPC_SETMOTION);
			_buf.putInt(channel);
			_buf.put((byte) (motionType & 0xFF));
			_buf.put((byte) (sensitivity & 0xFF));
			return _buf;
		}

		private ByteBuffer _buf;
		
		public void wrap(byte[] data) {
			_buf = ByteBuffer.wrap(data);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
		}
		
		public int getRet() {
			_buf.position(RET);
			return _buf.get() & 0xFF;
		}

		public int getCh() {
			_buf.position(CH);
			return _buf.get() & 0xFF;
		}
	}
	
	// protocols:
	// (IOTYPE_USER_IPCAM_GET_FLIP_REQ & IOTYPE_USER_IPCAM_GET_FLIP_RESP)
	// 描述：	获取图像翻转，即上下翻转和翻转镜像
	// 长度：	12
	public static class GetFlip {
		// 关闭图像翻转和镜像
		public static final int FLIP_OFF = 0;
		// 打开图像翻转
		public static final int FLIP_ON = 1;
		// 打开图像镜像
		public static final int MIRROR_ON = 2;
		// 打开图像翻转并镜像
		public static final int FLIP_MIRROR = 3;

		public static final int reqLen = 12;
		public static final int RET = 0;
		public static final int CH = 1;
		public static final int MODE = 2;
		
		/**
		 * flipType is the single parameter byte at offset 8; the reply's MODE byte at offset 2
		 * carries one of the FLIP constants.
		 */
		public static ByteBuffer newReq(int channel, int flipType) {
			ByteBuffer _buf = ByteBuffer.allocate(12);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
			_buf.putInt(AVStreamIO_Proto.IOCTRL_IPC_GETFLIP);
			_buf.putInt(channel);
			_buf.put((byte) (flipType & 0xFF));
			return _buf;
		}
		
		private ByteBuffer _buf;
		
		public void wrap(byte[] data) {
			_buf = ByteBuffer.wrap(data);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
		}

		public int getRet() {
			_buf.position(RET);
			return _buf.get() & 0xFF;
		}

		public int getCh() {
			_buf.position(CH);
			return _buf.get() & 0xFF;
		}
		
		public int getMode() {
			_buf.position(MODE);
			return _buf.get() & 0xFF;
		}
		
	}
	
	// protocols:
	// (IOTYPE_USER_IPCAM_SET_FLIP_REQ & IOTYPE_USER_IPCAM_SET_FLIP_RESP)
	// 描述：	设置图像翻转，即上下翻转和翻转镜像
	// 长度：	12
	public static class SetFlip {
		// 关闭图像翻转和镜像
		public static final int FLIP_OFF = 0;
		// 打开图像翻转
		public static final int FLIP_ON = 1;
		// 打开图像镜像
		public static final int MIRROR_ON = 2;
		// 打开图像翻转并镜像
		public static final int FLIP_MIRROR = 3;

		public static final int reqLen = 12;
		public static final int RET = 0;
		public static final int CH = 1;
		
		/**
		 * flipType goes into byte 8 and mode into byte 9, each cut to its low 8 bits.
		 */
		public static ByteBuffer newReq(int channel, int flipType, int mode) {
			ByteBuffer _buf = ByteBuffer.allocate(12);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
			_buf.putInt(AVStreamIO_Proto.IOCTRL_IPC_SETFLIP);
			_buf.putInt(channel);
			_buf.put((byte) (flipType & 0xFF));
			_buf.put((byte) (mode & 0xFF));
			return _buf;
		}
		
		private ByteBuffer _buf;
		
		public void wrap(byte[] data) {
			_buf = ByteBuffer.wrap(data);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
		}
		
		public int getRet() {
			_buf.position(RET);
			return _buf.get() & 0xFF;
		}

		public int getCh() {
			_buf.position(CH);
			return _buf.get() & 0xFF;
		}
	}
	
	// protocols:
	// (IOTYPE_USER_IPCAM_CLOUD_SRV_STARTLINK_REQ & IOTYPE_USER_IPCAM_CLOUD_SRV_STARTLINK_RESP)
	// 描述：	开启网盘存储
	// 长度：	332
	public static class CloudStore {
		public static final int TYPE_UNLINK = 0;
		public static final int TYPE_DROPBOX = 1;
		public static final int TYPE_JD = 2;
		public static final int TYPE_BAIDU = 3;

		// 用户分配的唯一标识
		public static final int UDID = 64;
		// 应用程序ID
		public static final int APPKEY = 64;
		// 应用程序密钥
		public static final int APPSEC = 64;
		// 访问程序令牌
		public static final int ACCTOKEN = 64;
		// 访问程序密钥
		public static final int ACCSEC = 64;
		
		/**
		 * 4 command bytes + 4 channel bytes + 1 type byte + 5 × 64 string bytes = 329, so the last
		 * 3 of the 332 bytes stay zero.
		 */
		public static final int reqLen = 332;
		public static final int RET = 0;
		// 网盘服务器类型
		public static final int LINKTYPE = 1;
		
		/**
		 * Each string is written into its own zero-padded 64-byte slot in this order: uuid,
		 * appKey, appSec, accessToken, accessSec. A null string leaves 64 zeros, and one longer
		 * than 64 bytes is cut to its first 64.
		 */
		public static ByteBuffer newReq(int ch, int serverType, String uuid, String appKey, String appSec, String accessToken, String accessSec) {
			ByteBuffer _buf = ByteBuffer.allocate(332);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
			_buf.putInt(AVStreamIO_Proto.IOCTRL_IPC_CLOUD_STORE);
			_buf.putInt(ch);
			_buf.put((byte) (serverType & 0xFF));
			_buf.put(getBytes(uuid, UDID));
			_buf.put(getBytes(appKey, APPKEY));
			_buf.put(getBytes(appSec, APPSEC));
			_buf.put(getBytes(accessToken, ACCTOKEN));
			_buf.put(getBytes(accessSec, ACCSEC));
			return _buf;
		}

		private ByteBuffer _buf;
		
		public void wrap(byte[] data) {
			_buf = ByteBuffer.wrap(data);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
		}
		
		/**
		 * Uses an absolute get, so unlike getLinkType it leaves the buffer's position unchanged.
		 */
		public int getRet() {
			return _buf.get(RET) & 0xFF;
		}
		
		public int getLinkType() {
			_buf.position(LINKTYPE);
			return _buf.get() & 0xFF;
		}
	}

	// protocols:
	// (IOTYPE_USER_IPCAM_MAGIC_ZOOM_REQ & IOTYPE_USER_IPCAM_MAGIC_ZOOM_RESP)
	// 描述：	魔术变焦
	// 长度：	20
	public static class MagicZoom {
		/**
		 * Declared request size is 20 bytes; the reply puts the result at byte 0 and the channel
		 * at byte 1.
		 */
		public static final int reqLen = 20;
		public static final int RET = 0;
		public static final int CH = 1;
		
		public static ByteBuffer newReq(int ch, int mode,
				int zoomX, int zoomY, int zoomWidth, int zoomHeight) {
			return null;
		}
		
		private ByteBuffer _buf;
		
		public void wrap(byte[] data) {
			_buf = ByteBuffer.wrap(data);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
		}
		
		public int getRet() {
			_buf.position(RET);
			return _buf.get() & 0xFF;
		}

		public int getCh() {
			_buf.position(CH);
			return _buf.get() & 0xFF;
		}
	}
	
	// protocols:
	// (IOTYPE_USER_IPCAM_GET_WIFI_LIST & IOTYPE_USER_IPCAM_GET_WIFI_LIST_RESP)
	// 描述：	获取设备WIFI信息
	// 长度：	36
	public static class GetIPCWifiList {
		// 采用模式
		// 自组网络：在这种网络下，所有无线客户端计算机直接彼此连接，而为提供普通Internet服务的无线SOHO路由系统的网络模式（如从无线计算机共享访问一台宽带调制解调器）通常称作“基础结构模式”
		public static final int MODE_ADHOC = 0;
		/**
		 * MODE byte values: 0 for ad hoc, 1 for managed.
		 */
		public static final int MODE_MANAGED = 1;

		// 加密方式
		public static final int ENC_INVALID = 0;
		/**
		 * Encryption type codes carried in each record's ENCTYPE byte; 0 marks an invalid entry.
		 */
		public static final int ENC_NONE = 1;
		public static final int ENC_WEP = 2;
		public static final int ENC_WPA_TKIP = 3;
		public static final int ENC_WPA_AES = 4;
		public static final int ENC_WPA2_TKIP = 5;
		public static final int ENC_WPA2_AES = 6;
		public static final int ENC_WPA_PSK_TKIP = 7;
		public static final int ENC_WPA_PSK_AES = 8;
		public static final int ENC_WPA2_PSK_TKIP = 9;
		public static final int ENC_WPA2_PSK_AES = 10;
		
		/**
		 * Size of one access-point record: SSID spans bytes 0..31, then MODE, ENCTYPE, SIGNAL and
		 * STATUS take one byte each at 32..35, for 36 in all.
		 */
		public static final int SIZE = 36;
		/**
		 * Records start at byte 8, after the header shorts TOTAL (0), INDEX (2), CNT (4) and RESE
		 * (6) fill bytes 0..7.
		 */
		public static final int WifiApBegin = 8;

		public static final int reqLen = 8;
		public static final int TOTAL = 0;
		public static final int INDEX = 2;
		public static final int RESE = 6;
		public static final int CNT = 4;
		public static final int SSID = 0;
		public static final int MODE = 32;
		public static final int ENCTYPE = 33;
		public static final int SIGNAL = 34;
		public static final int STATUS = 35;
		
		/**
		 * Builds the same 8-byte header as Common.newReq: the caller-chosen ioType, then ch.
		 */
		public static ByteBuffer newReq(int ioType, int ch) {
			ByteBuffer _buf = ByteBuffer.allocate(8);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
			_buf.putInt(ioType);
			_buf.putInt(ch);
			return _buf;
		}
		
		private ByteBuffer _buf;
		
		public void wrap(byte[] data) {
			_buf = ByteBuffer.wrap(data);
			_buf.order(ByteOrder.LITTLE_ENDIAN);
		}
		
		/**
		 * getShort is not masked here, so header values above 32767 come back negative: bytes FF
		 * FF give -1.
		 */
		public int getTotal() {
			return _buf.getShort(TOTAL);
		}
		
		public int getIdx() {
			return _buf.getShort(INDEX);
		}
		
		public int getCnt() {
			return _buf.getShort(CNT);
		}
		
		// 以下动态获取
		public String getSSID(int wifiDev) {
			return null;
		}
		
		public int getMode(int wifiDev) {
			return 0;
		}
		
		public int getEncType(int wifiDev) {
			return 0;
		}
		
		public int getSignal(int wifiDev) {
			return 0;
		}
		
		public int getStatus(int wifiDev) {
			return 0;
		}
	}
	
/*******************************************************************************/
	
	// common object type Audio/Video/Jpeg
	public static final int SIO_TYPE_UNKN = 0;
	/**
	 * Object type codes for the units exchanged: video, audio or an I/O control message.
	 */
	public static final int SIO_TYPE_VIDEO	= 1;
	public static final int SIO_TYPE_AUDIO	= 2;
	public static final int SIO_TYPE_IOCTRL	= 3;
	
	// frame type
	public static final int VFRAME_FLAG_I	= 0;
	public static final int VFRAME_FLAG_P	= 1;
	public static final int VFRAME_FLAG_B	= 2;
	
	public static final int CODECID_UNKN 	= 0;
	// video type
	public static final int CODECID_V_MJPEG = 1;
	public static final int CODECID_V_MPEG4 = 2;
	public static final int CODECID_V_H264 = 3;
	// audio type
	public static final int CODECID_A_PCM = 1279;
	public static final int CODECID_A_G711_U = 1280;
	public static final int CODECID_A_G711_A = 1281;
	// audio bits
	public static final int ADATABITS_8 = 0;
	public static final int ADATABITS_16 = 1;
	// audio channel
	public static final int ACHANNEL_MONO = 0;
	public static final int ACHANNEL_STERO = 1;
	// audio samplerate
	public static final int ASAMPLE_RATE_8K = 0;
	public static final int ASAMPLE_RATE_11K = 1;
	public static final int ASAMPLE_RATE_12K = 2;
	public static final int ASAMPLE_RATE_16K = 3;
	public static final int ASAMPLE_RATE_22K = 4;
	public static final int ASAMPLE_RATE_24K = 5;
	public static final int ASAMPLE_RATE_32K = 6;
	public static final int ASAMPLE_RATE_44K = 7;
	public static final int ASAMPLE_RATE_48K = 8;
	
	/**
	 * Equals the width of the command code that every newReq writes first.
	 */
	public static final int TYPE_LEN = 4;
	
	// IO type 用户及设备状态控制
	// 用户登录控制
	// 向设备请求登录
	public static final int IOCTRL_DEV_LOGIN		= 0x10;
	// 视频控制
	// 希望开启视频
	public static final int IOCTRL_TYPE_VIDEO_START		= 0x1;
	// 希望关闭视频
	public static final int IOCTRL_TYPE_VIDEO_STOP		= 0x2;

	// 音频控制
	// 希望开启音频
	public static final int IOCTRL_TYPE_AUDIO_START		= 0x3;
	// 希望关闭音频
	public static final int IOCTRL_TYPE_AUDIO_STOP		= 0x4;
	
	// 开启对讲
	public static final int IOCTRL_TYPE_SPEAKER_START	= 0x5;
	// 关闭对讲
	public static final int IOCTRL_TYPE_SPEAKER_STOP	= 0x6;
	
	// 用户断开控制
	public static final int IOCTRL_DEV_LOGOUT 		= 0x11;
	
	public static final int IOCTRL_TYPE_UNKN = 0;
	
	//IPC的IO控制命令
	//设置摄像环境 环境模式: 0x00 : 50Hz,0x01 : 60 Hz,0x02 : 户外,0x03: 夜间
	public static final int IOCTRL_IPC_SETENV 					= 0x0328;
	//获取摄像环境
	public static final int IOCTRL_IPC_GETENV 					= 0x0327;
	
	//用户自定义的通知类型
	public static final int IOTYPE_USER_IPCAM_NOTIFY_REAL_SHOW =	0xFFFD;
	public static final int IOTYPE_USER_IPCAM_NOTIFY_EVENT_IMAGE = 0xFFFE;
	
	/**
	 * Recording command codes written into bytes 0..3 of requests; little-endian 0x00000310 goes
	 * out as 10 03 00 00.
	 */
	public static final int IOCTRL_IPC_GETRECORD = 0x00000311;
	public static final int IOCTRL_IPC_SETRECORD = 0x00000310;
	// test
	public static final int IOCTRL_BD_TEST = 0x00000999;
	public static final int IOCTRL_IPC_PTZ = 0x00000322;

	/**
	 * Returns exactly i bytes, zero-filled. string.getBytes uses the platform default charset, and
	 * at most i bytes are copied: "abc" with i = 64 gives 3 text bytes and 61 zeros, and a 70-byte
	 * string keeps only its first 64.
	 */
	private static byte[] getBytes(String string, int i) {
		byte[] b = new byte[i];
		if (string != null) {
			byte[] s = string.getBytes();
			System.arraycopy(s, 0, b, 0, Math.min(s.length, i));
		}
		return b;
	}

	// 从缓冲区指定位置读取定长字节并转为去除首尾空白的字符串
	private static String getString(ByteBuffer _buf, int i, int len) {
		// getString moves the buffer's position to i + len and throws BufferUnderflowException
		// when fewer than len bytes remain. The bytes decode with the default charset, and trim
		// strips the trailing NUL padding because NUL is below the space character.
		byte[] b = new byte[len];
		_buf.position(i);
		_buf.get(b, 0, len);
		return new String(b).trim();
	}

	/**
	 * These codes also go into bytes 0..3 of a request in little-endian order; SETSTREAMCTRL,
	 * 0x320, is sent as 20 03 00 00.
	 */
	public static final int IOCTRL_IPC_SETSTREAMCTRL = 0x00000320;
	public static final int IOCTRL_IPC_GETMOTION = 0x00000323;
	public static final int IOCTRL_IPC_SETMOTION = 0x00000324;
	public static final int IOCTRL_IPC_GETFLIP = 0x00000325;
	public static final int IOCTRL_IPC_SETFLIP = 0x00000326;
	public static final int IOCTRL_IPC_GETSTREAMCTRL = 0x00000321;
	public static final int IOCTRL_IPC_GETEVENTS = 0x0000329;
	public static final int IOCTRL_IPC_CLOUD_STORE = 0x0000032B;
	public static final int IOCTRL_IPC_MAGIC_ZOOM = 0x0000032A;
	public static final int IOCTRL_IPC_DEVINFO = 0x00000330;
	public static final int IOCTRL_IPC_LISTWIFIAP = 0x00000340;
	public static final int IOCTRL_IPC_SETWIFIAP = 0x00000341;
	public static final int IOCTRL_IPC_GETWIFIAP = 0x00000342;
}
