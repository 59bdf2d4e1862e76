/*
 * Callbacks through which Base_P2P_Api reports its did, chosen output size and raw frames.
 */
package com.ixrelor.ipcam.lib.control;

import app.camera.p2p.LockedFrame;

public interface FrameChangeInterface {
    public boolean onFrameChange(Base_P2P_Api api, int width, int height);

    public void sendRawBuf(Base_P2P_Api api, LockedFrame lockedFrame);

    public void refreshDid(String did);
}
