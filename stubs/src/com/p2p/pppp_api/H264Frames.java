// Part of the stand-in camera (no device here): a tiny H.264 baseline encoder for its video. The
// I-frame is SPS + PPS + an IDR slice of I_PCM macroblocks (raw samples, a moving gradient); a
// P-frame is a slice whose macroblocks are all skipped.
package com.p2p.pppp_api;

import java.io.ByteArrayOutputStream;

final class H264Frames {
    private final int mbW, mbH;
    private ByteArrayOutputStream bits;
    private int cur, n;

    H264Frames(int width, int height) {
        mbW = width / 16;
        mbH = height / 16;
    }

    /** SPS, PPS and an IDR picture, Annex B; byte 4 is the SPS NAL header (type 7). */
    synchronized byte[] iFrame(int seed) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        begin();
        u(8, 66); u(8, 0); u(8, 30); ue(0); ue(0); ue(2); ue(1); u(1, 0);
        ue(mbW - 1); ue(mbH - 1); u(1, 1); u(1, 1); u(1, 0); u(1, 0);
        nal(out, 0x67);
        begin();
        ue(0); ue(0); u(1, 0); u(1, 0); ue(0); ue(0); ue(0); u(1, 0); u(2, 0);
        se(0); se(0); se(0); u(1, 1); u(1, 0); u(1, 0);
        nal(out, 0x68);
        begin();
        ue(0); ue(7); ue(0); u(4, 0); ue(0); u(1, 0); u(1, 0); se(0); ue(1);
        for (int my = 0; my < mbH; my++) {
            for (int mx = 0; mx < mbW; mx++) {
                ue(25);
                while (n != 0) u(1, 0);
                for (int i = 0; i < 256; i++) u(8, 16 + (mx * 16 + i % 16 + my * 16 + i / 16 + seed) % 200);
                for (int i = 0; i < 128; i++) u(8, 128);
            }
        }
        nal(out, 0x65);
        return out.toByteArray();
    }

    /** A P picture repeating the reference, frame_num k (4 bits). */
    synchronized byte[] pFrame(int k) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        begin();
        ue(0); ue(5); ue(0); u(4, k & 15); u(1, 0); u(1, 0); u(1, 0); se(0); ue(1);
        ue(mbW * mbH);
        nal(out, 0x41);
        return out.toByteArray();
    }

    private void begin() {
        bits = new ByteArrayOutputStream();
        cur = 0;
        n = 0;
    }

    private void u(int count, int v) {
        for (int i = count - 1; i >= 0; i--) {
            cur = cur << 1 | (v >> i & 1);
            if (++n == 8) {
                bits.write(cur);
                cur = 0;
                n = 0;
            }
        }
    }

    private void ue(int v) {
        int len = 32 - Integer.numberOfLeadingZeros(v + 1);
        u(len - 1, 0);
        u(len, v + 1);
    }

    private void se(int v) {
        ue(v <= 0 ? -2 * v : 2 * v - 1);
    }

    /** Trailing bits, start code, header, and the payload with emulation prevention bytes. */
    private void nal(ByteArrayOutputStream out, int header) {
        u(1, 1);
        while (n != 0) u(1, 0);
        out.write(0); out.write(0); out.write(0); out.write(1); out.write(header);
        int zeros = 0;
        for (byte b : bits.toByteArray()) {
            if (zeros >= 2 && (b & 0xFF) <= 3) {
                out.write(3);
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
    }
}
