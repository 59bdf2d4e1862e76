/*
 * Callback that a camera row uses to hand back its menu-button clicks, with the button's view id,
 * and its cloud-badge taps.
 */
package com.misavan.own.listener;

import android.widget.ImageButton;

import com.misavan.own.md.mate.CameraMate;

/**
 * Clicks on a camera row's menu buttons and on its cloud badge (CameraListAdapter2).
 */
public interface CameraMenuListener {

    void onMenuClickListener(int viewId, ImageButton view, CameraMate camera);

    void onCloudStorageClick(CameraMate camera);
}
