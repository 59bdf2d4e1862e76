/*
 * Checks DateUtil's day counts, field readers, strict parsing and formatting, plus the BitUtil
 * dump used for month flags. Dates are year-month-day strings that may drop leading zeros. The
 * string readers and monthOf return 1-based months, while the Calendar itself keeps its 0-based
 * month constants.
 */
package com.misavan.own.box;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;

import org.junit.Test;

public class DateUtilTest {

    @Test
    public void daysInMonthFollowsTheCalendar() {
        assertEquals(29, DateUtil.daysInMonth("2024-02-10"));
        assertEquals(28, DateUtil.daysInMonth("2023-02-01"));
        // 1900 is divisible by 100 but not by 400, so it has no 29 February; 2000 is divisible by
        // 400 and does.
        assertEquals(28, DateUtil.daysInMonth("1900-02-01"));
        assertEquals(29, DateUtil.daysInMonth("2000-02-01"));
        assertEquals(30, DateUtil.daysInMonth("2024-04-30"));
        assertEquals(31, DateUtil.daysInMonth("2024-12-31"));
    }

    @Test
    public void fieldsAreReadOneBasedFromPaddedOrUnpaddedDates() {
        assertEquals(2024, DateUtil.getYear("2024-05-03"));
        assertEquals(5, DateUtil.getMonth("2024-05-03"));
        assertEquals(3, DateUtil.getDay("2024-5-3"));
        Calendar calendar = DateUtil.toCalendar("2024-03-15");
        assertEquals(Calendar.MARCH, calendar.get(Calendar.MONTH));
        assertEquals(15, calendar.get(Calendar.DAY_OF_MONTH));
        // monthOf gives 3 for March, where Calendar.MONTH holds 2.
        assertEquals(3, DateUtil.monthOf(calendar.getTime()));
    }

    @Test
    public void parseAcceptsOnlyRealDatesAndFormatsBack() {
        // Parsing is strict: an impossible day or month gives null instead of rolling into the
        // next month or year.
        assertNull(DateUtil.parseDate("2023-02-29"));
        assertNull(DateUtil.parseDate("2024-13-01"));
        assertNull(DateUtil.parseDate("yesterday"));
        assertEquals("2024-02-29", DateUtil.formatDay(DateUtil.parseDate("2024-02-29")));
        assertEquals("2024-05-03", DateUtil.formatDay(DateUtil.parseDate("2024-5-3")));

        Calendar calendar = Calendar.getInstance();
        // The fields are set in the default time zone and read back by formatTime. Passing true
        // puts the date before the time.
        calendar.set(2024, Calendar.JANUARY, 2, 7, 8, 9);
        assertEquals("07:08:09", DateUtil.formatTime(calendar.getTimeInMillis(), false));
        assertEquals("2024-01-02 07:08:09", DateUtil.formatTime(calendar.getTimeInMillis(), true));
    }

    @Test
    public void monthFlagDumpHasOneCharacterPerDay() {
        // Any non-zero byte, here 2, becomes '1', and zero becomes '0'.
        String flags = BitUtil.toBitString(new byte[]{1, 0, 2, 0});
        assertEquals("1010", flags);
        // day 3 is read at index 2
        assertEquals('1', flags.charAt(3 - 1));
    }
}
