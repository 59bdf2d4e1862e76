/*
 * Provides a vertical zoom slider overlay. Tapping the mdZoomFind icon opens the mdZoomBg track
 * and shows mdZoomButton, and the user drags or flings that button to set a zoom fraction from 0
 * (bottom) to 1 (top). Button touches go through onTouch to a GestureDetector, whose onScroll and
 * onFling move the button; these moves turn the offset into a fraction with computeFraction and
 * report it to OnZoomChangeListener. setZoomFraction works the other way, turning a fraction into
 * an offset with computeOffset. The overlay closes 3 seconds after opening or after the finger
 * lifts, unless a touch is still in progress.
 */
package com.misavan.hapseemate.ui.function.real

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ObjectAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.GestureDetector
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import com.misavan.hapseemate.R
import com.misavan.own.box.log.makeGone
import com.misavan.own.box.log.makeVisible
import org.jetbrains.anko.dimen
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.uiThread

/**
 * Zoom view
 */
class ZoomView :
        FrameLayout,
        GestureDetector.OnGestureListener,
        View.OnTouchListener{
    /**
     * On zoom change listener
     */
    interface OnZoomChangeListener {
        /**
         * Called with a value in 0..1 on each scroll step, on finger lift and when a fling reaches
         * an end; setZoomFraction never calls it.
         */
        fun onZoomChanged(fraction: Float)
    }
    private var zoomListener: OnZoomChangeListener? = null
    /**
     * Each animateOverlay call cancels and replaces it, so only one open or close animation runs
     * at a time.
     */
    private var bgAnimator: ObjectAnimator? = null
    private var alphaAnimator: ObjectAnimator? = null
    /**
     * True between ACTION_DOWN and ACTION_UP on the button; while it is set, auto-hide and
     * setZoomFraction leave the button alone.
     */
    private var isTouching = false
    /**
     * Furthest the button may move above or below the track centre, in pixels; it stays 0 until
     * the first layout.
     */
    private var maxTranslation = 0f
    /**
     * Button offset at ACTION_DOWN; scroll and fling add the raw finger travel to it.
     */
    private var touchStartTranslation = 0f
    /**
     * Lets dim skip repeated calls instead of restarting the fade.
     */
    private var isOpaque = true
    /**
     * Gesture detector
     */
    private val gestureDetector = GestureDetector(context, this)
    /**
     * Zoom fraction
     */
    private var zoomFraction = 0.5f
    /**
     * In pixels, compared with the offset the fling ends at, not the distance dragged. Example:
     * start offset 80 plus a 40 px upward drag ends at 40, so it is no upward fling.
     */
    private val flingDistanceThreshold = 100
    /**
     * Pixels per second, compared with the signed vertical velocity, where negative means upward.
     */
    private val flingVelocityThreshold = 200
    private val tinyMargin = context.dimen(R.dimen.base_tiny)

    /**
     * This is the only constructor, so the view is built from XML attributes; only the button gets
     * touch handling.
     */
    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        val mInflater = LayoutInflater.from(context)
        mInflater.inflate(R.layout.md_zoom, this)
        // -2 is WRAP_CONTENT for both width and height, and it replaces any params set before.
        layoutParams = LayoutParams(-2, -2)
        val button = findViewById<ImageView>(R.id.mdZoomButton)
        button.setOnTouchListener(this)
        val zoom = findViewById<ImageView>(R.id.mdZoomFind)
        zoom.setOnClickListener {
            animateOverlay(true)
        }
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        super.onLayout(changed, left, top, right, bottom)
        if (changed) {
            // Computed in integer pixels before conversion. Example: track 300, button 60 and
            // tinyMargin 8 give (300-60)/2-8 = 112.
            maxTranslation = ((findViewById<ImageView>(R.id.mdZoomBg).height -
                    findViewById<ImageView>(R.id.mdZoomButton).height) / 2 - tinyMargin).toFloat()
            // Any layout that changes bounds collapses the track and hides the button.
            findViewById<ImageView>(R.id.mdZoomBg).scaleY = 0f
            findViewById<ImageView>(R.id.mdZoomButton).makeGone()
        }
    }

    override fun onTouch(v: View?, event: MotionEvent): Boolean {
        when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                isTouching = true
                // Fades from 0.3 to full alpha on every press, whatever the current alpha is.
                this.brighten()
                touchStartTranslation = findViewById<ImageView>(R.id.mdZoomButton).translationY
                // Drops any pending auto-hide so the overlay cannot close during a drag.
                handler.removeCallbacks(autoHideTask)
            }

            MotionEvent.ACTION_UP -> {
                isTouching = false
                // This runs before the gesture detector sees the same ACTION_UP, so a fling
                // started by it reports again when slideButton reaches an end.
                zoomFraction = computeFraction()
                zoomListener?.onZoomChanged(zoomFraction)
                handler.postDelayed(autoHideTask, 3000)
            }
        }
        return gestureDetector.onTouchEvent(event)
    }

    private val autoHideTask = object : Runnable {
        override fun run() {
            // Leaves the overlay open if a touch began after the task was posted.
            if (!isTouching) {
                animateOverlay(false)
            }
        }
    }

    override fun onDown(e: MotionEvent): Boolean {
        return false
    }

    override fun onShowPress(e: MotionEvent) {
    }

    override fun onSingleTapUp(e: MotionEvent): Boolean {
        return false
    }

    override fun onScroll(e1: MotionEvent, e2: MotionEvent, distanceX: Float, distanceY: Float): Boolean {
        // Uses raw coordinates from the gesture's first event rather than distanceY, so the button
        // tracks the finger absolutely. Example: start 0, finger 150 px down, maxTranslation 112
        // gives 112 and fraction 0.
        val current = touchStartTranslation + e2.rawY - e1.rawY
        findViewById<ImageView>(R.id.mdZoomButton).translationY = when {
            current < -maxTranslation -> -maxTranslation
            current > maxTranslation -> maxTranslation
            else -> current
        }
        zoomFraction = computeFraction()
        zoomListener?.onZoomChanged(zoomFraction)
        return false
    }

    override fun onLongPress(e: MotionEvent) {
    }

    override fun onFling(e1: MotionEvent, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
        val translationDiff = touchStartTranslation + e2.rawY - e1.rawY
        // Upward needs an end offset above -100 and a velocity below -200, and downward mirrors
        // this; otherwise the button stays where scrolling left it.
        if (-translationDiff > flingDistanceThreshold && -velocityY > flingVelocityThreshold) {
            slideButton(true)
        } else if (translationDiff > flingDistanceThreshold && velocityY > flingVelocityThreshold) {
            slideButton(false)
        }
        return true
    }

    /**
     * Set zoom listener
     *
     */
    fun setZoomListener(l: OnZoomChangeListener) {
        zoomListener = l
    }

    /**
     * Set zoom fraction
     */
    fun setZoomFraction(f: Float) {
        // Ignored during a touch so the user's drag wins over outside updates; values outside 0..1
        // are clamped.
        if (!isTouching) {
            zoomFraction = if (f < 0) {
                0f
            } else if (f > 1) {
                1f
            } else {
                f
            }
            // While the button is hidden only the stored fraction changes; animateOverlay later
            // places the button from it.
            if (findViewById<ImageView>(R.id.mdZoomButton).visibility == VISIBLE) {
                val target = computeOffset()
                var temp = findViewById<ImageView>(R.id.mdZoomButton).translationY
                if (target != temp) {
                    // Steps the button towards the target offset on a background thread
                    doAsync {
                        // Moves 30 px every 15 ms and snaps to the target once a step passes it.
                        // Example: from 0 to 100 the button shows 30, 60, 90, then 100. The loop
                        // still runs to the end if a touch starts; only the UI writes check
                        // isTouching.
                        while (true) {
                            if (target < temp) {
                                temp -= 30
                                if (temp < target) {
                                    uiThread {
                                        if (!isTouching) {
                                            findViewById<ImageView>(R.id.mdZoomButton).translationY = target
                                        }
                                    }
                                    break
                                }
                            } else {
                                temp += 30
                                if (temp > target) {
                                    uiThread {
                                        if (!isTouching) {
                                            findViewById<ImageView>(R.id.mdZoomButton).translationY = target
                                        }
                                    }
                                    break
                                }
                            }
                            uiThread {
                                if (!isTouching) {
                                    findViewById<ImageView>(R.id.mdZoomButton).translationY = temp
                                }
                            }
                            // An interrupted sleep is printed and stepping goes on.
                            try {
                                Thread.sleep(15)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }
                }
            }
        }
    }

    private fun animateOverlay(show: Boolean) {
        bgAnimator?.cancel()
        // Opening scales 0 to 1 and closing scales 1 to 0, each over 200 ms.
        bgAnimator = ObjectAnimator.ofFloat(findViewById<ImageView>(R.id.mdZoomBg), "scaleY",
                if (show) 0f else 1f, if (show) 1f else 0f).setDuration(200)
        bgAnimator?.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationStart(animation: Animator) {
                if (show) {
                    findViewById<ImageView>(R.id.mdZoomFind).makeGone()
                    // The button is placed for the current fraction while still hidden, and it is
                    // shown only once the track is fully open.
                    findViewById<ImageView>(R.id.mdZoomButton).translationY = computeOffset()
                } else {
                    // When closing, the button vanishes at the start and the find icon returns at
                    // the end.
                    findViewById<ImageView>(R.id.mdZoomButton).makeGone()
                }
            }

            override fun onAnimationEnd(animation: Animator) {
                if (show) {
                    findViewById<ImageView>(R.id.mdZoomButton).makeVisible()
                } else {
                    findViewById<ImageView>(R.id.mdZoomFind).makeVisible()
                }
            }
        })
        bgAnimator?.start()
        if (show) {
            // Only opening schedules auto-hide.
            handler.postDelayed(autoHideTask, 3000)
        }
    }

    /**
     * Dim
     *
     */
    fun dim() {
        if (isOpaque) {
            isOpaque = false
            alphaAnimator?.cancel()
            // Fades to 30% alpha over 200 ms.
            alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 1f, .3f).setDuration(200)
            alphaAnimator?.start()
        }
    }

    /**
     * Brighten
     *
     */
    fun brighten() {
        isOpaque = true
        alphaAnimator?.cancel()
        alphaAnimator = ObjectAnimator.ofFloat(this, "alpha", 0.3f, 1f).setDuration(200)
        alphaAnimator?.start()
    }

    /**
     * Compute offset
     *
     */
    private fun computeOffset(): Float {
        return when {
            // Fraction 0 sits at +maxTranslation (bottom) and 1 at -maxTranslation (top). Example:
            // maxTranslation 100 and fraction 0.25 gives an offset of 50.
            zoomFraction <= 0 -> maxTranslation
            zoomFraction >= 1 -> -maxTranslation
            // The centre case returns 0 directly, which matches what the general formula gives.
            zoomFraction == 0.5f -> .0f
            else -> (.5f - zoomFraction) * 2 * maxTranslation
        }
    }

    // Maps the button's current offset back to a zoom fraction
    private fun computeFraction(): Float =
            if (findViewById<ImageView>(R.id.mdZoomButton).translationY >= maxTranslation) {
                0f
            } else if (findViewById<ImageView>(R.id.mdZoomButton).translationY <= -maxTranslation) {
                1f
            } else if (findViewById<ImageView>(R.id.mdZoomButton).translationY == .0f) {
                0.5f
            } else {
                // Inverse of computeOffset. Example: maxTranslation 112 and offset -56 give |0.5 +
                // 0.25| = 0.75, and offset 56 gives 0.25. Within the open range the value stays
                // between 0 and 1, so abs and the cap leave it unchanged.
                Math.abs(.5f - findViewById<ImageView>(R.id.mdZoomButton).translationY * 0.5f / maxTranslation).let {
                    if (it > 1) {
                        1f
                    } else {
                        it
                    }
                }
            }

    // Slides the button step by step to the top or bottom end on a background thread
    private fun slideButton(top: Boolean) {
        // Starts from the button's current offset and, unlike setZoomFraction, does not check
        // isTouching.
        doAsync {
            var temp = findViewById<ImageView>(R.id.mdZoomButton).translationY
            while (true) {
                temp = if (top) temp - 30 else temp + 30
                // Passing either end snaps to the limit and reports 1 at the top or 0 at the
                // bottom. Example: from 40 toward the top with maxTranslation 112 the steps are
                // 10, -20, -50, -80, -110, then -140 snaps to -112.
                if (temp < -maxTranslation) {
                    uiThread {
                        findViewById<ImageView>(R.id.mdZoomButton).translationY = -maxTranslation
                        zoomFraction = computeFraction()
                        zoomListener?.onZoomChanged(zoomFraction)
                    }
                    break
                } else if (temp > maxTranslation) {
                    uiThread {
                        findViewById<ImageView>(R.id.mdZoomButton).translationY = maxTranslation
                        zoomFraction = computeFraction()
                        zoomListener?.onZoomChanged(zoomFraction)
                    }
                    break
                }
                uiThread {
                    findViewById<ImageView>(R.id.mdZoomButton).translationY = temp
                }
                try {
                    Thread.sleep(15)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

}
