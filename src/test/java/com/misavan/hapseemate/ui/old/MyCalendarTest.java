/*
 * Checks that MyCalendar turns a per-day flag array into grid cells and reports taps through its
 * day listener. The month of the date given to setFlag decides how many blank cells lead the grid
 * and how many days follow. Each item reads as month, day and a 0 or 1 mark, and showMonth swaps
 * in a new month together with its flags.
 */
package com.misavan.hapseemate.ui.old;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

/** MyCalendar: month flags (one byte per day) become marked cells, and a tap reports the day. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MyCalendarTest {

    @Test
    public void flagsMarkDaysAndTapReportsDayWithFlag() {
        MyCalendar calendar = new MyCalendar(RuntimeEnvironment.getApplication());
        final List<String> picked = new ArrayList<>();
        calendar.setOnDaySelectListener(new MyCalendar.OnDaySelectListener() {
            @Override
            public void onDaySelected(View view, String date) {
                picked.add(date);
            }
        });
        // Index d-1 holds day d, so flags[2] marks the 3rd. The array is longer than May, which
        // has 31 days.
        byte[] flags = new byte[32];
        flags[2] = 1;   // 3rd
        flags[9] = 5;   // 10th: any non-zero byte
        calendar.setFlag(flags, "2024-05-10", true);

        // 1 May 2024 is a Wednesday: three blank cells (Sun-Tue), then 31 days
        assertEquals(34, calendar.getAdapter().getCount());
        // An item's index is the blank count plus the day minus one, so day 3 sits at 3 + 3 - 1 =
        // 5 and day 10 at 12. A blank cell carries no month or day.
        assertEquals(" , ,0", calendar.getAdapter().getItem(2));
        assertEquals("2024-05,1,0", calendar.getAdapter().getItem(3));
        assertEquals("2024-05,3,1", calendar.getAdapter().getItem(5));
        assertEquals("2024-05,10,1", calendar.getAdapter().getItem(12));
        assertEquals("2024-05,11,0", calendar.getAdapter().getItem(13));

        View cell = new View(calendar.getContext());
        // Position 0 is a blank cell, so only the taps at 5 and 13 reach the listener. The
        // reported date pads the day to two digits and appends the flag.
        calendar.performItemClick(cell, 0, 0);
        calendar.performItemClick(cell, 5, 5);
        calendar.performItemClick(cell, 13, 13);
        assertEquals("[2024-05-03-1, 2024-05-11-0]", picked.toString());

        // another month, no flags: 1 Feb 2024 is a Thursday, 29 days, none marked
        calendar.showMonth(new GregorianCalendar(2024, 1, 15), null);
        // Four blanks plus 29 days gives 33 cells, so the 29th is at 4 + 29 - 1 = 32.
        assertEquals(33, calendar.getAdapter().getCount());
        assertEquals("2024-02,29,0", calendar.getAdapter().getItem(32));
    }
}
