/*
 * Feeds a list of selectable rows, each a text label with a check icon, from one of two sources
 * chosen by an int mode given at construction. Mode 0 reads rows from a list of string-keyed maps,
 * and modes 1 to 6 read from a list of service beans. getCount and getItem switch on the same
 * mode, so the row count and item type follow the source that getView draws from. Row views are
 * recycled through a holder stored as each view's tag.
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
import com.misavan.own.md.old.MoreServiceDetailBean;

import java.util.List;
import java.util.Map;

public class MoreServiceAdapter extends BaseAdapter {

	/**
	 * Chooses the source and the label format. 0 reads soundItems, 1 formats a duration or message
	 * with a price, and 2 to 6 show the bean's description. Any other value leaves rows unfilled.
	 */
	private  int mode = -1;

	List<MoreServiceDetailBean> services;

	private LayoutInflater inflater;

	private Context context;

	/**
	 * Rows for mode 0. In each map, "soundName" supplies the label and "select" decides whether
	 * the check icon shows.
	 */
	private List<Map<String,Object>> soundItems;

	/**
	 * The inflater is taken from the given context once here and reused for every new row in
	 * getView.
	 */
	public MoreServiceAdapter(Context context,List<MoreServiceDetailBean> services,int mode) {
		this.context = context;

		this.services = services;

		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		this.mode = mode;
	}

	/**
	 * Inflates a row and caches its two views in a holder only when convertView is null, so
	 * recycled rows skip findViewById. A null source or null entry returns the row without
	 * rebinding it.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		MoreServiceHolder holder;

		if(convertView == null) {
			convertView = inflater.inflate(R.layout.select_sound_item, null);
			holder = new MoreServiceHolder();
			holder.nameText = (TextView) convertView.findViewById(R.id.tv_sound);
			holder.checkIcon = (ImageView) convertView.findViewById(R.id.iv_sound);
			convertView.setTag(holder);
		} else {
			holder = (MoreServiceHolder) convertView.getTag();
		}
		if(mode == 0){
			if(soundItems == null || soundItems.get(position) == null) {
				return convertView;
			}

			Map<String,Object> sendor =  soundItems.get(position);

			if(sendor != null) {
				holder.nameText.setText(sendor.get("soundName").toString());
				// The flag is compared as text, so a stored String "1" or an Integer 1 both give
				// "1" and show the icon.
				String isSelect = sendor.get("select").toString();
				if(isSelect != null && ("1").equals(isSelect)){
					holder.checkIcon.setVisibility(View.VISIBLE);
				}else{
					holder.checkIcon.setVisibility(View.INVISIBLE);
				}
			}
		}else if(mode == 1){

			if(services == null || services.get(position) == null) {
				return convertView;
			}

			MoreServiceDetailBean sendor =  services.get(position);
			// Service types other than "0" and "1" get a cycle label. For example, validity 3 and
			// price 10 give the cycle text, " 3 ", the month text, the price unit and then 10.
			// Types "0" and "1" show the message, the service-number text and the price instead.
			if(!("0").equals(sendor.getServicetype()) && !("1").equals(sendor.getServicetype()))
			holder.nameText.setText(context.getString(R.string.order_commit_xunhuan) + " " + sendor.getVilidetime()
					+ " "+context.getString(R.string.month)+"   "+context.getString(R.string.price_unit)+sendor.getPrice());
			else
				holder.nameText.setText(sendor.getMesg() + context.getString(R.string.service_number)
						+ " "+context.getString(R.string.price_unit)+sendor.getPrice());
			// INVISIBLE keeps the icon's space in the layout, so labels stay aligned whether or
			// not a row is checked.
			if(sendor.isCheck()){
				holder.checkIcon.setVisibility(View.VISIBLE);
			}else{
				holder.checkIcon.setVisibility(View.INVISIBLE);
			}
		}else if(mode == 2){
			if(services == null || services.get(position) == null) {
				return convertView;
			}

			MoreServiceDetailBean sendor =  services.get(position);
			holder.nameText.setText(sendor.getDes());
			if(sendor.isCheck()){
				holder.checkIcon.setVisibility(View.VISIBLE);
			}else{
				holder.checkIcon.setVisibility(View.INVISIBLE);
			}

		}else if(mode == 3){
			if(services == null || services.get(position) == null) {
				return convertView;
			}

			MoreServiceDetailBean sendor =  services.get(position);
			holder.nameText.setText(sendor.getDes());
			if(sendor.isCheck()){
				holder.checkIcon.setVisibility(View.VISIBLE);
			}else{
				holder.checkIcon.setVisibility(View.INVISIBLE);
			}

		}else if(mode == 4){
			if(services == null || services.get(position) == null) {
				return convertView;
			}

			MoreServiceDetailBean sendor =  services.get(position);
			holder.nameText.setText(sendor.getDes());
			if(sendor.isCheck()){
				holder.checkIcon.setVisibility(View.VISIBLE);
			}else{
				holder.checkIcon.setVisibility(View.INVISIBLE);
			}

		}else if(mode == 5){
			if(services == null || services.get(position) == null) {
				return convertView;
			}

			MoreServiceDetailBean sendor =  services.get(position);
			holder.nameText.setText(sendor.getDes());
			if(sendor.isCheck()){
				holder.checkIcon.setVisibility(View.VISIBLE);
			}else{
				holder.checkIcon.setVisibility(View.INVISIBLE);
			}

		}else if(mode == 6){
			if(services == null || services.get(position) == null) {
				return convertView;
			}

			MoreServiceDetailBean sendor =  services.get(position);
			holder.nameText.setText(sendor.getDes());
			if(sendor.isCheck()){
				holder.checkIcon.setVisibility(View.VISIBLE);
			}else{
				holder.checkIcon.setVisibility(View.INVISIBLE);
			}

		}
		return convertView;
	}

	public int getCount() {
		// Mode 0 treats a null soundItems as an empty list. Every other mode counts services.
		return mode == 0 ? (soundItems == null ? 0 : soundItems.size()):services.size();
	}

	public Object getItem(int position) {
		if(mode == 0){
			return soundItems.get(position);
		}
		return services.get(position);
	}

	public long getItemId(int position) {
		return position;
	}


	/**
	 * Caches the label and check icon looked up once per inflated row.
	 */
	private class MoreServiceHolder {
		private TextView nameText;
		private ImageView checkIcon;
	}




}
