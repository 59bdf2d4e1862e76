// Stand-in for the PPCS SDK's frame info (no registry serves the vendor SDK): 16 bytes little-endian,
// codec id at 0, flag at 2, online count at 4, data size at 8, timestamp at 12.
package com.p2p.pppp_api;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AVFrameHead {
    public int nCodecID;
    public int nDataSize;
    public byte flag;
    public int nOnlineNum;
    public int nTimeStamp;

    public void setData(byte[] b) {
        ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
        nCodecID = bb.getShort(0) & 0xFFFF;
        flag = bb.get(2);
        nOnlineNum = bb.get(4) & 0xFF;
        nDataSize = bb.getInt(8);
        nTimeStamp = bb.getInt(12);
    }

    public int getCodecID() {
        return nCodecID;
    }

    public int getOnlineNum() {
        return nOnlineNum;
    }

    public int getFlag() {
        return flag;
    }

    public int getDataSize() {
        return nDataSize;
    }

    public int getTimeStamp() {
        return nTimeStamp;
    }
}
