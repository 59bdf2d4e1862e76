/*
 * Click listener that looks up fmCameraErrorLayout inside the given root view on each click and
 * hides it with makeGone.
 */
package com.misavan.hapseemate.fm.camera

import android.view.View
import android.widget.RelativeLayout
import com.misavan.hapseemate.R
import com.misavan.own.box.log.makeGone

/**
 * 隐藏错误提示布局
 * */
internal class ErrorLayoutHideClick(private val root: View) : View.OnClickListener {

    override fun onClick(v: View) {
        makeGone(root.findViewById<RelativeLayout>(R.id.fmCameraErrorLayout))
    }
}
