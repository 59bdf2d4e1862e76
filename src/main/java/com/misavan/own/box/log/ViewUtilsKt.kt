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

fun View.makeGone() = gone()
fun View.makeVisible() = visible()
fun View.makeInvisible() = invisible()
// JVM names apart from the extension forms, which compile to the same signatures
@JvmName("makeGoneOf") fun makeGone(v: View) = v.gone()
@JvmName("makeVisibleOf") fun makeVisible(v: View) = v.visible()
@JvmName("makeInvisibleOf") fun makeInvisible(v: View) = v.invisible()

/** For the callers that reach makeGone through a class name. */
object ViewUtils {
    fun makeGone(v: View) = v.gone()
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

fun centerTitle(toolbar: Toolbar) = toolbar.onTitleCenter()

/**
 *
 * 空的函数
 */
inline fun <T> noOp(obj: T) {}

@JvmName("noOpOn") fun Any?.noOp() {}

val Any?.noOp: Unit get() = Unit

/** Holds a note in the code; it shows nothing. */
fun String.showToast() {}
