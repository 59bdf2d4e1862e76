/*
 * On every scroll event, logs under the AcmeCam tag whether the fmCameraRecycler found in root can
 * still scroll down (direction 1) and up (direction -1).
 */
package com.misavan.hapseemate.fm.camera

import android.util.Log
import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.misavan.hapseemate.R

/**
 * Recycler滑动监听
 * */
class RecyclerScrollListener(private val root: View) : RecyclerView.OnScrollListener() {

    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        super.onScrolled(recyclerView, dx, dy)

        // The list is looked up from root, not taken from the recyclerView argument;
        // canScrollVertically(1) turns false once the bottom is reached.
        if (root.findViewById<RecyclerView>(R.id.fmCameraRecycler).canScrollVertically(1)) {
            Log.i("AcmeCam", "direction 1: " + "true")
        }else{
            Log.i("AcmeCam", "direction 1: " + "false")
        }

        // Direction -1 checks upward, so this is false while the list sits at its top.
        if (root.findViewById<RecyclerView>(R.id.fmCameraRecycler).canScrollVertically(-1)) {
            Log.i("AcmeCam", "direction -1: "+"true")
        }else{
            Log.i("AcmeCam", "direction -1: "+"false")
        }
    }
}
