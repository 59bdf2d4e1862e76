// Stand-in for GestureViewBinder (com.jarvislau.destureviewbinder): pinch zoom of a view inside its
// group. Two fingers scale the target view (scaleX/Y, 1x up to 4x), one finger moves the zoomed view;
// with setFullGroup(true) the view is kept covering its group. Each scale change, a single tap and
// every one-finger touch are reported.
package com.jarvislau.destureviewbinder;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;

public class GestureViewBinder {
    private static final float MAX_SCALE = 4f;

    public interface OnScaleListener {
        void onScale(float scale);

        void onSingleTapUp();

        /** Touches that are not a scale gesture. */
        void onOtherEvent(MotionEvent event);
    }

    private View target;
    private ScaleGestureDetector scaleDetector;
    private GestureDetector moveDetector;
    private float scale = 1f;
    private boolean fullGroup;
    private OnScaleListener listener;

    public static GestureViewBinder bind(Context context, ViewGroup group, View target) {
        GestureViewBinder binder = new GestureViewBinder();
        binder.changeTargetView(context, group, target);
        return binder;
    }

    public void setFullGroup(boolean fullGroup) {
        this.fullGroup = fullGroup;
    }

    public void setOnScaleListener(OnScaleListener listener) {
        this.listener = listener;
    }

    /** Binds another group and view (e.g. after a layout change) and starts again from 1x. */
    @SuppressLint("ClickableViewAccessibility")
    public void changeTargetView(Context context, ViewGroup group, View target) {
        this.target = target;
        scale = 1f;
        target.setScaleX(1f);
        target.setScaleY(1f);
        target.setTranslationX(0f);
        target.setTranslationY(0f);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                GestureViewBinder.this.target.setScaleX(scale);
                GestureViewBinder.this.target.setScaleY(scale);
                moveBy(0f, 0f);
                if (listener != null) {
                    listener.onScale(scale);
                }
                return true;
            }
        });
        moveDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (e2.getPointerCount() == 1 && scale > 1f) {
                    moveBy(-dx, -dy);
                }
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                if (listener != null) {
                    listener.onSingleTapUp();
                }
                return true;
            }
        });
        group.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                scaleDetector.onTouchEvent(event);
                moveDetector.onTouchEvent(event);
                if (listener != null && !scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    listener.onOtherEvent(event);
                }
                return true;
            }
        });
    }

    // Moves the view; in full-group mode no edge of the scaled view comes inside the view's own frame.
    private void moveBy(float dx, float dy) {
        float x = target.getTranslationX() + dx;
        float y = target.getTranslationY() + dy;
        if (fullGroup) {
            float maxX = target.getWidth() * (scale - 1f) / 2f;
            float maxY = target.getHeight() * (scale - 1f) / 2f;
            x = Math.max(-maxX, Math.min(maxX, x));
            y = Math.max(-maxY, Math.min(maxY, y));
        }
        target.setTranslationX(x);
        target.setTranslationY(y);
    }
}
