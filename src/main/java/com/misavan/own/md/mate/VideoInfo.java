/*
 * Holds a video's size, duration, codec, frame rate, bitrate and rotation. Each numeric field
 * starts at zero.
 */
package com.misavan.own.md.mate;

public class VideoInfo {
    public int width;
    public int height;
    public long duration;
    public String videoCodec;
    public int fps;
    public int bitrate;//码率/比特率
    public int rotation;
}
