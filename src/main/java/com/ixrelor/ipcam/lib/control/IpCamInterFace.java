/*
 * Listener for camera manager events: LAN search results come as a list, and connection,
 * incoming-command, outgoing-command and video events each come as a P2p_Action_Response.
 */
package com.ixrelor.ipcam.lib.control;

import java.util.ArrayList;

public interface IpCamInterFace {
    void onLanSearch(ArrayList<LanSearchData> lanSearchData);

    void onConnect(P2p_Action_Response response);

    void onCmdIn(P2p_Action_Response response);

    void onCmdOut(P2p_Action_Response response);

    void onVideo(P2p_Action_Response response);
}
