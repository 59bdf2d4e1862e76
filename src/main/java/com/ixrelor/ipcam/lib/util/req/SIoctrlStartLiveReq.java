/*
 * Packs three or four integers as little-endian 32-bit values into a 20-byte request buffer. Both
 * overloads always return all 20 bytes, so any space left after the written integers stays zero.
 */
package com.ixrelor.ipcam.lib.util.req;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class SIoctrlStartLiveReq {

    public static final byte[] createBuff(int i, int i2, int i3, int i4) {
        ByteBuffer allocate = ByteBuffer.allocate(20);
        allocate.order(ByteOrder.LITTLE_ENDIAN);
        allocate.putInt(i);
        allocate.putInt(i2);
        allocate.putInt(i3);
        allocate.putInt(i4);
        allocate.position(0);
        byte[] buff = new byte[allocate.remaining()];
        allocate.get(buff);
        return buff;
    }

    /**
     * Writes 12 bytes, so the last 8 of the 20 returned bytes are zero. For example, (1, 2, 3)
     * yields 01 00 00 00 02 00 00 00 03 00 00 00, followed by eight zero bytes.
     */
    public static final byte[] createBuff(int i, int i2, int i3) {
        ByteBuffer allocate = ByteBuffer.allocate(20);
        allocate.order(ByteOrder.LITTLE_ENDIAN);
        allocate.putInt(i);
        allocate.putInt(i2);
        allocate.putInt(i3);
        allocate.position(0);
        byte[] buff = new byte[allocate.remaining()];
        allocate.get(buff);
        return buff;
    }
}
