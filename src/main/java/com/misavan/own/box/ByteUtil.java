/*
 * Reads ints and shorts from reply buffers at a given offset. Most names forward to readInt, which
 * hands the little-endian decoding to DataTransUtil.
 */
package com.misavan.own.box;

import com.ixrelor.ipcam.lib.util.DataTransUtil;

/**
 * Readers for camera replies: little-endian unless named Big.
 */
public class ByteUtil {

    public static int readInt(byte[] b, int off) {
        return DataTransUtil.byteArrayToInt_Little(b, off);
    }

    public static int bytesToInt(byte[] b, int off) { return readInt(b, off); }

    public static int bytesToInt(byte[] b) { return readInt(b, 0); }

    public static int toInt(byte[] b, int off) { return readInt(b, off); }

    public static int toInt(byte[] b) { return readInt(b, 0); }

    public static int bytesToIntAt(byte[] b, int off) { return readInt(b, off); }

    public static int readValue(byte[] b, int off) { return readInt(b, off); }

    public static short readShort(byte[] b, int off) {
        return DataTransUtil.byteArrayToShort_Little(b, off);
    }

    public static int readIntBig(byte[] b, int off) {
        // Masking with 0xFF stops the sign extension of each byte, so 00 00 01 02 gives 258.
        return (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | (b[off + 3] & 0xFF);
    }

    /** The result byte a reply starts with, -1 for no reply. */
    public static int readResult(byte[] resp) {
        // The byte is signed, so result codes above 0x7F come back negative, and an empty array
        // throws.
        return resp == null ? -1 : resp[0];
    }
}
