/*
 * Runs a LAN camera search and merges the cameras it finds into the list NetActivity shows. Each
 * found UID is compared with every entry already in NetActivity.searchResults, and only unseen
 * ones become new HiWifiSearchResult entries carrying their IP and port.
 */
package com.misavan.own.box;

import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.LanSearchData;
import com.misavan.hapseemate.ac.NetActivity;
import com.misavan.own.md.old.HiWifiSearchResult;
import com.p2p.pppp_api.PPCS_APIs;

/**
 * LAN search for NetActivity: blocks for up to three seconds and adds each camera found, once, to
 * NetActivity.searchResults.
 */
public final class LanSearcher {

    public static void search() {
        // getInstance initialises the P2P layer the search runs on
        IpCamManager.getInstance();
        // 3000 is the search time in milliseconds; the loop runs over the results once the call
        // has returned them.
        for (LanSearchData data : PPCS_APIs.PPCS_LanSearch(3000)) {
            boolean listed = false;
            for (HiWifiSearchResult result : NetActivity.searchResults) {
                // Matching is by UID alone, so a camera already listed keeps its first IP and
                // port. An entry added earlier in this same loop also counts, so a UID reported
                // twice is added once.
                listed |= data.uuid.equals(result.UID);
            }
            if (!listed) {
                HiWifiSearchResult result = new HiWifiSearchResult();
                result.UID = data.uuid;
                result.IP = data.ip;
                result.PORT = data.port;
                NetActivity.searchResults.add(result);
            }
        }
    }
}
