// Stand-in for the vendor SDK's byte helpers (no registry serves it).
package com.tutk.IOTC;

import com.ixrelor.ipcam.lib.util.DataTransUtil;

public class Packet {
    public static int byteArrayToInt_Little(byte[] b, int off) {
        return DataTransUtil.byteArrayToInt_Little(b, off);
    }
}
