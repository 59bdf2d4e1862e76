/*
 * Lists time zones as rows, each with a label and a check icon that marks the selected zone. Every
 * entry is a map whose "timezoom" value is the label and whose "select" value is "1" for the
 * selected zone. Rows are recycled through a holder stored as the view's tag.
 */
package com.misavan.hapseemate.ui.adapter.old;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.misavan.hapseemate.R;

import java.util.List;
import java.util.Map;

public class TimezoneAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private Context context;

	private List<Map<String,String>> timezones;

    /**
     * The inflater is taken from the context once here and reused for every new row.
     */
    public TimezoneAdapter(Context context,List<Map<String,String>> timezones) {

    	this.context = context;

		this.timezones = timezones;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

    /**
     * Leaves the inflater and the list null, so getView and getCount only work when the
     * two-argument constructor was used.
     */
    public TimezoneAdapter() {

    }

	public View getView(int position, View convertView, ViewGroup parent) {
		TimezoneHolder holder;
		
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.select_timezoom_item, null);
			holder = new TimezoneHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_timezoom);
			holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_timezone);
			convertView.setTag(holder);
		} else {
			holder = (TimezoneHolder) convertView.getTag();
		}
		
		// A null list or null entry returns the row unchanged, without rebinding it.
		if(timezones == null || timezones.get(position) == null) {
			return convertView;
		}
		
		Map<String,String> sendor =  timezones.get(position);
		
		if(sendor != null) {
			holder.nameText.setText(sendor.get("timezoom").toString());
			String isSelect = sendor.get("select").toString();
			// Only the exact text "1" shows the icon. Every other value hides it, which also
			// clears a check left on a recycled row.
			if(isSelect != null && ("1").equals(isSelect)){
				holder.checkIcon.setVisibility(View.VISIBLE);
			}else{
				holder.checkIcon.setVisibility(View.INVISIBLE);
			}
		}
		
		return convertView;
	}

	/**
	 * The count comes straight from the list given to the constructor.
	 */
	public int getCount() {
		return timezones.size();
	}

	public Object getItem(int position) {
		return timezones.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	private class TimezoneHolder {
		private TextView nameText;
		private ImageView checkIcon;
	}


 
}
