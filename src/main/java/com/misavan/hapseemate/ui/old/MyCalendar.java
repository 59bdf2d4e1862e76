/*
 * Builds a month of cells as comma-separated strings and hands them to CalendarAdapter, creating
 * it once and updating it afterwards. setFlag stores the selected day and mark mode, then shows
 * that day's month. A tap on a real day is turned back into a date string for the listener.
 */
package com.misavan.hapseemate.ui.old;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

import com.misavan.hapseemate.ui.adapter.old.CalendarAdapter;
import com.misavan.own.box.DateUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

/**
 * Month grid, Sunday first, drawn by CalendarAdapter from "yyyy-MM,day,flag" cells (blank cells
 * before the 1st). flags holds one byte per day (index day - 1); non-zero marks a day with
 * recordings. A tapped day is reported as "yyyy-MM-dd-flag".
 */
public class MyCalendar extends GridView implements AdapterView.OnItemClickListener {

    public interface OnDaySelectListener {
        void onDaySelected(View view, String date);
    }

    private CalendarAdapter adapter;
    private OnDaySelectListener listener;
    private String selectedDay;
    private boolean useMonthFlag;

    public MyCalendar(Context context) {
        this(context, null);
    }

    public MyCalendar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Seven columns, one per weekday, so each week fills one row.
        setNumColumns(7);
        setOnItemClickListener(this);
    }

    /** Shows the month of selectedDay ("yyyy-MM-dd"); useMonthFlag marks the days from flags. */
    public void setFlag(byte[] flags, String selectedDay, boolean useMonthFlag) {
        this.selectedDay = selectedDay;
        this.useMonthFlag = useMonthFlag;
        // The month is reduced by 1 because Calendar months count from 0, while the "yyyy-MM-dd"
        // month counts from 1.
        showMonth(new GregorianCalendar(DateUtil.getYear(selectedDay), DateUtil.getMonth(selectedDay) - 1, 1), flags);
    }

    public void setOnDaySelectListener(OnDaySelectListener listener) {
        this.listener = listener;
    }

    public void showMonth(Calendar month, byte[] flags) {
        Calendar first = new GregorianCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
        String prefix = String.format(Locale.US, "%04d-%02d", first.get(Calendar.YEAR), first.get(Calendar.MONTH) + 1);
        List<String> data = new ArrayList<>();
        // DAY_OF_WEEK counts Sunday as 1, so a month starting on a Wednesday (4) gets three blank
        // cells.
        for (int i = Calendar.SUNDAY; i < first.get(Calendar.DAY_OF_WEEK); i++) {
            // A first field of " " marks a blank cell, which onItemClick ignores.
            data.add(" , ,0");
        }
        // The real length of this month: 28 to 31 days, leap years included.
        int days = first.getActualMaximum(Calendar.DAY_OF_MONTH);
        for (int day = 1; day <= days; day++) {
            // A null flags array marks no day, and days beyond a short array stay unmarked.
            boolean marked = flags != null && day <= flags.length && flags[day - 1] != 0;
            data.add(prefix + "," + day + "," + (marked ? "1" : "0"));
        }
        if (adapter == null) {
            adapter = new CalendarAdapter(getContext(), data, selectedDay, useMonthFlag);
            setAdapter(adapter);
        } else {
            adapter.updateData(data, selectedDay, useMonthFlag);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String[] entry = adapter.getEntry(position).split(",");
        // Taps on blank cells, or with no listener set, are dropped.
        if (entry[0].equals(" ") || listener == null) {
            return;
        }
        // Prefix, day 7 and flag 1 give prefix-07-1; the day is re-padded to two digits.
        listener.onDaySelected(view, String.format(Locale.US, "%s-%02d-%s", entry[0], Integer.parseInt(entry[1]), entry[2]));
    }
}
