/*
 * Draws a scrolling column of adapter values and turns touch drags and flings into a pixel offset,
 * and the current position is derived from that offset. Drags change the offset directly. Flings
 * hand it to an OverScroller that computeScroll reads each frame, and once neither is active
 * computeScroll starts a short scroll to the nearest whole row. Every path that changes the
 * position goes through moveTo, the single place the listener is told. min and max bound both the
 * offset and the position, and touch and drawing do nothing until an adapter is set.
 */
package com.misavan.hapseemate.ui.other.picker

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.util.TypedValue
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewConfiguration
import android.widget.OverScroller
import kotlin.math.abs
import kotlin.math.roundToInt

/**
 * A vertical wheel of the adapter's values: the current one in the middle, two above and two
 * below. Drag or fling to turn it; it settles on a value. Every change of the current position,
 * by touch or by code, is reported to the listener with the old and new values.
 */
class WheelPicker @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {

    interface OnValueChangeListener {
        fun onValueChange(picker: WheelPicker, oldVal: String, newVal: String)
    }

    private var adapter: PickerAdapter? = null
    private var listener: OnValueChangeListener? = null
    /**
     * The bounds come from the adapter when it is set and can be changed with setMin and setMax.
     * When max is below min, every range collapses to min.
     */
    private var min = 0
    private var max = 0
    private var position = 0

