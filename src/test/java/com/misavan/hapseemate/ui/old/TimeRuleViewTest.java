/*
 * Drives TimeRuleView through formatTime and through synthetic touch events on a ruler 1000 pixels
 * wide, recording each listener callback as text in events. A drag of dx pixels shifts the time by
 * dx times the visible span over the width, and a leftward drag moves the time later. Each drag
 * that moves fires onTimeChanging and onTimeChanged once, with the same value.
 */
package com.misavan.hapseemate.ui.old;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import org.robolectric.RuntimeEnvironment;

import com.misavan.hapseemate.ui.old.rule.TimeRuleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** TimeRuleView: seconds of the day as text, and a drag in pixels as a change of time. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TimeRuleViewTest {
    /**
     * Filled by the listener installed in ruler() and cleared before each step, so every assertion
     * sees one gesture only.
     */
    private final List<String> events = new ArrayList<>();

    @Test
    public void formatTime() {
        assertEquals("00:00:00", TimeRuleView.formatTime(0));
        // 3661 s is 3600 + 60 + 1, so each field reads 01.
        assertEquals("01:01:01", TimeRuleView.formatTime(3661));
        assertEquals("23:59:59", TimeRuleView.formatTime(86399));
    }

    @Test
    public void dragMovesTimeByPixelsOverVisibleSpan() {
        TimeRuleView ruler = ruler();
        // whole day (86400 s) across 1000 px: 86.4 s per pixel
        ruler.zoom(0f);
        ruler.setCurrentTime(3600);
        touch(ruler, MotionEvent.ACTION_DOWN, 500);
        assertTrue(ruler.isTouching);
        // Moving 100 px left adds 100 × 86.4 = 8640 s to 3600, giving 12240. None of the expected
        // lists holds a scale entry, so zoom() reports nothing through onScaleChanged.
        touch(ruler, MotionEvent.ACTION_MOVE, 400);
        touch(ruler, MotionEvent.ACTION_UP, 400);
        assertFalse(ruler.isTouching);
        assertEquals("[changing 12240, changed 12240]", events.toString());

        // closest zoom: 10 minutes across 1000 px, 0.6 s per pixel; the drag to the right goes back
        events.clear();
        ruler.zoom(1f);
        // The 100 px rightward drag subtracts 100 × 0.6 = 60 s from the 12240 left by the previous
        // drag.
        drag(ruler, 100, 200);
        assertEquals("[changing 12180, changed 12180]", events.toString());

        // the day starts at 0: a long drag stops there
        events.clear();
        ruler.zoom(0f);
        // A full-width rightward drag would subtract 86400 s; the result is clamped to 0 rather
        // than going negative.
        drag(ruler, 0, 1000);
        assertEquals("[changing 0, changed 0]", events.toString());

        // a tap without moving reports nothing
        events.clear();
        drag(ruler, 300, 300);
        assertEquals("[]", events.toString());
    }

    private TimeRuleView ruler() {
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        TimeRuleView ruler = new TimeRuleView(parent.getContext());
        parent.addView(ruler);
        // Gives the view a width of 1000 px, which the drag arithmetic divides the visible span
        // over. Touches use y = 50, the middle of the 100 px height.
        ruler.layout(0, 0, 1000, 100);
        ruler.setOnTimeChangedListener(new TimeRuleView.OnTimeChangedListener() {
            @Override
            public void onScaleChanged(float fraction) {
                events.add("scale " + fraction);
            }

            @Override
            public void onTimeChanging(int time) {
                events.add("changing " + time);
            }

            @Override
            public void onTimeChanged(int time) {
                events.add("changed " + time);
            }
        });
        return ruler;
    }

    private void drag(TimeRuleView ruler, float from, float to) {
        touch(ruler, MotionEvent.ACTION_DOWN, from);
        touch(ruler, MotionEvent.ACTION_MOVE, to);
        touch(ruler, MotionEvent.ACTION_UP, to);
    }

    private void touch(TimeRuleView ruler, int action, float x) {
        // Down time and event time are both 0 and meta state is empty. recycle returns the event
        // to the pool once the view has handled it.
        MotionEvent e = MotionEvent.obtain(0, 0, action, x, 50, 0);
        ruler.onTouchEvent(e);
        e.recycle();
    }
}
