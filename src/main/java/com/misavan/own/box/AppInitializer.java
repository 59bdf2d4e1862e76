/*
 * Gives the shared IpCamManager singleton a context and a frame size taken from
 * ViewUtil.frameSize, and reports whether the singleton already holds a context.
 */
package com.misavan.own.box;

import android.content.Context;

import com.ixrelor.ipcam.lib.control.IpCamManager;

/**
 * The camera layer's app-wide setup that the launch screens do (LogoAC): the context and the frame
 * buffer size, for screens reached without them.
 */
public final class AppInitializer {

    public static boolean isInitialized(Context context) {
        // True once the singleton holds any context, which initialize sets.
        return IpCamManager.getInstance().getContext() != null;
    }

    public static void initialize(Context context) {
        IpCamManager manager = IpCamManager.getInstance();
        manager.setContext(context);
        manager.setFrameSize(context, ViewUtil.frameSize(context));
    }
}
