/*
 * Holds one pooled frame: a byte array fixed at construction, the used length, a state flag and
 * its AVData info.
 */
package app.camera.p2p;

import com.ixrelor.ipcam.lib.control.AVData;

/**
 * A pooled frame buffer: the read thread fills data and info, queues it (state 1) and the
 * consumer hands it back to the FrameLocker.
 */
public class LockedFrame {
    public byte[] data;
    public int length;
    public int state;
    public AVData info = new AVData();

    public LockedFrame(int size) {
        data = new byte[size];
    }
}
