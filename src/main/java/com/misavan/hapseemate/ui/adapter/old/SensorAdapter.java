/*
 * Fills a popup list with name rows, each text view also tagged with an id so a click handler can
 * read the id back from the view. Mode 0 takes names and ids from filter options. Any other mode
 * takes them from strings of the form "name,id". Rows are recycled through a holder stored as the
 * view's tag, and getCount and getItem switch on the same mode as getView.
 */
package com.misavan.hapseemate.ui.adapter.old;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.misavan.hapseemate.R;
import com.misavan.own.box.Filters;

import java.util.List;

public class SensorAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private List<Filters.FilterOptions> sensors;

	private List<String> items;

	/**
	 * Zero selects the filter-option source. Any other value selects the comma-separated strings.
	 */
	private  int mode = -1;

	public SensorAdapter(Context context,List<String> items,int mode) {
		this.items = items;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.mode = mode;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		SensorHolder holder;

		if(convertView == null) {
			convertView = inflater.inflate(R.layout.sensor_pop_item, null);
			holder = new SensorHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_sensor_name);
			convertView.setTag(holder);
		} else {
			holder = (SensorHolder) convertView.getTag();
		}
		if(mode == 0) {
			if (sensors == null || sensors.get(position) == null) {
				return convertView;
			}

			Filters.FilterOptions sendor = sensors.get(position);

			if (sendor != null) {
				holder.nameText.setText(sendor.name);
				// The id rides on the text view's tag, so a click handler can identify the option
				// from the view alone.
				holder.nameText.setTag(sendor.id);
			}
		}else{
			if(items == null || items.get(position) == null) {
				return convertView;
			}

			// "Hall,12" shows "Hall" and tags the view with "12". A string without a comma yields
			// a one-element array, and item[1] then throws ArrayIndexOutOfBoundsException.
			String[] item = items.get(position).split(",");

			holder.nameText.setText(item[0]);
			holder.nameText.setTag(item[1]);
		}
		return convertView;
	}

	public int getCount() {
		// Mode 0 treats a null sensors list as empty. Other modes count items.
		return mode == 0 ? (sensors == null ? 0 : sensors.size()) : items.size();
	}

	public Object getItem(int position) {
		return mode == 0 ? sensors.get(position) : items.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public final class SensorHolder {
		public TextView nameText;

	}
}
