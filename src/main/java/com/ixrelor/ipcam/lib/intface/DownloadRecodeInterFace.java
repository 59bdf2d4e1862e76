/*
 * Callback for a record download: progress as a byte count, then a finish code with the file path.
 */
package com.ixrelor.ipcam.lib.intface;

public interface DownloadRecodeInterFace {
    void onDownloadProgress(int bytes);

    void onDownloadFinish(int code, String path);
}
