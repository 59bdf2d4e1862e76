// Stand-in for the camera SDK's recorder and audio codec (com.lib.icare.mp4.MP4Util): G.711 A-law
// encoding and decoding are real; the "MP4 encoder" writes the video frames it is given, as they come
// (the camera's H.264 stream), to the output file. No MP4 container is built and audio is not muxed.
package com.lib.icare.mp4;

import java.io.FileOutputStream;
import java.io.IOException;

public class MP4Util {
    private static FileOutputStream out;

    /** Opens path for writing; 1 on success, 0 when the file can't be created. */
    public static synchronized int initMp4Encoder(String path, int isIFrame, int frameRate, int sampleRate) {
        closeMp4Encoder();
        try {
            out = new FileOutputStream(path);
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    public static synchronized void mp4VEncode(byte[] frame, int len, int streamType) {
        if (out == null) {
            return;
        }
        try {
            out.write(frame, 0, len);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Audio has no place in the raw video stream written here, so it is dropped. */
    public static void mp4AEncode(byte[] pcm, int len, int sampleRate) {
    }

    public static synchronized void closeMp4Encoder() {
        if (out == null) {
            return;
        }
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        out = null;
    }

    /** 16-bit little-endian PCM (pcmLen bytes) to A-law; returns the A-law byte count. */
    public static int encodeG711A(byte[] alaw, int alawLen, byte[] pcm, int pcmLen) {
        int n = Math.min(alawLen, pcmLen / 2);
        for (int i = 0; i < n; i++) {
            alaw[i] = linearToAlaw((short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8)));
        }
        return n;
    }

    /** A-law (alawLen bytes) to 16-bit little-endian PCM; returns the PCM byte count. */
    public static int decodeG711A(byte[] pcm, int pcmLen, byte[] alaw, int alawLen) {
        int n = Math.min(alawLen, pcmLen / 2);
        for (int i = 0; i < n; i++) {
            int s = alawToLinear(alaw[i]);
            pcm[2 * i] = (byte) s;
            pcm[2 * i + 1] = (byte) (s >> 8);
        }
        return 2 * n;
    }

    private static byte linearToAlaw(int sample) {
        int sign = sample >= 0 ? 0x80 : 0;
        int magnitude = sample >= 0 ? sample : -sample - 1;
        magnitude = Math.min(magnitude >> 3, 0xfff);
        int code;
        if (magnitude < 32) {
            code = magnitude >> 1;
        } else {
            int exponent = 31 - Integer.numberOfLeadingZeros(magnitude) - 4;
            code = (exponent << 4) | ((magnitude >> exponent) & 0x0f);
        }
        return (byte) ((code | sign) ^ 0x55);
    }

    private static int alawToLinear(byte a) {
        int v = (a ^ 0x55) & 0xff;
        int exponent = (v >> 4) & 0x07;
        int mantissa = v & 0x0f;
        int magnitude = exponent == 0 ? (mantissa << 4) + 8 : ((mantissa << 4) + 0x108) << (exponent - 1);
        return (v & 0x80) != 0 ? magnitude : -magnitude;
    }
}
