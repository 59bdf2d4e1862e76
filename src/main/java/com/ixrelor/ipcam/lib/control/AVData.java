/*
 * Fills one frame-header record from either a raw little-endian header buffer or a native
 * AVFrameHead, so both sources give the same fields.
 */
package com.ixrelor.ipcam.lib.control;

import com.ixrelor.ipcam.lib.util.DataTransUtil;
import com.p2p.pppp_api.AVFrameHead;

public class AVData {
    public byte flag;
    public int nCodecID;
    public long nDataSize;// 数据长度
    public byte nOnlineNum;
    public long nTimeStamp;

    /**
     * Header offsets read here are codec ID at 0, flag at 2, online count at 4 and timestamp at
     * 12. The size comes from the caller, not from the buffer.
     */
    public void getData(byte[] buf, long size) {
        this.nCodecID = DataTransUtil.byteArrayToShort_Little(buf, 0);
        this.flag = buf[2];
        this.nOnlineNum = buf[4];
        this.nTimeStamp = DataTransUtil.byteArrayToInt_Little(buf, 12);
        this.nDataSize = size;
    }

    public void getData(AVFrameHead head) {
        this.nCodecID = head.getCodecID();
        this.nOnlineNum = getParam(head.getOnlineNum());
        this.flag = getParam(head.getFlag());
        this.nDataSize = head.getDataSize();
        this.nTimeStamp = head.getTimeStamp();
    }

    /**
     * The cast keeps the low 8 bits, so 300 becomes 44.
     */
    private byte getParam(int param) {
        return (byte) param;
    }
}
