/*
 * Holds one frame's width, height and the ByteBuffer with its YUV bytes, as public fields.
 */
package com.ixrelor.ipcam.lib.control;

import java.nio.ByteBuffer;

public class YUVData {
    public int width;
    public int height;
    public ByteBuffer yuvBuffer;

    public YUVData(int width, int height, ByteBuffer yuvBuffer) {
        this.width = width;
        this.height = height;
        this.yuvBuffer = yuvBuffer;
    }
}
