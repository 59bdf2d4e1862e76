/*
 * Runs translation and fade animations on views with ObjectAnimator. One routine slides a view in
 * from the right while fading it in. The other shows a view by sliding it to rest from above or
 * below, or hides it by sliding it away by radius pixels.
 */
package com.misavan.own.box

import android.animation.AnimatorSet
import android.animation.ObjectAnimator
import android.view.View
import com.misavan.own.box.log.makeVisible

object ViewAnimator {

    fun fadeSlideIn(v: View, l: Long = 2000) {
        // Starts 150 px to the right and moves to rest while alpha goes from 0 to 1, both over l
        // ms.
        val slideLeft = ObjectAnimator.ofFloat(v, "translationX", 150f, 0f)
        val fadeIn = ObjectAnimator.ofFloat(v, "alpha", 0f, 1f)
        AnimatorSet().apply {
            play(slideLeft).with(fadeIn)
            duration = l
            start()
        }
    }

    fun animateVertical(v: View, show:Boolean, up: Boolean, radius: Int = 500, duration:Long = 800) {
        if (show) {
            v.makeVisible()
            if (up) {
                // Example: radius 500 with up set starts at -500 px, above its resting place, and
                // moves to 0 over 800 ms by default.
                ObjectAnimator.ofFloat(v, "translationY", radius * -1f, 0f).apply {
                    setDuration(duration)
                    start()
                }
            } else {
                ObjectAnimator.ofFloat(v, "translationY", radius * 1f, 0f).apply {
                    setDuration(duration)
                    start()
                }
            }
        } else {
            // Hiding only moves the view off by radius and leaves its visibility unchanged.
            if (up) {
                ObjectAnimator.ofFloat(v, "translationY", 0f, radius * -1f).apply {
                    setDuration(duration)
                    start()
                }
            } else {
                ObjectAnimator.ofFloat(v, "translationY", 0f, radius * 1f).apply {
                    setDuration(duration)
                    start()
                }
            }
        }
    }

}
