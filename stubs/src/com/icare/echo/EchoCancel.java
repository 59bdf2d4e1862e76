// Stand-in for the camera vendor's audio SDK (com.icare.echo.EchoCancel). Echo cancellation and noise
// suppression are licensed vendor engines: here init(...) always refuses (no licence can be checked),
// and the processing calls pass the audio through unchanged. vad is a plain energy check. voiceEncode
// is a simple sound-wave encoder of its own: the text's UTF-8 bytes and a checksum as 4-bit tone
// symbols (16 kHz, 16-bit mono PCM), framed by a start and an end tone.
package com.icare.echo;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

public class EchoCancel {
    private static final int VOICE_RATE = 16000;
    private static final int SYMBOL_SAMPLES = VOICE_RATE * 40 / 1000;
    private static final int RAMP_SAMPLES = VOICE_RATE * 5 / 1000;
    private static final int START_SYMBOL = 16;
    private static final int END_SYMBOL = 17;
    private static final int VAD_LEVEL = 500;

    /** Sets up the sound-wave encoder; it needs nothing. */
    public static void init(Context context) {
    }

    /** Licence check of the echo canceller: no licence server answers here, so it always fails (-1). */
    public static int init(Context context, String key, Object callback, int sampleRate) {
        return -1;
    }

    public static void setConfig(int mode) {
    }

    public static AudioRecord createAudioRecord(int sampleRate, int channelConfig, int audioFormat, int bufferSize) {
        return new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sampleRate, channelConfig, audioFormat, bufferSize);
    }

    public static void releaseRecord() {
    }

    public static AudioTrack createAudioTrack(int sampleRate, int channelConfig, int audioFormat, int bufferSize) {
        int min = AudioTrack.getMinBufferSize(sampleRate, channelConfig, audioFormat);
        return new AudioTrack(AudioManager.STREAM_VOICE_CALL, sampleRate, channelConfig, audioFormat,
                Math.max(bufferSize, min), AudioTrack.MODE_STREAM);
    }

    public static void switchToSpeaker(Context context) {
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setSpeakerphoneOn(true);
    }

    /** Echo cancellation of a microphone frame: passed through. */
    public static void process(byte[] in, int len, byte[] out) {
        System.arraycopy(in, 0, out, 0, len);
    }

    /** Noise suppression of a microphone frame: passed through. */
    public static void ns(byte[] in, int len, byte[] out, int level) {
        System.arraycopy(in, 0, out, 0, len);
    }

    public static int initFarns(int sampleRate) {
        return 0;
    }

    /** Noise suppression of a speaker frame: passed through. */
    public static void farNS(byte[] in, int len, byte[] out, int level) {
        System.arraycopy(in, 0, out, 0, len);
    }

    /** Hands a played frame to the echo canceller as its reference; nothing keeps it here. */
    public static void capture(byte[] played, int len) {
    }

    public static int destroyFarNS() {
        return 0;
    }

    /** 1 when the 16-bit little-endian frame (len bytes) holds sound above a fixed RMS level, else 0. */
    public static int vad(byte[] pcm, int len) {
        long sum = 0;
        int n = len / 2;
        for (int i = 0; i < n; i++) {
            int s = (short) ((pcm[2 * i] & 0xff) | (pcm[2 * i + 1] << 8));
            sum += (long) s * s;
        }
        return n > 0 && Math.sqrt((double) sum / n) > VAD_LEVEL ? 1 : 0;
    }

    /** The first len characters of text as sound (16 kHz 16-bit mono PCM), or null when there is nothing to send. */
    public static byte[] voiceEncode(String text, int len) {
        if (text == null || len <= 0) {
            return null;
        }
        byte[] data = text.substring(0, Math.min(len, text.length())).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream pcm = new ByteArrayOutputStream();
        tone(pcm, START_SYMBOL);
        int sum = 0;
        for (byte b : data) {
            tone(pcm, (b >> 4) & 0x0f);
            tone(pcm, b & 0x0f);
            sum += b & 0xff;
        }
        tone(pcm, (sum >> 4) & 0x0f);
        tone(pcm, sum & 0x0f);
        tone(pcm, END_SYMBOL);
        return pcm.toByteArray();
    }

    // One symbol: a sine at 1000 + 150 * symbol Hz, faded in and out to avoid clicks.
    private static void tone(ByteArrayOutputStream pcm, int symbol) {
        double step = 2 * Math.PI * (1000 + 150 * symbol) / VOICE_RATE;
        for (int i = 0; i < SYMBOL_SAMPLES; i++) {
            double gain = Math.min(1.0, Math.min(i, SYMBOL_SAMPLES - 1 - i) / (double) RAMP_SAMPLES);
            int s = (int) (Math.sin(step * i) * 16000 * gain);
            pcm.write(s);
            pcm.write(s >> 8);
        }
    }
}
