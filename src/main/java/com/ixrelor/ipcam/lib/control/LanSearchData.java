/*
 * One device found by a LAN search: its uuid, IP address and port.
 */
package com.ixrelor.ipcam.lib.control;

public class LanSearchData {
    public String uuid;
    public String ip;
    public int port;
}
