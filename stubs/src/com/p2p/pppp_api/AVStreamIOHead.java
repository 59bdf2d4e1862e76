// Stand-in for the PPCS SDK's stream header (no registry serves the vendor SDK): the 16-byte head of
// playback frames (channel 3) and talk audio (channel 1), and the 32-byte head of live frames
// (channel 2), all little-endian.
package com.p2p.pppp_api;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AVStreamIOHead {
    public static final int HI_P2P_START_FRAME_FLAG = 1;
    public static final int HI_P2P_VIDEO_FRAME_FLAG = 2;
    public static final int HI_P2P_AUDIO_FRAME_FLAG = 3;
    public static final int HI_P2P_END_FRAME_FLAG = 4;
    public static final int HI_P2P_TARGET_FRAME_FLAG = 5;

    public int u32AVFrameFlag;
    public int u32AVFrameLen;
    public int u32VideoFrameCount;
    public int u32AVFramePTS;
    public int u32VFrameType;
    public int onlineNum;

    /** 16 bytes: flag, length, frame count, PTS. */
    public void setData(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        u32AVFrameFlag = bb.getInt();
        u32AVFrameLen = bb.getInt();
        u32VideoFrameCount = bb.getInt();
        u32AVFramePTS = bb.getInt();
    }

    /** 32 bytes: the 16-byte head, then I-frame type (1 = I), online count and 8 reserved bytes. */
    public void setRealStreamHead(byte[] b) {
        setData(b);
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        u32VFrameType = bb.getInt(16);
        onlineNum = bb.getInt(20);
    }

    /** The head as written on the wire, 16 or 32 bytes. */
    public byte[] toBytes(int size) {
        ByteBuffer bb = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
        bb.putInt(u32AVFrameFlag).putInt(u32AVFrameLen).putInt(u32VideoFrameCount).putInt(u32AVFramePTS);
        if (size >= 32) {
            bb.putInt(u32VFrameType).putInt(onlineNum);
        }
        return bb.array();
    }
}
