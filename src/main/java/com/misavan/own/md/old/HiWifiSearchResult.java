/*
 * Holds one device found by a local network search: its UID, IP address, port and an added flag.
 */
package com.misavan.own.md.old;

/**
 * 局域网搜索到的设备
 */
public class HiWifiSearchResult {

    public String UID;
    public String IP;
    public int PORT;
    private boolean add;

    public String getUID() {
        return UID;
    }

    public boolean isAdd() {
        return add;
    }
}
