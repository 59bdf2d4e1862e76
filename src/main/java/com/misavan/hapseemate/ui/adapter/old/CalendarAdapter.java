/*
 * Fills a seven-column calendar grid. Each string in the data list is split on commas into a
 * year-month prefix, a day number and a has-data flag, and getView turns these into the day label,
 * its text color and the cell and day backgrounds. Each cell's rebuilt yyyy-MM-dd key is compared
 * with today and with the selected day. The isEditable flag switches between marking days that
 * have data and graying days later than today. updateData replaces all three inputs together and
 * asks the grid to redraw.
 */
package com.misavan.hapseemate.ui.adapter.old;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.misavan.hapseemate.R;
import com.misavan.own.box.DateUtil;
import com.misavan.own.box.LocaleUtil;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class CalendarAdapter extends BaseAdapter
{
    /**
     * Each entry is read as "prefix,day,flag": prefix is yyyy-MM or " " for an empty slot, day is
     * the day number or " ", and flag is "1" when the day has data; getCount reads its size, so it
     * must not be null.
     */
    private List<String> data;

    private String selectedDay;

    private Context context;

    //日历画布是否可操作
    private boolean isEditable = false;

    /**
     * Formatted once when the class loads and shared by every instance, so all cells compare
     * against the same yyyy-MM-dd string.
     */
    private static String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

    public CalendarAdapter(Context context, List<String> data, String selectedDay, boolean isEditable)
    {
        this.context = context;
        this.data = data;
        this.selectedDay = selectedDay;
        this.isEditable = isEditable;
        Log.i("AcmeCam", "selday:" + selectedDay);
    }

    public void updateData(List<String> data, String selectedDay, boolean isEditable)
    {
        this.data = data;
        this.selectedDay = selectedDay;
        this.isEditable = isEditable;
        // A redraw is needed because getView reads all three fields on every bind.
        notifyDataSetChanged();
    }

    @Override
    public int getCount()
    {
        return data.size();
    }

    @Override
    public Object getItem(int position)
    {
        return getEntry(position);
    }

    public String getEntry(int position)
    {
        return data.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent)
    {
        CalendarViewHolder mHolder = null;
        // A new cell is inflated only when the grid offers no recycled view; the holder kept as
        // the view's tag saves the lookups on later binds.
        if (view == null)
        {
            mHolder = new CalendarViewHolder();
            view = LayoutInflater.from(context).inflate(R.layout.common_calendar_gridview_item, null);
            mHolder.cellView = (TextView) view.findViewById(R.id.tv_calendar);
            mHolder.dayView = (TextView) view.findViewById(R.id.tv_calendar_day);
            view.setTag(mHolder);
        } else
        {
            mHolder = (CalendarViewHolder) view.getTag();
        }
        // Entries without a comma return the view with no text or color changes.
        if (data != null && data.get(position) != null && data.get(position).contains(","))
        {
            String[] entry = data.get(position).split(",");
            mHolder.dayView.setText(entry[1]);
            // Positions 0, 6, 7, 13 and so on are the first and last columns of a seven-cell row;
            // for example, 13 passes because (13 + 1) % 7 is 0.
            if ((position + 1) % 7 == 0 || position % 7 == 0)
                mHolder.dayView.setTextColor(context.getResources().getColor(R.color.color_default));

            //判断格子是否有日期
            if (!entry[0].equals(" "))
            {
                //判断是否有数据
                if (entry[2].equals("1"))
                {
                    //判断可操作 如果可操作则红点
                    if (isEditable)
                        mHolder.cellView.setBackgroundResource(R.color.color_red);
                    else
                        mHolder.cellView.setBackgroundResource(R.color.translate);
                    // Days with data always get the default text color; in editable mode their
                    // cell turns red, otherwise it stays transparent.
                    mHolder.dayView.setTextColor(context.getResources().getColor(R.color.color_default));
                } else
                {
                    //可操作时无数据的格子置灰
                    if (isEditable)
                        mHolder.dayView.setTextColor(context.getResources().getColor(R.color.gray_old));
                    else//否则格子日期晚于当前日期时显示灰色,否则显示默认格式
                    {
                        // This runs only for a day without data when the grid is not editable. The
                        // day is padded to two digits, so day "7" becomes prefix + "-07". A day
                        // later than today is drawn gray; today or earlier gets the default color.
                        Date itemTime = DateUtil.parseDate(String.format("%s-%02d", entry[0], Integer.parseInt(entry[1])));
                        Date currentTime = DateUtil.parseDate(today);
                        if (itemTime.getTime() > currentTime.getTime())
                            mHolder.dayView.setTextColor(context.getResources().getColor(R.color.gray_old));
                        else
                            mHolder.dayView.setTextColor(context.getResources().getColor(R.color.color_default));
                    }
                    mHolder.cellView.setBackgroundResource(R.color.translate);
                }
            } else
            {
                // A prefix of " " marks a padding slot outside the month, so its cell text and
                // background are cleared.
                mHolder.cellView.setText("");
                mHolder.cellView.setBackgroundResource(R.color.translate);
            }

            if (!entry[1].equals(" "))
            {
                String day = entry[1];
                // parseInt throws if day is neither " " nor a number.
                if (Integer.parseInt(entry[1]) < 10)
                {
                    // Pads single digits so the key matches yyyy-MM-dd; for example, day 9 gives
                    // "09".
                    day = "0" + entry[1];
                }
                if ((entry[0] + "-" + day).equals(today))
                {
                    // Only under a Chinese locale is today's number replaced by the today label.
                    if (LocaleUtil.isChineseLocale())
                        mHolder.dayView.setText(R.string.today);
                }

                // 如果是选中的一天就显示红色背景
                if ((entry[0] + "-" + day).equals(selectedDay))
                {
                    // The selected day gets white text on a red background, overriding the colors
                    // set above; other cells get a transparent day background.
                    mHolder.dayView.setTextColor(context.getResources().getColor(R.color.white));
                    mHolder.dayView.setBackgroundResource(R.color.red_old);
                } else
                {
                    mHolder.dayView.setBackgroundResource(R.color.translate);
                }
            }
        }
        return view;
    }

    /**
     * cellView carries the data-marker background and dayView the day label of one grid cell.
     */
    static class CalendarViewHolder
    {
        TextView cellView;
        TextView dayView;
    }
}
