/*
 * Opens its own PPCS connection to a camera by DID and exchanges command frames on channel 0. send
 * writes a 24-byte little-endian header and then the payload, and returns this so a reply can be
 * chained. reply reads a header, checks its type, then reads a body of the length that header
 * gives.
 */
package com.ixrelor.ipcam.lib.control;

import com.p2p.pppp_api.PPCS_APIs;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** A second client on the command channel, framed as P2pStreamSession.sendCommand frames it. */
class CameraWire {
    final int handle;

    CameraWire(String did) {
        PPCS_APIs.PPCS_Initialize("k".getBytes());
        handle = PPCS_APIs.PPCS_ConnectByServer(did, (byte) 5, 0, "");
    }

    CameraWire send(int cmd, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(24 + payload.length).order(ByteOrder.LITTLE_ENDIAN);
        // The header holds a fixed leading word, the payload length, the command number, then
        // three zero ints.
        b.putInt(1987479688).putInt(payload.length).putInt(cmd).putInt(0).putInt(0).putInt(0).put(payload);
        PPCS_APIs.PPCS_Write(handle, (byte) 0, b.array(), b.capacity());
        return this;
    }

    /** The body of the next reply, which must be of the given type. */
    byte[] reply(int type) {
        byte[] head = new byte[24];
        int[] size = {24};
        // A nonzero read result within the 2000 ms wait fails the test.
        if (PPCS_APIs.PPCS_Read(handle, (byte) 0, head, size, 2000) != 0) {
            throw new AssertionError("no reply " + type);
        }
        ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
        // The length at offset 4 sizes the body read, and offset 8 holds the reply type.
        int len = h.getInt(4);
        if (h.getInt(8) != type) {
            throw new AssertionError("reply " + h.getInt(8) + ", expected " + type);
        }
        byte[] body = new byte[len];
        size[0] = len;
        PPCS_APIs.PPCS_Read(handle, (byte) 0, body, size, 2000);
        return body;
    }

    void close() {
        PPCS_APIs.PPCS_ForceClose(handle);
    }
}
