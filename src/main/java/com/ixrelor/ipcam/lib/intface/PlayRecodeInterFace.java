/*
 * Callback with no arguments for the end of record playback.
 */
package com.ixrelor.ipcam.lib.intface;

public interface PlayRecodeInterFace {
    void onPlaybackEnd();
}
