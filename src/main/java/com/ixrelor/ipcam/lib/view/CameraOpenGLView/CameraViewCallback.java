/*
 * Callbacks that the camera view fires for resolution changes, frame timestamps, snapshots and
 * decode failures.
 */
package com.ixrelor.ipcam.lib.view.CameraOpenGLView;

import android.graphics.Bitmap;

public interface CameraViewCallback {
    void onResolutionChanged(int width, int height);

    void onTimestamp(long timestamp);

    void onBitmap(Bitmap bitmap);

    void onDecodeFailed(String did);
}
