// Stand-in for the camera SDK's ADPCM decoder (com.decoder.util.DecADPCM): IMA ADPCM (4-bit samples,
// low nibble first) to 16-bit little-endian PCM, keeping its state between calls until ResetDecoder.
package com.decoder.util;

public class DecADPCM {
    private static final int[] INDEX_TABLE = {-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, -1, -1, 2, 4, 6, 8};
    private static final int[] STEP_TABLE = {
            7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 19, 21, 23, 25, 28, 31, 34, 37, 41, 45,
            50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 130, 143, 157, 173, 190, 209, 230, 253, 279, 307,
            337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066,
            2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899,
            15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767};

    private static int predictor;
    private static int index;

    public static synchronized void ResetDecoder() {
        predictor = 0;
        index = 0;
    }

    /** Decodes len ADPCM bytes of in into out (4 bytes of PCM each); returns the PCM byte count. */
    public static synchronized int Decode(byte[] in, int len, byte[] out) {
        int n = 0;
        for (int i = 0; i < len && n + 4 <= out.length; i++) {
            n = put(out, n, decodeNibble(in[i] & 0x0f));
            n = put(out, n, decodeNibble((in[i] >> 4) & 0x0f));
        }
        return n;
    }

    private static int decodeNibble(int code) {
        int step = STEP_TABLE[index];
        int diff = step >> 3;
        if ((code & 4) != 0) diff += step;
        if ((code & 2) != 0) diff += step >> 1;
        if ((code & 1) != 0) diff += step >> 2;
        predictor += (code & 8) != 0 ? -diff : diff;
        predictor = Math.max(-32768, Math.min(32767, predictor));
        index = Math.max(0, Math.min(88, index + INDEX_TABLE[code]));
        return predictor;
    }

    private static int put(byte[] out, int n, int sample) {
        out[n] = (byte) sample;
        out[n + 1] = (byte) (sample >> 8);
        return n + 2;
    }
}
