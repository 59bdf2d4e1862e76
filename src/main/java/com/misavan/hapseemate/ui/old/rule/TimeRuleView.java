/*
 * Horizontal time ruler over the 0 to 86400 second day. The view's centre is currentTime, and each
 * second takes getWidth()/getSpan() pixels. The zoom fraction maps log-linearly to the span, and a
 * pinch converts the detector's scale factor back into a fraction. onTouchEvent feeds every event
 * to the scale detector first, then pans only on one-finger moves. onDraw derives bar positions
 * and tick spacing from the same xOf mapping.
 */
package com.misavan.hapseemate.ui.old.rule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A 24-hour ruler in seconds of the day. The current time sits under the centre line; the recorded
 * parts are drawn as bars. Dragging moves the time (onTimeChanging while moving, onTimeChanged on
 * release); pinching or zoom(fraction) changes the visible span from 24 hours (0) to 10 minutes (1).
 */
public class TimeRuleView extends View {
    public static final int MAX_TIME = 24 * 3600;
    private static final float MAX_SPAN = MAX_TIME;
    private static final float MIN_SPAN = 600;
    /**
     * Candidate major tick steps in seconds, smallest first; onDraw takes the first that is wide
     * enough.
     */
    private static final int[] TICKS = {60, 300, 600, 1800, 3600, 7200, 14400};

    public static class TimePart {
        public int startTime;
        public int endTime;
        public int eventType;
    }

    public interface OnTimeChangedListener {
        void onScaleChanged(float fraction);

        void onTimeChanging(int time);

        void onTimeChanged(int time);
    }

    /** True from the finger going down on the ruler until it is lifted. */
    public boolean isTouching;

    private int currentTime;
    /**
     * Starts half-zoomed: the span is 86400 × (600/86400)^0.5 = 7200 s, two hours across the
     * width.
     */
    private float fraction = 0.5f;
    private List<TimePart> timePartList = new ArrayList<>();
    private OnTimeChangedListener listener;
    private float lastX;
    /**
     * Set only by a move that changes the time, so a plain tap never fires onTimeChanged.
     */
    private boolean moved;
    private final ScaleGestureDetector scaleDetector;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;

    public TimeRuleView(Context context) {
        this(context, null);
    }

