/*
 * Live-view callbacks: frame rate, online count and bitrate together, raw audio bytes, and an MP4
 * setup result.
 */
package com.ixrelor.ipcam.lib.intface;

public interface RealLiveInfoInterface {
    void onUpdateFpsAndOnlines(int fps, int onlines, int kbps);

    void onRecvAudioData(byte[] data);

    void onInitMp4Res(int result);
}
