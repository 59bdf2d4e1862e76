/*
 * Shows timer plans as rows, each with a start-end time range and a delete button, and reports
 * taps to an optional PlanActionListener by adapter position. setPlans swaps in a new list and
 * triggers a redraw. The listener is read at click time, not at bind time, so setListener can be
 * called after rows are already on screen.
 */
package com.misavan.hapseemate.ui.adapter.old;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tutk.IOTC.AVIOCTRLDEFs.stTimerPlan;
import com.misavan.hapseemate.R;
import com.misavan.own.box.IoCtrl;

import java.util.ArrayList;

public class PlanListAdapter extends BaseAdapter {
	private ArrayList<stTimerPlan> plans;
	private LayoutInflater inflater;
	private Context context;

	/**
	 * Both callbacks receive the adapter position, which indexes whichever list was last given to
	 * the constructor or to setPlans.
	 */
	public interface PlanActionListener {
		public void onItemClick(int position);

		public void onDeleteClick(int position);
	}

	public void setListener(PlanActionListener listener) {
		this.listener = listener;
	}

	private PlanActionListener listener;

	public PlanListAdapter(Context context, ArrayList<stTimerPlan> plans) {
		this.context = context;
		this.plans = plans;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Replaces the list reference and notifies the view, so getCount and getView re-read the new
	 * list right away.
	 */
	public void setPlans(ArrayList<stTimerPlan> plans) {
		this.plans = plans;
		this.notifyDataSetChanged();
	}

	public View getView(final int position, View convertView, ViewGroup parent) {
		PlanItemHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_plan_list, null);
			holder = new PlanItemHolder();
			holder.planLayout = (LinearLayout) convertView
					.findViewById(R.id.plan_recode);
			holder.timeText = (TextView) convertView
					.findViewById(R.id.tv_recode_time);
			holder.typeText = (TextView) convertView.findViewById(R.id.tv_type);
			holder.deleteButton = (ImageButton) convertView
					.findViewById(R.id.delete);
			convertView.setTag(holder);
		} else {
			holder = (PlanItemHolder) convertView.getTag();
		}
		if (plans == null || plans.get(position) == null)
			return convertView;

		Log.i("BelsaTo", "list position:" + position);
		stTimerPlan plan = plans.get(position);

		// Each field is zero-padded to two digits. A plan from 7:05 to 18:30 shows as
		// "07:05-18:30".
		holder.timeText.setText(String.format("%02d:%02d-%02d:%02d", plan.starthour, plan.startminute, plan.endhour, plan.endminute));

		// The click listeners are rebuilt on every bind, so a recycled row reports its current
		// position rather than the position it was first created for.
		holder.deleteButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onDeleteClick(position);
				}
			}
		});

		convertView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener != null) {
					listener.onItemClick(position);
				} else {
					// If no listener is set, tapping a row shows this message instead of doing
					// nothing.
					IoCtrl.showMessage(context, "iPlayRecodeListener is null");
				}
			}
		});
		return convertView;
	}

	@Override
	public int getCount() {
		return plans.size();
	}

	@Override
	public Object getItem(int position) {
		return plans.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	private class PlanItemHolder {
		TextView timeText;
		LinearLayout planLayout;
		TextView typeText;
		ImageButton deleteButton;
	}

}
