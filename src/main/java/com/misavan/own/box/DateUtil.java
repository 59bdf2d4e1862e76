/*
 * Formats and parses dates between Date, Calendar and the string forms used across the app, always
 * with Locale.US and the device's default time zone. Year, month and day are read from strings by
 * splitting on "-", which is why unpadded parts work, and month numbers are shifted by one
 * wherever they cross into Calendar. Many methods are aliases of one implementation.
 */
package com.misavan.own.box;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Dates are "yyyy-MM-dd" strings (the day and month may also come unpadded, as "2024-5-3").
 * Months are one-based everywhere here.
 */
public final class DateUtil {

    private static String pattern(String p, Date date) {
        // A new formatter on each call means no formatter state is shared between threads, and
        // Locale.US keeps the digits ASCII whatever the device language.
        return new SimpleDateFormat(p, Locale.US).format(date);
    }

    public static Date now() {
        return new Date();
    }

    public static String today() {
        return formatDay(now());
    }

    public static String getToday() { return today(); }

    public static String currentDate() { return today(); }

    /** "yyyy-MM" of the current month. */
    public static String getCurrentMonth() {
        return pattern("yyyy-MM", now());
    }

    public static String formatDay(Date date) {
        return pattern("yyyy-MM-dd", date);
    }

    public static String format(Date date) {
        return pattern("yyyy-MM-dd HH:mm:ss", date);
    }

    /** withDate false gives "HH:mm:ss", true "yyyy-MM-dd HH:mm:ss". */
    public static String formatTime(long ms, boolean withDate) {
        return pattern(withDate ? "yyyy-MM-dd HH:mm:ss" : "HH:mm:ss", new Date(ms));
    }

    /** Null when the text is not a valid yyyy-MM-dd date. */
    public static Date parseDate(String date) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        // Strict parsing rejects out-of-range fields, so "2024-02-30" gives null instead of
        // rolling into March. A single-digit month or day still parses.
        format.setLenient(false);
        try {
            return format.parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    public static Calendar toCalendar(String date) {
        Calendar calendar = Calendar.getInstance();
        // Clearing drops the current time, so the result is local midnight of that day.
        calendar.clear();
        // Calendar months count from zero, so "2024-5-3" becomes May 3, 2024.
        calendar.set(getYear(date), getMonth(date) - 1, getDay(date));
        return calendar;
    }

    private static int field(String date, int index) {
        // Splits on "-" and trims each part, so "2024-05-03" at index 1 gives 5. Non-numeric text
        // throws NumberFormatException, and a missing part throws ArrayIndexOutOfBoundsException.
        return Integer.parseInt(date.trim().split("-")[index].trim());
    }

    public static int getYear(String date) { return field(date, 0); }

    public static int getMonth(String date) { return field(date, 1); }

    public static int getDay(String date) { return field(date, 2); }

    public static int dayOfMonth(String date) { return getDay(date); }

    public static int getDayOfMonth(String date) { return getDay(date); }

    /** The cloud layer reports a day's playlists on the channel numbered by the day of month. */
    public static int getChannel(String date) { return getDay(date); }

    public static int daysInMonth(String date) {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        // Day 1 is used so the day in the text plays no part: "2024-02-10" gives 29.
        calendar.set(getYear(date), getMonth(date) - 1, 1);
        return calendar.getActualMaximum(Calendar.DAY_OF_MONTH);
    }

    public static int lastDayOfMonth(String date) { return daysInMonth(date); }

    private static int get(Date date, int field) {
        Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance uses the default time zone, so the fields are in local time.
        calendar.setTime(date);
        return calendar.get(field);
    }

    public static int yearOf(Date date) { return get(date, Calendar.YEAR); }

    /**
     * Calendar's zero-based month is shifted to one-based.
     */
    public static int monthOf(Date date) { return get(date, Calendar.MONTH) + 1; }

    public static int dayOf(Date date) { return get(date, Calendar.DAY_OF_MONTH); }

    /**
     * Goes through the day string, so the same parsing as daysInMonth applies.
     */
    public static int daysInMonthOf(Date date) { return daysInMonth(formatDay(date)); }

    public static int currentHour() { return get(now(), Calendar.HOUR_OF_DAY); }

    public static int getHour() { return currentHour(); }

    public static int getMinute() { return get(now(), Calendar.MINUTE); }

    public static int dpToPx(Context context, float dp) {
        // Adding 0.5 before truncating rounds positive values to the nearest whole number: 10dp at
        // density 2.625 is 26.25, which gives 26.
        return (int) (dp * context.getResources().getDisplayMetrics().density + 0.5f);
    }
}
