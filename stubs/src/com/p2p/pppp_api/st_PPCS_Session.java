// Stand-in for the PPCS SDK's session info struct (no registry serves the vendor SDK), filled by
// PPCS_APIs.PPCS_Check.
package com.p2p.pppp_api;

public class st_PPCS_Session {
    String remoteIP = "", myLocalIP = "";
    int remotePort, myLocalPort, mode;

    public String getRemoteIP() {
        return remoteIP;
    }

    public int getRemotePort() {
        return remotePort;
    }

    public String getMyLocalIP() {
        return myLocalIP;
    }

    public int getMyLocalPort() {
        return myLocalPort;
    }

    public int getMode() {
        return mode;
    }
}
