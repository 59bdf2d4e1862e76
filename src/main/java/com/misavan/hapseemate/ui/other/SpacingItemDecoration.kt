/*
 * Adds vertical gaps around RecyclerView items, with gap sizes chosen by a mode fixed at
 * construction. The mode picks which dimension resources are read once when the decoration is
 * created, and getItemOffsets then applies them to each item. Camera and audio modes treat the
 * item at adapter position 0 differently from the rest. A mode other than the three constants
 * still sets spacing but leaves every offset untouched.
 */
package com.misavan.hapseemate.ui.other

import android.app.Activity
import android.graphics.Rect
import android.view.View
import com.misavan.hapseemate.R
import org.jetbrains.anko.dimen

class SpacingItemDecoration(private val activity: Activity, private val mode: Int) : androidx.recyclerview.widget.RecyclerView.ItemDecoration() {

    companion object {
        const val DUMMY_MODE = 0
        const val CAMERA_MODE = 1
        const val AUDIO_MODE = 2
    }

    /**
     * In camera mode this is only the top gap of the first item; other modes use it as their
     * single gap size.
     */
    @JvmField
    var spacing = when (mode) {
        DUMMY_MODE -> activity.dimen(R.dimen.base_tiny_half)
        CAMERA_MODE -> activity.dimen(R.dimen.md_camera_top_init)
        AUDIO_MODE -> activity.dimen(R.dimen.base_tiny)
        else -> activity.dimen(R.dimen.base)
    }

    @JvmField
    var cameraTopSpacing = 0
    @JvmField
    var cameraBottomSpacing = 0

    /**
     * The extra camera gaps are loaded only in camera mode and stay 0 otherwise.
     */
    init {
        if (mode == CAMERA_MODE) {
            cameraTopSpacing = activity.dimen(R.dimen.md_camera_top)
            cameraBottomSpacing = activity.dimen(R.dimen.md_camera_bottom)
        }
    }

    override fun getItemOffsets(outRect: Rect, view: View, parent: androidx.recyclerview.widget.RecyclerView, state: androidx.recyclerview.widget.RecyclerView.State) {
        when (mode) {
            DUMMY_MODE -> {
                outRect.top = 0
                outRect.bottom = spacing
                outRect.left = 0
                outRect.right = 0
            }

            CAMERA_MODE -> {
                // The first item takes spacing as its top gap; every later item takes
                // cameraTopSpacing.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = spacing
                } else {
                    outRect.top = cameraTopSpacing
                }
                outRect.bottom = cameraBottomSpacing
                outRect.left = 0
                outRect.right = 0
            }

            AUDIO_MODE -> {
                // No gap above the first item, so spacing appears only between items.
                if (parent.getChildAdapterPosition(view) == 0) {
                    outRect.top = 0
                } else {
                    outRect.top = spacing
                }
                outRect.bottom = 0
                outRect.left = 0
                outRect.right = 0
            }
        }
    }

}
