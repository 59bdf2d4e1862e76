package com.misavan.own.box.log

import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.Toolbar

fun View.visible() {
    visibility = View.VISIBLE
}

fun View.gone() {
    visibility = View.GONE
}


fun View.invisible() {
    visibility = View.INVISIBLE
}

// 只处理第一个TextView子视图, 与标题相同时居中
fun Toolbar.onTitleCenter() {
    for (i in 0 until childCount) {
        val child = getChildAt(i)
        if (child is TextView) {
            if (title == child.text) {
                child.gravity = Gravity.CENTER
                // The new params replace the old ones: width wraps the text, height fills the bar,
                // and the view is centered.
                val layoutParams = Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
                layoutParams.gravity = Gravity.CENTER
                child.layoutParams = layoutParams
            }
            // The loop stops at the first TextView whether or not its text matched, so no later
            // TextView is ever centered.
            break;
        }
    }
}

/**
 *
 * 空的函数
 */
inline fun <T> noOp(obj: T) {}
