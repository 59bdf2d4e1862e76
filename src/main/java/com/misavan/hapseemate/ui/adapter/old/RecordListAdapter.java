/*
 * Shows a list of recorded video events held as the camera library's SAvEvent structures. Each
 * event's packed UTC time bytes become a readable start time, and its event code picks an alarm or
 * plan label and icon. A tap on the row and a tap on its play button both send the event time,
 * re-encoded as bytes, with the row position to an OnPlayRecordListener. setEvents replaces the
 * list and redraws; getCount needs the list to be non-null.
 */
package com.misavan.hapseemate.ui.adapter.old;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs.SAvEvent;
import com.tutk.IOTC.AVIOCTRLDEFs.STimeDay;
import com.misavan.hapseemate.R;
import com.misavan.own.box.DateUtil;
import com.misavan.own.box.IoCtrl;

import java.util.ArrayList;

public class RecordListAdapter extends BaseAdapter
{
    private LayoutInflater inflater;

    /**
     * Kept by reference; getEvents returns this same list, so callers who change it must call
     * notifyDataSetChanged to see the change.
     */
    private ArrayList<SAvEvent> events;

    private Context context;

    private OnPlayRecordListener listener;

    public RecordListAdapter(Context context, ArrayList<SAvEvent> events)
    {
        this.context = context;
        this.events = events;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setListener(OnPlayRecordListener listener)
    {
        this.listener = listener;
    }

    public void setEvents(ArrayList<SAvEvent> events)
    {
        this.events = events;
        notifyDataSetChanged();
    }

    public ArrayList<SAvEvent> getEvents()
    {
        return events;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {

        RecordViewHolder mHolder;
        // A row is inflated only when no recycled view is offered; the holder kept as the tag
        // saves the lookups on later binds.
        if (convertView == null)
        {
            convertView = inflater.inflate(R.layout.item_recode_list1, null);
            mHolder = new RecordViewHolder();
            mHolder.timeText = (TextView) convertView.findViewById(R.id.tv_recode_time);
            mHolder.typeText = (TextView) convertView.findViewById(R.id.tv_type);
            mHolder.playButton = (ImageButton) convertView.findViewById(R.id.ibtn_recode_play);
            mHolder.typeIcon = (ImageButton) convertView.findViewById(R.id.ibtn_image_type);
            convertView.setTag(mHolder);
        } else
        {
            mHolder = (RecordViewHolder) convertView.getTag();
        }
        if (events != null && events.get(position) != null)
        {
            SAvEvent songnews = events.get(position);
            byte[] utctime = songnews.utctime;
            byte event = songnews.event;
            byte status = songnews.status;
            byte[] redyname = songnews.reserved;
            // STimeDay parses the event's packed UTC time bytes; its millisecond value feeds
            // DateUtil.formatTime, and the same object is captured by both click handlers.
            final STimeDay sTimeDay = new STimeDay(utctime);
            long sub = sTimeDay.getTimeInMillis();
            String startTime = DateUtil.formatTime(sub, false);
            mHolder.timeText.setText(startTime);
            // Event code 1 selects the alarm label and icon, and every other code the plan ones;
            // in each branch only status 0, 1 or 2 writes the label text.
            if (event == (byte) 1)
            {
                if (status == (byte) 0)
                    mHolder.typeText.setText(context.getString(R.string.recode_alarm));

                else if (status == (byte) 1)
                    mHolder.typeText.setText(context.getString(R.string.recode_alarm));
                else if (status == (byte) 2)
                    mHolder.typeText.setText(context.getString(R.string.recode_alarm));
                mHolder.typeIcon.setImageResource(R.mipmap.recode_list_alarm_bg);
            } else
            {
                if (status == (byte) 0)
                {
                    mHolder.typeText.setText(context.getString(R.string.recode_plan));
                } else if (status == (byte) 1)
                {
                    mHolder.typeText.setText(context.getString(R.string.recode_plan));
                } else if (status == (byte) 2)
                {
                    mHolder.typeText.setText(context.getString(R.string.recode_plan));
                }
                mHolder.typeIcon.setImageResource(R.mipmap.recode_list_plan_bg);
            }
            // Handlers are reattached on every bind, so a recycled row reports its current
            // position and event time.
            convertView.setOnClickListener(view -> onRecordClick(sTimeDay, position, view));

            mHolder.playButton.setOnClickListener(view -> onPlayClick(sTimeDay, position, view));

        }
        return convertView;
    }

    /**
     * Sends the event time re-encoded as bytes with the row position; without a listener it shows
     * a short message instead.
     */
    private void onRecordClick(STimeDay sTimeDay, int position, View view)
    {
        if (listener != null)
            listener.onPlayRecord(sTimeDay.toByteArray(), position);
        else
            IoCtrl.showMessage(context, "iPlayRecodeListener is null");
    }

    /**
     * Gives the same result as a row tap, reached from the play button.
     */
    private void onPlayClick(STimeDay sTimeDay, int position, View view)
    {
        if (listener != null)
            listener.onPlayRecord(sTimeDay.toByteArray(), position);
        else
            IoCtrl.showMessage(context, "iPlayRecodeListener is null");
    }

    private class RecordViewHolder
    {
        TextView timeText, typeText;
        ImageButton playButton;
        ImageButton typeIcon;
    }

    @Override
    public int getCount()
    {
        // Requires a non-null events list.
        return events.size();
    }

    @Override
    public Object getItem(int position)
    {
        return events.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        return position;
    }

    /**
     * Receives the STimeDay bytes of the tapped event and its position in the list.
     */
    public interface OnPlayRecordListener
    {
        void onPlayRecord(byte[] data, int position);
    }
}
