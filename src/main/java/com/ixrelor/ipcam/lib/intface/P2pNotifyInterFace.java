/*
 * Callback that receives raw notify data from a device, with its type and channel.
 */
package com.ixrelor.ipcam.lib.intface;

public interface P2pNotifyInterFace {
    void onP2PNotifyData(String did, int type, int channel, byte[] data);
}
