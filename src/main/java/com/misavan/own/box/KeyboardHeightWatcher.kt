/*
 * Detects the soft keyboard opening and closing by reading the window's visible display frame
 * height on every global layout pass of the activity's decor view. The first pass stores that
 * height as a baseline. Later, a drop of more than 200 px reports a show and a rise of more than
 * 200 px reports a hide, and the new height becomes the baseline.
 */
package com.misavan.own.box

import android.app.Activity
import android.graphics.Rect
import android.view.View

class KeyboardHeightWatcher(activity: Activity){
    private val decorView: View
    /**
     * Holds the last visible frame height in pixels, not a keyboard size; 0 means no baseline yet.
     */
    private var keyboardHeight = 0
    private var listener: KeyboardListener? = null

    companion object {
        fun attach(activity: Activity, listener: KeyboardListener) = KeyboardHeightWatcher(activity).assignListener(listener)
    }

    private fun assignListener(listener: KeyboardListener) {
        this.listener = listener
    }

    interface KeyboardListener {
        fun keyBoard(isShow:Boolean, height:Int)
    }

    init {
        decorView = activity.window.decorView
        decorView.viewTreeObserver.addOnGlobalLayoutListener {
            val rect = Rect()
            decorView.getWindowVisibleDisplayFrame(rect)
            val height = rect.height()
            if (keyboardHeight == 0) {
                keyboardHeight = height
                return@addOnGlobalLayoutListener
            }
            if (keyboardHeight == height) return@addOnGlobalLayoutListener
            // Example: baseline 1800 and frame 1000 gives 800 > 200, so show with 800, and 1000
            // becomes the baseline; changes of 200 or less keep the old baseline.
            if (keyboardHeight - height > 200) {
                //show
                listener?.keyBoard(true, keyboardHeight - height)
                keyboardHeight = height

            } else if (height - keyboardHeight > 200) {
                //hide
                listener?.keyBoard(false, height - keyboardHeight)
                keyboardHeight = height
            }
        }
    }
}