    /** Scroll offset in pixels: position * itemHeight when settled. */
    private var offset = 0f
    private var lastY = 0f
    /**
     * Non-null only from ACTION_DOWN until ACTION_UP or ACTION_CANCEL, and computeScroll uses that
     * to avoid settling while a finger is down.
     */
    private var velocity: VelocityTracker? = null
    private val scroller = OverScroller(context)
    private val config = ViewConfiguration.get(context)

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textAlign = Paint.Align.CENTER
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 18f, resources.displayMetrics)
    }
    /**
     * Row height in pixels from the 18sp text size: at density 2 the text is 36px and a row is
     * 79px.
     */
    private val itemHeight = (paint.textSize * 2.2f).roundToInt()

    fun setAdapter(adapter: PickerAdapter) {
        this.adapter = adapter
        min = adapter.getMinIndex()
        max = adapter.getMaxIndex()
        // Set directly rather than through moveTo, so a new adapter resets the wheel to min
        // without telling the listener.
        position = min
        offset = (min * itemHeight).toFloat()
        invalidate()
    }

    fun setOnValueChangeListener(listener: OnValueChangeListener) {
        this.listener = listener
    }

    fun setMin(min: Int) {
        this.min = min
        // Only a position that falls outside the new bound moves, and it moves through
        // scrollToPosition so the listener hears of it.
        if (position < min) scrollToPosition(min)
    }

    fun setMax(max: Int) {
        this.max = max
        if (position > max) scrollToPosition(max)
    }

    fun scrollToPosition(position: Int) {
        // Stops a running fling first, because otherwise the next computeScroll would overwrite
        // the offset set here.
        scroller.forceFinished(true)
        val p = position.coerceIn(min, maxOf(min, max))
        offset = (p * itemHeight).toFloat()
        moveTo(p)
        invalidate()
    }

    fun setCurrentPosition(position: Int) = scrollToPosition(position)

    fun scrollToValue(value: String) {
        adapter?.let { scrollToPosition(it.getPosition(value)) }
    }

    private fun moveTo(p: Int) {
        // Equal positions report nothing, so the listener sees only real changes even though this
        // runs on every drag and fling frame.
        if (p == position) return
        val old = position
        position = p
        // The position changes even without an adapter, but values can be reported only when there
        // is one.
        val a = adapter ?: return
        listener?.onValueChange(this, a.getValue(old), a.getValue(p))
    }

    private fun followOffset() {
        // Clamps first so the rounded position stays in range. With itemHeight 79, an offset of
        // 120 gives 1.52 and position 2.
        offset = offset.coerceIn((min * itemHeight).toFloat(), (maxOf(min, max) * itemHeight).toFloat())
        moveTo((offset / itemHeight).roundToInt())
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The width is at least two rows high and the height is five rows, which the draw loop
        // fills with the centre row and two rows on each side.
        setMeasuredDimension(
            resolveSize(suggestedMinimumWidth.coerceAtLeast(itemHeight * 2), widthMeasureSpec),
            resolveSize(itemHeight * 5, heightMeasureSpec)
        )
    }

    override fun onDraw(canvas: Canvas) {
        val a = adapter ?: return
        val centerY = height / 2f
        // Starts three rows above the row at the offset and draws seven, enough to cover the
        // visible rows plus those partly shown while scrolling. Rows outside min..max are skipped.
        val first = (offset / itemHeight).toInt() - 3
        for (p in first..first + 6) {
            if (p < min || p > max) continue
            // The row whose index times itemHeight equals offset lands exactly at centerY.
            val y = centerY + p * itemHeight - offset
            val distance = abs(y - centerY) / itemHeight
            paint.color = if (distance < 0.5f) Color.BLACK else Color.GRAY
            // Alpha is set after the color because setting the color resets it. It fades by a
            // third per row, so distances 0, 1, 2 and 3 give 255, 170, 85 and 0.
            paint.alpha = (255 * (1f - distance / 3f)).toInt().coerceIn(0, 255)
            // Shifting the baseline by half of ascent plus descent centres the glyphs vertically
            // on y.
            canvas.drawText(a.getValue(p), width / 2f, y - (paint.ascent() + paint.descent()) / 2, paint)
        }
        // The two lines mark a selection band one row tall around the centre.
        paint.color = Color.LTGRAY
        canvas.drawLine(0f, centerY - itemHeight / 2f, width.toFloat(), centerY - itemHeight / 2f, paint)
        canvas.drawLine(0f, centerY + itemHeight / 2f, width.toFloat(), centerY + itemHeight / 2f, paint)
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Without an adapter the touch is refused, so it passes on to other views.
        if (adapter == null) return false
        // The tracker is created on the first event of a gesture and recycled when the gesture
        // ends.
        val tracker = velocity ?: VelocityTracker.obtain().also { velocity = it }
        tracker.addMovement(event)
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                scroller.forceFinished(true)
                lastY = event.y
                // Keeps a scrolling parent from taking over the vertical drag.
                parent?.requestDisallowInterceptTouchEvent(true)
            }
            MotionEvent.ACTION_MOVE -> {
                // Moving the finger down lowers the offset and brings lower-indexed values to the
                // centre.
                offset -= event.y - lastY
                lastY = event.y
                followOffset()
                invalidate()
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Velocity is in pixels per second, capped at the system's maximum fling speed.
                tracker.computeCurrentVelocity(1000, config.scaledMaximumFlingVelocity.toFloat())
                val v = tracker.yVelocity
                if (abs(v) > config.scaledMinimumFlingVelocity) {
                    // The velocity is negated because offset grows opposite to finger motion, and
                    // the fling is bounded to the same pixel range that followOffset clamps to. A
                    // release slower than the minimum fling speed skips this, and computeScroll
                    // settles instead.
                    scroller.fling(0, offset.toInt(), 0, -v.toInt(), 0, 0, min * itemHeight, maxOf(min, max) * itemHeight)
                }
                tracker.recycle()
                velocity = null
                // Requests a frame so computeScroll runs and either follows the fling or settles.
                postInvalidateOnAnimation()
            }
        }
        return true
    }

    override fun computeScroll() {
        if (scroller.computeScrollOffset()) {
            // Each fling frame derives the position again, so the listener hears of every value
            // the wheel passes.
            offset = scroller.currY.toFloat()
            followOffset()
            postInvalidateOnAnimation()
        } else if (velocity == null && offset % itemHeight != 0f) {
            // Not touched and between two values: settle on the nearest one.
            val target = (offset / itemHeight).roundToInt() * itemHeight
            // With itemHeight 79, an offset of 200.4 starts the scroll at 200 and targets row 3 at
            // 237, so the scroll moves by 37. When the scroller ends, offset is 237 and the modulo
            // test stops any further settling.
            scroller.startScroll(0, offset.roundToInt(), 0, target - offset.roundToInt())
            // Matches the offset to the integer start that the scroller was given.
            offset = offset.roundToInt().toFloat()
            postInvalidateOnAnimation()
        }
    }
}
