/*
 * Pairs a reply type array with its body; listeners such as TimeZoomSettingActivity dispatch on
 * ioCtrlType[0] and read fields from data.
 */
package com.ixrelor.ipcam.lib.control;

/**
 * A command reply from the device: ioCtrlType[0] is the reply type (65534 = notify), data its body.
 */
public class Ret_Cmd {
    public int[] ioCtrlType;
    public byte[] data;

    public Ret_Cmd(int[] ioCtrlType, byte[] data) {
        this.ioCtrlType = ioCtrlType;
        this.data = data;
    }
}
