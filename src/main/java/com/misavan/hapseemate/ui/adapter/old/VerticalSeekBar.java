/*
 * Makes a SeekBar vertical by measuring, sizing and drawing it with width and height swapped and
 * the canvas turned a quarter turn. Touch handling is rewritten so that y maps to progress
 * inverted, with the bottom as 0. The listener is kept locally because onTouchEvent, not SeekBar,
 * reports the start and stop of tracking.
 */
package com.misavan.hapseemate.ui.adapter.old;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;

import android.widget.SeekBar;

/**
 * SeekBar drawn and touched vertically: the bottom is 0 and the top is the maximum.
 */
public class VerticalSeekBar extends SeekBar {
    private OnSeekBarChangeListener listener;

    public VerticalSeekBar(Context context) {
        super(context);
    }

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        // A local copy is needed because onTouchEvent calls the start and stop methods itself,
        // instead of SeekBar's own touch handling.
        listener = l;
        super.setOnSeekBarChangeListener(l);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The specs are passed swapped so the bar measures as a horizontal one of the rotated
        // size, and then the result is swapped back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The horizontal layout code sees the vertical view's height as its width.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 degrees and shifting by the height puts the horizontal drawing's start
        // at the bottom edge.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // The thumb is placed in onSizeChanged, with the sides swapped.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null) listener.onStartTrackingTouch(this);
                // fall through: the touched point is a position too
            case MotionEvent.ACTION_MOVE:
                // The usable track is the height inside the padding; Math.max(1, track) below
                // avoids division by zero when the padding fills it.
                int track = getHeight() - getPaddingTop() - getPaddingBottom();
                float y = Math.max(0, Math.min(track, event.getY() - getPaddingTop()));
                // The offset from the top is inverted into progress. With max 100, track 200 and y
                // 50, progress is 100 - round(25) = 75.
                setProgress(getMax() - Math.round(getMax() * y / Math.max(1, track)));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (listener != null) listener.onStopTrackingTouch(this);
                break;
        }
        // Every event is consumed while enabled, so the whole gesture stays with this bar.
        return true;
    }
}
