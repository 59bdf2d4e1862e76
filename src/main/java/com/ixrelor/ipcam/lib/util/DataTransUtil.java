/*
 * Assembles little-endian values one byte at a time, starting from the highest index.
 */
package com.ixrelor.ipcam.lib.util;

/**
 * Little-endian readers for the camera protocol. Bytes past the end of the array read as 0, so a
 * 2-byte field can be read as an int.
 */
public class DataTransUtil {

    public static int byteArrayToInt_Little(byte[] b, int off) {
        int v = 0;
        for (int i = 3; i >= 0; i--) {
            // For {0x34, 0x12} at off 0, indices 3 and 2 read as 0, so v becomes 0x12 and then
            // 0x1234.
            v = (v << 8) | (off + i < b.length ? b[off + i] & 0xFF : 0);
        }
        return v;
    }

    public static short byteArrayToShort_Little(byte[] b, int off) {
        return (short) (byteArrayToInt_Little(b, off) & 0xFFFF);
    }
}