    public TimeRuleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        density = getResources().getDisplayMetrics().density;
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 10, getResources().getDisplayMetrics()));
        paint.setTextAlign(Paint.Align.CENTER);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Spreading the fingers gives a factor above 1 and a smaller span; e.g. span 7200
                // with factor 2 gives 3600, and fraction ln(3600/86400)/ln(600/86400) ≈ 0.64.
                float span = getSpan() / detector.getScaleFactor();
                setFraction((float) (Math.log(span / MAX_SPAN) / Math.log(MIN_SPAN / MAX_SPAN)));
                if (listener != null) listener.onScaleChanged(fraction);
                return true;
            }
        });
    }

    /** "HH:mm:ss" of a second of the day. */
    public static String formatTime(int sec) {
        return String.format(Locale.US, "%02d:%02d:%02d", sec / 3600, sec % 3600 / 60, sec % 60);
    }

    public void setOnTimeChangedListener(OnTimeChangedListener listener) {
        this.listener = listener;
    }

    public void setTimePartList(List<TimePart> timePartList) {
        this.timePartList = timePartList;
        invalidate();
    }

    public void setCurrentTime(int time) {
        // Clamps to the day, so values outside 0 to MAX_TIME land on its ends; no listener is
        // called for changes made here.
        currentTime = Math.max(0, Math.min(MAX_TIME, time));
        invalidate();
    }

    /** Zoom fraction: 0 shows the whole day, 1 the closest span. */
    public void zoom(float fraction) {
        setFraction(fraction);
    }

    private void setFraction(float f) {
        // Clamping keeps the span between MIN_SPAN and MAX_SPAN when a pinch goes past either end.
        fraction = Math.max(0f, Math.min(1f, f));
        invalidate();
    }

    /** Seconds shown across the width. */
    private float getSpan() {
        // Log-linear, so each 0.1 of fraction divides the span by 144^0.1 ≈ 1.64.
        return (float) (MAX_SPAN * Math.pow(MIN_SPAN / MAX_SPAN, fraction));
    }

    private float pixelsPerSecond() {
        return getWidth() / getSpan();
    }

    /**
     * E.g. width 720 and span 7200 give 0.1 px per second, so a time 600 s after currentTime lands
     * 60 px right of centre.
     */
    private float xOf(int time) {
        return getWidth() / 2f + (time - currentTime) * pixelsPerSecond();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                isTouching = true;
                moved = false;
                lastX = event.getX();
                // Keeps scrolling parents from taking over the horizontal drag.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                // The next move starts from wherever the first finger still down now is.
                lastX = event.getX(event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                        && event.getActionIndex() == 0 ? 1 : 0);
                break;
            case MotionEvent.ACTION_MOVE:
                // Panning is skipped while pinching, with more than one finger, and before layout,
                // when a width of 0 would make the divisor zero.
                if (event.getPointerCount() == 1 && !scaleDetector.isInProgress() && getWidth() > 0) {
                    // Dragging right moves to earlier times, because the finger's pixel delta
                    // becomes seconds at the current scale; e.g. +30 px at 0.1 px/s subtracts 300
                    // s.
                    int time = Math.round(currentTime - (event.getX() - lastX) / pixelsPerSecond());
                    lastX = event.getX();
                    time = Math.max(0, Math.min(MAX_TIME, time));
                    if (time != currentTime) {
                        currentTime = time;
                        moved = true;
                        invalidate();
                        if (listener != null) listener.onTimeChanging(currentTime);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                isTouching = false;
                // Called once per gesture with the final time, and only if a move changed it.
                if (moved && listener != null) listener.onTimeChanged(currentTime);
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = getHeight();
        float pps = pixelsPerSecond();
        // recorded parts: alarm records (type 1) in red, the others in blue
        for (TimePart part : timePartList) {
            // Parts are clipped to the view; a part fully off screen, or one whose end is not
            // after its start, is skipped.
            float left = Math.max(0, xOf(part.startTime));
            float right = Math.min(w, xOf(part.endTime));
            if (right <= left) continue;
            paint.setColor(part.eventType == 1 ? 0x80FF5252 : 0x804A90E2);
            canvas.drawRect(left, h * 0.35f, right, h, paint);
        }
        // ticks: the smallest step whose labels are at least 48dp apart, minor ticks in sixths
        int step = TICKS[TICKS.length - 1];
        for (int t : TICKS) {
            // If no step is wide enough, the largest (14400 s) is kept. E.g. 0.1 px/s at density 2
            // needs 96 px, so 1800 s is chosen, with minor ticks every 300 s.
            if (t * pps >= 48 * density) {
                step = t;
                break;
            }
        }
        int minor = step / 6;
        // Starts at the minor tick at or before the left edge, never below 0, so t is always a
        // multiple of minor and major ticks fall on multiples of step.
        int first = Math.max(0, (int) (currentTime - w / 2f / pps) / minor * minor);
        int last = Math.min(MAX_TIME, (int) (currentTime + w / 2f / pps));
        paint.setColor(Color.GRAY);
        for (int t = first; t <= last; t += minor) {
            float x = xOf(t);
            boolean major = t % step == 0;
            canvas.drawLine(x, 0, x, h * (major ? 0.3f : 0.15f), paint);
            if (major) {
                // Labels keep only the hours and minutes of formatTime.
                canvas.drawText(formatTime(t).substring(0, 5), x, h * 0.3f + paint.getTextSize(), paint);
            }
        }
        paint.setColor(Color.RED);
        // Centre marker two density pixels wide, drawn last so it sits over the bars and ticks.
        canvas.drawRect(w / 2f - density, 0, w / 2f + density, h, paint);
    }
}
