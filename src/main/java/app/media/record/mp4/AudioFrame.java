/*
 * Holds one queued recording sample: its bytes and a type code.
 */
package app.media.record.mp4;

/**
 * A queued MP4 recording sample: type 0 video, 1 audio.
 */
public class AudioFrame {
    public byte[] data;
    public int type;
}
