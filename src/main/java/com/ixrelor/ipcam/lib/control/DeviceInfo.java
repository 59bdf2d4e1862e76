/*
 * Holds the remote and local addresses and ports of a session, with its mode and error code.
 */
package com.ixrelor.ipcam.lib.control;

/**
 * Session info copied from st_PPCS_Session by IpCamManager.getsessioninfo.
 */
public class DeviceInfo {
    public String remoteip, localip;
    public int remoteport, localport, mode, error;
}
