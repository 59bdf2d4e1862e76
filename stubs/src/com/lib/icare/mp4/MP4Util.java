// Stand-in for the camera SDK's recorder and audio codec (com.lib.icare.mp4.MP4Util): G.711 A-law
// encoding and decoding are real; the MP4 encoder keeps the video frames it is given (the camera's
// H.264 stream) in a raw stream beside the output file and, on close, muxes them with org.mp4parser's
// muxer into an MP4 container at the output path, at the frame rate they came in at, then removes the
// raw stream. Audio is not muxed: no served package encodes it to a codec an MP4 holds.
package com.lib.icare.mp4;

import org.mp4parser.muxer.FileDataSourceImpl;
import org.mp4parser.muxer.Movie;
import org.mp4parser.muxer.Track;
import org.mp4parser.muxer.builder.DefaultMp4Builder;
import org.mp4parser.muxer.tracks.h264.H264TrackImpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class MP4Util {
    private static FileOutputStream mp4;
    private static FileOutputStream raw;
    private static File rawFile;
    private static int frames;
    private static long firstFrameAt, lastFrameAt;

    /** Creates path and the raw stream beside it; 1 on success, 0 when a file can't be created. */
    public static synchronized int initMp4Encoder(String path, int isIFrame, int frameRate, int sampleRate) {
        closeMp4Encoder();
        try {
            mp4 = new FileOutputStream(path);
            rawFile = new File(path + ".h264");
            raw = new FileOutputStream(rawFile);
            frames = 0;
            return 1;
        } catch (IOException e) {
            return 0;
        }
    }

    public static synchronized void mp4VEncode(byte[] frame, int len, int streamType) {
        if (raw == null) {
            return;
        }
        try {
            raw.write(frame, 0, len);
            lastFrameAt = System.currentTimeMillis();
            if (frames++ == 0) {
                firstFrameAt = lastFrameAt;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** Audio is not muxed (see the top of this file), so it is dropped. */
    public static void mp4AEncode(byte[] pcm, int len, int sampleRate) {
    }

    public static synchronized void closeMp4Encoder() {
        if (mp4 == null) {
            return;
        }
        try (FileOutputStream out = mp4) {
            raw.close();
            if (frames > 0) {
                mux(out);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }
        rawFile.delete();
        mp4 = raw = null;
    }

    /** The raw stream as the MP4's video track, one sample a frame, each as long as the frames came in apart. */
    private static void mux(FileOutputStream out) throws IOException {
        long fps = frames < 2 ? 1 : Math.max(1, Math.round((frames - 1) * 1000.0 / Math.max(1, lastFrameAt - firstFrameAt)));
        try (FileDataSourceImpl source = new FileDataSourceImpl(rawFile);
             Track video = new H264TrackImpl(source, "eng", fps, 1)) {
            Movie movie = new Movie();
            movie.addTrack(video);
            new DefaultMp4Builder().build(movie).writeContainer(out.getChannel());
        }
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
