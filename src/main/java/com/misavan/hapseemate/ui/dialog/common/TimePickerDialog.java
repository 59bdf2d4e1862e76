/*
 * Builds option pickers with classes from the com.bigkoo.pickerview package, styled with localized
 * title, cancel and ok strings and resource colors. It relays the library's selection callback to
 * the caller's OnSelectListener. showPicker() supplies one list and showLinkedPicker() two, and
 * each call builds a fresh object and calls f() on it. The startValue and endValue given at
 * construction go into the builder chain.
 */
package com.misavan.hapseemate.ui.dialog.common;

import android.content.Context;
import android.view.View;

import com.misavan.hapseemate.R;

import java.util.List;

public class TimePickerDialog<T> extends com.bigkoo.pickerview.e.a_2 {
    private Context context;
    private OnSelectListener listener;
    private int startValue = 0;
    private int endValue = 0;

    /**
     * endValue stays 0 with this constructor, and only the chain used by showLinkedPicker() reads
     * it.
     */
    public TimePickerDialog(Context context, OnSelectListener listener, int startValue) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.startValue = startValue;
    }

    public TimePickerDialog(Context context, OnSelectListener listener, int startValue, int endValue) {
        super(context);
        this.context = context;
        this.listener = listener;
        this.startValue = startValue;
        this.endValue = endValue;
    }

    /**
     * The chain takes the select_month title and startValue through f(). The lists are then passed
     * to a(), where showPicker() supplies null for day and time.
     */
    private com.bigkoo.pickerview.a_2 createMonthPicker(List<T> month, List<List<T>> day, List<List<List<T>>> time) {
        com.bigkoo.pickerview.a_2 picker = new com.bigkoo.pickerview.a_2.a_3(
                context, new com.bigkoo.pickerview.a_2.b() {
                    @Override
                    public void a(int options1, int options2, int options3, View v) {
                        // The listener must be non-null when this fires; the three indices are
                        // forwarded exactly as received.
                        listener.onOptionsSelect(options1, options2, options3, v);
                    }
                    }).c(context.getString(R.string.select_month)).b(context.getString(R.string.cancel)).a(context.getString(R.string.ok)).d(20).
                        c(context.getResources().getColor(R.color.color_text_7c)).e(context.getResources().getColor(R.color.color_text_7c)).a(context.getResources().getColor(R.color.red_old)).
                        b(context.getResources().getColor(R.color.color_text_2)).a(false).a(2.0f).f(startValue).a();
        picker.a(month, day, time);
        return picker;
    }

    /**
     * Uses the same styling as createMonthPicker, but with the select_time title, startValue and
     * endValue through a(startValue, endValue), and the lists passed to b(). showLinkedPicker()
     * gives null for the third list.
     */
    private com.bigkoo.pickerview.a_2 createTimePicker(List<T> hour, List<T> minute, List<T> second) {
        com.bigkoo.pickerview.a_2 picker = new com.bigkoo.pickerview.a_2.a_3(
                context, new com.bigkoo.pickerview.a_2.b() {
            @Override
            public void a(int options1, int options2, int options3, View v) {
                listener.onOptionsSelect(options1, options2, options3, v);
            }
        }).c(context.getString(R.string.select_time)).b(context.getString(R.string.cancel)).a(context.getString(R.string.ok)).d(20).
                c(context.getResources().getColor(R.color.color_text_7c)).e(context.getResources().getColor(R.color.color_text_7c)).a(context.getResources().getColor(R.color.red_old)).
                b(context.getResources().getColor(R.color.color_text_2)).a(false).a(2.0f).a(startValue, endValue).a();
        picker.b(hour, minute, second);
        return picker;
    }

    public void showPicker(List<T> list) {
        com.bigkoo.pickerview.a_2 pvMonthOptions = createMonthPicker(list, null, null);
        pvMonthOptions.f();
    }

    public void showLinkedPicker(List<T> firstData, List<T> secondData) {
        com.bigkoo.pickerview.a_2 pvTimeOptions = createTimePicker(firstData, secondData, null);
        pvTimeOptions.f();
    }


    /**
     * Receives the indices from the library callback. With showPicker() only the first list is
     * supplied.
     */
    public interface OnSelectListener {
        void onOptionsSelect(int options1, int options2, int options3, View v);
    }
}
