/*
 * Holds one outgoing command for a device id: its type, the IO-control code and the payload bytes,
 * all set by the constructor.
 */
package com.ixrelor.ipcam.lib.control;

/**
 * One camera command: P2pStreamSession.sendCommand writes cmdparam as the IO-control type and
 * cmdbuf as the payload. cmdtype is 0, or 4097 for PTZ.
 */
public class CMD_Head {
    public String did;
    public int cmdtype;
    public int cmdparam;
    public byte[] cmdbuf;

    public CMD_Head(String did, int cmdtype, int cmdparam, byte[] cmdbuf) {
        this.did = did;
        this.cmdtype = cmdtype;
        this.cmdparam = cmdparam;
        this.cmdbuf = cmdbuf;
    }
}
